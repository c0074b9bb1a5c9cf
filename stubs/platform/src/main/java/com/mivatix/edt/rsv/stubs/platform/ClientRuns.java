/*
 * STAND-IN for the 1C client's test runs (see PlatformStandIn): it reads the run's parameters,
 * finds what the run names in the database configuration or the feature file, and writes a JUnit
 * report of it. It executes no 1C code: found tests and steps are reported as skipped.
 */
package com.mivatix.edt.rsv.stubs.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Builds JUnit reports for the client's two runs from files alone: unitTests takes test names from
 * the exported procedures of common modules under db, and feature checks each scenario's steps
 * against patterns that step builds from steps.txt. Unlike the real client, which executes the
 * tests and steps, nothing runs here, so a found test is always skipped and a scenario fails only
 * on a step the vocabulary lacks.
 */
final class ClientRuns {

    private static final String NOT_RUN = "не исполнялся: стенд-ин платформы не выполняет код 1С";
    private static final Pattern EXPORTED = Pattern.compile(
        "^\\s*(?:Процедура|Procedure)\\s+([\\p{L}_][\\p{L}\\p{N}_]*)\\s*\\([^)]*\\)\\s*(?:Экспорт|Export)",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);

    private ClientRuns() {}

    /**
     * A YAxUnit run: RunUnitTests=<config.json> with filter.modules, filter.tests (Модуль.Тест or a
     * test's name), filter.extensions and reportPath.
     */
    static int unitTests(Path base, Path config, List<String> messages) throws IOException {
        String json = Files.readString(config, StandardCharsets.UTF_8);
        List<String> modules = list(json, "modules");
        List<String> tests = list(json, "tests");
        List<String> extensions = list(json, "extensions");
        StringBuilder suites = new StringBuilder();
        int total = 0;
        try (Stream<Path> files = Files.walk(base.resolve("db"))) {
            for (Path module : (Iterable<Path>) files.filter(f -> f.toString().endsWith("Module.bsl")
                    && f.getParent().getParent().getFileName().toString().equals("CommonModules")).sorted()::iterator) {
                String participant = base.resolve("db").relativize(module).getName(0).toString().equals("ext")
                    ? base.resolve("db").relativize(module).getName(1).toString() : null;
                String name = module.getParent().getFileName().toString();
                if (!extensions.isEmpty() && (participant == null || !extensions.contains(participant))) continue;
                if (!modules.isEmpty() && !modules.contains(name)) continue;
                List<String> methods = new ArrayList<>();
                Matcher m = EXPORTED.matcher(Files.readString(module, StandardCharsets.UTF_8));
                while (m.find()) methods.add(m.group(1));
                if (!methods.remove("ИсполняемыеСценарии")) continue;
                // Unlike YAxUnit, where ИсполняемыеСценарии registers the tests by calling the
                // framework, this takes every other exported procedure as a test and drops only
                // names beginning with Перед or После, the prefixes of the framework's hooks, so
                // an exported helper that is never registered is still counted.
                methods.removeIf(t -> t.startsWith("Перед") || t.startsWith("После") || (!tests.isEmpty() && !tests.contains(t) && !tests.contains(name + "." + t)));
                suites.append(" <testsuite name=\"").append(xml(name)).append("\" tests=\"").append(methods.size())
                    .append("\" skipped=\"").append(methods.size()).append("\">\n");
                for (String t : methods) {
                    suites.append("  <testcase classname=\"").append(xml(name)).append("\" name=\"").append(xml(t))
                        .append("\"><skipped message=\"").append(NOT_RUN).append("\"/></testcase>\n");
                }
                suites.append(" </testsuite>\n");
                total += methods.size();
            }
        }
        write(Path.of(text(json, "reportPath")), "YAxUnit", total, suites);
        messages.add("Найдено тестов: " + total);
        return 0;
    }

    /** A scenario run: VAParams=<params.json> with featurepath and junitpath; the runner's folder holds steps.txt. */
    static int feature(Path runner, Path params, List<String> messages) throws IOException {
        String json = Files.readString(params, StandardCharsets.UTF_8);
        List<Pattern> vocabulary = new ArrayList<>();
        for (String line : Files.readAllLines(runner.resolve("steps.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) vocabulary.add(step(line.trim()));
        }
        StringBuilder cases = new StringBuilder();
        int total = 0;
        String scenario = null;
        List<String> unknown = new ArrayList<>();
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of(text(json, "featurepath")), StandardCharsets.UTF_8));
        lines.add("Сценарий:");
        for (String raw : lines) {
            String line = raw.trim();
            Matcher header = Pattern.compile("^(?:Сценарий|Scenario):\\s*(.*)$").matcher(line);
            if (header.matches()) {
                if (scenario != null) {
                    cases.append("  <testcase classname=\"feature\" name=\"").append(xml(scenario)).append("\">")
                        .append(unknown.isEmpty() ? "<skipped message=\"" + NOT_RUN + "\"/>"
                            : "<failure message=\"" + xml("Не найден шаг: " + String.join("; ", unknown)) + "\"/>")
                        .append("</testcase>\n");
                    total++;
                }
                scenario = header.group(1);
                unknown.clear();
                continue;
            }
            Matcher stepLine = Pattern.compile("^(?:Дано|Когда|Тогда|И|Но|Given|When|Then|And|But)\\s+(.+)$").matcher(line);
            if (scenario != null && stepLine.matches() && vocabulary.stream().noneMatch(v -> v.matcher(stepLine.group(1)).matches())) {
                unknown.add(stepLine.group(1));
            }
        }
        write(Path.of(text(json, "junitpath")), "Vanessa", total, new StringBuilder(" <testsuite name=\"feature\" tests=\"")
            .append(total).append("\">\n").append(cases).append(" </testsuite>\n"));
        messages.add("Сценариев: " + total);
        return 0;
    }

    /** A vocabulary line as a pattern: a quoted value stands for any quoted value, a lone N for a number. */
    static Pattern step(String line) {
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < line.length()) {
            int open = line.indexOf('"', i);
            int close = open < 0 ? -1 : line.indexOf('"', open + 1);
            String literal = close < 0 ? line.substring(i) : line.substring(i, open);
            for (String word : literal.split("(?<= )|(?= )")) regex.append(word.equals("N") ? "\\d+" : Pattern.quote(word));
            if (close < 0) break;
            regex.append("\"[^\"]*\"");
            i = close + 1;
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static void write(Path report, String name, int total, CharSequence suites) throws IOException {
        Files.writeString(report, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testsuites name=\"" + name + "\" tests=\""
            + total + "\">\n" + suites + "</testsuites>\n", StandardCharsets.UTF_8);
    }

    private static String text(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("В параметрах запуска нет " + key);
        return m.group(1).replace("\\\\", "\\").replace("\\\"", "\"");
    }

    private static List<String> list(String json, String key) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (m.find()) {
            Matcher item = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(m.group(1));
            while (item.find()) out.add(item.group(1));
        }
        return out;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
