package org.evdevia.util.http;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

/**
 * Base of resource serving servlets: sends the configured additional headers with every resource.
 */
public abstract class AbstractResourceServlet extends HttpServlet {
	private static final long serialVersionUID = -3342857914312284129L;

	/**
	 * Null means no additional headers. The setter keeps the map as given, so later changes to it
	 * show in later responses.
	 */
	private Map<String, String> additionalHeaders;

	/**
	 * Sets the configured additional headers on the response of a served resource.
	 */
	protected void propagateAdditionalHeaders(HttpServletResponse resp, String resolvedPath, String mimeType) {
		if (additionalHeaders != null) {
			for (Map.Entry<String, String> e : additionalHeaders.entrySet()) {
				// setHeader replaces any value of the same name set earlier on the response.
				resp.setHeader(e.getKey(), e.getValue());
			}
		}
	}

	public Map<String, String> getAdditionalHeaders() {
		return additionalHeaders;
	}

	public void setAdditionalHeaders(Map<String, String> additionalHeaders) {
		this.additionalHeaders = additionalHeaders;
	}
}
