/*
 * list_modules: the modules of one object (objectName) or of every object of a type (objectType),
 * each with its kind and its src-relative modulePath, the address the other code tools take.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Builds one flat list of module entries. It either lists a single object resolved from
 * objectName, or lists every object of a type named in objectType. Both branches fill the same
 * JsonArray through add().
 */
public class ListModulesCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "list_modules";
    }

    @Override
    public String getDescription() {
        return "Модули объекта (objectName = Тип.Имя) или всех объектов вида (objectType) с видом модуля"
            + " и путём modulePath от src — адресом для code_structure, code_search и write_module_source.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + AbstractMcpToolCore.PROJECT_PROPERTY + "," + AbstractMcpToolCore.OBJECT_PROPERTY + ","
            + "\"objectType\":{\"type\":\"string\",\"description\":\"Вид объектов, например CommonModule или ОбщийМодуль\"}}}")
            .getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) {
        JsonArray modules = new JsonArray();
        IProject project;
        // objectName takes precedence: when both objectName and objectType are passed, objectType
        // is never read.
        if (AbstractMcpToolCore.arg(params, "objectName") != null) {
            AbstractMcpToolCore.Target target = AbstractMcpToolCore.target(params);
            // target() yields either a ready error response, which is returned unchanged, or the
            // project, type and name of the object.
            if (target.error != null) return target.error;
            project = target.project;
            add(modules, project, target.type, target.name);
        } else {
            String projectName = AbstractMcpToolCore.arg(params, "projectName");
            project = AbstractMcpToolCore.project(projectName);
            // The project is resolved before objectType is checked, so a bad projectName is
            // reported ahead of a missing objectType.
            if (project == null) return AbstractMcpToolCore.projectError(projectName);
            String requested = AbstractMcpToolCore.arg(params, "objectType");
            if (requested == null) return makeError("Не указан objectName или objectType.");
            // canonicalType maps either spelling of the kind (the schema's example is CommonModule
            // or ОбщийМодуль) to one registry key before isKnown is asked.
            String type = MetadataTypeRegistry.canonicalType(requested);
            if (!MetadataTypeRegistry.isKnown(type)) return makeError("Неизвестный вид объектов: " + requested + ".");
            for (String name : AbstractMcpToolCore.objectNames(project, type)) add(modules, project, type, name);
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("projectName", project.getName());
        // total counts module files, not objects. An object folder with no module files adds
        // nothing, so a known type can still give total 0.
        out.addProperty("total", modules.size());
        out.add("modules", modules);
        return out;
    }

    /**
     * Adds one item per module file found in the object's folder. In the objectType branch,
     * objectName is rebuilt from the canonical type, so a request for ОбщийМодуль reports the
     * canonical type name.
     */
    private static void add(JsonArray modules, IProject project, String type, String name) {
        for (IFile file : AbstractMcpToolCore.moduleFiles(AbstractMcpToolCore.objectFolder(project, type, name))) {
            JsonObject item = new JsonObject();
            item.addProperty("objectName", type + "." + name);
            item.addProperty("moduleType", AbstractMcpToolCore.moduleType(file));
            item.addProperty("modulePath", AbstractMcpToolCore.modulePath(file));
            modules.add(item);
        }
    }
}
