/*
 * Gates tool calls on the state of the Eclipse workspace and a 1C project, returning null when a
 * call may proceed and otherwise a JSON error object. The checks are layered: checkWorkspace runs
 * first inside checkProject, which in turn runs first inside checkBmReady, so each level may
 * assume the earlier ones passed. Project lookup by name, or the first open project with one of
 * three 1C natures when no name is given, is shared through getV8Project and findFirstV8Project.
 * Error texts are enriched with the open 1C projects in this workspace and with other running
 * instances from InstanceRegistry. Every failure, thrown exceptions included, ends up in the same
 * error shape built by makeError.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Проверяет состояние проекта перед выполнением инструмента.
 * <p>
 * Два уровня проверки:
 * <ul>
 *   <li>{@link #checkProject(String)} — лёгкая: workspace + проект существует и открыт
 *       + это проект 1С. Состояние модели не читается.</li>
 *   <li>{@link #checkBmReady(String)} — полная: то, что выше, плюс модель проекта
 *       уже доступна.</li>
 * </ul>
 * <p>
 * Также проверяет валидность переданного имени проекта.
 * Если условие не выполнено — возвращает понятную ошибку.
 * <p>
 * Возвращает {@code null} если всё в порядке, JsonObject с ошибкой если проверка не прошла.
 */
public class ProjectStateChecker {

    /**
     * Проверка рабочей области: workspace и его корень доступны.
     */
    public static JsonObject checkWorkspace() {
        try {
            // ResourcesPlugin.getWorkspace throws IllegalStateException while the workspace is not
            // yet available, which the first catch reports as "not ready" rather than as a generic
            // failure.
            org.eclipse.core.resources.IWorkspace workspace = ResourcesPlugin.getWorkspace();
            if (workspace == null) {
                return makeError("Workspace is not available. EDT may still be loading.");
            }

            org.eclipse.core.resources.IWorkspaceRoot root = workspace.getRoot();
            if (root == null) {
                return makeError("Workspace root is null. EDT may still be initializing.");
            }

            return null; // Workspace готов
        } catch (IllegalStateException e) {
            return makeError("Workspace is not ready: " + e.getMessage());
        } catch (Exception e) {
            return makeError("Failed to access workspace: " + e.getMessage());
        }
    }

    /**
     * Лёгкая проверка: проект существует, открыт и это проект 1С — состояние модели не читается.
     * Без имени проекта достаточно хотя бы одного открытого проекта 1С.
     */
    public static JsonObject checkProject(String projectName) {
        // The workspace check runs first, so the getRoot call below can rely on an available
        // workspace.
        JsonObject wsError = checkWorkspace();
        if (wsError != null) return wsError;

        try {
            org.eclipse.core.resources.IWorkspace workspace = ResourcesPlugin.getWorkspace();

            // An empty name is treated like null: any open 1C project is then enough.
            if (projectName != null && !projectName.isEmpty()) {
                // getProject returns a handle even for a project that does not exist, so existence
                // is tested separately with exists().
                IProject project = workspace.getRoot().getProject(projectName);
                if (project == null || !project.exists()) {
                    // Only the not-found case appends otherInstancesPart, since a missing project
                    // may live in another instance's workspace; the closed and non-1C cases only
                    // list what is open here.
                    return makeError("Проект '" + projectName + "' в этой рабочей области не найден."
                        + openProjectsPart(workspace) + otherInstancesPart());
                }
                if (!project.isOpen()) {
                    return makeError("Проект '" + projectName + "' есть в рабочей области, но ЗАКРЫТ"
                        + " — пока он закрыт, ни модель, ни код читать нечем. Откройте его в"
                        + " среде разработки (в дереве проектов: правая кнопка → Open Project)"
                        + " и повторите вызов." + openProjectsPart(workspace));
                }
                if (!isV8Project(project)) {
                    return makeError("Проект '" + projectName + "' открыт, но это НЕ проект 1С"
                        + " (нет признаков конфигурации, расширения или проекта внешних обработок)."
                        + openProjectsPart(workspace));
                }
            } else {
                // Проект не задан — достаточно, чтобы в workspace был хоть один открытый проект 1С
                if (findFirstV8Project(workspace) == null) {
                    return makeError(
                        "No open 1C projects found in workspace. Open a 1C configuration project in EDT first.");
                }
            }

            return null;
        } catch (Exception e) {
            return makeError("Failed to check project state: " + e.getMessage());
        }
    }

    /**
     * Полная проверка: проект + модель проекта доступна. Для тулов, которые читают
     * состояние модели.
     */
    public static JsonObject checkBmReady(String projectName) {
        JsonObject projectError = checkProject(projectName);
        if (projectError != null) return projectError;

        try {
            // checkProject has already confirmed that the named project is open and is a 1C
            // project, or that an unnamed call has at least one; the null branch covers a project
            // closed or removed between the two lookups.
            IProject project = getV8Project(projectName);
            if (project == null) {
                return makeError("Project not available");
            }

            // External-objects projects are judged by AbstractMcpTool.isProjectBmReadyFor, while
            // configuration and extension projects count as ready once a configuration object can
            // be obtained; the boolean passed to makeLoadingError only changes which model the
            // message names.
            if (project.hasNature("com._1c.g5.v8.dt.core.V8ExternalObjectsNature")) {
                if (!AbstractMcpTool.isProjectBmReadyFor(project)) {
                    return makeLoadingError(project.getName(), true);
                }
            } else {
                if (getConfiguration(project) == null) {
                    return makeLoadingError(project.getName(), false);
                }
            }

            return null;
        } catch (Exception e) {
            // Any exception here is reported as a probable reload, inviting a retry, rather than
            // as a hard failure.
            return makeError("Модель проекта недоступна: " + e.getMessage()
                + ". Вероятно, проект ещё загружается или перезапускается — повтори"
                + " вызов через несколько секунд.");
        }
    }

    /**
     * Стандартная полная проверка для большинства тулов (синоним {@link #checkBmReady(String)}).
     */
    public static JsonObject fullCheck(String projectName) {
        return checkBmReady(projectName);
    }

    /**
     * Получает IProject по имени, если он существует и открыт; без имени — первый открытый проект 1С.
     */
    public static IProject getV8Project(String projectName) {
        // Unlike checkProject, a named project is returned without checking its natures, so
        // callers needing a 1C project depend on checkProject having run first. Any exception
        // yields null.
        try {
            org.eclipse.core.resources.IWorkspace workspace = ResourcesPlugin.getWorkspace();
            if (projectName != null && !projectName.isEmpty()) {
                IProject project = workspace.getRoot().getProject(projectName);
                if (project != null && project.exists() && project.isOpen()) {
                    return project;
                }
                return null;
            } else {
                return findFirstV8Project(workspace);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Перечень открытых здесь проектов 1С — чтобы не гадать, куда обращаться, если проекта тут нет. */
    private static String openProjectsPart(org.eclipse.core.resources.IWorkspace workspace) {
        try {
            StringBuilder names = new StringBuilder();
            // count is incremented before the limit test, so at most 12 names are written: the
            // 13th match adds a separator and an ellipsis instead of its name, then the loop
            // stops. Example: 15 open 1C projects give 12 quoted names followed by ", …".
            int count = 0;
            for (IProject p : workspace.getRoot().getProjects()) {
                if (!p.isOpen() || !isV8Project(p)) continue;
                if (count++ > 0) names.append(", ");
                if (count > 12) {                       // длинную рабочую область не выливаем целиком
                    names.append("…");
                    break;
                }
                names.append('\'').append(p.getName()).append('\'');
            }
            // count covers only open 1C projects, because others are skipped before it is
            // incremented, so zero means none at all.
            if (count == 0) {
                return " Открытых проектов 1С в этой рабочей области нет вовсе.";
            }
            return " Открыты здесь: " + names + "."
                + " Объекты расширения лежат в ОТДЕЛЬНОМ проекте ('Конфигурация.Расширение'),"
                + " а не внутри проекта конфигурации.";
        } catch (Exception e) {
            // An empty string drops only this hint; the caller's main message is still returned.
            return "";
        }
    }

    /** Сведения о других запущенных средах разработки из {@code InstanceRegistry}. */
    private static String otherInstancesPart() {
        try {
            List<InstanceRegistry.Instance> others = InstanceRegistry.readOthersAlive();
            // A null result and an empty list both produce the "no other instances" hint.
            if (others == null || others.isEmpty()) {
                return " Других запущенных сред разработки на машине нет: если проект живёт в другой"
                    + " рабочей области, её среду надо открыть — сам он не появится. Что открыто"
                    + " здесь — list_workspace_projects.";
            }
            StringBuilder sb = new StringBuilder(" Запущены и ДРУГИЕ среды разработки: ");
            int n = 0;
            for (InstanceRegistry.Instance o : others) {
                // n only controls the comma separator; every live instance's workspace is listed,
                // with no cap, unlike openProjectsPart.
                if (n++ > 0) sb.append(", ");
                sb.append(o.workspace);
            }
            sb.append(". Проект может быть открыт там — вызов уйдёт туда сам, если имя указано верно;"
                + " полный перечень по всем средам — list_workspace_projects. Нужной среды"
                + " в списке нет — её надо открыть.");
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Проект открыт, но его модель ещё недоступна. */
    private static JsonObject makeLoadingError(String projectName, boolean externalModel) {
        // Besides the base error fields, the loading error carries projectLoading and retryable
        // set to true, so callers can tell a transient loading state from other ProjectStateError
        // results.
        JsonObject error = makeError("Проект '" + projectName + "' ещё загружается или перезапускается"
            + " — модель " + (externalModel ? "внешних обработок и отчётов" : "конфигурации")
            + " пока недоступна. Так бывает сразу после открытия рабочей области, пересборки проекта"
            + " и обновления из хранилища; на большой конфигурации загрузка занимает минуты."
            + " Ничего не применено. Подожди и повтори тот же вызов с теми же параметрами —"
            + " повтор безопасен.");
        error.addProperty("projectLoading", true);
        error.addProperty("retryable", true);
        error.addProperty("hint", "Пока проект грузится, любые вызовы по нему отвечают так же;"
            + " остальные проекты рабочей области доступны. Готовность видна по этому же вызову:"
            + " он перестанет отвечать отказом.");
        return error;
    }

    /**
     * Every error shares success=false, the message under "error" and errorType
     * "ProjectStateError", which the loading error then extends.
     */
    private static JsonObject makeError(String message) {
        JsonObject err = new JsonObject();
        err.addProperty("success", false);
        err.addProperty("error", message);
        err.addProperty("errorType", "ProjectStateError");
        return err;
    }

    private static IProject findFirstV8Project(org.eclipse.core.resources.IWorkspace workspace) {
        try {
            // Returns the first match in the order getProjects yields; an exception is swallowed
            // and gives null, which checkProject reports as no open 1C projects.
            for (IProject p : workspace.getRoot().getProjects()) {
                if (p.isOpen() && isV8Project(p)) {
                    return p;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    private static boolean isV8Project(IProject project) {
        try {
            // A project counts as 1C if it has any one of the three nature ids; hasNature throws
            // for a closed or missing project, and the catch turns that into false.
            return project.hasNature("com._1c.g5.v8.dt.core.V8ConfigurationNature")
                || project.hasNature("com._1c.g5.v8.dt.core.V8ExtensionNature")
                || project.hasNature("com._1c.g5.v8.dt.core.V8ExternalObjectsNature");
        } catch (Exception e) {
            return false;
        }
    }

    private static Object getConfiguration(IProject project) {
        // A null result from AbstractMcpTool.getConfigurationFor is what checkBmReady reads as the
        // configuration model still loading.
        return AbstractMcpTool.getConfigurationFor(project);
    }
}
