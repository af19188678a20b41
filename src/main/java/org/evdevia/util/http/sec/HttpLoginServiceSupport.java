/*
 * Forwards each call to an optional delegate. With no delegate set, it acts as if nobody is logged
 * on: the principal, groups and login URL are null, permission is denied, and logout does nothing.
 * Locale falls back to the request's locale and time zone to the JVM default.
 */
package org.evdevia.util.http.sec;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HttpLoginServiceSupport implements HttpLoginService {
	private HttpLoginService delegate;

	@Override
	public String getLoginUrl() {
		if (delegate == null)
			return null;
		return delegate.getLoginUrl();
	}

	@Override
	public Principal checkLogin(HttpServletRequest request) {
		if (delegate == null)
			return null;
		return delegate.checkLogin(request);
	}

	@Override
	public List<? extends Principal> checkLoginGroups(HttpServletRequest request) {
		if (delegate == null)
			return null;
		return delegate.checkLoginGroups(request);
	}

	@Override
	public Locale getLocale(HttpServletRequest request) {
		if (delegate == null)
			return request.getLocale();
		return delegate.getLocale(request);
	}

	@Override
	public TimeZone getTimeZone(HttpServletRequest request) {
		if (delegate == null)
			return TimeZone.getDefault();
		return delegate.getTimeZone(request);
	}

	@Override
	public boolean checkPermission(HttpServletRequest request, String context) {
		if (delegate == null)
			return false;
		return delegate.checkPermission(request, context);
	}

	@Override
	public void logout(HttpServletRequest request) {
		if (delegate == null)
			return;
		delegate.logout(request);		
	}

	public HttpLoginService getDelegate() {
		return delegate;
	}

	public void setDelegate(HttpLoginService delegate) {
		this.delegate = delegate;
	}	
}
