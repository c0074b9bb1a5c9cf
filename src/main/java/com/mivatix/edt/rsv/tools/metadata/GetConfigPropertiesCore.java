/*
 * get_config_properties: the root properties of a configuration or extension from its
 * Configuration.mdo (name, synonyms, version, vendor, compatibility, languages, an extension's
 * purpose and prefix), with the number of objects of each kind the configuration lists.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.server.WorkspaceObjectLookup;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore.MdObject;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GetConfigPropertiesCore extends AbstractMcpTool {

    /** Root properties reported as they stand in Configuration.mdo. */
    private static final String[] PROPERTIES = { "name", "comment", "version", "vendor", "compatibilityMode",
        "defaultLanguage", "scriptVariant", "defaultRunMode", "configurationExtensionPurpose", "namePrefix" };

    @Override
    public String getName() {
        return "get_config_properties";
    }

    @Override
    public String getDescription() {
        return "Свойства корня конфигурации или расширения: имя, синоним, версия, поставщик, режим"
            + " совместимости, языки, назначение и префикс расширения, число объектов по видам.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + "\"projectName\":{\"type\":\"string\",\"description\":\"Проект; по умолчанию — основной\"},"
            + "\"language\":{\"type\":\"string\",\"description\":\"Язык синонима, по умолчанию ru\"}}}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) {
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        MdObject root = (MdObject) getConfiguration(project);
        if (root == null) {
            return makeError("В проекте " + project.getName() + " нет читаемого src/Configuration/Configuration.mdo.");
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("projectName", project.getName());
        out.addProperty("kind", WorkspaceObjectLookup.projectType(project));
        for (String property : PROPERTIES) {
            String value = root.text(property);
            if (value != null) out.addProperty(property, value);
        }
        putSynonymFields(out, root, AbstractMcpToolCore.arg(params, "language"));
        JsonArray languages = new JsonArray();
        root.texts("languages").forEach(languages::add);
        out.add("languages", languages);
        // Every other repeated child names objects as Type.Name: count them by kind (the languages and
        // the defaults - language, roles, style, forms - are properties of the configuration, not objects it holds).
        JsonObject counts = new JsonObject();
        for (Node n = root.element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            String text = n.getTextContent().trim();
            String kind = ((Element) n).getTagName();
            if (!"languages".equals(kind) && !kind.startsWith("default") && text.indexOf('.') > 0
                && AbstractMcpToolCore.parseObjectName(text) != null) {
                counts.addProperty(kind, counts.has(kind) ? counts.get(kind).getAsInt() + 1 : 1);
            }
        }
        out.add("objectCounts", counts);
        return out;
    }
}
