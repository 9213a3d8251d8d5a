/*
 * Emits Java projects into an intermediate directory by running external command-line tools, the
 * manage-emit and cov-emit-java binaries named by the ToolsDescriptor, through an Executor.
 * emitProjects first prepares the directory (reset host name, check compatibility, or delete and
 * recreate it), then passes on sources recorded by the last successful run that no project lists
 * any more, then emits each project limited to files modified since the last-success timestamp.
 * After every project has emitted, it writes marker files back into the directory: extra
 * arguments, timestamp and full source list. These marker files are the state shared across runs,
 * and the next run reads them to decide what to recreate, trim and re-emit.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.common.exec.CommandLine;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.Emitter;
import com.drarinex.caas.client.common.EmitterFactory;
import com.drarinex.caas.common.exec.ExecuteException;
import com.drarinex.caas.common.exec.Executor;
import com.drarinex.caas.common.exec.ExecutorFactory;
import com.drarinex.caas.client.common.IntermediateDirectoryOperations;
import com.drarinex.caas.client.common.InvalidIntermediateDirectoryException;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.ToolsDescriptor;
import com.drarinex.caas.client.common.domain.ProjectBuildInfo;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.utils.FileUtils;
import com.drarinex.caas.common.utils.StringUtils;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Package-private class with a protected constructor, so instances are created from this package
 * or by subclasses.
 */
class EmitterImpl implements Emitter {
	/*
	 * The name of the file that is saved as the last time we successfully emitted
	 */
	protected static final String LAST_SUCCESS_RUN_FILE = "last-success";

	/*
	 * The name of the file that is saved as what we last analyzed
	 */
	protected static final String LAST_ANALYZED_SOURCE_LIST_FILE = "last-analyzed-source";

	/*
	 * The name of the file that is saved/overwritten for each project analyzed
	 */
	protected static final String ANALYZABLE_SOURCES_FILE = "analyzable-sources";

	/*
	 * Resusable temp path for class files
	 */
	protected static final String ANALYZABLE_CLASSES_FILE = "analyzable-classes";

	/*
	 * Resusable temp path where class path is written to.
	 */
	protected static final String CLASSPATH_FILE = "classpath";

	/*
	 * The name of the file that is saved/overwritten for the last successful run that contains the extra cov-emit-java arguments used.
	 */
	protected static final String LAST_COV_EMIT_JAVA_EXTRA_ARGS_FILE = "last-cov-emit-java-extra-args";

	private final Logger logger;
	
	private final ExecutorFactory executorFactory;
	private final EmitterFactory emitterFactory;
	/**
	 * Chooses in createExecutor whether tool output goes to the system streams or is discarded.
	 */
	private final boolean isDebug;

	protected EmitterImpl(ILoggerFactory loggerFactory, ExecutorFactory executorFactory, EmitterFactory emitterFactory, boolean isDebug) {
		ValidationUtils.checkNotNull(loggerFactory, "loggerFactory");
		ValidationUtils.checkNotNull(executorFactory, "executorFactory");
		ValidationUtils.checkNotNull(emitterFactory, "emitterFactory");

		// The logger is named after the runtime class, so a subclass logs under its own name.
		logger = loggerFactory.getLogger(this.getClass().getName());
		this.executorFactory = executorFactory;
		this.emitterFactory = emitterFactory;
		this.isDebug = isDebug;
	}

	@Override
	public Iterable<ProjectBuildInfo> emitProjects(List<Project> projects, File intermediateDirectory,
			File workingDirectory, ToolsDescriptor toolsDescriptor,
			OutputStream commandLineOutputStream, boolean skipEmitBootclasspath, boolean skipWebArchive)
			throws EmitFailedException, InvalidIntermediateDirectoryException {
		ValidationUtils.checkNotNull(projects, "projects");
		ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
		ValidationUtils.checkNotNull(workingDirectory, "workingDirectory");
		ValidationUtils.checkNotNull(toolsDescriptor, "toolsDescriptor");

		logger.debug(String.format("emitProjects: intermediateDirectory is %s", intermediateDirectory));
		logger.debug(String.format("emitProjects: workingDirectory is %s", workingDirectory));

		try {
			// A Hashtable rejects null keys and values, so a flag with no value is stored with an
			// empty string. The map is compared with the previous run's map and saved after a
			// successful run.
			Map<String, String> covEmitJavaExtraArgs = new Hashtable<String, String>();
			if (skipEmitBootclasspath) {
				covEmitJavaExtraArgs.put("--skip-emit-bootclasspath", "");
			}

			// Must be read before setupIntermediateDirectory, because setup may delete the whole
			// directory, including this file.
			Map<String, String> prevCovEmitJavaExtraArgs = loadLastSuccessfulCovEmitJavaExtraArgs(intermediateDirectory);

			setupIntermediateDirectory(toolsDescriptor, intermediateDirectory, workingDirectory,
					commandLineOutputStream, covEmitJavaExtraArgs, prevCovEmitJavaExtraArgs);

			Set<File> allSourceFiles = allSource(projects);
			// Empty when no source list was saved. The sources last emitted successfully, as
			// recorded by saveLastSuccessfulEmittedFiles.
			Set<File> lastSuccessfulFiles = getLastSuccessfulEmittedFiles(intermediateDirectory);
			// Example: last run {A, B}, projects now {B, C}, giving {A}, the files that no longer
			// belong to any project.
			Set<File> missingFiles = getMissing(allSourceFiles, lastSuccessfulFiles);

			IntermediateDirectoryOperations operations = emitterFactory.createIntermediateDirectoryOperations(intermediateDirectory);
			operations.trimEmit(missingFiles, workingDirectory, toolsDescriptor);

			// Null when no run has succeeded yet, or when setup just recreated the directory and
			// removed the timestamp file.
			Date lastSuccessfulTime = getLastSuccessfulEmitTime(intermediateDirectory);

			// emit all, capture info for caas
			List<ProjectBuildInfo> buildInfo = new ArrayList<ProjectBuildInfo>();
			for (int i = 0; i < projects.size(); i++) {
				logger.debug(String.format("emitting project %d of %d", i + 1, projects.size()));
				Project project = projects.get(i);
				// Each project is narrowed to what changed since the last success before being
				// emitted.
				Project lastModifiedProject = project.getModifiedSince(lastSuccessfulTime);
				buildInfo.add(emitOneProject(lastModifiedProject, toolsDescriptor, intermediateDirectory,
						workingDirectory, commandLineOutputStream, covEmitJavaExtraArgs, skipWebArchive));
			}

			// The args, timestamp and source list are written only once every project has emitted
			// without throwing, so a failed run records none of them.
			saveLastSuccessfulCovEmitJavaExtraArgs(intermediateDirectory, covEmitJavaExtraArgs);

			saveLastSuccessfulEmitTime(intermediateDirectory);
			boolean lastSourceSaved = saveLastSuccessfulEmittedFiles(intermediateDirectory, allSourceFiles);
			// False means an old source list could not be deleted. It is raised as an IOException
			// so the catch below wraps it like any other I/O error.
			if(!lastSourceSaved) {
				throw new IOException(Messages.getString("EmitterImpl.UnableToDeletePreviousEmitError"));
			}
			return buildInfo;
		} catch (IOException e) {
			EmitFailedException emitFailedException = new EmitFailedException(
					String.format(Messages.getString("EmitterImpl.IOErrorCompilingJavaSourceError"), e.getMessage()));
			emitFailedException.initCause(e);
			throw emitFailedException;
		} catch (ExecuteException e) {
			EmitFailedException emitFailedException = new EmitFailedException(
					String.format(Messages.getString("EmitterImpl.FailedToCompileError"), e.getMessage()));
			emitFailedException.initCause(e);
			throw emitFailedException;
		}
	}

	/**
	 * Argument order matters: old minus new. Sets.difference returns a live view, and File.equals
	 * compares path strings, so a file recorded under another path form (relative versus absolute)
	 * is not matched.
	 */
	protected Set<File> getMissing(Set<File> allSourceFiles, Set<File> lastSuccessfulFiles) {
		// compute the set difference with src files old and new, using last successful additions
		return Sets.difference(lastSuccessfulFiles, allSourceFiles);
	}

	/**
	 * Concatenates every project's source list lazily, then copies it into a HashSet, so a file
	 * listed by two projects appears once. An empty project list gives an empty set.
	 */
	protected Set<File> allSource(List<Project> projects) {
		Iterable<File> flattened = Collections.<File> emptyList();
		for(Project project : projects) {
			flattened = Iterables.concat(flattened, project.getSourceFiles());
		}
		return Sets.newHashSet(flattened);
	}

	/**
	 * Emits the sources of one project, then copies its WAR and EAR files unless skipWebArchive is
	 * set. Returns build info holding the project's settings, whether the retry was needed, its
	 * source count and the number of archives copied.
	 */
	protected ProjectBuildInfo emitOneProject(Project project, ToolsDescriptor toolsDescriptor,
			File intermediateDirectory, File workingDirectory, OutputStream commandLineOutputStream,
			Map<String, String> covEmitJavaExtraArgs, boolean skipWebArchive)
			throws EmitFailedException, ExecuteException, IOException {
		boolean emitRetriedWithParseErrorRecovery = emitSourceFiles(project, toolsDescriptor,
				intermediateDirectory, workingDirectory, commandLineOutputStream,
				covEmitJavaExtraArgs);
		int webArchiveFilesCopiedCount = 0;

		if(!skipWebArchive) {
			File webArchiveFolder = new File(intermediateDirectory, "webarchive");
			// mkdirs is only tried when the folder is missing. A failure to create it stops this
			// project with an EmitFailedException.
			if (!webArchiveFolder.exists() && (webArchiveFolder.mkdirs() == false)) {
				throw new EmitFailedException(String.format("Failed to create webarchive folder %s", webArchiveFolder));
			}
			webArchiveFilesCopiedCount += copyFiles(project.getWARFiles(), webArchiveFolder);
			webArchiveFilesCopiedCount += copyFiles(project.getEARFiles(), webArchiveFolder);
		}

		// A project without a base directory reports a null path rather than failing.
		String projectBaseDir = (project.getBaseDir() == null) ? null : project.getBaseDir().getPath();

		return new ProjectBuildInfo(projectBaseDir, project.getEncoding(),
				project.getJdkCompliance(), emitRetriedWithParseErrorRecovery,
				project.getSourceFiles().size(), webArchiveFilesCopiedCount);
	}

	/**
	 * Copies each file flat into the folder under its base name, so a later file with the same
	 * name replaces an earlier one. Returns the list size, or 0 for a null list.
	 */
	private int copyFiles(List<File> files, File destinationFolder) throws IOException {
		if (files != null) {
			for (File f : files) {
				String fileName = FilenameUtils.getName(f.getAbsolutePath());
				com.google.common.io.Files.copy(f, new File(destinationFolder, fileName));
			}
		}
		return files == null ? 0 : files.size();
	}

	/**
	 * Returns true when the first tool run failed and the retry was needed, even if the retry then
	 * succeeded. A project with no sources runs no tool and returns false.
	 */
	protected boolean emitSourceFiles(Project project, ToolsDescriptor toolsDescriptor,
			File intermediateDirectory, File workingDirectory, OutputStream commandLineOutputStream,
			Map<String, String> covEmitJavaExtraArgs)
			throws IOException, ExecuteException, EmitFailedException {
		boolean emitRetriedWithParseErrorRecovery = false;
		if (null != project.getBaseDir()) {
			logger.info(Messages.format("EmitterImpl.CompileProject", project.getBaseDir().getAbsolutePath()));
		}

		// With zero sources only a warning is logged, and the list files from any earlier project
		// stay untouched.
		if (project.getSourceFiles().size() > 0) {
			logger.info(String.format(Messages.getString("EmitterImpl.CompilingJavaSourceInfo"),
					project.getSourceFiles().size()));

			// Each project gets a new executor, which both the first attempt and the retry use.
			Executor executor = createExecutor(commandLineOutputStream);

			// These three files in the intermediate directory are reused by every project. They
			// are rewritten below before each run, so the previous project's lists are never read.
			File analyzableSourcesFile = new File(intermediateDirectory, ANALYZABLE_SOURCES_FILE);
			File analyzableClassesFile = new File(intermediateDirectory, ANALYZABLE_CLASSES_FILE);
			File classPathFile = new File(intermediateDirectory, CLASSPATH_FILE);

			String bootClasspath = getBootclasspath(project);

			writeSourcesFile(analyzableSourcesFile, project.getSourceFiles());
			writeClassesFile(analyzableClassesFile, project.getClassFiles());
			writeClassPathFile(classPathFile, project.getClassPathEntries());
			// Try running without parse error recovery first
			int status = runCovEmitJava(toolsDescriptor, executor, intermediateDirectory, workingDirectory,
				analyzableSourcesFile, analyzableClassesFile, classPathFile, bootClasspath,
				project.getEncoding(), project.getJdkCompliance(), false, covEmitJavaExtraArgs);

			// The first attempt passes --enable-java-parse-error-recovery; the retry passes
			// --enable-java-per-file-error-recovery instead.
			if (status != 0) {
				// Retry with parse error recovery
				emitRetriedWithParseErrorRecovery = true;
				logger.info("cov-emit-java failed. Trying with parse error recovery enabled");
				status = runCovEmitJava(toolsDescriptor, executor, intermediateDirectory, workingDirectory,
					analyzableSourcesFile, analyzableClassesFile, classPathFile,
					bootClasspath, project.getEncoding(), project.getJdkCompliance(), true, covEmitJavaExtraArgs);
			}

			// A nonzero status after the retry fails the project; the exception carries the status
			// and the intermediate directory.
			if(status != 0) {
				throw new EmitFailedException(
					String.format(Messages.getString("EmitterImpl.CompileFailedError"), status),
					intermediateDirectory, true);
			}
			logger.info(Messages.getString("EmitterImpl.CompileSucceededInfo"));
		}
		else {
			logger.warn(Messages.getString("EmitterImpl.SkippingCompileWarning"));
		}
		return emitRetriedWithParseErrorRecovery;
	}

	/**
	 * Joins the boot classpath entries with the platform separator, ':' on Unix and ';' on
	 * Windows.
	 */
	private String getBootclasspath(Project project) {
		return StringUtils.join(project.getBootClasspath(), File.pathSeparator);
	}

	/**
	 * In debug mode tool output goes to the system streams. Otherwise both output streams are
	 * discarded, and only commandLineOutputStream is passed on.
	 */
	protected Executor createExecutor(OutputStream commandLineOutputStream) {
		Executor executor = null;

		if(isDebug) {
			executor = executorFactory.createExecutorForSystemStreams(commandLineOutputStream);
		} else {
			executor = executorFactory.createExecutor(new NullOutputStream(), new NullOutputStream(), commandLineOutputStream);
		}
		return executor;
	}

	/**
	 * Keeps an existing directory only if it is a directory, the extra arguments match the
	 * previous run, and the tool reports it compatible. Otherwise the directory is deleted and
	 * created again through the tool. A missing directory is always created.
	 */
	protected void setupIntermediateDirectory(ToolsDescriptor toolsDescriptor,
			File intermediateDirectory, File workingDirectory, OutputStream commandLineOutputStream,
			Map<String, String> covEmitJavaExtraArgs, Map<String, String> prevCovEmitJavaExtraArgs) throws ExecuteException, EmitFailedException, IOException, InvalidIntermediateDirectoryException {
		int status = 0;
		Executor executor = createExecutor(commandLineOutputStream);

		if(intermediateDirectory.exists()) {
			if(!intermediateDirectory.isDirectory()) {
				throw new EmitFailedException(String.format(Messages.getString("EmitterImpl.IntermediateDirectoryNotADirectoryError"), intermediateDirectory.getAbsolutePath()));
			}
			// A failed host-name reset is tolerated only when the directory is empty. Any content
			// then makes the directory invalid.
			status = resetHostname(toolsDescriptor, executor, intermediateDirectory, workingDirectory);

			if(status != 0) {
				logger.debug(
					String.format(Messages.getString("EmitterImpl.CovManageEmitFailedResetHost"), intermediateDirectory.getAbsolutePath(), status));

				File[] idirFiles = intermediateDirectory.listFiles();
				// listFiles returns null on an I/O error or when the path cannot be listed, so
				// null is reported as a read error.
				if (null == idirFiles) {
					throw new IOException(
							String.format(Messages.getString("EmitterImpl.IOErrorReadingIntermediateDirectoryError"),
									intermediateDirectory.getAbsolutePath()));
				}

				if (idirFiles.length != 0) {
					throw new InvalidIntermediateDirectoryException(intermediateDirectory,
							String.format(Messages.getString("EmitterImpl.IntermediateDirectoryInvalidError"),
									intermediateDirectory.getAbsolutePath()));
				}
			}

			boolean createIntermediateDirectory = false;
			// A null previous map (no args file) counts as changed. Example: last run saved
			// {--skip-emit-bootclasspath=""}, this run has {}, so the maps differ and the
			// directory is deleted and recreated.
			if (null != prevCovEmitJavaExtraArgs && covEmitJavaExtraArgs.equals(prevCovEmitJavaExtraArgs)) {
				boolean compatible = checkIntermediateDirectoryCompatible(toolsDescriptor, executor, intermediateDirectory, workingDirectory);
				if (!compatible) {
					logger.debug(String.format("Intermediate directory at '%s' is not compatible with the current client tools. It will be deleted.", intermediateDirectory.getAbsolutePath()));
					FileUtils.delete(intermediateDirectory);
					createIntermediateDirectory = true;
					}
			} else {
				logger.debug(String.format("cov-emit-java extra command-line arguments have changed making the intermediate directory at '%s' obselete. It will be deleted.", intermediateDirectory.getAbsolutePath()));
				FileUtils.delete(intermediateDirectory);
				createIntermediateDirectory = true;
			}

			// A recreated directory has none of the marker files, so all sources count as new and
			// nothing is trimmed.
			if (createIntermediateDirectory) {
				createIntermediateDirectory(toolsDescriptor, executor, intermediateDirectory, workingDirectory);
			} else {
				// delete the web archive folder left over from an earlier run (if any)
				File webArchiveFolder = new File(intermediateDirectory, "webarchive");
				// When the directory is kept, only the web archive folder is cleared, so it holds
				// just this run's archives.
				FileUtils.delete(webArchiveFolder);
			}
		} else {
			createIntermediateDirectory(toolsDescriptor, executor, intermediateDirectory, workingDirectory);
		}
	}

	/**
	 * Runs manage-emit with "--dir <dir> --java reset-host-name" and returns its exit status
	 * without throwing. The caller decides what a nonzero status means.
	 */
	protected int resetHostname(ToolsDescriptor toolsDescriptor, Executor executor, File intermediateDirectory, File workingDirectory) throws ExecuteException {
		CommandLine command = new CommandLine(workingDirectory)
			.addArgument(toolsDescriptor.getCovManageEmitBin().getAbsolutePath());

		command
			.addArgument("--dir").addArgument(intermediateDirectory.getAbsolutePath())
			.addArgument("--java").addArgument("reset-host-name");

		return executor.execute(command);
	}

	/**
	 * Runs manage-emit with "--dir <dir> --java create". Any nonzero status throws, since emitting
	 * cannot continue without the directory.
	 */
	protected void createIntermediateDirectory(ToolsDescriptor toolsDescriptor, Executor executor, File intermediateDirectory, File workingDirectory) throws ExecuteException, EmitFailedException {
		CommandLine command = new CommandLine(workingDirectory)
			.addArgument(toolsDescriptor.getCovManageEmitBin().getAbsolutePath());

		command
			.addArgument("--dir").addArgument(intermediateDirectory.getAbsolutePath())
			.addArgument("--java").addArgument("create");

		int status = executor.execute(command);
		if(status != 0) {
			throw new EmitFailedException(
				String.format(Messages.getString("EmitterImpl.CovManageEmitFailedToCreateIntermediateDirectoryError"), status));
		}
	}

	/**
	 * Runs manage-emit "check-compatible" on the directory. Status 0 means compatible and 1 means
	 * incompatible; any other status is a tool failure and throws.
	 */
	protected boolean checkIntermediateDirectoryCompatible(ToolsDescriptor toolsDescriptor, Executor executor, File intermediateDirectory, File workingDirectory) throws ExecuteException, EmitFailedException {
		CommandLine command = new CommandLine(workingDirectory)
			.addArgument(toolsDescriptor.getCovManageEmitBin().getAbsolutePath());

		command
			.addArgument("--dir").addArgument(intermediateDirectory.getAbsolutePath())
			.addArgument("check-compatible");

		int status = executor.execute(command);

		if (status == 0) {
			return true;
		}
		else if (status == 1) {
			return false;
		}
		else {
			throw new EmitFailedException(String
					.format(Messages.getString("EmitterImpl.CovManageEmitFailedToCheckCompatibility"), intermediateDirectory.getAbsolutePath(), status));
		}
	}

	/**
	 * Writes one absolute path per line, each ending with the platform line separator, encoded as
	 * UTF-8. An empty list gives an empty file.
	 */
	protected void writeSourcesFile(File analyzableSourcesFile, List<File> sourceFiles) throws IOException {
		String lineSep = System.getProperty("line.separator", "\n");

		StringBuilder sourceBuilder = new StringBuilder();
		for(File sourceFile : sourceFiles) {
			sourceBuilder.append(sourceFile.getAbsolutePath());
			sourceBuilder.append(lineSep);
		}

		org.apache.commons.io.FileUtils.writeStringToFile(analyzableSourcesFile, sourceBuilder.toString(), Charsets.UTF_8.name());
	}

	/**
	 * Joins absolute paths with the path separator char and removes the trailing one. Example: two
	 * files give "/a/X.class:/b/Y.class" on Unix; an empty list writes an empty file.
	 */
	protected void writeClassesFile(File analyzableClassesFile, List<File> classFiles) throws IOException {
		StringBuilder classBuilder = new StringBuilder();
		for(File classFile : classFiles) {
			classBuilder.append(classFile.getAbsolutePath());
			classBuilder.append(File.pathSeparatorChar);
		}
		if(classBuilder.length() > 0) { // Remove trailing separator char if needed
			classBuilder.delete(classBuilder.length() - 1, classBuilder.length());
		}
		org.apache.commons.io.FileUtils.writeStringToFile(analyzableClassesFile, classBuilder.toString(), Charsets.UTF_8.name());
	}

	/**
	 * Writes classpath entries as given, not made absolute, joined the same way as the class file
	 * list.
	 */
	protected void writeClassPathFile(File classPathFile, List<String> classPathEntries) throws IOException {
		StringBuilder classPathBuilder = new StringBuilder();
		for(String classPathEntry : classPathEntries) {
			classPathBuilder.append(classPathEntry);
			classPathBuilder.append(File.pathSeparatorChar);
		}
		if(classPathBuilder.length() > 0) { // Remove trailing separator char if needed
			classPathBuilder.delete(classPathBuilder.length() - 1, classPathBuilder.length());
		}
		org.apache.commons.io.FileUtils.writeStringToFile(classPathFile, classPathBuilder.toString(), Charsets.UTF_8.name());
	}

	/**
	 * Builds one cov-emit-java command line: binary, directory, recovery flag, extra args,
	 * classpath, optional boot classpath, encoding and source level, then compiler outputs.
	 * Returns the exit status without checking it.
	 */
	protected int runCovEmitJava(ToolsDescriptor toolsDescriptor, Executor executor,
			File intermediateDirectory, File workingDirectory, File analyzableSourcesFile,
			File analyzableClassesFile, File classPathFile, String bootClasspath,
			String encoding, String jdkCompliance, boolean enablePerFileErrorRecovery,
			Map<String, String> covEmitJavaExtraArgs) throws ExecuteException {
		CommandLine covEmitJavaCommand = new CommandLine(workingDirectory)
			.addArgument(toolsDescriptor.getCovEmitJavaBin().getAbsolutePath());
		covEmitJavaCommand.addArgument("--dir").addArgument(intermediateDirectory.getAbsolutePath());

		if (enablePerFileErrorRecovery) {
			covEmitJavaCommand.addArgument("--enable-java-per-file-error-recovery");
		} else {
			covEmitJavaCommand.addArgument("--enable-java-parse-error-recovery");
		}
		covEmitJavaCommand.addArguments(covEmitJavaExtraArgs);
		// The list files are passed by path with the @utf8@ prefix; the write methods produced
		// them in UTF-8.
		covEmitJavaCommand.addArgument("--classpath").addArgument("@utf8@" + classPathFile.getAbsolutePath());

		if(!StringUtils.isStringNullOrEmpty(bootClasspath)) {
			covEmitJavaCommand.addArgument("--bootclasspath").addArgument(bootClasspath);
		}

		if(!StringUtils.isStringNullOrEmpty(encoding)) {
			covEmitJavaCommand.addArgument("--encoding").addArgument(encoding);
		}

		// Only versions that start with "1." are passed: "1.8" adds --source 1.8, while "11" or
		// "9" add nothing.
		if(!StringUtils.isStringNullOrEmpty(jdkCompliance) && jdkCompliance.startsWith("1.")) {
			covEmitJavaCommand.addArgument("--source").addArgument(jdkCompliance);
		}

		covEmitJavaCommand
			.addArgument("--compiler-outputs")
			.addArgument("@utf8@" + analyzableClassesFile.getAbsolutePath())
			.addArgument("@utf8@" + analyzableSourcesFile.getAbsolutePath());

		return executor.execute(covEmitJavaCommand);
	}

	/**
	 * Returns null when no args file exists, which setupIntermediateDirectory treats as changed
	 * arguments. A path that exists but is not a file throws instead.
	 */
	protected Map<String, String> loadLastSuccessfulCovEmitJavaExtraArgs(File intermediateDirectory) throws IOException, EmitFailedException {
		Map<String, String> prevCovEmitJavaExtraArgs = null;
		File covEmitJavaArgsFile = new File(intermediateDirectory, LAST_COV_EMIT_JAVA_EXTRA_ARGS_FILE);
		if (covEmitJavaArgsFile.exists()) {
			if (!covEmitJavaArgsFile.isFile()) {
				throw new EmitFailedException(
					String.format("The file '%s' containing cached global cov-emit-java arguments for the previous emit exists but is not a file.",
						covEmitJavaArgsFile.getAbsolutePath()));
			}

			prevCovEmitJavaExtraArgs = new Hashtable<String, String>();
			List<String> lines = org.apache.commons.io.FileUtils.readLines(covEmitJavaArgsFile);
			for (String line : lines) {
				String trimmedLine = line.trim();
				if (!trimmedLine.isEmpty()) {
					// Splits at the first space or tab only. Example: "--foo a b" becomes key
					// "--foo" and value "a b"; "--skip-emit-bootclasspath" alone gets the value
					// "".
					String[] paramAndArg = trimmedLine.split("\\p{Blank}", 2);
					if (paramAndArg.length == 1) {
						prevCovEmitJavaExtraArgs.put(paramAndArg[0], "");
					} else {
						prevCovEmitJavaExtraArgs.put(paramAndArg[0], paramAndArg[1]);
					}

				}
			}
		}

		return prevCovEmitJavaExtraArgs;
	}

	/**
	 * Writes each entry as "key value". An empty value leaves a trailing space, which the trim in
	 * loadLastSuccessfulCovEmitJavaExtraArgs removes, so the map reads back equal.
	 */
	protected void saveLastSuccessfulCovEmitJavaExtraArgs(File intermediateDirectory, Map<String, String> covEmitJavaArgs) throws IOException {
		List<String> covEmitJavaExtraArgsList = new ArrayList<String>();
		for(Map.Entry<String, String> covEmitJavaArg : covEmitJavaArgs.entrySet()) {
			covEmitJavaExtraArgsList.add(String.format("%s %s", covEmitJavaArg.getKey(), covEmitJavaArg.getValue()));
		}

		File covEmitJavaArgsFile = new File(intermediateDirectory, LAST_COV_EMIT_JAVA_EXTRA_ARGS_FILE);
		org.apache.commons.io.FileUtils.writeLines(covEmitJavaArgsFile, Charsets.UTF_8.name(), covEmitJavaExtraArgsList);
	}

	protected void saveLastSuccessfulEmitTime(File intermediateDirectory) throws IOException {
		File lastSuccessTimeStamp = new File(intermediateDirectory, LAST_SUCCESS_RUN_FILE);
		logger.debug("Saving last successful emit timestamp to " + lastSuccessTimeStamp.getAbsolutePath());
		// touch creates the file or updates its modification time. That time is the stored value,
		// not any file content.
		Files.touch(lastSuccessTimeStamp);
	}

	/**
	 * Returns null when no timestamp file exists; otherwise the file's modification time.
	 */
	protected Date getLastSuccessfulEmitTime(File intermediateDirectory) {
		File lastRunTime = new File(intermediateDirectory, LAST_SUCCESS_RUN_FILE);

		if(!lastRunTime.exists()) {
			return null;
		}

		return new Date(lastRunTime.lastModified());
	}
	/**
	 * Writes each File's toString on its own line in UTF-8. Returns false only when an existing
	 * list cannot be deleted first.
	 */
	protected boolean saveLastSuccessfulEmittedFiles(File intermediateDirectory, Set<File> sourceFiles) throws IOException {
		File sourcesFile = new File(intermediateDirectory, LAST_ANALYZED_SOURCE_LIST_FILE);
		if(sourcesFile.exists() && !sourcesFile.delete()) {
			return false;
		}

		org.apache.commons.io.FileUtils.writeLines(sourcesFile, Charsets.UTF_8.name(), sourceFiles);
		return true;
	}

	/**
	 * Reads each line back as a File. A missing list, or a path that is not a file, gives an empty
	 * immutable set.
	 */
	protected Set<File> getLastSuccessfulEmittedFiles(File intermediateDirectory) throws IOException {
		File sourcesFile = new File(intermediateDirectory, LAST_ANALYZED_SOURCE_LIST_FILE);
		if(sourcesFile.exists() && sourcesFile.isFile()) {
			Set<File> sourceFiles = new HashSet<File>();
			List<String> lines = org.apache.commons.io.FileUtils.readLines(sourcesFile, Charsets.UTF_8.name());
			for(String line : lines) {
				sourceFiles.add(new File(line));
			}

			return sourceFiles;
		}

		return Collections.<File> emptySet();
	}


}
