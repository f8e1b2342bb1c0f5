package cn.ps1.soar;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Calls the started program's routes as a user does: POST /method with a JSON body and the
 * caller's userId and userComp headers, each test class in a company of its own.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class ApiTest {

	protected static final ObjectMapper JSON = new ObjectMapper();
	protected static final Map<String, String> INVALID = Map.of("status", "40401", "message", "invalidParams");

	@Autowired
	protected MockMvc mvc;
	@Autowired
	protected JdbcTemplate jdbc;

	protected String comp = UUID.randomUUID().toString().substring(0, 8);
	protected String user = "u1";

	/** The answer of POST /method with the body given as JSON text (single quotes allowed). */
	protected Map<String, Object> call(String method, String body) throws Exception {
		String text = mvc.perform(post("/" + method).contentType(MediaType.APPLICATION_JSON)
				.header("userId", user).header("userComp", comp).content(body.replace('\'', '"')))
				.andReturn().getResponse().getContentAsString();
		return JSON.readValue(text, new TypeReference<Map<String, Object>>() { });
	}

	@SuppressWarnings("unchecked")
	protected <T> T data(String method, String body) throws Exception {
		Map<String, Object> res = call(method, body);
		if (!"20000".equals(res.get("status"))) {
			throw new AssertionError(method + " " + body + " answered " + res);
		}
		return (T) res.get("data");
	}

	protected Map<String, String> failed(String code) {
		return Map.of("status", "40400", "message", code);
	}

	protected String one(String sql, Object... args) {
		return jdbc.queryForObject(sql, String.class, args);
	}

	/** Adds an employee through addEmployee and answers the empId it got. */
	protected String addEmp(String name, String mobile, String dept, String jobs) throws Exception {
		data("addEmployee", "{'empName':'" + name + "','empMobi':'" + mobile + "','empDept':'" + dept
				+ "'" + (jobs == null ? "" : ",'empJobs':{'" + jobs + "':'1'}") + "}");
		return one("SELECT empId FROM FF_EMPLOYEE WHERE empComp = ? AND empMobi = ?", comp, mobile);
	}

	protected String jobNo(String name) {
		return one("SELECT jobNo FROM FF_JOB WHERE jobComp = ? AND jobName = ?", comp, name);
	}
}
