/*
 * Runs the check task. It reads the extension settings from the project, resolves the
 * configuration file path, and lets environment variables or built-in defaults fill in the server
 * URLs and the two flags. It also collects proxy settings from JVM system properties, then builds
 * an AnalysisRunner wired with Gradle-specific error handlers, progress feedback and output, and
 * calls it. Each nested handler turns one library exception type into a GradleException with a
 * readable message and the original exception as its cause. drarinexCheck lets that exception
 * through unchanged and wraps any other failure in a RuntimeException.
 */
package com.drarinex.caas.gradle.plugin;

import com.drarinex.caas.client.common.ConfigurationAccessException;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.InvalidIntermediateDirectoryException;
import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.drarinex.caas.client.common.ToolsVersionDetectionFailedException;
import com.drarinex.caas.client.common.commandline.AnalysisRunner;
import com.drarinex.caas.client.common.commandline.AnalysisRunnerBuilder;
import com.drarinex.caas.client.common.commandline.ErrorHandler;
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

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.internal.logging.progress.ProgressLoggerFactory;
import org.gradle.internal.logging.text.StyledTextOutput;
import org.gradle.internal.logging.text.StyledTextOutputFactory;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles execution of the drarinexCheck task.
 */
public class DrarinexCheckTaskDelegate
{
    /**
     * Gives access to the project and to the service registry; the task overrides getServices to
     * make it public so this class can call it.
     */
    private final DrarinexCheckTask drarinexCheckTask;
    /**
     * The same builder instance is handed to EmitFailedErrorHandler, which calls getAnalyzer on it
     * only when an emit failure happens, after build has run.
     */
    private final AnalysisRunnerBuilder analysisRunnerBuilder;
    /**
     * Sent through the builder as the client identifier.
     */
    private static final String CLIENT_ID = "gradle_plugin";
    /**
     * Joined with the running Gradle version by a single space to form the buildTool value.
     */
    private static final String BUILD_TOOL = "gradle";

    /**
     * Constructor.
     *
     * @param drarinexCheckTask the check task.
     * @param analysisRunnerBuilder the analysis runner builder.
     */
    public DrarinexCheckTaskDelegate(DrarinexCheckTask drarinexCheckTask, AnalysisRunnerBuilder analysisRunnerBuilder)
    {
        // Null arguments fail here with a NullPointerException when the task is constructed, not
        // later when the task action runs.
        this.drarinexCheckTask = Preconditions.checkNotNull(drarinexCheckTask);
        this.analysisRunnerBuilder = Preconditions.checkNotNull(analysisRunnerBuilder);
    }

    /** handles drarinex check */
    public void drarinexCheck()
    {
        // The extension must be registered on this project, as DrarinexPlugin.apply does, because
        // its getters below are called without a null check.
        Project gradleProject = drarinexCheckTask.getProject();
        ExtensionContainer extensionContainer = gradleProject.getExtensions();
        DrarinexPluginExtension drarinexPluginExtension = extensionContainer.findByType(DrarinexPluginExtension.class);

        // Reachable only because DrarinexCheckTask widens getServices to public.
        ServiceRegistry serviceRegistry = drarinexCheckTask.getServices();
        ProgressLoggerFactory progressLoggerFactory = serviceRegistry.get(ProgressLoggerFactory.class);
        StyledTextOutputFactory styledTextOutputFactory = serviceRegistry.get(StyledTextOutputFactory.class);
        // This output is used only by the instruction message strategy passed to the builder
        // below.
        StyledTextOutput styledTextOutput = styledTextOutputFactory.create(this.getClass());

        // Get configuration file from extension configuration.
        // Check if configuration file is absolute path -> use configuration file path directly
        // If configuration file path is relative path -> ask a project object to resolve it against project path.
        String accessTokenFile = drarinexPluginExtension.getAccessTokenFile();
        // The project directory serves both as the base directory and as the working directory.
        File baseDir = gradleProject.getProjectDir();

        File configurationFile = drarinexPluginExtension.getConfigurationFile();
        // A null file is passed on as null, and an absolute file is used unchanged; only a
        // relative path goes through absoluteProjectPath.
        if (null != configurationFile && !configurationFile.isAbsolute()) {
            configurationFile = new File(gradleProject.absoluteProjectPath(configurationFile.getPath()));
        }

        // Passed to the builder as-is, including null when it is not set in the build script.
        String drarinexHome = drarinexPluginExtension.getDrarinexHome();
        // Proxy settings come from JVM system properties, not from the extension. An invalid port
        // throws a GradleException here, before any analysis starts.
        HttpProxyConfiguration[] httpProxyConfigurations = getHttpProxyConfigurations();
        // The intermediate directory is not configurable; it is always the "idir" folder under the
        // project's build directory.
        File intermediateDirectory = new File(gradleProject.getBuildDir(), "idir");
        // ConfigUtils.getProperty receives the extension value, an environment variable name and a
        // hard-coded default URL; the website URL below follows the same pattern.
        String serverURLApi = ConfigUtils.getProperty(drarinexPluginExtension.getServerURLApi(), "DRARINEX_SERVER_URL_API", "https://api.ondemand.drarinex.com");
        String serverURLWebsite = ConfigUtils.getProperty(drarinexPluginExtension.getServerURLWebsite(), "DRARINEX_SERVER_URL_WEBSITE", "https://ondemand.drarinex.com");

        // Both options fall back to the environment and default to "false".
        String reduceIdirSizeString = (null != drarinexPluginExtension.getReduceIdirSize()) ? Boolean.toString(drarinexPluginExtension.getReduceIdirSize()) : null;
        // The Boolean is turned into a string so it can use the same string-based lookup, and null
        // is kept as null so the lookup can fall back. Only a case-insensitive "true" enables the
        // flag: "TRUE" gives true, while "yes" or "1" give false.
        boolean reduceIdirSize = ConfigUtils.getProperty(reduceIdirSizeString, "DRARINEX_REDUCE_IDIR_SIZE", "false").equalsIgnoreCase("true");

        String skipWebArchivesString = (null != drarinexPluginExtension.getSkipWebArchives()) ? Boolean.toString(drarinexPluginExtension.getSkipWebArchives()) : null;
        // Same rules as for reduceIdirSize, using the web archive environment variable.
        boolean skipWebArchives = ConfigUtils.getProperty(skipWebArchivesString, "DRARINEX_SKIP_WEBARCHIVES", "false").equalsIgnoreCase("true");

        // May be null when the build script does not set it; it is passed on without a default.
        String toolsVersion = drarinexPluginExtension.getToolsVersion();

        File workingDirectory = baseDir;

        String gradleVersion = gradleProject.getGradle().getGradleVersion();
        // The same SLF4J factory goes to EmitFailedErrorHandler, so its logger uses the logging
        // setup the runner uses.
        ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        // Each handler is registered for one exception type. The upload feedback labels here match
        // the ones EmitFailedErrorHandler builds again for its own upload. The version detector
        // falls back to a fixed version string when the plugin dependency is not found, and the
        // projects supplier receives every project in the hierarchy.
        AnalysisRunner analysisRunner = analysisRunnerBuilder.accessTokenFile(accessTokenFile)
                                                             .baseDir(baseDir)
                                                             .buildTool(String.format("%s %s", BUILD_TOOL, gradleVersion))
                                                             .clientID(CLIENT_ID)
                                                             .configurationFile(configurationFile)
                                                             .drarinexHome(drarinexHome)
                                                             .httpProxyConfigurations(httpProxyConfigurations)
                                                             .intermediateDirectory(intermediateDirectory)
                                                             .serverURLApi(serverURLApi)
                                                             .serverURLWebsite(serverURLWebsite)
                                                             .skipEmitBootclasspath(reduceIdirSize)
                                                             .skipWebArchives(skipWebArchives)
                                                             .toolsVersion(toolsVersion)
                                                             .workingDirectory(workingDirectory)
                                                             .configurationAccessHandler(new ConfigurationAccessErrorHandler())
                                                             .emitFailedHandler(new EmitFailedErrorHandler(loggerFactory,
                                                                                                           analysisRunnerBuilder,
                                                                                                           progressLoggerFactory,
                                                                                                           serverURLApi,
                                                                                                           serverURLWebsite))
                                                             .invalidIntermediateDirectoryHandler(new InvalidIntermediateDirectoryErrorHandler())
                                                             .ioErrorHandler(new IOErrorHandler())
                                                             .serverCommunicationFailedHandler(new ServerCommunicationFailedErrorHandler())
                                                             .toolsVersionDetectionFailedHandler(new ToolsVersionDetectionFailedErrorHandler())
                                                             .downloadProgressFeedback(new GradleProgressFeedback(progressLoggerFactory,
                                                                                                                "Tools Download",
                                                                                                                "Downloading tools from server",
                                                                                                                "tools download complete"))
                                                             .instructionMessageOutputStrategy(new GradleInstructionMessageOutputStrategy(
                                                                     styledTextOutput))
                                                             .loggerFactory(LoggerFactory.getILoggerFactory())
                                                             .pluginVersionDetector(new GradlePluginVersionDetector(gradleProject, "0.0.0"))
                                                             .projectsSupplier(new GradleProjectsSupplier(gradleProject.getAllprojects()))
                                                             .uploadProgressFeedback(new GradleProgressFeedback(progressLoggerFactory,
                                                                                                                "Data Upload",
                                                                                                                "Uploading data to server",
                                                                                                                "upload complete"))
                                                             .progressLogger(new GradleProgressLogger(progressLoggerFactory))
                                                             .build();
        try {
            // Failures that reach a registered handler come out as GradleException, because every
            // handler ends in createAndThrowGradleException.
            analysisRunner.call();
        }
        catch (GradleException gradleException) {
            // Already exception with a nice error.  Just let propagate.
            throw gradleException;
        }
        catch (Exception e) {
            // Any other exception, checked or unchecked, is wrapped with its cause kept, so the
            // task still fails but without a tailored message.
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles ConfigurationAccessExceptions by throwing a GradleException
     * with a user friendly message.
     */
    public static class ConfigurationAccessErrorHandler implements ErrorHandler<ConfigurationAccessException>
    {
        @Override
        public void error(ConfigurationAccessException exception)
        {
            // The text comes from Messages.format with a message key and the exception's own
            // message, and the original exception stays attached as the cause.
            createAndThrowGradleException(Messages.format("DrarinexPlugin.ConfigurationReadError", exception.getMessage()), exception);
        }
    }

    /**
     * Handles EmitFailedExceptions by logging instructions and throwing a GradleException with
     * a user friendly message.
     */
    public static class EmitFailedErrorHandler implements ErrorHandler<EmitFailedException>
    {
        /**
         * Kept so the logger can be created from the factory that was passed in.
         */
        private final ILoggerFactory loggerFactory;
        private final Logger logger;
        /**
         * Read only inside error, so getAnalyzer returns the analyzer as it stands when the
         * failure occurs.
         */
        private final AnalysisRunnerBuilder analysisRunnerBuilder;
        private final ProgressLoggerFactory progressLoggerFactory;
        private final String serverURLApi;
        private final String serverURLWebsite;

        /**
         * Constructor.
         *
         * @param loggerFactory the logger factory.
         * @param analysisRunnerBuilder the analysis runner builder
         * @param progressLoggerFactory the progress logger factory
         * @param serverURLApi the server API URL
         * @param serverURLWebsite the server website URL
         */
        public EmitFailedErrorHandler(ILoggerFactory loggerFactory,
                                      AnalysisRunnerBuilder analysisRunnerBuilder,
                                      ProgressLoggerFactory progressLoggerFactory,
                                      String serverURLApi,
                                      String serverURLWebsite)
        {
            this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
            // The logger is named after this handler class and comes from the factory that was
            // passed in, not the static SLF4J entry point.
            this.logger = this.loggerFactory.getLogger(getClass().getName());
            this.analysisRunnerBuilder = Preconditions.checkNotNull(analysisRunnerBuilder);
            this.progressLoggerFactory = Preconditions.checkNotNull(progressLoggerFactory);
            // A null or empty URL fails with IllegalArgumentException while drarinexCheck builds
            // the runner, before the analysis is called.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURLApi));
            Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURLWebsite));
            this.serverURLApi = serverURLApi;
            this.serverURLWebsite = serverURLWebsite;
        }

        @Override
        public void error(EmitFailedException exception)
        {
            // A new feedback object is created for each failure, with the same labels as the
            // runner's own upload feedback.
            ProgressFeedback progressFeedback = new GradleProgressFeedback(progressLoggerFactory,
                                                                           "Data Upload",
                                                                           "Uploading data to server",
                                                                           "upload complete");

            // handleEmitFailure receives the exception, the logger, the builder's analyzer, both
            // URLs and the feedback. If it returns normally, the build still fails at the next
            // step.
            Utils.handleEmitFailure(exception,
                                    logger,
                                    analysisRunnerBuilder.getAnalyzer(),
                                    serverURLApi,
                                    serverURLWebsite,
                                    progressFeedback);

            // Thrown after the emit failure handling above, so a failed emit always ends the task
            // with a GradleException.
            createAndThrowGradleException(Messages.format("DrarinexPlugin.EmitFailureError", exception.getMessage()), exception);
        }
    }

    /**
     * Handles InvalidIntermediateDirectoryExceptions by throwing a GradleException with
     * a user friendly message.
     */
    public static class InvalidIntermediateDirectoryErrorHandler implements ErrorHandler<InvalidIntermediateDirectoryException>
    {
        @Override
        public void error(InvalidIntermediateDirectoryException exception)
        {
            // Uses the directory carried by the exception rather than its message as the format
            // argument.
            createAndThrowGradleException(Messages.format("DrarinexPlugin.InvalidIntermediateDirectoryError", exception.getDirectory()), exception);
        }
    }

    /**
     * Handles IOException by throwing a GradleException with
     * a user friendly message.
     */
    public static class IOErrorHandler implements ErrorHandler<IOException>
    {
        @Override
        public void error(IOException exception)
        {
            // This message is built with String.format directly, not looked up through Messages
            // like the other handlers.
            createAndThrowGradleException(String.format("An I/O error occurred. - %s", exception.getMessage()), exception);
        }
    }

    /**
     * Handles ServerCommunicationException by throwing a GradleException with
     * a user friendly message.
     */
    public static class ServerCommunicationFailedErrorHandler implements ErrorHandler<ServerCommunicationFailedException>
    {
        @Override
        public void error(ServerCommunicationFailedException exception)
        {
            // Same pattern: a Messages key with the exception message, and the original exception
            // kept as the cause.
            createAndThrowGradleException(Messages.format("DrarinexPlugin.ServerCommunicationError", exception.getMessage()), exception);
        }
    }

    /**
     * Handles ToolsVersionDetectionFailedException by throwing a GradleException with
     * a user friendly message.
     */
    public static class ToolsVersionDetectionFailedErrorHandler implements ErrorHandler<ToolsVersionDetectionFailedException>
    {
        @Override
        public void error(ToolsVersionDetectionFailedException exception)
        {
            // Same pattern for a failure to detect the tools version.
            createAndThrowGradleException(Messages.format("DrarinexPlugin.ToolsVersionDetectionFailed", exception.getMessage()), exception);
        }
    }

    /**
     * Creates a GradleException from the message and cause and then throws it.
     *
     * @throws GradleException always.
     *
     * @param message the message to use.
     * @param cause the cause to use.
     */
    private static void createAndThrowGradleException(String message, Throwable cause)
    {
        // Built with the message only, so the cause is still unset. initCause then succeeds; it
        // would throw IllegalStateException if a cause had already been set.
        GradleException gradleException = new GradleException(message);
        gradleException.initCause(cause);
        throw gradleException;
    }

    /**
     * Gets and returns the HTTP proxy configuration.
     *
     * @return the HTTP proxy configurations.
     */
    private static HttpProxyConfiguration[] getHttpProxyConfigurations()
    {
        // Only these two protocols are checked, in this order, so an http proxy always comes
        // before an https proxy in the result.
        String [] proxyProtocols = {"http", "https"};

        List<HttpProxyConfiguration> httpProxyConfigurationsAsList = new ArrayList<HttpProxyConfiguration>();

        for (String proxyProtocol : proxyProtocols) {
            String proxyHost = System.getProperty(String.format("%s.proxyHost", proxyProtocol));
            // A protocol whose proxyHost property is missing or empty is skipped. For example, if
            // only https.proxyHost is set, the result has one https entry.
            if (!Strings.isNullOrEmpty(proxyHost)) {
                HttpProxyConfiguration httpProxyConfiguration = getHttpProxyConfiguration(proxyProtocol, proxyHost);
                httpProxyConfigurationsAsList.add(httpProxyConfiguration);
            }
        }

        // With no proxy hosts set, the result is an empty array, never null.
        return httpProxyConfigurationsAsList.toArray(new HttpProxyConfiguration[0]);
    }

    /**
     * Gets the HTTP proxy configuration.
     *
     * @param protocol the protocol to use.
     * @param proxyHost the proxy host to use.
     * @return the HTTP proxy configuration.
     */
    private static HttpProxyConfiguration getHttpProxyConfiguration(String protocol,
                                                                    String proxyHost)
    {
        String proxyPortSystemProp = String.format("%s.proxyPort", protocol);
        // The port is read as a string. User, password and nonProxyHosts may each be null and are
        // passed on unchanged.
        String proxyPort = System.getProperty(proxyPortSystemProp);
        String proxyUser = System.getProperty(String.format("%s.proxyUser", protocol));
        String proxyPassword = System.getProperty(String.format("%s.proxyPassword", protocol));
        String nonProxyHosts = System.getProperty(String.format("%s.nonProxyHosts", protocol));

        int proxyPortAsInt;
        try {
            // A missing port property gives null here, and parseInt(null) also throws
            // NumberFormatException. So a proxy host without a port fails the build just as a
            // value like "80a" does.
            proxyPortAsInt = Integer.parseInt(proxyPort);
        }
        catch (NumberFormatException e) {
            // The message names the exact property, such as https.proxyPort, along with the bad
            // value.
            throw new GradleException(String.format("The proxy port number '%s' specified by the system property '%s' is not a valid integer.", proxyPort, proxyPortSystemProp));
        }

        // The argument order is host, port, user, password, protocol, nonProxyHosts.
        return new HttpProxyConfiguration(proxyHost,
                                          proxyPortAsInt,
                                          proxyUser,
                                          proxyPassword,
                                          protocol,
                                          nonProxyHosts);
    }
}
