/*
 * code_search: text or regular-expression search in the project's modules. The area is one
 * project (projectName), with searchAllProjects its configuration and extensions too, narrowed to
 * an object's modules (objectName), named modules (modulePath / modulePaths) or a folder or kind
 * of objects (pathFilter). The reply's scope says what was actually searched.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class CodeSearchCore extends AbstractMcpTool {

    /**
     * Hit cap used when maxResults is not given.
     */
    private static final int DEFAULT_MAX = 100;

    @Override
    public String getName() {
        return "code_search";
    }

    @Override
    public String getDescription() {
        return "Поиск по тексту модулей BSL: query — строка (или регулярное выражение при regex=true)."
            + " Область: projectName (searchAllProjects=true — с конфигурацией и её расширениями),"
            + " objectName, modulePath / modulePaths, pathFilter — папка от src или вид объектов."
            + " Поле scope в ответе — фактически просмотренная область.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + "\"query\":{\"type\":\"string\",\"description\":\"Что искать\"},"
            + "\"regex\":{\"type\":\"boolean\"},\"caseSensitive\":{\"type\":\"boolean\"},"
            + AbstractMcpToolCore.PROJECT_PROPERTY + ",\"searchAllProjects\":{\"type\":\"boolean\"},"
            + AbstractMcpToolCore.OBJECT_PROPERTY + ","
            + "\"modulePath\":{\"type\":\"string\"},\"modulePaths\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
            + "\"pathFilter\":{\"type\":\"string\",\"description\":\"Папка от src (CommonModules, Catalogs/Товары) или вид объектов\"},"
            + "\"maxResults\":{\"type\":\"integer\"}},\"required\":[\"query\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String query = AbstractMcpToolCore.arg(params, "query");
        // An empty query is rejected, since an empty quoted pattern would match every line.
        if (query == null || query.isEmpty()) return makeError("Не указан query — что искать.");
        boolean caseSensitive = params.has("caseSensitive") && params.get("caseSensitive").getAsBoolean();
        Pattern pattern;
        try {
            // UNICODE_CHARACTER_CLASS makes \w, \b and the like cover Cyrillic; matching is
            // case-insensitive by default, and UNICODE_CASE makes that folding work for Cyrillic
            // letters too.
            int flags = Pattern.UNICODE_CHARACTER_CLASS | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            boolean regex = params.has("regex") && params.get("regex").getAsBoolean();
            // Without regex the query is quoted, so characters such as "." or "(" match literally.
            pattern = Pattern.compile(regex ? query : Pattern.quote(query), flags);
        } catch (PatternSyntaxException e) {
            return makeError("Недопустимое регулярное выражение: " + e.getDescription());
        }
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        boolean all = params.has("searchAllProjects") && params.get("searchAllProjects").getAsBoolean();
        // With searchAllProjects the set comes from linkedProjects; otherwise it holds only the
        // named project.
        Set<IProject> projects = all ? AbstractMcpToolCore.linkedProjects(project) : Set.of(project);

        List<String> prefixes = new ArrayList<>();
        String scope;
        // Only the first scope that is given applies, in this order: objectName,
        // modulePath/modulePaths, pathFilter, then everything.
        if (AbstractMcpToolCore.arg(params, "objectName") != null) {
            AbstractMcpToolCore.Target target = AbstractMcpToolCore.target(params);
            if (target.error != null) return target.error;
            // The trailing slash keeps Catalogs/Items/ from matching Catalogs/ItemsArchive/.
            prefixes.add(MetadataTypeRegistry.getFolderName(target.type) + "/" + target.name + "/");
            scope = "модули объекта " + target.fqn();
        } else if (params.has("modulePath") || params.has("modulePaths")) {
            if (params.has("modulePath")) prefixes.add(AbstractMcpToolCore.arg(params, "modulePath"));
            if (params.has("modulePaths")) {
                for (JsonElement e : params.getAsJsonArray("modulePaths")) prefixes.add(e.getAsString());
            }
            // Paths may come with or without a leading "src/"; they are matched as prefixes, so a
            // path without a trailing slash also matches longer names that begin with it.
            prefixes.replaceAll(p -> p.startsWith("src/") ? p.substring(4) : p);
            scope = "модули " + prefixes;
        } else if (AbstractMcpToolCore.arg(params, "pathFilter") != null) {
            String filter = AbstractMcpToolCore.arg(params, "pathFilter");
            // A pathFilter that is a known type name maps to that type's folder; any other value
            // is used as a folder, and the appended slash restricts it to that folder.
            String type = MetadataTypeRegistry.canonicalType(filter);
            String folder = MetadataTypeRegistry.isKnown(type) ? MetadataTypeRegistry.getFolderName(type) : filter;
            prefixes.add(folder.endsWith("/") ? folder : folder + "/");
            scope = "папка " + prefixes.get(0);
        } else {
            scope = "все модули";
        }
        Set<String> names = new LinkedHashSet<>();
        // A LinkedHashSet keeps the names in the order the projects set yields them and drops
        // repeats.
        projects.forEach(p -> names.add(p.getName()));
        scope += " в " + (names.size() == 1 ? "проекте " : "проектах ") + String.join(", ", names);

        // A maxResults of 0 or less makes the first match set truncated, and no hits are returned.
        int max = params.has("maxResults") ? params.get("maxResults").getAsInt() : DEFAULT_MAX;
        JsonArray hits = new JsonArray();
        int modules = 0;
        boolean truncated = false;
        for (IProject p : projects) {
            for (IFile file : AbstractMcpToolCore.moduleFiles(p.getFolder("src"))) {
                String path = AbstractMcpToolCore.modulePath(file);
                // An empty prefix list means every module; otherwise the path must start with one
                // of the prefixes.
                if (!prefixes.isEmpty() && prefixes.stream().noneMatch(path::startsWith)) continue;
                // Counts every module in scope that is read, whether or not it has hits.
                modules++;
                String[] lines = BslModule.lines(readFileContent(file));
                for (int i = 0; i < lines.length; i++) {
                    if (!pattern.matcher(lines[i]).find()) continue;
                    // The break leaves only this module's line loop, so after the cap later
                    // modules are still read and counted in modulesSearched, although no further
                    // hits are added.
                    if (hits.size() >= max) {
                        truncated = true;
                        break;
                    }
                    JsonObject hit = new JsonObject();
                    hit.addProperty("project", p.getName());
                    hit.addProperty("modulePath", path);
                    hit.addProperty("line", i + 1);
                    hit.addProperty("text", lines[i].trim());
                    hits.add(hit);
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("scope", scope);
        out.addProperty("modulesSearched", modules);
        out.addProperty("total", hits.size());
        // The truncated flag is present only when true.
        if (truncated) out.addProperty("truncated", true);
        out.add("hits", hits);
        return out;
    }
}
