/*
 * Built on the JDK's com.sun.net.httpserver and bound to the loopback address on a port the system
 * picks. Tests register paths with serve, build request URLs with url, and stop the server with
 * close. Every handler answers 200 with a fixed Content-Type and the body's exact length.
 */
package com.ixlerel.dev28802.app956785;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 for the tests: each path answers fixed bytes of a content type. */
final class LocalServer implements AutoCloseable {
	private final HttpServer server;

	LocalServer() throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the default. The
		// chosen port is read back in url.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	/** The body of an answer, made when the request arrives. */
	interface Body {
		/**
		 * Called once per request on the server's thread, so a body may block or post work before
		 * the answer goes out.
		 */
		byte[] get() throws Exception;
	}

	LocalServer serve(String path, String contentType, byte[] body) {
		return serve(path, contentType, () -> body);
	}

	LocalServer serve(String path, String contentType, Body answer) {
		// createContext matches requests by path prefix. Registering the same path twice throws
		// IllegalArgumentException, so each path can be served only once per server.
		server.createContext(path, exchange -> {
			byte[] body;
			try {
				body = answer.get();
			} catch (Exception e) {
				// The exception is wrapped to fit the handler's IOException signature, and no
				// headers have been sent at this point.
				throw new IOException(e);
			}
			exchange.getResponseHeaders().add("Content-Type", contentType);
			// For an empty body, a length of 0 means chunked transfer to HttpServer, not an empty
			// fixed-length answer.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	LocalServer serve(String path, String contentType, String body) {
		return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
		server.stop(0);
	}
}
