/*
 * The parts of a BSL module text the code tools read: its procedures and functions with their
 * lines, export flag and parameters, a plain check that the blocks the language opens are closed
 * in order, and the text changes of write_module_source's modes. Russian and English keywords are both recognised; strings and comments are
 * left out of the block check.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Модуль BSL: методы и проверка блоков. */
public final class BslModule {

    /**
     * Group 1 is the keyword, group 2 the name, group 3 the raw parameter text up to the first
     * ")", and group 4 the optional export word; the whole parameter list must sit on the
     * declaration line for it to match.
     */
    private static final Pattern DECLARATION = Pattern.compile(
        "^\\s*(Процедура|Функция|Procedure|Function)\\s+([\\p{L}_][\\p{L}\\p{N}_]*)\\s*\\(([^)]*)\\)\\s*(Экспорт|Export)?",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * An identifier (a letter or underscore, then letters, digits or underscores); it picks out
     * parameter names and the keywords the block check looks at.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*");

    /** Opening keyword → the keyword that closes its block (lower case). */
    private static final Map<String, String> BLOCKS = Map.ofEntries(
        Map.entry("процедура", "конецпроцедуры"), Map.entry("procedure", "endprocedure"),
        Map.entry("функция", "конецфункции"), Map.entry("function", "endfunction"),
        Map.entry("если", "конецесли"), Map.entry("if", "endif"),
        Map.entry("цикл", "конеццикла"), Map.entry("do", "enddo"),
        Map.entry("попытка", "конецпопытки"), Map.entry("try", "endtry"));

    private BslModule() {}

    /** A procedure or function: lines are 1-based; start takes in the directives and comments above it. */
    public static final class Method {
        public final String name;
        public final boolean function;
        public final boolean export;
        public final List<String> parameters;
        public final int startLine;
        public final int declarationLine;
        public final int endLine;

        Method(String name, boolean function, boolean export, List<String> parameters, int startLine,
                int declarationLine, int endLine) {
            this.name = name;
            this.function = function;
            this.export = export;
            this.parameters = parameters;
            this.startLine = startLine;
            this.declarationLine = declarationLine;
            this.endLine = endLine;
        }
    }

    public static String[] lines(String text) {
        // The split takes LF or CRLF, and limit -1 keeps trailing empty strings, so "a\n" gives
        // two lines and an empty text gives one empty line; later joins with "\n" turn CRLF into
        // LF.
        return text.split("\r?\n", -1);
    }

    /** The module's methods in text order. */
    public static List<Method> methods(String text) {
        String[] lines = lines(text);
        List<Method> out = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            Matcher m = DECLARATION.matcher(lines[i]);
            if (!m.find()) continue;
            // Whether it is a function decides which end keyword closes the method.
            boolean function = m.group(1).equalsIgnoreCase("Функция") || m.group(1).equalsIgnoreCase("Function");
            String end = function ? "(КонецФункции|EndFunction)" : "(КонецПроцедуры|EndProcedure)";
            Pattern endPattern = Pattern.compile("^\\s*" + end + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // Walks forward to the first line that begins with the matching end keyword; with none
            // it stops at the last line, so an unclosed method runs to the end of the text.
            int last = i;
            while (last < lines.length - 1 && !endPattern.matcher(lines[last]).find()) last++;
            int first = i;
            while (first > 0 && (lines[first - 1].trim().startsWith("&") || lines[first - 1].trim().startsWith("//"))) first--;
            List<String> params = new ArrayList<>();
            for (String p : m.group(3).split(",")) {
                // Each comma-separated part loses a leading Знач/Val and keeps its first
                // identifier, so "Знач Ref, Mode = 1" gives [Ref, Mode]; "()" yields no
                // parameters.
                Matcher w = WORD.matcher(p.replaceFirst("(?i)^\\s*(Знач|Val)\\s+", ""));
                if (w.find()) params.add(w.group());
            }
            out.add(new Method(m.group(2), function, m.group(4) != null, params, first + 1, i + 1, last + 1));
            // Scanning resumes after the end line, so declaration-like lines inside a method body
            // are not reported as methods of their own.
            i = last;
        }
        return out;
    }

    /** The method named so, ignoring case, or null. */
    public static Method find(String text, String name) {
        // When names repeat, the first in text order is returned.
        for (Method m : methods(text)) {
            if (m.name.equalsIgnoreCase(name)) return m;
        }
        return null;
    }

    /** Null when every block is closed by its own keyword in order; otherwise what is wrong and where. */
    public static String checkBlocks(String text) {
        Deque<String[]> open = new ArrayDeque<>();
        String[] lines = lines(text);
        for (int i = 0; i < lines.length; i++) {
            // String literals collapse to "" so keywords inside them are not counted, and an
            // unclosed quote swallows the rest of the line; this runs before the comment cut so a
            // "//" inside a string does not end the line.
            String line = lines[i].replaceAll("\"[^\"]*\"?", "\"\"");
            int comment = line.indexOf("//");
            if (comment >= 0) line = line.substring(0, comment);
            // Lines starting with "|" (continued multi-line strings) or "#" (preprocessor lines)
            // are skipped whole.
            if (line.trim().startsWith("|") || line.trim().startsWith("#")) continue;
            Matcher w = WORD.matcher(line);
            while (w.find()) {
                String word = w.group().toLowerCase(Locale.ROOT);
                // Each stack entry holds the expected closing word in lower case, the opening word
                // as written and its 1-based line.
                if (BLOCKS.containsKey(word)) {
                    open.push(new String[] { BLOCKS.get(word), w.group(), String.valueOf(i + 1) });
                } else if (BLOCKS.containsValue(word)) {
                    if (open.isEmpty() || !open.peek()[0].equals(word)) {
                        return "Строка " + (i + 1) + ": " + w.group() + " без соответствующего начала блока"
                            + (open.isEmpty() ? "" : " (открыт " + open.peek()[1] + " в строке " + open.peek()[2] + ")");
                    }
                    open.pop();
                }
            }
        }
        // When several blocks are left open, only the innermost one is reported.
        return open.isEmpty() ? null
            : "Блок " + open.peek()[1] + " из строки " + open.peek()[2] + " не закрыт";
    }

    /**
     * The module text after a write_module_source change; IllegalArgumentException names what the
     * parameters lack.
     */
    public static String write(String mode, String text, JsonObject params) {
        String source = AbstractMcpToolCore.arg(params, "source");
        // Source is required except for replaceMethod with a methods array, where each entry
        // carries its own source.
        if (!"replaceMethod".equals(mode) || !params.has("methods")) {
            if (source == null) throw new IllegalArgumentException("Не передан текст source.");
        }
        List<String> lines = new ArrayList<>(Arrays.asList(lines(text)));
        switch (mode) {
            case "replace":
                return source;
            case "append":
                // An empty text gives the source alone; otherwise one newline is added if the text
                // already ends with one and two if not, so "a" and "a\n" both become "a\n\n" +
                // source.
                return text.isEmpty() ? source : text + (text.endsWith("\n") ? "\n" : "\n\n") + source;
            case "insertBefore":
            case "insertAfter": {
                String methodName = AbstractMcpToolCore.arg(params, "methodName");
                int at;
                if (methodName != null) {
                    Method m = method(text, methodName);
                    // insertBefore inserts at index startLine-1, ahead of the directives and
                    // comments counted with the method; insertAfter inserts at endLine, right
                    // after its end line.
                    at = "insertBefore".equals(mode) ? m.startLine - 1 : m.endLine;
                } else {
                    int line = line(params, "lineFrom", lines.size());
                    at = "insertBefore".equals(mode) ? line - 1 : line;
                }
                lines.addAll(at, Arrays.asList(lines(source)));
                return String.join("\n", lines);
            }
            case "replaceLines": {
                int from = line(params, "lineFrom", lines.size());
                // lineTo defaults to lineFrom, which replaces one line; from=3, to=5 clears
                // indices 2..4 (three lines) and inserts the source at index 2.
                int to = params.has("lineTo") ? line(params, "lineTo", lines.size()) : from;
                if (to < from) throw new IllegalArgumentException("lineTo меньше lineFrom.");
                lines.subList(from - 1, to).clear();
                lines.addAll(from - 1, Arrays.asList(lines(source)));
                return String.join("\n", lines);
            }
            default: {
                // This branch covers replaceMethod and any other mode string; each entry of
                // methods is applied to the previous result, so later entries are found by name in
                // the already changed text.
                String result = text;
                if (params.has("methods")) {
                    for (JsonElement e : params.getAsJsonArray("methods")) {
                        JsonObject one = e.getAsJsonObject();
                        result = replaceMethod(result, AbstractMcpToolCore.arg(one, "methodName"), AbstractMcpToolCore.arg(one, "source"));
                    }
                    return result;
                }
                return replaceMethod(result, AbstractMcpToolCore.arg(params, "methodName"), source);
            }
        }
    }

    private static String replaceMethod(String text, String methodName, String source) {
        // A methods entry missing either field aborts the whole write by exception, and no partial
        // result is returned.
        if (methodName == null || source == null) throw new IllegalArgumentException("Для replaceMethod нужны methodName и source.");
        Method m = method(text, methodName);
        List<String> lines = new ArrayList<>(Arrays.asList(lines(text)));
        // The cleared span starts at startLine, so the directives and comments above the method go
        // too and must be in the new source to remain.
        lines.subList(m.startLine - 1, m.endLine).clear();
        lines.addAll(m.startLine - 1, Arrays.asList(lines(source)));
        return String.join("\n", lines);
    }

    private static Method method(String text, String name) {
        Method m = find(text, name);
        if (m == null) throw new IllegalArgumentException("Метод " + name + " не найден в модуле.");
        return m;
    }

    /**
     * The key must be present and within 1..total inclusive, where total is the split line count
     * including a trailing empty line.
     */
    private static int line(JsonObject params, String key, int total) {
        if (!params.has(key)) throw new IllegalArgumentException("Не указан " + key + ".");
        int line = params.get(key).getAsInt();
        if (line < 1 || line > total) throw new IllegalArgumentException(key + "=" + line + " вне модуля (1.." + total + ").");
        return line;
    }
}
