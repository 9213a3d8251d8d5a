/*
 * Prepares a local repository holding the packaged jar and pom, and copies the example project
 * without its build outputs. It then runs the gradle command in the copy, with the server's API
 * and web URLs, the token and a fresh home in its environment. Gradle must exit with 0. The
 * server's records must then show a status request naming the plugin version, exactly one queued
 * job whose upload MD5 matched, and a build.tool property starting with 'gradle '. Upload entries
 * ending in tus.json must name both example sources.
 */
package com.drarinex.caas.gradle.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarinex.caas.client.common.commandline.RunnerFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/**
 * Runs Debian's gradle on a copy of examples/gradle-project. Runs after package (failsafe): the example's build
 * script takes the plugin from -PdrarinexPluginRepo (a repository holding target/'s jar and the pom) and the
 * plugin's dependencies from mavenLocal().
 */
public class DrarinexGradlePluginIT {

	private static final String TOKEN = "gradle-token";
	private static final String VERSION = "1.0.0-SNAPSHOT"; // as examples/gradle-project/build.gradle asks for

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private final StandInServer server;

	public DrarinexGradlePluginIT() throws Exception {
		server = StandInServer.start(0, TOKEN);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void drarinexCheckQueuesTheSubprojectsSources() throws Exception {
		final Path repo = folder.newFolder("repo").toPath();
		// Maven repository layout: the group as folders, then the artifact id and version, holding
		// artifactId-version.jar and its .pom.
		final Path artifact = repo.resolve("com/drarinex/caas/drarinex-caas-plugin/" + VERSION);
		Files.createDirectories(artifact);
		Files.copy(Paths.get("target/drarinex-caas-plugin-" + VERSION + ".jar"), artifact.resolve("drarinex-caas-plugin-" + VERSION + ".jar"));
		Files.copy(Paths.get("pom.xml"), artifact.resolve("drarinex-caas-plugin-" + VERSION + ".pom"));
		final Path example = Paths.get("examples/gradle-project");
		final Path project = folder.newFolder("project").toPath();
		try (Stream<Path> paths = Files.walk(example)) {
			// Files.walk lists each folder before its contents, so folders are copied (as empty
			// folders) before their files. The filter matches the path text and drops every build
			// or .gradle folder along with everything below it.
			for (Path path : (Iterable<Path>) paths.filter(p -> !p.toString().matches(".*/(build|\\.gradle)(/.*)?"))::iterator) {
				// The walk starts at the example root itself, which maps to the project folder
				// that already exists.
				if (!path.equals(example)) {
					Files.copy(path, project.resolve(example.relativize(path).toString()));
				}
			}
		}

		final List<String> command = new ArrayList<String>();
		command.add("gradle");
		command.add("--offline");
		command.add("--no-daemon");
		command.add("-PdrarinexPluginRepo=" + repo.toUri());
		if (System.getProperty("maven.repo.local") != null) {
			command.add("-Dmaven.repo.local=" + System.getProperty("maven.repo.local"));
		}
		command.add("drarinexCheck");
		final File output = folder.newFile("gradle.log");
		// One log file takes both output and errors. It becomes the assertion message if gradle
		// fails, and unlike an unread pipe, a file cannot fill up and block the process.
		final ProcessBuilder builder = new ProcessBuilder(command).directory(project.toFile()).redirectErrorStream(true).redirectOutput(output);
		final Map<String, String> env = builder.environment();
		env.put("DRARINEX_SERVER_URL_API", server.apiUrl());
		env.put("DRARINEX_SERVER_URL_WEBSITE", server.baseUrl() + "/web");
		env.put("DRARINEX_ACCESS_TOKEN", TOKEN);
		env.put("DRARINEX_HOME", folder.newFolder("home").getPath());
		final int exit = builder.start().waitFor();
		assertEquals(new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8), 0, exit);

		assertTrue(server.requests().toString(), server.requests().contains("GET /api/status?clientTypeID=gradle_plugin&clientVersion=" + VERSION));
		assertEquals(1, server.jobs().size());
		final StandInServer.Job job = server.jobs().get(0);
		assertEquals("QUEUED", job.state());
		assertEquals(Boolean.TRUE, job.md5Matched());
		assertTrue(job.properties().get("build.tool").startsWith("gradle "));
		String units = "";
		for (Map.Entry<String, String> entry : RunnerFixture.uploadEntries(job.upload()).entrySet()) {
			if (entry.getKey().endsWith("tus.json")) {
				units += entry.getValue();
			}
		}
		final String sources = project.resolve("app/src/main/java/com/example/app").toRealPath().toString();
		assertTrue(units, units.contains(sources + "/Calculator.java") && units.contains(sources + "/Main.java"));
	}
}
