/*
 * Tests the module parser and writer directly, without the tool layer. `methods` splits a text
 * into methods with 1-based line ranges, `checkBlocks` returns the first block error or null, and
 * `write` applies a named mode with JSON parameters to a module text.
 */
package com.mivatix.edt.rsv.tools.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The BSL rules the code tools rest on: method boundaries, block check, each write mode. */
class BslRulesTest {

	private static final String MODULE = "// A\n&НаСервере\nПроцедура А(Знач Х, У = 1) Экспорт\n\tЕсли Х Тогда\n\tКонецЕсли;\nКонецПроцедуры\n\n"
		+ "Function B()\n\tReturn 1;\nEndFunction";

	@Test
	void methodBoundariesTakeInDirectivesAndComments() {
		List<BslModule.Method> methods = BslModule.methods(MODULE);
		assertEquals(2, methods.size());
		BslModule.Method a = methods.get(0);
		assertEquals(List.of(1, 3, 6), List.of(a.startLine, a.declarationLine, a.endLine));
		// Names come without the Знач modifier or the default value.
		assertEquals(List.of("Х", "У"), a.parameters);
		assertEquals(List.of(8, 10), List.of(methods.get(1).startLine, methods.get(1).endLine));
	}

	@Test
	void blocksMustCloseInOrder() {
		// Block words inside comments or string literals must not count, so this text still
		// balances and yields null.
		assertNull(BslModule.checkBlocks(MODULE + "\n// КонецЕсли в комментарии\nСообщить(\"Если\");"));
		// A closing word that does not match the innermost open block is reported with its own
		// line and the opening line.
		assertEquals("Строка 2: КонецЦикла без соответствующего начала блока (открыт Если в строке 1)",
			BslModule.checkBlocks("Если А Тогда\nКонецЦикла;"));
		assertEquals("Блок Попытка из строки 1 не закрыт", BslModule.checkBlocks("Попытка\n\tА();"));
	}

	private static String apply(String mode, String args) {
		JsonObject params = JsonParser.parseString(args).getAsJsonObject();
		return BslModule.write(mode, "Процедура А()\nКонецПроцедуры\n\nПроцедура Б()\nКонецПроцедуры", params);
	}

	@Test
	void eachWriteMode() {
		assertEquals("X", apply("replace", "{\"source\":\"X\"}"));
		assertEquals("Процедура А()\nКонецПроцедуры\n\nПроцедура Б()\nКонецПроцедуры\n\nX", apply("append", "{\"source\":\"X\"}"));
		// Inserts right before Б's declaration, after the blank separator.
		assertEquals("Процедура А()\nКонецПроцедуры\n\nX\nПроцедура Б()\nКонецПроцедуры",
			apply("insertBefore", "{\"source\":\"X\",\"methodName\":\"Б\"}"));
		assertEquals("Процедура А()\nКонецПроцедуры\nX\n\nПроцедура Б()\nКонецПроцедуры",
			apply("insertAfter", "{\"source\":\"X\",\"methodName\":\"А\"}"));
		// With only `lineFrom`, just that one line is replaced.
		assertEquals("X\nКонецПроцедуры\n\nПроцедура Б()\nКонецПроцедуры", apply("replaceLines", "{\"source\":\"X\",\"lineFrom\":1}"));
		assertEquals("Процедура А()\nКонецПроцедуры\n\nY", apply("replaceMethod", "{\"source\":\"Y\",\"methodName\":\"Б\"}"));
		// A `methods` array replaces several methods in one call and keeps the blank line between
		// them.
		assertEquals("X\n\nY", apply("replaceMethod",
			"{\"methods\":[{\"methodName\":\"А\",\"source\":\"X\"},{\"methodName\":\"Б\",\"source\":\"Y\"}]}"));
		// A `lineFrom` past the five lines is refused rather than clamped.
		assertThrows(IllegalArgumentException.class, () -> apply("replaceLines", "{\"source\":\"X\",\"lineFrom\":9}"));
	}
}
