/*
 * get_validation_errors: the problem markers the project's checks set, read through the
 * workspace and narrowed by scope (project, object, module), each with its severity, message,
 * check id and description, place and quick fix. applyFixes=true applies the quick fixes the
 * markers carry (the text to append to a module) and checks the project again.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;

public class GetValidationErrorsCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "get_validation_errors";
    }

    @Override
    public String getDescription() {
        return "Ошибки, предупреждения и подсказки проверок проекта (маркеры): серьёзность, текст, код и"
            + " описание проверки, место, быстрое исправление. scope = project (по умолчанию), object"
            + " (objectName) или module (modulePath). applyFixes=true применяет быстрые исправления.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + AbstractMcpToolCore.PROJECT_PROPERTY + ","
            + "\"scope\":{\"type\":\"string\",\"enum\":[\"project\",\"object\",\"module\"]},"
            + AbstractMcpToolCore.OBJECT_PROPERTY + ",\"modulePath\":{\"type\":\"string\"},"
            + "\"applyFixes\":{\"type\":\"boolean\"}}}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        String scope = AbstractMcpToolCore.arg(params, "scope");
        String modulePath = AbstractMcpToolCore.arg(params, "modulePath");
        // An explicit scope wins. Otherwise objectName implies object, then modulePath implies
        // module, and with neither the whole project is taken.
        if (scope == null) scope = params.has("objectName") ? "object" : modulePath != null ? "module" : "project";
        String prefix;
        if ("object".equals(scope)) {
            AbstractMcpToolCore.Target target = AbstractMcpToolCore.target(params);
            if (target.error != null) return target.error;
            // The trailing slash keeps the prefix to this object's own folder, so an object Items
            // does not also take in a folder named ItemsOld.
            prefix = MetadataTypeRegistry.getFolderName(target.type) + "/" + target.name + "/";
        } else if ("module".equals(scope)) {
            if (modulePath == null) return makeError("Для scope=module не указан modulePath.");
            // The module path is used as a plain prefix of the src-relative path, so it may name
            // one file or a folder that holds several.
            prefix = modulePath;
        } else if ("project".equals(scope)) {
            // An empty prefix matches every marker on a file under src.
            prefix = "";
        } else {
            return makeError("Неизвестный scope: " + scope + ". Допустимо: project, object, module.");
        }

        JsonArray applied = new JsonArray();
        // Fixes run only when applyFixes is present and true.
        if (params.has("applyFixes") && params.get("applyFixes").getAsBoolean()) {
            // The marker list is taken once, before any file is changed.
            for (IMarker m : markers(project, prefix)) {
                String fix = m.getAttribute("fixText", null);
                // Markers without fix text, or set on something other than a file, are skipped.
                if (fix == null || !(m.getResource() instanceof IFile)) continue;
                IFile file = (IFile) m.getResource();
                String text = readFileContent(file);
                // The fix is appended after the file's current text, with a newline in between
                // when the text does not end with one, so "A" and fix "B" give "A\nB". Each marker
                // rereads the file, so two fixes on one file are both kept.
                String fixed = text + (text.endsWith("\n") ? "" : "\n") + fix;
                // force writes even when the workspace is out of sync with disk, and keepHistory
                // keeps the old text in local history.
                file.setContents(new ByteArrayInputStream(fixed.getBytes(StandardCharsets.UTF_8)), true, true, null);
                applied.add(AbstractMcpToolCore.modulePath(file) + ": " + m.getAttribute("quickFix", ""));
            }
            // A full build runs only when some fix was written, so the markers read below reflect
            // checks on the changed files.
            if (applied.size() > 0) project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        }

        JsonArray problems = new JsonArray();
        int errors = 0;
        int warnings = 0;
        // Markers are read again here, after any fixes and build.
        for (IMarker m : markers(project, prefix)) {
            // A marker without a severity counts as info, and only errors and warnings are
            // counted.
            int severity = m.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
            if (severity == IMarker.SEVERITY_ERROR) errors++;
            if (severity == IMarker.SEVERITY_WARNING) warnings++;
            JsonObject p = new JsonObject();
            p.addProperty("severity", severity == IMarker.SEVERITY_ERROR ? "error"
                : severity == IMarker.SEVERITY_WARNING ? "warning" : "info");
            p.addProperty("message", m.getAttribute(IMarker.MESSAGE, ""));
            // A missing checkId or checkDescription is written by Gson as JSON null rather than
            // left out.
            p.addProperty("checkId", m.getAttribute("checkId", null));
            p.addProperty("checkDescription", m.getAttribute("checkDescription", null));
            // The leading "src" segment is removed, so src/CommonModules/Utils/Module.bsl is
            // reported as CommonModules/Utils/Module.bsl.
            p.addProperty("path", m.getResource().getProjectRelativePath().removeFirstSegments(1).toString());
            // A marker without a line number gets 0.
            p.addProperty("line", m.getAttribute(IMarker.LINE_NUMBER, 0));
            String quickFix = m.getAttribute("quickFix", null);
            if (quickFix != null) p.addProperty("quickFix", quickFix);
            problems.add(p);
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("projectName", project.getName());
        // The scope word is echoed with its prefix, such as "module" followed by the module path,
        // while project scope gives the word alone.
        out.addProperty("scope", scope + (prefix.isEmpty() ? "" : " " + prefix));
        out.addProperty("errors", errors);
        out.addProperty("warnings", warnings);
        out.add("problems", problems);
        if (applied.size() > 0) out.add("fixesApplied", applied);
        return out;
    }

    /** The problem markers of the project's src files whose src-relative path starts with prefix. */
    private static List<IMarker> markers(IProject project, String prefix) throws Exception {
        List<IMarker> out = new ArrayList<>();
        // Problem markers of every subtype at any depth below the project are collected, then only
        // those on resources under src/ whose remaining path starts with prefix are kept.
        for (IMarker m : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
            String path = m.getResource().getProjectRelativePath().toString();
            // The four characters "src/" are cut off before the prefix test.
            if (path.startsWith("src/") && path.substring(4).startsWith(prefix)) out.add(m);
        }
        return out;
    }
}
