/*
 * Collects settings and callbacks through chained setters, and on build() turns them into an
 * AnalysisRunner that holds a nine-task analysis pipeline. build() relies on a fixed order: init()
 * creates the analyzer, prompters and factories, setupErrorHandlers() registers the six required
 * handlers, and populateTaskList() hands the collaborators to the tasks. Tasks exchange
 * intermediate results through DeferredSupplier objects, and each of these is passed to every task
 * that uses it. loggerFactory and all six error handlers must be set before build(), and the
 * runner's constructor rejects a null progress logger.
 */
package com.drarinex.caas.client.common.commandline;

import com.drarinex.caas.client.common.AccessTokenPersistence;
import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.Authenticator;
import com.drarinex.caas.client.common.ClientClientFactory;
import com.drarinex.caas.client.common.ConfigurationAccess;
import com.drarinex.caas.client.common.ConfigurationAccessException;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.EmitterFactory;
import com.drarinex.caas.client.common.ExecutorFactory;
import com.drarinex.caas.client.common.InvalidIntermediateDirectoryException;
import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.SCMDetector;
import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.drarinex.caas.client.common.StreamNameResult;
import com.drarinex.caas.client.common.ToolsDescriptor;
import com.drarinex.caas.client.common.ToolsVersionDetectionFailedException;
import com.drarinex.caas.client.common.ToolsVersionDetector;
import com.drarinex.caas.client.common.commandline.impl.ConsoleUserInputPrompter;
import com.drarinex.caas.client.common.commandline.impl.NonNullValueSupplier;
import com.drarinex.caas.client.common.commandline.impl.OptionalValueSupplier;
import com.drarinex.caas.client.common.commandline.impl.StdIOUserInputPrompter;
import com.drarinex.caas.client.common.commandline.impl.tasks.CheckStatusTask;
import com.drarinex.caas.client.common.commandline.impl.tasks.CreateOrGetStreamTask;
import com.drarinex.caas.client.common.commandline.impl.tasks.DownloadToolsTask;
import com.drarinex.caas.client.common.commandline.impl.tasks.EmitProjectsTask;
import com.drarinex.caas.client.common.commandline.impl.tasks.GetHelloTask;
import com.drarinex.caas.client.common.commandline.impl.tasks.MergeAndValidateConfigurationTask;
import com.drarinex.caas.client.common.commandline.impl.tasks.SourceJobPropertiesTask;
import com.drarinex.caas.client.common.commandline.impl.tasks.SourceStreamNameTask;
import com.drarinex.caas.client.common.commandline.impl.tasks.UploadJobTask;
import com.drarinex.caas.client.common.domain.JobBuildInfo;
import com.drarinex.caas.client.common.domain.Stream;
import com.drarinex.caas.client.common.impl.AnalyzerFileLocationsImpl;
import com.drarinex.caas.client.common.impl.AnalyzerImpl;
import com.drarinex.caas.client.common.impl.ClientClientFactoryImpl;
import com.drarinex.caas.client.common.impl.ConfigurationAccessImpl;
import com.drarinex.caas.client.common.impl.EmitterFactoryImpl;
import com.drarinex.caas.client.common.impl.ExecutorFactoryImpl;
import com.drarinex.caas.client.common.impl.FileSystemAccessTokenPersistence;
import com.drarinex.caas.client.common.impl.SCMDetectorImpl;
import com.drarinex.caas.client.common.impl.ToolsVersionDetectorImpl;
import com.drarinex.caas.client.common.impl.win32.WindowsCredentialManagerAccessTokenPersistence;
import com.drarinex.caas.common.Compressor;
import com.drarinex.caas.common.EnvironmentVariables;
import com.drarinex.caas.common.OperatingSystemDependencies;
import com.drarinex.caas.common.PrivateFile;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.config.drarinex.Configuration;
import com.drarinex.caas.common.config.drarinex.ConfigurationValidator;
import com.drarinex.caas.common.emit.impl.EmitReaderFactoryImpl;
import com.drarinex.caas.common.impl.EnvironmentVariablesImpl;
import com.drarinex.caas.common.impl.OperatingSystemDependenciesImpl;
import com.drarinex.caas.common.impl.PrivateFileImpl;
import com.drarinex.caas.common.impl.ZipCompressor;
import com.drarinex.caas.common.utils.ConfigUtils;
import com.drarinex.caas.common.utils.JacksonUtils;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.drarinex.caas.common.utils.jsonapi.JsonAPIServerObjectIDResolver;
import com.drarinex.caas.common.utils.jsonapi.JsonAPIStringObjectIDEncoder;
import com.drarinex.caas.common.utils.jsonapi.JsonAPIUtils;
import com.drarinex.windows.credential.manager.CredentialManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Holds two kinds of state: values set by the caller through the setters, and collaborators that
 * init() creates afresh on every build().
 */
public class AnalysisRunnerBuilder {

	/**
	 * These settings are stored as given and are not validated here, so a null passes straight
	 * through to whichever task or collaborator receives it.
	 */
	private String buildTool;
	private String toolsVersion;
	private String drarinexHome;
	private String serverURLApi;
	private String serverURLWebsite;
	private String accessTokenFile;
	private File baseDir;
	private File workingDirectory;
	private File intermediateDirectory;
	private File configurationFile;
	/**
	 * Only CheckStatusTask receives the client ID.
	 */
	private String clientID;
	/**
	 * Both skip flags default to false and reach only EmitProjectsTask.
	 */
	private boolean skipEmitBootclasspath;
	private boolean skipWebArchives;
	/**
	 * The caller's array is kept by reference and later handed to ClientClientFactoryImpl.
	 */
	private HttpProxyConfiguration[] httpProxyConfigurations;

	//error handlers
	private final Map<Class<? extends Exception>, ErrorHandler<? extends Exception>> errorHandlers = new HashMap<>();
	/**
	 * Each of these six handlers must be set before build(), because setupErrorHandlers() passes
	 * every one through checkNotNull and a null throws NullPointerException.
	 */
	private ErrorHandler<ServerCommunicationFailedException> serverCommunicationFailedHandler;
	private ErrorHandler<ToolsVersionDetectionFailedException> toolsVersionDetectionFailedHandler;
	private ErrorHandler<ConfigurationAccessException> configurationAccessHandler;
	private ErrorHandler<EmitFailedException> emitFailedHandler;
	private ErrorHandler<InvalidIntermediateDirectoryException> invalidIntermediateDirectoryHandler;
	private ErrorHandler<IOException> ioErrorHandler;

	//User callbacks
	private ProgressFeedback downloadProgressFeedback;
	/**
	 * The upload feedback goes only to UploadJobTask, and the download feedback only to
	 * DownloadToolsTask.
	 */
	private ProgressFeedback uploadProgressFeedback;
	/**
	 * Wrapped in an InstructionProcessor during init(); that processor is then handed to
	 * CheckStatusTask.
	 */
	private InstructionMessageOutputStrategy instructionMessageOutputStrategy;

	/**
	 * Not checked here, but AnalysisRunner's constructor rejects null, so build() fails if this
	 * was never set.
	 */
	private ProgressLogger progressLogger;
	/**
	 * Must be set before build(). init() calls getLogger on it as its first step, so a null fails
	 * at once, and every collaborator and most tasks also receive it.
	 */
	private ILoggerFactory loggerFactory;
	/**
	 * Only CheckStatusTask receives the plugin version detector.
	 */
	private PluginVersionDetector pluginVersionDetector;
	/**
	 * The same supplier instance is shared by EmitProjectsTask and SourceJobPropertiesTask.
	 */
	private Supplier<List<Project>> projectsSupplier;

	//Our implementations
	private InstructionProcessor instructionProcessor;
	/**
	 * Everything from here down is assigned by init(). No setter exists for these fields, and each
	 * build() replaces the instances created by the previous one.
	 */
	private AccessTokenPersistence accessTokenPersistence;
	private AnalyzerFileLocations analyzerFileLocations;
	private UserInputPrompter userInputPrompter;
	private Authenticator authenticator;
	private EnvironmentVariables environmentVariables;
	private ClientClientFactory clientClientFactory;
	private Analyzer analyzer;
	private ExecutorFactory executorFactory;
	private EmitterFactory emitterFactory;
	private ToolsVersionDetector toolsVersionDetector;
	private ConfigurationAccess configurationAccess;
	private ConfigurationValidator configurationValidator;
	private PrivateFile privateFile;
	private OperatingSystemDependencies operatingSystemDependencies;
	private Compressor compressor;
	private SCMDetector scmDetector;
	/**
	 * The output stream and reader are assigned only when no console is available; otherwise they
	 * stay null and the console prompter is used instead.
	 */
	private PrintStream outputStream;
	private BufferedReader bufferedReader;

	/**
	 * Each setter stores its argument without copying or checking it and returns this for
	 * chaining; calling a setter twice keeps the later value.
	 */
	public AnalysisRunnerBuilder accessTokenFile(String accessTokenFile) {
		this.accessTokenFile = accessTokenFile;
		return this;
	}

	public AnalysisRunnerBuilder baseDir(File baseDir) {
		this.baseDir = baseDir;
		return this;
	}

	public AnalysisRunnerBuilder buildTool(String buildTool) {
		this.buildTool = buildTool;
		return this;
	}

	public AnalysisRunnerBuilder clientID(String clientID) {
		this.clientID = clientID;
		return this;
	}

	public AnalysisRunnerBuilder configurationFile(File configurationFile) {
		this.configurationFile = configurationFile;
		return this;
	}

    public AnalysisRunnerBuilder drarinexHome(String drarinexHome) {
		this.drarinexHome = drarinexHome;
		return this;
	}

    /**
     * The array is not copied, so changes the caller makes to it before build() are still seen.
     */
    public AnalysisRunnerBuilder httpProxyConfigurations(HttpProxyConfiguration[] httpProxyConfigurations) {
        this.httpProxyConfigurations = httpProxyConfigurations;
		return this;
	}

	public AnalysisRunnerBuilder intermediateDirectory(File intermediateDirectory) {
		this.intermediateDirectory = intermediateDirectory;
		return this;
	}

	/**
	 * The API URL is passed to five tasks: CheckStatusTask, GetHelloTask, DownloadToolsTask,
	 * CreateOrGetStreamTask and UploadJobTask.
	 */
	public AnalysisRunnerBuilder serverURLApi(String serverURLAPI) {
		this.serverURLApi = serverURLAPI;
		return this;
	}

	/**
	 * The website URL is used by the authenticator and by UploadJobTask.
	 */
	public AnalysisRunnerBuilder serverURLWebsite(String serverURLWebsite) {
		this.serverURLWebsite = serverURLWebsite;
		return this;
	}

	public AnalysisRunnerBuilder skipEmitBootclasspath(boolean skipEmitBootClasspath) {
		this.skipEmitBootclasspath = skipEmitBootClasspath;
		return this;
	}

	public AnalysisRunnerBuilder skipWebArchives(boolean skipWebArchives) {
		this.skipWebArchives = skipWebArchives;
		return this;
	}

	public AnalysisRunnerBuilder toolsVersion(String toolsVersion) {
		this.toolsVersion = toolsVersion;
		return this;
	}

	public AnalysisRunnerBuilder workingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
		return this;
	}

	/**
	 * Each handler setter matches one fixed key in setupErrorHandlers(). At run time, a subclass
	 * of that key's exception reaches this handler unless a closer superclass is registered.
	 */
	public AnalysisRunnerBuilder configurationAccessHandler(ErrorHandler<ConfigurationAccessException> configurationAccessHandler) {
		this.configurationAccessHandler = configurationAccessHandler;
		return this;
	}

	public AnalysisRunnerBuilder emitFailedHandler(ErrorHandler<EmitFailedException> emitFailedHandler) {
		this.emitFailedHandler = emitFailedHandler;
		return this;
	}

	public AnalysisRunnerBuilder invalidIntermediateDirectoryHandler(ErrorHandler<InvalidIntermediateDirectoryException> invalidIntermediateDirectoryHandler) {
		this.invalidIntermediateDirectoryHandler = invalidIntermediateDirectoryHandler;
		return this;
	}

	/**
	 * Registered under IOException, so this handler receives any exception whose nearest
	 * registered ancestor is IOException.
	 */
	public AnalysisRunnerBuilder ioErrorHandler(ErrorHandler<IOException> ioErrorHandler) {
		this.ioErrorHandler = ioErrorHandler;
		return this;
	}

	public AnalysisRunnerBuilder serverCommunicationFailedHandler(ErrorHandler<ServerCommunicationFailedException> serverCommunicationFailedHandler) {
		this.serverCommunicationFailedHandler = serverCommunicationFailedHandler;
		return this;
	}

	public AnalysisRunnerBuilder toolsVersionDetectionFailedHandler(ErrorHandler<ToolsVersionDetectionFailedException> toolsVersionDetectionFailedHandler) {
		this.toolsVersionDetectionFailedHandler = toolsVersionDetectionFailedHandler;
		return this;
	}

	public AnalysisRunnerBuilder downloadProgressFeedback(ProgressFeedback downloadProgressFeedback) {
        this.downloadProgressFeedback = downloadProgressFeedback;
		return this;
	}

	public AnalysisRunnerBuilder instructionMessageOutputStrategy(InstructionMessageOutputStrategy instructionMessageOutputStrategy) {
		this.instructionMessageOutputStrategy = instructionMessageOutputStrategy;
		return this;
	}

	public AnalysisRunnerBuilder loggerFactory(ILoggerFactory loggerFactory) {
        this.loggerFactory = loggerFactory;
		return this;
	}

	public AnalysisRunnerBuilder pluginVersionDetector(PluginVersionDetector pluginVersionDetector) {
        this.pluginVersionDetector = pluginVersionDetector;
		return this;
	}

	public AnalysisRunnerBuilder projectsSupplier(Supplier<List<Project>> projects) {
        this.projectsSupplier = projects;
		return this;
	}

	public AnalysisRunnerBuilder uploadProgressFeedback(ProgressFeedback uploadProgressFeedback) {
        this.uploadProgressFeedback = uploadProgressFeedback;
		return this;
	}

	public AnalysisRunnerBuilder progressLogger(ProgressLogger progressLogger) {
        this.progressLogger = progressLogger;
		return this;
	}

	/**
	 * The three steps must run in this order. populateTaskList() reads the collaborators built by
	 * init(), and the runner needs the handler map already filled. Calling build() again creates
	 * new collaborators and a new task list and overwrites the same six map keys.
	 */
	public AnalysisRunner build() {
		final List<Task> tasks = new ArrayList<>();

		this.init();
		this.setupErrorHandlers();
		this.populateTaskList(tasks);

		// The runner receives this builder's own handler map object together with the freshly
		// built task list.
		return new AnalysisRunner(tasks, progressLogger, this.errorHandlers);
	}

	private void init() {
		// This logger is used only to read the debug level that is passed to the emitter factory
		// below.
		final Logger logger  = this.loggerFactory.getLogger(this.getClass().getName());
		this.instructionProcessor = new InstructionProcessor(this.instructionMessageOutputStrategy);
		this.operatingSystemDependencies = new OperatingSystemDependenciesImpl();
		this.compressor = new ZipCompressor(this.loggerFactory);
		this.analyzerFileLocations = new AnalyzerFileLocationsImpl(this.loggerFactory);
		this.privateFile = new PrivateFileImpl();
		// On Windows the access token is kept in the system credential manager; everywhere else it
		// goes to a file.
		if (this.operatingSystemDependencies.isWindows()) {
			this.accessTokenPersistence = new WindowsCredentialManagerAccessTokenPersistence(this.loggerFactory, new CredentialManager());
		} else {
			// The file location comes from drarinexHome and accessTokenFile, so those must be set
			// before build() for this branch.
			this.accessTokenPersistence = new FileSystemAccessTokenPersistence(this.loggerFactory,
																			   this.analyzerFileLocations,
																			   this.privateFile,
                                                                               this.drarinexHome,
																			   this.accessTokenFile);
		}

		// System.console() returns null when the JVM has no interactive console, such as when
		// input or output is redirected. In that case prompting falls back to plain standard
		// streams.
		if (null != System.console()) {
			this.userInputPrompter = new ConsoleUserInputPrompter(System.console());
		} else {
			this.outputStream = System.out;
			// Standard input is decoded with the platform default charset.
			this.bufferedReader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
			this.userInputPrompter = new StdIOUserInputPrompter(this.outputStream, this.bufferedReader);
		}

		this.environmentVariables = new EnvironmentVariablesImpl();

        // The authenticator takes the prompter and the token persistence, so both must already
        // exist; the website URL is passed to it as well.
        this.authenticator = new CommandLineClientTokenAuthenticator(this.loggerFactory,
                                                           this.environmentVariables,
                                                                     this.userInputPrompter,
                                                                     this.accessTokenPersistence,
                                                                     this.serverURLWebsite);

		// Test DNS is opt-in via a system property or environment variable
		boolean useTestDNS = false;
		// Only a case-insensitive match of "true" enables test DNS. For example, "TRUE" turns it
		// on, while "1" or "yes" leave it off.
		String useTestDnsString = ConfigUtils.getProperty(System.getProperty("drarinex.caas.client.useTestDns"), new String[] {"DRARINEX_USE_TEST_DNS", "CODESPOTTER_USE_TEST_DNS"}, "false");
		if (useTestDnsString.equalsIgnoreCase("true")) {
			useTestDNS = true;
		}

        // The ID resolver is needed to build the object mapper that the client factory takes. The
        // resolver in turn needs a client from that factory, so it is created first and given its
        // client afterwards.
        final JsonAPIStringObjectIDEncoder objectIDEncoder = new JsonAPIStringObjectIDEncoder();
        final JsonAPIServerObjectIDResolver<String> jsonAPIObjectIDResolver = new JsonAPIServerObjectIDResolver<>(objectIDEncoder);
        this.clientClientFactory = new ClientClientFactoryImpl(this.loggerFactory,
                                                               JacksonUtils.configureObjectMapper(JsonAPIUtils.newClientSideObjectMapper(jsonAPIObjectIDResolver)),
                                                               useTestDNS,
                                                               this.authenticator,
                                                               this.httpProxyConfigurations);

        // This line closes that cycle: the factory now exists, so the resolver can receive an
        // authenticated client from it.
        jsonAPIObjectIDResolver.setClient(this.clientClientFactory.createAuthenticatedClient());

        this.executorFactory = new ExecutorFactoryImpl(this.loggerFactory);
        // Whether the emitter factory runs in debug mode follows the debug level of this builder's
        // logger.
        this.emitterFactory = new EmitterFactoryImpl(this.loggerFactory, this.executorFactory, new EmitReaderFactoryImpl(loggerFactory), logger.isDebugEnabled());
        this.toolsVersionDetector = new ToolsVersionDetectorImpl(this.executorFactory, this.operatingSystemDependencies);
        this.configurationValidator = new ConfigurationValidator();
        // The analyzer is built late because it needs the compressor, client factory, emitter
        // factory, version detector and validator created above.
        this.analyzer = new AnalyzerImpl(loggerFactory, this.operatingSystemDependencies, this.compressor, this.clientClientFactory, this.emitterFactory, this.toolsVersionDetector, configurationValidator);
        this.configurationAccess = new ConfigurationAccessImpl(this.loggerFactory);
        this.scmDetector = new SCMDetectorImpl(this.executorFactory);

	}

	/**
	 * The six keys are fixed exception classes, and the map is filled in no particular order.
	 * Because the lookup in AnalysisRunner walks superclasses, exceptions derived from these
	 * classes are also caught.
	 */
	private void setupErrorHandlers() {
		this.errorHandlers.put(ServerCommunicationFailedException.class, Preconditions.checkNotNull(this.serverCommunicationFailedHandler));
		this.errorHandlers.put(ToolsVersionDetectionFailedException.class, Preconditions.checkNotNull(this.toolsVersionDetectionFailedHandler));
		this.errorHandlers.put(ConfigurationAccessException.class, Preconditions.checkNotNull(this.configurationAccessHandler));
		this.errorHandlers.put(EmitFailedException.class, Preconditions.checkNotNull(this.emitFailedHandler));
		this.errorHandlers.put(InvalidIntermediateDirectoryException.class, Preconditions.checkNotNull(this.invalidIntermediateDirectoryHandler));
		this.errorHandlers.put(IOException.class, Preconditions.checkNotNull(this.ioErrorHandler));
	}

	private void populateTaskList(List<Task> tasks) {
        // These seven suppliers are created per build. Each one is handed to at least two of the
        // tasks below, which is how the tasks share results.
        final DeferredSupplier<ToolsDescriptor> toolsDescriptorSupplier = new NonNullValueSupplier<>();
        final DeferredSupplier<JobBuildInfo> jobBuildInfoSupplier = new NonNullValueSupplier<>();
        final DeferredSupplier<Configuration> configurationSupplier = new OptionalValueSupplier<>();
		final DeferredSupplier<File> configurationFileSupplier = new OptionalValueSupplier<>();
        final DeferredSupplier<JobPropertyResult> jobPropertyResultSupplier = new NonNullValueSupplier<>();
        final DeferredSupplier<StreamNameResult> streamNameResultSupplier = new NonNullValueSupplier<>();
        final DeferredSupplier<Stream> streamSupplier = new OptionalValueSupplier<>();

		// AnalysisRunner runs the tasks in this list order. Several suppliers are handed first to
		// an earlier task and then to later ones, so reordering the adds changes how the tasks
		// exchange data.
		tasks.add(new CheckStatusTask(this.loggerFactory, this.analyzer, this.pluginVersionDetector, this.instructionProcessor, this.clientID, this.serverURLApi));
		tasks.add(new GetHelloTask(this.loggerFactory, this.analyzer, this.serverURLApi));
		tasks.add(new MergeAndValidateConfigurationTask(this.loggerFactory, this.analyzer, this.configurationAccess, this.baseDir, this.intermediateDirectory,
														this.configurationFile, configurationFileSupplier, configurationSupplier));
		// The tools descriptor supplier given here is also passed to EmitProjectsTask on the next
		// line.
		tasks.add(new DownloadToolsTask(this.analyzer, this.operatingSystemDependencies, this.analyzerFileLocations, this.downloadProgressFeedback, this.drarinexHome, this.toolsVersion, this.serverURLApi, toolsDescriptorSupplier));
		tasks.add(new EmitProjectsTask(this.loggerFactory, this.analyzer, this.projectsSupplier, toolsDescriptorSupplier, this.intermediateDirectory,
									   this.workingDirectory, this.skipEmitBootclasspath, this.skipWebArchives, jobBuildInfoSupplier));
		// The configuration supplier is shared by MergeAndValidateConfigurationTask, this task and
		// SourceStreamNameTask. The job property supplier also reaches SourceStreamNameTask and
		// UploadJobTask.
		tasks.add(new SourceJobPropertiesTask(this.loggerFactory, this.analyzer, this.scmDetector, this.buildTool, configurationSupplier, this.projectsSupplier, jobPropertyResultSupplier));
		tasks.add(new SourceStreamNameTask(this.loggerFactory, this.analyzer, configurationSupplier, jobPropertyResultSupplier, streamNameResultSupplier));
		tasks.add(new CreateOrGetStreamTask(this.analyzer, this.serverURLApi, streamNameResultSupplier, streamSupplier));
		// The last task takes four suppliers that earlier tasks also receive: the stream, the job
		// properties, the build info and the configuration file.
		tasks.add(new UploadJobTask(this.analyzer, this.uploadProgressFeedback, this.serverURLApi, this.serverURLWebsite, this.intermediateDirectory, streamSupplier, jobPropertyResultSupplier, jobBuildInfoSupplier, configurationFileSupplier));
	}

	/**
	 * Returns null until build() has run init(), and returns the newest instance after each
	 * build().
	 */
	public Analyzer getAnalyzer() {
		return analyzer;
	}

	/**
	 * The getters below read the stored settings as they are, without defaults or copies.
	 */
	@VisibleForTesting
	public String getAccessTokenFile() {
		return accessTokenFile;
	}

	@VisibleForTesting
	public File getBaseDir() {
		return baseDir;
	}

	@VisibleForTesting
	public String getBuildTool() {
		return buildTool;
	}

	@VisibleForTesting
	public String getClientID() {
		return clientID;
	}

	@VisibleForTesting
	public File getConfigurationFile() {
		return configurationFile;
	}

	@VisibleForTesting
	public String getDrarinexHome() {
		return drarinexHome;
	}

	/**
	 * Returns the stored array itself, so changes made through it affect this builder.
	 */
	@VisibleForTesting
	public HttpProxyConfiguration[] getHttpProxyConfiguration() {
		return httpProxyConfigurations;
	}

	@VisibleForTesting
	public File getIntermediateDirectory() {
		return intermediateDirectory;
	}

	@VisibleForTesting
	public String getServerURLApi() {
		return serverURLApi;
	}

	@VisibleForTesting
	public String getServerURLWebsite() {
		return serverURLWebsite;
	}

	@VisibleForTesting
	public boolean isSkipEmitBootclasspath() {
		return skipEmitBootclasspath;
	}

	@VisibleForTesting
	public boolean isSkipWebArchives() {
		return skipWebArchives;
	}

	@VisibleForTesting
	public String getToolsVersion() {
		return toolsVersion;
	}

	@VisibleForTesting
	public File getWorkingDirectory() {
		return workingDirectory;
	}

}
