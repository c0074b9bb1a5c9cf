package com.mivatix.edt.rsv;

import com.mivatix.edt.rsv.host.HostLauncher;
import com.mivatix.edt.rsv.stubs.LicenseServerStandIn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.osgi.framework.Bundle;

/**
 * The plug-in as the host starts it, once per test run: a temporary home (no licence cache), the
 * licence server stand-in, Equinox booted by the host launcher on a temporary workspace holding
 * the test projects of src/test/resources/projects (Demo and its extension DemoExt). Tests
 * reach the plug-in's classes through its bundle and its server over HTTP.
 */
public final class Harness {

	public static final Path HOME;
	public static final Path WORKSPACE;
	public static final Bundle BUNDLE;
	private static Object server;
	private static int port;

	static {
		try {
			HOME = Files.createTempDirectory("rsv-home");
			System.setProperty("user.home", HOME.toString());
			WORKSPACE = Files.createTempDirectory("rsv-workspace");
			copy(Paths.get(Harness.class.getResource("/projects").toURI()), WORKSPACE);
			LicenseServerStandIn.start();
			BUNDLE = HostLauncher.boot(WORKSPACE);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Harness() {}

	private static void copy(Path from, Path to) throws IOException {
		try (var files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		}
	}

	/** A class of the plug-in, from its bundle. */
	public static Class<?> load(String name) throws ClassNotFoundException {
		return BUNDLE.loadClass(name);
	}

	/** Calls a public static method of a plug-in class. */
	public static Object call(String className, String method, Object... args) throws Exception {
		for (var m : load(className).getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
		}
		throw new NoSuchMethodException(className + "." + method);
	}

	/** The MCP server, started behind the licence check on a free port the first time. */
	public static synchronized int mcpPort() throws Exception {
		if (server == null) {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			server = load("com.mivatix.edt.rsv.server.McpServer").getConstructor(int.class).newInstance(port);
			server.getClass().getMethod("start").invoke(server);
		}
		return port;
	}

	/**
	 * Adds tool wrappers to the registry as the registry's own registerTool does, past the tier
	 * filter that keeps them out without a licence. {@link #resetTools()} undoes it.
	 */
	public static void register(String... wrapperClasses) throws Exception {
		Object registry = call("com.mivatix.edt.rsv.server.McpToolRegistry", "getInstance");
		Class<?> toolType = load("com.mivatix.edt.rsv.tools.IMcpTool");
		for (String name : wrapperClasses) {
			Object tool = load(name).getDeclaredConstructor().newInstance();
			registry.getClass().getMethod("registerTool", toolType).invoke(registry, tool);
		}
	}

	/** Rebuilds the registry as the licence tier allows it. */
	public static void resetTools() throws Exception {
		call("com.mivatix.edt.rsv.server.McpToolRegistry", "reload");
	}

	/** Copies a test project into the workspace under another name and opens it as the host would. */
	public static Path addProject(String from, String name) throws Exception {
		Path target = WORKSPACE.resolve(name);
		copy(Paths.get(Harness.class.getResource("/projects/" + from).toURI()), target);
		Path description = target.resolve(".project");
		Files.writeString(description, Files.readString(description).replace("<name>" + from + "</name>", "<name>" + name + "</name>"));
		HostLauncher.openProjects(BUNDLE, WORKSPACE);
		return target;
	}

	/** Deletes a project with its files from the workspace. */
	public static void deleteProject(String name) throws Exception {
		Class<?> monitor = load("org.eclipse.core.runtime.IProgressMonitor");
		Object ws = call("org.eclipse.core.resources.ResourcesPlugin", "getWorkspace");
		Object root = ws.getClass().getMethod("getRoot").invoke(ws);
		Object project = root.getClass().getMethod("getProject", String.class).invoke(root, name);
		project.getClass().getMethod("delete", boolean.class, boolean.class, monitor).invoke(project, true, true, null);
	}

	/** Calls a tool over MCP and returns the tool's own JSON result. */
	public static JsonObject tool(String name, String argumentsJson) throws Exception {
		String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"" + name
			+ "\",\"arguments\":" + argumentsJson + "}}";
		JsonObject reply = JsonParser.parseString(post(body)).getAsJsonObject();
		return JsonParser.parseString(reply.getAsJsonObject("result").getAsJsonArray("content").get(0)
			.getAsJsonObject().get("text").getAsString()).getAsJsonObject();
	}

	/** POSTs a JSON-RPC body to /mcp and returns the reply's body. */
	public static String post(String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + mcpPort() + "/mcp"))
			.POST(HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) request.headers(headers);
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
