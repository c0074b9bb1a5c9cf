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

    @Override
    public JsonObject execute(JsonObject params) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        IProduct product = Platform.getProduct();
        Bundle runtime = Platform.getBundle("org.eclipse.core.runtime");
        String platform = runtime == null ? null : runtime.getVersion().toString();
        if (product != null) {
            out.addProperty("edtProduct", product.getName());
            out.addProperty("edtVersion", product.getDefiningBundle().getVersion().toString());
        } else {
            out.addProperty("edtVersion", platform);
        }
        out.addProperty("eclipseRuntime", platform);
        out.addProperty("java", System.getProperty("java.version"));
        out.addProperty("pluginVersion", Activator.getPluginVersion());
        out.addProperty("pluginBuild", Activator.getPluginBuildId());
        return out;
    }
}
