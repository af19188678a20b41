/*
 * Intercepts method calls and requires the thread's current request to be logged in before
 * proceeding. It first checks an optional page token from a request header, then the login itself.
 * It then binds the principal, and by default the locale and time zone, to thread locals for the
 * duration of the call. When a context provider yields a context URL, it checks permission for
 * that URL. The finally block always unbinds what was bound, and a LoginRequiredException that
 * carries the configured login URL also logs the user out.
 */
package org.evdevia.util.http.aop;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Locale;
import java.util.TimeZone;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.sec.HttpCheckLoginHelper;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.http.sec.LoginRequiredException;
import org.evdevia.util.http.sec.PageTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpLoginInterceptor extends HttpAwareSupport implements MethodInterceptor {
    private static final Logger log = LoggerFactory.getLogger(HttpLoginInterceptor.class);
    private PageTokenService pageTokenService;
    private HttpLoginService loginService;
    private HttpContextProvider contextProvider;
    /**
     * When null, the principal is bound with bindLoginPrincipal; otherwise it is bound as a
     * resource under this key. The unbind in the finally block mirrors the same choice.
     */
    private String principalThreadLocalKey;
    private boolean bindLocale = true;
    private boolean bindTimeZone = true;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        HttpServletRequest req = this.getThreadLocalRequest();
        if (pageTokenService != null) {
            // A missing header is treated the same as an invalid token.
            String pageToken = req.getHeader(HttpCheckLoginHelper.PAGE_TOKEN_HEADER);
            if (pageToken == null || !pageTokenService.checkPageToken(req, pageToken)) {
                String url = loginService.getLoginUrl();
                log.warn("Try to execute operation [" + invocation.getMethod() + "] without a valid page token LoginRequiredException with login URL [" + url + "].");
                throw new LoginRequiredException(url);
            }
        }
        
        if (loginService == null)
            throw new IllegalStateException("Login Service not configured.");
        Principal principal = loginService.checkLogin(req);

        // Captured before the call so the catch block can compare it with the URL in an exception
        // thrown from inside the call.
        String loginUrl = loginService.getLoginUrl();
        if (principal == null) {
            log.warn("Try to execute operation [" + invocation.getMethod() + "] without login, throwing LoginRequiredException with login URL [" + loginUrl + "].");
            throw new LoginRequiredException(loginUrl);
        }
        
        // A disabled locale or time zone is left null, so it is neither bound nor unbound.
        Locale loc;
        if (this.bindLocale) {
            loc = HttpCheckLoginHelper.getLoginLocale(loginService, req);
        } else {
            loc = null;
        }
        TimeZone tz;
        if (this.bindTimeZone) {
            tz = HttpCheckLoginHelper.getLoginTimeZone(loginService, req);
        } else {
            tz = null;
        }
        // principal is non-null here, having passed the check above, so the principal is always
        // bound.
        if (principal != null) {
            if (principalThreadLocalKey == null)
                ThreadLocalManager.bindLoginPrincipal(principal);
            else 
                ThreadLocalManager.bindResource(principalThreadLocalKey, principal);  
        }
        if (loc != null)
            ThreadLocalManager.bindLoginLocale(loc);
        if (tz != null)
            ThreadLocalManager.bindLoginTimeZone(tz);
        // The try block starts after binding so that finally can undo the bindings even if the
        // provider, the permission check or the call itself throws.
        try {
            String ctxt = null;
            if (contextProvider != null && principal != null)
                ctxt = contextProvider.getContextUrl(invocation);
            if (ctxt != null) {
                // A denial throws SecurityException rather than LoginRequiredException, so the
                // catch below does not log the user out.
                if (!loginService.checkPermission(getThreadLocalRequest(), ctxt)) {
                    String msg = "User [" + principal.getClass().getName() + "::" + principal.getName() + "] is denied to execute operation [" + invocation.getMethod() + "] on context [" + ctxt + "].";
                    log.error(msg);
                    throw new SecurityException(msg);
                } else if (log.isInfoEnabled())
                    log.info("User [" + principal.getClass().getName() + "::" + principal.getName() + "] executes operation [" + invocation.getMethod() + "] in context [" + ctxt + "] with locale [" + loc + "].");
            } else if (log.isInfoEnabled())
                log.info("User [" + principal.getClass().getName() + "::" + principal.getName() + "] executes operation [" + invocation.getMethod() + "] with locale [" + loc + "].");
            return invocation.proceed();
        } catch (LoginRequiredException e) {
            // Only an exception carrying the same login URL triggers logout; one with a different
            // URL is rethrown untouched.
            if (loginUrl != null && loginUrl.equals(e.getLoginUrl())) {
                log.info("Logging out user, because a LoginRequiredException with URL [{}] has been catched.", loginUrl);
                loginService.logout(req);
            }
            throw e;
        } finally {
            // Unbinds in reverse order of binding; the principal is unbound on every path because
            // it was always bound.
            if (tz != null)
                ThreadLocalManager.unbindLoginTimeZone();
            if (loc != null)
                ThreadLocalManager.unbindLoginLocale();
            if (principalThreadLocalKey == null)
                ThreadLocalManager.unbindLoginPrincipal();
            else 
                ThreadLocalManager.unbindResource(principalThreadLocalKey);
        }
    }
    public PageTokenService getPageTokenService() {
        return pageTokenService;
    }
    public void setPageTokenService(PageTokenService pageTokenService) {
        this.pageTokenService = pageTokenService;
    }
    public String getPrincipalThreadLocalKey() {
        return principalThreadLocalKey;
    }
    public void setPrincipalThreadLocalKey(String principalThreadLocalKey) {
        this.principalThreadLocalKey = principalThreadLocalKey;
    }
    public boolean isBindLocale() {
        return bindLocale;
    }
    public void setBindLocale(boolean bindLocale) {
        this.bindLocale = bindLocale;
    }
    public boolean isBindTimeZone() {
        return bindTimeZone;
    }
    public void setBindTimeZone(boolean bindTimeZone) {
        this.bindTimeZone = bindTimeZone;
    }
    public HttpLoginService getLoginService() {
        return loginService;
    }
    public void setLoginService(HttpLoginService loginService) {
        this.loginService = loginService;
    }
    public HttpContextProvider getContextProvider() {
        return contextProvider;
    }
    public void setContextProvider(HttpContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }
}
