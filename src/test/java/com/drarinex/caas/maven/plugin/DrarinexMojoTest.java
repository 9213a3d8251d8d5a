/*
 * Runs the Maven mojo in-process on a fresh copy of the example project, with a new server started
 * before each test and stopped after it. One test expects a queued job whose upload lists exactly
 * the three example sources. The other appends a line to one source so that the emit fails. It
 * then expects a MojoExecutionException wrapping EmitFailedException, plus one failed job whose
 * upload MD5 matched.
 */
package com.drarinex.caas.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.commandline.AnalysisRunnerBuilder;
import com.drarinex.caas.client.common.commandline.RunnerFixture;
import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.apache.maven.rtinfo.internal.DefaultRuntimeInformation;
import org.apache.maven.settings.Settings;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/** The mojo as Maven runs it on a copy of examples/maven-project, against the in-process stand-in. */
public class DrarinexMojoTest {

	private static final String TOKEN = "test-token";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private StandInServer server;
	private File example;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, TOKEN);
		// Each test copies the example anew, so the line appended in the failure test cannot reach
		// the other test.
		example = folder.newFolder("maven-project");
		FileUtils.copyDirectory(new File("examples/maven-project"), example);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void analysesBothModulesAndQueuesTheJob() throws Exception {
		mojo().execute();

		final StandInServer.Job job = server.jobs().get(0);
		assertEquals("QUEUED", job.state());
		assertEquals(Boolean.TRUE, job.md5Matched());
		// 'maven', then a Maven version without blanks, then the plugin version set in mojo() in
		// parentheses.
		assertTrue(job.properties().get("build.tool"), job.properties().get("build.tool").matches("maven \\S+ \\(1\\.0\\.0-test\\)"));
		final Set<String> expected = new HashSet<String>();
		for (String source : Arrays.asList("core/src/main/java/com/example/core/Counter.java",
				"core/src/main/java/com/example/core/Greeter.java", "web/src/main/java/com/example/web/WelcomePage.java")) {
			expected.add(new File(example, source).getAbsolutePath());
		}
		// last-analyzed-source holds one absolute path per line; splitting on \R accepts any line
		// break, and the set comparison ignores order but catches extra or missing paths.
		assertEquals(expected, Sets.newHashSet(entry(job.upload(), "last-analyzed-source").split("\\R")));
	}

	@Test
	public void anEmitFailureUploadsAFailedJobAndFailsTheBuild() throws Exception {
		Files.append("// #error\n", new File(example, "web/src/main/java/com/example/web/WelcomePage.java"), Charsets.UTF_8);
		try {
			mojo().execute();
			fail("the build went on after the emit failed");
		} catch (MojoExecutionException e) {
			assertTrue(e.getCause() instanceof EmitFailedException);
			// The message must equal the EmitFailureError text formatted with the cause's message,
			// not merely contain it.
			assertEquals(Messages.format("DrarinexMojo.EmitFailureError", e.getCause().getMessage()), e.getMessage());
		}
		final List<StandInServer.Job> jobs = server.jobs();
		assertEquals(1, jobs.size());
		assertEquals("FAILED", jobs.get(0).state());
		assertEquals(Boolean.TRUE, jobs.get(0).md5Matched());
		// Even a failed run must upload the list of sources, including the one that broke the
		// emit.
		assertTrue(entry(jobs.get(0).upload(), "analyzable-sources").contains("WelcomePage.java"));
	}

	/** The mojo through its own wiring: the parent project with its two modules, as Maven hands them over. */
	private DrarinexMojo mojo() throws Exception {
		final MavenProject parent = project(example);
		parent.setCollectedProjects(Arrays.asList(project(new File(example, "core")), project(new File(example, "web"))));
		final File home = folder.newFolder("home");
		final File tokenFile = new File(home, "access-token");
		Files.write(TOKEN, tokenFile, Charsets.UTF_8);
		final PluginDescriptor plugin = new PluginDescriptor();
		plugin.setVersion("1.0.0-test");
		// The token is passed as the path of the file written just above, and both server URLs
		// come from this test's server.
		return new DrarinexMojo(new DefaultRuntimeInformation(), null, new AnalysisRunnerBuilder(), parent, new Settings(), plugin,
				"latest", home.getAbsolutePath(), null, server.apiUrl(), server.baseUrl() + "/web", tokenFile.getAbsolutePath(), null,
				null, null, null);
	}

	/**
	 * Reads the pom and sets by hand the paths a Maven build would fill in: the pom file, the
	 * target, classes and test-classes folders, and src/main/java as the compile source root. The
	 * reader is closed even if parsing throws.
	 */
	private static MavenProject project(final File baseDir) throws Exception {
		final FileReader reader = new FileReader(new File(baseDir, "pom.xml"));
		final MavenProject project;
		try {
			project = new MavenProject(new MavenXpp3Reader().read(reader));
		} finally {
			reader.close();
		}
		project.setFile(new File(baseDir, "pom.xml"));
		project.getBuild().setDirectory(new File(baseDir, "target").getPath());
		project.getBuild().setOutputDirectory(new File(baseDir, "target/classes").getPath());
		project.getBuild().setTestOutputDirectory(new File(baseDir, "target/test-classes").getPath());
		project.addCompileSourceRoot(new File(baseDir, "src/main/java").getPath());
		return project;
	}

	/**
	 * A missing entry fails the test with the entry's name, rather than with a
	 * NullPointerException at the caller.
	 */
	private static String entry(final byte[] zip, final String name) throws IOException {
		final String text = RunnerFixture.uploadEntries(zip).get(name);
		if (null == text) {
			throw new AssertionError(name + " is not in the upload");
		}
		return text;
	}
}
