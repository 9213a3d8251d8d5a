/*
 * A JUnit rule that gives each test a temporary folder, an in-process server on a free port, a
 * home holding the access token, and a project folder with two Java sources; after the test it
 * stops the server and deletes the folder. builder() makes a fresh AnalysisRunnerBuilder for each
 * run, but the handled, messages and warFiles lists are shared across every run within one test,
 * so assertions see what all earlier runs added.
 */
package com.drarinex.caas.client.common.commandline;

import com.drarinex.caas.client.common.JavaAssetScanner;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.utils.NullProgressFeedback;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;
import stubs.StandInServer;

/**
 * Test fixture: an in-process stand-in server, a scratch Drarinex home holding the stored access token, and a small
 * source folder, with an {@link AnalysisRunnerBuilder} filled the way the plugins fill it.
 */
public class RunnerFixture extends ExternalResource {

	/**
	 * The server is started with this token, and it is written into the home, so runs are accepted
	 * without a prompt.
	 */
	public static final String TOKEN = "test-token";

	/**
	 * Not a rule itself; before() and after() create and delete it.
	 */
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Every error handler of every builder appends here, so "[]" means no run of the test reported
	 * an error.
	 */
	public final List<Exception> handled = new ArrayList<Exception>();
	/**
	 * Holds instruction messages formatted as "LEVEL: message".
	 */
	public final List<String> messages = new ArrayList<String>();
	/** The project's web archives (Project.getWARFiles). */
	public final List<File> warFiles = new ArrayList<File>();
	/**
	 * Set in before(); null until the rule runs.
	 */
	public StandInServer server;
	public File home;
	public File projectDir;
	public File idir;
	/**
	 * Passed unchanged to StandInServer.start, for example "--streams-fail".
	 */
	private final String[] serverOptions;

	public RunnerFixture(final String... serverOptions) {
		this.serverOptions = serverOptions;
	}

	@Override
	protected void before() throws Throwable {
		folder.create();
		// Port 0 lets the system pick a free port, so fixtures and tests do not collide.
		server = StandInServer.start(0, TOKEN, serverOptions);
		home = folder.newFolder("home");
		// The same path the builder passes as accessTokenFile.
		Files.write(TOKEN, new File(home, "access-token"), StandardCharsets.UTF_8);
		projectDir = folder.newFolder("project");
		// Only the path is set here; nothing in before() creates the folder.
		idir = new File(projectDir, "target/idir");
		// Two sources, so a test can delete one and check that the other remains.
		writeSource("src/main/java/demo/Greeter.java", "package demo; public class Greeter { String greet() { return \"hi\"; } }");
		writeSource("src/main/java/demo/Counter.java", "package demo; public class Counter { int count; }");
	}

	@Override
	protected void after() {
		// The server is stopped before the folder holding its files is deleted.
		server.stop();
		folder.delete();
	}

	/**
	 * The path is relative to projectDir. Parent folders are created, and an existing file is
	 * overwritten, which tests use to change a file between runs.
	 */
	public File writeSource(final String path, final String text) throws IOException {
		final File file = new File(projectDir, path);
		Files.createParentDirs(file);
		Files.write(text, file, StandardCharsets.UTF_8);
		return file;
	}

	/** The entries of an uploaded zip, entry name to UTF-8 text, in name order. */
	public static Map<String, String> uploadEntries(final byte[] zip) throws IOException {
		// A TreeMap keeps the entries in name order. If the zip holds duplicate names, the last
		// one wins.
		final Map<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				// After getNextEntry, the stream reads only that entry's bytes, so each value is
				// one entry's text.
				entries.put(entry.getName(), new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	/** The builder as the plugins fill it; every error handler records what it is handed. */
	public AnalysisRunnerBuilder builder() {
		// One recorder serves all six handlers, so the list shows errors from any stage in the
		// order they happened.
		final ErrorHandler<Exception> recorder = new ErrorHandler<Exception>() {
			@Override
			public void error(final Exception error) {
				handled.add(error);
			}
		};
		// The client id "maven_plugin" is the tag the server's log records carry. Plugin version
		// detection is fixed, and banner, footer and progress output do nothing.
		return new AnalysisRunnerBuilder()
				.accessTokenFile(new File(home, "access-token").getAbsolutePath())
				.baseDir(projectDir)
				.buildTool("test")
				.clientID("maven_plugin")
				.drarinexHome(home.getAbsolutePath())
				.httpProxyConfigurations(new HttpProxyConfiguration[0])
				.intermediateDirectory(idir)
				.serverURLApi(server.apiUrl())
				.serverURLWebsite(server.baseUrl() + "/web")
				.workingDirectory(projectDir)
				.configurationAccessHandler(recorder::error)
				.emitFailedHandler(recorder::error)
				.invalidIntermediateDirectoryHandler(recorder::error)
				.ioErrorHandler(recorder::error)
				.serverCommunicationFailedHandler(recorder::error)
				.toolsVersionDetectionFailedHandler(recorder::error)
				.downloadProgressFeedback(new NullProgressFeedback())
				.uploadProgressFeedback(new NullProgressFeedback())
				.instructionMessageOutputStrategy(new InstructionMessageOutputStrategy() {
					@Override
					public void outputMessage(final InstructionMessageLevel level, final String message) {
						// Stored as the level's name and the message, which is what tests compare
						// against.
						messages.add(level + ": " + message);
					}
					@Override
					public void outputBanner() {}
					@Override
					public void outputFooter() {}
				})
				.loggerFactory(LoggerFactory.getILoggerFactory())
				.pluginVersionDetector(() -> "1.0.0-test")
				.progressLogger(new ProgressLogger() {
					@Override
					public void taskStarted(final TaskInfo taskInfo) {}
					@Override
					public void taskCompleted() {}
				})
				.projectsSupplier(projects());
	}

	/** The project folder as one project: its sources under src/main/java and {@link #warFiles}, no classes or classpath. */
	public Supplier<List<Project>> projects() {
		// Each call builds a new FolderProject, but all of them share warFiles.
		return () -> ImmutableList.<Project>of(new FolderProject(projectDir, warFiles));
	}

	/**
	 * A Project read from the folder on each call: UTF-8 sources at level 1.8, no class files,
	 * classpath or EAR files.
	 */
	private static final class FolderProject implements Project {
		private final File baseDir;
		private final List<File> warFiles;

		FolderProject(final File baseDir, final List<File> warFiles) {
			this.baseDir = baseDir;
			this.warFiles = warFiles;
		}
		@Override public String getEncoding() { return "UTF-8"; }
		@Override public String getJdkCompliance() { return "1.8"; }
		@Override public File getBaseDir() { return baseDir; }
		@Override public List<File> getSourceRoots() { return ImmutableList.of(new File(baseDir, "src/main/java")); }
		/**
		 * Scans src/main/java on every call, so a file deleted between runs is no longer listed.
		 */
		@Override public List<File> getSourceFiles() { return Lists.newArrayList(new JavaAssetScanner().findSource(new File(baseDir, "src/main/java"))); }
		@Override public List<File> getClassFiles() { return Collections.emptyList(); }
		@Override public List<String> getClassPathEntries() { return Collections.emptyList(); }
		@Override public List<File> getEARFiles() { return Collections.emptyList(); }
		@Override public List<File> getWARFiles() { return warFiles; }
		@Override public List<String> getBootClasspath() { return Collections.emptyList(); }
		/**
		 * Ignores the time and returns the whole project.
		 */
		@Override public Project getModifiedSince(final Date time) { return this; }
		@Override public void close() {}
	}
}
