/*
 * code_review: a review of BSL code by the separate code-review component
 * (CodeReviewComponent.BUNDLE), for a module (modulePath), all modules of an object (objectName) or
 * the project's modules (projectName), optionally narrowed to lines lineFrom..lineTo. Without the
 * component the review is refused with its install text; an outdated one adds its warning.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.CodeReviewComponent;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class CodeReviewCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "code_review";
    }

    @Override
    public String getDescription() {
        return "Код-ревью BSL по стандартам разработки 1С (длина и вложенность методов, число параметров, пустые"
            + " обработчики исключений): modulePath — модуль, objectName — модули объекта, иначе все модули"
            + " проекта; lineFrom/lineTo — диапазон строк модуля. Поле scope в ответе — что проверено.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY + ","
            + AbstractMcpToolCore.OBJECT_PROPERTY + ",\"modulePath\":{\"type\":\"string\"},"
            + "\"modulePaths\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
            + "\"lineFrom\":{\"type\":\"integer\"},\"lineTo\":{\"type\":\"integer\"}}}").getAsJsonObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    public JsonObject execute(JsonObject params) throws Exception {
        String version = CodeReviewComponent.installedVersion();
        // A null version means the component is absent, and the review is refused before any
        // argument is read.
        if (version == null) return makeError(CodeReviewComponent.notInstalledError());
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        List<IFile> modules;
        String scope;
        // The scope is chosen in order: module paths, then objectName, then the whole project; a
        // later one is ignored once an earlier one is given.
        if (params.has("modulePath") || params.has("modulePaths")) {
            modules = new java.util.ArrayList<>();
            // Paths are taken relative to src, and modulePath and modulePaths add to the same
            // list, so a path given in both is reviewed twice.
            if (params.has("modulePath")) modules.add(project.getFile(new Path("src/" + AbstractMcpToolCore.arg(params, "modulePath"))));
            if (params.has("modulePaths")) {
                for (JsonElement e : params.getAsJsonArray("modulePaths")) modules.add(project.getFile(new Path("src/" + e.getAsString())));
            }
            // One missing file fails the whole call before anything is reviewed.
            for (IFile f : modules) {
                if (!f.exists()) return makeError("Модуль " + AbstractMcpToolCore.modulePath(f) + " не найден в проекте " + project.getName() + ".");
            }
            scope = "модули " + modules.stream().map(AbstractMcpToolCore::modulePath).toList();
        } else if (params.has("objectName")) {
            AbstractMcpToolCore.Target target = AbstractMcpToolCore.target(params);
            if (target.error != null) return target.error;
            modules = AbstractMcpToolCore.moduleFiles(AbstractMcpToolCore.objectFolder(target.project, target.type, target.name));
            scope = "модули объекта " + target.fqn() + " (" + MetadataTypeRegistry.getFolderName(target.type) + ")";
        } else {
            modules = AbstractMcpToolCore.moduleFiles(project.getFolder("src"));
            scope = "все модули проекта " + project.getName();
        }
        // Absent bounds default to 1 and Integer.MAX_VALUE so every line passes; the same range
        // applies to every module, and lineTo=40 alone adds ", строки 1..40" to the scope.
        int from = params.has("lineFrom") ? params.get("lineFrom").getAsInt() : 1;
        int to = params.has("lineTo") ? params.get("lineTo").getAsInt() : Integer.MAX_VALUE;
        if (params.has("lineFrom") || params.has("lineTo")) scope += ", строки " + from + ".." + (to == Integer.MAX_VALUE ? "конец" : to);

        // The reviewer class is loaded through the component's bundle and its static
        // review(String) is invoked by reflection, so this class needs no compile-time type from
        // the component.
        Method review = Platform.getBundle(CodeReviewComponent.BUNDLE).loadClass("com.mivatix.edt.rsv.codereview.CodeReviewer")
            .getMethod("review", String.class);
        JsonArray findings = new JsonArray();
        Gson gson = new Gson();
        for (IFile module : modules) {
            // Each finding is a map whose "line" entry is a number; the whole module text is
            // reviewed every time.
            for (Map<String, Object> f : (List<Map<String, Object>>) review.invoke(null, readFileContent(module))) {
                int line = ((Number) f.get("line")).intValue();
                // The range is applied after the review, so a finding is kept only when its
                // reported line falls inside lineFrom..lineTo.
                if (line < from || line > to) continue;
                JsonObject item = gson.toJsonTree(f).getAsJsonObject();
                // The module path is added to each finding so findings from different modules can
                // be told apart in the flat list.
                item.addProperty("modulePath", AbstractMcpToolCore.modulePath(module));
                findings.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("scope", scope);
        // This counts module files reviewed, including those with no findings.
        out.addProperty("modulesReviewed", modules.size());
        out.addProperty("total", findings.size());
        out.add("findings", findings);
        // An outdated component still reviews; the reply only gains a warning.
        if (CodeReviewComponent.isOutdated(version)) out.addProperty("warning", CodeReviewComponent.outdatedNotice(version));
        return out;
    }
}
