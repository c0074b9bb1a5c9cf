/*
 * Drives a debug session of a DemoExt common module through `launch_debugger`, one operation per
 * call, and checks diagnostics for an infobase update. The session test depends on call order. The
 * breakpoint is set before start, stepping and variable reads need the live session, and terminate
 * must make the staged debug profile disappear. `measureStart` before the session and
 * `measureResults` after it show which lines ran. The second test creates a new infobase, turns
 * the technology log on around a database update, and then reads the infobase event log.
 */
package com.mivatix.edt.rsv.tools.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** launch_debugger and diagnostics over MCP, on the debug model and platform stand-ins. */
class DebuggingTest {

	private static final String MODULE = "\"projectName\":\"DemoExt\",\"modulePath\":\"CommonModules/Расш_Отладка/Module.bsl\"";

	@BeforeAll
	static void registerTools() throws Exception {
		Harness.register("com.mivatix.edt.rsv.tools.metadata.LaunchDebuggerTool", "com.mivatix.edt.rsv.tools.diagnostics.DiagnosticsTool",
			"com.mivatix.edt.rsv.tools.metadata.ManageInfobaseTool", "com.mivatix.edt.rsv.tools.metadata.UpdateDatabaseTool");
	}

	@AfterAll
	static void resetTools() throws Exception {
		Harness.resetTools();
	}

	/**
	 * Calls without MODULE act on the session already started.
	 */
	private static JsonObject debug(String args) throws Exception {
		return Harness.tool("launch_debugger", "{" + args + "}");
	}

	@Test
	void aSessionStopsAtTheBreakpointStepsAndEnds() throws Exception {
		// Where the launch profile is staged while a launch runs.
		Path profile = Harness.WORKSPACE.resolve(".metadata/.plugins/com.mivatix.edt.rsv.server/debug-profiles/launch_debugger");
		// An unknown method fails with the module's method list and must stage no profile.
		JsonObject unknown = debug(MODULE + ",\"operation\":\"start\",\"methodName\":\"Выпечка\"");
		assertTrue(unknown.get("error").getAsString().endsWith("Методы модуля: Сумма, Пример"), unknown.toString());
		assertFalse(Files.exists(profile), "no profile is staged for a method the module lacks");
		// Stepping with no session fails, and an unknown operation is reported as such.
		assertTrue(debug("\"operation\":\"stepOver\"").get("error").getAsString().startsWith("Нет сеанса отладки"));
		assertTrue(debug("\"operation\":\"jump\"").get("error").getAsString().startsWith("Неизвестная операция"));
		Harness.tool("diagnostics", "{\"operation\":\"measureStart\"}");

		debug(MODULE + ",\"operation\":\"setBreakpoint\",\"line\":8");
		JsonObject started = debug(MODULE + ",\"operation\":\"start\",\"methodName\":\"Пример\"");
		assertEquals("остановлен", started.get("state").getAsString(), started.toString());
		assertEquals(8, started.get("line").getAsInt());
		// Variable values come back as strings.
		assertEquals("{\"Количество\":\"2\"}", debug("\"operation\":\"variables\"").get("variables").toString());

		JsonObject into = debug("\"operation\":\"stepInto\"");
		assertEquals("Сумма", into.get("method").getAsString());
		assertEquals(2, into.get("line").getAsInt());
		assertEquals("[{\"method\":\"Сумма\",\"line\":2},{\"method\":\"Пример\",\"line\":8}]",
			debug("\"operation\":\"stack\"").get("stack").toString());
		assertEquals(3, debug("\"operation\":\"stepOver\"").get("line").getAsInt());
		assertEquals("Неопределено", debug("\"operation\":\"evaluate\",\"expression\":\"Итог\"").get("value").getAsString());

		assertTrue(Files.exists(profile));
		assertEquals("завершён", debug("\"operation\":\"terminate\"").get("state").getAsString());
		// The profile is removed after the launch ends, so this polls up to 50 times at 100 ms,
		// five seconds in all.
		for (int i = 0; i < 50 && Files.exists(profile); i++) Thread.sleep(100);
		assertFalse(Files.exists(profile), "cleanupAll removes the staged profile when the launch ends");
		debug(MODULE + ",\"operation\":\"removeBreakpoint\"");

		JsonObject measured = Harness.tool("diagnostics", "{\"operation\":\"measureResults\"}");
		// Measurement lines hold method:line entries, and Сумма:2 shows that the session's step
		// was counted.
		assertTrue(measured.getAsJsonArray("lines").toString().contains("Сумма:2"), measured.toString());
		Harness.tool("diagnostics", "{\"operation\":\"measureStop\"}");
	}

	@Test
	void techlogAndEventlogOfAnUpdate() throws Exception {
		// Creates the infobase in a new temporary folder. Backslashes become slashes to keep the
		// JSON string valid.
		String app = Harness.tool("manage_infobase", "{\"operation\":\"create\",\"path\":\""
			+ Files.createTempDirectory("ib").resolve("Diag").toString().replace("\\", "/") + "\"}").get("applicationId").getAsString();
		assertTrue(Harness.tool("diagnostics", "{\"operation\":\"techlogEnable\"}").get("enabled").getAsBoolean());
		// Disabling sits in finally so a failed check cannot leave the technology log on, and the
		// disable call must itself report enabled false.
		try {
			Harness.tool("sync_database", "{\"applicationId\":\"" + app + "\"}");
			JsonObject analysed = Harness.tool("diagnostics", "{\"operation\":\"techlogAnalyze\"}");
			// The update must log at least two DBV8DBEng events and some CALL events.
			assertTrue(analysed.getAsJsonObject("byEvent").get("DBV8DBEng").getAsInt() >= 2, analysed.toString());
			assertTrue(analysed.getAsJsonObject("byEvent").has("CALL"));
		} finally {
			assertFalse(Harness.tool("diagnostics", "{\"operation\":\"techlogDisable\"}").get("enabled").getAsBoolean());
		}
		JsonObject events = Harness.tool("diagnostics", "{\"operation\":\"eventlogSummary\",\"applicationId\":\"" + app + "\"}");
		// The update leaves two DBConfigUpdate entries in the event log, and `limit` 1 returns one
		// entry of that event.
		assertEquals(2, events.getAsJsonObject("byEvent").get("_$InfoBase$_.DBConfigUpdate").getAsInt(), events.toString());
		JsonObject read = Harness.tool("diagnostics", "{\"operation\":\"eventlogRead\",\"applicationId\":\"" + app + "\",\"limit\":1}");
		assertEquals("_$InfoBase$_.DBConfigUpdate", read.getAsJsonArray("entries").get(0).getAsJsonObject().get("event").getAsString());
	}
}
