/*
 * Tests the package's static helpers and resource classes directly, with no server: URL encoding
 * and query parsing, locale choice from Accept-Language, Forwarded header parsing, MIME type
 * lookup, and digesting, copying and rewriting resources. Each test method stands alone, and the
 * last one keeps every file it writes inside a JUnit temporary directory.
 */
package org.evdevia.util.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.evdevia.util.http.ctxt.DefaultHttpContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpersTest {
	@Test
	void urlHelperEncodesAppendsAndParsesQueries() {
		// Form encoding turns a space into '+', escapes '/' and writes 'ä' as its two UTF-8 bytes,
		// %C3%A4; decoding reverses all three.
		assertEquals("a+b%2Fc%C3%A4", UrlHelper.encodeUtf8("a b/cä"));
		assertEquals("a b/cä", UrlHelper.decodeUtf8("a+b%2Fc%C3%A4"));
		// A null value appends the bare name. The separator is '?' when the URL has no query yet
		// and '&' when it has one.
		assertEquals("/p?k=a+b", UrlHelper.appendQueryParameterToUrl("/p", "k", "a b"));
		assertEquals("/p?x&flag", UrlHelper.appendQueryParameterToUrl("/p?x", "flag", null));
		assertEquals("k=v", UrlHelper.appendQueryParameter(null, "k", "v"));
		assertEquals("a=1&k", UrlHelper.appendQueryParameter("a=1", "k", null));

		// Repeated names collect their values in order, a name without '=' maps to a list holding
		// one null, and %20 decodes to a space.
		Map<String, List<String>> q = UrlHelper.parseQuery("a=1&b&a=2&c=x%20y");
		assertEquals(List.of("1", "2"), q.get("a"));
		// Arrays.asList is needed here because List.of throws on a null element.
		assertEquals(Arrays.asList((String) null), q.get("b"));
		assertEquals("x y", UrlHelper.getStringParameter(q, "c"));
		assertNull(UrlHelper.parseQuery(null));

		// The typed getters take the first of repeated values, so a gives 1 and not 2, and n gives
		// 7 and not 8. A name without a value gives null, not an exception.
		assertEquals(1, UrlHelper.getIntegerParameter(q, "a"));
		assertEquals(7L, UrlHelper.getLongParameter("n=7&n=8", "n"));
		assertEquals(2.5, UrlHelper.getDoubleParameter("d=2.5", "d"));
		assertEquals(Boolean.TRUE, UrlHelper.getBooleanParameter("b=TRUE", "b"));
		assertNull(UrlHelper.getIntegerParameter("b", "b"));
		assertNull(UrlHelper.getLongParameter(q, "missing"));
		// The exception message must name the failing parameter in brackets.
		NumberFormatException e = assertThrows(NumberFormatException.class, () -> UrlHelper.getIntegerParameter("n=x", "n"));
		assertTrue(e.getMessage().contains("[n]"));

		// The header carries both a plain filename, with the non-ASCII character percent-encoded,
		// and a filename* form in which the space is %20 rather than '+'.
		assertEquals("attachment; filename=\"a b%C3%A4.txt\"; filename*=UTF-8''a%20b%C3%A4.txt",
				UrlHelper.getCompatibleContentDispositionAttachmentHeader("a bä.txt"));
	}

	@Test
	void localeHelperSelectsByQualityAndMatch() {
		// Traces: "de" (q=0.8) beats "en" (q=0.5). "de_AT" wins, so '_' in a provided item matches
		// '-' in the header. "en-GB" is picked although only "en" is accepted. q=0 rules out "de".
		// With neither fr nor it accepted, the result is null.
		String accept = "de-AT,de;q=0.8,en;q=0.5";
		assertEquals("de", LocaleHelper.selectLocale(accept, new String[] { "en", "de" }));
		assertEquals("de_AT", LocaleHelper.selectLocale(accept, new String[] { "de_DE", "de_AT" }));
		assertEquals("en-GB", LocaleHelper.selectLocale(accept, new String[] { "fr", "en-GB" }));
		assertEquals("en", LocaleHelper.selectLocale("de;q=0, en", new String[] { "de", "en" }));
		assertNull(LocaleHelper.selectLocale(accept, new String[] { "fr", "it" }));

		// Either '-' or '_' is read as the separator. toXsLanguage writes '-' and drops the
		// variant "x".
		assertEquals(new Locale("de", "AT"), LocaleHelper.localeFromXsLanguage("de-AT"));
		assertEquals(new Locale("de", "AT"), LocaleHelper.localeFromXsLanguage("de_AT"));
		assertEquals(new Locale("de"), LocaleHelper.localeFromXsLanguage("de"));
		assertEquals("de-AT", LocaleHelper.toXsLanguage(new Locale("de", "AT", "x")));
		assertEquals("fr", LocaleHelper.toXsLanguage(Locale.FRENCH));
	}

	@Test
	void forwardedHeadersParse() throws ParseException {
		List<ForwardedInfo> infos = new ArrayList<>();
		// The header holds three comma-separated elements. Parameter names match
		// case-insensitively ("For"), a quoted value keeps its brackets and colon, \" unescapes to
		// a quote, and an empty for= leaves the client null.
		RequestHelper.parseForwarded(infos, "for=a;proto=https, For=\"[2001:db8::1]:80\";by=\"p\\\"x\" ,for=;host=h");
		assertEquals(3, infos.size());
		assertEquals("https", infos.get(0).getProto());
		assertEquals("[2001:db8::1]:80", infos.get(1).getClient());
		assertEquals("p\"x", infos.get(1).getBy());
		assertNull(infos.get(2).getClient());
		assertEquals("h", infos.get(2).getHost());

		assertEquals("b", RequestHelper.parseFirstForwarded("  for=\"b\" ; proto=http, for=c").getClient());
		// The first element holds only empty values, so the result is null, even though the second
		// element has a client.
		assertNull(RequestHelper.parseFirstForwarded("for=;by=, for=c"));
		// The bad inputs are a name without '=', a value without a name, an unclosed quote, and
		// two values separated only by a space. The third argument labels the failing case.
		for (String bad : new String[] { "for", "=a", "for=\"open", "for=a b" }) {
			assertThrows(ParseException.class, () -> RequestHelper.parseFirstForwarded(bad), bad);
		}
	}

	@Test
	void mimeTypesByLastOrLastTwoExtensions() {
		// Extensions match case-insensitively. "min.JS.map" resolves by its last two extensions,
		// "min.js" by its last one, and a lone "map" is unknown. getExtension, by contrast,
		// matches the MIME type case-sensitively.
		assertEquals("text/html", DefaultHttpContext.getInstance().getMimeType("/a/Index.HTML"));
		assertEquals("application/json", DefaultHttpContext.getInstance().getMimeType("app.min.JS.map"));
		assertEquals("text/javascript", DefaultHttpContext.getInstance().getMimeType("app.min.js"));
		assertNull(DefaultHttpContext.getInstance().getMimeType("x.map"));
		assertNull(DefaultHttpContext.getInstance().getMimeType("README"));
		assertEquals("jpg", DefaultHttpContext.getInstance().getExtension("image/jpeg"));
		assertNull(DefaultHttpContext.getInstance().getExtension("IMAGE/JPEG"));
	}

	@Test
	void resourcesWriteDigestAndUpdate(@TempDir Path dir) throws Exception {
		byte[] data = "some bytes".getBytes(StandardCharsets.UTF_8);
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// With a 3-byte buffer, the 10 bytes are read as 3+3+3+1, which covers a short final read.
		// makeDigest returns the byte count and feeds md, and md.digest() resets md so it can be
		// reused at the next digest.
		assertEquals(data.length, new InputStreamHttpResource(new ByteArrayInputStream(data), 3).makeDigest(md));
		assertArrayEquals(sha1, md.digest());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new InputStreamHttpResource(new ByteArrayInputStream(data), 4).writeToStream(out);
		assertArrayEquals(data, out.toByteArray());

		Path file = Files.write(dir.resolve("r.txt"), data);
		Path copy = Files.writeString(dir.resolve("r.copy"), "old");
		URLHttpResource res = new URLHttpResource(file.toUri().toURL(), 4);
		assertEquals(data.length, res.makeDigest(md));
		assertArrayEquals(sha1, md.digest());
		out.reset();
		res.writeToStream(out);
		assertArrayEquals(data, out.toByteArray());
		assertEquals(file.toFile().lastModified(), res.getLastModified().getTime());

		// After the write, the same content also goes to the path made by replacing a trailing
		// ".txt" with ".copy", so r.copy changes from "old".
		res.setWritePlacement("\\.txt$", ".copy");
		res.readFromStream(new ByteArrayInputStream("new content".getBytes(StandardCharsets.UTF_8)));
		assertEquals("new content", Files.readString(file));
		assertEquals("new content", Files.readString(copy));

		// Writing to a missing file fails and must not create it. An http URL is not updateable
		// and rejects writes outright.
		URLHttpResource missing = new URLHttpResource(dir.resolve("none.txt").toUri().toURL());
		assertNull(missing.getLastModified());
		assertThrows(IOException.class, () -> missing.readFromStream(new ByteArrayInputStream(data)));
		assertFalse(Files.exists(dir.resolve("none.txt")));
		URLHttpResource remote = new URLHttpResource(URI.create("http://localhost/x").toURL());
		assertFalse(remote.isUpdateable());
		assertThrows(UnsupportedOperationException.class, () -> remote.readFromStream(new ByteArrayInputStream(data)));
	}
}
