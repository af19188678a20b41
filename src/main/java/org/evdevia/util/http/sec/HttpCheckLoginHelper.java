/*
 * Static helpers for servlets that need a logged-on user. They look up the principal through an
 * HttpLoginService, optionally only after a page token has been accepted by a PageTokenService. On
 * failure they send 401 with the login URL in a response header. They also give locale and time
 * zone fallbacks and a 403 permission check. A null or false result means an error response has
 * already been sent, so the caller should stop.
 */
package org.evdevia.util.http.sec;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper with static methods to perform login.  
 */
public abstract class HttpCheckLoginHelper {
	public static final String LOGIN_URL_HEADER = "X-HTTP-util-login-url";
	
	public static final String PAGE_TOKEN_HEADER = "X-HTTP-util-page-token";
	public static final String PAGE_TOKEN_VARIABLE = "pageToken";
	
	/**
	 * Returns the principal, or sends 401 and returns null.
	 */
	public static final Principal checkLogin(HttpLoginService service, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Principal user = service.checkLogin(req);
		if (user != null)
			return user;
		sendLoginRequired(resp, service.getLoginUrl());
		return null;				
	}
	
	public static final String getPageToken(HttpServletRequest req) {
		String pageToken = req.getHeader(PAGE_TOKEN_HEADER);
		// The form body is read only for url-encoded POSTs, whatever the parameters of their
		// content type, such as a charset; the header takes precedence.
		if (pageToken == null && "POST".equals(req.getMethod()) && String.valueOf(req.getContentType()).split(";")[0].trim().equalsIgnoreCase("application/x-www-form-urlencoded")) {
			pageToken = req.getParameter(PAGE_TOKEN_VARIABLE);			
		}
		return pageToken;
	}
	
	public static final Principal checkLogin(HttpLoginService service, PageTokenService pageTokenService, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String pageToken = getPageToken(req);
		return checkLogin(service, pageTokenService, pageToken, req, resp);
	}
	
	/**
	 * The login service is asked only when a token is present and accepted, so a missing or
	 * rejected token gets the same 401 as no login.
	 */
	public static final Principal checkLogin(HttpLoginService service, PageTokenService pageTokenService, String pageToken, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Principal user = null;
		if (pageToken != null) {
			if (pageTokenService.checkPageToken(req, pageToken))
				user = service.checkLogin(req);
		}
		if (user != null)
			return user;
		sendLoginRequired(resp, service.getLoginUrl());
		return null;				
	}
	
	/**
	 * Any failure of the service is swallowed, and the request's own locale is used instead.
	 */
	public static final Locale getLoginLocale(HttpLoginService service, HttpServletRequest req) {
		Locale loc = null;
		try {
			if (service != null)
				loc = service.getLocale(req);
		} catch (Throwable e) {
			// ignore
		}
		if (loc == null)
			loc = req.getLocale();
		return loc;
	}

	/**
	 * If the service is missing, fails or returns null, the JVM default time zone is used.
	 */
	public static final TimeZone getLoginTimeZone(HttpLoginService service, HttpServletRequest req) {
		TimeZone tz = null;
		try {
			if (service != null)
				tz = service.getTimeZone(req);
		} catch (Throwable e) {
			// ignore
		}
		if (tz == null)
			tz = TimeZone.getDefault();
		return tz;
	}
	
	public static final void sendLoginRequired(HttpServletResponse resp, String loginUrl) throws IOException {
		// The header must be set before sendError, because sendError commits the response and
		// later header changes are lost.
		resp.setHeader(LOGIN_URL_HEADER, loginUrl);
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No user logged on.");
	}
	
	public static final boolean checkPermission(HttpLoginService service, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String query = req.getQueryString();
		// For example, URI "/app/x" with query "a=1" is checked as "/app/x?a=1".
		String ctxt;
		if (query == null)
			ctxt = req.getRequestURI();
		else
			ctxt = req.getRequestURI() + "?" + query; 
		if (service.checkPermission(req, ctxt)) {
			return true;
		} else {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied.");
			return false;
		}
	}
}
