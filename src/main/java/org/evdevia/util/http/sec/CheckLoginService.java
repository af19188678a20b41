package org.evdevia.util.http.sec;

/**
 * Request-free variant of the login service.
 */
public interface CheckLoginService {
	/**
	 * @throws LoginRequiredException if user is not logged on 
	 */
	String checkLogin() throws LoginRequiredException;
	
	String getLoginUrl();
	
	String getLocale();
	
	String getTimeZone();
	
	/**
	 * Returns whether the current user may access the given context.
	 */
	boolean checkPermission(String context);
	
	void logout();
}
