/*
 * Drives the metadata editing and validation tools through Harness. Harness.register adds tool
 * classes by name before the tests, and resetTools drops them afterwards. Harness.tool sends a
 * tool name with a JSON argument string and returns the reply as a JsonObject. One test rewrites
 * the DemoExt application module with an unclosed block, starts a rebuild, polls
 * get_validation_errors until the problem appears, then asks for applyFixes and expects no errors
 * left. Another creates a catalog with edit_metadata and reads it back through three reader tools;
 * the last checks the refusals of edit_metadata, and JUnit sets no order among the tests.
 */
package com.mivatix.edt.rsv.tools.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** get_validation_errors, rebuild_project and edit_metadata over MCP, on the extension DemoExt. */
class ValidationAndEditingTest {

	/**
	 * Runs once before any test; registration takes fully qualified class names, not the tool
	 * names the calls below use.
	 */
	@BeforeAll
	static void registerTools() throws Exception {
		Harness.register("com.mivatix.edt.rsv.tools.metadata.CleanProjectTool",
			"com.mivatix.edt.rsv.tools.metadata.EditMetadataTool", "com.mivatix.edt.rsv.tools.code.WriteModuleSourceTool");
	}

	@AfterAll
	static void resetTools() throws Exception {
		Harness.resetTools();
	}

	@Test
	void anUnclosedBlockShowsUpAfterRebuildAndItsQuickFixCloses() throws Exception {
		// Reused JSON member; all arguments are built by string concatenation with no escaping, so
		// values must hold no quotes or backslashes.
		String ext = "\"projectName\":\"DemoExt\"";
		JsonObject written = Harness.tool("write_module_source", "{" + ext + ",\"modulePath\":\"Configuration/ManagedApplicationModule.bsl\","
			+ "\"mode\":\"replace\",\"validateAfterWrite\":false,\"source\":\"Процедура ПриНачалеРаботыСистемы()\\n\\tЕсли Истина Тогда\"}");
		assertTrue(written.get("success").getAsBoolean(), written.toString());
		// rebuild_project only reports that the build started, so the problems are awaited by
		// polling.
		assertTrue(Harness.tool("rebuild_project", "{" + ext + "}").get("started").getAsBoolean());
		JsonObject found = null;
		// Up to 100 rounds of 100 ms, about 10 seconds. The loop stops at the first reply with a
		// nonzero error count; if none comes, the reads below fail on the last reply.
		for (int i = 0; i < 100 && (found == null || found.get("errors").getAsInt() == 0); i++) {
			Thread.sleep(100);
			// scope module narrows the reply to this one module path.
			found = Harness.tool("get_validation_errors", "{" + ext + ",\"scope\":\"module\",\"modulePath\":\"Configuration/ManagedApplicationModule.bsl\"}");
		}
		JsonObject problem = found.getAsJsonArray("problems").get(0).getAsJsonObject();
		assertEquals("bsl-blocks", problem.get("checkId").getAsString());
		assertEquals(2, problem.get("line").getAsInt());
		assertTrue(problem.get("quickFix").getAsString().contains("КонецЕсли; КонецПроцедуры"), problem.toString());

		// No scope or module is given here. One applied change and zero errors mean the unclosed
		// block was the only error, and appending the two closing words resolves it.
		JsonObject fixed = Harness.tool("get_validation_errors", "{" + ext + ",\"applyFixes\":true}");
		assertEquals(1, fixed.getAsJsonArray("fixesApplied").size());
		assertEquals(0, fixed.get("errors").getAsInt(), fixed.toString());
	}

	@Test
	void editMetadataCreatesACatalogThatTheReadersSee() throws Exception {
		// objectType is given in Russian here and as Catalog in the refusal test; the object is
		// expected under the Catalog. prefix below. The first attribute has no type, and the
		// second references the Склады catalog.
		JsonObject created = Harness.tool("edit_metadata", "{\"projectName\":\"DemoExt\",\"operation\":\"createObject\","
			+ "\"objectType\":\"Справочник\",\"name\":\"Расш_Контрагенты\",\"synonym\":\"Контрагенты\","
			+ "\"attributes\":[{\"name\":\"ИНН\"},{\"name\":\"Склад\",\"type\":\"CatalogRef.Склады\"}],"
			+ "\"tabularSections\":[{\"name\":\"Контакты\",\"attributes\":[{\"name\":\"Телефон\"}]}]}");
		assertTrue(created.get("success").getAsBoolean(), created.toString());

		// The mask is lower case while the name starts with a capital, so the match must ignore
		// case to find it.
		JsonObject listed = Harness.tool("list_metadata_objects", "{\"projectName\":\"DemoExt\",\"nameMask\":\"контраг\"}");
		assertEquals("Catalog.Расш_Контрагенты", listed.getAsJsonArray("objects").get(0).getAsJsonObject().get("fqn").getAsString());
		JsonObject details = Harness.tool("get_object_details", "{\"projectName\":\"DemoExt\",\"objectName\":\"Catalog.Расш_Контрагенты\"}");
		// Attributes keep the order they were given in, so index 1 is Склад, whose type comes back
		// as a one-element array.
		assertEquals(2, details.getAsJsonArray("attributes").size());
		assertEquals("[\"CatalogRef.Склады\"]", details.getAsJsonArray("attributes").get(1).getAsJsonObject().get("type").toString());
		assertEquals("Телефон", details.getAsJsonArray("tabularSections").get(0).getAsJsonObject()
			.getAsJsonArray("attributes").get(0).getAsJsonObject().get("name").getAsString());
		// A count of 1 holds only while the new catalog is the sole catalog in DemoExt.
		assertEquals(1, Harness.tool("get_config_properties", "{\"projectName\":\"DemoExt\"}")
			.getAsJsonObject("objectCounts").get("catalogs").getAsInt());
	}

	@Test
	void editMetadataRefusesAnUnknownOperationAndAnExistingName() throws Exception {
		JsonObject unknown = Harness.tool("edit_metadata", "{\"projectName\":\"DemoExt\",\"operation\":\"dropObject\"}");
		// An unknown single operation is refused with a message that names it.
		assertTrue(unknown.get("error").getAsString().startsWith("Неизвестная операция 'dropObject'"), unknown.toString());
		// A batch under operations, with no projectName. Its second step creates a catalog Товары,
		// which is reported as already existing. partial true is expected alongside success false,
		// so the batch reports a partial outcome rather than a plain failure.
		JsonObject existing = Harness.tool("edit_metadata", "{\"operations\":[{\"operation\":\"addAttribute\","
			+ "\"objectName\":\"Catalog.Склады\",\"name\":\"Адрес\"},{\"operation\":\"createObject\",\"objectType\":\"Catalog\",\"name\":\"Товары\"}]}");
		assertFalse(existing.get("success").getAsBoolean());
		assertTrue(existing.get("partial").getAsBoolean());
		assertTrue(existing.get("error").getAsString().contains("уже существует"), existing.toString());
		assertTrue(existing.has("reminder"));

		// Forms of kind ordinary are refused by license profile. The expected text names both the
		// required and the current profile, so the assertion holds only under the profile it
		// names.
		JsonObject ordinary = Harness.tool("edit_metadata", "{\"operation\":\"addForm\",\"objectName\":\"Catalog.Склады\","
			+ "\"name\":\"ФормаСписка\",\"formKind\":\"ordinary\"}");
		assertTrue(ordinary.get("error").getAsString().startsWith("edit_metadata: формы обычного приложения доступны только в профиле"
			+ " «Архитектор Про». Текущий профиль лицензии: «Аналитик»."), ordinary.toString());
	}
}
