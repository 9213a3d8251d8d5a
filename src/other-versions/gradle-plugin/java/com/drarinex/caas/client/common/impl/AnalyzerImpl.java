/*
 * Client for a remote analysis service. It checks the server's status, downloads tool bundles and
 * caches them on disk, runs an emitter over build projects into an intermediate directory, then
 * zips and uploads that directory with an MD5 checksum before registering the job. It also fetches
 * a job's JSON results and lists, deletes or creates jobs and streams. An authenticated client
 * handles the job, stream, hello and results-descriptor calls, while an anonymous client handles
 * status, the tools descriptor and the raw transfers to descriptor URLs. The two clients are
 * shared across calls, and progress filters are attached to the anonymous one only for the span of
 * a transfer. Most network and I/O failures reach callers as ServerCommunicationFailedException.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.ClientClientFactory;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.Emitter;
import com.drarinex.caas.client.common.EmitterFactory;
import com.drarinex.caas.client.common.IntermediateDirectoryOperations;
import com.drarinex.caas.client.common.InvalidIntermediateDirectoryException;
import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.JobPropertySource;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.drarinex.caas.client.common.StreamNameResult;
import com.drarinex.caas.client.common.StreamNameSource;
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
import com.drarinex.caas.common.config.drarinex.ConfigurationValidator;
import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Both Jersey clients are built once in the constructor and reused by every call. A filter added
 * to the anonymous client sees every request made through that client until it is removed, so each
 * method that adds one removes it in a finally block.
 */
public class AnalyzerImpl implements Analyzer {
    /**
     * Last path segment of the results request, which yields a URL of the form
     * server/jobs/<id>/results/results.json.
     */
    protected static final String RESULTS_JSON_FILE = "results.json";

    /**
     * Prefix for the temporary zip that uploadJob builds from the intermediate directory before
     * sending it.
     */
    public static final String IDIR_ZIP_PREFIX = "drarinex_idir_";

    /**
     * Relative endpoint names that UriBuilder.path or WebResource.path append to the server URL
     * given to each call.
     */
    protected static final String JOBS_ENDPOINT = "jobs";
    protected static final String STATUS_ENDPOINT = "status";
    protected static final String STREAMS_ENDPOINT = "streams";
    protected static final String HELLO_ENDPOINT = "hello";
    /**
     * Default number of transfer attempts, counting the first. It applies when neither
     * configuration name yields a value.
     */
    private static final int MAX_TRANSFER_ATTEMPTS = 4;

    private final ILoggerFactory loggerFactory;
    private final Logger logger;

    private final OperatingSystemDependencies operatingSystemDependencies;
    private final Compressor compressor;
    private final EmitterFactory emitterFactory;
    private final ToolsVersionDetector toolsVersionDetector;
    private final ConfigurationValidator configurationValidator;
    /**
     * Total attempts made by each retry loop, which run attempts 0 through this value minus one.
     * With a value of 0 or less the loop body never runs, so no transfer is made and no error is
     * raised.
     */
    private final int dataTransferRetryAttempts;
    /**
     * Used for job, stream, hello and results-descriptor requests.
     */
    private final Client authenticatedClient;
    /**
     * Used for status, the tools descriptor and direct file transfers; any authentication for
     * uploads comes from the descriptor headers.
     */
    private final Client anonymousClient;

    /**
     * Rejects null collaborators first, so a half-built analyzer is never returned. It then
     * creates both clients from the factory and reads the retry count.
     */
    public AnalyzerImpl(ILoggerFactory loggerFactory, OperatingSystemDependencies operatingSystemDependencies,
                        Compressor compressor, ClientClientFactory clientFactory,
                        EmitterFactory emitterFactory, ToolsVersionDetector toolsVersionDetector,
                        ConfigurationValidator configurationValidator) {
        ValidationUtils.checkNotNull(loggerFactory, "loggerFactory");
        ValidationUtils.checkNotNull(operatingSystemDependencies, "operatingSystemDependencies");
        ValidationUtils.checkNotNull(compressor, "compressor");
        ValidationUtils.checkNotNull(clientFactory, "clientFactory");
        ValidationUtils.checkNotNull(emitterFactory, "emitterFactory");
        ValidationUtils.checkNotNull(toolsVersionDetector, "toolsVersionDetector");
        ValidationUtils.checkNotNull(configurationValidator, "configurationValidator");

        this.loggerFactory = loggerFactory;
        // The logger is named after the runtime class, so a subclass logs under its own name.
        this.logger = this.loggerFactory.getLogger(getClass().getName());
        this.operatingSystemDependencies = operatingSystemDependencies;
        this.compressor = compressor;
        this.emitterFactory = emitterFactory;
        this.toolsVersionDetector = toolsVersionDetector;
        this.configurationValidator = configurationValidator;
        this.authenticatedClient = clientFactory.createAuthenticatedClient();
        this.anonymousClient = clientFactory.createClient();
        // The value ConfigUtils returns for the two names, or "4" by default, goes through
        // Integer.parseInt. A non-numeric setting therefore throws NumberFormatException and
        // aborts construction.
        dataTransferRetryAttempts = Integer.parseInt(ConfigUtils.getProperty(null,
                new String[]{"DRARINEX_TRANSFER_MAX_RETRY_ATTEMPTS", "CODESPOTTER_TRANSFER_MAX_RETRY_ATTEMPTS"},
                Integer.toString(MAX_TRANSFER_ATTEMPTS)));
    }

    /**
     * Sends an unauthenticated GET to server/status with the client type and version as query
     * parameters and returns the Status the server maps back.
     */
    @Override
    public Status checkStatus(String serverURL, String clientTypeID, String clientVersion) throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(clientTypeID, "clientTypeID");
        ValidationUtils.checkNotNullOrEmpty(clientVersion, "clientVersion");

        logger.debug(String.format("checkStatus: serverURL is %s", serverURL));
        logger.debug(String.format("checkStatus: clientTypeID is %s", clientTypeID));
        logger.debug(String.format("checkStatus: clientVersion is %s", clientVersion));

        logger.info(Messages.getString("AnalyzerImpl.EstablishingConnectionInfo"));

        Status status = null;
        try {
            UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(STATUS_ENDPOINT);
            WebResource resource = anonymousClient.resource(uriBuilder.build())
                    .queryParam("clientTypeID", clientTypeID)
                    .queryParam("clientVersion", clientVersion);

            // A typed Jersey 1 get throws UniformInterfaceException for any HTTP status of 300 or
            // above, so only a successful response reaches the assignment.
            status = resource.get(Status.class);
        } catch (UniformInterfaceException e) {
            // The helper always throws and attaches the HTTP status and response body, so null is
            // never returned after a failure here.
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorCheckingStatusError"), e);
        } catch (ClientHandlerException e) {
            // Transport failures such as an unreachable host carry no HTTP response, so only the
            // exception message is wrapped.
            ServerCommunicationFailedException statusCheckException =
                    new ServerCommunicationFailedException(
                            String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            statusCheckException.initCause(e);
            throw statusCheckException;
        }
        return status;
    }

    /**
     * Same error mapping as checkStatus, but the GET of server/hello goes through the
     * authenticated client.
     */
    @Override
    public Hello getHello(String serverURL) throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        logger.debug(String.format("getHello: serverURL is %s", serverURL));

        Hello hello = null;
        try {
            hello = getServerResource(authenticatedClient, serverURL, HELLO_ENDPOINT, Hello.class);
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

    /**
     * Folds the sources in list order, starting from a result holding null. Which source wins a
     * conflicting property depends on mergedWith; an empty list returns the initial result
     * unchanged.
     */
    @Override
    public JobPropertyResult sourceJobProperties(List<JobPropertySource> jobPropertySources) {
        JobPropertyResult jobPropertyResult = new JobPropertyResult(null);
        for (JobPropertySource jobPropertySource : jobPropertySources) {
            jobPropertyResult = jobPropertyResult.mergedWith(jobPropertySource.sourceJobProperties());
        }
        return jobPropertyResult;
    }

    /**
     * Takes the first source whose stream name is non-blank and does not consult later sources.
     * For example, with sources giving "  " then "main", the second result is returned. If no
     * source gives a usable name, the last source's result comes back, or (null, null) when the
     * list is empty.
     */
    @Override
    public StreamNameResult sourceStreamName(List<StreamNameSource> streamNameSources) {
        StreamNameResult streamNameResult = new StreamNameResult(null, null);
        for (StreamNameSource streamNameSource : streamNameSources) {
            streamNameResult = streamNameSource.sourceStreamName();
            String streamName = streamNameResult.getStreamName();
            // Trimming means a whitespace-only name does not count as found, and the search
            // continues.
            if (null != streamName && !streamName.trim().isEmpty()) {
                break;
            }
        }
        return streamNameResult;
    }

    /**
     * Runs the emitter with tool output captured in a temporary log, then counts translation
     * units, reads the lines-of-code total and collects source roots into a JobBuildInfo. Whether
     * or not emitting succeeds, the finally block moves the log into the intermediate directory as
     * toolsOutput.txt.
     */
    @Override
    public JobBuildInfo emitProjects(List<Project> projects, File intermediateDirectory,
                                     File workingDirectory, ToolsDescriptor toolsDescriptor, boolean skipEmitBootclasspath,
                                     boolean skipWebArchives) throws EmitFailedException,
            InvalidIntermediateDirectoryException {
        ValidationUtils.checkNotNull(projects, "projects");
        ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
        ValidationUtils.checkNotNull(toolsDescriptor, "toolsDescriptor");

        File commandLineOutput = null;
        OutputStream commandLineOutputStream = null;
        try {
            // If the temporary log cannot be created, the method fails before any emitting starts.
            commandLineOutput = createTemporaryCommandLineOutputLogFile();
        } catch (IOException ex) {
            throw new EmitFailedException(
                    String.format(Messages.getString("AnalyzerImpl.FailedToCreateTempFile"), ex.getMessage()),
                    ex);
        }

        // The inner try only maps a failure to open the log stream. The outer finally runs on
        // every path, including emitter exceptions, so the tool output still reaches the
        // intermediate directory.
        try {
            try {
                commandLineOutputStream = new FileOutputStream(commandLineOutput);

                // A fresh emitter and set of directory operations is requested from the factory on
                // each call.
                Emitter emitter = emitterFactory.createEmitter();
                IntermediateDirectoryOperations idirOperations = emitterFactory.createIntermediateDirectoryOperations();
                Iterable<ProjectBuildInfo> result = emitter.emitProjects(projects, intermediateDirectory,
                        workingDirectory, toolsDescriptor, commandLineOutputStream, skipEmitBootclasspath,
                        skipWebArchives);

                // Translation units are counted from what is now in the intermediate directory,
                // after the emit has finished.
                TranslationUnitCount translationUnits =
                        idirOperations.countTranslationUnits(intermediateDirectory, workingDirectory, toolsDescriptor);

                // Lines of code stay 0 when no reader is available or the emit database cannot be
                // read. That failure is only logged and does not fail the emit.
                long linesOfCode = 0;
                try {
                    EmitReader emitReader = emitterFactory.createEmitReader(intermediateDirectory);
                    if (null != emitReader) {
                        linesOfCode = emitReader.getStatistics().getTotalLinesOfCode();
                    }
                } catch (EmitReaderException e) {
                    logger.warn(Messages.getString("AnalyzerImpl.ReadEmitDatabaseFailedError"), e);
                }

                // The TreeSet removes duplicates and sorts the roots. For example, two projects
                // that share /src/main contribute it once, and the array order is stable across
                // runs.
                Set<String> sourceRoots = new TreeSet<String>();
                for (Project project : projects) {
                    for (File sourceRoot : project.getSourceRoots()) {
                        String sourceRootAbsolutePath = sourceRoot.getAbsolutePath();
                        if (!sourceRoots.contains(sourceRootAbsolutePath)) {
                            sourceRoots.add(sourceRoot.getAbsolutePath());
                        }
                    }
                }

                // The build info combines the unit counts, the line total, the sorted roots, the
                // detected tools version and every per-project result from the emitter.
                return new JobBuildInfo(
                        translationUnits.getSuccessfulTuCount(),
                        translationUnits.getFailedTuCount(),
                        linesOfCode,
                        sourceRoots.toArray(new String[0]),
                        toolsDescriptor.getActualVersion(),
                        Iterables.toArray(result, ProjectBuildInfo.class));
            } catch (FileNotFoundException ex) {
                throw new EmitFailedException(String.format(
                        Messages.getString("AnalyzerImpl.IOError_CreateCommandLineOutputStream"),
                        commandLineOutput.getAbsolutePath()),
                        ex);
            }
        } finally {
            try {
                if (null != commandLineOutputStream) {
                    // The stream is closed before the move so that all written bytes are on disk
                    // and the file is released.
                    commandLineOutputStream.close();
                }
                // When the intermediate directory does not exist, the log stays in its temporary
                // location and is removed when the JVM exits.
                if (intermediateDirectory.exists()) {
                    File commandLineOutputDestination = new File(intermediateDirectory, "toolsOutput.txt");
                    // The old log must be removed first, because commons-io moveFile refuses an
                    // existing destination. If deleting it fails, the new log is kept where it is
                    // and an error is logged.
                    if (deleteFile(commandLineOutputDestination)) {
                        logger.debug(String.format("Saving command line output to %s",
                                commandLineOutputDestination));
                        moveFile(commandLineOutput, commandLineOutputDestination);
                    } else {
                        logger.error(String.format(
                                Messages.getString("AnalyzerImpl.FailedToReplaceCommandLogFile"),
                                commandLineOutputDestination));
                    }
                }
            } catch (IOException ex) {
                // An exception thrown from this finally block replaces any exception already
                // propagating from the emit.
                throw new EmitFailedException(String.format(
                        Messages.getString("AnalyzerImpl.IOError_CloseCommandLineOutputStream"),
                        ex.getMessage()),
                        ex);
            }
        }
    }

    /**
     * Valid means the validator threw no ConfigurationException, and the exception message becomes
     * the problem description. Other exceptions, such as an IOException, reach the caller.
     */
    @Override
    public ValidationResult validateConfigurationFile(File configurationFile) throws IOException {
        ValidationUtils.checkNotNull(configurationFile, "configurationFile");

        logger.debug("Validating configuration file {}", configurationFile);

        String problemDescription = null;
        try {
            configurationValidator.validate(configurationFile);
        } catch (ConfigurationException ex) {
            problemDescription = String.format("There is a problem with the configuration file %s - %s",
                    configurationFile.getAbsolutePath(), ex.getMessage());
        }
        // problemDescription is assigned twice, so it is not effectively final. A final copy is
        // needed for the anonymous class to capture it.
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
     * Steps, in order: check the intermediate directory, sync the configuration file into it, zip
     * it and record the zip's MD5 on the job, then POST the job to get an upload descriptor. After
     * that it PUTs the zip to the descriptor URL with retries, sets the job's state and PUTs the
     * job back, and returns the server-assigned id. A job that already has a failed status is
     * still uploaded, for diagnostics.
     */
    @Override
    public String uploadJob(String serverURLApi, String serverURLWebsite, File intermediateDirectory,
                            Job job, File configurationFile, ProgressFeedback progressFeedback)
            throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURLApi, "serverURLApi");
        ValidationUtils.checkNotNullOrEmpty(serverURLWebsite, "serverURLWebsite");
        ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
        ValidationUtils.checkNotNull(job, "job");

        Job newJob = null;

        logger.debug(String.format("uploadJob: serverURLApi is %s", serverURLApi));
        logger.debug(String.format("uploadJob: serverURLWebsite is %s", serverURLWebsite));
        logger.debug(String.format("uploadJob: intermediateDirectory is %s", intermediateDirectory.getName()));
        logger.debug(String.format("uploadJob: configurationFile is %s", configurationFile));

        // The directory is checked before any file work, so a missing directory fails early
        // without creating a zip.
        if (!intermediateDirectory.isDirectory()) {
            throw new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.IntermediateDirectoryMissingError"),
                            intermediateDirectory.getAbsolutePath()));
        }
        ClientFilter progressFilter = null;
        File zipFile = null;
        JobStatus status = job.getStatus();
        // A null status counts as not failed, which leads to the QUEUED path below.
        final boolean failed = null != status && status.isFailed();
        try {
            if (failed) {
                logger.error(Messages.getString("AnalyzerImpl.UploadJobForDiagnostics"));
            } else {
                logger.info(Messages.getString("AnalyzerImpl.UploadingArtifactsInfo"));
            }

            // The directory's copy of the configuration is made to match this call. A given file
            // is copied in, and otherwise a copy left by an earlier job is deleted.
            File destConfigurationFile =
                    new File(intermediateDirectory, AnalyzerFileLocations.DEFAULT_CONFIGURATION_FILENAME);
            // A configuration path that does not exist is only warned about and is then handled as
            // if none were given, so an existing copy in the directory is removed.
            if (null != configurationFile && !configurationFile.exists()) {
                logger.warn(String.format(Messages.getString("AnalyzerImpl.ConfigurationFileMissingWarning"),
                        configurationFile.getAbsolutePath()));
            }
            if (null != configurationFile && configurationFile.exists()) {
                FileUtils.copyFile(configurationFile, destConfigurationFile);
            } else if (destConfigurationFile.exists() && destConfigurationFile.isFile()) {
                logger.debug(
                        "A configuration file, {}, will be deleted because a configuration was not specified for this job",
                        destConfigurationFile);
                com.drarinex.caas.common.utils.FileUtils.delete(destConfigurationFile);
            }

            // The zip file is temporary; deleteOnExit removes it when the JVM exits even if the
            // cleanup below never runs.
            zipFile = File.createTempFile(IDIR_ZIP_PREFIX, ".zip");
            zipFile.deleteOnExit();
            compressor.compress(intermediateDirectory, zipFile);
            // The checksum is computed over the finished zip and set before the POST, so the
            // server receives it with the job. A 16-byte MD5 digest encodes to 24 Base64
            // characters ending in "==".
            byte[] md5SumBytes = md5sum(zipFile);
            String md5sumBase64 = DatatypeConverter.printBase64Binary(md5SumBytes);
            job.setIntermediateDirectoryMD5(md5sumBase64);

            // The POST returns the created job, including its id and the upload descriptor used
            // next.
            newJob =
                    authenticatedClient
                            .resource(serverURLApi)
                            .path(JOBS_ENDPOINT).type("application/json")
                            .post(Job.class, job);

            UploadDescriptor uploadDescriptor = newJob.getIntermediateDirectoryUploadDescriptor();
            // A missing descriptor or URL aborts the upload. The finally block below still removes
            // the zip.
            if (null == uploadDescriptor) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.JobUploadDescriptorNull"));
            }

            if (StringUtils.isStringNullOrEmpty(uploadDescriptor.getUrl())) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.JobUploadDescriptorURLNullOrEmpty"));
            }
            logger.debug(String.format("Uploading intermediate directory to %s", uploadDescriptor.getUrl()));
            // The upload target is a URL the server hands out, so it is reached through the
            // anonymous client, with any needed headers taken from the descriptor.
            WebResource uploadResource = anonymousClient.resource(uploadDescriptor.getUrl());

            // The listener gets the zip's length so it can report progress against the full size.
            progressFilter =
                    ClientFilterUtils.createUploadContainerListener(loggerFactory, progressFeedback, zipFile.length());
            // The filter is added only after the POST and the checks, and the job PUT below uses
            // the other client, so the listener sees only the zip transfer.
            anonymousClient.addFilter(progressFilter);

            // Transport errors are retried inside the helper. An HTTP error response from the
            // upload is not retried and goes to the UniformInterfaceException handler.
            uploadZipWithRetry(progressFeedback, zipFile, uploadResource, uploadDescriptor.getHeaders(),
                    dataTransferRetryAttempts);

            logger.debug("Deleting zip file");
            // The zip is deleted as soon as the upload succeeds. The finally block covers the
            // error paths.
            com.drarinex.caas.common.utils.FileUtils.delete(zipFile);

            if (failed) {
                logger.error(Messages.getString("AnalyzerImpl.UploadCompleteInfo"));

                // Mark the job as failed.
                newJob.setJobStatus(new JobStatus(JobStatus.State.FAILED, 0));
            } else {
                logger.info(Messages.getString("AnalyzerImpl.UploadCompleteInfo"));

                // Mark this job as queued, because we've uploaded the intermediate directory.
                newJob.setJobStatus(new JobStatus(JobStatus.State.QUEUED, 0));
            }

            // The server's reply to the PUT replaces newJob, so the returned id comes from the
            // server's latest copy of the job.
            newJob =
                    authenticatedClient
                            .resource(serverURLApi).path(JOBS_ENDPOINT)
                            .path(newJob.getId()).type("application/json")
                            .put(Job.class, newJob);

            // Only a job that was not failed gets a results link, of the form
            // website/jobs/<id>/results.
            if (!failed) {
                logger.info(Messages.getString("AnalyzerImpl.AnalysisJobScheduledInfo"));
                UriBuilder uriBuilder = UriBuilder.fromUri(serverURLWebsite)
                        .path(JOBS_ENDPOINT)
                        .path(newJob.getId())
                        .path("results");
                logger.info(String.format("    %s", uriBuilder.build().toString()));
            }
        } catch (IOException e) {
            // IOExceptions from copying, deleting, compressing or hashing all map to the upload
            // I/O message.
            ServerCommunicationFailedException uploadFailedException =
                    new ServerCommunicationFailedException(
                            String.format(Messages.getString("AnalyzerImpl.IOErrorUploadingIntermediateDirectoryError"),
                                    e.getMessage()));
            uploadFailedException.initCause(e);
            throw uploadFailedException;
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(
                    Messages.getString("AnalyzerImpl.HttpErrorUploadingIntermediateDirectoryError"), e);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException uploadFailedException =
                    new ServerCommunicationFailedException(
                            String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            uploadFailedException.initCause(e);
            throw uploadFailedException;
        } catch (NoSuchAlgorithmException e) {
            // Thrown by the md5 call, whose algorithm name is hard coded.
            throw new RuntimeException(e);
        } finally {
            // Removing the filter keeps later requests on the shared anonymous client from being
            // reported as upload progress.
            if (null != progressFilter) {
                anonymousClient.removeFilter(progressFilter);
            }
            // A failed upload leaves no zip behind either.
            FileUtils.deleteQuietly(zipFile);
        }
        // Reached only after both the POST and the PUT succeed, because every catch above either
        // throws or calls a helper that always throws.
        return newJob.getId();
    }

    /**
     * Two steps: an authenticated GET of jobs/<id>/results/results.json returns a download
     * descriptor, and then the descriptor URL is fetched anonymously and parsed as
     * AnalysisResults.
     */
    @Override
    public AnalysisResults downloadJobResults(String serverURL, String jobId, ProgressFeedback progressFeedback)
            throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNull(jobId, "jobId");

        logger.debug(String.format("downloadJobResults: serverURL is %s, JobId is %s.", serverURL, jobId));

        AnalysisResults results = null;

        try {
            UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(JOBS_ENDPOINT).path(jobId).path("/results").path(RESULTS_JSON_FILE);
            WebResource downloadDescriptorResource = authenticatedClient.resource(uriBuilder.build().toString());
            DownloadDescriptor downloadDescriptor = downloadDescriptorResource.get(DownloadDescriptor.class);

            // A null descriptor or an empty URL means there is nothing to fetch, so the method
            // fails before any download.
            if (null == downloadDescriptor) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.DownloadResultsNullError"));
            }

            if (StringUtils.isStringNullOrEmpty(downloadDescriptor.getUrl())) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.DownloadResultsNoResponseError"));
            }
            // The payload is streamed straight into Jackson without being saved to disk. Parse and
            // I/O errors are mapped inside the helper.
            results = getDeserializedAnalysisResults(loggerFactory, downloadDescriptor, progressFeedback, anonymousClient);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException downloadFailedException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            downloadFailedException.initCause(e);
            throw downloadFailedException;
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(
                    Messages.getString("AnalyzerImpl.HttpResponseErrorDownloadingResultsError"), e);
        }
        return results;
    }

    /**
     * Requests only jobs in the four listed states. On success a null body becomes an empty
     * JobList, so callers never receive null.
     */
    @Override
    public JobList getJobList(String serverURL) throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        logger.debug(String.format("getJobList: serverURL is %s", serverURL));

        JobList jobList = null;
        try {
            jobList = authenticatedClient.resource(serverURL).path(JOBS_ENDPOINT)
                    .queryParam("status.state", "queued,running,completed,failed")
                    .get(JobList.class);
            if (null != jobList) {
                logger.debug(String.format("JobList downloaded with %d jobs.", jobList.size()));
            } else {
                logger.debug("Downloading JobList returned null.");
            }
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(
                    Messages.getString("AnalyzerImpl.HttpResponseErrorCheckingJobListError"), e);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException getJobListException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            getJobListException.initCause(e);
            throw getJobListException;
        }
        return jobList == null ? new JobList() : jobList;
    }

    /**
     * Sends DELETE to server/jobs/<id>. The id is placed in the HTTP error message so the failing
     * job can be identified.
     */
    @Override
    public void deleteJob(String serverURL, String jobId) throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(jobId, "jobId");

        logger.debug(String.format("deleteJob: serverURL is %s, jobId is %s", serverURL, jobId));
        try {
            UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(JOBS_ENDPOINT).path(jobId);
            WebResource resource = authenticatedClient.resource(uriBuilder.build().toString());
            resource.delete();
            logger.info(String.format(Messages.getString("AnalyzerImpl.JobDeletedInfo"), jobId));
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpResponseErrorDeleteJobError"), jobId), e);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException deleteJobException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            deleteJobException.initCause(e);
            throw deleteJobException;
        }
    }

    /**
     * POSTs the stream and returns the server's copy, which replaces the argument.
     */
    @Override
    public Stream createStream(String serverURL, Stream stream) throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNull(stream, "stream");

        try {
            stream = authenticatedClient.resource(serverURL)
                    .path(STREAMS_ENDPOINT)
                    .type("application/json")
                    .post(Stream.class, stream);
        } catch (UniformInterfaceException e) {
            // When the POST fails, the assignment never happened, so stream still holds the
            // caller's object and its requested name goes into the message.
            throwServerCommunicationFailedException(String.format(Messages.getString(
                    "AnalyzerImpl.HttpResponseErrorCreateStreamError"), stream.getName()), e);
        } catch (ClientHandlerException e) {
            // This overload carries no HTTP status because a transport failure has no response.
            throwServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()), e);
        }
        return stream;
    }

    /**
     * With several streams of that name, the first in the server's list is returned. A new stream
     * is created only when the list is empty.
     */
    @Override
    public Stream createOrGetStream(String serverURL, String streamName) throws ServerCommunicationFailedException {
        // Look up the user's streams with this name and create one if there is none.
        Stream stream = null;
        StreamList streams = getStreamList(serverURL, streamName);
        if (streams.size() == 0) {
            stream = new Stream(streamName);
            stream = createStream(serverURL, stream);
        } else {
            stream = streams.get(0);
        }
        return stream;
    }

    /**
     * Lists only streams the caller owns. The name filter is added only for a non-empty name, and
     * otherwise every owned stream is returned.
     */
    @Override
    public StreamList getStreamList(String serverURL, String name) throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        StreamList streamList = null;

        try {
            WebResource resource = authenticatedClient.resource(serverURL)
                    .path(STREAMS_ENDPOINT)
                    .queryParam("include", "owned");

            if (!StringUtils.isStringNullOrEmpty(name)) {
                resource = resource.queryParam("name", name);
            }

            streamList = resource.get(StreamList.class);
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(
                    Messages.getString("AnalyzerImpl.HttpResponseErrorGetStreamListError"), e);
        } catch (ClientHandlerException e) {
            throwServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()), e);
        }
        return streamList;
    }

    /**
     * Fetches a tools descriptor, then decides from a cached zip and a meta file holding
     * "<version> <status>" whether to download and whether to unpack. It makes the files in bin
     * executable and returns a descriptor built from the unpacked directory. For example, with
     * server version 1.2.3, the meta line "1.2.3 installed" skips both steps, "1.2.3 downloaded"
     * only unpacks, and "1.2.2 installed" does both.
     */
    @Override
    public ToolsDescriptor downloadTools(String serverURL, String platform, String version, File directory,
                                         ProgressFeedback progressFeedback) throws ServerCommunicationFailedException,
            ToolsVersionDetectionFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(platform, "platform");
        ValidationUtils.checkNotNull(directory, "directory");

        logger.debug(String.format("downloadTools: serverURL is %s", serverURL));
        logger.debug(String.format("downloadTools: platform is %s", platform));
        logger.debug(String.format("downloadTools: version is %s", version));
        logger.debug(String.format("downloadTools: directory is %s", directory));

        // The actual value used for file names and UI logging when version is not
        // specified (requesting latest version from server):
        String requestedVersion = (null == version) ? "latest" : version;
        ToolsDescriptor toolsDescriptor = null;

        logger.info(Messages.getString("AnalyzerImpl.CheckingIfClientToolsNeedDownload"));
        // The tools descriptor endpoint is reached anonymously, without the authenticated client.
        WebResource downloadDescriptorResource = anonymousClient.resource(serverURL)
                .path("/tools/downloaddescriptor");
        ClientFilter progressFilter = null;

        try {
            // A directory that cannot be created surfaces through the IOException handler below,
            // with the unzipping error message.
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    throw new IOException(String.format(
                            Messages.getString("AnalyzerImpl.CreateDownloadToolsDirectoryFailedError"),
                            directory.getAbsolutePath()));
                }
            }

            downloadDescriptorResource = downloadDescriptorResource.queryParam("platform", platform);
            // With no version given, the parameter is left out and the server picks the version;
            // locally the files are named with "latest".
            if (null != version) {
                downloadDescriptorResource = downloadDescriptorResource.queryParam("version", version);
            }
            DownloadDescriptor downloadDescriptor = downloadDescriptorResource
                    .type("application/json")
                    .get(DownloadDescriptor.class);

            if (null == downloadDescriptor) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.DownloadToolsReturnedNullError"));
            }

            if (StringUtils.isStringNullOrEmpty(downloadDescriptor.getUrl())) {
                throw new ServerCommunicationFailedException(
                        Messages.getString("AnalyzerImpl.DownloadToolsNoResponseError"));
            }

            // All cached artifacts share one base name. For example, platform p with no version
            // gives drarinex-tools-p-latest.zip, drarinex-tools-p-latest_meta.txt and the
            // directory drarinex-tools-p-latest.
            String baseName = String.format("drarinex-tools-%s-%s", platform, requestedVersion);
            File zipFile = new File(directory, String.format("%s.zip", baseName));
            File metaFile = new File(directory, String.format("%s_meta.txt", baseName));
            File unzipDir = new File(directory, baseName);

            // Path of the bin directory inside the unpack directory; its files are made executable
            // after unpacking.
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(unzipDir.getAbsolutePath());
            pathBuilder.append(File.separatorChar);
            pathBuilder.append("bin");
            pathBuilder.append(File.separatorChar);
            String toolsBin = pathBuilder.toString();
            File toolsBinAsFile = new File(toolsBin);
            String serverVersion = downloadDescriptor.getVersion();
            logger.debug(String.format("Server tools version string is '%s'", serverVersion));

            // Both steps default to true, and only a well-formed meta file whose version matches
            // the server's can clear them.
            boolean needDownload = true;
            boolean needInstall = true;

            if (zipFile.exists()) {
                logger.debug(String.format("Tools zip file '%s' already exists.", zipFile.getAbsolutePath()));
                if (metaFile.isFile()) {
                    logger.debug(String.format("Reading tools meta file '%s'", metaFile.getAbsolutePath()));
                    List<String> lines = FileUtils.readLines(metaFile, Charsets.UTF_8);
                    if (lines.size() > 0) {
                        String versionLine = lines.get(0);
                        // The first line must split on spaces or tabs into exactly two tokens.
                        // "1.2.3 installed" is valid, while "1.2.3" alone is reported as invalid
                        // and keeps both flags true.
                        String[] versionAndStatus = versionLine.split("\\p{Blank}+");
                        if (versionAndStatus.length == 2) {
                            logger.debug(String.format("Cached tools version string is '%s' and status is '%s'",
                                    versionAndStatus[0], versionAndStatus[1]));
                            // When the server reports no version, needDownload stays true, so the
                            // zip is fetched every time.
                            if (null != serverVersion) {
                                needDownload = !versionAndStatus[0].trim().equals(serverVersion);
                            }
                            if (!needDownload) {
                                // Unpacking is skipped only when the version matches and the
                                // status reads "installed", compared without regard to case.
                                needInstall = !versionAndStatus[1].trim().equalsIgnoreCase("installed");
                            }
                        } else {
                            logger.debug(String
                                    .format("The format of the tools meta file '%s' is invalid.",
                                            metaFile.getAbsolutePath()));
                        }
                    }
                } else {
                    logger.debug(String.format("The tools meta file '%s' does not exist or is not a file.",
                            metaFile.getAbsolutePath()));
                }
            } else {
                logger.debug(String.format("Tools zip file '%s' does not exist.", zipFile.getAbsolutePath()));
            }

            if (needDownload) {
                logger.info(String.format(Messages.getString("AnalyzerImpl.DownloadingCompilerInfo"), requestedVersion));
                logger.debug("Downloading tools from server.");
                // The download listener is attached only when bytes will actually be transferred.
                progressFilter = ClientFilterUtils
                        .createDownloadContainerListener(loggerFactory, progressFeedback);
                anonymousClient.addFilter(progressFilter);

                // The helper writes the meta file with status "downloaded" after a successful
                // fetch. If the process stops before unpacking, the next call only unpacks.
                downloadToolsZipWithRetry(progressFeedback, downloadDescriptor, zipFile, metaFile, anonymousClient,
                        dataTransferRetryAttempts);
                logger.info(Messages.getString("AnalyzerImpl.ClientToolsDownloadSuccessInfo"));
            } else {
                // The feedback gets a complete start, progress and finish sequence even when
                // nothing is transferred, so a progress display still reaches its end.
                if (null != progressFeedback) {
                    progressFeedback.onStarted(0);
                    progressFeedback.onProgress(0, 0, 100);
                    progressFeedback.onFinished();
                }
                logger.info(Messages.getString("AnalyzerImpl.ClientToolsAlreadyUpToDate"));
                logger.debug("Using cached version of tools.");
            }

            if (needInstall) {
                logger.debug("Installing tools.");
                // The old unpack directory is removed first, so files from an earlier version
                // cannot remain next to the new ones.
                com.drarinex.caas.common.utils.FileUtils.delete(unzipDir);
                compressor.decompress(zipFile, unzipDir);
                File[] binFiles = toolsBinAsFile.listFiles();
                // listFiles returns null when bin is missing or not a directory, and then no file
                // is marked executable.
                if (null != binFiles) {
                    for (File binFile : binFiles) {
                        if (!operatingSystemDependencies.makeExecutable(binFile)) {
                            throw new IOException(String.format(
                                    Messages.getString("AnalyzerImpl.FailedToMakeBinaryExecutableError"),
                                    binFile.getAbsolutePath()));
                        }
                    }
                }

                // "installed" is written only when the server gave a version. Otherwise the meta
                // file keeps its earlier content.
                String installedVersion = downloadDescriptor.getVersion();
                if (null != installedVersion) {
                    FileUtils
                            .write(metaFile, String.format("%s %s", installedVersion, "installed"),
                                    Charsets.UTF_8);
                }
            } else {
                logger.debug("Tools already installed, skipping tools installation.");
            }

            // The requested version, possibly "latest", is kept alongside the version detected
            // from the unpacked files, which is the one emitProjects records.
            toolsDescriptor = new ToolsDescriptor(this.operatingSystemDependencies,
                    platform, requestedVersion, toolsVersionDetector.detectToolsVersion(unzipDir),
                    unzipDir);
        } catch (IOException e) {
            ServerCommunicationFailedException serverCommFailed =
                    new ServerCommunicationFailedException(
                            String.format(Messages.getString("AnalyzerImpl.IOErrorUnzippingClientToolsError"),
                                    e.getMessage()));
            serverCommFailed.initCause(e);
            throw serverCommFailed;
        } catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(
                    Messages.getString("AnalyzerImpl.HttpResponseErrorDownloadingClientToolsError"), e);
        } catch (ClientHandlerException e) {
            ServerCommunicationFailedException serverCommFailed =
                    new ServerCommunicationFailedException(
                            String.format(Messages.getString("AnalyzerImpl.HttpClientErrorDownloadingToolsError"),
                                    e.getMessage()));
            serverCommFailed.initCause(e);
            throw serverCommFailed;
        } catch (ClientInterruptedException e) {
            // A cancelled transfer is reported with the same message as a transport error, with
            // the interruption kept as the cause.
            ServerCommunicationFailedException serverCommFailed =
                    new ServerCommunicationFailedException(
                            String.format(Messages.getString("AnalyzerImpl.HttpClientErrorDownloadingToolsError"),
                                    e.getMessage()));
            serverCommFailed.initCause(e);
            throw serverCommFailed;
        } finally {
            if (null != progressFilter) {
                anonymousClient.removeFilter(progressFilter);
            }
        }

        return toolsDescriptor;
    }

    /**
     * deleteOnExit removes the log at JVM exit if emitProjects never moves it into the
     * intermediate directory.
     */
    protected File createTemporaryCommandLineOutputLogFile() throws IOException {
        File commandLineOutput = File.createTempFile("drarinexCommandLineOutput", ".txt");
        commandLineOutput.deleteOnExit();
        return commandLineOutput;
    }

    /**
     * Calculates the md5 checksum of a file.
     */
    protected byte[] md5sum(File file) throws NoSuchAlgorithmException, IOException {
        // The file is read in 8 KB chunks, so memory use does not grow with its size. The result
        // is the 16-byte digest of the whole content.
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byte[] buf = new byte[8 * 1024];
            int numBytes = 0;
            while ((numBytes = fileInputStream.read(buf, 0, buf.length)) != -1) {
                messageDigest.update(buf, 0, numBytes);
            }
        } finally {
            // The stream is closed even when a read fails. The digest is taken only after a
            // complete read.
            if (null != fileInputStream) {
                fileInputStream.close();
            }
        }
        return messageDigest.digest();
    }

    /**
     * Returns true when there is nothing to delete, whether the file is null or absent, and false
     * only when an existing file could not be deleted.
     */
    protected boolean deleteFile(File file) {
        return null == file || !file.exists() || file.delete();
    }

    /**
     * Each attempt rewrites the zip from the start. A successful attempt writes the "downloaded"
     * status line and leaves the loop. Transport errors are retried until stopRetryingTransfer
     * says stop. Cancellation, HTTP error responses and file I/O errors leave at once. With 4
     * attempts, failures on attempts 0, 1 and 2 report onRestarted(1,3), (2,3) and (3,3), and a
     * fourth failure is rethrown.
     */
    private void downloadToolsZipWithRetry(ProgressFeedback progressFeedback,
                                           DownloadDescriptor downloadDescriptor,
                                           File zipFile, File metaFile,
                                           Client client, int dataTransferRetryAttempts) throws IOException {
        WebResource downloadResource = client.resource(downloadDescriptor.getUrl());
        for (int downloadAttempt = 0; downloadAttempt < dataTransferRetryAttempts; ++downloadAttempt) {
            try {
                downloadFile(downloadResource, zipFile);
                String downloadedVersion = downloadDescriptor.getVersion();
                if (null != downloadedVersion) {
                    FileUtils.write(metaFile, String.format("%s %s", downloadedVersion, "downloaded"),
                            Charsets.UTF_8);
                }
            } catch (ClientInterruptedException e) {
                // Cancellation is rethrown at once and never retried.
                throw e;
            } catch (ClientHandlerException e) {
                if (stopRetryingTransfer(downloadAttempt, e, dataTransferRetryAttempts)) {
                    throw e;
                } else {
                    ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(
                            String.format(Messages.getString("AnalyzerImpl.HttpClientErrorDownloadingToolsError"),
                                    e.getMessage()));
                    serverCommFailed.initCause(e);
                    logger.debug("", e);
                    if (null != progressFeedback) {
                        progressFeedback.onRestarted(downloadAttempt + 1, dataTransferRetryAttempts - 1);
                    }
                }
                // A failed attempt skips the break and goes to the next attempt.
                continue;
            }
            break;
        }
    }

    /**
     * The response stream is obtained before the output file is opened, so an HTTP error leaves
     * any existing file untouched. Once opening succeeds, the file is truncated and filled in 8 KB
     * chunks.
     */
    private void downloadFile(WebResource resource, File destFile) throws IOException, UniformInterfaceException,
            ClientHandlerException {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = resource.get(InputStream.class);
            byte[] resourceBuf = new byte[8 * 1024];
            int numBytes = 0;
            fileOutputStream = new FileOutputStream(destFile);
            while ((numBytes = inputStream.read(resourceBuf, 0, resourceBuf.length)) != -1) {
                fileOutputStream.write(resourceBuf, 0, numBytes);
            }
            fileOutputStream.flush();
        } finally {
            // The nested finally closes the input stream even when closing the output throws.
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
     * Appends one endpoint to the server URL and returns the GET response mapped to the requested
     * type.
     */
    private <T> T getServerResource(Client client, String serverURL, String endpoint, Class<T> resourceClass) {
        UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(endpoint);
        return client.resource(uriBuilder.build().toString()).get(resourceClass);
    }

    /**
     * Always throws. The message has the form "<message> - <exception message> - <response body>",
     * and the HTTP status is attached. Reading the body as a String consumes the response entity.
     */
    private void throwServerCommunicationFailedException(String message, UniformInterfaceException e) throws ServerCommunicationFailedException {
        ClientResponse response = e.getResponse();
        String responseMessage = response.getEntity(String.class);
        Response.StatusType status = ClientResponse.Status.fromStatusCode(response.getStatus());
        ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(
                String.format("%s - %s - %s", message, e.getMessage(), responseMessage), status);
        serverCommFailed.initCause(e);
        throw serverCommFailed;
    }

    /**
     * Used where only a message and a cause are available, because a transport failure has no HTTP
     * status.
     */
    private void throwServerCommunicationFailedException(String message, ClientHandlerException e) throws ServerCommunicationFailedException {
        ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(message);
        serverCommFailed.initCause(e);
        throw serverCommFailed;
    }

    private void moveFile(File source, File dest) throws IOException {
        FileUtils.moveFile(source, dest);
    }

    /**
     * A new request builder is made for each attempt so the descriptor headers are applied exactly
     * once per request. The zip is sent with PUT as application/zip. Only transport errors are
     * retried, using the same stop rule and restart reporting as the download loop.
     */
    private void uploadZipWithRetry(ProgressFeedback progressFeedback, File zipFile, WebResource uploadResource,
                                    Map<String, String> headers, int dataTransferRetryAttempts) {
        for (int uploadAttempt = 0; uploadAttempt < dataTransferRetryAttempts; ++uploadAttempt) {
            WebResource.Builder builder = uploadResource.getRequestBuilder();
            if (null != headers) {
                for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                    builder = builder.header(headerEntry.getKey(), headerEntry.getValue());
                }
            }
            try {
                builder.type("application/zip").put(zipFile);
            } catch (ClientHandlerException e) {
                if (stopRetryingTransfer(uploadAttempt, e, dataTransferRetryAttempts)) {
                    throw e;
                } else {
                    ServerCommunicationFailedException uploadFailedException =
                            new ServerCommunicationFailedException(
                                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
                    uploadFailedException.initCause(e);
                    logger.debug("", e);
                    if (null != progressFeedback) {
                        progressFeedback.onRestarted(uploadAttempt + 1, dataTransferRetryAttempts - 1);
                    }
                }
                continue;
            }
            break;
        }
    }

    /**
     * Stops when the transport error was caused by a cancellation, or when this was the last
     * attempt. For example, with 4 attempts it returns false for attempts 0 to 2 and true for
     * attempt 3.
     */
    private boolean stopRetryingTransfer(int attemptNumber, ClientHandlerException e, int dataTransferRetryAttempts) {
        return (e.getCause() != null && e.getCause() instanceof ClientInterruptedException) ||
                attemptNumber == dataTransferRetryAttempts - 1;
    }

    /**
     * Attaches a download listener to the given client, streams the results URL into Jackson and
     * removes the listener on every path.
     */
    private AnalysisResults getDeserializedAnalysisResults(ILoggerFactory loggerFactory,
                                                           DownloadDescriptor downloadDescriptor, ProgressFeedback progressFeedback,
                                                           Client client) throws ServerCommunicationFailedException {
        ClientFilter progressFilter = null;
        progressFilter = ClientFilterUtils
                .createDownloadContainerListener(loggerFactory, progressFeedback);
        client.addFilter(progressFilter);

        try {
            WebResource downloadResource = client.resource(downloadDescriptor.getUrl());
            WebResource.Builder builder = downloadResource.getRequestBuilder();
            InputStream resultsInputStream = builder.get(InputStream.class);

            ObjectMapper objectMapper = new ObjectMapper();

            return objectMapper.readValue(resultsInputStream, AnalysisResults.class);
        } catch (JsonParseException e) {
            ServerCommunicationFailedException parseException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.DownloadResults_JsonParseException"), e.getMessage()));
            parseException.initCause(e);
            throw parseException;
        } catch (JsonMappingException e) {
            ServerCommunicationFailedException mappingException = new ServerCommunicationFailedException(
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
                client.removeFilter(progressFilter);
            }
        }
    }
}
