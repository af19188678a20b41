/*
 * Serves a resource read from a URL. Content is streamed out or digested by reopening the URL on
 * each call. For file URLs only, the file can be overwritten from an input stream, optionally
 * mirroring the bytes into a second existing file whose path comes from a regex replacement on the
 * first.
 */
package org.evdevia.util.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLHttpResource implements HttpResource {
	private static final Logger log = LoggerFactory.getLogger(URLHttpResource.class);
	private final int bufferSize;
	private final URL url;
	private String writeReplaceRegex;
	private String writeReplacement;

	public URLHttpResource(URL url, int bufferSize) {
		super();
		this.url = url;
		this.bufferSize = bufferSize;
	}

	public URLHttpResource(URL url) {
		super();
		this.url = url;
		// Default buffer of 16 KiB, used by every copy loop in this class.
		this.bufferSize = 16 * 1024;
	}

	/**
	 * Both regex and replacement must be non-null before readFromStream writes a second file.
	 */
	public void setWritePlacement(String regex, String repl) {
		this.writeReplaceRegex = regex;
		this.writeReplacement = repl;
	}

	@Override
	public void writeToStream(OutputStream os) throws IOException {
		// A fresh connection is opened per call, so each write reads the current content again.
		InputStream is = url.openConnection().getInputStream();
		try {
			int n;
			byte[] buf = new byte[bufferSize];
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		} finally {
			is.close();
		}
	}

	@Override
	public long makeDigest(MessageDigest md) throws IOException {
		InputStream is = url.openConnection().getInputStream();
		try {
			long total = 0;
			int n;
			byte[] buf = new byte[bufferSize];
			while ((n = is.read(buf)) > 0) {
				md.update(buf, 0, n);
				total += n;
			}
			return total;
		} finally {
			is.close();
		}
	}

	@Override
	public void readFromStream(InputStream is) throws IOException {
		// Only file URLs can be written, as the target is opened as a local file.
		if (!isUpdateable()) {
			throw new UnsupportedOperationException();
		}
		String path = url.getFile();
		// optional second file, derived from the path by the configured regex
		String replacementPath = null;
		if (writeReplacement != null && writeReplaceRegex != null) {
			// For example, path /data/a.css with regex css$ and replacement min.css gives
			// /data/a.min.css.
			replacementPath = path.replaceFirst(writeReplaceRegex, writeReplacement);
		}
		File file = new File(path);
		if (!file.exists()) {
			throw new IOException("File [" + file + "] may not be updated, beacuse it does not exist.");
		}
		// Opening the stream truncates the existing file before any new bytes arrive.
		OutputStream os = new FileOutputStream(file);
		OutputStream replacementOs = null;
		File replacementFile = null;
		if (replacementPath != null) {
			replacementFile = new File(replacementPath);
			// the replacement file is only updated, if it already exists.
			if (replacementFile.exists()) {
				log.info("Updating replacement resource at path [{}].", replacementPath);
				try {
					replacementOs = new FileOutputStream(replacementPath);
				} catch (IOException e) {
					// The primary stream is already open, so it is closed before rethrowing.
					os.close();
					throw e;
				}
			} else {
				log.warn("Not updating replacement resource at path [{}], beacuse it does not exist.", replacementPath);
			}
		}
		try {
			int n;
			byte[] buf = new byte[bufferSize];
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
				if (replacementOs != null) {
					replacementOs.write(buf, 0, n);
				}
			}
		} finally {
			// Close failures are only logged, so an exception from the copy loop is not replaced.
			try {
				os.close();
			} catch (IOException e) {
				log.warn("Error closing output file [" + file + "]", e);
			}
			if (replacementOs != null) {
				try {
					replacementOs.close();
				} catch (IOException e) {
					log.warn("Error closing replacement file [" + replacementFile + "]", e);
				}
			}
		}
	}

	@Override
	public Date getLastModified() {
		// Returns null for non-file URLs and for files that do not exist.
		if (isUpdateable()) {
			File f = new File(url.getFile());
			if (f.exists()) {
				return new Date(f.lastModified());
			}
		}
		return null;
	}

	@Override
	public boolean isUpdateable() {
		return "file".equals(url.getProtocol()); // NOI18N
	}

	@Override
	public boolean isReusable() {
		return false;
	}

	@Override
	public void close() throws IOException {
	}

	public URL getUrl() {
		return url;
	}

	public int getBufferSize() {
		return bufferSize;
	}
}
