/*
 * closest for ОтчетПродаж must return the case-insensitive equal first, then the one-character
 * typo, then a name containing the query, then a token match; Продажи, Номенклатура and Склады are
 * not returned.
 */
package com.mivatix.edt.rsv.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class NameSimilarityTest {

	@Test
	void closestOrdersExactThenTyposThenContainmentThenTokens() {
		List<String> available = List.of("ОтчетПоПродажам", "Продажи", "Номенклатура", "ОтчетПродажиИтог",
			"отчетпродаж", "ОтчетПродаж1", "Склады");
		assertEquals(List.of("отчетпродаж", "ОтчетПродаж1", "ОтчетПродажиИтог", "ОтчетПоПродажам"),
			NameSimilarity.closest(available, "ОтчетПродаж", 10));
	}
}
