/*
 * Walks an approval flow stored as a flat list of node maps linked by parent numbers.
 * findFirstNode descends from the first node to the approval nodes that must act, and findNextNode
 * climbs from a finished node to start a sibling or finish its parent. Visited nodes get a work
 * state and join workNodes as the same map objects held in flowNodes, so later checks read the
 * states written here.
 */
package cn.ps1.soar.engine;

import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.SpringContext;
import cn.ps1.soar.entity.Emp;
import cn.ps1.soar.entity.Node;
import cn.ps1.soar.entity.Task;
import cn.ps1.soar.entity.Work;
import cn.ps1.soar.service.EventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlowEngine {

    /**
     * Supplied by the constructor; the first entry is the root, and every map needs a non-null
     * nodeParent or the child scan throws.
     */
    private List<Map<String, String>> flowNodes = new ArrayList<>();
    private List<Map<String, String>> workNodes = new ArrayList<>();
    private List<Map<String, Object>> candidates = new ArrayList<>();
    private Map<String, Object> formData = new HashMap<>();
    /**
     * Fetched from the Spring context when the engine is constructed, so the context must be
     * running before an engine is created.
     */
    private EventEmitter event = (EventEmitter)SpringContext.getBean("eventEmitter");
    /**
     * Set when the last child of a sequential node whose own parent is 0 finishes.
     */
    private boolean isSucceed = false;
    private String jointlyNode = null;
    private Set<String> skipNodes = new HashSet<>();
    private Object userLang = "ZH";

    /**
     * Starts at the first flow node as if it were the child of a style-1 node; an empty definition
     * fails with nodeNotExist.
     */
    public void findFirstNode() {
        if (flowNodes.isEmpty()) {
            throw new FailedException("nodeNotExist");
        } else {
            pickWorkNode(flowNodes.get(0), "1");
        }
    }
    /**
     * Style 0 is an approval node and gets state 0 plus approvers. Any other style gets state 1;
     * style 1 descends into the first child, 2 into the child the event picks, 3 and 5 into all
     * children, and other styles stop here.
     */
    private void pickWorkNode(Map<String, String> theNode, String pStyle) {
        String style = theNode.get(Node.STYLE);
        if ("0".equals(style)) {
            addWorkNode(theNode, "0");
            pickCandidates(theNode, pStyle);
            return;
        }
        addWorkNode(theNode, "1");
        List<Map<String, String>> childs = getChildNode(theNode);
        if (childs.isEmpty()) {
            isLostWay();
        }
        if ("1".equals(style)) {
            pickWorkNode(childs.get(0), style);
        } else if ("2".equals(style)) {
            int actionIdx = event.getActionIdx(theNode, formData);
            if (actionIdx == -1 || actionIdx >= childs.size()) {
                isLostWay();
            }
            pickWorkNode(childs.get(actionIdx), style);
        } else if ("3".equals(style) || "5".equals(style)) {
            for (Map<String, String> child : childs) {
                pickWorkNode(child, style);
            }
        }
    }
    /**
     * One approver is set on the node at once; several are deferred to candidates together with
     * the parent style; none aborts the walk.
     */
    private void pickCandidates(Map<String, String> node, String pStyle) {
        List<Map<String, String>> candidateList = event.pickCandidates(node, formData, flowNodes);
        if (candidateList.size() == 1) {
            setNodeApprover(node, candidateList.get(0));
        } else if (candidateList.size() > 1) {
            Map<String, Object> candidate = new HashMap<>();
            candidate.put("normalNode", node);
            candidate.put("parentType", pStyle);
            candidate.put("candidates", candidateList);
            candidates.add(candidate);
        } else {
            isLostWay();
        }
    }
    /**
     * The contact keys are built by swapping prefixes, e.g. empMobi is copied to workMobi and
     * empAgent to workAgent.
     */
    public void setNodeApprover(Map<String, String> node, Map<String, String> emp) {
        node.put(Work.EMPID, emp.get(Emp.ID));
        node.put(Work.EMPNAME, emp.get(Emp.NAME));
        node.put(Work.OPUID, emp.get(Emp.UID));
        String[] keys = { "Agent", "Mobi", "Mail", "Wechat" };
        for (String key : keys) {
            node.put(Work.KEY + key, emp.get(Emp.KEY + key));
        }
    }

    /**
     * Every flow node numbered like workNodeNo is resumed; if none matches, workNodes stays empty
     * and FailedException is thrown.
     */
    public void findNextNode(Map<String, Object> params) {
        Object workNodeNo = params.get(Work.NODENO);
        for (Map<String, String> node : flowNodes) {
            if (node.get(Node.NO) != null && node.get(Node.NO).equals(workNodeNo)) {
                event.setAgentNull(params, node.get(Work.OPUID));
                pickNextNode(node);
            }
        }
        if (workNodes.isEmpty()) {
            throw new FailedException();
        }
    }
    /**
     * Marks the node finished (state 2), then lets its parent's style decide the next step; a node
     * without a parent in the list stops the climb.
     */
    private void pickNextNode(Map<String, String> theNode) {
        addWorkNode(theNode, "2");
        Map<String, String> parent = getParentNode(theNode);
        if (parent == null) {
            return;
        }
        String pStyle = parent.get(Node.STYLE);
        if ("1".equals(pStyle)) {
            List<Map<String, String>> nodes = getChildNode(parent);
            // Stops before the last child: finishing child 2 of 3 starts child 3, while finishing
            // child 3 falls through to finish the parent.
            for (int i = 0; i < nodes.size() - 1; i ++) {
                String brotherNo = nodes.get(i).get(Node.NO);
                if (brotherNo != null && brotherNo.equals(theNode.get(Node.NO))) {
                    pickWorkNode(nodes.get(i + 1), pStyle);
                    return;
                }
            }
            isSucceed = "0".equals(parent.get(Node.PARENT));
            if (isSucceed) {
                addWorkNode(parent, "2");
            } else {
                pickNextNode(parent);
            }
        } else if ("2".equals(pStyle)) {
            pickNextNode(parent);
        } else if ("3".equals(pStyle)) {
            if (jointlyApproved(parent, theNode)) {
                pickNextNode(parent);
            } else {
                jointlyNode = parent.get(Node.NO);
            }
        } else if ("5".equals(pStyle) && "1".equals(parent.get(Work.STATE))) {
            addSkipNode(parent.get(Node.NO));
            pickNextNode(parent);
        }
    }
    private boolean jointlyApproved(Map<String, String> parent, Map<String, String> theNode) {
        String nodeNo = theNode.get(Node.NO);
        List<Map<String, String>> nodes = getChildNode(parent);
        for (Map<String, String> node : nodes) {
            if (!"2".equals(node.get(Work.STATE)) && !node.get(Node.NO).equals(nodeNo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps definition order, which the sequential sibling walk and the conditional action index
     * both depend on.
     */
    private List<Map<String, String>> getChildNode(Map<String, String> theNode) {
        List<Map<String, String>> list = new ArrayList<>();
        String nodeNo = theNode.get(Node.NO);
        for (Map<String, String> node : flowNodes) {
            if (node.get(Node.PARENT).equals(nodeNo)) {
                list.add(node);
            }
        }
        return list;
    }
    private Map<String, String> getParentNode(Map<String, String> theNode) {
        String nodeNo = theNode.get(Node.PARENT);
        for (Map<String, String> node : flowNodes) {
            if (node.get(Node.NO).equals(nodeNo)) {
                return node;
            }
        }
        return null;
    }

    public void addWorkNode(Map<String, String> theNode, String workState) {
        theNode.put(Work.STATE, workState);
        workNodes.add(theNode);
    }
    /**
     * The last node in state 0 or 1 becomes the task's current node, else the first work node; an
     * empty workNodes throws IndexOutOfBoundsException.
     */
    public void setWaitingNode(Map<String, Object> params) {
        Map<String, String> theNode = workNodes.get(0);
        for (Map<String, String> node : workNodes) {
            String state = node.get(Work.STATE);
            if ("0".equals(state) || "1".equals(state)) {
                theNode = node;
            }
        }
        if (isSucceed) {
            params.put(Task.STATE, "2");
        }
        params.put(Task.NODENO, theNode.get(Node.NO));
    }

    /**
     * Keeps the caller's list and map without copying, so states and approvers land on the
     * caller's node maps.
     */
    public FlowEngine(Map<String, Object> formData, List<Map<String, String>> flowNodes) {
        this.formData = formData;
        this.flowNodes = flowNodes;
    }

    public void isLostWay() {
        throw new FailedException("isLostWay");
    }

    public boolean isSucceed() {
        return isSucceed;
    }

    public boolean addSkipNode(String nodeNo) {
        return skipNodes.add(nodeNo);
    }
    public Set<String> getSkipNodes() {
        return skipNodes;
    }

    public List<Map<String, String>> getFlowNodes() {
        return flowNodes;
    }
    public List<Map<String, String>> getWorkNodes() {
        return workNodes;
    }
    public List<Map<String, Object>> getCandidates() {
        return candidates;
    }
    public String getJointlyNode() {
        return jointlyNode;
    }

    public Object getUserLang() {
        return userLang;
    }
    public void setUserLang(Object userLang) {
        this.userLang = userLang;
    }
}
