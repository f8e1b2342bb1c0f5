/*
 * Keeps Spring's context statically for bean lookup by name.
 */
package cn.ps1.aolai.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the framework's static access to the Spring context.
 */
@Component
public class SpringContext implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		context = ctx;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}
}
