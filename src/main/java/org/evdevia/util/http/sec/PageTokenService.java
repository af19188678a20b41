/*
 * Supplies a request's page token and checks a submitted token against it.
 */
package org.evdevia.util.http.sec;

import jakarta.servlet.http.HttpServletRequest;

public interface PageTokenService {
	String getPageToken(HttpServletRequest request);
	
	boolean checkPageToken(HttpServletRequest request, String pageToken);
}
