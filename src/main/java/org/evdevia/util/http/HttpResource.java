package org.evdevia.util.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;

/**
 * Implementations may hold server resources once resolved, so close each resource after use.
 */
public interface HttpResource extends Closeable {
	public void writeToStream(OutputStream os) throws IOException;

	public void readFromStream(InputStream is) throws IOException;

	/**
	 * Compute a digest of the given resource, useful for caching purposes. Also returns the length in bytes of the resource. This
	 * method must return the digest of the uncompressed resource.
	 * 
	 * @param md
	 * @return length
	 * @throws IOException
	 */
	public long makeDigest(MessageDigest md) throws IOException;

	/**
	 * May return null when the time is unknown, as the stream-backed resource does.
	 */
	public Date getLastModified();

	public boolean isReusable();

	/**
	 * Is the resource updateable by the client?
	 * 
	 * @return
	 */
	public boolean isUpdateable();
}
