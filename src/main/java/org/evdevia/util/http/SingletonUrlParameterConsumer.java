/*
 * Captures one query key's value during a scan; a match returns true, which stops the scan at its
 * first occurrence.
 */
package org.evdevia.util.http;

public class SingletonUrlParameterConsumer implements UrlParameterConsumer {
	private final String key;
	private String value;
	
	public SingletonUrlParameterConsumer(String key) {
		super();
		this.key = key;
	}

	@Override
	public boolean addParameter(String paramKey, String paramValue) {
		final boolean ret = key.equals(paramKey);
		if (ret) {
			value = paramValue;
		}
		return ret;
	}

	/**
	 * @return the key to look for.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the value found.
	 */
	public String getValue() {
		// Null if the key was absent or had no value.
		return value;
	}
}
