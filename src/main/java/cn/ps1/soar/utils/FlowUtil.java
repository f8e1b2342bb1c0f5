package cn.ps1.soar.utils;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.SpringContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Condition builders and small helpers shared by the services.
 */
public class FlowUtil {

    private FlowUtil() {
        throw new IllegalStateException("Utility class");
    }

    private static UtilsService utils() {
        return (UtilsService) SpringContext.getBean("utilsService");
    }

    /**
     * The company and flow number of one table's map under another table's keys.
     */
    public static <T> Map<String, Object> flowCond(Map<String, T> map, String from, String to) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(to + "Comp", map.get(from + "Comp"));
        cond.put(to + "FlowNo", map.get(from + "FlowNo"));
        return cond;
    }

    /**
     * The rows a mode names: modeCond(mode, "Biz", "biz") gives bizComp and bizNo.
     */
    public static <T> Map<String, Object> modeCond(Map<String, T> mode, String src, String key) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", mode.get("modeComp"));
        cond.put(key + "No", mode.get("mode" + src + "No"));
        return cond;
    }

    /**
     * The parent of a top-level node (parent id "0") is the root of company "0".
     */
    public static <T> Map<String, Object> parent(String key, Map<String, T> map) {
        Map<String, Object> cond = new HashMap<>();
        boolean top = "0".equals(map.get(key + "Pid"));
        cond.put(key + "Comp", top ? "0" : map.get(key + "Comp"));
        cond.put(key + "Id", map.get(key + "Pid"));
        return cond;
    }

    public static <T> Map<String, Object> brother(String key, Map<String, T> map) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", map.get(key + "Comp"));
        cond.put(key + "Pid", map.get(key + "Pid"));
        return cond;
    }

    /**
     * The node itself and all its descendants.
     */
    public static <T> Map<String, Object> family(String key, Map<String, T> map) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", map.get(key + "Comp"));
        cond.put(utils().pHolder(key + "Id", "LIKE"), map.get(key + "Id") + "%");
        return cond;
    }

    /**
     * The descendants of the node, not the node itself.
     */
    public static <T> Map<String, Object> child(String key, Map<String, T> map) {
        Map<String, Object> cond = family(key, map);
        cond.put(utils().pHolder(key + "Id", "<>"), map.get(key + "Id"));
        return cond;
    }

    public static void likeCond(Map<String, Object> where, String key) {
        Object val = where.remove(key);
        if (!utils().isEmpty(val)) {
            where.put(utils().pHolder(key, "LIKE"), "%" + val + "%");
        }
    }

    /**
     * A value written "!x" becomes key != x.
     */
    public static void invertCond(Map<String, Object> where, String key) {
        Object val = where.get(key);
        if (val instanceof String && ((String) val).startsWith("!")) {
            where.remove(key);
            where.put(utils().pHolder(key, "!="), ((String) val).substring(1));
        }
    }

    /**
     * A copy whose keys listed in setting "from" are renamed to the keys at the same place in
     * setting "to".
     */
    public static <T> Map<String, T> putParams(Map<String, T> map, String from, String to) {
        String[] src = ConfUtil.getValid(from).split(",|;");
        String[] dst = ConfUtil.getValid(to).split(",|;");
        Map<String, String> mapper = new HashMap<>();
        for (int i = 0; i < src.length && i < dst.length; i++) {
            mapper.put(src[i], dst[i]);
        }
        return utils().parse(mapper, map);
    }

    public static String deptTable() {
        return "FF_DEPT";
    }

    public static int leafW() {
        return 2;
    }
}
