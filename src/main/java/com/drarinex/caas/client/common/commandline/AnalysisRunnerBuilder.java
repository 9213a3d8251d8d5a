package com.drarinex.caas.client.common.commandline;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.http.AmazonHttpClient;
import com.drarinex.caas.client.common.AccessTokenPersistence;
import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.Authenticator;
import com.drarinex.caas.client.common.ClientClientFactory;
import com.drarinex.caas.client.common.ClientErrorReporter;
import com.drarinex.caas.client.common.ConfigurationAccess;
import com.drarinex.caas.client.common.ConfigurationAccessException;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.EmitterFactory;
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
import com.drarinex.caas.client.common.impl.ClientErrorReporterImpl;
import com.drarinex.caas.client.common.impl.ConfigurationAccessImpl;
import com.drarinex.caas.client.common.impl.EmitterFactoryImpl;
import com.drarinex.caas.client.common.impl.FileSystemAccessTokenPersistence;
import com.drarinex.caas.client.common.impl.SCMDetectorImpl;
import com.drarinex.caas.client.common.impl.ToolsVersionDetectorImpl;
import com.drarinex.caas.client.common.impl.macosx.MacOSXKeystoreAccessTokenPersistence;
import com.drarinex.caas.client.common.impl.win32.WindowsCredentialManagerAccessTokenPersistence;
import com.drarinex.caas.common.Compressor;
import com.drarinex.caas.common.EnvironmentVariables;
import com.drarinex.caas.common.OperatingSystemDependencies;
import com.drarinex.caas.common.PrivateFile;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.config.drarinex.Configuration;
import com.drarinex.caas.common.config.drarinex.ConfigurationValidator;
import com.drarinex.caas.common.datastore.DatastoreWriterServiceFactory;
import com.drarinex.caas.common.datastore.URLDatastoreReaderService;
import com.drarinex.caas.common.datastore.impl.AmazonDatastoreUtils;
import com.drarinex.caas.common.datastore.impl.AmazonHttpClientS3URLDatastoreReaderService;
import com.drarinex.caas.common.datastore.impl.ExecutionContextFactory;
import com.drarinex.caas.common.emit.impl.EmitReaderFactoryImpl;
import com.drarinex.caas.common.exec.ExecutorFactory;
import com.drarinex.caas.common.exec.impl.ExecutorFactoryImpl;
import com.drarinex.caas.common.functional.Func;
import com.drarinex.caas.common.functional.Functions;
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
import com.fasterxml.jackson.databind.ObjectMapper;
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

import net.east301.keyring.osx.OSXKeychainBackend;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Provides a builder for {@link AnalysisRunner} instances.
 *
 * <p>This builder accepts values for configuration parameters.
 * It then wires together an appropriate series of common task implementations
 * and generates an {@link AnalysisRunner} instance.
 *
 * <h2>Example Usage</h2>
 *
 * <pre>
 * AnalysisRunnerBuilder builder = new AnalysisRunnerBuilder();
 * ...
 * builder.clientID("my-client");
 * builder.serverURLApi(serverURLApi);
 * ...
 * AnalysisRunner runner = builder.build();
 * runner.call();
 * </pre>
 */
public class AnalysisRunnerBuilder {
    //
    // Parameters provided by the client
    //

    /** Location of the Access Token File. */
    private String accessTokenFile;
    /** The base directory where we will place the intermediate directory (if none was provided to us). */
    private File baseDir;
    /** The build tool that was used originally. Non-Maven styled build tools must provide a config file. */
    private String buildTool;
    /** The client ID. */
    private String clientID;
    /** The configuration file (if user provided one). */
    private File configurationFile;
    /** The Drarinex Home directory (where to store local files). */
    private String drarinexHome;
    /** The HTTP proxy configurations. */
    private HttpProxyConfiguration[] httpProxyConfigurations;
    /** The intermediate directory. */
    private File intermediateDirectory;
    /** The API service URL. */
    private String serverURLApi;
    /** The server website URL. */
    private String serverURLWebsite;
    /** Whether we should skip emitting boot classes. */
    private boolean skipEmitBootclasspath;
    /** Whether we should skip emitting and uploading WAR files. */
    private boolean skipWebArchives;
    /** The tools version. */
    private String toolsVersion;
    /** The working directory. */
    private File workingDirectory;
    /** A function which modifies stream names. */
    private Func<String, String> streamNameAuditor = Functions.returnsArg();


    //
    // Parameters we construct / collect ourselves
    //

    /** The client error reporter. */
    private ClientErrorReporter clientErrorReporter;
    /** Handles configuration access exceptions. */
    private ErrorHandler<ConfigurationAccessException> configurationAccessHandler;
    /** Handles emit failures. */
    private ErrorHandler<EmitFailedException> emitFailedHandler;
    /** Handles generic I/O errors. */
    private ErrorHandler<IOException> ioErrorHandler;
    /** Handles invalid intermediate directory exceptions. */
    private ErrorHandler<InvalidIntermediateDirectoryException> invalidIntermediateDirectoryHandler;
    /** Handles server communication exceptions. */
    private ErrorHandler<ServerCommunicationFailedException> serverCommunicationFailedHandler;
    /** Handles tools version detection failure exceptions. */
    private ErrorHandler<ToolsVersionDetectionFailedException> toolsVersionDetectionFailedHandler;

    private Map<Class<? extends Exception>, ErrorHandler<? extends Exception>> errorHandlers = new HashMap<>();

    /** A callback to feed the user in-progress status of the download of tools. */
    private ProgressFeedback downloadProgressFeedback;
    /** A message strategy for handling asynchronous message streaming. */
    private InstructionMessageOutputStrategy instructionMessageOutputStrategy;
    /** The logger factory to use. */
    private ILoggerFactory loggerFactory;
    /** Detects / compares client versions. */
    private PluginVersionDetector pluginVersionDetector;
    /** Provides a list of Projects once the client detects all distinct projects to be uploaded in the Job. */
    private Supplier<List<Project>> projectsSupplier;
    /** A callback to feed the user in-progress status of the upload operation. */
    private ProgressFeedback uploadProgressFeedback;
    /** A callback to allow a plugin to inject plugin specific information into the logging */
    private ProgressLogger progressLogger;

    //
    // Temporary dependencies created for injecting all dependencies before being used.
    // We won't expose these as public methods.
    //

    private AccessTokenPersistence accessTokenPersistence;
    private Analyzer analyzer;
    private AnalyzerFileLocations analyzerFileLocations;
    private Authenticator authenticator;
    private BufferedReader bufferedReader;
    private ClientClientFactory clientClientFactory;
    private Compressor compressor;
    private ConfigurationAccess configurationAccess;
    private ConfigurationValidator configurationValidator;
    private EmitterFactory emitterFactory;
    private EnvironmentVariables environmentVariables;
    private ExecutorFactory executorFactory;
    private InstructionProcessor instructionProcessor;
    private OperatingSystemDependencies operatingSystemDependencies;
    private PrintStream outputStream;
    private PrivateFile privateFile;
    private SCMDetector scmDetector;
    private ToolsVersionDetector toolsVersionDetector;
    private URLDatastoreReaderService urlDatastoreReaderService;
    private DatastoreWriterServiceFactory datastoreWriterServiceFactory;
    private UserInputPrompter userInputPrompter;
    private HttpProxyConfiguration httpsProxyConfiguration;

    /**
     * Specifies the location of the Access Token File.
     *
     * @param accessTokenFile The Access Token File.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder accessTokenFile(final String accessTokenFile) {
        this.accessTokenFile = accessTokenFile;
        return this;
    }

    /**
     * Specifies the base directory where we will place the intermediate directory (if none was provided to us).
     *
     * @param baseDir The base directory where the intermediate directory should be placed.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder baseDir(final File baseDir) {
        this.baseDir = baseDir;
        return this;
    }

    /**
     * Specifies the build tool that was used originally.
     * Maven-styled build tools are automatically detected.
     * Non-Maven styled build tools must provide a config file.
     *
     * @param buildTool The build tool that was used originally, if provided by the calling plugin.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder buildTool(final String buildTool) {
        this.buildTool = buildTool;
        return this;
    }

    /**
     * Specifies the plugin's client ID value.
     *
     * @param clientID The plugin's client ID.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder clientID(final String clientID) {
        this.clientID = clientID;
        return this;
    }

    /**
     * Specifies a user-provided configuration file.
     *
     * @param configurationFile a user-provided configuration file, or {@code null}.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder configurationFile(final File configurationFile) {
        this.configurationFile = configurationFile;
        return this;
    }

    /**
     * Sets the Drarinex Home directory -- where we store local files.
     *
     * @param drarinexHome The Drarinex Home directory that places local files.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder drarinexHome(final String drarinexHome) {
        this.drarinexHome = drarinexHome;
        return this;
    }

    /**
     * Sets the HTTP proxy configurations to use.
     *
     * @param httpProxyConfigurations The HTTP proxy configurations to use.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder httpProxyConfigurations(final HttpProxyConfiguration[] httpProxyConfigurations) {
        this.httpProxyConfigurations = httpProxyConfigurations;
        return this;
    }

    /**
     * Sets the intermediate directory.
     *
     * @param intermediateDirectory The intermediate directory.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder intermediateDirectory(final File intermediateDirectory) {
        this.intermediateDirectory = intermediateDirectory;
        return this;
    }

    /**
     * Sets the API service URL.
     *
     * @param serverURLApi The API service URL.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder serverURLApi(final String serverURLApi) {
        this.serverURLApi = serverURLApi;
        return this;
    }

    /**
     * Sets the server website URL.
     *
     * @param serverURLWebsite The server website URL.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder serverURLWebsite(final String serverURLWebsite) {
        this.serverURLWebsite = serverURLWebsite;
        return this;
    }

    /**
     * Sets whether the boot classpath should be skipped.
     *
     * @param skipEmitBootClasspath {@code true}, if we should skip the boot classpath; {@code false} otherwise.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder skipEmitBootclasspath(final boolean skipEmitBootClasspath) {
        skipEmitBootclasspath = skipEmitBootClasspath;
        return this;
    }

    /**
     * Sets whether the WAR files scanning should be skipped.
     *
     * @param skipWebArchives {@code true}, if we should skip the web archives; {@code false} otherwise.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder skipWebArchives(final boolean skipWebArchives) {
        this.skipWebArchives = skipWebArchives;
        return this;
    }

    /**
     * Sets the Tools Version.
     *
     * @param toolsVersion The Tools Version to use.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder toolsVersion(final String toolsVersion) {
        this.toolsVersion = toolsVersion;
        return this;
    }

    /**
     * Sets the working directory.
     *
     * @param workingDirectory The new working directory.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder workingDirectory(final File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    /**
     * Sets the handler for configuration access exceptions.
     *
     * @param configurationAccessHandler Handles configuration access exceptions.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder configurationAccessHandler(final ErrorHandler<ConfigurationAccessException> configurationAccessHandler) {
        this.configurationAccessHandler = configurationAccessHandler;
        return this;
    }

    /**
     * Sets the handler for emit failures.
     *
     * @param emitFailedHandler Handles emit failures.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder emitFailedHandler(final ErrorHandler<EmitFailedException> emitFailedHandler) {
        this.emitFailedHandler = emitFailedHandler;
        return this;
    }

    /**
     * Sets the handler for invalid intermediate directory exceptions.
     *
     * @param invalidIntermediateDirectoryHandler Handles invalid intermediate directory exceptions.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder invalidIntermediateDirectoryHandler(final ErrorHandler<InvalidIntermediateDirectoryException> invalidIntermediateDirectoryHandler) {
        this.invalidIntermediateDirectoryHandler = invalidIntermediateDirectoryHandler;
        return this;
    }

    /**
     * Sets the handler for generic I/O exceptions.
     *
     * @param ioErrorHandler Handles generic I/O exceptions.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder ioErrorHandler(final ErrorHandler<IOException> ioErrorHandler) {
        this.ioErrorHandler = ioErrorHandler;
        return this;
    }

    /**
     * Sets the handler for server communication exceptions.
     *
     * @param serverCommunicationFailedHandler Handles server communication exceptions.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder serverCommunicationFailedHandler(final ErrorHandler<ServerCommunicationFailedException> serverCommunicationFailedHandler) {
        this.serverCommunicationFailedHandler = serverCommunicationFailedHandler;
        return this;
    }

    /**
     * Sets the handler for tools version detection exceptions.
     *
     * @param toolsVersionDetectionFailedHandler Handles failure to detect the tools version.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder toolsVersionDetectionFailedHandler(final ErrorHandler<ToolsVersionDetectionFailedException> toolsVersionDetectionFailedHandler) {
        this.toolsVersionDetectionFailedHandler = toolsVersionDetectionFailedHandler;
        return this;
    }

    /**
     * Sets a {@link ProgressFeedback} instance that will receive progress
     * callbacks while the tools for the client are being downloaded.
     *
     * @param downloadProgressFeedback a {@link ProgressFeedback} instance that will receive progress
     *                                 callbacks while the tools for the client are being downloaded.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder downloadProgressFeedback(final ProgressFeedback downloadProgressFeedback) {
        this.downloadProgressFeedback = downloadProgressFeedback;
        return this;
    }

    /**
     * Sets an {@link InstructionMessageOutputStrategy} instance that will process instructions returned by the server.
     *
     * @param instructionMessageOutputStrategy An {@link InstructionMessageOutputStrategy} instance that will
     *                                         process instructions returned by the server.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder instructionMessageOutputStrategy(final InstructionMessageOutputStrategy instructionMessageOutputStrategy) {
        this.instructionMessageOutputStrategy = instructionMessageOutputStrategy;
        return this;
    }

    /**
     * Specifies the {@link ILoggerFactory} instance we will use to create logging instances.
     *
     * @param loggerFactory The {@link ILoggerFactory} to use
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder loggerFactory(final ILoggerFactory loggerFactory) {
        this.loggerFactory = loggerFactory;
        return this;
    }

    /**
     * Specifies the {@link PluginVersionDetector} instance we will use to detect and compare client versions.
     *
     * @param pluginVersionDetector The {@link PluginVersionDetector} instance we will use to detect and compare client versions.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder pluginVersionDetector(final PluginVersionDetector pluginVersionDetector) {
        this.pluginVersionDetector = pluginVersionDetector;
        return this;
    }

    /**
     * Specifies the {@link Supplier<List<Project>>} instance we will use to provide a list of Projects.
     *
     * @param projectsSupplier The {@link Supplier<List<Project>>} instance we will use to provide a list of Projects.
     *                         This is lazy-loaded, and won't be invoked until after the client has found Project instances.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder projectsSupplier(final Supplier<List<Project>> projectsSupplier) {
        this.projectsSupplier = projectsSupplier;
        return this;
    }

    /**
     * Sets a {@link ProgressFeedback} instance that will receive progress callbacks
     * while the result of the analysis is being uploaded to the server.
     *
     * @param uploadProgressFeedback a {@link ProgressFeedback} instance that will receive progress callbacks
     *                               while the result of the analysis is being uploaded to the server.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder uploadProgressFeedback(final ProgressFeedback uploadProgressFeedback) {
        this.uploadProgressFeedback = uploadProgressFeedback;
        return this;
    }

    /**
     * Sets a {@link ProgressLogger} instance to be used for logging messages.
     * This is used by plugin implementations to redirect logging messages to appropriate plugin specific services.
     *
     * @param progressLogger a {@link ProgressLogger} instance logger for progress.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder progressLogger(final ProgressLogger progressLogger) {
        this.progressLogger = progressLogger;
        return this;
    }

    /**
     * Specifies {@link OperatingSystemDependencies} that the {@link AnalyzerImpl} instance should depend upon
     *
     * @param operatingSystemDependencies an {@link OperatingSystemDependencies}
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder overrideOperatingSystemDependencies(OperatingSystemDependencies operatingSystemDependencies) {
        this.operatingSystemDependencies = operatingSystemDependencies;
        return this;
    }

    /**
     * Specifies a {@link Func} that will audit/normalize stream names.
     *
     * @param streamNameAuditor The {@link Func} that will audit/normalize stream names.
     *                          The function returns the result of any modification made to the stream name.
     *                          If no modifications are made, they must return the same value.
     *                          If {@code null}, stream names are left unchanged.
     *
     * @return This object.
     */
    public AnalysisRunnerBuilder streamNameAuditor(final Func<String, String> streamNameAuditor) {
        this.streamNameAuditor = streamNameAuditor == null ? Functions.<String>returnsArg() : streamNameAuditor;
        return this;
    }

    /**
     * Generates and returns an {@link AnalysisRunner} instance.
     * The returned object will contain instances of all necessary common {@link Task}s.
     *
     * @return a {@link AnalysisRunner} with a set of known common {@link Task}s.
     *
     * @throws NullPointerException if invariants or value assertions are not met.
     */
    public AnalysisRunner build() {
        final List<Task> tasks = new ArrayList<Task>();
        init();
        setupErrorHandlers();
        populateTaskList(tasks);
        return new AnalysisRunner(loggerFactory, tasks, progressLogger, errorHandlers, clientErrorReporter);
    }

    /**
     * Initializes any final values that can be initialized before the runner actually begins processing.
     */
    private void init() {
        final Logger logger = loggerFactory.getLogger(getClass().getName());
        instructionProcessor = new InstructionProcessor(instructionMessageOutputStrategy);
        operatingSystemDependencies = operatingSystemDependencies == null ? new OperatingSystemDependenciesImpl() : operatingSystemDependencies;
        compressor = new ZipCompressor(loggerFactory);

        // Making use of the analyzer file locations is always something we want to access by default
        analyzerFileLocations = new AnalyzerFileLocationsImpl(loggerFactory);
        privateFile = new PrivateFileImpl();

        // If we're on Windows, we can use the native Windows Credential Manager
        if (operatingSystemDependencies.isWindows()) {
            accessTokenPersistence = new WindowsCredentialManagerAccessTokenPersistence(loggerFactory, new CredentialManager());
        } else if (operatingSystemDependencies.isMacOSX()) {
            // If we're on Mac OS X, we can use the native Keychain Credential Manager
            accessTokenPersistence = new MacOSXKeystoreAccessTokenPersistence(loggerFactory, new OSXKeychainBackend(), createFileSystemAccessTokenPersistence());
        } else {
            // Otherwise, we'll use the access token file that persists the token in the user's Drarinex Home as a less-secure analog
            accessTokenPersistence = createFileSystemAccessTokenPersistence();
        }

        // We need an interface to prompt the user for things
        if (null != System.console()) {
            userInputPrompter = new ConsoleUserInputPrompter(System.console());
        } else {

            outputStream = System.out;
            bufferedReader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
            userInputPrompter = new StdIOUserInputPrompter(outputStream, bufferedReader);
        }
        environmentVariables = new EnvironmentVariablesImpl();
        authenticator = new CommandLineClientTokenAuthenticator(
                loggerFactory,
                environmentVariables,
                userInputPrompter,
                accessTokenPersistence,
                serverURLWebsite
        );

        boolean useTestDNS = false;
        final String testDNSSysProp = ConfigUtils.getProperty(System.getProperty("drarinex.caas.client.useTestDns"),
                new String[]{"DRARINEX_USE_TEST_DNS","CODESPOTTER_USE_TEST_DNS"}, "false");
        if (testDNSSysProp.equalsIgnoreCase("true")) {
            useTestDNS = true;
        }
        final JsonAPIStringObjectIDEncoder  objectIDEncoder   = new JsonAPIStringObjectIDEncoder();
        final JsonAPIServerObjectIDResolver<String> jsonAPIObjectIDResolver =
                new JsonAPIServerObjectIDResolver<String>(objectIDEncoder);
        clientClientFactory = new ClientClientFactoryImpl(
                loggerFactory,
                JacksonUtils.configureObjectMapper(
                        JsonAPIUtils.newClientSideObjectMapper(jsonAPIObjectIDResolver)
                ),
                useTestDNS,
                authenticator,
                httpProxyConfigurations
        );
        jsonAPIObjectIDResolver.setClient(clientClientFactory.createAuthenticatedClient());
        executorFactory = new ExecutorFactoryImpl(loggerFactory);
        emitterFactory = new EmitterFactoryImpl(loggerFactory, executorFactory, new EmitReaderFactoryImpl(loggerFactory, executorFactory), logger.isDebugEnabled());
        toolsVersionDetector = new ToolsVersionDetectorImpl(executorFactory, operatingSystemDependencies);
        configurationValidator = new ConfigurationValidator();

        // Just look for and use an HTTPS proxy configuration alone
        if (null != httpProxyConfigurations) {
            for (HttpProxyConfiguration configuredHttpProxyConfiguration : httpProxyConfigurations) {
                if (configuredHttpProxyConfiguration.getProtocol().equalsIgnoreCase("https")) {
                    httpsProxyConfiguration = configuredHttpProxyConfiguration;
                    break;
                }
            }
        }
        final ClientConfiguration clientConfiguration = AmazonDatastoreUtils.createAmazonClientConfiguration(httpsProxyConfiguration);

        final ExecutionContextFactory executionContextFactory = new ExecutionContextFactory();
        urlDatastoreReaderService = new AmazonHttpClientS3URLDatastoreReaderService(
                loggerFactory,
                AmazonDatastoreUtils.addStripContentTypeHeaderRequestInterceptor(new AmazonHttpClient(clientConfiguration)),
                clientConfiguration,
                executionContextFactory
        );
        datastoreWriterServiceFactory = new DatastoreWriterServiceFactory(loggerFactory);
        final ObjectMapper resultsObjectMapper = new ObjectMapper();
        analyzer = new AnalyzerImpl(
                loggerFactory,
                operatingSystemDependencies,
                compressor,
                clientClientFactory,
                emitterFactory,
                toolsVersionDetector,
                configurationValidator,
                urlDatastoreReaderService,
                datastoreWriterServiceFactory,
                resultsObjectMapper
        );
        configurationAccess = new ConfigurationAccessImpl(loggerFactory);
        scmDetector = new SCMDetectorImpl(executorFactory);
        clientErrorReporter = new ClientErrorReporterImpl(
                loggerFactory,
                analyzer,
                analyzerFileLocations,
                this.drarinexHome,
                this.clientID,
                this.buildTool,
                this.serverURLApi
        );
    }

    private FileSystemAccessTokenPersistence createFileSystemAccessTokenPersistence() {
        return new FileSystemAccessTokenPersistence(
                loggerFactory,
                analyzerFileLocations, privateFile,
                drarinexHome,
                accessTokenFile
        );
    }

    /**
     * Builds a map of class -> error handler callbacks.
     * Certain exceptions should be processed differently based on what plugin / build tool we are interacting with.
     */
    private void setupErrorHandlers() {
        errorHandlers.put(ServerCommunicationFailedException.class, Preconditions.checkNotNull(serverCommunicationFailedHandler));
        errorHandlers.put(ToolsVersionDetectionFailedException.class, Preconditions.checkNotNull(toolsVersionDetectionFailedHandler));
        errorHandlers.put(ConfigurationAccessException.class, Preconditions.checkNotNull(configurationAccessHandler));
        errorHandlers.put(EmitFailedException.class, Preconditions.checkNotNull(emitFailedHandler));
        errorHandlers.put(InvalidIntermediateDirectoryException.class, Preconditions.checkNotNull(invalidIntermediateDirectoryHandler));
        errorHandlers.put(IOException.class, Preconditions.checkNotNull(ioErrorHandler));
    }

    /**
     * Constructs a list of task instances.
     * Task instances will be invoked in the order that tasks are added to this list.
     *
     * @param tasks The list of {@link Task} instances that we will populate.
     *
     * @throws NullPointerException if required parameters are not met.
     */
    private void populateTaskList(final List<Task> tasks) {
        final DeferredSupplier<ToolsDescriptor> toolsDescriptorSupplier = new NonNullValueSupplier<ToolsDescriptor>();
        final DeferredSupplier<JobBuildInfo> jobBuildInfoSupplier = new NonNullValueSupplier<JobBuildInfo>();
        final DeferredSupplier<Configuration> configurationSupplier = new OptionalValueSupplier<Configuration>();
        final DeferredSupplier<File> configurationFileSupplier = new OptionalValueSupplier<File>();
        final DeferredSupplier<JobPropertyResult> jobPropertyResultSupplier = new NonNullValueSupplier<JobPropertyResult>();
        final DeferredSupplier<StreamNameResult> streamNameResultSupplier = new NonNullValueSupplier<StreamNameResult>();
        final DeferredSupplier<Stream> streamSupplier = new OptionalValueSupplier<Stream>();

        // Ping the server to ensure we can communicate and ensure the client is allows to make requests to the server.
        tasks.add(new CheckStatusTask(
                loggerFactory,
                analyzer,
                this.pluginVersionDetector,
                instructionProcessor,
                this.clientID,
                this.serverURLApi
        ));

        // Get Hello information from the server to determine if any credential forwarding services is being used
        tasks.add(new GetHelloTask(
                loggerFactory,
                analyzer,
                this.serverURLApi
        ));

        // 1. Merge the configuration file (common + user-specified) and validate it.
        tasks.add(new MergeAndValidateConfigurationTask(
                loggerFactory,
                analyzer,
                configurationAccess,
                baseDir,
                intermediateDirectory,
                configurationFile,
                configurationFileSupplier,
                configurationSupplier
        ));

        // 2. Download the tools bundle. We do this to ensure we download it before any lengthy emit step.
        //    We don't need to do this, but it's generally nice to have this feedback for the user.
        tasks.add(new DownloadToolsTask(
                analyzer,
                operatingSystemDependencies,
                analyzerFileLocations,
                downloadProgressFeedback,
                drarinexHome,
                this.toolsVersion, this.serverURLApi,
                toolsDescriptorSupplier
        ));

        // 3. Emit the project or projects.
        tasks.add(new EmitProjectsTask(
                loggerFactory,
                analyzer,
                projectsSupplier,
                toolsDescriptorSupplier,
                intermediateDirectory,
                workingDirectory,
                skipEmitBootclasspath,
                this.skipWebArchives,
                jobBuildInfoSupplier
        ));

        // 4. Sets the stream name and SCM properties so we figure out what SCM systems we are using.
        tasks.add(new SourceJobPropertiesTask(
                loggerFactory,
                analyzer,
                scmDetector,
                buildTool,
                configurationSupplier,
                projectsSupplier,
                jobPropertyResultSupplier
        ));

        // 5. Source the stream name (may be from stream discovery or from configuration).
        tasks.add(new SourceStreamNameTask(
                loggerFactory,
                analyzer,
                configurationSupplier,
                jobPropertyResultSupplier,
                streamNameResultSupplier,
                streamNameAuditor));

        // 6. Create or get the stream for the job
        tasks.add(new CreateOrGetStreamTask(
                this.analyzer,
                this.serverURLApi,
                streamNameResultSupplier,
                streamSupplier
        ));

        // 7. Upload the source file. We save this step until after an other possible computationally expensive tasks
        //    and network-intensive activities
        tasks.add(new UploadJobTask(
                analyzer,
                uploadProgressFeedback,
                this.serverURLApi, this.serverURLWebsite,
                intermediateDirectory,
                streamSupplier,
                jobPropertyResultSupplier,
                jobBuildInfoSupplier,
                configurationFileSupplier
        ));
    }

    /**
     * Provides the {@link Analyzer} instance that was generated.
     *
     * @return the {@link Analyzer} instance that was generated.
     */
    public Analyzer getAnalyzer() {
        return analyzer;
    }

    // Getters for the private fields in the builder.
    // Used by tests.

    @VisibleForTesting public String getAccessTokenFile() {
        return accessTokenFile;
    }

    @VisibleForTesting public File getBaseDir() {
        return baseDir;
    }

    @VisibleForTesting public String getBuildTool() {
        return buildTool;
    }

    @VisibleForTesting public String getClientID() {
        return clientID;
    }

    @VisibleForTesting public File getConfigurationFile() {
        return configurationFile;
    }

    @VisibleForTesting public String getDrarinexHome() {
        return drarinexHome;
    }

    @VisibleForTesting public HttpProxyConfiguration[] getHttpProxyConfigurations() {
        return httpProxyConfigurations;
    }

    @VisibleForTesting public File getIntermediateDirectory() {
        return intermediateDirectory;
    }

    @VisibleForTesting public String getServerURLApi() {
        return serverURLApi;
    }

    @VisibleForTesting public String getServerURLWebsite() {
        return serverURLWebsite;
    }

    @VisibleForTesting public boolean isSkipEmitBootclasspath() {
        return skipEmitBootclasspath;
    }

    @VisibleForTesting public boolean isSkipWebArchives() {
        return skipWebArchives;
    }

    @VisibleForTesting public String getToolsVersion() {
        return toolsVersion;
    }

    @VisibleForTesting public File getWorkingDirectory() {
        return workingDirectory;
    }

    @VisibleForTesting public HttpProxyConfiguration getHttpsProxyConfiguration() {
        return httpsProxyConfiguration;
    }

    @VisibleForTesting public AccessTokenPersistence getAccessTokenPersistence() {
        return accessTokenPersistence;
    }

    @VisibleForTesting public Func<String, String> getStreamNameAuditor() {
        return streamNameAuditor;
    }

}
