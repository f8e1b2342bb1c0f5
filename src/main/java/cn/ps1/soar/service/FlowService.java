/*
 * Manages a company's flow-node definitions in FF_NODE. Reads fall back to the template flow of
 * company "0" when the company has none, and saving replaces the whole node set, but only while no
 * FF_TASK row exists for that flow. It also builds the condition and join maps that read a task's
 * nodes together with their first work rows. Notifying employees and following a process are
 * handed to ZeroService.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.soar.utils.FlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FlowService {
    @Autowired
    private AolaiService aolai;
    @Autowired
    private UtilsService utils;
    @Autowired
    private ZeroService zeroSvc;

    /**
     * The company is taken from the logged-in user and overwrites any nodeComp sent in the body,
     * so callers only see their own company's nodes.
     */
    public Map<String, Object> getNodeList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        where.put("nodeComp", user.get("userComp"));
        return utils.success(getNodeList(where));
    }

    /**
     * The where map is changed in place. When the fallback runs, it is left pointing at company
     * "0" and flow "flowNo00".
     */
    private List<Map<String, String>> getNodeList(Map<String, Object> where) {
        final String[] args = { null, "FF_NODE", "", "0" };
        List<Map<String, String>> items = aolai.findAll(where, null, args);
        // A company with no nodes for the flow gets the rows of template flow "flowNo00" from
        // company "0". These rows are relabelled with the caller's company and flow number, so
        // they look like the caller's own unsaved nodes.
        if (items.isEmpty()) {
            // fall back to the default template flow
            String nodeComp = (String) where.get("nodeComp");
            String flowNo = (String) where.get("nodeFlowNo");
            where.put("nodeComp", "0");
            where.put("nodeFlowNo", "flowNo00");
            items = aolai.findAll(where, null, args);
            for (Map<String, String> item : items) {
                item.put("nodeComp", nodeComp);
                item.put("nodeFlowNo", flowNo);
            }
        }
        return items;
    }

    /**
     * Runs in one transaction that rolls back on any exception. Every check and early return comes
     * before the delete, so a rejected save leaves the existing nodes untouched.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, String> saveNodes(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("nodeComp", user.get("userComp"));
        Map<String, Object> where = FlowUtil.flowCond(data, "node", "task");
        // flowCond maps the node's company and flow fields onto task fields, so any task already
        // started on this flow blocks the edit with "cantUpdate".
        if (aolai.exists(null, "FF_TASK", where)) {
            return utils.failed("cantUpdate");
        }
        // The required node keys come from the "saveNodeInfo" setting, split on commas or
        // semicolons.
        String[] keys = ConfUtil.getValid("saveNodeInfo").split(",|;");
        List<Map<String, Object>> nodes = utils.obj2List(data.get("nodeItems"));
        for (Map<String, Object> node : nodes) {
            // One invalid node rejects the whole batch.
            if (!utils.availParams(node, keys) || !setNodeTier(node)) {
                return utils.invalidParams();
            }
            node.put("nodeComp", data.get("nodeComp"));
            node.put("nodeFlowNo", data.get("nodeFlowNo"));
            node.put("nodeOpUid", user.get("userId"));
            // The nodeRules value is stored as a serialized string rather than a nested object.
            node.put("nodeRules", utils.obj2Str(node.get("nodeRules")));
            // A nodeCreate sent by the client is kept, so resaving keeps each node's original
            // creation time; nodeUpdate is always reset to now.
            if (utils.isEmpty(node.get("nodeCreate"))) {
                node.put("nodeCreate", utils.today("yyyy-MM-dd HH:mm:ss"));
            }
            node.put("nodeUpdate", utils.today("yyyy-MM-dd HH:mm:ss"));
        }
        Map<String, Object> cond = FlowUtil.flowCond(data, "node", "node");
        // Delete-then-insert means any node missing from nodeItems is dropped from the flow.
        aolai.delete(null, "FF_NODE", cond);
        return aolai.batchAdd(null, "FF_NODE", nodes, null, false);
    }

    /**
     * Node numbers carry two characters per level: the tier is length/2, and a parent number
     * shorter than 2 counts as tier 0. Example: parent "01", node "0102" gives pTier 1 and tier 2,
     * so it is accepted and nodeTier becomes 2. Node "010203" under the same parent gives tier 3,
     * so it is rejected.
     */
    private boolean setNodeTier(Map<String, Object> node) {
        int pTier = 0;
        String pNo = (String) node.get("nodeParent");
        if (pNo.length() > 1) {
            pTier = pNo.length() / 2;
        }
        String nodeNo = (String) node.get("nodeNo");
        int nodeTier = nodeNo.length() / 2;
        if (nodeTier != pTier + 1) {
            return false;
        }
        node.put("nodeTier", nodeTier);
        return true;
    }

    /**
     * Only nodes whose nodeStyle and workState are both "0" are passed on. The company comes from
     * the first node, so the list must not be empty.
     */
    boolean notifyAll(List<Map<String, String>> nodes) {
        List<Map<String, String>> empList = new ArrayList<>();
        for (Map<String, String> node : nodes) {
            if ("0".equals(node.get("nodeStyle"))
                    && "0".equals(node.get("workState"))) {
                empList.add(node);
            }
        }
        return zeroSvc.notifyAll(nodes.get(0).get("nodeComp"), empList);
    }

    boolean followProcess(Map<String, ?> taskInfo) {
        return zeroSvc.followProcess(taskInfo);
    }

    String workNodeTables() {
        return "FF_WORK JOIN FF_NODE";
    }

    String workTable() {
        return "FF_WORK";
    }

    /**
     * The task's company and flow are turned into node conditions plus the task id. The rows come
     * back ordered by nodeNo ascending under the query name "getFlowNodes".
     */
    List<Map<String, String>> getFlowNodes(Map<String, Object> params) {
        Map<String, Object> where = nodesCond(params);
        Map<String, Map<String, String>> tables
                                = nodesCond((String) params.get("taskId"));
        Map<String, String> order = new HashMap<>();
        order.put("nodeNo", "ASC");
        return aolai.findAll(null, tables, "getFlowNodes", where, order);
    }

    private Map<String, Object> nodesCond(Map<String, Object> params) {
        Map<String, Object> where = FlowUtil.flowCond(params, "task", "node");
        where.put("taskId", params.get("taskId"));
        return where;
    }

    /**
     * FF_NODE is the base table, with a null condition. FF_TASK is keyed by company, flow number
     * and task id. FF_WORK is keyed by company, node number, task id and workIdx "0", so each node
     * is paired only with its work row of index 0. A null taskId becomes "" so the maps never hold
     * null.
     */
    private Map<String, Map<String, String>> nodesCond(String taskId) {
        Map<String, Map<String, String>> tables = new HashMap<>();
        tables.put("FF_NODE", null);
        taskId = taskId == null ? "" : taskId;
        Map<String, String> cond = new HashMap<>();
        cond.put("taskComp", "nodeComp");
        cond.put("taskFlowNo", "nodeFlowNo");
        cond.put("taskId", taskId);
        tables.put("FF_TASK", cond);
        cond = new HashMap<>();
        cond.put("workComp", "nodeComp");
        cond.put("workNodeNo", "nodeNo");
        cond.put("workTaskId", taskId);
        cond.put("workIdx", "0");
        tables.put("FF_WORK", cond);
        return tables;
    }

}
