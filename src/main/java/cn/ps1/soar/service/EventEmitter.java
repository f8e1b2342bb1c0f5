/*
 * Drives workflow tasks through a FlowEngine that is built anew for each request from the flow's
 * nodes and the task's form data. A new task resolves the sponsoring employee, normalizes its JSON
 * fields and finds the first node. It then either returns the candidate lists the client must
 * choose from, or saves the work nodes and the task, notifies, and follows the process when the
 * flow is already finished. Approve, add-approver and reject reload the ready task, rebuild the
 * engine, record the acted node and skip the remaining parallel nodes. It also selects candidates
 * by node rules and computes a branch index from a condition built out of form values.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.dao.FlowDao;
import cn.ps1.soar.engine.FlowEngine;
import cn.ps1.soar.utils.FlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

/**
 * One instance per request, so that each request's flowEngine stays its own.
 */
@Service
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EventEmitter {

	private static Logger log = LoggerFactory.getLogger(EventEmitter.class);

	@Autowired
	private UtilsService utils;

	@Autowired
	private BizService bizSvc;

	@Autowired
	private FlowService flowSvc;

	@Autowired
	private OrgnService orgnSvc;

	@Autowired
	private TaskService taskSvc;

	@Autowired
	private FlowDao flowDao;

	/**
	 * Set only by initFlowEngine. getCandidates, pickCandidates, getActionIdx and the node
	 * handlers read it, so initFlowEngine must run earlier in the same request.
	 */
	private FlowEngine flowEngine;

	private static final String EMP_INFO = "empInfo";
	private static final String CANDIDATES = "candidates";

	/**
	 * Stores a draft with state "0" without building an engine. checkReadyTask either gives the
	 * draft a new id or checks that the caller may edit the existing one.
	 */
	public Map<String, Object> saveTask(HttpServletRequest req) {
		Map<String, Object> params = taskSvc.newTaskParams(req);
		Map<String, String> sponsor = getSponsorInfo(params);

		// The form data is stored back into params as text, so the draft row holds a JSON string.
		setJsonData(params, "taskFormData");
		checkReadyTask(params);
		taskSvc.addNewTask(params, sponsor, "0");

		return utils.success(params.get("taskId"));
	}

	@Transactional(rollbackFor = Throwable.class)
	public Object newWorkTask(HttpServletRequest req) {
		// 准备新的任务
		Map<String, Object> params = taskSvc.newTaskParams(req);
		Map<String, String> sponsor = getSponsorInfo(params);

		if (params.containsKey("taskMode")) {
			setJsonData(params, "taskMode");
		}

		// 解析新任务
		Map<String, Object> formData = setJsonData(params, "taskFormData");
		// The sponsor is put into the form data under empInfo, where pickCandidates reads the
		// sponsor's deptId.
		formData.put(EMP_INFO, sponsor);
		initFlowEngine(params, formData);

		return startTask(params, sponsor);
	}

	/**
	 * Leaves params holding the value as a JSON string and returns it as a map. A String is parsed
	 * for the return value only. A map in params is replaced by its serialized text, for example
	 * {a=1} becomes "{"a":1}".
	 */
	private Map<String, Object> setJsonData(Map<String, Object> params, String key) {
		Object obj = params.get(key);
		if (obj instanceof String) {
			obj = utils.json2Map((String) obj);
		}
		else {
			params.put(key, utils.obj2Str(obj));
		}
		return utils.obj2Map(obj);
	}

	/**
	 * 获取当前用户的相关信息
	 * 
	 * @param params
	 * @return
	 */
	private <T> Map<String, String> getSponsorInfo(Map<String, T> params) {
		// Needs taskEmpId and throws otherwise. It looks up the employee within the given company
		// and department, and optionally security id, and uses the first match. No match throws
		// "denyAccess".
		Map<String, Object> where = new HashMap<String, Object>();
		if (params.containsKey("taskEmpId")) {
			where.put("orgnEmpId", params.get("taskEmpId"));
			if (params.containsKey("empSecty")) {
				where.put("empSecty", params.get("empSecty"));
			}
			where.put("i18n", params.get("i18n"));
			where.put("orgnComp", params.get("taskComp"));
			where.put("orgnDept", params.get("taskDept"));

			List<Map<String, String>> empList = orgnSvc.getEmpBy(where);
			if (empList.isEmpty()) {
				throw new FailedException("denyAccess");
			}
			return empList.get(0);
		}
		else {
			throw new FailedException();
		}
	}

	private void initFlowEngine(Map<String, Object> params, Map<String, Object> formData) {
		// A fresh engine per call replaces any earlier one in this request.
		flowEngine = new FlowEngine(formData, flowSvc.getFlowNodes(params));
		flowEngine.setUserLang(params.get("i18n"));
	}

	private Map<String, Object> startTask(Map<String, Object> params, Map<String, String> sponsor) {
		flowEngine.findFirstNode();
		// When manual choices are pending, the candidates are returned before anything is saved,
		// and the client resubmits with "candidates" filled in.
		Map<String, Object> result = getCandidates(params);
		if (result != null) {
			return result;
		}

		// A new task only receives its id here. For an existing draft or rejected task, the
		// approval index of its current work rows is raised before the new work nodes are saved.
		if (checkReadyTask(params)) {
			incrApproveIdx(params);
		}

		List<Map<String, String>> workNodes = flowEngine.getWorkNodes();
		taskSvc.saveWorkNodes(params, workNodes);
		// This runs before addNewTask, which then stores the task from the same params.
		flowEngine.setWaitingNode(params);

		taskSvc.addNewTask(params, sponsor, "1");

		flowSvc.notifyAll(workNodes);

		// If the engine finishes the flow at its first node, the task is marked state "2" at once
		// and the follow-up process runs.
		if (flowEngine.isSucceed()) {
			params.put("taskState", "2");
			flowSvc.followProcess(params);
		}

		return utils.success(params.get("taskId"));
	}

	/**
	 * Returns null when there is nothing to pick or when the submitted picks are valid. It returns
	 * the candidate list when the client has not chosen yet, and throws when the choices do not
	 * match.
	 */
	private Map<String, Object> getCandidates(Map<String, Object> params) {
		// 人工选择候选人
		List<Map<String, Object>> candidates = flowEngine.getCandidates();
		if (!candidates.isEmpty()) {
			if (params.containsKey(CANDIDATES)) {
				if (!pickedCandidate(candidates, params.get(CANDIDATES))) {
					throw new FailedException();
				}
			}
			else {
				return utils.success(candidates);
			}
		}
		return null;
	}

	private boolean pickedCandidate(List<Map<String, Object>> candidates, Object approvers) {
		Map<String, List<Map<String, String>>> candidatesMap = candidatesOfNode(candidates);
		List<Map<String, String>> list = utils.obj2List(approvers);
		// One approver entry per candidate node is required.
		if (candidates.size() != list.size()) {
			return false;
		}

		int approverCount = 0;
		for (Map<String, String> node : flowEngine.getWorkNodes()) {
			String nodeNo = node.get("nodeNo");
			Map<String, String> approver = utils.findIn(list, "nodeNo", nodeNo);
			// Only nodes with nodeStyle "0" that have a submitted entry are counted. The choice
			// must be one of that node's candidates. With two candidate nodes and one empId
			// outside its list, the count is 1 and the pick fails.
			if (approver == null || !"0".equals(node.get("nodeStyle"))) {
				continue;
			}

			List<Map<String, String>> empList = candidatesMap.get(nodeNo);
			for (Map<String, String> emp : empList) {
				if (emp.get("empId").equals(approver.get("empId"))) {
					flowEngine.setNodeApprover(node, emp);
					approverCount++;
					break;
				}
			}
		}

		return (candidates.size() == approverCount);
	}

	/**
	 * A missing taskId gets uuid8 plus taskEmpId and returns false, meaning a new task. Otherwise
	 * the caller's empSecty must equal taskOpUid or taskSecty, and the state must be "0" (written
	 * by saveTask), "4" (written by rejectNode) or "5". Anything else throws.
	 */
	private boolean checkReadyTask(Map<String, Object> params) {
		if (params.get("taskId") == null) {
			params.put("taskId", Digest.uuid8() + params.get("taskEmpId"));
			return false;
		}

		Map<String, String> taskInfo = taskSvc.getTaskInfo(params);
		Object userId = params.get("empSecty");
		if (userId.equals(taskInfo.get("taskOpUid")) || userId.equals(taskInfo.get("taskSecty"))) {
			String taskState = taskInfo.get("taskState");
			if ("0".equals(taskState) || "5".equals(taskState) || "4".equals(taskState)) {
				return true;
			}
		}
		throw new FailedException();
	}

	/**
	 * Indexes each candidate list by the nodeNo of its normalNode. A repeated nodeNo keeps the
	 * last list.
	 */
	private Map<String, List<Map<String, String>>> candidatesOfNode(List<Map<String, Object>> candidates) {
		Map<String, List<Map<String, String>>> candidatesMap = new HashMap<String, List<Map<String, String>>>();
		for (Map<String, Object> candidate : candidates) {
			Map<String, String> nodeMap = utils.obj2Map(candidate.get("normalNode"));
			List<Map<String, String>> empList = utils.obj2List(candidate.get(CANDIDATES));
			candidatesMap.put(nodeMap.get("nodeNo"), empList);
		}
		return candidatesMap;
	}

	/**
	 * 选择候选人员列表
	 * 
	 * @param node
	 * @param formData
	 * @return
	 */
	public List<Map<String, String>> pickCandidates(Map<String, String> node, Map<String, Object> formData, List<Map<String, String>> flowNodes) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		Map<String, String> sponsor = utils.obj2Map(formData.get(EMP_INFO));
		String deptId = sponsor.get("deptId");

		// nodeRules is a JSON array here, and each rule adds employees to one shared list.
		List<Map<String, Object>> rules = utils.json2List(node.get("nodeRules"));
		for (Map<String, Object> rule : rules) {

			Map<String, Object> where = new HashMap<String, Object>();
			where.put("i18n", flowEngine.getUserLang());

			// An explicit employee rule adds that employee once and skips the job and scope
			// checks.
			if (rule.containsKey("employee")) {
				String empId = (String) rule.get("employee");
				if (utils.findIn(list, "empId", empId) == null) {
					where.put("empComp", node.get("nodeComp"));
					where.put("empId", rule.get("employee"));
					list.addAll(orgnSvc.getEmployee(where));
				}
				continue;
			}

			// 获得某个职位在公司组织中的所有人员
			where.put("orgnComp", node.get("nodeComp"));
			where.put("orgnJob", rule.get("nodeJob"));
			List<Map<String, String>> empList = orgnSvc.getEmpBy(where);

			if (empList.isEmpty()) {
				continue;
			}
			log.debug("getEmpBy...{}", empList.get(0));

			// 考虑规则范围
			Map<String, String> scope = utils.obj2Map(rule.get("nodeScope"));
			// Every employee holding the job is tested once per scope key. With "all", the
			// employee's deptId must be a prefix of the sponsor's: sponsor "0102" keeps "01" and
			// "0102" but not "0103". The other keys go to matchRules. addCandidate merges
			// duplicates.
			for (String key : scope.keySet()) {
				for (Map<String, String> emp : empList) {
					String dept = emp.get("deptId");
					if ("all".equals(key) && !deptId.startsWith(dept)) continue;
					if (!"all".equals(key) && !matchRules(scope, key, emp, deptId)) continue;

					addCandidate(list, emp, rule.get("nodeJob"));
				}
			}
		}

		log.debug("Candidates...{}", list);
		return orgnSvc.setJobsName(list);
	}

	/**
	 * "deptLevel" compares the deptId length divided by FlowUtil.leafW() with the tier, so if
	 * leafW were 2 then "0102" would be level 2. A deptType of "0" matches any employee.
	 * "sameDept" needs the sponsor's exact deptId. Any other key compares the scope value with the
	 * employee field of the same name.
	 */
	private boolean matchRules(Map<String, String> scope, String key, Map<String, String> emp, String deptId) {
		String val = String.valueOf(scope.get(key));

		if ("deptLevel".equals(key)) {
			int tier = Integer.parseInt(val);
			return emp.get("deptId").length() / FlowUtil.leafW() == tier;
		}

		if ("deptType".equals(key)) {
			return ("0".equals(val) || emp.get(key).equals(val));
		}

		if ("sameDept".equals(key)) {
			return deptId.equals(emp.get("deptId"));
		}

		if (scope.containsKey(key) && val.equals(emp.get(key))) {
			return true;
		}

		return false;
	}

	/**
	 * orgnJobs holds a JSON map of job to "1". A new employee starts with an empty map. An
	 * employee already in the list gets the job merged, so {"J1":"1"} plus J2 becomes
	 * {"J1":"1","J2":"1"}.
	 */
	private void addCandidate(List<Map<String, String>> list, Map<String, String> emp, Object job) {
		Map<String, String> jobs = new HashMap<String, String>();

		Map<String, String> candidate = utils.findIn(list, "empId", emp.get("empId"));
		if (candidate == null) {
			list.add(emp);
		}
		else {
			emp = candidate;
			jobs = utils.json2Map(emp.get("orgnJobs"));
		}

		jobs.put((String) job, "1");
		emp.put("orgnJobs", utils.obj2Str(jobs));

		log.debug("pickCandidates...{}", emp);
	}

	public int getActionIdx(Map<String, String> node, Map<String, Object> form) {
		Map<String, Object> rules = utils.json2Map(node.get("nodeRules"));
		// joint is the connector placed between conditions and must pass isValidExpr, otherwise
		// the result is -1.
		String joint = String.valueOf(rules.get("joint")).trim();
		if (!isValidExpr(joint)) {
			return -1;
		}
		StringJoiner jt = new StringJoiner(" " + joint + " ");

		List<String> event = utils.obj2List(rules.get("event"));
		for (String ev : event) {
			// An event such as "{a.b} > 5" splits into "a.b" and " > 5". A part without a closing
			// brace is skipped.
			String[] arr = ev.split("\\{ *");
			for (String str : arr) {
				String[] key = str.split(" *\\}");
				if (key.length == 1) {
					continue;
				}

				if (isValidExpr(key[1])) {
					String val = getFormValue(form, key[0]);
					// Values outside these patterns drop their condition silently. Numbers go in
					// bare and other values are single-quoted, so form {a:{b:7}} gives "7 > 5",
					// and several conditions are joined as "7 > 5 and ...".
					if ("".equals(val) || utils.isMatch(val, "\\w+") || utils.isMatch(val, "[%0-9a-zA-Z\\u4e00-\\u9fa5]+")) {
						if (utils.isNumeric(val)) {
							jt.add(val + key[1]);
						}
						else {
							jt.add(utils.quote(val, "'") + key[1]);
						}
					}
				}
			}
		}
		log.debug("> getActionIdx...{}", event);

		try {
			// The joined condition is evaluated by flowDao. Any exception is logged and turned
			// into -1.
			return flowDao.getActionIdx(jt.toString());
		} catch (Exception e) {
			log.warn("> getActionIdx...{}", event);
		}

		return -1;
	}

	/**
	 * Walks a dotted path through nested maps. A missing key or a non-map along the way yields "".
	 */
	private String getFormValue(Object obj, String keyStr) {
		String[] keys = keyStr.split("\\.");

		for (String key : keys) {
			log.debug("> getFormValue...{}", obj);
			if (obj instanceof Map) {
				Map<String, Object> map = utils.obj2Map(obj);
				obj = map.get(key);
			}
			else {
				obj = null;
			}
		}
		return obj == null ? "" : String.valueOf(obj);
	}

	/**
	 * An empty expression is valid. Every space-separated token must be a configured SQL word
	 * (checked in lower case), a number, a word with optional quotes or %, or a quoted word.
	 * Otherwise the expression is rejected.
	 */
	private boolean isValidExpr(String expr) {
		if (expr.length() > 0) {
			String[] arr = expr.split(" +");
			for (String str : arr) {
				if (str.length() == 0) {
					continue;
				}
				if (utils.findIn(ConfUtil.SQL_EXPR, str.toLowerCase())) {
					continue;
				}
				if (utils.isNumeric(str)) {
					continue;
				}
				if (utils.isMatch(str, "['%]*\\w+[%']*")) {
					continue;
				}
				if (utils.isMatch(str, "'[%0-9a-zA-Z\\u4e00-\\u9fa5]+'")) {
					continue;
				}
				log.error("invalid expr...{}", str);
				return false;
			}
		}
		return true;
	}

	/**
	 * 执行审批通过操作
	 * 
	 * @param req
	 * @return
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Object approveNode(HttpServletRequest req) {
		Map<String, Object> params = getWorkParams(req);
		Map<String, String> task = taskSvc.getReadyTask(params);
		// getSponsorInfo reads i18n from the map it is given, so the language is copied into the
		// task. The sponsor found is the task's creator, not the approver.
		task.put("i18n", (String) params.get("i18n"));
		Map<String, String> sponsor = getSponsorInfo(task);

		Map<String, Object> formData = utils.json2Map(task.get("taskFormData"));
		formData.put(EMP_INFO, sponsor);
		initFlowEngine(params, formData);

		return approveNode(params, task);
	}

	private Object approveNode(Map<String, Object> params, Map<String, String> task) {
		flowEngine.findNextNode(params);
		Map<String, Object> result = getCandidates(params);
		if (result != null) {
			return result;
		}

		List<Map<String, String>> workNodes = flowEngine.getWorkNodes();
		taskSvc.saveWorkNodes(params, workNodes);
		flowEngine.setWaitingNode(params);
		taskSvc.setTaskState(params);

		// Remaining parallel nodes are skipped before the jointly check, so a rollback undoes the
		// skip too.
		skipParallelNodes(params);

		// Throwing "isRollback" rolls back the whole approval transaction.
		if (taskSvc.jointlyCompleted(params, flowEngine.getJointlyNode())) {
			throw new FailedException("isRollback");
		}

		flowSvc.notifyAll(workNodes);

		if (flowEngine.isSucceed()) {
			task.put("taskState", "2");
			flowSvc.followProcess(task);
		}

		return utils.success();
	}

	private void skipParallelNodes(Map<String, Object> where) {
		Set<String> skipNodes = flowEngine.getSkipNodes();
		if (!skipNodes.isEmpty()) {
			log.debug("> skipParallelNodes...{}", skipNodes);
			Map<String, Object> cond = utils.sameId(where, "task");
			cond.put("stateReady", "0");
			cond.put("stateSkip", "3");
			cond.put("skipNodes", skipNodes);

			flowDao.skipParallelNodes(flowSvc.workNodeTables(), cond);
		}
	}

	private Map<String, Object> getWorkParams(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		params.put("taskComp", user.get("userComp"));
		params.put("workAgent", user.get("userId"));
		return params;
	}

	@Transactional(rollbackFor = Throwable.class)
	public Object addApprover(HttpServletRequest req) {
		Map<String, Object> params = getWorkParams(req);
		Map<String, String> task = taskSvc.getReadyTask(params);

		// The engine only needs the flow nodes here, so the form data is null.
		initFlowEngine(params, null);
		handleNode(params, "2");
		return addApprover(params, task);
	}

	private Object addApprover(Map<String, Object> params, Map<String, String> task) {
		List<Map<String, String>> workNodes = flowEngine.getWorkNodes();
		// Empty means handleNode found no pending node with the submitted workNodeNo.
		if (workNodes.isEmpty()) {
			throw new FailedException("isLostWay");
		}

		Map<String, String> node = utils.obj2Map(workNodes.get(0));

		Map<String, Object> where = new HashMap<String, Object>();
		where.put("i18n", flowEngine.getUserLang());
		where.put("empComp", node.get("nodeComp"));
		where.put("empId", params.get("employee"));
		List<Map<String, String>> empList = orgnSvc.getEmployee(where);
		if (empList.isEmpty()) {
			throw new FailedException();
		}

		// The first work node gets the chosen employee and is added again with state "0", after
		// handleNode added it with state "2".
		flowEngine.setNodeApprover(node, empList.get(0));
		flowEngine.addWorkNode(node, "0");
		taskSvc.saveWorkNodes(params, workNodes);
		flowSvc.notifyAll(workNodes);
		return utils.success();
	}

	@Transactional(rollbackFor = Throwable.class)
	public Object rejectNode(HttpServletRequest req) {
		Map<String, Object> params = getWorkParams(req);
		Map<String, String> task = taskSvc.getReadyTask(params);

		initFlowEngine(params, null);
		handleNode(params, "4");
		return rejectNode(params, task);
	}

	/**
	 * Looks only at nodes whose workState is "0". The one whose nodeNo equals workNodeNo is added
	 * with the given state. Every other pending node's parent goes into the skip set.
	 */
	private void handleNode(Map<String, Object> params, String workState) {
		Object workNodeNo = params.get("workNodeNo");
		for (Map<String, String> node : flowEngine.getFlowNodes()) {
			if (!"0".equals(node.get("workState"))) {
				continue;
			}

			if (node.get("nodeNo").equals(workNodeNo)) {
				setAgentNull(params, node.get("workOpUid"));
				flowEngine.addWorkNode(node, workState);
			}
			else {
				flowEngine.addSkipNode(node.get("nodeParent"));
			}
		}
	}

	/**
	 * When the acting user is the node's own operator, workAgent is cleared to "" so that no agent
	 * is recorded. A different user stays recorded as the agent.
	 */
	public void setAgentNull(Map<String, Object> params, String opUid) {
		Object agent = params.get("workAgent");
		if (agent != null && agent.equals(opUid)) {
			params.put("workAgent", "");
		}
	}

	private Object rejectNode(Map<String, Object> params, Map<String, String> task) {
		List<Map<String, String>> workNodes = flowEngine.getWorkNodes();
		taskSvc.saveWorkNodes(params, workNodes);

		// The task state is set to "4" in both maps: params for the stored state and task for the
		// follow-up process.
		params.put("taskState", "4");
		taskSvc.setTaskState(params);
		skipParallelNodes(params);

		task.put("taskState", "4");
		flowSvc.followProcess(task);
		return utils.success();
	}

	/**
	 * Applies to all work rows of the task within its company and returns flowDao's count.
	 */
	int incrApproveIdx(Map<String, Object> params) {
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("workComp", params.get("taskComp"));
		where.put("workTaskId", params.get("taskId"));
		return flowDao.incrApproveIdx(flowSvc.workTable(), where);
	}

	/**
	 * 取消任务
	 * 
	 * @param req
	 * @return
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String, String> cancelTask(HttpServletRequest req) {
		Map<String, Object> params = getWorkParams(req);
		return taskSvc.cancelTask(params);
	}

	public Map<String, Object> getBizFlows(HttpServletRequest req) {
		Map<String, Object> params = bizSvc.getBizParams(req);
		return utils.success(getBizFlows(params));
	}

	private Map<String, String> getBizFlows(Map<String, Object> where) {
		where.put("orgnComp", where.get("bizComp"));
		List<Map<String, String>> empList = orgnSvc.getEmpBy(where);

		Map<String, Object> params = utils.sameNo(where, "biz");
		if (!utils.isEmpty(where.get("bizState"))) {
			params.put("bizState", where.get("bizState"));
		}

		return bizSvc.getBizFlows(params, empList);
	}

	public Map<String, Object> getBizModes(HttpServletRequest req) {
		Map<String, Object> params = bizSvc.getBizParams(req);
		// The modes are derived from the same flow map that getBizFlows builds.
		Map<String, String> bizMap = getBizFlows(params);
		return utils.success(bizSvc.getBizModes(bizMap, params));
	}

}
