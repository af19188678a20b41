package org.evdevia.util.aop.autoclose;

import org.evdevia.util.aop.ThreadLocalManager;

/**
 * Binds a resource to the current thread under a key while it is open; close unbinds the key.
 */
public class ThreadBoundAutoClosingResource implements NoExceptionClosable {
	private final String key;

	/**
	 * The resource is bound as soon as this object is built, before the try body runs.
	 */
	public ThreadBoundAutoClosingResource(String key, Object resource) {
		this.key = key;
		ThreadLocalManager.bindResource(key, resource);
	}

	@Override
	public void close() {
		// Removes whatever is bound under the key, even a value bound over this one.
		ThreadLocalManager.unbindResource(key);
	}
}
