/*
 * The applications (file infobases) bound to the projects and their update. The bindings live in
 * one JSON file in the plug-in's state area of the workspace. An update goes through the host's
 * infobase synchronization: the configuration and its extensions are loaded from the projects'
 * files and the database is updated; the questions it raises are answered by the
 * SessionQuestionInterceptor in the mode of the call. The platform's executable is the setting
 * rsv.platform.path (system property) or RSV_PLATFORM_PATH (environment), by default the newest
 * platform under /opt/1cv8/x86_64.
 */
package com.mivatix.edt.rsv.tools.yaxunit;

import com._1c.g5.v8.dt.platform.services.core.infobases.sync.IInfobaseSynchonizationQuestionHandler;
import com._1c.g5.v8.dt.platform.services.core.infobases.sync.InfobaseSynchronizer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class ApplicationUpdaterCore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Update states. */
    public static final String NEVER_UPDATED = "NEVER_UPDATED";
    public static final String UPDATING = "UPDATING";
    public static final String UPDATED = "UPDATED";
    public static final String UPDATE_REQUIRED = "UPDATE_REQUIRED";
    public static final String FAILED = "FAILED";

    /** Applications whose update runs now, by id. */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    /** Client processes the plug-in started, by infobase folder: the sessions it can end. */
    static final Map<String, List<Process>> CLIENTS = new ConcurrentHashMap<>();
    private static volatile boolean interceptorRegistered;

    /** A file infobase bound to a project. */
    public static final class Application {
        public String id;
        public String projectName;
        public String name;
        public String path;
        public String state = NEVER_UPDATED;
        public String lastUpdate;
        /** The projects' files at the last update, see {@link #filesHash}. */
        public String hash;
    }

    public ApplicationUpdaterCore() {
    }

    // ---- the bindings ----------------------------------------------------------------------------

    private static Path store() {
        return Platform.getStateLocation(FrameworkUtil.getBundle(ApplicationUpdaterCore.class)).toFile().toPath()
            .resolve("applications.json");
    }

    public static synchronized List<Application> applications() {
        try {
            if (!Files.exists(store())) return new ArrayList<>();
            List<Application> list = GSON.fromJson(Files.readString(store(), StandardCharsets.UTF_8),
                new TypeToken<List<Application>>() { }.getType());
            return list == null ? new ArrayList<>() : list;
        } catch (IOException e) {
            throw new IllegalStateException("Список приложений не читается: " + e.getMessage(), e);
        }
    }

    public static synchronized void save(List<Application> list) {
        try {
            Files.createDirectories(store().getParent());
            Files.writeString(store(), GSON.toJson(list), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Список приложений не записан: " + e.getMessage(), e);
        }
    }

    /** The application by id, or without an id the first one bound to the project; null when none. */
    public static Application find(IProject project, String applicationId) {
        for (Application a : applications()) {
            if (applicationId != null ? a.id.equals(applicationId) : a.projectName.equals(project.getName())) return a;
        }
        return null;
    }

    private static synchronized void store(Application changed) {
        List<Application> list = applications();
        list.replaceAll(a -> a.id.equals(changed.id) ? changed : a);
        save(list);
    }

    // ---- the platform ------------------------------------------------------------------------------

    /** The platform's executable: the setting, or the newest one installed in the usual place. */
    public static String platform() {
        String configured = System.getProperty("rsv.platform.path", System.getenv("RSV_PLATFORM_PATH"));
        if (configured != null && !configured.isEmpty()) return configured;
        Path installed = Paths.get("/opt/1cv8/x86_64");
        try (Stream<Path> versions = Files.list(installed)) {
            return versions.map(v -> v.resolve("1cv8")).filter(Files::isExecutable)
                .max(Comparator.comparing(Path::toString)).map(Path::toString).orElse(installed.resolve("1cv8").toString());
        } catch (IOException e) {
            return installed.resolve("1cv8").toString();
        }
    }

    /** Runs the platform with the arguments and its /Out log; returns the log, throws with it on failure. */
    public static String runPlatform(String... args) throws IOException, InterruptedException {
        Path out = Files.createTempFile("1cv8-out", ".log");
        try {
            List<String> command = new ArrayList<>(List.of(platform()));
            command.addAll(List.of(args));
            command.addAll(List.of("/Out", out.toString()));
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            boolean finished = process.waitFor(10, TimeUnit.MINUTES);
            if (!finished) process.destroyForcibly();
            String log = Files.readString(out, StandardCharsets.UTF_8).trim();
            if (!finished || process.exitValue() != 0) throw new IOException(log.isEmpty() ? "платформа завершилась с ошибкой" : log);
            return log;
        } finally {
            Files.deleteIfExists(out);
        }
    }

    /**
     * Runs the 1C client on the application's infobase with the arguments, as a launch of the
     * environment (run or debug mode) whose process is one of the sessions the plug-in can end;
     * returns the client's /Out log.
     */
    public static String runClient(Application app, boolean debug, String title, List<String> args)
            throws IOException, InterruptedException {
        Path out = Files.createTempFile("1cv8-client", ".log");
        try {
            List<String> command = new ArrayList<>(List.of(platform(), "ENTERPRISE", "/F", app.path));
            command.addAll(args);
            command.addAll(List.of("/Out", out.toString()));
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            CLIENTS.computeIfAbsent(app.path, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(process);
            ILaunch launch = new Launch(null, debug ? ILaunchManager.DEBUG_MODE : ILaunchManager.RUN_MODE, null);
            DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
            DebugPlugin.newProcess(launch, process, title);
            process.waitFor();
            String log = Files.readString(out, StandardCharsets.UTF_8).trim();
            if (process.exitValue() != 0) throw new IOException(log);
            return log;
        } finally {
            Files.deleteIfExists(out);
        }
    }

    // ---- the update ----------------------------------------------------------------------------------

    public JsonObject update(IProject project, String applicationId, SessionQuestionInterceptor.Mode mode) {
        return update(project, applicationId, mode, false, null, null);
    }

    /** Loads the project and its extensions into the application's infobase and updates its database. */
    public JsonObject update(IProject project, String applicationId, SessionQuestionInterceptor.Mode mode, boolean force,
            JsonObject options, IProgressMonitor monitor) {
        Application app = find(project, applicationId);
        if (app == null) throw new IllegalArgumentException("Приложение не найдено: " + applicationId);
        JsonObject out = new JsonObject();
        out.addProperty("applicationId", app.id);
        String hash = filesHash(project);
        if (!force && UPDATED.equals(app.state) && hash.equals(app.hash)) {
            out.addProperty("success", true);
            out.addProperty("state", UPDATED);
            out.addProperty("note", "База уже соответствует проекту; force=true — обновить всё равно.");
            return out;
        }
        if (!RUNNING.add(app.id)) throw new IllegalStateException("Обновление приложения " + app.id + " уже идёт.");
        String previous = app.state;
        app.state = UPDATING;
        store(app);
        registerInterceptor();
        SessionQuestionInterceptor.beginScope(mode);
        String answer = options != null && options.has("answerCode") ? options.get("answerCode").getAsString() : null;
        SessionQuestionInterceptor.setDesiredAnswerCode(answer);
        SessionQuestionInterceptor.shareWithEnvironmentThreads(() -> endClientSessions(app.path));
        try {
            out.addProperty("log", InfobaseSynchronizer.synchronize(platform(), Paths.get(app.path), participants(project)).trim());
            app.state = UPDATED;
            app.hash = hash;
            app.lastUpdate = Instant.now().toString();
            out.addProperty("success", true);
        } catch (IllegalStateException | IOException e) {
            app.state = UPDATED.equals(previous) ? UPDATE_REQUIRED : FAILED;
            out.addProperty("success", false);
            out.addProperty("error", "Обновление базы не выполнено: " + e.getMessage().trim());
        } finally {
            JsonArray questions = new JsonArray();
            for (SessionQuestionInterceptor.CapturedQuestion q : SessionQuestionInterceptor.getCapturedQuestions()) {
                JsonObject item = new JsonObject();
                item.addProperty("message", q.message);
                item.add("answers", GSON.toJsonTree(q.answers));
                item.add("answerCodes", GSON.toJsonTree(q.answerCodes));
                item.addProperty("chosenAnswerCode", q.chosenAnswerCode);
                questions.add(item);
            }
            SessionQuestionInterceptor.endScope();
            SessionQuestionInterceptor.clearDesiredAnswerCode();
            store(app);
            RUNNING.remove(app.id);
            if (questions.size() > 0) out.add("questions", questions);
        }
        out.addProperty("state", app.state);
        return out;
    }

    /** The configuration (null key) or the extension's name, with its src folder. */
    private static Map<String, File> participants(IProject project) {
        Map<String, File> out = new LinkedHashMap<>();
        for (IProject p : AbstractMcpToolCore.linkedProjects(project)) {
            AbstractMcpToolCore.MdObject root = (AbstractMcpToolCore.MdObject) AbstractMcpToolCore.getConfiguration(p);
            String name = AbstractMcpToolCore.isExtensionProject(p) ? (root != null ? root.getName() : p.getName()) : null;
            out.put(name, p.getFolder("src").getLocation().toFile());
        }
        return out;
    }

    /** Registers the interceptor with the host's question mechanism, once. */
    private static synchronized void registerInterceptor() {
        if (interceptorRegistered) return;
        BundleContext context = FrameworkUtil.getBundle(ApplicationUpdaterCore.class).getBundleContext();
        context.registerService(IInfobaseSynchonizationQuestionHandler.class, new SessionQuestionInterceptor(), null);
        interceptorRegistered = true;
    }

    /** Ends the client sessions the plug-in started on the infobase. */
    public static String endClientSessions(String infobase) {
        List<Process> clients = CLIENTS.remove(infobase);
        int ended = 0;
        for (Process p : clients == null ? List.<Process>of() : clients) {
            if (p.isAlive()) {
                p.destroy();
                ended++;
            }
        }
        return "завершено сеансов клиента: " + ended;
    }

    public String getUpdateState(IProject project, String applicationId) {
        Application app = find(project, applicationId);
        if (app == null) return null;
        if (UPDATED.equals(app.state) && !filesHash(project).equals(app.hash)) return UPDATE_REQUIRED;
        return app.state;
    }

    public String getEqualityState(IProject project, String applicationId) {
        JsonObject differences = differences(project, applicationId);
        if (differences == null) return null;
        return differences.size() == 0 ? "EQUAL" : "DIFFERENT";
    }

    /**
     * What an update would change: for each participant whose files differ from those loaded into
     * the infobase, the changed, added and removed files; null when the application is unknown.
     */
    public static JsonObject differences(IProject project, String applicationId) {
        Application app = find(project, applicationId);
        if (app == null) return null;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, File> p : participants(project).entrySet()) {
            Path dump = null;
            try {
                dump = Files.createTempDirectory("1cv8-dump");
                List<String> args = new ArrayList<>(List.of("DESIGNER", "/F", app.path, "/DumpConfigToFiles", dump.toString()));
                if (p.getKey() != null) args.addAll(List.of("-Extension", p.getKey()));
                Map<String, String> loaded = dumped(dump, args);
                Map<String, String> files = hashes(p.getValue().toPath());
                JsonObject diff = new JsonObject();
                add(diff, "changed", files.keySet(), k -> loaded.containsKey(k) && !loaded.get(k).equals(files.get(k)));
                add(diff, "added", files.keySet(), k -> !loaded.containsKey(k));
                add(diff, "removed", loaded.keySet(), k -> !files.containsKey(k));
                if (diff.size() > 0) out.add(p.getKey() == null ? "configuration" : p.getKey(), diff);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("Сравнение с базой не удалось: " + e.getMessage(), e);
            } finally {
                if (dump != null) deleteTree(dump);
            }
        }
        return out;
    }

    /** The hashes of the files the platform dumps into dump; none when nothing is loaded yet. */
    private static Map<String, String> dumped(Path dump, List<String> args) throws IOException, InterruptedException {
        try {
            runPlatform(args.toArray(new String[0]));
        } catch (IOException notLoaded) {
            return new TreeMap<>();
        }
        return hashes(dump);
    }

    private static void add(JsonObject diff, String kind, Set<String> keys, java.util.function.Predicate<String> test) {
        JsonArray list = new JsonArray();
        new TreeSet<>(keys).stream().filter(test).forEach(list::add);
        if (list.size() > 0) diff.add(kind, list);
    }

    private static Map<String, String> hashes(Path root) throws IOException {
        Map<String, String> out = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.put(root.relativize(f).toString().replace(File.separatorChar, '/'), sha256(Files.readAllBytes(f)));
            }
        }
        return out;
    }

    /** One hash over the src files of the project and its extensions. */
    static String filesHash(IProject project) {
        StringBuilder all = new StringBuilder();
        try {
            for (Map.Entry<String, File> p : participants(project).entrySet()) {
                all.append(p.getKey()).append(hashes(p.getValue().toPath()));
            }
        } catch (IOException e) {
            return "";
        }
        return sha256(all.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteTree(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // a temporary folder left behind
        }
    }

    /** Clears an application left in UPDATING by an update that no longer runs. */
    public JsonObject resetStuckSyncFlow(IProject project, String applicationId) {
        Application app = find(project, applicationId);
        JsonObject out = new JsonObject();
        boolean stuck = app != null && UPDATING.equals(app.state) && !RUNNING.contains(app.id);
        out.addProperty("found", stuck);
        if (stuck) {
            app.state = FAILED;
            store(app);
        }
        out.addProperty("reset", stuck);
        return out;
    }

    /** Loads one extension from its project into the application of the base project and updates the database. */
    public JsonObject redeployExtension(IProject source, IProject anyProject, String extensionName) throws IOException {
        IProject base = AbstractMcpToolCore.isExtensionProject(anyProject) ? AbstractMcpToolCore.baseProject(anyProject) : anyProject;
        Application app = base == null ? null : find(base, null);
        if (app == null) throw new IllegalArgumentException("У проекта " + anyProject.getName() + " нет приложения.");
        Map<String, File> one = new LinkedHashMap<>();
        one.put(extensionName, source.getFolder("src").getLocation().toFile());
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("applicationId", app.id);
        out.addProperty("log", InfobaseSynchronizer.synchronize(platform(), Paths.get(app.path), one).trim());
        return out;
    }
}
