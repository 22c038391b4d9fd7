/*
 * Redirects standard output around Version.main and checks that it prints the version and build
 * date that Version's getters return.
 */
package com.ralnoro.analytics.mfg.warranty.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void mainPrintsTheVersionAndBuildDateTheGettersReturn() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Version.main(new String[0]);
		} finally {
			// Restored in finally so other tests get the real System.out even if main throws.
			System.setOut(old);
		}
		String out = buf.toString();
		assertTrue(out.contains("Version:    " + Version.getVersion()), out);
		assertTrue(out.contains("Build Date: " + Version.getBuildDate()), out);
	}
}
