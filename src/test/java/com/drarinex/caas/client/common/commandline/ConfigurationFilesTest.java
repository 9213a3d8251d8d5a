/*
 * Checks which configuration files decide the stream name and the job properties, and what is
 * uploaded. Project files in different folders are merged, and the merged text is uploaded. A copy
 * inside the idir is ignored. A file the user names replaces the project files and is uploaded as
 * written. An invalid user file is reported through the configuration handler and stops the run
 * before any job is made.
 */
package com.drarinex.caas.client.common.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.ConfigurationAccessException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import stubs.StandInServer;

/** Job 4: the project's configuration files (or the user's file) decide the stream and job properties and travel in the upload. */
public class ConfigurationFilesTest {

	@Rule
	public final RunnerFixture fixture = new RunnerFixture();

	/**
	 * Looks up the configuration entry of a job's upload by the analyzer's default configuration
	 * file name, and returns null if the upload has no such entry.
	 */
	private static String uploadedConfiguration(final StandInServer.Job job) throws Exception {
		return RunnerFixture.uploadEntries(job.upload()).get(AnalyzerFileLocations.DEFAULT_CONFIGURATION_FILENAME);
	}

	@Test
	public void projectFilesOutsideTheIdirAreMergedAndTheMergedCopyIsUploaded() throws Exception {
		fixture.writeSource("drarinex.yml", "stream: config-stream\njobProperties:\n  team: core\n");
		// A second file, in a subfolder and under another name, adds an owner property that must
		// be merged with the root file's team.
		fixture.writeSource("module/CodeSpotter.yml", "jobProperties:\n  owner: alice\n");

		fixture.builder().build().call();
		final String uploaded = uploadedConfiguration(fixture.server.jobs().get(0));
		assertTrue(uploaded, uploaded.contains("config-stream") && uploaded.contains("alice"));

		// the copy left in the idir is not a project file
		fixture.writeSource("target/idir/drarinex.yml", "stream: stale-stream\n");
		// This run must still use config-stream, which shows the file written under target/idir is
		// not read as project configuration.
		fixture.builder().build().call();

		assertEquals("[]", fixture.handled.toString());
		// Index 1 is the job of the second run, because the server lists jobs in creation order.
		final StandInServer.Job job = fixture.server.jobs().get(1);
		assertEquals("config-stream", job.streamName());
		assertEquals("core", job.properties().get("team"));
		assertEquals("alice", job.properties().get("owner"));
	}

	@Test
	public void theUsersFileIsUsedAloneAndAnInvalidOneStopsTheRun() throws Exception {
		fixture.writeSource("drarinex.yml", "stream: config-stream\n");
		final File user = fixture.writeSource("user.yml", "stream: user-stream\n");

		fixture.builder().configurationFile(user).build().call();
		assertEquals("[]", fixture.handled.toString());
		assertEquals("user-stream", fixture.server.jobs().get(0).streamName());
		// The uploaded copy equals the user's file text exactly, so the project's drarinex.yml is
		// not merged in.
		assertEquals("stream: user-stream\n", uploadedConfiguration(fixture.server.jobs().get(0)));

		// An unknown key makes the file invalid. The job count stays at 1, the job from the first
		// run.
		fixture.writeSource("user.yml", "unknownSetting: 1\n");
		fixture.builder().configurationFile(user).build().call();
		assertEquals(1, fixture.handled.size());
		assertTrue(fixture.handled.get(0) instanceof ConfigurationAccessException);
		assertEquals(1, fixture.server.jobs().size());
	}
}
