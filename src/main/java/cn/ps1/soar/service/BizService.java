/*
 * Handles requests on two linked tables through AolaiService: business records in FF_BIZ, each
 * keyed by bizNo plus bizFlowNo and carrying department-scope and job rules, and a tree of modes
 * in FF_MODE whose ids grow two characters per tier. Each public handler parses the JSON body,
 * ties the company column to the current user, builds condition maps and then reads or writes
 * through the shared data service. A mode either inherits its business, form and template numbers
 * from its parent (modeIn* flag "1") or owns copies made by cloneData. The delete and inherit
 * paths consult FF_TASK first, so data that a started task refers to is not removed. Package-level
 * helpers getBizFlows, getBizModes and getBizParams match business rules against employee rows and
 * link them back to modes.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.utils.FlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BizService {

    /**
     * Records failed insert attempts and the result of deleting flow nodes.
     */
    private static Logger log = LoggerFactory.getLogger(BizService.class);

    /**
     * Runs every query, count, insert, update and delete against the FF_* tables in this class.
     */
    @Autowired
    private AolaiService aolai;

    /**
     * Parses request JSON, reads the current user, builds shared condition keys (sameNo, sameId,
     * sameIf, pHolder, jsonExt) and produces the success and failure responses.
     */
    @Autowired
    private UtilsService utils;

/*
    业务
*/

    /**
     * 获取业务列表，登录后常规获取列表调用方式中，不包含 bizComp 内容，对于特殊调试，则需要包含 bizComp：
     * <pre>
     *     {
     *       "bizComp": "123456",
     *       "bizState": "$u0", // 0：全部 1：初始值 2：启用 3：停用
     * //    "bizState": "!$u0", // 1-3：非全部状态
     *       "bizState": ["$le", "2"], // <=2
     *       "bizState": ["$in", "0","2","3"], // 0，2，3 三种状态
     *       "bizState": ["2","3"], // 同上
     *       "bizState": ["$ne", "0"] 或 "$ne$u0: 0", // 非全部状态
     * 
     *       "bizMark": ["$in", "0", "2"], // 0-1，自定义标志，预留，暂未启用
     *       "bizFlowNo": "12345678", // 业务流程标识
     *       "bizFlowNo": ["$in", "12345678", "c0a223c8"], // 包含指定流程
     *       "bizFlowNo": ["$ne", "12345678"], // 非指定流程
     * 
     *       "bizCode": ["2","3"], // 业务编号
     *       "bizCode": ["ELM","1"], // 业务相关的编码，类似但不等同于SQL的 LIKE
     * 
     *       "bizScope": "{\"deptType\":\"0\"}" // 所属部门
     * 
     *       "bizJobs": {"job1":"1","job2":"1"}, // 所属岗位
     *       "bizJobs": {"$all":"1"} // 需要对应所有岗位
     *       "bizJobs": {"$all":"0"} // 需要对应任一岗位
     * 
     *       "$order": "bizCode DESC,bizName DESC,bizFlowNo" // 联合排序
     * 
     *       "$skip": 5,
     *       "$limit": 1
     *     }
     * </pre>
     * 
     * @param req
     * @return {
     *   "status": 20000,
     *   "timestamp": 1620380901,
     *   "data": [{
     *     "bizNo": "735829f9",
     *     "bizName": "充值流程", // 与流程名称保持一致
     *     "bizCode": "115", // 当前业务相关的编码，可用于编码检索
     *     "bizDesc": "借款业务", // 当前业务相关的描述信息，可用于模糊查询
     *     "bizLevel": "2", // 等级 0-3
     *     "bizScope": "{}", // 所属部门，适用于所有
     *     "bizScope": {"deptType":"2"}
     *     "bizScope": {"deptId":"4103"}, // deptId 可用于是否归属部门树
     *     "bizJobs": "{\"job2\":\"1\"}", // 所属岗位，适用于所有部门指定岗位
     *     "bizJobs": {"all":"1"}, // 适用于所有岗位
     *     "bizState": "2", // 1：初始值 2：启用 3：停用
     *     "bizComp": "123456", // 所属顶级部门
     *     "bizOpUid": "00a869aa", // 最后操作人员
     *     "bizFlowNo": "472cf1a9", // 已启用流程标识，或初始值
     *     "bizMark": "1", // 1：外部 0：内部
     *     "createTime": 1618972393
     *   }]
     * }
    **/
    public Object getBizList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "bizComp");
        return utils.success(getBizList(where));
    }

    /**
     * Rewrites the bizScope and bizJobs filters into JSON-column conditions and lets FlowUtil
     * rewrite the bizState filter, then returns FF_BIZ rows with bizNo ascending and bizLevel
     * descending in the order map.
     */
    List<Map<String, String>> getBizList(Map<String, Object> where) {
        String[] bizRules = new String[]{"bizScope","bizJobs"};
        for (String key : bizRules) {
            // A filter like {"job2":"1"} becomes a map. If that map is empty, the key stays in
            // where as given; otherwise the raw filter is removed, because the composed condition
            // key below replaces it.
            Map<String, String> map = utils.obj2Map(where.get(key));
            if (!map.isEmpty()) {
                where.remove(key);
                Iterator<String> iterator = map.keySet().iterator();
                // Only the first key of the filter map is used. jsonKey checks it because it is
                // pasted into the condition text, not bound as a value.
                String fieldKey = jsonKey(iterator.next());
                String val = utils.sqlVal(map.get(fieldKey));
                // The same value fills both placeholders, so a row matches when its rule JSON
                // holds that value under "all" or under the requested key.
                String[] values = new String[]{val, val};
                fieldKey = utils.jsonExt(key, fieldKey) + "{})";
                // For bizJobs {"job2":"1"} the condition key becomes "( " +
                // jsonExt("bizJobs","all") + "{} OR " + jsonExt("bizJobs","job2") + "{})" with
                // values ["1","1"], so rules open to all jobs are returned too. Reassigning the
                // loop variable affects only this iteration.
                key = "( " + utils.jsonExt(key,"all") + "{} OR ";
                where.put(key + fieldKey, values);
            }
        }
        FlowUtil.invertCond(where, "bizState");
        Map<String, String> order = new HashMap<String, String>();
        order.put("bizNo","ASC");
        order.put("bizLevel","DESC");
        String[] args = new String[] {null,"FF_BIZ","","0"};
        return aolai.findAll(where, order, args);
    }

    /**
     * 获取适用当前员工数据的流程信息
     */
    Map<String, String> getBizFlows(Map<String, Object> params, List<Map<String, String>> empList) {
        // The result maps bizNo to bizFlowNo for each listed business whose scope and job rules
        // fit at least one employee row.
        Map<String, String> bizMap = new HashMap<String, String>();
        
        List<Map<String, String>> bizList = getBizList(params);

        String[] keys = new String[]{"deptType", "deptLevel"};
        for (Map<String, String> biz : bizList) {
            // Several rows can share a bizNo with different bizFlowNo values. The first row that
            // matches wins, because later rows with that bizNo are skipped here.
            if (bizMap.containsKey(biz.get("bizNo"))) {
                continue;
            }

            Map<String, String> bizJobs = utils.json2Map(biz.get("bizJobs"));
            Map<String, String> bizScope = utils.json2Map(biz.get("bizScope"));

            for (Map<String,String> emp : empList) {
                boolean isScope = false;
                boolean isJob = false;
                // A bizJobs rule holding the key "all" matches every employee without looking at
                // orgnJobs.
                if (bizJobs.containsKey("all")) {
                    isJob = true;
                }

                // 部门 检测

                if (utils.isNil(bizScope.get("deptType")) && utils.isEmpty(bizScope.get("deptId"))) {
                    // A scope with neither deptType nor deptId set applies to every department.
                    isScope = true;
                }
                else if (!utils.isEmpty(bizScope.get("deptId")) && emp.get("deptId").startsWith(bizScope.get("deptId"))) {
                    // deptId matches by prefix, so a scope deptId "41" accepts an employee in
                    // "4103" and any other id starting with "41".
                    isScope = true;
                }
                else {
                    // Otherwise an equal deptType or an equal deptLevel is enough. Both are read
                    // from the employee row and compared with equals, so the row must carry these
                    // keys.
                    for (String key : keys) {
                        if (emp.get(key).equals(bizScope.get(key))) {
                            isScope = true;
                            break;
                        }
                    }
                }

                // 岗位 检测

                if (!isJob) {
                    // Employee jobs come from the orgnJobs JSON. Any job number that is also a key
                    // of bizJobs satisfies the job rule, whatever its value.
                    Map<String, String> empJobs = utils.json2Map(emp.get("orgnJobs"));
                    for (String jobNo : empJobs.keySet()) {
                        if (bizJobs.containsKey(jobNo)) {
                            isJob = true;
                            break;
                        }
                    }
                }

                // Both the scope test and the job test must pass for the same employee row.
                if (isJob && isScope) {
                    bizMap.put(biz.get("bizNo"), biz.get("bizFlowNo"));
                }
            }
        }

        return bizMap;

    }


    /**
     * 添加业务，保存调用方式，不包含 bizState 内容，前端设置选择启用状态，
     * 添加的业务默认为初始值
     * <pre>
     *     {
     *       "bizNo": "ca91",
     *       "bizName": "充值流程",
     *       "bizCode": ["115","3","app"],
     *       "bizDesc": "借款业务",
     *       "bizLevel": 3, // 0-3，优先级
     *       "bizScope": "{\"deptType\":\"0\",\"deptLevel\":\"0\",\"deptId\":\"\"}",
     *       "bizJobs": "{\"all\":\"1\"}" // 所有岗位
     *       "bizJobs": {"job1":"1","job2":"1"}
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000，以及 bizNo 值。
     *     失败：status = 40400/40401，以及 message 提示信息。
    **/
    public Map<String, String> addBiz(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        // The company always comes from the user and overrides any bizComp in the body.
        data.put("bizComp", user.get("userComp"));

        // The cond from sameNo feeds the default-level lookup through getMaxCode. After
        // setCheckRuleCond adds the rule conditions, it also feeds the duplicate check.
        Map<String, Object> cond = utils.sameNo(data, "biz");
        if (!data.containsKey("bizLevel")) {
            int level = aolai.getMaxCode(null,"FF_BIZ","bizLevel", cond);
            data.put("bizLevel", level);
        }

        // A new business is a duplicate when an FF_BIZ row under cond has the same value at the
        // first scope key and at the first job key. As a side effect the rules are stored back
        // into data as JSON strings.
        setCheckRuleCond(data, cond);
        if (aolai.exists(null,"FF_BIZ", cond)) {
            throw new FailedException("dataDuplicate");
        }

        utils.resetState(data, "bizState");
        // bizMark "1" marks businesses added here. delLostData checks tasks only for rows with
        // this mark, and copies made by cloneData get "0".
        data.put("bizMark","1");
        data.put("bizOpUid", user.get("userId"));

        return addBizFlowNo(data);
    }

    /**
     * 由一个独立的 bizFlowNo 值
     */
    private Map<String, String> addBizFlowNo(Map<String, Object> data) {
        // Makes two attempts, each with a fresh bizFlowNo, so one failed insert is retried. A
        // second failure, whatever its cause, ends in doFailed.
        int times = 2;
        while (times-- > 0) {
            data.put("bizFlowNo", Digest.uuid8());
            try {
                return aolai.addRecord(null,"FF_BIZ",data);
            }
            catch (Exception e) {
                log.error("addBizFlowNo...{}", e.getMessage()); // 重复（bizFlowNo or bizNo）
            }
        }

        throw new FailedException("doFailed");
    }

    /**
     * 包含启用、停用、初始的更改，不包含 bizMark。
     * <pre>
     *     {
     *       "bizNo": "ca91", // 1-5，必须
     *       "bizFlowNo": "ec1d", // 1-5，必须
     *       "bizState": "2", // 要更改的业务状态
     *       "bizLevel": 2, // 0-3
     *       "bizCode": "c3618b98-6b5b-4a1b-a493-a4c5b4e728ce"
     *       "bizName": "用户名",
     *       "bizDesc": "注册流程",
     *       "bizScope": "{\"deptType\":\"4\"}",
     *       "bizJobs": "{\"all\":\"1\"}" // 所有岗位
     *       "bizJobs": {"job1":"1","job2":"1"}
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000，以及 bizNo 值。
     *     失败：status = 40400/40401，以及 message 提示信息。
    **/
    public Map<String, String> setBiz(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("bizComp", user.get("userComp"));

        // The first cond excludes the record's own flow, so the duplicate check sees only other
        // rows with the same identity.
        Map<String, Object> cond = utils.sameNo(data, "biz");
        cond.put(utils.pHolder("bizFlowNo", "!="), data.get("bizFlowNo"));

        // The duplicate check runs only when the body carries a non-empty bizScope or bizJobs
        // rule.
        boolean mustCheck = setCheckRuleCond(data, cond);
        if (mustCheck && aolai.exists(null,"FF_BIZ", cond)) {
            throw new FailedException("dataDuplicate");
        }

        // The update condition is rebuilt from scratch. It targets this bizNo and bizFlowNo and
        // skips a row whose bizState is "2", so a currently enabled business is left unchanged.
        cond = utils.sameNo(data, "biz");
        cond.put("bizFlowNo", data.get("bizFlowNo"));
        cond.put(utils.pHolder("bizState", "!="), "2");

        utils.resetState(data, "bizState");
        data.put("bizOpUid", user.get("userId"));
        return aolai.update(null,"FF_BIZ", data, cond);
    }

    /**
     * Stores each non-empty rule back into data as a JSON string and adds an exact one-value
     * condition on its first key. For example, bizScope {"deptType":"2"} gives "( " +
     * jsonExt("bizScope","deptType") + "{})" with ["2"]. Unlike getBizList there is no "all"
     * alternative. Returns true when at least one rule was added.
     */
    private boolean setCheckRuleCond(Map<String, Object> data, Map<String, Object> cond) {
        boolean mustCheck = false;
        String[] bizRules = new String[]{"bizScope","bizJobs"};
        for (String key : bizRules) {
            Map<String, String> map = utils.obj2Map(data.get(key));
            if (!map.isEmpty()) {
                data.put(key, utils.obj2Str(map));

                Iterator<String> iterator = map.keySet().iterator();
                String fieldKey = jsonKey(iterator.next());
                String[] values = new String[]{utils.sqlVal(map.get(fieldKey))};
                fieldKey = "( " + utils.jsonExt(key, fieldKey) + "{})";
                cond.put(fieldKey, values);
                mustCheck = true;
            }
        }
        return mustCheck;
    }

    /**
     * 规则中的属性名，仅由字母、数字、下划线、$ 及 - 组成
     */
    private String jsonKey(String key) {
        // The key is concatenated into condition text, so null or any other character aborts the
        // request with FailedException.
        if (key == null || !key.matches("[\\w$-]+")) {
            throw new FailedException();
        }
        return key;
    }

    /**
     * 支持批量删除，但不可删除启用的业务，以及不可删除启动任务的业务
     * <pre>
     *     {
     *       "bizNo": ["2","3"], // 或者单一值
     *       "bizNo": ["$in","2","3"],
     *       "bizFlowNo": "ec1d",
     * //    "bizFlowNo": ["$in","ec1d","ed0c"],
     *       "bizState": ["2","<3"] // 不可删除启用的业务，
     *     }
     * </pre>
     */
    @Transactional(rollbackFor=Throwable.class)
    public Map<String, String> delBiz(HttpServletRequest req) {
        // The transaction covers both the FF_BIZ delete and the following FF_NODE delete, and
        // rolls back on any Throwable.
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "bizComp");
        return delBiz(where);
    }

    /**
     * Refuses with cantRemove while any FF_TASK row matches the business condition. Otherwise it
     * deletes only matching rows not in state "2".
     */
    private Map<String, String> delBiz(Map<String, Object> where) {
        if (bizIsStarted(where)) {
            return utils.failed("cantRemove");
        }

        where.put(utils.pHolder("bizState", "!="), "2");
        Map<String, String> result = aolai.delete(null,"FF_BIZ", where);
        if (utils.isSuccess(result)) {
            // Node cleanup derives its condition from the same where. Its result is only logged,
            // not returned.
            log.debug("delFlowNodes...{}", delFlowNodes(where));
        }
        return result;
    }

    /**
     * Builds a task condition from the business condition with FlowUtil.flowCond and reports
     * whether any FF_TASK row matches it.
     */
    private <T> boolean bizIsStarted(Map<String, T> where) {
        Map<String, Object> cond = FlowUtil.flowCond(where, "biz", "task");
        return taskIsExist(cond);
    }

    private boolean taskIsExist(Map<String, Object> cond) {
        return aolai.exists(null,"FF_TASK", cond);
    }

    /**
     * Pairs taskComp with the mode's modeComp, and the expression jsonExt("taskMode", key) with
     * the mode's value at the same key. For example, "modeTmplNo" compares against the mode's
     * template number.
     */
    private <T> boolean taskIsStarted(Map<String, T> where, String key) {
        Map<String, Object> cond = new HashMap<String, Object>();
        cond.put("taskComp", where.get("modeComp"));
        cond.put(utils.jsonExt("taskMode", key), where.get(key));
        return taskIsExist(cond);
    }

    /**
     * Deletes the FF_NODE rows for the condition FlowUtil.flowCond builds from the business
     * fields. It is called after a business is removed or replaced.
     */
    private <T> Map<String, String> delFlowNodes(Map<String, T> where) {
        Map<String, Object> cond = FlowUtil.flowCond(where, "biz", "node");
        return aolai.delete(null,"FF_NODE", cond);
    }


/*
    模式
*/

    /**
     * 获取模式列表，包括层级属性信息，登录后常规获取列表调用方式
     * <pre>
     *     {
     *       "modeComp": "123456",
     *       "modeTier": 2, // 分类层级 0-5
     * //    "modeTier": ["$gt",1], // >1
     * //    "modeTier": [">1"], // >1
     *       "modePid": "00", // 父项ID，一级模式为 0
     *       "modeId": "id-07-001",
     * //    "modeId": ["$like","id-07-%"], // 指定父级的所有后代模式
     * //    "modeId": ["$like","e4%"], // 前三个字符为 e4-
     * //    "modeState": "$$u0", // 0：全部 1-3：列表状态
     * //    "modeState": "!$u0", // 1-3：非全部状态
     * //    "modeState": ["$le", "2"], // <=2
     * //    "modeState": ["$in", "0","2","3"], // 0，2，3 三种状态
     * //    "modeState": ["2","3"], //同上
     * //    "modeState": ["$ne", "0"] 或 "$ne$u0: 0", // 非全部状态
     *       "modeName": "角色ID",
     * //    "modeName": "$pw$e4", // 模糊查询
     * //    "modeName": "$is$e44c6e30", // 精确查询
     *       "modeBizNo": "$u0", // 与相关属性值 modeInFlow = 0，0-2 预留
     *       "modeBizNo": ["$in","e44c6e30","8b62f1ca"],
     * 
     *       "$order": "modeTag DESC,modeName DESC"
     * //    "$order": [["modePid","ASC"],["modeName","DESC"],["modeId","ASC"]]
     * 
     *       "$skip": 5, // 0-4
     *       "$limit": 1
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000，以及 data 值。
     *     失败：status = 40400/40401，以及 message 提示信息。
    **/
    public Map<String, Object> getModeList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "modeComp");
        List<Map<String, String>> list = getModeList(where);
        return utils.success(list);
    }

    /**
     * FlowUtil rewrites the modeName and modeState filters before the query. No order map is
     * passed.
     */
    List<Map<String, String>> getModeList(Map<String, Object> where) {
        FlowUtil.likeCond(where, "modeName");
        FlowUtil.invertCond(where, "modeState");
        String[] args = new String[] {null,"FF_MODE","getModeList","0"};
        return aolai.findAll(where, null, args);
    }

    /**
     * 添加模式，不包含 modeId、modeTier、模式状态，模式状态创建后统一为1，
     * 包含父节点ID时，则需要基本属性继承，否则自信赋值。
     * 
     * <pre>
     *     {
     *       "modeName": "角色ID",
     *       "modePid": "00",
     *       "modeIdx": 1,
     *       "modeTag": "$00",
     *       "modeIcon": "file",
     *       "modeComp": "233",
     *       "modeType": "0",
     *       "modeInForm": "1",
     *       "modeInFlow": "1",
     *       "modeInTmpl": "1",
     *       "modeFormNo": "123456",
     *       "modeBizNo": "abcdef",
     *       "modeTmplNo": "xyz"
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000，以及 modeId。
     *     失败：status = 407，以及 duplicateName。 
    **/
    @Transactional(rollbackFor=Throwable.class)
    public Map<String, String> addMode(HttpServletRequest req) {
        Map<String, Object> mode = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        // Company and operator come from the user, not from the body.
        mode.put("modeComp", user.get("userComp"));
        mode.put("modeOpUid", user.get("userId"));

        // An FF_MODE row matching these keys taken from the body counts as duplicateName.
        String[] keys = new String[] {"modeId","modeComp","modeName","modePid"};
        if (aolai.exists("FF_MODE", utils.sameIf(mode, keys))) {
            throw new FailedException("duplicateName");
        }

        utils.resetState(mode, "modeType");

        // Any modePid other than "0", including a missing one, requires a parent row.
        // getParentMode throws when the parent is absent or of type "1".
        if (!"0".equals(mode.get("modePid"))) {
            Map<String, String> parent = getParentMode(mode);
            for (Map.Entry<String, String> e : parent.entrySet()) {
                // 未指定 modeIn* 时取默认值 1，即继承父模式的表单、业务及模板
                if (!mode.containsKey(e.getKey()) && !e.getKey().startsWith("modeIn")) {
                    // Parent values fill only keys absent from the body, and the modeIn* flags are
                    // never copied from the parent.
                    mode.put(e.getKey(), e.getValue());
                }
            }
        }

        // Every new mode starts in state "1", whatever the body says.
        mode.put("modeState","1");
        return addMode(mode);
    }

    /**
     * Computes the next sibling id, and retries once with a freshly computed id if the insert
     * throws. modeTier is the id length over two, so "0103" is tier 2.
     */
    private Map<String, String> addMode(Map<String, Object> data) {
        int times = 2;
        while (times-- > 0) {
            String modeId = newModeId(data);
            data.put("modeTier", modeId.length() / 2);
            data.put("modeId", modeId);

            try {
                // Runs before the mode insert, so a top-tier mode also creates its FF_BIZ row in
                // the same attempt.
                oneTierModeData(data, modeId);
                return aolai.addRecord(null,"FF_MODE",data);
            }
            catch (Exception e) {
                log.error("addMode...{}", e.getMessage());
            }
        }

        throw new FailedException("doFailed");
    }

    /**
     * Only a two-character id (tier 1) gets its own numbers, with all modeIn* flags "0". For
     * example, id "03" gets "formNo03", "bizNo03" and "tmplNo03", plus a default FF_BIZ row with
     * flow "flowNo03", scope deptType "0" and jobs open to all.
     */
    private void oneTierModeData(Map<String, Object> data, String id) {
        if (id.length() == 2) {
            data.put("modeInForm", "0");
            data.put("modeInFlow", "0");
            data.put("modeInTmpl", "0");
            data.put("modeFormNo", "formNo" + id);
            data.put("modeBizNo", "bizNo" + id);
            data.put("modeTmplNo", "tmplNo" + id);

            Map<String, Object> bizData = new HashMap<String, Object>();
            bizData.put("bizNo", data.get("modeBizNo"));
            bizData.put("bizComp", data.get("modeComp"));
            bizData.put("bizOpUid", data.get("modeOpUid"));
            bizData.put("bizFlowNo", "flowNo" + id);
            bizData.put("bizScope", "{\"deptType\":\"0\"}");
            bizData.put("bizJobs", "{\"all\":\"1\"}");

            aolai.addRecord(null,"FF_BIZ", bizData);
        }
    }

    /**
     * FlowUtil.parent builds the parent lookup, and a parent id "0" is searched under company "0".
     * A result holding a status key, or a parent with modeType "1", aborts with FailedException,
     * so type-1 modes cannot receive children.
     */
    private Map<String, String> getParentMode(Map<String, Object> mode) {
        Map<String, Object> cond = FlowUtil.parent("mode", mode);
        if ("0".equals(cond.get("modeId"))) {
            cond.put("modeComp", "0");
        }
        Map<String, String> parent = aolai.findOne(null,"FF_MODE", cond, "getModeInfo");

        if (parent.containsKey("status") || "1".equals(parent.get("modeType"))) {
            throw new FailedException();
        }

        return parent;
    }

    /**
     * 调用方式
     * <pre>
     *     {
     *       "modeId": "id-07-001",
     *       "modePid": "00",
     *       "modeName": "模式名称"
     * //    "modeComp": "456789"
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000，以及 modeId。
     *     失败：status = 40400/40401，以及 message 提示信息。
    **/
    public Map<String, String> moveMode(HttpServletRequest req) {
        Map<String, Object> mode = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        mode.put("modeComp", user.get("userComp"));

        // This cond identifies the mode at its current id and is reused for the update below.
        Map<String, Object> cond = utils.sameId(mode, "mode");
        Map<String, String> self = aolai.findOne(null,"FF_MODE", cond);
        // The name is taken from the stored row, so the duplicate check tests the existing name
        // under the new modePid.
        mode.put("modeName", self.get("modeName"));

        String[] keys = new String[] {null,"modeComp","modeName","modePid"};
        if (aolai.exists(null,"FF_MODE", utils.sameIf(mode, keys))) {
            throw new FailedException("duplicateName");
        }

        // The parent must exist and must not be type "1". Its tag and id become the moved mode's
        // modeTag and modePid.
        Map<String, String> parent = getParentMode(mode);

        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("modeOpUid", user.get("userId"));
        fields.put("modeTag", parent.get("modeTag"));
        fields.put("modePid", parent.get("modeId"));

        // Only numbers the mode inherits (flag "1") are replaced by the new parent's numbers.
        if ("1".equals(self.get("modeInForm"))) {
            fields.put("modeFormNo", parent.get("modeFormNo"));
        }
        if ("1".equals(self.get("modeInTmpl"))) {
            fields.put("modeTmplNo", parent.get("modeTmplNo"));
        }
        if ("1".equals(self.get("modeInFlow"))) {
            fields.put("modeBizNo", parent.get("modeBizNo"));
        }

        // The new id is the next sibling id under the target parent, computed from mode, whose
        // modePid is the target.
        String modeId = newModeId(mode);
        fields.put("modeId", modeId);
        fields.put("modeTier", modeId.length() / 2);

        Map<String, String> result = aolai.update(null,"FF_MODE", fields, cond);
        if (utils.isSuccess(result)) { // 后代模式随之更改 ID 前缀
            // Descendants are found through mode, which still holds the old modeId, and the old
            // prefix of length len is swapped. For example, old "0102" and new "0305" turn child
            // "010201" with modePid "0102" into "030501" with modePid "0305", tier 3.
            int len = String.valueOf(mode.get("modeId")).length();
            for (Map<String, String> child : getModeList(FlowUtil.child("mode", mode))) {
                String childId = modeId + child.get("modeId").substring(len);
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("modeId", childId);
                data.put("modePid", modeId + child.get("modePid").substring(len));
                data.put("modeTier", childId.length() / 2);
                aolai.update(null,"FF_MODE", data, utils.sameId(child, "mode"));
            }
        }
        return result;
    }

    /**
     * 此方法暂时仅针对每层 ID 长度为 2 的情况
    **/
    private String newModeId (Map<String, Object> data) {
        // The highest modeId among the brothers feeds idCode with width 2. The resulting length
        // also decides modeTier in the callers.
        Map<String, Object> cond = FlowUtil.brother("mode", data);
        int id = aolai.getMaxCode(null,"FF_MODE","modeId", cond);
        return utils.idCode(data.get("modePid"), id, 2);
    }

    /**
     * 此方法会同时删除指定模式的所有直接或间接子孙模式。
     * 当前模式或者任一子孙模式下启动任务的流程，不可删除。
     * modeTier, modeId or modePid, and modeComp
     * 
     * <pre>
     *     {
     *       "modeId": "12",
     * //    "modePid": "12",
     *       "modeComp": "123456"
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000
     *     失败：40400/40401 or 407。
    **/
    @Transactional
    public Map<String, String> delMode(HttpServletRequest req) {
        // Runs in one transaction with the default rollback rules, covering the checks and the
        // deletes of business, form, template and mode rows.
        Map<String, Object> where = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        where.put("modeComp", user.get("userComp"));

        Map<String, String> mode = getMode(where);
        if ("2".equals(mode.get("modeState"))) {
            throw new FailedException("cantRemove"); // 启用状态，不可删除
        }
        // 若 mode 属性不完整，则错误返回。
        if (mode.containsKey("status")) {
            throw new FailedException();
        }

        // Only a mode of type "0" is checked for descendants through a count over its
        // FlowUtil.family condition.
        if ("0".equals(mode.get("modeType"))) {
            Map<String, Object> cond = FlowUtil.family("mode", where);
            if (aolai.count(null,"FF_MODE", cond) > 1) {
                throw new FailedException("cantRemove"); // 首层节点 且 有直接或间接子节点
            }
        }

        // Any FF_TASK row that refers to this modeId blocks removal.
        if (taskIsStarted(mode, "modeId")) {
            throw new FailedException("cantRemove");
        }

        // Business data is handled first and can refuse because of started tasks. The results of
        // the form and template cleanups are ignored, so they do not stop the mode delete.
        if (!delLostData("modeBizNo", mode)) {
            throw new FailedException("cantRemove");
        }

        delLostData("modeFormNo", mode);
        delLostData("modeTmplNo", mode);

        // Deletes with the request's where, which holds the body's keys plus the user's company.
        return aolai.delete(null,"FF_MODE", where);
    }

    /**
     * 调用方式
     * <pre>
     *     {
     *       "modeId": "123456",
     *       "modeComp": "123456"
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000，以及 mode 节点信息。
     *     失败：status = 40400/40401，以及 message 提示信息。
    **/
    public Map<String, String> getMode(Map<String, Object> where) {
        // Looks up one mode by the identity sameId builds from where. Callers test the result for
        // a status key to detect a miss.
        Map<String, Object> cond = utils.sameId(where, "mode");
        return aolai.findOne(null,"FF_MODE", cond);
    }

    /**
     * 调用方式，应避免更改 modeTier、modePid、modeFormNo 等
     * <pre>
     *     {
     *       "modeId": "e4906cc8",
     * //    "modeId": ["e4906cc8"],
     * //    "modeComp": "123456",
     *       "modeName": "食品机械制造",
     *       "modeTag": "$03456",
     *       "modeIdx": 2,
     *       "modeIcon": "file"
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000。
     *     失败：status = 40400/40401 or 407，以及 message 提示信息。
    **/
    public Map<String, String> setMode(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        params.put("modeComp", user.get("userComp"));

        // Only these four fields are copied into the update, so modeId, modePid and the numbers
        // cannot change here.
        String[] keys = new String[] {"modeName","modeTag","modeIdx","modeIcon"};
        Map<String, Object> data = new HashMap<>();
        for (String key : keys) {
            if (params.containsKey(key)) {
                data.put(key, params.get(key));
            }
        }

        // modeName/modeTag/modeIdx/modeIcon 为空，返回错误参数。
        if (data.isEmpty()) {
            return utils.invalidParams();
        }

        String userId = user.get("userId");
        // The operator is added after the emptiness test, so it cannot make an otherwise empty
        // update pass.
        data.put("modeOpUid", userId);

        if (data.containsKey("modeName")) {
            keys = new String[] {"modeId","modePid","modeComp","modeName"};
            // A rename checks the body's modeId, modePid, modeComp and new modeName against
            // FF_MODE, and stops with duplicateName on a hit.
            if (aolai.exists(null,"FF_MODE", utils.sameIf(params, keys))) {
                throw new FailedException("duplicateName");
            }
        }

        if (data.containsKey("modeTag")) {
            // A new tag is written to the whole FlowUtil.family set first, then again to the mode
            // itself together with the other fields.
            Map<String, Object> cond = FlowUtil.family("mode", params);

            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("modeOpUid", userId);
            fields.put("modeTag", data.get("modeTag"));
            aolai.update(null,"FF_MODE", fields, cond);
        }

        Map<String, Object> where = utils.sameId(params, "mode");
        aolai.update(null,"FF_MODE", data, where);

        return utils.success();
    }

    /**
     * 父级模式的状态须为 1 或 2，否则不可更改模式状态。
    **/
    private void checkCanModifyState(Map<String, Object> params) {
        // The parent condition gets an OR over modeState, so a parent in state "1" or "2" passes.
        // When no such parent row exists, the method throws cantUpdate.
        Map<String, Object> parent = FlowUtil.parent("mode", params);

        String[] keys = new String[] {"modeState","modeState"};
        String[] values = new String[] {"1","2"};
        parent.put(utils.sqlOr(keys), values);

        if (!aolai.exists("FF_MODE", parent)) {
            throw new FailedException("cantUpdate");
        }
    }

    /**
     * 一组模式，若仅有一项允许更改模式状态，则组内更改均允许。
     * <pre>
     *     {
     *       "modeId": ["e2","e4","e9"],
     * //    "modeId": ["e4906cc8"],
     * //    "modeComp": "123456",
     *       "modeState": "1" // 列表状态 1-2 or 0:全部状态
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000。
     *     失败：status = 40400/40401 or 407，以及 message 提示信息。
    **/
    public Map<String, String> setModeState(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        params.put("modeComp", user.get("userComp"));

        Map<String, String> result;
        String userId = user.get("userId");
        // The value "0" bypasses resetState, and every other value goes through it.
        if (!"0".equals(params.get("modeState"))) {
            utils.resetState(params, "modeState");
        }
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("modeOpUid", userId);
        fields.put("modeState", params.get("modeState"));

        Map<String, Object> where = utils.sameId(params, "mode");
        // State "0" cascades: every family member currently in state "1" is set to "0".
        if ("0".equals(params.get("modeState"))) {
            Map<String, Object> cond = FlowUtil.family("mode", params);
            cond.put("modeState","1");

            // [NOTE] 0-1 may cause the nodes after 0 are not set 0
            // but this doesn't matter
            result = aolai.update(null,"FF_MODE", fields, cond);
        } else {
            // Any other state needs a parent in state 1 or 2, and changes only the addressed modes
            // that are currently in state "0".
            checkCanModifyState(params);
            where.put("modeState","0");
            result = aolai.update(null,"FF_MODE", fields, where);
        }

        // An unsuccessful update is reported as invalid parameters.
        return utils.isSuccess(result) ? utils.success() : utils.invalidParams();
    }

    /**
     * 调用方式
     * <pre>
     *     {
     *       "modeId": "12",
     * //    "modeId": "4bf3a65a", // modeTier < 3
     * //    "modePid": "00", ???
     *       "modeComp": "123456",
     * 
     *       "modeInForm": "1", // 0->1: 表单 ID 继承（需要父节点表单ID存在），并向子集模式中填写继承属性
     * //    "modeInForm": "0", // 1-0: 表单 ID 原样克隆，向子集模式中原样继承属性
     *       "modeFormNo": "ef", // 0-1: 更改表单 ID，必须
     * 
     *       "modeInFlow": "1", // 0->1: 业务 ID 继承（需要父节点业务ID存在），并向子集模式中填写继承相关属性
     * //    "modeInFlow": "0", // 1-0: 业务 ID 原样克隆并未删除，同时向子集模式中更改继承属性
     *       "modeBizNo": "8b62f1ca", // 0-1: 更改业务 ID，必须
     * 
     *       "modeInTmpl": "1", // 0->1: 模板 ID 继承（需要父节点模板ID存在），并向子集模式中填写继承属性
     * //    "modeInTmpl": "0", // 1-0: 模板 ID 原样克隆，向子集模式中原样继承属性
     *       "modeTmplNo": "8b62f1ca" // 0-1: 更改模板 ID，必须
     *     }
     * </pre>
     * 
     * @return 
     *     成功：status = 20000。
     *     失败：status = 40400/40401 or 407 or 402，以及 message 提示信息。
    **/
    @Transactional(rollbackFor=Throwable.class)
    public Map<String, String> setInheritMode(HttpServletRequest req) {
        Map<String, Object> mode = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        mode.put("modeComp", user.get("userComp"));
        mode.put("modeOpUid", user.get("userId"));

        // Only the first complete pair is handled, checked in the order form, flow, template. A
        // body without any complete flag-and-number pair gets invalidParams.
        if (mode.containsKey("modeInForm") && mode.containsKey("modeFormNo")) {
            return inheritMode(mode,"modeInForm","modeFormNo");
        } else if (mode.containsKey("modeInFlow") && mode.containsKey("modeBizNo")) {
            return inheritMode(mode,"modeInFlow","modeBizNo");
        } else if (mode.containsKey("modeInTmpl") && mode.containsKey("modeTmplNo")) {
            return inheritMode(mode,"modeInTmpl","modeTmplNo");
        }

        // 参数错误
        return utils.invalidParams();
    }

    /**
     * Switches one inheritance flag and pushes the resulting number to inheriting descendants.
     * Inheriting ("1") first removes the mode's own data through delLostData, refuses with
     * cantInherit when that returns false, and takes the parent's number. Going independent ("0")
     * takes the new number returned by cloneMode.
     */
    private Map<String, String> inheritMode(Map<String, Object> mode, 
    String inKey, String numKey) {
        Map<String, Object> cond, fields = new HashMap<String, Object>();
        fields.put("modeOpUid", mode.get("modeOpUid"));

        boolean isInherit = "1".equals(mode.get(inKey));
        if (isInherit) { // Child 拥有 Father 的属性
            if (!delLostData(numKey, getMode(mode))) {
                throw new FailedException("cantInherit"); // 启动任务
            }

            Map<String, String> parent = getParentMode(mode);
            fields.put(numKey, parent.get(numKey));
        } else { // Child 独立，不同于 Father
            fields.put(numKey, cloneMode(numKey, mode));
        }

        int len = String.valueOf(mode.get("modeId")).length();
        // Descendants are updated only when the tier (id length / 2) is below 3, and only those
        // whose inKey is "1". For example, "0102" (tier 2) passes and "010203" (tier 3) does not.
        if (len / 2 < 3) { // modeTier < 3
            cond = FlowUtil.child("mode", mode);
            cond.put(inKey, "1"); // 后代均继承
            aolai.update(null,"FF_MODE", fields, cond);
        }

        cond = utils.sameId(mode, "mode");
        // The condition requires the opposite flag value, so repeating the same switch matches no
        // row and changes nothing.
        cond.put(inKey, isInherit ? "0" : "1");

        fields.put(inKey, isInherit ? "1" : "0");
        return aolai.update(null,"FF_MODE", fields, cond);
    }

    /**
     * 更改或删除 Parent，若对 Child 无影响 则返回 true，需要更改或删除Child 则返回 false
     * 
     * [NOTE] 无论是改变 Parent，还是更改 Parent 的填写方式，首先操作必须要从低级向高级， 
     * 这样当有子任务时，可以提前返回避免数据影响。
    **/
    private <T> boolean delLostData (String numKey, Map<String, T> mode) {
        // For a business number, an inheriting mode owns nothing, so the method returns true.
        // Otherwise each own business row marked "1" is checked for started tasks, where a match
        // returns false, and its flow nodes are removed. Then all matching FF_BIZ rows are
        // deleted.
        if ("modeBizNo".equals(numKey)) {
            if ("1".equals(mode.get("modeInFlow"))) {
                return true;
            }

            Map<String, Object> where = FlowUtil.modeCond(mode, 
                utils.initCap("biz"), "biz");
            
            List<Map<String, String>> items = getBizList(where);
            for (Map<String, String> biz : items) {
                if ("1".equals(biz.get("bizMark"))) {
                    if (bizIsStarted(biz)) {
                        return false;
                    }
                    
                    delFlowNodes(biz);
                }
            }

            aolai.delete(null,"FF_BIZ", where);
        }
        else if ("modeTmplNo".equals(numKey) && !taskIsStarted(mode, numKey)) {
            // This branch is reached only when no task refers to the mode's number. With a started
            // task the form and template cases fall through to the last branch and return false.
            if ("1".equals(mode.get("modeInTmpl"))) {
                return true;
            }

            Map<String, Object> where = FlowUtil.modeCond(mode, utils.initCap("tmpl"), "tmpl");
            aolai.delete(null,"FF_TMPL", where);
        }
        else if ("modeFormNo".equals(numKey) && !taskIsStarted(mode, numKey)) {
            if ("1".equals(mode.get("modeInForm"))) {
                return true;
            }

            Map<String, Object> where = FlowUtil.modeCond(mode, utils.initCap("form"), "form");
            aolai.delete(null,"FF_FORM", where);
        }
        else if (!"modeBizNo".equals(numKey)) {
            return false; // 模板或表单已启动任务
        }
        return true;
    }

    /**
     * 创建 或 更改 Child，Parent → Child
     */
    private String cloneMode(String numKey, Map<String, Object> mode) {
        if ("modeBizNo".equals(numKey)) {
            return cloneData(mode, "FF_BIZ", utils.initCap("biz"), "biz");
        }

        if ("modeFormNo".equals(numKey)) {
            return cloneData(mode, "FF_FORM", utils.initCap("form"), "form");
        }

        if ("modeTmplNo".equals(numKey)) {
            return cloneData(mode, "FF_TMPL", utils.initCap("tmpl"), "tmpl");
        }

        // An unknown numKey gets a fresh number, and nothing is copied.
        return Digest.uuid8();
    }

    /**
     * Copies every row linked to the mode under key whose state is not "0" into new rows that
     * share one new number, state "1" and the mode's operator. The new number is returned even
     * when nothing was copied, and a batch insert failure becomes doFailed.
     */
    private String cloneData(Map<String, Object> mode, String table, String src, String key) {
        Map<String, Object> cond = FlowUtil.modeCond(mode, src, key);
        cond.put(utils.pHolder(key + "State", "!="), "0");

        String[] args = new String[] {null, table, "", "0"};
        List<Map<String, String>> list = aolai.findAll(cond, null, args);

        String newItemNo = Digest.uuid8();

        if (!list.isEmpty()) {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for(int i = 0; i < list.size(); i++) {
                Map<String, String> item = list.get(i);
                // Rows are modified in place, and map2Obj then converts each one for batchAdd.
                item.put(key + "No", newItemNo);
                item.put(key + "State", "1");
                
                // Business copies need a distinct bizFlowNo per row, so putBizItem passes the row
                // index to Digest.uuid8.
                if ("biz".equals(key)) {
                    putBizItem(item, i);
                }

                item.put(key + "OpUid", (String) mode.get("modeOpUid"));
                items.add(utils.map2Obj(item));
            }

            try{
                aolai.batchAdd(null, table, items, null, false);
            }
            catch (Exception e) {
                throw new FailedException("doFailed");
            }
        }

        return newItemNo;
    }

    private void putBizItem(Map<String, String> item, int incr) {
        // Copies get bizMark "0", so delLostData does not check them for started tasks.
        item.put("bizMark", "0");
        item.put("bizFlowNo", Digest.uuid8(incr));
    }


/*
    以下功能方法（下放、也可公开调用）
*/

    List<Map<String, String>> getBizModes(Map<String, String> bizMap, Map<String, Object> params) {
        // An empty bizMap returns an empty list without querying.
        List<Map<String, String>> flowList = new ArrayList<Map<String, String>>();
        if (!bizMap.isEmpty()) {
            // Candidates are the company's modes not in state "0". A modeId filter "01" becomes
            // LIKE "01%", which takes that mode and every id starting with it.
            Map<String, Object> where = new HashMap<String, Object>();
            where.put("modeComp", params.get("bizComp"));
            where.put(utils.pHolder("modeState","!="), "0");

            if (!utils.isEmpty(params.get("modeId"))) {
                String key = utils.pHolder("modeId","LIKE");
                where.put(key, params.get("modeId") + "%");
            }

            if (!utils.isEmpty(params.get("modeType"))) {
                where.put("modeType", params.get("modeType"));
            }

            List<Map<String, String>> modeList = getModeList(where);
            // Kept modes are those whose modeBizNo is a key of bizMap, and each gains that
            // business's bizFlowNo.
            for (Map<String, String> mode : modeList) {
                String bizNo = mode.get("modeBizNo");
                if (bizMap.containsKey(bizNo)) {
                    mode.put("bizFlowNo", bizMap.get(bizNo));
                    flowList.add(mode);
                }
            }
        }
        return flowList;
    }

    Map<String, Object> getBizParams(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        params.put("bizComp", user.get("userComp"));
        // An explicit orgnEmpId becomes the empId filter. Otherwise the current user's id is used
        // as empUid.
        if (params.containsKey("orgnEmpId")) {
            params.put("empId", params.get("orgnEmpId"));
        } else {
            params.put("empUid", user.get("userId"));
        }
        return params;
    }


}
