/*
 * get_object_help: an object's own help page, src/<Type>/<Name>/Help/<language>.html, as plain
 * text; without a page, the object's synonym and comment.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore.MdObject;

import org.eclipse.core.resources.IFile;

public class GetObjectHelpCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "get_object_help";
    }

    @Override
    public String getDescription() {
        return "Справка объекта конфигурации (objectName = Тип.Имя) на языке language: текст его"
            + " страницы справки; если страницы нет — синоним и комментарий объекта.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + AbstractMcpToolCore.PROJECT_PROPERTY + "," + AbstractMcpToolCore.OBJECT_PROPERTY + ","
            + "\"language\":{\"type\":\"string\",\"description\":\"Язык справки, по умолчанию ru\"}},"
            + "\"required\":[\"objectName\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpToolCore.Target target = AbstractMcpToolCore.target(params);
        // A failed project or object lookup is returned as the tool's error result unchanged, so
        // nothing below runs without an object.
        if (target.error != null) return target.error;
        MdObject md = target.md;
        String language = AbstractMcpToolCore.arg(params, "language");
        // An absent or empty language falls back to "ru", and the value chooses both the synonym
        // language and the help file name.
        if (language == null || language.isEmpty()) language = "ru";
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("objectName", target.fqn());
        // Synonym fields go into the answer whether or not a help page exists.
        putSynonymFields(out, md, language);
        // The page is looked up under the object's folder as Help/<language>.html, so language
        // "en" reads Help/en.html.
        IFile page = AbstractMcpToolCore.objectFolder(target.project, target.type, target.name).getFile("Help/" + language + ".html");
        if (page.exists()) {
            String html = readFileContent(page);
            // Script and style blocks are dropped with their content. Other tags become spaces,
            // &nbsp; becomes a space, runs of spaces and tabs shrink to one, and whitespace around
            // line breaks becomes a single newline. For example, "<p>Hi</p>\n  <b>You</b>" ends as
            // "Hi\nYou".
            out.addProperty("help", html.replaceAll("(?s)<(script|style).*?</\\1>", "")
                .replaceAll("<[^>]+>", " ").replaceAll("&nbsp;", " ").replaceAll("[ \\t]+", " ")
                .replaceAll("\\s*\\n\\s*", "\n").trim());
        } else {
            out.addProperty("note", "У объекта нет страницы справки на языке " + language + ".");
            // The comment is added only when the object has one, so the note alone marks the
            // missing page.
            if (md.text("comment") != null) out.addProperty("comment", md.text("comment"));
        }
        return out;
    }
}
