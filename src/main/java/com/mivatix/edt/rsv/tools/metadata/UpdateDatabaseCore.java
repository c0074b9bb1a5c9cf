/*
 * sync_database: updates the application's infobase from the project and its extensions through
 * ApplicationUpdater. The update goes on after the call's budget runs out; a repeat with the same
 * parameters then reports its state or its outcome instead of starting a second update.
 * diagnoseUpdateState=true reports what an update would change, without changing anything.
 * questionMode says how the questions of the update are answered (see SessionQuestionInterceptor).
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdater;
import com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdaterCore;
import com.mivatix.edt.rsv.tools.yaxunit.SessionQuestionInterceptor;

import org.eclipse.core.resources.IProject;

/**
 * Resolves the project and its application, then either returns a read-only diagnosis or hands the
 * update to runOnce, keyed by the call itself.
 */
public class UpdateDatabaseCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "sync_database";
    }

    @Override
    public String getDescription() {
        return "Обновление информационной базы приложения (applicationId, по умолчанию — база проекта)"
            + " из проекта и его расширений. diagnoseUpdateState=true — что уйдёт в базу, без изменений."
            + " questionMode (off, observe, autoTerminate, answer, capture) и answerCode — как отвечать на"
            + " вопросы обновления, например о сеансах, занявших базу. Долгое обновление идёт в фоне.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY + ","
            + "\"applicationId\":{\"type\":\"string\"},\"diagnoseUpdateState\":{\"type\":\"boolean\"},\"force\":{\"type\":\"boolean\"},"
            + "\"questionMode\":{\"type\":\"string\",\"enum\":[\"off\",\"observe\",\"autoTerminate\",\"answer\",\"capture\"]},"
            + "\"answerCode\":{\"type\":\"string\"}}}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        String applicationId = AbstractMcpToolCore.arg(params, "applicationId");
        // A null applicationId asks find for the project's own binding; the two error texts below
        // differ by whether an id was given.
        ApplicationUpdaterCore.Application app = ApplicationUpdaterCore.find(project, applicationId);
        if (app == null) {
            return makeError(applicationId == null ? "К проекту " + project.getName() + " не привязана база — manage_infobase operation=create."
                : "Приложение '" + applicationId + "' не найдено. Приложения — list_applications.");
        }
        // The diagnosis returns before runOnce and before any update, so it reports updateState
        // and differences without starting or joining a background run.
        if (params.has("diagnoseUpdateState") && params.get("diagnoseUpdateState").getAsBoolean()) {
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.addProperty("applicationId", app.id);
            out.addProperty("updateState", ApplicationUpdater.getUpdateState(project, app.id));
            out.add("differences", ApplicationUpdaterCore.differences(project, app.id));
            return out;
        }
        JsonObject options = new JsonObject();
        // Of the question settings, only answerCode goes into options, passed as the element
        // given; questionMode is turned into a Mode below.
        if (params.has("answerCode")) options.add("answerCode", params.get("answerCode"));
        // The runOnce key joins the tool name, the application id and the full params text, so a
        // call that differs in any parameter gets a key of its own. force is true only when
        // present and true.
        return AbstractMcpToolCore.runOnce(getName() + "|" + app.id + "|" + params, () -> ApplicationUpdater.update(project, app.id,
            mode(AbstractMcpToolCore.arg(params, "questionMode")), params.has("force") && params.get("force").getAsBoolean(), options));
    }

    /**
     * Maps questionMode to an interceptor mode; a null or unknown value gives OFF. The switch is
     * case-sensitive, so "Answer" also gives OFF.
     */
    private static SessionQuestionInterceptor.Mode mode(String questionMode) {
        if (questionMode == null) return SessionQuestionInterceptor.Mode.OFF;
        switch (questionMode) {
            case "observe": return SessionQuestionInterceptor.Mode.OBSERVE;
            case "autoTerminate": return SessionQuestionInterceptor.Mode.AUTO_TERMINATE;
            case "answer": return SessionQuestionInterceptor.Mode.ANSWER;
            case "capture": return SessionQuestionInterceptor.Mode.CAPTURE;
            default: return SessionQuestionInterceptor.Mode.OFF;
        }
    }
}
