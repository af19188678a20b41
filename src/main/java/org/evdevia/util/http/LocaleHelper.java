/*
 * Matches and converts language tags. The anonymous matcher scores one accepted tag against one
 * provided tag by comparing their '-' or '_' separated parts case-insensitively. selectLocale
 * passes that matcher to AcceptHelper to choose among the supported locales.
 */
package org.evdevia.util.http;

import java.util.Locale;

/**
 * Helper for internationalization, especially language selection.
 *
 */
public abstract class LocaleHelper {
	private static final AcceptMatcher LOCALE_MATCHER = new AcceptMatcher() {

		@Override
		public double matchItem(String accepted, String provided) {
			int apos = 0;
			int ppos = 0;
			int nitems = 0;
			// Walks both tags part by part. "en-US" vs "en-us" gives 1.0. "en" vs "en-GB" runs out
			// on the accepted side first and gives 0.6. "en-GB" vs "en" gives 0.5. "en-GB" vs
			// "en-US" differs after one equal part and gives 0.25. "de" vs "en" gives 0.0.
			for (;;) {
				int napos = accepted.indexOf('-', apos);
				if (napos < 0) {
					napos = accepted.indexOf('_', apos);
				}
				int nppos = provided.indexOf('-', ppos);
				if (nppos < 0) {
					nppos = provided.indexOf('_', ppos);
				}
				String apart = napos < 0 ? accepted.substring(apos) : accepted.substring(apos, napos);
				String ppart = nppos < 0 ? provided.substring(ppos) : provided.substring(ppos, nppos);
				if (apart.compareToIgnoreCase(ppart) != 0) {
					return nitems > 0 ? 0.25 : 0.0;
				}
				++nitems;
				/* All parts so far are equal; check whether either side is exhausted. */
				if (napos < 0) {
					return nppos < 0 ? 1.0 : 0.6;
				}
				if (nppos < 0) {
					return 0.5;
				}
				apos = napos + 1;
				ppos = nppos + 1;
			}
		}
	};

	public static final AcceptMatcher getLocaleMatcher() {
		return LOCALE_MATCHER;
	}

	public static String selectLocale(String acceptLanguage, String[] supportedLocales) {
		return AcceptHelper.selectAcceptItem(acceptLanguage, supportedLocales, LOCALE_MATCHER);
	}

	public static Locale localeFromXsLanguage(String lang) {
		// The limit of 2 keeps the remainder whole, so "zh-Hant-TW" becomes language zh and
		// country Hant-TW.
		String[] parts = lang.split("-", 2);
		if (parts.length == 1) {
			// Only tags longer than four characters are split on '_', so "en_US" becomes language
			// en and country US, while a shorter tag is used whole as the language.
			if (lang.length() > 4) {
				parts = lang.split("_", 2);
				if (parts.length > 1) {
					return new Locale(parts[0], parts[1]);
				}
			}
			return new Locale(parts[0]);
		}
		return new Locale(parts[0], parts[1]);
	}
	
	public static String toXsLanguage(Locale locale) {
		// Joins country with '-', so Locale("pt","BR") gives "pt-BR". Any variant is dropped.
		if (locale.getCountry() != null && !locale.getCountry().isEmpty()) {
			return locale.getLanguage() + "-" + locale.getCountry();
		}
		return locale.getLanguage();
	}
}
