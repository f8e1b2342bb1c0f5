/*
 * Drives the organisation routes through the helpers of ApiTest. Each refusal is checked by
 * comparing the whole answer from call with failed(...). The value from data is used directly as
 * an id, list or page. Some checks read FF_ tables through one(...) to see what a route stored.
 * Later steps in a method depend on earlier ones, such as the employee id that addEmp returns or
 * the number that jobNo looks up, so the order of calls within a method matters.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 5: departments, employees, memberships, jobs and ranks. */
class OrgnTest extends ApiTest {

	@Test
	void departmentsGetTreeIdsCountsAndRefusals() throws Exception {
		// Tree ids grow by two digits per level: the root under 0 gets 01, and its children get
		// 0101 and 0102 in the order they are added.
		assertEquals("01", data("addDept", "{'deptName':'HQ','deptPid':'0'}"));
		assertEquals("0101", data("addDept", "{'deptName':'Sales','deptPid':'01'}"));
		assertEquals("0102", data("addDept", "{'deptName':'Ops','deptPid':'01'}"));
		// A name already used under the same parent is refused, both when adding and when renaming
		// through setDept.
		assertEquals(failed("duplicateName"), call("addDept", "{'deptName':'Ops','deptPid':'01'}"));
		assertEquals(failed("duplicateName"), call("setDept", "{'deptId':'0102','deptName':'Sales','deptPid':'01'}"));
		addEmp("Ann", "13800000001", "0101", null);

		// Listing by parent 01 returns three rows: the parent HQ first, then Sales and Ops, so the
		// children sit at indexes 1 and 2.
		List<Map<String, String>> depts = data("getDeptList", "{'deptPid':'01'}");
		assertEquals(3, depts.size());
		assertEquals("2", depts.get(1).get("deptLevel"));
		// HQ has children, so its leaf flag is 0. deptCount counts a department's employees as
		// text: 1 for Sales, which holds Ann, and 0 for Ops.
		assertEquals("0", depts.get(0).get("deptLeaf"));
		assertEquals("1", depts.get(1).get("deptCount"));
		assertEquals("0", depts.get(2).get("deptCount"));
		// The name filter matches part of a name: of HQ, Sales and Ops, only Sales contains al.
		assertEquals(1, ((List<?>) data("getDeptList", "{'deptName':'al'}")).size());

		// HQ still has sub-departments and Sales holds Ann, and both deletions are refused.
		assertEquals(failed("cantRemove"), call("delDept", "{'deptId':'01'}"));
		assertEquals(failed("cantRemove"), call("delDept", "{'deptId':'0101'}"));
		// After the rename, Ops has no children or members and can be deleted, which leaves HQ and
		// Sales in the full list.
		data("setDept", "{'deptId':'0102','deptName':'Ops2'}");
		data("delDept", "{'deptId':'0102'}");
		assertEquals(2, ((List<?>) data("getDeptList", "{}")).size());
	}

	@Test
	void employeesAreCheckedListedChangedAndRemoved() throws Exception {
		data("addRank", "{'rankName':'Staff','rankMark':'1'}");
		data("addJob", "{'jobName':'Clerk'}");
		String ann = addEmp("Ann", "13800000001", "01", jobNo("Clerk"));
		// A mobile that does not match the mobile pattern is refused, and reusing Ann's mobile is
		// refused as a duplicate empUid.
		assertEquals(failed("mobileRules"), call("addEmployee", "{'empName':'X','empMobi':'123','empDept':'01'}"));
		assertEquals(failed("dataDuplicate_empUid"),
				call("addEmployee", "{'empName':'X','empMobi':'13800000001','empDept':'01'}"));
		// empAgent is given as the agent's mobile, and the list below resolves it to the name Ann.
		data("addEmployee", "{'empName':'Bob','empMobi':'13800000002','empDept':'01','empAgent':'13800000001'}");

		// With one row per page, page 2 holds the second employee, Bob, while total still counts
		// both.
		Map<String, Object> page = data("getEmpList", "{'pageSize':1,'pageNo':2}");
		assertEquals(2, page.get("total"));
		Map<String, String> bob = ((List<Map<String, String>>) page.get("items")).get(0);
		assertEquals("Bob", bob.get("empName"));
		assertEquals("Ann", bob.get("empAgentName"));
		// Bob was added without a rank and got 01, the id of Staff, the only rank added in this
		// test.
		assertEquals("01", bob.get("empRank"));
		Map<String, String> ann1 = ((List<Map<String, String>>) ((Map<?, ?>) data("getEmpList", "{}")).get("items")).get(0);
		// The unfiltered list starts with Ann, whose job names come from the Clerk job given to
		// addEmp.
		assertEquals("Clerk", ann1.get("orgnJobNames"));

		data("addJob", "{'jobName':'Chief'}");
		// empJobs maps a job number to a flag. Saving Chief alone replaces Clerk, since the stored
		// orgnJobs holds only Chief.
		data("setEmployee", "{'empId':'" + ann + "','empName':'Anna','empDept':'01','empJobs':{'" + jobNo("Chief") + "':'1'}}");
		Map<String, String> info = data("getEmpInfo", "{'empId':'" + ann + "'}");
		assertEquals("Anna", info.get("empName"));
		// orgnJobs comes back as JSON text rather than a map, so it is compared with its
		// serialised form.
		assertEquals("{\"" + jobNo("Chief") + "\":\"1\"}", info.get("orgnJobs"));

		// Deleting only marks rows: the employee row and its membership row stay with state 0, and
		// the list total drops from 2 to 1.
		data("delEmployee", "{'empId':'" + ann + "'}");
		assertEquals("0", one("SELECT empState FROM FF_EMPLOYEE WHERE empId = ? AND empComp = ?", ann, comp));
		assertEquals("0", one("SELECT orgnState FROM FF_ORGN WHERE orgnEmpId = ? AND orgnComp = ?", ann, comp));
		assertEquals(1, ((Map<?, ?>) data("getEmpList", "{}")).get("total"));
	}

	@Test
	void membershipsAddFindAndRemove() throws Exception {
		data("addJob", "{'jobName':'Clerk'}");
		String clerk = jobNo("Clerk");
		String ann = addEmp("Ann", "13800000001", "01", null);
		addEmp("Bob", "13800000002", "01", clerk);
		// A second membership puts Ann in department 02 as Clerk, while her membership in 01
		// carries no job.
		data("addOrgn", "{'orgnEmpId':'" + ann + "','orgnDept':'02','orgnJobs':{'" + clerk + "':'1'}}");

		Map<String, Object> inDept = data("getEmpOfDept", "{'orgnDept':'02'}");
		assertEquals(1, inDept.get("total"));
		Map<String, Object> byJob = data("getEmpByJob", "{'orgnJob':'" + clerk + "'}");
		// Both employees hold Clerk, Bob through 01 and Ann through 02, so two are found.
		assertEquals(2, byJob.get("total"));
		// The caller is named by mobile. As Ann, the totals follow her own memberships: 2 with 01
		// and 02, and 1 once 02 is removed.
		user = "13800000001";
		Map<String, Object> mine = data("getEmpInDept", "{}");
		assertEquals(2, mine.get("total"));

		data("delOrgn", "{'orgnEmpId':'" + ann + "','orgnDept':'02'}");
		// Removing the membership takes Ann out of 02, so its total drops to 0.
		assertEquals(0, ((Map<?, ?>) data("getEmpOfDept", "{'orgnDept':'02'}")).get("total"));
		assertEquals(1, ((Map<?, ?>) data("getEmpInDept", "{}")).get("total"));
	}

	@Test
	void jobsCountMembersAndAreRefusedWhileUsed() throws Exception {
		data("addJob", "{'jobName':'Clerk'}");
		data("addJob", "{'jobName':'Guard'}");
		String clerk = jobNo("Clerk");
		String guard = jobNo("Guard");
		addEmp("Ann", "13800000001", "01", clerk);
		addEmp("Bob", "13800000002", "01", clerk);
		List<Map<String, String>> jobs = data("getJobList", "{'jobName':'ler'}");
		// The filter ler matches only Clerk, whose jobCount gives its two holders as text.
		assertEquals("2", jobs.get(0).get("jobCount"));
		assertEquals(failed("duplicateName"), call("setJob", "{'jobNo':'" + guard + "','jobName':'Clerk'}"));
		data("setJob", "{'jobNo':'" + guard + "','jobName':'Watch'}");

		// A job still held by employees cannot be deleted.
		assertEquals(failed("cantRemove"), call("delJob", "{'jobNo':'" + clerk + "'}"));
		// A node rule in flow f1 that names Guard also blocks its deletion. Saving f1 with no
		// nodes clears the rule, after which Guard can go and only Clerk is listed.
		data("saveNodes", "{'nodeFlowNo':'f1','nodeItems':[{'nodeNo':'01','nodeParent':'0','nodeName':'n',"
				+ "'nodeStyle':'0','nodeRules':[{'nodeJob':'" + guard + "','nodeScope':{'all':'1'}}]}]}");
		assertEquals(failed("cantRemove"), call("delJob", "{'jobNo':'" + guard + "'}"));
		data("saveNodes", "{'nodeFlowNo':'f1','nodeItems':[]}");
		data("delJob", "{'jobNo':'" + guard + "'}");
		assertEquals(1, ((List<?>) data("getJobList", "{}")).size());
	}

	@Test
	void ranksKeepOneDefaultCountAndAreRefusedWhileUsed() throws Exception {
		data("addRank", "{'rankName':'Staff','rankMark':'1'}");
		// Both ranks ask to be the default with rankMark 1, but only one keeps it: the list shows
		// Staff with 0 and the later Senior with 1.
		data("addRank", "{'rankName':'Senior','rankMark':'1'}");
		// A duplicate rank name is refused even when no mark is given.
		assertEquals(failed("duplicateName"), call("addRank", "{'rankName':'Staff'}"));
		// Ann gets no rank of her own, and the counts below show her under Senior, the default at
		// that point.
		addEmp("Ann", "13800000001", "01", null);
		List<Map<String, String>> ranks = data("getRankList", "{}");
		assertEquals(List.of("0", "1"), List.of(ranks.get(0).get("rankMark"), ranks.get(1).get("rankMark")));
		// A rank with no holders reports rankCount as an empty string, not 0.
		assertEquals(List.of("", "1"), List.of(ranks.get(0).get("rankCount"), ranks.get(1).get("rankCount")));

		// Marking 01 as default again moves the mark back, so the row with rankMark 1 is now 01.
		data("setRank", "{'rankId':'01','rankName':'Junior','rankMark':'1'}");
		assertEquals("01", one("SELECT rankId FROM FF_RANK WHERE rankComp = ? AND rankMark = '1'", comp));
		// Senior still counts Ann, so it cannot be deleted. Rank 01 is the default but has no
		// holders, so it can be deleted.
		assertEquals(failed("cantRemove"), call("delRank", "{'rankId':'02'}"));
		data("delRank", "{'rankId':'01'}");
		// testBy returns the ranks that remain, and only Senior is left.
		List<Map<String, String>> left = data("testBy", "{}");
		assertEquals("Senior", left.get(0).get("rankName"));
		assertTrue(left.size() == 1);
	}
}
