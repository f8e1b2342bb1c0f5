package cn.ps1.aolai.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the framework's settings: reads application.properties from the class path.
 */
public class ConfUtil {

	/** The words and operators a branch event may use. */
	public static final String[] SQL_EXPR = { "and", "or", "not", "=", "<>", "!=", "<", "<=",
			">", ">=", "like", "in", "is", "null", "between", "+", "-", "*", "/" };

	private static final Properties PROPS = new Properties();

	static {
		try (InputStream in = ConfUtil.class.getResourceAsStream("/application.properties")) {
			PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private ConfUtil() {
	}

	public static String getValid(String name) {
		return PROPS.getProperty(name, "");
	}

	public static int limitRows() {
		return Integer.parseInt(PROPS.getProperty("limitRows", "20"));
	}
}
