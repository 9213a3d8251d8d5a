/*
 * Runs the full analysis against the in-process server, set up three ways through server options:
 * the defaults, a status that requires an upgrade and carries a warning message, and a server
 * whose streams call fails. Each setup is its own rule, so every test gets a fresh server and home
 * for each of them, even though it uses only one.
 */
package com.drarinex.caas.client.common.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarinex.caas.client.common.ServerCommunicationFailedException;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;

import stubs.StandInServer;

public class AnalysisRunnerTest {

	@Rule
	public final RunnerFixture fixture = new RunnerFixture();

	@Rule
	public final RunnerFixture upgradeRequired = new RunnerFixture("--compatibility", "UPGRADE_REQUIRED", "--message", "WARNING:Please upgrade");

	@Rule
	public final RunnerFixture streamsFail = new RunnerFixture("--streams-fail");

	@Test
	public void runsAllTasksAndQueuesTheUploadedIntermediateDirectory() throws Exception {
		// A minimal configuration that names the stream; the queued job must carry that stream
		// name.
		fixture.writeSource("drarinex.yml", "configurationVersion: 1\nstream: demo-stream\n");
		fixture.builder().build().call();

		assertEquals("[]", fixture.handled.toString());
		assertEquals(1, fixture.server.jobs().size());
		final StandInServer.Job job = fixture.server.jobs().get(0);
		assertEquals("QUEUED", job.state());
		assertEquals("demo-stream", job.streamName());
		assertEquals(Boolean.TRUE, job.md5Matched());
		// The uploaded zip is read into entry names. Giving the key set as the assertion message
		// shows what was uploaded when an entry is missing.
		final Set<String> entries = RunnerFixture.uploadEntries(job.upload()).keySet();
		assertTrue(entries.toString(), entries.contains("analyzable-sources"));
		assertTrue(entries.toString(), entries.contains("last-analyzed-source"));
	}

	@Test
	public void stopsWithoutUploadingWhenAnUpgradeIsRequired() throws Exception {
		upgradeRequired.builder().build().call();

		assertEquals("[]", upgradeRequired.handled.toString());
		// The server's "WARNING:Please upgrade" option reaches the output strategy as level WARN.
		// The run then stops before the hello request, so no token is checked and no job is made.
		assertTrue(upgradeRequired.messages.toString(), upgradeRequired.messages.contains("WARN: Please upgrade"));
		assertTrue(upgradeRequired.server.jobs().isEmpty());
		assertEquals(0, upgradeRequired.server.requestCount("/api/hello"));
	}

	@Test
	public void reportsAFailedTaskToTheServerAndToItsErrorHandler() throws Exception {
		streamsFail.writeSource("drarinex.yml", "configurationVersion: 1\nstream: demo-stream\n");
		streamsFail.builder().build().call();

		// The failed streams call is handed to exactly one handler. The server receives one log
		// record tagged with the fixture's client id, and no job is created.
		assertEquals(1, streamsFail.handled.size());
		assertTrue(streamsFail.handled.get(0) instanceof ServerCommunicationFailedException);
		assertEquals(1, streamsFail.server.logged().size());
		assertEquals("maven_plugin", streamsFail.server.logged().get(0).client);
		assertTrue(streamsFail.server.jobs().isEmpty());
	}
}
