/*
 * Builds the status maps: 20000 for success, 40400 for a failure carrying a message code, and
 * 40401 for invalidParams. It also builds the where-map keys that AolaiService reads, either as
 * "column op" strings from pHolder or as {} templates from sqlOr. jsonParams keeps the raw body
 * bytes as a request attribute so the body can be parsed more than once, while userSelf reads the
 * user only from request attributes. The JSON helpers answer null, an empty map or an empty list
 * on unparsable text instead of throwing; obj2Str is the exception and throws
 * IllegalArgumentException.
 */
package cn.ps1.aolai.service;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the framework's helper service: request parameters, answers, where-map
 * builders and small text and JSON helpers, as the project's services call them.
 */
@Service
public class UtilsService {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String BODY = "jsonParams";

	/** The JSON body as a map (a fresh copy each call), empty for no body. */
	public Map<String, Object> jsonParams(HttpServletRequest req) {
		Object body = req.getAttribute(BODY);
		if (body == null) {
			try {
				body = req.getInputStream().readAllBytes();
			} catch (IOException e) {
				body = new byte[0];
			}
			req.setAttribute(BODY, body);
		}
		String text = new String((byte[]) body, java.nio.charset.StandardCharsets.UTF_8);
		return text.isBlank() ? new HashMap<>() : json2Map(text);
	}

	public Map<String, String> userSelf(HttpServletRequest req) {
		Map<String, String> user = new HashMap<>();
		user.put("userId", (String) req.getAttribute("userId"));
		user.put("userComp", (String) req.getAttribute("userComp"));
		return user;
	}

	public String setUserComp(HttpServletRequest req, Map<String, Object> map, String key) {
		String comp = userSelf(req).get("userComp");
		map.put(key, comp);
		return comp;
	}

	/* answers */

	public <T> Map<String, T> success() {
		return answer("20000", null, null);
	}

	public <T> Map<String, T> success(Object data) {
		return answer("20000", null, data);
	}

	public <T> Map<String, T> failed(String code) {
		return answer("40400", code, null);
	}

	public <T> Map<String, T> invalidParams() {
		return answer("40401", "invalidParams", null);
	}

	@SuppressWarnings("unchecked")
	private <T> Map<String, T> answer(String status, String message, Object data) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("status", status);
		if (message != null) {
			map.put("message", message);
		}
		if (data != null) {
			map.put("data", data);
		}
		return (Map<String, T>) map;
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> result(Object obj) {
		if (obj instanceof Map && ((Map<String, ?>) obj).containsKey("status")) {
			return (Map<String, T>) obj;
		}
		return obj instanceof String ? failed((String) obj) : success(obj);
	}

	public boolean isSuccess(Map<String, ?> map) {
		return map != null && "20000".equals(String.valueOf(map.get("status")));
	}

	public boolean isFailed(Map<String, ?> map) {
		return !isSuccess(map);
	}

	/* where-map builders */

	public Map<String, Object> sameId(Map<String, ?> map, String key) {
		return sameKeys(map, key + "Id", key + "Comp");
	}

	public Map<String, Object> sameNo(Map<String, ?> map, String key) {
		return sameKeys(map, key + "No", key + "Comp");
	}

	private Map<String, Object> sameKeys(Map<String, ?> map, String... keys) {
		Map<String, Object> cond = new HashMap<>();
		for (String key : keys) {
			if (map.containsKey(key)) {
				cond.put(key, map.get(key));
			}
		}
		return cond;
	}

	/** keys[0], when given, must differ; the other keys present must be equal. */
	public Map<String, Object> sameIf(Map<String, ?> map, String[] keys) {
		Map<String, Object> cond = new HashMap<>();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == null || map.get(keys[i]) == null) {
				continue;
			}
			cond.put(i == 0 ? pHolder(keys[i], "!=") : keys[i], map.get(keys[i]));
		}
		return cond;
	}

	public String pHolder(String key, String op) {
		return key + " " + op;
	}

	/** (k1{} OR k2{}): each {} is bound in turn to the items of the String[] value. */
	public String sqlOr(String[] keys) {
		return "(" + String.join("{} OR ", keys) + "{})";
	}

	public String sqlVal(Object val) {
		return val == null ? null : String.valueOf(val);
	}

	public String jsonExt(String col, Object key) {
		String path = String.valueOf(key).replace("\\", "").replace("\"", "").replace("'", "");
		return "JSON_VALUE(" + col + ", '$.\"" + path + "\"')";
	}

	public boolean availParams(Map<String, ?> map, String[] keys) {
		for (String key : keys) {
			if (map == null || isEmpty(map.get(key))) {
				return false;
			}
		}
		return true;
	}

	public boolean isEmpty(Object obj) {
		if (obj == null || "".equals(obj)) {
			return true;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		return obj.getClass().isArray() && Array.getLength(obj) == 0;
	}

	public boolean isNil(Object obj) {
		return isEmpty(obj) || "0".equals(obj);
	}

	/** Absent or empty: "1", the initial state; "0" means all states and is removed. */
	public void resetState(Map<String, Object> map, String key) {
		if (isEmpty(map.get(key))) {
			map.put(key, "1");
		} else if ("0".equals(String.valueOf(map.get(key)))) {
			map.remove(key);
		}
	}

	/* text helpers */

	public String idCode(Object pid, int n, int w) {
		String prefix = isNil(pid) ? "" : String.valueOf(pid);
		return prefix + String.format("%0" + w + "d", n % (int) Math.pow(10, w));
	}

	public String initCap(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	public String today(String fmt) {
		return new SimpleDateFormat(fmt).format(new Date());
	}

	public String prevMonth(String sep, int n) {
		LocalDate day = LocalDate.now().minusMonths(n);
		return day.getYear() + sep + String.format("%02d", day.getMonthValue()) + sep;
	}

	public boolean isDatetime(String str, String fmt) {
		if (str == null) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		sdf.setLenient(false);
		try {
			return sdf.format(sdf.parse(str)).equals(str);
		} catch (ParseException e) {
			return false;
		}
	}

	public boolean isMatch(String str, String regex) {
		return str != null && str.matches(regex);
	}

	public boolean isNumeric(String str) {
		return isMatch(str, "-?\\d+(\\.\\d+)?");
	}

	public boolean isMobile(String str) {
		return isMatch(str, "1[3-9]\\d{9}");
	}

	public String quote(String str, String q) {
		return q + str + q;
	}

	public Map<String, String> list2Map(List<Map<String, String>> list, String key, String val) {
		Map<String, String> map = new HashMap<>();
		for (Map<String, String> item : list) {
			map.put(item.get(key), item.get(val));
		}
		return map;
	}

	public boolean findIn(String[] arr, String str) {
		for (String item : arr) {
			if (item.equals(str)) {
				return true;
			}
		}
		return false;
	}

	public Map<String, String> findIn(List<Map<String, String>> list, String key, Object val) {
		for (Map<String, String> item : list) {
			if (val != null && val.equals(item.get(key))) {
				return item;
			}
		}
		return null;
	}

	/* JSON helpers */

	public String obj2Str(Object obj) {
		if (obj == null || obj instanceof String) {
			return (String) obj;
		}
		try {
			return JSON.writeValueAsString(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Map<String, Object> map2Obj(Map<String, ?> map) {
		return new HashMap<>(map);
	}

	/** A copy of the map whose keys are renamed as the mapper says; other keys stay. */
	public <T> Map<String, T> parse(Map<String, String> mapper, Map<String, T> map) {
		Map<String, T> copy = new HashMap<>();
		for (Map.Entry<String, T> e : map.entrySet()) {
			String key = mapper == null ? null : mapper.get(e.getKey());
			copy.put(key == null ? e.getKey() : key, e.getValue());
		}
		return copy;
	}

	public <T> List<Map<String, T>> parse(Map<String, String> mapper, List<Map<String, T>> list) {
		List<Map<String, T>> copy = new ArrayList<>();
		for (Map<String, T> map : list) {
			copy.add(parse(mapper, map));
		}
		return copy;
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> obj2Map(Object obj) {
		if (obj instanceof Map) {
			return (Map<String, T>) obj;
		}
		Object val = obj instanceof String ? readJson((String) obj) : obj;
		return val instanceof Map ? (Map<String, T>) val : new HashMap<>();
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> obj2List(Object obj) {
		if (obj instanceof List) {
			return (List<T>) obj;
		}
		Object val = obj instanceof String ? readJson((String) obj) : obj;
		return val instanceof List ? (List<T>) val : new ArrayList<>();
	}

	public <T> Map<String, T> json2Map(String str) {
		return obj2Map(readJson(str));
	}

	public <T> List<T> json2List(String str) {
		return obj2List(readJson(str));
	}

	private Object readJson(String str) {
		try {
			return str == null ? null : JSON.readValue(str, new TypeReference<Object>() { });
		} catch (IOException e) {
			return null;
		}
	}
}
