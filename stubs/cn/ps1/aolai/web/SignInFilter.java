package cn.ps1.aolai.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Sign-in stand-in: no real sign-in service is here. The caller's userId and userComp request
 * headers become request attributes of those names, where the services read the signed-in user.
 */
@Component
public class SignInFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res,
			FilterChain chain) throws ServletException, IOException {
		req.setAttribute("userId", req.getHeader("userId"));
		req.setAttribute("userComp", req.getHeader("userComp"));
		chain.doFilter(req, res);
	}
}
