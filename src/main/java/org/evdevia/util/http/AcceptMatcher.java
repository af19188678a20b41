package org.evdevia.util.http;

/**
 * Tells how well a provided item matches one item of an Accept-* header.
 */
public interface AcceptMatcher {
	/**
	 * @return a score from 0.0 (no match) to 1.0 (exact match).
	 */
	public double matchItem(String accepted, String provided);
}
