/*
 * Carries out the client's work against the analysis server: checking status and greeting,
 * managing streams and jobs, downloading and installing the analysis tools, emitting projects into
 * an intermediate directory, and uploading that directory as a job. Every field is final and set
 * in the constructor, including two Jersey clients that all requests share. emitProjects needs the
 * ToolsDescriptor that downloadTools builds, and downloadJobResults and deleteJob take the job id
 * that uploadJob returns. Jersey failures become ServerCommunicationFailedException; HTTP errors
 * also carry the response status and body.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.ClientClientFactory;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.Emitter;
import com.drarinex.caas.client.common.EmitterFactory;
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
import com.drarinex.caas.client.common.ValidationResult;
import com.drarinex.caas.client.common.domain.AnalysisResults;
import com.drarinex.caas.client.common.domain.ClientLoggerMetadata;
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
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.Compressor;
import com.drarinex.caas.common.OperatingSystemDependencies;
import com.drarinex.caas.common.config.ConfigurationException;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.config.drarinex.ConfigurationValidator;
import com.drarinex.caas.common.datastore.DatastoreServiceException;
import com.drarinex.caas.common.datastore.DatastoreWriterService;
import com.drarinex.caas.common.datastore.DatastoreWriterServiceFactory;
import com.drarinex.caas.common.datastore.URLDatastoreReaderService;
import com.drarinex.caas.common.domain.RoleAssumerS3UploadDescriptor;
import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;
import com.drarinex.caas.common.emit.TranslationUnitStatistics;
import com.drarinex.caas.common.impl.ClientProxySelector;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.drarinex.caas.common.utils.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Keeps no per-call state in fields; each method works only with its arguments, local temporary
 * files and the shared clients and services.
 */
public class AnalyzerImpl implements Analyzer {

    /** The results.json file name. */
    protected static final String RESULTS_JSON_FILE = "results.json";

    /** The default intermediate directory zip file prefix. */
    public static final String IDIR_ZIP_PREFIX = "drarinex_idir_";

    /** The Jobs URL endpoint fragment. */
    protected static final String JOBS_ENDPOINT = "jobs";

    /** The Status URL endpoint fragment. */
    protected static final String STATUS_ENDPOINT = "status";

    /** The Streams URL endpoint fragment. */
    protected static final String STREAMS_ENDPOINT = "streams";

    /** The Hello URL endpoint fragment. */
    protected static final String HELLO_ENDPOINT = "hello";

    /** The Logging URL endpoint fragment. */
    protected static final String LOGGING_ENDPOINT = "logging";

    /** The logger. **/
    private final Logger logger;

    /** The object used to get dependencies related to the operating system. **/
    private final OperatingSystemDependencies operatingSystemDependencies;

    /** Compressor used to compress and extract archives. */
    private final Compressor compressor;

    /** EmitterFactory creates instances of Emitter for the emit functionality. */
    private final EmitterFactory emitterFactory;

    /** ToolsVersionDetector is used to detect the version of the client tools. */
    private final ToolsVersionDetector toolsVersionDetector;

    /** The object used to validate the configuration file. **/
    private final ConfigurationValidator configurationValidator;

    /** The authenticated Jersey client to use to make requests to the server. **/
    private final Client authenticatedClient;

    /** The anonymous Jersey client to use to make requests to the server. **/
    private final Client anonymousClient;

    /** The HTTP proxy configurations that should be used for HTTP requests. */
    private final HttpProxyConfiguration[] clientFactoryHttpProxyConfigurations;

    /** The service used to read files using an HTTP URL. */
    private final URLDatastoreReaderService urlDatastoreReaderService;

    /** The factory used to create instances of DatastoreWriterService. */
    private final DatastoreWriterServiceFactory datastoreWriterServiceFactory;

    /** The ObjectMapper used to read / write to JSON for analysis results. */
    private final ObjectMapper resultsObjectMapper;

    /**
     * C'tor.
     *
     * @param loggerFactory
     *            the {@link ILoggerFactory} to use to create the logger. May
     *            not be null.
     * @param operatingSystemDependencies
     *            the object used to get dependencies related to the operating
     *            system. May not be null.
     * @param compressor
     *            Compressor used to compress and extract archives.
     * @param clientFactory
     *            the client factory to use to get Jersey clients that may be
     *            reused. May not be null.
     * @param emitterFactory
     *            EmitterFactory creates instances of Emitter for the emit
     *            functionality.
     * @param toolsVersionDetector
     *            ToolsVersionDetector is used to detect the version of the
     *            client tools.
     * @param configurationValidator
     *            The object used to validate the configuration file.
     * @param urlDatastoreReaderService
     *            The service used to read files using an HTTP URL.
     * @param datastoreWriterServiceFactory
     *            The factory used to create instances of DatastoreWriterService.
     * @param resultsObjectMapper
     *            The ObjectMapper used to read / write to JSON for analysis results.
     */
    public AnalyzerImpl(ILoggerFactory loggerFactory, OperatingSystemDependencies operatingSystemDependencies,
            Compressor compressor, ClientClientFactory clientFactory, EmitterFactory emitterFactory,
            ToolsVersionDetector toolsVersionDetector, ConfigurationValidator configurationValidator,
            URLDatastoreReaderService urlDatastoreReaderService,
            DatastoreWriterServiceFactory datastoreWriterServiceFactory, ObjectMapper resultsObjectMapper) {

        // All ten dependencies are checked before any of them is used, so a bad argument is
        // reported before clientFactory is asked for clients.
        ValidationUtils.checkNotNull(loggerFactory, "loggerFactory");
        ValidationUtils.checkNotNull(operatingSystemDependencies, "operatingSystemDependencies");
        ValidationUtils.checkNotNull(compressor, "compressor");
        ValidationUtils.checkNotNull(clientFactory, "clientFactory");
        ValidationUtils.checkNotNull(emitterFactory, "emitterFactory");
        ValidationUtils.checkNotNull(toolsVersionDetector, "toolsVersionDetector");
        ValidationUtils.checkNotNull(configurationValidator, "configurationValidator");
        ValidationUtils.checkNotNull(urlDatastoreReaderService, "urlDatastoreReaderService");
        ValidationUtils.checkNotNull(resultsObjectMapper, "resultsObjectMapper");
        ValidationUtils.checkNotNull(datastoreWriterServiceFactory, "datastoreWriterServiceFactory");

        // Named after the runtime class, so a subclass logs under its own name.
        this.logger = loggerFactory.getLogger(this.getClass().getName());
        this.operatingSystemDependencies = operatingSystemDependencies;
        this.compressor = compressor;
        this.emitterFactory = emitterFactory;
        this.toolsVersionDetector = toolsVersionDetector;
        this.configurationValidator = configurationValidator;

        // Both clients are created once here and reused by every request. The status check and the
        // tools download descriptor go through the anonymous client; hello, jobs, streams, results
        // and logging go through the authenticated one.
        this.authenticatedClient = clientFactory.createAuthenticatedClient();
        this.anonymousClient = clientFactory.createClient();
        // Kept for selectS3HttpProxyConfiguration, because the storage upload goes through its own
        // writer service and not through these Jersey clients.
        this.clientFactoryHttpProxyConfigurations = clientFactory.getHttpProxyConfigurations();

        this.urlDatastoreReaderService = urlDatastoreReaderService;
        this.datastoreWriterServiceFactory = datastoreWriterServiceFactory;
        this.resultsObjectMapper = resultsObjectMapper;
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#checkStatus(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public Status checkStatus(final String serverURL, final String clientTypeID, final String clientVersion)
            throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(clientTypeID, "clientTypeID");
        ValidationUtils.checkNotNullOrEmpty(clientVersion, "clientVersion");

        logger.debug(String.format("checkStatus: serverURL is %s", serverURL));
        logger.debug(String.format("checkStatus: clientTypeID is %s", clientTypeID));
        logger.debug(String.format("checkStatus: clientVersion is %s", clientVersion));

        logger.info(Messages.getString("AnalyzerImpl.EstablishingConnectionInfo"));

        Status status = null;
        try {
            // Builds a GET of <server>/status?clientTypeID=<type>&clientVersion=<version>.
            UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(STATUS_ENDPOINT);

            WebResource resource = anonymousClient.resource(uriBuilder.build())
                    .queryParam("clientTypeID", clientTypeID).queryParam("clientVersion", clientVersion);

            // The JSON body is read into Status, whose instruction list is resolved per entry from
            // its type property.
            status = resource.get(Status.class);
        }
        catch (UniformInterfaceException e) {
            // The helper always throws, so a Status is returned only after a successful get.
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorCheckingStatusError"), e);
        }
        catch (ClientHandlerException e) {
            // A ClientHandlerException means the request was not processed into a usable response,
            // so there is no status to report; only the cause's message goes into the
            // HttpClientError text.
            ServerCommunicationFailedException statusCheckException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            statusCheckException.initCause(e);
            throw statusCheckException;

        }

        return status;
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#getHello(java.lang.String)
     */
    @Override
    public Hello getHello(final String serverURL) throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");

        logger.debug(String.format("getHello: serverURL is %s", serverURL));

        Hello hello = null;
        try {
            // Unlike checkStatus this goes through the authenticated client, as a GET of
            // <server>/hello read into Hello.
            hello = getServerResource(authenticatedClient, serverURL, HELLO_ENDPOINT, Hello.class);
        }
        catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorCheckingStatusError"), e);
        }
        catch (ClientHandlerException e) {
            ServerCommunicationFailedException serverCommunicationFailedException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            serverCommunicationFailedException.initCause(e);
            throw serverCommunicationFailedException;

        }

        return hello;
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#sourceJobProperties(java.util.List)
     */
    @Override
    public JobPropertyResult sourceJobProperties(final List<JobPropertySource> jobPropertySources) {

        // Starts from a result holding null and folds each source's result into it with
        // mergedWith, in list order. An empty list returns that starting result unchanged.
        JobPropertyResult jobPropertyResult = new JobPropertyResult(null);

        for (JobPropertySource jobPropertySource : jobPropertySources) {
            JobPropertyResult sourcedResult = jobPropertySource.sourceJobProperties();
            jobPropertyResult = jobPropertyResult.mergedWith(sourcedResult);
        }

        return jobPropertyResult;
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#sourceStreamName(java.util.List)
     */
    @Override
    public StreamNameResult sourceStreamName(List<StreamNameSource> streamNameSources) {

        // Returned only when the list is empty; otherwise it is replaced by the first source's
        // result on the first pass.
        StreamNameResult streamNameResult = new StreamNameResult(null, null);

        for (StreamNameSource streamNameSource : streamNameSources) {
            streamNameResult = streamNameSource.sourceStreamName();

            String streamName = streamNameResult.getStreamName();
            // A name made only of spaces counts as missing, the same as null, and the next source
            // is tried. If every name is missing, the last source's result is returned, not the
            // empty starting value.
            if (null == streamName || streamName.trim().isEmpty()) {
                continue;
            }
            break;
        }
        return streamNameResult;
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#emitProjects(java.util.List, java.io.File,
     * java.io.File, com.drarinex.caas.client.common.ToolsDescriptor, boolean, boolean)
     */
    @Override
    public JobBuildInfo emitProjects(final List<Project> projects, final File intermediateDirectory, final File workingDirectory,
            final ToolsDescriptor toolsDescriptor, boolean skipEmitBootclasspath, boolean skipWebArchives)
            throws EmitFailedException, InvalidIntermediateDirectoryException {

        ValidationUtils.checkNotNull(projects, "projects");
        ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
        ValidationUtils.checkNotNull(toolsDescriptor, "toolsDescriptor");

        // The emit writes its console output to a temporary file first; the finally block moves
        // that file into the intermediate directory.
        File commandLineOutput;
        try {
            commandLineOutput = createTemporaryCommandLineOutputLogFile();
        }
        catch (IOException ex) {
            // Thrown before any stream is opened, so the finally block below does not run for this
            // case.
            throw new EmitFailedException(String.format(Messages.getString("AnalyzerImpl.FailedToCreateTempFile"),
                    ex.getMessage()), ex);
        }

        OutputStream commandLineOutputStream = null;
        try {
            // A FileNotFoundException from here is reported below with the temporary file's path.
            commandLineOutputStream = new FileOutputStream(commandLineOutput);

            // A new Emitter for each call; it receives the output stream and writes the tools'
            // output there.
            Emitter emitter = emitterFactory.createEmitter();
            Iterable<ProjectBuildInfo> result = emitter.emitProjects(projects, intermediateDirectory, workingDirectory, toolsDescriptor,
                    commandLineOutputStream, skipEmitBootclasspath, skipWebArchives);
            // TreeSet sorts the absolute paths and drops repeats: two projects both rooted at
            // /w/src give a single entry, and roots /w/b and /w/a come out as /w/a, /w/b.
            Set<String> sourceRoots = new TreeSet<String>();
            for (Project project : projects) {
                for (File sourceRoot : project.getSourceRoots()) {
                    String sourceRootAbsolutePath = sourceRoot.getAbsolutePath();
                    if (!sourceRoots.contains(sourceRootAbsolutePath)) {
                        sourceRoots.add(sourceRoot.getAbsolutePath());
                    }
                }
            }

            // Created after the emit, so it reads what this call just wrote into the intermediate
            // directory; null is reported as missing emit data.
            EmitReader emitReader = this.emitterFactory.createEmitReader(intermediateDirectory);
            if (null == emitReader) {
                throw new EmitFailedException(String.format(Messages.getString("AnalyzerImpl.EmitDatabaseMissing"),
                        intermediateDirectory));
            }
            // Reads translation-unit statistics by running cov-manage-emit as resolved by the
            // ToolsDescriptor in the working directory; only the successful count goes into the
            // result.
            TranslationUnitStatistics tuStatistics = emitReader.readTranslationUnitStatistics(workingDirectory, toolsDescriptor.getCovManageEmitBin());

            // The result holds the successful translation-unit count, the sorted unique source
            // roots, the version the tools reported (null if none) and one ProjectBuildInfo per
            // element the emitter returned.
            return new JobBuildInfo(tuStatistics.getSuccessfulTuCount(), sourceRoots.toArray(new String[] {}),
                    toolsDescriptor.getActualVersion(), Iterables.toArray(result, ProjectBuildInfo.class));

        }
        catch (FileNotFoundException ex) {
            // commandLineOutput is always set here, because a failure to create it was thrown
            // before this try block.
            throw new EmitFailedException(String.format(Messages.getString("AnalyzerImpl.IOError_CreateCommandLineOutputStream"),
                    commandLineOutput.getAbsolutePath()), ex);
        }
        catch (EmitReaderException ex) {
            throw new EmitFailedException(Messages.getString("AnalyzerImpl.ReadEmitDatabaseFailedError"), ex);
        }
        finally {
            // Runs on success and on failure, so the tools' output lands in the intermediate
            // directory even when the emit failed, and uploadJob then zips it with the rest of
            // that directory.
            try {
                // Closed before the move so all output is written to the file first.
                if (null != commandLineOutputStream) {
                    commandLineOutputStream.close();
                }

                // Only save the command line output if the intermediate directory exists,
                // replacing any output file already there.
                if (intermediateDirectory.exists()) {
                    File commandLineOutputDestination = new File(intermediateDirectory, "toolsOutput.txt");

                    // deleteFile also returns true when no old file exists. The move only runs
                    // once the destination is free, because Commons IO moveFile fails when the
                    // destination already exists.
                    if ( deleteFile(commandLineOutputDestination) ) {

                        logger.debug(String.format("Saving command line output to %s", commandLineOutputDestination));
                        moveFile(commandLineOutput, commandLineOutputDestination);

                    }
                    else {
                        // If the old file cannot be deleted, the new output stays in the temporary
                        // file, which is marked for deletion at JVM exit.
                        logger.error(String.format(Messages.getString("AnalyzerImpl.FailedToReplaceCommandLogFile"), commandLineOutputDestination));
                    }
                }
            }
            catch (IOException e) {
                // An IOException here is thrown in place of any exception already leaving the try
                // block, by Java's rules for finally.
                throw new EmitFailedException(String.format(Messages.getString("AnalyzerImpl.IOError_CloseCommandLineOutputStream"), e.getMessage()),
                        e);
            }
        }
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#validateConfigurationFile(java.io.File)
     */
    @Override
    public ValidationResult validateConfigurationFile(final File configurationFile) throws IOException {

        ValidationUtils.checkNotNull(configurationFile, "configurationFile");
        logger.debug("Validating configuration file {}", configurationFile);

        String problemDescription = null;
        try {
            // Only a ConfigurationException marks the file invalid; the result is built from
            // whether one was caught.
            configurationValidator.validate(configurationFile);
        }
        catch (ConfigurationException ex) {
            // For example: "There is a problem with the configuration file /w/conf.yml - <cause
            // message>".
            problemDescription = String.format("There is a problem with the configuration file %s - %s", configurationFile.getAbsolutePath(),
                    ex.getMessage());
        }

        // Copied into a final local so the anonymous class can capture it. isValid is true exactly
        // when no description was set, so a valid result returns null from getProblemDescription.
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

    /*
     * @see com.drarinex.caas.client.common.Analyzer#uploadJob(java.lang.String,
     * java.lang.String, java.io.File, com.drarinex.caas.client.common.domain.Job,
     * java.io.File, com.drarinex.caas.common.utils.ProgressFeedback)
     */
    @Override
    public String uploadJob(final String serverURLApi, final String serverURLWebsite, final File intermediateDirectory, final Job job,
            final File configurationFile, final ProgressFeedback progressFeedback) throws ServerCommunicationFailedException {
        // configurationFile is not checked, because null means the job has no configuration.
        ValidationUtils.checkNotNullOrEmpty(serverURLApi, "serverURLApi");
        ValidationUtils.checkNotNullOrEmpty(serverURLWebsite, "serverURLWebsite");
        ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
        ValidationUtils.checkNotNull(job, "job");

        Job newJob = null;

        logger.debug(String.format("uploadJob: serverURLApi is %s", serverURLApi));
        logger.debug(String.format("uploadJob: serverURLWebsite is %s", serverURLWebsite));
        logger.debug(String.format("uploadJob: intermediateDirectory is %s", intermediateDirectory.getName()));
        logger.debug(String.format("uploadJob: configurationFile is %s", configurationFile));

        // Checked before any request, so a missing or non-directory path stops the upload without
        // contacting the server.
        if (!intermediateDirectory.isDirectory()) {
            throw new ServerCommunicationFailedException(String.format(
                    Messages.getString("AnalyzerImpl.IntermediateDirectoryMissingError"), intermediateDirectory.getAbsolutePath()));
        }

        // A job already marked FAILED is still uploaded so that its intermediate directory reaches
        // the server. It is then put back as failed rather than queued, and no results link is
        // printed; a job with no status counts as not failed.
        JobStatus status = job.getStatus();
        boolean failed = null != status && status.isFailed();
        File zipFile = null;

        try {

            if (failed) {
                logger.error(Messages.getString("AnalyzerImpl.UploadJobForDiagnostics"));
            }
            else {
                logger.info(Messages.getString("AnalyzerImpl.UploadingArtifactsInfo"));
            }

            // The configuration ends up inside the intermediate directory under the default name
            // so it travels in the zip. An existing given file overwrites any copy there; with
            // none given, a copy left from an earlier run is deleted. A given but missing file
            // only logs a warning and is then treated as none.
            File destConfigurationFile = new File(intermediateDirectory, AnalyzerFileLocations.DEFAULT_CONFIGURATION_FILENAME);
            if (null != configurationFile && !configurationFile.exists()) {
                logger.warn(String.format(Messages.getString("AnalyzerImpl.ConfigurationFileMissingWarning"), configurationFile.getAbsolutePath()));
            }

            if (null != configurationFile && configurationFile.exists()) {
                FileUtils.copyFile(configurationFile, destConfigurationFile);
            }
            else if (destConfigurationFile.exists() && destConfigurationFile.isFile()) {
                logger.debug("A configuration file, {}, will be deleted because a configuration was not specified for this job",
                        destConfigurationFile);
                com.drarinex.caas.common.utils.FileUtils.delete(destConfigurationFile);
            }

            // The zip goes to the system temporary directory. It is deleted right after the upload
            // and again quietly in the finally block, with deleteOnExit as a last resort.
            zipFile = File.createTempFile(IDIR_ZIP_PREFIX, ".zip");
            zipFile.deleteOnExit();

            // compute the md5 sum of the zip before uploading
            compressor.compress(intermediateDirectory, zipFile);

            // The 16-byte MD5 digest becomes a 24-character Base64 string. It is set on the job
            // before the POST so the server receives it with the job.
            byte[] md5SumBytes = md5sum(zipFile);
            String md5sumBase64 = DatatypeConverter.printBase64Binary(md5SumBytes);

            job.setIntermediateDirectoryMD5(md5sumBase64);

            // POSTs the job as JSON to <api>/jobs. The server's copy comes back with an id and an
            // upload descriptor, and from here on newJob, not job, is what is sent.
            newJob = authenticatedClient.resource(serverURLApi).path(JOBS_ENDPOINT).type(MediaType.APPLICATION_JSON).post(Job.class, job);

            // upload idir zip file to output stream
            RoleAssumerS3UploadDescriptor uploadDescriptor = newJob.getIntermediateDirectoryUploadDescriptor();
            // Both checks throw before any data is sent to storage; the job already exists on the
            // server at this point.
            if (null == uploadDescriptor) {
                throw new ServerCommunicationFailedException(Messages.getString("AnalyzerImpl.JobUploadDescriptorNull"));
            }
            if (StringUtils.isStringNullOrEmpty(uploadDescriptor.getUrl())) {
                throw new ServerCommunicationFailedException(Messages.getString("AnalyzerImpl.JobUploadDescriptorURLNullOrEmpty"));
            }

            logger.debug(String.format("Uploading intermediate directory to %s", uploadDescriptor.getUrl()));

            // Adds the zip content type to the descriptor's own header map, and the descriptor is
            // then handed to the writer service factory.
            uploadDescriptor.getHeaders().put(HttpHeaders.CONTENT_TYPE, "application/zip");

            // Create a new service here rather than caching it as it depends on the role-assumer provided data.
            DatastoreWriterService datastoreWriterService = datastoreWriterServiceFactory.createAmazonS3DatastoreWriterService(uploadDescriptor,
                    selectS3HttpProxyConfiguration( uploadDescriptor.getUrl() ));

            // Stores the zip under the descriptor's key and reports progress through
            // progressFeedback, which may be null as far as this method is concerned.
            datastoreWriterService.writeFile(uploadDescriptor.getKey(), zipFile, progressFeedback);


            logger.debug("Deleting zip file");
            com.drarinex.caas.common.utils.FileUtils.delete(zipFile);


            if (failed) {
                logger.error(Messages.getString("AnalyzerImpl.UploadCompleteInfo"));
                // The failure info comes from the caller's job and is set on the server's copy
                // together with FAILED status and progress 0; otherwise queue sets QUEUED with
                // progress 0.
                newJob.fail(job.getFailureInfo());
            }
            else {
                logger.info(Messages.getString("AnalyzerImpl.UploadCompleteInfo"));
                newJob.queue();
            }

            // PUTs the new state to <api>/jobs/<id>; the response replaces newJob, and its id is
            // what this method returns.
            newJob = authenticatedClient.resource(serverURLApi).path(JOBS_ENDPOINT).path(newJob.getId()).type(MediaType.APPLICATION_JSON).put(
                    Job.class, newJob);

            if (!failed) {
                logger.info(Messages.getString("AnalyzerImpl.AnalysisJobScheduledInfo"));
                // For example, website base <web> and job id 42 give <web>/jobs/42/results.
                UriBuilder uriBuilder = UriBuilder.fromUri(serverURLWebsite).path(JOBS_ENDPOINT).path(newJob.getId()).path("results");
                logger.info(String.format("    %s", uriBuilder.build().toString()));
            }
        }

        catch (IOException e) {
            // Covers failures to copy or delete the configuration, to create or compress the zip,
            // and to read it for the checksum.
            ServerCommunicationFailedException uploadFailedException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.IOErrorUploadingIntermediateDirectoryError"), e.getMessage()));
            uploadFailedException.initCause(e);
            throw uploadFailedException;
        }
        catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpErrorUploadingIntermediateDirectoryError"), e);
        }
        catch (ClientHandlerException e) {
            ServerCommunicationFailedException uploadFailedException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            uploadFailedException.initCause(e);
            throw uploadFailedException;
        }
        catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this case is wrapped as
            // unchecked instead of being declared.
            throw new RuntimeException(e);
        }
        catch (DatastoreServiceException e) {
            throw new ServerCommunicationFailedException(
                    Messages.format("AnalyzerImpl.ErrorUploadingDataForAnalysis", e.getMessage()), e);
        }
        catch (URISyntaxException e) {
            throw new ServerCommunicationFailedException(Messages.getString("AnalyzerImpl.InvalidUploadURL"), e);
        }
        finally {
            // A failed upload leaves no zip behind either.
            FileUtils.deleteQuietly(zipFile);
        }

        // Reached only when the try block finished, because every catch throws.
        return newJob.getId();
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#downloadJobResults(java.lang.String,
     * java.lang.String, com.drarinex.caas.common.utils.ProgressFeedback)
     */
    @Override
    public AnalysisResults downloadJobResults(final String serverURL, final String jobId, ProgressFeedback progressFeedback)
            throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        // Only null is rejected here, unlike the other ids, which are also checked for empty.
        ValidationUtils.checkNotNull(jobId, "jobId");

        logger.debug(String.format("downloadJobResults: serverURL is %s, JobId is %s.", serverURL, jobId));

        AnalysisResults results = null;
        File resultsFile = null;
        try {
            // Builds <server>/jobs/<id>/results/results.json. The server answers with a
            // DownloadDescriptor pointing at the file, not with the results themselves.
            UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(JOBS_ENDPOINT).path(jobId) //
                    .path("/results") //
                    .path(RESULTS_JSON_FILE);
            WebResource downloadDescriptorResource = authenticatedClient.resource(uriBuilder.build().toString());

            DownloadDescriptor downloadDescriptor = downloadDescriptorResource.get(DownloadDescriptor.class);

            // Both checks throw before any temporary file exists, so the finally block has nothing
            // to delete.
            if (null == downloadDescriptor) {
                throw new ServerCommunicationFailedException(Messages.getString("AnalyzerImpl.DownloadResultsNullError"));
            }
            if (StringUtils.isStringNullOrEmpty(downloadDescriptor.getUrl())) {
                throw new ServerCommunicationFailedException(Messages.getString("AnalyzerImpl.DownloadResultsNoResponseError"));
            }

            // Read file using the pre-signed URL
            resultsFile = File.createTempFile("drarinex_analysis_results_", ".json");
            // Marked for deletion at exit as a fallback; the finally block deletes it first.
            resultsFile.deleteOnExit();
            // Fetched from the descriptor's URL by the URL reader service, not by the Jersey
            // client, into the temporary file.
            urlDatastoreReaderService.getData(new URI(downloadDescriptor.getUrl()), resultsFile, progressFeedback);

            // AnalysisResults ignores unknown properties and has no fields, so any JSON object
            // body parses into an empty instance.
            results = resultsObjectMapper.readValue(resultsFile, AnalysisResults.class);
        }
        catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorDownloadingResultsError"), e);
        }
        catch (ClientHandlerException e) {
            ServerCommunicationFailedException downloadFailedException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            downloadFailedException.initCause(e);
            throw downloadFailedException;
        }
        catch (DatastoreServiceException e) {
            throw new ServerCommunicationFailedException(
                    String.format("An error occurred while downloading the analysis results. - %s", e.getMessage()), e);
        }
        catch (URISyntaxException e) {
            throw new ServerCommunicationFailedException(
                    "The format of the URL to use to download the analysis results is invalid.", e);
        }
        catch (IOException e) {
            throw new ServerCommunicationFailedException(
                    String.format("An IO error occurred while downloading the the analysis results. - %s", e.getMessage()), e);
        }
        finally {
            // resultsFile is null when the failure came before it was created, so there is nothing
            // to delete.
            if( null != resultsFile ) {
                try {
                    com.drarinex.caas.common.utils.FileUtils.delete(resultsFile);
                }
                catch (IOException e) {
                    // A failed delete is thrown even after a successful read, and takes the place
                    // of any exception already leaving the try block.
                    throw new ServerCommunicationFailedException(
                            String.format("An IO error occurred while cleaning up the temporary analysis results file. - %s", e.getMessage()), e);
                }
            }
        }

        return results;
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#getJobList(java.lang.String)
     */
    @Override
    public JobList getJobList(final String serverURL) throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");

        logger.debug(String.format("getJobList: serverURL is %s", serverURL));

        JobList jobList = null;
        try {
            // A GET of <server>/jobs?status.state=queued,running,completed,failed asks for jobs in
            // all four states.
            jobList = authenticatedClient.resource(serverURL).path(JOBS_ENDPOINT)
                    .queryParam("status.state", "queued,running,completed,failed").get(JobList.class);

            if (null != jobList) {
                logger.debug(String.format("JobList downloaded with %d jobs.", jobList.size()));
            }
            else {
                logger.debug("Downloading JobList returned null.");
            }
        }
        catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorCheckingJobListError"), e);
        }
        catch (ClientHandlerException e) {
            ServerCommunicationFailedException getJobListException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            getJobListException.initCause(e);
            throw getJobListException;
        }

        // A null body becomes an empty list, so callers never get null.
        return null == jobList ? new JobList() : jobList;
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#deleteJob(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void deleteJob(final String serverURL, final String jobId) throws ServerCommunicationFailedException {
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(jobId, "jobId");

        logger.debug(String.format("deleteJob: serverURL is %s, jobId is %s", serverURL, jobId));

        try {
            // A DELETE of <server>/jobs/<jobId>; no response body is read.
            UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(JOBS_ENDPOINT).path(jobId);
            WebResource resource = authenticatedClient.resource(uriBuilder.build().toString());

            resource.delete();

            // Logged only when the delete returned without an exception.
            logger.info(String.format(Messages.getString("AnalyzerImpl.JobDeletedInfo"), jobId));
        }
        catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpResponseErrorDeleteJobError"), jobId), e);
        }
        catch (ClientHandlerException e) {
            ServerCommunicationFailedException deleteJobException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            deleteJobException.initCause(e);
            throw deleteJobException;
        }
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#createStream(java.lang.String,
     * com.drarinex.caas.client.common.domain.Stream)
     */
    @Override
    public Stream createStream(final String serverURL, Stream stream) throws ServerCommunicationFailedException {

        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNull(stream, "stream");
        try {
            // POSTs the stream as JSON to <server>/streams and keeps the server's copy.
            stream = authenticatedClient.resource(serverURL).path(STREAMS_ENDPOINT).type(MediaType.APPLICATION_JSON).post(Stream.class, stream);

        }
        catch (UniformInterfaceException e) {
            // If the post failed, stream still holds the argument, so the message names the stream
            // that was asked for.
            throwServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpResponseErrorCreateStreamError"), stream.getName()), e);

        }
        catch (ClientHandlerException e) {
            throwServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()), e);
        }

        // The returned copy carries the server's id, which Job writes in place of the whole stream
        // when it is serialized.
        return stream;
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#createOrGetStream(java.lang.String,
     * java.lang.String)
     */
    @Override
    public Stream createOrGetStream(final String serverURL, final String streamName) throws ServerCommunicationFailedException {

        Stream stream = null;

        // Looks up owned streams by name, takes the first match and creates the stream only when
        // there is none. With a null or empty name the lookup has no name filter, so the first
        // owned stream is returned if any exists.
        StreamList streams = getStreamList(serverURL, streamName);
        if (streams.size() == 0) {
            stream = new Stream(streamName);
            stream = createStream(serverURL, stream);
        }
        else {
            stream = streams.get(0);
        }

        return stream;
    }

    /*
     * @see
     * com.drarinex.caas.client.common.Analyzer#getStreamList(java.lang.String,
     * java.lang.String)
     */
    @Override
    public StreamList getStreamList(final String serverURL, final String name) throws ServerCommunicationFailedException {

        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");

        StreamList streamList = null;
        try {
            // Always limited to owned streams; the name filter is added only when name is
            // non-empty.
            WebResource resource = authenticatedClient.resource(serverURL).path(STREAMS_ENDPOINT).queryParam("include", "owned");

            if (!StringUtils.isStringNullOrEmpty(name)) {
                resource = resource.queryParam("name", name);
            }
            streamList = resource.get(StreamList.class);

        }
        catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorGetStreamListError"), e);

        }
        catch (ClientHandlerException e) {
            throwServerCommunicationFailedException(String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()), e);
        }

        return streamList;
    }

    /*
     * @see com.drarinex.caas.client.common.Analyzer#downloadTools(java.lang.String, java.lang.String,
     * java.lang.String, java.io.File, com.drarinex.caas.common.utils.ProgressFeedback)
     */
    @Override
    public ToolsDescriptor downloadTools(final String serverURL, final String platform, final String version, final File directory,
            ProgressFeedback progressFeedback) throws ServerCommunicationFailedException, ToolsVersionDetectionFailedException {

        // version may be null, which asks the server for its default and names the local files
        // "latest".
        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(platform, "platform");
        ValidationUtils.checkNotNull(directory, "directory");

        logger.debug(String.format("downloadTools: serverURL is %s", serverURL));
        logger.debug(String.format("downloadTools: platform is %s", platform));
        logger.debug(String.format("downloadTools: version is %s", version));
        logger.debug(String.format("downloadTools: directory is %s", directory));

        // The two status words written after the version in the meta file; "installed" means the
        // zip was unpacked and its binaries made executable.
        String TOOLS_STATUS_INSTALLED = "installed";
        String requestedVersion = null == version ? "latest" : version;

        ToolsDescriptor toolsDescriptor = null;

        logger.info(Messages.getString("AnalyzerImpl.CheckingIfClientToolsNeedDownload"));

        // A GET of <server>/tools/downloaddescriptor through the anonymous client, with platform
        // and, when given, version as query parameters.
        WebResource downloadDescriptorResource = anonymousClient.resource(serverURL).path("/tools/downloaddescriptor");

        try {

            // Creates the tools directory if needed. The IOException is caught below and reported
            // like every other IO failure in this method.
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException(String.format(Messages.getString("AnalyzerImpl.CreateDownloadToolsDirectoryFailedError"), directory.getAbsolutePath()));
            }

            downloadDescriptorResource = downloadDescriptorResource.queryParam("platform", platform);
            if (null != version) {
                downloadDescriptorResource = downloadDescriptorResource.queryParam("version", version);
            }
            String TOOLS_STATUS_DOWNLOADED = "downloaded";

            DownloadDescriptor downloadDescriptor = downloadDescriptorResource.type(MediaType.APPLICATION_JSON).get(DownloadDescriptor.class);

            if (null == downloadDescriptor) {
                throw new ServerCommunicationFailedException(Messages.getString("AnalyzerImpl.DownloadToolsReturnedNullError"));
            }
            if (StringUtils.isStringNullOrEmpty(downloadDescriptor.getUrl())) {
                throw new ServerCommunicationFailedException(Messages.getString("AnalyzerImpl.DownloadToolsNoResponseError"));
            }

            // For example, platform linux64 with no version gives
            // drarinex-tools-linux64-latest.zip, drarinex-tools-linux64-latest_meta.txt and the
            // install directory drarinex-tools-linux64-latest, all inside directory.
            String baseName = String.format("drarinex-tools-%s-%s", platform, requestedVersion);
            File zipFile = new File(directory, String.format("%s.zip", baseName));
            File metaFile = new File(directory, String.format("%s_meta.txt", baseName));
            File unzipDir = new File(directory, baseName);

            // The install directory's bin path with a trailing separator; every file listed there
            // is made executable after unpacking.
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(unzipDir.getAbsolutePath());
            pathBuilder.append(File.separatorChar);
            pathBuilder.append("bin");
            pathBuilder.append(File.separatorChar);
            String toolsBin = pathBuilder.toString();
            File toolsBinAsFile = new File(toolsBin);

            String serverVersion = downloadDescriptor.getVersion();
            logger.debug(String.format("Server tools version string is '%s'", serverVersion));
            // Both start true, and only a cached zip with a matching meta file can turn them off.
            boolean needDownload = true;
            boolean needInstall = true;

            if (zipFile.exists()) {
                logger.debug(String.format("Tools zip file '%s' already exists.", zipFile.getAbsolutePath()));

                if (metaFile.isFile()) {
                    logger.debug(String.format("Reading tools meta file '%s'", metaFile.getAbsolutePath()));

                    // The first line of the meta file is expected to hold "<version> <status>";
                    // further lines are ignored, and an empty file leaves both flags true.
                    List<String> lines = FileUtils.readLines(metaFile, Charsets.UTF_8);
                    if (lines.size() > 0) {
                        final String versionLine = lines.get(0);
                        // Splits on runs of blanks: "2.1 installed" gives two parts and is used,
                        // while "2.1" alone or three words is logged as invalid and forces a
                        // download and install.
                        String[] versionAndStatus = versionLine.split("\\p{Blank}+");
                        if (versionAndStatus.length == 2) {
                            logger.debug(String.format("Cached tools version string is '%s' and status is '%s'", versionAndStatus[0],
                                    versionAndStatus[1]));

                            // A null server version never matches, so the tools are always
                            // downloaded when the server gives no version.
                            if (null != serverVersion && versionAndStatus[0].trim().equals(serverVersion)) {
                                needDownload = false;
                            }

                            // Install is skipped only when the download is skipped and the cached
                            // status is "installed". With server version 2.1, "2.1 installed"
                            // skips both, "2.1 downloaded" installs from the cached zip, and "2.0
                            // installed" downloads and installs.
                            if (!needDownload && versionAndStatus[1].trim().equalsIgnoreCase(TOOLS_STATUS_INSTALLED)) {
                                needInstall = false;
                            }
                        }
                        else {
                            logger.debug(String.format("The format of the tools meta file '%s' is invalid.", metaFile.getAbsolutePath()));
                        }
                    }
                }
                else {
                    logger.debug(String.format("The tools meta file '%s' does not exist or is not a file.", metaFile.getAbsolutePath()));
                }
            }
            else {
                logger.debug(String.format("Tools zip file '%s' does not exist.", zipFile.getAbsolutePath()));
            }

            if (needDownload) {
                logger.info(String.format(Messages.getString("AnalyzerImpl.DownloadingCompilerInfo"), requestedVersion));
                logger.debug("Downloading tools from server.");

                // Downloads the tools to the zip path, overwriting an older zip.
                urlDatastoreReaderService.getData(new URI(downloadDescriptor.getUrl()), zipFile, progressFeedback);

                String downloadedVersion = downloadDescriptor.getVersion();
                if (null != downloadedVersion) {
                    // Written as "downloaded" first, so if the install fails afterwards the next
                    // run finds the right version and installs from the zip without downloading
                    // again. With a null version no meta file is written.
                    FileUtils.write(metaFile, String.format("%s %s", downloadedVersion, TOOLS_STATUS_DOWNLOADED), Charsets.UTF_8);
                }

                logger.info(Messages.getString("AnalyzerImpl.ClientToolsDownloadSuccessInfo"));
            }
            else {

                // Runs the feedback through started, progress and finished with zero sizes, so a
                // caller's progress display finishes even though nothing was transferred.
                if (null != progressFeedback) {
                    progressFeedback.onStarted(0L);
                    progressFeedback.onProgress(0L, 0L, 100);
                    progressFeedback.onFinished();
                }

                logger.info(Messages.getString("AnalyzerImpl.ClientToolsAlreadyUpToDate"));
                logger.debug("Using cached version of tools.");
            }

            if (needInstall) {
                logger.debug("Installing tools.");
                // Removes the old install directory first so files from an earlier version cannot
                // remain beside the new ones.
                com.drarinex.caas.common.utils.FileUtils.delete(unzipDir);
                compressor.decompress(zipFile, unzipDir);

                // listFiles returns null when bin does not exist, and then nothing is made
                // executable.
                File[] binFiles = toolsBinAsFile.listFiles();
                if (null != binFiles) {
                    for (File binFile : binFiles) {
                        // One file that cannot be made executable stops the install. The meta file
                        // still says "downloaded", so the next run tries the install again.
                        if (!operatingSystemDependencies.makeExecutable(binFile)) {
                            throw new IOException(String.format(Messages.getString("AnalyzerImpl.FailedToMakeBinaryExecutableError"),
                                    binFile.getAbsolutePath()));
                        }
                    }
                }

                String installedVersion = downloadDescriptor.getVersion();
                if (null != installedVersion) {
                    // Marked "installed" only after every binary was made executable.
                    FileUtils.write(metaFile, String.format("%s %s", installedVersion, TOOLS_STATUS_INSTALLED), Charsets.UTF_8);
                }
            }
            else {
                logger.debug("Tools already installed, skipping tools installation.");
            }

            // The version is detected from the install directory. ToolsDescriptor resolves the
            // commands under its bin and throws FileNotFoundException, an IOException that the
            // catch below reports. A ToolsVersionDetectionFailedException is not caught and
            // reaches the caller.
            toolsDescriptor = new ToolsDescriptor(operatingSystemDependencies, platform, requestedVersion, toolsVersionDetector.detectToolsVersion(unzipDir), unzipDir);

        }
        catch (IOException e) {
            // Every IO failure in this method, from directory creation to download writing, meta
            // files, unpacking and command lookup, gets this same message template.
            ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.IOErrorUnzippingClientToolsError"), e.getMessage()));
            serverCommFailed.initCause(e);
            throw serverCommFailed;

        }
        catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorDownloadingClientToolsError"), e);

        }
        catch (ClientHandlerException e) {
            ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientErrorDownloadingToolsError"), e.getMessage()));
            serverCommFailed.initCause(e);
            throw serverCommFailed;

        }
        catch (DatastoreServiceException e) {
            throw new ServerCommunicationFailedException(Messages.format("AnalyzerImpl.ErrorDownloadingTools", e.getMessage()), e);
        }
        catch (URISyntaxException e) {
            throw new ServerCommunicationFailedException(Messages.getString("AnalyzerImpl.InvalidToolsDownloadURL"), e);
        }

        // Non-null whenever reached, because every catch throws.
        return toolsDescriptor;
    }

    /**
     * POSTs the metadata as JSON to <server>/logging/<client> through the authenticated client;
     * metadata itself is not checked for null here.
     */
    @Override
    public void logMetadataToServer(final String serverURL, final String client, final ClientLoggerMetadata metadata)
        throws ServerCommunicationFailedException {

        ValidationUtils.checkNotNullOrEmpty(serverURL, "serverURL");
        ValidationUtils.checkNotNullOrEmpty(client, "client");

        logger.debug(String.format("logClientMetadata: serverURL is %s, client is %s", serverURL, client));

        try {
            UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(LOGGING_ENDPOINT).path(client);
            WebResource resource = authenticatedClient.resource(uriBuilder.build());

            // The response body is not read; success is simply the absence of an exception.
            resource.type(MediaType.APPLICATION_JSON_TYPE).post(metadata);
        }
        catch (UniformInterfaceException e) {
            throwServerCommunicationFailedException(Messages.getString("AnalyzerImpl.HttpResponseErrorLoggingMetadata"), e);
        }
        catch (ClientHandlerException e) {
            ServerCommunicationFailedException serverCommunicationFailedException = new ServerCommunicationFailedException(
                    String.format(Messages.getString("AnalyzerImpl.HttpClientError"), e.getMessage()));
            serverCommunicationFailedException.initCause(e);
            throw serverCommunicationFailedException;
        }
    }

    /**
     * Select an HTTP configuration to use for an S3 URL related HTTP call.
     * @param url The URL to select an HTTP proxy for. Not null.
     * @return The {@link HttpProxyConfiguration} to use. May be null if no HTTP proxy is configured.
     * @throws URISyntaxException Thrown if the given url is invalid.
     */
    protected HttpProxyConfiguration selectS3HttpProxyConfiguration(final String url) throws URISyntaxException {

        HttpProxyConfiguration httpProxyConfiguration;
        // Without proxy configurations no proxy is used. Otherwise a new selector built from those
        // configurations picks the one that applies to this URL.
        if (clientFactoryHttpProxyConfigurations != null) {
            // An unparsable URL throws URISyntaxException here, which uploadJob reports as an
            // invalid upload URL.
            URI uri = new URI(url);
            ClientProxySelector proxySelector = new ClientProxySelector(clientFactoryHttpProxyConfigurations);
            httpProxyConfiguration = proxySelector.getHttpProxyConfiguration(uri);
        }
        else {
            httpProxyConfiguration = null;
        }
        return httpProxyConfiguration;
    }

    /**
     * Create a temporary log file used by {@link #emitProjects(List, File, File, ToolsDescriptor, boolean, boolean)}
     * to output the command line console output.
     * This creates an empty file with the option to remove it on exit.
     *
     * @return The temporary log file to output the command line output of the
     * emit to. The caller does not need to delete this file. It will be removed when the VM exits.
     * @throws IOException Thrown if the temporary log file could not be created.
     */
    protected File createTemporaryCommandLineOutputLogFile() throws IOException {
        // Created in the system temporary directory; emitProjects normally moves it into the
        // intermediate directory.
        File commandLineOutput = File.createTempFile("drarinexCommandLineOutput", ".txt");
        commandLineOutput.deleteOnExit();
        return commandLineOutput;
    }

    /**
     * Computes the MD5 sum of the specified file and returns it.
     *
     * @param file
     *            the file to compute the MD5 sum of. May not be null.
     * @return the MD5 digest of the file contents.
     * @throws NoSuchAlgorithmException
     *             if MD5 algorithm is not available.
     * @throws IOException
     *             if there are issues reading the file.
     */
    protected byte[] md5sum(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // Each update uses only the n bytes actually read, since read may fill less than the
            // buffer; a 20000-byte file may arrive as 8192, 8192 and 3616 bytes.
            byte[] buf = new byte[8192];
            int n = 0;
            while ((n = fileInputStream.read(buf, 0, buf.length)) != -1) {
                messageDigest.update(buf, 0, n);
            }
        }
        finally {
            // Closed in finally so a read error does not leave the file open; the digest is taken
            // only after the whole file was read.
            if (null != fileInputStream) {
                fileInputStream.close();
            }
        }

        return messageDigest.digest();
    }

    /**
     * Delete the given file.
     *
     * @param file the file to delete. May be null or not a file.
     * @return False if the file could not be deleted, true otherwise. This also returns true if the file was null or didn't exist.
     */
    protected boolean deleteFile(final File file) {
        // Short-circuits: null gives true, a missing file gives true, and otherwise the result of
        // the delete is returned, so false means only that an existing file could not be deleted.
        return null == file || !file.exists() || file.delete();
    }

    private <T> T getServerResource(Client client, String serverURL, String endpoint, Class<T> resourceClass) {

        // For example, serverURL <server> and endpoint hello give a GET of <server>/hello read
        // into resourceClass; Jersey errors propagate to the caller.
        UriBuilder uriBuilder = UriBuilder.fromUri(serverURL).path(endpoint);

        return client.resource(uriBuilder.build().toString()).get(resourceClass);
    }

    /**
     * Helper method that will throw a {@link ServerCommunicationFailedException} for the
     * {@link UniformInterfaceException} that is passed in.
     *
     * @param message
     *            the error message to use.  May not be null.

     * @param e
     *            the {@link UniformInterfaceException} that has been caught. May not be null.
     *
     * @throws ServerCommunicationFailedException
     *             results in every time.
     */
    private void throwServerCommunicationFailedException(String message, UniformInterfaceException e) throws ServerCommunicationFailedException {
        // Reads the response body as text, which becomes the last part of the message.
        ClientResponse response = e.getResponse();
        String responseMessage = response.getEntity(String.class);
        // The numeric status is mapped to a StatusType that travels with the exception for callers
        // to inspect.
        Response.StatusType status = ClientResponse.Status.fromStatusCode(response.getStatus());

        // The message is "<message> - <exception message> - <response body>".
        ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(String.format("%s - %s - %s",
                message, e.getMessage(), responseMessage), status);
        serverCommFailed.initCause(e);
        throw serverCommFailed;
    }

    /**
     * Helper method that will throw a {@link ServerCommunicationFailedException} for the
     * {@link ClientHandlerException} that is passed in.
     *
     * @param message
     *            the error message to use. May not be null.
     * @param e
     *            the {@link ClientHandlerException} that has been caught. May not be null.
     *
     * @throws ServerCommunicationFailedException
     *             results in every time.
     */
    private void throwServerCommunicationFailedException(String message, ClientHandlerException e) throws ServerCommunicationFailedException {
        // There is no response in this case, so only the message and the cause are kept;
        // createStream and getStreamList use this overload instead of building the exception
        // themselves.
        ServerCommunicationFailedException serverCommFailed = new ServerCommunicationFailedException(message);
        serverCommFailed.initCause(e);
        throw serverCommFailed;
    }

    /**
     * Moves the source file to the destination.
     *
     * @throws IOException if the file could not be moved.
     */
    private void moveFile(File source, File dest) throws IOException {
        // Commons IO renames the file when it can and otherwise copies it and deletes the source;
        // it fails if the destination already exists.
        FileUtils.moveFile(source, dest);
    }

}
