/*
 * validate_query: checks a 1C query text (Russian or English keywords): that it begins with
 * ВЫБРАТЬ / SELECT, that its parentheses and string literals close, and that the tables it reads
 * (Справочник.Имя, Document.Name.TabularSection …) and the fields it takes through their aliases
 * exist in the project's metadata. Each error carries its line and column.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore.MdObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Runs five passes over one blanked copy of the text: blank literals and comments, check the
 * opening keyword, balance parentheses, record each table's alias with its field names, then check
 * every alias.field against that record. Errors are collected rather than aborting, so one
 * response can carry several errors.
 */
public class ValidateQueryCore extends AbstractMcpTool {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    /**
     * An identifier begins with a letter or underscore. \p{L} matches any Unicode letter, so
     * Cyrillic names match as well as Latin ones.
     */
    private static final String NAME = "[\\p{L}_][\\p{L}\\p{N}_]*";
    /** A table after ИЗ / FROM / СОЕДИНЕНИЕ / JOIN, with its alias. */
    private static final Pattern TABLE = Pattern.compile("\\b(?:ИЗ|FROM|СОЕДИНЕНИЕ|JOIN)\\s+(" + NAME + ")\\.(" + NAME
        + ")(?:\\.(" + NAME + "))?(?:\\s*\\([^)]*\\))?(?:\\s+(?:КАК|AS))?(?:\\s+(?!ГДЕ\\b|WHERE\\b|ЛЕВОЕ\\b|LEFT\\b|ВНУТРЕННЕЕ\\b|INNER\\b|ПРАВОЕ\\b|RIGHT\\b|ПОЛНОЕ\\b|FULL\\b|СГРУППИРОВАТЬ\\b|GROUP\\b|УПОРЯДОЧИТЬ\\b|ORDER\\b|ПО\\b|ON\\b|ОБЪЕДИНИТЬ\\b|UNION\\b)(" + NAME + "))?", FLAGS);
    /**
     * The lookbehind rejects a name preceded by a letter, digit, underscore, dot or &. In
     * Справочник.Товары.Код only the leading pair can match, and a query parameter such as
     * &Парам.Поле is never taken for alias.field.
     */
    private static final Pattern FIELD = Pattern.compile("(?<![\\p{L}\\p{N}_.&])(" + NAME + ")\\.(" + NAME + ")", FLAGS);
    /** Fields every object table has, whatever its attributes. */
    private static final Set<String> STANDARD = Set.of("ссылка", "ref", "наименование", "description", "код", "code",
        "дата", "date", "номер", "number", "проведен", "posted", "пометкаудаления", "deletionmark", "родитель", "parent",
        "владелец", "owner", "этогруппа", "isfolder", "предопределенный", "predefined", "представление", "presentation",
        "номерстроки", "linenumber", "период", "period", "регистратор", "recorder", "активность", "active",
        "версияданных", "dataversion");

    @Override
    public String getName() {
        return "validate_query";
    }

    @Override
    public String getDescription() {
        return "Проверка текста запроса 1С (русские или английские ключевые слова): начало ВЫБРАТЬ/SELECT,"
            + " парность скобок и кавычек, существование таблиц (Справочник.Имя, Документ.Имя.ТабличнаяЧасть)"
            + " и полей по псевдонимам в метаданных проекта. Ошибки — со строкой и колонкой.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + "\"queryText\":{\"type\":\"string\",\"description\":\"Текст запроса\"},"
            + AbstractMcpToolCore.PROJECT_PROPERTY + "},\"required\":[\"queryText\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) {
        String text = AbstractMcpToolCore.arg(params, "queryText");
        // Blank or whitespace-only text is refused before the project is looked up.
        if (text == null || text.trim().isEmpty()) return makeError("Не указан queryText — текст запроса.");
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);

        JsonArray errors = new JsonArray();
        // Literal and comment contents become spaces of the same length, so every offset into code
        // is also the right offset into text for error().
        String code = blankStringsAndComments(text, errors);
        // Leading comments are already blanked, so text such as "// note\nВЫБРАТЬ ..." passes this
        // check.
        if (!Pattern.compile("^\\s*(ВЫБРАТЬ|SELECT)\\b", FLAGS).matcher(code).find()) {
            error(errors, text, firstNonBlank(code), "Запрос должен начинаться с ВЫБРАТЬ (SELECT)");
        }
        int depth = 0;
        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) == '(') depth++;
            // The depth never stays negative: an extra ")" is reported at its own offset and the
            // count restarts at 0. For "())(" this gives one extra-bracket error and then "Не
            // закрыто скобок: 1".
            if (code.charAt(i) == ')' && --depth < 0) {
                error(errors, text, i, "Лишняя закрывающая скобка");
                depth = 0;
            }
        }
        // Unclosed brackets are reported at the end of the text.
        if (depth > 0) error(errors, text, code.length(), "Не закрыто скобок: " + depth);

        Map<String, Set<String>> aliases = new HashMap<>();
        Matcher t = TABLE.matcher(code);
        while (t.find()) {
            String type = MetadataTypeRegistry.canonicalType(t.group(1));
            // A first segment that is not a known metadata kind is skipped without any error, so
            // only real metadata tables are checked.
            if (!MetadataTypeRegistry.isKnown(type)) continue;
            MdObject md = AbstractMcpToolCore.readMdo(project, type, t.group(2));
            if (md == null) {
                error(errors, text, t.start(1), "Таблица " + t.group(1) + "." + t.group(2) + " не найдена в метаданных");
                continue;
            }
            MdObject owner = md;
            // A third segment must name a tabular section of the object; the name is compared
            // ignoring case.
            if (t.group(3) != null) {
                owner = null;
                for (MdObject ts : md.children("tabularSections")) {
                    if (ts.getName().equalsIgnoreCase(t.group(3))) owner = ts;
                }
                // When this continue is taken for a register, no alias is recorded, so fields read
                // through that alias go unchecked.
                if (owner == null) {
                    // registers' virtual tables (Остатки, СрезПоследних …) are not tabular sections
                    if (type.endsWith("Register")) continue;
                    error(errors, text, t.start(3), "У " + t.group(1) + "." + t.group(2) + " нет табличной части " + t.group(3));
                    continue;
                }
            }
            Set<String> fields = new HashSet<>();
            // Names are lowercased with Locale.ROOT so matching ignores case. Tabular section
            // names count as fields too, so Док.Товары passes.
            for (String kind : new String[] { "attributes", "tabularSections", "dimensions", "resources" }) {
                for (MdObject f : owner.children(kind)) fields.add(f.getName().toLowerCase(Locale.ROOT));
            }
            // Alias precedence is explicit alias, then tabular section, then object name. "ИЗ
            // Документ.Заказ.Товары КАК Т" gives key "т", the same without КАК gives "товары", and
            // "ИЗ Справочник.Номенклатура ГДЕ" gives "номенклатура", because the lookahead keeps
            // ГДЕ from being read as an alias.
            String alias = t.group(4) != null ? t.group(4) : t.group(3) != null ? t.group(3) : t.group(2);
            // If the same alias appears twice, the later table replaces the earlier field set.
            aliases.put(alias.toLowerCase(Locale.ROOT), fields);
        }
        Matcher f = FIELD.matcher(code);
        while (f.find()) {
            // A prefix that is not a recorded alias (a type word, a temporary table) yields null
            // and is not checked.
            Set<String> fields = aliases.get(f.group(1).toLowerCase(Locale.ROOT));
            String field = f.group(2).toLowerCase(Locale.ROOT);
            // A field passes if the table defines it or if it is one of the standard fields. For
            // example, Т.Количество passes only if Количество is an attribute of the tabular
            // section behind Т.
            if (fields != null && !fields.contains(field) && !STANDARD.contains(field)) {
                error(errors, text, f.start(2), "Поле " + f.group(2) + " не найдено у " + f.group(1));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        // success is always true here; valid becomes false as soon as any error was recorded.
        out.addProperty("valid", errors.size() == 0);
        out.add("errors", errors);
        return out;
    }

    /** The text with string literals and comments blanked (same length), noting an unclosed literal. */
    private static String blankStringsAndComments(String text, JsonArray errors) {
        StringBuilder b = new StringBuilder(text);
        for (int i = 0; i < b.length(); i++) {
            // A // comment is blanked up to, but not including, its newline, so line numbers stay
            // the same.
            if (b.charAt(i) == '/' && i + 1 < b.length() && b.charAt(i + 1) == '/') {
                while (i < b.length() && b.charAt(i) != '\n') b.setCharAt(i++, ' ');
            } else if (b.charAt(i) == '"') {
                // The opening and closing quotes are kept and only the contents are blanked. The
                // outer loop's i++ then steps past the closing quote.
                int start = i++;
                while (i < b.length() && b.charAt(i) != '"') b.setCharAt(i++, ' ');
                // An unclosed literal blanks the rest of the text and is reported once, at its
                // opening quote.
                if (i >= b.length()) error(errors, text, start, "Не закрыта строка");
            }
        }
        return b.toString();
    }

    /**
     * Gives the offset of the first non-whitespace character, or s.length() when all of s is
     * blank.
     */
    private static int firstNonBlank(String s) {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static void error(JsonArray errors, String text, int offset, String message) {
        int line = 1;
        int column = 1;
        for (int i = 0; i < offset && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        JsonObject e = new JsonObject();
        e.addProperty("line", line);
        e.addProperty("column", column);
        e.addProperty("message", message);
        errors.add(e);
    }
}
