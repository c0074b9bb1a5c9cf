/*
 * Answers every request with a JSON status document built in one pass. The fixed fields come
 * first: tool count, plugin version and build, stale-build flag, PID, ports, and the base-port
 * warning from the Activator. The workspace part then adds the location, the open projects and
 * their types, and optional search results chosen by query parameters, all produced by
 * WorkspaceObjectLookup. Any runtime or linkage failure in the workspace part is swallowed, so the
 * reply is always 200 with at least the fixed fields. CORS headers are added only for loopback
 * origins.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Activator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * HTTP-обработчик health endpoint: liveness-пинг, версия и сборка плагина, PID,
 * порты, путь рабочей области, открытые проекты с типами; по параметрам запроса —
 * поиск объектов в рабочей области.
 */
public class HealthHandler implements HttpHandler {

    /**
     * One Gson instance serves every exchange, and Gson is thread-safe for serialization.
     */
    private static final Gson GSON = new Gson();

    @Override
    public void handle(final HttpExchange ex) throws IOException {
        final String origin = loopbackOrigin(ex);
        if (origin != null) {
            // The header echoes the exact origin instead of "*". Vary: Origin keeps caches from
            // reusing one origin's response for another.
            ex.getResponseHeaders().add("Access-Control-Allow-Origin", origin); //$NON-NLS-1$
            ex.getResponseHeaders().add("Vary", "Origin"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // All headers must be set before sendResponseHeaders in sendBytes, because headers added
        // after that call are not sent.
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$

        final JsonObject out = new JsonObject();
        // "status" is always "ok" and the HTTP status is always 200. Getting any answer at all is
        // the liveness signal.
        out.addProperty("status", "ok"); //$NON-NLS-1$ //$NON-NLS-2$
        out.addProperty("tools", McpToolRegistry.getInstance().getToolCount()); //$NON-NLS-1$
        // Версия и сборка плагина, признак stale-сборки и PID процесса.
        out.addProperty("version", Activator.getPluginVersion()); //$NON-NLS-1$
        out.addProperty("buildId", Activator.getPluginBuildId()); //$NON-NLS-1$
        final String staleWarning = Activator.getStaleBuildWarning();
        if (staleWarning != null) {
            out.addProperty("staleBuild", true); //$NON-NLS-1$
            out.addProperty("staleBuildWarning", staleWarning); //$NON-NLS-1$
        }
        out.addProperty("pid", ProcessHandle.current().pid()); //$NON-NLS-1$

        // Рабочий порт этого инстанса, если сервер поднят.
        final Activator act = Activator.getDefault();
        if (act != null && act.getMcpServer() != null) {
            // "port" is left out whenever there is no Activator or no running McpServer.
            out.addProperty("port", act.getMcpServer().getPort()); //$NON-NLS-1$
        }
        // Сконфигурированный базовый порт и предупреждение о его занятии чужим процессом.
        if (act != null) {
            out.addProperty("configuredPort", act.getConfiguredPort()); //$NON-NLS-1$
            final String forbidden = act.getBasePortForeignWarning();
            if (forbidden != null) {
                out.addProperty("basePortForeignOccupant", true); //$NON-NLS-1$
                out.addProperty("basePortWarning", forbidden); //$NON-NLS-1$
            }
        }

        // Fields already added stay in place if something fails part-way. For example, a failure
        // while listing projects still returns "workspace" but no "projects".
        try {
            final IWorkspace ws = ResourcesPlugin.getWorkspace();
            out.addProperty("workspace", ws.getRoot().getLocation().toOSString()); //$NON-NLS-1$
            final JsonArray projects = new JsonArray();
            final JsonObject types = new JsonObject();
            for (final IProject p : ws.getRoot().getProjects()) {
                if (!p.isOpen()) {
                    continue;
                }
                projects.add(p.getName());
                // A project with no detectable type still appears in projects but has no entry in
                // projectTypes.
                final String type = projectTypeOf(p);
                if (type != null) {
                    types.addProperty(p.getName(), type);
                }
            }
            out.add("projects", projects); //$NON-NLS-1$
            out.add("projectTypes", types); //$NON-NLS-1$

            // `?findObject=<FQN>` — поиск проектов с объектом и похожих объектов.
            final String findObject = queryParam(ex, "findObject"); //$NON-NLS-1$
            // An empty value counts as absent, so "?findObject=" adds nothing.
            if (findObject != null && !findObject.isEmpty()) {
                appendObjectSearch(out, ws, findObject);
            }

            // `?findByMask=<маска>&objectType=<тип>` — перечисление объектов по маске имени.
            final String findByMask = queryParam(ex, "findByMask"); //$NON-NLS-1$
            if (findByMask != null && !findByMask.isEmpty()) {
                appendMaskSearch(out, ws, findByMask, queryParam(ex, "objectType")); //$NON-NLS-1$
            }

            // `?externals=<значение>` — объекты проектов типа {@code externalObjects};
            // {@code count}/{@code counts} — только количества по проектам, {@code 0} — выключено.
            final String externals = queryParam(ex, "externals"); //$NON-NLS-1$
            // Example: externals=1 or externals=list gives full per-project lists, externals=count
            // or counts gives only totals, and externals=0 or an empty value skips the section.
            if (externals != null && !externals.isEmpty() && !"0".equals(externals)) { //$NON-NLS-1$
                appendExternalObjects(out, ws, "count".equals(externals) || "counts".equals(externals)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (final RuntimeException | LinkageError e) {
            // Рабочая область недоступна — отдаём ответ без неё.
        }
        sendBytes(ex, GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first pair whose raw, undecoded name equals name exactly, and decodes only its
     * value, where "+" becomes a space. Example: for "a=b%20c&a=d", name "a" gives "b c". A
     * malformed percent escape makes decode throw, and the parameter is then reported as absent.
     */
    private static String queryParam(final HttpExchange ex, final String name) {
        try {
            final String query = ex.getRequestURI().getRawQuery();
            if (query == null || query.isEmpty()) {
                return null;
            }
            for (final String part : query.split("&")) { //$NON-NLS-1$
                final int eq = part.indexOf('=');
                // eq > 0 skips pairs with an empty name such as "=x" and bare flags without "="
                // such as "flag".
                if (eq > 0 && name.equals(part.substring(0, eq))) {
                    return URLDecoder.decode(
                            part.substring(eq + 1), StandardCharsets.UTF_8.name());
                }
            }
        } catch (final Exception e) {
            // плохой запрос — параметра нет
        }
        return null;
    }

    /** Origin запроса, если это страница с локального хоста; иначе {@code null}. */
    private static String loopbackOrigin(final HttpExchange ex) {
        final String origin = ex.getRequestHeaders().getFirst("Origin"); //$NON-NLS-1$
        if (origin == null || origin.isEmpty()) {
            return null;
        }
        try {
            final String host = URI.create(origin).getHost();
            if ("localhost".equalsIgnoreCase(host) //$NON-NLS-1$
                    || "127.0.0.1".equals(host) //$NON-NLS-1$
                    || "[::1]".equals(host)) { //$NON-NLS-1$
                return origin;
            }
        } catch (final IllegalArgumentException e) {
            // некорректный Origin — заголовок не отдаём
        }
        return null;
    }

    private static void sendBytes(final HttpExchange ex, final byte[] body) throws IOException {
        // The length is the byte count of the UTF-8 JSON, not its character count. Closing the
        // stream in the try block completes the exchange.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Проекты, содержащие объект {@code fqn}, и похожие объекты. */
    private static void appendObjectSearch(final JsonObject out, final IWorkspace ws, final String fqn) {
        // Exact matches and similar names are looked up separately. Each key is added only when it
        // has entries, so a complete miss produces neither field.
        final JsonArray found = new JsonArray();
        for (final String p : WorkspaceObjectLookup.projectsWithObject(ws, fqn)) {
            found.add(p);
        }
        final JsonArray similar = new JsonArray();
        for (final WorkspaceObjectLookup.Similar s : WorkspaceObjectLookup.similarObjects(ws, fqn)) {
            final JsonObject o = new JsonObject();
            o.addProperty("project", s.project); //$NON-NLS-1$
            o.addProperty("name", s.fqn); //$NON-NLS-1$
            similar.add(o);
        }
        if (found.size() > 0) {
            out.add("objectFoundIn", found); //$NON-NLS-1$
        }
        if (similar.size() > 0) {
            out.add("objectSimilarIn", similar); //$NON-NLS-1$
        }
    }

    private static void appendMaskSearch(final JsonObject out, final IWorkspace ws,
            final String mask, final String objectType) {
        final JsonArray found = new JsonArray();
        for (final WorkspaceObjectLookup.Match m
                : WorkspaceObjectLookup.objectsByMask(ws, mask, objectType)) {
            final JsonObject o = new JsonObject();
            o.addProperty("project", m.project); //$NON-NLS-1$
            o.addProperty("name", m.fqn); //$NON-NLS-1$
            found.add(o);
        }
        if (found.size() > 0) {
            // When nothing matches, "maskFoundIn" is left out rather than sent as an empty array.
            out.add("maskFoundIn", found); //$NON-NLS-1$
        }
    }

    private static void appendExternalObjects(
            final JsonObject out, final IWorkspace ws, final boolean countsOnly) {
        // Every open externalObjects project gets an entry in totals, even when it has zero
        // objects, but only projects with objects appear in byProject. Example: projects A with 3
        // and B with 0 give totals {A:3, B:0} and a list for A only. In counts-only mode the lists
        // stay empty, so "externalObjects" never appears.
        final JsonObject byProject = new JsonObject();
        final JsonObject totals = new JsonObject();
        for (final IProject p : ws.getRoot().getProjects()) {
            if (!p.isOpen()) {
                continue;
            }
            // Comparing from the literal means a null project type simply skips the project.
            if (!"externalObjects".equals(WorkspaceObjectLookup.projectType(p))) { //$NON-NLS-1$
                continue;
            }
            final JsonArray list = new JsonArray();
            int count = 0;
            for (final WorkspaceObjectLookup.ExternalObject e
                    : WorkspaceObjectLookup.externalObjectsOf(p)) {
                count++;
                if (!countsOnly) {
                    final JsonObject o = new JsonObject();
                    o.addProperty("name", e.name); //$NON-NLS-1$
                    o.addProperty("type", e.type); //$NON-NLS-1$
                    o.addProperty("fullName", e.fullName()); //$NON-NLS-1$
                    list.add(o);
                }
            }
            totals.addProperty(p.getName(), count);
            if (list.size() > 0) {
                byProject.add(p.getName(), list);
            }
        }
        if (totals.size() > 0) {
            out.add("externalObjectsTotals", totals); //$NON-NLS-1$
        }
        if (byProject.size() > 0) {
            out.add("externalObjects", byProject); //$NON-NLS-1$
        }
    }

    /** Тип проекта; делегируется в {@link WorkspaceObjectLookup#projectType}. */
    private static String projectTypeOf(final IProject p) {
        // appendExternalObjects calls WorkspaceObjectLookup.projectType directly, so both paths
        // classify projects the same way.
        return WorkspaceObjectLookup.projectType(p);
    }

}
