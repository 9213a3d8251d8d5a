/*
 * Checks where job properties and the stream name come from. System properties override the
 * configuration key by key, and an existing stream is found rather than created again. A git
 * checkout or an svn working copy adds properties and derives the stream name when no
 * configuration names one. The git and svn tests run the real command-line tools in the project
 * folder.
 */
package com.drarinex.caas.client.common.commandline;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import stubs.StandInServer;

/** Job 5: job properties and the stream name from system properties, the configuration, a git or an svn checkout. */
public class JobPropertiesAndStreamTest {

	@Rule
	public final RunnerFixture fixture = new RunnerFixture();

	/**
	 * Merges stderr into stdout and writes both to exec.log in the parent folder, keeping the
	 * output out of the project folder the runner scans. The command must exit with 0, and the
	 * joined command is the assertion message.
	 */
	private static void exec(final File dir, final String... command) throws Exception {
		final Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir.getParentFile(), "exec.log")).start();
		assertEquals(String.join(" ", command), 0, process.waitFor());
	}

	/**
	 * Runs once, requires that no handler was called, and returns the newest job on the server.
	 */
	private StandInServer.Job runAlone() throws Exception {
		fixture.builder().build().call();
		assertEquals("[]", fixture.handled.toString());
		return fixture.server.jobs().get(fixture.server.jobs().size() - 1);
	}

	/**
	 * Counts only requests that equal "POST /api/streams" exactly, which is one per stream
	 * created.
	 */
	private int streamPosts() {
		return Collections.frequency(fixture.server.requests(), "POST /api/streams");
	}

	@Test
	public void systemPropertiesWinOverTheConfigurationAndAnExistingStreamIsReused() throws Exception {
		fixture.writeSource("drarinex.yml", "stream: config-stream\njobProperties:\n  team: config\n  owner: alice\n");
		// These properties are JVM-wide, so the finally block clears them before other tests run.
		System.setProperty("stream", "system-stream");
		System.setProperty("drarinex.team", "system");
		try {
			// The first run creates the stream. The second run finds it, which is why there is one
			// stream, S1, and one POST.
			runAlone();
			final StandInServer.Job job = runAlone();
			assertEquals("system-stream", job.streamName());
			assertEquals("system", job.properties().get("team"));
			// The owner is not overridden, so it still comes from the configuration.
			assertEquals("alice", job.properties().get("owner"));
		} finally {
			System.clearProperty("stream");
			System.clearProperty("drarinex.team");
		}
		assertEquals(ImmutableMap.of("S1", "system-stream"), fixture.server.streams());
		assertEquals(1, streamPosts());
	}

	@Test
	public void aGitCheckoutGivesPropertiesAndTheStreamName() throws Exception {
		final File dir = fixture.projectDir;
		exec(dir, "git", "init", "-q");
		// On a fresh repository this names the branch, so git.branch is "main" whatever the
		// installed default is.
		exec(dir, "git", "checkout", "-q", "-b", "main");
		exec(dir, "git", "remote", "add", "origin", "https://git.example.com/team/demo.git");
		// The identity is given with -c, so no global git configuration is needed. --allow-empty
		// makes a commit possible with nothing staged, which gives a commit hash.
		exec(dir, "git", "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "--allow-empty", "-m", "init");

		final Map<String, String> properties = runAlone().properties();
		assertEquals("https://git.example.com/team/demo.git", properties.get("git.url"));
		assertEquals("main", properties.get("git.branch"));
		// 40 characters is a full SHA-1 commit hash.
		assertEquals(40, properties.get("git.commit").length());
		// The name is built from the remote path and the branch: team/demo.git on main gives
		// team-demo-main.
		assertEquals(ImmutableMap.of("S1", "team-demo-main"), fixture.server.streams());
	}

	@Test
	public void anSvnWorkingCopyGivesPropertiesAndTheStreamName() throws Exception {
		final File repository = fixture.folder.newFolder("svnrepo");
		final String root = "file://" + repository.getAbsolutePath();
		exec(repository, "svnadmin", "create", ".");
		exec(repository, "svn", "mkdir", "-q", "--parents", "-m", "init", root + "/demo/trunk");
		// --force lets the checkout go into the project folder, which already holds source files.
		exec(fixture.projectDir, "svn", "checkout", "-q", "--force", root + "/demo/trunk", ".");

		final StandInServer.Job job = runAlone();
		assertEquals(root + "/demo/trunk", job.properties().get("svn.url"));
		// Revision 1 is the single mkdir commit. The stream name is built from the demo/trunk
		// path.
		assertEquals("1", job.properties().get("svn.revision"));
		assertEquals("demo-trunk", job.streamName());
		assertEquals(1, streamPosts());
	}
}
