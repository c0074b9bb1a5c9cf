/*
 * rebuild_project: a clean build of the project (its checks run anew) in a workspace job that
 * goes on after the call returns.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A tool that starts a clean rebuild of one project in the background and reports only that the
 * rebuild was started.
 */
public class CleanProjectCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "rebuild_project";
    }

    @Override
    public String getDescription() {
        return "Полная пересборка проекта (очистка и сборка, проверки выполняются заново) в фоне:"
            + " вызов возвращается сразу, результат — в get_validation_errors.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY + "}}")
            .getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) {
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        WorkspaceJob job = new WorkspaceJob("Пересборка проекта " + project.getName()) {
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                // Clean comes first and drops the project's build state; the full build then runs
                // every builder from scratch.
                project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
                // A CoreException thrown by either build ends the job with an error status; the
                // caller has already had its answer.
                project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
                return Status.OK_STATUS;
            }
        };
        // The build rule keeps this job from running at the same time as other work that holds a
        // conflicting scheduling rule.
        job.setRule(project.getWorkspace().getRuleFactory().buildRule());
        // schedule only queues the job, so the reply below says nothing about whether the build
        // succeeded.
        job.schedule();
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("projectName", project.getName());
        out.addProperty("started", true);
        out.addProperty("note", "Пересборка запущена в фоне; повторять вызов не нужно. Ошибки — get_validation_errors.");
        return out;
    }
}
