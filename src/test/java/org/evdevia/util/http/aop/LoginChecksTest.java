package org.evdevia.util.http.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.autoclose.NoExceptionClosable;
import org.evdevia.util.http.TestServer;
import org.evdevia.util.http.sec.HttpCheckLoginHelper;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.http.sec.HttpLoginServiceSupport;
import org.evdevia.util.http.sec.LoginRequiredException;
import org.evdevia.util.http.sec.PageTokenService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;

class LoginChecksTest {
	static final String LOGIN_URL = "/login";

	/** The caller's login backend: the header X-User names the logged-in user. */
	static class HeaderLogin implements HttpLoginService {
		/**
		 * Records each context URL the permission check receives, in call order, so tests can see
		 * the URL built from an annotation.
		 */
		final List<String> contexts = new ArrayList<>();
		/**
		 * Volatile because logout runs on a Jetty thread while the test thread reads the flag.
		 */
		volatile boolean loggedOut;

		public String getLoginUrl() {
			return LOGIN_URL;
		}

		public Principal checkLogin(HttpServletRequest req) {
			String user = req.getHeader("X-User");
			// A missing header means not logged in; otherwise a principal named by the header
			// value.
			return user == null ? null : () -> user;
		}

		public List<? extends Principal> checkLoginGroups(HttpServletRequest req) {
			return List.of();
		}

		public Locale getLocale(HttpServletRequest req) {
			return Locale.GERMANY;
		}

		public TimeZone getTimeZone(HttpServletRequest req) {
			return TimeZone.getTimeZone("Europe/Vienna");
		}

		public boolean checkPermission(HttpServletRequest req, String context) {
			contexts.add(context);
			// Any context containing denied is refused, for example /orders/denied/1.
			return !context.contains("denied");
		}

		public void logout(HttpServletRequest req) {
			loggedOut = true;
		}
	}

	/** The caller's page tokens: "good" is the one valid token. */
	static final PageTokenService TOKENS = new PageTokenService() {
		public String getPageToken(HttpServletRequest request) {
			return "good";
		}

		public boolean checkPageToken(HttpServletRequest request, String pageToken) {
			return "good".equals(pageToken);
		}
	};

	public static class Item {
		public String getName() {
			return "it em";
		}
	}

	public interface Orders {
		/**
		 * Each placeholder is expected to be filled from its argument expression and URL-encoded:
		 * show("a b", 7) gives /orders/a+b/7.
		 */
		@InvocationHttpContext(value = "/orders/%s/%d", args = { "arguments[0]", "arguments[1]" })
		String show(String name, int n);

		/**
		 * Expressions reach a property, a list index, a map key taken from another argument and an
		 * array index; the test's inputs yield /it+em/y%2Fz/v/42.
		 */
		@InvocationHttpContext(value = "/%s/%s/%s/%s", args = { "arguments[0].name", "arguments[1][1]", "arguments[2][arguments[3]]", "arguments[4][1]" })
		String deep(Item item, List<String> list, Map<String, String> map, String key, long[] numbers);

		/**
		 * The unclosed bracket makes evaluation fail, which is expected to surface as
		 * IllegalArgumentException.
		 */
		@InvocationHttpContext(value = "/%s", args = { "arguments[0" })
		String bad(String name);

		/**
		 * Its implementation throws LoginRequiredException, which is expected to log the user out.
		 */
		String expire();
	}

	/**
	 * The type-level annotation gives every method of Plain the fixed context /plain.
	 */
	@InvocationHttpContext("/plain")
	public interface Plain {
		String hello();
	}

	/** Tells what the interceptor bound for the call. */
	static class OrdersImpl implements Orders, Plain {
		public String show(String name, int n) {
			// Reads what the interceptor bound under the default keys, so the answer shows the
			// principal, locale and time zone seen inside the call.
			return ((Principal) ThreadLocalManager.getBoundResource(ThreadLocalManager.LOGIN_PRINCIPAL_KEY)).getName() + " "
					+ ThreadLocalManager.getBoundResource(ThreadLocalManager.LOGIN_LOCALE_KEY) + " "
					+ ((TimeZone) ThreadLocalManager.getBoundResource(ThreadLocalManager.LOGIN_TIME_ZONE_KEY)).getID();
		}

		public String deep(Item item, List<String> list, Map<String, String> map, String key, long[] numbers) {
			return "deep";
		}

		public String bad(String name) {
			return "bad";
		}

		public String expire() {
			throw new LoginRequiredException(LOGIN_URL);
		}

		public String hello() {
			// Reads the principal under the key the test sets with setPrincipalThreadLocalKey.
			return ((Principal) ThreadLocalManager.getBoundResource("user")).getName();
		}
	}

	HeaderLogin login = new HeaderLogin();
	HttpLoginServiceSupport loginSupport = new HttpLoginServiceSupport();
	HttpLoginInterceptor interceptor = new HttpLoginInterceptor();
	HttpCheckLoginService checkLoginService = new HttpCheckLoginService();
	/**
	 * Written by the test thread and read on the Jetty thread, hence volatile.
	 */
	volatile Function<Object, String> call;
	TestServer server = new TestServer(null);

	@BeforeEach
	void start() throws Exception {
		// The interceptor, checkLoginService and helpers all go through loginSupport, which
		// forwards to HeaderLogin.
		loginSupport.setDelegate(login);
		// checkLoginService must use this same request key to find the request the /call servlet
		// binds.
		interceptor.setRequestThreadLocalKey("request");
		interceptor.setResponseThreadLocalKey("response");
		interceptor.setLoginService(loginSupport);
		interceptor.setPageTokenService(TOKENS);
		interceptor.setContextProvider(new AnnotationHttpContextProvider());
		// The proxy exposes both Orders and Plain because OrdersImpl implements both.
		ProxyFactory factory = new ProxyFactory(new OrdersImpl());
		factory.addAdvice(interceptor);
		Object service = factory.getProxy();
		checkLoginService.setRequestThreadLocalKey("request");
		checkLoginService.setLoginService(loginSupport);
		server.add(TestServer.servlet((req, resp) -> {
			String result;
			// try-with-resources unbinds request and response even when the call throws; the
			// assertions below check that nothing stays bound on the pooled thread.
			try (NoExceptionClosable bound = interceptor.bindRequestResponseClosable(req, resp)) {
				result = call.apply(service);
			} catch (LoginRequiredException e) {
				result = "login " + e.getLoginUrl();
			} catch (RuntimeException e) {
				result = e.getClass().getSimpleName() + " " + e.getMessage();
			}
			assertNull(ThreadLocalManager.getBoundResource("request"));
			assertNull(ThreadLocalManager.getBoundResource(ThreadLocalManager.LOGIN_PRINCIPAL_KEY));
			resp.getWriter().print(result);
		}), "/call");
		server.add(TestServer.servlet((req, resp) -> {
			// Paths under /token use the overload that also checks the page token; the others
			// check the login only.
			Principal user = req.getPathInfo().startsWith("/token") ? HttpCheckLoginHelper.checkLogin(loginSupport, TOKENS, req, resp)
					: HttpCheckLoginHelper.checkLogin(loginSupport, req, resp);
			// When a check fails nothing is printed here; the expected 401 or 403 comes from the
			// helpers.
			if (user != null && HttpCheckLoginHelper.checkPermission(loginSupport, req, resp)) {
				// A null service and an empty support object show the fallbacks: the request's
				// Accept-Language locale and the JVM default time zone.
				resp.getWriter().print(user.getName() + " " + HttpCheckLoginHelper.getLoginLocale(null, req) + " "
						+ HttpCheckLoginHelper.getLoginTimeZone(new HttpLoginServiceSupport(), req).getID());
			}
		}), "/helper/*");
		server.start();
	}

	@AfterEach
	void stop() throws Exception {
		server.close();
	}

	private String call(Function<Orders, String> f, String... headers) throws Exception {
		// Adapts the typed function to the Object-taking field the servlet calls.
		call = service -> f.apply((Orders) service);
		return server.get("/call", headers).body();
	}

	@Test
	void interceptorChecksPageTokenLoginAndPermission() throws Exception {
		// A user without a token, a wrong token and a token without a user are each refused with
		// the login URL.
		assertEquals("login /login", call(o -> o.show("a", 1), "X-User", "ann"));
		assertEquals("login /login", call(o -> o.show("a", 1), "X-User", "ann", "X-HTTP-util-page-token", "bad"));
		assertEquals("login /login", call(o -> o.show("a", 1), "X-HTTP-util-page-token", "good"));
		// With both the method sees the bound user, locale and zone; de_DE is how Locale.GERMANY
		// prints.
		assertEquals("ann de_DE Europe/Vienna", call(o -> o.show("a b", 7), "X-User", "ann", "X-HTTP-util-page-token", "good"));
		// Only the successful call reached the permission check, so token and login are checked
		// before it.
		assertEquals(List.of("/orders/a+b/7"), login.contexts);
		assertTrue(call(o -> o.show("denied", 1), "X-User", "ann", "X-HTTP-util-page-token", "good").startsWith("SecurityException User"));
		assertFalse(login.loggedOut);
		// The exception passes up as a login demand, and the next assertion shows the user was
		// logged out on the way.
		assertEquals("login /login", call(Orders::expire, "X-User", "ann", "X-HTTP-util-page-token", "good"));
		assertTrue(login.loggedOut);

		// From here the principal is also bound under user, the key hello reads.
		interceptor.setPrincipalThreadLocalKey("user");
		call = service -> ((Plain) service).hello();
		assertEquals("bob", server.get("/call", "X-User", "bob", "X-HTTP-util-page-token", "good").body());
		assertEquals("/plain", login.contexts.get(login.contexts.size() - 1));
	}

	@Test
	void contextUrlFromAnnotationArguments() throws Exception {
		assertEquals("deep", call(o -> o.deep(new Item(), List.of("x", "y/z"), Map.of("k", "v"), "k", new long[] { 1, 42 }), "X-User", "ann",
				"X-HTTP-util-page-token", "good"));
		// List element 1 is y/z, encoded as y%2Fz; the map value for k is v; numbers[1] is 42.
		assertEquals("/it+em/y%2Fz/v/42", login.contexts.get(0));
		assertEquals("IllegalArgumentException Exception evaluating argument string [arguments[0].",
				call(o -> o.bad("x"), "X-User", "ann", "X-HTTP-util-page-token", "good"));
	}

	@Test
	void checkLoginServiceReadsTheBoundRequest() throws Exception {
		call = service -> {
			// Each call finds the request through the thread-local key rather than taking it as an
			// argument.
			String name = checkLoginService.checkLogin();
			boolean allowed = checkLoginService.checkPermission("/x");
			checkLoginService.logout();
			return name + " " + checkLoginService.getLocale() + " " + checkLoginService.getTimeZone() + " " + allowed + " "
					+ checkLoginService.getLoginUrl();
		};
		// The expected locale text here is de-DE, not de_DE as in show.
		assertEquals("ann de-DE Europe/Vienna true /login", server.get("/call", "X-User", "ann").body());
		assertTrue(login.loggedOut);
		// Without X-User the service raises a login demand.
		assertEquals("login /login", server.get("/call").body());
	}

	@Test
	void helperChecksLoginPageTokenAndPermissionInServlet() throws Exception {
		// /helper/token without a page token is refused with 401 and the login URL in a response
		// header.
		HttpResponse<String> refused = server.get("/helper/token", "X-User", "ann");
		assertEquals(401, refused.statusCode());
		assertEquals(LOGIN_URL, refused.headers().firstValue(HttpCheckLoginHelper.LOGIN_URL_HEADER).get());
		assertEquals(401, server.get("/helper/plain").statusCode());
		// A path containing denied passes login but is refused with 403.
		assertEquals(403, server.get("/helper/plain/denied", "X-User", "ann").statusCode());

		// The zone falls back to the JVM default, so the expected text is built from it.
		String tz = TimeZone.getDefault().getID();
		assertEquals("ann fr " + tz, server.get("/helper/plain", "X-User", "ann", "Accept-Language", "fr").body());
		assertEquals("ann fr " + tz, server.get("/helper/token", "X-User", "ann", "Accept-Language", "fr", "X-HTTP-util-page-token", "good").body());
		// The token arrives as a form field instead of a header, first with a bare form content
		// type and then with a charset parameter; both must be accepted.
		HttpRequest.Builder form = server.request("/helper/token", "X-User", "ann", "Accept-Language", "fr", "Content-Type",
				"application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("pageToken=good"));
		assertEquals("ann fr " + tz, new String(server.send(form).body()));
		form.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		assertEquals("ann fr " + tz, new String(server.send(form).body()));
	}

	@Test
	void loginServiceSupportWithoutDelegate() throws Exception {
		call = service -> {
			// The interceptor exposes the request the /call servlet bound.
			HttpServletRequest req = interceptor.getThreadLocalRequest();
			HttpLoginServiceSupport none = new HttpLoginServiceSupport();
			none.logout(req);
			return none.checkLogin(req) + " " + none.checkPermission(req, "/x") + " " + none.getLoginUrl() + " " + none.getLocale(req);
		};
		// With no delegate the expected results are a null login, no permission, a null login URL
		// and the request's own locale, and logout does not fail.
		assertEquals("null false null fr", server.get("/call", "X-User", "ann", "Accept-Language", "fr").body());
	}
}
