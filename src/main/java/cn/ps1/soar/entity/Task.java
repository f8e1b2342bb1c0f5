/*
 * Names the FF_TASK table and the task keys, all under the task prefix.
 */
package cn.ps1.soar.entity;

public class Task {


    /** 流程任务 */

    public static final String KEY = "task";
    public static final String TABLE = "FF_TASK";

    public static final String ID = "taskId";
    public static final String COMP = "taskComp";
    public static final String MODE = "taskMode";
    /**
     * FlowEngine.setWaitingNode writes the current node number under taskNodeNo.
     */
    public static final String NODENO = "taskNodeNo";
    public static final String FLOWNO = "taskFlowNo";
    public static final String EMPID = "taskEmpId";
    public static final String EMPNAME = "taskEmpName";
    public static final String DEPT = "taskDept";
    public static final String TITLE = "taskTitle";
    public static final String SECTY = "taskSecty";
    /**
     * FlowEngine.setWaitingNode sets taskState to 2 once the flow has finished.
     */
    public static final String STATE = "taskState";
    public static final String OPUID = "taskOpUid";
    public static final String CREATE = "taskCreate";
    public static final String UPDATE = "taskUpdate";

    public static final String FORMDATA = "taskFormData";

    private Task() {

        throw new IllegalStateException("Utility class");
    }
}
