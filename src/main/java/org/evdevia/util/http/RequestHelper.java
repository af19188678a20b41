package org.evdevia.util.http;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RequestHelper {
	private static final Logger log = LoggerFactory.getLogger(RequestHelper.class);
	/**
	 * A path stored under this attribute overrides the servlet path info in getResolvedPath.
	 */
	private static final String RESOLVED_PATH_ATTR = "org.evdevia.util.http::resolvedPath";

	public static void setResolvedPath(HttpServletRequest req, String resolvedPath) {
		req.setAttribute(RESOLVED_PATH_ATTR, resolvedPath);
	}

	public static String getRequestUrl(HttpServletRequest req) {
		if (req.getQueryString() == null) {
			return req.getRequestURI();
		}
		return req.getRequestURI() + "?" + req.getQueryString();
	}

	public static String describeRequest(ServletRequest req) {
		if (req instanceof HttpServletRequest) {
			HttpServletRequest hsr = (HttpServletRequest) req;
			return "HTTP " + hsr.getMethod() + " request to [" + getRequestUrl(hsr) + "]";
		}
		return "Request with protocol [" + req.getProtocol() + "]";
	}

	/**
	 * Returns "" rather than null when neither a stored path nor path info exists.
	 */
	public static String getResolvedPath(HttpServletRequest req) {
		Object rp = req.getAttribute(RESOLVED_PATH_ATTR);
		if (rp == null) {
			String ret = req.getPathInfo();
			if (ret == null) {
				ret = "";
			}
			return ret;
		}
		return rp.toString();
	}

	/**
	 * Scans all header instances in order and the comma-separated list in each, skipping empty
	 * entries and the literal "unknown"; for "unknown, a" it returns "a".
	 */
	private static String getFirstForwardStanza(HttpServletRequest request, String headerName) {
		Enumeration<String> headers = request.getHeaders(headerName);
		if (headers != null) {
			while (headers.hasMoreElements()) {
				String value = headers.nextElement();
				String[] ips = value.split(",");
				for (int i = 0; i < ips.length; i++) {
					String realValue = ips[i].trim();
					if (!"unknown".equals(realValue) && !realValue.isEmpty()) { //$NON-NLS-1$
						return realValue;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Precedence: the first Forwarded element with a for= value, then X-Forwarded-For, then the
	 * socket peer address. A malformed Forwarded header is logged and skipped so later headers
	 * still count.
	 */
	public static String getRealRemoteIP(HttpServletRequest request) {
		Enumeration<String> headers = request.getHeaders("Forwarded");
		ForwardedInfo fwi = null;
		if (headers != null) {
			while (headers.hasMoreElements()) {
				String ips = headers.nextElement();
				try {
					fwi = parseFirstForwarded(ips);
				} catch (ParseException e) {
					log.warn("Ignoring malformatted Forwarded header [{}] in getRealRemoteIP.", ips);
				}
				if (fwi != null && fwi.getClient() != null) {
					return fwi.getClient();
				}
			}
		}
		String ret = getFirstForwardStanza(request, "X-Forwarded-For"); //$NON-NLS-1$
		if (ret == null) {
			ret = request.getRemoteAddr();
		}
		return ret;
	}

	/**
	 * @param info
	 * @param k
	 * @param v
	 */
	private static void setForwardedStanza(ForwardedInfo info, String k, String v) {
		// Keys are case-insensitive; the English locale keeps lowercasing stable in locales such
		// as Turkish.
		k = k.toLowerCase(Locale.ENGLISH);
		if ("by".equals(k)) { //$NON-NLS-1$
			info.setBy(v);
		} else if ("for".equals(k)) { //$NON-NLS-1$
			info.setClient(v);
		} else if ("proto".equals(k)) { //$NON-NLS-1$
			info.setProto(v);
		} else if ("host".equals(k)) { //$NON-NLS-1$
			info.setHost(v);
		} else {
			// Unknown keys are logged rather than rejected, so one odd pair does not fail the
			// header.
			log.warn("Ignoring invalid Forwarded stanza [{}]", k);
		}
	}

	/**
	 * 
	 * @param infos
	 * @param forwarded
	 * @throws ParseException
	 */
	public static void parseForwarded(List<ForwardedInfo> infos, String forwarded) throws ParseException {
		// Adds one entry per comma-separated element, with ';' separating pairs inside an element.
		// Pairs with empty values are skipped, and an element holding only empty values adds
		// nothing. "for=a;proto=https, for=b" adds two entries.
		ParsePosition pos = new ParsePosition(0);
		ForwardedInfo current = null;
		HeaderParser.skipWhite(forwarded, pos);
		while (pos.getIndex() < forwarded.length()) {
			String k = HeaderParser.parseToken(forwarded, pos);
			HeaderParser.expectSeparator(forwarded, pos, '=', true);
			String v = HeaderParser.parseTokenOrQuotedString(forwarded, pos);

			if (!v.isEmpty()) {
				if (current == null) {
					current = new ForwardedInfo();
					infos.add(current);
				}
				setForwardedStanza(current, k, v);
			}
			char sep = HeaderParser.expectSeparator(forwarded, pos, ",;", false);
			// A '\0' result means no separator follows, so parsing ends.
			if ('\0' == sep) {
				break;
			}
			// A comma closes the element, so the next non-empty pair starts a new entry.
			if (',' == sep) {
				current = null;
			}
		}
	}

	/**
	 * Reads only up to the first comma; returns null when that element has no non-empty value.
	 */
	public static ForwardedInfo parseFirstForwarded(String forwarded) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		ForwardedInfo current = null;
		HeaderParser.skipWhite(forwarded, pos);
		while (pos.getIndex() < forwarded.length()) {
			String k = HeaderParser.parseToken(forwarded, pos);
			HeaderParser.expectSeparator(forwarded, pos, '=', true);
			String v = HeaderParser.parseTokenOrQuotedString(forwarded, pos);
			if (!v.isEmpty()) {
				if (current == null) {
					current = new ForwardedInfo();
				}
				setForwardedStanza(current, k, v);
			}
			char sep = HeaderParser.expectSeparator(forwarded, pos, ",;", false);
			if ('\0' == sep || ',' == sep) {
				break;
			}
		}
		return current;
	}

	/**
	 * Returns null when the container gives no header enumeration; otherwise one list covering
	 * every Forwarded header in order, empty if there are none. The first malformed header throws.
	 */
	public static List<ForwardedInfo> getForwarded(HttpServletRequest request) throws ParseException {
		Enumeration<String> headers = request.getHeaders("Forwarded");
		if (headers != null) {
			List<ForwardedInfo> ret = new ArrayList<>();
			while (headers.hasMoreElements()) {
				String ips = headers.nextElement();
				parseForwarded(ret, ips);
			}
			return ret;
		}
		return null;
	}

	public static ForwardedInfo getFirstForwarded(HttpServletRequest request) throws ParseException {
		Enumeration<String> headers = request.getHeaders("Forwarded");
		ForwardedInfo ret = null;
		if (headers != null) {
			while (headers.hasMoreElements()) {
				String ips = headers.nextElement();
				ret = parseFirstForwarded(ips);
				if (ret != null) {
					break;
				}
			}
		}

		String forValue = getFirstForwardStanza(request, "X-Forwarded-For"); //$NON-NLS-1$
		String hostValue = getFirstForwardStanza(request, "X-Forwarded-Host"); //$NON-NLS-1$
		String protoValue = getFirstForwardStanza(request, "X-Forwarded-Proto"); //$NON-NLS-1$

		// Any X-Forwarded-* header replaces the Forwarded result entirely; fields missing from
		// those headers are then null.
		if (forValue != null || hostValue != null || protoValue != null) {
			ret = new ForwardedInfo();
			ret.setProto(protoValue);
			ret.setClient(forValue);
			ret.setHost(hostValue);
		}
		return ret;
	}

	/**
	 * Rebuilds the URI the client used, preferring proxy-supplied scheme and host over the
	 * container's values.
	 */
	public static URI getOriginalRequestUri(HttpServletRequest request) throws ParseException, URISyntaxException {
		ForwardedInfo info = getFirstForwarded(request);
		String proto = null;
		if (info != null) {
			proto = info.getProto();
		}
		if (proto == null) {
			proto = request.getScheme();
		}
		String hostPort = null;
		if (info != null) {
			hostPort = info.getHost();
		}
		if (hostPort == null) {
			hostPort = request.getHeader("Host"); //$NON-NLS-1$
		}
		// An HTTP/1.0 request may carry no Host header; the container's server name and port stand in.
		if (hostPort == null) {
			hostPort = request.getServerName() + ":" + request.getServerPort();
		}
		// "example.org:8443" gives host example.org and port 8443, "[::1]:8443" host [::1]; without
		// a colon after any closing bracket the port is -1, which URI treats as absent.
		int idx = hostPort.indexOf(':', hostPort.lastIndexOf(']') + 1);
		String host = idx < 0 ? hostPort : hostPort.substring(0, idx);
		int port = idx < 0 ? -1 : Integer.parseInt(hostPort.substring(idx + 1));

		return new URI(proto, null, host, port, request.getRequestURI(), request.getQueryString(), null);
	}

	/**
	 * Retrieve possible parameter values as {@link Double} from servlet request.
	 * 
	 * @param req
	 * @param key
	 * @return The parameter value or null, if the parameter is absent
	 * @throws {@link NumberFormatException} in case the number is not parseable
	 */
	public static Double getDoubleParameter(HttpServletRequest req, String key) throws NumberFormatException {
		String s = req.getParameter(key);
		if (s == null) {
			return null;
		}
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("The value [" + s + "] of servlet parameter [" + key
					+ "] is not a valid double precision number.");
		}
	}

	/**
	 * Retrieve possible parameter values as {@link Long} from servlet request.
	 * 
	 * @param req
	 * @param key
	 * @return The parameter value or null, if the parameter is absent
	 * @throws {@link NumberFormatException} in case the number is not parseable
	 */
	public static Long getLongParameter(HttpServletRequest req, String key) throws NumberFormatException {
		String s = req.getParameter(key);
		if (s == null) {
			return null;
		}
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("The value [" + s + "] of servlet parameter [" + key
					+ "] is not a valid long integer number.");
		}
	}

	/**
	 * Retrieve possible parameter values as {@link Integer} from servlet request.
	 * 
	 * @param req
	 * @param key
	 * @return The parameter value or null, if the parameter is absent
	 * @throws {@link NumberFormatException} in case the number is not parseable
	 */
	public static Integer getIntegerParameter(HttpServletRequest req, String key) throws NumberFormatException {
		String s = req.getParameter(key);
		if (s == null) {
			return null;
		}
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("The value [" + s + "] of servlet parameter [" + key
					+ "] is not a valid integer number.");
		}
	}

	/**
	 * Retrieve possible parameter values as {@link Boolean} from servlet request.
	 * 
	 * @param req
	 * @param key
	 * @return The parameter value or null
	 */
	public static Boolean getBooleanParameter(HttpServletRequest req, String key) {
		String s = req.getParameter(key);
		if (s == null) {
			return null;
		}
		// Any value other than "true" ignoring case, such as "1" or "yes", yields false.
		return Boolean.valueOf(s);
	}

	/**
	 * Utility string to parse an HTTPAuthHeader and create a PasswordAuthentaction object.
	 * 
	 * @param req
	 * @return
	 */
	public static final PasswordAuthentication parseBasicAuthenticationHeader(HttpServletRequest req) {
		// Returns null when the header is missing or uses another scheme; throws SecurityException
		// for a blank header or credentials lacking ':'.
		String authHeader = req.getHeader("Authorization"); //$NON-NLS-1$
		if (authHeader != null) {
			StringTokenizer st = new StringTokenizer(authHeader);
			if (st.hasMoreTokens()) {
				String basic = st.nextToken();
				if (basic.equalsIgnoreCase("Basic")) {
					String credentials = st.hasMoreTokens() ? st.nextToken() : "";
					String userPass;
					try {
						userPass = new String(Base64.decodeBase64(credentials), "UTF-8"); //$NON-NLS-1$
					} catch (UnsupportedEncodingException e) {
						throw new SecurityException("Unable to decode basic auth header, UTF-8 encoding unknown", e);
					}
					// Splitting at the first colon lets the password contain colons but not the
					// user ID.
					int p = userPass.indexOf(":"); //$NON-NLS-1$
					if (p != -1) {
						String userID = userPass.substring(0, p);
						String password = userPass.substring(p + 1);

						return new PasswordAuthentication(userID, password.toCharArray());
					} else {
						throw new SecurityException("Failed to fetch information from Authorization header.");
					}
				}
			} else {
				throw new SecurityException("Failed to fetch authHeader tokens.");
			}
		}
		return null;
	}
}
