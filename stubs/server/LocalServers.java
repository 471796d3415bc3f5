package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Replacement for the push and billing servers that can't be had: one HTTP server on this
 * machine's port 80, which stubs/hosts points dev.push-service.example and dev-billing.example at.
 */
public final class LocalServers {
	private static HttpServer server;

	private LocalServers() {
	}

	/** Starts the servers once per JVM; a port already bound by an earlier start is kept. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/common/c2dm/", new PushServer());
		server.createContext("/common/billing/", new BillingServer());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}
}
