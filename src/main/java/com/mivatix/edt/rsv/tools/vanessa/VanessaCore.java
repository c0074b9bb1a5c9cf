/*
 * vanessa: Gherkin scenarios run in the 1C client by the scenario runner. operation = checkSyntax
 * (the .feature's structure and its steps against the runner's step vocabulary, without a run),
 * run (the scenario in the client of the project's infobase, a Markdown report back), steps (the
 * vocabulary, filtered by filter) and setup (where the runner's files are: the setting
 * rsv.vanessa.path or RSV_VANESSA_PATH, by default ~/.edt-rsv/vanessa). Before another tool's call
 * and when the server stops, the client sessions its runs left behind are ended.
 */
package com.mivatix.edt.rsv.tools.vanessa;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.metadata.YaxunitTestsCore;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdater;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdaterCore;
import com.mivatix.edt.rsv.tools.yaxunit.SessionQuestionInterceptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

public class VanessaCore extends AbstractMcpTool {

    /**
     * A step line is a keyword, then whitespace, then the step text; group 2 is the text matched
     * against the vocabulary, so for "Когда я нажимаю кнопку" only "я нажимаю кнопку" is checked,
     * and a bare keyword does not match.
     */
    private static final Pattern STEP = Pattern.compile("^(Дано|Когда|Тогда|И|Но|Given|When|Then|And|But)\\s+(.+)$");
    /**
     * Any text may follow the colon. check() treats the three feature keywords as opening the
     * feature and every other header here as opening a scenario block.
     */
    private static final Pattern HEADER = Pattern.compile("^(Функционал|Функциональность|Feature|Сценарий|Scenario|Контекст|Background|"
        + "Структура сценария|Scenario Outline|Примеры|Examples):.*$");
    /** Infobases whose client the runs started. */
    private static final Set<String> USED = ConcurrentHashMap.newKeySet();

    @Override
    public String getName() {
        return "vanessa";
    }

    @Override
    public String getDescription() {
        return "Сценарии Gherkin (.feature) в клиенте 1С: operation = checkSyntax — проверка сценария без прогона,"
            + " run — прогон и Markdown-отчёт, steps — словарь шагов (filter — подстрока), setup — где файлы"
            + " исполнителя сценариев. Сценарий — feature (текст) или featurePath.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY + ","
            + "\"operation\":{\"type\":\"string\",\"enum\":[\"run\",\"steps\",\"checkSyntax\",\"setup\"]},"
            + "\"feature\":{\"type\":\"string\"},\"featurePath\":{\"type\":\"string\"},\"filter\":{\"type\":\"string\"},"
            + "\"applicationId\":{\"type\":\"string\"}},\"required\":[\"operation\"]}").getAsJsonObject();
    }

    /**
     * The environment variable is only the default of the system property, so the property wins
     * when both are set. An empty value falls back to the home folder. The settings are read again
     * on each call.
     */
    private static Path runner() {
        String configured = System.getProperty("rsv.vanessa.path", System.getenv("RSV_VANESSA_PATH"));
        return configured != null && !configured.isEmpty() ? Paths.get(configured)
            : Paths.get(System.getProperty("user.home"), ".edt-rsv", "vanessa");
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String operation = AbstractMcpToolCore.arg(params, "operation");
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        // The vocabulary file marks the runner as present: setup reports its existence as
        // installed, and every other operation stops without it.
        Path steps = runner().resolve("steps.txt");
        if ("setup".equals(operation)) {
            out.addProperty("runnerPath", runner().toString());
            out.addProperty("installed", Files.exists(steps));
            return out;
        }
        if (!Files.exists(steps)) return makeError("Файлы исполнителя сценариев не найдены в " + runner() + " — operation=setup.");
        List<String> vocabulary = new ArrayList<>();
        for (String line : Files.readAllLines(steps, StandardCharsets.UTF_8)) {
            // Only lines whose first character is # count as comments, and each kept line is
            // trimmed before use.
            if (!line.isBlank() && !line.startsWith("#")) vocabulary.add(line.trim());
        }
        if ("steps".equals(operation)) {
            String filter = AbstractMcpToolCore.arg(params, "filter");
            JsonArray list = new JsonArray();
            // The match is a case-insensitive substring test. Without filter the whole vocabulary
            // is returned.
            vocabulary.stream().filter(s -> filter == null || s.toLowerCase().contains(filter.toLowerCase())).forEach(list::add);
            out.add("steps", list);
            return out;
        }
        // A missing or unknown operation is reported only after the runner files are found, so a
        // missing runner is reported first.
        if (!"checkSyntax".equals(operation) && !"run".equals(operation)) {
            return makeError("Неизвестная операция '" + operation + "'. Операции: run, steps, checkSyntax, setup.");
        }
        String feature = AbstractMcpToolCore.arg(params, "feature");
        String featurePath = AbstractMcpToolCore.arg(params, "featurePath");
        // Inline feature text takes precedence: featurePath is read only when feature is absent.
        if (feature == null && featurePath != null) feature = Files.readString(Paths.get(featurePath), StandardCharsets.UTF_8);
        if (feature == null) return makeError("Не передан сценарий: feature или featurePath.");
        JsonArray errors = check(feature, vocabulary);
        // run also stops here on any error, returning the checkSyntax shape with success false, so
        // no client starts for an invalid scenario.
        if ("checkSyntax".equals(operation) || errors.size() > 0) {
            out.addProperty("success", errors.size() == 0);
            out.addProperty("valid", errors.size() == 0);
            out.add("errors", errors);
            return out;
        }
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        // With applicationId the application is found by id alone; without it, the first
        // application bound to this project's name is used.
        ApplicationUpdaterCore.Application app = ApplicationUpdaterCore.find(project, AbstractMcpToolCore.arg(params, "applicationId"));
        if (app == null) return makeError("К проекту " + project.getName() + " не привязана база — manage_infobase operation=create.");
        JsonObject updated = ApplicationUpdater.update(project, app.id, SessionQuestionInterceptor.Mode.AUTO_TERMINATE);
        // A failed update result is passed back unchanged, and no client is started.
        if (!updated.get("success").getAsBoolean()) return updated;
        // Each run gets its own folder, holding the scenario, the parameters file and the JUnit
        // report read on the last line.
        Path dir = Files.createTempDirectory("vanessa");
        Path file = dir.resolve("scenario.feature");
        Files.writeString(file, feature, StandardCharsets.UTF_8);
        JsonObject va = new JsonObject();
        va.addProperty("featurepath", file.toString());
        va.addProperty("junitcreatereport", true);
        va.addProperty("junitpath", dir.resolve("junit.xml").toString());
        Path vaParams = dir.resolve("VAParams.json");
        Files.writeString(vaParams, va.toString(), StandardCharsets.UTF_8);
        // The infobase is recorded before the client starts, so endSessions reaches it even when
        // runClient throws.
        USED.add(app.path);
        // runClient waits for the client process to exit and throws with its /Out log on a
        // non-zero exit code, so the report is read only after a clean exit.
        ApplicationUpdaterCore.runClient(app, false, "Vanessa: " + project.getName(), List.of("/TESTMANAGER",
            "/Execute", runner().resolve("vanessa-automation.epf").toString(), "/C", "StartFeaturePlayer;VAParams=" + vaParams));
        return YaxunitTestsCore.report(dir.resolve("junit.xml"));
    }

    /** Structure and step errors of a feature, with their lines. */
    private static JsonArray check(String feature, List<String> vocabulary) {
        JsonArray errors = new JsonArray();
        List<Pattern> patterns = new ArrayList<>();
        for (String v : vocabulary) patterns.add(pattern(v));
        // Both \n and \r\n endings are split. The index i is zero-based, and error() turns it into
        // a one-based line.
        String[] lines = feature.split("\r?\n");
        boolean hasFeature = false;
        boolean inScenario = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Tags, comments and table rows are skipped, so the rows of an Examples table are
            // never checked.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("@") || line.startsWith("|")) continue;
            if (HEADER.matcher(line).matches()) {
                // hasFeature stays true once set, while inScenario follows the latest header.
                // After "Функционал: X" it is false, so the description lines that follow are
                // allowed; after "Сценарий: Y" it is true.
                hasFeature |= line.startsWith("Функционал") || line.startsWith("Функциональность") || line.startsWith("Feature");
                inScenario = !line.startsWith("Функционал") && !line.startsWith("Функциональность") && !line.startsWith("Feature");
                continue;
            }
            Matcher step = STEP.matcher(line);
            if (!step.matches()) {
                // Free text is an error only inside a scenario block.
                if (inScenario) error(errors, i, "Строка не начинается с ключевого слова шага: " + line);
                continue;
            }
            // Inside a scenario, the step text must fully match at least one vocabulary pattern;
            // which keyword it used is never compared.
            if (!inScenario) error(errors, i, "Шаг вне сценария: " + line);
            else if (patterns.stream().noneMatch(p -> p.matcher(step.group(2)).matches())) error(errors, i, "Неизвестный шаг: " + step.group(2));
        }
        if (!hasFeature) error(errors, 0, "Нет строки «Функционал:»");
        return errors;
    }

    /** A vocabulary line as a pattern: a quoted value stands for any quoted value, a lone N for a number. */
    private static Pattern pattern(String line) {
        // Example: 'я нажимаю кнопку "ОК"' becomes the quoted literal 'я нажимаю кнопку ' followed
        // by "[^"]*", so it matches 'я нажимаю кнопку "Записать"'. Likewise "я жду N секунд"
        // matches "я жду 5 секунд".
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < line.length()) {
            int open = line.indexOf('"', i);
            // Without a closing quote, the rest of the line, including the lone quote, is taken
            // literally.
            int close = open < 0 ? -1 : line.indexOf('"', open + 1);
            String literal = close < 0 ? line.substring(i) : line.substring(i, open);
            // Splitting at the boundaries around each space keeps the spaces as separate pieces,
            // so only a whole word N becomes \d+; "N-й" stays literal.
            for (String word : literal.split("(?<= )|(?= )")) regex.append(word.equals("N") ? "\\d+" : Pattern.quote(word));
            if (close < 0) break;
            regex.append("\"[^\"]*\"");
            i = close + 1;
        }
        // Unicode case folding lets Cyrillic words match regardless of case.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static void error(JsonArray errors, int line, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("line", line + 1);
        e.addProperty("message", message);
        errors.add(e);
    }

    @Override
    public void beforeOtherToolCall(String toolName, JsonObject nextParams) {
        // A call to any other tool first ends the client processes still alive from earlier runs.
        endSessions();
    }

    @Override
    public void onServerStop() {
        endSessions();
    }

    private static void endSessions() {
        // endClientSessions removes the infobase's process list, destroys the processes still
        // alive and drops the finished ones.
        for (String infobase : USED) ApplicationUpdaterCore.endClientSessions(infobase);
        USED.clear();
    }
}
