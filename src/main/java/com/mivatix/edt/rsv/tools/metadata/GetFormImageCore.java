/*
 * get_form_image: a form of an object (objectName with formName, or Тип.Имя.Форма.ИмяФормы; a
 * common form by its own name) read from its Form.form file. format=structure gives the element
 * tree (type, name, title, data path, nested elements); the default draws that tree plainly, each
 * element a box with its caption, nested in order, to a PNG file whose path the reply gives.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads Form.form as DOM and turns its nested items elements into a JSON tree with items(). It
 * then either returns that tree or sizes a canvas with height() and paints the tree with draw().
 * height() and draw() recurse over the same nested arrays, so their pixel arithmetic must stay in
 * step.
 */
public class GetFormImageCore extends AbstractMcpTool {

    /**
     * Height of one caption row in pixels; it is also the header band and the top offset of nested
     * items inside a box.
     */
    private static final int ROW = 26;
    /**
     * Horizontal inset of nested boxes on each side.
     */
    private static final int INDENT = 16;
    /**
     * Fixed image width; each nesting level shrinks boxes by 2*INDENT.
     */
    private static final int WIDTH = 640;

    @Override
    public String getName() {
        return "get_form_image";
    }

    @Override
    public String getDescription() {
        return "Форма объекта (objectName и formName или Тип.Имя.Форма.ИмяФормы): format=structure — дерево"
            + " элементов (вид, имя, заголовок, путь к данным); по умолчанию — картинка формы (PNG, путь в imagePath).";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY + ","
            + AbstractMcpToolCore.OBJECT_PROPERTY + ",\"formName\":{\"type\":\"string\"},"
            + "\"format\":{\"type\":\"string\",\"enum\":[\"image\",\"structure\"]}},\"required\":[\"objectName\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        normalizeFormAddress(params);
        AbstractMcpToolCore.Target target = AbstractMcpToolCore.target(params);
        if (target.error != null) return target.error;
        String formName = AbstractMcpToolCore.arg(params, "formName");
        String folder = "src/" + MetadataTypeRegistry.getFolderName(target.type) + "/" + target.name;
        IProject project = target.project;
        // A common form keeps Form.form directly in its own folder, while other objects keep each
        // form under Forms/<formName>.
        IFile file = "CommonForm".equals(target.type) ? project.getFile(new Path(folder + "/Form.form"))
            : project.getFile(new Path(folder + "/Forms/" + formName + "/Form.form"));
        if (formName == null && !"CommonForm".equals(target.type)) return makeError("Не указан formName — имя формы объекта.");
        if (!file.exists()) return makeError("Форма " + formName + " объекта " + target.fqn() + " не найдена.");
        Element root;
        try (InputStream in = file.getContents(true)) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // With this feature set, the parser rejects any document carrying a DOCTYPE
            // declaration.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(in).getDocumentElement();
        }
        JsonArray items = items(root);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        // A common form has no formName, so its own name stands in the label.
        out.addProperty("form", target.fqn() + ".Форма." + (formName != null ? formName : target.name));
        if ("structure".equals(AbstractMcpToolCore.arg(params, "format"))) {
            out.add("items", items);
            return out;
        }
        // Header row plus 8 pixels of margin. For example, two leaf items give height()
        // 2*(26+4)=60, so the image is 26+8+60=94 pixels high.
        int height = ROW + 8 + height(items);
        BufferedImage image = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, height);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        g.setColor(new Color(0x33, 0x55, 0x99));
        // The form label sits at baseline 18 inside the header row; items start at ROW+4=30.
        g.drawString(out.get("form").getAsString(), 8, 18);
        draw(g, items, 8, ROW + 4, WIDTH - 16);
        g.dispose();
        // The PNG goes to a new file in the system temp folder, and only its path is returned.
        java.nio.file.Path png = Files.createTempFile("form-", ".png");
        ImageIO.write(image, "png", png.toFile());
        out.addProperty("imagePath", png.toString());
        out.addProperty("width", WIDTH);
        out.addProperty("height", height);
        out.addProperty("elements", count(items));
        return out;
    }

    /** The items elements under parent, with their nested items. */
    private static JsonArray items(Element parent) {
        JsonArray out = new JsonArray();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children named items are taken; deeper ones are reached by the recursion
            // a few lines down.
            if (!(n instanceof Element) || !"items".equals(((Element) n).getTagName())) continue;
            Element e = (Element) n;
            JsonObject item = new JsonObject();
            String type = e.getAttribute("xsi:type");
            // Keeps the part after the prefix, so p:Button becomes Button; without a colon,
            // indexOf is -1 and the whole value stays. The attribute is looked up by its literal
            // prefixed name, which works because a default factory is not namespace-aware.
            item.addProperty("type", type.substring(type.indexOf(':') + 1));
            item.addProperty("name", child(e, "name"));
            Element title = first(e, "title");
            if (title != null) item.addProperty("title", child(title, "value"));
            if (child(e, "dataPath") != null) item.addProperty("dataPath", child(e, "dataPath"));
            JsonArray nested = items(e);
            if (nested.size() > 0) item.add("items", nested);
            out.add(item);
        }
        return out;
    }

    /**
     * First direct child element with the tag, or null; deeper descendants are not searched.
     */
    private static Element first(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) return (Element) n;
        }
        return null;
    }

    private static String child(Element parent, String tag) {
        Element e = first(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    /**
     * Vertical space the items take, including a 4-pixel gap after each. A leaf takes 26+4=30, and
     * a group holding one leaf takes 26+30+6+4=66.
     */
    private static int height(JsonArray items) {
        int h = 0;
        for (var i : items) {
            JsonObject item = i.getAsJsonObject();
            h += ROW + (item.has("items") ? height(item.getAsJsonArray("items")) + 6 : 0) + 4;
        }
        return h;
    }

    /**
     * Counts every item at every depth, for the elements field of the reply.
     */
    private static int count(JsonArray items) {
        int n = 0;
        for (var i : items) n += 1 + (i.getAsJsonObject().has("items") ? count(i.getAsJsonObject().getAsJsonArray("items")) : 0);
        return n;
    }

    /** Each item a box: its caption, then its nested items inside it. */
    private static void draw(Graphics2D g, JsonArray items, int x, int y, int width) {
        for (var i : items) {
            JsonObject item = i.getAsJsonObject();
            // Box height without the trailing gap, the same sum height() uses, so a parent's box
            // holds its children exactly, with 6 pixels of padding below them.
            int h = ROW + (item.has("items") ? height(item.getAsJsonArray("items")) + 6 : 0);
            g.setColor(new Color(0xF4, 0xF6, 0xFA));
            g.fillRect(x, y, width, h);
            g.setColor(Color.GRAY);
            g.drawRect(x, y, width, h);
            g.setColor(Color.BLACK);
            // The caption is the title when present, otherwise the name, followed by the item kind
            // in brackets.
            String caption = (item.has("title") ? item.get("title").getAsString() : item.get("name").getAsString())
                + "  [" + item.get("type").getAsString() + "]";
            g.drawString(caption, x + 6, y + 17);
            // Children start one ROW below the box top, INDENT in from the left and INDENT short
            // on the right.
            if (item.has("items")) draw(g, item.getAsJsonArray("items"), x + INDENT, y + ROW, width - 2 * INDENT);
            y += h + 4;
        }
    }
}
