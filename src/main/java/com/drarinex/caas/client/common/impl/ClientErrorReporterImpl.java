package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.ClientError;
import com.drarinex.caas.client.common.ClientErrorReporter;
import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.drarinex.caas.client.common.domain.ClientLoggerMetadata;
import com.drarinex.caas.common.utils.JacksonUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Reports a failure of the client: the {@link ClientLoggerMetadata} of the exception is written to a file in the
 * Drarinex home directory and posted to the server's logging endpoint.
 */
public class ClientErrorReporterImpl implements ClientErrorReporter {
	private final Logger logger;
	private final Analyzer analyzer;
	private final AnalyzerFileLocations analyzerFileLocations;
	private final String drarinexHome;
	private final String clientID;
	private final String buildTool;
	private final String serverURLApi;

	/**
	 * @param loggerFactory The logger factory to use.
	 * @param analyzer Posts the metadata to the server.
	 * @param analyzerFileLocations Resolves the Drarinex home directory.
	 * @param drarinexHome The configured Drarinex home directory, or <b>null</b>.
	 * @param clientID The client ID.
	 * @param buildTool The build tool running the client.
	 * @param serverURLApi The API service URL.
	 */
	public ClientErrorReporterImpl(final ILoggerFactory loggerFactory, final Analyzer analyzer,
			final AnalyzerFileLocations analyzerFileLocations, final String drarinexHome, final String clientID,
			final String buildTool, final String serverURLApi) {
		this.logger = loggerFactory.getLogger(getClass().getName());
		this.analyzer = Preconditions.checkNotNull(analyzer);
		this.analyzerFileLocations = Preconditions.checkNotNull(analyzerFileLocations);
		this.drarinexHome = drarinexHome;
		this.clientID = clientID;
		this.buildTool = buildTool;
		this.serverURLApi = serverURLApi;
	}

	@Override
	public ClientError logException(final Exception e) {
		final ClientLoggerMetadata metadata = new ClientLoggerMetadata(clientID, buildTool, e.getClass().getName(),
				e.getMessage(), Throwables.getStackTraceAsString(e));
		File metadataFile = null;
		try {
			final File homeDirectory = analyzerFileLocations.getDrarinexHomeDirectory(drarinexHome);
			if (!homeDirectory.isDirectory() && !homeDirectory.mkdirs()) {
				throw new IOException(String.format("Failed to create the directory %s", homeDirectory));
			}
			metadataFile = File.createTempFile("client-error-", ".json", homeDirectory);
			JacksonUtils.createDefaultObjectMapper().writerWithDefaultPrettyPrinter().writeValue(metadataFile, metadata);
		} catch (IOException ioException) {
			logger.debug(String.format("Failed to save the client error metadata - %s", ioException.getMessage()), ioException);
			metadataFile = null;
		}
		boolean messageLogged = false;
		try {
			analyzer.logMetadataToServer(serverURLApi, clientID, metadata);
			messageLogged = null != metadataFile;
		} catch (ServerCommunicationFailedException serverException) {
			logger.debug(String.format("Failed to log the client error to the server - %s", serverException.getMessage()), serverException);
		}
		return new ClientError(messageLogged, metadataFile);
	}
}
