/*
 * Serves GET requests by passing the request path through localized redirects, plain redirects,
 * aliases and extension plugins. It then loads the resource from a delegate resolver, a module or
 * the servlet context under a base path. A per-path cache of SHA-1 ETag, length and modification
 * date lets GET answer 304 when If-None-Match matches, send Content-Length and decide on
 * compression. An entry is dropped when the resource's date changes or after a successful PUT.
 * POST goes only to extension plugins. PUT is accepted only after a CORS preflight OPTIONS from
 * the same IP, origin and resolved path within 10 seconds, recorded in a shared tag map.
 */
package org.evdevia.util.http;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.evdevia.util.http.ctxt.DefaultHttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serve resources from the servlet context or a module via this servlet.
 * <p>
 * <ul>
 * <li>parameter <code>bufferSize</code>: internal buffering bytes</li>
 * <li>parameter <code>resourcePath</code>: base path to serve the resources
 * from. Reuest path info is appended</li>
 * <li>parameter <code>minCompressionSize</code>: minimum number of bytes, that
 * results in GZIP compression, if appropriate</li>
 * <li>parameter <code>maxAgeSeconds</code>: defaults to <code>3600</code>
 * seconds. Set of <code>0</code> will send no-cache headers.
 * </ul>
 * </p>
 * <p>
 * Content will be compressed based on <code>Accept-Encodings</code> header
 * settings.
 * </p>
 * <p>
 * This servlet will send "Expires" and "Cache-Control:max-age" headers. It will
 * set header tags and respond with "304 Not modified" where appropriate.
 * </p>
 * <p>
 * Mime-type will be fetched from plugged DefaultHttpContext.
 * </p>
 */
public class ResourceServlet extends AbstractResourceServlet implements HttpResourceResolver {
	private static final Logger log = LoggerFactory.getLogger(ResourceServlet.class);

	private static final long serialVersionUID = 2854439871115810811L;

	/**
	 * Formats every date header; Locale.US keeps day and month names in English whatever the
	 * default locale is, and the Z pattern letter renders the UTC zone as +0000.
	 */
	private static final DateTimeFormatter RFC822_DF = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	private static final ZoneId UTC_ZONE = ZoneId.of("UTC");

	/**
	 * ETag header values are wrapped in this quote, and isETagFound strips it from client tags
	 * before comparing, so the cached eTag itself never carries quotes.
	 */
	private static final String ETAG_DELIM = "\"";

	/**
	 * Built by inspectRedirectForLocalization; target already ends in "?locale=" or "&locale=", so
	 * the chosen locale is appended to it directly.
	 */
	private static final class LocalizedTarget {
		public final String target;
		public final String[] providedLocales;

		public LocalizedTarget(final String target, final String[] providedLocales) {
			this.target = target;
			this.providedLocales = providedLocales;
		}

		@Override
		public String toString() {
			return "target=" + target + ",locales=" + Arrays.toString(providedLocales);
		}
	}

	/**
	 * Cached per resolved path in resourceInfos; eTag is the unquoted base64 SHA-1, contentLength
	 * is the count returned by makeDigest, and lastModified may be null.
	 */
	private static final class ResourceInfo {
		public final String eTag;
		public final long contentLength;
		public final Date lastModified;

		public ResourceInfo(final String eTag, final long contentLength, final Date lastModified) {
			this.eTag = eTag;
			this.contentLength = contentLength;
			this.lastModified = lastModified;
		}

		@Override
		public String toString() {
			return "eTag=" + eTag + ",contentLength=" + contentLength + ",lastModified=" + lastModified;
		}

	}

	private int bufferSize = 4096;

	/**
	 * Prefix joined to the resolved path with plain concatenation, so any separator must be part
	 * of one of them; while null, GET answers 404 once redirects and plugins have had their
	 * chance.
	 */
	private String resourcePath;

	/**
	 * Compared with a strict greater-than against the cached content length.
	 */
	private int minCompressionSize = 4096;

	private Set<String> excludeMimeTypes;

	/**
	 * Keyed by the exact path; keys carrying "?locales=" also produce entries in
	 * localizedRedirects.
	 */
	private Map<String, String> redirects;

	private Map<String, String> aliases;

	private String catchAllAlias;

	private Map<String, LocalizedTarget> localizedRedirects;

	/**
	 * Keyed by file extension without the dot, as extracted by maybeCallPlugin.
	 */
	private Map<String, Servlet> getPlugins;

	private Map<String, Servlet> postPlugins;

	/**
	 * Setting this enables PUT handling and allocates putCORStags; see setPutOriginRegex.
	 */
	private Pattern putOriginRegex;
	private String writeReplaceRegex;
	private String writeReplacement;
	/**
	 * Maps a CORS tag to the millisecond time of its preflight; every access synchronizes on the
	 * map itself.
	 */
	private Map<String, Long> putCORStags;

	/**
	 * Keyed by resolved path, not by the full resource path that includes resourcePath.
	 */
	private ConcurrentMap<String, ResourceInfo> resourceInfos;
	/**
	 * Creation time of the servlet, used as Last-Modified for resources that report no date.
	 */
	private final String lastModified;

	/**
	 * Read and written only through the synchronized accessors; 0 sends no-cache headers, and a
	 * negative value sends no caching headers at all.
	 */
	private int maxAgeSeconds;
	/**
	 * Paths matching this get no Expires, Cache-Control or no-cache headers; the default matches
	 * names such as "app.cache.js".
	 */
	private Pattern cacheRegex;
	private Pattern nocacheRegex;

	private Module resourceModule;
	private HttpResourceResolver delegateResolver;
	private boolean noETags;
	/**
	 * When true, a null from delegateResolver falls through to the module or servlet context
	 * instead of being returned.
	 */
	private boolean fallbackToModule;

	/**
	 * When true and path info is null, the servlet path serves as the request path.
	 */
	private boolean rootContext;

	public ResourceServlet() {
		super();
		maxAgeSeconds = 3600;
		cacheRegex = Pattern.compile(".*\\.cache\\.\\w+");
		nocacheRegex = Pattern.compile(".*\\.nocache\\.\\w+");
		resourceInfos = new ConcurrentHashMap<>();
		lastModified = RFC822_DF.format(ZonedDateTime.now(UTC_ZONE));
		if (log.isDebugEnabled())
			log.debug("Servlet created, lastModified=[" + lastModified + "].");
	}

	/**
	 * Reads the parameters documented on the class from the servlet config.
	 */
	@Override
	public void init() throws ServletException {
		// Parameters that are absent keep the field defaults; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException and fails init.
		String param = getInitParameter("bufferSize");
		if (param != null) setBufferSize(Integer.parseInt(param));
		param = getInitParameter("resourcePath");
		if (param != null) setResourcePath(param);
		param = getInitParameter("minCompressionSize");
		if (param != null) setMinCompressionSize(Integer.parseInt(param));
		param = getInitParameter("maxAgeSeconds");
		if (param != null) setMaxAgeSeconds(Integer.parseInt(param));
	}

	/**
	 * Hashes the resource with SHA-1 and base64-encodes the digest; the empty line separator means
	 * no line breaks, and 20 digest bytes give 28 characters. putIfAbsent keeps an entry another
	 * thread stored first, while this call still returns its own fresh info.
	 */
	private ResourceInfo enterETag(final String pathInfo, final HttpResource resource) throws IOException, ServletException {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			final long l = resource.makeDigest(md);
			final Base64 b64 = new Base64(80, new byte[0]);
			final String eTag = b64.encodeToString(md.digest());
			final ResourceInfo ri = new ResourceInfo(eTag, l, resource.getLastModified());
			resourceInfos.putIfAbsent(pathInfo, ri);
			return ri;
		} catch (final NoSuchAlgorithmException e) {
			throw new ServletException("SHA-1 digest not found", e);
		}
	}

	/**
	 * Tries the delegate first; its answer, null included, is final unless fallbackToModule is
	 * set. Otherwise it opens a stream from the module or servlet context and returns null when
	 * nothing is there.
	 */
	public HttpResource resolveResource(final String finalPath, final int bufSize) throws IOException {
		if (delegateResolver != null) {
			final HttpResource ret = delegateResolver.resolveResource(finalPath, bufSize);
			if (ret != null || !fallbackToModule) return ret;
		}

		final InputStream is = getResourceAsStream(finalPath);
		if (is == null) return null;
		return new InputStreamHttpResource(is, bufSize);
	}

	protected InputStream getResourceAsStream(final String resPath) throws IOException {
		if (resourceModule == null)
			return getServletContext().getResourceAsStream(resPath);
		else
			return resourceModule.getResourceAsStream(resPath);
	}

	/**
	 * Forces every path to recompute its ETag and length on its next GET.
	 */
	protected void clearResourceInfos() {
		resourceInfos.clear();
	}

	protected void removeResourceInfo(final String resolvedPath) {
		resourceInfos.remove(resolvedPath);
	}

	/**
	 * Exact-match lookup with one step only: an alias is not itself looked up again.
	 */
	protected String resolvePath(final String path) {
		if (aliases != null) {
			final String alias = aliases.get(path);
			if (alias != null) {
				if (log.isDebugEnabled())
					log.debug("Resolved [" + path + "] to alias [" + alias + "].");
				return alias;
			}
		}
		return path;
	}

	/**
	 * Takes the extension after the last dot only when no '/' follows it: "/a/b.jsp" gives "jsp",
	 * while "/a.d/b" and "/file" get no plugin. When the alias changed the path, the resolved path
	 * is stored on the request before the plugin runs. Returns whether a plugin handled the
	 * request.
	 */
	protected static boolean maybeCallPlugin(final String path, final String resolvedPath, final Map<String, Servlet> plugins, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		Servlet plugin = null;
		final int ep = resolvedPath.lastIndexOf('.');
		if (ep >= 0) {
			final int sp = resolvedPath.indexOf('/', ep);
			if (sp < 0) {
				final String ext = resolvedPath.substring(ep + 1);
				plugin = plugins.get(ext);

				if (log.isDebugEnabled()) {
					if (plugin == null) {
						log.debug("No plugin found for extension [{}] of resolved path [{}].", ext, resolvedPath);
					} else {
						log.debug("Calling plugin [{}] for resolved path [{}].", plugin.getServletInfo(), resolvedPath);
					}
				}
			}
		}

		if (plugin == null) return false;

		if (resolvedPath != null && !resolvedPath.equals(path)) {
			RequestHelper.setResolvedPath(req, resolvedPath);
		}

		plugin.service(req, resp);
		return true;
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// With root-context mapping and no path info, e.g. a servlet mapped to "/index.html", the
		// servlet path becomes the path and is not repeated in the log line.
		String path = req.getPathInfo();
		String servletPath = req.getServletPath();
		if (path == null) {
			if (isRootContext()) {
				path = servletPath;
				if (path == null) path = "";
				servletPath = "";
			} else {
				path = "";
			}
		}

		if (log.isDebugEnabled())
			log.debug("Received GET request [" + servletPath + path + "]");

		// One timestamp serves the Date header and the Expires calculation.
		final ZonedDateTime now = ZonedDateTime.now(UTC_ZONE);

		// Localized redirects run first; without Accept-Language or a matching locale, plain
		// redirects get their turn.
		if (tryLocalizedRedirects(req, resp, path, now)) return;
		if (tryNormalRedirects(resp, path, now)) return;

		String resolvedPath = resolvePath(path);

		if (getPlugins != null) {
			// The raw path info is passed so maybeCallPlugin can tell whether an alias changed the
			// path.
			if (maybeCallPlugin(req.getPathInfo(), resolvedPath, getPlugins, req, resp)) return;
		}

		if (resourcePath == null) {
			resp.setHeader("Date", RFC822_DF.format(now));
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		HttpResource resource = null;
		OutputStream os = null;
		try {
			final String res = resourcePath + resolvedPath;
			String catchAllAliasRes = null;
			boolean ignoreEtag = false;

			if (log.isDebugEnabled())
				log.debug("Resolving resource [" + res + "]");
			ResourceInfo ri = null;
			// With noETags set, ri stays null throughout, so no ETag, Last-Modified or
			// Content-Length is sent and compression ignores size.
			if (!noETags)
				ri = resourceInfos.get(resolvedPath);

			// Only entries carrying a date can be revalidated; the resource resolved here is
			// reused for the body.
			if (ri != null && ri.lastModified != null) {
				resource = resolveResource(res, bufferSize);
				if (resource == null || !ri.lastModified.equals(resource.getLastModified())) {
					if (resource == null)
						log.warn("Resource [{}] has disappeared since last access.", resolvedPath);
					else
						log.warn("Resource [{}] has been modified since last access.", resolvedPath);

					// The stale entry is dropped so the block below recomputes it.
					resourceInfos.remove(resolvedPath);
					ri = null;
				}
			}

			if (ri == null) {
				if (resource == null) {
					resource = resolveResource(res, bufferSize);
				}
				if (resource == null) {
					// One fallback step only, skipped when the path already is the catch-all
					// alias. ignoreEtag keeps the alias content out of the ETag cache and the 304
					// check.
					if (catchAllAlias != null && !catchAllAlias.equals(resolvedPath)) {
						if (log.isDebugEnabled())
							log.debug("Resolved [" + path + "] to catchall-alias [" + catchAllAlias + "].");
						resolvedPath = catchAllAlias;
						if (getPlugins != null) {
							if (maybeCallPlugin(req.getPathInfo(), resolvedPath, getPlugins, req, resp)) return;
						}
						catchAllAliasRes = resourcePath + resolvedPath;
						resource = resolveResource(catchAllAliasRes, bufferSize);
						ignoreEtag = true;
					}
				}
			}

			// A cached entry without a date counts as found here even though no resource was
			// resolved.
			if (resource == null && ri == null) {
				log.error("Resource [" + res + "] not found." + (catchAllAliasRes == null ? "" : " Neither catchall resource ["+catchAllAliasRes+"].")  );
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				// Send data
				final String mimeType = DefaultHttpContext.getInstance().getMimeType(resolvedPath);
				boolean changed = true;
				if (!noETags && !ignoreEtag) {
					final String inm = req.getHeader("If-None-Match");
					// Each comma-separated tag is trimmed and must be quoted to match; a weak tag
					// such as W/"x" does not start with a quote and never matches.
					final String[] clientETags = inm == null ? null : inm.split(",");
					if (log.isDebugEnabled())
						log.debug("Client sent ETags [" + Arrays.toString(clientETags) + "]");

					if (ri == null) {
						if (log.isDebugEnabled())
							log.debug("Calculating ResourceInfo for resource [" + resolvedPath + "]");
						if (resource == null) {
							resource = resolveResource(res, bufferSize);
						}
						// A resource that is not reusable is closed and cleared here, so it is
						// resolved again before the body is written.
						ri = enterETag(resolvedPath, resource);
						if (!resource.isReusable()) {
							resource.close();
							resource = null;
						}
					}
					if (log.isDebugEnabled())
						log.debug("Got ResourceInfo [" + ri + "]");
					changed = !isETagFound(ri.eTag, clientETags);
				}

                propagateAdditionalHeaders(resp, resolvedPath, mimeType);
				if (ri != null)
					resp.setHeader("ETag", ETAG_DELIM + ri.eTag + ETAG_DELIM);
				if (mimeType != null)
					resp.setContentType(mimeType);

				if (changed) {
					if (resource == null) {
						resource = resolveResource(res, bufferSize);
					}
					// A cached entry without a date may outlive its resource.
					if (resource == null) {
						log.error("Resource [" + res + "] not found.");
						resp.sendError(HttpServletResponse.SC_NOT_FOUND);
						return;
					}

					// Three cases: cacheable paths get no cache headers, no-cache paths or maxAge
					// 0 get no-cache headers, and everything else gets Expires plus max-age.
					boolean cacheable = cacheRegex != null && cacheRegex.matcher(resolvedPath).matches();

					if (!cacheable) {
						final int maxAgeSecs = getMaxAgeSeconds();
						// && binds tighter than ||, so maxAge 0 alone is enough for no-cache.
						final boolean nocacheable = maxAgeSecs == 0 || nocacheRegex != null && nocacheRegex.matcher(resolvedPath).matches();
						if (nocacheable) {
							ResponseHelper.setNoCacheHeaders(resp);
						} else if (maxAgeSecs > 0) {
							resp.setHeader("Expires", RFC822_DF.format(now.plus(maxAgeSecs, ChronoUnit.SECONDS)));
							resp.setHeader("Cache-Control", "max-age=" + maxAgeSecs);
						}
					}

					if (ri != null)
						setLastModified(resp, resource);

					// Example: with minCompressionSize 4096, a 4096-byte resource is sent plain
					// and a 4097-byte one is compressed unless its MIME type is excluded. Without
					// cached info the size is unknown and only the exclusion list decides.
					boolean compress = (ri == null || ri.contentLength > minCompressionSize);
					if (compress) {
						compress = (excludeMimeTypes == null || !excludeMimeTypes.contains(mimeType));
					}

					if (compress) {
						os = CompressionHelper.setupResponseOutputStream(req, resp);
						if (log.isDebugEnabled())
							log.debug("compressed=[" + CompressionHelper.isCompressed(os) + "].");
					} else {
						if (log.isDebugEnabled())
							log.debug("Compression dissabled by configuration.");
						os = resp.getOutputStream();
					}

					// The cached length describes the uncompressed bytes, so it is sent only when
					// the output is not compressed.
					if (ri != null && (!compress || !CompressionHelper.isCompressed(os)))
						resp.setHeader("Content-Length", Long.toString(ri.contentLength));

					resource.writeToStream(os);
					if (log.isDebugEnabled())
						log.debug("Finished request [" + path + "]");
				} else {
					if (log.isDebugEnabled())
						log.debug("Sending 304 not modified.");

					resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
				}
			}
		} finally {
			// Runs on every exit path, including early returns and exceptions, so a compressed
			// stream is finished and the resource is closed.
			if (os != null)
				CompressionHelper.finishOutputStream(os);
			if (resource != null) {
				try {
					resource.close();
				} catch (final IOException e) {
					log.warn("Error closing resource [" + resolvedPath + "]", e);
				}
			}
		}
	}

	/**
	 * Matches the path exactly; the Date header is set before the redirect is sent.
	 */
	private boolean tryNormalRedirects(final HttpServletResponse resp, final String path, final ZonedDateTime now) throws IOException {
		if (redirects != null) {
			final String redirect = redirects.get(path);
			if (redirect != null) {
				if (log.isDebugEnabled())
					log.debug("Redirecting request [" + path + "] to [" + redirect + "].");
				resp.setHeader("Date", RFC822_DF.format(now));
				resp.sendRedirect(redirect);
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs an Accept-Language header and a locale chosen from the provided list. Example: target
	 * "/welcome?locale=" with "de" chosen redirects to "/welcome?locale=de".
	 */
	private boolean tryLocalizedRedirects(final HttpServletRequest req, final HttpServletResponse resp, final String path, final ZonedDateTime now) throws IOException {
		if (localizedRedirects != null) {
			final LocalizedTarget lt = localizedRedirects.get(path);
			if (lt != null) {
				final String acceptLanguage = req.getHeader("Accept-Language");
				if (acceptLanguage != null) {
					final String loc = LocaleHelper.selectLocale(acceptLanguage, lt.providedLocales);
					if (loc != null) {
						final String redirect = lt.target + loc;
						if (log.isDebugEnabled())
							log.debug("Redirecting request [" + path + "] to localized target [" + redirect + "].");
						resp.setHeader("Date", RFC822_DF.format(now));
						resp.sendRedirect(redirect);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Example: the header value "abc", "def" splits into two tags, which are trimmed and unquoted
	 * before each is compared with the cached tag.
	 */
	private boolean isETagFound(final String riETag, final String[] clientETags) {
		if (clientETags != null) {
			for (final String clientETag : clientETags) {
				String ce = clientETag.trim();
				if (ce.startsWith(ETAG_DELIM) && ce.endsWith(ETAG_DELIM)) {
					ce = ce.substring(ETAG_DELIM.length(), ce.length() - ETAG_DELIM.length());
					if (ce.equals(riETag))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Converts the resource's Date to UTC before formatting; without a date, the servlet creation
	 * time is used.
	 */
	private void setLastModified(final HttpServletResponse resp, final HttpResource resource) {
		final Date lmr = resource.getLastModified();
		if (lmr == null) {
			resp.setHeader("Last-Modified", lastModified);
		} else {
			resp.setHeader("Last-Modified", RFC822_DF.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(lmr.getTime()), UTC_ZONE)));
		}
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		if (postPlugins != null) {
			String path = req.getPathInfo();
			String servletPath = req.getServletPath();
			if (path == null) {
				if (isRootContext()) {
					path = servletPath;
					if (path == null) path = "";
					servletPath = "";
				} else {
					path = "";
				}
			}

			if (log.isDebugEnabled())
				log.debug("Received POST request [" + servletPath + path + "]");
			final String resolvedPath = resolvePath(path);
			if (maybeCallPlugin(req.getPathInfo(), resolvedPath, postPlugins, req, resp)) return;
		}

		super.doPost(req, resp);
	}

	/**
	 * Binds a tag to client IP, origin and resolved path, so a preflight admits only a PUT from
	 * the same client for the same resource; a null origin gives a null tag, which doPut rejects.
	 */
	protected String makeCORStag(final HttpServletRequest req, final String origin, final String resolvedPath) {
		if (origin == null) return null;
		return String.format(Locale.ENGLISH, "IP=%s,origin=%s,path=%s", RequestHelper.getRealRemoteIP(req), origin, resolvedPath);
	}

	@Override
	protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		if (putCORStags != null) {
			String path = req.getPathInfo();
			if (path == null) path = "";
			if (log.isDebugEnabled())
				log.debug("Received PUT request [" + req.getServletPath() + path + "]");

			final String resolvedPath = resolvePath(path);

			final String origin = req.getHeader("Origin");
			final String tag = makeCORStag(req, origin, resolvedPath);
			Long timestamp = null;
			if (tag != null) {
				synchronized (putCORStags) {
					timestamp = putCORStags.remove(tag);
				}
			}

			// The put request has to be within 10 seconds of the OPTIONS request
			if (timestamp == null || timestamp < (System.currentTimeMillis() - 10000)) {
				log.error("Invalid try to PUT resource [{}] by IP [{}] with origin [{}].", resolvedPath, RequestHelper.getRealRemoteIP(req), origin);
				throw new SecurityException("Invalid origin.");
			}

			final String res = resourcePath + resolvedPath;

			if (log.isDebugEnabled())
				log.debug("Resolving resource [" + res + "]");

			HttpResource resource = resolveResource(res, bufferSize);

			if (resource == null) {
				log.error("Resource [" + resolvedPath + "] not found.");
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			if (resource.isUpdateable()) {
				// The write replacement settings are handed only to URL-backed resources.
				if (resource instanceof URLHttpResource)
					((URLHttpResource) resource).setWritePlacement(writeReplaceRegex, writeReplacement);
				try {
					log.info("Updating resource [{}] by a PUT request from origin [{}]...", resolvedPath, origin);
					resource.readFromStream(req.getInputStream());

					resp.getWriter().append("<html><body>OK</body></html>");
					resp.getWriter().flush();

					// Drops the cached ETag and length so the next GET recomputes them from the
					// new content.
					removeResourceInfo(resolvedPath);
					log.info("Successfully updated resource [{}] by a PUT request from origin [{}].", resolvedPath, origin);
				} finally {
					try {
						resource.close();
					} catch (final IOException e) {
						log.warn("Error closing PUT resource for path [" + resolvedPath + "]", e);
					}
				}
				return;
			} else {
				// Falls through to the superclass PUT handling.
				log.warn("Resource [" + resolvedPath + "] is not updateable, sending 405.");
			}
		}

		super.doPut(req, resp);
	}

	@Override
	protected void doOptions(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		final boolean ALLOW_GET = true;
		final boolean ALLOW_POST = postPlugins != null;
		final boolean ALLOW_PUT = putOriginRegex != null;
		final boolean ALLOW_OPTIONS = true;
		String allow = null;

		if (ALLOW_GET)
			allow = "GET";
		if (ALLOW_POST)
			if (allow == null) allow = "POST";
			else allow += ", POST";

		if (ALLOW_PUT)
			if (allow == null) allow = "PUT";
			else allow += ", PUT";

		if (ALLOW_OPTIONS)
			if (allow == null) allow = "OPTIONS";
			else allow += ", OPTIONS";

		resp.setHeader("Allow", allow);

		if (ALLOW_PUT) {
			String path = req.getPathInfo();
			if (path == null) path = "";
			if (log.isDebugEnabled())
				log.debug("Received CORS OPTIONS request [" + req.getServletPath() + path + "]");

			final String resolvedPath = resolvePath(path);

			final String acrm = req.getHeader("Access-Control-Request-Method");
			final String origin = req.getHeader("Origin");
			// CORS headers and a tag are issued only for a PUT preflight whose Origin fully
			// matches putOriginRegex, since matches() needs the whole string.
			if ("PUT".equals(acrm) && origin != null && putOriginRegex.matcher(origin).matches()) {
				resp.setHeader("Access-Control-Allow-Methods", allow);
				resp.setHeader("Access-Control-Allow-Origin", origin);
				final String acrh = req.getHeader("Access-Control-Request-Headers");
				if (acrh != null) resp.setHeader("Access-Control-Allow-Headers", acrh);

				// HashMap is not thread-safe, so every access goes through this lock. Tags older than
				// the 10 seconds a PUT may follow its preflight are dropped here.
				synchronized (putCORStags) {
					putCORStags.values().removeIf(t -> t < System.currentTimeMillis() - 10000);
					putCORStags.put(makeCORStag(req, origin, resolvedPath), System.currentTimeMillis());
				}
			}
		}
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(final int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(final String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public int getMinCompressionSize() {
		return minCompressionSize;
	}

	public void setMinCompressionSize(final int minCompressionSize) {
		this.minCompressionSize = minCompressionSize;
	}

	public Set<String> getExcludeMimeTypes() {
		return excludeMimeTypes;
	}

	public void setExcludeMimeTypes(final Set<String> excludeMimeTypes) {
		this.excludeMimeTypes = excludeMimeTypes;
	}

	/**
	 * Creates the set on first use.
	 */
	public void addExcludeMimeType(final String excludeMimeType) {
		if (excludeMimeTypes == null)
			excludeMimeTypes = new HashSet<>();
		excludeMimeTypes.add(excludeMimeType);
	}

	@Override
	public String getServletInfo() {
		return "ResourceServlet[" + resourcePath + "]";
	}

	/**
	 * Synchronized so a change made while serving becomes visible to request threads reading it
	 * through getMaxAgeSeconds.
	 */
	public synchronized void setMaxAgeSeconds(final int seconds) {
		maxAgeSeconds = seconds;
	}

	public synchronized int getMaxAgeSeconds() {
		return maxAgeSeconds;
	}

	public Pattern getCacheRegex() {
		return cacheRegex;
	}

	public void setCacheRegex(final Pattern cacheRegex) {
		this.cacheRegex = cacheRegex;
	}

	public Pattern getNocacheRegex() {
		return nocacheRegex;
	}

	public void setNocacheRegex(final Pattern nocacheRegex) {
		this.nocacheRegex = nocacheRegex;
	}

	public Map<String, String> getRedirects() {
		return redirects;
	}

	/**
	 * Example: key "/start?locales=de,en" with value "/welcome" registers "/start" with target
	 * "/welcome?locale=" and locales [de, en]; a value already holding '?' gets "&locale="
	 * instead. substring(8) skips the text "locales=".
	 */
	private void inspectRedirectForLocalization(final String key, final String value) {
		final int idx = key.indexOf('?');
		if (idx >= 0) {
			String q = key.substring(idx + 1);
			if (q.startsWith("locales=")) {
				final String[] providedLocales = q.substring(8).split(",");
				final String target;
				if (value.indexOf('?') >= 0) {
					target = value + "&locale=";
				} else {
					target = value + "?locale=";
				}
				if (localizedRedirects == null) localizedRedirects = new HashMap<>();
				final String barekey = key.substring(0, idx);
				final LocalizedTarget lt = new LocalizedTarget(target, providedLocales);
				if (log.isDebugEnabled())
					log.debug("Adding localized redirect from [{}] to [{}].", barekey, lt);
				localizedRedirects.put(barekey, lt);
			}
		}
	}

	/**
	 * Rebuilds localizedRedirects from scratch; the map must not be null, as its entries are
	 * iterated.
	 */
	public void setRedirects(final Map<String, String> redirects) {
		this.redirects = redirects;
		localizedRedirects = null;
		for (Map.Entry<String, String> e : redirects.entrySet()) {
			inspectRedirectForLocalization(e.getKey(), e.getValue());
		}
	}

	/**
	 * Adds to the existing maps, keeping earlier localized entries.
	 */
	public void addRedirect(final String pathInfo, final String url) {
		if (redirects == null) redirects = new HashMap<>();
		redirects.put(pathInfo, url);
		inspectRedirectForLocalization(pathInfo, url);
	}

	public Map<String, String> getAliases() {
		return aliases;
	}

	public void setAliases(final Map<String, String> aliases) {
		this.aliases = aliases;
	}

	public String getCatchAllAlias() {
		return catchAllAlias;
	}

	public void setCatchAllAlias(String catchAllAlias) {
		this.catchAllAlias = catchAllAlias;
	}

	public void addAlias(final String pathInfo, final String alias) {
		if (aliases == null) aliases = new HashMap<>();
		aliases.put(pathInfo, alias);
	}

	public Module getResourceModule() {
		return resourceModule;
	}

	public void setResourceModule(final Module resourceModule) {
		this.resourceModule = resourceModule;
	}

	/**
	 * A Module is used as is, a Class gives its own module, and any other object gives the module
	 * of its class; null clears the module so the servlet context is used.
	 */
	public void setResourceModuleHint(final Object hint) {
		if (hint == null) {
			resourceModule = null;
		} else {
			if (hint instanceof Module)
				resourceModule = (Module) hint;
			else if (hint instanceof Class)
				resourceModule = ((Class<?>) hint).getModule();
			else
				resourceModule = hint.getClass().getModule();
		}
	}

	public HttpResourceResolver getDelegateResolver() {
		return delegateResolver;
	}

	public void setDelegateResolver(HttpResourceResolver delegateResolver) {
		this.delegateResolver = delegateResolver;
	}

	public boolean isNoETags() {
		return noETags;
	}

	public void setNoETags(boolean noETags) {
		this.noETags = noETags;
	}

	public boolean isFallbackToModule() {
		return fallbackToModule;
	}

	public void setFallbackToModule(boolean fallbackToModule) {
		this.fallbackToModule = fallbackToModule;
	}

	public boolean isRootContext() {
		return rootContext;
	}

	public void setRootContext(boolean rootContext) {
		this.rootContext = rootContext;
	}

	public Pattern getPutOriginRegex() {
		return putOriginRegex;
	}

	/**
	 * Replacing the pattern also replaces the tag map, discarding pending preflights; null
	 * disables PUT and CORS handling.
	 */
	public void setPutOriginRegex(Pattern putOriginRegex) {
		this.putOriginRegex = putOriginRegex;
		if (this.putOriginRegex == null) {
			putCORStags = null;
		} else {
			putCORStags = new HashMap<>();
		}
	}

	public String getWriteReplaceRegex() {
		return writeReplaceRegex;
	}

	public void setWriteReplaceRegex(String writeReplaceRegex) {
		this.writeReplaceRegex = writeReplaceRegex;
	}

	public String getWriteReplacement() {
		return writeReplacement;
	}

	public void setWriteReplacement(String writeReplacement) {
		this.writeReplacement = writeReplacement;
	}

	public Map<String, Servlet> getGetPlugins() {
		return getPlugins;
	}

	/**
	 * The key is the extension without its dot, as taken from the text after the last dot of the
	 * resolved path.
	 */
	public void addGetPlugin(final String extension, final Servlet plugin) {
		if (getPlugins == null) getPlugins = new HashMap<>();
		getPlugins.put(extension, plugin);
	}

	public void setGetPlugins(final Map<String, Servlet> getPlugins) {
		this.getPlugins = getPlugins;
	}

	public Map<String, Servlet> getPostPlugins() {
		return postPlugins;
	}

	public void addPostPlugin(final String extension, final Servlet plugin) {
		if (postPlugins == null) postPlugins = new HashMap<>();
		postPlugins.put(extension, plugin);
	}

	public void setPostPlugins(final Map<String, Servlet> postPlugins) {
		this.postPlugins = postPlugins;
	}

}
