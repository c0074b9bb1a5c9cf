package com.mivatix.edt.rsv.tools.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The git tool over MCP on the workspace copy of DemoExt, made a new repository here. */
class GitToolTest {

	private static final Path MODULE = Harness.WORKSPACE.resolve("DemoExt/src/Configuration/SessionModule.bsl");

	@BeforeAll
	static void newRepository() throws Exception {
		try (Git git = Git.init().setDirectory(Harness.WORKSPACE.resolve("DemoExt").toFile()).call()) {
			git.add().addFilepattern(".").call();
			git.commit().setMessage("Начало").setAuthor("test", "test@localhost").setCommitter("test", "test@localhost").call();
		}
		Harness.register("com.mivatix.edt.rsv.tools.git.GitTool");
	}

	@AfterAll
	static void resetTools() throws Exception {
		Harness.resetTools();
	}

	private static JsonObject git(String args) throws Exception {
		return Harness.tool("git", "{\"projectName\":\"DemoExt\"," + args + "}");
	}

	@Test
	void statusCommitLogDiffSnapshotRestore() throws Exception {
		Files.writeString(MODULE, "Процедура УстановкаПараметровСеанса(Имена)\nКонецПроцедуры\n");
		JsonObject status = git("\"operation\":\"status\"");
		assertTrue(status.getAsJsonObject("files").getAsJsonArray("untracked").toString()
			.contains("src/Configuration/SessionModule.bsl"), status.toString());

		assertEquals("Модуль сеанса", git("\"operation\":\"commit\",\"message\":\"Модуль сеанса\"")
			.getAsJsonObject("commit").get("message").getAsString());
		assertEquals("Модуль сеанса", git("\"operation\":\"log\"").getAsJsonArray("commits").get(0)
			.getAsJsonObject().get("message").getAsString());

		Files.writeString(MODULE, "Процедура УстановкаПараметровСеанса(Имена)\n\tСообщить(1);\nКонецПроцедуры\n");
		String diff = git("\"operation\":\"diff\",\"modulePath\":\"Configuration/SessionModule.bsl\"").get("diff").getAsString();
		assertTrue(diff.contains("\n+\tСообщить(1);\n"), diff);

		assertTrue(git("\"operation\":\"snapshot\",\"name\":\"до_правки\"").get("success").getAsBoolean());
		assertTrue(Files.readString(MODULE).contains("Сообщить(1)"), "a snapshot leaves the files as they are");
		Files.writeString(MODULE, "испорчено");
		git("\"operation\":\"restore\",\"name\":\"до_правки\"");
		assertTrue(Files.readString(MODULE).contains("\tСообщить(1);"), Files.readString(MODULE));
	}

	@Test
	void unknownOperationAndNothingToCommit() throws Exception {
		assertTrue(git("\"operation\":\"push\"").get("error").getAsString().startsWith("Неизвестная операция"));
		git("\"operation\":\"commit\",\"message\":\"всё\"");
		JsonObject nothing = git("\"operation\":\"commit\",\"message\":\"ещё\"");
		assertFalse(nothing.get("success").getAsBoolean());
		assertTrue(nothing.get("error").getAsString().startsWith("Нечего фиксировать"));
	}
}
