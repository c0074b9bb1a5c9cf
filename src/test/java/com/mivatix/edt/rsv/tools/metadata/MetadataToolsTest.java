/*
 * Calls the metadata tools and checks their JSON against the fixed contents of Demo and its
 * extension DemoExt. The checks cover version info, the project list, object lists with masks and
 * suggestions, object details, configuration properties, help pages, export and reference search.
 * `export_object` is registered for this class, and the tool set is reset after all tests. Most
 * checks compare joined names, so the order of results is tested as well as their content.
 */
package com.mivatix.edt.rsv.tools.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The metadata tools over MCP on the test project Demo (with its extension DemoExt). */
class MetadataToolsTest {

	@BeforeAll
	static void registerDeveloperTools() throws Exception {
		// `export_object` is added for this class and removed again by `resetTools`.
		Harness.register("com.mivatix.edt.rsv.tools.metadata.ExportObjectTool");
	}

	@AfterAll
	static void resetTools() throws Exception {
		Harness.resetTools();
	}

	/**
	 * Joins one field of each element with ';', so order matters, and a missing key throws.
	 */
	private static String names(JsonArray items, String key) {
		StringBuilder b = new StringBuilder();
		for (JsonElement e : items) b.append(e.getAsJsonObject().get(key).getAsString()).append(';');
		return b.toString();
	}

	@Test
	void showEdtVersion() throws Exception {
		JsonObject r = Harness.tool("show_edt_version", "{}");
		// The plugin and platform versions are expected as exact strings, and the runtime only by
		// its leading "3.".
		assertEquals("3.0.0", r.get("pluginVersion").getAsString());
		assertTrue(r.get("eclipseRuntime").getAsString().startsWith("3."), r.toString());
		assertEquals("2026.1.0", r.get("edtVersion").getAsString(), r.toString());
	}

	@Test
	void listWorkspaceProjectsLinksTheExtension() throws Exception {
		// Projects come sorted by name. The configuration lists its extensions, and the extension
		// names its base project.
		JsonArray projects = Harness.tool("list_workspace_projects", "{}").getAsJsonArray("projects");
		assertEquals("Demo;DemoExt;", names(projects, "name"));
		JsonObject demo = projects.get(0).getAsJsonObject();
		assertEquals("configuration", demo.get("kind").getAsString());
		assertEquals("[\"DemoExt\"]", demo.get("extensions").toString());
		assertEquals("Demo", projects.get(1).getAsJsonObject().get("baseProject").getAsString());
	}

	@Test
	void listMetadataObjectsByRussianTypeMaskAndLanguage() throws Exception {
		// The Russian type word is accepted, and language en switches each synonym to English.
		JsonObject r = Harness.tool("list_metadata_objects", "{\"objectType\":\"Справочник\",\"language\":\"en\"}");
		assertEquals("Склады;Товары;", names(r.getAsJsonArray("objects"), "name"));
		assertEquals("Goods", r.getAsJsonArray("objects").get(1).getAsJsonObject().get("synonym").getAsString());

		// Wildcards match regardless of case across all types, and `fqn` uses the English type
		// word.
		JsonObject masked = Harness.tool("list_metadata_objects", "{\"nameMask\":\"*товар*\"}");
		assertEquals("Catalog.Товары;Document.ПоступлениеТоваров;", names(masked.getAsJsonArray("objects"), "fqn"));
		// A bare mask without wildcards still finds Склады, so an exact name is not required.
		assertEquals("Catalog.Склады;", names(Harness.tool("list_metadata_objects",
			"{\"nameMask\":\"скл\"}").getAsJsonArray("objects"), "fqn"));
	}

	@Test
	void listMetadataObjectsRefusesAnUnknownTypeAndSuggestsNames() throws Exception {
		// The plural Справочники is not a type, and the error names the valid Справочник.
		JsonObject r = Harness.tool("list_metadata_objects", "{\"objectType\":\"Справочники\"}");
		assertFalse(r.get("success").getAsBoolean());
		assertTrue(r.get("error").getAsString().contains("Справочник"), r.toString());

		// A misspelt mask gives zero objects rather than a failure, plus the nearest name in
		// `didYouMean`.
		JsonObject none = Harness.tool("list_metadata_objects", "{\"type\":\"Catalog\",\"nameMask\":\"Тавары\"}");
		assertEquals(0, none.get("total").getAsInt());
		assertEquals("Товары", none.get("didYouMean").getAsString());
	}

	@Test
	void getObjectDetailsReadsTheMdoAndFolders() throws Exception {
		// Details come from the object's .mdo: attribute types as arrays of type names, tabular
		// sections with their own attributes, forms, and module paths.
		JsonObject r = Harness.tool("get_object_details", "{\"objectName\":\"Документ.ПоступлениеТоваров\"}");
		assertEquals("Склад", r.getAsJsonArray("attributes").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("[\"CatalogRef.Склады\"]", r.getAsJsonArray("attributes").get(0).getAsJsonObject().get("type").toString());
		JsonObject goods = r.getAsJsonArray("tabularSections").get(0).getAsJsonObject();
		assertEquals("Номенклатура;Количество;", names(goods.getAsJsonArray("attributes"), "name"));
		assertEquals("ФормаДокумента;", names(r.getAsJsonArray("forms"), "name"));
		assertTrue(r.getAsJsonArray("modules").toString().contains("Documents/ПоступлениеТоваров/Forms/ФормаДокумента/Module.bsl"));

		// A wrong object name fails with a suggestion, here Склад to Склады.
		JsonObject missing = Harness.tool("get_object_details", "{\"objectName\":\"Catalog.Склад\"}");
		assertFalse(missing.get("success").getAsBoolean());
		assertEquals("Склады", missing.get("didYouMean").getAsString());
	}

	@Test
	void getConfigPropertiesOfConfigurationAndExtension() throws Exception {
		// Without `projectName` the configuration project is read. `objectCounts` holds only
		// counts (two catalogs here), not other properties such as defaultLanguage.
		JsonObject r = Harness.tool("get_config_properties", "{}");
		assertEquals("1.0.2.5", r.get("version").getAsString());
		assertEquals("Демо-конфигурация", r.get("synonym").getAsString());
		assertEquals(2, r.getAsJsonObject("objectCounts").get("catalogs").getAsInt());
		assertFalse(r.getAsJsonObject("objectCounts").has("defaultLanguage"), r.toString());
		// For the extension, the name prefix and kind extension are reported.
		JsonObject ext = Harness.tool("get_config_properties", "{\"projectName\":\"DemoExt\"}");
		assertEquals("Расш_", ext.get("namePrefix").getAsString());
		assertEquals("extension", ext.get("kind").getAsString());
	}

	@Test
	void getObjectHelpReadsTheHelpPage() throws Exception {
		// `help` holds the text of the object's help page. An object without a page gets no `help`
		// field but a note instead.
		JsonObject r = Harness.tool("get_object_help", "{\"objectName\":\"Catalog.Товары\"}");
		assertTrue(r.get("help").getAsString().contains("Справочник хранит номенклатуру склада."), r.toString());
		JsonObject none = Harness.tool("get_object_help", "{\"objectName\":\"Catalog.Склады\"}");
		assertFalse(none.has("help"));
		assertTrue(none.get("note").getAsString().contains("нет страницы справки"));
	}

	@Test
	void exportObjectCopiesItsFiles() throws Exception {
		// Exports into a new temporary folder. Two files are listed, and the module keeps its
		// project-relative folder path.
		Path out = Files.createTempDirectory("rsv-export");
		JsonObject r = Harness.tool("export_object", "{\"objectName\":\"CommonModule.ОбщегоНазначения\",\"outputPath\":\""
			+ out.toString().replace("\\", "/") + "\"}");
		assertEquals(2, r.getAsJsonArray("files").size(), r.toString());
		assertTrue(Files.readString(out.resolve("CommonModules/ОбщегоНазначения/Module.bsl")).contains("СкладПоУмолчанию"));
	}

	@Test
	void findObjectReferencesInMetadataAndModules() throws Exception {
		// References are searched in both metadata files and module code. The object's own .mdo is
		// not reported as a reference to itself.
		JsonObject r = Harness.tool("find_object_references", "{\"objectName\":\"Catalog.Склады\"}");
		String paths = names(r.getAsJsonArray("references"), "path");
		assertTrue(paths.contains("Configuration/Configuration.mdo"), paths);
		assertTrue(paths.contains("Catalogs/Товары/Товары.mdo"), paths);
		assertTrue(paths.contains("CommonModules/ОбщегоНазначения/Module.bsl"), paths);
		assertFalse(paths.contains("Catalogs/Склады/Склады.mdo"), paths);
	}
}
