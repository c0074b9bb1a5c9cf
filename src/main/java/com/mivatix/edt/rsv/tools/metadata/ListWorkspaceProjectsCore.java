/*
 * list_workspace_projects: the open 1C projects of this workspace with their kind, version and
 * links (a configuration's extensions, an extension's configuration), and the projects of the
 * other running EDT instances found through RemoteRouter.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.server.RemoteRouter;
import com.mivatix.edt.rsv.server.WorkspaceObjectLookup;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Builds one reply from three sources: the workspace root location, one entry per project returned
 * by openV8Projects, and the projects that listRemoteInstances reports for other running EDT
 * instances.
 */
public class ListWorkspaceProjectsCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "list_workspace_projects";
    }

    @Override
    public String getDescription() {
        return "Открытые проекты 1С рабочей области: вид (configuration / extension / externalObjects),"
            + " версия, связи конфигурации и расширений; проекты других запущенных EDT.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{}}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        // getLocation can return null, and the workspace field is then written as JSON null rather
        // than left out.
        IPath location = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        out.addProperty("workspace", location == null ? null : location.toOSString());
        // The default project is resolved once before the loop, and only the item equal to it gets
        // "default": true; all other items omit the field.
        IProject defaultProject = AbstractMcpToolCore.resolveDefaultProject();
        JsonArray projects = new JsonArray();
        for (IProject p : AbstractMcpToolCore.openV8Projects()) {
            JsonObject item = new JsonObject();
            item.addProperty("name", p.getName());
            item.addProperty("kind", WorkspaceObjectLookup.projectType(p));
            AbstractMcpToolCore.MdObject configuration = (AbstractMcpToolCore.MdObject) getConfiguration(p);
            // When getConfiguration yields no object for a project, its item has no version and no
            // synonym fields.
            if (configuration != null) {
                item.addProperty("version", configuration.text("version"));
                putSynonymFields(item, configuration, null);
            }
            // The extension test comes first, so a project that is an extension never gets an
            // extensions list; baseProject is written as JSON null when no base project is found.
            if (AbstractMcpToolCore.isExtensionProject(p)) {
                IProject base = AbstractMcpToolCore.baseProject(p);
                item.addProperty("baseProject", base == null ? null : base.getName());
            } else if (AbstractMcpToolCore.isConfigurationProject(p)) {
                JsonArray extensions = new JsonArray();
                for (IProject linked : AbstractMcpToolCore.linkedProjects(p)) {
                    // linkedProjects is filtered against the project itself, so the extensions
                    // array names only the other linked projects.
                    if (!linked.equals(p)) extensions.add(linked.getName());
                }
                item.add("extensions", extensions);
            }
            if (p.equals(defaultProject)) item.addProperty("default", true);
            projects.add(item);
        }
        out.add("projects", projects);
        JsonArray others = new JsonArray();
        // This instance's own port is passed to listRemoteInstances, and each returned instance
        // becomes an object holding its workspace, port and project names.
        for (RemoteRouter.RemoteInstance inst : RemoteRouter.listRemoteInstances(RemoteRouter.selfPort())) {
            JsonObject o = new JsonObject();
            o.addProperty("workspace", inst.workspace);
            o.addProperty("port", inst.port);
            JsonArray names = new JsonArray();
            inst.projects.forEach(names::add);
            o.add("projects", names);
            others.add(o);
        }
        // The otherEdtInstances field appears only when at least one remote instance came back;
        // otherwise the reply has no such key.
        if (others.size() > 0) out.add("otherEdtInstances", others);
        return out;
    }
}
