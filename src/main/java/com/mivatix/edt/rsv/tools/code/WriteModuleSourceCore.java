/*
 * write_module_source: writes BSL code into a module of the project. Modes: replace (the whole
 * module), append, insertBefore / insertAfter (a method named by methodName, or line lineFrom),
 * replaceLines (lineFrom..lineTo), replaceMethod (one method, or a batch in methods). dryRun
 * returns the new text without writing; validateAfterWrite (default true) checks the blocks of the
 * result and refuses to write a module whose blocks do not close. The tool checks its own
 * parameters, so unknown ones are refused here with UNKNOWN_PARAMETERS.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

/**
 * Resolves one module file and computes its new text with BslModule.write. It then optionally
 * checks the text's blocks, and finally either returns the text (dry run) or writes it to the
 * workspace.
 */
public class WriteModuleSourceCore extends AbstractMcpTool {

    /**
     * The same list feeds the schema's mode enum, the check in execute, and the list shown in the
     * error message.
     */
    private static final List<String> MODES = List.of("replace", "append", "insertBefore", "insertAfter",
        "replaceLines", "replaceMethod");

    @Override
    public String getName() {
        return "write_module_source";
    }

    @Override
    public String getDescription() {
        return "Запись BSL-кода в модуль объекта 1С (modulePath или objectName + moduleType/formName)."
            + " Режимы mode: replace — весь модуль, append — в конец, insertBefore/insertAfter — перед или"
            + " после метода methodName (или строки lineFrom), replaceLines — строки lineFrom..lineTo,"
            + " replaceMethod — метод methodName или пакет methods [{methodName, source}]. dryRun=true —"
            + " показать результат без записи; validateAfterWrite (по умолчанию true) — проверка блоков кода.";
    }

    @Override
    public JsonObject getInputSchema() {
        JsonObject schema = JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + "\"projectName\":{\"type\":\"string\"},"
            + "\"modulePath\":{\"type\":\"string\",\"description\":\"Путь модуля от src, например CommonModules/Имя/Module.bsl\"},"
            + "\"objectName\":{\"type\":\"string\",\"description\":\"Тип.Имя объекта\"},"
            + "\"moduleType\":{\"type\":\"string\",\"enum\":[\"ObjectModule\",\"ManagerModule\",\"FormModule\",\"CommandModule\",\"RecordSetModule\",\"ValueManagerModule\"]},"
            + "\"formName\":{\"type\":\"string\"},"
            + "\"mode\":{\"type\":\"string\"},"
            + "\"source\":{\"type\":\"string\",\"description\":\"Текст BSL\"},"
            + "\"methodName\":{\"type\":\"string\"},"
            + "\"methods\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"methodName\":{\"type\":\"string\"},\"source\":{\"type\":\"string\"}}}},"
            + "\"lineFrom\":{\"type\":\"integer\"},\"lineTo\":{\"type\":\"integer\"},"
            + "\"dryRun\":{\"type\":\"boolean\"},\"validateAfterWrite\":{\"type\":\"boolean\"}},"
            + "\"required\":[\"mode\"]}").getAsJsonObject();
        // The enum is added from MODES rather than written into the JSON, so the schema and the
        // check in execute cannot disagree.
        JsonArray modes = new JsonArray();
        MODES.forEach(modes::add);
        schema.getAsJsonObject("properties").getAsJsonObject("mode").add("enum", modes);
        return schema;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        // The allowed keys are exactly the schema's property names. Any other key is refused
        // before the project or mode is looked at.
        Set<String> unknown = AbstractMcpToolCore.unknownKeys(params, getInputSchema().getAsJsonObject("properties").keySet());
        if (!unknown.isEmpty()) return AbstractMcpToolCore.unknownParametersRefusal(getName(), unknown);
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        String mode = AbstractMcpToolCore.arg(params, "mode");
        // An absent mode reaches the message as "null".
        if (!MODES.contains(mode)) return makeError("Режим mode не указан или не поддерживается: " + mode + ". Режимы: " + MODES);
        // The return value is discarded, and the call comes before resolveModulePath reads params,
        // so whatever it contributes must come through params.
        AbstractMcpToolCore.canonicalObjectName(params);
        String modulePath = resolveModulePath(params);
        if (modulePath == null) return makeError("Модуль не указан: нужен modulePath или objectName (Тип.Имя).");
        // modulePath is relative to the project's src folder: CommonModules/Имя/Module.bsl becomes
        // src/CommonModules/Имя/Module.bsl.
        IFile file = project.getFile(new Path("src/" + modulePath));
        // Only the object's folder has to exist. A missing module file starts as empty text and is
        // created when written.
        if (!file.getParent().exists()) return makeError("Объект модуля " + modulePath + " не найден в проекте " + project.getName() + ".");
        String before = file.exists() ? readFileContent(file) : "";

        String after;
        try {
            // Only IllegalArgumentException becomes an error response; any other exception
            // propagates out of execute.
            after = BslModule.write(mode, before, params);
        } catch (IllegalArgumentException e) {
            return makeError(e.getMessage());
        }
        // Validation is on unless validateAfterWrite is explicitly false, in which case blocks
        // stays null.
        boolean validate = !params.has("validateAfterWrite") || params.get("validateAfterWrite").getAsBoolean();
        String blocks = validate ? BslModule.checkBlocks(after) : null;
        boolean dryRun = params.has("dryRun") && params.get("dryRun").getAsBoolean();
        JsonObject out = new JsonObject();
        out.addProperty("modulePath", modulePath);
        out.addProperty("mode", mode);
        // totalLines describes the computed result and is reported even when the write is refused.
        out.addProperty("totalLines", BslModule.lines(after).length);
        // The block check comes before dryRun, so a dry run of text whose blocks do not close also
        // fails, without returning source.
        if (blocks != null) {
            out.addProperty("success", false);
            out.addProperty("error", "Модуль не записан: после изменения нарушены блоки кода. " + blocks);
            return out;
        }
        if (dryRun) {
            out.addProperty("success", true);
            out.addProperty("dryRun", true);
            out.addProperty("source", after);
            return out;
        }
        ByteArrayInputStream content = new ByteArrayInputStream(after.getBytes(StandardCharsets.UTF_8));
        // For an existing file, setContents is called with force and keepHistory both true; a new
        // file is created with force true.
        if (file.exists()) {
            file.setContents(content, true, true, null);
        } else {
            file.create(content, true, null);
        }
        out.addProperty("success", true);
        out.addProperty("written", true);
        return out;
    }
}
