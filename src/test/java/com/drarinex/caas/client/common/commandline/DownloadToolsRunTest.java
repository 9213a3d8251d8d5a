/*
 * Counts tools downloads from the server across runs that share one home. A second run at the same
 * tools version reuses what is installed. A server that announces a newer version causes exactly
 * one more download, the job's build info reports that version, and the home's meta file records
 * it as installed.
 */
package com.drarinex.caas.client.common.commandline;

import static org.junit.Assert.assertEquals;

import com.drarinex.caas.common.impl.OperatingSystemDependenciesImpl;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import stubs.StandInServer;

public class DownloadToolsRunTest {

	@Rule
	public final RunnerFixture fixture = new RunnerFixture();

	/**
	 * Counts the requests the server logged that start with "GET /s3/tools/", whatever the archive
	 * name.
	 */
	private static int toolsGets(final StandInServer server) {
		return Iterables.size(Iterables.filter(server.requests(), new Predicate<String>() {
			@Override
			public boolean apply(final String request) {
				return request.startsWith("GET /s3/tools/");
			}
		}));
	}

	@Test
	public void toolsAreDownloadedOncePerVersionIntoTheGivenHome() throws Exception {
		// Another home holds the stored token (no token file given) and receives the tools.
		final File other = fixture.folder.newFolder("other-home");
		// With accessTokenFile(null), the runner finds the token among the files of the given
		// home.
		Files.write(RunnerFixture.TOKEN, new File(other, ".drarinex-key"), StandardCharsets.UTF_8);
		fixture.builder().accessTokenFile(null).drarinexHome(other.getPath()).build().call();
		fixture.builder().accessTokenFile(null).drarinexHome(other.getPath()).build().call();
		// Two runs into the same home and against the same server cause a single download.
		assertEquals(1, toolsGets(fixture.server));

		// Port 0 picks a free port. The option makes this server announce a different tools
		// version.
		final StandInServer newer = StandInServer.start(0, RunnerFixture.TOKEN, "--tools-version", "7.8.0-newer");
		try {
			fixture.builder().accessTokenFile(null).drarinexHome(other.getPath()).serverURLApi(newer.apiUrl()).build().call();
			assertEquals(1, toolsGets(newer));
			assertEquals("7.8.0-newer", ((Map<?, ?>) newer.jobs().get(0).sent().get("buildInfo")).get("toolsVersion"));
		} finally {
			// The server is stopped in the finally block, so a failed assertion does not leave it
			// running.
			newer.stop();
		}
		assertEquals("[]", fixture.handled.toString());
		final String platform = new OperatingSystemDependenciesImpl().getPlatform();
		// The meta file name is built from the same platform string the runner uses.
		assertEquals("7.8.0-newer installed", Files.toString(new File(other, "drarinex-tools-" + platform + "-latest_meta.txt"),
				StandardCharsets.UTF_8));
	}
}
