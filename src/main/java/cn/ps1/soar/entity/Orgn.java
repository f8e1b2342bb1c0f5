/*
 * Names the FF_ORGN table and its column keys; it has no KEY prefix constant and, like the others,
 * a constructor that always throws.
 */
package cn.ps1.soar.entity;

public class Orgn {

    public static final String TABLE = "FF_ORGN";

    public static final String COMP = "orgnComp";
    public static final String DEPT = "orgnDept";
    public static final String EMPID = "orgnEmpId";
    public static final String JOBS = "orgnJobs";
    public static final String JOBNAMES = "orgnJobNames";
    public static final String STATE = "orgnState";
    public static final String OPUID = "orgnOpUid";
    public static final String CREATE = "orgnCreate";
    public static final String UPDATE = "orgnUpdate";

    public static final String JOB = "orgnJob";

    private Orgn() {

        throw new IllegalStateException("Utility class");
    }
}
