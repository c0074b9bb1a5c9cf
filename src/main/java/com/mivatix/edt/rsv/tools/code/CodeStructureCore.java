/*
 * code_structure: a module's outline (procedures and functions with their lines, export flag and
 * parameters, filtered by nameFilter), one method's text (operation=readMethod), or a range of
 * lines (lineFrom..lineTo); every answer gives the module's totalLines.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.metadata.NameSimilarity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

public class CodeStructureCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "code_structure";
    }

    @Override
    public String getDescription() {
        return "Структура модуля BSL: operation=outline (по умолчанию) — процедуры и функции с"
            + " строками, признаком Экспорт и параметрами (nameFilter — подстрока имени);"
            + " operation=readMethod — текст метода methodName; lineFrom/lineTo — диапазон строк."
            + " В ответе всегда totalLines.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.MODULE_PROPERTIES + ","
            + "\"operation\":{\"type\":\"string\",\"enum\":[\"outline\",\"readMethod\"]},"
            + "\"methodName\":{\"type\":\"string\"},\"nameFilter\":{\"type\":\"string\"},"
            + "\"lineFrom\":{\"type\":\"integer\"},\"lineTo\":{\"type\":\"integer\"}}}").getAsJsonObject();
    }

    /** The module file a call addresses (an IFile), or the error to return (a JsonObject). */
    static Object moduleFile(JsonObject params) {
        // Shared with ai_context; the Object return carries either the file or an error reply, and
        // callers tell them apart with instanceof.
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        AbstractMcpToolCore.canonicalObjectName(params);
        String modulePath = resolveModulePath(params);
        if (modulePath == null) return error("Модуль не указан: нужен modulePath или objectName (Тип.Имя).");
        // Module paths are relative to the project's src folder.
        IFile file = project.getFile(new Path("src/" + modulePath));
        if (!file.exists()) return error("Модуль " + modulePath + " не найден в проекте " + project.getName() + ".");
        return file;
    }

    /**
     * Builds the same shape as the other error replies: success false plus the error text.
     */
    private static JsonObject error(String text) {
        JsonObject e = new JsonObject();
        e.addProperty("success", false);
        e.addProperty("error", text);
        return e;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        Object module = moduleFile(params);
        if (module instanceof JsonObject) return (JsonObject) module;
        String text = readFileContent((IFile) module);
        String[] lines = BslModule.lines(text);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("modulePath", AbstractMcpToolCore.modulePath((IFile) module));
        // totalLines is the split count, so a text ending in a newline counts its empty last line.
        out.addProperty("totalLines", lines.length);
        // A missing operation, or any value other than readMethod, falls through to the line range
        // or the outline.
        String operation = AbstractMcpToolCore.arg(params, "operation");
        if ("readMethod".equals(operation)) {
            String name = AbstractMcpToolCore.arg(params, "methodName");
            BslModule.Method m = name == null ? null : BslModule.find(text, name);
            if (m == null) {
                List<String> names = new ArrayList<>();
                for (BslModule.Method each : BslModule.methods(text)) names.add(each.name);
                JsonObject e = error("Метод " + name + " не найден в модуле.");
                // Up to five of the closest method names are suggested, and didYouMean is added
                // only when there is at least one.
                String near = NameSimilarity.capList(NameSimilarity.closest(names, name, 5), 5, null);
                if (!near.isEmpty()) e.addProperty("didYouMean", near);
                e.addProperty("totalLines", lines.length);
                return e;
            }
            out.add("method", describe(m));
            // The text runs from startLine, so the directives and comments above the declaration
            // are included, through endLine.
            out.addProperty("text", String.join("\n", Arrays.copyOfRange(lines, m.startLine - 1, m.endLine)));
            return out;
        }
        // A line range is used only when the operation is not readMethod, and it takes precedence
        // over the outline.
        if (params.has("lineFrom") || params.has("lineTo")) {
            // Bounds are clamped to 1..totalLines: in a 50-line module, 45..80 gives 45..50, while
            // lineFrom=60 gives 60..50 and the empty-range error.
            int from = Math.max(1, params.has("lineFrom") ? params.get("lineFrom").getAsInt() : 1);
            int to = Math.min(lines.length, params.has("lineTo") ? params.get("lineTo").getAsInt() : lines.length);
            if (from > to) return error("Диапазон строк " + from + ".." + to + " пуст (в модуле " + lines.length + " строк).");
            out.addProperty("lineFrom", from);
            out.addProperty("lineTo", to);
            out.addProperty("text", String.join("\n", Arrays.copyOfRange(lines, from - 1, to)));
            return out;
        }
        String filter = AbstractMcpToolCore.arg(params, "nameFilter");
        JsonArray methods = new JsonArray();
        for (BslModule.Method m : BslModule.methods(text)) {
            // The filter is a case-insensitive substring test using default-locale lower case;
            // with no filter, every method is listed.
            if (filter == null || m.name.toLowerCase().contains(filter.toLowerCase())) methods.add(describe(m));
        }
        out.add("methods", methods);
        return out;
    }

    /**
     * Reports the start and end lines but not declarationLine; startLine includes the directives
     * and comments above the method.
     */
    static JsonObject describe(BslModule.Method m) {
        JsonObject item = new JsonObject();
        item.addProperty("name", m.name);
        item.addProperty("kind", m.function ? "Функция" : "Процедура");
        item.addProperty("export", m.export);
        JsonArray parameters = new JsonArray();
        m.parameters.forEach(parameters::add);
        item.add("parameters", parameters);
        item.addProperty("startLine", m.startLine);
        item.addProperty("endLine", m.endLine);
        return item;
    }
}
