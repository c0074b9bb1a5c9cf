/*
 * find_object_references: where an object is referred to in the configuration and its
 * extensions: type references and lists in the .mdo and .form files (Catalog.X, CatalogRef.X,
 * CatalogObject.X …) and uses in modules (Справочники.X / Catalogs.X, a common module by its
 * name), each with its file and line.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Builds two regular expressions from the target's type and name. It then scans the src folder of
 * every project linkedProjects returns, testing each line of .mdo and .form files with one pattern
 * and each line of .bsl modules with the other. At most CAP hits are collected, each with its
 * project, path, line and trimmed text.
 */
public class FindObjectReferencesCore extends AbstractMcpTool {

    /** How modules reach an object's manager: the collection names, Russian and English. */
    private static final Map<String, String> MANAGERS = Map.ofEntries(
        Map.entry("Catalog", "Справочники|Catalogs"),
        Map.entry("Document", "Документы|Documents"),
        Map.entry("Enum", "Перечисления|Enums"),
        Map.entry("InformationRegister", "РегистрыСведений|InformationRegisters"),
        Map.entry("AccumulationRegister", "РегистрыНакопления|AccumulationRegisters"),
        Map.entry("AccountingRegister", "РегистрыБухгалтерии|AccountingRegisters"),
        Map.entry("CalculationRegister", "РегистрыРасчета|CalculationRegisters"),
        Map.entry("Report", "Отчеты|Reports"),
        Map.entry("DataProcessor", "Обработки|DataProcessors"),
        Map.entry("ChartOfCharacteristicTypes", "ПланыВидовХарактеристик|ChartsOfCharacteristicTypes"),
        Map.entry("ChartOfAccounts", "ПланыСчетов|ChartsOfAccounts"),
        Map.entry("ChartOfCalculationTypes", "ПланыВидовРасчета|ChartsOfCalculationTypes"),
        Map.entry("ExchangePlan", "ПланыОбмена|ExchangePlans"),
        Map.entry("BusinessProcess", "БизнесПроцессы|BusinessProcesses"),
        Map.entry("Task", "Задачи|Tasks"),
        Map.entry("Constant", "Константы|Constants"));

    /**
     * Upper bound on hits over all projects. Reaching it stops both the line loop and the folder
     * walks, and the reply gets partial=true.
     */
    private static final int CAP = 200;

    @Override
    public String getName() {
        return "find_object_references";
    }

    @Override
    public String getDescription() {
        return "Где используется объект конфигурации (objectName = Тип.Имя): ссылки на него в"
            + " описаниях объектов и форм и обращения в модулях конфигурации и её расширений.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + AbstractMcpToolCore.PROJECT_PROPERTY + "," + AbstractMcpToolCore.OBJECT_PROPERTY + "},"
            + "\"required\":[\"objectName\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpToolCore.Target target = AbstractMcpToolCore.target(params);
        if (target.error != null) return target.error;
        // The name is quoted so any regex metacharacters in it match literally.
        String name = Pattern.quote(target.name);
        // For Catalog.Goods this matches Catalog.Goods, CatalogRef.Goods or CatalogList.Goods, but
        // not CatalogRef.GoodsOld, because the lookahead forbids a letter, digit or underscore
        // right after the name; \b keeps XCatalog.Goods out.
        Pattern inMetadata = Pattern.compile("\\b" + target.type + "(Ref|Object|Manager|Selection|List)?\\." + name + "(?![\\p{L}\\p{N}_])");
        String managers = MANAGERS.get(target.type);
        // With a manager collection, a module line matches on Catalogs.Goods or its Russian twin.
        // Types missing from MANAGERS fall back to the bare name followed by a dot and not
        // preceded by a letter, digit, underscore or dot, so Goods.Run() matches but
        // Other.Goods.Run() does not.
        Pattern inModules = managers != null
            ? Pattern.compile("(?<![\\p{L}\\p{N}_])(" + managers + ")\\." + name + "(?![\\p{L}\\p{N}_])")
            : Pattern.compile("(?<![\\p{L}\\p{N}_.])" + name + "\\.");
        // Path of the object's own .mdo, compared only within its own project so that its
        // self-description is not reported as a reference.
        String ownPath = AbstractMcpToolCore.objectFolder(target.project, target.type, target.name).getProjectRelativePath() + "/" + target.name + ".mdo";

        JsonArray found = new JsonArray();
        for (IProject p : AbstractMcpToolCore.linkedProjects(target.project)) {
            IFolder src = p.getFolder("src");
            if (!src.exists()) continue;
            src.accept(r -> {
                // Non-file resources keep the walk going until the cap is hit; after that, every
                // resource returns false and descent stops.
                if (r.getType() != IResource.FILE || found.size() >= CAP) return found.size() < CAP;
                String ext = r.getFileExtension();
                // Files with any other extension get no pattern and are skipped, as is the
                // object's own .mdo.
                Pattern pattern = "bsl".equals(ext) ? inModules : ("mdo".equals(ext) || "form".equals(ext)) ? inMetadata : null;
                if (pattern == null || (p.equals(target.project) && r.getProjectRelativePath().toString().equals(ownPath))) return true;
                try {
                    // Splitting with limit -1 keeps trailing empty lines so indexes stay aligned
                    // with the file; a line ending in \r still matches, and trim drops the \r from
                    // the text.
                    String[] lines = readFileContent((IFile) r).split("\n", -1);
                    for (int i = 0; i < lines.length && found.size() < CAP; i++) {
                        if (!pattern.matcher(lines[i]).find()) continue;
                        JsonObject hit = new JsonObject();
                        hit.addProperty("project", p.getName());
                        hit.addProperty("path", r.getProjectRelativePath().removeFirstSegments(1).toString());
                        // Line numbers are 1-based.
                        hit.addProperty("line", i + 1);
                        hit.addProperty("text", lines[i].trim());
                        found.add(hit);
                    }
                } catch (Exception e) {
                    // A file that cannot be read is logged and skipped, and the scan goes on.
                    logWarn("find_object_references: " + r.getFullPath() + ": " + e.getMessage());
                }
                return true;
            });
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("objectName", target.fqn());
        // total is the number of hits kept, so it never exceeds CAP.
        out.addProperty("total", found.size());
        if (found.size() >= CAP) out.addProperty("partial", true);
        out.add("references", found);
        return out;
    }
}
