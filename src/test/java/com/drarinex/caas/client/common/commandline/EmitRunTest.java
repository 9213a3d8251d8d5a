/*
 * Makes two runs over one project and idir. The first run copies a registered war into the upload,
 * lists both sources in tus.json, and passes --skip-emit-bootclasspath to the tools. After
 * Counter.java is deleted, the second run keeps the existing idir, drops the deleted unit, and
 * with skipWebArchives set leaves the war out.
 */
package com.drarinex.caas.client.common.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class EmitRunTest {

	@Rule
	public final RunnerFixture fixture = new RunnerFixture();

	/** The upload of the job as entry name -> text. */
	private Map<String, String> upload(final int job) throws Exception {
		// Jobs are indexed in the order the server created them.
		return RunnerFixture.uploadEntries(fixture.server.jobs().get(job).upload());
	}

	/**
	 * Returns the value of the first entry whose name ends with /tus.json, in name order, or null
	 * if there is none. Callers call contains on the result, so a missing entry fails with a
	 * NullPointerException.
	 */
	private static String tus(final Map<String, String> upload) {
		for (final Map.Entry<String, String> e : upload.entrySet()) {
			if (e.getKey().endsWith("/tus.json")) {
				return e.getValue();
			}
		}
		return null;
	}

	@Test
	public void deletedSourceIsTrimmedWebArchivesCopiedUnlessSkippedAndReduceFlagPassed() throws Exception {
		final File war = fixture.folder.newFile("web.war");
		Files.write("war", war, StandardCharsets.UTF_8);
		// FolderProject holds this same list, so adding to it here changes what the project
		// reports on later runs.
		fixture.warFiles.add(war);
		fixture.builder().skipEmitBootclasspath(true).build().call();
		assertTrue(upload(0).containsKey("webarchive/web.war"));
		assertTrue(tus(upload(0)).contains("Counter.java"));
		assertTrue(upload(0).get("toolsOutput.txt").contains("--skip-emit-bootclasspath"));

		// The delete has to succeed, or the second run would not test trimming.
		assertTrue(new File(fixture.projectDir, "src/main/java/demo/Counter.java").delete());
		fixture.builder().skipEmitBootclasspath(true).skipWebArchives(true).build().call();
		assertEquals("[]", fixture.handled.toString());
		assertFalse(upload(1).get("toolsOutput.txt").contains(" create")); // the idir was kept, its unit trimmed
		assertFalse(tus(upload(1)).contains("Counter.java"));
		assertTrue(tus(upload(1)).contains("Greeter.java"));
		assertFalse(upload(1).containsKey("webarchive/web.war"));
	}
}
