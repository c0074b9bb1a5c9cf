/*
 * show_edt_version: the versions of the running environment and of the plug-in. The host IDE's
 * version is the product's bundle version when the host has a product, otherwise the version of
 * the Eclipse runtime it runs on.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class GetEdtVersionCore extends AbstractMcpTool {

    @Override
    public String getName() {
        return "show_edt_version";
    }

    @Override
    public String getDescription() {
        return "Версии среды разработки, платформы Eclipse, Java и плагина MCP:RSV.";
    }

    @Override
    public JsonObject getInputSchema() {
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{}}").getAsJsonObject();
    }

    /** The host IDE's version: its product's, or without a product the Eclipse runtime's. */
    public static String edtVersion() {
        IProduct product = Platform.getProduct();
        Bundle bundle = product != null ? product.getDefiningBundle() : Platform.getBundle("org.eclipse.core.runtime");
        return bundle == null ? null : bundle.getVersion().toString();
    }

    @Override
    public JsonObject execute(JsonObject params) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        IProduct product = Platform.getProduct();
        if (product != null) out.addProperty("edtProduct", product.getName());
        out.addProperty("edtVersion", edtVersion());
        Bundle runtime = Platform.getBundle("org.eclipse.core.runtime");
        out.addProperty("eclipseRuntime", runtime == null ? null : runtime.getVersion().toString());
        out.addProperty("java", System.getProperty("java.version"));
        out.addProperty("pluginVersion", Activator.getPluginVersion());
        out.addProperty("pluginBuild", Activator.getPluginBuildId());
        return out;
    }
}
