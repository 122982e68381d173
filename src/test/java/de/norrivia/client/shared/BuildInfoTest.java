package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BuildInfoTest {

	@Test
	void reportsTheShippedVersionAndTimestamp() throws Exception {
		String version = BuildInfo.getVersion();
		assertTrue(version.matches("\\d+\\.\\d+.*"), version);
		assertEquals(version + " " + BuildInfo.getTimestamp(), BuildInfo.getFullVersionInformation());
		assertTrue(BuildInfo.getTimestamp().matches("\\d{4}-\\d\\d-\\d\\d.*"), BuildInfo.getTimestamp());
	}
}
