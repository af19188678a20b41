package org.evdevia.util.http;

import java.io.IOException;

/**
 * Callers must handle a null result and close any resource returned.
 */
public interface HttpResourceResolver {
	/**
	 * Obtain a {@link HttpResource} from a path and actually lock it in server resources.
	 * 
	 * @param path
	 * @param bufferSize
	 * @return The resolved resource or null
	 */
	public HttpResource resolveResource(String path, int bufferSize) throws IOException;
}
