package org.evdevia.util.http;

import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Scanners for HTTP header values (RFC 7230 tokens and quoted strings); each advances the given
 * position past what it read. Whitespace is space and tab.
 */
public abstract class HeaderParser {
	/**
	 * Together with ASCII letters and digits, these make up the tchar set of RFC 7230.
	 */
	private static final String TOKEN_SPECIALS = "!#$%&'*+-.^_`|~"; //$NON-NLS-1$

	private static boolean isTokenChar(char c) {
		// c < 128 keeps out the non-ASCII letters and digits that isLetterOrDigit accepts.
		return c < 128 && (Character.isLetterOrDigit(c) || TOKEN_SPECIALS.indexOf(c) >= 0);
	}

	public static void skipWhite(String s, ParsePosition pos) {
		int i = pos.getIndex();
		// CR and LF are not skipped.
		while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) {
			++i;
		}
		pos.setIndex(i);
	}

	private static String readToken(String s, ParsePosition pos) {
		int start = pos.getIndex();
		int i = start;
		while (i < s.length() && isTokenChar(s.charAt(i))) {
			++i;
		}
		pos.setIndex(i);
		return s.substring(start, i);
	}

	public static String parseToken(String s, ParsePosition pos) throws ParseException {
		skipWhite(s, pos);
		String token = readToken(s, pos);
		// The error offset is the first position after the skipped whitespace.
		if (token.isEmpty()) {
			throw new ParseException("Token expected in [" + s + "]", pos.getIndex());
		}
		return token;
	}

	/**
	 * A quoted string is returned without its quotes and with its backslash escapes resolved; a
	 * token may be empty.
	 */
	public static String parseTokenOrQuotedString(String s, ParsePosition pos) throws ParseException {
		skipWhite(s, pos);
		int i = pos.getIndex();
		// At the end of the input or before a token, readToken may return "" without an error.
		if (i >= s.length() || s.charAt(i) != '"') {
			return readToken(s, pos);
		}
		StringBuilder sb = new StringBuilder();
		for (++i; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c == '"') {
				// The position moves past the closing quote only on success. On failure it stays
				// at the opening quote, which becomes the error offset.
				pos.setIndex(i + 1);
				return sb.toString();
			}
			// A backslash that is the last character is kept as it is. The loop then ends and
			// "unclosed" is thrown.
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
			}
			sb.append(c);
		}
		throw new ParseException("Unclosed quoted string in [" + s + "]", pos.getIndex());
	}

	public static char expectSeparator(String s, ParsePosition pos, char separator, boolean required) throws ParseException {
		return expectSeparator(s, pos, String.valueOf(separator), required);
	}

	/**
	 * @return the separator consumed, or '\0' at the end of the input when none is required.
	 */
	public static char expectSeparator(String s, ParsePosition pos, String separators, boolean required) throws ParseException {
		skipWhite(s, pos);
		int i = pos.getIndex();
		if (i >= s.length()) {
			if (required) {
				throw new ParseException("One of [" + separators + "] expected at the end of [" + s + "]", i);
			}
			// Callers tell the end of the input from a consumed separator by this '\0'.
			return '\0';
		}
		char c = s.charAt(i);
		// Any other character throws without moving the position.
		if (separators.indexOf(c) < 0) {
			throw new ParseException("One of [" + separators + "] expected in [" + s + "]", i);
		}
		pos.setIndex(i + 1);
		return c;
	}
}
