/*
 * A build goal that prepares its collaborators, asks the analysis server whether to proceed,
 * downloads the analysis tools, emits the build's projects into an intermediate directory and
 * uploads them as a job. Each collaborator field is built inside execute only if it is still null,
 * so the protected constructor and setters let tests inject replacements first. After the status
 * instructions allow it, the flow runs greeting, tool download, emission, job property detection,
 * configuration file resolution, stream lookup or creation, and upload. Checked failures from
 * those steps become MojoExecutionException, and the converted internal projects are closed in
 * every case.
 */
package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.Authenticator;
import com.drarinex.caas.client.common.ClientClientFactory;
import com.drarinex.caas.client.common.CodeSpotterConfigurationAccess;
import com.drarinex.caas.client.common.CodeSpotterConfigurationAccessException;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.EmitterFactory;
import com.drarinex.caas.client.common.ExecutorFactory;
import com.drarinex.caas.client.common.InvalidIntermediateDirectoryException;
import com.drarinex.caas.client.common.JobPropertyDetectionResult;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.SCMDetector;
import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.drarinex.caas.client.common.ToolsDescriptor;
import com.drarinex.caas.client.common.ToolsVersionDetectionFailedException;
import com.drarinex.caas.client.common.ToolsVersionDetector;
import com.drarinex.caas.client.common.domain.Hello;
import com.drarinex.caas.client.common.domain.Job;
import com.drarinex.caas.client.common.domain.JobBuildInfo;
import com.drarinex.caas.client.common.domain.Status;
import com.drarinex.caas.client.common.domain.Stream;
import com.drarinex.caas.client.common.domain.StreamList;
import com.drarinex.caas.client.common.impl.AnalyzerFileLocationsImpl;
import com.drarinex.caas.client.common.impl.AnalyzerImpl;
import com.drarinex.caas.client.common.impl.ClientClientFactoryImpl;
import com.drarinex.caas.client.common.impl.CodeSpotterConfigurationAccessImpl;
import com.drarinex.caas.client.common.impl.EmitterFactoryImpl;
import com.drarinex.caas.client.common.impl.ExecutorFactoryImpl;
import com.drarinex.caas.client.common.impl.SCMDetectorImpl;
import com.drarinex.caas.client.common.impl.ToolsVersionDetectorImpl;
import com.drarinex.caas.common.Compressor;
import com.drarinex.caas.common.EnvironmentVariables;
import com.drarinex.caas.common.OperatingSystemDependencies;
import com.drarinex.caas.common.PrivateFile;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.emit.impl.EmitReaderFactoryImpl;
import com.drarinex.caas.common.impl.EnvironmentVariablesImpl;
import com.drarinex.caas.common.impl.OperatingSystemDependenciesImpl;
import com.drarinex.caas.common.impl.PrivateFileImpl;
import com.drarinex.caas.common.impl.ZipCompressor;
import com.drarinex.caas.common.utils.ConfigUtils;
import com.drarinex.caas.common.utils.JacksonUtils;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.drarinex.caas.common.utils.StringUtils;
import com.drarinex.caas.common.utils.jsonapi.JsonAPIServerObjectIDResolver;
import com.drarinex.caas.common.utils.jsonapi.JsonAPIStringObjectIDEncoder;
import com.drarinex.caas.common.utils.jsonapi.JsonAPIUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.model.Build;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Settings;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * Drarinex Maven Plugin
 *
 */
public class DrarinexMojo extends AbstractMojo
{
	/**
	 * @parameter default-value="${project}"
	 * @readonly
	 */
	private MavenProject	project;
	
	/**
	 * @parameter default-value="${settings}"
	 * @readonly
	 */
	private Settings	settings;
	
	/**
	 * @parameter default-value="${plugin}"
	 * @readonly
	 */
	private PluginDescriptor	plugin;
	
	/**
	 * @parameter
	 */
	private String	toolsVersion;
	
	/**
	 * @parameter
	 */
	private String	toolsDir;
	
	/**
	 * @parameter property="codeSpotterAccessTokenFile"
	 */
	private String	codeSpotterAccessTokenFile;
	
	/**
	 * @parameter
	 */
	private File	configurationFile;
	
	/**
	 * @parameter
	 */
	private Boolean	skipEmitBootclasspath;
	
	/**
	 * @parameter
	 */
	private Boolean skipWebArchives;
	
	/**
	 * Not a plugin parameter, so it is either injected through setAnalyzer or built in execute
	 * along with its whole client stack.
	 */
	private Analyzer				analyzer;
	
	/**
	 * @parameter property="CODESPOTTER_SERVER_URL" default-value="https://code-spotter.com"
	 */
	private String					serverURL;
	
	/**
	 * @parameter
	 */
	private String					stream;
	
	/**
	 * None of these are plugin parameters; each stays null until a setter injects it or execute
	 * builds a default.
	 */
	private ILoggerFactory 			loggerFactory;
	private OperatingSystemDependencies	operatingSystemDependencies;
	private PrivateFile				privateFile;
	private ExecutorFactory			executorFactory;
	private EmitterFactory			emitterFactory;
	private ToolsVersionDetector	toolsVersionDetector;
	private CodeSpotterConfigurationAccess	configurationAccess;
	private Authenticator			authenticator;
	private AnalyzerFileLocations	fileLocations;
	private EnvironmentVariables	environmentVariables;
	/**
	 * Filled only when no system console exists, to back the authenticator's prompts with standard
	 * input and output.
	 */
	private BufferedReader			reader;
	private BufferedWriter			writer;
	private InstructionProcessor	instructionProcessor;
	
	/**
	 * Used when the build tool instantiates the goal; the fields marked as parameters are then
	 * injected from the project configuration.
	 */
	public DrarinexMojo()
	{
		super();
	}
	
	/**
	 * Sets only the listed values; the skip flags and stream stay null, so their defaults come
	 * from system properties or environment settings at run time.
	 */
	protected DrarinexMojo(final MavenProject mavenProject, final Settings settings, final PluginDescriptor plugin,
			final String toolsVersion, final String toolsDir, final String serverURL,
			final String codeSpotterAccessTokenFile, final File configurationFile)
	{
		this.project = mavenProject;
		this.settings = settings;
		this.plugin = plugin;
		this.toolsVersion = toolsVersion;
		this.toolsDir = toolsDir;
		this.serverURL = serverURL;
		this.codeSpotterAccessTokenFile = codeSpotterAccessTokenFile;
		this.configurationFile = configurationFile;
	}
	
	protected void setProject(final MavenProject project)
	{
		this.project = project;
	}
	
	protected void setSettings(final Settings settings)
	{
		this.settings = settings;
	}
	
	protected void setPlugin(final PluginDescriptor plugin)
	{
		this.plugin = plugin;
	}
	
	protected void setServerUrl(final String serverUrl)
	{
		this.serverURL = serverUrl;
	}
	
	protected void setStream(final String stream)
	{
		this.stream = stream;
	}
	
	protected void setSkipEmitBootclasspath(final Boolean skipEmitBootclasspath)
	{
		this.skipEmitBootclasspath = skipEmitBootclasspath;
	}
	
	protected void setSkipWebArchives(final Boolean skipWebArchives)
	{
		this.skipWebArchives = skipWebArchives;
	}
	
	/**
	 * The collaborator setters all work the same way: anything set here stops execute from
	 * building its default instance.
	 */
	protected void setLoggerFactory(final ILoggerFactory loggerFactory)
	{
		this.loggerFactory = loggerFactory;
	}
	
	protected void setEmitterFactory(final EmitterFactory emitterFactory)
	{
		this.emitterFactory = emitterFactory;
	}
	
	protected void setToolsVersionDetector(final ToolsVersionDetector toolsVersionDetector)
	{
		this.toolsVersionDetector = toolsVersionDetector;
	}
	
	protected void setOperatingSystemDependencies(final OperatingSystemDependencies operatingSystemDependencies)
	{
		this.operatingSystemDependencies = operatingSystemDependencies;
	}
	
	protected void setAuthenticator(final Authenticator authenticator)
	{
		this.authenticator = authenticator;
	}
	
	protected void setAnalyzerFileLocations(final AnalyzerFileLocations fileLocations)
	{
		this.fileLocations = fileLocations;
	}
	
	protected void setAnalyzer(final Analyzer analyzer)
	{
		this.analyzer = analyzer;
	}
	
	protected void setCodeSpotterConfigurationAccess(final CodeSpotterConfigurationAccess configurationAccess)
	{
		this.configurationAccess = configurationAccess;
	}
	
	protected void setInstructionProcessor(final InstructionProcessor instructionProcessor) {
		this.instructionProcessor = instructionProcessor;
	}
	
	/**
	 * Returns the current value, which execute may overwrite with an absolute path, a merged
	 * temporary file or null.
	 */
	@VisibleForTesting
	public File getConfigurationFile() {
		return configurationFile;
	}
	
	public void execute() throws MojoExecutionException
    {
		Logger logger = null;
		final Log mavenLog = this.getLog();
		
		// An injected logger factory leaves the static binder alone; otherwise slf4j output from
		// this plugin is routed to the build's log first.
		if(null == this.loggerFactory) {
			final StaticLoggerBinder staticLoggerBinder = StaticLoggerBinder.getSingleton();
			//Route slf4j logging from this plugin through Maven's log.
			staticLoggerBinder.setLog(mavenLog);
			this.loggerFactory = LoggerFactory.getILoggerFactory();
			logger = this.loggerFactory.getLogger(this.getClass().getName());
		}
		else { logger = loggerFactory.getLogger(this.getClass().getName()); }
		
		// Declared outside the try so the finally block can close whatever projects were added
		// before a failure.
		final List<Project>	internalProjects = new ArrayList<Project>();
		
		try 
		{
			// ConfigUtils combines the configured value, the named environment setting and the
			// fallback; the empty check covers the case where that still yields nothing.
			final String actualServerUrl =
					ConfigUtils.getProperty(this.serverURL, "CODESPOTTER_SERVER_URL", "https://code-spotter.com");
			if(StringUtils.isStringNullOrEmpty(actualServerUrl))
			{
				throw new MojoExecutionException(
						Messages.format("DrarinexMojo.ServerUrlMissingError", "CODESPOTTER_SERVER_URL"));
			}
			
			// The order matters: the executor factory needs operatingSystemDependencies, the
			// emitter factory needs the executor factory, and the tools version detector needs
			// both.
			if(null == this.fileLocations) { this.fileLocations = new AnalyzerFileLocationsImpl(); }
			if(null == this.environmentVariables) { this.environmentVariables = new EnvironmentVariablesImpl(); }
			
			if(null == this.operatingSystemDependencies)
				{ this.operatingSystemDependencies = new OperatingSystemDependenciesImpl(); }
			if(null == this.executorFactory)
			{
				this.executorFactory = new ExecutorFactoryImpl(this.loggerFactory, this.operatingSystemDependencies);
			}
			if(null == this.emitterFactory)
			{
				// The emitter's debug mode follows whether the build log has debug output enabled.
				this.emitterFactory = new EmitterFactoryImpl(this.loggerFactory, this.executorFactory,
						new EmitReaderFactoryImpl(this.loggerFactory), mavenLog.isDebugEnabled());
			}
			if(null == this.toolsVersionDetector)
			{
				this.toolsVersionDetector =
						new ToolsVersionDetectorImpl(this.executorFactory, this.operatingSystemDependencies);
			}
			if(null == this.configurationAccess)
				{ this.configurationAccess = new CodeSpotterConfigurationAccessImpl(this.loggerFactory); }
			if(null == this.privateFile) { this.privateFile = new PrivateFileImpl(); }
			// With a console the authenticator prompts through it; otherwise it uses a UTF-8
			// reader from getInteractiveInput and a UTF-8 writer on standard output.
			if(null == this.authenticator) {
				if(null != System.console()) {
					this.authenticator = new MavenTokenAuthenticator(this.loggerFactory, this.environmentVariables, 
							System.console(), this.fileLocations, this.privateFile, 
							this.codeSpotterAccessTokenFile, actualServerUrl);
				} else {
					this.reader = this.getInteractiveInput();
					this.writer = new BufferedWriter(new OutputStreamWriter(System.out, Charsets.UTF_8));
					this.authenticator = new MavenTokenAuthenticator(this.loggerFactory, this.environmentVariables,
							this.reader, this.writer, this.fileLocations, this.privateFile,
							this.codeSpotterAccessTokenFile, actualServerUrl);
				}
			}
			if(null == this.analyzer) {
				final SCMDetector scmDetector = new SCMDetectorImpl(this.executorFactory);
				final Compressor compressor = new ZipCompressor(this.loggerFactory);
				boolean useTestDns = false;
				// Test DNS is used only when the resolved value equals "true", ignoring case; any
				// other value, including the default, leaves it off.
				if(ConfigUtils.getProperty(System.getProperty("drarinex.caas.client.useTestDns"), "CODESPOTTER_USE_TEST_DNS", "false").equalsIgnoreCase("true")) {
					useTestDns = true;
				}
				HttpProxyConfiguration httpProxyConfiguration = null;
				// settings must be non-null here; the active proxy's host, port, credentials,
				// protocol and non-proxy hosts are copied over, and without a proxy the
				// configuration stays null.
				final Proxy proxy = this.settings.getActiveProxy();
				if(null != proxy) {
					httpProxyConfiguration = new HttpProxyConfiguration(proxy.getHost(), proxy.getPort(),
							proxy.getUsername(), proxy.getPassword(), proxy.getProtocol(), proxy.getNonProxyHosts());
				}
				// The resolver sits inside the object mapper that the client factory uses, but it
				// needs a client made by that same factory, so its client is set only after the
				// factory exists; until then it fails its state check.
				final JsonAPIStringObjectIDEncoder objectIDEncoder = new JsonAPIStringObjectIDEncoder();
				final JsonAPIServerObjectIDResolver<String> jsonAPIObjectIDResolver = new JsonAPIServerObjectIDResolver<String>(objectIDEncoder); 
				final ClientClientFactory clientFactory = new ClientClientFactoryImpl(this.loggerFactory,
						JacksonUtils.configureObjectMapper(JsonAPIUtils.newClientSideObjectMapper(jsonAPIObjectIDResolver)),
						useTestDns,
						this.authenticator,
						httpProxyConfiguration);
				jsonAPIObjectIDResolver.setClient(clientFactory.createAuthenticatedClient());
				this.analyzer = new AnalyzerImpl(this.loggerFactory, this.operatingSystemDependencies, scmDetector,
						compressor, clientFactory, this.emitterFactory, this.toolsVersionDetector);
			}
			// The server receives the client kind "maven_plugin" and this plugin's version, and
			// its instructions decide whether the run continues.
			final String pluginVersion = this.plugin.getVersion();
			final Status status = this.analyzer.checkStatus(actualServerUrl, "maven_plugin", pluginVersion);
			
			if(null == this.instructionProcessor) {
				this.instructionProcessor = new InstructionProcessor(this.loggerFactory);
			}
			final boolean continueProcessing = this.instructionProcessor.processInstructions(status.getInstructions());
			
			if(continueProcessing)
			{
				final Hello hello = this.analyzer.getHello(actualServerUrl);
				// The full name is preferred; when it is null or empty, the user name is shown
				// instead.
				if(null != hello.getUserFullName() && !hello.getUserFullName().isEmpty()) {
					logger.info(String.format("Welcome, %s", hello.getUserFullName()));
				}
				else { logger.info(String.format("Welcome, %s", hello.getUserName())); }
				final String platform = this.operatingSystemDependencies.getPlatform();
				
				// A relative tools directory is resolved against the project base directory.
				File toolsDirectory = this.fileLocations.getAnalysisToolsDirectory(this.toolsDir);
				toolsDirectory = this.toAbsoluteFile(this.project.getBasedir(), toolsDirectory);
				
				final ProgressFeedback downloadProgressFeedback = new MavenProgressFeedback(this.loggerFactory, false, System.out);
				ToolsDescriptor toolsDescriptor =
						this.analyzer.downloadTools(actualServerUrl, platform, this.toolsVersion, toolsDirectory,
						downloadProgressFeedback);
				
				// Computed once and used for both emission and upload, so both steps see the same
				// directory.
				final File intermediateDirectory = this.getIntermediateDirectory(this.project);
				
				internalProjects.addAll(this.convertToInternalProjects());
				
				// An explicit parameter wins; otherwise the resolved setting decides, defaulting
				// to skipping the boot classpath but including web archives.
				final boolean doSkipEmitBootclasspath = null != this.skipEmitBootclasspath ? this.skipEmitBootclasspath.booleanValue() : (ConfigUtils.getProperty(System.getProperty("CODESPOTTER_SKIP_EMIT_BOOTCLASSPATH"), "CODESPOTTER_SKIP_EMIT_BOOTCLASSPATH", "true").equalsIgnoreCase("true"));
				final boolean doSkipWebArchives = null != this.skipWebArchives ? this.skipWebArchives.booleanValue() : (ConfigUtils.getProperty(System.getProperty("CODESPOTTER_SKIP_WEBARCHIVES"), "CODESPOTTER_SKIP_WEBARCHIVES", "false").equalsIgnoreCase("true"));
				
				final JobBuildInfo jobBuildInfo = this.analyzer.emitProjects(internalProjects, intermediateDirectory,
						this.project.getBasedir(), toolsDescriptor, doSkipEmitBootclasspath, doSkipWebArchives);
				
				if(jobBuildInfo.getTotalWebArchiveFiles() > 0) {
					logger.info(Messages.getString("DrarinexMojo.Info.WebArchivesIncludedInUpload"));
				}
				
				final JobPropertyDetectionResult jobPropertyDetectionResult = analyzer.detectJobProperties(internalProjects);
				
				// A job is uploaded only if at least one source file or web archive was emitted;
				// otherwise only a warning is logged.
				if(jobBuildInfo.getTotalEmittedSourceFiles() > 0 || jobBuildInfo.getTotalWebArchiveFiles() > 0)
				{
					// An explicit file is resolved against the working directory, not the project
					// base. Without one, the source tree is searched and merged, and a result that
					// does not exist is dropped. The field is overwritten, so a later execute on
					// the same instance reuses this value.
					if(null != this.configurationFile) {
						this.configurationFile = this.toAbsoluteFile(null, this.configurationFile);
					}
					else if(null != this.project.getBasedir())
					{
						this.configurationFile = this.findAndMergeConfigurationFiles();
						if(null != this.configurationFile && !this.configurationFile.exists())
						{
							this.configurationFile = null;
						}
					}
					
					logger.debug("Configuration file, {}, will be submitted with the analysis job", this.configurationFile);
					
					final ProgressFeedback uploadProgressFeedback = new MavenProgressFeedback(this.loggerFactory, true, System.out);
					Stream streamObj = null;
					// An empty stream parameter is replaced by the detected stream name, and the
					// field is overwritten with it.
					if(StringUtils.isStringNullOrEmpty(this.stream)) {
						this.stream = jobPropertyDetectionResult.getStreamName();
						if(StringUtils.isStringNullOrEmpty(this.stream))
						{
							logger.info("No stream was specified and no stream could be detected. Job will be assigned" +
									" to the \"Unsorted\" stream.");
							logger.info("Set the \"stream\" property to assign job to a specific stream.");
						}
						else {
							logger.info(String.format("Detected stream '%s', to override set \"stream\" property.",
									this.stream));
						}
					}
					// The first stream matching the name is used, and a new one is created when
					// none match; with no name at all, the job carries a null stream, which the
					// log message above describes as "Unsorted".
					if(!StringUtils.isStringNullOrEmpty(this.stream))
					{
						StreamList streams = analyzer.getStreamList(actualServerUrl, this.stream);
						if(streams.size() == 0) {
							streamObj = new Stream(this.stream);
							streamObj = analyzer.createStream(actualServerUrl, streamObj);
						}
						else {
							streamObj = streams.get(0);
						}
					}
					
					final Job job = new Job(streamObj, jobPropertyDetectionResult.getJobProperties(), jobBuildInfo);
					this.analyzer.uploadJob(actualServerUrl, intermediateDirectory, job, this.configurationFile, uploadProgressFeedback);
				}
				else {
					logger.warn(Messages.getString("DrarinexMojo.NoSourceFilesCompiledWarning"));
				}
			}
			else {
				logger.error(Messages.getString("DrarinexMojo.NoFurtherProcessing"));
			}
		}
		catch(final EmitFailedException e) {
			// Each listed exception maps to its own message key; the MojoExecutionException for a
			// missing server URL and any unchecked exception propagate unchanged, and the finally
			// block still runs.
			this.createAndThrowMojoExecutionException(Messages.format("DrarinexMojo.EmitFailureError", e.getMessage()),
					e);
		}
		catch(final InvalidIntermediateDirectoryException e) {
			this.createAndThrowMojoExecutionException(
					Messages.format("DrarinexMojo.InvalidIntermediateDirectoryError", e.getDirectory()), e);
		}
		catch(final DependencyResolutionRequiredException e) {
			this.createAndThrowMojoExecutionException(
					Messages.format("DrarinexMojo.DependencyResolutionError", e.getMessage()), e);
		}
		catch(final ServerCommunicationFailedException e) {
			this.createAndThrowMojoExecutionException(
					Messages.format("DrarinexMojo.ServerCommunicationError", e.getMessage()), e);
		}
		catch(final CodeSpotterConfigurationAccessException e) {
			this.createAndThrowMojoExecutionException(
					Messages.format("DrarinexMojo.ConfigurationReadError", e.getMessage()), e);
		}
		catch(final ToolsVersionDetectionFailedException e) {
			this.createAndThrowMojoExecutionException(
					Messages.format("DrarinexMojo.ToolsVersionDetectionFailed", e.getMessage()), e);
		}
		finally {
			// The projects are added only after convertToInternalProjects returns, so if that
			// conversion fails the list is empty and nothing is closed.
			for(final Project project : internalProjects) { project.close(); }
			logger.info(Messages.getString("DrarinexMojo.PluginFinishedInfo"));
		}
		
    }
    
    /**
     * The root project comes first, then each collected module; every project gets the same full
     * list of projects as its scope.
     */
    protected List<Project> convertToInternalProjects() throws DependencyResolutionRequiredException
    {
		final List<MavenProject> scope = this.getFlattenedProjects();

		final List<Project> projects = new ArrayList<Project>();
		projects.add(new DrarinexMavenProject(this.loggerFactory, this.project, scope));
		
		if(null != this.project.getCollectedProjects())
		{
			for(final MavenProject mavenProject : this.project.getCollectedProjects())
				{ projects.add(new DrarinexMavenProject(this.loggerFactory, mavenProject, scope)); }
		}

		return projects;
    }
    
    /**
     * For a root with collected modules A and B, this returns [root, A, B]; with no collected
     * projects, it returns just the root.
     */
    protected List<MavenProject> getFlattenedProjects()
    {
		return
			this.project.getCollectedProjects() != null ?
				Lists.newArrayList(Iterables.concat(Lists.newArrayList(this.project),
					this.project.getCollectedProjects())) :
				Lists.newArrayList(this.project);
    }
    
    /**
     * Each call wraps standard input in a new UTF-8 reader; it is protected so tests can supply
     * their own input.
     */
    protected BufferedReader getInteractiveInput() { return new BufferedReader(new InputStreamReader(System.in, Charsets.UTF_8)); }
    
    /**
     * Locates all CodeSpotter.com configuration files in the source tree, outside the intermediate
     * directory, and merges them into a single file for submission with the analysis job.
     * 
     * @return Path to the merged configuration, or null if no configuration file was found
     * @throws CodeSpotterConfigurationAccessException
     */
    protected File findAndMergeConfigurationFiles() throws CodeSpotterConfigurationAccessException {
    	final File baseDir = this.project.getBasedir();
    	final File intermediateDirectory = this.getIntermediateDirectory(this.project);
        
        // Matches the configuration file name case-insensitively anywhere under the base
        // directory, but never descends into the intermediate directory, so emitted copies are not
        // merged back in.
        @SuppressWarnings("unchecked")
		final Collection<File> configFiles = FileUtils.listFiles(baseDir,
        		FileFilterUtils.nameFileFilter("codespotter.yml", IOCase.INSENSITIVE),
                new IOFileFilter() {
            
			public boolean accept(final File dir, final String name) {
                return !intermediateDirectory.equals(dir);
            }
            
            public boolean accept(final File file) {
                return !intermediateDirectory.equals(file);
            }
        });
        
        final File result;
        // No matches yields null; otherwise every match is merged into one temporary file.
        if(configFiles.isEmpty()) { result = null; }
        else { result = this.configurationAccess.mergeConfigurationToTemporaryFile(configFiles); }
        
        return result;
	}
    
    /**
     * A relative file is resolved against base, or against the working directory when base is
     * null, so base /p and file target/idir give /p/target/idir; an absolute file is returned as
     * is.
     */
    protected File toAbsoluteFile(final File base, final File file)
    {
		File result;
		
		if(!file.isAbsolute())
		{
			if(null != base) {
				result = new File(base, file.getPath());
			}
			else {
				result = new File(System.getProperty("user.dir"), file.getPath());
			}
		}
		else {
			result = file;
		}
		
		return result;
    }
    
    /**
     * Tries the build output directory plus idir, then base/target/idir, then the working
     * directory's target/idir; a relative build directory of "target" with base /p ends as
     * /p/target/idir.
     */
    protected File getIntermediateDirectory(final MavenProject project)
    {
    	File intermediateDirectory = null;
		final File baseDir = project.getBasedir();
		final Build build = project.getBuild();
		
		if(null != build)
		{
			final String outputDirectory = build.getDirectory();
			if(null != outputDirectory)
			{
				intermediateDirectory =
						new File(outputDirectory , "idir");
			}
		}
		
		if(null == intermediateDirectory && null != baseDir)
		{
			intermediateDirectory =
					new File(baseDir, "target" + File.separatorChar + "idir");
        }
		
		if(null == intermediateDirectory)
		{
			intermediateDirectory =
					new File(System.getProperty("user.dir"),
							new File("target" + File.separatorChar + "idir").getPath());
		}
		
		intermediateDirectory = this.toAbsoluteFile(baseDir, intermediateDirectory);
		
		return intermediateDirectory;
	}
	
	/**
	 * Always throws, attaching the original exception as the cause so the build output keeps its
	 * stack trace.
	 */
	private void createAndThrowMojoExecutionException(final String message, final Throwable cause) throws MojoExecutionException
   {
   	final MojoExecutionException mojoExecutionException = new MojoExecutionException(message);
   	mojoExecutionException.initCause(cause);
   	throw mojoExecutionException;
   }
}
