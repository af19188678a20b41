/*
 * Authentication backend used by HttpCheckLoginHelper. A null from checkLogin is treated there as
 * no user being logged on.
 */
package org.evdevia.util.http.sec;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public interface HttpLoginService {
	String getLoginUrl();
	
	Principal checkLogin(HttpServletRequest req);
	
	List<? extends Principal> checkLoginGroups(HttpServletRequest req);
	
	Locale getLocale(HttpServletRequest req);
	
	TimeZone getTimeZone(HttpServletRequest req);
	
	boolean checkPermission(HttpServletRequest req, String context);
	
	void logout(HttpServletRequest req);
}
