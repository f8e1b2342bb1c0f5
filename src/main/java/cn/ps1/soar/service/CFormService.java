/*
 * Manages custom forms for the caller's company, stored as ordered rows in FF_FORM that share one
 * form number, and form parts that are handed to ZeroService as enum records. A save parses the
 * "list" of rows from the JSON body and stamps each row with the form number, the company and a
 * zero-based index. It checks the keys required by the "customForm" setting, then inserts all rows
 * in one batch. A replace first asks FF_TASK whether any task still refers to the form, which
 * decides whether the old rows are kept or deleted.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.utils.FlowUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CFormService {

	private static Logger log = LoggerFactory.getLogger(CFormService.class);

	@Autowired
	private AolaiService aolai;

	@Autowired
	private UtilsService utils;

	@Autowired
	private ZeroService zeroSvc;

	/**
	 * 保存自定义表单
	 * 
	 * @param req
	 * @return
	 */
	public Map<String, String> saveCustomForm(HttpServletRequest req) {
		// getFormData throws FailedException on an empty list, so no form number is generated for
		// an empty form.
		List<Map<String, Object>> rows = getFormData(req);
		Map<String, String> user = utils.userSelf(req);
		String compId = user.get("userComp");
		// Every call makes a new form number, so this path always adds a new form and never
		// overwrites an existing one.
		String formNo = Digest.uuid8();
		return saveCustomForm(compId, formNo, rows);
	}

	private List<Map<String, Object>> getFormData(HttpServletRequest req) {
		Map<String, Object> data = utils.jsonParams(req);
		List<Map<String, Object>> rows = utils.obj2List(data.get("list"));
		if (rows.isEmpty()) {
			throw new FailedException();
		}
		return rows;
	}

	private Map<String, String> saveCustomForm(String compId, String formNo, List<Map<String, Object>> rows) {
		// The required keys come from config, split on commas or semicolons. formNo is set before
		// the check, so it may be one of them. formComp and formIdx are added after it. Three rows
		// get formIdx 0, 1 and 2, and getCustomFormList relies on index 0 to pick one row per
		// form.
		String[] keys = ConfUtil.getValid("customForm").split(",|;");
		int rowIdx = 0;
		for (Map<String, Object> row : rows) {
			row.put("formNo", formNo);
			if (!utils.availParams(row, keys)) {
				throw new FailedException();
			}
			row.put("formComp", compId);
			row.put("formIdx", rowIdx++);
		}

		Map<String, String> result = aolai.batchAdd(null, "FF_FORM", rows, null, false);
		// On success the batch result is replaced by a success that carries the form number, so
		// the caller learns which number was used.
		if (utils.isSuccess(result)) {
			return utils.success(formNo);
		}
		else {
			return result;
		}
	}

	private boolean isFormUsed(Object formNo, String compId) {
		Map<String, Object> taskWhere = new HashMap<String, Object>();
		// The key is built by utils.jsonExt from taskMode and modeFormNo, so it matches tasks of
		// this company whose mode refers to the form number.
		taskWhere.put(utils.jsonExt("taskMode", "modeFormNo"), formNo);
		taskWhere.put("taskComp", compId);
		return aolai.exists("FF_TASK", taskWhere);
	}

	private String updateForm(List<Map<String, Object>> rows, String compId) {
		// The form number is read from the first row only. saveCustomForm later writes the
		// returned number into every row anyway.
		String formNo = (String) rows.get(0).get("formNo");

		Map<String, String> result;
		// When tasks use the form, its old rows stay in place and the FF_MODE entries are moved to
		// a fresh number, under which the caller then inserts the new rows. Otherwise the old rows
		// are deleted and re-added under the same number.
		if (isFormUsed(formNo, compId)) {
			Map<String, Object> cond = new HashMap<String, Object>();
			cond.put("modeFormNo", formNo);
			cond.put("modeComp", compId);

			formNo = Digest.uuid8();
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("modeFormNo", formNo);

			result = aolai.update("FF_MODE", data, cond);
		}
		else {
			Map<String, Object> cond = new HashMap<String, Object>();
			cond.put("formNo", formNo);
			cond.put("formComp", compId);
			result = aolai.delete("FF_FORM", cond);
		}

		// Throwing here makes the transaction on setCustomForm roll back.
		if (utils.isFailed(result)) {
			throw new FailedException();
		}

		return formNo;
	}

	/**
	 * 设定自定义表单
	 * 
	 * @param req
	 * @return
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String, String> setCustomForm(HttpServletRequest req) {
		// updateForm and the insert run in one transaction, so a failed insert also undoes the
		// delete or the FF_MODE update.
		List<Map<String, Object>> rows = getFormData(req);
		Map<String, String> user = utils.userSelf(req);
		String compId = user.get("userComp");
		String formNo = updateForm(rows, compId);
		return saveCustomForm(compId, formNo, rows);
	}

	/**
	 * 删除自定义表单
	 * 
	 * @param req
	 * @return
	 */
	public Map<String, String> delCustomForm(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		String compId = user.get("userComp");
		String formNo = (String) params.get("formNo");

		Map<String, Object> where = new HashMap<String, Object>();
		where.put("taskComp", compId);
		where.put(utils.jsonExt("taskMode", "modeFormNo"), formNo);
		// A form that any of the company's tasks still uses is refused with a "cantRemove" failure
		// result, not an exception.
		if (aolai.exists(null, "FF_TASK", where)) {
			return utils.failed("cantRemove");
		}

		where = utils.sameNo(params, "form");
		where.put("formComp", compId);
		return aolai.delete(null, "FF_FORM", where);
	}

	public Map<String, Object> getCustomForm(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		utils.setUserComp(req, params, "formComp");
		log.debug("-> getCustomForm...{}", params);
		Map<String, String> order = new HashMap<String, String>();
		// Rows come back in their saved order.
		order.put("formIdx", "ASC");
		String[] args = { null, "FF_FORM", "getCustomForm", "0" };
		return utils.success(aolai.findAll(params, order, args));
	}

	public Map<String, Object> getCustomFormList() {
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("formState", "1");
		where.put("formIdx", 0);
		// The formIdx of 0 keeps only the first row of each active form, and the DESC order on
		// formCreate lists the newest first.
		Map<String, String> order = new HashMap<String, String>();
		order.put("formCreate", "DESC");
		String[] args = { null, "FF_FORM", "getCustomFormList", "0" };
		return utils.success(aolai.findAll(where, order, args));
	}

	public Map<String, String> saveFormPart(HttpServletRequest req) {
		Map<String, Object> data = utils.jsonParams(req);
		data = FlowUtil.putParams(data, "addFormPart", "addEnumInfo");
		utils.setUserComp(req, data, "enumComp");
		return zeroSvc.addEnumInfo(data);
	}

	public Object getFormPart(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		where = FlowUtil.putParams(where, "getFormPart", "getEnumType");
		utils.setUserComp(req, where, "enumComp");
		Map<String, String> result = zeroSvc.getEnumInfo(where);

		// A result that already holds a "status" key is returned as is, without the key mapping or
		// the success wrapper.
		if (result.containsKey("status")) {
			return result;
		}

		// The same putParams call with the two names swapped maps the enum result back to
		// form-part terms.
		result = FlowUtil.putParams(result, "addEnumInfo", "addFormPart");
		return utils.success(result);
	}

	public Map<String, String> delFormPart(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		where = FlowUtil.putParams(where, "delFormPart", "delEnumInfo");
		utils.setUserComp(req, where, "enumComp");
		return zeroSvc.delEnumInfo(where);
	}

}
