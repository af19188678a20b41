/*
 * Runs the request and response helpers inside one live TestServer started for the whole class.
 * Each test stores a function in onRequest, or an action in onResponse, then sends a request with
 * chosen headers and compares the text the servlet printed or the headers it set. The fields are
 * volatile because the test thread writes them and server threads read them. A function must be
 * stored before its request is sent.
 */
package org.evdevia.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestHelperTest {
	static TestServer server = new TestServer(null);
	static volatile Function<HttpServletRequest, Object> onRequest;
	static volatile TestServer.Action onResponse;

	@BeforeAll
	static void start() throws Exception {
		// A RuntimeException from the function is printed as "SimpleName message", so failures are
		// asserted by body text instead of by a 500 status.
		server.add(TestServer.servlet((req, resp) -> {
			try {
				// A null result prints as "null", which some tests compare against.
				resp.getWriter().print(onRequest.apply(req));
			} catch (RuntimeException e) {
				resp.getWriter().print(e.getClass().getSimpleName() + " " + e.getMessage());
			}
		}), "/req/*");
		server.add(TestServer.servlet((req, resp) -> onResponse.run(req, resp)), "/resp");
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * As the calls below show, the varargs alternate header name and header value.
	 */
	private static String ask(Function<HttpServletRequest, Object> f, String path, String... headers) throws Exception {
		onRequest = f;
		return server.get(path, headers).body();
	}

	/**
	 * Renders one element as "client proto host by", or "null" when there is none.
	 */
	private static String forwarded(ForwardedInfo i) {
		return i == null ? "null" : i.getClient() + " " + i.getProto() + " " + i.getHost() + " " + i.getBy();
	}

	@Test
	void realRemoteIpFromForwardedHeaders() throws Exception {
		// In the first call, "proto=http" has no for, yet "a" wins over X-Forwarded-For "c". In
		// the second, the unparseable Forwarded header falls back to X-Forwarded-For, where
		// "unknown" is skipped. With no headers, the socket peer is used.
		Function<HttpServletRequest, Object> ip = RequestHelper::getRealRemoteIP;
		assertEquals("a", ask(ip, "/req", "Forwarded", "proto=http", "Forwarded", "for=a, for=b", "X-Forwarded-For", "c"));
		assertEquals("c", ask(ip, "/req", "Forwarded", "for=\"open", "X-Forwarded-For", "unknown, c"));
		assertEquals("127.0.0.1", ask(ip, "/req"));
	}

	@Test
	void forwardedInfoAndOriginalUri() throws Exception {
		// The helpers throw checked parse exceptions. Wrapping them makes the servlet print them.
		Function<HttpServletRequest, Object> all = req -> {
			try {
				return RequestHelper.getForwarded(req).stream().map(RequestHelperTest::forwarded).toList() + " "
						+ forwarded(RequestHelper.getFirstForwarded(req)) + " " + RequestHelper.getOriginalRequestUri(req);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		};
		String host = server.uri("").getAuthority();
		// Two Forwarded lines give two elements. The original URI takes https from the first
		// element, keeps the server's real authority and keeps the query.
		assertEquals("[a https null null, b null null x] a https null null https://" + host + "/req/p?q=1",
				ask(all, "/req/p?q=1", "Forwarded", "for=a;proto=https", "Forwarded", "by=x;for=b"));
		// Without Forwarded, the X-Forwarded-Proto and X-Forwarded-Host headers rebuild the URI
		// with the port. A bracketed IPv6 host is kept, and the scheme defaults to http.
		assertEquals("[] null https h.example:8443 null https://h.example:8443/req", ask(all, "/req", "X-Forwarded-Proto", "https",
				"X-Forwarded-Host", "h.example:8443"));
		assertEquals("[] null null [::1]:8443 null http://[::1]:8443/req", ask(all, "/req", "X-Forwarded-Host", "[::1]:8443"));

		// an HTTP/1.0 request may come without a Host header
		onRequest = all;
		// The raw answer includes the status line and headers, hence the endsWith check.
		// readAllBytes ends because the HTTP/1.0 connection closes after the response. The
		// expected URI falls back to the server's own authority.
		try (Socket s = new Socket("127.0.0.1", server.uri("").getPort())) {
			s.getOutputStream().write("GET /req HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			assertTrue(answer.endsWith("[] null http://" + host + "/req"), answer);
		}
	}

	@Test
	void typedParameters() throws Exception {
		assertEquals("2.5 7 3 true null", ask(req -> RequestHelper.getDoubleParameter(req, "d") + " " + RequestHelper.getLongParameter(req, "l")
				+ " " + RequestHelper.getIntegerParameter(req, "i") + " " + RequestHelper.getBooleanParameter(req, "b") + " "
				+ RequestHelper.getIntegerParameter(req, "none"), "/req?d=2.5&l=7&i=3&b=true"));
		// The loop variable picks the getter. Each getter must report the bad value and the
		// parameter name.
		for (String type : List.of("d", "l", "i")) {
			Function<HttpServletRequest, Object> f = req -> type.equals("d") ? RequestHelper.getDoubleParameter(req, "d")
					: type.equals("l") ? RequestHelper.getLongParameter(req, "l") : RequestHelper.getIntegerParameter(req, "i");
			assertTrue(ask(f, "/req?d=x&l=x&i=x").startsWith("NumberFormatException The value [x] of servlet parameter [" + type + "]"));
		}
	}

	@Test
	void basicAuthenticationHeader() throws Exception {
		Function<HttpServletRequest, Object> auth = req -> {
			PasswordAuthentication pa = RequestHelper.parseBasicAuthenticationHeader(req);
			return pa == null ? null : pa.getUserName() + " " + new String(pa.getPassword());
		};
		// Only the first ':' splits the credentials, so the password keeps "pa:ss". A non-Basic
		// scheme or a missing header gives null, while credentials with no colon at all raise
		// SecurityException.
		String b64 = Base64.getEncoder().encodeToString("ann:pa:ss".getBytes());
		assertEquals("ann pa:ss", ask(auth, "/req", "Authorization", "Basic " + b64));
		assertEquals("null", ask(auth, "/req", "Authorization", "Bearer x"));
		assertEquals("null", ask(auth, "/req"));
		String noColon = Base64.getEncoder().encodeToString("ann".getBytes());
		assertTrue(ask(auth, "/req", "Authorization", "Basic " + noColon).startsWith("SecurityException"));
	}

	@Test
	void describeRequestAndResolvedPath() throws Exception {
		// The resolved path defaults to the path info "/a", while the request URL keeps the
		// servlet path and the query.
		assertEquals("HTTP GET request to [/req/a?x=1] /a /req/a?x=1", ask(req -> RequestHelper.describeRequest(req) + " "
				+ RequestHelper.getResolvedPath(req) + " " + RequestHelper.getRequestUrl(req), "/req/a?x=1"));
		assertEquals("[] /r", ask(req -> {
			// "[]" rather than "[null]" means the unset resolved path is an empty string. A later
			// set in the same request replaces it.
			String before = "[" + RequestHelper.getResolvedPath(req) + "]";
			RequestHelper.setResolvedPath(req, "/r");
			return before + " " + RequestHelper.getResolvedPath(req);
		}, "/req"));
	}

	@Test
	void responseHelperHeaders() throws Exception {
		onResponse = (req, resp) -> ResponseHelper.setNoCacheHeaders(resp);
		HttpResponse<String> r = server.get("/resp");
		assertEquals("no-cache", r.headers().firstValue("Cache-Control").get());
		assertEquals("no-cache", r.headers().firstValue("Pragma").get());
		assertEquals("0", r.headers().firstValue("Expires").get());

		// "My+Realm" arrives decoded as "My Realm" and is sent quoted in the challenge.
		onResponse = (req, resp) -> ResponseHelper.sendBasicAuthenticationRequired(resp, req.getParameter("realm"));
		r = server.get("/resp?realm=My+Realm");
		assertEquals(401, r.statusCode());
		assertEquals("Basic realm=\"My Realm\"", r.headers().firstValue("WWW-Authenticate").get());
		// A realm containing a quote raises SecurityException before any header is set. The catch
		// turns it into a 403, and the test checks that no challenge was sent.
		onResponse = (req, resp) -> {
			try {
				ResponseHelper.sendBasicAuthenticationRequired(resp, "a\"b");
			} catch (SecurityException e) {
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
		};
		r = server.get("/resp");
		assertEquals(403, r.statusCode());
		assertTrue(r.headers().firstValue("WWW-Authenticate").isEmpty());
	}
}
