/*
 * Supplies the context URL that HttpLoginInterceptor checks permissions against; null skips that
 * check.
 */
package org.evdevia.util.http.aop;

import org.aopalliance.intercept.MethodInvocation;

public interface HttpContextProvider {
    String getContextUrl(MethodInvocation invocation);
}
