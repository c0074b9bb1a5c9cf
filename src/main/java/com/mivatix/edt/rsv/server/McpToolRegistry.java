/*
 * Holds the MCP tools that the server exposes, keyed by tool name, in one shared instance. The
 * constructor creates every known tool and keeps only those whose group is enabled and whose
 * license tier allows them, so the set is fixed when the instance is built. reload builds a new
 * instance to apply changed settings. A ConcurrentHashMap backs the lookups, so request threads
 * can read while registerTool or clear change it.
 */
package com.mivatix.edt.rsv.server;

import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.license.LicenseTier;
import com.mivatix.edt.rsv.preferences.ToolGroups;
import com.mivatix.edt.rsv.tools.IMcpTool;
import com.mivatix.edt.rsv.tools.code.AiContextTool;
import com.mivatix.edt.rsv.tools.code.CodeReviewTool;
import com.mivatix.edt.rsv.tools.code.CodeSearchTool;
import com.mivatix.edt.rsv.tools.code.CodeStructureTool;
import com.mivatix.edt.rsv.tools.code.ListModulesTool;
import com.mivatix.edt.rsv.tools.code.ValidateQueryTool;
import com.mivatix.edt.rsv.tools.code.WriteModuleSourceTool;
import com.mivatix.edt.rsv.tools.diagnostics.DiagnosticsTool;
import com.mivatix.edt.rsv.tools.git.GitTool;
import com.mivatix.edt.rsv.tools.metadata.CleanProjectTool;
import com.mivatix.edt.rsv.tools.metadata.EditMetadataTool;
import com.mivatix.edt.rsv.tools.metadata.ExportObjectTool;
import com.mivatix.edt.rsv.tools.metadata.FindObjectReferencesTool;
import com.mivatix.edt.rsv.tools.metadata.GetConfigPropertiesTool;
import com.mivatix.edt.rsv.tools.metadata.GetEdtVersionTool;
import com.mivatix.edt.rsv.tools.metadata.GetFormImageTool;
import com.mivatix.edt.rsv.tools.metadata.GetObjectDetailsTool;
import com.mivatix.edt.rsv.tools.metadata.GetObjectHelpTool;
import com.mivatix.edt.rsv.tools.metadata.GetPlatformDocsTool;
import com.mivatix.edt.rsv.tools.metadata.GetValidationErrorsTool;
import com.mivatix.edt.rsv.tools.metadata.LaunchDebuggerTool;
import com.mivatix.edt.rsv.tools.metadata.ListApplicationsTool;
import com.mivatix.edt.rsv.tools.metadata.ListMetadataObjectsTool;
import com.mivatix.edt.rsv.tools.metadata.ListWorkspaceProjectsTool;
import com.mivatix.edt.rsv.tools.metadata.ManageInfobaseTool;
import com.mivatix.edt.rsv.tools.metadata.UpdateDatabaseTool;
import com.mivatix.edt.rsv.tools.metadata.YaxunitTestsTool;
import com.mivatix.edt.rsv.tools.update.UpdateConfigurationTool;
import com.mivatix.edt.rsv.tools.vanessa.VanessaTool;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton registry for all MCP tools
 */
public class McpToolRegistry {

	/**
	 * volatile so existingInstance, which takes no lock, sees an instance published by getInstance
	 * or reload.
	 */
	private static volatile McpToolRegistry instance;
	/**
	 * Tool name to tool; a later tool with the same name replaces the earlier one.
	 */
	private final Map<String, IMcpTool> tools;

	/**
	 * Private constructor for singleton pattern
	 */
	private McpToolRegistry() {
		// Tools are filtered one by one; an IllegalArgumentException from registerTool, for
		// example for a blank name, is not caught and makes construction fail.
		this.tools = new ConcurrentHashMap<>();
		// Register every implemented MCP tool that is currently enabled
		registerToolIfEnabled(new GetEdtVersionTool());
		registerToolIfEnabled(new ListWorkspaceProjectsTool());
		registerToolIfEnabled(new ListMetadataObjectsTool());
		registerToolIfEnabled(new GetObjectDetailsTool());
		registerToolIfEnabled(new GetConfigPropertiesTool());
		registerToolIfEnabled(new GetFormImageTool());
		registerToolIfEnabled(new GetPlatformDocsTool());
		registerToolIfEnabled(new GetObjectHelpTool());
		registerToolIfEnabled(new ListModulesTool());
		registerToolIfEnabled(new CodeStructureTool());
		registerToolIfEnabled(new AiContextTool());
		registerToolIfEnabled(new CodeSearchTool());
		registerToolIfEnabled(new GetValidationErrorsTool());
		registerToolIfEnabled(new ValidateQueryTool());
		registerToolIfEnabled(new CodeReviewTool());
		registerToolIfEnabled(new WriteModuleSourceTool());
		registerToolIfEnabled(new EditMetadataTool());
		registerToolIfEnabled(new UpdateConfigurationTool());
		registerToolIfEnabled(new LaunchDebuggerTool());
		registerToolIfEnabled(new DiagnosticsTool());
		registerToolIfEnabled(new UpdateDatabaseTool());
		registerToolIfEnabled(new CleanProjectTool());
		registerToolIfEnabled(new ListApplicationsTool());
		registerToolIfEnabled(new ManageInfobaseTool());
		registerToolIfEnabled(new ExportObjectTool());
		registerToolIfEnabled(new FindObjectReferencesTool());
		registerToolIfEnabled(new GitTool());
		registerToolIfEnabled(new YaxunitTestsTool());
		registerToolIfEnabled(new VanessaTool());
	}

	/**
	 * Gets singleton instance
	 *
	 * @return registry instance
	 */
	public static synchronized McpToolRegistry getInstance() {
		// Created on the first call; synchronized so concurrent first callers share one instance.
		if (instance == null) {
			instance = new McpToolRegistry();
		}
		return instance;
	}

	/**
	 * Возвращает уже созданный экземпляр или null — не создаёт ленивым образом.
	 */
	public static McpToolRegistry existingInstance() {
		// Lets code inspect the registry without triggering tool construction and license checks;
		// returns null before the first getInstance or reload.
		return instance;
	}

	/**
	 * Registers a tool in the registry
	 * 
	 * @param tool tool to register
	 * @throws IllegalArgumentException if tool is null or tool name is null/empty
	 */
	public void registerTool(IMcpTool tool) {
		if (tool == null) {
			throw new IllegalArgumentException("Tool cannot be null");
		}

		String toolName = tool.getName();
		if (toolName == null || toolName.trim().isEmpty()) {
			throw new IllegalArgumentException("Tool name cannot be null or empty");
		}

		// put replaces any tool already stored under this name.
		tools.put(toolName, tool);
	}

	/**
	 * Gets tool by name
	 *
	 * @param name tool name
	 * @return tool implementation, or null if not found
	 */
	public IMcpTool getTool(String name) {
		// Also returns null for a tool that was filtered out at construction.
		return tools.get(name);
	}

	/**
	 * Gets all registered tools
	 * 
	 * @return read-only collection of tools
	 */
	public Collection<IMcpTool> getAllTools() {
		// The view is backed by the map, so later registrations or a clear show through it;
		// iteration follows the map's order, not registration order.
		return Collections.unmodifiableCollection(tools.values());
	}

	/**
	 * Gets count of registered tools
	 * 
	 * @return number of registered tools
	 */
	public int getToolCount() {
		return tools.size();
	}

	/**
	 * Checks if tool is registered
	 *
	 * @param name tool name
	 * @return true if tool is registered
	 */
	public boolean hasTool(String name) {
		return tools.containsKey(name);
	}

	/**
	 * Clears all registered tools
	 */
	public void clear() {
		// Leaves the singleton in place with an empty map; only reload brings the tools back.
		tools.clear();
	}

	/**
	 * Checks if a tool should be exposed to MCP clients based on:
	 * - Tool group enabled state (per-group toggle)
	 * - License tier (min tier must be <= current tier)
	 * Returns false if checks fail (tool will be excluded).
	 */
	private static boolean isToolEnabled(String toolName) {
		// Checks run in order: a tool with no declared group is admitted, a disabled group
		// excludes it, and otherwise the current tier must include the tool's minimum tier. For
		// example, a tool in an enabled group whose minimum tier is above the current one gets
		// false.
		try {
			Activator activator = Activator.getDefault();
			if (activator == null) {
				return true; // Plugin not started; allow registration
			}

			// Check group enabled state
			String declaredGroupId = ToolGroups.getGroupId(toolName);
			// A tool without a group is exposed whatever the license tier.
			if (declaredGroupId == null) {
				return true;
			}

			boolean groupEnabled = activator.getGroupEnabled(declaredGroupId);
			if (!groupEnabled) {
				return false;
			}

			// Check tier
			LicenseTier minTier = ToolGroups.getMinTier(toolName);
			LicenseTier currentTier = activator.getCurrentTier();
			// The current tier is asked whether it covers the tool's minimum; a null current tier
			// throws here, is caught below and excludes the tool.
			return currentTier.includes(minTier);
		} catch (Exception e) {
			// Any failure during the checks excludes the tool
			return false;
		}
	}

	/**
	 * A null tool is ignored; the name is read before filtering, so filtering keys on getName.
	 */
	private void registerToolIfEnabled(IMcpTool tool) {
		if (tool == null) {
			return;
		}
		String name = tool.getName();
		if (isToolEnabled(name)) {
			registerTool(tool);
		}
	}

	/**
	 * Пересоздаёт реестр и заново регистрирует инструменты
	 * с учётом текущего состояния групп и тарифа лицензии.
	 */
	public static synchronized void reload() {
		// Callers holding the old instance keep its map, so they must call getInstance again to
		// see the reloaded tools.
		instance = new McpToolRegistry();
	}
}
