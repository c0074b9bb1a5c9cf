/*
 * Exercises the MCP JSON-RPC endpoint over HTTP: initialize and tools/list, the refusal of unknown
 * tools and parameters, the post-processing of a tool's reply, and the routing of a call to
 * another instance by workspace. A proxy tool named probe, registered before all tests and dropped
 * by rebuilding the registry after them, stands in for a project-changing tool whose behaviour the
 * mode argument picks. Replies are parsed with the test's Gson, while the probe builds its results
 * with the plug-in's.
 */
package com.mivatix.edt.rsv.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.Harness;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class McpHandlerTest {

	/** A project-changing tool of the test: mode=throw throws, mode=leak answers with service details. */
	@BeforeAll
	static void registerProbeTool() throws Exception {
		Class<?> toolType = Harness.load("com.mivatix.edt.rsv.tools.IMcpTool");
		// The handler answers IMcpTool methods by name; execute turns its first argument into text
		// and searches it, so {"mode":"throw"} throws and {"mode":"leak"} returns the leaking
		// reply, whichever key the word sits under.
		InvocationHandler h = (proxy, method, args) -> {
			switch (method.getName()) {
				case "getName": return "probe";
				case "getDescription": return "Тестовый инструмент";
				case "getInputSchema": return bundleJson("{\"type\":\"object\",\"properties\":{\"mode\":{\"type\":\"string\"}}}");
				case "changesProject": return true;
				case "execute":
					String mode = args[0].toString();
					if (mode.contains("throw")) throw new IllegalStateException("сбой ядра");
					// The leak reply carries a Java exception name in error, Java names inside
					// source, and a stackTrace, all of which the server is expected to strip.
					return bundleJson(mode.contains("leak")
						? "{\"success\":false,\"error\":\"Вызов Записать() прерван: java.lang.IllegalStateException\","
							+ "\"source\":\"Если А Тогда\\n    Б = Новый Массив();\\n    В = [];\\nКонецЕсли; // java.lang.Object\","
							+ "\"stackTrace\":\"at x.Y\"}"
						: "{\"success\":true}");
				// Any other method runs its default body; invokeDefault throws for an abstract
				// method, so each abstract method of the interface needs a case above.
				default: return InvocationHandler.invokeDefault(proxy, method, args);
			}
		};
		// The proxy is defined in IMcpTool's own class loader, so the registry's registerTool
		// accepts it as that type.
		Object tool = Proxy.newProxyInstance(toolType.getClassLoader(), new Class<?>[] { toolType }, h);
		Object registry = Harness.call("com.mivatix.edt.rsv.server.McpToolRegistry", "getInstance");
		registry.getClass().getMethod("registerTool", toolType).invoke(registry, tool);
	}

	@AfterAll
	static void dropProbeTool() throws Exception {
		Harness.resetTools();
	}

	/**
	 * Parsing goes through Harness.call so the JsonObject comes from the plug-in's class space,
	 * the type its code works with, not from the test's copy of Gson.
	 */
	private static Object bundleJson(String text) throws Exception {
		Object element = Harness.call("com.google.gson.JsonParser", "parseString", text);
		return element.getClass().getMethod("getAsJsonObject").invoke(element);
	}

	/**
	 * Each request has id 7, which the initialize check expects echoed back; headers go to
	 * Harness.post as name-value pairs.
	 */
	private static JsonObject rpc(String method, String params, String... headers) throws Exception {
		String body = "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}";
		return JsonParser.parseString(Harness.post(body, headers)).getAsJsonObject();
	}

	/** The tool's own JSON inside a tools/call reply. */
	private static JsonObject toolResult(JsonObject reply) {
		JsonObject result = reply.getAsJsonObject("result");
		return JsonParser.parseString(result.getAsJsonArray("content").get(0).getAsJsonObject()
			.get("text").getAsString()).getAsJsonObject();
	}

	private static String call(String args) {
		return "{\"name\":\"probe\",\"arguments\":" + args + "}";
	}

	@Test
	void initializeThenListTools() throws Exception {
		JsonObject init = rpc("initialize", "{\"protocolVersion\":\"2025-03-26\"}");
		assertEquals(7, init.get("id").getAsInt());
		assertEquals("MCP:RSV Server", init.getAsJsonObject("result").getAsJsonObject("serverInfo").get("name").getAsString());
		assertTrue(init.getAsJsonObject("result").getAsJsonObject("capabilities").has("tools"));

		JsonArray tools = rpc("tools/list", "{}").getAsJsonObject("result").getAsJsonArray("tools");
		boolean probe = false;
		boolean metadata = false;
		for (var t : tools) {
			String name = t.getAsJsonObject().get("name").getAsString();
			// probe counts only if its listing keeps an inputSchema with properties, showing that
			// getInputSchema's result reached tools/list.
			probe |= name.equals("probe") && t.getAsJsonObject().getAsJsonObject("inputSchema").has("properties");
			metadata |= name.equals("list_metadata_objects");
		}
		assertTrue(probe && metadata, tools.toString());
		// -32601 is the JSON-RPC code for a method that does not exist.
		assertEquals(-32601, rpc("tools/unknown", "{}").getAsJsonObject("error").get("code").getAsInt());
	}

	@Test
	void unknownToolAndUnknownParameterAreRefused() throws Exception {
		JsonObject unknown = rpc("tools/call", "{\"name\":\"no_such_tool\",\"arguments\":{}}");
		// A missing tool or name comes back as a result with isError and an error text, not as a
		// JSON-RPC error.
		assertTrue(unknown.getAsJsonObject("result").get("isError").getAsBoolean());
		assertTrue(toolResult(unknown).get("error").getAsString().contains("профиле доступа"));
		JsonObject nameless = rpc("tools/call", "{\"arguments\":{}}");
		assertTrue(nameless.getAsJsonObject("result").get("isError").getAsBoolean());
		assertTrue(toolResult(nameless).get("error").getAsString().contains("параметр name"), nameless.toString());

		// Mode differs from the schema's mode only in case, so it counts as unknown: the call is
		// refused with UNKNOWN_PARAMETERS listing Mode, before the tool runs. An extra zzzzzz next
		// to a valid mode lets the tool run and is reported under ignoredParameters instead.
		JsonObject refused = toolResult(rpc("tools/call", call("{\"Mode\":\"ok\"}")));
		assertEquals("UNKNOWN_PARAMETERS", refused.get("code").getAsString());
		assertEquals("Mode", refused.getAsJsonArray("unknownParameters").get(0).getAsString());
		assertFalse(refused.has("ignoredParameters"), "nothing ran, so nothing was ignored: " + refused);
		JsonObject ran = toolResult(rpc("tools/call", call("{\"mode\":\"ok\",\"zzzzzz\":1}")));
		assertEquals("[\"zzzzzz\"]", ran.get("ignoredParameters").toString(), ran.toString());
	}

	@Test
	void toolReplyIsPostProcessed() throws Exception {
		// A tool that throws must yield a result with isError and success false, whose error keeps
		// the exception's message.
		JsonObject thrown = rpc("tools/call", call("{\"mode\":\"throw\"}"));
		assertTrue(thrown.getAsJsonObject("result").get("isError").getAsBoolean());
		assertFalse(toolResult(thrown).get("success").getAsBoolean());
		assertTrue(toolResult(thrown).get("error").getAsString().contains("сбой ядра"), thrown.toString());

		JsonObject leak = toolResult(rpc("tools/call", call("{\"mode\":\"leak\"}")));
		assertFalse(leak.has("stackTrace"), leak.toString());
		// only the text at the cut name is tidied; the rest keeps its (), [], ; and indentation
		assertEquals("Вызов Записать() прерван", leak.get("error").getAsString());
		// Traced: error loses ": java.lang.IllegalStateException" and becomes "Вызов Записать()
		// прерван"; source loses " java.lang.Object" after "//", leaving the code lines and the
		// bare "//" untouched.
		assertEquals("Если А Тогда\n    Б = Новый Массив();\n    В = [];\nКонецЕсли; //", leak.get("source").getAsString());
		assertTrue(leak.get("reminder").getAsString().startsWith("ЗАПРЕЩЕНО"), leak.toString());
	}

	@Test
	void aCallIsRoutedOnceToTheEdtOfTheWorkspace() throws Exception {
		// The neighbour stands in for another instance on a free loopback port: /health reports
		// workspace /other/ws and /mcp answers every call with from = neighbour.
		HttpServer neighbour = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		neighbour.createContext("/health", ex -> reply(ex, "{\"status\":\"ok\",\"workspace\":\"/other/ws\",\"projects\":[]}"));
		neighbour.createContext("/mcp", ex -> reply(ex, "{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"from\":\"neighbour\"}}"));
		neighbour.start();
		Path registry = Harness.HOME.resolve(".edt-rsv/instances.json");
		Files.createDirectories(registry.getParent());
		// The entry takes the pid of this JVM's parent, a process that exists for the whole test;
		// get() throws if there is no parent.
		Files.writeString(registry, "{\"instances\":[{\"pid\":" + ProcessHandle.current().parent().get().pid()
			+ ",\"port\":" + neighbour.getAddress().getPort() + ",\"workspace\":\"/other/ws\"}]}");
		Thread.sleep(3_100); // the router rereads the instance registry at most every 3 s
		try {
			String args = call("{\"mode\":\"ok\",\"edtWorkspace\":\"/other/ws\"}");
			// With edtWorkspace /other/ws the call is forwarded and the neighbour's reply comes
			// back; the same call marked X-RSV-Routed: 1 runs locally, so a forwarded call is not
			// forwarded a second time.
			assertEquals("neighbour", rpc("tools/call", args).getAsJsonObject("result").get("from").getAsString());
			JsonObject routed = rpc("tools/call", args, "X-RSV-Routed", "1");
			assertTrue(toolResult(routed).get("success").getAsBoolean(), routed.toString());
		} finally {
			// Stopping the neighbour and deleting instances.json keeps later calls from being
			// routed.
			neighbour.stop(0);
			Files.delete(registry);
		}
	}

	private static void reply(com.sun.net.httpserver.HttpExchange ex, String json) throws java.io.IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		// The length sent is the UTF-8 byte count, not the string length, which differs once the
		// body holds non-ASCII text.
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
