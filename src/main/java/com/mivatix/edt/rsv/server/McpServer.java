/*
 * Wraps the JDK's built-in HttpServer to serve MCP JSON-RPC, health and admin endpoints on a
 * loopback port. start builds and starts a new server and rolls it back on any failure. stop halts
 * the server and clears isRunning, so start can be called again on the same object.
 */
package com.mivatix.edt.rsv.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class McpServer {

	private static final int DEFAULT_PORT = 8770;
	private static final ILog LOG = Platform.getLog(McpServer.class);

	/**
	 * volatile so isRunning and stop see a server started on another thread.
	 */
	private volatile HttpServer server;
	private int port;
	private volatile boolean isRunning = false;

	/**
	 * Creates MCP server with default port (8770)
	 */
	public McpServer() {
		this(DEFAULT_PORT);
	}

	/**
	 * Creates MCP server with specified port
	 * 
	 * @param port server port (1-65535)
	 */
	public McpServer(int port) {
		// Ports outside the TCP range are rejected here, so start never fails for that reason.
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("Port must be between 1 and 65535, got: " + port);
		}
		this.port = port;
	}

	/**
	 * Starts MCP server
	 * 
	 * @throws IOException if unable to start
	 * @throws IllegalStateException if server is already running
	 */
	public void start() throws IOException {
		if (isRunning) {
			throw new IllegalStateException("Server is already running on port " + port);
		}

		// Declared outside the try so the catch block can stop a server that was created but
		// failed later.
		HttpServer httpServer = null;
		try {
			// Create embedded HTTP server on 127.0.0.1 (localhost only)
			httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

			// Register handlers
			httpServer.createContext("/mcp", new McpHandler());
			// HttpServer routes each request to the context with the longest matching path prefix,
			// so these contexts win over "/".
			httpServer.createContext("/health", new HealthHandler());
			httpServer.createContext("/admin", new AdminHandler());
			httpServer.createContext("/", new NotFoundHandler()); // Catch-all for other paths

			// Use thread pool for concurrent requests
			httpServer.setExecutor(Executors.newCachedThreadPool());

			// Start the server only after handlers are configured
			httpServer.start();
			// Assigned only after a successful start, so server never refers to a half-configured
			// instance.
			this.server = httpServer;

			isRunning = true;
			logInfo("MCP:RSV Server started on port " + port);
			logInfo("Registered tools: " + McpToolRegistry.getInstance().getToolCount());
			logInfo("Endpoints:");
			logInfo("  - http://localhost:" + port + "/mcp (JSON-RPC 2.0)");
			logInfo("  - http://localhost:" + port + "/health (health check)");

		} catch (Throwable e) {
			// Any Throwable reaches here, even one thrown while logging the tool count after the
			// server is already listening, and the server is then stopped again.
			if (httpServer != null) {
				try {
					httpServer.stop(0);
				} catch (Exception stopEx) {
					// Ignore cleanup errors during startup rollback
				}
			}
			this.server = null;
			isRunning = false;
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			// Non-I/O failures are wrapped so callers only handle IOException.
			throw new IOException("Failed to initialize MCP server: " + e.getMessage(), e);
		}
	}

	/**
	 * Stops MCP server
	 */
	public void stop() {
		stop(0);
	}

	/**
	 * Stops MCP server with delay
	 * 
	 * @param delay delay in seconds (0 for immediate stop)
	 */
	public void stop(int delay) {
		// Does nothing when not running, so repeated stop calls have no effect.
		if (server != null && isRunning) {
			// delay is the most seconds HttpServer waits for in-flight exchanges before closing.
			server.stop(delay);
			isRunning = false;
			McpHandler.serverStopped();
			logInfo("MCP:RSV Server stopped");
		}
	}

	/**
	 * Checks if server is running
	 * 
	 * @return true if server is running
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Returns server port
	 * 
	 * @return port number
	 */
	public int getPort() {
		return port;
	}

	private static void logInfo(String message) {
		LOG.log(new Status(IStatus.INFO, "com.mivatix.edt.rsv.server", message));
	}
}
