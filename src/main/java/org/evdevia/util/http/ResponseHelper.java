/*
 * Sets common response headers: ones that disable caching, and a Basic authentication challenge
 * with status 401 and a short HTML body.
 */
package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public abstract class ResponseHelper {
	public static String HIDE_STACK_TRACES_PROPERTY = "org.evdevia.util.http.hideStackTraces"; //$NON-NLS-1$
	/**
	 * Read once at class initialization, defaulting to true. Any value other than "true" (ignoring
	 * case) gives false.
	 */
	private static final boolean hideStackTraces = Boolean.parseBoolean(System.getProperty(HIDE_STACK_TRACES_PROPERTY,
			"true")); //$NON-NLS-1$

	public static boolean isHideStackTraces() {
		return hideStackTraces;
	}

	public static final void setNoCacheHeaders(HttpServletResponse resp) {
		resp.setHeader("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
		resp.setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
		resp.setHeader("Expires", "0"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static final void sendBasicAuthenticationRequired(HttpServletResponse resp, String realm) throws IOException {
		// The realm goes inside a quoted header value, and only letters, digits, underscore, space
		// and hyphen pass. An empty realm is accepted.
		if (!realm.matches("^[a-zA-Z0-9_ -]*$")) { //$NON-NLS-1$
			throw new SecurityException("Realm contains other characters than [a-zA-Z0-9_ -].");
		}
		String s = "Basic realm=\"" + realm + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		resp.setHeader("WWW-Authenticate", s); //$NON-NLS-1$
		setNoCacheHeaders(resp);
		resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// Headers and status are set before the body, because writing may commit the response.
		resp.getOutputStream().println("<html><body>Authorization Required</body></html>");
		resp.getOutputStream().flush();
	}
}
