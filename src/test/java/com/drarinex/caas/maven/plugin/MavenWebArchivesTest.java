/*
 * Builds a pom parent with two war modules and an ear module, each given an empty archive file in
 * its own target folder. The ear is made to depend on one war. The project supplier is expected to
 * report only the other war and the ear.
 */
package com.drarinex.caas.maven.plugin;

import static org.junit.Assert.assertEquals;

import com.drarinex.caas.client.common.JavaAssetScanner;
import com.drarinex.caas.client.common.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class MavenWebArchivesTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private MavenProject module(final String artifactId, final String packaging) throws Exception {
		final MavenProject project = new MavenProject();
		project.setGroupId("com.example");
		project.setArtifactId(artifactId);
		project.setPackaging(packaging);
		// The two names give artifactId/target, so each module has a folder of its own.
		final File target = folder.newFolder(artifactId, "target");
		project.getBuild().setDirectory(target.getPath());
		project.getBuild().setOutputDirectory(new File(target, "classes").getPath());
		project.getBuild().setTestOutputDirectory(new File(target, "test-classes").getPath());
		// An empty file is enough, because the test only needs an archive of this name in the
		// build folder.
		new File(target, artifactId + "." + packaging).createNewFile();
		return project;
	}

	@Test
	public void warsAreSentUnlessAnEarOfTheBuildHoldsThem() throws Exception {
		final MavenProject parent = module("parent", "pom");
		final MavenProject inEar = module("in-ear", "war");
		final MavenProject alone = module("alone", "war");
		final MavenProject ear = module("app", "ear");
		// Only the group and artifact id are set, and they match the in-ear module's.
		final Dependency dependency = new Dependency();
		dependency.setGroupId("com.example");
		dependency.setArtifactId("in-ear");
		ear.getModel().addDependency(dependency);
		parent.setCollectedProjects(Arrays.asList(inEar, alone, ear));

		final List<String> archives = new ArrayList<String>();
		for (final Project project : new MavenProjectsSupplier(LoggerFactory.getILoggerFactory(), parent, new JavaAssetScanner()).get()) {
			for (final File file : project.getWARFiles()) {
				archives.add(file.getName());
			}
			for (final File file : project.getEARFiles()) {
				archives.add(file.getName());
			}
		}
		// Expected in the order of the collected projects, with the pom parent adding nothing.
		assertEquals("[alone.war, app.ear]", archives.toString());
	}
}
