/*
 * Round-trips a LicenseData through LicenseCache in a fresh temporary home: with no file, read
 * gives null, and after write the file lies at .edt-rsv/license.json under user.home.
 */
package com.mivatix.edt.rsv.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LicenseCacheTest {

	@Test
	void roundTripInAHome() throws Exception {
		String home = System.getProperty("user.home");
		Path tmp = Files.createTempDirectory("rsv-cache-home");
		System.setProperty("user.home", tmp.toString());
		try {
			assertNull(LicenseCache.read());
			LicenseCache.LicenseData data = new LicenseCache.LicenseData();
			data.licenseKey = "K-1";
			data.machineId = "m1";
			data.expiresAt = "2027-01-31";
			LicenseCache.write(data);
			assertEquals(tmp.resolve(".edt-rsv/license.json").toString(), LicenseCache.getCacheFilePath());
			LicenseCache.LicenseData read = LicenseCache.read();
			assertEquals("K-1", read.licenseKey);
			assertEquals("2027-01-31", read.expiresAt);
			// tier was never set, so it reads back as null; the finally puts user.home back for
			// the other tests.
			assertNull(read.tier);
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
