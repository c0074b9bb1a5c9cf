package com.mivatix.edt.rsv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class PluginStartTest {

	private static final String MANAGER = "com.mivatix.edt.rsv.license.LicenseManager";

	@Test
	void frameworkStartsThePluginAndNoLicenceMeansNoServer() throws Exception {
		assertEquals(Bundle.ACTIVE, Harness.BUNDLE.getState());
		Object activator = Harness.call("com.mivatix.edt.rsv.Activator", "getDefault");
		assertEquals("NOT_REGISTERED",
			activator.getClass().getMethod("getLicenseStatusAtStart").invoke(activator).toString());
		assertNull(activator.getClass().getMethod("getMcpServer").invoke(activator));
		// the native library was written where no other user can reach it
		Path library = (Path) Harness.call("com.mivatix.edt.rsv.protection.NativeLoader", "getLoadedPath");
		// "rwx------" is mode 700 on the library's parent folder; reading POSIX permissions needs
		// a file system that supports them, or the call throws.
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(library.getParent())));
	}

	@Test
	void licenceStatusWithoutCacheAndWithARefusedKey() throws Exception {
		assertEquals("NOT_REGISTERED", Harness.call(MANAGER, "checkEffectiveStatus").toString());
		Path cache = Harness.HOME.resolve(".edt-rsv/license.json");
		Files.createDirectories(cache.getParent());
		Files.writeString(cache, "{\"licenseKey\":\"K-1\",\"machineId\":\"m1\",\"tier\":\"ARCHITECT_PRO\",\"status\":\"ACTIVE\"}");
		// The finally deletes the cache, so other tests sharing this home again see
		// NOT_REGISTERED.
		try {
			assertEquals("SERVER_REJECTED", Harness.call(MANAGER, "checkEffectiveStatus").toString());
			assertEquals("ANALYST", Harness.call(MANAGER, "getTier").toString());
		} finally {
			Files.delete(cache);
		}
	}
}
