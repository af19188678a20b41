/*
 * Wraps a delegate servlet so that every log line written while a request is handled carries
 * request context in the SLF4J MDC. Before delegating, it stores the URL, method and client IP,
 * the values of configured headers, and hashes of configured cookies. After the delegate returns
 * normally, it adds the response status and logs one summary line. The MDC is cleared in a finally
 * block, whether or not the delegate throws. Header and cookie names come from the setters; a null
 * set turns that part off.
 */
package org.evdevia.util.http.ctxt;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.evdevia.util.http.RequestHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class MdcSupportServlet extends DelegatingServletSupport {
	private static final Logger log = LoggerFactory.getLogger(MdcSupportServlet.class);
	
	private Set<String> mdcHeaders;
	private Set<String> mdcCookies;
	
	public MdcSupportServlet(Servlet delegate) {
		super(delegate);
	}
	
	@Override
	public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		try {
			if (log.isDebugEnabled())
				log.debug("Performing {} with MDC support...", RequestHelper.describeRequest(req));
			RequestMetadata metadata = new RequestMetadata(req);			
			// Filled before delegation so that the delegate's own log lines include the context.
			addRequestDataToMdc(req, metadata, mdcHeaders, mdcCookies);
			delegate.service(req, resp);
			if (log.isDebugEnabled())
				log.debug("{} finished successfully with MDC support.", RequestHelper.describeRequest(req));
			
			// Reached only when the delegate returned without throwing, so failed requests get no
			// status entry or summary line.
			addStatusToMdc(resp);

			if (resp instanceof HttpServletResponse) {
				HttpServletResponse httpResp = (HttpServletResponse) resp;
				log.info("HTTP [{}] request to [{}] finished with response code [{}]", metadata.getMethod(), metadata.getUrl(), httpResp.getStatus());
			} else {
				log.info("Request from [{}] finished.", metadata.getRemoteClientIp());
			}
		} finally {
			// The MDC is bound to the thread, and containers reuse threads. Clearing it keeps one
			// request's entries out of the next request's logs, and it also removes entries the
			// delegate added.
			MDC.clear();
		}
	}
	
	public static void addStatusToMdc(ServletResponse resp) {
		if (resp instanceof HttpServletResponse) {
			HttpServletResponse httpResp = (HttpServletResponse) resp;
			MDC.put("httpStatus", Integer.toString(httpResp.getStatus()));
		}
	}
	
	public static void addRequestDataToMdc(ServletRequest req, RequestMetadata metadata, Set<String> mdcHeaders, Set<String> mdcCookies) {		
		MDC.put("httpUrl", metadata.getUrl());
		MDC.put("httpMethod", metadata.getMethod());
		MDC.put("httpClientIP", metadata.getRemoteClientIp());
		
		addHeadersToMdc(req, mdcHeaders);
		addCookiesToMdc(req, mdcCookies);
	}

	public static void addCookiesToMdc(ServletRequest req, Set<String> mdcCookies) {
		if (mdcCookies == null)
			return;
		if (!(req instanceof HttpServletRequest))
			return;
		HttpServletRequest hreq = (HttpServletRequest) req;
		Cookie[] reqCookies = hreq.getCookies();
		if (reqCookies == null)
			return;
		// Each cookie name found adds the key "httpCookie.<name>.hash". A repeated cookie name
		// overwrites the earlier entry.
		for (Cookie cookie : reqCookies) {
			if (mdcCookies.contains(cookie.getName())) {
				try {
					// log only a truncated hash of the cookie value, never the value itself
					MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
					byte[] digest = sha256.digest(cookie.getValue().getBytes("UTF-8"));
					// SHA-256 gives 32 bytes; the first 16 are kept, which Base64 encodes as 24
					// characters.
					String logValue = Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 16));
					MDC.put("httpCookie." + cookie.getName() + ".hash", logValue);
				} catch (NoSuchAlgorithmException e) {
					log.warn("Error hashing value of cookie [" + cookie.getName() + "] cookie value", e);
				} catch (UnsupportedEncodingException e) {
					log.warn("Error decoding value of cookie [" + cookie.getName() + "] cookie value", e);
				}
			}
		}
	}

	public static void addHeadersToMdc(ServletRequest req, Set<String> mdcHeaders) {
		if (mdcHeaders == null)
			return;
		if (!(req instanceof HttpServletRequest))
			return;
		HttpServletRequest httpReq = (HttpServletRequest) req;
		// The header name itself becomes the MDC key, and absent headers are skipped.
		for (String header : mdcHeaders) {
			String v = httpReq.getHeader(header);
			if (v != null)
				MDC.put(header, v);
		}
	}

	@Deprecated
	public String[] getMdcHeaders() {
		if (mdcHeaders == null)
			return null;
		// Returns a new array, so the caller cannot change the configured set through it.
		return mdcHeaders.toArray(new String[0]);
	}

	public Set<String> getMdcHeadersSet() {
		if (mdcHeaders == null)
			return null;
		return new HashSet<>(mdcHeaders);
	}        

	public void setMdcHeaders(Set<String> mdcHeaders) {
		// Copies the set so that later changes by the caller have no effect. A null argument
		// throws NullPointerException.
		this.mdcHeaders = new HashSet<>(mdcHeaders);
	}

	public Set<String> getMdcCookies() {
		return mdcCookies;
	}

	/**
	 * Stores the caller's set as given, and getMdcCookies returns that same reference.
	 */
	public void setMdcCookies(Set<String> mdcCookies) {
		this.mdcCookies = mdcCookies;
	}	
}
