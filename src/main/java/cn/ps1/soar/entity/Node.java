/*
 * Names the FF_NODE table and the keys FlowEngine reads on node maps, among them nodeStyle, whose
 * values 0 to 3 and 5 steer the walk.
 */
package cn.ps1.soar.entity;

public class Node {

    /** 流程节点 */

    public static final String KEY = "node";
    public static final String TABLE = "FF_NODE";

    public static final String COMP = "nodeComp";
    /**
     * FlowEngine links nodes only by nodeNo and nodeParent, and a parent value of 0 is what it
     * takes as the top of the flow.
     */
    public static final String NO = "nodeNo";
    public static final String FLOWNO = "nodeFlowNo";
    public static final String NAME = "nodeName";
    public static final String PARENT = "nodeParent";
    public static final String STYLE = "nodeStyle";
    public static final String TIER = "nodeTier";
    public static final String STEP = "nodeStep";
    public static final String TYPE = "nodeType";
    public static final String RULES = "nodeRules";
    public static final String OPUID = "nodeOpUid";
    public static final String CREATE = "nodeCreate";
    public static final String UPDATE = "nodeUpdate";

    public static final String SCOPE = "nodeScope";
    public static final String JOB = "nodeJob";

    private Node() {

        throw new IllegalStateException("Utility class");
    }
}
