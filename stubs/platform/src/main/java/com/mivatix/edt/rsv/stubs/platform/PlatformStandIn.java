/*
 * STAND-IN for the 1C:Enterprise platform (1cv8), which is not available here. It takes the
 * platform's documented command-line forms that the plug-in uses and does their work on its own
 * files in the file infobase's folder:
 *   CREATEINFOBASE File="<dir>"                      a new infobase (the file 1Cv8.1CD)
 *   DESIGNER /F <dir> /LoadConfigFromFiles <src> [-Extension <name>]   the configuration (or an
 *                                                    extension) from files into cfg/
 *   DESIGNER /F <dir> /UpdateDBCfg [-Extension <name>]   the database configuration from cfg/ to db/;
 *                                                    refused while sessions hold the infobase (1Cv8.lck)
 *   DESIGNER /F <dir> /LoadCfg <file.cf>             the configuration from a configuration file;
 *                                                    the stand-in's file is a zip of the configuration's files
 *   DESIGNER /F <dir> /DumpConfigToFiles <out> [-Extension <name>]   the loaded configuration to files
 *   ENTERPRISE /F <dir> /C "<parameter>"             the client, run with a start parameter:
 *     RunUnitTests=<config.json>   a YAxUnit run: the test modules (common modules with an exported
 *                                  ИсполняемыеСценарии) and their exported test methods are found in
 *                                  the database configuration, filtered by the config's modules and
 *                                  tests, and written as a JUnit report to its reportPath
 *     StartFeaturePlayer;VAParams=<params.json>   a scenario run (/Execute names the runner's
 *                                  folder): each step of the feature is matched with the runner's
 *                                  step vocabulary (steps.txt) and a JUnit report is written to
 *                                  junitpath; a step the vocabulary lacks fails its scenario
 *     The client does not execute 1C code: every test and step it finds is reported as skipped
 *     ("не исполнялся"), so a report says what was found, never that it passed.
 * /Out <file> receives the messages; the exit code is 0 on success and 1 on failure.
 * Every command of an infobase is written to its event log (1Cv8Log/events.log: time, level, event,
 * comment a line); while conf/logcfg.xml beside this script switches the technological log on,
 * the command is also written there (Logs.java).
 */
package com.mivatix.edt.rsv.stubs.platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class PlatformStandIn {

    static final String DATABASE = "1Cv8.1CD";
    static final String LOCK = "1Cv8.lck";

    private final List<String> args;
    private final List<String> messages = new ArrayList<>();

    private PlatformStandIn(List<String> args) {
        this.args = args;
    }

    public static void main(String[] argv) throws IOException {
        PlatformStandIn run = new PlatformStandIn(List.of(argv));
        long started = System.nanoTime();
        int code;
        try {
            code = run.execute();
        } catch (RuntimeException | IOException e) {
            run.messages.add("Ошибка: " + e.getMessage());
            code = 1;
        }
        Logs.write(run.args, run.value("/F"), code, run.messages, (System.nanoTime() - started) / 1000);
        String out = run.value("/Out");
        String text = String.join("\n", run.messages) + "\n";
        if (out != null) {
            Files.writeString(Paths.get(out), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            System.out.print(text);
        }
        System.exit(code);
    }

    private int execute() throws IOException {
        String mode = args.isEmpty() ? "" : args.get(0).toUpperCase();
        if (mode.equals("CREATEINFOBASE")) {
            String spec = args.size() > 1 ? args.get(1) : "";
            if (!spec.startsWith("File=")) return fail("Ожидается File=\"<каталог>\"");
            Path dir = Paths.get(spec.substring(5).replace("\"", "").replaceAll(";$", ""));
            if (Files.exists(dir.resolve(DATABASE))) return fail("Информационная база уже существует: " + dir);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(DATABASE), "rsv platform stand-in infobase\ncreated=" + Instant.now() + "\n");
            messages.add("Создана информационная база " + dir);
            return 0;
        }
        Path base = Paths.get(required("/F"));
        if (!Files.isRegularFile(base.resolve(DATABASE))) return fail("Информационная база не найдена: " + base);
        String participant = value("-Extension") == null ? "main" : "ext/" + value("-Extension");
        if (mode.equals("DESIGNER")) {
            int done = 0;
            if (value("/LoadConfigFromFiles") != null) {
                Path src = Paths.get(value("/LoadConfigFromFiles"));
                if (!Files.isDirectory(src)) return fail("Каталог файлов конфигурации не найден: " + src);
                copy(src, base.resolve("cfg/" + participant));
                messages.add("Конфигурация " + participant + " загружена из " + src);
                done++;
            }
            if (value("/LoadCfg") != null) {
                unzip(Paths.get(value("/LoadCfg")), base.resolve("cfg/" + participant));
                messages.add("Конфигурация загружена из файла " + value("/LoadCfg"));
                done++;
            }
            if (args.contains("/UpdateDBCfg")) {
                if (Files.exists(base.resolve(LOCK))) {
                    return fail("Обновление конфигурации базы данных невозможно: база используется сеансами ("
                        + Files.readString(base.resolve(LOCK)).trim() + ")");
                }
                if (!Files.isDirectory(base.resolve("cfg/" + participant))) return fail("Конфигурация " + participant + " не загружена");
                copy(base.resolve("cfg/" + participant), base.resolve("db/" + participant));
                messages.add("Конфигурация базы данных " + participant + " обновлена");
                done++;
            }
            if (value("/DumpConfigToFiles") != null) {
                if (!Files.isDirectory(base.resolve("cfg/" + participant))) return fail("Конфигурация " + participant + " не загружена");
                copy(base.resolve("cfg/" + participant), Paths.get(value("/DumpConfigToFiles")));
                messages.add("Конфигурация " + participant + " выгружена в " + value("/DumpConfigToFiles"));
                done++;
            }
            return done > 0 ? 0 : fail("Не указано действие конфигуратора");
        }
        if (mode.equals("ENTERPRISE")) {
            String parameter = value("/C");
            messages.add("Клиент 1С:Предприятия запущен" + (parameter != null ? " с параметром " + parameter : ""));
            if (parameter != null && parameter.startsWith("RunUnitTests=")) {
                return ClientRuns.unitTests(base, Paths.get(parameter.substring("RunUnitTests=".length())), messages);
            }
            if (parameter != null && parameter.contains("VAParams=")) {
                Path runner = Paths.get(required("/Execute"));
                return ClientRuns.feature(runner.getParent(), Paths.get(parameter.substring(parameter.indexOf("VAParams=") + 9)), messages);
            }
            return 0;
        }
        return fail("Неизвестный режим запуска: " + mode);
    }

    private String required(String key) {
        String v = value(key);
        if (v == null) throw new IllegalArgumentException("Не указан параметр " + key);
        return v;
    }

    /** The argument after key, or null. */
    String value(String key) {
        int i = args.indexOf(key);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : null;
    }

    private int fail(String message) {
        messages.add(message);
        return 1;
    }

    /** Replaces to with the files of the zip. */
    static void unzip(Path zip, Path to) throws IOException {
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(Files.newInputStream(zip))) {
            for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                Path target = to.resolve(e.getName()).normalize();
                if (!target.startsWith(to)) throw new IOException("Недопустимый путь в файле конфигурации: " + e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target);
                }
            }
        }
    }

    /** Replaces to with a copy of from. */
    static void copy(Path from, Path to) throws IOException {
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            files.forEach(p -> {
                try {
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
