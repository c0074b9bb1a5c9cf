/*
 * Presents find_object_references to the MCP layer as a thin delegate whose real implementation is
 * created lazily from a core class supplied by the protection bootstrap's loader. Every public
 * method except getName goes through tryLoadCore and forwards to the loaded instance. When loading
 * did not succeed, they fall back to a fixed description, an object-only schema, or an error JSON.
 * The two volatile fields are state shared between callers: core caches the instance and loadError
 * holds the latest failure text.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * MCP tool shim: find_object_references. Loads the real implementation
 * from FindObjectReferencesCore through the protected loader on first use.
 *
 * <p><b>Failure modes:</b> rather than propagating loader exceptions out of
 * {@code execute(...)}, this shim returns a structured JSON error so the MCP
 * client can surface a sensible message.</p>
 */
public class FindObjectReferencesTool extends AbstractMcpTool {

	private volatile AbstractMcpTool core;
	private volatile String loadError;

	@Override
	public String getName() {
		return "find_object_references";
	}

	@Override
	public String getDescription() {
		AbstractMcpTool c = tryLoadCore();
		if (c != null) {
			try { return c.getDescription(); } catch (Throwable ignore) { /* fallback below */ }
		}
		return "Защищённый инструмент 'find_object_references'. Требует валидную лицензию.";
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
		if (c != null) return c.execute(params);
		return errorJson("Инструмент недоступен: "
				+ (loadError != null
				? loadError
				: "защищённый класс не загружен (требуется валидная лицензия)"));
	}

	/**
	 * A failed load leaves core null, so the next call retries from the start; loadError is
	 * overwritten on each failure and cleared on success.
	 */
	private AbstractMcpTool tryLoadCore() {
		AbstractMcpTool local = core;
		if (local != null) return local;
		synchronized (this) {
			local = core;
			if (local != null) return local;
			try {
				// Checked before the loader is touched; the message carries the bootstrap state,
				// plus its last error when there is one.
				if (!ProtectionBootstrap.isReady()) {
					loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
							+ (ProtectionBootstrap.getLastError() != null
							? " — " + ProtectionBootstrap.getLastError() : "");
					return null;
				}
				Class<?> clazz = ProtectionBootstrap.getProtectedLoader().loadProtectedClass(
						"com.mivatix.edt.rsv.tools.metadata.FindObjectReferencesCore");
				Object instance = clazz.getDeclaredConstructor().newInstance();
				// The core class needs a no-argument constructor and must extend AbstractMcpTool,
				// otherwise the tool reports itself unavailable.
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
