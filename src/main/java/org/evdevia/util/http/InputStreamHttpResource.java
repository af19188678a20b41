/*
 * Adapts one InputStream into an HttpResource that can be streamed out or digested, but not read
 * back in, and has no modification date. writeToStream and makeDigest both read the shared stream
 * from its current position, so whichever runs first drains the bytes the other would see, and
 * isReusable reports false.
 */
package org.evdevia.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;

public class InputStreamHttpResource implements HttpResource {
	private final InputStream inputStream;
	private final int bufferSize;

	public InputStreamHttpResource(InputStream inputStream, final int bufferSize) {
		super();
		this.inputStream = inputStream;
		this.bufferSize = bufferSize;
	}

	public InputStreamHttpResource(InputStream inputStream) {
		// Uses a default copy buffer of 16 * 1024 = 16384 bytes.
		this(inputStream, 16*1024);
	}

	@Override
	public void writeToStream(OutputStream os) throws IOException {
		byte[] buf = new byte[bufferSize];
		int res;
		// Stops at end of stream (-1). With a bufferSize of zero, read returns 0 at once, so
		// nothing is copied.
		while ((res = inputStream.read(buf)) > 0) {
			os.write(buf, 0, res);
		}
	}

	@Override
	public long makeDigest(MessageDigest md) throws IOException {
		long tot = 0L;
		byte[] buf = new byte[bufferSize];
		int res;

		while ((res = inputStream.read(buf)) > 0) {
			md.update(buf, 0, res);
			tot += res;
		}
		return tot;
	}

	@Override
	public void readFromStream(InputStream is) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getLastModified() {
		return null;
	}

	@Override
	public boolean isUpdateable() {
		return false;
	}

	@Override
	public boolean isReusable() {
		return false;
	}

	@Override
	public void close() throws IOException {
		// The constructor accepts a null stream, in which case close does nothing.
		if (inputStream != null) {
			inputStream.close();
		}
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public int getBufferSize() {
		return bufferSize;
	}

}
