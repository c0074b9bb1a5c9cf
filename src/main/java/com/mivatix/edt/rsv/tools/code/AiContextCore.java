/*
 * ai_context: a compact context for an agent about one object (objectName) or one module
 * (modulePath): the object's synonym, attributes and tabular sections, and for each of its modules
 * the outline of exported and other methods, all from the same readers as the other tools.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore.MdObject;

import java.util.List;

import org.eclipse.core.resources.IFile;

public class AiContextCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "ai_context";
    }

    @Override
    public String getDescription() {
        return "Сжатый контекст для агента по объекту (objectName) или модулю (modulePath): синоним,"
            + " реквизиты и табличные части объекта, модули с перечнем методов (экспортные отмечены).";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.MODULE_PROPERTIES + "}}")
            .getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        JsonObject out = new JsonObject();
        List<IFile> modules;
        // Only the presence of modulePath picks the module branch; any objectName is then ignored,
        // and the reply carries no objectName, attributes, tabular sections or forms, only
        // modules.
        if (AbstractMcpToolCore.arg(params, "modulePath") != null) {
            Object module = CodeStructureCore.moduleFile(params);
            // moduleFile hands back either the file or a ready error reply, so the instanceof
            // check tells them apart and returns the error unchanged.
            if (module instanceof JsonObject) return (JsonObject) module;
            modules = List.of((IFile) module);
        } else {
            AbstractMcpToolCore.Target target = AbstractMcpToolCore.target(params);
            if (target.error != null) return target.error;
            MdObject md = target.md;
            out.addProperty("objectName", target.fqn());
            putSynonymFields(out, md, null);
            out.add("attributes", names(md.children("attributes")));
            JsonObject sections = new JsonObject();
            // Each tabular section becomes a key named after it that holds the names of its own
            // attributes, e.g. {"Items": ["Product", "Quantity"]}.
            for (MdObject ts : md.children("tabularSections")) sections.add(ts.getName(), names(ts.children("attributes")));
            out.add("tabularSections", sections);
            out.add("forms", names(md.children("forms")));
            modules = AbstractMcpToolCore.moduleFiles(AbstractMcpToolCore.objectFolder(target.project, target.type, target.name));
        }
        JsonObject code = new JsonObject();
        for (IFile file : modules) {
            String text = readFileContent(file);
            JsonArray methods = new JsonArray();
            // Each method becomes one string: the name, the parameters joined by ", ", " Экспорт"
            // when exported, then " :" and the 1-based declaration line, e.g. "Post(Cancel, Mode)
            // Экспорт :12".
            for (BslModule.Method m : BslModule.methods(text)) {
                methods.add(m.name + "(" + String.join(", ", m.parameters) + ")" + (m.export ? " Экспорт" : "")
                    + " :" + m.declarationLine);
            }
            // A module with no recognised methods still appears here, with an empty array.
            code.add(AbstractMcpToolCore.modulePath(file), methods);
        }
        out.add("modules", code);
        out.addProperty("success", true);
        return out;
    }

    /**
     * Keeps the items' names in list order; an empty list gives an empty array.
     */
    private static JsonArray names(List<MdObject> items) {
        JsonArray out = new JsonArray();
        for (MdObject item : items) out.add(item.getName());
        return out;
    }
}
