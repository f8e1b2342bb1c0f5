/*
 * Names the FF_JOB table and the job column keys; like the other holders, it cannot be
 * instantiated because its constructor throws.
 */
package cn.ps1.soar.entity;

public class Job {

    /** 岗位信息 */
    public static final String KEY = "job";
    public static final String TABLE = "FF_JOB";

    public static final String COMP = "jobComp";
    public static final String NO = "jobNo";
    public static final String NAME = "jobName";
    public static final String STATE = "jobState";
    public static final String OPUID = "jobOpUid";
    public static final String CREATE = "jobCreate";
    public static final String UPDATE = "jobUpdate";

    public static final String COUNT = "jobCount";

    private Job() {

        throw new IllegalStateException("Utility class");
    }

}
