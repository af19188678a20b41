package org.evdevia.util.http;

import jakarta.servlet.GenericServlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementing a reverse proxy to serve up resources from the given
 * {@link #targetUrl} using a {@link HttpURLConnection}.
 */
public class ReverseProxyServlet extends GenericServlet {
	private static final long serialVersionUID = -1573471300953173204L;
	private static final Logger log = LoggerFactory.getLogger(ReverseProxyServlet.class);
	private URL targetUrl;
	private int readTimeout;
	private int connectTimeout;
	private boolean rewriteLocations;
	private URLStreamHandlerFactory streamHandlerFactory;

	private long lastSerial;
	/**
	 * Maps serial numbers to connections still in flight, so destroy() can disconnect them;
	 * service() removes its own entry when it finishes.
	 */
	private final Map<Long, HttpURLConnection> openConnections = new HashMap<Long, HttpURLConnection>();

	/**
	 * For registering open connections.
	 * 
	 * @param conn
	 *            the connection to register.
	 * @return the serial number under which the connection was registered.
	 */
	protected synchronized Long pushConnection(HttpURLConnection conn) {
		// Serials start at 1 and are unique per servlet instance; the counter is only touched
		// under the instance lock.
		final Long ret = ++lastSerial;
		openConnections.put(ret, conn);
		return ret;
	}

	/**
	 * For unregistering closed connections.
	 * 
	 * @param id
	 *            the serial number of the connection.
	 * @return the registered connection or <code>null</code>, if none is
	 *         registered under <code>id</code>.
	 */
	protected synchronized HttpURLConnection pullConnection(Long id) {
		return openConnections.remove(id);
	}

	/**
	 * Constructor. Instances of this servlet class need the target URL either
	 * set via {@link #setTargetUrl(URL)} or via the init-parameter
	 * <code>targetUrl</code> in the servlet configuration.
	 */
	public ReverseProxyServlet() {
		super();
		// Defaults are 60 seconds for reads and 5 seconds for connecting, given in milliseconds.
		this.readTimeout = 60 * 1000;
		this.connectTimeout = 5 * 1000;
		this.rewriteLocations = true;
	}

	/**
	 * Configures the servlet from its
	 * {@link #getServletConfig() servlet config}. Supported init-parameters are
	 * the following:
	 * <dl>
	 * <dt>targetUrl</dt>
	 * <dd>The {@link #setTargetUrl(URL) target URL} must either be configured
	 * here or be injected directly.</dd>
	 * <dt>connectTimeout</dt>
	 * <dd>A {@link #setConnectTimeout(int) connect timeout}.</dd>
	 * <dt>readTimeout</dt>
	 * <dd>A {@link #setReadTimeout(int) read timeout}.</dd>
	 * <dt>rewriteLocations</dt>
	 * <dd>Boolean parameter indicating whether
	 * {@link #setRewriteLocations(boolean) rewriting Location headers} should
	 * take place.</dd>
	 * </dl>
	 */
	@Override
	public void init() throws ServletException {
		final ServletConfig cfg = getServletConfig();
		String param = cfg.getInitParameter("targetUrl");
		if (param != null) {
			try {
				setTargetUrl(new URL(param));
			} catch (MalformedURLException e) {
				throw new ServletException("Malformed targetUrl [" + param + "] in serlvet config", e);
			}
		}
		param = cfg.getInitParameter("connectTimeout");
		if (param != null) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException, which fails
			// init().
			setConnectTimeout(Integer.parseInt(param));
		}
		param = cfg.getInitParameter("readTimeout");
		if (param != null) {
			setReadTimeout(Integer.parseInt(param));
		}
		param = cfg.getInitParameter("rewriteLocations");
		if (param != null) {
			// Any value other than "true" (ignoring case) turns rewriting off.
			setRewriteLocations(Boolean.parseBoolean(param));
		}
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		final HttpServletRequest request;
		final HttpServletResponse response;
		try {
			request = (HttpServletRequest) req;
			response = (HttpServletResponse) res;
		} catch (ClassCastException e) {
			throw new ServletException("non-HTTP request or response");
		}
		final String pathInfo = request.getPathInfo();
		String q = request.getQueryString();
		String p = targetUrl.getPath();
		// The last segment of the target path is kept in the relative URL, because resolving
		// against targetUrl replaces that segment. For target /app/index and path info /x the
		// relative part is "index/x", which resolves to /app/index/x.
		final int slash = p.lastIndexOf('/');
		final String extraCtxt;
		// No slash or a slash at the end means there is no last segment to keep, so only the path
		// info is used, without its leading slash.
		if (slash >= 0 && slash < p.length() - 1) {
			if (pathInfo != null && !pathInfo.isEmpty()) {
				extraCtxt = p.substring(slash + 1) + pathInfo;
			} else {
				extraCtxt = p.substring(slash + 1);
			}
		} else {
			if (pathInfo != null && !pathInfo.isEmpty()) {
				// Path info from the container starts with '/'; dropping it keeps the relative URL
				// from resolving against the host root.
				extraCtxt = pathInfo.substring(1);
			} else {
				extraCtxt = "";
			}
		}
		// Form encoding turns spaces into '+' and slashes into %2F. Both are undone here, so
		// spaces reach the path as %20 and the segments stay separate. For "a b/c" the result is
		// "a%20b/c".
		final String encodedExtraCtxt = UrlHelper.encodeUtf8(extraCtxt).replace("+", "%20").replace("%2F", "/");
		final URL proxyUrl;
		if (streamHandlerFactory == null) {
			// The query string is passed on unchanged, because it is already encoded.
			if (q == null) {
				proxyUrl = new URL(targetUrl, encodedExtraCtxt);
			} else {
				proxyUrl = new URL(targetUrl, encodedExtraCtxt + "?" + q);
			}
		} else {
			// The factory's handler is used for the target's protocol, so protocols the JVM does
			// not support can be proxied.
			final URLStreamHandler handler = streamHandlerFactory.createURLStreamHandler(targetUrl.getProtocol());
			if (q == null) {
				proxyUrl = new URL(targetUrl, encodedExtraCtxt, handler);
			} else {
				proxyUrl = new URL(targetUrl, encodedExtraCtxt + "?" + q, handler);
			}
		}
		final String meth = request.getMethod();
		HttpURLConnection conn = (HttpURLConnection) proxyUrl.openConnection();
		// The connection is registered before any I/O, so destroy() can reach it while it blocks.
		final Long connSerial = pushConnection(conn);
		if (log.isDebugEnabled()) {
			log.debug("Setting up proxy connection [{}] to [{}], method [{}].", connSerial, proxyUrl, meth);
		}
		try {
			final Enumeration<String> headers = request.getHeaderNames();
			while (headers.hasMoreElements()) {
				final String header = headers.nextElement();
				// Host is left out so the connection sends the upstream host rather than the
				// client's.
				if ("Host".equals(header)) {
					continue;
				}
				final Enumeration<String> values = request.getHeaders(header);
				while (values.hasMoreElements()) {
					final String value = values.nextElement();
					conn.addRequestProperty(header, value);
					if (log.isDebugEnabled()) {
						log.debug("Setting header [{}={}] on proxy connection [{}] to [{}].", header, value, connSerial,
								proxyUrl);
					}
				}
			}
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod(meth);
			// Redirects are handed back to the client, and their Location may be rewritten below,
			// rather than being followed here.
			conn.setInstanceFollowRedirects(false);
			final byte[] buf = new byte[4096];
			int n;
			// Only POST bodies are forwarded; with other methods any request body is not sent
			// upstream.
			if ("POST".equals(meth)) {
				conn.setDoOutput(true);
				final ServletInputStream sis = request.getInputStream();
				final OutputStream os = conn.getOutputStream();
				long npost = 0;
				try {
					// The copy stops on the first read that returns 0 or less.
					while ((n = sis.read(buf)) > 0) {
						os.write(buf, 0, n);
						npost += n;
					}
					os.flush();
				} finally {
					os.close();
				}
				if (log.isDebugEnabled()) {
					log.debug("Posted [{}] bytes to proxy connection [{}] to [{}].", npost, connSerial, proxyUrl);
				}
			}
			// This sends the request and blocks until the status line arrives, within readTimeout.
			int status = conn.getResponseCode();
			if (log.isDebugEnabled()) {
				log.debug("Got status [{}] from proxy connection [{}] to [{}].", status, connSerial, proxyUrl);
			}
			response.setStatus(status);
			final Map<String, List<String>> respHeaders = conn.getHeaderFields();
			for (Map.Entry<String, List<String>> e : respHeaders.entrySet()) {
				// HttpURLConnection reports the status line under a null key.
				if (e.getKey() == null) {
					continue;
				}
				// The container chooses its own transfer encoding for the response it writes.
				if ("Transfer-Encoding".equals(e.getKey())) {
					// never propagate Transfer-Encoding header to the caller
					continue;
				}
				if (status == HttpServletResponse.SC_UNAUTHORIZED && "Content-Encoding".equals(e.getKey())) {
					// On unauthorized an own error page is sent instead of the
					// upstream body, so the upstream Content-Encoding does not apply.
					continue;
				}
				boolean first = true;
				for (String value : e.getValue()) {
					// Only Location values on the target's protocol, host and port whose path
					// starts with the target path are rewritten; any other value is passed on
					// unchanged.
					if (rewriteLocations && "Location".equals(e.getKey())) {
						// rewrite the location to be served from the local domain,
						// instead of being redirected to the remote domain.
						try {
							URL redirectUrl = new URL(value);
							// getPort() is -1 when no port is given, so an explicit default port
							// does not match an omitted one.
							if (targetUrl.getProtocol().equals(redirectUrl.getProtocol()) && targetUrl.getHost().equals(redirectUrl.getHost())
									&& targetUrl.getPort() == redirectUrl.getPort()) {
								// we redirect from/to the same protocol, host and port
								final String redirectUrlPath = redirectUrl.getPath();
								if (redirectUrlPath != null && redirectUrlPath.startsWith(targetUrl.getPath())) {
									log.debug("Rewriting header [{}={}] to proxy connection [{}] to [{}].", e.getKey(), value,
											connSerial, proxyUrl);
									// Ok, we do really redirect locally, so rewrite the location as local url:
									String base = request.getRequestURI();
									if (pathInfo != null) {
										// Removing the path info leaves the servlet's public base
										// URI.
										base = base.substring(0, base.length() - pathInfo.length());
									}
									String q2 = redirectUrl.getQuery();
									// The part of the path after the target path is appended under
									// the public base with one slash. For base /proxy, target path
									// /app and redirect /app/x, this gives /proxy/x.
									final String path = base + "/" + redirectUrlPath.substring(targetUrl.getPath().length()).replaceFirst("^/", "");
									if (q2 == null) {
										value = path;
									} else {
										value = path + "?" + q2;
									}
								}
							}
						} catch (MalformedURLException ex) {
							log.warn("Invalid redirect URL [" + value + "] sent by upstream server", ex);
						}
					}
					if (log.isDebugEnabled()) {
						log.debug("Propagating header [{}={}] to proxy connection [{}] to [{}].", e.getKey(), value,
								connSerial, proxyUrl);
					}
					// The first value replaces one the container set itself, such as Date; every
					// further value of a header sent several times is added.
					if (first) {
						response.setHeader(e.getKey(), value);
					} else {
						response.addHeader(e.getKey(), value);
					}
					first = false;
				}
			}
			if (status == HttpServletResponse.SC_UNAUTHORIZED) {
				// The upstream body is not copied, so the client gets the container's error page
				// instead.
				response.sendError(status, "The server at [" + proxyUrl + "] requires authorization for your request.");
				if (log.isDebugEnabled()) {
					log.debug("Sent [{}] error response for proxy connection [{}] to [{}].", status, connSerial, proxyUrl);
				}
			} else {
				final ServletOutputStream sos = response.getOutputStream();
				// Upstream error statuses of 400 and above make getInputStream throw IOException,
				// so their bodies come from the error stream, which is null when there is none.
				final InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
				long nwritten = 0;
				if (is != null) {
					try {
						while ((n = is.read(buf)) > 0) {
							sos.write(buf, 0, n);
							nwritten += n;
						}
						sos.flush();
					} finally {
						is.close();
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("Wrote [{}] bytes from proxy connection [{}] to [{}].", nwritten, connSerial, proxyUrl);
				}
			}
		} finally {
			// A null result means destroy() already removed and disconnected this connection.
			conn = pullConnection(connSerial);
			if (conn == null) {
				log.warn("Proxy connection [{}] to [{}] has been interrupted by destroy().", connSerial, proxyUrl);
			} else {
				log.debug("Disconnecting proxy connection [{}] to [{}].", connSerial, proxyUrl);
				conn.disconnect();
			}
		}
	}

	@Override
	public String getServletInfo() {
		return ReverseProxyServlet.class.getName() + "[" + targetUrl + "]";
	}

	@Override
	public synchronized void destroy() {
		int nremain = openConnections.size();
		if (nremain == 0) {
			log.debug("destroy() called on [{}], no open connections remain.", targetUrl);
		} else {
			log.warn("destroy() called on [{}], disconnecting [{}] remaining connections.", targetUrl, nremain);
			for (Map.Entry<Long, HttpURLConnection> ce : openConnections.entrySet()) {
				final HttpURLConnection conn = ce.getValue();
				log.debug("Disconnecting proxy connection [{}] to [{}]...", ce.getKey(), conn.getURL());
				try {
					conn.disconnect();
					log.debug("Successfully disconnected proxy connection [{}] to [{}].", ce.getKey(), conn.getURL());
				} catch (Throwable e) {
					log.error("Error disconnecting proxy connection [" + ce.getKey() + "] to [" + conn.getURL() + "]", e);
				}
			}
			// The map is cleared so that running requests find their entry gone and skip
			// disconnecting a second time.
			openConnections.clear();
			log.warn("destroy() called on [{}], disconnected [{}] remaining connections.", targetUrl, nremain);
		}
	}

	/**
	 * @return the target URL to be used by this proxy servlet.
	 */
	public URL getTargetUrl() {
		return targetUrl;
	}

	/**
	 * @param targetUrl
	 *            the target URL to be used by this proxy servlet.
	 */
	public void setTargetUrl(URL targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * @return the read-timeout in milliseconds to be passed as argument for
	 *         {@link HttpURLConnection#setReadTimeout(int)}.
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * @param readTimeout
	 *            the read-timeout in milliseconds to be passed as argument for
	 *            {@link HttpURLConnection#setReadTimeout(int)}.
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * @return the connect-timeout in milliseconds to be passed as argument for
	 *         {@link HttpURLConnection#setConnectTimeout(int)}.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * @param connectTimeout
	 *            the connect-timeout in milliseconds to be passed as argument
	 *            for {@link HttpURLConnection#setConnectTimeout(int)}.
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * @return the optional stream handler factory for providing additional
	 *         stream protocol implementation classes.
	 */
	public URLStreamHandlerFactory getStreamHandlerFactory() {
		return streamHandlerFactory;
	}

	/**
	 * @param streamHandlerFactory
	 *            the optional stream handler factory for providing additional
	 *            stream protocol implementation classes. Must be set in case
	 *            the target url uses a protocol not supported by the Java VM.
	 */
	public void setStreamHandlerFactory(URLStreamHandlerFactory streamHandlerFactory) {
		this.streamHandlerFactory = streamHandlerFactory;
	}

	public boolean isRewriteLocations() {
		return rewriteLocations;
	}

	/**
	 * Tells the reverse proxy servlet to rewrite Location headers in redirects,
	 * which come into play, when you run the proxy at
	 * http://public.example/subpath and the server at the address
	 * http://internal.example redirects to something like
	 * http://internal.example/anotherpath after an GET http://public.example/subpath
	 * was issued. Switching on locaction rewriting results in a HTTP redirect
	 * referencing http://public.example/subpath/anotherpath instead.
	 * 
	 * @param rewriteLocations
	 *            <code>true</code>, if redirect headers should be rewritten to
	 *            reference the public proxy URL instead of the private URL
	 *            redirected to from the remote server. The default is
	 *            <code>true</code>.
	 */
	public void setRewriteLocations(boolean rewriteLocations) {
		this.rewriteLocations = rewriteLocations;
	}
}
