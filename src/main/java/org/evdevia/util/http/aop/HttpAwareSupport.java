/*
 * Keeps the servlet request and response of the current thread in ThreadLocalManager under two
 * configurable keys, and subclasses read them back through the getters while a call runs. Both
 * keys must be set before any bind or lookup happens. bindRequestResponseClosable wraps each
 * object in a ThreadBoundAutoClosingResource and returns a single closable for both.
 */
package org.evdevia.util.http.aop;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.autoclose.NoExceptionClosable;
import org.evdevia.util.aop.autoclose.ThreadBoundAutoClosingResource;

public abstract class HttpAwareSupport implements IHttpAwareSupport {
    private String requestThreadLocalKey;
    private String responseThreadLocalKey;
    
    @Override
    public HttpServletRequest getThreadLocalRequest() {
        return (HttpServletRequest)ThreadLocalManager.getBoundResource(this.requestThreadLocalKey);
    }

    @Override
    public HttpServletResponse getThreadLocalResponse() {
        return (HttpServletResponse)ThreadLocalManager.getBoundResource(this.responseThreadLocalKey);
    }

    @Override
    public String getRequestThreadLocalKey() {
        return requestThreadLocalKey;
    }
    public void setRequestThreadLocalKey(String requestThreadLocalKey) {
        this.requestThreadLocalKey = requestThreadLocalKey;
    }

    @Override
    public String getResponseThreadLocalKey() {
        return responseThreadLocalKey;
    }
    public void setResponseThreadLocalKey(String responseThreadLocalKey) {
        this.responseThreadLocalKey = responseThreadLocalKey;
    }

    @Override
    public NoExceptionClosable bindRequestResponseClosable(HttpServletRequest request, HttpServletResponse response) {
        NoExceptionClosable requestResource = new ThreadBoundAutoClosingResource(requestThreadLocalKey, request);
        NoExceptionClosable responseResource = new ThreadBoundAutoClosingResource(responseThreadLocalKey, response);
        // Closes in reverse order of creation, response first and then request.
        return () -> {
            responseResource.close();
            requestResource.close();
        };
    }
}
