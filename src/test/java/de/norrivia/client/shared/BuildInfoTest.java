package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.Test;

import com.sun.management.UnixOperatingSystemMXBean;

class BuildInfoTest {

	@Test
	void reportsTheShippedVersionAndTimestamp() throws Exception {
		String version = BuildInfo.getVersion();
		assertTrue(version.matches("\\d+\\.\\d+.*"), version);
		// The full information is the version, one space, then the timestamp.
		assertEquals(version + " " + BuildInfo.getTimestamp(), BuildInfo.getFullVersionInformation());
		assertTrue(BuildInfo.getTimestamp().matches("\\d{4}-\\d\\d-\\d\\d.*"), BuildInfo.getTimestamp());
	}

	@Test
	void eachCallClosesTheResource() throws Exception {
		// This cast only works on a JDK for Unix, where the descriptor count is available.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 200; i++) {
			BuildInfo.getVersion();
		}
		// 200 calls may add fewer than 10 descriptors, so one left open per call fails while
		// unrelated JVM activity passes.
		assertTrue(os.getOpenFileDescriptorCount() < open + 10, open + " -> " + os.getOpenFileDescriptorCount());
	}
}
