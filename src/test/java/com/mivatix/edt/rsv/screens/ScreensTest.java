/*
 * Drives the screens through ScreenProbe, called by reflection through the bundle so the probe
 * runs on the plug-in's own classes; the BeforeAll skips every test without a DISPLAY. Each test
 * restores what it changed, either the docs group setting with the registry or the Activator's
 * server.
 */
package com.mivatix.edt.rsv.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mivatix.edt.rsv.Harness;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in's screens on a display (Xvfb), driven by ScreenProbe inside the plug-in's class space. */
class ScreensTest {

	private static final String PROBE = "com.mivatix.edt.rsv.screens.ScreenProbe";

	@BeforeAll
	static void display() {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (Xvfb)");
	}

	@Test
	void theGroupsPageSavesAGroupOffAndTheRegistryLosesItsTools() throws Exception {
		try {
			@SuppressWarnings("unchecked")
			List<String> tools = (List<String>) Harness.call(PROBE, "saveGroupOff", "docs");
			assertFalse(tools.contains("get_platform_docs"), tools.toString());
			assertTrue(tools.contains("list_metadata_objects"), tools.toString());
		} finally {
			Object activator = Harness.call("com.mivatix.edt.rsv.Activator", "getDefault");
			// clearGroupSetting drops the saved choice and resetTools rebuilds the registry, so
			// other tests see the default groups again.
			activator.getClass().getMethod("clearGroupSetting", String.class).invoke(activator, "docs");
			Harness.resetTools();
		}
	}

	@Test
	void theRegistrationDialogShowsTheRefusalAndTheLicenceStaysInvalid() throws Exception {
		String shown = (String) Harness.call(PROBE, "activate", "ACT-DEV-TEST");
		assertTrue(shown != null && shown.contains("Код активации не принят"), shown);
		assertNotEquals("VALID", Harness.call("com.mivatix.edt.rsv.license.LicenseManager", "checkEffectiveStatus").toString());
	}

	@Test
	void theStatusControlShowsAStoppedAndARunningServer() throws Exception {
		String stopped = (String) Harness.call(PROBE, "statusControl");
		assertTrue(stopped.endsWith("|start=true|stop=false"), stopped);
		try {
			// mcpPort starts the harness server if it is not running yet, so the private server
			// field is set before it is read here.
			Harness.mcpPort();
			// the tests' server, started behind the licence check, stands where a started server would
			java.lang.reflect.Field f = Harness.class.getDeclaredField("server");
			f.setAccessible(true);
			Harness.call(PROBE, "setActivatorServer", f.get(null));
			String state = (String) Harness.call(PROBE, "statusControl");
			assertTrue(state.endsWith("|start=false|stop=true"), state);
			assertNotEquals(stopped, state);
		} finally {
			// Passing null takes the server away again; the cast makes null a single vararg, where
			// a bare null would be taken as the whole array and break call's args.length.
			Harness.call(PROBE, "setActivatorServer", (Object) null);
		}
	}
}
