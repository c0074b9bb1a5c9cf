/*
 * STAND-IN for the platform's logs (see PlatformStandIn): the infobase's event log and the
 * technological log, written from the command the stand-in was asked to run and its outcome.
 */
package com.mivatix.edt.rsv.stubs.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Logs {

    private Logs() {}

    static void write(List<String> args, String infobase, int code, List<String> messages, long micros) {
        String mode = args.isEmpty() ? "" : args.get(0).toUpperCase();
        String action = args.contains("/UpdateDBCfg") ? "DBConfigUpdate" : args.contains("/LoadConfigFromFiles") ? "ConfigLoad"
            : args.contains("/DumpConfigToFiles") ? "ConfigDump" : mode.equals("ENTERPRISE") ? "SessionStart" : "Create";
        String text = String.join(" ", messages).replace('\n', ' ').replace('\t', ' ');
        try {
            if (infobase == null && mode.equals("CREATEINFOBASE") && args.size() > 1) {
                infobase = args.get(1).substring(5).replace("\"", "");
            }
            if (infobase != null && Files.isDirectory(Paths.get(infobase))) {
                Path log = Paths.get(infobase, "1Cv8Log", "events.log");
                Files.createDirectories(log.getParent());
                Files.writeString(log, LocalDateTime.now() + "\t" + (code == 0 ? "Информация" : "Ошибка") + "\t_$InfoBase$_."
                    + action + "\t" + text + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            techlog(action, code, text, micros);
        } catch (IOException | RuntimeException ignored) {
            // the logs never fail the command
        }
    }

    /** Appends to the technological log when conf/logcfg.xml switches it on: CALL always, DBV8DBEng for the database, EXCP on failure. */
    private static void techlog(String action, int code, String text, long micros) throws IOException {
        Path home;
        try {
            home = Paths.get(Logs.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            return;
        }
        Path cfg = home.resolve("conf/logcfg.xml");
        if (!Files.exists(cfg)) return;
        String xml = Files.readString(cfg, StandardCharsets.UTF_8);
        Matcher location = Pattern.compile("location=\"([^\"]+)\"").matcher(xml);
        if (!location.find()) return;
        List<String> wanted = new ArrayList<>();
        Matcher eq = Pattern.compile("<eq property=\"name\" value=\"([^\"]+)\"").matcher(xml);
        while (eq.find()) wanted.add(eq.group(1).toUpperCase());
        LocalDateTime now = LocalDateTime.now();
        StringBuilder lines = new StringBuilder();
        String stamp = now.format(DateTimeFormatter.ofPattern("mm:ss.SSSSSS"));
        add(lines, wanted, stamp, micros, "CALL", "Context='" + action + "'");
        if (action.equals("DBConfigUpdate") || action.equals("ConfigLoad")) add(lines, wanted, stamp, micros, "DBV8DBEng", "Sql='" + action + "'");
        if (code != 0) add(lines, wanted, stamp, 0, "EXCP", "Descr='" + text.replace("'", "''") + "'");
        if (lines.length() == 0) return;
        Path file = Paths.get(location.group(1), "rphost_" + ProcessHandle.current().pid(), now.format(DateTimeFormatter.ofPattern("yyMMddHH")) + ".log");
        Files.createDirectories(file.getParent());
        Files.writeString(file, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void add(StringBuilder lines, List<String> wanted, String stamp, long micros, String event, String property) {
        if (wanted.isEmpty() || wanted.contains(event.toUpperCase())) {
            lines.append(stamp).append('-').append(micros).append(',').append(event).append(",0,process=1cv8,").append(property).append('\n');
        }
    }
}
