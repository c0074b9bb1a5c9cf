/*
 * Makes DemoUpd as a copy of Demo before the tests and deletes it afterwards, so each
 * update_configuration call writes only to the copy. release builds a vendor release in temporary
 * storage: the Demo sources with a new version and its allowed update-from mask in
 * Configuration.mdo, a new Поставщики catalog and two rewritten modules, all zipped into a .cf
 * file. One test edits the copy, compares it with the release, starts a merge with per-object
 * rules and polls status until the in-progress state ends. The other test checks three refusals.
 * update adds the projectName member to every call.
 */
package com.mivatix.edt.rsv.tools.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** update_configuration over MCP: a vendor release of Demo merged into a copy of it, DemoUpd. */
class UpdateConfigurationTest {

	/**
	 * Root of the DemoUpd copy, as returned by addProject; the tests change and read its src files
	 * directly.
	 */
	private static Path project;

	@BeforeAll
	static void copyAndRegister() throws Exception {
		project = Harness.addProject("Demo", "DemoUpd");
		Harness.register("com.mivatix.edt.rsv.tools.update.UpdateConfigurationTool");
	}

	@AfterAll
	static void removeCopy() throws Exception {
		Harness.resetTools();
		Harness.deleteProject("DemoUpd");
	}

	/** The vendor's release: Demo at version, with a new catalog and changed modules, as a configuration file. */
	private static Path release(String version, String from) throws Exception {
		// Files.walk lists a directory before its contents, so each folder is created before any
		// file is copied into it.
		Path src = Files.createTempDirectory("vendor");
		// Paths.get on the resource URI needs the test resources as a directory on disk; for a
		// resource inside a jar it would throw.
		Path demo = Paths.get(UpdateConfigurationTest.class.getResource("/projects/Demo/src").toURI());
		try (var files = Files.walk(demo)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path t = src.resolve(demo.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else Files.copy(p, t);
			}
		}
		Path cfg = src.resolve("Configuration/Configuration.mdo");
		Files.writeString(cfg, Files.readString(cfg).replace("<version>1.0.2.5</version>", "<version>" + version
			+ "</version>\n  <updateFromVersions>" + from + "</updateFromVersions>"));
		Files.createDirectories(src.resolve("Catalogs/Поставщики"));
		Files.writeString(src.resolve("Catalogs/Поставщики/Поставщики.mdo"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<mdclass:Catalog xmlns:mdclass=\"http://g5.1c.ru/v8/dt/metadata/mdclass\">\n  <name>Поставщики</name>\n</mdclass:Catalog>\n");
		// The vendor's Товары manager module is a single function ПоНаименованию, and the common
		// module is cut to one comment line. The merge test tells local text from vendor text by
		// these.
		Files.writeString(src.resolve("Catalogs/Товары/ManagerModule.bsl"), "Функция ПоНаименованию(Имя) Экспорт\n\tВозврат Неопределено;\nКонецФункции\n");
		Files.writeString(src.resolve("CommonModules/ОбщегоНазначения/Module.bsl"), "// от поставщика\n");
		// The .cf is a zip of regular files only; folders exist just as prefixes of entry paths.
		Path cf = Files.createTempFile("release", ".cf");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(cf)); var files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names use '/' even where the file system separator is a backslash.
				// putNextEntry also closes the previous entry before the file is copied into the
				// new one.
				zip.putNextEntry(new ZipEntry(src.relativize(p).toString().replace('\\', '/')));
				Files.copy(p, zip);
			}
		}
		return cf;
	}

	private static JsonObject update(String args) throws Exception {
		// args is a run of JSON members without braces, placed after projectName.
		return Harness.tool("update_configuration", "{\"projectName\":\"DemoUpd\"," + args + "}");
	}

	@Test
	void compareThenMergeByRules() throws Exception {
		Path module = project.resolve("src/Catalogs/Товары/ManagerModule.bsl");
		// A local procedure is appended to the copy's module before merging, so the merge has a
		// local change to keep.
		Files.writeString(module, Files.readString(module) + "\nПроцедура МояДоработка() Экспорт\nКонецПроцедуры\n");
		// Backslashes become '/' because a backslash inside a JSON string would begin an escape.
		String cf = "\"releasePath\":\"" + release("1.0.3.1", "1.0.2.*").toString().replace("\\", "/") + "\"";

		JsonObject compared = update(cf + ",\"operation\":\"compare\"");
		assertEquals("[\"Catalog.Поставщики\"]", compared.getAsJsonObject("differences").get("added").toString(), compared.toString());
		// changed maps each object to the names of its files that differ.
		assertEquals("[\"ManagerModule.bsl\"]", compared.getAsJsonObject("differences").getAsJsonObject("changed").get("Catalog.Товары").toString());

		// mergeModules is the default. ОбщегоНазначения keeps the copy's module (ours), and
		// Поставщики takes the release (theirs). The merge runs in the background, so the first
		// reply only reports the state в работе.
		JsonObject started = update(cf + ",\"operation\":\"merge\",\"defaultRule\":\"mergeModules\","
			+ "\"rules\":{\"CommonModule.ОбщегоНазначения\":\"ours\",\"Catalog.Поставщики\":\"theirs\"}");
		assertEquals("в работе", started.get("state").getAsString(), started.toString());
		JsonObject status = update("\"operation\":\"status\"");
		// Up to 100 polls of 100 ms while the state stays в работе.
		for (int i = 0; i < 100 && "в работе".equals(status.get("state").getAsString()); i++) {
			Thread.sleep(100);
			status = update("\"operation\":\"status\"");
		}
		assertEquals("завершено", status.get("state").getAsString(), status.toString());
		String merged = Files.readString(module);
		// The result starts with the vendor's function and keeps МояДоработка and НайтиПоАртикулу.
		// The release's module text has neither, so both must come from the copy.
		assertTrue(merged.startsWith("Функция ПоНаименованию") && merged.contains("МояДоработка") && merged.contains("НайтиПоАртикулу"), merged);
		// Under ours, the copy's common module survives: the release's module holds only a
		// comment, so СкладПоУмолчанию can only come from the copy.
		assertTrue(Files.readString(project.resolve("src/CommonModules/ОбщегоНазначения/Module.bsl")).contains("СкладПоУмолчанию"));
		// The configuration version is taken from the release.
		assertEquals("1.0.3.1", Harness.tool("get_config_properties", "{\"projectName\":\"DemoUpd\"}").get("version").getAsString());
		assertTrue(Harness.tool("get_object_details", "{\"projectName\":\"DemoUpd\",\"objectName\":\"Catalog.Поставщики\"}")
			.get("success").getAsBoolean());
	}

	@Test
	void refusesAJumpTheVendorDoesNotAllowAnUnknownRuleAndAnUnknownOperation() throws Exception {
		String jump = "\"releasePath\":\"" + release("1.0.9.0", "1.0.8.*").toString().replace("\\", "/") + "\"";
		JsonObject refused = update(jump + ",\"operation\":\"compare\"");
		assertFalse(refused.get("success").getAsBoolean());
		assertTrue(refused.get("error").getAsString().startsWith("Прыжок версий недопустим: релиз 1.0.9.0 обновляет только с версий 1.0.8.*"),
			refused.toString());
		// With the same jump release, merge reports the unknown rule rather than the jump, so for
		// merge the rules are checked first.
		JsonObject unknownRule = update(jump + ",\"operation\":\"merge\",\"rules\":{\"Catalog.Товары\":\"newest\"}");
		assertTrue(unknownRule.get("error").getAsString().startsWith("Неизвестное правило newest для Catalog.Товары"), unknownRule.toString());
		// rollback is not an operation of this tool, and the refusal comes without any
		// releasePath.
		assertTrue(update("\"operation\":\"rollback\"").get("error").getAsString().startsWith("Неизвестная операция"));
	}
}
