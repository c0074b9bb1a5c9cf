/*
 * get_platform_docs: documentation of the 1C platform's language by name, in Russian or English:
 * global context methods and types, and a type's methods and properties as Тип.Член. The entries
 * come from the plug-in's data file docs/platform-docs.json; an unknown name gets the nearest names.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.metadata.NameSimilarity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GetPlatformDocsCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "get_platform_docs";
    }

    @Override
    public String getDescription() {
        return "Справка по встроенному языку платформы 1С: метод глобального контекста или тип по имени"
            + " (name, русское или английское), член типа — Тип.Член; language = ru (по умолчанию) или en.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"},"
            + "\"language\":{\"type\":\"string\",\"enum\":[\"ru\",\"en\"]}},\"required\":[\"name\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String name = AbstractMcpToolCore.arg(params, "name");
        // A blank or whitespace-only name is refused before the data file is opened.
        if (name == null || name.isBlank()) return makeError("Не указан name — имя метода или типа.");
        // Any language other than exactly "en", including an absent one, gives "ru".
        String language = "en".equals(AbstractMcpToolCore.arg(params, "language")) ? "en" : "ru";
        JsonArray entries;
        // The data file is read and parsed again on every call. It is a JSON array of entries,
        // each with a "ru" and an "en" name.
        try (Reader in = new InputStreamReader(getClass().getResourceAsStream("/docs/platform-docs.json"), StandardCharsets.UTF_8)) {
            entries = JsonParser.parseReader(in).getAsJsonArray();
        }
        // The split happens at the first dot only, so there are at most two parts:
        // "Массив.Добавить" looks up the entry Массив and then its member Добавить, while a name
        // without a dot is looked up whole.
        String[] parts = name.trim().split("\\.", 2);
        JsonObject found = find(entries, parts[0]);
        if (found != null && parts.length == 2) {
            // An entry without a members array, or a member that is not in it, leaves found null
            // and ends in the not-found error.
            found = found.has("members") ? find(found.getAsJsonArray("members"), parts[1]) : null;
        }
        if (found == null) {
            // Suggestions come only from top-level names in both languages and are matched against
            // the part before the dot, so a missing member gets near top-level names.
            List<String> names = new ArrayList<>();
            for (JsonElement e : entries) {
                names.add(e.getAsJsonObject().get("ru").getAsString());
                names.add(e.getAsJsonObject().get("en").getAsString());
            }
            JsonObject error = makeError("Нет справки по «" + name + "».");
            // At most five near names are taken, and didYouMean is added only when the joined list
            // is not empty.
            String near = NameSimilarity.capList(NameSimilarity.closest(names, parts[0], 5), 5, null);
            if (!near.isEmpty()) error.addProperty("didYouMean", near);
            return error;
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("name", found.get(language).getAsString());
        // otherName is the same entry's name in the language that was not requested.
        out.addProperty("otherName", found.get("ru".equals(language) ? "en" : "ru").getAsString());
        for (String key : new String[] { "kind", "syntax", "description" }) {
            // kind, syntax and description are each objects keyed by "ru" and "en", and only the
            // requested language's text is copied.
            out.addProperty(key, found.getAsJsonObject(key).get(language).getAsString());
        }
        if (found.has("members")) {
            JsonArray members = new JsonArray();
            // Members are listed only by name in the requested language, and their details need a
            // separate Тип.Член call.
            for (JsonElement m : found.getAsJsonArray("members")) members.add(m.getAsJsonObject().get(language).getAsString());
            out.add("members", members);
        }
        return out;
    }

    /**
     * Returns the first entry whose Russian or English name equals name ignoring case, or null
     * when none does.
     */
    private static JsonObject find(JsonArray entries, String name) {
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("ru").getAsString().equalsIgnoreCase(name) || entry.get("en").getAsString().equalsIgnoreCase(name)) return entry;
        }
        return null;
    }
}
