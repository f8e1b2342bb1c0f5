/*
 * Lists and updates flow templates in FF_TMPL for the caller's company. The public list method
 * forces the company and hands off to a package-private query that other services can call with
 * their own conditions. The update matches the template by its id fields and records the caller as
 * the operator.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TmplService {
    @Autowired
    private AolaiService aolai;
    @Autowired
    private UtilsService utils;

    public Object getTmplList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "tmplComp");
        return utils.success(getTmplList(where));
    }

    List<Map<String, String>> getTmplList(Map<String, Object> where) {
        final String[] args = { null, "FF_TMPL", "", "0"};
        return aolai.findAll(where, null, args);
    }

    public Map<String, String> setTmpl(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("tmplComp", user.get("userComp"));
        // The condition is built after tmplComp is set, so an update can only reach the caller's
        // own company. It is also built before tmplOpUid is added, so the operator is written but
        // never matched.
        Map<String, Object> cond = utils.sameNo(data, "tmpl");
        data.put("tmplOpUid", user.get("userId"));
        return aolai.update(null, "FF_TMPL", data, cond);
    }
}
