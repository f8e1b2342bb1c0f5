/*
 * Drives the catalogue routes end to end and checks them through list and get answers, or by
 * reading the tables directly where an answer can't show the result. JUnit makes a new instance
 * for each test, so each test runs in its own random company and sees numbering start from nothing
 * (mode ids 01, 0101, businesses bizNo01). saveTask puts a task on a flow, mode or form, so tests
 * can check that removing or reshaping it is refused while it is in use.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 6 to 12: businesses, modes, templates, custom forms, form parts and enums. */
class CatalogTest extends ApiTest {

	/** Saves a draft task by a new employee, whose mode names these numbers. */
	private void saveTask(String flowNo, String mode) throws Exception {
		// The employee acts by her mobile number as userId, and user goes back to u1 afterwards so
		// later calls in the test run as the default caller.
		String ann = addEmp("Ann", "13800000001", "01", null);
		user = "13800000001";
		// The mode text is spliced inside taskMode, so callers pass bare key-value pairs such as
		// 'modeId':'01' without braces.
		data("saveTask", "{'taskEmpId':'" + ann + "','taskDept':'01','taskFlowNo':'" + flowNo
				+ "','taskMode':{'modeName':'m'," + mode + "},'taskFormData':{}}");
		user = "u1";
	}

	/**
	 * Keeps the server's row order, so assertions on the result also check sorting.
	 */
	private List<String> column(String method, String body, String key) throws Exception {
		List<Map<String, String>> rows = data(method, body);
		return rows.stream().map(r -> r.get(key)).toList();
	}

	@Test
	void businessesGetLevelsRulesFiltersAndRefusals() throws Exception {
		// The same bizNo is added twice with different scope and jobs; the third business has no
		// scope at all.
		data("addBiz", "{'bizNo':'b1','bizName':'Loan','bizScope':{'deptType':'2'},'bizJobs':{'j1':'1'}}");
		data("addBiz", "{'bizNo':'b1','bizName':'Fund','bizScope':{'deptType':'3'},'bizJobs':{'j2':'1'}}");
		data("addBiz", "{'bizNo':'b2','bizName':'Card','bizJobs':{'all':'1'}}");
		// Repeating the first b1's scope and jobs is refused as dataDuplicate, even though no name
		// is given.
		assertEquals(failed("dataDuplicate"),
				call("addBiz", "{'bizNo':'b1','bizScope':{'deptType':'2'},'bizJobs':{'j1':'1'}}"));
		assertEquals(List.of("Fund", "Loan", "Card"), column("getBizList", "{}", "bizName"));
		// Within b1 the rows come back newest first: Fund, added second, carries level 2 and Loan
		// level 1.
		assertEquals(List.of("2", "1"), column("getBizList", "{'bizNo':'b1'}", "bizLevel"));
		// Card matches a j2 filter because its jobs hold all.
		assertEquals(List.of("Fund", "Card"), column("getBizList", "{'bizJobs':{'j2':'1'}}", "bizName"));
		assertEquals(List.of("Loan"), column("getBizList", "{'bizScope':{'deptType':'2'}}", "bizName"));

		// Flow numbers are assigned by the server, so they are read back from FF_BIZ by name.
		String loan = one("SELECT bizFlowNo FROM FF_BIZ WHERE bizComp = ? AND bizName = 'Loan'", comp);
		String fund = one("SELECT bizFlowNo FROM FF_BIZ WHERE bizComp = ? AND bizName = 'Fund'", comp);
		// Giving Fund the scope and jobs Loan already has would collide, so setBiz is refused the
		// same way addBiz was.
		assertEquals(failed("dataDuplicate"), call("setBiz", "{'bizNo':'b1','bizFlowNo':'" + fund
				+ "','bizScope':{'deptType':'2'},'bizJobs':{'j1':'1'}}"));
		// State 2 makes Loan disappear from the '!2' query below, which asks for every state other
		// than 2.
		data("setBiz", "{'bizNo':'b1','bizFlowNo':'" + loan + "','bizName':'Loans','bizState':'2'}");
		assertEquals(List.of("Fund", "Card"), column("getBizList", "{'bizState':'!2'}", "bizName"));

		data("saveNodes", "{'nodeFlowNo':'" + fund + "','nodeItems':[{'nodeNo':'01','nodeParent':'0',"
				+ "'nodeName':'n','nodeStyle':'0'}]}");
		data("saveNodes", "{'nodeFlowNo':'" + loan + "','nodeItems':[{'nodeNo':'01','nodeParent':'0',"
				+ "'nodeName':'n','nodeStyle':'0'}]}");
		// Deleting Loan is refused as doFailed here, and its node is still counted afterwards.
		assertEquals(failed("doFailed"), call("delBiz", "{'bizNo':'b1','bizFlowNo':'" + loan + "'}"));
		assertEquals("1", one("SELECT COUNT(*) FROM FF_NODE WHERE nodeComp = ? AND nodeFlowNo = ?", comp, loan));
		// Once a task runs on Loan's flow, the refusal changes to cantRemove.
		saveTask(loan, "'modeId':'01'");
		assertEquals(failed("cantRemove"), call("delBiz", "{'bizNo':'b1','bizFlowNo':'" + loan + "'}"));
		// Fund carries no task, so it is removed and its nodes go with it, as the zero count
		// checks.
		data("delBiz", "{'bizNo':'b1','bizFlowNo':'" + fund + "'}");
		assertEquals(List.of("Loans", "Card"), column("getBizList", "{}", "bizName"));
		assertEquals("0", one("SELECT COUNT(*) FROM FF_NODE WHERE nodeComp = ? AND nodeFlowNo = ?", comp, fund));
	}

	@Test
	void modesGetTierIdsTagsStatesMovesAndRemoval() throws Exception {
		// Top-level modes get two-digit ids in the order they are added (01, 02), and children
		// extend the parent's id (0101, 0102).
		data("addMode", "{'modeName':'Finance','modePid':'0','modeType':'0'}");
		data("addMode", "{'modeName':'People','modePid':'0','modeType':'0'}");
		data("addMode", "{'modeName':'Loans','modePid':'01'}");
		data("addMode", "{'modeName':'Cards','modePid':'01','modeType':'0'}");
		// A second Cards under the same parent is refused as duplicateName.
		assertEquals(failed("duplicateName"), call("addMode", "{'modeName':'Cards','modePid':'01'}"));
		assertEquals(List.of("01", "0101", "0102", "02"), column("getModeList", "{}", "modeId"));
		// The test expects one business per top-level mode, numbered after it; children add none.
		assertEquals(List.of("bizNo01", "bizNo02"), column("getBizList", "{}", "bizNo"));
		// modeName matches part of a name, so 'ard' finds only Cards.
		assertEquals(List.of("0102"), column("getModeList", "{'modeName':'ard'}", "modeId"));
		// Adding under 0101 is refused as invalidParams, while adding under 0102 succeeds further
		// down; of the two, only 0102 was given modeType 0.
		assertEquals(INVALID, call("addMode", "{'modeName':'Sub','modePid':'0101'}"));

		// A tag set on 01 is expected on its descendant 0102 as well.
		data("setMode", "{'modeId':'01','modeTag':'T1'}");
		assertEquals("T1", one("SELECT modeTag FROM FF_MODE WHERE modeComp = ? AND modeId = '0102'", comp));
		// State 0 on 01 also keeps 0101 and 0102 out of the '!0' query, leaving only 02.
		data("setModeState", "{'modeId':'01','modePid':'0','modeState':'0'}");
		assertEquals(List.of("02"), column("getModeList", "{'modeState':'!0'}", "modeId"));
		// After resetting 01 to 1, the state-1 query returns only 01 and 02, so the children are
		// not at state 1.
		data("setModeState", "{'modeId':'01','modePid':'0','modeState':'1'}");
		assertEquals(List.of("01", "02"), column("getModeList", "{'modeState':'1'}", "modeId"));

		data("addMode", "{'modeName':'Gold','modePid':'0102'}");
		// Moving 0102 under 02 renumbers it 0201 and its child Gold 020101, whose parent and tier
		// of 3 are checked next.
		data("moveMode", "{'modeId':'0102','modePid':'02'}");
		assertEquals(List.of("01", "0101", "02", "0201", "020101"), column("getModeList", "{}", "modeId"));
		assertEquals("0201 3", one("SELECT CONCAT(modePid, ' ', modeTier) FROM FF_MODE WHERE modeComp = ? AND modeId = '020101'", comp));
		// 01 is refused while it still has the child 0101; once 0101 is gone it is removed, taking
		// bizNo01 with it.
		assertEquals(failed("cantRemove"), call("delMode", "{'modeId':'01'}"));
		// A task naming 020101 makes that mode unremovable.
		saveTask("flowNo02", "'modeId':'020101'");
		assertEquals(failed("cantRemove"), call("delMode", "{'modeId':'020101'}"));
		data("delMode", "{'modeId':'0101'}");
		assertEquals(List.of("bizNo01", "bizNo02"), column("getBizList", "{}", "bizNo"));
		data("delMode", "{'modeId':'01'}");
		assertEquals(List.of("02", "0201", "020101"), column("getModeList", "{}", "modeId"));
		assertEquals(List.of("bizNo02"), column("getBizList", "{}", "bizNo"));
	}

	@Test
	void modeInheritsOrClonesItsParentsNumbers() throws Exception {
		data("addMode", "{'modeName':'Finance','modePid':'0','modeType':'0'}");
		data("addMode", "{'modeName':'Loans','modePid':'01'}");
		data("saveCustomForm", "{'list':[{'formKey':'amount','formName':'Amount'}]}");
		String form = one("SELECT formNo FROM FF_FORM WHERE formComp = ?", comp);
		// The form number is written into every mode row of the company, so parent and child start
		// on the same form.
		jdbc.update("UPDATE FF_MODE SET modeFormNo = ? WHERE modeComp = ?", form, comp);

		// Request that sets 0101 back to inheriting; its modeFormNo of x is expected to be
		// overridden by the parent's number.
		String inForm = "{'modeId':'0101','modePid':'01','modeInForm':'1','modeFormNo':'x'}";
		// A mode added under a parent starts with modeInForm 1.
		assertEquals("1", one("SELECT modeInForm FROM FF_MODE WHERE modeComp = ? AND modeId = '0101'", comp));
		// Switching inheritance off gives 0101 a copy of the parent's form under a new number,
		// with the same fields.
		data("setInheritMode", "{'modeId':'0101','modePid':'01','modeInForm':'0','modeFormNo':'" + form + "'}");
		String clone = one("SELECT modeFormNo FROM FF_MODE WHERE modeComp = ? AND modeId = '0101'", comp);
		assertNotEquals(form, clone);
		assertEquals(List.of("amount"), column("getCustomForm", "{'formNo':'" + clone + "'}", "formKey"));
		saveTask("f1", "'modeId':'0101','modeFormNo':'" + clone + "'");
		// While a task uses the copy, returning to inheritance is refused as cantInherit, so the
		// task rows are deleted directly before trying again.
		assertEquals(failed("cantInherit"), call("setInheritMode", inForm));
		jdbc.update("DELETE FROM FF_TASK WHERE taskComp = ?", comp);
		// Inheriting again restores the parent's number and drops the copy's fields, while the
		// parent's form keeps its own.
		data("setInheritMode", inForm);
		assertEquals(form, one("SELECT modeFormNo FROM FF_MODE WHERE modeComp = ? AND modeId = '0101'", comp));
		assertEquals(List.of(), column("getCustomForm", "{'formNo':'" + clone + "'}", "formKey"));
		assertEquals(List.of("amount"), column("getCustomForm", "{'formNo':'" + form + "'}", "formKey"));

		// The same switch for flows: modeInFlow 0 is expected to add a second business marked 0
		// beside the parent's one marked 1, and switching back leaves only the one marked 1.
		data("setInheritMode", "{'modeId':'0101','modePid':'01','modeInFlow':'0','modeBizNo':'bizNo01'}");
		assertEquals(List.of("0", "1"), column("getBizList", "{}", "bizMark").stream().sorted().toList());
		data("setInheritMode", "{'modeId':'0101','modePid':'01','modeInFlow':'1','modeBizNo':'x'}");
		assertEquals(List.of("1"), column("getBizList", "{}", "bizMark"));
		// A request holding neither form nor flow fields is invalid.
		assertEquals(INVALID, call("setInheritMode", "{'modeId':'0101','modePid':'01'}"));
	}

	@Test
	void templatesAreListedAndChanged() throws Exception {
		// Two template rows are inserted straight into FF_TMPL for this company.
		jdbc.update("INSERT INTO FF_TMPL (tmplComp, tmplNo, tmplModelId) VALUES (?, 't1', 'm1'), (?, 't2', 'm2')",
				comp, comp);
		assertEquals(List.of("m1"), column("getTmplList", "{'tmplNo':'t1'}", "tmplModelId"));
		data("setTmpl", "{'tmplNo':'t1','tmplModelId':'m9'}");
		assertEquals(List.of("m9", "m2"), column("getTmplList", "{}", "tmplModelId"));
	}

	@Test
	void customFormsAreNumberedRenumberedOnceUsedAndKeptWhileUsed() throws Exception {
		// saveCustomForm answers the new form's number.
		String no = data("saveCustomForm", "{'list':[{'formKey':'amount','formName':'Amount'},{'formKey':'why','formName':'Why'}]}");
		// An empty list and an item without formKey are both refused.
		assertEquals(INVALID, call("saveCustomForm", "{'list':[]}"));
		assertEquals(INVALID, call("saveCustomForm", "{'list':[{'formName':'x'}]}"));
		assertEquals(List.of("amount", "why"), column("getCustomForm", "{'formNo':'" + no + "'}", "formKey"));
		List<Map<String, String>> all = data("getCustomFormList", "{}");
		// getCustomFormList is the parameterless route, and the new form must appear exactly once
		// in it.
		assertEquals(1, all.stream().filter(f -> no.equals(f.get("formNo"))).count());

		// While nothing uses the form, setCustomForm replaces its fields and keeps its number.
		assertEquals(no, data("setCustomForm", "{'list':[{'formNo':'" + no + "','formKey':'sum','formName':'Sum'}]}"));
		assertEquals(List.of("sum"), column("getCustomForm", "{'formNo':'" + no + "'}", "formKey"));

		data("addMode", "{'modeName':'Finance','modePid':'0','modeType':'0'}");
		jdbc.update("UPDATE FF_MODE SET modeFormNo = ? WHERE modeComp = ?", no, comp);
		saveTask("f1", "'modeId':'01','modeFormNo':'" + no + "'");
		// A form in use can't be deleted; changing it instead yields a new number, the mode
		// follows it, and the old number keeps the fields the task saw.
		assertEquals(failed("cantRemove"), call("delCustomForm", "{'formNo':'" + no + "'}"));
		String renumbered = data("setCustomForm", "{'list':[{'formNo':'" + no + "','formKey':'x','formName':'X'}]}");
		assertNotEquals(no, renumbered);
		assertEquals(renumbered, one("SELECT modeFormNo FROM FF_MODE WHERE modeComp = ?", comp));
		assertEquals(List.of("sum"), column("getCustomForm", "{'formNo':'" + no + "'}", "formKey"));
		// From another company the same number can't be deleted (doFailed); comp is restored
		// before the final checks.
		String own = comp;
		comp = "other" + own;
		assertEquals(failed("doFailed"), call("delCustomForm", "{'formNo':'" + renumbered + "'}"));
		comp = own;
		assertEquals(List.of("x"), column("getCustomForm", "{'formNo':'" + renumbered + "'}", "formKey"));
		// No task uses the new number, so it can be deleted and its fields disappear.
		data("delCustomForm", "{'formNo':'" + renumbered + "'}");
		assertEquals(List.of(), column("getCustomForm", "{'formNo':'" + renumbered + "'}", "formKey"));
	}

	@Test
	void formPartsAndEnumsAreKeptAsEnumRows() throws Exception {
		// A form part is stored as an enum row: partNo becomes enumKey and partVal enumVal, as the
		// direct read checks.
		data("saveFormPart", "{'partNo':'head','partVal':'title','partTag':'h1'}");
		Map<String, String> part = data("getFormPart", "{'partNo':'head'}");
		assertEquals(List.of("title", "h1"), List.of(part.get("partVal"), part.get("partTag")));
		assertEquals("title", one("SELECT enumVal FROM FF_ENUM WHERE enumComp = ? AND enumKey = 'head'", comp));
		data("delFormPart", "{'partNo':'head'}");
		assertEquals(failed("notExist"), call("getFormPart", "{'partNo':'head'}"));

		// Two values are added under color, and getEnumType is expected to answer the later one,
		// blue.
		data("addEnumInfo", "{'enumKey':'color','enumVal':'red'}");
		data("addEnumInfo", "{'enumKey':'color','enumVal':'blue'}");
		data("addEnumInfo", "{'enumKey':'size','enumVal':'L','enumTag':'t'}");
		assertEquals("blue", data("getEnumType", "{'enumKey':'color'}"));
		assertEquals("t", ((Map<?, ?>) data("getEnumInfo", "{'enumKey':'size'}")).get("enumTag"));
		// getEnumList answers a bare JSON list rather than a status map, so it is read with
		// MockMvc directly instead of through call.
		String list = mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders
				.post("/getEnumList").header("userId", user).header("userComp", comp).content("{}"))
				.andReturn().getResponse().getContentAsString();
		// Three enum rows were added, but two entries are expected.
		assertEquals(2, JSON.readValue(list, List.class).size());
		data("delEnumInfo", "{'enumKey':'size'}");
		// After size is deleted, reading it gives notExist and deleting it again gives doFailed.
		assertEquals(failed("notExist"), call("getEnumInfo", "{'enumKey':'size'}"));
		assertEquals(failed("doFailed"), call("delEnumInfo", "{'enumKey':'size'}"));
	}
}
