/*
 * Maps each POST path segment to a service method found by reflection at start-up, then calls that
 * method on its Spring bean. mapRoutes fills two maps keyed by method name, one holding the bean
 * and one the Method, and route reads both, so no route exists until the post-construct step has
 * run. A name that was never mapped answers 404, and an exception thrown inside the service method
 * is rethrown unwrapped.
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.BizService;
import cn.ps1.soar.service.CFormService;
import cn.ps1.soar.service.EventEmitter;
import cn.ps1.soar.service.FlowService;
import cn.ps1.soar.service.OrgnService;
import cn.ps1.soar.service.TaskService;
import cn.ps1.soar.service.TmplService;
import cn.ps1.soar.service.ZeroService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Every public service method that takes the HttpServletRequest, and
 * CFormService.getCustomFormList(), answers POST /methodName with a JSON body.
 */
@RestController
public class RouteController {

    /**
     * Scan order matters: when two services declare qualifying public methods of the same name,
     * the one scanned later overwrites the earlier route.
     */
    private static final Class<?>[] SERVICES = { BizService.class, CFormService.class,
            EventEmitter.class, FlowService.class, OrgnService.class, TaskService.class,
            TmplService.class, ZeroService.class };

    @Autowired
    private ApplicationContext context;

    private final Map<String, Object> beans = new HashMap<>();
    private final Map<String, Method> methods = new HashMap<>();

    @PostConstruct
    void mapRoutes() {
        for (Class<?> type : SERVICES) {
            // Methods are listed from the target class behind any AOP proxy, so the service's own
            // declarations are seen; the bean object itself is what gets stored and invoked.
            Object bean = context.getBean(type);
            for (Method m : AopUtils.getTargetClass(bean).getDeclaredMethods()) {
                Class<?>[] params = m.getParameterTypes();
                // Only two shapes qualify: a single HttpServletRequest parameter, or the
                // parameterless getCustomFormList; any other signature is skipped.
                boolean byReq = params.length == 1 && params[0] == HttpServletRequest.class;
                boolean formList = params.length == 0 && "getCustomFormList".equals(m.getName());
                if (Modifier.isPublic(m.getModifiers()) && (byReq || formList)) {
                    beans.put(m.getName(), bean);
                    methods.put(m.getName(), m);
                }
            }
        }
    }

    @PostMapping("/{name}")
    public Object route(@PathVariable String name, HttpServletRequest req) throws Throwable {
        Method m = methods.get(name);
        if (m == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
        try {
            // The parameter count recorded at start-up picks the call form: zero means
            // getCustomFormList, one means the request-taking form.
            return m.getParameterCount() == 0 ? m.invoke(beans.get(name)) : m.invoke(beans.get(name), req);
        } catch (InvocationTargetException e) {
            // Unwrapping passes the service's own exception to Spring's handlers instead of the
            // reflective wrapper.
            throw e.getCause();
        }
    }
}
