/*
 * Provides the shared base for tool handlers. Project, configuration, visibility and
 * external-object questions go through invokeCore to a core class that is loaded once and called
 * by reflection. Static tables and helpers here turn metadata addresses into source-relative .bsl
 * paths, borrow OSGi services for a single call, and read localized synonyms from model objects by
 * reflection. needsNoManualEditReminder decides whether a result should carry the no-manual-edit
 * warning. The only shared mutable state is the cached core class, and instances keep no state of
 * their own.
 */
package com.mivatix.edt.rsv.tools;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Base class for MCP tools.
 *
 * <p>The 1C:EDT-specific logic lives in {@code AbstractMcpToolCore}, which is
 * loaded at runtime (through the protected loader when it is ready) and called
 * through reflection.</p>
 *
 * <p>The module metadata tables ({@code MODULE_TYPE_TO_FEATURE},
 * {@code MODULE_FILES}, {@code TYPE_FOLDERS}), the OSGi-facade methods
 * ({@code withService}) and the plain file / string helpers stay here.</p>
 */
public abstract class AbstractMcpTool implements IMcpTool {

	protected static final ILog LOG = Platform.getLog(AbstractMcpTool.class);

	// ---------------------------------------------------------------------
	// Reflective dispatch into AbstractMcpToolCore
	// ---------------------------------------------------------------------

	private static final String CORE_FQN =
		"com.mivatix.edt.rsv.tools.AbstractMcpToolCore";

	/**
	 * Volatile so that a thread taking the unlocked fast path in core() sees only a fully assigned
	 * class reference.
	 */
	private static volatile Class<?> coreCls;
	private static final Object CORE_LOCK = new Object();

	/** Loads AbstractMcpToolCore (protected loader when available). */
	private static Class<?> core() {
		// Reads the volatile field once into a local, so the null check and the return use the
		// same value.
		Class<?> c = coreCls;
		if (c != null) {
			return c;
		}
		synchronized (CORE_LOCK) {
			// Checked again under the lock because another thread may have loaded the class while
			// this one waited.
			if (coreCls != null) {
				return coreCls;
			}
			try {
				// The loader is chosen only on the first successful load. Once coreCls is set,
				// later changes in the ready state never reload it.
				if (ProtectionBootstrap.isReady()) {
					coreCls = ProtectionBootstrap.getProtectedLoader()
						.loadProtectedClass(CORE_FQN);
				} else {
					coreCls = Class.forName(CORE_FQN);
				}
			} catch (Throwable t) {
				// Any failure, including linkage errors, becomes a RuntimeException. coreCls stays
				// null, so the next call tries the load again.
				throw new RuntimeException("Failed to load AbstractMcpToolCore: " + t.getMessage(), t);
			}
			return coreCls;
		}
	}

	/**
	 * Finds a public static method by its exact declared parameter types, so callers must pass the
	 * declared types (for example EObject.class) rather than a runtime subclass. The unchecked
	 * cast means a wrong expected type shows up as a ClassCastException at the caller's
	 * assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T invokeCore(String name, Class<?>[] paramTypes, Object... args) {
		try {
			Method m = core().getMethod(name, paramTypes);
			return (T) m.invoke(null, args);
		} catch (java.lang.reflect.InvocationTargetException ite) {
			// Unwraps the reflective wrapper so callers see the core method's own RuntimeException
			// or Error unchanged. Only checked exceptions are wrapped, with the method name added.
			Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException("AbstractMcpToolCore." + name + " failed: " + cause.getMessage(), cause);
		} catch (Throwable t) {
			// Covers lookup and access failures from getMethod/invoke and a failed core() load.
			// Exceptions rethrown by the branch above are not caught here again.
			throw new RuntimeException("AbstractMcpToolCore." + name + " dispatch failed: " + t.getMessage(), t);
		}
	}

	// =====================================================================
	// Pure static helpers
	// =====================================================================

	/** Reminder text telling an agent not to edit 1С files directly. */
	public static final String AGENT_STOP_NO_MANUAL_EDIT =
		"ЗАПРЕЩЕНО редактировать файлы 1С (.mdo/.form/.bsl/.dcs и другие в src) напрямую через Edit/Write/скрипты — модель EDT и файлы рассинхронизируются, проект будет сломан.";

	/**
	 * Maps a module type to a lower-camel feature name. It has no FormModule key, while
	 * MODULE_FILES has no plain Module key, so the two tables are not interchangeable.
	 */
	public static final Map<String, String> MODULE_TYPE_TO_FEATURE;
	static {
		Map<String, String> m = new HashMap<>();
		m.put("ObjectModule", "objectModule");
		m.put("ManagerModule", "managerModule");
		m.put("RecordSetModule", "recordSetModule");
		m.put("CommandModule", "commandModule");
		m.put("ValueManagerModule", "valueManagerModule");
		m.put("Module", "module");
		MODULE_TYPE_TO_FEATURE = Collections.unmodifiableMap(m);
	}

	/**
	 * File name of each module kind inside the object's folder. FormModule maps to Module.bsl,
	 * which resolveModulePath places under Forms/<formName>/.
	 */
	public static final Map<String, String> MODULE_FILES;
	static {
		Map<String, String> m = new HashMap<>();
		m.put("ObjectModule", "ObjectModule.bsl");
		m.put("ManagerModule", "ManagerModule.bsl");
		m.put("FormModule", "Module.bsl");
		m.put("CommandModule", "CommandModule.bsl");
		m.put("RecordSetModule", "RecordSetModule.bsl");
		m.put("ValueManagerModule", "ValueManagerModule.bsl");
		MODULE_FILES = Collections.unmodifiableMap(m);
	}

	/**
	 * Maps a singular metadata type to its plural folder under src. The plurals are irregular
	 * (FilterCriterion → FilterCriteria, ChartOfAccounts → ChartsOfAccounts), so they cannot be
	 * derived by appending a suffix. Lookups are case-sensitive, and an unknown type yields null.
	 */
	public static final Map<String, String> TYPE_FOLDERS;
	static {
		Map<String, String> m = new HashMap<>();
		m.put("Document", "Documents");
		m.put("Catalog", "Catalogs");
		m.put("DataProcessor", "DataProcessors");
		m.put("Report", "Reports");
		m.put("ExternalReport", "ExternalReports");
		m.put("ExternalDataProcessor", "ExternalDataProcessors");
		m.put("InformationRegister", "InformationRegisters");
		m.put("AccumulationRegister", "AccumulationRegisters");
		m.put("AccountingRegister", "AccountingRegisters");
		m.put("CalculationRegister", "CalculationRegisters");
		m.put("Enum", "Enums");
		m.put("CommonModule", "CommonModules");
		m.put("ExchangePlan", "ExchangePlans");
		m.put("ChartOfCharacteristicTypes", "ChartsOfCharacteristicTypes");
		m.put("ChartOfAccounts", "ChartsOfAccounts");
		m.put("ChartOfCalculationTypes", "ChartsOfCalculationTypes");
		m.put("BusinessProcess", "BusinessProcesses");
		m.put("Task", "Tasks");
		m.put("Constant", "Constants");
		m.put("CommonForm", "CommonForms");
		m.put("CommonCommand", "CommonCommands");
		m.put("CommonAttribute", "CommonAttributes");
		m.put("HTTPService", "HTTPServices");
		m.put("WebService", "WebServices");
		m.put("IntegrationService", "IntegrationServices");
		m.put("WSReference", "WSReferences");
		m.put("XDTOPackage", "XDTOPackages");
		m.put("Subsystem", "Subsystems");
		m.put("Role", "Roles");
		m.put("FunctionalOption", "FunctionalOptions");
		m.put("FunctionalOptionsParameter", "FunctionalOptionsParameters");
		m.put("DefinedType", "DefinedTypes");
		m.put("FilterCriterion", "FilterCriteria");
		m.put("SessionParameter", "SessionParameters");
		m.put("EventSubscription", "EventSubscriptions");
		m.put("ScheduledJob", "ScheduledJobs");
		m.put("DocumentJournal", "DocumentJournals");
		m.put("DocumentNumerator", "DocumentNumerators");
		m.put("Sequence", "Sequences");
		m.put("Style", "Styles");
		m.put("StyleItem", "StyleItems");
		m.put("Language", "Languages");
		TYPE_FOLDERS = Collections.unmodifiableMap(m);
	}

	/** Error-text fragments of addressing / parameter errors; such errors need no «no manual edit» reminder. */
	private static final String[] ADDRESSING_REFUSAL_MARKERS = {
		"not found",
		"не найден",
		"не найдена",
		"не найдено",
		"нет такого",
		"неизвестн",
		"unknown parameter",
		"unknown operation",
		"не распознан",
		"не поддерживается",
		"не указан",
		"не передан",
		"is required",
		"обязателен",
		"обязательный параметр",
		"недопустимое имя",
		"недопустимый",
		"не является валидным",
		"неоднозначн",
		"нет открытых проектов",
		"не открыт",
		"лицензи",
		"профиле доступа",
	};
	/**
	 * Compared by exact equality with the result's "code" field, and checked before the text
	 * markers.
	 */
	private static final String[] ADDRESSING_REFUSAL_CODES = {
		"UNKNOWN_PARAMETERS",
		"SIGNIFICANT_PARAMETER_UNSUPPORTED",
	};

	/**
	 * Checks run in a fixed order: null gives false; an "exportSync" or "partial" key gives true;
	 * an error already quoting the reminder gives true; a refusal code gives false; an error text
	 * containing any marker gives false; otherwise true. A plain success with no error and no code
	 * therefore gets true. For example, {"error":"Object X not found"} matches "not found" and
	 * gives false.
	 */
	public static boolean needsNoManualEditReminder(JsonObject result) {
		if (result == null) {
			return false;
		}
		if (result.has("exportSync") || result.has("partial")) {
			return true;
		}
		// A missing or JSON-null error becomes the empty string, which contains no marker and so
		// falls through to true.
		String error = result.has("error") && !result.get("error").isJsonNull()
			? result.get("error").getAsString() : "";
		if (error.contains("ЗАПРЕЩЕНО редактировать файлы 1С")) {
			return true;
		}
		if (result.has("code") && !result.get("code").isJsonNull()) {
			String code = result.get("code").getAsString();
			for (String refusalCode : ADDRESSING_REFUSAL_CODES) {
				if (refusalCode.equals(code)) {
					return false;
				}
			}
		}
		// All markers are lowercase, so lowering the error text makes the match ignore case; for
		// example, "Unknown Parameter" matches.
		String lowerError = error.toLowerCase();
		for (String marker : ADDRESSING_REFUSAL_MARKERS) {
			if (lowerError.contains(marker)) {
				return false;
			}
		}
		return true;
	}

	// =====================================================================
	// Instance methods used by the tool handlers
	// =====================================================================

	protected JsonObject makeError(String message) {
		// Builds {"success":false,"error":message}. The "error" key is the same one
		// needsNoManualEditReminder reads.
		JsonObject result = new JsonObject();
		result.addProperty("success", false);
		result.addProperty("error", message);
		return result;
	}

	// --- Project resolution -------------------------------------------------

	protected IProject getProject(String projectName) {
		// A named project is returned only if it exists and is open, with no V8 check and no
		// fallback. Without a name, the core's default project is tried first, then the first open
		// V8 project in the order the workspace root lists them; the result is null when none
		// qualifies.
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		if (projectName != null && !projectName.isEmpty()) {
			IProject p = workspace.getRoot().getProject(projectName);
			// A missing or closed named project gives null, never a different project.
			return p.exists() && p.isOpen() ? p : null;
		}
		IProject explicit = resolveDefaultProject();
		if (explicit != null) {
			return explicit;
		}
		for (IProject p : workspace.getRoot().getProjects()) {
			if (p.isOpen() && isV8Project(p)) {
				return p;
			}
		}
		return null;
	}

	protected IProject resolveDefaultProject() {
		// A null result here makes getProject fall back to scanning all open projects.
		return invokeCore("resolveDefaultProject", new Class<?>[0]);
	}

	protected JsonObject defaultProjectAmbiguityError() {
		return invokeCore("defaultProjectAmbiguityError", new Class<?>[0]);
	}

	protected Set<IProject> linkedProjects(IProject seed) {
		return invokeCore("linkedProjects", new Class<?>[]{IProject.class}, seed);
	}

	protected List<IProject> getAllProjects() {
		// Each project costs one reflective isV8Project call. The returned list is an unmodifiable
		// snapshot built at call time.
		List<IProject> result = new ArrayList<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen() && isV8Project(project)) {
				result.add(project);
			}
		}
		return Collections.unmodifiableList(result);
	}

	protected boolean isV8Project(IProject project) {
		// Boolean.TRUE.equals turns a null or non-Boolean core result into false; the two methods
		// below use the same pattern.
		return Boolean.TRUE.equals(
			invokeCore("isV8Project", new Class<?>[]{IProject.class}, project));
	}

	protected boolean isExtensionProject(IProject project) {
		return Boolean.TRUE.equals(
			invokeCore("isExtensionProject", new Class<?>[]{IProject.class}, project));
	}

	protected boolean isExternalObjectsProject(IProject project) {
		return Boolean.TRUE.equals(
			invokeCore("isExternalObjectsProject", new Class<?>[]{IProject.class}, project));
	}

	protected JsonObject activateAdoptedModule(IProject project, String objectMetadataFqn, String moduleType) {
		return invokeCore("activateAdoptedModule",
			new Class<?>[]{IProject.class, String.class, String.class},
			project, objectMetadataFqn, moduleType);
	}

	// --- OSGi service access ------------------------------------------------

	@SuppressWarnings("unchecked")
	protected <R> R withService(Class<?> serviceClass, Function<Object, R> action) {
		// The bundle context is looked up on every call and is null when the activator is absent
		// or stopping. The reference is released in finally even if the action throws, so the
		// action must not keep the service after it returns. A null return can mean no context, no
		// service, or an action that itself returned null.
		BundleContext ctx = Activator.getDefault() != null
			? Activator.getDefault().getBundleContext() : null;
		if (ctx == null) {
			logWarn("BundleContext is null — plugin may be stopping");
			return null;
		}
		ServiceReference<?> ref = ctx.getServiceReference(serviceClass);
		if (ref == null) {
			logWarn("OSGi service not found: " + serviceClass.getName());
			return null;
		}
		Object service = ctx.getService(ref);
		try {
			return service != null ? action.apply(service) : null;
		} finally {
			ctx.ungetService(ref);
		}
	}

	/**
	 * Same borrow-and-release flow as the class-based variant, but the lookup is by class-name
	 * string and failures give null without logging a warning.
	 */
	protected <R> R withService(String fqn, Function<Object, R> action) {
		BundleContext ctx = Activator.getDefault() != null
			? Activator.getDefault().getBundleContext() : null;
		if (ctx == null) {
			return null;
		}
		ServiceReference<?> ref = ctx.getServiceReference(fqn);
		if (ref == null) {
			return null;
		}
		Object service = ctx.getService(ref);
		try {
			return service != null ? action.apply(service) : null;
		} finally {
			ctx.ungetService(ref);
		}
	}

	// --- EDT Configuration access ------------------------------------------

	protected Object getConfiguration(IProject project) {
		// Returns Object, so callers cast to the configuration type they expect.
		// getConfigurationFor makes the same core call without needing an instance.
		return invokeCore("getConfiguration", new Class<?>[]{IProject.class}, project);
	}

	public static Object getConfigurationFor(IProject project) {
		return invokeCore("getConfiguration", new Class<?>[]{IProject.class}, project);
	}

	public static boolean isProjectBmReadyFor(IProject project) {
		// A null or non-Boolean answer from the core counts as not ready.
		Object r = invokeCore("isProjectBmReady", new Class<?>[]{IProject.class}, project);
		return Boolean.TRUE.equals(r);
	}

	protected Object getV8Project(IProject project) {
		return invokeCore("getV8Project", new Class<?>[]{IProject.class}, project);
	}

	// --- External data processors / reports ---------------------------------

	protected EObject findExternalRootObject(IProject project, String objectName) {
		return invokeCore("findExternalRootObject",
			new Class<?>[]{IProject.class, String.class}, project, objectName);
	}

	/**
	 * Makes two passes up the superclass chain, without looking at interfaces. The first pass
	 * accepts only External* names, so an external class anywhere in the chain wins over a plain
	 * DataProcessor/Report name lower down. The second pass maps the plain names to the external
	 * kinds; null means neither family was found.
	 */
	protected String getExternalRootObjectType(EObject rootObject) {
		if (rootObject == null) {
			return null;
		}
		for (Class<?> c = rootObject.getClass(); c != null; c = c.getSuperclass()) {
			String cn = c.getSimpleName();
			if (cn.equals("ExternalDataProcessorImpl") || cn.equals("ExternalDataProcessor")) {
				return "ExternalDataProcessor";
			}
			if (cn.equals("ExternalReportImpl") || cn.equals("ExternalReport")) {
				return "ExternalReport";
			}
		}
		for (Class<?> c = rootObject.getClass(); c != null; c = c.getSuperclass()) {
			String cn = c.getSimpleName();
			if (cn.equals("DataProcessorImpl") || cn.equals("DataProcessor")) {
				return "ExternalDataProcessor";
			}
			if (cn.equals("ReportImpl") || cn.equals("Report")) {
				return "ExternalReport";
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected List<Object[]> getAllExternalRootObjects() {
		// Each Object[] element's layout is defined by the core method, not here.
		return invokeCore("getAllExternalRootObjects", new Class<?>[0]);
	}

	// --- Visibility scope ----------------------------------------------------

	/**
	 * Result of {@link #computeVisibilityScope(EObject)}.
	 */
	public static final class VisibilityScope {
		/** Projects where this object is visible. */
		public final List<IProject> projects;
		/** Owner project of the object. */
		public final IProject ownerProject;
		/** Kind of the owner project. */
		public final String ownerKind;
		/** Human-readable reason for this scope. */
		public final String reason;

		/**
		 * Stores the given list reference as is, so later changes to that list are visible through
		 * projects.
		 */
		public VisibilityScope(List<IProject> projects, IProject ownerProject,
			String ownerKind, String reason) {
			this.projects = projects;
			this.ownerProject = ownerProject;
			this.ownerKind = ownerKind;
			this.reason = reason;
		}
	}

	/**
	 * Computes the set of projects a metadata object is visible in.
	 */
	protected VisibilityScope computeVisibilityScope(EObject metaObject) {
		// metaObject, null included, is handed to the core unchecked.
		return invokeCore("computeVisibilityScope", new Class<?>[]{EObject.class}, metaObject);
	}

	// --- File / string utilities -------------------------------------------

	protected String readFileContent(IFile file) throws IOException, CoreException {
		// Always decodes as UTF-8 in 4096-char chunks, whatever charset the workspace records for
		// the file. The try-with-resources closes both the reader and the underlying stream.
		try (InputStream is = file.getContents();
			 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int len;
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			return sb.toString();
		}
	}

	/**
	 * Looks up a public no-arg getter on the runtime class. Any failure, such as a missing getter
	 * or one that throws, gives null, so null means both "absent" and "failed". getSynonym results
	 * go through extractLocalString instead of toString.
	 */
	protected String getStringProperty(Object obj, String getterName) {
		try {
			Method getter = obj.getClass().getMethod(getterName);
			Object result = getter.invoke(obj);
			if (result == null) {
				return null;
			}
			if ("getSynonym".equals(getterName)) {
				return extractLocalString(result);
			}
			return result.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * First tries get(Object) with "ru"; if that is null, it reads the first entry through size()
	 * and get(int) and takes its getValue(). The index path runs only when the object has both
	 * get(Object) and get(int). An object without get(Object) throws at the first lookup and goes
	 * straight to the toString fallback.
	 */
	protected String extractLocalString(Object localStringMap) {
		try {
			Method getMethod = localStringMap.getClass().getMethod("get", Object.class);
			Object ruValue = getMethod.invoke(localStringMap, "ru");
			if (ruValue != null) {
				return ruValue.toString();
			}
			Method sizeMethod = localStringMap.getClass().getMethod("size");
			int size = (int) sizeMethod.invoke(localStringMap);
			if (size > 0) {
				Method getByIndexMethod = localStringMap.getClass().getMethod("get", int.class);
				Object entry = getByIndexMethod.invoke(localStringMap, 0);
				if (entry != null) {
					Method getValueMethod = entry.getClass().getMethod("getValue");
					Object value = getValueMethod.invoke(entry);
					if (value != null) {
						return value.toString();
					}
				}
			}
		} catch (Exception e) {
			// Fall through
		}
		// toString output that looks like an entry or collection dump (a "[" prefix or the entry
		// implementation's class name) is rejected as null; any other string is returned.
		String str = localStringMap.toString();
		if (str.contains("LocalStringMapEntryImpl") || str.startsWith("[")) {
			return null;
		}
		return str;
	}

	/**
	 * Keeps entry order and skips null entries and empty values. If reflection fails partway, it
	 * returns the entries collected so far. A repeated key overwrites the value but keeps its
	 * first position.
	 */
	protected LinkedHashMap<String, String> extractSynonymMap(Object metadata) {
		LinkedHashMap<String, String> out = new LinkedHashMap<>();
		if (metadata == null) {
			return out;
		}
		try {
			Method getSyn = metadata.getClass().getMethod("getSynonym");
			Object ls = getSyn.invoke(metadata);
			if (ls == null) {
				return out;
			}
			int size = (int) ls.getClass().getMethod("size").invoke(ls);
			for (int i = 0; i < size; i++) {
				Object entry = ls.getClass().getMethod("get", int.class).invoke(ls, i);
				if (entry == null) {
					continue;
				}
				Object key = entry.getClass().getMethod("getKey").invoke(entry);
				Object value = entry.getClass().getMethod("getValue").invoke(entry);
				if (key != null && value != null && !value.toString().isEmpty()) {
					out.put(key.toString(), value.toString());
				}
			}
			return out;
		} catch (Exception ignored) {
			return out;
		}
	}

	/**
	 * Example: synonyms {ru:"A", en:"B"} with lang "en" give synonym "B" plus synonyms {ru,en}.
	 * {ru:"A"} with no lang gives only synonym "A". {en:"B"} with lang "ru" has no ru entry, so it
	 * falls back to the first value "B" and also adds synonyms {en:"B"}. An empty map adds
	 * nothing.
	 */
	protected void putSynonymFields(JsonObject target, Object metadata, String requestedLang) {
		LinkedHashMap<String, String> syn = extractSynonymMap(metadata);
		if (syn.isEmpty()) {
			return;
		}
		String lang = (requestedLang != null && !requestedLang.isEmpty()) ? requestedLang : "ru";
		String primary = syn.containsKey(lang) ? syn.get(lang)
			: (syn.containsKey("ru") ? syn.get("ru") : syn.values().iterator().next());
		if (primary != null && !primary.isEmpty()) {
			target.addProperty("synonym", primary);
		}
		// The full synonyms object is left out only when the requested language is the sole entry,
		// because it would repeat "synonym".
		boolean singleLangPrimary = syn.size() <= 1 && syn.containsKey(lang);
		if (!singleLangPrimary) {
			JsonObject synonyms = new JsonObject();
			for (Map.Entry<String, String> e : syn.entrySet()) {
				synonyms.addProperty(e.getKey(), e.getValue());
			}
			target.add("synonyms", synonyms);
		}
	}

	/**
	 * Matching ignores case. With '*', the whole name must match, '*' stands for any run of
	 * characters, and literal parts are quoted so '.' or '(' match themselves. Without '*', it is
	 * a substring test. Example: "Doc*Post" becomes \Qdoc\E.*\Qpost\E, which matches "DocXPost"
	 * but not "MyDocPost". split with -1 keeps the trailing empty part, so "Doc*" acts as a prefix
	 * match.
	 */
	protected boolean matchesNameMask(String name, String mask) {
		if (name == null || mask == null) {
			return false;
		}
		String lowerName = name.toLowerCase();
		String lowerMask = mask.toLowerCase();
		if (lowerMask.contains("*")) {
			String[] parts = lowerMask.split("\\*", -1);
			StringBuilder regex = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					regex.append(".*");
				}
				regex.append(java.util.regex.Pattern.quote(parts[i]));
			}
			return lowerName.matches(regex.toString());
		}
		return lowerName.contains(lowerMask);
	}

	// --- Module path / form address helpers ---------------------------------

	protected static String resolveModulePath(JsonObject req) {
		// Rewrites req in place before reading it. An explicit modulePath wins and only loses a
		// leading "src/". objectName must be exactly Type.Name. Example: "Document.Sale" gives
		// Documents/Sale/ObjectModule.bsl, and with formName "F" it gives
		// Documents/Sale/Forms/F/Module.bsl. Anything else returns null.
		normalizeFormAddress(req);
		if (req.has("modulePath")) {
			String modulePath = req.get("modulePath").getAsString();
			if (modulePath.startsWith("src/")) {
				modulePath = modulePath.substring(4);
			}
			return modulePath;
		}
		if (req.has("objectName")) {
			String objectName = req.get("objectName").getAsString();
			String[] parts = objectName.split("\\.");
			if (parts.length != 2) {
				return null;
			} else if ("CommonModule".equals(parts[0])) {
				// Common modules always use Module.bsl, and moduleType is ignored.
				return "CommonModules/" + parts[1] + "/Module.bsl";
			} else if ("HTTPService".equals(parts[0]) || "WebService".equals(parts[0])
				|| "IntegrationService".equals(parts[0])) {
				// These service types have a single Module.bsl each, so moduleType and formName
				// are ignored.
				return TYPE_FOLDERS.get(parts[0]) + "/" + parts[1] + "/Module.bsl";
			} else {
				// With no moduleType, a present formName implies a form module; otherwise the
				// object module is used.
				String sourceType = req.has("moduleType") ? req.get("moduleType").getAsString()
					: (req.has("formName") ? "FormModule" : "ObjectModule");
				String folder = TYPE_FOLDERS.get(parts[0]);
				if (folder == null) {
					return null;
				}
				String fileName = MODULE_FILES.get(sourceType);
				// A moduleType absent from MODULE_FILES, plain "Module" for example, gives null.
				if (fileName == null) {
					return null;
				}
				if ("FormModule".equals(sourceType)) {
					// A common form keeps its module directly in its own folder, so formName is
					// not used.
					if ("CommonForm".equals(parts[0])) {
						return folder + "/" + parts[1] + "/Module.bsl";
					}
					// Used only when FormModule was requested explicitly without a formName.
					String formName = req.has("formName") ? req.get("formName").getAsString() : "ФормаДокумента";
					return folder + "/" + parts[1] + "/Forms/" + formName + "/Module.bsl";
				}
				return folder + "/" + parts[1] + "/" + fileName;
			}
		}
		return null;
	}

	protected static void normalizeFormAddress(JsonObject req) {
		// Turns a four-part "Type.Name.Form.FormName" address (Form or Форма, any case) into
		// objectName Type.Name plus formName and moduleType FormModule. Example:
		// "Catalog.Items.Form.ItemForm" becomes objectName "Catalog.Items" with formName
		// "ItemForm".
		if (req == null || !req.has("objectName") || req.get("objectName").isJsonNull()) {
			return;
		}
		String[] parts = req.get("objectName").getAsString().split("\\.");
		if (parts.length != 4 || (!"Form".equalsIgnoreCase(parts[2]) && !"Форма".equalsIgnoreCase(parts[2]))) {
			return;
		}
		String embeddedFormName = parts[3];
		String existingFormName = req.has("formName") && !req.get("formName").isJsonNull()
			? req.get("formName").getAsString() : null;
		String existingModuleType = req.has("moduleType") && !req.get("moduleType").isJsonNull()
			? req.get("moduleType").getAsString() : null;
		// A conflicting formName or a non-form moduleType leaves the four-part name untouched, so
		// resolveModulePath then returns null because it needs exactly two parts.
		if (existingFormName != null && !existingFormName.isEmpty() && !existingFormName.equals(embeddedFormName)) {
			return;
		}
		if (existingModuleType != null && !existingModuleType.isEmpty() && !"FormModule".equals(existingModuleType)) {
			return;
		}
		req.addProperty("objectName", parts[0] + "." + parts[1]);
		req.addProperty("formName", embeddedFormName);
		req.addProperty("moduleType", "FormModule");
	}

	protected static List<String> listFormNamesByModulePath(IProject project, String modulePath) {
		// Takes the text before the first "/Forms/" as the object folder and lists the subfolder
		// names of its src/.../Forms folder. Example: src/Documents/Sale/Forms/F/Module.bsl lists
		// src/Documents/Sale/Forms.
		List<String> names = new ArrayList<>();
		if (project == null || modulePath == null) {
			return names;
		}
		String normalized = modulePath.startsWith("src/") ? modulePath.substring(4) : modulePath;
		int formsIdx = normalized.indexOf("/Forms/");
		if (formsIdx < 0) {
			return names;
		}
		try {
			IFolder formsFolder = project.getFolder(new Path("src/" + normalized.substring(0, formsIdx) + "/Forms"));
			if (!formsFolder.exists()) {
				return names;
			}
			for (IResource member : formsFolder.members()) {
				if (member.getType() == IResource.FOLDER) {
					names.add(member.getName());
				}
			}
		} catch (Exception ignored) {
		}
		// Sorting runs even after a swallowed failure, so a partial list still comes back in
		// order.
		java.util.Collections.sort(names);
		return names;
	}

	protected static String formNameFromModulePath(String safeModulePath) {
		// Example: Documents/Sale/Forms/F/Module.bsl gives rest "F/Module.bsl" and returns "F". A
		// path without "/Forms/", one not ending in /Module.bsl, or one with an empty form segment
		// gives null. CommonForms/X/Module.bsl also gives null, because "CommonForms/" never
		// contains "/Forms/".
		if (safeModulePath == null) {
			return null;
		}
		String p = safeModulePath.startsWith("src/") ? safeModulePath.substring(4) : safeModulePath;
		int i = p.indexOf("/Forms/");
		if (i < 0 || !p.endsWith("/Module.bsl")) {
			return null;
		}
		String rest = p.substring(i + "/Forms/".length());
		int slash = rest.indexOf('/');
		return slash > 0 ? rest.substring(0, slash) : null;
	}

	// --- Logging -----------------------------------------------------------

	protected static void logError(String message, Throwable t) {
		// All three log helpers tag their entries with the same fixed plugin id, not the id of the
		// bundle that owns LOG.
		LOG.log(new Status(IStatus.ERROR, "com.mivatix.edt.rsv.server", message, t));
	}

	protected static void logWarn(String message) {
		LOG.log(new Status(IStatus.WARNING, "com.mivatix.edt.rsv.server", message));
	}

	protected static void logInfo(String message) {
		LOG.log(new Status(IStatus.INFO, "com.mivatix.edt.rsv.server", message));
	}
}
