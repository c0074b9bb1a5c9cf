/*
 * The project questions AbstractMcpTool forwards here by reflection, answered from the 1C
 * project's files through the Eclipse workspace: the project kind by its nature, the default
 * project and the error when it is ambiguous, a configuration with its extensions (an extension
 * refers to its configuration in .project), the configuration read from
 * src/Configuration/Configuration.mdo, and the external objects. MdObject is one parsed .mdo file
 * (or one of its elements), which the cores read.
 */
package com.mivatix.edt.rsv.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.metadata.NameSimilarity;
import com.mivatix.edt.rsv.server.WorkspaceObjectLookup;

import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Проект 1С по его файлам в рабочей области.
 */
public final class AbstractMcpToolCore {

	public static final String CONFIGURATION_NATURE = "com._1c.g5.v8.dt.core.V8ConfigurationNature";
	public static final String EXTENSION_NATURE = "com._1c.g5.v8.dt.core.V8ExtensionNature";
	public static final String EXTERNAL_OBJECTS_NATURE = "com._1c.g5.v8.dt.core.V8ExternalObjectsNature";

	private AbstractMcpToolCore() {
	}

	/** One .mdo file, or one element of it (an attribute, a form, a tabular section). */
	public static final class MdObject {
		/** The element's tag without its namespace prefix, e.g. Catalog or attributes. */
		public final String kind;
		public final Element element;

		MdObject(Element element) {
			this.element = element;
			String tag = element.getTagName();
			this.kind = tag.substring(tag.indexOf(':') + 1);
		}

		public String getName() {
			return text("name");
		}

		/** language → text, in file order; an ArrayList so AbstractMcpTool's reflection reads it. */
		public ArrayList<AbstractMap.SimpleEntry<String, String>> getSynonym() {
			ArrayList<AbstractMap.SimpleEntry<String, String>> out = new ArrayList<>();
			for (Element s : childElements(element, "synonym")) {
				String key = text(s, "key");
				String value = text(s, "value");
				if (key != null && value != null) out.add(new AbstractMap.SimpleEntry<>(key, value));
			}
			return out;
		}

		/** Text of the first child element named tag, or null. */
		public String text(String tag) {
			return text(element, tag);
		}

		/** The child elements named tag. */
		public List<MdObject> children(String tag) {
			List<MdObject> out = new ArrayList<>();
			for (Element e : childElements(element, tag)) out.add(new MdObject(e));
			return out;
		}

		/** Texts of the child elements named tag, e.g. the object references of Configuration.mdo. */
		public List<String> texts(String tag) {
			List<String> out = new ArrayList<>();
			for (Element e : childElements(element, tag)) out.add(e.getTextContent().trim());
			return out;
		}

		private static String text(Element parent, String tag) {
			List<Element> found = childElements(parent, tag);
			return found.isEmpty() ? null : found.get(0).getTextContent().trim();
		}

		private static List<Element> childElements(Element parent, String tag) {
			List<Element> out = new ArrayList<>();
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && tag.equals(((Element) n).getTagName())) out.add((Element) n);
			}
			return out;
		}
	}

	// ---- project kinds -------------------------------------------------------------------------

	public static Boolean isV8Project(IProject project) {
		return isConfigurationProject(project) || isExtensionProject(project) || isExternalObjectsProject(project);
	}

	public static boolean isConfigurationProject(IProject project) {
		return hasNature(project, CONFIGURATION_NATURE);
	}

	public static Boolean isExtensionProject(IProject project) {
		return hasNature(project, EXTENSION_NATURE);
	}

	public static Boolean isExternalObjectsProject(IProject project) {
		return hasNature(project, EXTERNAL_OBJECTS_NATURE);
	}

	private static boolean hasNature(IProject project, String nature) {
		try {
			return project != null && project.isOpen() && project.hasNature(nature);
		} catch (Exception e) {
			return false;
		}
	}

	/** The open 1C projects in the workspace's order. */
	public static List<IProject> openV8Projects() {
		List<IProject> out = new ArrayList<>();
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (isV8Project(p)) out.add(p);
		}
		return out;
	}

	/** The only open configuration project; null when there is none or more than one. */
	public static IProject resolveDefaultProject() {
		IProject found = null;
		for (IProject p : openV8Projects()) {
			if (!isConfigurationProject(p)) continue;
			if (found != null) return null;
			found = p;
		}
		return found;
	}

	/** The error for a call without projectName while several configurations are open. */
	public static JsonObject defaultProjectAmbiguityError() {
		JsonObject error = new JsonObject();
		error.addProperty("success", false);
		JsonArray names = new JsonArray();
		for (IProject p : openV8Projects()) names.add(p.getName());
		error.addProperty("error", "Открыто несколько проектов 1С — укажите projectName: " + names);
		error.add("projects", names);
		return error;
	}

	/** The named open 1C project, or without a name the default one; null when there is none. */
	public static IProject project(String projectName) {
		if (projectName != null && !projectName.isEmpty()) {
			IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			return isV8Project(p) ? p : null;
		}
		if (defaultIsAmbiguous(projectName)) return null;
		IProject p = resolveDefaultProject();
		if (p != null) return p;
		List<IProject> open = openV8Projects();
		return open.isEmpty() ? null : open.get(0);
	}

	/** Why {@link #project(String)} gave null. */
	public static JsonObject projectError(String projectName) {
		if (defaultIsAmbiguous(projectName)) return defaultProjectAmbiguityError();
		return error(projectName == null || projectName.isEmpty()
			? "Нет открытых проектов 1С в рабочей области."
			: "Проект 1С '" + projectName + "' не найден или не открыт. Открытые проекты — list_workspace_projects.");
	}

	/** Schema properties most tools share, to be put inside "properties":{…}. */
	public static final String PROJECT_PROPERTY =
		"\"projectName\":{\"type\":\"string\",\"description\":\"Проект; по умолчанию — основной\"}";
	public static final String OBJECT_PROPERTY =
		"\"objectName\":{\"type\":\"string\",\"description\":\"Тип.Имя объекта, например Catalog.Товары или Справочник.Товары\"}";
	public static final String LANGUAGE_PROPERTY =
		"\"language\":{\"type\":\"string\",\"description\":\"Язык синонимов, по умолчанию ru\"}";

	/** Module address properties (modulePath, or objectName with moduleType and formName), with projectName. */
	public static final String MODULE_PROPERTIES = PROJECT_PROPERTY + ","
		+ "\"modulePath\":{\"type\":\"string\",\"description\":\"Путь модуля от src, например CommonModules/Имя/Module.bsl\"},"
		+ OBJECT_PROPERTY + ","
		+ "\"moduleType\":{\"type\":\"string\",\"description\":\"ObjectModule, ManagerModule, FormModule …\"},"
		+ "\"formName\":{\"type\":\"string\",\"description\":\"Имя формы для FormModule\"}";

	/** The schema of a tool with an operation among operations and the other properties given. */
	public static JsonObject operationSchema(String properties, List<String> operations) {
		JsonObject schema = com.google.gson.JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + properties
			+ ",\"operation\":{\"type\":\"string\"}},\"required\":[\"operation\"]}").getAsJsonObject();
		JsonArray ops = new JsonArray();
		operations.forEach(ops::add);
		schema.getAsJsonObject("properties").getAsJsonObject("operation").add("enum", ops);
		return schema;
	}

	/** The object a call names by projectName and objectName, or the error the call returns instead. */
	public static final class Target {
		public final IProject project;
		public final String type;
		public final String name;
		public final MdObject md;
		public final JsonObject error;

		private Target(IProject project, String type, String name, MdObject md, JsonObject error) {
			this.project = project;
			this.type = type;
			this.name = name;
			this.md = md;
			this.error = error;
		}

		public String fqn() {
			return type + "." + name;
		}
	}

	/** Resolves the project and reads the object's .mdo; an unknown object gets the nearest names. */
	public static Target target(JsonObject params) {
		String projectName = arg(params, "projectName");
		IProject project = project(projectName);
		if (project == null) return new Target(null, null, null, null, projectError(projectName));
		String objectName = arg(params, "objectName");
		String[] ref = parseObjectName(objectName);
		if (ref == null) {
			return new Target(project, null, null, null, error("objectName не распознан: '" + objectName
				+ "'. Ожидается Тип.Имя, например Catalog.Товары."));
		}
		MdObject md = readMdo(project, ref[0], ref[1]);
		if (md != null) return new Target(project, ref[0], ref[1], md, null);
		JsonObject error = error("Объект " + ref[0] + "." + ref[1] + " не найден в проекте " + project.getName() + ".");
		String near = NameSimilarity.capList(NameSimilarity.closest(objectNames(project, ref[0]), ref[1], 5), 5, null);
		if (!near.isEmpty()) error.addProperty("didYouMean", near);
		return new Target(project, ref[0], ref[1], null, error);
	}

	private static JsonObject error(String text) {
		JsonObject error = new JsonObject();
		error.addProperty("success", false);
		error.addProperty("error", text);
		return error;
	}

	/** Rewrites a Russian type in objectName to its canonical name, so module paths can be built from it. */
	public static void canonicalObjectName(JsonObject params) {
		String objectName = arg(params, "objectName");
		if (objectName == null || objectName.indexOf('.') <= 0) return;
		int dot = objectName.indexOf('.');
		params.addProperty("objectName", MetadataTypeRegistry.canonicalType(objectName.substring(0, dot)) + objectName.substring(dot));
	}

	/** The module files (.bsl) under a folder, in path order. */
	public static List<IFile> moduleFiles(IResource folder) {
		List<IFile> out = new ArrayList<>();
		if (folder == null || !folder.exists()) return out;
		try {
			folder.accept(r -> {
				if (r.getType() == IResource.FILE && "bsl".equals(r.getFileExtension())) out.add((IFile) r);
				return true;
			});
		} catch (Exception ignored) {
			// an unreadable folder has no modules
		}
		out.sort((a, b) -> a.getProjectRelativePath().toString().compareTo(b.getProjectRelativePath().toString()));
		return out;
	}

	/** A module file's path below src, the form the tools take as modulePath. */
	public static String modulePath(IFile module) {
		return module.getProjectRelativePath().removeFirstSegments(1).toString();
	}

	/** The kind of a module by its file and folder: ObjectModule, ManagerModule, FormModule, CommandModule, Module … */
	public static String moduleType(IFile module) {
		String name = module.getName().replace(".bsl", "");
		if (!"Module".equals(name)) return name;
		String parent = module.getParent().getParent().getName();
		return "Forms".equals(parent) ? "FormModule" : "Module";
	}

	/** {canonical type, name} of a Type.Name reference (Russian type names too); null when it is not one. */
	public static String[] parseObjectName(String objectName) {
		if (objectName == null) return null;
		String[] parts = objectName.trim().split("\\.");
		if (parts.length < 2 || parts[1].isEmpty()) return null;
		String type = MetadataTypeRegistry.canonicalType(parts[0]);
		return MetadataTypeRegistry.isKnown(type) ? new String[] { type, parts[1] } : null;
	}

	/** A string argument, or null when it is absent or not a string. */
	public static String arg(JsonObject args, String key) {
		return args != null && args.has(key) && args.get(key).isJsonPrimitive() ? args.get(key).getAsString() : null;
	}

	/** The keys of args that are not in known, leaving out the service keys every tool takes. */
	public static Set<String> unknownKeys(JsonObject args, Set<String> known) {
		Set<String> out = new java.util.TreeSet<>();
		for (String key : args.keySet()) {
			if (!known.contains(key) && !key.startsWith("_") && !key.equals("edtWorkspace")) out.add(key);
		}
		return out;
	}

	/** The refusal of a tool that checks its own parameters, with the code AbstractMcpTool knows. */
	public static JsonObject unknownParametersRefusal(String tool, Set<String> unknown) {
		JsonObject refused = error("Инструмент \"" + tool + "\" не знает параметры " + unknown + ". Допустимые — в схеме инструмента.");
		refused.addProperty("code", "UNKNOWN_PARAMETERS");
		JsonArray names = new JsonArray();
		unknown.forEach(names::add);
		refused.add("unknownParameters", names);
		return refused;
	}

	/** Long runs by their call's key, kept until their outcome has been reported. */
	private static final java.util.Map<String, java.util.concurrent.CompletableFuture<JsonObject>> RUNS =
		new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Runs work for a call unless the same call (key) already runs: then its state is reported,
	 * or, once it has finished after its own call's budget ran out, its outcome.
	 */
	public static JsonObject runOnce(String key, java.util.function.Supplier<JsonObject> work) {
		java.util.concurrent.CompletableFuture<JsonObject> running = RUNS.get(key);
		if (running != null) {
			if (!running.isDone()) {
				JsonObject state = new JsonObject();
				state.addProperty("success", true);
				state.addProperty("state", "в работе");
				return state;
			}
			RUNS.remove(key);
			JsonObject outcome = running.join();
			outcome.addProperty("reportedLater", true);
			return outcome;
		}
		java.util.concurrent.CompletableFuture<JsonObject> run = new java.util.concurrent.CompletableFuture<>();
		RUNS.put(key, run);
		JsonObject result;
		try {
			result = work.get();
		} catch (RuntimeException e) {
			result = error(e.getMessage());
		}
		run.complete(result);
		// Within its budget the call itself reports the outcome; past it, a repeat does.
		if (!com.mivatix.edt.rsv.server.CallBudget.expired()) RUNS.remove(key);
		return result;
	}

	/** True when projectName is empty and more than one configuration project is open. */
	public static boolean defaultIsAmbiguous(String projectName) {
		if (projectName != null && !projectName.isEmpty()) return false;
		int configurations = 0;
		for (IProject p : openV8Projects()) {
			if (isConfigurationProject(p)) configurations++;
		}
		return configurations > 1;
	}

	/**
	 * The configuration and its extensions: for a configuration itself and the extensions that
	 * refer to it, for an extension its configuration and that configuration's extensions.
	 */
	public static Set<IProject> linkedProjects(IProject seed) {
		Set<IProject> out = new LinkedHashSet<>();
		if (seed == null) return out;
		IProject base = isExtensionProject(seed) ? baseProject(seed) : seed;
		if (base == null) {
			out.add(seed);
			return out;
		}
		out.add(base);
		for (IProject p : openV8Projects()) {
			if (isExtensionProject(p) && base.equals(baseProject(p))) out.add(p);
		}
		out.add(seed);
		return out;
	}

	/** The configuration an extension project refers to in its .project, or null. */
	public static IProject baseProject(IProject extension) {
		try {
			for (IProject ref : extension.getDescription().getReferencedProjects()) {
				if (isConfigurationProject(ref)) return ref;
			}
		} catch (Exception ignored) {
			// an unreadable description has no base
		}
		return null;
	}

	/**
	 * Gives an object borrowed into an extension the module of moduleType (an empty module file
	 * when it has none yet); the object must already be adopted there.
	 */
	public static JsonObject activateAdoptedModule(IProject project, String objectMetadataFqn, String moduleType) {
		String[] ref = parseObjectName(objectMetadataFqn);
		String file = AbstractMcpTool.MODULE_FILES.get(moduleType);
		IFolder folder = ref == null ? null : objectFolder(project, ref[0], ref[1]);
		if (folder == null || file == null || "FormModule".equals(moduleType)) {
			return error(folder == null ? "Объект " + objectMetadataFqn + " не заимствован в " + project.getName() + "."
				: "Модуль " + moduleType + " так не активируется; допустимы " + AbstractMcpTool.MODULE_FILES.keySet() + " кроме FormModule.");
		}
		IFile module = folder.getFile(file);
		JsonObject out = new JsonObject();
		out.addProperty("success", true);
		out.addProperty("modulePath", modulePath(module));
		out.addProperty("created", !module.exists());
		try {
			if (!module.exists()) module.create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
		} catch (Exception e) {
			return error("Модуль не создан: " + e.getMessage());
		}
		return out;
	}

	// ---- the model from the files --------------------------------------------------------------

	/** The configuration (or extension) root from src/Configuration/Configuration.mdo; null until readable. */
	public static Object getConfiguration(IProject project) {
		return readMdo(project, "Configuration", "Configuration");
	}

	/** An external objects project is ready once its src folder is there. */
	public static Boolean isProjectBmReady(IProject project) {
		return project != null && project.isOpen() && project.getFolder("src").exists();
	}

	/** [IProject, name, type] for every external data processor and report in the workspace. */
	public static List<Object[]> getAllExternalRootObjects() {
		List<Object[]> out = new ArrayList<>();
		for (IProject p : openV8Projects()) {
			for (WorkspaceObjectLookup.ExternalObject o : WorkspaceObjectLookup.externalObjectsOf(p)) {
				out.add(new Object[] { p, o.name, o.type });
			}
		}
		return out;
	}

	/** The folder src/&lt;TypeFolder&gt;/&lt;Name&gt; of an object, or null when the project has none. */
	public static IFolder objectFolder(IProject project, String type, String name) {
		String typeFolder = MetadataTypeRegistry.getFolderName(type);
		if (project == null || typeFolder == null || name == null) return null;
		IFolder folder = project.getFolder(new Path("src/" + typeFolder + "/" + name));
		return folder.exists() ? folder : null;
	}

	/** The names of a type's objects in the project, from the folders under src. */
	public static List<String> objectNames(IProject project, String type) {
		List<String> out = new ArrayList<>();
		String typeFolder = MetadataTypeRegistry.getFolderName(type);
		if (project == null || typeFolder == null) return out;
		try {
			IFolder folder = project.getFolder(new Path("src/" + typeFolder));
			if (!folder.exists()) return out;
			for (IResource r : folder.members()) {
				if (r instanceof IFolder) out.add(r.getName());
			}
		} catch (Exception ignored) {
			// an unreadable folder lists nothing
		}
		out.sort(String::compareTo);
		return out;
	}

	/** Adds Type.Name to the list of its kind in the project's Configuration.mdo. */
	public static void listInConfiguration(IProject project, String fqn) throws Exception {
		IFile mdo = project.getFile(new Path("src/Configuration/Configuration.mdo"));
		String text;
		try (InputStream in = mdo.getContents(true)) {
			text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
		byte[] listed = withListed(text, fqn).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		mdo.setContents(new java.io.ByteArrayInputStream(listed), true, true, null);
	}

	/** The text of a Configuration.mdo with Type.Name added to the list of its kind, after the others of that kind. */
	public static String withListed(String text, String fqn) {
		String folder = MetadataTypeRegistry.getFolderName(fqn.substring(0, fqn.indexOf('.')));
		String tag = Character.toLowerCase(folder.charAt(0)) + folder.substring(1);
		int last = text.lastIndexOf("</" + tag + ">");
		int at = last >= 0 ? text.indexOf('\n', last) + 1 : text.lastIndexOf("</");
		return text.substring(0, at) + "  <" + tag + ">" + fqn + "</" + tag + ">\n" + text.substring(at);
	}

	/** The object's .mdo parsed, or null when it is missing or unreadable. */
	public static MdObject readMdo(IProject project, String type, String name) {
		String folder = "Configuration".equals(type) ? "src/Configuration"
			: MetadataTypeRegistry.getFolderName(type) == null ? null : "src/" + MetadataTypeRegistry.getFolderName(type) + "/" + name;
		if (project == null || folder == null || name == null) return null;
		IFile file = project.getFile(new Path(folder + "/" + name + ".mdo"));
		if (!file.exists()) return null;
		try (InputStream in = file.getContents(true)) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new MdObject(f.newDocumentBuilder().parse(in).getDocumentElement());
		} catch (Exception e) {
			return null;
		}
	}
}
