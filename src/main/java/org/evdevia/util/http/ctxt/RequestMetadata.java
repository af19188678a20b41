/*
 * Captures the method, URL and client IP of a request once, at construction. For requests that are
 * not HTTP, the method and URL are null and the IP is the plain remote address.
 */
package org.evdevia.util.http.ctxt;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import org.evdevia.util.http.RequestHelper;

public class RequestMetadata
{
	private final String method;
	private final String url;
	private final String remoteClientIp;
	
	public RequestMetadata(ServletRequest request) {
		method = getRequestHttpMethod(request);
		url = getHttpUrl(request);
		remoteClientIp = getRemoteAddrTryingReverseProxy(request);
	}
	
	/**
	 * For HTTP requests, the IP comes from RequestHelper; for other requests, from getRemoteAddr.
	 */
	public static String getRemoteAddrTryingReverseProxy(ServletRequest req) {
		if (req instanceof HttpServletRequest) {
			HttpServletRequest httpReq = (HttpServletRequest) req;
			return RequestHelper.getRealRemoteIP(httpReq);
		}
		return req.getRemoteAddr();
	}
	
	public static String getRequestHttpMethod(ServletRequest req) {
		if (req instanceof HttpServletRequest) {
			HttpServletRequest httpReq = (HttpServletRequest) req;
			return httpReq.getMethod();
		}
		return null;
	}

	public static String getHttpUrl(ServletRequest req) {
		if (req instanceof HttpServletRequest) {
			HttpServletRequest httpReq = (HttpServletRequest) req;
			return RequestHelper.getRequestUrl(httpReq);
		}
		return null;
	}
	
	
	public String getMethod()
	{
		return method;
	}

	public String getUrl()
	{
		return url;
	}

	public String getRemoteClientIp()
	{
		return remoteClientIp;
	}
}
