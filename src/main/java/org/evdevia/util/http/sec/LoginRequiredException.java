package org.evdevia.util.http.sec;

/**
 * Thrown when a call needs a logged-in user; carries the URL to log in at. Unchecked, so it may
 * leave proxied methods that do not declare it.
 */
public class LoginRequiredException extends RuntimeException {
	private static final long serialVersionUID = 4625313410942528631L;

	private final String loginUrl;

	public LoginRequiredException(String loginUrl) {
		// A null loginUrl shows as "[null]" in the message.
		super("Login required at [" + loginUrl + "].");
		this.loginUrl = loginUrl;
	}

	public String getLoginUrl() {
		return loginUrl;
	}
}
