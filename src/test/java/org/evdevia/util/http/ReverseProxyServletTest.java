/*
 * Runs a reverse-proxy servlet against a real upstream: each test starts a JDK HttpServer with
 * fixed handlers under /app, then a Jetty TestServer with two proxy servlets pointed at it, one on
 * /proxy with timeouts and one on /raw with location rewriting off. Requests go client, Jetty,
 * proxy, upstream handler and back. The assertions check what returns: method, path, query,
 * headers and body forwarded, and repeated response headers kept. They also check that only target
 * Location headers are rewritten, that error bodies pass except for 401, that a bad URL fails
 * init, and that destroy cuts off a call in flight.
 */
package org.evdevia.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.ServletException;

import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class ReverseProxyServletTest {
	HttpServer target;
	String targetUrl;
	TestServer server;
	ReverseProxyServlet proxy = new ReverseProxyServlet();
	/**
	 * Counted down by the /app/slow handler once the proxied request reaches the upstream, so the
	 * test knows a connection is open before it destroys the proxy.
	 */
	CountDownLatch slowEntered = new CountDownLatch(1);
	/**
	 * Holds the slow handler for up to ten seconds; released in stop so no handler thread is left
	 * waiting after a test.
	 */
	CountDownLatch slowRelease = new CountDownLatch(1);

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the OS choose a free port; targetUrl is built from the bound port afterwards
		// and ends in /app, so proxied paths land below it.
		target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		targetUrl = "http://127.0.0.1:" + target.getAddress().getPort() + "/app";
		target.createContext("/app/echo", x -> {
			// Joins method, raw URI, X-Test, Host and body with single spaces; a missing X-Test
			// prints as null and an empty body leaves a trailing space.
			String answer = x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-Test") + " "
					+ x.getRequestHeaders().getFirst("Host") + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Two values of one header check that the proxy passes every Set-Cookie, not only the
			// first.
			x.getResponseHeaders().add("Set-Cookie", "a=1");
			x.getResponseHeaders().add("Set-Cookie", "b=2");
			respond(x, 200, answer);
		});
		target.createContext("/app/redirect", x -> {
			// The Location is taken from the query, so a caller picks the redirect target by
			// putting it after the question mark.
			x.getResponseHeaders().add("Location", x.getRequestURI().getQuery());
			respond(x, 302, "");
		});
		target.createContext("/app/secret", x -> respond(x, 401, "upstream secret"));
		target.createContext("/app/missing", x -> respond(x, 404, "nothing here"));
		// An empty 404 exercises the zero-length branch of respond.
		target.createContext("/app/empty", x -> respond(x, 404, ""));
		target.createContext("/app/slow", x -> {
			slowEntered.countDown();
			try {
				slowRelease.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, then still answers so the exchange is closed.
				Thread.currentThread().interrupt();
			}
			respond(x, 200, "late");
		});
		target.start();
		server = new TestServer(null);
		// The instance held in the proxy field is the one mapped here, so
		// destroyDisconnectsOpenConnections calls destroy on the servlet that serves /proxy.
		server.add(proxy, "/proxy/*", "targetUrl", targetUrl, "connectTimeout", "2000", "readTimeout", "5000");
		// A second instance on /raw with rewriteLocations false, used to see Location headers
		// passed through unchanged.
		server.add(new ReverseProxyServlet(), "/raw/*", "targetUrl", targetUrl, "rewriteLocations", "false");
		server.start();
	}

	@AfterEach
	void stop() throws Exception {
		// Releases any slow handler still waiting, so its thread ends before the servers stop.
		slowRelease.countDown();
		server.close();
		target.stop(0);
	}

	private static void respond(HttpExchange x, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// HttpServer takes -1 as no body and 0 as chunked of unknown length, so an empty body must
		// be sent as -1; writing zero bytes afterwards adds nothing.
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	@Test
	void forwardsGetAndPostWithHeadersAndHandsBackTheAnswer() throws Exception {
		// The encoded space and the query must reach the upstream as sent:
		// /proxy/echo/a%20b?x=1&y=2 becomes /app/echo/a%20b?x=1&y=2.
		HttpResponse<String> get = server.get("/proxy/echo/a%20b?x=1&y=2", "X-Test", "t1");
		assertEquals(200, get.statusCode());
		// The Host the upstream saw is its own address, not Jetty's, and the trailing space is the
		// empty GET body.
		assertEquals("GET /app/echo/a%20b?x=1&y=2 t1 127.0.0.1:" + target.getAddress().getPort() + " ", get.body());
		// Sorted, since the order of the two cookies after the hop is not asserted.
		assertEquals(List.of("a=1", "b=2"), get.headers().allValues("Set-Cookie").stream().sorted().toList());

		HttpResponse<byte[]> post = server.send(server.request("/proxy/echo", "X-Test", "t2").POST(HttpRequest.BodyPublishers.ofString("body")));
		// Only the ends are checked because the Host value in the middle carries the port.
		assertTrue(new String(post.body()).startsWith("POST /app/echo t2 "));
		assertTrue(new String(post.body()).endsWith(" body"));
	}

	@Test
	void rewritesLocationsOfTheTargetOnly() throws Exception {
		// A Location under targetUrl maps back under the proxy mapping with its query kept:
		// targetUrl + /x?q=1 becomes /proxy/x?q=1.
		assertEquals("/proxy/x?q=1", server.get("/proxy/redirect?" + targetUrl + "/x?q=1").headers().firstValue("Location").get());
		// Another host is left as is even though its path also starts with /app.
		assertEquals("http://elsewhere.invalid/app/x",
				server.get("/proxy/redirect?http://elsewhere.invalid/app/x").headers().firstValue("Location").get());
		// With rewriting off the absolute target URL comes through unchanged.
		assertEquals(targetUrl + "/x", server.get("/raw/redirect?" + targetUrl + "/x").headers().firstValue("Location").get());
	}

	@Test
	void errorAnswersPassWithTheirBodyExcept401() throws Exception {
		HttpResponse<String> missing = server.get("/proxy/missing");
		assertEquals(404, missing.statusCode());
		assertEquals("nothing here", missing.body());
		HttpResponse<String> empty = server.get("/proxy/empty");
		assertEquals(404, empty.statusCode());
		assertEquals("", empty.body());

		// For 401 the upstream body is expected to be replaced by the proxy's own text about
		// required authorization.
		HttpResponse<String> secret = server.get("/proxy/secret");
		assertEquals(401, secret.statusCode());
		assertTrue(secret.body().contains("requires authorization"), secret.body());
		assertNotEquals("upstream secret", secret.body());
	}

	@Test
	void malformedTargetUrlFailsInit() throws Exception {
		// the running container initializes a servlet as it is added
		RuntimeException e = assertThrows(RuntimeException.class, () -> server.add(new ReverseProxyServlet(), "/bad/*", "targetUrl", "no url"));
		// The ServletException from init is expected to reach the caller as the cause of a
		// RuntimeException.
		assertInstanceOf(ServletException.class, e.getCause());
	}

	@Test
	void destroyDisconnectsOpenConnections() throws Exception {
		// Runs on another thread because the request blocks until the slow handler answers or the
		// proxy connection is cut.
		CompletableFuture<HttpResponse<String>> pending = CompletableFuture.supplyAsync(() -> {
			try {
				return server.get("/proxy/slow");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Waiting here ensures the upstream connection is open when destroy runs.
		assertTrue(slowEntered.await(5, TimeUnit.SECONDS));
		proxy.destroy();
		// The client gets a 500 within five seconds, well before the slow handler's ten-second
		// wait would end.
		assertEquals(500, pending.get(5, TimeUnit.SECONDS).statusCode());
	}
}
