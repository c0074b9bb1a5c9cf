/*
 * yaxunit_tests: a YAxUnit test run. It updates the project's infobase (with its extensions)
 * through ApplicationUpdater, starts the 1C client with the run's parameters (RunUnitTests and a
 * JSON config of the filters modules, tests, suites, tags and extensions), reads the JUnit XML
 * report the run writes and returns it as a Markdown report. mode=debug runs the client under the
 * debugger with a staged debug profile, which DebugProfileCleaner removes when the launch ends. A
 * long run goes on in the background; a repeat of the same call returns its result.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdater;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdaterCore;
import com.mivatix.edt.rsv.tools.yaxunit.DebugProfileCleanerCore;
import com.mivatix.edt.rsv.tools.yaxunit.SessionQuestionInterceptor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * After an optional help reply, each call resolves the project and application and hands run to
 * runOnce; run updates the infobase, writes the filter config, starts the client and turns the
 * JUnit file into the reply through report.
 */
public class YaxunitTestsCore extends AbstractMcpTool {

    /**
     * Each name is both a parameter read by run and an array-of-strings property added to the
     * input schema.
     */
    private static final List<String> FILTERS = List.of("modules", "tests", "suites", "tags", "extensions");
    /**
     * Help topics by key; help=topics lists the keys. Map.of gives no fixed order, so the listed
     * order can vary.
     */
    private static final Map<String, String> HELP = Map.of(
        "filters", "Что запускать: modules — тестовые модули, tests — тесты (Модуль.Тест или имя), suites и tags —"
            + " наборы и теги, extensions — расширения с тестами. Пусто — все тесты.",
        "modes", "mode=run — обычный прогон; mode=debug — прогон под отладчиком (точки останова — launch_debugger).",
        "report", "Ответ — Markdown-отчёт по JUnit XML прогона: всего, успешно, ошибок, пропущено, по модулям.");

    @Override
    public String getName() {
        return "yaxunit_tests";
    }

    @Override
    public String getDescription() {
        return "Запуск юнит-тестов YAxUnit: обновляет базу проекта, стартует 1С с параметрами прогона,"
            + " читает JUnit XML и возвращает Markdown-отчёт. mode=run|debug; фильтры modules, tests, suites,"
            + " tags, extensions; help=topics — темы справки. Долгий прогон идёт в фоне, повтор вызова вернёт итог.";
    }

    @Override
    public JsonObject getInputSchema() {
        StringBuilder filters = new StringBuilder();
        // Each filter is added with a leading comma, so the fragments attach directly after the
        // help property in the schema text.
        for (String f : FILTERS) filters.append(",\"").append(f).append("\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}}");
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY
            + ",\"applicationId\":{\"type\":\"string\"},\"mode\":{\"type\":\"string\",\"enum\":[\"run\",\"debug\"]},"
            + "\"help\":{\"type\":\"string\",\"description\":\"topics или тема\"}" + filters + "}}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String help = AbstractMcpToolCore.arg(params, "help");
        // Help is answered before any project lookup; an unknown topic gives success false
        // together with the list of topics.
        if (help != null) {
            JsonObject out = new JsonObject();
            out.addProperty("success", HELP.containsKey(help) || "topics".equals(help));
            out.addProperty("help", "topics".equals(help) ? "Темы: " + String.join(", ", HELP.keySet())
                : HELP.getOrDefault(help, "Нет темы " + help + ". Темы: " + String.join(", ", HELP.keySet())));
            return out;
        }
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        ApplicationUpdaterCore.Application app = ApplicationUpdaterCore.find(project, AbstractMcpToolCore.arg(params, "applicationId"));
        if (app == null) return makeError("К проекту " + project.getName() + " не привязана база — manage_infobase operation=create.");
        boolean debug = "debug".equals(AbstractMcpToolCore.arg(params, "mode"));
        // The runOnce key is the tool name plus the full params text, so repeating the same call
        // returns that run's state or result instead of starting a second run.
        return AbstractMcpToolCore.runOnce(getName() + "|" + params, () -> run(project, app, params, debug));
    }

    private JsonObject run(IProject project, ApplicationUpdaterCore.Application app, JsonObject params, boolean debug) {
        try {
            // The infobase is updated first, with AUTO_TERMINATE for the update's questions; if
            // the update fails, its reply is returned as is and no tests run.
            JsonObject updated = ApplicationUpdater.update(project, app.id, SessionQuestionInterceptor.Mode.AUTO_TERMINATE);
            if (!updated.get("success").getAsBoolean()) return updated;
            // Each run gets a fresh temporary directory, which holds both the config and the
            // report that the run is told to write.
            Path dir = Files.createTempDirectory("yaxunit");
            JsonObject config = new JsonObject();
            JsonObject filter = new JsonObject();
            for (String f : FILTERS) {
                JsonArray values = new JsonArray();
                // A filter may be an array, taken as is, or a comma-separated string: "ModA, ModB"
                // becomes ["ModA","ModB"]. An absent filter becomes an empty array.
                JsonElement given = params.get(f);
                if (given != null && given.isJsonArray()) values = given.getAsJsonArray();
                else if (given != null) for (String v : given.getAsString().split(",")) values.add(v.trim());
                filter.add(f, values);
            }
            config.add("filter", filter);
            config.addProperty("reportFormat", "jUnit");
            Path report = dir.resolve("junit.xml");
            config.addProperty("reportPath", report.toString());
            Path configFile = dir.resolve("xUnitParams.json");
            Files.writeString(configFile, config.toString(), StandardCharsets.UTF_8);
            // The client arguments are /C RunUnitTests=<config path>; in debug mode /Debug -http
            // is put in front, giving /Debug -http /C RunUnitTests=<config path>.
            List<String> args = new ArrayList<>(List.of("/C", "RunUnitTests=" + configFile));
            if (debug) {
                // The debug profile is staged before the client starts, so the launch can use it.
                DebugProfileCleanerCore.stage("yaxunit", app.path);
                args.addAll(0, List.of("/Debug", "-http"));
            }
            ApplicationUpdaterCore.runClient(app, debug, "YAxUnit: " + project.getName(), args);
            // The report is read from the path written into the config, after runClient returns.
            return report(report);
        } catch (Exception e) {
            // Any exception, including a missing report raised by report, becomes an error reply
            // carrying the exception's message.
            return makeError("Прогон тестов не выполнен: " + e.getMessage());
        }
    }

    /** The JUnit report as Markdown, with the counts. */
    public static JsonObject report(Path junit) throws Exception {
        // A missing report file raises IllegalStateException, and the caller run turns it into an
        // error reply.
        if (!Files.exists(junit)) throw new IllegalStateException("прогон не записал отчёт " + junit);
        Element root;
        try (InputStream in = Files.newInputStream(junit)) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // With this feature set, a report that contains a DOCTYPE declaration makes parse
            // throw.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(in).getDocumentElement();
        }
        int total = 0;
        int failed = 0;
        int skipped = 0;
        StringBuilder md = new StringBuilder();
        for (Node s = root.getFirstChild(); s != null; s = s.getNextSibling()) {
            // Only child elements of the root named testsuite are read; each one starts a Markdown
            // section headed by its name.
            if (!(s instanceof Element) || !"testsuite".equals(((Element) s).getTagName())) continue;
            md.append("### ").append(((Element) s).getAttribute("name")).append('\n');
            for (Node c = s.getFirstChild(); c != null; c = c.getNextSibling()) {
                // Every element child of a suite counts as one test case, whatever its tag.
                if (!(c instanceof Element)) continue;
                Element testcase = (Element) c;
                total++;
                // The outcome is the first descendant element of any tag, and a test case with
                // none is passed. For example, <testcase name="t"><failure
                // message="x"/></testcase> counts as failed and prints "- ❌ t — x".
                Element outcome = (Element) (testcase.getElementsByTagName("*").getLength() > 0 ? testcase.getElementsByTagName("*").item(0) : null);
                String kind = outcome == null ? "passed" : outcome.getTagName();
                // failure and error both count as failed; other outcome tags are counted as
                // neither failed nor skipped.
                if (kind.equals("failure") || kind.equals("error")) failed++;
                if (kind.equals("skipped")) skipped++;
                md.append("- ").append(kind.equals("passed") ? "✅" : kind.equals("skipped") ? "⏭" : "❌").append(' ')
                    .append(testcase.getAttribute("name"))
                    .append(outcome != null && outcome.hasAttribute("message") ? " — " + outcome.getAttribute("message") : "").append('\n');
            }
        }
        JsonObject out = new JsonObject();
        // Skipped tests do not fail the run; success is false only when something failed.
        out.addProperty("success", failed == 0);
        out.addProperty("total", total);
        // passed is derived: for example, total 10, failed 2 and skipped 1 give passed 7.
        out.addProperty("passed", total - failed - skipped);
        out.addProperty("failed", failed);
        out.addProperty("skipped", skipped);
        // The heading uses the root's name attribute, which DOM getAttribute returns as an empty
        // string when it is absent.
        out.addProperty("report", "## " + root.getAttribute("name") + ": всего " + total + ", успешно " + (total - failed - skipped)
            + ", ошибок " + failed + ", пропущено " + skipped + "\n" + md);
        return out;
    }
}
