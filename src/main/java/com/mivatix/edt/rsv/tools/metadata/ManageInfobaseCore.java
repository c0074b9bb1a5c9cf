/*
 * manage_infobase: the project's infobases. operation = list (the bindings), create (a new file
 * infobase through the platform, bound to the project), bind (an existing file infobase) and
 * unbind (the binding only; the infobase's files stay). Blocking dialogs of the environment, when
 * there are any, are reported with the answer.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.server.ModalDialogProbe;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdaterCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.resources.IProject;

/**
 * Every operation first resolves the project, then changes the stored application list if needed,
 * and ends with the project's current bindings and any blocking dialogs the probe finds.
 */
public class ManageInfobaseCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "manage_infobase";
    }

    @Override
    public String getDescription() {
        return "Информационные базы проекта: operation = list (привязки), create (новая файловая база"
            + " в path, по умолчанию в .infobases рабочей области, и её привязка к проекту), bind"
            + " (привязать существующую файловую базу path), unbind (снять привязку applicationId).";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY + ","
            + "\"operation\":{\"type\":\"string\",\"enum\":[\"list\",\"create\",\"bind\",\"unbind\"]},"
            + "\"path\":{\"type\":\"string\",\"description\":\"Каталог файловой базы\"},"
            + "\"name\":{\"type\":\"string\"},\"applicationId\":{\"type\":\"string\"}},\"required\":[\"operation\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        // The project check runs before the operation is read, so even list and unknown operations
        // fail here when the project cannot be resolved.
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        // operation is not checked up front: create, bind and unbind are matched below, and any
        // other value except list is rejected at the last branch.
        String operation = AbstractMcpToolCore.arg(params, "operation");
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("operation", operation);
        String pathArg = AbstractMcpToolCore.arg(params, "path");
        if ("create".equals(operation) || "bind".equals(operation)) {
            // With no path, the infobase directory is <workspace root>/.infobases/<project name>;
            // for example, project Demo in workspace /ws gives /ws/.infobases/Demo.
            Path path = pathArg != null ? Paths.get(pathArg)
                : project.getWorkspace().getRoot().getLocation().toFile().toPath().resolve(".infobases").resolve(project.getName());
            if ("create".equals(operation)) {
                // create runs the platform with CREATEINFOBASE and the connection string
                // File="<path>"; the returned text goes back to the caller as log, and the binding
                // below is added in the same call.
                out.addProperty("log", ApplicationUpdaterCore.runPlatform("CREATEINFOBASE", "File=\"" + path + "\""));
            } else if (!Files.isRegularFile(path.resolve("1Cv8.1CD"))) {
                return makeError("В каталоге " + path + " нет файловой информационной базы.");
            }
            ApplicationUpdaterCore.Application app = new ApplicationUpdaterCore.Application();
            // The id is "ib-" plus the first 8 characters of a random UUID, for example
            // "ib-3f2a9c1e"; it is returned as applicationId for later unbind or update calls.
            app.id = "ib-" + UUID.randomUUID().toString().substring(0, 8);
            app.projectName = project.getName();
            app.path = path.toString();
            String name = AbstractMcpToolCore.arg(params, "name");
            // Without a name argument, the binding is named after the project.
            app.name = name != null ? name : project.getName();
            // The whole list is read, the new entry appended and the whole list saved, so existing
            // bindings are kept.
            List<ApplicationUpdaterCore.Application> list = ApplicationUpdaterCore.applications();
            list.add(app);
            ApplicationUpdaterCore.save(list);
            out.addProperty("applicationId", app.id);
        } else if ("unbind".equals(operation)) {
            String id = AbstractMcpToolCore.arg(params, "applicationId");
            List<ApplicationUpdaterCore.Application> list = ApplicationUpdaterCore.applications();
            // removeIf returns false when no entry has that id; a missing id or no match both give
            // the error, and save is then skipped, so nothing is written.
            if (id == null || !list.removeIf(a -> a.id.equals(id))) return makeError("Приложение '" + id + "' не найдено.");
            ApplicationUpdaterCore.save(list);
        } else if (!"list".equals(operation)) {
            return makeError("Неизвестная операция '" + operation + "'. Операции: list, create, bind, unbind.");
        }
        // Because this runs after the change, create, bind and unbind all answer with the bindings
        // as they are after it.
        out.add("applications", ListApplicationsCore.describe(project.getName()));
        JsonArray dialogs = ModalDialogProbe.blockingDialogs();
        // Dialogs are added only when the probe returns a non-empty array.
        if (dialogs != null && dialogs.size() > 0) out.add("blockingDialogs", dialogs);
        return out;
    }
}
