package org.evdevia.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlHelper {
	public static final String UTF_8 = "UTF-8";

	/**
	 * Encodes <code>s</code> using the UTF-8 charset for the url encoding,
	 * implementing the application/x-www-form-urlencoded MIME content encoding.
	 * <p>
	 * If the UTF-8 encoding is not supported, which should not happen on narmal
	 * Java runtimes, an {@link IllegalCharsetNameException} is thrown.
	 * 
	 * @param s
	 *            the string to encode.
	 * @return the url-encoded string <code>s</code>.
	 */
	public static final String encodeUtf8(String s) {
		try {
			return URLEncoder.encode(s, UTF_8);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is supported by every Java runtime, so this is not expected to happen.
			throw new IllegalCharsetNameException(UTF_8);
		}
	}

	/**
	 * Decodes <code>s</code> using the UTF-8 charset for the url encoding,
	 * implementing the application/x-www-form-urlencoded MIME content encoding.
	 * <p>
	 * If the UTF-8 encoding is not supported, which should not happen on narmal
	 * Java runtimes, an {@link IllegalCharsetNameException} is thrown.
	 * 
	 * @param s
	 *            the URL encoded string to decode.
	 * @return the decoded string <code>s</code>.
	 */
	public static final String decodeUtf8(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalCharsetNameException(UTF_8);
		}
	}

	/**
	 * Utility method for getting a Content-Disposition attachment header
	 * carrying both a traditional and a UTF-8 encoded <tt>filename*</tt> file
	 * name.
	 * 
	 * @param fileName
	 *            the file-name supplied unencoded by the caller.
	 * @return an attachment Content-Disposition header string.
	 */
	public static String getCompatibleContentDispositionAttachmentHeader(String fileName) {
		String encodedFileNameBase = UrlHelper.encodeUtf8(fileName);
		// filename* gets spaces as %20, the traditional filename gets plain spaces.
		String encodedFileName = encodedFileNameBase.replace("+", "%20");
		String encodedFileNameTraditional = encodedFileNameBase.replace("+", " ");
		return "attachment; filename=\"" + encodedFileNameTraditional + "\";" + " filename*=" + UTF_8 + "''"
				+ encodedFileName;
	}

	/**
	 * Appends a query parameter to <code>url</code>, the URL parameter key
	 * <code>key</code> is URL encoded using
	 * {@link URLEncoder#encode(String, String)} with the UTF-8 encoding, the
	 * <code>value</code> is only appended if it is not <code>null</code> and is
	 * then also encoded using {@link URLEncoder#encode(String, String)} with the
	 * UTF-8 encoding. A leading <tt>?</tt> is written if <code>url</code> does
	 * not yet contain one, otherwise a leading <tt>&amp;</tt>.
	 * 
	 * @param url
	 *            some URL.
	 * @param key
	 *            the parameter key.
	 * @param value
	 *            the parameter value. Only the key is appended to
	 *            <code>url</code> if this parameter is <code>null</code>.
	 * @return the resulting URL.
	 * @see #decodeUtf8(String)
	 */
	public static final String appendQueryParameterToUrl(final String url, String key, String value) {
		if (value == null) {
			// The check looks for any '?', so a '?' inside a fragment also counts.
			if (url.contains("?")) {
				return url + "&" + UrlHelper.encodeUtf8(key);
			} else {
				return url + "?" + UrlHelper.encodeUtf8(key);
			}
		} else {
			if (url.contains("?")) {
				return url + "&" + UrlHelper.encodeUtf8(key) + "=" + UrlHelper.encodeUtf8(value);
			} else {
				return url + "?" + UrlHelper.encodeUtf8(key) + "=" + UrlHelper.encodeUtf8(value);
			}
		}
	}

	/**
	 * Appends a query parameter to <code>q</code>, the URL parameter key
	 * <code>key</code> is URL encoded using
	 * {@link URLEncoder#encode(String, String)} with the UTF-8 encoding, the
	 * <code>value</code> is only appended if it is not <code>null</code> and is
	 * then also encoded using {@link URLEncoder#encode(String, String)} with
	 * the UTF-8 encoding. An <tt>&amp;</tt> is only written in front of the
	 * appended parameter, if <code>q</code> is neither <code>null</code> nor
	 * empty.
	 * 
	 * @param q
	 *            the parameter query string.
	 * @param key
	 *            the parameter key.
	 * @param value
	 *            the parameter value. Only the key is appended to
	 *            <code>q</code> if this parameter is <code>null</code>.
	 * @return the resulting query string value.
	 * @see #decodeUtf8(String)
	 */
	public static final String appendQueryParameter(final String q, String key, String value) {
		if (value == null) {
			if (q != null && q.length() > 0) {
				return q + "&" + UrlHelper.encodeUtf8(key);
			} else {
				return UrlHelper.encodeUtf8(key);
			}
		} else {
			if (q != null && q.length() > 0) {
				return q + "&" + UrlHelper.encodeUtf8(key) + "=" + UrlHelper.encodeUtf8(value);
			} else {
				return UrlHelper.encodeUtf8(key) + "=" + UrlHelper.encodeUtf8(value);
			}
		}
	}

	/**
	 * Parses a query parameter. Key-only parameters are stored with a
	 * <code>null</code> value in the returned query parameter map.
	 * <p>
	 * The parameter map returned gives the list of all values of a parameter,
	 * which is at least of length 1 for any single occurence of the parameter.
	 * Different values for a key are chained in an ordered list and the order
	 * of occurence of values for a certain key is kept.
	 * <p>
	 * This method uses {@link #decodeUtf8(String)} for URL decoding the keys
	 * and values supplied in the query parameter.
	 * 
	 * @see #decodeUtf8(String)
	 * @param q
	 *            the query string to parse, without any <tt>?</tt> characters.
	 * @return A parsed map of key/value pairs or <code>null</code>, if
	 *         <code>q</code> is <code>null</code>.
	 */
	public static final Map<String, List<String>> parseQuery(String q) {
		if (q == null) {
			return null;
		} else {
			final Map<String, List<String>> ret = new HashMap<String, List<String>>();
			parseQuery(q, new UrlParameterConsumer() {
				@Override
				public boolean addParameter(String key, String value) {
					// Keys without '=' are stored with a null value. Repeated keys collect their
					// values in order of appearance.
					List<String> ov = ret.get(key);
					if (ov == null) {
						ov = new ArrayList<String>();
						ret.put(key, ov);
					}
					ov.add(value);
					// Returning false makes the scan visit every parameter.
					return false;
				}
			});
			return ret;
		}
	}

	/**
	 * Standard query parameter scanner routine. Should only be used if you know
	 * what you are doing. Use {@link #parseQuery(String)} instead if you do not
	 * know what is happening.
	 * <p>
	 * Scans the query string passed in <code>q</code> for <tt>key[=value]</tt>
	 * sequences and feeds them into the <code>consumer</code>. Note that the
	 * <code>value</code> passed to <code>consumer</code> may be
	 * <code>null</code> in case the engaged <tt>key</tt> was not followed by an
	 * <tt>=</tt>.
	 * <p>
	 * This method uses {@link #decodeUtf8(String)} for URL decoding the keys
	 * and values supplied in the query parameter.
	 * 
	 * @see #decodeUtf8(String)
	 * @see #parseQuery(String)
	 * @param q
	 *            the query string to scan, without any <tt>?</tt> characters.
	 * @param consumer
	 *            the consumer to feed the found key/value pairs into.
	 */
	public static final void parseQuery(String q, UrlParameterConsumer consumer) {
		// An empty string still yields one call, with an empty key and a null value, because the
		// loop body runs before the length check.
		if (q == null) {
			return;
		}
		int pos = 0;
		// Each pass takes one key with an optional value and moves pos past the next '&'. For
		// "a&b=1" the consumer receives (a, null) and then (b, "1").
		do {
			String key, value;
			int eqPos = q.indexOf('=', pos);
			if (eqPos < 0) {
				int ampPos = q.indexOf('&', pos);
				if (ampPos < 0) {
					key = UrlHelper.decodeUtf8(q.substring(pos));
					value = null;
					pos = q.length();
				} else {
					key = UrlHelper.decodeUtf8(q.substring(pos, ampPos));
					value = null;
					pos = ampPos + 1;
				}
			} else {
				int ampPos = q.indexOf('&', pos);
				if (ampPos < 0) {
					key = UrlHelper.decodeUtf8(q.substring(pos, eqPos));
					value = UrlHelper.decodeUtf8(q.substring(eqPos + 1));
					pos = q.length();
				} else if (ampPos < eqPos) {
					key = UrlHelper.decodeUtf8(q.substring(pos, ampPos));
					value = null;
					pos = ampPos + 1;
				} else {
					key = UrlHelper.decodeUtf8(q.substring(pos, eqPos));
					value = UrlHelper.decodeUtf8(q.substring(eqPos + 1, ampPos));
					pos = ampPos + 1;
				}
			}
			if (consumer.addParameter(key, value)) {
				break;
			}
		} while (pos < q.length());
	}

	public static String getStringParameter(Map<String, List<String>> parameters, String key) {
		if (parameters == null) {
			return null;
		}
		final List<String> values = parameters.get(key);
		// Returns the first value only, and null when the key is absent. A key given without '='
		// also yields null.
		if (values == null || values.size() <= 0) {
			return null;
		} else {
			return values.get(0);
		}
	}

	public static String getStringParameter(String q, String key) {
		final SingletonUrlParameterConsumer sc = new SingletonUrlParameterConsumer(key);
		parseQuery(q, sc);
		// Returns null both when the key is absent and when it has no value.
		return sc.getValue();
	}

	public static Double getDoubleParameter(Map<String, List<String>> parameters, String key) throws NumberFormatException {
		String s = getStringParameter(parameters, key);
		if (s == null) {
			return null;
		} else {
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
				throw new NumberFormatException(
						"The value [" + s + "] of query parameter [" + key + "] is not a valid double precision number.");
			}
		}
	}

	public static Double getDoubleParameter(String q, String key) throws NumberFormatException {
		String s = getStringParameter(q, key);
		if (s == null) {
			return null;
		} else {
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
				throw new NumberFormatException(
						"The value [" + s + "] of query parameter [" + key + "] is not a valid double precision number.");
			}
		}
	}

	public static Long getLongParameter(Map<String, List<String>> parameters, String key) throws NumberFormatException {
		String s = getStringParameter(parameters, key);
		if (s == null) {
			return null;
		} else {
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
				throw new NumberFormatException(
						"The value [" + s + "] of query parameter [" + key + "] is not a valid long integer number.");
			}
		}
	}

	public static Long getLongParameter(String q, String key) throws NumberFormatException {
		String s = getStringParameter(q, key);
		if (s == null) {
			return null;
		} else {
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
				throw new NumberFormatException(
						"The value [" + s + "] of query parameter [" + key + "] is not a valid long integer number.");
			}
		}
	}

	public static Integer getIntegerParameter(Map<String, List<String>> parameters, String key) throws NumberFormatException {
		String s = getStringParameter(parameters, key);
		if (s == null) {
			return null;
		} else {
			try {
				return Integer.valueOf(s);
			} catch (NumberFormatException e) {
				throw new NumberFormatException("The value [" + s + "] of query parameter [" + key + "] is not a valid integer number.");
			}
		}
	}

	public static Integer getIntegerParameter(String q, String key) throws NumberFormatException {
		String s = getStringParameter(q, key);
		if (s == null) {
			return null;
		} else {
			try {
				return Integer.valueOf(s);
			} catch (NumberFormatException e) {
				throw new NumberFormatException("The value [" + s + "] of query parameter [" + key + "] is not a valid integer number.");
			}
		}
	}

	public static Boolean getBooleanParameter(Map<String, List<String>> parameters, String key) {
		String s = getStringParameter(parameters, key);
		if (s == null) {
			return null;
		} else {
			// Any value other than "true" (ignoring case) gives FALSE.
			return Boolean.valueOf(s);
		}
	}

	public static Boolean getBooleanParameter(String q, String key) {
		String s = getStringParameter(q, key);
		if (s == null) {
			return null;
		} else {
			return Boolean.valueOf(s);
		}
	}
}
