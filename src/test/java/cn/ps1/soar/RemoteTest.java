/*
 * Runs the sync and task-ending routes against a RemoteSystem that serves a temporary JSON file
 * over HTTP. Enum entries under zeroService point the service's remote calls at that host, and
 * getRecords shows what each call sent. The before-each step creates the file, starts the server
 * and writes the base rows. The after-each step stops the server and deletes the file. Rows are
 * written with single quotes, and the quotes are swapped for double quotes to make JSON.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import com.sun.net.httpserver.HttpServer;

import cn.ps1.stub.RemoteSystem;

/** Jobs 19 and 20: syncs from the remote system, notices and the call when a task ends. */
class RemoteTest extends ApiTest {

	RemoteSystem remote;
	Path file;
	String host;

	@BeforeEach
	void startRemote() throws Exception {
		file = Files.createTempFile("remote", ".json");
		remote = new RemoteSystem(file);
		// start(0) returns the listening port, which forms the base URL that remoteCall appends
		// its paths to.
		host = "http://127.0.0.1:" + remote.start(0) + "/";
		// The served data starts with the HQ department and no users.
		remoteRows("");
	}

	@AfterEach
	void stopRemote() throws Exception {
		remote.stop();
		Files.delete(file);
	}

	void remoteRows(String users) throws Exception {
		// The HQ department row is always served, and users is the comma-joined text of user(...)
		// rows.
		Files.writeString(file, ("{'depts':[{'id':'01','pid':'0','name':'HQ','comp':'" + comp
				+ "','lastTime':'2026-01-01 09:00:00'}],'users':[" + users + "]}").replace('\'', '"'));
	}

	/**
	 * Builds one user row in department 01 of the test company. A null lastTime leaves the field
	 * out entirely.
	 */
	String user(String id, String name, String lastTime) {
		return "{'id':'" + id + "','name':'" + name + "','comp':'" + comp + "','dept':'01'"
				+ (lastTime == null ? "" : ",'lastTime':'" + lastTime + "'") + "}";
	}

	/**
	 * Registers key under the tag zeroService:tag with the host plus path, a mapper that renames
	 * lastTime to since, and the given parser from remote fields to columns.
	 */
	void remoteCall(String key, String tag, String path, String parser) throws Exception {
		data("addEnumInfo", "{'enumKey':'" + key + "','enumTag':'zeroService:" + tag + "','enumVal':{'host':'"
				+ host + path + "','mapper':{'lastTime':'since'},'parser':" + parser + "}}");
	}

	/**
	 * Rows are ordered by empId, so the r1, r2 and r3 users come back in that order.
	 */
	List<String> names() {
		return jdbc.queryForList("SELECT empName FROM FF_EMPLOYEE WHERE empComp = ? ORDER BY empId", String.class, comp);
	}

	@Test
	void syncsBringInWhatChangedSinceTheLastSync() throws Exception {
		remoteCall("syncUsers", "getSyncDatas", "users", "{'id':'empId','name':'empName','comp':'empComp','dept':'empDept'}");
		remoteCall("syncDepts", "getSyncDatas", "depts", "{'id':'deptId','pid':'deptPid','name':'deptName','comp':'deptComp'}");
		remoteRows(user("r1", "Lee", "2026-01-01 09:00:00") + "," + user("r2", "Kim", "2026-01-02 09:00:00"));
		data("syncDepts", "{}");
		assertEquals("HQ", one("SELECT deptName FROM FF_DEPT WHERE deptComp = ? AND deptId = '01'", comp));
		data("syncUsers", "{}");
		// After the first sync, the enumNote of the syncUsers entry holds the newest lastTime
		// among the rows taken, and it serves as the mark for the next sync.
		assertEquals(List.of("Lee", "Kim"), names());
		assertEquals("2026-01-02 09:00:00", one("SELECT enumNote FROM FF_ENUM WHERE enumComp = ? AND enumKey = 'syncUsers'", comp));

		// In the second round r1 is renamed but keeps its old lastTime, r2 changes with a newer
		// time, and r3 is new.
		remoteRows(user("r1", "Leo", "2026-01-01 09:00:00") + "," + user("r2", "Kimi", "2026-01-03 09:00:00")
				+ "," + user("r3", "Max", "2026-01-04 09:00:00"));
		data("syncUsers", "{}");
		// Only rows newer than the stored mark are taken: Lee keeps its name, Kim becomes Kimi,
		// Max is added, and the mark moves to Max's lastTime.
		assertEquals(List.of("Lee", "Kimi", "Max"), names());
		assertEquals("2026-01-04 09:00:00", one("SELECT enumNote FROM FF_ENUM WHERE enumComp = ? AND enumKey = 'syncUsers'", comp));
		// When no row is newer than the mark, the answer is a bare success with no data.
		assertEquals(Map.of("status", "20000"), call("syncUsers", "{}"));

		// A row without lastTime and a cleared mark leave the sync with no time to work from, and
		// it is answered INVALID.
		remoteRows(user("r4", "Nil", null));
		jdbc.update("UPDATE FF_ENUM SET enumNote = NULL WHERE enumComp = ?", comp);
		assertEquals(INVALID, call("syncUsers", "{}"));
		// With its entry removed, the sync is INVALID as well.
		data("delEnumInfo", "{'enumKey':'syncUsers'}");
		assertEquals(INVALID, call("syncUsers", "{}"));
		// syncDepts registered under deptSource instead of zeroService, with an empty mapper and
		// parser, is also answered INVALID.
		data("addEnumInfo", "{'enumKey':'syncDepts','enumTag':'deptSource:getSyncDatas','enumVal':{'host':'" + host
				+ "depts','mapper':{},'parser':{}}}");
		assertEquals(INVALID, call("syncDepts", "{}"));
	}

	@Test
	void approversAreNoticedAndEndedTaskIsPostedOrRolledBack() throws Exception {
		String ann = addEmp("Ann", "13900000001", "01", null);
		String bob = addEmp("Bob", "13900000002", "01", null);
		// In flow f1, node 0101 sits under 01 and its rule names Bob.
		data("saveNodes", FlowTest.nodes("f1", FlowTest.node("01", "0", "1", null),
				FlowTest.node("0101", "01", "0", "[{'employee':'" + bob + "'}]")));
		// Notices go to the notice path of RemoteSystem and ending calls to its follow path.
		remoteCall("noticeTypes", "remoteInvoke", "notice", "{}");
		remoteCall("followProcess", "remoteInvoke", "follow", "{}");
		String start = "{'taskEmpId':'" + ann + "','taskDept':'01','taskFlowNo':'f1',"
				+ "'taskMode':{'modeId':'01','modeName':'Loan'},'taskFormData':{}}";
		user = "13900000001";
		// Starting the task sends the first notice, which lists Bob as the approver.
		String task = data("newWorkTask", start);
		Map<String, Object> notice = remote.getRecords().get(0);
		assertEquals("notice", notice.get("path"));
		assertEquals("Bob", ((List<Map<String, String>>) notice.get("empList")).get(0).get("workEmpName"));

		user = "13900000002";
		// Bob's approval of 0101 ends the task, and the last record is the follow call with the
		// task id and taskState 2.
		data("approveNode", "{'taskId':'" + task + "','workNodeNo':'0101'}");
		Map<String, Object> ended = remote.getRecords().get(remote.getRecords().size() - 1);
		assertEquals(List.of("follow", task, "2"), List.of(ended.get("path"), ended.get("taskId"), ended.get("taskState")));

		// Bob ends a task while Ann's start of another waits on its notice: each keeps its own flow.
		user = "13900000001";
		String first = data("newWorkTask", start);
		// A second server takes the notices for a while. The cached pool runs its handler while
		// the request that sent the notice is still waiting.
		HttpServer notices = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notices.setExecutor(Executors.newCachedThreadPool());
		// once limits the nested approval to the first notice; any later notices are only
		// answered.
		AtomicBoolean once = new AtomicBoolean();
		notices.createContext("/", ex -> {
			try {
				if (!once.getAndSet(true)) {
					// The nested request approves first as Bob, using the mobile and company
					// headers, while Ann's start of other waits on this answer.
					mvc.perform(post("/approveNode").contentType(MediaType.APPLICATION_JSON).header("userId", "13900000002")
							.header("userComp", comp).content("{\"taskId\":\"" + first + "\",\"workNodeNo\":\"0101\"}"));
				}
				// Answers 200 with a success status so that the start of other can carry on.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("{\"status\":\"20000\"}".getBytes());
				ex.close();
			} catch (Exception e) {
				// HttpHandler.handle may throw only IOException, so the checked exceptions from
				// perform are wrapped.
				throw new IOException(e);
			}
		});
		notices.start();
		// noticeTypes points at this server only while other starts, and is pointed back at
		// RemoteSystem right after.
		data("addEnumInfo", "{'enumKey':'noticeTypes','enumTag':'zeroService:remoteInvoke','enumVal':{'host':'http://127.0.0.1:"
				+ notices.getAddress().getPort() + "/','mapper':{},'parser':{}}}");
		String other = data("newWorkTask", start);
		notices.stop(0);
		remoteCall("noticeTypes", "remoteInvoke", "notice", "{}");
		// first ended during the nested call, and the follow records hold exactly task and first,
		// so each flow posted only its own ending.
		assertEquals("2", one("SELECT taskState FROM FF_TASK WHERE taskComp = ? AND taskId = ?", comp, first));
		assertEquals(List.of(task, first), remote.getRecords().stream().filter(r -> "follow".equals(r.get("path")))
				.map(r -> r.get("taskId")).toList());

		// With followProcess aimed at the users path, the ending call is treated as failed.
		remoteCall("followProcess", "remoteInvoke", "users", "{}");
		user = "13900000001";
		String second = data("newWorkTask", start);
		user = "13900000002";
		// The approval answers followFailed and its changes are undone: the task stays in state 1
		// and Bob's work row for 0101 stays in state 0.
		assertEquals(failed("followFailed"), call("approveNode", "{'taskId':'" + second + "','workNodeNo':'0101'}"));
		assertEquals("1", one("SELECT taskState FROM FF_TASK WHERE taskComp = ? AND taskId = ?", comp, second));
		assertEquals("0", one("SELECT workState FROM FF_WORK WHERE workTaskId = ? AND workNodeNo = '0101'", second));
	}
}
