/*
 * list_applications: the applications (file infobases) bound to the projects, with their id,
 * path and update state.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdater;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdaterCore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class ListApplicationsCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "list_applications";
    }

    @Override
    public String getDescription() {
        return "Приложения (информационные базы), привязанные к проектам: applicationId, вид, путь,"
            + " состояние обновления (NEVER_UPDATED, UPDATED, UPDATE_REQUIRED, UPDATING, FAILED).";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY + "}}")
            .getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) {
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        // An unknown project name is not an error here and just gives an empty list, while an
        // absent one gives every application.
        out.add("applications", describe(projectName));
        return out;
    }

    /** The applications of one project, or of all projects when projectName is empty. */
    static JsonArray describe(String projectName) {
        JsonArray list = new JsonArray();
        for (ApplicationUpdaterCore.Application a : ApplicationUpdaterCore.applications()) {
            // An empty or null projectName keeps every application. Otherwise the project name
            // must match exactly, case included.
            if (projectName != null && !projectName.isEmpty() && !projectName.equals(a.projectName)) continue;
            // The workspace returns a handle even for a project that does not exist, so the isOpen
            // check below decides where the state comes from.
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(a.projectName);
            JsonObject item = new JsonObject();
            item.addProperty("applicationId", a.id);
            item.addProperty("projectName", a.projectName);
            item.addProperty("name", a.name);
            // Kind is always "file", since the applications read here are file infobases.
            item.addProperty("kind", "file");
            item.addProperty("path", a.path);
            // For an open project the state comes from ApplicationUpdater at call time. For a
            // closed one it is the state stored with the application.
            item.addProperty("updateState", project.isOpen() ? ApplicationUpdater.getUpdateState(project, a.id) : a.state);
            // lastUpdate appears only when the application has one.
            if (a.lastUpdate != null) item.addProperty("lastUpdate", a.lastUpdate);
            list.add(item);
        }
        return list;
    }
}
