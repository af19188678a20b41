/*
 * Exposes the servlet request and response bound to the current thread under configurable keys,
 * and binds both for the span of a returned closable.
 */
package org.evdevia.util.http.aop;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.evdevia.util.aop.autoclose.NoExceptionClosable;

public interface IHttpAwareSupport {
    HttpServletRequest getThreadLocalRequest();
    HttpServletResponse getThreadLocalResponse();
    String getRequestThreadLocalKey();
    String getResponseThreadLocalKey();
    NoExceptionClosable bindRequestResponseClosable(HttpServletRequest request, HttpServletResponse response);
}
