/*
 * Stores per-company enumeration entries in the FF_ENUM table and reuses some of them as
 * configuration for pluggable integrations. Request entry points parse the JSON parameters, scope
 * them to the caller's company, then delegate to map-based overloads that call the data layer.
 * Notification, task follow-up and data sync look up an FF_ENUM row by company and key, treat its
 * enumTag as "bean:method" and its enumVal as the first argument, and reflectively call that
 * Spring bean. Sync also keeps the newest imported timestamp in the row's enumNote so the next run
 * only asks for newer records. The remote helpers post mapped conditions over HTTP and parse the
 * JSON reply.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.SpringContext;
import cn.ps1.soar.utils.FlowUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Zero
 */
@Service
public class ZeroService {
	
	private static Logger log = LoggerFactory.getLogger(ZeroService.class);

	/**
	 * The enumKey values under which integration settings are stored in FF_ENUM; LASTTIME is both
	 * the condition key sent to sync providers and the field every returned item must carry.
	 */
	private static final String SYNCDEPT = "syncDepts";
	private static final String SYNCUSER = "syncUsers";
	private static final String LASTTIME = "lastTime";
	private static final String NOTICETYPE = "noticeTypes";
	private static final String FOLLOWPROC = "followProcess";

	@Autowired
	private AolaiService aolai;
	
	@Autowired
	private HttpsService https;

	@Autowired
	private UtilsService utils;
	
	@Autowired
	private OrgnService orgnSvc;
	
	/**
	 * 增加枚举项
	 */
	public Map<String, String> addEnumInfo(HttpServletRequest req) {
		Map<String, Object> data = utils.jsonParams(req);
		// Writes the current user's company into enumComp so the new entry belongs to the caller's
		// company.
		utils.setUserComp(req, data, "enumComp");
		return addEnumInfo(data);
	}

	/**
	 * 新增枚举项
	 */
    Map<String, String> addEnumInfo(Map<String, Object> data) {
        return aolai.addRecord(null, "FF_ENUM", data, true);
    }
    
    /**
	 * 删除枚举项
	 * @param where.enumComp 当前用户单位Id
	 * @param where.enumKey[等于] 枚举编码
	 * @param where.enumVal[等于] 枚举值
	 */
	public Map<String, String> delEnumInfo(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		return delEnumInfo(where);
	}

	/**
	 * 删除枚举项
	 * @param where.enumComp 单位
	 * @param where.enumKey[等于] 枚举编码
	 * @param where.enumVal[等于] 枚举值
	 */
	Map<String, String> delEnumInfo(Map<String, Object> where) {
		return aolai.delete(null, "FF_ENUM", where);
	}
	
	/**
	 * 获取枚举值
	 * @param where.enumComp 当前用户单位Id
	 * @param where.enumKey[等于] 枚举编码
	 */
	public Map<String, String> getEnumType(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		Map<String, String> result = getEnumInfo(where);
		// A found row carries enumVal, so only that value is wrapped in a success response;
		// otherwise the lookup result, such as a failure map, is passed back unchanged.
		if(result.containsKey("enumVal")){
			return utils.success(result.get("enumVal"));
		}
		return result;
	}

	/**
	 * 枚举项列表
	 */
	public List<Map<String, String>> getEnumList(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		String[] args = new String[]{null, "FF_ENUM", null, "0"};
		return aolai.findAll(where, null, args);
	}

	/**
	 * 获取枚举项
	 * @param where.enumComp 单位
	 * @param where.enumKey[等于] 枚举编码
	 * @param where.enumVal[等于] 枚举值
	 */
	public Object getEnumInfo(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		return utils.result(getEnumInfo(where));
	}

	/**
	 * 获取枚举项
	 * @param where.enumComp 单位
	 * @param where.enumKey[等于] 枚举编码
	 */
	Map<String, String> getEnumInfo(Map<String, Object> where) {
		return aolai.findOne(null, "FF_ENUM", where);
	}
	
	/** 从Spring容器获取对象 */
	private Object newZeroMix(String name)  {
		// Either returns the bean or throws FailedException after logging, so callers never
		// receive null.
		try {
			return SpringContext.getBean(name);
		}catch(Exception e){
			log.error("newZeroMix...{}", e.getMessage());
		}
    	throw new FailedException();
	}

	/**
	 * 通知所有权限相关用户
	 * @param compId 单位Id
	 * @param empList 权限相关用户
	 */
	public boolean notifyAll(String compId, List<Map<String,String>> empList){
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("enumComp", compId);
		where.put("enumKey",  NOTICETYPE);
		Map<String, String> map = getEnumInfo(where);
	    // A lookup result without "status" is a configured row; with no notifier configured,
	    // notification counts as succeeded.
	    if (!map.containsKey("status")){			
			// The employee list is handed to the configured handler as a single-entry map under
			// "empList".
			Object obj = doInvoke(map.get("enumTag"), map.get("enumVal"), Collections.singletonMap("empList", empList));
			return utils.isSuccess(utils.obj2Map(obj));
		}
	    return true;
	}
	
	/**
	 * 同步数据
	 * @param table 同步到本地的数据表
	 * @param apiCond 远程api的条件
	 * @param cond 远程api的参数
	 */
	public Map<String, String> syncDatas(String table, Map<String, Object> apiCond, Map<String, Object> cond){
		Map<String, String> map = getEnumInfo(apiCond);
		// Sync cannot run without its configuration row, so a failed lookup aborts before any
		// remote call.
		if (map.containsKey("status")) {
			throw new FailedException();
		}

		// enumNote holds the previous sync watermark; it is sent only when it matches "yyyy-MM-dd
		// HH:mm:ss", so a first run or an unparsable note requests data with no lower bound.
		String lastTime = map.get("enumNote");
		if(utils.isDatetime(lastTime, "yyyy-MM-dd HH:mm:ss")){
			cond.put(LASTTIME, lastTime);
		}
		
		Object obj = doInvoke(map.get("enumTag"), map.get("enumVal"), cond);
		List<Map<String,String>> datas = utils.obj2List(obj);
		if(datas.isEmpty()){ //无新增数据
			return utils.success();
		}

		List<Map<String,Object>> items = new ArrayList<>();
		for(Map<String,String> item : datas){
			// One item without lastTime rejects the whole batch before anything is written.
			if(!item.containsKey(LASTTIME)){
				throw new FailedException();
			}
			// The watermark becomes the largest item timestamp by string order, which matches time
			// order because the pattern is fixed-width and zero-padded: of two items differing
			// only in minutes 05 and 17, the one with 17 wins.
			if(lastTime == null || item.get(LASTTIME).compareTo(lastTime) > 0){ //最新更新时间
				lastTime = item.get(LASTTIME);
			}
			items.add(utils.map2Obj(item));
		}
		
		map = aolai.batchAdd(null, table, items, apiCond.get("i18n"), true);
		// The watermark advances only after the insert succeeds, so a failed batch is fetched
		// again on the next run; apiCond serves as the where clause, targeting the same
		// configuration row.
		if(utils.isSuccess(map)){ //更新最新同步时间
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("enumNote", lastTime);
			return aolai.update(null, "FF_ENUM", fields, apiCond);
		}
		return map;
	}

	/**
	 * 同步数据格式化
	 * @param jsonStr 同步参数
	 * @param obj 条件并集
	 */
	public List<Map<String,String>> getSyncDatas(String jsonStr, Object obj){
		// The JSON holds the host, mapper and parser entries used by remoteInvoke and for
		// converting the reply.
		Map<String, Map<String, String>> args = utils.json2Map(jsonStr); //远程调用参数
		
		// Only the reply's "info" field is kept, turned into a list and renamed through the parser
		// spec.
		obj = remoteInvoke(args, obj).get("info");
		return utils.parse(args.get("parser"), utils.obj2List(obj));//结果转换
	}
	
	/**
	 * 反射机制调用对象方法
	 * @param beanName bean:method
	 * @param cond 查询条件
	 * @return 返回实例方法调用结果
	 */
	private Object doInvoke(String beanName, String args, Object cond) {
		// A value without a colon makes func[1] fail inside the try, which ends up as
		// FailedException.
		String[] func = beanName.split(":");
		try{
			Object zeroMix = newZeroMix(func[0]);
			// The target must be a public method taking (String, Object).
			Method m = zeroMix.getClass().getMethod(func[1], String.class, Object.class);
			return m.invoke(zeroMix, args, cond);
		}catch(Exception e){
			log.error("doInvoke...", e);
			// Reflection wraps handler exceptions in InvocationTargetException, which often has no
			// message of its own, so the cause's message is tried next before falling back to a
			// bare FailedException.
			if (! utils.isEmpty(e.getMessage())) {
				throw new FailedException(e.getMessage());
			}
			Throwable cause = e.getCause();
			if (cause != null && ! utils.isEmpty(cause.getMessage())) {
				throw new FailedException(cause.getMessage());
			}
		}
		throw new FailedException();
	}

	/**
	 * 远程同步调用
	 * @param args 系统交互参数、host:远程接口路径、mapper: 入参转远程规范（{"":""}）、parser: 返回值转本地规范（{"":""}） 
	 * @param map 本地数据接口调用条件
	 * @return 远程返回结果
	 */
	private Map<String, Object> remoteInvoke(Map<String, Map<String, String>> args, Object map) {
		Map<String, Object> cond = utils.obj2Map(map);
		// Local condition names are renamed to the remote API's names through the mapper spec
		// before posting.
		cond = utils.parse(args.get("mapper"), cond);
		log.debug("remoteInvoke...{}", cond);

		String res = https.httpPost(args.get("host"), cond);
		return utils.json2Map(res);
	}

	/**
	 * 远程接口调用
	 * @param jsonStr 系统交互参数、host:远程接口路径、mapper: 入参转远程规范（{"":""}）、parser: 返回值转本地规范（{"":""}） 
	 * @param map 本地数据接口调用条件
	 * @return 远程返回结果
	 */
	public Map<String, Object> remoteInvoke(String jsonStr, Object map){
		return remoteInvoke(utils.json2Map(jsonStr), map);
	}

	/**
	 * 远程接口调用
	 * @param jsonStr 远程接口调用参数
	 * @param map 本地数据接口调用条件
	 * @return 远程返回结果
	 */
	public Map<String, Object> remoteInteface(String jsonStr, Object map){
		// Behaves exactly like remoteInvoke(String, Object).
		return remoteInvoke(utils.json2Map(jsonStr), map);
	}

	/**
	 * 同步用户(当前用户单位)
	 */
	public Map<String, String> syncUsers(HttpServletRequest req){
		Map<String, Object> where = utils.jsonParams(req);
		// The returned company id scopes both the remote query conditions and the configuration
		// lookup.
		String compId = utils.setUserComp(req, where, "userComp");
		Map<String, Object> apiCond = new HashMap<String, Object>();
		apiCond.put("enumComp", compId);
		apiCond.put("enumKey",  SYNCUSER);
		return syncDatas("FF_EMPLOYEE", apiCond, where);
	}
	
	/**
	 * 同步部门(当前用户单位)
	 */
	public Map<String, String> syncDepts(HttpServletRequest req){
		Map<String, Object> where = utils.jsonParams(req);
		String compId = utils.setUserComp(req, where, "deptComp");
		Map<String, Object> apiCond = new HashMap<String, Object>();
		apiCond.put("enumComp", compId);
		apiCond.put("enumKey",  SYNCDEPT);
		// Departments go to the table named by FlowUtil, users to FF_EMPLOYEE, each with its own
		// configuration key.
		return syncDatas(FlowUtil.deptTable(), apiCond, where);
	}
	
	/* 单数据查询测试 */
	public Map<String, Object> testBy(HttpServletRequest req) {
		Map<String, String> user = utils.userSelf(req);

		Map<String, Object> cond = new HashMap<>();
		cond.put("rankComp", user.get("userComp"));
		// The maximum code is only logged; the response carries the company's FF_RANK list.
		int id = aolai.getMaxCode(null, "FF_RANK", "rankId", cond);
		log.info("------getMaxCode={}", id);
		
		List<Map<String,String>> list = aolai.findList("FF_RANK", "", cond);
		log.info("------findList...{}", list);
		return utils.success(list);
	}

	/**
	 * 任务流转管理
	 * @param taskInfo 任务信息，taskComp 单位Id
	 * @return 流转成功返回 true
	 */
	boolean followProcess(Map<String,?> taskInfo){
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("enumComp", taskInfo.get("taskComp"));
		where.put("enumKey",  FOLLOWPROC);
		Map<String, String> map = getEnumInfo(where);
	    // Without a followProcess configuration the task proceeds; when one is configured and
	    // reports failure, "followFailed" is thrown, so this method returns true or throws.
	    if (!map.containsKey("status")){			
			Object obj = doInvoke(map.get("enumTag"), map.get("enumVal"), taskInfo);
			if(!utils.isSuccess(utils.obj2Map(obj))){
				throw new FailedException("followFailed");
			}
		}
	    return true;
	}

}
