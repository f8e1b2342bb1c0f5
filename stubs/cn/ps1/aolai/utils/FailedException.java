package cn.ps1.aolai.utils;

/**
 * Stand-in for the framework's failure signal: a runtime exception carrying a message code,
 * answered as {"status":"40400","message":code} by FailedHandler (no code: invalidParams).
 */
public class FailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FailedException() {
		super();
	}

	public FailedException(String code) {
		super(code);
	}
}
