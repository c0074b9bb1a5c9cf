/*
 * Exercises the git tool on the workspace copy of DemoExt, which becomes a repository with one
 * initial commit before any test runs. One test walks through status, commit, log, diff, snapshot
 * and restore on the session module. Another builds a repository over two projects to show that
 * restore touches only the named project. The last checks the error replies. The tests write real
 * files, and the repository state carries from one test to the next.
 */
package com.mivatix.edt.rsv.tools.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The git tool over MCP on the workspace copy of DemoExt, made a new repository here. */
class GitToolTest {

	/**
	 * The session module is untracked in the first commit, which is why status lists it as
	 * untracked once written.
	 */
	private static final Path MODULE = Harness.WORKSPACE.resolve("DemoExt/src/Configuration/SessionModule.bsl");

	@BeforeAll
	static void newRepository() throws Exception {
		// Author and committer are set explicitly, so committing needs no user git configuration.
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
		// Every call targets DemoExt, and `args` supplies the remaining JSON fields.
		return Harness.tool("git", "{\"projectName\":\"DemoExt\"," + args + "}");
	}

	@Test
	void statusCommitLogDiffSnapshotRestore() throws Exception {
		Files.writeString(MODULE, "Процедура УстановкаПараметровСеанса(Имена)\nКонецПроцедуры\n");
		JsonObject status = git("\"operation\":\"status\"");
		assertTrue(status.getAsJsonObject("files").getAsJsonArray("untracked").toString()
			.contains("src/Configuration/SessionModule.bsl"), status.toString());

		// Commit takes the new file and returns its message, and `log` lists the newest commit
		// first.
		assertEquals("Модуль сеанса", git("\"operation\":\"commit\",\"message\":\"Модуль сеанса\"")
			.getAsJsonObject("commit").get("message").getAsString());
		assertEquals("Модуль сеанса", git("\"operation\":\"log\"").getAsJsonArray("commits").get(0)
			.getAsJsonObject().get("message").getAsString());

		Files.writeString(MODULE, "Процедура УстановкаПараметровСеанса(Имена)\n\tСообщить(1);\nКонецПроцедуры\n");
		// `modulePath` is relative to the project's src folder, and the diff marks the added line
		// with +.
		String diff = git("\"operation\":\"diff\",\"modulePath\":\"Configuration/SessionModule.bsl\"").get("diff").getAsString();
		assertTrue(diff.contains("\n+\tСообщить(1);\n"), diff);

		// A snapshot records the working state under a name without changing files. Restore then
		// brings back the edited text over the corrupted file.
		assertTrue(git("\"operation\":\"snapshot\",\"name\":\"до_правки\"").get("success").getAsBoolean());
		assertTrue(Files.readString(MODULE).contains("Сообщить(1)"), "a snapshot leaves the files as they are");
		Files.writeString(MODULE, "испорчено");
		git("\"operation\":\"restore\",\"name\":\"до_правки\"");
		assertTrue(Files.readString(MODULE).contains("\tСообщить(1);"), Files.readString(MODULE));
	}

	@Test
	void restoreKeepsToItsProjectInARepositoryOfTwoProjects() throws Exception {
		// Copies of Demo and DemoExt under new names share one repository rooted at the workspace.
		Path bakery = Harness.addProject("Demo", "Bakery");
		Path tests = Harness.addProject("DemoExt", "BakeryTests");
		try (Git git = Git.init().setDirectory(Harness.WORKSPACE.toFile()).call()) {
			git.add().addFilepattern("Bakery").addFilepattern("BakeryTests").call();
			git.commit().setMessage("Начало").setAuthor("test", "test@localhost").setCommitter("test", "test@localhost").call();
			Path module = bakery.resolve("src/CommonModules/ОбщегоНазначения/Module.bsl");
			Path added = bakery.resolve("src/CommonModules/ОбщегоНазначения/Заметки.txt");
			Path later = bakery.resolve("src/CommonModules/ОбщегоНазначения/Позже.txt");
			Path testModule = tests.resolve("src/CommonModules/Расш_Отладка/Module.bsl");
			// Before the snapshot, one tracked file is edited and one file is added in Bakery, and
			// BakeryTests is edited too.
			Files.writeString(module, "// снимок\n");
			Files.writeString(added, "новый файл");
			Files.writeString(testModule, "// правка тестов до снимка\n");
			assertTrue(Harness.tool("git", "{\"projectName\":\"Bakery\",\"operation\":\"snapshot\",\"name\":\"s\"}").get("success").getAsBoolean());
			// After the snapshot come an edit, a deletion, a new file, and another edit in the
			// other project.
			Files.writeString(module, "// после снимка\n");
			Files.delete(added);
			Files.writeString(later, "после снимка");
			Files.writeString(testModule, "// другая правка тестов\n");
			JsonObject restored = Harness.tool("git", "{\"projectName\":\"Bakery\",\"operation\":\"restore\",\"name\":\"s\"}");
			assertTrue(restored.get("success").getAsBoolean(), restored.toString());
			// Bakery returns exactly to the snapshot: the edit is reverted, the deleted file is
			// back and the later file is gone. BakeryTests keeps its latest edit.
			assertEquals("// снимок\n", Files.readString(module));
			assertEquals("новый файл", Files.readString(added));
			assertFalse(Files.exists(later));
			assertEquals("// другая правка тестов\n", Files.readString(testModule));
		} finally {
			Harness.deleteProject("Bakery");
			Harness.deleteProject("BakeryTests");
			// Reverse order puts files before their folders, so each folder is empty when it is
			// deleted.
			try (var files = Files.walk(Harness.WORKSPACE.resolve(".git"))) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@Test
	void unknownOperationAndNothingToCommit() throws Exception {
		assertTrue(git("\"operation\":\"push\"").get("error").getAsString().startsWith("Неизвестная операция"));
		// The first commit takes whatever is pending, so the second has nothing left and must fail
		// with Нечего фиксировать.
		git("\"operation\":\"commit\",\"message\":\"всё\"");
		JsonObject nothing = git("\"operation\":\"commit\",\"message\":\"ещё\"");
		assertFalse(nothing.get("success").getAsBoolean());
		assertTrue(nothing.get("error").getAsString().startsWith("Нечего фиксировать"));
	}
}
