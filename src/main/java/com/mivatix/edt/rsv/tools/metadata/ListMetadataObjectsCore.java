/*
 * list_metadata_objects: the objects of a project by type (Russian or English type names) and a
 * name mask, with their synonyms in the requested language. A type the registry does not know is
 * refused with the nearest type names; a mask that finds nothing gets the nearest object names
 * here and the matches of the other running EDT instances.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.metadata.NameSimilarity;
import com.mivatix.edt.rsv.server.RemoteRouter;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class ListMetadataObjectsCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "list_metadata_objects";
    }

    @Override
    public String getDescription() {
        return "Объекты конфигурации проекта: по типу (objectType, русское или английское имя типа;"
            + " пусто или ALL — все типы) и маске имени (nameMask: * — любые символы по всему имени,"
            + " иначе подстрока без учёта регистра), с синонимами на языке language.";
    }

    @Override
    public JsonObject getInputSchema() {
        // The type enum is rebuilt from the registry's type names on each call, so it follows the
        // registry's entries.
        JsonArray types = new JsonArray();
        for (MetadataTypeRegistry.TypeEntry e : MetadataTypeRegistry.getAll()) types.add(e.name);
        JsonObject schema = JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + "\"projectName\":{\"type\":\"string\",\"description\":\"Проект; по умолчанию — основной\"},"
            + "\"objectType\":{\"type\":\"string\",\"description\":\"Тип объектов, например Catalog или Справочник\"},"
            + "\"nameMask\":{\"type\":\"string\",\"description\":\"Маска имени\"},"
            + "\"language\":{\"type\":\"string\",\"description\":\"Язык синонимов, по умолчанию ru\"}}}").getAsJsonObject();
        // The enum is attached after parsing because the list is only known at run time.
        schema.getAsJsonObject("properties").getAsJsonObject("objectType").add("enum", types);
        return schema;
    }

    @Override
    public JsonObject execute(JsonObject params) {
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        String requestedType = AbstractMcpToolCore.arg(params, "objectType");
        String mask = AbstractMcpToolCore.arg(params, "nameMask");
        // language is passed on as given, possibly null, to putSynonymFields.
        String language = AbstractMcpToolCore.arg(params, "language");

        List<String> types = new ArrayList<>();
        // An empty, absent or "ALL" type, in any letter case, lists every registry type in
        // registry order.
        if (requestedType == null || requestedType.isEmpty() || "ALL".equalsIgnoreCase(requestedType)) {
            for (MetadataTypeRegistry.TypeEntry e : MetadataTypeRegistry.getAll()) types.add(e.name);
        } else {
            // The requested type goes through canonicalType before isKnown, so isKnown sees the
            // canonical form rather than the raw input.
            String type = MetadataTypeRegistry.canonicalType(requestedType);
            if (!MetadataTypeRegistry.isKnown(type)) {
                // Suggestions are drawn from both the Russian names and the registry names, at
                // most five.
                List<String> known = new ArrayList<>(MetadataTypeRegistry.russianNames());
                for (MetadataTypeRegistry.TypeEntry e : MetadataTypeRegistry.getAll()) known.add(e.name);
                return makeError("Неизвестный тип объектов '" + requestedType + "'. Похожие: "
                    + NameSimilarity.capList(NameSimilarity.closest(known, requestedType, 5), 5, null));
            }
            types.add(type);
        }

        JsonArray objects = new JsonArray();
        // seen gathers every name of the listed types before the mask filter, so the suggestions
        // below come from all objects, not only matches.
        List<String> seen = new ArrayList<>();
        for (String type : types) {
            for (String name : AbstractMcpToolCore.objectNames(project, type)) {
                seen.add(name);
                // An absent or empty mask keeps every object.
                if (mask != null && !mask.isEmpty() && !matchesNameMask(name, mask)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("type", type);
                item.addProperty("name", name);
                item.addProperty("fqn", type + "." + name);
                // The object's metadata is read only for names that passed the mask.
                putSynonymFields(item, AbstractMcpToolCore.readMdo(project, type, name), language);
                objects.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("projectName", project.getName());
        // total counts the objects left after the mask, not all objects of the types.
        out.addProperty("total", objects.size());
        out.add("objects", objects);
        // Suggestions and the search in other instances happen only when a non-empty mask matched
        // nothing.
        if (objects.size() == 0 && mask != null && !mask.isEmpty()) {
            String near = NameSimilarity.capList(
                NameSimilarity.closest(seen, mask.replace("*", ""), NameSimilarity.LIST_CAP), NameSimilarity.LIST_CAP, null);
            if (!near.isEmpty()) out.addProperty("didYouMean", near);
            JsonArray elsewhere = new JsonArray();
            for (RemoteRouter.ObjectLocation loc : RemoteRouter.findByMaskInOthers(mask,
                    types.size() == 1 ? types.get(0) : null, RemoteRouter.selfPort())) {
                JsonObject o = new JsonObject();
                o.addProperty("fqn", loc.fqn);
                o.addProperty("project", loc.project);
                o.addProperty("workspace", loc.workspace);
                elsewhere.add(o);
            }
            // foundInOtherEdt is added only when some other instance reported a match.
            if (elsewhere.size() > 0) out.add("foundInOtherEdt", elsewhere);
        }
        return out;
    }
}
