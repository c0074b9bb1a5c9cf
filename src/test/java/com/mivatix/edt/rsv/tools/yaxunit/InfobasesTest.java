/*
 * Runs three tests in a fixed order on one infobase, passing its application id and folder between
 * them through static fields, so a later test cannot run on its own. The first test creates the
 * infobase, finds it in list_applications for project Demo and syncs it twice. The second adds a
 * DemoExt module, diagnoses the resulting difference and checks an unknown id. The third repeats a
 * forced sync once per questionMode, each time with a lock file written into the base folder
 * first.
 */
package com.mivatix.edt.rsv.tools.yaxunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Infobases of the project over MCP, with the platform stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InfobasesTest {

	/**
	 * Set by test 1 and read by tests 2 and 3; both are null if test 1 has not run first.
	 */
	private static String id;
	private static Path infobase;

	@BeforeAll
	static void registerTools() throws Exception {
		Harness.register("com.mivatix.edt.rsv.tools.metadata.ManageInfobaseTool",
			"com.mivatix.edt.rsv.tools.metadata.UpdateDatabaseTool", "com.mivatix.edt.rsv.tools.metadata.ListApplicationsTool");
	}

	@AfterAll
	static void resetTools() throws Exception {
		Harness.resetTools();
	}

	@Test
	@Order(1)
	void createBindListAndSync() throws Exception {
		// The infobase goes to a Demo folder that does not yet exist under a new temporary
		// directory. Slashes are made '/' to keep the JSON string free of escapes.
		JsonObject created = Harness.tool("manage_infobase", "{\"operation\":\"create\",\"path\":\""
			+ Files.createTempDirectory("ib").resolve("Demo").toString().replace("\\", "/") + "\"}");
		assertTrue(created.get("success").getAsBoolean(), created.toString());
		id = created.get("applicationId").getAsString();
		JsonObject app = null;
		// The created base is looked up among the applications of project Demo. If it is not
		// listed, app stays null and the next line throws.
		for (var a : Harness.tool("list_applications", "{\"projectName\":\"Demo\"}").getAsJsonArray("applications")) {
			if (a.getAsJsonObject().get("applicationId").getAsString().equals(id)) app = a.getAsJsonObject();
		}
		// A new base has never been synced.
		assertEquals("NEVER_UPDATED", app.get("updateState").getAsString());
		infobase = Path.of(app.get("path").getAsString());
		assertTrue(Files.exists(infobase.resolve("1Cv8.1CD")));

		// A sync writes the main configuration under db/main and the DemoExt extension under
		// db/ext.
		JsonObject synced = Harness.tool("sync_database", "{\"applicationId\":\"" + id + "\"}");
		assertEquals("UPDATED", synced.get("state").getAsString(), synced.toString());
		assertTrue(Files.exists(infobase.resolve("db/main/Catalogs/Товары/Товары.mdo")));
		assertTrue(Files.isDirectory(infobase.resolve("db/ext/DemoExt")));
		// A second sync with no change in between only returns a note that the base already
		// matches the project.
		JsonObject repeated = Harness.tool("sync_database", "{\"applicationId\":\"" + id + "\"}");
		assertTrue(repeated.get("note").getAsString().startsWith("База уже соответствует проекту"), repeated.toString());
	}

	@Test
	@Order(2)
	void diagnoseNamesTheChangeAndAnUnknownIdIsRefused() throws Exception {
		// Adds a module to DemoExt on disk, so the base no longer matches. diagnoseUpdateState
		// reports this and lists the file under differences.DemoExt.added.
		Files.writeString(Harness.WORKSPACE.resolve("DemoExt/src/Configuration/ExternalConnectionModule.bsl"), "// новый модуль\n");
		JsonObject diagnosed = Harness.tool("sync_database", "{\"applicationId\":\"" + id + "\",\"diagnoseUpdateState\":true}");
		assertEquals("UPDATE_REQUIRED", diagnosed.get("updateState").getAsString());
		assertTrue(diagnosed.getAsJsonObject("differences").getAsJsonObject("DemoExt").getAsJsonArray("added").toString()
			.contains("Configuration/ExternalConnectionModule.bsl"), diagnosed.toString());
		// An id that no application has is refused with a message naming it.
		JsonObject unknown = Harness.tool("sync_database", "{\"applicationId\":\"ib-none\"}");
		assertTrue(unknown.get("error").getAsString().startsWith("Приложение 'ib-none' не найдено"));
	}

	/**
	 * Rewrites the lock file before each call, since the autoTerminate sync is expected to remove
	 * it. force is always set, and only the question arguments vary.
	 */
	private static JsonObject syncWhileSessionsHoldTheBase(String questionArgs) throws Exception {
		Files.writeString(infobase.resolve("1Cv8.lck"), "1 сеанс");
		return Harness.tool("sync_database", "{\"applicationId\":\"" + id + "\",\"force\":true" + questionArgs + "}");
	}

	@Test
	@Order(3)
	void eachQuestionMode() throws Exception {
		// Without questionMode, the sessions question is not answered: the sync is cancelled and
		// no questions are returned.
		JsonObject off = syncWhileSessionsHoldTheBase("");
		assertTrue(off.get("error").getAsString().contains("Обновление отменено"), off.toString());
		assertFalse(off.has("questions"));

		// observe records the question but chooses no answer, and the sync fails.
		JsonObject observed = syncWhileSessionsHoldTheBase(",\"questionMode\":\"observe\"");
		assertFalse(observed.get("success").getAsBoolean());
		assertFalse(observed.getAsJsonArray("questions").get(0).getAsJsonObject().has("chosenAnswerCode"));

		// capture returns the offered answer codes, TERMINATE_SESSIONS then CANCEL, and the sync
		// still fails.
		JsonObject captured = syncWhileSessionsHoldTheBase(",\"questionMode\":\"capture\"");
		assertEquals("[\"TERMINATE_SESSIONS\",\"CANCEL\"]",
			captured.getAsJsonArray("questions").get(0).getAsJsonObject().get("answerCodes").toString());
		assertFalse(captured.get("success").getAsBoolean());

		// answer with TERMINATE_SESSIONS lets the sync go through.
		JsonObject answered = syncWhileSessionsHoldTheBase(",\"questionMode\":\"answer\",\"answerCode\":\"TERMINATE_SESSIONS\"");
		assertTrue(answered.get("success").getAsBoolean(), answered.toString());

		// autoTerminate picks TERMINATE_SESSIONS itself, and the lock file is gone afterwards.
		JsonObject auto = syncWhileSessionsHoldTheBase(",\"questionMode\":\"autoTerminate\"");
		assertTrue(auto.get("success").getAsBoolean(), auto.toString());
		assertEquals("TERMINATE_SESSIONS", auto.getAsJsonArray("questions").get(0).getAsJsonObject().get("chosenAnswerCode").getAsString());
		assertFalse(Files.exists(infobase.resolve("1Cv8.lck")));
	}
}
