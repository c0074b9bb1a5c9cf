/*
 * STAND-IN for the separate code-review component (com.mivatix.edt.rsv.codereview), which is not
 * available here. It reviews BSL text for real, with a few plain rules: a method longer than 50
 * lines, blocks nested deeper than 3, more than 7 parameters, an empty exception handler. Each
 * finding is a map of rule, severity, line, method and message; only JDK types cross the bundle.
 */
package com.mivatix.edt.rsv.codereview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * review makes one pass over the lines and tries the method header, method end, block open, block
 * close and empty-handler patterns in that order, so a line feeds at most one of them; a header
 * resets the depth and the once-per-method deep-nesting flag, parameters are counted by commas,
 * and findings carry one-based lines.
 */
public final class CodeReviewer {

    private static final int MAX_LINES = 50;
    private static final int MAX_DEPTH = 3;
    private static final int MAX_PARAMETERS = 7;
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    private static final Pattern METHOD = Pattern.compile("^\\s*(?:Процедура|Функция|Procedure|Function)\\s+([\\p{L}_][\\p{L}\\p{N}_]*)\\s*\\(([^)]*)\\)", FLAGS);
    private static final Pattern END = Pattern.compile("^\\s*(?:КонецПроцедуры|КонецФункции|EndProcedure|EndFunction)\\b", FLAGS);
    private static final Pattern OPEN = Pattern.compile("^\\s*(?:Если|If|Для|For|Пока|While|Попытка|Try)\\b", FLAGS);
    private static final Pattern CLOSE = Pattern.compile("^\\s*(?:КонецЕсли|EndIf|КонецЦикла|EndDo|КонецПопытки|EndTry)\\b", FLAGS);
    private static final Pattern CATCH = Pattern.compile("^\\s*(?:Исключение|Except)\\s*$", FLAGS);

    private CodeReviewer() {}

    public static List<Map<String, Object>> review(String text) {
        List<Map<String, Object>> findings = new ArrayList<>();
        String[] lines = text.split("\r?\n", -1);
        String method = null;
        int start = 0;
        int depth = 0;
        boolean deepReported = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher m = METHOD.matcher(line);
            if (m.find()) {
                method = m.group(1);
                start = i;
                depth = 0;
                deepReported = false;
                int parameters = m.group(2).isBlank() ? 0 : m.group(2).split(",").length;
                if (parameters > MAX_PARAMETERS) {
                    add(findings, "too-many-parameters", "warning", i, method, "У метода " + method + " " + parameters
                        + " параметров (больше " + MAX_PARAMETERS + ")");
                }
            } else if (END.matcher(line).find() && method != null) {
                int length = i - start + 1;
                if (length > MAX_LINES) {
                    add(findings, "long-method", "warning", start, method, "Метод " + method + " слишком длинный: "
                        + length + " строк (больше " + MAX_LINES + ")");
                }
                method = null;
            } else if (OPEN.matcher(line).find()) {
                depth++;
                if (depth > MAX_DEPTH && !deepReported) {
                    add(findings, "deep-nesting", "warning", i, method, "Вложенность блоков " + depth + " (больше " + MAX_DEPTH + ")");
                    deepReported = true;
                }
            } else if (CLOSE.matcher(line).find()) {
                depth = Math.max(0, depth - 1);
            } else if (CATCH.matcher(line).find() && i + 1 < lines.length && lines[i + 1].trim().matches("(?i)(КонецПопытки|EndTry);?")) {
                add(findings, "empty-exception-handler", "error", i, method, "Пустой обработчик исключения: ошибка теряется");
            }
        }
        return findings;
    }

    private static void add(List<Map<String, Object>> findings, String rule, String severity, int line, String method, String message) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("rule", rule);
        f.put("severity", severity);
        f.put("line", line + 1);
        f.put("method", method);
        f.put("message", message);
        findings.add(f);
    }
}
