/*
 * Manages company-scoped organization data: departments, employees, their department memberships
 * (FF_ORGN rows), jobs and ranks. Public methods parse the request JSON and overwrite the company,
 * and for writes the operator, with the logged-in user's values, then read or write through
 * AolaiService. Employee listings first build a join map with getEmpCond (FF_EMPLOYEE as main
 * table) or getOrgnEmpCond (FF_ORGN as main table); both also rewrite the where map in place.
 * getEmpList then pages the rows and fills in agent, secty and job names. Department, job and rank
 * deletes refuse with "cantRemove" while other rows still reference the record; membership rows
 * are deactivated by setting their state to "0", and delEmployee updates FF_EMPLOYEE rather than
 * deleting from it.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.dao.FlowDao;
import cn.ps1.soar.utils.FlowUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Organization service
 */
@Service
public class OrgnService 
{
	/**
	 * Records debug traces of name lookups and the errors that the add retry loops swallow.
	 */
	private static Logger log = LoggerFactory.getLogger(OrgnService.class);
	
	// 查询员工列表的语句名
	private static final String GET_EMPS = "getEmpList";
	
	@Autowired
	private AolaiService aolai;
	@Autowired
	private HttpsService https;
	@Autowired
	private UtilsService utils;
	
	/**
	 * Used only by jobGroupCount, which counts employees per job with it.
	 */
	@Autowired
	private FlowDao flowDao;

	/**********************************************
	 * 部门人员管理
	 **********************************************/
	/**
	 * 查找部门下的人员
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return List of employee
	 */
	public Map<String, Object> getEmpOfDept(HttpServletRequest req) 
	{
		Map<String, Object> where = utils.jsonParams(req);
		// setUserComp writes the session company into where under orgnComp, which getOrgnEmpCond
		// then uses as the company in both join conditions.
		utils.setUserComp(req, where, "orgnComp");

		// getOrgnEmpCond rewrites where (empState becomes orgnState, name becomes a LIKE, and so
		// on), so it must run before where is handed to the query.
		Map<String, Map<String, String>> tables = getOrgnEmpCond(where);
		return getEmpList(tables, where, empByName());
	}

	/**
	 * 按用户名升序排列
	 */
	private Map<String, String> empByName()
	{
		// A LinkedHashMap keeps the put order, which is the column precedence of the sort.
		Map<String, String> order = new LinkedHashMap<>();
		order.put("empName", "ASC");
		return order;
	}

	/**********************************************
	 * 部门管理
	 **********************************************/
	/**
	 * 查找人员任职的部门列表
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return List of dept
	 */
	public Map<String, Object> getEmpInDept(HttpServletRequest req) 
	{
		Map<String, Object> where = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);

		// 先处理组织员工中的员工ID
		if(!where.containsKey("orgnEmpId") && !where.containsKey("empId"))
		{
			// 在员工表中，用统一帐号或登录名时，不作为条件
			Object empUid = where.get("empUid");
			// With no explicit employee id, the lookup falls back to the logged-in user unless the
			// request names someone else. For example, user "u1" with no empUid gives
			// empSecty="u1", which getOrgnEmpCond turns into an OR over empUid and empSecty; an
			// empUid of "u2" adds nothing.
			String userId = user.get("userId");
			if(empUid == null || userId.equals(empUid)) where.put("empSecty", userId);
		}
		// 再设置登录用户的公司
		where.put("orgnComp", user.get("userComp"));
		
		// The company was set above from the session and overrides any orgnComp sent in the
		// request; the rows are sorted by department, newest id first.
		Map<String, Map<String, String>> tables = getOrgnEmpCond(where);
		return getEmpList(tables, where, sortDept());
	}

	/**
	 * 根据岗位查询任职人员
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return List of employee
	 */
	public Map<String, Object> getEmpByJob(HttpServletRequest req) 
	{
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "orgnComp");

		Map<String, Map<String, String>> tables = getOrgnEmpCond(where);
		return getEmpList(tables, where, sortDept());
	}

	/**
	 * 按部门ID逆序、用户名升序排列
	 * 用在：按岗位查询、按部门查询
	 */
	private Map<String, String> sortDept()
	{
		// deptId DESC is the primary key of the sort and empName ASC breaks ties inside one
		// department.
		Map<String, String> order = new LinkedHashMap<>();
		order.put("deptId", "DESC");
		order.put("empName", "ASC");
		return order;
	}
	
	/**
	 * 根据条件查询员工信息
	 * @param where 查询条件
	 * @return
	 */
	List<Map<String, String>> getEmpBy(Map<String, Object> where)
	{
		// Uses the same statement and joins as getEmpOfDept, but findAll returns every match
		// without paging and without the agent or job name enrichment.
		Map<String, Map<String, String>> tables = getOrgnEmpCond(where);
		Map<String, String> order = sortDept();
		return aolai.findAll(null, tables, GET_EMPS, where, order, null);
	}
	
	/**
	 * 添加员工所在的部门
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 添加结果
	 */
	public Map<String, String> addOrgn(HttpServletRequest req)
	{
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		// Company, operator and the active state "1" are forced from the session, whatever the
		// request sent.
		data.put("orgnComp", user.get("userComp"));
		data.put("orgnOpUid", user.get("userId"));
		data.put("orgnState", "1");
		
		String jobs = null;
		// orgnJobs is stored as JSON text; when it is absent, or obj2Str yields null, it becomes
		// "{}", so later JSON reads see an empty object instead of null.
		if(data.containsKey("orgnJobs")) jobs = utils.obj2Str(data.get("orgnJobs"));
		data.put("orgnJobs", jobs == null ? "{}" : jobs);

		return aolai.addRecord("FF_ORGN", data, true);
	}
	
	/**
	 * 删除员工的一个部门
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 删除结果
	 */
	public Map<String, String> delOrgn(HttpServletRequest req)
	{
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "orgnComp");
		return delOrgn(where);
	}

	/**
	 * 删除员工的一个部门
	 * @param where 条件：公司、员工ID、部门ID
	 * @return 删除结果
	 */
	private Map<String, String> delOrgn(Map<String, Object> where)
	{
		// 实际为更新员工的部门状态为0
		Map<String, Object> fields = new HashMap<>();
		// The row is not deleted: every FF_ORGN row matching where gets orgnState "0". When where
		// holds only the company and employee, as from delEmployee, this covers all of that
		// employee's memberships.
		fields.put("orgnState", "0");
		return aolai.update(null, "FF_ORGN", fields, where);
	}
	
	/**
	 * 部门列表查询
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return List of dept
	 */
	public Map<String, Object> getDeptList(HttpServletRequest req) 
	{
		Map<String, Object> where = utils.jsonParams(req);
		// setUserComp returns the company it wrote, which the employee counts below reuse.
		Object userComp = utils.setUserComp(req, where, "deptComp");

		List<Map<String, String>> items = getDeptList(where);
		return utils.success(deptGroupCount(items, userComp));
	}

	/**
	 * 部门列表查询
	 * @param where 查询条件
	 * @return
	 */
	List<Map<String, String>> getDeptList(Map<String, Object> where)
	{
		// The parent is matched as a deptId prefix, so children are found by their id. For
		// example, deptPid "01" becomes deptId LIKE "01%", which matches "01" itself and also
		// "0101" and "0102".
		Object pid = where.get("deptPid");
		if(!utils.isEmpty(pid))
		{
			where.put(utils.pHolder("deptId", "LIKE"), pid + "%");
			where.remove("deptPid");
		}
		// 部门名称的模糊查询
		FlowUtil.likeCond(where, "deptName");
		// 部门状态用于获取职位，0表示全部
		utils.resetState(where, "deptState");
		
		Map<String, String> order = new HashMap<>();
        order.put("deptId", "ASC"); // 注意改序号时的顺序相反
		// If deptState is still empty after resetState, only rows whose state is not "0" are
		// returned.
		if(utils.isEmpty(where.get("deptState")))
			where.put(utils.pHolder("deptState", "!="), "0");
		// 将ORG_DIVISION看成2、3级都有的部门
		String[] args = {null, FlowUtil.deptTable(), "getDivnList", "0"};
		return aolai.findAll(where, order, args);
	}
	
	/**
	 * 统计某个部门下的人员数量
	 * @param items 部门列表
	 * @param deptComp 公司ID
	 * @return 部门列表
	 */
	private List<Map<String, String>> deptGroupCount(
		List<Map<String, String>> items, Object deptComp)
	{
		// A single grouped count over active FF_EMPLOYEE rows, keyed by empDept, serves the whole
		// list; only each employee's main department is counted, not memberships or
		// sub-departments.
		if(!items.isEmpty())
		{
			// 按部门统计人员
			Map<String, Object> cond = new HashMap<>();
			cond.put("empComp", deptComp);
			cond.put("empState", "1");
			String[] keys = {"empDept"};
			List<Map<String, String>> list = aolai.groupCount(null, "FF_EMPLOYEE", keys, cond);
			Map<String, String> counts = utils.list2Map(list, "empDept", "CNT");
			
			for(Map<String, String> item : items)
			{
				// 添加属性deptCount
				String cnt = counts.get(item.get("deptId"));
				// A department missing from the counts gets "0". For example, counts {"0101":"3"}
				// give dept "0101" a deptCount of "3" and dept "0102" a deptCount of "0".
				item.put("deptCount", cnt == null ? "0" : cnt);
			}
		}
		return items;
	}

	/**
	 * 添加部门信息
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 添加后的部门信息
	 */
	public Map<String, String> addDept(HttpServletRequest req)
	{
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		// Company and operator come from the session before the duplicate check, so the check
		// stays within the user's own company.
		params.put("deptComp", user.get("userComp"));
		params.put("deptOpUid", user.get("userId"));

		String[] keys = {"deptId", "deptComp", "deptPid", "deptName"};
		// 同一公司的部门名称不能重复，也不能将同名部门变成同一个父部门
		if(aolai.exists(FlowUtil.deptTable(), utils.sameIf(params, keys)))
			throw new FailedException("duplicateName");
		
		// The first entry is the department table; the rest name the company, id, parent, leaf,
		// level and operator columns that addTreeNode works with.
		String[] parser = {FlowUtil.deptTable(),
			"deptComp", "deptId", "deptPid", "deptLeaf", "deptLevel", "deptOpUid"};
		params.put("deptState", "1"); // '0=删除，1=正常'

		return aolai.addTreeNode(params, parser, FlowUtil.leafW());
	}

	/**
	 * 设置部门信息
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 设置结果
	 */
	public Map<String, String> setDept(HttpServletRequest req)
	{
		Map<String, Object> data = utils.jsonParams(req);
		// resetState runs only when deptState was sent, so an update without it leaves the stored
		// state unchanged.
		if(data.containsKey("deptState"))
		{
			utils.resetState(data, "deptState");
		}
		
		Map<String, String> user = utils.userSelf(req);
		data.put("deptComp", user.get("userComp"));
		data.put("deptOpUid", user.get("userId"));
		
		String[] keys;
		// The duplicate-name check runs only on a rename; the same keys as in addDept keep sibling
		// names unique.
		if(data.containsKey("deptName"))
		{
			keys = new String[]{"deptId", "deptComp", "deptPid", "deptName"};
			if(aolai.exists(FlowUtil.deptTable(), utils.sameIf(data, keys)))
				throw new FailedException("duplicateName");
		}

		// sameId builds the update condition from data, and the same map also supplies the new
		// column values.
		Map<String, Object> where = utils.sameId(data, "dept");
		return aolai.update(FlowUtil.deptTable(), data, where);
	}

	/**
	 * 删除一个部门
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 删除结果
	 */
	public Map<String, String> delDept(HttpServletRequest req)
	{
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "deptComp");
		
		// 判断是否还包含的有用户
		Map<String, Object> cond = new HashMap<>();
		// 员工所在的部门
		cond.put("orgnComp", where.get("deptComp"));
		// Any FF_ORGN row for this department blocks the delete, whatever its orgnState, so even
		// deactivated memberships count.
		cond.put("orgnDept", where.get("deptId"));
		if(aolai.exists(null, "FF_ORGN", cond))
			throw new FailedException("cantRemove");

		// 人员的主部门
		cond = new HashMap<>();
		cond.put("empComp", where.get("deptComp"));
		// Employees whose main department this is also block the delete, regardless of empState.
		cond.put("empDept", where.get("deptId"));
		if(aolai.exists(null, "FF_EMPLOYEE", cond))
			throw new FailedException("cantRemove");

		// 判断是否还有下级
		cond = new HashMap<>();
		cond.put("deptComp", where.get("deptComp"));
		// A department with child rows (deptPid equal to this id) cannot be removed.
		cond.put("deptPid", where.get("deptId"));
		if(aolai.exists(null, FlowUtil.deptTable(), cond))
			throw new FailedException("cantRemove");

		// Once all three checks pass, the row is removed outright, not marked with a state.
		return aolai.delete(null, FlowUtil.deptTable(), where);
	}
	
	/**********************************************
	 * 人员管理：可能把多个查询合并到查询参数的empState属性中
	 **********************************************/
	/**
	 * Query employee list under specified company
	 * 根据条件获取人员列表，only 负责筛选的员工
	 * 两种情况通过参数区分：1）管理人员 2）负责人审核时
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return List of employee
	 */
	public Map<String, Object> getEmpList(HttpServletRequest req) 
	{
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "empComp");
		
		// Here FF_EMPLOYEE is the main table, unlike getOrgnEmpCond, so each employee is listed
		// once with the membership of their main department.
		Map<String, Map<String, String>> tables = getEmpCond(where);
		return getEmpList(tables, where, empByName());
	}

	/**
	 * @param tables 表、关联关系
	 * @param where 条件
	 * @param order 排序，可为null
	 */
	private Map<String, Object> getEmpList(
		Map<String, Map<String, String>> tables, Map<String, Object> where, Map<String, String> order)
	{
		// Returns one page of at most ConfUtil.limitRows() rows; the items are then replaced by
		// the enriched list.
		Map<String, Object> result = aolai.queryList(
			null, tables, GET_EMPS, where, order, null, ConfUtil.limitRows());
		List<Map<String, String>> list = utils.obj2List(result.get("items"));

		// Both helpers change the row maps in place; setJobsName also replaces the orgnJobs JSON
		// ids with names.
		list = setAgentName(list);
		result.put("items", setJobsName(list));
		
		return utils.success(result);
	}

	/**
	 * Conditions of employee 
	 * @param where 条件
	 */
	Map<String, Map<String, String>> getEmpCond(Map<String, Object> where)
	{
		// 员工姓名的模糊查询
		FlowUtil.likeCond(where, "empName");
		// 员工状态用于获取所有类型的员工，0表示全部
		utils.resetState(where, "empState");
		
		Map<String, Map<String, String>> tables = new HashMap<>();
		// The main table has no join condition, so its value is null.
		tables.put("FF_EMPLOYEE", null);

		Map<String, String> cond1 = new HashMap<>();
		// empComp must be a String or absent; any other type fails this cast.
		String empComp = (String) where.get("empComp");
		cond1.put("orgnComp", empComp);
		// Join keys are paired with either the company value or a main-table column, so the join
		// matches a membership only in the employee's main department (orgnDept = empDept).
		cond1.put("orgnEmpId", "empId");
		cond1.put("orgnDept", "empDept");
		tables.put("FF_ORGN", cond1);

		Map<String, String> cond2 = new HashMap<>();
		cond2.put("deptComp", empComp);
		cond2.put("deptId", "empDept");
		tables.put(FlowUtil.deptTable(), cond2);
		
		return tables;
	}

	/**
	 * Conditions of employee 
	 * @param where 条件
	 */
	Map<String, Map<String, String>> getOrgnEmpCond(Map<String, Object> where)
	{
		Map<String, Map<String, String>> tables = new HashMap<>();
		// FF_ORGN drives this query, so an employee appears once for each matching membership.
		tables.put("FF_ORGN", null);
		
		Map<String, String> cond1 = new HashMap<>();
		if(where.containsKey("empSecty"))
		{
			// 登录用户不知是工号还是手机号
			String uid = utils.sqlVal(where.get("empSecty"));
			// sqlVal runs on the value before it goes into the OR condition; both columns are
			// compared with the same value, because the login id may be stored in either.
			String[] keys = {"empUid", "empSecty"};
			String[] values = {uid, uid};
			where.put(utils.sqlOr(keys), values);
			where.remove("empSecty");
		}
		// 查询员工条件
		else if(where.containsKey("empId"))
		{
			where.put("orgnEmpId", where.get("empId"));
		}
		// 离职筛选非离职员工，0表示离职的员工
		// 离职不进行分页查询，不需要用empState筛选
		boolean isDepart = "0".equals(where.get("empState"));
		// 离职员工的empState应设为0，正常员工为1
		String empState = isDepart ? "0" : "1";
		// 获取某个部门及离职员工不限制部门范围
		String compId = (String) where.get("orgnComp");
		// The value of empState picks the state of both the employee row and the membership row.
		// For example, "0" joins departed employees with state "0" memberships; a missing value or
		// "1" gives "1" for both.
		cond1.put("empComp", compId);
		cond1.put("empId", "orgnEmpId");
		cond1.put("empState", empState);

		// The employee join also requires the same company and empId = orgnEmpId.
		tables.put("FF_EMPLOYEE", cond1);

		Map<String, String> cond2 = new HashMap<>();
		cond2.put("deptComp", compId);
		cond2.put("deptId", "orgnDept");
		// The department join uses the membership's department, not the employee's main department
		// as in getEmpCond.
		tables.put(FlowUtil.deptTable(), cond2);

		// 员工姓名的模糊查询
		FlowUtil.likeCond(where, "empName");
		// 查询员工状态，其实查询组织状态
		where.put("orgnState", empState);

		// 筛选子部门
		if(where.containsKey("include"))
		{
			// 主表中的orgnDept
			String key = utils.pHolder("orgnDept", "like");
			where.put(key, where.get("orgnDept") + "%");
			where.remove("orgnDept");
		}
		// 筛选岗位
		if(where.containsKey("orgnJob"))
		{
			// 主表中的orgnJobs
			String key = utils.jsonExt("orgnJobs", where.get("orgnJob"));
			where.put(key, "1");
			where.remove("orgnJob");
		}
		// where now also carries orgnState and any LIKE or JSON key that replaced include/orgnDept
		// and orgnJob.
		return tables;
	}

	
	/**
	 * 根据empAgent、empSecty读取员工姓名放到empAgentName、empSectyName中
	 * @param empList List of employee
	 */
	List<Map<String, String>> setAgentName(List<Map<String, String>> empList)
	{
		if(!empList.isEmpty())
		{
			// keys[i] and vals[i] are index-aligned: empAgent fills empAgentName and empSecty
			// fills empSectyName.
			String[] keys = {"empAgent", "empSecty"};
			Set<String> set = new HashSet<>();
			for(Map<String, String> emp : empList)
				for(String key : keys)
				{
					// 添加代理人与安全员
					if(!utils.isEmpty(emp.get(key))) set.add(emp.get(key));
				}
			
			log.debug("setAgentName...{}", set);
			// The name lookup runs only when at least one non-empty id was collected, so
			// getEmpsName never gets an empty set from here.
			if(!set.isEmpty())
			{
				// Every id is resolved within the company of the first row.
				String compId = empList.get(0).get("empComp");
				Map<String, String> names = getEmpsName(compId, set);
				log.debug("getEmpsName...{}", names);
				String[] vals = {"empAgentName", "empSectyName"};
				for(Map<String, String> emp : empList)
					for(int i=0; i<2; i++)
					{
						// 设置代理人与安全员姓名
						String uid = emp.get(keys[i]);
						// Ids with no matching name, including null ids, give "" instead of null.
						String name = names.containsKey(uid) ? names.get(uid) : "";
						emp.put(vals[i], name);
					}
			}
		}
		return empList;
	}
	
	/**
	 * Set orgn jobs names for employee list
	 * @param empList List of employee
	 */
	List<Map<String, String>> setJobsName(List<Map<String, String>> empList)
	{
		if(empList.isEmpty()) return empList;

		// The job names are loaded once, for the first row's company, and used for every row.
		Object empComp = empList.get(0).get("empComp");
		Map<String, String> jobNames = getJobsName(empComp);
		for(Map<String, String> emp : empList)
		{
			String jobs = emp.get("orgnJobs");
			// Rows without orgnJobs, such as employees with no membership, get an empty name list.
			if(jobs == null) emp.put("orgnJobNames", "");
			else // 匹配岗位名
			{
				Map<String, String> map = utils.json2Map(jobs);
				// Each job id keeps its key and takes the job's name as value. For example,
				// {"j1":"1"} with j1 named "Driver" becomes orgnJobs {"j1":"Driver"} and
				// orgnJobNames "Driver".
				for(String key : map.keySet()) map.put(key, jobNames.get(key));
				emp.put("orgnJobs", utils.obj2Str(map));
				jobs = String.join(",", map.values());
				emp.put("orgnJobNames", jobs);
			}
		}
		return empList;
	}
	
	/**
	 * 获取组织岗位名称，key:岗位ID, value:岗位名称
	 * @param jobComp Job company ID
	 * @return job names
	 */
	private Map<String, String> getJobsName(Object jobComp)
	{
		Map<String, Object> cond = new HashMap<>();
		cond.put("jobComp", jobComp);
		
		String[] args = {null, "FF_JOB", "getJobList", "0"};
		List<Map<String, String>> list = aolai.findAll(cond, null, args);
		// Returns a map of jobNo to jobName covering every job of the company.
		return utils.list2Map(list, "jobNo", "jobName");
	}

	/**
	 * 获取人员姓名，key:empUid, value:empName
	 * @param empComp User company ID
	 * @param set Employee UIDs
	 * @return employee names
	 */
	private Map<String, String> getEmpsName(Object empComp, Set<String> set)
	{
		Map<String, Object> cond = new HashMap<>();
		cond.put("empComp", empComp);
		// An empty or null set adds no IN filter, so the lookup covers every employee of the
		// company.
		if(set != null && !set.isEmpty()) 
			cond.put(utils.pHolder("empUid", "in"), set);

		String[] args = {null, "FF_EMPLOYEE", "getEmpName", "0"};
		List<Map<String, String>> list = aolai.findAll(cond, null, args);
		return utils.list2Map(list, "empUid", "empName");
	}

	/**
	 * 根据员工ID查询员工信息
	 */
	public Map<String, Object> getEmpInfo(HttpServletRequest req)
	{
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "empComp");
		
		List<Map<String, String>> empList = getEmployee(where);
		// If nothing matches, a FailedException with no message key is thrown; otherwise only the
		// first row is returned.
		if(empList.isEmpty()) throw new FailedException();
		return utils.success(empList.get(0));
	}
	/**
	 * 根据员工ID查询员工信息
	 * @param where 查询条件
	 * @return Employee information
	 */
	List<Map<String, String>> getEmployee(Map<String, Object> where)
	{
		Map<String, Map<String, String>> tables = getEmpCond(where);
		// Returns all matches unsorted and without name enrichment.
		return aolai.findAll(null, tables, GET_EMPS, where, null);
	}

	/**
	 * Add employee
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 添加结果
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String, String> addEmployee(HttpServletRequest req)
	{
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("empComp", user.get("userComp"));
		data.put("empOpUid", user.get("userId"));

		if(!data.containsKey("empRank")) // 添加默认职级
			data.put("empRank", getDefaultRank(data.get("empComp")));
		if(!data.containsKey("empUid")) // 用手机号做统一帐号 
			data.put("empUid", data.get("empMobi"));

		String mobi = (String) data.get("empMobi");
		// An invalid mobile number returns a "mobileRules" result instead of throwing, so nothing
		// is written.
		if(!utils.isMobile(mobi)) return utils.result("mobileRules");
		// MySQL默认忽略大小写
		sameEmpIf(data, "empUid");
		sameEmpIf(data, "empIdcard");
		sameEmpIf(data, "empMobi");
		// The work id is checked only when non-empty; the other three fields are checked whenever
		// present.
		if(!utils.isEmpty(data.get("empWorkId"))) sameEmpIf(data, "empWorkId");
		// 用手机号生成员工ID
		data.put("empId", Digest.enBase62(Long.valueOf(mobi)));
		
		// Because of @Transactional with rollbackFor Throwable, the membership insert is rolled
		// back if the employee insert fails.
		return addEmployee(data);
	}

	/**
	 * 判断是否存在相同的员工信息
	 * @param data 新的员工信息
	 * @param field 判重字段
	 */
	private void sameEmpIf(Map<String, Object> data, String field)
	{
		if(data.containsKey(field))
		{
			String[] keys = {"empId", field, "empComp"};
			// sameIf uses empId, the field and the company to build the condition.
			Map<String, Object> cond = utils.sameIf(data, keys);
			if(aolai.exists(null, "FF_EMPLOYEE", cond))
			{
				log.debug("sameEmpIf...{}", cond);
				// 多字段判重(如统一帐号与工号)时，会丢失字段信息
				field = String.join("_", "dataDuplicate", field);
				throw new FailedException(field);
			}
		}
	}
	
	/**
	 * 添加新员工不判断部门主意
	 * @param data 包含条件数据
	 * @return 添加结果
	 */
	private Map<String, String> addEmployee(Map<String, Object> data)
	{
		// 先添加组织部门
		Map<String, Object> orgn = new HashMap<>();
		orgn.put("orgnComp", data.get("empComp"));
		orgn.put("orgnDept", data.get("empDept"));
		orgn.put("orgnOpUid", data.get("empOpUid"));
		// The new employee's first membership is active and points at their main department, so
		// getEmpCond's orgnDept = empDept join finds it.
		orgn.put("orgnState", "1"); // 主部门
		
		String jobs = null;
		if(data.containsKey("empJobs")) jobs = utils.obj2Str(data.get("empJobs"));
		orgn.put("orgnJobs", jobs == null ? "{}" : jobs);
		orgn.put("orgnEmpId", data.get("empId"));
		try {
			// empName empUid empIdcard empMobi empId 作为唯一索引
			if(!utils.isSuccess(aolai.addRecord(null, "FF_ORGN", orgn, true))
			|| !utils.isSuccess(aolai.addRecord(null, "FF_EMPLOYEE", data)))
				throw new FailedException();
			return utils.success();
		} catch (FailedException e) {
			// A FailedException keeps its message key; any other exception is logged and reported
			// as "doFailed".
			throw new FailedException(e.getMessage());
		}
		catch (Exception e) {
			log.error("addEmployee...{}", e.getMessage());
			throw new FailedException("doFailed");
		}
	}
	
	/**
	 * Set employee information
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 修改结果
	 */
	public Map<String, String> setEmployee(HttpServletRequest req)
	{
		Map<String, Object> data = utils.jsonParams(req);
		// 员工状态在删除用户时才修改
		if(data.containsKey("empState")) data.remove("empState");
		Map<String, String> user = utils.userSelf(req);
		data.put("empComp", user.get("userComp"));
		data.put("empOpUid", user.get("userId"));

		// empId为唯一主键，不需要额外判重
		sameEmpIf(data, "empUid");
		if(!utils.isEmpty(data.get("empIdcard"))) sameEmpIf(data, "empIdcard");
		if(!utils.isEmpty(data.get("empMobi"))) sameEmpIf(data, "empMobi");
		if(!utils.isEmpty(data.get("empWorkId"))) sameEmpIf(data, "empWorkId");
		
		// 修改岗位
		if(data.containsKey("empJobs") && data.containsKey("empDept"))
		{
			Map<String, Object> where = new HashMap<>();
			where.put("orgnComp", data.get("empComp"));
			where.put("orgnEmpId", data.get("empId"));
			// 默认用户只有一个组织，以后考虑到一个用户多个组织时可能会使用：
			// 1) 岗位相同则不动 2) 岗位不同，则去掉相关岗位数据 3) 多余岗位去掉，只剩下相同组织的岗位数据
			where.put("orgnDept", data.get("empDept"));

			Map<String, Object> fields = new HashMap<>();
			fields.put("orgnJobs", utils.obj2Str(data.get("empJobs")));
			aolai.update("FF_ORGN", fields, where);
		}

		// No transaction wraps the two updates, so the FF_ORGN change stays even if this one
		// fails.
		return aolai.update("FF_EMPLOYEE", data, utils.sameId(data, "emp"));
	}
	
	/**
	 * 删除员工信息
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 删除结果
	 */
	public Map<String, String> delEmployee(HttpServletRequest req)
	{
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("empComp", user.get("userComp"));
		data.put("empOpUid", user.get("userId"));

		// 实际为删除状态
		if(!data.containsKey("empState"))
		{
			data.put("empState", "0");
			data.put("empDelete", utils.today("yyyy-MM-dd HH:mm:ss"));
		}
		
		// 删除用户的所有组织
		Map<String, Object> cond = new HashMap<>();
		cond.put("orgnComp", data.get("empComp"));
		cond.put("orgnEmpId", data.get("empId"));
		// All memberships of the employee are deactivated before the employee row is updated.
		delOrgn(cond);
		
		return aolai.update("FF_EMPLOYEE", data, utils.sameId(data, "emp"));
	}

	/****************************************
	 * Job table
	 ****************************************/
	/**
	 * 获取岗位列表
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 获取的岗位列表
	 */
	public Map<String, Object> getJobList(HttpServletRequest req)
	{
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "jobComp");
		
		FlowUtil.likeCond(where, "jobName");
		String[] args = {null, "FF_JOB", "getJobList", "0"};
		List<Map<String, String>> list = aolai.findAll(where, null, args);
		
		// jobComp was set by setUserComp, so the counts cover the same company as the list.
		return utils.success(jobGroupCount(list, where.get("jobComp")));
	}

	/**
	 * 统计每种岗位下的员工数
	 * @param list 岗位列表
	 * @return 岗位列表
	 */
	private List<Map<String, String>> jobGroupCount(
		List<Map<String, String>> list, Object orgnComp)
	{
		if(!list.isEmpty())
		{
			// cond is reused across jobs; orgnJob is overwritten on each pass, so every job costs
			// one query.
			Map<String, Object> cond = new HashMap<>();
			cond.put("orgnComp", orgnComp);
			
			for(Map<String, String> job : list)
			{
				// 添加属性jobCount，每种岗位查询一次
				cond.put("orgnJob", job.get("jobNo"));
				int cnt = flowDao.groupEmpByJob(cond);
				// A count of zero or less is shown as "0".
				job.put("jobCount", cnt > 0 ? String.valueOf(cnt) : "0");
			}
			
			log.debug("jobGroupCount...{}", list);
		}
		return list;
	}

	/**
	 * 添加岗位信息，内部使用随机编号
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 添加结果
	 */
	public Map<String, String> addJob(HttpServletRequest req)
	{
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("jobComp", user.get("userComp"));
		
		String[] keys = {"jobNo", "jobComp", "jobName"};
		// The duplicate check runs before any jobNo is assigned; the final jobNo is a fresh random
		// value set in addJob.
		if(aolai.exists("FF_JOB", utils.sameIf(data, keys)))
			throw new FailedException("duplicateName");

		data.put("jobOpUid", user.get("userId"));
		return addJob(data);
	}
	
	/**
	 * 增加Job，在UUID重复的时候，度2次尝试
	 * @param data 岗位信息
	 * @return 增加结果
	 */
	private Map<String, String> addJob(Map<String, Object> data)
	{
		int times = 2;
		// The loop body runs twice at most. A FailedException ends it at once; other insert errors
		// are logged and retried with a new uuid8, and after two failures "doFailed" is thrown.
		for(; times-- > 0; )
		{
			data.put("jobNo", Digest.uuid8());
			try {
				return aolai.addRecord("FF_JOB", data);
			} catch (FailedException e) {
				throw new FailedException(e.getMessage());
			}
			catch (Exception e) {
				// DuplicateKeyException BadSqlGrammarException
				log.error("addJob...{}", e.getMessage());
			}
		}
		throw new FailedException("doFailed");
	}
	
	/**
	 * Set Job
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 修改状态
	 */
	public Map<String, String> setJob(HttpServletRequest req)
	{
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("jobComp", user.get("userComp"));
		
		if(data.containsKey("jobName"))
		{
			String[] keys = {"jobNo", "jobComp", "jobName"};
			if(aolai.exists("FF_JOB", utils.sameIf(data, keys)))
				throw new FailedException("duplicateName");
		}

		data.put("jobOpUid", user.get("userId"));
		// sameNo builds the update condition from data's jobNo, not from an id column.
		return aolai.update("FF_JOB", data, utils.sameNo(data, "job"));
	}
	
	/**
	 * 删除岗位信息
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 删除结果
	 */
	public Map<String, String> delJob(HttpServletRequest req) 
	{
		Map<String, Object> where = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		where.put("jobComp", user.get("userComp"));
		
		// 岗位已经分配给相关用户
        Map<String, Object> cond0 = new HashMap<>();
        cond0.put("orgnComp", where.get("jobComp"));
        // A job still listed in any membership's orgnJobs JSON blocks the delete.
        cond0.put(utils.jsonExt("orgnJobs", where.get("jobNo")), "1");
		// 业务规则或节点规则中包含有岗位
		Map<String, Object> cond1 = new HashMap<>();
        cond1.put("bizComp", where.get("jobComp"));
        // A job referenced by a business rule's bizJobs JSON blocks the delete as well.
        cond1.put(utils.jsonExt("bizJobs", where.get("jobNo")), "1");
        // 判断是否有节点
		Map<String, Object> cond2 = new HashMap<>();
        cond2.put("nodeComp", where.get("jobComp"));
        // nodeRules is stored as compact JSON, as in "nodeJob":"jobNo".
        String val = "%\"nodeJob\":\"" + where.get("jobNo") + "\"%";
        cond2.put(utils.pHolder("nodeRules", "like"), val);
        
        // 判断是否还包含的有用户
        if(aolai.exists("FF_ORGN", cond0) 
        ||aolai.exists("FF_BIZ", cond1)
        ||aolai.exists("FF_NODE", cond2))
        	throw new FailedException("cantRemove");

		// The job row is removed only when no membership, business rule or node rule refers to it.
		return aolai.delete("FF_JOB", where);
	}
	
	/****************************************
	 * Rank mark table
	 ****************************************/
	/**
	 * Get a default rank of specified company
	 * @return empty string or Default rank of employee
	 */
	private String getDefaultRank(Object compId)
	{
		Map<String, Object> where = new HashMap<>();
		where.put("rankComp", compId);
		where.put("rankMark", "1");
		Map<String, String> result = aolai.findOne("FF_RANK", where);
		// A findOne result carrying a status key yields "" instead of a rankId.
		return result.containsKey("status") ? "" : result.get("rankId");
	}

	/**
	 * Get rank list
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 满足条件的列表
	 */
	public Map<String, Object> getRankList(HttpServletRequest req)
	{
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "rankComp");
		
		FlowUtil.likeCond(where, "rankName");
		return utils.success(rankGroupCount(where));
	}

	/**
	 * 统计每种职级下的员工数
	 * @param where 查询条件
	 * @return 职级列表
	 */
	private List<Map<String, String>> rankGroupCount(Map<String, Object> where)
	{
		String[] args = {null, "FF_RANK", "getRankList", "0"};
		List<Map<String, String>> items = aolai.findAll(where, null, args);

		if(!items.isEmpty())
		{
			// 按职级统计人员
			Map<String, Object> cond = new HashMap<>();
			cond.put("empComp", where.get("rankComp"));
			cond.put("empState", "1");
			String[] keys = {"empRank"};
			List<Map<String, String>> list = aolai.groupCount(null, "FF_EMPLOYEE", keys, cond);
			
			Map<String, String> counts = utils.list2Map(list, "empRank", "CNT");
			for(Map<String, String> item : items)
			{
				// 添加属性rankCount
				String cnt = counts.get(item.get("rankId"));
				// Ranks without active employees get "" here, where departments get "0".
				item.put("rankCount", cnt == null ? "" : cnt);
			}
		}
		
		return items;
	}
	
	/**
	 * 添加职级信息，使用2位流水号
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 添加结果
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String, String> addRank(HttpServletRequest req)
	{
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("rankComp", user.get("userComp"));
		
		String[] keys = {"rankId", "rankComp", "rankName"};
		if(aolai.exists("FF_RANK", utils.sameIf(data, keys)))
			throw new FailedException("duplicateName");

		data.put("rankOpUid", user.get("userId"));

		// The old default is cleared before the insert; the transaction restores it if the insert
		// fails, so the new rank becomes the only default.
		clearDefaultRank(data);
		return addRank(data);
	}

	/**
	 * 将所有职级的默认标志都清为0
	 * @param data 公司ID与默认职级标志
	 */
	private void clearDefaultRank(Map<String, Object> data)
	{
		// Only a request with rankMark "1" resets the company's other default ranks to "0".
		if("1".equals(data.get("rankMark")))
		{
			Map<String, Object> cond = new HashMap<>();
			cond.put("rankComp", data.get("rankComp"));
			cond.put("rankMark", data.get("rankMark"));
			
			Map<String, Object> fields = new HashMap<>();
			fields.put("rankMark", "0");
			aolai.update("FF_RANK", fields, cond);
		}
	}
	
	/**
	 * 增加Rank，在主键重复的时候，度2次尝试
	 * @param data 职级信息
	 * @return 增加结果
	 */
	private Map<String, String> addRank(Map<String, Object> data)
	{
		Map<String, Object> cond = new HashMap<>();
		cond.put("rankComp", data.get("rankComp"));
		
		int times = 2;
		for(; times-- > 0; )
		{
			// 获取某个公司的职级序号
			int id = aolai.getMaxCode(null, "FF_RANK", "rankId", cond);
			// Zero-padded to two digits: 3 becomes "03", while 123 stays "123".
			data.put("rankId", String.format("%02d", id));
			try {
				return aolai.addRecord("FF_RANK", data);
			} catch (FailedException e) {
				throw new FailedException(e.getMessage());
			}
			catch (Exception e) {
				log.error("addRank...{}", e.getMessage());
			}
		}
		throw new FailedException("doFailed");
	}

	/**
	 * Set rank
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 修改状态
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String, String> setRank(HttpServletRequest req)
	{
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("rankComp", user.get("userComp"));
		
		if(data.containsKey("rankName"))
		{
			String[] keys = {"rankId", "rankComp", "rankName"};
			if(aolai.exists("FF_RANK", utils.sameIf(data, keys)))
				throw new FailedException("duplicateName");
		}

		data.put("rankOpUid", user.get("userId"));
		
		// The clearing also hits this rank if it was already the default; the update right after
		// sets its mark back to "1".
		clearDefaultRank(data);
		return aolai.update("FF_RANK", data, utils.sameId(data, "rank"));
	}

	/**
	 * Delete a rank record
	 * 不需要登录用户的头寸条件
	 * @param req 包含条件
	 * @return 删除结果
	 */
	public Map<String, String> delRank(HttpServletRequest req)
	{
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "rankComp");
		
		Map<String, Object> cond = new HashMap<>();
		cond.put("empComp", where.get("rankComp"));
		// Any employee holding the rank blocks the delete, whatever their empState.
		cond.put("empRank", where.get("rankId"));
        
		// 级别是否还有人用到
		if(aolai.exists("FF_EMPLOYEE", cond))
			throw new FailedException("cantRemove");

		return aolai.delete("FF_RANK", where);
	}
}
