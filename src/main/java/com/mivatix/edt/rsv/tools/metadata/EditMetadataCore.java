/*
 * edit_metadata: changes the configuration's objects by writing their .mdo files and folders
 * through the workspace. Operations, one (operation and its fields) or a batch (operations):
 * createObject (objectType, name, synonym, attributes, tabularSections), addAttribute,
 * addTabularSection, addForm (an ordinary application's form only in the Архитектор Про profile,
 * ProFeature), and adoptObject, which borrows a configuration's object into an
 * extension (extensionProject) and, with moduleType, gives it that module. The tool checks its own
 * parameters before it changes anything; a batch that fails partway reports partial with what was
 * done.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.license.ProFeature;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A tool that checks every operation's keys first, then applies the operations in order, each one
 * writing .mdo and form files through the workspace.
 */
public class EditMetadataCore extends AbstractMcpTool {

    /**
     * The namespace of each .mdo root element. The root is created with the prefix mdclass.
     */
    private static final String MDCLASS = "http://g5.1c.ru/v8/dt/metadata/mdclass";
    /**
     * Names start with a letter or underscore and go on with letters, digits or underscores, in
     * any script. For example, "Товары_2" passes and "2Товары" does not.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*");
    /** The fields each operation takes. */
    private static final Map<String, Set<String>> OPERATIONS = Map.of(
        "createObject", Set.of("objectType", "name", "synonym", "attributes", "tabularSections"),
        "addAttribute", Set.of("objectName", "name", "type", "synonym", "tabularSection"),
        "addTabularSection", Set.of("objectName", "name", "synonym", "attributes"),
        "addForm", Set.of("objectName", "name", "synonym", "formKind"),
        "adoptObject", Set.of("objectName", "extensionProject", "moduleType"));
    /** The order of an object's child lists in its .mdo. */
    private static final List<String> CHILD_ORDER = List.of("attributes", "tabularSections", "forms", "commands", "templates");

    @Override
    public String getName() {
        return "edit_metadata";
    }

    @Override
    public String getDescription() {
        return "Конструктор конфигурации 1С: operation (или пакет operations) — createObject (objectType,"
            + " name, synonym, attributes [{name, type, synonym}], tabularSections [{name, attributes}]),"
            + " addAttribute (objectName, name, type, tabularSection), addTabularSection, addForm (formKind = managed"
            + " или ordinary — форма обычного приложения, профиль «Архитектор Про»),"
            + " adoptObject — заимствование объекта в расширение extensionProject (moduleType — с модулем).";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY + ","
            + "\"operation\":{\"type\":\"string\",\"enum\":[\"createObject\",\"addAttribute\",\"addTabularSection\",\"addForm\",\"adoptObject\"]},"
            + "\"operations\":{\"type\":\"array\",\"items\":{\"type\":\"object\"}},"
            + "\"objectType\":{\"type\":\"string\"},\"name\":{\"type\":\"string\"},\"synonym\":{\"type\":\"string\"},"
            + AbstractMcpToolCore.OBJECT_PROPERTY + ",\"type\":{\"type\":\"string\",\"description\":\"String, Number, Boolean, Date, CatalogRef.Имя …\"},"
            + "\"tabularSection\":{\"type\":\"string\"},\"formKind\":{\"type\":\"string\",\"enum\":[\"managed\",\"ordinary\"]},\"extensionProject\":{\"type\":\"string\"},\"moduleType\":{\"type\":\"string\"},"
            + "\"attributes\":{\"type\":\"array\",\"items\":{\"type\":\"object\"}},"
            + "\"tabularSections\":{\"type\":\"array\",\"items\":{\"type\":\"object\"}}}}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        JsonArray operations = new JsonArray();
        if (params.has("operations")) {
            operations = params.getAsJsonArray("operations");
        } else {
            // A single operation is taken from the top-level fields minus projectName. The copy
            // leaves params as it is.
            JsonObject single = params.deepCopy();
            single.remove("projectName");
            operations.add(single);
        }
        // Top-level keys are checked against the schema's property names, in batch mode as well.
        Set<String> unknown = AbstractMcpToolCore.unknownKeys(params, getInputSchema().getAsJsonObject("properties").keySet());
        // This pass only validates. An unknown operation or key fails here, before any operation
        // touches a file.
        for (JsonElement e : operations) {
            JsonObject op = e.getAsJsonObject();
            String name = AbstractMcpToolCore.arg(op, "operation");
            if (!OPERATIONS.containsKey(name)) {
                return makeError("Неизвестная операция '" + name + "'. Операции: " + new TreeSet<>(OPERATIONS.keySet()));
            }
            unknown.addAll(AbstractMcpToolCore.unknownKeys(op, OPERATIONS.get(name)));
            // "operation" belongs to every operation but to none of the sets, so it is dropped
            // from the unknown keys.
            unknown.remove("operation");
        }
        // One refusal lists the unknown keys of all operations together.
        if (!unknown.isEmpty()) return AbstractMcpToolCore.unknownParametersRefusal(getName(), unknown);
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);

        JsonArray done = new JsonArray();
        for (JsonElement e : operations) {
            JsonObject op = e.getAsJsonObject();
            try {
                // Operations run in order. An IllegalArgumentException stops the batch; other
                // exceptions go up to the caller.
                done.add(apply(project, op));
            } catch (IllegalArgumentException ex) {
                JsonObject failed = makeError(ex.getMessage());
                // failedOperation is 1-based. For example, with two operations done, the third is
                // reported as 3 with partial true. The files written by the earlier operations
                // stay.
                failed.addProperty("failedOperation", done.size() + 1);
                if (done.size() > 0) failed.addProperty("partial", true);
                failed.add("results", done);
                return failed;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("projectName", project.getName());
        out.add("results", done);
        return out;
    }

    private JsonObject apply(IProject project, JsonObject op) throws Exception {
        String operation = AbstractMcpToolCore.arg(op, "operation");
        JsonObject result = new JsonObject();
        result.addProperty("operation", operation);
        if ("createObject".equals(operation)) {
            // canonicalType normalizes the given type name before isKnown checks it.
            String type = MetadataTypeRegistry.canonicalType(required(op, "objectType"));
            if (!MetadataTypeRegistry.isKnown(type)) throw new IllegalArgumentException("Неизвестный тип объекта: " + type);
            String name = identifier(op);
            // A non-null folder means an object of this type and name is already there.
            if (AbstractMcpToolCore.objectFolder(project, type, name) != null) {
                throw new IllegalArgumentException("Объект " + type + "." + name + " уже существует в проекте " + project.getName() + ".");
            }
            // The whole document, including attributes and tabular sections, is built in memory
            // first, so a bad nested name throws before this object's file is written.
            Document doc = newObject(type, name, AbstractMcpToolCore.arg(op, "synonym"));
            if (op.has("attributes")) {
                for (JsonElement a : op.getAsJsonArray("attributes")) addAttribute(doc.getDocumentElement(), a.getAsJsonObject());
            }
            if (op.has("tabularSections")) {
                for (JsonElement t : op.getAsJsonArray("tabularSections")) addTabularSection(doc.getDocumentElement(), t.getAsJsonObject());
            }
            save(mdoFile(project, type, name), doc);
            // Adds the new object to the project's configuration, after its .mdo is on disk.
            AbstractMcpToolCore.listInConfiguration(project, type + "." + name);
            result.addProperty("objectName", type + "." + name);
        } else if ("adoptObject".equals(operation)) {
            // The object must exist in the source project before it can be adopted.
            String[] ref = existing(project, op);
            IProject extension = AbstractMcpToolCore.project(required(op, "extensionProject"));
            if (extension == null || !AbstractMcpToolCore.isExtensionProject(extension)) {
                throw new IllegalArgumentException("Расширение " + op.get("extensionProject").getAsString() + " не найдено или это не расширение.");
            }
            IFile mdo = mdoFile(extension, ref[0], ref[1]);
            // An object that is already adopted is not rewritten. A moduleType given on a repeat
            // call is still passed on below.
            if (!mdo.exists()) {
                Document doc = newObject(ref[0], ref[1], null);
                // The Adopted belonging marks the object in the extension as borrowed from the
                // configuration.
                child(doc.getDocumentElement(), "objectBelonging", "Adopted");
                save(mdo, doc);
                AbstractMcpToolCore.listInConfiguration(extension, ref[0] + "." + ref[1]);
            }
            result.addProperty("objectName", ref[0] + "." + ref[1]);
            result.addProperty("extensionProject", extension.getName());
            String moduleType = AbstractMcpToolCore.arg(op, "moduleType");
            if (moduleType != null) result.add("module", AbstractMcpToolCore.activateAdoptedModule(extension, ref[0] + "." + ref[1], moduleType));
        } else {
            String[] ref = existing(project, op);
            IFile mdo = mdoFile(project, ref[0], ref[1]);
            Document doc = load(mdo);
            Element root = doc.getDocumentElement();
            JsonObject target = op.deepCopy();
            if ("addAttribute".equals(operation)) {
                Element owner = root;
                String section = AbstractMcpToolCore.arg(op, "tabularSection");
                if (section != null) {
                    // addAttribute with tabularSection adds to that section instead of the object
                    // itself.
                    owner = named(root, "tabularSections", section);
                    if (owner == null) throw new IllegalArgumentException("Табличная часть " + section + " не найдена у " + ref[0] + "." + ref[1] + ".");
                }
                addAttribute(owner, target);
            } else if ("addTabularSection".equals(operation)) {
                addTabularSection(root, target);
            } else {
                String name = identifier(op);
                // Duplicate form names are refused before any file is created.
                if (named(root, "forms", name) != null) throw new IllegalArgumentException("Форма " + name + " уже существует.");
                boolean ordinary = "ordinary".equals(AbstractMcpToolCore.arg(op, "formKind"));
                // The profile check comes before any change, so a refused ordinary form leaves the
                // object untouched.
                if (ordinary && !ProFeature.available()) {
                    throw new IllegalArgumentException(ProFeature.refusal("edit_metadata:", "формы обычного приложения доступны только", null));
                }
                Element form = insert(root, "forms");
                child(form, "name", name);
                synonym(form, AbstractMcpToolCore.arg(op, "synonym"));
                if (ordinary) child(form, "formType", "Ordinary");
                // Form files go next to the .mdo, in Forms/<name>.
                IFolder folder = mdo.getParent().getFolder(new Path("Forms/" + name));
                create(folder);
                // The form gets an empty form document and an empty module.
                write(folder.getFile("Form.form"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<form:Form xmlns:form=\"http://g5.1c.ru/v8/dt/form\"/>\n");
                write(folder.getFile("Module.bsl"), "");
            }
            // The .mdo with the new form entry is saved after the form's files are written.
            save(mdo, doc);
            result.addProperty("objectName", ref[0] + "." + ref[1]);
        }
        // The operation's name field, when given, is echoed in the result.
        if (op.has("name")) result.addProperty("name", op.get("name").getAsString());
        return result;
    }

    private static String[] existing(IProject project, JsonObject op) {
        // parseObjectName gives type and name, or null when objectName cannot be split. A null
        // readMdo means the .mdo does not exist in the project.
        String[] ref = AbstractMcpToolCore.parseObjectName(required(op, "objectName"));
        if (ref == null || AbstractMcpToolCore.readMdo(project, ref[0], ref[1]) == null) {
            throw new IllegalArgumentException("Объект " + op.get("objectName").getAsString() + " не найден в проекте " + project.getName() + ".");
        }
        return ref;
    }

    private static String required(JsonObject op, String key) {
        String value = AbstractMcpToolCore.arg(op, key);
        // Missing and empty values are treated the same. The exception is caught in execute and
        // reported as that operation's failure.
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Не указан обязательный параметр " + key + ".");
        return value;
    }

    private static String identifier(JsonObject op) {
        String name = required(op, "name");
        if (!IDENTIFIER.matcher(name).matches()) throw new IllegalArgumentException("Недопустимое имя: " + name);
        return name;
    }

    private static void addAttribute(Element owner, JsonObject a) {
        String name = identifier(a);
        // Duplicates are only checked among the owner's direct children, so the same name may
        // appear in the object and in one of its sections.
        if (named(owner, "attributes", name) != null) throw new IllegalArgumentException("Реквизит " + name + " уже существует.");
        Element attribute = insert(owner, "attributes");
        attribute.setAttribute("uuid", UUID.randomUUID().toString());
        child(attribute, "name", name);
        synonym(attribute, AbstractMcpToolCore.arg(a, "synonym"));
        // Writes <type><types>T</types></type>. T is the given type, or String when type is
        // missing.
        child(child(attribute, "type", null), "types", a.has("type") ? a.get("type").getAsString() : "String");
    }

    private static void addTabularSection(Element owner, JsonObject t) {
        String name = identifier(t);
        if (named(owner, "tabularSections", name) != null) throw new IllegalArgumentException("Табличная часть " + name + " уже существует.");
        Element section = insert(owner, "tabularSections");
        section.setAttribute("uuid", UUID.randomUUID().toString());
        child(section, "name", name);
        synonym(section, AbstractMcpToolCore.arg(t, "synonym"));
        if (t.has("attributes")) {
            // Nested attributes are added to the section, so their names are checked only against
            // that section's attributes.
            for (JsonElement a : t.getAsJsonArray("attributes")) addAttribute(section, a.getAsJsonObject());
        }
    }

    /** A new element among owner's children named tag, after the others of its kind, in CHILD_ORDER. */
    private static Element insert(Element owner, String tag) {
        Element e = owner.getOwnerDocument().createElement(tag);
        Node before = null;
        int rank = CHILD_ORDER.indexOf(tag);
        for (Node n = owner.getFirstChild(); n != null; n = n.getNextSibling()) {
            // For example, with children name, synonym, attributes and forms, inserting
            // tabularSections (rank 1) stops at forms (rank 2) and goes before it. name and
            // synonym rank -1, so they always stay in front.
            if (n instanceof Element && CHILD_ORDER.indexOf(((Element) n).getTagName()) > rank) {
                before = n;
                break;
            }
        }
        // With no later-ranked child, before stays null and insertBefore appends the element at
        // the end.
        owner.insertBefore(e, before);
        return e;
    }

    /**
     * Only direct children with tag are searched, matched on the trimmed text of their own name
     * element. Returns null when there is none.
     */
    private static Element named(Element owner, String tag, String name) {
        for (Node n = owner.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element && "name".equals(((Element) c).getTagName()) && name.equals(c.getTextContent().trim())) {
                        return (Element) n;
                    }
                }
            }
        }
        return null;
    }

    private static Element child(Element parent, String tag, String text) {
        Element e = parent.getOwnerDocument().createElement(tag);
        // With null text, the element stays empty, ready for children.
        if (text != null) e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    private static void synonym(Element parent, String text) {
        // Null or empty synonyms add nothing. Otherwise one entry with key "ru" is written.
        if (text == null || text.isEmpty()) return;
        Element s = child(parent, "synonym", null);
        child(s, "key", "ru");
        child(s, "value", text);
    }

    private static Document newObject(String type, String name, String synonym) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The root element's tag is the type itself with the mdclass prefix, and it gets a fresh
        // uuid.
        Element root = doc.createElementNS(MDCLASS, "mdclass:" + type);
        root.setAttribute("uuid", UUID.randomUUID().toString());
        doc.appendChild(root);
        child(root, "name", name);
        synonym(root, synonym);
        return doc;
    }

    private static IFile mdoFile(IProject project, String type, String name) {
        // The path is src/<type's folder>/<name>/<name>.mdo, with the folder name taken from the
        // registry.
        return project.getFile(new Path("src/" + MetadataTypeRegistry.getFolderName(type) + "/" + name + "/" + name + ".mdo"));
    }

    private static Document load(IFile file) throws Exception {
        try (InputStream in = file.getContents(true)) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations are refused, so a file containing one fails to parse instead of
            // loading external entities.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(in);
            // Whitespace is stripped before elements are added, so the indenting on save is not
            // doubled.
            strip(doc.getDocumentElement());
            return doc;
        }
    }

    /** Drops the whitespace between elements, so the file is indented anew when saved. */
    private static void strip(Element e) {
        for (Node n = e.getFirstChild(); n != null;) {
            Node next = n.getNextSibling();
            // Whitespace is only removed from elements that have child elements. Text such as
            // <value> </value> keeps its spaces.
            if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty() && e.getElementsByTagName("*").getLength() > 0) {
                e.removeChild(n);
            } else if (n instanceof Element) {
                strip((Element) n);
            }
            n = next;
        }
    }

    private static void save(IFile file, Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Indent by two spaces; this output property key is understood by the JDK's built-in
        // transformer.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        // Creates any missing parent folders first, since a new object's folder does not exist
        // yet.
        create((IFolder) file.getParent());
        write(file, out.toString("UTF-8"));
    }

    private static void create(IFolder folder) throws Exception {
        if (folder.exists()) return;
        // Recursion goes up to the first existing folder. The project is not an IFolder, so the
        // recursion stops there.
        if (folder.getParent() instanceof IFolder) create((IFolder) folder.getParent());
        folder.create(true, true, null);
    }

    private static void write(IFile file, String text) throws Exception {
        ByteArrayInputStream content = new ByteArrayInputStream(text.getBytes("UTF-8"));
        if (file.exists()) {
            // force true writes even if the resource is out of sync with disk, and true keeps the
            // old contents in local history.
            file.setContents(content, true, true, null);
        } else {
            file.create(content, true, null);
        }
    }
}
