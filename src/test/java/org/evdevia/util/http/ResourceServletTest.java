/*
 * Serves files from a JUnit temporary directory through ResourceServlet on a fresh TestServer for
 * each test, and checks status codes, headers and bodies. Every test first calls start, which
 * creates the server, then configures servlets through init parameters or setters, and only then
 * calls server.start. The stop method closes the server after each test. The cases cover caching
 * tags and 304 answers, gzip, aliases and redirects, plugins, module and delegate resolvers, and a
 * PUT allowed by a CORS preflight.
 */
package org.evdevia.util.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.evdevia.util.http.ctxt.DefaultHttpContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceServletTest {
	@TempDir
	Path dir;
	TestServer server;

	@AfterEach
	void stop() throws Exception {
		server.close();
	}

	/**
	 * Init parameters alternate name and value. The server is returned unstarted so the caller can
	 * still configure the servlet and add others.
	 */
	private ResourceServlet start(String... initParams) throws Exception {
		server = new TestServer(dir);
		ResourceServlet servlet = new ResourceServlet();
		server.add(servlet, "/res/*", initParams);
		return servlet;
	}

	private Path write(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content);
	}

	/** Hands out file: resources for the files under dir, as a caller's resolver does. */
	private HttpResourceResolver files() {
		return (path, bufSize) -> {
			// Dropping the leading '/' keeps the result under dir, because Path.resolve returns an
			// absolute argument unchanged. A missing file gives null.
			Path file = dir.resolve(path.substring(1));
			return Files.exists(file) ? new URLHttpResource(file.toUri().toURL(), bufSize) : null;
		};
	}

	@Test
	void getServesWithCachingHeadersAndAnswers304() throws Exception {
		write("a.txt", "hello");
		write("app.nocache.js", "x()");
		// Besides /res, the same files are mounted at /zero with max-age 0, at /none with no
		// resourcePath, and at "/" as the root context.
		start("resourcePath", "").setAdditionalHeaders(Map.of("X-Content-Type-Options", "nosniff"));
		server.add(new ResourceServlet(), "/zero/*", "resourcePath", "", "maxAgeSeconds", "0");
		server.add(new ResourceServlet(), "/none/*");
		ResourceServlet root = new ResourceServlet();
		root.setResourcePath("");
		root.setRootContext(true);
		server.add(root, "/");
		server.start();

		HttpResponse<String> r = server.get("/res/a.txt");
		assertEquals(200, r.statusCode());
		assertEquals("hello", r.body());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		assertEquals("5", r.headers().firstValue("Content-Length").get());
		assertTrue(r.headers().firstValue("Last-Modified").isPresent());
		assertTrue(r.headers().firstValue("Expires").isPresent());
		// No maxAgeSeconds is given here, so 3600 is the servlet's default.
		assertEquals("max-age=3600", r.headers().firstValue("Cache-Control").get());
		assertEquals("nosniff", r.headers().firstValue("X-Content-Type-Options").get());
		String etag = r.headers().firstValue("ETag").get();
		// 28 base64 characters encode 20 bytes, since 7 groups of 3 bytes give 28 characters, the
		// last one padding.
		assertTrue(etag.matches("\"[A-Za-z0-9+/=]{28}\""), etag);

		HttpResponse<String> again = server.get("/res/a.txt", "If-None-Match", etag);
		assertEquals(304, again.statusCode());
		assertEquals("", again.body());

		assertEquals(404, server.get("/res/missing.txt").statusCode());
		assertEquals(404, server.get("/none/a.txt").statusCode());
		// A ".nocache." file name, and equally a max-age of 0, gives no-cache instead of max-age.
		assertEquals("no-cache", server.get("/res/app.nocache.js").headers().firstValue("Cache-Control").get());
		assertEquals("no-cache", server.get("/zero/a.txt").headers().firstValue("Cache-Control").get());
		assertEquals("hello", server.get("/a.txt").body());
	}

	@Test
	void ifNoneMatchComparesQuotedStrongTagsOfAList() throws Exception {
		write("a.txt", "hello");
		start("resourcePath", "");
		server.start();
		String etag = server.get("/res/a.txt").headers().firstValue("ETag").get();
		// Any strong tag in the list matches. The weak "W/" form and the unquoted tag do not, so
		// both get 200.
		assertEquals(304, server.get("/res/a.txt", "If-None-Match", "\"other\", " + etag).statusCode());
		assertEquals(200, server.get("/res/a.txt", "If-None-Match", "W/" + etag).statusCode());
		assertEquals(200, server.get("/res/a.txt", "If-None-Match", etag.replace("\"", "")).statusCode());
	}

	@Test
	void gzipForClientsThatAcceptItAboveMinCompressionSize() throws Exception {
		// "compress me " is 12 characters, so big holds 240, above the 100 limit. exact.txt holds
		// exactly 100 and stays plain, so the size must exceed the limit. The PNG is excluded by
		// its MIME type, and q=0 refuses gzip.
		String big = "compress me ".repeat(20);
		write("big.txt", big);
		write("big.png", big);
		write("exact.txt", big.substring(0, 100));
		start("resourcePath", "", "minCompressionSize", "100").addExcludeMimeType("image/png");
		server.start();

		// The body is read as bytes so it can be unzipped here.
		HttpResponse<byte[]> gz = server.send(server.request("/res/big.txt", "Accept-Encoding", "gzip, deflate"));
		assertEquals("gzip", gz.headers().firstValue("Content-Encoding").get());
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz.body()))) {
			assertEquals(big, new String(in.readAllBytes()));
		}
		HttpResponse<String> plain = server.get("/res/big.txt");
		assertFalse(plain.headers().firstValue("Content-Encoding").isPresent());
		assertEquals(big, plain.body());
		assertFalse(server.get("/res/big.txt", "Accept-Encoding", "gzip;q=0").headers().firstValue("Content-Encoding").isPresent());
		assertFalse(server.get("/res/big.png", "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding").isPresent());
		assertFalse(server.get("/res/exact.txt", "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding").isPresent());
	}

	@Test
	void aliasesRedirectsAndLocalizedRedirects() throws Exception {
		write("a.txt", "hello");
		write("index.html", "<p>index</p>");
		ResourceServlet servlet = start("resourcePath", "");
		servlet.addAlias("/home", "/a.txt");
		servlet.setCatchAllAlias("/index.html");
		// The "?locales=en,de" key makes a localized redirect. For "de-AT, fr;q=0.9", "de" is
		// chosen and appended as locale=de. For "fr", none of en and de fits, so the plain
		// "/i.html" entry sends the request to /fallback.
		servlet.setRedirects(Map.of("/old", "/new", "/i.html?locales=en,de", "/start", "/i.html", "/fallback"));
		server.start();

		assertEquals("hello", server.get("/res/home").body());
		HttpResponse<String> catchAll = server.get("/res/nothing/here");
		assertEquals("<p>index</p>", catchAll.body());
		// The catch-all answer carries no ETag.
		assertFalse(catchAll.headers().firstValue("ETag").isPresent());
		assertTrue(server.get("/res/old").headers().firstValue("Location").get().endsWith("/new"));
		HttpResponse<String> de = server.get("/res/i.html", "Accept-Language", "de-AT, fr;q=0.9");
		assertEquals(302, de.statusCode());
		assertTrue(de.headers().firstValue("Location").get().endsWith("/start?locale=de"));
		assertTrue(server.get("/res/i.html", "Accept-Language", "fr").headers().firstValue("Location").get().endsWith("/fallback"));
	}

	@Test
	void getAndPostPluginsByExtension() throws Exception {
		ResourceServlet servlet = start();
		servlet.addAlias("/page", "/page.tpl");
		// Plugins are chosen by the extension of the resolved path. The alias makes "/page"
		// resolve to "/page.tpl", which the plugin then sees. POST to an extension without a post
		// plugin gives 405.
		servlet.addGetPlugin("tpl", TestServer.servlet((req, resp) -> resp.getWriter().print("tpl " + RequestHelper.getResolvedPath(req))));
		servlet.addPostPlugin("do", TestServer.servlet((req, resp) -> resp.getWriter().print("posted " + req.getPathInfo())));
		server.start();

		assertEquals("tpl /page.tpl", server.get("/res/page").body());
		assertEquals("tpl /x.tpl", server.get("/res/x.tpl").body());
		assertEquals("posted /a.do", new String(server.send(server.request("/res/a.do").POST(HttpRequest.BodyPublishers.ofString("x"))).body()));
		assertEquals(405, server.send(server.request("/res/a.txt").POST(HttpRequest.BodyPublishers.ofString("x"))).statusCode());
	}

	@Test
	void resourcesFromModuleAndDelegateResolver() throws Exception {
		write("a.txt", "from context");
		Path d = write("d.txt", "from delegate");
		// resourcePath names a class path package located through the hint class. mime.types is
		// compared byte for byte with the class path copy.
		ResourceServlet module = start("resourcePath", "/org/evdevia/util/http/ctxt");
		module.setResourceModuleHint(ResourceServletTest.class);
		// the delegate does not hand out a.txt, which the servlet context holds
		HttpResourceResolver delegate = (path, bufSize) -> path.equals("/a.txt") ? null : files().resolveResource(path, bufSize);
		// With the delegate alone, a.txt is 404 even though the context holds it. With the
		// fallback flag, the context's a.txt is served.
		ResourceServlet only = new ResourceServlet();
		only.setResourcePath("");
		only.setDelegateResolver(delegate);
		server.add(only, "/only/*");
		ResourceServlet fallback = new ResourceServlet();
		fallback.setResourcePath("");
		fallback.setDelegateResolver(delegate);
		fallback.setFallbackToModule(true);
		server.add(fallback, "/fallback/*");
		server.start();

		try (InputStream in = DefaultHttpContext.class.getResourceAsStream("mime.types")) {
			assertArrayEquals(in.readAllBytes(), server.send(server.request("/res/mime.types")).body());
		}
		HttpResponse<String> r = server.get("/only/d.txt");
		assertEquals("from delegate", r.body());
		assertEquals(404, server.get("/only/a.txt").statusCode());
		assertEquals("from context", server.get("/fallback/a.txt").body());

		// a file changed on disk is digested anew
		String etag = r.headers().firstValue("ETag").get();
		// The modification time is moved a minute back, so the change shows only as an older time.
		// A fresh body and a new tag are still expected.
		Files.writeString(d, "changed");
		d.toFile().setLastModified(d.toFile().lastModified() - 60000);
		HttpResponse<String> changed = server.get("/only/d.txt", "If-None-Match", etag);
		assertEquals(200, changed.statusCode());
		assertEquals("changed", changed.body());
		assertNotEquals(etag, changed.headers().firstValue("ETag").get());
	}

	@Test
	void putAfterPreflightUpdatesResourceOnce() throws Exception {
		write("doc.txt", "old");
		Path copy = write("doc.bak", "old");
		ResourceServlet servlet = start("resourcePath", "");
		servlet.setDelegateResolver(files());
		servlet.setPutOriginRegex(Pattern.compile("https://ok\\.example"));
		servlet.setWriteReplaceRegex("\\.txt$");
		servlet.setWriteReplacement(".bak");
		server.start();
		String etag = server.get("/res/doc.txt").headers().firstValue("ETag").get();

		// The origin matches the PUT regex, so the preflight answers with the allowed methods and
		// echoes the origin.
		HttpResponse<byte[]> preflight = server.send(server.request("/res/doc.txt", "Origin", "https://ok.example",
				"Access-Control-Request-Method", "PUT").method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
		assertEquals("GET, PUT, OPTIONS", preflight.headers().firstValue("Allow").get());
		assertEquals("https://ok.example", preflight.headers().firstValue("Access-Control-Allow-Origin").get());
		// the tag outlives a garbage collection between the preflight and the PUT
		System.gc();
		// The write also reaches doc.bak, because ".txt" at the end is replaced with ".bak".
		assertEquals(200, put("/res/doc.txt", "https://ok.example", "new").statusCode());
		assertEquals("new", Files.readString(dir.resolve("doc.txt")));
		assertEquals("new", Files.readString(copy));
		HttpResponse<String> r = server.get("/res/doc.txt");
		assertEquals("new", r.body());
		assertNotEquals(etag, r.headers().firstValue("ETag").get());

		// one PUT per preflight, and only for the same origin and path
		assertEquals(500, put("/res/doc.txt", "https://ok.example", "again").statusCode());
		// A new preflight for doc.txt does not allow a PUT to doc.bak.
		server.send(server.request("/res/doc.txt", "Origin", "https://ok.example", "Access-Control-Request-Method", "PUT")
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
		assertEquals(500, put("/res/doc.bak", "https://ok.example", "other").statusCode());
		// An origin that does not match the regex gets no allow-origin header. Its PUT fails, and
		// the file keeps "new".
		HttpResponse<byte[]> foreign = server.send(server.request("/res/doc.txt", "Origin", "https://evil.example",
				"Access-Control-Request-Method", "PUT").method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
		assertNull(foreign.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals(500, put("/res/doc.txt", "https://evil.example", "evil").statusCode());
		assertEquals("new", Files.readString(dir.resolve("doc.txt")));
	}

	/**
	 * Sends the Origin header that the preflight was checked against.
	 */
	private HttpResponse<byte[]> put(String path, String origin, String body) throws Exception {
		return server.send(server.request(path, "Origin", origin).PUT(HttpRequest.BodyPublishers.ofString(body)));
	}
}
