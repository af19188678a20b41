package org.evdevia.util.aop;

import java.security.Principal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Resources bound to the current thread by key.
 */
public abstract class ThreadLocalManager {
	public static final String LOGIN_PRINCIPAL_KEY = "org.evdevia.util.aop::loginPrincipal";
	public static final String LOGIN_LOCALE_KEY = "org.evdevia.util.aop::loginLocale";
	public static final String LOGIN_TIME_ZONE_KEY = "org.evdevia.util.aop::loginTimeZone";

	/**
	 * Each thread gets its own map, made on its first get.
	 */
	private static final ThreadLocal<Map<String, Object>> resources = ThreadLocal.withInitial(HashMap::new);

	/**
	 * Binding an existing key replaces its resource without keeping the old one, so an inner bind
	 * followed by an unbind leaves the key unbound.
	 */
	public static void bindResource(String key, Object resource) {
		resources.get().put(key, resource);
	}

	/**
	 * @return the resource bound under the key, or null when none is bound.
	 */
	public static Object getBoundResource(String key) {
		return resources.get().get(key);
	}

	/**
	 * The thread's map is dropped with its last resource, so that no pooled thread keeps it.
	 */
	public static void unbindResource(String key) {
		// On a thread with nothing bound, get makes an empty map and the check below drops it
		// again.
		Map<String, Object> map = resources.get();
		map.remove(key);
		if (map.isEmpty()) {
			resources.remove();
		}
	}

	public static void bindLoginPrincipal(Principal principal) {
		bindResource(LOGIN_PRINCIPAL_KEY, principal);
	}

	public static void unbindLoginPrincipal() {
		unbindResource(LOGIN_PRINCIPAL_KEY);
	}

	public static void bindLoginLocale(Locale locale) {
		bindResource(LOGIN_LOCALE_KEY, locale);
	}

	public static void unbindLoginLocale() {
		unbindResource(LOGIN_LOCALE_KEY);
	}

	public static void bindLoginTimeZone(TimeZone timeZone) {
		bindResource(LOGIN_TIME_ZONE_KEY, timeZone);
	}

	public static void unbindLoginTimeZone() {
		unbindResource(LOGIN_TIME_ZONE_KEY);
	}
}
