/*
 * Implements CheckLoginService on top of HttpLoginService, working on the request bound to the
 * current thread by HttpAwareSupport. Each method reads that request at call time, so the methods
 * are only usable while a request is bound. loginService must be set, because every path
 * dereferences it. The page token check is optional and only runs when a PageTokenService is
 * configured.
 */
package org.evdevia.util.http.aop;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Locale;
import java.util.TimeZone;

import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.sec.CheckLoginService;
import org.evdevia.util.http.sec.HttpCheckLoginHelper;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.http.sec.LoginRequiredException;
import org.evdevia.util.http.sec.PageTokenService;

public class HttpCheckLoginService extends HttpAwareSupport implements CheckLoginService {
    private HttpLoginService loginService;
    private PageTokenService pageTokenService;
    
    /**
     * The page token is checked before login. Either failure throws LoginRequiredException
     * carrying the login URL, and on success the principal's name is returned.
     */
    @Override
    public String checkLogin() throws LoginRequiredException {
        HttpServletRequest req = getThreadLocalRequest();
        if (pageTokenService != null) {
            String pageToken = HttpCheckLoginHelper.getPageToken(req);
            if (!pageTokenService.checkPageToken(req, pageToken))
                throw new LoginRequiredException(loginService.getLoginUrl());
        }
        Principal user = loginService.checkLogin(getThreadLocalRequest());
        if (user == null)
            throw new LoginRequiredException(loginService.getLoginUrl());
        return user.getName();
    }

    @Override
    public String getLocale() {
        HttpServletRequest req = getThreadLocalRequest();
        Locale loc = HttpCheckLoginHelper.getLoginLocale(loginService, req);
        // Converts the resolved login locale to a string through LocaleHelper.toXsLanguage, not
        // through Locale.toString.
        return LocaleHelper.toXsLanguage(loc);
    }

    @Override
    public String getTimeZone() {
        HttpServletRequest req = getThreadLocalRequest();
        TimeZone tz = HttpCheckLoginHelper.getLoginTimeZone(loginService, req);
        // Returns the zone identifier, e.g. "Europe/Berlin", rather than an offset.
        return tz.getID();
    }

    @Override
    public boolean checkPermission(String contextUrl) {
        return loginService.checkPermission(getThreadLocalRequest(), contextUrl);
    }

    @Override
    public String getLoginUrl() {
        return loginService.getLoginUrl();
    }

    @Override
    public void logout() {
        loginService.logout(getThreadLocalRequest());
    }
    
    public HttpLoginService getLoginService() {
        return loginService;
    }
    public void setLoginService(HttpLoginService loginService) {
        this.loginService = loginService;
    }
    public PageTokenService getPageTokenService() {
        return pageTokenService;
    }
    public void setPageTokenService(PageTokenService pageTokenService) {
        this.pageTokenService = pageTokenService;
    }
}
