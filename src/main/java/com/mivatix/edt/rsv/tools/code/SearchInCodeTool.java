/*
 * Presents the search_in_code tool to the MCP layer while handing its real behaviour to a core
 * class obtained from the protection bootstrap's loader. getDescription, getInputSchema and
 * execute each call tryLoadCore first. When that yields an instance, they delegate to it.
 * Otherwise they fall back to fixed text, a bare object schema, or an error JSON built from
 * loadError. The core and loadError fields are shared across threads, so both are volatile and
 * loading runs under the instance lock.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * MCP tool shim: search_in_code. Loads the real implementation from
 * SearchInCodeCore through the protected loader on first use.
 */
public class SearchInCodeTool extends AbstractMcpTool {

	/**
	 * Stays null until a load succeeds and is never cleared afterwards, so later calls return it
	 * without taking the lock.
	 */
	private volatile AbstractMcpTool core;
	/**
	 * Text of the most recent failed load, which execute puts into its error JSON.
	 */
	private volatile String loadError;

	@Override
	public String getName() {
		return "search_in_code";
	}

	@Override
	public String getDescription() {
		AbstractMcpTool c = tryLoadCore();
		if (c != null) {
			try { return c.getDescription(); } catch (Throwable ignore) { /* fallback below */ }
		}
		return "Защищённый инструмент 'search_in_code'. Требует валидную лицензию.";
	}

	@Override
	public JsonObject getInputSchema() {
		AbstractMcpTool c = tryLoadCore();
		if (c != null) {
			try { return c.getInputSchema(); } catch (Throwable ignore) { /* fallback */ }
		}
		JsonObject stub = new JsonObject();
		stub.addProperty("type", "object");
		return stub;
	}

	@Override
	public JsonObject execute(JsonObject params) throws Exception {
		AbstractMcpTool c = tryLoadCore();
		// Exceptions thrown by the core's own execute propagate to the caller; only load failures
		// are turned into error JSON.
		if (c != null) return c.execute(params);
		return errorJson("Инструмент недоступен: "
				+ (loadError != null
				? loadError
				: "защищённый класс не загружен (требуется валидная лицензия)"));
	}

	private AbstractMcpTool tryLoadCore() {
		AbstractMcpTool local = core;
		if (local != null) return local;
		// The second read under the lock stops two racing threads from each creating a core
		// instance.
		synchronized (this) {
			local = core;
			if (local != null) return local;
			try {
				if (!ProtectionBootstrap.isReady()) {
					loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
							+ (ProtectionBootstrap.getLastError() != null
							? " — " + ProtectionBootstrap.getLastError() : "");
					return null;
				}
				Class<?> clazz = ProtectionBootstrap.getProtectedLoader().loadProtectedClass(
						"com.mivatix.edt.rsv.tools.code.SearchInCodeCore");
				Object instance = clazz.getDeclaredConstructor().newInstance();
				if (!(instance instanceof AbstractMcpTool)) {
					loadError = "Core class is not an AbstractMcpTool";
					return null;
				}
				core = (AbstractMcpTool) instance;
				loadError = null;
				return core;
			} catch (Throwable t) {
				loadError = t.getClass().getSimpleName() + ": " + t.getMessage();
				return null;
			}
		}
	}

	private static JsonObject errorJson(String message) {
		JsonObject err = new JsonObject();
		err.addProperty("error", message);
		return err;
	}
}
