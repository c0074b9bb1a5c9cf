/*
 * diagnostics: performance measurement during a debug session (measure*: the lines and methods the
 * session stops on, their hits and the time spent until the next stop, coverage of the methods'
 * lines and the callers of a method), the platform's technological log (techlog*: switched on and
 * off through conf/logcfg.xml beside the platform's executable, analysed by event), and the
 * infobase's event log (eventlog*: 1Cv8Log of the application's infobase, read and summarised).
 */
package com.mivatix.edt.rsv.tools.diagnostics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdaterCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.osgi.framework.FrameworkUtil;

/**
 * Dispatches on the operation name's prefix into three independent groups. Measurement state lives
 * in static fields, so it is shared by every instance and persists between calls. It is filled by
 * a listener registered with Eclipse's DebugPlugin, while the techlog and eventlog operations work
 * only on files.
 */
public class DiagnosticsCore extends AbstractMcpTool {

    /**
     * Dispatch relies on prefixes: names starting with measure or techlog go to those handlers,
     * and the eventlog operations fall to the final branch.
     */
    private static final List<String> OPERATIONS = List.of("measureStart", "measureStop", "measureStatus", "measureResults",
        "measureCoverage", "measureCallers", "measureClear", "techlogEnable", "techlogStatus", "techlogAnalyze", "techlogDisable",
        "techlogClear", "eventlogRead", "eventlogSummary", "help");
    /**
     * The groups are the time, the number after the dash (a duration), the event name, and
     * everything after the next numeric field. "12:34.567890-1500,CALL,1,p=1" gives 1500, CALL and
     * p=1.
     */
    private static final Pattern TECHLOG_LINE = Pattern.compile("^(\\d\\d:\\d\\d\\.\\d+)-(\\d+),([A-Za-z0-9]+),\\d+,(.*)$");

    /** "method:line" → [hits, microseconds until the next stop]. */
    private static final Map<String, long[]> MEASURED = new ConcurrentHashMap<>();
    /** method → its callers seen on the stack. */
    private static final Map<String, Set<String>> CALLERS = new ConcurrentHashMap<>();
    /**
     * Non-null exactly while measuring; the reported measuring flag is derived from it.
     */
    private static volatile IDebugEventSetListener listener;
    /**
     * The key and time in microseconds of the previous stop. measureStop clears last, so the gap
     * between a stop and the next start is never charged to a line.
     */
    private static volatile String last;
    private static volatile long lastAt;

    @Override
    public String getName() {
        return "diagnostics";
    }

    @Override
    public String getDescription() {
        return "Диагностика 1С: замер во время отладки (measureStart, measureStop, measureStatus, measureResults,"
            + " measureCoverage, measureCallers — methodName, measureClear), технологический журнал (techlogEnable —"
            + " events, techlogStatus, techlogAnalyze, techlogDisable, techlogClear) и журнал регистрации базы"
            + " (eventlogRead — level, limit; eventlogSummary; applicationId или база проекта), help.";
    }

    @Override
    public JsonObject getInputSchema() {
        return AbstractMcpToolCore.operationSchema(AbstractMcpToolCore.PROJECT_PROPERTY
            + ",\"methodName\":{\"type\":\"string\"},\"applicationId\":{\"type\":\"string\"},"
            + "\"events\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"level\":{\"type\":\"string\"},"
            + "\"limit\":{\"type\":\"integer\"}", OPERATIONS);
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String operation = AbstractMcpToolCore.arg(params, "operation");
        // A missing operation is null, fails contains, and gets this error.
        if (!OPERATIONS.contains(operation)) return makeError("Неизвестная операция '" + operation + "'. Операции: " + OPERATIONS);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("operation", operation);
        if (operation.equals("help")) {
            out.addProperty("help", getDescription());
        } else if (operation.startsWith("measure")) {
            measure(operation, AbstractMcpToolCore.arg(params, "methodName"), out);
        } else if (operation.startsWith("techlog")) {
            // techlog fills and returns out itself, including the file state every techlog
            // operation reports.
            return techlog(operation, params, out);
        } else {
            // Only the eventlog operations need a project and a bound infobase.
            String projectName = AbstractMcpToolCore.arg(params, "projectName");
            IProject project = AbstractMcpToolCore.project(projectName);
            if (project == null) return AbstractMcpToolCore.projectError(projectName);
            ApplicationUpdaterCore.Application app = ApplicationUpdaterCore.find(project, AbstractMcpToolCore.arg(params, "applicationId"));
            if (app == null) return makeError("К проекту " + project.getName() + " не привязана база — manage_infobase operation=create.");
            Path log = Paths.get(app.path, "1Cv8Log", "events.log");
            List<String[]> entries = new ArrayList<>();
            // A missing events.log yields no entries and total 0, not an error.
            if (Files.exists(log)) {
                // A split limit of 4 keeps tabs inside the comment field in the fourth part.
                // readAllLines throws on bytes that are not valid UTF-8.
                for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) entries.add(line.split("\t", 4));
            }
            String level = AbstractMcpToolCore.arg(params, "level");
            // Lines with fewer than four fields are dropped. The level filter ignores case and
            // applies to both read and summary, so total counts only the filtered entries.
            entries.removeIf(e -> e.length < 4 || (level != null && !e[1].equalsIgnoreCase(level)));
            if (operation.equals("eventlogRead")) {
                // Returns the last limit entries (default 50): with 120 entries and limit 50,
                // indices 70 to 119.
                int limit = params.has("limit") ? params.get("limit").getAsInt() : 50;
                JsonArray list = new JsonArray();
                for (String[] e : entries.subList(Math.max(0, entries.size() - limit), entries.size())) {
                    JsonObject item = new JsonObject();
                    item.addProperty("time", e[0]);
                    item.addProperty("level", e[1]);
                    item.addProperty("event", e[2]);
                    item.addProperty("comment", e[3]);
                    list.add(item);
                }
                out.add("entries", list);
            } else {
                out.add("byEvent", count(entries, 2));
                out.add("byLevel", count(entries, 1));
            }
            out.addProperty("total", entries.size());
        }
        return out;
    }

    /**
     * A TreeMap keeps the JSON keys in sorted order; each value is the number of entries sharing
     * that column's text.
     */
    private static JsonObject count(List<String[]> entries, int column) {
        Map<String, Integer> counts = new TreeMap<>();
        for (String[] e : entries) counts.merge(e[column], 1, Integer::sum);
        JsonObject out = new JsonObject();
        counts.forEach(out::addProperty);
        return out;
    }

    // ---- measurement ----------------------------------------------------------------------------------

    private static synchronized void measure(String operation, String methodName, JsonObject out) {
        // The method is synchronized on the class, so concurrent start and stop calls cannot
        // register two listeners or lose one.
        switch (operation) {
            case "measureStart":
                // A repeated measureStart keeps the listener already registered.
                if (listener == null) {
                    listener = DiagnosticsCore::record;
                    DebugPlugin.getDefault().addDebugEventListener(listener);
                }
                break;
            case "measureStop":
                // Stopping keeps the collected data; only measureClear removes it.
                if (listener != null) DebugPlugin.getDefault().removeDebugEventListener(listener);
                listener = null;
                last = null;
                break;
            case "measureClear":
                MEASURED.clear();
                CALLERS.clear();
                break;
            case "measureResults": {
                JsonArray lines = new JsonArray();
                // Sorted by microseconds descending, then hits descending (via negation), and
                // limited to the top 20 places.
                MEASURED.entrySet().stream().sorted(Comparator.comparingLong((Map.Entry<String, long[]> e) -> -e.getValue()[1])
                    .thenComparingLong(e -> -e.getValue()[0])).limit(20).forEach(e -> {
                        JsonObject item = new JsonObject();
                        item.addProperty("place", e.getKey());
                        item.addProperty("hits", e.getValue()[0]);
                        item.addProperty("microseconds", e.getValue()[1]);
                        lines.add(item);
                    });
                out.add("lines", lines);
                break;
            }
            case "measureCoverage": {
                Map<String, Set<Integer>> hit = new TreeMap<>();
                MEASURED.keySet().forEach(k -> hit.computeIfAbsent(k.substring(0, k.lastIndexOf(':')), m -> new TreeSet<>())
                    .add(Integer.parseInt(k.substring(k.lastIndexOf(':') + 1))));
                JsonObject coverage = new JsonObject();
                hit.forEach((m, l) -> coverage.add(m, new com.google.gson.Gson().toJsonTree(l)));
                out.add("linesHit", coverage);
                break;
            }
            case "measureCallers": {
                JsonArray callers = new JsonArray();
                // Callers are looked up by the exact frame name. A missing methodName looks up ""
                // and usually yields an empty list.
                CALLERS.getOrDefault(methodName == null ? "" : methodName, Set.of()).forEach(callers::add);
                out.add("callers", callers);
                break;
            }
            default:
                break;
        }
        // Every measure operation reports these two values, whatever else it added.
        out.addProperty("measuring", listener != null);
        out.addProperty("places", MEASURED.size());
    }

    /** A stop of a debug thread: one hit of its line; the time since the previous stop goes to the previous line. */
    private static void record(DebugEvent[] events) {
        for (DebugEvent event : events) {
            // Only suspend events whose source is a thread are counted; all other debug events are
            // ignored.
            if (event.getKind() != DebugEvent.SUSPEND || !(event.getSource() instanceof IThread)) continue;
            try {
                IStackFrame[] frames = ((IThread) event.getSource()).getStackFrames();
                if (frames.length == 0) continue;
                // Time is wall-clock time between consecutive suspends of any thread, in
                // microseconds, so it includes the time a thread stayed suspended.
                long now = System.nanoTime() / 1000;
                // If a stop at A:10 happens at t=100 and the next at B:5 at t=350, A:10 gains 250
                // µs and B:5 gains one hit.
                if (last != null) MEASURED.computeIfAbsent(last, k -> new long[2])[1] += now - lastAt;
                last = frames[0].getName() + ":" + frames[0].getLineNumber();
                lastAt = now;
                MEASURED.computeIfAbsent(last, k -> new long[2])[0]++;
                // Each adjacent pair of frames is recorded: frames[i+1] is taken as the caller of
                // frames[i], for the whole stack at every stop.
                for (int i = 0; i + 1 < frames.length; i++) {
                    CALLERS.computeIfAbsent(frames[i].getName(), k -> ConcurrentHashMap.newKeySet()).add(frames[i + 1].getName());
                }
            } catch (Exception ignored) {
                // a thread that ended meanwhile
            }
        }
    }

    // ---- technological log --------------------------------------------------------------------------

    private JsonObject techlog(String operation, JsonObject params, JsonObject out) throws IOException {
        // The config sits in conf next to the platform executable, which is the parent folder of
        // platform().
        Path cfg = Paths.get(ApplicationUpdaterCore.platform()).getParent().resolve("conf/logcfg.xml");
        // Log files go under this plugin's state location, in a techlog subfolder.
        Path location = Platform.getStateLocation(FrameworkUtil.getBundle(DiagnosticsCore.class)).toFile().toPath().resolve("techlog");
        if (operation.equals("techlogEnable")) {
            List<String> events = new ArrayList<>(List.of("CALL", "DBV8DBEng", "EXCP"));
            // Passing events replaces the default list rather than extending it; an empty array
            // writes no event elements.
            if (params.has("events")) {
                events.clear();
                params.getAsJsonArray("events").forEach(e -> events.add(e.getAsString()));
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<config xmlns=\"http://v8.1c.ru/v8/tech-log\">\n  <log location=\"" + location + "\" history=\"24\">\n");
            for (String e : events) xml.append("    <event><eq property=\"name\" value=\"").append(e).append("\"/></event>\n");
            xml.append("    <property name=\"all\"/>\n  </log>\n</config>\n");
            // Creates conf if needed and overwrites any existing logcfg.xml.
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, xml, StandardCharsets.UTF_8);
            JsonArray list = new JsonArray();
            events.forEach(list::add);
            out.add("events", list);
        } else if (operation.equals("techlogDisable")) {
            // Disabling removes only the config; logs already written stay until techlogClear.
            Files.deleteIfExists(cfg);
        } else if (operation.equals("techlogClear")) {
            // Deletes every .log file under the location; folders are left in place.
            for (Path f : logFiles(location)) Files.delete(f);
        } else if (operation.equals("techlogAnalyze")) {
            Map<String, Integer> byEvent = new TreeMap<>();
            List<String[]> longest = new ArrayList<>();
            JsonArray exceptions = new JsonArray();
            for (Path f : logFiles(location)) {
                for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                    Matcher m = TECHLOG_LINE.matcher(line);
                    // Lines that do not match the header pattern, such as continuation lines of a
                    // multi-line event, are skipped.
                    if (!m.matches()) continue;
                    byEvent.merge(m.group(3), 1, Integer::sum);
                    longest.add(new String[] { m.group(2), m.group(3), m.group(4) });
                    if (m.group(3).equals("EXCP")) exceptions.add(m.group(4));
                }
            }
            // Orders entries by the parsed duration, longest first.
            longest.sort(Comparator.comparingLong(e -> -Long.parseLong(e[0])));
            JsonObject counts = new JsonObject();
            byEvent.forEach(counts::addProperty);
            out.add("byEvent", counts);
            JsonArray top = new JsonArray();
            // Reports at most the five longest, each as "EVENT duration мкс: rest".
            for (String[] e : longest.subList(0, Math.min(5, longest.size()))) top.add(e[1] + " " + e[0] + " мкс: " + e[2]);
            out.add("longest", top);
            out.add("exceptions", exceptions);
        }
        // enabled only means the config file exists; it is reported for every techlog operation.
        out.addProperty("enabled", Files.exists(cfg));
        out.addProperty("configFile", cfg.toString());
        out.addProperty("location", location.toString());
        out.addProperty("files", logFiles(location).size());
        return out;
    }

    /**
     * Walks the folder recursively and returns .log files in path order, or an empty list when the
     * folder does not exist.
     */
    private static List<Path> logFiles(Path location) throws IOException {
        if (!Files.isDirectory(location)) return List.of();
        try (Stream<Path> files = Files.walk(location)) {
            return files.filter(f -> f.toString().endsWith(".log")).sorted().toList();
        }
    }
}
