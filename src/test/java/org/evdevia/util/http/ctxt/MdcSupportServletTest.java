/*
 * Wraps a servlet so that the SLF4J MDC holds request data only while the wrapped servlet runs.
 * Wrapped records whether init saw its parameter, a copy of the MDC during doGet, and whether
 * destroy ran. A filter outside the servlet takes a second copy after the chain returns. One
 * request checks the exact keys present during the call and that they are cleared afterwards, and
 * stopping the server checks that destroy reaches the wrapped servlet.
 */
package org.evdevia.util.http.ctxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.evdevia.util.http.TestServer;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class MdcSupportServletTest {
	static class Wrapped extends HttpServlet {
		private static final long serialVersionUID = 1L;
		volatile boolean initialized;
		volatile boolean destroyed;
		/**
		 * Volatile because it is written on a Jetty thread and read by the test.
		 */
		volatile Map<String, String> during;

		@Override
		public void init() {
			// True only if the init parameter given to the wrapper reaches the wrapped servlet's
			// config.
			initialized = getInitParameter("p").equals("v");
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
			during = MDC.getCopyOfContextMap();
			resp.setStatus(HttpServletResponse.SC_ACCEPTED);
		}

		@Override
		public void destroy() {
			destroyed = true;
		}
	}

	@Test
	void mdcHoldsRequestDataDuringTheWrappedCallOnly() throws Exception {
		Wrapped wrapped = new Wrapped();
		MdcSupportServlet servlet = new MdcSupportServlet(wrapped);
		// X-Absent is configured but never sent, and the expected map has no entry for it, so
		// absent headers add no key.
		servlet.setMdcHeaders(Set.of("X-Trace", "X-Absent"));
		servlet.setMdcCookies(Set.of("sid"));
		AtomicReference<Map<String, String>> after = new AtomicReference<>();
		TestServer server = new TestServer(null);
		// Init order 0 loads the servlet at start, so initialized can be checked right after
		// start.
		server.add(servlet, "/mdc/*", "p", "v").setInitOrder(0);
		// The filter wraps the servlet, so its snapshot after the chain shows what the wrapper
		// left in the MDC.
		server.context.addFilter((Filter) (req, resp, chain) -> {
			chain.doFilter(req, resp);
			after.set(MDC.getCopyOfContextMap());
		}, "/*", EnumSet.of(DispatcherType.REQUEST));
		server.start();
		assertTrue(wrapped.initialized);

		// The expected client IP is the X-Forwarded-For value, not the socket address.
		assertEquals(202, server.get("/mdc/x?q=1", "X-Trace", "t-1", "X-Forwarded-For", "203.0.113.9", "Cookie", "sid=secret; other=o").statusCode());
		// The cookie value is not logged raw: the expected entry holds the Base64 of the first 16
		// bytes of the SHA-256 of secret, and the unlisted cookie other adds nothing.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8));
		assertEquals(Map.of("httpUrl", "/mdc/x?q=1", "httpMethod", "GET", "httpClientIP", "203.0.113.9", "X-Trace", "t-1",
				"httpCookie.sid.hash", Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 16))), wrapped.during);
		// getCopyOfContextMap may give null or an empty map when nothing is set, so both count as
		// cleared.
		assertTrue(after.get() == null || after.get().isEmpty(), String.valueOf(after.get()));

		assertFalse(wrapped.destroyed);
		// Stopping the server destroys the wrapper, which passes destroy on to the wrapped
		// servlet.
		server.stop();
		assertTrue(wrapped.destroyed);
	}
}
