package com.adventnet.servicedesk.tools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** The request as the MSP application sees it: LoginCookiesValveBase wraps each MSP request in one. */
public class MSPHttpRequestWrapper extends HttpServletRequestWrapper {
	public MSPHttpRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
