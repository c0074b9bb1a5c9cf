/*
 * Creates one infobase in BeforeAll and runs the yaxunit_tests and vanessa tools against it by its
 * application id. The yaxunit test checks the counts with no filter, with a module filter and with
 * a test filter in two spellings. The vanessa test checks a feature's syntax, both clean and
 * broken, then runs it.
 */
package com.mivatix.edt.rsv.tools.yaxunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** yaxunit_tests and vanessa over MCP against the platform stand-in (the tests live in DemoExt). */
class TestRunsTest {

	private static String app;

	@BeforeAll
	static void infobase() throws Exception {
		Harness.register("com.mivatix.edt.rsv.tools.metadata.YaxunitTestsTool", "com.mivatix.edt.rsv.tools.vanessa.VanessaTool",
			"com.mivatix.edt.rsv.tools.metadata.ManageInfobaseTool");
		// success is not checked. If the reply has no applicationId member, get returns null and
		// BeforeAll fails with a NullPointerException.
		app = Harness.tool("manage_infobase", "{\"operation\":\"create\",\"path\":\""
			+ Files.createTempDirectory("ib").resolve("Tests").toString().replace("\\", "/") + "\"}").get("applicationId").getAsString();
	}

	@AfterAll
	static void resetTools() throws Exception {
		Harness.resetTools();
	}

	@Test
	void yaxunitRunsTheTestModulesFilteredByModulesAndTests() throws Exception {
		JsonObject all = Harness.tool("yaxunit_tests", "{\"applicationId\":\"" + app + "\"}");
		// All four tests are counted and all four are reported as skipped, marked ⏭ and not
		// executed. The name ПередВсемиТестами must not appear among them.
		assertEquals(4, all.get("total").getAsInt(), all.toString());
		assertEquals(4, all.get("skipped").getAsInt());
		String report = all.get("report").getAsString();
		assertTrue(report.contains("### Расш_ТестыСкладов\n- ⏭ СкладПоУмолчанию — не исполнялся"), report);
		assertFalse(report.contains("ПередВсемиТестами"));

		// Only the two tests of module Расш_ТестыТоваров are counted.
		JsonObject one = Harness.tool("yaxunit_tests", "{\"applicationId\":\"" + app + "\",\"modules\":[\"Расш_ТестыТоваров\"]}");
		assertEquals(2, one.get("total").getAsInt(), one.toString());
		// A test can be named bare or qualified by its module; both spellings pick the one test.
		for (String test : new String[] {"ПоискПоАртикулу", "Расш_ТестыТоваров.ПоискПоАртикулу"}) {
			JsonObject single = Harness.tool("yaxunit_tests", "{\"applicationId\":\"" + app + "\",\"tests\":[\"" + test + "\"]}");
			assertEquals(1, single.get("total").getAsInt(), single.toString());
		}

		// operation is not a parameter of yaxunit_tests, so the call is refused with code
		// UNKNOWN_PARAMETERS; no applicationId is given here.
		JsonObject operation = Harness.tool("yaxunit_tests", "{\"operation\":\"run\"}");
		assertEquals("UNKNOWN_PARAMETERS", operation.get("code").getAsString());
		assertTrue(operation.get("error").getAsString().contains("Отдельного параметра операции у прогона тестов нет"), operation.toString());
	}

	private static final String FEATURE = "Функционал: Товары\\n\\nСценарий: Создание товара\\n"
		+ "\\tДано Я открываю навигационную ссылку \\\"e1cib/list/Справочник.Товары\\\"\\n"
		+ "\\tИ в таблице \\\"Список\\\" количество строк \\\"равно\\\" 2\\n";

	@Test
	void vanessaChecksAndRunsAScenario() throws Exception {
		JsonObject good = Harness.tool("vanessa", "{\"operation\":\"checkSyntax\",\"feature\":\"" + FEATURE + "\"}");
		assertTrue(good.get("valid").getAsBoolean(), good.toString());
		JsonObject broken = Harness.tool("vanessa", "{\"operation\":\"checkSyntax\",\"feature\":\"" + FEATURE
			+ "\\tИ я лечу на луну\\nпросто текст\\n\"}");
		assertEquals("[{\"line\":6,\"message\":\"Неизвестный шаг: я лечу на луну\"},"
			+ "{\"line\":7,\"message\":\"Строка не начинается с ключевого слова шага: просто текст\"}]", broken.get("errors").toString());

		// The single scenario is counted and reported with the skipped mark.
		JsonObject run = Harness.tool("vanessa", "{\"operation\":\"run\",\"applicationId\":\"" + app + "\",\"feature\":\"" + FEATURE + "\"}");
		assertEquals(1, run.get("total").getAsInt(), run.toString());
		assertTrue(run.get("report").getAsString().contains("- ⏭ Создание товара"), run.toString());
	}
}
