package com.mivatix.edt.rsv.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivatix.edt.rsv.Harness;
import com.mivatix.edt.rsv.license.LicenseTier;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class ToolGroupsTest {

	@Test
	void defaultsFollowTheTierAndTheIntent() {
		// none answers null for every group, meaning no saved choice, so defaults follow the tier
		// alone; with a null tier metadata is off, while a group missing from the catalogue is on.
		ToolGroupDefaults.GroupSettings none = id -> null;
		assertTrue(ToolGroupDefaults.isEnabledByDefault("code_write", LicenseTier.DEVELOPER, none));
		assertFalse(ToolGroupDefaults.isEnabledByDefault("edit_metadata", LicenseTier.DEVELOPER, none));
		assertFalse(ToolGroupDefaults.isEnabledByDefault("metadata", null, none));
		assertTrue(ToolGroupDefaults.isEnabledByDefault("no_such_group", null, none));

		// Switching off the ARCHITECT group lowers the intent to DEVELOPER: the PRO groups go off too.
		ToolGroupDefaults.GroupSettings offTesting = Map.of("testing", "false")::get;
		assertEquals(LicenseTier.DEVELOPER, ToolGroupDefaults.workspaceIntentLevel(offTesting));
		// The intent caps defaults below the licence: under ARCHITECT_PRO with testing off, git
		// stays off while debug stays on.
		assertFalse(ToolGroupDefaults.isEnabledByDefault("git", LicenseTier.ARCHITECT_PRO, offTesting));
		assertTrue(ToolGroupDefaults.isEnabledByDefault("debug", LicenseTier.ARCHITECT_PRO, offTesting));
	}

	@Test
	void withoutALicenceTheRegistryExposesOnlyAnalystGroups() throws Exception {
		// A tool missing from the catalogue would be registered whatever the tier.
		Object registry = Harness.call("com.mivatix.edt.rsv.server.McpToolRegistry", "getInstance");
		Collection<?> tools = (Collection<?>) registry.getClass().getMethod("getAllTools").invoke(registry);
		Set<String> names = new TreeSet<>();
		for (Object tool : tools) names.add((String) tool.getClass().getMethod("getName").invoke(tool));
		Set<String> analyst = new TreeSet<>();
		// The expected set is the union of the tool names of every group whose minTier is exactly
		// ANALYST; comparing two TreeSets ignores order and catches both missing and extra tools.
		for (ToolGroups.GroupInfo g : ToolGroups.ALL_GROUPS) {
			if (g.minTier == LicenseTier.ANALYST) analyst.addAll(g.toolNames);
		}
		assertEquals(analyst, names);
	}
}
