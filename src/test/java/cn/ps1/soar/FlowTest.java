/*
 * Runs approval flows through the routes as different employees. Before each test a fresh company
 * gets two departments, two jobs, four employees and a saved design for flowNo01. node and nodes
 * build the saveNodes body; start and approve post as the starter or an approver by switching user
 * to that person's mobile; works and taskState read FF_WORK and FF_TASK to show where a task
 * stands. Node numbers grow by two digits per level, so 0102's children are 010201 and 010202.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 13 to 18: a flow of a sequence holding a manager, a branch by amount (one approver, or
 * an all-of group) and an any-of finance group, designed with saveNodes and run by its approvers.
 */
class FlowTest extends ApiTest {

	/**
	 * The mobile numbers are sent as the userId header, so each employee acts by switching user to
	 * one of these.
	 */
	static final String ANN = "13900000001", MIKE = "13900000002", FAY = "13900000003", GUS = "13900000004";

	String ann, mike, fay, gus, fin;

	@BeforeEach
	void organisation() throws Exception {
		// The departments get ids 01 and 0101, which the later taskDept and empDept values rely
		// on.
		data("addDept", "{'deptName':'HQ','deptPid':'0'}");
		data("addDept", "{'deptName':'Sales','deptPid':'01'}");
		data("addJob", "{'jobName':'Mgr'}");
		data("addJob", "{'jobName':'Fin'}");
		// Job numbers are generated, so they are read back by name.
		fin = jobNo("Fin");
		ann = addEmp("Ann", ANN, "0101", null);
		mike = addEmp("Mike", MIKE, "01", jobNo("Mgr"));
		fay = addEmp("Fay", FAY, "01", fin);
		gus = addEmp("Gus", GUS, "01", fin);
		data("addMode", "{'modeName':'Finance','modePid':'0','modeType':'0'}");
		// Design: root 01 of style 1; manager step 0101 for the Mgr job; 0102 of style 2 with the
		// condition amount > 1000, over Mike alone (010201) and the style-3 group 010202 of Fay
		// and Gus; then 0103 of style 5 over a Fin-job step and Gus. The tests treat 010202 as
		// all-of and 0103 as any-of.
		data("saveNodes", nodes("flowNo01", node("01", "0", "1", null),
				node("0101", "01", "0", "[{'nodeJob':'" + jobNo("Mgr") + "','nodeScope':{'all':'1'}}]"),
				node("0102", "01", "2", "{'joint':'+','event':['{amount} > 1000']}"),
				node("010201", "0102", "0", "[{'employee':'" + mike + "'}]"),
				node("010202", "0102", "3", null),
				node("01020201", "010202", "0", "[{'employee':'" + fay + "'}]"),
				node("01020202", "010202", "0", "[{'employee':'" + gus + "'}]"),
				node("0103", "01", "5", null),
				node("010301", "0103", "0", "[{'nodeJob':'" + fin + "','nodeScope':{'all':'1'}}]"),
				node("010302", "0103", "0", "[{'employee':'" + gus + "'}]")));
	}

	/**
	 * Rules are spliced in as raw JSON text, either a list of approver rules or a condition
	 * object, and are left out when null.
	 */
	static String node(String no, String parent, String style, String rules) {
		return "{'nodeNo':'" + no + "','nodeParent':'" + parent + "','nodeName':'n" + no + "','nodeStyle':'"
				+ style + "'" + (rules == null ? "" : ",'nodeRules':" + rules) + "}";
	}

	static String nodes(String flowNo, String... items) {
		return "{'nodeFlowNo':'" + flowNo + "','nodeItems':[" + String.join(",", items) + "]}";
	}

	/**
	 * The caller stays switched afterwards, so later calls run as the same employee until user
	 * changes again.
	 */
	Map<String, Object> as(String mobile, String method, String body) throws Exception {
		user = mobile;
		return call(method, body);
	}

	/**
	 * Always starts as Ann from dept 0101; extra goes inside the outer braces, so it must begin
	 * with a comma. The answer is the task id.
	 */
	String start(String flowNo, String amount, String extra) throws Exception {
		user = ANN;
		return data("newWorkTask", "{'taskEmpId':'" + ann + "','taskDept':'0101','taskFlowNo':'" + flowNo
				+ "','taskMode':{'modeId':'01','modeName':'Finance'},'taskFormData':{'amount':" + amount + "}" + extra + "}");
	}

	Map<String, Object> approve(String mobile, String taskId, String nodeNo, String extra) throws Exception {
		return as(mobile, "approveNode", "{'taskId':'" + taskId + "','workNodeNo':'" + nodeNo + "'" + extra + "}");
	}

	/** workNodeNo to workState of the task's current work rows. */
	Map<String, String> works(String taskId) {
		Map<String, String> map = new TreeMap<>();
		// workIdx 0 selects the current round; after a reject and restart the earlier rows carry
		// index 1.
		jdbc.query("SELECT workNodeNo, workState FROM FF_WORK WHERE workComp = ? AND workTaskId = ? AND workIdx = 0",
				rs -> { map.put(rs.getString(1), rs.getString(2)); }, comp, taskId);
		return map;
	}

	String taskState(String taskId) {
		return one("SELECT taskState FROM FF_TASK WHERE taskComp = ? AND taskId = ?", comp, taskId);
	}

	@Test
	void flowDesignFallsBackToTemplateChecksTiersAndIsKeptOnceUsed() throws Exception {
		// A flow number with no saved design is expected to list template nodes under this
		// company's number and the requested flow number.
		List<Map<String, String>> template = data("getNodeList", "{'nodeFlowNo':'flowNo09'}");
		assertEquals(List.of("01", "0101"), template.stream().map(n -> n.get("nodeNo")).toList());
		assertEquals(comp + "flowNo09", template.get(1).get("nodeComp") + template.get(1).get("nodeFlowNo"));
		// flowNo01 lists all ten saved nodes.
		assertEquals(10, ((List<?>) data("getNodeList", "{'nodeFlowNo':'flowNo01'}")).size());
		// A first node numbered 0101 under parent 0, and an item without name or style, are both
		// refused.
		assertEquals(INVALID, call("saveNodes", nodes("f2", node("0101", "0", "0", null))));
		assertEquals(INVALID, call("saveNodes", "{'nodeFlowNo':'f2','nodeItems':[{'nodeNo':'01','nodeParent':'0'}]}"));
		// Once a task runs on flowNo01, its design can no longer be saved.
		start("flowNo01", "1", "");
		assertEquals(failed("cantUpdate"), call("saveNodes", "{'nodeFlowNo':'flowNo01','nodeItems':[]}"));
	}

	@Test
	void employeeMayStartTheFlowsOfHisScopeAndJobs() throws Exception {
		// bizNo09 covers Fin jobs in dept type 0, level2 covers Fin jobs at dept level 2 of type
		// 9, and sales covers any job in dept 0101.
		data("addBiz", "{'bizNo':'bizNo09','bizJobs':{'" + fin + "':'1'},'bizScope':{'deptType':'0'}}");
		data("addBiz", "{'bizNo':'level2','bizJobs':{'" + fin + "':'1'},'bizScope':{'deptType':'9','deptLevel':'2'}}");
		data("addBiz", "{'bizNo':'sales','bizJobs':{'all':'1'},'bizScope':{'deptId':'0101'}}");
		// Fay gets an extra organisation row in 0101 besides her own department.
		data("addOrgn", "{'orgnEmpId':'" + fay + "','orgnDept':'0101'}");
		String finFlow = one("SELECT bizFlowNo FROM FF_BIZ WHERE bizComp = ? AND bizNo = 'bizNo09'", comp);
		String salesFlow = one("SELECT bizFlowNo FROM FF_BIZ WHERE bizComp = ? AND bizNo = 'sales'", comp);
		user = MIKE;
		// Mike (Mgr, in 01) is expected to see only bizNo01; Ann in 0101 also sees sales; Fay,
		// with the Fin job and her 0101 row, also sees bizNo09. No one sees level2.
		assertEquals(Map.of("bizNo01", "flowNo01"), data("getBizFlows", "{}"));
		user = ANN;
		assertEquals(Map.of("bizNo01", "flowNo01", "sales", salesFlow), data("getBizFlows", "{}"));
		List<Map<String, String>> modes = data("getBizModes", "{}");
		assertEquals("Finance flowNo01", modes.get(0).get("modeName") + " " + modes.get(0).get("bizFlowNo"));
		user = FAY;
		assertEquals(Map.of("bizNo01", "flowNo01", "bizNo09", finFlow, "sales", salesFlow), data("getBizFlows", "{}"));
	}

	@Test
	void bigAmountRunsThroughBranchAllOfAndAnyOfToTheEnd() throws Exception {
		String task = start("flowNo01", "5000", "");
		// At start the root stands at 1 and the manager step waits at 0.
		assertEquals(Map.of("01", "1", "0101", "0"), works(task));
		// Fay doesn't hold the Mgr job, so she is denied.
		assertEquals(failed("denyAccess"), approve(FAY, task, "0101", ""));
		approve(MIKE, task, "0101", ",'workComment':'ok'");
		// 5000 is above 1000, so the branch opens the all-of group and both Fay and Gus get
		// waiting rows.
		assertEquals("0", works(task).get("01020201"));
		assertEquals("0", works(task).get("01020202"));

		approve(FAY, task, "01020201", "");
		assertEquals("0", works(task).get("01020202"));
		// After Fay alone, the group still waits on Gus and 0103 hasn't been reached.
		assertFalse(works(task).containsKey("0103"));
		// Gus's approval first answers a choice: 0103's Fin-job step has two candidates, Fay and
		// Gus, and his row keeps waiting until he names one.
		Map<String, Object> choose = approve(GUS, task, "01020202", "");
		List<Map<String, Object>> candidates = (List<Map<String, Object>>) choose.get("data");
		assertEquals(2, ((List<?>) candidates.get(0).get("candidates")).size());
		assertEquals("0", works(task).get("01020202"));

		// Naming Fay for 010301 completes the group and opens both any-of steps.
		approve(GUS, task, "01020202", ",'candidates':[{'nodeNo':'010301','empId':'" + fay + "'}]");
		assertEquals("0", works(task).get("010301"));
		assertEquals("0", works(task).get("010302"));
		// One approval in the any-of group ends the task: task at 2, Gus's step at 3, root at 2,
		// and Gus can no longer act.
		approve(FAY, task, "010301", "");
		assertEquals("2", taskState(task));
		assertEquals("3", works(task).get("010302"));
		assertEquals("2", works(task).get("01"));
		assertEquals(failed("denyAccess"), approve(GUS, task, "010302", ""));
	}

	@Test
	void draftStartsRejectsRestartsAndIsCancelledAndRemoved() throws Exception {
		user = ANN;
		// saveTask makes a draft at state 0; starting with its taskId reuses that id.
		String task = data("saveTask", "{'taskEmpId':'" + ann + "','taskDept':'0101','taskFlowNo':'flowNo01',"
				+ "'taskMode':{'modeId':'01','modeName':'Finance'},'taskFormData':{'amount':10}}");
		assertEquals("0", taskState(task));
		assertEquals(task, start("flowNo01", "10", ",'taskId':'" + task + "'"));
		// 10 is not above 1000, so after the manager only Mike's step 010201 opens.
		approve(MIKE, task, "0101", "");
		assertEquals("0", works(task).get("010201"));
		assertFalse(works(task).containsKey("010202"));

		// A reject puts task and row at 4; the restart resets the current rows to root and manager
		// step, and the rejected row moves to workIdx 1.
		as(MIKE, "rejectNode", "{'taskId':'" + task + "','workNodeNo':'010201','workComment':'no'}");
		assertEquals("4", taskState(task));
		assertEquals("4", works(task).get("010201"));
		start("flowNo01", "10", ",'taskId':'" + task + "'");
		assertEquals(Map.of("01", "1", "0101", "0"), works(task));
		assertEquals("4", one("SELECT workState FROM FF_WORK WHERE workTaskId = ? AND workNodeNo = '010201' AND workIdx = 1", task));

		// A running task can't be deleted; after cancelTask puts it at 5 it can, and its work rows
		// and info go with it.
		assertEquals(INVALID, as(ANN, "delTask", "{'taskId':'" + task + "'}"));
		as(ANN, "cancelTask", "{'taskId':'" + task + "'}");
		assertEquals("5", taskState(task));
		assertEquals("5", works(task).get("0101"));
		as(ANN, "delTask", "{'taskId':'" + task + "'}");
		assertEquals("0", one("SELECT COUNT(*) FROM FF_WORK WHERE workTaskId = ?", task));
		assertEquals(INVALID, as(ANN, "getTaskInfo", "{'taskId':'" + task + "'}"));
	}

	@Test
	void startChoosesAmongCandidatesAndApproverHandsOver() throws Exception {
		// The single step of f2 is for the Fin job, which both Fay and Gus hold.
		data("saveNodes", nodes("f2", node("01", "0", "1", null),
				node("0101", "01", "0", "[{'nodeJob':'" + fin + "','nodeScope':{'all':'1'}}]")));
		user = ANN;
		// Without candidates, the start answers the choice and saves no task.
		Map<String, Object> choose = call("newWorkTask", "{'taskEmpId':'" + ann + "','taskDept':'0101','taskFlowNo':'f2',"
				+ "'taskMode':{'modeId':'01','modeName':'Finance'},'taskFormData':{}}");
		List<Map<String, Object>> candidates = (List<Map<String, Object>>) choose.get("data");
		assertEquals("0101", ((Map<?, ?>) candidates.get(0).get("normalNode")).get("nodeNo"));
		assertEquals("0", one("SELECT COUNT(*) FROM FF_TASK WHERE taskComp = ?", comp));

		// Naming Fay makes her the step's operator; addApprover by Fay hands the step to Gus,
		// after which only Gus may approve.
		String task = start("f2", "0", ",'candidates':[{'nodeNo':'0101','empId':'" + fay + "'}]");
		assertEquals(FAY, one("SELECT workOpUid FROM FF_WORK WHERE workTaskId = ? AND workNodeNo = '0101'", task));
		as(FAY, "addApprover", "{'taskId':'" + task + "','workNodeNo':'0101','employee':'" + gus + "'}");
		assertEquals(GUS, one("SELECT workOpUid FROM FF_WORK WHERE workTaskId = ? AND workNodeNo = '0101'", task));
		assertEquals(failed("denyAccess"), approve(FAY, task, "0101", ""));
		approve(GUS, task, "0101", "");
		assertEquals("2", taskState(task));
	}

	@Test
	void nodeWithoutApproverLosesTheWay() throws Exception {
		data("saveNodes", nodes("f3", node("01", "0", "1", null),
				node("0101", "01", "0", "[{'nodeJob':'none','nodeScope':{'all':'1'}}]")));
		user = ANN;
		// A step whose job nobody holds gives isLostWay; a flow with no design gives nodeNotExist;
		// Ann starting from dept 01, where she doesn't sit, is denied; a body without dept or flow
		// is invalid.
		assertEquals(failed("isLostWay"), call("newWorkTask", "{'taskEmpId':'" + ann + "','taskDept':'0101',"
				+ "'taskFlowNo':'f3','taskMode':{'modeId':'01','modeName':'Finance'},'taskFormData':{}}"));
		assertEquals(failed("nodeNotExist"), call("newWorkTask", "{'taskEmpId':'" + ann + "','taskDept':'0101',"
				+ "'taskFlowNo':'f4','taskMode':{'modeId':'01','modeName':'Finance'},'taskFormData':{}}"));
		assertEquals(failed("denyAccess"), call("newWorkTask", "{'taskEmpId':'" + ann + "','taskDept':'01',"
				+ "'taskFlowNo':'flowNo01','taskMode':{'modeId':'01','modeName':'Finance'},'taskFormData':{}}"));
		assertEquals(INVALID, call("newWorkTask", "{'taskEmpId':'" + ann + "','taskMode':{'modeId':'01'}}"));
	}

	@Test
	void taskListsShowToDoDoneDraftsAllAndPeriods() throws Exception {
		String task = start("flowNo01", "10", "");
		user = ANN;
		String draft = data("saveTask", "{'taskEmpId':'" + ann + "','taskDept':'0101','taskFlowNo':'flowNo01',"
				+ "'taskMode':{'modeId':'01','modeName':'Finance'},'taskFormData':{}}");
		// Mike sees one waiting row; Ann's state-0 query counts both the draft and the running
		// task.
		assertEquals(1, total(MIKE, "{'workState':'0'}"));
		assertEquals(2, total(ANN, "{'taskState':'0'}"));
		approve(MIKE, task, "0101", "");
		// Approving at 0101 moves Mike on to his own step 010201, so he still has one waiting row
		// plus one done.
		assertEquals(1, total(MIKE, "{'workState':'0'}"));
		assertEquals(1, total(MIKE, "{'workState':'2'}"));
		assertEquals(2, total(ANN, "{'taskState':'all'}"));
		// A date range in the past finds nothing.
		assertEquals(0, total(ANN, "{'taskState':'all','startDate':'2020-01-01','endDate':'2020-12-31'}"));
		// Dating the draft four months back drops it from the listing without dates.
		jdbc.update("UPDATE FF_TASK SET taskCreate = NOW() - INTERVAL 4 MONTH WHERE taskId = ?", draft);
		assertEquals(1, total(ANN, "{'taskState':'all'}"));
		// taskIds narrows the listing to the given tasks, and only the running one has state 1.
		assertEquals(1, total(ANN, "{'taskState':'1','taskIds':['" + task + "','" + draft + "']}"));
		// An empty body is refused.
		assertEquals(INVALID, as(ANN, "getTaskList", "{}"));

		assertEquals(task, as(ANN, "getTaskInfo", "{'taskId':'" + task + "'}").get("taskId"));
		// getWorkNodes lists the two approval steps opened so far.
		List<Map<String, String>> rows = data("getWorkNodes", "{'workTaskId':'" + task + "'}");
		assertEquals(List.of("0101", "010201"), rows.stream().map(r -> r.get("workNodeNo")).sorted().toList());
	}

	/**
	 * Reads total from the data map of a getTaskList answer, posted as the given employee.
	 */
	int total(String mobile, String body) throws Exception {
		return (Integer) ((Map<?, ?>) as(mobile, "getTaskList", body).get("data")).get("total");
	}
}
