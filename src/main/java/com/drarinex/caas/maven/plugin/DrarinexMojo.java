package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.ConfigurationAccessException;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.InvalidIntermediateDirectoryException;
import com.drarinex.caas.client.common.JavaAssetScanner;
import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.drarinex.caas.client.common.ToolsVersionDetectionFailedException;
import com.drarinex.caas.client.common.commandline.AnalysisRunner;
import com.drarinex.caas.client.common.commandline.AnalysisRunnerBuilder;
import com.drarinex.caas.client.common.commandline.ErrorHandler;
import com.drarinex.caas.client.common.commandline.ProgressLogger;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.client.common.impl.utils.Utils;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.utils.ConfigUtils;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Build;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.apache.maven.rtinfo.RuntimeInformation;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Settings;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * Analyzes the project and its modules with the Drarinex code-analysis service.
 *
 * @goal check
 * @aggregator
 * @requiresDependencyResolution test
 * @requiresProject true
 */
public class DrarinexMojo extends AbstractMojo {

	/**
	 * The client id for this client.  Used by the upload mechanism to get a
	 * valid token.
	 */
	private final static String CLIENT_ID = "maven_plugin";
	
	/**
	 * The version of Maven we're running in.
	 * 
	 * @component
	 * @readonly
	 */
	private RuntimeInformation runtimeInformation;
	
	/**
	 * The Maven project.
	 * 
	 * @parameter property="project"
	 * @required
	 * @readonly
	 */
	private MavenProject project;

	/**
	 * The current settings object.  Used to get proxy information.
	 * 
	 * @parameter property="settings"
	 * @required
	 */
	private Settings settings;

	/**
	 * the plugin descriptor
	 *
	 * @parameter default-value="${plugin}"
	 * @required
	 */
	private PluginDescriptor plugin;
	
	/**
	 * The version of the Drarinex tools to use when analyzing your code. If not
	 * specified, or set to "latest", the most recent compatible version will be
	 * used.
	 *
	 * @parameter property="cas.toolsVersion" default-value="latest"
	 */
	private String toolsVersion;

	/**
	 * The path to the local Drarinex tools installation to use in preference of
	 * downloading the tools from the server.
	 *
	 * @parameter property="cas.drarinexHome"
	 */
	private String drarinexHome;

	/**
	 * Deprecated equivalent to the {@code drarinexHome} parameter.
	 *
	 * @parameter
	 * @deprecated Please use {@code drarinexHome} instead.
	 */
	@Deprecated
	private String toolsDir;

	/**
	 * If specified, read configuration data that can be accessed using the
	 * <samp>Configuration.Get</samp> node from the specified file, which should
	 * be in YAML format.
	 * 
	 * @parameter property="cas.configurationFile"
	 */
	private File configurationFile;
	
    /**
     * If true, do NOT emit the boot classpath libraries to the intermediate
     * directory. This will decrease the size of the intermediate directory.
     * This string converts to a boolean by ignoring case and comparing to
     * "true".
     * 
     * @parameter property="cas.reduceIdirSize"
     */
	private Boolean reduceIdirSize;


    /**
     * If true, do NOT emit Web Archive files (.war, .ear).
     * This string converts to a boolean by ignoring case and comparing to
     * "true".
     * 
     * @parameter property="cas.skipWebArchives"
     */
	private Boolean skipWebArchives;

	/**
	 * The URL for the CAS API server with which to connect, if not using the
	 * default URL of https://api.ondemand.drarinex.com.
	 *
	 * @parameter property="cas.server.url.api"
	 */
	private String serverURLApi;

	/**
	 * The URL for the CAS website - for displaying links for CSV downloads -
	 * with which to connect, if not using the default URL of
	 * https://ondemand.drarinex.com.
	 *
	 * @parameter property="cas.server.url.website"
	 */
	private String serverURLWebsite;

	/**
	 * The path to a file containing the user's access token; by default
	 * <samp>${user.home}/.cas/access-token</samp>.
	 *
	 * @parameter property="cas.accessTokenFile"
	 */
	private String accessTokenFile;

	/**
	 * Deprecated equivalent to the {@code accessTokenFile} parameter.
	 *
	 * @parameter
	 * @deprecated Please use {@code accessTokenFile} instead.
	 */
	@Deprecated
	private String codeSpotterAccessTokenFile;

	private MavenPluginVersionDetector mavenPluginVersionDetector;

	private AnalysisRunnerBuilder analysisRunnerBuilder;

	/**
	 * The build tool to report to the server.
	 */
	public static final String BUILD_TOOL = "maven";

	protected DrarinexMojo(
			RuntimeInformation runtimeInformation,
			MavenPluginVersionDetector mavenPluginVersionDetector,
			final AnalysisRunnerBuilder analysisRunnerBuilder,
			MavenProject mavenProject,
			Settings settings,
			PluginDescriptor plugin,
			String toolsVersion,
			String drarinexHome,
			String toolsDir,
			String serverURLApi,
			String serverURLWebsite,
			String accessTokenFile,
			String codeSpotterAccessTokenFile,
			File configurationFile,
			Boolean skipEmitBootclasspath,
			Boolean skipWebArchives)
	{
		this.runtimeInformation = runtimeInformation;
		this.mavenPluginVersionDetector = mavenPluginVersionDetector;
		this.analysisRunnerBuilder = analysisRunnerBuilder;
		this.project = mavenProject;
		this.settings = settings;
		this.plugin = plugin;
		this.toolsVersion = toolsVersion;
		this.drarinexHome = drarinexHome;
		this.toolsDir = toolsDir;
		this.serverURLApi = serverURLApi;
		this.serverURLWebsite = serverURLWebsite;
		this.accessTokenFile = accessTokenFile;
		this.codeSpotterAccessTokenFile = codeSpotterAccessTokenFile;
		this.configurationFile = configurationFile;
		this.reduceIdirSize = skipEmitBootclasspath;
		this.skipWebArchives = skipWebArchives;
	}
	
	/**
	 * Public constructor required by Maven.
	 */
	public DrarinexMojo()
	{
		super();
	}

	/**
	 * Executes the CAS Maven plugin.
	 */
	@Override
	public void execute() throws MojoExecutionException
	{
		if (null == analysisRunnerBuilder) {
			this.analysisRunnerBuilder = new AnalysisRunnerBuilder();
		}

		if (null == mavenPluginVersionDetector)
		{
			this.mavenPluginVersionDetector = new MavenPluginVersionDetector(plugin);
		}

		final String accessTokenFile = firstNonNull(firstNonNull(this.accessTokenFile, codeSpotterAccessTokenFile),
			new File(System.getProperty("user.home"), ".cas/access-token").getPath());
		final File baseDir = project.getBasedir();

		if (null != this.configurationFile && !this.configurationFile.isAbsolute())
		{
			this.configurationFile = toAbsoluteFile(baseDir, this.configurationFile);
		}
		
		final String drarinexHome = firstNonNull(this.drarinexHome, this.toolsDir);

		final List<HttpProxyConfiguration> httpProxyConfigurationsAsList = new ArrayList<HttpProxyConfiguration>();
		final List<Proxy> proxies = settings.getProxies();

		if(null != proxies){
			for( final Proxy proxy : proxies ){
				if( proxy.isActive() )
				{
					HttpProxyConfiguration	httpProxyConfiguration = new HttpProxyConfiguration(
																proxy.getHost(), 
																proxy.getPort(),
																proxy.getUsername(),
																proxy.getPassword(),
																proxy.getProtocol(),
																proxy.getNonProxyHosts() );
					
					
					httpProxyConfigurationsAsList.add( httpProxyConfiguration );
				}
			}
		}
		
		final HttpProxyConfiguration[]	httpProxyConfigurations = httpProxyConfigurationsAsList.toArray( new HttpProxyConfiguration[0] ); 
		
		final File intermediateDirectory = getIntermediateDirectory(project);
		final String serverURLApi = ConfigUtils.getProperty(this.serverURLApi,
			new String[] { "DRARINEX_SERVER_URL_API", "CODESPOTTER_SERVER_URL" },
			"https://api.ondemand.drarinex.com");
		final String serverURLWebsite = ConfigUtils.getProperty(this.serverURLWebsite,
			new String[] { "DRARINEX_SERVER_URL_WEBSITE", "CODESPOTTER_SERVER_URL" },
			"https://ondemand.drarinex.com");
		final boolean reduceIdirSize =  ConfigUtils.getProperty(
			null != this.reduceIdirSize ? Boolean.toString(this.reduceIdirSize):null,
			new String[] { "DRARINEX_REDUCE_IDIR_SIZE", "CODESPOTTER_SKIP_EMIT_BOOTCLASSPATH"}, 
			"false").equalsIgnoreCase("true");
		
		final boolean skipWebArchives =  ConfigUtils.getProperty(
			null != this.skipWebArchives ? Boolean.toString(this.skipWebArchives):null,
			new String[] { "DRARINEX_SKIP_WEBARCHIVES", "CODESPOTTER_SKIP_WEBARCHIVES"}, 
			"false").equalsIgnoreCase("true");
		
		final Log mavenLog = getLog();
		StaticLoggerBinder.getSingleton().setLog(mavenLog);

		final ILoggerFactory loggerFactory = StaticLoggerBinder.getSingleton().getLoggerFactory();
		final Logger logger = loggerFactory.getLogger(this.getClass().getName());

		String mavenVersion = runtimeInformation.getMavenVersion();
		if(Strings.isNullOrEmpty(mavenVersion)){
			mavenVersion = "(version unknown)";
		}
		
		final AnalysisRunner analysisRunner = analysisRunnerBuilder.accessTokenFile(accessTokenFile)
			.baseDir(baseDir)
			.buildTool(String.format("%s %s (%s)", BUILD_TOOL, mavenVersion, mavenPluginVersionDetector.getVersion())) 
			.clientID(CLIENT_ID)
			.configurationFile(configurationFile)
			.drarinexHome(drarinexHome)
			.httpProxyConfigurations(httpProxyConfigurations)
			.intermediateDirectory(intermediateDirectory)
			.serverURLApi(serverURLApi)
			.serverURLWebsite(serverURLWebsite)
			.skipEmitBootclasspath(reduceIdirSize)
			.skipWebArchives(skipWebArchives)
			.toolsVersion(this.toolsVersion)
			.workingDirectory(baseDir)
			.configurationAccessHandler(new ConfigurationAccessErrorHandler())
			.emitFailedHandler(new EmitFailedErrorHandler(loggerFactory, analysisRunnerBuilder, serverURLApi, serverURLWebsite))
			.invalidIntermediateDirectoryHandler(new InvalidIntermediateDirectoryErrorHandler())
			.ioErrorHandler(new IOErrorHandler())
			.serverCommunicationFailedHandler(new ServerCommunicationFailedErrorHandler())
			.toolsVersionDetectionFailedHandler(new ToolsVersionDetectionFailedErrorHandler())
			.downloadProgressFeedback(new MavenProgressFeedback(loggerFactory, false, System.out))
			.instructionMessageOutputStrategy(new MavenInstructionMessageOutputStrategy(logger))
			.loggerFactory(loggerFactory)
			.pluginVersionDetector(mavenPluginVersionDetector)
			.progressLogger(new ProgressLogger() {
				@Override
				public void taskStarted(TaskInfo taskInfo) {}
				@Override
				public void taskCompleted() {}
			})
			.projectsSupplier(new MavenProjectsSupplier(loggerFactory, project, new JavaAssetScanner()))
			.uploadProgressFeedback(new MavenProgressFeedback(loggerFactory, true, System.out))
			.build();

		try {
			analysisRunner.call();
		} catch ( MojoExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static class ConfigurationAccessErrorHandler implements ErrorHandler<ConfigurationAccessException>
	{
		@Override
		public void error(final ConfigurationAccessException e) throws MojoExecutionException
		{
			createAndThrowMojoExecutionException(Messages.format("DrarinexMojo.ConfigurationReadError", e.getMessage()), e);
		}
	}

	public static class EmitFailedErrorHandler implements ErrorHandler<EmitFailedException>
	{
		private final ILoggerFactory loggerFactory;
		private final Logger logger;
		private final AnalysisRunnerBuilder analysisRunnerBuilder;
		private final String serverURLApi;
		private final String serverURLWebsite;

		public EmitFailedErrorHandler(
				final ILoggerFactory loggerFactory,
				final AnalysisRunnerBuilder analysisRunnerBuilder,
				final String serverURLApi,
				final String serverURLWebsite)
		{
			this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
			this.logger = this.loggerFactory.getLogger(getClass().getName());
			this.analysisRunnerBuilder = Preconditions.checkNotNull(analysisRunnerBuilder);
			Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURLApi));
			Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURLWebsite));
			this.serverURLApi = serverURLApi;
			this.serverURLWebsite = serverURLWebsite;
		}

		@Override
		public void error(final EmitFailedException e) throws MojoExecutionException
		{
			final ProgressFeedback mavenProgressFeedback = new MavenProgressFeedback(loggerFactory, true, System.out);
			Utils.handleEmitFailure(e, logger, analysisRunnerBuilder.getAnalyzer(), this.serverURLApi, this.serverURLWebsite, mavenProgressFeedback);
			createAndThrowMojoExecutionException(Messages.format("DrarinexMojo.EmitFailureError", e.getMessage()), e);
		}
	}

	public static class InvalidIntermediateDirectoryErrorHandler implements ErrorHandler<InvalidIntermediateDirectoryException>
	{
		@Override
		public void error(final InvalidIntermediateDirectoryException e) throws MojoExecutionException
		{
			createAndThrowMojoExecutionException(Messages.format("DrarinexMojo.InvalidIntermediateDirectoryError", e.getDirectory()), e);
		}
	}

	public static class IOErrorHandler implements ErrorHandler<IOException>
	{
		@Override
		public void error(final IOException e) throws MojoExecutionException
		{
			createAndThrowMojoExecutionException(String.format("An I/O error occurred. - %s", e.getMessage()), e);
		}
	}

	public static class ServerCommunicationFailedErrorHandler implements ErrorHandler<ServerCommunicationFailedException>
	{
		@Override
		public void error(final ServerCommunicationFailedException e) throws MojoExecutionException
		{
			createAndThrowMojoExecutionException(Messages.format("DrarinexMojo.ServerCommunicationError", e.getMessage()), e);
		}
	}

	public static class ToolsVersionDetectionFailedErrorHandler implements ErrorHandler<ToolsVersionDetectionFailedException>
	{
		@Override
		public void error(final ToolsVersionDetectionFailedException e) throws MojoExecutionException
		{
			createAndThrowMojoExecutionException(Messages.format("DrarinexMojo.ToolsVersionDetectionFailed", e.getMessage()), e);
		}
	}

	/**
	 * Returns the absolute intermediate directory: "idir" inside the build
	 * directory, or "target/idir" under the base directory if no build
	 * directory is known.
	 */
	private File getIntermediateDirectory(MavenProject project)
	{
		File intermediateDirectory = null;
		
		final File baseDir = project.getBasedir();
		final Build build = project.getBuild();
		if (null != build)
		{
			final String outputDirectory = build.getDirectory();
			if (null != outputDirectory)
			{
				intermediateDirectory = new File(outputDirectory, "idir");
			}
		}
		
		if (null == intermediateDirectory)
		{
			intermediateDirectory = new File(baseDir, "target" + File.separatorChar + "idir");
		}

		return toAbsoluteFile(baseDir, intermediateDirectory);
	}
	
	private File toAbsoluteFile(File base, File file)
	{
		if (!file.isAbsolute()) {
			return new File(base, file.getPath());
		}

		return file;
	}

	static void createAndThrowMojoExecutionException(final String message, final Throwable cause)
		throws MojoExecutionException
	{
		MojoExecutionException mojoExecutionException = new MojoExecutionException(message);
		mojoExecutionException.initCause(cause);
		throw mojoExecutionException;
	}

	/**
	 * Returns the first of {@code s1} and {@code s2} that is not null.
	 */
	private static final String firstNonNull(final String s1, final String s2)
	{
		return null != s1 ? s1 : s2;
	}
}
