package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Sets up gzip compression of a response body according to the request's Accept-Encoding.
 */
public abstract class CompressionHelper {
	/**
	 * "*" matches any encoding, so "*;q=0.5" enables gzip and "identity" alone does not.
	 */
	private static final AcceptMatcher ENCODING_MATCHER = (accepted, provided) -> accepted.equalsIgnoreCase(provided)
			|| "*".equals(accepted) ? 1.0 : 0.0;

	/**
	 * @return a gzip stream over the response's stream, with Content-Encoding set, when the client
	 *         accepts gzip; otherwise the response's stream.
	 */
	public static OutputStream setupResponseOutputStream(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String acceptEncoding = req.getHeader("Accept-Encoding"); //$NON-NLS-1$
		// A header such as "gzip;q=0" selects nothing and the body stays plain.
		if (acceptEncoding != null && AcceptHelper.selectAcceptItem(acceptEncoding, new String[] { "gzip" }, ENCODING_MATCHER) != null) { //$NON-NLS-1$
			// The header is set before the stream is taken, while the response can still change
			// its headers.
			resp.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
			return new GZIPOutputStream(resp.getOutputStream());
		}
		return resp.getOutputStream();
	}

	public static boolean isCompressed(OutputStream os) {
		return os instanceof GZIPOutputStream;
	}

	/**
	 * Writes the gzip trailer of a compressing stream; leaves any other stream as it is.
	 */
	public static void finishOutputStream(OutputStream os) throws IOException {
		// finish writes the gzip trailer but leaves the response stream open. Without it the
		// client gets a truncated gzip body.
		if (isCompressed(os)) {
			((GZIPOutputStream) os).finish();
		}
	}
}
