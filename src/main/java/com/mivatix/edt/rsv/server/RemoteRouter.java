/*
 * Lets one EDT instance find and reach other EDT instances on the same machine, all of them over
 * loopback HTTP on 127.0.0.1. A cached registry snapshot supplies the neighbour ports. Each
 * neighbour's GET /health is then read for its projects, workspace, project tags and, on request,
 * external-object data or name and mask search results. forward() posts a raw JSON-RPC body to a
 * chosen neighbour's /mcp and returns the parsed reply. Two static caches are shared by all
 * threads: the registry snapshot for 3 s and per-port /health results for 5 s. Callers never need
 * to initialise either one first.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Маршрутизация MCP-вызовов в соседние инстансы EDT, запущенные на той же машине
 * на других портах.
 *
 * <p>Соседи берутся из {@link InstanceRegistry#readOthersAlive}, их проекты и
 * workspace — из ответа {@code /health}. Пересылка вызова идёт тем же телом
 * JSON-RPC на {@code /mcp} соседа с заголовком {@link #ROUTED_HEADER}.
 */
public final class RemoteRouter {

    /** Заголовок-маркер пересланного вызова. */
    public static final String ROUTED_HEADER = "X-RSV-Routed";

    /** Таймаут ответа соседа на /health, ms. */
    private static final int HEALTH_TIMEOUT_MS = 1500;
    /** Таймаут чтения ответа соседа на forward, ms. */
    private static final int FORWARD_READ_TIMEOUT_MS = 90_000;
    /** Дополнительный запас к длинному вызову, ms. */
    private static final int LONG_FORWARD_MARGIN_MS = 35_000;
    /** Как долго кэшировать ответ /health соседа, ms. */
    private static final long PROJECTS_CACHE_TTL_MS = 5_000;

    /** Кэш /health — порт → список проектов + время загрузки. */
    private static final Map<Integer, CachedProjects> PROJECTS_CACHE = new ConcurrentHashMap<>();

    /**
     * Кэш реестра инстансов ({@link InstanceRegistry#readOthersAlive}): не перечитывать
     * реестр при каждом вызове.
     */
    private static final long OTHERS_CACHE_TTL_MS = 3_000;
    /**
     * Shared snapshot of the registry list, handed out as-is to every caller of othersAlive;
     * callers only iterate it.
     */
    private static volatile List<InstanceRegistry.Instance> othersSnapshot = Collections.emptyList();
    /**
     * Starts at 0, so the first othersAlive() call always sees an age of at least
     * OTHERS_CACHE_TTL_MS and reads the registry.
     */
    private static volatile long othersSnapshotAt;

    /**
     * Static utility holder; the private constructor blocks instantiation.
     */
    private RemoteRouter() { }

    /** Инстанс соседней EDT и видимые в нём проекты. Immutable. */
    public static final class RemoteInstance {
        /**
         * Loopback port the neighbour answers on; forward() and the /health queries are sent to
         * it.
         */
        public final int port;
        public final String workspace;
        public final List<String> projects;
        /** {@code projectName → tag} из поля {@code projectTypes} ответа {@code /health}. */
        public final Map<String, String> projectTypes;
        /**
         * Внешние объекты соседа из {@code /health?externals=…} (поле {@code externalObjects}).
         * {@code null}, если не запрашивались или сосед их не отдал.
         */
        public final JsonObject externalObjects;
        /**
         * Счётчики внешних объектов соседа: поле {@code externalObjectsTotals} или, если его нет,
         * размеры массивов из {@code externalObjects} ({@link #externalTotals}). {@code null},
         * когда данных нет.
         */
        public final JsonObject externalObjectTotals;

        /**
         * Built only by listRemoteInstances. There, projects is a sorted copy of the cached set,
         * and projectTypes is the same map object held in the PROJECTS_CACHE entry.
         */
        RemoteInstance(int port, String workspace, List<String> projects,
                       Map<String, String> projectTypes, JsonObject externalObjects,
                       JsonObject externalObjectTotals) {
            this.port = port;
            this.workspace = workspace;
            this.projects = projects;
            this.projectTypes = projectTypes;
            this.externalObjects = externalObjects;
            this.externalObjectTotals = externalObjectTotals;
        }
    }

    /**
     * Что взять из соседей поверх {@code projects/projectTypes}:
     * <ul>
     *   <li>{@link #NONE} — ничего;</li>
     *   <li>{@link #COUNTS} — счётчики ({@code /health?externals=count});</li>
     *   <li>{@link #FULL} — полный ответ ({@code /health?externals=1}).</li>
     * </ul>
     */
    public enum ExternalsMode { NONE, COUNTS, FULL }

    /**
     * Находка объекта в чужом инстансе: точное совпадение или похожее имя.
     */
    public static final class ObjectLocation {
        /** Порт чужой EDT. */
        public final int port;
        /** Workspace чужой EDT. */
        public final String workspace;
        /** Имя проекта чужой EDT, в котором найден объект. */
        public final String project;
        /** {@code true}, если совпадение точное; {@code false} — похожее имя. */
        public final boolean exact;
        /** Имя объекта: для точной находки по имени — искомое, иначе — найденное у соседа. */
        public final String fqn;

        /**
         * For exact name hits, fqn is the searched name. For similar hits and mask hits, it is the
         * name reported by the neighbour.
         */
        ObjectLocation(int port, String workspace, String project, boolean exact, String fqn) {
            this.port = port;
            this.workspace = workspace;
            this.project = project;
            this.exact = exact;
            this.fqn = fqn;
        }

        /** Имя папки workspace соседа (с нормализацией слэшей). */
        public String workspaceName() {
            // A null workspace becomes "", so the method returns "" rather than throwing.
            String path = workspace == null ? "" : workspace.replace('\\', '/');
            // Strips every trailing slash, so "C:\ws\proj\" becomes "C:/ws/proj" and yields
            // "proj". Unlike workspaceDisplayName, it does not trim spaces.
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            // With no slash left, the whole normalised string is returned.
            int i = path.lastIndexOf('/');
            return i >= 0 ? path.substring(i + 1) : path;
        }
    }

    /** Кэш-обёртка ответа /health — метка времени + загруженное. */
    private static final class CachedProjects {
        /**
         * Project names as a HashSet, with no order; listRemoteInstances sorts them into a list.
         */
        final Set<String> projects;
        /** {@code projectName → tag} из поля {@code projectTypes}. */
        final Map<String, String> projectTypes;
        final String workspace;
        /**
         * System.currentTimeMillis() at fetch time, including failed fetches. fetchProjects
         * compares it with PROJECTS_CACHE_TTL_MS.
         */
        final long fetchedAt;

        CachedProjects(Set<String> projects, Map<String, String> projectTypes,
                       String workspace, long fetchedAt) {
            this.projects = projects;
            this.projectTypes = projectTypes;
            this.workspace = workspace;
            this.fetchedAt = fetchedAt;
        }
    }

    // ────────────────────────────── public API ────────────────────────────

    /**
     * Список всех живых инстансов EDT из реестра, кроме текущего ({@code ownPort}),
     * с опрошенным через {@code /health} множеством проектов. Без опроса externals.
     */
    public static List<RemoteInstance> listRemoteInstances(int ownPort) {
        // Shortcut with ExternalsMode.NONE: it uses only the cached /health data and makes no
        // externals request.
        return listRemoteInstances(ownPort, ExternalsMode.NONE);
    }

    /**
     * Список соседей с заданным объёмом данных о внешних объектах.
     *
     * @param externals {@link ExternalsMode#NONE} — не ходить за внешними данными;
     *                  {@link ExternalsMode#COUNTS} — {@code /health?externals=count};
     *                  {@link ExternalsMode#FULL} — {@code /health?externals=1}.
     *                  Нет ответа/поля → просто без данных.
     */
    public static List<RemoteInstance> listRemoteInstances(int ownPort, ExternalsMode externals) {
        // Output order follows the registry snapshot order.
        List<RemoteInstance> out = new ArrayList<>();
        for (InstanceRegistry.Instance inst : othersAlive()) {
            // Skips this instance's own port in case the registry snapshot still lists it.
            if (inst.port == ownPort) continue;
            // fetchProjects never returns null. An unreachable neighbour therefore still yields an
            // entry, with no projects and with the registry's workspace.
            CachedProjects cp = fetchProjects(inst.port);
            if (cp == null) continue;
            // Copies the cached set so the sort does not touch the cache, giving a stable
            // alphabetical project list.
            List<String> projects = new ArrayList<>(cp.projects);
            Collections.sort(projects);
            // A /health workspace that is missing, or "" after a failed fetch, falls back to the
            // workspace recorded in the registry.
            String ws = (cp.workspace != null && !cp.workspace.isEmpty()) ? cp.workspace : inst.workspace;
            JsonObject ext = null;
            JsonObject totals = null;
            // A null mode is treated like NONE.
            if (externals != null && externals != ExternalsMode.NONE) {
                // This extra request is never cached. With COUNTS or FULL, every neighbour costs
                // one more /health call on each listing.
                JsonObject healthJson = fetchExternals(inst.port, externals == ExternalsMode.COUNTS);
                if (healthJson != null) {
                    // externalObjects is kept only when it is a JSON object; any other shape
                    // leaves ext null.
                    if (healthJson.has("externalObjects") && healthJson.get("externalObjects").isJsonObject()) {
                        ext = healthJson.getAsJsonObject("externalObjects");
                    }
                    // The totals may still be found even when externalObjects is absent, provided
                    // the reply has externalObjectsTotals.
                    totals = externalTotals(healthJson, ext);
                }
            }
            // ext and totals stay null when the mode is NONE or when the externals request failed.
            out.add(new RemoteInstance(inst.port, ws, projects, cp.projectTypes, ext, totals));
        }
        return out;
    }

    /**
     * Счётчики внешних объектов. Берёт поле {@code externalObjectsTotals}, а если его нет —
     * выводит из {@code externalObjects} (размеры массивов). {@code null}, когда данных нет.
     */
    private static JsonObject externalTotals(JsonObject healthJson, JsonObject externalObjects) {
        // A ready-made externalObjectsTotals object from the neighbour always takes precedence
        // over counting arrays locally.
        if (healthJson.has("externalObjectsTotals") && healthJson.get("externalObjectsTotals").isJsonObject()) {
            return healthJson.getAsJsonObject("externalObjectsTotals");
        }
        // With neither totals nor an externalObjects object present, there is nothing to count.
        if (externalObjects == null) return null;
        JsonObject totals = new JsonObject();
        // Example: {"a":[1,2],"b":[3],"c":{}} gives {"a":2,"b":1}. The non-array entry c is
        // skipped.
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : externalObjects.entrySet()) {
            if (e.getValue().isJsonArray()) {
                totals.addProperty(e.getKey(), e.getValue().getAsJsonArray().size());
            }
        }
        // When no entry was an array, the result is null instead of an empty object, so callers
        // test a single condition.
        return totals.size() > 0 ? totals : null;
    }

    /** GET {@code /health?externals=count|1} — ответ соседа или {@code null}. */
    private static JsonObject fetchExternals(int port, boolean countOnly) {
        try {
            // countOnly selects externals=count; otherwise externals=1, the full listing.
            HttpURLConnection conn = open("http://127.0.0.1:" + port + "/health?externals=" + (countOnly ? "count" : "1"));
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(HEALTH_TIMEOUT_MS);
            conn.setReadTimeout(HEALTH_TIMEOUT_MS);
            // disconnect runs in finally on success and on parse errors alike.
            try {
                String body = readAll(conn);
                return JsonParser.parseString(body).getAsJsonObject();
            } finally {
                conn.disconnect();
            }
        } catch (IOException | RuntimeException ex) {
            // IO failures, timeouts, invalid JSON and non-object replies all collapse to null,
            // which listRemoteInstances reads as no data.
            return null;
        }
    }

    /**
     * POST сырого JSON-RPC body на порт соседа с заголовком {@link #ROUTED_HEADER}.
     * Возвращает распарсенный ответ JSON-RPC. Любая ошибка транспорта —
     * {@link IOException}.
     *
     * @param longCall {@code true} — таймаут чтения увеличивается до
     *                 {@code CallBudget.longCallSeconds()} плюс запас.
     */
    public static JsonObject forward(int port, byte[] body, boolean longCall) throws IOException {
        // The neighbour's /mcp endpoint receives the body byte-for-byte, with no rewriting of the
        // JSON-RPC id or params.
        HttpURLConnection conn = open("http://127.0.0.1:" + port + "/mcp");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Connecting reuses the short /health timeout, so a dead port fails within about 1.5 s,
        // whatever the read timeout is.
        conn.setConnectTimeout(HEALTH_TIMEOUT_MS);
        // A long call waits the larger of 90 s and the long-call budget plus 35 s. For example, a
        // budget of 120 s gives 155 000 ms. A normal call waits 90 000 ms.
        conn.setReadTimeout(longCall
                ? Math.max(FORWARD_READ_TIMEOUT_MS,
                        CallBudget.longCallSeconds() * 1000 + LONG_FORWARD_MARGIN_MS)
                : FORWARD_READ_TIMEOUT_MS);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        // Marks the request as routed with the value "1" under ROUTED_HEADER.
        conn.setRequestProperty(ROUTED_HEADER, "1");
        try {
            // Closing the output stream before readAll completes the request body. Only then is
            // the response code read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            // Error statuses (400 and up) are read from the error stream, so a JSON error body
            // from the neighbour is still returned as a result.
            String resp = readAll(conn);
            return JsonParser.parseString(resp).getAsJsonObject();
        } catch (RuntimeException ex) {
            // Non-JSON or non-object replies raise Gson runtime exceptions. These are rewrapped so
            // callers handle a single checked IOException type.
            throw new IOException("Соседний инстанс EDT на порту " + port
                    + " вернул некорректный ответ: " + ex.getMessage(), ex);
        } finally {
            // Runs on every exit path, including when an IOException from connecting or reading
            // propagates unwrapped.
            conn.disconnect();
        }
    }

    /**
     * Дополнить root-объект JSON-ответа подсказкой о других EDT. Добавляет поля:
     * <ul>
     *   <li>{@code otherEdtInstances: [{workspace, port, projects[]}, ...]}</li>
     *   <li>{@code otherEdtHint: "..."} — короткое человекочитаемое сообщение.</li>
     * </ul>
     */
    public static void appendOthersHint(JsonObject root, String requestedWorkspace) {
        try {
            // If selfPort() returns -1, the port filter excludes nothing unless some registry
            // entry has that port.
            int port = selfPort();
            List<RemoteInstance> others = listRemoteInstances(port);
            // With no neighbours, root is left untouched and no hint fields appear.
            if (others.isEmpty()) return;

            // The array is built in full before root is modified. An exception inside this loop
            // therefore leaves root without either field.
            JsonArray arr = new JsonArray();
            for (RemoteInstance inst : others) {
                JsonObject o = new JsonObject();
                o.addProperty("workspace", inst.workspace);
                o.addProperty("port", inst.port);
                JsonArray p = new JsonArray();
                for (String name : inst.projects) p.add(name);
                o.add("projects", p);
                arr.add(o);
            }
            // requestedWorkspace is concatenated as-is into the text; a null yields the word
            // "null" in the hint.
            root.add("otherEdtInstances", arr);
            root.addProperty("otherEdtHint",
                    "Этот ответ — про текущую EDT, а на машине запущены и другие (otherEdtInstances): "
                            + requestedWorkspace + " может идти в одной из них. Повторите вызов, добавив "
                            + "projectName с именем проекта той EDT (или edtWorkspace с папкой её workspace) — "
                            + "вызов автоматически уйдёт в нужную EDT.");
        } catch (Throwable t) {
            // подсказка — best-effort, не ломаем ответ
        }
    }

    /** Порт этого RSV; {@code -1}, если сервер недоступен. */
    public static int selfPort() {
        try {
            // The catch of Throwable also covers classloading or plugin-state errors, which are
            // reported as -1.
            com.mivatix.edt.rsv.Activator a = com.mivatix.edt.rsv.Activator.getDefault();
            // Both a missing activator and a missing server give -1.
            if (a == null || a.getMcpServer() == null) return -1;
            return a.getMcpServer().getPort();
        } catch (Throwable t) {
            return -1;
        }
    }

    // ────────────────────────────── helpers ───────────────────────────────

    /** Снимок реестра инстансов из кэша: не чаще {@link #OTHERS_CACHE_TTL_MS}, иначе перечитка. */
    private static java.util.List<InstanceRegistry.Instance> othersAlive() {
        // The stale check and the refresh are not atomic. Concurrent callers may each reread the
        // registry, and the last write wins.
        long now = System.currentTimeMillis();
        // Refreshes when the snapshot is at least 3 s old; the null test also handles a reset
        // snapshot.
        if ((now - othersSnapshotAt) >= OTHERS_CACHE_TTL_MS || othersSnapshot == null) {
            othersSnapshot = InstanceRegistry.readOthersAlive();
            othersSnapshotAt = now;
        }
        return othersSnapshot;
    }

    /** {@code true}, если по {@code GET /health} порта {@code port} живёт RSV. */
    public static boolean isRsvInstance(int port) {
        try {
            // Makes a fresh request each time and does not consult PROJECTS_CACHE.
            HttpURLConnection conn = open("http://127.0.0.1:" + port + "/health");
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(HEALTH_TIMEOUT_MS);
            conn.setReadTimeout(HEALTH_TIMEOUT_MS);
            try {
                String body = readAll(conn);
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // The port counts as RSV only when status is the string "ok". A missing status,
                // another value, or a non-primitive status (which throws and is caught) all give
                // false.
                return json.has("status") && "ok".equals(json.get("status").getAsString());
            } finally {
                conn.disconnect();
            }
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * Workspace инстанса по {@code GET /health}. {@code null}, если порт не отвечает
     * или поля нет.
     */
    public static String healthWorkspace(int port) {
        try {
            HttpURLConnection conn = open("http://127.0.0.1:" + port + "/health");
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(HEALTH_TIMEOUT_MS);
            conn.setReadTimeout(HEALTH_TIMEOUT_MS);
            try {
                String body = readAll(conn);
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // A non-primitive workspace field falls through to null, just like a missing one.
                if (json.has("workspace") && json.get("workspace").isJsonPrimitive()) {
                    return json.get("workspace").getAsString();
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException | RuntimeException ex) {
            // best-effort
        }
        // Reached on any failure or when the field is absent.
        return null;
    }

    /**
     * Последний компонент нормализованного пути workspace (lowercase). Используется
     * в {@link #workspaceMatches}.
     */
    public static String workspaceLeaf(String workspacePath) {
        // Lowercased through canonicalWorkspace, so "D:\Work\MyWS\" gives "myws".
        String n = canonicalWorkspace(workspacePath);
        int i = n.lastIndexOf('/');
        return i >= 0 ? n.substring(i + 1) : n;
    }

    /**
     * Последний компонент пути workspace с исходным регистром — для отображения.
     */
    public static String workspaceDisplayName(String workspacePath) {
        if (workspacePath == null) return "";
        // Trims and normalises slashes like canonicalWorkspace but keeps the case, so
        // "D:\Work\MyWS\" gives "MyWS".
        String n = workspacePath.trim().replace('\\', '/');
        while (n.endsWith("/")) n = n.substring(0, n.length() - 1);
        int i = n.lastIndexOf('/');
        return i >= 0 ? n.substring(i + 1) : n;
    }

    /** Нормализованный workspace для сравнения: слэши, без хвоста, lowercase. */
    public static String canonicalWorkspace(String workspacePath) {
        if (workspacePath == null) return "";
        // Backslashes become slashes, and the trailing-slash loop then makes "C:\a\" and "c:/a"
        // compare equal.
        String n = workspacePath.trim().replace('\\', '/');
        while (n.endsWith("/")) n = n.substring(0, n.length() - 1);
        // Locale.ROOT keeps lowercasing independent of the JVM default locale.
        return n.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Сравнение адреса workspace. Полный путь сравнивается целиком после нормализации;
     * имя без слэша — ещё и с последним компонентом пути из реестра.
     */
    public static boolean workspaceMatches(String requested, String registryWorkspace) {
        // A null or blank request normalises to "" and never matches, even against an empty
        // registry workspace.
        String want = canonicalWorkspace(requested);
        if (want.isEmpty()) return false;
        // A full-path match is tried first. For example, "D:/Work/MyWS/" matches "d:\work\myws".
        if (canonicalWorkspace(registryWorkspace).equals(want)) return true;
        // A bare folder name such as "MyWS" also matches the registry path "D:/work/myws" by its
        // last part. A request with a slash, such as "work/myws", must match the whole path.
        return !want.contains("/") && workspaceLeaf(registryWorkspace).equals(want);
    }

    /**
     * Инстансы EDT по {@code edtWorkspace} — путь или имя папки; сравнение через
     * {@link #workspaceMatches}.
     */
    public static List<RemoteInstance> findInstancesByWorkspace(String edtWorkspace, int ownPort) {
        List<RemoteInstance> out = new ArrayList<>();
        // Each call may issue one /health per neighbour whose cache entry is older than 5 s.
        for (RemoteInstance inst : listRemoteInstances(ownPort)) {
            if (workspaceMatches(edtWorkspace, inst.workspace)) {
                out.add(inst);
            }
        }
        return out;
    }

    /** Инстансы EDT, в которых открыт проект {@code projectName}. */
    public static List<RemoteInstance> findInstancesForProject(String projectName, int ownPort) {
        List<RemoteInstance> out = new ArrayList<>();
        for (RemoteInstance inst : listRemoteInstances(ownPort)) {
            // The project name must match exactly, including case.
            if (inst.projects.contains(projectName)) {
                out.add(inst);
            }
        }
        return out;
    }

    /** Число живых инстансов из реестра, кроме {@code ownPort}. */
    public static int otherInstanceCount(int ownPort) {
        int count = 0;
        // Uses only the registry snapshot and makes no HTTP calls, so the count includes
        // neighbours that do not answer /health.
        for (InstanceRegistry.Instance inst : othersAlive()) {
            if (inst.port != ownPort) count++;
        }
        return count;
    }

    /**
     * Поиск объекта по имени у соседей ({@code /health?findObject}): {@code objectFoundIn} —
     * точные находки, {@code objectSimilarIn} — похожие имена.
     */
    public static List<ObjectLocation> findObjectInOthers(String objectName, int ownPort) {
        List<ObjectLocation> out = new ArrayList<>();
        // A null or empty name returns an empty list without contacting any neighbour.
        if (objectName == null || objectName.isEmpty()) return out;
        for (InstanceRegistry.Instance inst : othersAlive()) {
            if (inst.port == ownPort) continue;
            try {
                // URLEncoder uses form encoding, so a space is sent as "+".
                String enc = URLEncoder.encode(objectName, StandardCharsets.UTF_8.name());
                HttpURLConnection conn = open("http://127.0.0.1:" + inst.port + "/health?findObject=" + enc);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(HEALTH_TIMEOUT_MS);
                conn.setReadTimeout(HEALTH_TIMEOUT_MS);
                try {
                    String body = readAll(conn);
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // A workspace field that is not a string throws. That neighbour's results are
                    // then skipped from that point on.
                    String ws = json.has("workspace") ? json.get("workspace").getAsString() : inst.workspace;
                    // Each objectFoundIn element is a project name string, so the searched name
                    // itself is stored as fqn.
                    if (json.has("objectFoundIn") && json.get("objectFoundIn").isJsonArray()) {
                        for (JsonElement el : json.getAsJsonArray("objectFoundIn")) {
                            // Entries already added stay in out even if a later element of the
                            // same reply fails to parse.
                            out.add(new ObjectLocation(inst.port, ws, el.getAsString(), true, objectName));
                        }
                    }
                    // Each objectSimilarIn element must be an object with project and name fields.
                    // A missing field throws and ends processing for that neighbour.
                    if (json.has("objectSimilarIn") && json.get("objectSimilarIn").isJsonArray()) {
                        for (JsonElement el : json.getAsJsonArray("objectSimilarIn")) {
                            JsonObject o = el.getAsJsonObject();
                            // exact is false here, and fqn takes the similar name reported by the
                            // neighbour.
                            out.add(new ObjectLocation(inst.port, ws, o.get("project").getAsString(), false,
                                    o.get("name").getAsString()));
                        }
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (IOException | RuntimeException ex) {
                // этот сосед недоступен — пропускаем best-effort
            }
        }
        return out;
    }

    /**
     * Поиск объектов по маске у соседей ({@code /health?findByMask}): каждая запись
     * {@code maskFoundIn} — точная находка с проектом и именем объекта.
     *
     * @param objectType фильтр по типу объекта; {@code null} или пусто — все типы
     */
    public static List<ObjectLocation> findByMaskInOthers(String mask, String objectType, int ownPort) {
        List<ObjectLocation> out = new ArrayList<>();
        if (mask == null || mask.isEmpty()) return out;
        for (InstanceRegistry.Instance inst : othersAlive()) {
            if (inst.port == ownPort) continue;
            try {
                // Neighbours are queried one after another without caching. Each dead port can
                // cost up to the connect timeout plus the read timeout.
                String enc = URLEncoder.encode(mask, StandardCharsets.UTF_8.name());
                String url = "http://127.0.0.1:" + inst.port + "/health?findByMask=" + enc;
                // objectType is added only when it is non-empty; otherwise the neighbour gets no
                // type filter.
                if (objectType != null && !objectType.isEmpty()) {
                    url += "&objectType=" + URLEncoder.encode(objectType, StandardCharsets.UTF_8.name());
                }
                HttpURLConnection conn = open(url);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(HEALTH_TIMEOUT_MS);
                conn.setReadTimeout(HEALTH_TIMEOUT_MS);
                try {
                    String body = readAll(conn);
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // The workspace from the reply takes precedence over the registry value, as in
                    // findObjectInOthers.
                    String ws = json.has("workspace") ? json.get("workspace").getAsString() : inst.workspace;
                    // Every maskFoundIn entry is recorded as exact, with the name as reported by
                    // the neighbour.
                    if (json.has("maskFoundIn") && json.get("maskFoundIn").isJsonArray()) {
                        for (JsonElement el : json.getAsJsonArray("maskFoundIn")) {
                            JsonObject o = el.getAsJsonObject();
                            out.add(new ObjectLocation(inst.port, ws, o.get("project").getAsString(), true,
                                    o.get("name").getAsString()));
                        }
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (IOException | RuntimeException ex) {
                // этот сосед недоступен — пропускаем best-effort
            }
        }
        return out;
    }

    /** Список проектов соседа по {@code GET /health}, с per-port кэшем на {@link #PROJECTS_CACHE_TTL_MS}. */
    private static CachedProjects fetchProjects(int port) {
        // One timestamp serves both the freshness check and the fetchedAt of the new entry.
        long now = System.currentTimeMillis();
        CachedProjects cached = PROJECTS_CACHE.get(port);
        // A cached entry younger than 5 s is returned, including a cached failure, so a dead port
        // is not retried within that window.
        if (cached != null && (now - cached.fetchedAt) < PROJECTS_CACHE_TTL_MS) {
            return cached;
        }
        // The get and later put are not atomic. Two threads may both fetch the same port, and the
        // later put replaces the earlier entry.
        CachedProjects fresh = null;
        try {
            HttpURLConnection conn = open("http://127.0.0.1:" + port + "/health");
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(HEALTH_TIMEOUT_MS);
            conn.setReadTimeout(HEALTH_TIMEOUT_MS);
            try {
                String body = readAll(conn);
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // Non-string elements in projects make getAsString throw, and the whole reply is
                // then treated as a failure.
                Set<String> projects = new HashSet<>();
                if (json.has("projects") && json.get("projects").isJsonArray()) {
                    for (com.google.gson.JsonElement el : json.getAsJsonArray("projects")) {
                        projects.add(el.getAsString());
                    }
                }
                // Карта «projectName → tag». Best-effort: если поля нет — пустая карта.
                Map<String, String> projectTypes = new HashMap<>();
                // Only primitive values are kept; nested objects or arrays in projectTypes are
                // skipped without error.
                if (json.has("projectTypes") && json.get("projectTypes").isJsonObject()) {
                    for (java.util.Map.Entry<String, com.google.gson.JsonElement> e
                            : json.getAsJsonObject("projectTypes").entrySet()) {
                        if (e.getValue().isJsonPrimitive()) {
                            projectTypes.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
                // "" when the field is missing. listRemoteInstances treats that as absent and
                // falls back to the registry workspace.
                String workspace = json.has("workspace") ? json.get("workspace").getAsString() : "";
                fresh = new CachedProjects(projects, projectTypes, workspace, now);
            } finally {
                conn.disconnect();
            }
        } catch (IOException | RuntimeException ex) {
            // недоступен — кэшируем пустой результат
            fresh = new CachedProjects(Collections.<String>emptySet(),
                    Collections.<String, String>emptyMap(), "", now);
        }
        // Fallback that keeps a null entry out of the cache.
        if (fresh == null) {
            fresh = new CachedProjects(Collections.<String>emptySet(),
                    Collections.<String, String>emptyMap(), "", now);
        }
        // The entry is stored for successes and failures alike.
        PROJECTS_CACHE.put(port, fresh);
        return fresh;
    }

    /**
     * Proxy.NO_PROXY makes loopback requests bypass any configured system or JVM proxy.
     */
    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection(java.net.Proxy.NO_PROXY);
    }

    private static String readAll(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request and throws IOException when the connection or read
        // fails.
        int code = conn.getResponseCode();
        // An HTTP status of 400 or more switches to the error stream, so callers still get the
        // neighbour's body.
        java.io.InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // getErrorStream may return null when the error response has no body; that case becomes an
        // IOException carrying the status.
        if (in == null) {
            throw new IOException("HTTP " + code + " без тела");
        }
        // Try-with-resources closes the stream even if reading fails.
        try (java.io.InputStream stream = in) {
            byte[] bytes = stream.readAllBytes();
            // The body is always decoded as UTF-8, whatever charset the response header names.
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
