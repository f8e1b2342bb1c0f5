/*
 * Holds the FF_BIZ table name and its column keys as string constants, all sharing the biz prefix.
 */
package cn.ps1.soar.entity;

public class Biz {
    
    /** 业务信息 */
    public static final String KEY = "biz";
    public static final String TABLE
        = "FF_BIZ";

    public static final String NO = "bizNo";
    public static final String COMP = "bizComp";
    public static final String FLOWNO = "bizFlowNo";
    public static final String MARK = "bizMark";
    public static final String LEVEL = "bizLevel";
    public static final String SCOPE = "bizScope";
    public static final String JOBS = "bizJobs";
    public static final String CHECK = "bizCheck";
    public static final String STATE = "bizState";
    public static final String OPUID = "bizOpUid";
    public static final String CREATE = "bizCreate";
    public static final String UPDATE = "bizUpdate";

    /**
     * Throwing here keeps the class uninstantiable even through reflection; it serves only as a
     * namespace for the constants.
     */
    private Biz() {
        
        throw new IllegalStateException("Utility class");
    }

}
