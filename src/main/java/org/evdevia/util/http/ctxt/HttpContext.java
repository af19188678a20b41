/*
 * Two-way lookup between file names and MIME types.
 */
package org.evdevia.util.http.ctxt;

public interface HttpContext {
	String getMimeType(String name);
	
	String getExtension(String mimeType);
}
