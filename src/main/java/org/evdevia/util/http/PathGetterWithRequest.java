package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Like PathGetter, but the current request is passed in for request-dependent choices.
 */
public interface PathGetterWithRequest {
	/**
	 * Get the appropriate resource path for a given filename (or locale).
	 * 
	 * @param path
	 * @param req
	 * @return The modified or not modified path
	 */
	public String getPath(String path, HttpServletRequest req);

}
