package cn.ps1.aolai.web;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FailedException;

/**
 * Stand-in for the framework's answer to a FailedException: {"status":"40400","message":code},
 * or the invalidParams answer when the exception has no code.
 */
@RestControllerAdvice
public class FailedHandler {

	@Autowired
	private UtilsService utils;

	@ExceptionHandler(FailedException.class)
	public Map<String, String> failed(FailedException e) {
		return e.getMessage() == null ? utils.invalidParams() : utils.failed(e.getMessage());
	}
}
