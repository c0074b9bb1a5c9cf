/*
 * Checks the order of licence tiers: includes holds for the same or a lower tier, UNKNOWN includes
 * not even ANALYST, and below steps one rank down. fromStringOrUnknown trims and ignores case, and
 * maps unmatched or null text to UNKNOWN.
 */
package com.mivatix.edt.rsv.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseTierTest {

	@Test
	void ranksAndBelow() {
		assertTrue(LicenseTier.ARCHITECT_PRO.includes(LicenseTier.ARCHITECT));
		assertTrue(LicenseTier.DEVELOPER.includes(LicenseTier.DEVELOPER));
		assertFalse(LicenseTier.DEVELOPER.includes(LicenseTier.ARCHITECT));
		assertFalse(LicenseTier.UNKNOWN.includes(LicenseTier.ANALYST));
		assertEquals(LicenseTier.ARCHITECT, LicenseTier.below(LicenseTier.ARCHITECT_PRO));
		// Below the lowest tier, ANALYST, below gives a tier that no longer includes ANALYST.
		assertFalse(LicenseTier.below(LicenseTier.ANALYST).includes(LicenseTier.ANALYST));
	}

	@Test
	void fromStringOrUnknown() {
		assertEquals(LicenseTier.ARCHITECT_PRO, LicenseTier.fromStringOrUnknown(" architect_pro "));
		assertEquals(LicenseTier.UNKNOWN, LicenseTier.fromStringOrUnknown("GOLD"));
		assertEquals(LicenseTier.UNKNOWN, LicenseTier.fromStringOrUnknown(null));
	}
}
