/*
 * Handles a flow task's life cycle across FF_TASK and FF_WORK. It prepares new-task parameters
 * from the request, writes a work row per node, creates, reads, changes, cancels and deletes
 * tasks, and lists tasks or work items for the current user. Queries are where maps whose special
 * keys come from utils.pHolder and utils.sqlOr, joined through table maps from workCond or
 * taskCond. Every list is limited to the user's company and to rows where the user is one of two
 * uid columns. The package-private methods are steps for other services; getReadyTask writes
 * workEmpId and taskFlowNo back into params for the steps that follow.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskService {
    private static Logger log = LoggerFactory.getLogger(TaskService.class);

    @Autowired
    private AolaiService aolai;
    @Autowired
    private UtilsService utils;
    /**
     * The injected request is used only by cancelTask, to read the userId attribute; the public
     * methods take the request as an argument instead.
     */
    @Autowired
    private HttpServletRequest req;

    private static final String PAGE_SIZE = "pageSize";
    private static final String PAGE_NO = "pageNo";
    private static final String TASK_IDS = "taskIds";
    private static final String NODE_TYPES = "nodeTypes";


    /**
     * The caller's uid becomes empSecty and their company becomes taskComp. A new task, sent
     * without taskId, must carry a taskMode object holding every key in the "taskMode" setting, or
     * FailedException is thrown. Its modeName becomes the title and the object is stored as a
     * string. When taskId is present, taskMode is removed so an existing task keeps its mode.
     */
    Map<String, Object> newTaskParams(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        params.put("empSecty", user.get("userId"));
        params.put("taskComp", user.get("userComp"));
        if (!params.containsKey("taskId")) {
            Object obj = params.get("taskMode");
            Map<String, String> mode = utils.obj2Map(obj);
            String[] keys = ConfUtil.getValid("taskMode").split(",|;");
            if (!utils.availParams(mode, keys)) {
                throw new FailedException();
            }
            params.put("taskTitle", mode.get("modeName"));
            params.put("taskMode", utils.obj2Str(obj));
        } else {
            params.remove("taskMode");
        }
        return params;
    }

    Map<String, String> saveWorkNodes(Map<String, Object> params,
            List<Map<String, String>> workNodes) {
        // A flow that yields no work nodes cannot go on, so this fails with "isLostWay".
        if (workNodes.isEmpty()) {
            throw new FailedException("isLostWay");
        }
        List<Map<String, Object>> data = new ArrayList<>();
        final String[] workKeys = { "workComment", "workESign", "workEmpId",
                "workEmpName", "workAgent", "workOpUid" };
        Object workNodeNo = params.get("workNodeNo");
        Object approver = params.get("employee");
        for (Map<String, String> node : workNodes) {
            Map<String, Object> theNode = utils.map2Obj(node);
            // workUpdate is dropped from every row before writing, so the stored copy gets no
            // update time from the client.
            theNode.remove("workUpdate");
            // A node without a work row yet has workNodeNo null. It gets the task id, node number,
            // company and workIdx "0" so it can be inserted as a new work row.
            if (node.get("workNodeNo") == null) {
                theNode.put("workTaskId", params.get("taskId"));
                theNode.put("workNodeNo", node.get("nodeNo"));
                theNode.put("workComp", node.get("nodeComp"));
                theNode.put("workIdx", "0");
            }
            String nodeNo = node.get("nodeNo");
            String workEmpId = node.get("workEmpId");
            // The current approver's own row at the current node is written back with only
            // workCreate removed. The work fields from params are not applied to it.
            if (workEmpId != null && workEmpId.equals(approver)
                    && nodeNo.equals(workNodeNo)) {
                theNode.remove("workCreate");
                data.add(theNode);
                continue;
            }
            // At the current node, each of the six work fields is taken from params when present.
            // Elsewhere, a missing field becomes "" so no null goes into the batch.
            for (String key: workKeys) {
                if (nodeNo.equals(workNodeNo) && params.containsKey(key)) {
                    theNode.put(key, params.get(key));
                } else if (node.get(key) == null) {
                    theNode.put(key, "");
                }
            }
            data.add(theNode);
        }
        log.debug("> addWorkNodes...{}", data);
        // The batch is written with the final flag set to true, and a failed result becomes a
        // thrown "doFailed" instead of a returned failure map.
        if (utils.isFailed(
                aolai.batchAdd(null, "FF_WORK", data, null, true))) {
            throw new FailedException("doFailed");
        }
        return utils.success();
    }

    /**
     * params must already hold empSecty, as newTaskParams sets it, or the equals call fails.
     * taskSecty is filled only when the caller's empSecty matches the sponsor's.
     */
    Map<String, String> addNewTask(Map<String, Object> params,
            Map<String, String> sponsor, String taskState) {
        params.put("taskEmpName", sponsor.get("empName"));
        params.put("taskOpUid", sponsor.get("empUid"));
        params.put("taskState", taskState);
        if (params.get("empSecty").equals(sponsor.get("empSecty"))) {
            params.put("taskSecty", params.get("empSecty"));
        }
        log.debug("> addNewTask...{}", params);
        return aolai.addRecord(null, "FF_TASK", params, true);
    }

    Map<String, String> getTaskInfo(Map<String, Object> where) {
        Map<String, Object> cond = utils.sameId(where, "task");
        return aolai.findOne(null, "FF_TASK", cond, "getTaskInfo");
    }

    /**
     * This looks for the work row at the requested node that is still in workState "0" and whose
     * workOpUid or workAgent equals the given workAgent. No match throws "denyAccess". No
     * nodeStyle is put in where, so the FF_NODE condition from workCond gets null for it.
     */
    Map<String, String> getReadyTask(Map<String, Object> params) {
        Map<String, Object> where = utils.sameId(params, "task");
        where.put("workNodeNo", params.get("workNodeNo"));
        where.put("workState", "0");
        String uid = utils.sqlVal(params.get("workAgent"));
        String[] keys = new String[] { "workOpUid", "workAgent" };
        String[] values = new String[] { uid, uid };
        where.put(utils.sqlOr(keys), values);
        Map<String, Map<String, String>> tables = workCond(where);
        List<Map<String, String>> list = aolai.findAll(
                null, tables, "getTaskList", where, null);
        if (list.isEmpty()) {
            throw new FailedException("denyAccess");
        }
        // Only the first match is used. Its workEmpId and taskFlowNo are copied into params for
        // the caller's next steps.
        Map<String, String> task = list.get(0);
        params.put("workEmpId", task.get("workEmpId"));
        params.put("taskFlowNo", task.get("taskFlowNo"));
        return task;
    }

    /**
     * The update is guarded by taskState "<" "2", so a task whose state is not below "2" is not
     * changed.
     */
    Map<String, String> setTaskState(Map<String, Object> data) {
        Map<String, Object> where = utils.sameId(data, "task");
        where.put(utils.pHolder("taskState", "<"), "2");
        return aolai.update(null, "FF_TASK", data, where);
    }

    /**
     * Returns true when no FF_WORK row of the task sits under the jointly node, the node itself
     * excluded, with a workState other than "2". Example: jointlyNode "01" checks rows "0101",
     * "0102" and so on, but not "01". A null node returns false.
     */
    boolean jointlyCompleted(Map<String, Object> params, String jointlyNode) {
        if (jointlyNode == null) {
            return false;
        }
        Map<String, Object> where = new HashMap<>();
        where.put("workComp", params.get("taskComp"));
        where.put("workTaskId", params.get("taskId"));
        String key = utils.pHolder("workState", "<>");
        where.put(key, "2");
        key = utils.pHolder("workNodeNo", "LIKE");
        where.put(key, jointlyNode + "%");
        key = utils.pHolder("workNodeNo", "<>");
        where.put(key, jointlyNode);
        return !aolai.exists(null, "FF_WORK", where);
    }

    /**
     * Only a task in state "1" can be cancelled. It moves to "5", and every FF_WORK row of it
     * still in state "0" also gets "5", with the request's userId as operator. Any other state
     * gets invalidParams.
     */
    Map<String, String> cancelTask(Map<String, Object> params) {
        Map<String, Object> where = utils.sameId(params, "task");
        where.put("taskState", "1");
        if (aolai.exists(null, "FF_TASK", where)) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("taskState", "5");
            aolai.update(null, "FF_TASK", fields,
                    utils.sameId(where, "task"));
            Map<String, Object> cond = new HashMap<>();
            cond.put("workComp", where.get("taskComp"));
            cond.put("workTaskId", where.get("taskId"));
            cond.put("workState", "0");
            fields.put("workState", "5");
            fields.put("workOpUid", req.getAttribute("userId"));
            aolai.update(null, "FF_WORK", fields, cond);
            return utils.success();
        }
        return utils.invalidParams();
    }

    /**
     * The where map starts from the request params, filtered by sameIf with the page keys. The
     * company is always the user's own. A comma-separated nodeType string, such as "1,3" becoming
     * ["1","3"], takes precedence over a nodeTypes list. Results are newest task first, capped by
     * ConfUtil.limitRows().
     */
    public Map<String, Object> getTaskList(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        String[] keys = new String[] { null, PAGE_SIZE, PAGE_NO };
        Map<String, Object> where = utils.sameIf(params, keys);
        where.put("taskComp", user.get("userComp"));
        if (!utils.isEmpty(params.get(TASK_IDS))) {
            where.put(pHolderIn("taskId"), params.get(TASK_IDS));
        }
        if (params.containsKey("nodeType")) {
            String nodeType = String.valueOf(params.get("nodeType"));
            where.put(pHolderIn("nodeType"), nodeType.split(","));
        } else if (!utils.isEmpty(params.get(NODE_TYPES))) {
            where.put(pHolderIn("nodeType"), params.get(NODE_TYPES));
        }
        Map<String, Map<String, String>> tables = workTaskCond(
                params, where, user.get("userId"));
        // This runs after workTaskCond, so the json_extract keys are added only to where, not to
        // the table conditions.
        putJsonExtParams(params, where);
        Map<String, String> order = new HashMap<>();
        order.put("taskCreate", "DESC");
        log.debug("> getTaskList...{}", tables);
        Map<String, Object> result = aolai.queryList(null, tables,
                "getTaskList", where, order, ConfUtil.limitRows());
        return utils.success(result);
    }

    /**
     * Any request key containing "json_extract" is copied into where unchanged, with both key and
     * value as sent.
     */
    private void putJsonExtParams(Map<String, Object> params,
            Map<String, Object> where) {
        final String jsonExtKey = "json_extract";
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getKey().contains(jsonExtKey)) {
                where.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Needs taskState or workState, or FailedException is thrown. With no taskState it builds a
     * work view: state "0" lists pending rows of tasks in state "1"; "2" lists rows in "2" or "4"
     * within a period of workUpdate; any other value applies only the period. Rows are limited to
     * nodeStyle "0" and to the user as workOpUid or workAgent, joined by workCond. Otherwise it
     * builds a task view, limited to the user as taskOpUid or taskSecty and joined by taskCond.
     */
    private Map<String, Map<String, String>> workTaskCond(
            Map<String, Object> params, Map<String, Object> where,
            String userId) {
        String taskState = (String) params.get("taskState");
        String workState = (String) params.get("workState");
        if (utils.isEmpty(taskState) && utils.isEmpty(workState)) {
            throw new FailedException();
        }
        String uid = utils.sqlVal(userId);
        String[] values = new String[] { uid, uid };
        if (utils.isEmpty(taskState)) {
            if ("0".equals(workState)) { // 待办
                where.put("workState", "0");
                where.put("taskState", "1");
            } else if ("2".equals(workState)) { // 已办
                setPeriodCond(params, where, "workUpdate");
                final String[] vs = new String[] { "2", "4" };
                where.put(pHolderIn("workState"), vs);
            } else if (utils.isEmpty(workState)) {
                throw new FailedException();
            } else { // 其他待阅
                setPeriodCond(params, where, "workUpdate");
            }
            where.put("nodeStyle", "0");
            final String[] keys = new String[] { "workOpUid", "workAgent" };
            where.put(utils.sqlOr(keys), values);
            return workCond(where);
        } else if ("0".equals(taskState)) { // 草稿
            where.put(pHolderIn("taskState"), 
                    new String[] { "1", "0", "5", "4" });
        } else if ("all".equals(taskState)) { 
            setPeriodCond(params, where, "taskCreate");
        } else if (utils.isEmpty(taskState)) {
            throw new FailedException();
        } else { // 待结/已结
            where.put("taskState", taskState);
            setPeriodCond(params, where, "taskCreate");
        }
        final String[] keys = new String[] { "taskOpUid", "taskSecty" };
        where.put(utils.sqlOr(keys), values);
        return taskCond(where);
    }

    private String pHolderIn(String key) {
        return utils.pHolder(key, "in");
    }

    /**
     * startDate must be yyyy-MM-dd, and anything else falls back to utils.prevMonth("", 3) with
     * "01" appended. Bounds are inclusive: a valid start gets " 00:00:00" and a valid end gets "
     * 23:59:59". A null end means no upper bound, while a present but invalid end throws
     * FailedException.
     */
    private void setPeriodCond(Map<String, Object> params,
            Map<String, Object> where, String key) {
        String startDate = (String) params.get("startDate");
        String endDate = (String) params.get("endDate");
        if (!utils.isDatetime(startDate, "yyyy-MM-dd")) {
            startDate = utils.prevMonth("", 3) + "01";
        } else {
            startDate += " 00:00:00";
        }
        where.put(utils.pHolder(key, ">="), startDate);
        if (utils.isDatetime(endDate, "yyyy-MM-dd")) {
            where.put(utils.pHolder(key, "<="), endDate + " 23:59:59");
        } else if (endDate == null) {
            ; // ignore
        } else {
            throw new FailedException();
        }
        log.debug("setPeriodCond...{}", where);
    }

    /**
     * A LinkedHashMap keeps FF_WORK first as the base table, followed by FF_TASK and then FF_NODE.
     * Node style comes from where["nodeStyle"], which is null when the caller did not set it.
     */
    private Map<String, Map<String, String>> workCond(Map<String, Object> where) {
        Map<String, Map<String, String>> tables
                                            = new LinkedHashMap<>();
        String taskComp = (String) where.get("taskComp");
        tables.put("FF_WORK", null);
        Map<String, String> cond = new HashMap<>();
        cond.put("taskComp", taskComp);
        cond.put("taskId", "workTaskId");
        tables.put("FF_TASK", cond);
        cond = new HashMap<>();
        cond.put("nodeStyle", (String) where.get("nodeStyle"));
        cond.put("nodeComp", taskComp);
        cond.put("nodeNo", "workNodeNo");
        cond.put("nodeFlowNo", "taskFlowNo");
        tables.put("FF_NODE", cond);
        return tables;
    }

    /**
     * FF_TASK is the base table here. Each task is joined to its work row of index 0 at the task's
     * current node, taskNodeNo, and then to that node's definition.
     */
    private Map<String, Map<String, String>> taskCond(Map<String, Object> where) {
        Map<String, Map<String, String>> tables
                                            = new LinkedHashMap<>();
        String taskComp = (String) where.get("taskComp");
        tables.put("FF_TASK", null);
        Map<String, String> cond = new HashMap<>();
        cond.put("workComp", taskComp);
        cond.put("workNodeNo", "taskNodeNo");
        cond.put("workTaskId", "taskId");
        cond.put("workIdx", "0");
        tables.put("FF_WORK", cond);
        cond = new HashMap<>();
        cond.put("nodeStyle", (String) where.get("nodeStyle"));
        cond.put("nodeComp", taskComp);
        cond.put("nodeNo", "workNodeNo");
        cond.put("nodeFlowNo", "taskFlowNo");
        tables.put("FF_NODE", cond);
        return tables;
    }

    /**
     * Existence is checked with the ownership condition from getTaskParams. The read itself then
     * uses only the task id fields, and a task the user does not own throws FailedException.
     */
    public Map<String, String> getTaskInfo(HttpServletRequest req) {
        Map<String, Object> where = getTaskParams(req);
        if (aolai.exists(null, "FF_TASK", where)) {
            Map<String, Object> cond = utils.sameId(where, "task");
            return aolai.findOne(null, "FF_TASK", cond);
        }
        throw new FailedException();
    }

    /**
     * Rolls back on any Throwable, so the task and its work rows are deleted together or not at
     * all.
     */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> delTask(HttpServletRequest req) {
        return delTask(getTaskParams(req));
    }

    private Map<String, String> delTask(Map<String, Object> params) {
        Map<String, Object> where = utils.sameId(params, "task");
        // Only tasks in state "5", "0" or "4" can be deleted; other states get invalidParams and
        // nothing is removed.
        final String[] vals = new String[] { "5", "0", "4" };
        where.put(pHolderIn("taskState"), vals);
        if (!aolai.exists(null, "FF_TASK", where)) {
            return utils.invalidParams();
        }
        aolai.delete(null, "FF_TASK", utils.sameId(where, "task"));
        Map<String, Object> cond = new HashMap<>();
        cond.put("workComp", where.get("taskComp"));
        cond.put("workTaskId", where.get("taskId"));
        // Every FF_WORK row of the task is removed, whatever its index or state.
        aolai.delete(null, "FF_WORK", cond);
        return utils.success();
    }

    /**
     * The request body is joined by the user's company and an OR condition that the user is
     * taskOpUid or taskSecty. Both of these are shared by getTaskInfo and delTask.
     */
    private Map<String, Object> getTaskParams(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        where.put("taskComp", user.get("userComp"));
        String uid = utils.sqlVal(user.get("userId"));
        String[] values = new String[] { uid, uid };
        final String[] keys = new String[] { "taskOpUid", "taskSecty" };
        where.put(utils.sqlOr(keys), values);
        return where;
    }

    /**
     * Work rows for the user's company are listed, skipping rows with an empty workEmpId. They are
     * ordered by last update and then creation time, both newest first.
     */
    public Map<String, Object> getWorkNodes(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "workComp");
        where.put(utils.pHolder("workEmpId", "!="), "");
        Map<String, String> order = new LinkedHashMap<>();
        order.put("workUpdate", "DESC");
        order.put("workCreate", "DESC");
        final String[] args = { null, "FF_WORK", null, "0"};
        return utils.success(aolai.findAll(where, order, args));
    }

}
