/*
 * update_configuration: the update of a project to a vendor release given as a full configuration
 * file. The platform's batch mode unpacks the file (a temporary infobase: /LoadCfg, then
 * /DumpConfigToFiles) into files read like the project's. compare checks the version jump (the
 * release's updateFromVersions list, when the vendor gives one, must name the project's version,
 * and the release must be newer) and lists the differences object by object; merge applies them
 * in the background by the call's rules (theirs, ours, mergeModules: the vendor's modules with the
 * methods only the project has kept), and status reports its progress and outcome. Needs the host
 * IDE 2026.1 or newer.
 */
package com.mivatix.edt.rsv.tools.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.code.BslModule;
import com.mivatix.edt.rsv.tools.metadata.GetEdtVersionCore;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdaterCore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.osgi.framework.Version;

/**
 * compare and merge both unpack the release and check the version jump first; merge then starts a
 * daemon thread that writes into the shared status object, which status calls copy under the same
 * lock.
 */
public class UpdateConfigurationCore extends AbstractMcpTool {

    /**
     * Used both to validate the operation and as the operation enum in the schema.
     */
    private static final List<String> OPERATIONS = List.of("compare", "merge", "status", "help");
    /**
     * The only accepted values, for defaultRule and for every per-object rule.
     */
    private static final List<String> RULES = List.of("theirs", "ours", "mergeModules");
    /**
     * Compared as an OSGi Version; for example, 2025.2.1 is refused and 2026.1.0 passes.
     */
    private static final Version REQUIRED_EDT = new Version(2026, 1, 0);

    /** The merge that runs or ran last. */
    private static volatile JsonObject status;

    @Override
    public String getName() {
        return "update_configuration";
    }

    @Override
    public String getDescription() {
        return "Обновление конфигурации на релиз поставщика по полному файлу конфигурации (releasePath):"
            + " operation = compare — контроль прыжка версий и инвентаризация различий по объектам; merge —"
            + " объединение в фоне по правилам (defaultRule и rules {\"Тип.Имя\": правило}; правила theirs,"
            + " ours, mergeModules); status — ход и итог объединения; help. Требует 1С:EDT 2026.1 или новее.";
    }

    @Override
    public JsonObject getInputSchema() {
        JsonObject schema = AbstractMcpToolCore.operationSchema(AbstractMcpToolCore.PROJECT_PROPERTY
            + ",\"releasePath\":{\"type\":\"string\",\"description\":\"Файл конфигурации поставщика\"},"
            + "\"defaultRule\":{\"type\":\"string\"},\"rules\":{\"type\":\"object\"}", OPERATIONS);
        JsonArray rules = new JsonArray();
        RULES.forEach(rules::add);
        schema.getAsJsonObject("properties").getAsJsonObject("defaultRule").add("enum", rules);
        return schema;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String operation = AbstractMcpToolCore.arg(params, "operation");
        // A null operation fails contains here and gives the error with "null" in its text.
        if (!OPERATIONS.contains(operation)) return makeError("Неизвестная операция '" + operation + "'. Операции: " + OPERATIONS);
        if ("help".equals(operation)) {
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.addProperty("help", getDescription());
            return out;
        }
        if ("status".equals(operation)) {
            // status needs neither a project nor a version check; it copies the object under the
            // same lock the merge thread uses, so it never sees half an update.
            JsonObject current = status;
            if (current == null) return makeError("Объединение не запускалось.");
            synchronized (current) {
                return current.deepCopy();
            }
        }
        String edt = GetEdtVersionCore.edtVersion();
        // A null version, or one below 2026.1.0, stops the call before any project or release work
        // starts.
        if (edt == null || Version.parseVersion(edt).compareTo(REQUIRED_EDT) < 0) {
            return makeError("Обновление конфигурации требует 1С:EDT 2026.1 или новее; здесь " + edt + ".");
        }
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        String release = AbstractMcpToolCore.arg(params, "releasePath");
        if (release == null || !Files.isRegularFile(Paths.get(release))) return makeError("Файл конфигурации поставщика не найден: " + release);
        String defaultRule = AbstractMcpToolCore.arg(params, "defaultRule");
        if (defaultRule == null) defaultRule = "mergeModules";
        if (!RULES.contains(defaultRule)) return makeError("Неизвестное правило " + defaultRule + ". Правила: " + RULES);
        // All per-object rules are checked before anything is unpacked, so a bad rule costs no
        // platform run. Keys are "Type.Name", the same form the inventory uses.
        JsonObject rules = params.has("rules") ? params.getAsJsonObject("rules") : new JsonObject();
        for (String fqn : rules.keySet()) {
            String rule = rules.get(fqn).getAsString();
            if (!RULES.contains(rule)) return makeError("Неизвестное правило " + rule + " для " + fqn + ". Правила: " + RULES);
        }

        // ours is the project's src folder on disk; the merge writes into it directly.
        Path ours = project.getFolder("src").getLocation().toFile().toPath();
        // The release is unpacked before the version check because the release's version and
        // updateFromVersions are read from the dumped files, so compare pays for the unpack too.
        Path theirs = unpack(release);
        JsonObject out = new JsonObject();
        JsonObject versions = versionCheck(ours, theirs);
        out.add("versionCheck", versions);
        // A refused jump returns the versionCheck with its reason and success false; no inventory
        // is built and no merge starts.
        if (!versions.get("allowed").getAsBoolean()) {
            out.addProperty("success", false);
            out.addProperty("error", "Прыжок версий недопустим: " + versions.get("reason").getAsString());
            return out;
        }
        // Built for both operations; merge takes its work list from it.
        JsonObject inventory = inventory(ours, theirs);
        if ("compare".equals(operation)) {
            out.addProperty("success", true);
            out.add("differences", inventory);
            return out;
        }
        JsonObject started = new JsonObject();
        started.addProperty("success", true);
        started.addProperty("state", "в работе");
        started.addProperty("projectName", project.getName());
        started.addProperty("release", versions.get("release").getAsString());
        started.add("merged", new JsonArray());
        // status is replaced before the thread starts, so a status call right after sees "в
        // работе". A later merge replaces the field, while an earlier thread keeps writing to its
        // own object.
        status = started;
        // The reply is a copy, so serializing it cannot race with the merge thread changing
        // started.
        JsonObject reply = started.deepCopy();
        reply.add("differences", inventory);
        // defaultRule is reassigned above, so it is copied into a local the lambda can capture.
        String fallback = defaultRule;
        Thread merge = new Thread(() -> merge(project, ours, theirs, inventory, rules, fallback, versions, started), "update_configuration merge");
        // As a daemon, the thread does not keep the JVM alive; execute does not wait for it and
        // returns at once.
        merge.setDaemon(true);
        merge.start();
        return reply;
    }

    /** The release's files: the configuration file loaded into a temporary infobase and dumped. */
    private static Path unpack(String release) throws Exception {
        // The layout is <temp>/ib for the throwaway infobase and <temp>/src for the dumped files,
        // which are returned.
        Path work = Files.createTempDirectory("release");
        Path infobase = work.resolve("ib");
        Path files = work.resolve("src");
        // First an empty file infobase is created, then one designer batch run loads the release
        // into it and dumps it to files.
        ApplicationUpdaterCore.runPlatform("CREATEINFOBASE", "File=\"" + infobase + "\"");
        ApplicationUpdaterCore.runPlatform("DESIGNER", "/F", infobase.toString(), "/LoadCfg", release,
            "/DumpConfigToFiles", files.toString());
        return files;
    }

    private static JsonObject versionCheck(Path ours, Path theirs) throws IOException {
        String mine = rootText(ours, "version");
        String offered = rootText(theirs, "version");
        String from = rootText(theirs, "updateFromVersions");
        JsonObject out = new JsonObject();
        out.addProperty("project", mine);
        out.addProperty("release", offered);
        String reason = null;
        // A missing version on either side refuses the jump.
        if (mine == null || offered == null) {
            reason = "у конфигурации проекта или релиза не указана версия";
        } else if (compareVersions(offered, mine) <= 0) {
            reason = "релиз " + offered + " не новее версии проекта " + mine;
        } else if (from != null && Arrays.stream(from.split(";")).map(String::trim)
                .noneMatch(v -> mine.matches(v.replace(".", "\\.").replace("*", ".*")))) {
            reason = "релиз " + offered + " обновляет только с версий " + from + ", а у проекта " + mine;
        }
        out.addProperty("allowed", reason == null);
        if (reason != null) out.addProperty("reason", reason);
        return out;
    }

    /**
     * Compares segment by segment as integers, with missing segments taken as 0: "3.1.10" against
     * "3.1.9" is positive, and "3.1" against "3.1.0" is 0. A non-numeric segment makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static String rootText(Path src, String tag) throws IOException {
        // Returns the trimmed text of the first <tag>…</tag> with no markup inside, or null when
        // the file or the match is missing.
        Path mdo = src.resolve("Configuration/Configuration.mdo");
        if (!Files.exists(mdo)) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">")
            .matcher(Files.readString(mdo, StandardCharsets.UTF_8));
        return m.find() ? m.group(1).trim() : null;
    }

    /** Type.Name → the object's folder, for every object folder under src. */
    private static Map<String, Path> objects(Path src) throws IOException {
        Map<String, Path> out = new TreeMap<>();
        // listFiles gives null when src is not a readable directory, and the map is then empty.
        File[] folders = src.toFile().listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            // Folders the registry does not map to a type are skipped; each subfolder of a mapped
            // folder is one object. The TreeMap keeps the keys sorted, so added and removed come
            // out in name order.
            String type = MetadataTypeRegistry.getTypeByFolder(folder.getName());
            File[] items = type == null ? null : folder.listFiles(File::isDirectory);
            for (File item : items == null ? new File[0] : items) out.put(type + "." + item.getName(), item.toPath());
        }
        return out;
    }

    /** added, changed (with the files that differ) and removed objects of the release against the project. */
    private static JsonObject inventory(Path ours, Path theirs) throws IOException {
        Map<String, Path> mine = objects(ours);
        Map<String, Path> offered = objects(theirs);
        JsonArray added = new JsonArray();
        JsonObject changed = new JsonObject();
        JsonArray removed = new JsonArray();
        // Objects only in the release are added; for shared objects the file names of both sides
        // are joined, so a file on one side only counts as a difference.
        for (Map.Entry<String, Path> e : offered.entrySet()) {
            if (!mine.containsKey(e.getKey())) {
                added.add(e.getKey());
                continue;
            }
            JsonArray files = new JsonArray();
            TreeSet<String> names = new TreeSet<>(relativeFiles(e.getValue()));
            names.addAll(relativeFiles(mine.get(e.getKey())));
            for (String f : names) {
                Path a = e.getValue().resolve(f);
                Path b = mine.get(e.getKey()).resolve(f);
                // A file is listed when it is missing on either side or differs byte for byte; an
                // object goes under changed only with at least one listed file.
                if (!Files.exists(a) || !Files.exists(b) || !Arrays.equals(Files.readAllBytes(a), Files.readAllBytes(b))) files.add(f);
            }
            if (files.size() > 0) changed.add(e.getKey(), files);
        }
        // Project-only objects are reported as removed, but merge never touches them, because its
        // work list is built from added and changed only.
        mine.keySet().stream().filter(k -> !offered.containsKey(k)).forEach(removed::add);
        JsonObject out = new JsonObject();
        out.add("added", added);
        out.add("changed", changed);
        out.add("removed", removed);
        return out;
    }

    private static List<String> relativeFiles(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            // Separators are turned into '/' so that the relative names from both trees compare
            // equal on any OS.
            return files.filter(Files::isRegularFile).map(f -> folder.relativize(f).toString().replace(File.separatorChar, '/')).toList();
        }
    }

    private static void merge(IProject project, Path ours, Path theirs, JsonObject inventory, JsonObject rules, String defaultRule,
            JsonObject versions, JsonObject state) {
        try {
            // Reread from disk so that each inventory name can be mapped to its folder in the
            // release.
            Map<String, Path> offered = objects(theirs);
            List<String> added = new java.util.ArrayList<>();
            List<String> names = new java.util.ArrayList<>();
            // The work list holds added objects first, then changed ones, in the inventory's
            // order.
            inventory.getAsJsonArray("added").forEach(e -> names.add(e.getAsString()));
            names.addAll(inventory.getAsJsonObject("changed").keySet());
            for (String fqn : names) {
                String rule = rules.has(fqn) ? rules.get(fqn).getAsString() : defaultRule;
                // Rules were checked in execute; this repeats the check for the rule actually used
                // by each object.
                if (!RULES.contains(rule)) throw new IllegalArgumentException("Неизвестное правило " + rule + " для " + fqn);
                // The target is <project src>/<release type folder>/<object folder>, the same
                // relative place the object has in the release.
                Path target = ours.resolve(offered.get(fqn).getParent().getFileName().toString()).resolve(offered.get(fqn).getFileName().toString());
                // With "ours" nothing is copied, but the object is still recorded in merged with
                // its rule.
                if (!"ours".equals(rule)) {
                    // isNew is checked before copying, so only objects whose folder did not exist
                    // are listed in Configuration.mdo afterwards.
                    boolean isNew = !Files.exists(target);
                    copyObject(offered.get(fqn), target, "mergeModules".equals(rule));
                    if (isNew) added.add(fqn);
                }
                JsonObject item = new JsonObject();
                item.addProperty("object", fqn);
                item.addProperty("rule", rule);
                // merged grows under the lock that status copies under.
                synchronized (state) {
                    state.getAsJsonArray("merged").add(item);
                }
            }
            // Configuration.mdo is updated only after every object is done, and the refresh then
            // makes the workspace pick up the files written outside it.
            updateConfiguration(ours, added, versions.get("release").getAsString());
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
            synchronized (state) {
                state.addProperty("state", "завершено");
            }
        } catch (Exception e) {
            // Any exception marks the state as an error; partial is set when some objects were
            // already recorded. Files written before the failure are left in place.
            synchronized (state) {
                state.addProperty("state", "ошибка");
                state.addProperty("success", false);
                state.addProperty("error", "Объединение прервано: " + e.getMessage());
                if (state.getAsJsonArray("merged").size() > 0) state.addProperty("partial", true);
            }
        }
    }

    /** The vendor's object over the project's; with mergeModules the methods only the project has stay in its modules. */
    private static void copyObject(Path from, Path to, boolean mergeModules) throws IOException {
        // Every release file is written over the project's; project files the release lacks are
        // left in place.
        for (String f : relativeFiles(from)) {
            Path source = from.resolve(f);
            Path target = to.resolve(f);
            String text = Files.readString(source, StandardCharsets.UTF_8);
            // Merging applies only to .bsl modules that already exist in the project; other files
            // and new modules are copied unchanged.
            if (mergeModules && f.endsWith(".bsl") && Files.exists(target)) {
                String mine = Files.readString(target, StandardCharsets.UTF_8);
                StringBuilder merged = new StringBuilder(text);
                for (BslModule.Method m : BslModule.methods(mine)) {
                    // Each project method whose name the vendor text lacks is appended. Its lines
                    // are 1-based and inclusive, so startLine 10 and endLine 14 copy indices 9 to
                    // 13, five lines, after one blank line.
                    if (BslModule.find(text, m.name) == null) {
                        String[] lines = BslModule.lines(mine);
                        merged.append(text.endsWith("\n") ? "\n" : "\n\n")
                            .append(String.join("\n", Arrays.copyOfRange(lines, m.startLine - 1, m.endLine))).append('\n');
                    }
                }
                text = merged.toString();
            }
            // New objects and nested files need their parent folders made first.
            Files.createDirectories(target.getParent());
            Files.writeString(target, text, StandardCharsets.UTF_8);
        }
    }

    /**
     * The new objects listed and the release's version set in Configuration.mdo, written in one
     * move, so the project's model never reads a half-written file.
     */
    private static void updateConfiguration(Path src, List<String> added, String version) throws IOException {
        Path mdo = src.resolve("Configuration/Configuration.mdo");
        String text = Files.readString(mdo, StandardCharsets.UTF_8);
        // Each new object is listed through withListed, then the first <version> element gets the
        // release's version.
        for (String fqn : added) text = AbstractMcpToolCore.withListed(text, fqn);
        text = text.replaceFirst("<version>[^<]*</version>", "<version>" + version + "</version>");
        Path next = mdo.resolveSibling("Configuration.mdo.merge");
        Files.writeString(next, text, StandardCharsets.UTF_8);
        // The text is written to a sibling file and moved over the original; ATOMIC_MOVE throws
        // AtomicMoveNotSupportedException where the file system cannot move atomically.
        Files.move(next, mdo, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }
}
