/*
 * get_object_details: one object's structure from its .mdo and its folder: attributes with their
 * types, tabular sections with theirs, forms, commands, templates and the module files. An
 * unknown object gets the nearest names of its type.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore.MdObject;

import org.eclipse.core.resources.IFile;

/**
 * Reads everything from the MdObject that target() already parsed. One helper builds
 * name-and-synonym entries and another adds attribute types, so the object's own attributes and
 * each tabular section's come out in the same shape; module files are taken from the object's
 * folder.
 */
public class GetObjectDetailsCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "get_object_details";
    }

    @Override
    public String getDescription() {
        return "Состав объекта конфигурации (objectName = Тип.Имя, например Catalog.Товары или"
            + " Справочник.Товары): реквизиты с типами, табличные части, формы, команды, макеты и модули.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + AbstractMcpToolCore.PROJECT_PROPERTY + "," + AbstractMcpToolCore.OBJECT_PROPERTY + ","
            + AbstractMcpToolCore.LANGUAGE_PROPERTY + "},"
            + "\"required\":[\"objectName\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpToolCore.Target target = AbstractMcpToolCore.target(params);
        if (target.error != null) return target.error;
        String language = AbstractMcpToolCore.arg(params, "language");
        // target.md is the already parsed .mdo, so no description file is read again here.
        MdObject md = target.md;
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("objectName", target.fqn());
        out.addProperty("type", target.type);
        out.addProperty("name", md.getName());
        putSynonymFields(out, md, language);
        // comment is added only when the .mdo has one.
        if (md.text("comment") != null) out.addProperty("comment", md.text("comment"));
        out.add("attributes", attributes(md, language));
        JsonArray sections = new JsonArray();
        // Each tabular section is reported with its own attributes through the same attributes()
        // helper used for the object.
        for (MdObject ts : md.children("tabularSections")) {
            JsonObject item = named(ts, language);
            item.add("attributes", attributes(ts, language));
            sections.add(item);
        }
        out.add("tabularSections", sections);
        // Forms, commands and templates carry only a name and synonym, with no nested contents.
        for (String kind : new String[] { "forms", "commands", "templates" }) {
            JsonArray list = new JsonArray();
            for (MdObject child : md.children(kind)) list.add(named(child, language));
            out.add(kind, list);
        }
        JsonArray modules = new JsonArray();
        // Module paths come from the files found in the object's folder, not from the .mdo.
        for (IFile module : AbstractMcpToolCore.moduleFiles(AbstractMcpToolCore.objectFolder(target.project, target.type, target.name))) {
            modules.add(AbstractMcpToolCore.modulePath(module));
        }
        out.add("modules", modules);
        return out;
    }

    /**
     * Shared entry shape: the name plus whatever synonym fields putSynonymFields adds for the
     * requested language.
     */
    private JsonObject named(MdObject md, String language) {
        JsonObject item = new JsonObject();
        item.addProperty("name", md.getName());
        putSynonymFields(item, md, language);
        return item;
    }

    /**
     * Lists the attributes children of owner, each with its name, synonym and type list.
     */
    private JsonArray attributes(MdObject owner, String language) {
        JsonArray list = new JsonArray();
        for (MdObject a : owner.children("attributes")) {
            JsonObject item = named(a, language);
            JsonArray types = new JsonArray();
            // Every types value under each type child is flattened into one array, so a composite
            // type yields several entries and an attribute without type children gets an empty
            // array.
            for (MdObject type : a.children("type")) type.texts("types").forEach(types::add);
            item.add("type", types);
            list.add(item);
        }
        return list;
    }
}
