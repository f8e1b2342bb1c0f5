/*
 * Checks one route end to end: addJob answers status 20000, the new job lists with jobCount 0, and
 * a repeated name comes back as a 40400 answer carrying duplicateName.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StartTest extends ApiTest {

	@Test
	void routeAnswersAndFailureComesBackAsFailedAnswer() throws Exception {
		assertEquals("20000", call("addJob", "{'jobName':'Clerk'}").get("status"));
		List<Map<String, String>> jobs = data("getJobList", "{}");
		assertEquals("Clerk", jobs.get(0).get("jobName"));
		assertEquals("0", jobs.get(0).get("jobCount"));
		assertEquals(Map.of("status", "40400", "message", "duplicateName"),
				call("addJob", "{'jobName':'Clerk'}"));
	}
}
