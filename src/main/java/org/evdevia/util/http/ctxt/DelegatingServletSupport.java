package org.evdevia.util.http.ctxt;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

/**
 * Base of servlets that wrap another servlet: the life cycle is handed on to the delegate, service
 * is left to the subclass.
 */
public abstract class DelegatingServletSupport implements Servlet {
	/**
	 * Every life cycle call goes to this servlet, so it holds the config that getServletConfig
	 * returns.
	 */
	protected final Servlet delegate;

	public DelegatingServletSupport(Servlet delegate) {
		this.delegate = delegate;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		delegate.init(config);
	}

	@Override
	public ServletConfig getServletConfig() {
		// Null until init has passed the config to the delegate.
		return delegate.getServletConfig();
	}

	@Override
	public String getServletInfo() {
		return delegate.getServletInfo();
	}

	@Override
	public void destroy() {
		delegate.destroy();
	}
}
