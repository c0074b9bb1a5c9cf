/*
 * export_object: an object's files as the project holds them (its .mdo, modules, forms, help):
 * copied into outputPath when one is given, otherwise returned with their text.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;

/**
 * Resolves the object with AbstractMcpToolCore.target and walks every file under its folder with
 * one resource visitor. Each file is either copied under outputPath, keeping its relative layout,
 * or has its text put into the reply. The first failure stops the walk and turns the whole reply
 * into an error.
 */
public class ExportObjectCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "export_object";
    }

    @Override
    public String getDescription() {
        return "Выгрузка файлов объекта конфигурации (objectName = Тип.Имя): описание .mdo, модули,"
            + " формы и справка — в папку outputPath или, без неё, текстом в ответе.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{"
            + AbstractMcpToolCore.PROJECT_PROPERTY + "," + AbstractMcpToolCore.OBJECT_PROPERTY + ","
            + "\"outputPath\":{\"type\":\"string\",\"description\":\"Папка на диске для выгрузки\"}},"
            + "\"required\":[\"objectName\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpToolCore.Target object = AbstractMcpToolCore.target(params);
        if (object.error != null) return object.error;
        IFolder folder = AbstractMcpToolCore.objectFolder(object.project, object.type, object.name);
        String outputPath = AbstractMcpToolCore.arg(params, "outputPath");
        // A missing or empty outputPath selects the inline-text mode; a relative path is resolved
        // against the process's working directory, as Paths.get does.
        Path target = outputPath == null || outputPath.isEmpty() ? null : Paths.get(outputPath);
        JsonArray files = new JsonArray();
        // A one-element array lets the visitor lambda record an exception, since a lambda can only
        // capture effectively final locals.
        Exception[] failure = new Exception[1];
        folder.accept(r -> {
            // Non-file resources are descended into while no failure is recorded; once one is,
            // returning false stops descent, so later files are left untouched.
            if (r.getType() != IResource.FILE || failure[0] != null) return failure[0] == null;
            // Dropping the first segment of the project-relative path makes the reported path and
            // the copy's place under outputPath both start below it.
            String relative = r.getProjectRelativePath().removeFirstSegments(1).toString();
            JsonObject item = new JsonObject();
            item.addProperty("path", relative);
            try {
                if (target != null) {
                    Path dest = target.resolve(relative);
                    // Creates every missing folder on the way, so nested files land in matching
                    // subfolders.
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = ((IFile) r).getContents(true)) {
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else {
                    item.addProperty("content", readFileContent((IFile) r));
                }
            } catch (Exception e) {
                failure[0] = e;
            }
            // The item is added even when its copy or read failed, but the error reply at the end
            // discards the list.
            files.add(item);
            return true;
        });
        if (failure[0] != null) return makeError("Выгрузка не удалась: " + failure[0].getMessage());
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("objectName", object.fqn());
        if (target != null) out.addProperty("outputPath", target.toString());
        out.add("files", files);
        return out;
    }
}
