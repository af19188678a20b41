package org.evdevia.util.http;

/**
 * Receives the key/value pairs found by UrlHelper.parseQuery(String, UrlParameterConsumer) in
 * order, already URL-decoded.
 */
public interface UrlParameterConsumer {
	/**
	 * Add a found parameter key and value, which might have been null, when the
	 * relevant key never was followed by an <tt>=</tt> symbol. Return
	 * <code>true</code> if there is no more interest in any following
	 * parameters. If you do not use the return value, let it always return
	 * <code>false</code>.
	 * 
	 * @param key
	 *            the key found.
	 * @param value
	 *            the value found.
	 * @return whether interest in more parameters has waned.
	 */
	public boolean addParameter(String key, String value);
}
