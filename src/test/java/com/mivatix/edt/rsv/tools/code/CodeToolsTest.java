/*
 * Calls the code tools by name through `Harness.tool` with JSON argument strings and checks their
 * JSON against the Demo project's modules. The tests cover listing modules, outlining and reading
 * methods, an object context, code search, writing a module and query validation.
 * `write_module_source` is registered before all tests and the tool set is reset after them, so
 * the writing tool exists only for this class.
 */
package com.mivatix.edt.rsv.tools.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The code tools over MCP on the test project Demo. */
class CodeToolsTest {

	/**
	 * The writer is added by class name for this class only, and `resetTools` drops it again.
	 */
	@BeforeAll
	static void registerDeveloperTools() throws Exception {
		Harness.register("com.mivatix.edt.rsv.tools.code.WriteModuleSourceTool");
	}

	@AfterAll
	static void resetTools() throws Exception {
		Harness.resetTools();
	}

	/**
	 * Joins one field of each element with a trailing ';', so result order is checked too. An
	 * element lacking the key fails with a NullPointerException.
	 */
	private static String values(JsonArray items, String key) {
		StringBuilder b = new StringBuilder();
		for (JsonElement e : items) b.append(e.getAsJsonObject().get(key).getAsString()).append(';');
		return b.toString();
	}

	@Test
	void listModulesOfAnObjectAndOfAType() throws Exception {
		// The object name may use the Russian type word. The document has exactly a form module
		// and an object module, in that order.
		JsonObject one = Harness.tool("list_modules", "{\"objectName\":\"Документ.ПоступлениеТоваров\"}");
		assertEquals("FormModule;ObjectModule;", values(one.getAsJsonArray("modules"), "moduleType"));
		// `objectType` lists the modules of every object of that type, as paths relative to the
		// project's source folder.
		JsonObject catalogs = Harness.tool("list_modules", "{\"objectType\":\"Catalog\"}");
		assertEquals("Catalogs/Товары/Forms/ФормаЭлемента/Module.bsl;Catalogs/Товары/ManagerModule.bsl;",
			values(catalogs.getAsJsonArray("modules"), "modulePath"));
	}

	@Test
	void codeStructureOutlineReadMethodAndUnknownMethod() throws Exception {
		String module = "\"modulePath\":\"CommonModules/ОбщегоНазначения/Module.bsl\"";
		JsonObject outline = Harness.tool("code_structure", "{" + module + "}");
		// With no `operation` the tool returns an outline: the line count plus methods in file
		// order, each with an export flag.
		assertEquals(10, outline.get("totalLines").getAsInt());
		assertEquals("СкладПоУмолчанию;Сообщение;", values(outline.getAsJsonArray("methods"), "name"));
		assertTrue(outline.getAsJsonArray("methods").get(0).getAsJsonObject().get("export").getAsBoolean());

		// Names match regardless of case, so сообщение finds Сообщение.
		JsonObject method = Harness.tool("code_structure", "{" + module + ",\"operation\":\"readMethod\",\"methodName\":\"сообщение\"}");
		assertTrue(method.get("text").getAsString().startsWith("Процедура Сообщение(Текст)"), method.toString());

		// An unknown name fails but offers the closest existing name in `didYouMean`.
		JsonObject missing = Harness.tool("code_structure", "{" + module + ",\"operation\":\"readMethod\",\"methodName\":\"Сообщения\"}");
		assertFalse(missing.get("success").getAsBoolean());
		assertEquals("Сообщение", missing.get("didYouMean").getAsString());
	}

	@Test
	void aiContextOfAnObject() throws Exception {
		// The object context lists attribute names and, per module path, one string per method.
		JsonObject r = Harness.tool("ai_context", "{\"objectName\":\"Catalog.Товары\"}");
		assertEquals("[\"Артикул\",\"ОсновнойСклад\"]", r.get("attributes").toString());
		assertEquals("[\"НайтиПоАртикулу(Артикул) Экспорт :3\"]",
			r.getAsJsonObject("modules").get("Catalogs/Товары/ManagerModule.bsl").toString());
	}

	@Test
	void codeSearchScopes() throws Exception {
		// A plain query matches regardless of case across the whole project, giving three hits
		// here.
		JsonObject all = Harness.tool("code_search", "{\"query\":\"справочники.\"}");
		assertEquals(3, all.get("total").getAsInt(), all.toString());
		// With `regex` true the query is a pattern. Backslashes are doubled once for JSON and once
		// for the Java literal. The pathFilter word ОбщийМодуль narrows the search to the
		// CommonModules folder, which the scope text names.
		JsonObject folder = Harness.tool("code_search", "{\"query\":\"Справочники\\\\.\\\\w+\",\"regex\":true,\"pathFilter\":\"ОбщийМодуль\"}");
		assertEquals("CommonModules/ОбщегоНазначения/Module.bsl;", values(folder.getAsJsonArray("hits"), "modulePath"));
		assertTrue(folder.get("scope").getAsString().startsWith("папка CommonModules/"), folder.toString());
		// `searchAllProjects` widens the scope to Demo and its extension, both named in the scope
		// text.
		JsonObject linked = Harness.tool("code_search", "{\"query\":\"x\",\"searchAllProjects\":true}");
		assertTrue(linked.get("scope").getAsString().endsWith("в проектах Demo, DemoExt"), linked.toString());
		// A `modulePath` with a leading src/ is accepted and limits hits to that one module.
		JsonObject module = Harness.tool("code_search", "{\"query\":\"Справочники.\",\"modulePath\":\"src/CommonModules/ОбщегоНазначения/Module.bsl\"}");
		assertEquals(1, module.get("total").getAsInt(), module.toString());
	}

	@Test
	void writeModuleSourceIsReadBackByCodeStructure() throws Exception {
		String module = "\"modulePath\":\"Catalogs/Склады/ManagerModule.bsl\"";
		// `replace` writes the whole manager module, and the response carries a reminder besides
		// `success`.
		JsonObject written = Harness.tool("write_module_source", "{\"objectName\":\"Справочник.Склады\",\"moduleType\":\"ManagerModule\""
			+ ",\"mode\":\"replace\",\"source\":\"Функция Основной() Экспорт\\n\\tВозврат Неопределено;\\nКонецФункции\"}");
		assertTrue(written.get("success").getAsBoolean(), written.toString());
		assertTrue(written.get("reminder").getAsString().startsWith("ЗАПРЕЩЕНО"));
		JsonObject outline = Harness.tool("code_structure", "{" + module + "}");
		assertEquals("Основной;", values(outline.getAsJsonArray("methods"), "name"));

		// An unexpected argument (`text`) is refused with UNKNOWN_PARAMETERS rather than ignored.
		JsonObject unknown = Harness.tool("write_module_source", "{" + module + ",\"mode\":\"append\",\"source\":\"\",\"text\":\"x\"}");
		assertEquals("UNKNOWN_PARAMETERS", unknown.get("code").getAsString());
		// A source with an unclosed Если fails, and the outline that follows proves the module was
		// left as it was.
		JsonObject broken = Harness.tool("write_module_source", "{" + module + ",\"mode\":\"append\",\"source\":\"Если Истина Тогда\"}");
		assertFalse(broken.get("success").getAsBoolean());
		assertEquals("Основной;", values(Harness.tool("code_structure", "{" + module + "}").getAsJsonArray("methods"), "name"));
	}

	@Test
	void validateQueryFindsMissingTablesAndFields() throws Exception {
		JsonObject ok = Harness.tool("validate_query", "{\"queryText\":\"ВЫБРАТЬ Т.Ссылка, Т.Артикул\\nИЗ Справочник.Товары КАК Т\"}");
		assertTrue(ok.get("valid").getAsBoolean(), ok.toString());
		JsonObject bad = Harness.tool("validate_query", "{\"queryText\":\"SELECT D.Склад, D.Цена\\nFROM Document.ПоступлениеТоваров AS D"
			+ "\\nLEFT JOIN Catalog.Клиенты AS K ON K.Ref = D.Склад\"}");
		assertEquals("Таблица Catalog.Клиенты не найдена в метаданных@3:11;Поле Цена не найдено у D@1:19;", errors(bad));
		// An unclosed bracket is reported at column 22, just past the last character of the
		// 21-character text.
		JsonObject syntax = Harness.tool("validate_query", "{\"queryText\":\"ИЗ (Справочник.Товары\"}");
		assertEquals("Запрос должен начинаться с ВЫБРАТЬ (SELECT)@1:1;Не закрыто скобок: 1@1:22;", errors(syntax));
	}

	/**
	 * Flattens errors to message@line:column. Line and column are appended as JSON elements, so
	 * numbers print without quotes.
	 */
	private static String errors(JsonObject r) {
		StringBuilder b = new StringBuilder();
		for (JsonElement e : r.getAsJsonArray("errors")) {
			JsonObject o = e.getAsJsonObject();
			b.append(o.get("message").getAsString()).append('@').append(o.get("line")).append(':').append(o.get("column")).append(';');
		}
		return b.toString();
	}
}
