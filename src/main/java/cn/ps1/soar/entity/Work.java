/*
 * Names the FF_WORK table and the work keys; FlowEngine stores these keys directly on flow node
 * maps.
 */
package cn.ps1.soar.entity;

public class Work {

    /** 流程工作 */

    public static final String KEY = "work";
    public static final String TABLE = "FF_WORK";

    public static final String COMP = "workComp";
    public static final String NODENO = "workNodeNo";
    public static final String TASKID = "workTaskId";
    public static final String IDX = "workIdx";
    public static final String EMPID = "workEmpId";
    public static final String EMPNAME = "workEmpName";
    /**
     * workAgent equals KEY plus Agent, the form FlowEngine uses when copying an approver's agent.
     */
    public static final String AGENT = "workAgent";
    public static final String COMMENT = "workComment";
    public static final String ESIGN = "workESign";
    /**
     * FlowEngine sets workState on a node to 0 for a waiting approval node, 1 for a container
     * passed through and 2 for finished.
     */
    public static final String STATE = "workState";
    public static final String OPUID = "workOpUid";
    public static final String CREATE = "workCreate";
    public static final String UPDATE = "workUpdate";

    private Work() {

        throw new IllegalStateException("Utility class");
    }
}
