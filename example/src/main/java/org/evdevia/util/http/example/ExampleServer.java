package org.evdevia.util.http.example;

import java.nio.file.Path;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.evdevia.util.http.ResourceServlet;
import org.evdevia.util.http.ReverseProxyServlet;
import org.evdevia.util.http.ctxt.MdcSupportServlet;

/**
 * Serves a directory with ResourceServlet and, given a target URL, proxies /proxy/* to it, each
 * wrapped in MdcSupportServlet.
 * <p>
 * Arguments: port, directory to serve, optional target URL.
 */
public class ExampleServer {
	public static void main(String[] args) throws Exception {
		// With fewer than two arguments the process exits with status 2 before any server is
		// built.
		if (args.length < 2) {
			System.err.println("Usage: ExampleServer port directory [targetUrl]");
			System.exit(2);
		}
		Server server = new Server(Integer.parseInt(args[0]));
		ServletContextHandler context = new ServletContextHandler();
		context.setBaseResourceAsPath(Path.of(args[1]).toAbsolutePath());

		ServletHolder resources = new ServletHolder(new MdcSupportServlet(new ResourceServlet()));
		// An empty resourcePath serves files from the base resource set above; the tests show that
		// without this parameter every path answers 404.
		resources.setInitParameter("resourcePath", "");
		context.addServlet(resources, "/*");
		if (args.length > 2) {
			ServletHolder proxy = new ServletHolder(new MdcSupportServlet(new ReverseProxyServlet()));
			proxy.setInitParameter("targetUrl", args[2]);
			context.addServlet(proxy, "/proxy/*");
		}

		server.setHandler(context);
		server.start();
		// join blocks main until the server stops.
		server.join();
	}
}
