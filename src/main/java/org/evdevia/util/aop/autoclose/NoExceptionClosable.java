package org.evdevia.util.aop.autoclose;

/**
 * An AutoCloseable whose close throws no checked exception, for try-with-resources without catch.
 */
public interface NoExceptionClosable extends AutoCloseable {
	/**
	 * An override may drop the checked exception of AutoCloseable.close.
	 */
	@Override
	void close();
}
