/*
 * The order of use is construct, add servlets or filters, start, then uri, get or send. The
 * connector's port is only known after start, so uri is meaningful only then. add also works on a
 * running server, which initializes the servlet at once. servlet turns a lambda into a servlet so
 * tests can write handlers inline, and close stops Jetty for try-with-resources or teardown.
 */
package org.evdevia.util.http;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Embedded Jetty on 127.0.0.1 at a free port with the servlets a test adds, and a client for it.
 */
public class TestServer implements AutoCloseable {
	/**
	 * Handler body for servlet; it may throw any exception, which servlet wraps.
	 */
	public interface Action {
		void run(HttpServletRequest req, HttpServletResponse resp) throws Exception;
	}

	/**
	 * Public so tests can register filters or change the context directly.
	 */
	public final ServletContextHandler context = new ServletContextHandler();
	private final Server server = new Server();
	/**
	 * No port is set, so the connector binds a free one when the server starts.
	 */
	private final ServerConnector connector = new ServerConnector(server);
	/**
	 * HTTP/1.1 is fixed so the client does not attempt an HTTP/2 upgrade on plain HTTP.
	 */
	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	public TestServer(Path base) {
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// A null base leaves the context without a base resource, which is all servlet-only tests
		// need.
		if (base != null) {
			context.setBaseResourceAsPath(base);
		}
		server.setHandler(context);
	}

	/**
	 * @param initParams names and values in turn.
	 */
	public ServletHolder add(Servlet servlet, String mapping, String... initParams) {
		ServletHolder holder = new ServletHolder(servlet);
		// Pairs are read two at a time, so the array needs an even length: a name at each even
		// index followed by its value.
		for (int i = 0; i < initParams.length; i += 2) {
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		}
		context.addServlet(holder, mapping);
		return holder;
	}

	public static Servlet servlet(Action action) {
		return new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				try {
					action.run(req, resp);
				} catch (Exception e) {
					// Wrapped because this override declares no checked exceptions.
					throw new IllegalStateException(e);
				}
			}
		};
	}

	public TestServer start() throws Exception {
		server.start();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public URI uri(String path) {
		return URI.create("http://127.0.0.1:" + connector.getLocalPort() + path);
	}

	public HttpRequest.Builder request(String path, String... headers) {
		HttpRequest.Builder b = HttpRequest.newBuilder(uri(path));
		// headers takes names and values in turn, like add's init parameters, and is skipped when
		// none are given.
		return headers.length == 0 ? b : b.headers(headers);
	}

	public HttpResponse<String> get(String path, String... headers) throws Exception {
		// The body is decoded to a String; send returns raw bytes for callers that need them.
		return client.send(request(path, headers).build(), HttpResponse.BodyHandlers.ofString());
	}

	public HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
