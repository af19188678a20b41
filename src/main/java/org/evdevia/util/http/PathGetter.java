package org.evdevia.util.http;

/**
 * Maps a requested path to the one to serve; returning the input unchanged is allowed.
 */
public interface PathGetter {
	/**
	 * Get the appropriate resource path for a given filename (or locale).
	 * 
	 * @param path
	 * @return The modified or not modified path
	 */
	public String getPath(String path);
}
