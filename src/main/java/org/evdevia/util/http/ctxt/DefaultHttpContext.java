/*
 * Loads a mime.types-style table once, when the class is initialized, and answers MIME type
 * lookups by file name and extension lookups by MIME type. The table is read from the file named
 * by a system property if that property is set, and from a class path resource beside this class
 * otherwise. Both static maps are filled only in the static initializer and are only read
 * afterwards. A single shared instance is returned by getInstance.
 */
package org.evdevia.util.http.ctxt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHttpContext implements HttpContext {
	public static final String MIME_TYPES_PROPERTY = "org.evdevia.util.http.mimeTypes";
	
	private static final String MIME_TYPES_RESOURCE = "mime.types";

	private static final Logger log = LoggerFactory.getLogger(DefaultHttpContext.class);
	
	private static final Map<String,String> extensionMimeTypes;
	private static final Map<String,String> mimeTypeToExtension;
	
	static {
		InputStream is = null;
		try {
			String fn =  System.getProperty(MIME_TYPES_PROPERTY);
			if (fn == null) {
				if (log.isDebugEnabled()) {
					log.debug("Parsing MIME type mapping from built-in class path resource [{}] in [{}].", MIME_TYPES_RESOURCE, DefaultHttpContext.class.getPackage());
				}
				is = DefaultHttpContext.class.getResourceAsStream(MIME_TYPES_RESOURCE);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Parsing MIME type mapping from file [{}] configured by property [{}].", fn, MIME_TYPES_PROPERTY);
				}
				is = new FileInputStream(fn);
			}

			String line;
			Reader r = new InputStreamReader(is, "UTF-8");
			LineNumberReader lnr = new LineNumberReader(r);
			extensionMimeTypes = new HashMap<String, String>(128);
			mimeTypeToExtension = new HashMap<String, String>();
			while ((line = lnr.readLine()) != null) {
				// Blank lines and lines starting with '#' or ';' are comments in the table format.
				if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == ';')
					continue;
				// For example, "text/html html htm" maps html and htm to text/html, and maps
				// text/html back to html, its first listed extension.
				String[] parts = line.split("[ \t]+");
				// A type listed with no extensions adds nothing to either map.
				if (parts.length > 1) {
					// If a type appears on several lines, its last line decides the reverse
					// mapping.
					mimeTypeToExtension.put(parts[0], parts[1]);
					for (int i = 1; i < parts.length; ++i) {
						// On a duplicate extension the later line wins, and a warning is logged.
						String ov = extensionMimeTypes.put(parts[i], parts[0]);
						if (log.isDebugEnabled()) {
							log.debug("Adding extension mapping [{}->{}]", parts[i], parts[0]);
						}
						if (ov != null)
							log.warn("Duplicate extension [{}]", parts[i]);
					}
				}
			}
			r.close();
		} catch (IOException e) {
			// The unchecked exception makes class initialization fail, so the class cannot be used
			// afterwards.
			throw new RuntimeException("Error parsing resource [" + MIME_TYPES_RESOURCE + "]");
		} finally {
			// Runs on failure too, when the reader close above was never reached.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.warn("Error closing mime.types input stream", e);
				}
			}
		}
	}	
	
	/**
	 * Declared after the static block, so the maps are already filled when the instance is
	 * created.
	 */
	private static final HttpContext INSTANCE = new DefaultHttpContext();
	
	public static final HttpContext getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a read-only view of the live map, not a copy.
	 */
	public static final Map<String,String> getExtensionMimeTypes() {
		return Collections.unmodifiableMap(extensionMimeTypes);
	}
	
	@Override
	public String getMimeType(String name) {
		String mimeType = null;
		// For example, "a.tar.gz" tries "gz" first and, if that is unmapped, "tar.gz". A name
		// without a dot gives null.
		int dpos = name.lastIndexOf('.');
		if (dpos >= 0) {
			// Locale.US keeps lowercasing independent of the default locale.
			String ext = name.substring(dpos + 1).toLowerCase(Locale.US);
			mimeType = extensionMimeTypes.get(ext);
			if (mimeType == null && dpos > 0) {
				dpos = name.lastIndexOf('.', dpos - 1);
				if (dpos >= 0) {
					ext = name.substring(dpos + 1).toLowerCase(Locale.US);
					mimeType = extensionMimeTypes.get(ext);
				}
			}
		}
		return mimeType;
	}

	@Override
	public String getExtension(String mimeType) {
		// Matches the MIME type exactly, with no case folding, and returns null for unknown types.
		if (mimeTypeToExtension.containsKey(mimeType))
			return mimeTypeToExtension.get(mimeType);
		return null;
	}
}
