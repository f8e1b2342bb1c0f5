/*
 * Names the FF_EMPLOYEE table and the map keys for employee rows, all starting with the emp
 * prefix.
 */
package cn.ps1.soar.entity;

public class Emp {
    
    /** 员工信息 */
    public static final String KEY = "emp";
    public static final String TABLE = "FF_EMPLOYEE";

    public static final String COMP = "empComp";
    /**
     * empId, empName and empUid are copied onto a node's workEmpId, workEmpName and workOpUid when
     * that employee becomes its approver.
     */
    public static final String ID = "empId";
    public static final String UID = "empUid";
    public static final String NAME = "empName";
    public static final String MOBI = "empMobi";
    public static final String DEPT = "empDept";
    public static final String CITY = "empCity";
    public static final String GENDER = "empGender";
    public static final String WORKID = "empWorkId";
    public static final String IDCARD = "empIdcard";
    public static final String RANK = "empRank";
    public static final String MAIL = "empMail";
    public static final String WECHAT = "empWechat";
    /**
     * FlowEngine.setNodeApprover builds empAgent, empMobi, empMail and empWechat by appending a
     * suffix to KEY, so these names must keep the emp prefix plus capitalised suffix form.
     */
    public static final String AGENT = "empAgent";
    public static final String SECTY = "empSecty";
    public static final String AGENTNAME = "empAgentName";
    public static final String SECTYNAME = "empSectyName";
    public static final String ACCNO = "empAccNo";
    public static final String STATE = "empState";
    public static final String OPUID = "empOpUid";
    public static final String CREATE = "empCreate";
    public static final String UPDATE = "empUpdate";

    public static final String JOBS = "empJobs";
    public static final String DEPART = "empDepart";
    public static final String DELETE = "empDelete";

    private Emp() {

        throw new IllegalStateException("Utility class");
    }

}
