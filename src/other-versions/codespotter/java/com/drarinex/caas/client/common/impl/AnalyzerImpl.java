/*
 * Drives an analysis service from the client side: downloads and caches tools, runs the emitter
 * over projects into an intermediate directory, zips and uploads that directory as a job, and
 * fetches results, jobs and streams over REST. Two Jersey clients are made once in the
 * constructor: the authenticated one calls the service API, while the anonymous one serves the
 * status check, the tools descriptor and the transfer URLs taken from download or upload
 * descriptors. Each transfer adds a progress filter to the shared anonymous client and removes it
 * in a finally block. Jersey errors become ServerCommunicationFailedException through two private
 * helpers. A run goes through downloadTools, then emitProjects with the returned ToolsDescriptor,
 * then uploadJob, then downloadJobResults with the job id that uploadJob returns.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.ClientClientFactory;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.Emitter;
import com.drarinex.caas.client.common.EmitterFactory;
import com.drarinex.caas.client.common.IntermediateDirectoryOperations;
import com.drarinex.caas.client.common.InvalidIntermediateDirectoryException;
import com.drarinex.caas.client.common.JobPropertyDetectionResult;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.SCMDetectionResult;
import com.drarinex.caas.client.common.SCMDetector;
import com.drarinex.caas.client.common.SCMException;
import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.drarinex.caas.client.common.ToolsDescriptor;
import com.drarinex.caas.client.common.ToolsVersionDetectionFailedException;
import com.drarinex.caas.client.common.ToolsVersionDetector;
import com.drarinex.caas.client.common.TranslationUnitCount;
import com.drarinex.caas.client.common.ValidationResult;
import com.drarinex.caas.client.common.domain.AnalysisResults;
import com.drarinex.caas.client.common.domain.DownloadDescriptor;
import com.drarinex.caas.client.common.domain.Hello;
import com.drarinex.caas.client.common.domain.Job;
import com.drarinex.caas.client.common.domain.JobBuildInfo;
import com.drarinex.caas.client.common.domain.JobList;
import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.client.common.domain.JobStatus;
import com.drarinex.caas.client.common.domain.ProjectBuildInfo;
import com.drarinex.caas.client.common.domain.Status;
import com.drarinex.caas.client.common.domain.Stream;
import com.drarinex.caas.client.common.domain.StreamList;
import com.drarinex.caas.client.common.domain.UploadDescriptor;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.Compressor;
import com.drarinex.caas.common.OperatingSystemDependencies;
import com.drarinex.caas.common.config.ConfigurationException;
import com.drarinex.caas.common.config.ConfigurationParser;
import com.drarinex.caas.common.config.codespotter.CodeSpotterConfiguration;
import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;
import com.drarinex.caas.common.metadata.JobPropertyTag;
import com.drarinex.caas.common.utils.ClientFilterUtils;
import com.drarinex.caas.common.utils.ClientInterruptedException;
import com.drarinex.caas.common.utils.ConfigUtils;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.drarinex.caas.common.utils.StringUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * The client-side component of the CodeSpotter service. This class is the
 * download + emit client, which performs all the computationally heavy lifting
 * of analysis and sends data to, and receives from, the corresponding CodeSpotter
 * service.
 */
public class AnalyzerImpl implements Analyzer {

    // The name of the JSON file in which analysis results are returned.
    protected static final String RESULTS_JSON_FILE = "results.json";

    /**
     * Prefix for the temporary zip made in uploadJob; File.createTempFile needs a prefix of at
     * least three characters, so it must not be shortened below that.
     */
    public static final String IDIR_ZIP_PREFIX = "codespotter_idir_";

    /**
     * Path segment for creating jobs (POST), queuing one (PUT jobs/{id}), deleting one, listing
     * them and locating results.
     */
    protected static final String JOBS_ENDPOINT = "jobs";

    /**
     * Reached only by checkStatus, and with the anonymous client, so it works before any
     * credentials exist.
     */
    protected static final String STATUS_ENDPOINT = "status";

    /**
     * Used by createStream (POST) and getStreamList (GET).
     */
    protected static final String STREAMS_ENDPOINT = "streams";

    /**
     * Fetched by getHello through getServerResource with the authenticated client.
     */
    protected static final String HELLO_ENDPOINT = "hello";

    /**
     * Default attempt count for uploads and tools downloads when no setting is found; with 4, a
     * transfer can fail three times and be restarted before the fourth failure is rethrown.
     */
    private static final int MAX_TRANSFER_ATTEMPTS = 4;

    /**
     * Size limit in bytes for configuration files, that is 64 KiB; the check uses >, so a file of
     * 65536 bytes passes and one of 65537 bytes is rejected.
     */
    protected static final long MAX_CONFIG_FILE_SIZE = 65536L;

    /**
     * Kept so that progress filters, as well as this class's own logger, can be built from the
     * same factory.
     */
    private final ILoggerFactory loggerFactory;

    private final Logger logger;

    /**
     * Makes unpacked tool binaries executable and is handed to every ToolsDescriptor this class
     * creates.
     */
    private final OperatingSystemDependencies operatingSystemDependencies;

    private final SCMDetector scmDetector;

    /**
     * Zips the intermediate directory for upload and unpacks the tools zip on install.
     */
    private final Compressor compressor;

    /**
     * Asked for a new Emitter, intermediate-directory operations and EmitReader on each
     * emitProjects call.
     */
    private final EmitterFactory emitterFactory;

    private final ToolsVersionDetector toolsVersionDetector;

    /**
     * Read once at construction and shared by both retry loops and stopRetryingTransfer, so all
     * transfers use the same limit.
     */
    private final int dataTransferRetryAttempts;

    private final Client authenticatedClient;

    /**
     * Shared mutable client: progress filters are attached and detached on it around each
     * transfer, so any other request made on it meanwhile also passes through the filter.
     */
    private final Client anonymousClient;

    /**
     * Constructs a new instance of this analyzer.
     *
     * @param loggerFactory logger factory.
     * @param operatingSystemDependencies a component that hides operating
     * system-specific required for emitting (e.g. chmod +x)..
     * @param scmDetector the component for detecting which SCM repository,
     * if any, the project is under.
     * @param compressor the utility to compress/decompress files.
     * @param clientFactory the client factory which will be used to
     * communicate with CodeSpotter Service.
     * @param emitterFactory creates an emitter.
     * @param toolsVersionDetector detects versions of emit/decompress
     * executables.
     */
    public AnalyzerImpl(ILoggerFactory loggerFactory, OperatingSystemDependencies operatingSystemDependencies,
            SCMDetector scmDetector, Compressor compressor, ClientClientFactory clientFactory,
            EmitterFactory emitterFactory, ToolsVersionDetector toolsVersionDetector) {
        // Every collaborator is checked before any field is set, so a null fails at construction
        // rather than at the first call that uses it.
        ValidationUtils.checkNotNull(loggerFactory, "loggerFactory");
        ValidationUtils.checkNotNull(operatingSystemDependencies, "operatingSystemDependencies");
        ValidationUtils.checkNotNull(scmDetector, "scmDetector");
        ValidationUtils.checkNotNull(compressor, "compressor");
        ValidationUtils.checkNotNull(clientFactory, "clientFactory");
        ValidationUtils.checkNotNull(emitterFactory, "emitterFactory");
        ValidationUtils.checkNotNull(toolsVersionDetector, "toolsVersionDetector");

        this.loggerFactory = loggerFactory;
        // The logger takes the runtime class name, so a subclass logs under its own name.
        logger = loggerFactory.getLogger(this.getClass().getName());
        this.operatingSystemDependencies = operatingSystemDependencies;
        this.scmDetector = scmDetector;
        this.compressor = compressor;
        this.emitterFactory = emitterFactory;
        this.toolsVersionDetector = toolsVersionDetector;
        // Both clients are created once here and reused for the life of the instance; the
        // factory's clients decide how requests are authenticated.
        this.authenticatedClient = clientFactory.createAuthenticatedClient();
        this.anonymousClient = clientFactory.createClient();
        // The text that ConfigUtils returns for the named setting, falling back to
        // MAX_TRANSFER_ATTEMPTS, is parsed as an int; text that is not a number makes the
        // constructor throw NumberFormatException.
        dataTransferRetryAttempts =
                Integer.parseInt(ConfigUtils.getProperty(
                        null,
                        "CODESPOTTER_TRANSFER_MAX_RETRY_ATTEMPTS",
                        Integer.toString(MAX_TRANSFER_ATTEMPTS)));
    }

    /**
     * Sends GET status with clientTypeID and clientVersion as query parameters on the anonymous
     * client and maps the reply body to Status; an HTTP error reply and a transport failure each
     * become ServerCommunicationFailedException.
     */
    @Override
    public Status checkStatus(String serverURL, String clientTypeID, String clientVersion)
            throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(clientTypeID, "clientTypeID");
        ValidationUtils.checkNotNullOrEmpty(clientVersion, "clientVersion");
        logger.debug(String.format("checkStatus: serverURL is %s", serverURL));
        logger.info(Messages.getString("AnalyzerImpl.EstablishingConnectionInfo"));

        Status status = null;
        try {
            // UriBuilder.path appends the segment with a single separator, so a base of B becomes
            // B/status.
            final UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(STATUS_ENDPOINT);
            final WebResource resource =
                    this.anonymousClient.resource(uriBuilder.build())
                        .queryParam("clientTypeID", clientTypeID)
                        .queryParam("clientVersion", clientVersion);
            // Asking Jersey for an entity type instead of ClientResponse makes it throw
            // UniformInterfaceException for statuses of 300 and above, which the catch below turns
            // into the error with the response body.
            status = resource.get(Status.class);
        } catch (UniformInterfaceException e) {
            // The helper always throws, so the return at the end is only reached after a
            // successful get.
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorCheckingStatusError"), e);
        } catch (ClientHandlerException e) {
            // Transport failures such as a refused connection carry no response, so only the
            // client's message is wrapped, with the cause kept.
            ServerCommunicationFailedException statusCheckException =
                    new ServerCommunicationFailedException(
                        String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            statusCheckException.initCause(e);
            throw statusCheckException;
        }

        return status;
    }

    /** {@inheritDoc} */
    @Override
    public Hello getHello(final String serverURL) throws ServerCommunicationFailedException {
        Hello hello = null;

        try {
            // Unlike checkStatus, this goes through the authenticated client, so it also tests the
            // credentials.
            hello = getServerResource(this.authenticatedClient, serverURL, HELLO_ENDPOINT, Hello.class);
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorCheckingStatusError"), e);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException serverCommunicationFailedException =
                    new ServerCommunicationFailedException(
                        String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            serverCommunicationFailedException.initCause(e);
            throw serverCommunicationFailedException;
        }

        return hello;
    }

    /** {@inheritDoc} */
    @Override
    public JobPropertyDetectionResult detectJobProperties(List<Project> projects) {
        // An empty list is allowed and gives empty properties and a null stream name.
        ValidationUtils.checkNotNull(projects, "projects cannot be null");

        List<SCMDetectionResult> scmDetectionResults = new ArrayList<SCMDetectionResult>();
        // Projects with no base directory are skipped, and an SCMException from one project is
        // logged and skipped, so the other projects are still examined.
        for (Project project : projects) {
            File baseDir = project.getBaseDir();
            logger.debug(String.format("Detecting job properties for project. Project base directory is %s", baseDir));
            if (null != baseDir) {
                try {
                    List<SCMDetectionResult> projectSCMDetectionResults = this.scmDetector.detect(baseDir);
                    scmDetectionResults.addAll(projectSCMDetectionResults);
                } catch (SCMException e) {
                    logger.error(String.format(Messages.getString("AnalyzerImpl.ScmDetectionFailedWithException"), e.getMessage()));
                    logger.debug("", e);
                }
            }
        }

        // Hashtable rejects null values; addScmPropertiesToMap only puts non-null ones, which
        // keeps this map valid.
        Map<String, String> propertyMap = new Hashtable<String, String>();
        String streamName = null;
        boolean scmDetected = false;
        boolean scmError = false;
        // The first detected result supplies all the properties and the stream name, and later
        // detected ones are ignored; any error anywhere sets scmError. For results [error,
        // detected A, detected B], A wins and no warning is logged because something was detected.
        for (SCMDetectionResult scmDetectionResult : scmDetectionResults) {
            if (!scmDetected && scmDetectionResult.isDetected()) {
                addScmPropertiesToMap(scmDetectionResult, propertyMap);
                scmDetected = true;
                streamName = scmDetectionResult.getStreamName();
            }
            if (scmDetectionResult.isError()) {
                scmError = true;
            }
        }

        // If we have scm detection errors but we have not found a scm, then log warning messages
        if (!scmDetected && scmError) {
            // Warnings are logged only when no SCM was found at all; errors alongside a successful
            // detection stay silent.
            logger.warn(Messages.getString("AnalyzerImpl.ScmDetectionFailedError"));
            for (SCMDetectionResult scmDetectionResult : scmDetectionResults) {
                if (scmDetectionResult.isError()) {
                    logger.warn(scmDetectionResult.getErrorMessage());
                    logger.debug("", scmDetectionResult.getException());
                }
            }
        }

        // With no detection the properties are empty and the stream name is null.
        return new JobPropertyDetectionResult(new JobProperties(propertyMap), streamName);
    }

    /**
     * @inheritDoc
     */
    @Override
    public JobBuildInfo emitProjects(List<Project> projects, File intermediateDirectory, File workingDirectory,
            ToolsDescriptor toolsDescriptor,
            boolean skipEmitBootclasspath, boolean skipWebArchives) throws EmitFailedException,
            InvalidIntermediateDirectoryException {
        // workingDirectory is not checked here and is passed through to the emitter and the
        // translation-unit count.
        ValidationUtils.checkNotNull(projects, "projects");
        ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
        ValidationUtils.checkNotNull(toolsDescriptor, "commandLineTools");
        File commandLineOutput;
        OutputStream commandLineOutputStream = null;
        try {
            // Tool output goes to a temporary file first; failure to create it aborts as
            // EmitFailedException before anything is emitted.
            commandLineOutput = createTemporaryCommandLineOutputLogFile();
        } catch (IOException ex) {
            throw new EmitFailedException(String.format(Messages.getString("AnalyzerImpl.FailedToCreateTempFile"), ex.getMessage()), ex);
        }

        try {
            // Only this constructor can throw the FileNotFoundException caught below, which is why
            // that message names the temporary file.
            commandLineOutputStream = new FileOutputStream(commandLineOutput);
            Emitter emitter = this.emitterFactory.createEmitter();
            IntermediateDirectoryOperations idirOperations = this.emitterFactory.createIntermediateDirectoryOperations();

            // The emitter writes the tools' console output into the temporary file's stream while
            // filling the intermediate directory.
            Iterable<ProjectBuildInfo> result = emitter.emitProjects(projects, intermediateDirectory, workingDirectory,
                    toolsDescriptor, commandLineOutputStream, skipEmitBootclasspath, skipWebArchives);

            // Translation units are counted from the directory after emitting, so the counts
            // reflect what actually landed there.
            TranslationUnitCount translationUnits = idirOperations.countTranslationUnits(intermediateDirectory, workingDirectory, toolsDescriptor);

            // Stays 0 when the factory gives no reader or reading the statistics fails; the job is
            // still built.
            long linesOfCode = 0;

            try {
                EmitReader emitReader = this.emitterFactory.createEmitReader(intermediateDirectory);
                if (null != emitReader) {
                    linesOfCode = emitReader.getStatistics().getTotalLinesOfCode();
                }
            } catch (EmitReaderException e) {
                // Log warning message. The number of lines of code is not critical for the
                // CodeSpotter Service.
                logger.warn(
                        Messages.getString("AnalyzerImpl.ReadEmitDatabaseFailedError"),
                        e);
            }

            // Build the set of compilation roots
            Set<String> sourceRoots = new TreeSet<String>();
            // The TreeSet removes duplicates and sorts absolute paths, so two projects sharing a
            // source root report it once.
            for (Project project : projects) {
                for (File sourceRoot : project.getSourceRoots()) {
                    String sourceRootAbsolutePath = sourceRoot.getAbsolutePath();
                    if (!sourceRoots.contains(sourceRootAbsolutePath)) {
                        sourceRoots.add(sourceRoot.getAbsolutePath());
                    }
                }
            }

            // The JobBuildInfo carries the successful and failed translation-unit counts, the
            // lines of code, the sorted source roots, the tools' detected version and one
            // ProjectBuildInfo per emitted project.
            return new JobBuildInfo(
                    translationUnits.getSuccessfulTuCount(),
                    translationUnits.getFailedTuCount(),
                    linesOfCode,
                    sourceRoots.toArray(new String[0]),
                    toolsDescriptor.getActualVersion(),
                    Iterables.toArray(result, ProjectBuildInfo.class));
        } catch (FileNotFoundException ex) {
            throw new EmitFailedException(
                    String.format(Messages.getString("AnalyzerImpl.IOError_CreateCommandLineOutputStream"),
                    commandLineOutput.getAbsolutePath()), ex);
        } finally {
            // Runs on success and on failure: the stream is closed first so the log is complete,
            // then the log replaces toolsOutput.txt in the intermediate directory if that
            // directory exists. An IOException here becomes EmitFailedException and replaces any
            // exception already leaving the try block.
            try {
                if (null != commandLineOutputStream) {
                    commandLineOutputStream.close();
                }

                if (intermediateDirectory.exists()) {
                    final File commandLineOutputDestination = new File(intermediateDirectory, "toolsOutput.txt");
                    // The old log must be gone first because commons-io moveFile refuses an
                    // existing destination; if deleting it fails, the error is logged and the
                    // temporary file stays until the JVM exits.
                    if (deleteFile(commandLineOutputDestination)) {
                        logger.debug(String.format("Saving command line output to %s", commandLineOutputDestination));
                        moveFile(commandLineOutput, commandLineOutputDestination);
                    } else {
                        logger.error(String.format(Messages.getString("AnalyzerImpl.FailedToReplaceCommandLogFile"), commandLineOutputDestination));
                    }
                }
            } catch (IOException e) {
                throw new EmitFailedException(
                        String.format(Messages.getString("AnalyzerImpl.IOError_CloseCommandLineOutputStream"),
                        e.getMessage()), e);
            }
        }
    }

    /**
     * Returns false only when an existing file could not be deleted; null or a missing file counts
     * as already deleted.
     */
    protected boolean deleteFile(final File file) {
        return ((null == file) || !file.exists() || file.delete());
    }

    /**
     * Protected, like the other file helpers, so a subclass can replace the file operations.
     */
    protected void moveFile(final File source, final File dest) throws IOException {
        FileUtils.moveFile(source, dest);
    }

    /**
     * deleteOnExit removes the file at JVM exit in case it was never moved into the intermediate
     * directory.
     */
    protected File createTemporaryCommandLineOutputLogFile() throws IOException {
        File commandLineOutput = File.createTempFile("codeSpotterCommandLineOutput", ".txt");
        commandLineOutput.deleteOnExit();
        return commandLineOutput;
    }

    /**
     * Updates a properties-by-name map with values for a specific source
     * repository.
     *
     * @param scmDetectionResult The source repository.
     * @param propertyMap the map to update.
     */
    protected void addScmPropertiesToMap(SCMDetectionResult scmDetectionResult, Map<String, String> propertyMap) {
        // Each property goes in under its tag string, so a later put with the same tag overwrites
        // the earlier value.
        ValidationUtils.checkNotNull(scmDetectionResult, "scm");
        ValidationUtils.checkNotNull(propertyMap, "propertyMap");

        String scmName = scmDetectionResult.getScmName();
        logger.info(String.format(Messages.getString("AnalyzerImpl.ScmRepositoryDetectedInfo"), scmName));
        Map<JobPropertyTag, String> properties = scmDetectionResult.getProperties();

        // A detected SCM may report no property map, in which case only its name is logged.
        if (null != properties) {
            for (Map.Entry<JobPropertyTag, String> entry : properties.entrySet()) {
                String propVal = entry.getValue();
                if (null != propVal) {
                    JobPropertyTag propKey = entry.getKey();
                    propertyMap.put(propKey.getTag(), propVal);
                    logger.info(String.format("%s: %s", propKey.getTag(), propVal));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValidationResult validateConfigurationFile(final File configurationFile)
            throws IOException {
        // Returns a result whose problem description is null when valid; an IOException while
        // opening or closing the file is thrown to the caller.
        ValidationUtils.checkNotNull(configurationFile, "configurationFile");

        String problemDescription = null;
        // A missing path or a directory fails isFile and gets the not-a-file message.
        if (configurationFile.isFile()) {
            // The size is checked before parsing, so an oversized file is never read.
            if (configurationFile.length() > MAX_CONFIG_FILE_SIZE) {
                problemDescription = String.format(Messages.getString("AnalyzerImpl.ConfigurationFileTooLargeException"),
                        configurationFile.getAbsolutePath(), MAX_CONFIG_FILE_SIZE);
            } else {
                logger.debug("Validating configuration file {}", configurationFile);
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(configurationFile);
                    // The file is parsed only to see whether ConfigurationException is thrown; the
                    // parsed configuration is discarded.
                    ConfigurationParser<CodeSpotterConfiguration> parser =
                            new ConfigurationParser<>(CodeSpotterConfiguration.class);
                    parser.parseConfiguration(inputStream);
                } catch (ConfigurationException e) {
                    problemDescription = String.format(
                            Messages.getString("AnalyzerImpl.validateConfigurationFile_contentError"),
                            configurationFile.getAbsolutePath(), e.getMessage());
                } finally {
                    // The stream is closed whether or not parsing failed.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        } else {
            problemDescription = String.format(
                    Messages.getString("AnalyzerImpl.validateConfigurationFile_notAFile"),
                    configurationFile.getAbsolutePath());
        }
        // Copied into an effectively final local so the anonymous result can capture it; a null
        // description means valid.
        final String desc = problemDescription;
        return new ValidationResult() {
            @Override
            public boolean isValid() {
                return desc == null;
            }
            @Override
            public String getProblemDescription() {
                return desc;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String uploadJob(String serverURL, File intermediateDirectory, Job job, File configurationFile,
            ProgressFeedback progressFeedback) throws
            ServerCommunicationFailedException {
        // Copies or clears the configuration, zips the intermediate directory, posts the job with
        // the zip's MD5, uploads the zip to the URL the server returns, then marks the job queued;
        // returns the server's job id.
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
        ValidationUtils.checkNotNull(job, "job");
        Job newJob = null;

        logger.debug(String.format("uploadJob: serverURL is %s", serverURL));
        logger.debug(String.format("uploadJob: intermediateDirectory is %s",
                intermediateDirectory.getName()));
        logger.debug(String.format("uploadJob: configurationFile is %s",
                configurationFile));


        // Checked before any file is copied or any request is sent.
        if (!intermediateDirectory.isDirectory()) {
            throw new ServerCommunicationFailedException(String.format(
                    Messages.getString("AnalyzerImpl.IntermediateDirectoryMissingError"),
                        intermediateDirectory.getAbsolutePath()));
        }

        ClientFilter progressFilter = null;
        try {
            logger.info(Messages.getString("AnalyzerImpl.UploadingArtifactsInfo"));
            // The configuration always travels inside the intermediate directory under this name;
            // it is either replaced by the given file or deleted, so a copy from an earlier run is
            // not uploaded by mistake.
            File destConfigurationFile = new File(intermediateDirectory, "codespotter.yml");
            if (null != configurationFile) {
                if (configurationFile.isFile()) {
                    // An invalid file aborts the upload with its problem description before
                    // anything is copied.
                    ValidationResult validationResult = validateConfigurationFile(configurationFile);
                    if (!validationResult.isValid()) {
                        throw new ServerCommunicationFailedException(validationResult.getProblemDescription());
                    }
                    logger.debug("The configuration file, {}, is valid", configurationFile);
                    FileUtils.copyFile(configurationFile, destConfigurationFile);
                } else {
                    // A configured but missing file only warns, and any copy already in the
                    // directory is left as it is.
                    logger.warn(String.format(
                            Messages.getString("AnalyzerImpl.ConfigurationFileMissingWarning"),
                                configurationFile.getAbsolutePath()));
                }
            } else if (destConfigurationFile.exists() && destConfigurationFile.isFile()) {
                logger.debug("A configuration file, {}, will be deleted because a configuration was not specified for this job",
                        destConfigurationFile);
                com.drarinex.caas.common.utils.FileUtils.delete(destConfigurationFile);
            }

            // Created in the default temporary directory; deleteOnExit covers the paths that throw
            // before the explicit delete after upload.
            final File zipFile = File.createTempFile(IDIR_ZIP_PREFIX, ".zip");
            zipFile.deleteOnExit();

            // The whole directory, including the configuration copy and toolsOutput.txt, goes into
            // the zip.
            this.compressor.compress(intermediateDirectory, zipFile);

            // The 16-byte MD5 digest of the zip is Base64-encoded into 24 characters and set on
            // the job before the POST, so the server receives the checksum with the job.
            final byte[] md5SumBytes = md5sum(zipFile);
            final String md5sumBase64 =
                    DatatypeConverter.printBase64Binary(md5SumBytes);

            job.setIntermediateDirectoryMD5(md5sumBase64);

            // The POST returns the server's Job, which carries the new id and the upload
            // descriptor.
            newJob = this.authenticatedClient
                    .resource(serverURL)
                    .path(JOBS_ENDPOINT)
                    .type(MediaType.APPLICATION_JSON)
                    .post(Job.class, job);

            final UploadDescriptor uploadDescriptor = newJob.getIntermediateDirectoryUploadDescriptor();
            // A missing descriptor or an empty URL stops here, before any upload, and the job
            // stays unqueued.
            if (null == uploadDescriptor) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.JobUploadDescriptorNull"));
            }

            if (StringUtils.isStringNullOrEmpty(uploadDescriptor.getUrl())) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.JobUploadDescriptorURLNullOrEmpty"));
            }

            logger.debug(String.format("Uploading intermediate directory to %s", uploadDescriptor.getUrl()));

            // The upload goes to the descriptor's URL with the anonymous client; its headers are
            // added per attempt in uploadZipWithRetry.
            WebResource uploadResource = this.anonymousClient.resource(uploadDescriptor.getUrl());

            // The progress filter is given the zip's length as the total; it stays on the shared
            // client until the finally block.
            progressFilter = ClientFilterUtils.createUploadContainerListener(this.loggerFactory, progressFeedback, zipFile.length());

            this.anonymousClient.addFilter(progressFilter);

            // A ClientHandlerException rethrown after the last attempt is reported by the catch
            // for it below.
            uploadZipWithRetry(progressFeedback, zipFile, uploadResource,
                    uploadDescriptor.getHeaders());

            logger.info(Messages.getString("AnalyzerImpl.UploadCompleteInfo"));

            // Delete the zip file.
            logger.debug("Deleting zip file");
            // The zip is deleted only after a successful upload.
            com.drarinex.caas.common.utils.FileUtils.delete(zipFile);

            // Mark the job queued.
            newJob.setJobStatus(new JobStatus(JobStatus.State.QUEUED, 0));
            // A PUT of the job with state QUEUED and 0 queues it; the server's reply replaces
            // newJob.
            newJob = this.authenticatedClient.resource(serverURL)
                    .path(JOBS_ENDPOINT)
                    .path(newJob.getId())
                    .type(MediaType.APPLICATION_JSON)
                    .put(Job.class, newJob);

            logger.info(Messages.getString("AnalyzerImpl.AnalysisJobScheduledInfo"));

            // Builds B/#/jobs/{id}/results for a base B: UriBuilder encodes the # segment as %23,
            // and the replace turns it back into a fragment marker.
            final UriBuilder uriBuilder = UriBuilder.fromUri(serverURL)
                .path("#")
                .path(JOBS_ENDPOINT)
                .path(newJob.getId())
                .path("results");
            final String resultsURL = uriBuilder.build().toString().replace("%23", "#");

            logger.info(String.format("    %s", resultsURL));

        } catch (IOException e) {
            ServerCommunicationFailedException uploadFailedException =
                    new ServerCommunicationFailedException(
                        String.format(Messages.getString("AnalyzerImpl.IOErrorUploadingIntermediateDirectoryError"),
                                    e.getMessage()));
            uploadFailedException.initCause(e);
            throw uploadFailedException;
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpErrorUploadingIntermediateDirectoryError"), e);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException uploadFailedException =
                    new ServerCommunicationFailedException(
                        String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            uploadFailedException.initCause(e);
            throw uploadFailedException;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            if (null != progressFilter) {
                this.anonymousClient.removeFilter(progressFilter);
            }
        }
        // newJob is set here because every path that leaves it null throws.
        return newJob.getId();
    }

    /**
     * Uploads the zip file, retrying on client errors until the configured
     * number of attempts is used up.
     */
    protected void uploadZipWithRetry(ProgressFeedback progressFeedback, File zipFile, WebResource uploadResource, Map<String, String> headers) {
        // With 4 attempts, failures at attempts 0, 1 and 2 call onRestarted(1,3), (2,3) and (3,3),
        // and a failure at attempt 3 is rethrown; if the count is 0 or less, the loop body never
        // runs and nothing is uploaded.
        int uploadAttempt = 0;
        while (uploadAttempt < dataTransferRetryAttempts) {
            // A new builder per attempt keeps the descriptor's headers from piling up across
            // retries.
            WebResource.Builder builder = uploadResource.getRequestBuilder();
            if (null != headers) {
                for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                    builder = builder.header(headerEntry.getKey(), headerEntry.getValue());
                }
            }

            try {
                // On success the loop ends; a UniformInterfaceException is not caught here, so it
                // leaves without a retry.
                builder.type("application/zip").put(zipFile);
            } catch (ClientHandlerException e) {
                // An interrupted client or the last attempt ends the loop by rethrowing the
                // original exception.
                if (stopRetryingTransfer(uploadAttempt, e)) {
                    throw e;
                }

                ServerCommunicationFailedException uploadFailedException =
                        new ServerCommunicationFailedException(String.format(
                                Messages.getString("AnalyzerImpl.HttpClientError"),
                                e.getMessage()));
                uploadFailedException.initCause(e);
                logger.debug("", e);
                // The failure is logged at debug level only, and the next attempt starts at once
                // with no delay.
                uploadAttempt++;
                if (null != progressFeedback) {
                    progressFeedback.onRestarted(uploadAttempt, dataTransferRetryAttempts - 1);
                }
                continue;
            }

            // At this point, the file was successfully uploaded
            break;
        }
    }

    /**
     * Returns whether to stop retrying.
     */
    protected boolean stopRetryingTransfer(int attemptNumber, ClientHandlerException e) {
        // True when the cause is ClientInterruptedException or this was the last allowed attempt
        // index; with a limit of 1, attempt 0 is already the last, so nothing is retried.
        return ((e.getCause() != null) && (e.getCause() instanceof ClientInterruptedException)) || (attemptNumber == dataTransferRetryAttempts - 1);
    }

    /**
     * Fetches the results descriptor from jobs/{id}/results/results.json with the authenticated
     * client, then downloads and parses the JSON from the descriptor's URL.
     */
    @Override
    public AnalysisResults downloadJobResults(String serverURL, String jobId, ProgressFeedback progressFeedback) throws
            ServerCommunicationFailedException {

        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNull(jobId, "jobId");

        logger.debug(String.format("downloadJobResults: serverURL is %s, JobId is %s.", serverURL, jobId));
        AnalysisResults results = null;
        try {
            // UriBuilder.path joins segments with single separators, so the leading slash in
            // "/results" does not double it.
            UriBuilder uriBuilder = UriBuilder.fromUri(serverURL)
                    .path(JOBS_ENDPOINT)
                    .path(jobId)
                    .path("/results")
                    .path(RESULTS_JSON_FILE);

            WebResource downloadDescriptorResource = this.authenticatedClient.resource(uriBuilder.build().toString());
            DownloadDescriptor downloadDescriptor = downloadDescriptorResource.get(DownloadDescriptor.class);
            // A null descriptor or an empty URL means the server gave nowhere to download from, so
            // no download is tried.
            if (null == downloadDescriptor) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.DownloadResultsNullError"));
            }

            if (StringUtils.isStringNullOrEmpty(downloadDescriptor.getUrl())) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.DownloadResultsNoResponseError"));
            }

            results = getDeserializedAnalysisResults(downloadDescriptor, progressFeedback);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException downloadFailedException =
                new ServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            downloadFailedException.initCause(e);
            throw downloadFailedException;
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorDownloadingResultsError"), e);
        }
        return results;
    }

    /**
     * Returns a deserialized AnalysisResults from the download descriptor.
     */
    protected AnalysisResults getDeserializedAnalysisResults(final DownloadDescriptor downloadDescriptor, final ProgressFeedback progressFeedback) throws
            ServerCommunicationFailedException {
        // The progress filter goes onto the shared anonymous client before the request and is
        // removed in finally, even when parsing fails.
        ClientFilter progressFilter = null;

        progressFilter = ClientFilterUtils.createDownloadContainerListener(this.loggerFactory, progressFeedback);

        this.anonymousClient.addFilter(progressFilter);

        try {
            final WebResource downloadResource = this.anonymousClient.resource(downloadDescriptor.getUrl());
            final WebResource.Builder builder = downloadResource.getRequestBuilder();
            final InputStream resultsInputStream = builder.get(InputStream.class);

            final ObjectMapper objectMapper = new ObjectMapper();
            // Jackson closes the input stream by default after reading. JsonParseException and
            // JsonMappingException extend IOException, so their catches must stay before the
            // IOException one to keep their own messages.
            return objectMapper.readValue(resultsInputStream, AnalysisResults.class);
        } catch (JsonParseException e) {
            ServerCommunicationFailedException parseException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.DownloadResults_JsonParseException"), e.getMessage()));
            parseException.initCause(e);
            throw parseException;
        } catch (JsonMappingException e) {
            ServerCommunicationFailedException mappingException =
                    new ServerCommunicationFailedException(
                        String.format(Messages.getString("AnalyzerImpl.DownloadResults_JsonMappingException"), e.getMessage()));
            mappingException.initCause(e);
            throw mappingException;
        } catch (IOException e) {
            ServerCommunicationFailedException ioException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.DownloadResults_IOException"), e.getMessage()));
            ioException.initCause(e);
            throw ioException;
        } finally {
            if (null != progressFilter) {
                this.anonymousClient.removeFilter(progressFilter);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public JobList getJobList(String serverURL) throws ServerCommunicationFailedException {
        // Lists jobs in the queued, running, completed and failed states; a null reply becomes an
        // empty JobList, so callers never get null back.
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");

        logger.debug(String.format("getJobList: serverURL is %s", serverURL));
        JobList jobList = null;
        try {
            jobList = this.authenticatedClient.resource(serverURL)
                    .path(JOBS_ENDPOINT)
                    .queryParam("status.state", "queued,running,completed,failed")
                    .get(JobList.class);
            if (null != jobList) {
                logger.debug(String.format("JobList downloaded with %d jobs.", jobList.size()));
            } else {
                logger.debug("Downloading JobList returned null.");
            }
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorCheckingJobListError"), e);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException getJobListException =
                    new ServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            getJobListException.initCause(e);
            throw getJobListException;
        }
        return jobList == null ? new JobList() : jobList;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteJob(String serverURL, String jobId) throws ServerCommunicationFailedException {
        // Sends DELETE jobs/{id}; an HTTP error reply's message names the job id.
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(jobId, "jobId");

        logger.debug(String.format("deleteJob: serverURL is %s, jobId is %s", serverURL, jobId));

        try {
            UriBuilder uriBuilder = UriBuilder.fromUri(serverURL)
                    .path(JOBS_ENDPOINT)
                    .path(jobId);
            WebResource resource = this.authenticatedClient.resource(uriBuilder.build().toString());
            resource.delete();
            logger.info(String.format(Messages.getString("AnalyzerImpl.JobDeletedInfo"), jobId));
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpResponseErrorDeleteJobError"), jobId), e);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException deleteJobException =
                    new ServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            deleteJobException.initCause(e);
            throw deleteJobException;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Stream createStream(String serverURL, Stream stream) throws ServerCommunicationFailedException {
        // Returns the stream as the server echoes it back; on an HTTP error, stream still holds
        // the caller's object, so the message uses the requested name.
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNull(stream, "stream");

        try {
            stream = this.authenticatedClient.resource(serverURL)
                    .path(STREAMS_ENDPOINT)
                    .type(MediaType.APPLICATION_JSON)
                    .post(Stream.class, stream);
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpResponseErrorCreateStreamError"),
                    stream.getName()), e);
        } catch (ClientHandlerException e) {
            // The ClientHandlerException overload keeps only the formatted message and the cause.
            throwServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()), e);
        }

        return stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StreamList getStreamList(final String serverURL, final String name)
            throws ServerCommunicationFailedException {
        // Always asks for owned streams and adds a name filter only when a name is given; unlike
        // getJobList, a null reply is returned as null.
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");

        StreamList streamList = null;
        try {
            WebResource resource = this.authenticatedClient.resource(serverURL)
                    .path(STREAMS_ENDPOINT)
                    .queryParam("include", "owned");

            if (!StringUtils.isStringNullOrEmpty(name)) {
                resource = resource.queryParam("name", name);
            }

            streamList = resource.get(StreamList.class);
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorGetStreamListError"), e);
        } catch (ClientHandlerException e) {
            throwServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()),
                    e);
        }

        return streamList;
    }

    /**
     * Caches tools under names built from platform and requested version. The zip, a meta file
     * whose first line is "<version> <status>" and the unzip directory decide the work: with no
     * zip, download and install; with a matching version marked installed, neither; with a
     * matching version marked downloaded, install only; with a mismatch or a malformed meta file,
     * both.
     */
    @Override
    public ToolsDescriptor downloadTools(String serverURL, String platform, String version, File directory,
            ProgressFeedback progressFeedback)
            throws ServerCommunicationFailedException, ToolsVersionDetectionFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(platform, "platform");
        ValidationUtils.checkNotNull(directory, "directory");

        logger.debug(String.format("downloadTools: serverURL is %s", serverURL));
        logger.debug(String.format("downloadTools: platform is %s", platform));
        logger.debug(String.format("downloadTools: version is %s", version));
        logger.debug(String.format("downloadTools: directory is %s", directory));

        // A null version becomes "latest" for names and the descriptor, but the query then leaves
        // out the version parameter.
        final String requestedVersion = null == version ? "latest" : version;

        logger.info(String.format(Messages.getString("AnalyzerImpl.DownloadingCompilerInfo"),
                requestedVersion));

        ToolsDescriptor toolsDescriptor = null;
        WebResource downloadDescriptorResource = this.anonymousClient.resource(serverURL).path("/tools/downloaddescriptor");
        ClientFilter progressFilter = null;
        try {
            // A directory that cannot be created fails as IOException, reported with the unzip
            // error message.
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    throw new IOException(
                            String.format(Messages.getString("AnalyzerImpl.CreateDownloadToolsDirectoryFailedError"),
                                directory.getAbsolutePath()));
                }
            }
            // queryParam returns a new WebResource, so the result must be reassigned.
            downloadDescriptorResource = downloadDescriptorResource.queryParam("platform", platform);
            if (null != version) {
                downloadDescriptorResource = downloadDescriptorResource.queryParam("version", version);
            }

            final DownloadDescriptor downloadDescriptor = downloadDescriptorResource
                    .type(MediaType.APPLICATION_JSON)
                    .get(DownloadDescriptor.class);
            if (null == downloadDescriptor) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.DownloadToolsReturnedNullError"));
            }

            if (StringUtils.isStringNullOrEmpty(downloadDescriptor.getUrl())) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.DownloadToolsNoResponseError"));
            }

            // For platform linux64 and a null version this gives codespotter-tools-linux64-latest,
            // so the zip is codespotter-tools-linux64-latest.zip, the meta file
            // codespotter-tools-linux64-latest_meta.txt and the unzip directory
            // codespotter-tools-linux64-latest.
            final String baseName = String.format("codespotter-tools-%s-%s", platform, requestedVersion);
            final File zipFile = new File(directory, String.format("%s.zip", baseName));
            final File metaFile = new File(directory, String.format("%s_meta.txt", baseName));
            final File unzipDir = new File(directory, baseName);

            // The trailing separator does not affect the File built from it, which is only used to
            // list the binaries.
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(unzipDir.getAbsolutePath());
            pathBuilder.append(File.separatorChar);
            pathBuilder.append("bin");
            pathBuilder.append(File.separatorChar);
            final String toolsBin = pathBuilder.toString();
            final File toolsBinAsFile = new File(toolsBin);

            // When the server sends no version, the cache can never match and the meta file is
            // never written, so every run downloads and installs again.
            final String serverVersion = downloadDescriptor.getVersion();
            logger.debug(String.format("Server tools version string is '%s'", serverVersion));
            boolean needDownload = true;
            boolean needInstall = true;

            if (zipFile.exists()) {
                logger.debug(String.format("Tools zip file '%s' already exists.", zipFile.getAbsolutePath()));
                if (metaFile.isFile()) {
                    logger.debug(String.format("Reading tools meta file '%s'", metaFile.getAbsolutePath()));

                    // Only the first line is read, as UTF-8; an empty file leaves both flags true.
                    List<String> lines = FileUtils.readLines(metaFile, Charsets.UTF_8);
                    if (lines.size() > 0) {
                        String versionLine = lines.get(0);
                        // The line is split on runs of spaces or tabs, and exactly two tokens are
                        // required. "2.3.1 installed" against server version 2.3.1 skips both
                        // steps, while "2.3.1 downloaded" skips only the download; a leading blank
                        // yields three tokens and is treated as malformed.
                        String[] versionAndStatus = versionLine.split("\\p{Blank}+");
                        if (versionAndStatus.length == 2) {
                            logger.debug(String.format("Cached tools version string is '%s' and status is '%s'", versionAndStatus[0], versionAndStatus[1]));
                            if ((null != serverVersion) && versionAndStatus[0].trim().equals(serverVersion)) {
                                needDownload = false;
                            }
                            // Install can be skipped only when the download is skipped, so a fresh
                            // download is always unpacked.
                            if (!needDownload && versionAndStatus[1].trim().equalsIgnoreCase(
                                    "installed")) {
                                needInstall = false;
                            }
                        } else {
                            logger.debug(String.format("The format of the tools meta file '%s' is invalid.", metaFile.getAbsolutePath()));
                        }
                    }
                } else {
                    logger.debug(String.format("The tools meta file '%s' does not exist or is not a file.", metaFile.getAbsolutePath()));
                }
            } else {
                logger.debug(String.format("Tools zip file '%s' does not exist.", zipFile.getAbsolutePath()));
            }

            // Only the download path attaches a progress filter, and the finally block removes it.
            if (needDownload) {
                logger.debug("Downloading tools from server.");

                progressFilter = ClientFilterUtils.createDownloadContainerListener(this.loggerFactory, progressFeedback);

                this.anonymousClient.addFilter(progressFilter);

                final WebResource downloadResource = this.anonymousClient.resource(downloadDescriptor.getUrl());
                downloadToolsZipWithRetry(progressFeedback, downloadDescriptor, zipFile, metaFile, downloadResource);
            } else {
                // A cached hit still reports start, a finished 0-byte transfer and the end, so
                // progress displays behave as if a download had completed.
                if (null != progressFeedback) {
                    progressFeedback.onStarted(0L);
                    progressFeedback.onProgress(0L, 0L, 100);
                    progressFeedback.onFinished();
                }
                logger.debug("Using cached version of tools.");
            }


            if (needInstall) {
                logger.debug("Installing tools.");
                // Remove any partial previous unzip.
                com.drarinex.caas.common.utils.FileUtils.delete(unzipDir);

                this.compressor.decompress(zipFile, unzipDir);

                //Make the binaries executable on OS X / Linux, unless this already done.
                final File[] binFiles = toolsBinAsFile.listFiles();
                if (null != binFiles) {
                    for (final File binFile : binFiles) {
                        // A binary that cannot be made executable aborts before the meta file is
                        // marked installed, so the next run unpacks again.
                        if (!this.operatingSystemDependencies.makeExecutable(binFile)) {
                            throw new IOException(String.format(
                                    Messages.getString("AnalyzerImpl.FailedToMakeBinaryExecutableError"),
                                        binFile.getAbsolutePath()));
                        }
                    }
                }

                // The meta file is rewritten as installed only after unpacking and chmod both
                // succeed; a failure before this leaves it saying downloaded.
                final String installedVersion = downloadDescriptor.getVersion();
                if (null != installedVersion) {
                    FileUtils.write(metaFile, String.format("%s %s", installedVersion, "installed"), Charsets.UTF_8);
                }
            } else {
                logger.debug("Tools already installed, skipping tools installation.");
            }

            // The descriptor keeps the requested version, possibly "latest", next to the version
            // detected from the unpacked files; a failed detection throws
            // ToolsVersionDetectionFailedException to the caller.
            toolsDescriptor = new ToolsDescriptor(
                    this.operatingSystemDependencies,
                    platform,
                    requestedVersion,
                    this.toolsVersionDetector.detectToolsVersion(unzipDir),
                    unzipDir);

            logger.info(Messages.getString("AnalyzerImpl.ClientToolsDownloadSuccessInfo"));
        } catch (IOException e) {
            ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.IOErrorUnzippingClientToolsError"),
                            e.getMessage()));
            serverCommFailed.initCause(e);
            throw serverCommFailed;
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorDownloadingClientToolsError"), e);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpClientErrorDownloadingToolsError"), e.getMessage()));
            serverCommFailed.initCause(e);
            throw serverCommFailed;
        } catch (ClientInterruptedException e) {
            // An interruption, rethrown at once by the retry loop, gets the same download-error
            // message.
            ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpClientErrorDownloadingToolsError"), e.getMessage()));
            serverCommFailed.initCause(e);
            throw serverCommFailed;
        } finally {
            if (null != progressFilter) {
                this.anonymousClient.removeFilter(progressFilter);
            }
        }

        return toolsDescriptor;
    }

    /**
     * Downloads the tools zip file, retrying if necessary.
     */
    protected void downloadToolsZipWithRetry(final ProgressFeedback progressFeedback, final DownloadDescriptor downloadDescriptor, final File zipFile,
            final File metaFile, final WebResource downloadResource) throws IOException {
        // Follows the same attempt count and stop rule as uploads. Each attempt rewrites the zip
        // from the start, and after a good download the meta file is set to downloaded until
        // install marks it installed.
        int downloadAttempt = 0;
        // Download the zip file.
        while (downloadAttempt < dataTransferRetryAttempts) {
            try {
                downloadFile(downloadResource, zipFile);
                final String downloadedVersion = downloadDescriptor.getVersion();
                if (null != downloadedVersion) {
                    FileUtils.write(metaFile, String.format("%s %s", downloadedVersion, "downloaded"), Charsets.UTF_8);
                }
                break;
            } catch (ClientInterruptedException e) {
                // Don't retry if the client has purposely gone away
                throw e;
            } catch (ClientHandlerException e) {
                // A UniformInterfaceException is not caught in this loop and leaves at once,
                // without a retry.
                if (stopRetryingTransfer(downloadAttempt, e)) {
                    throw e;
                }
                ServerCommunicationFailedException serverCommFailed =
                    new ServerCommunicationFailedException(
                        String.format(Messages.getString("AnalyzerImpl.HttpClientErrorDownloadingToolsError"), e.getMessage()));
                serverCommFailed.initCause(e);
                logger.debug("", e);
                downloadAttempt++;
                if (null != progressFeedback) {
                    progressFeedback.onRestarted(downloadAttempt, dataTransferRetryAttempts - 1);
                }
                continue;
            }
        }
    }

    /**
     * Streams the body into the file in 8 KiB chunks; FileOutputStream truncates an existing file,
     * so a partial earlier download is overwritten.
     */
    protected void downloadFile(WebResource resource, File destFile) throws IOException, UniformInterfaceException, ClientHandlerException  {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = resource.get(InputStream.class);

            final byte[] resourceBuf = new byte[8192];

            int numBytes = 0;

            fileOutputStream = new FileOutputStream(destFile);

            // read returns -1 at the end, and only numBytes are written, so a short last chunk is
            // not padded.
            while ((numBytes = inputStream.read(resourceBuf, 0, resourceBuf.length)) != -1) {
                fileOutputStream.write(resourceBuf, 0, numBytes);
            }
            fileOutputStream.flush();
        } finally {
            // The nested finally closes the input stream even if closing the output throws.
            try {
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }
            } finally {
                if (null != inputStream) {
                    inputStream.close();
                }
            }
        }
    }

    /**
     * Returns the 16-byte digest, read in 8 KiB chunks so large zips are never held in memory.
     */
    protected byte[] md5sum(final File file) throws NoSuchAlgorithmException,
            IOException {
        final MessageDigest messageDigest = MessageDigest.getInstance("MD5");

        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);

            final byte[] buf = new byte[8192];

            int numBytes = 0;
            while ((numBytes = fileInputStream.read(buf, 0, buf.length)) != -1) {
                messageDigest.update(buf, 0, numBytes);
            }
        } finally {
            if (null != fileInputStream) {
                fileInputStream.close();
            }
        }

        return messageDigest.digest();
    }

    /**
     * Retrieves a given resource from the server.
     *
     * @param <T> the class of the resource in question.
     * @param client the REST client
     * @param serverURL the server URL
     * @param endpoint the resource endpoint
     * @param resourceClass the resource class
     * @return the resource.
     */
    protected <T> T getServerResource(final Client client, final String serverURL, final String endpoint, final Class<T> resourceClass) {
        // Builds base/endpoint with UriBuilder and issues a GET on the given client; an HTTP error
        // reply throws UniformInterfaceException to the caller.
        final UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(endpoint);
        return client.resource(uriBuilder.build().toString()).get(resourceClass);
    }

    /**
     * Throws a ServerCommunicationFailed exception on the basis of a
     * UniformInterfaceException.
     *
     * @param message the message associated with the exception.
     * @param e the original exception.
     * @throws ServerCommunicationFailedException the new exception
     */
    private void throwServerCommunicationFailedException(String message, UniformInterfaceException  e) throws ServerCommunicationFailedException {
        // The response body is read as text and the numeric status is mapped to a StatusType. The
        // message becomes "message - exception message - body", and the status travels with the
        // exception.
        final ClientResponse response = e.getResponse();
        final String responseMessage = response.getEntity(String.class);

        final Response.StatusType status = ClientResponse.Status.fromStatusCode(response.getStatus());

        final ServerCommunicationFailedException serverCommFailed =
                new ServerCommunicationFailedException(String.format(
                        "%s - %s - %s",
                        message,
                        e.getMessage(),
                        responseMessage),
                        status);
        serverCommFailed.initCause(e);
        throw serverCommFailed;
    }

    /**
     * Throws a ServerCommunicationFailed exception on the basis of a
     * ClientHandlerException.
     *
     * @param message the message associated with the exception.
     * @param e the original exception.
     * @throws ServerCommunicationFailedException the new exception
     */
    private void throwServerCommunicationFailedException(String message, ClientHandlerException  e) throws ServerCommunicationFailedException {
        // Only the given message is used, and the original exception stays as the cause.
        final ServerCommunicationFailedException serverCommFailed =
                new ServerCommunicationFailedException(message);
        serverCommFailed.initCause(e);
        throw serverCommFailed;
    }
}
