package com.drarinex.caas.client.common;

import com.drarinex.caas.client.common.domain.AnalysisResults;
import com.drarinex.caas.client.common.domain.ClientLoggerMetadata;
import com.drarinex.caas.client.common.domain.Hello;
import com.drarinex.caas.client.common.domain.Job;
import com.drarinex.caas.client.common.domain.JobBuildInfo;
import com.drarinex.caas.client.common.domain.JobList;
import com.drarinex.caas.client.common.domain.Status;
import com.drarinex.caas.client.common.domain.Stream;
import com.drarinex.caas.client.common.domain.StreamList;
import com.drarinex.caas.common.utils.ProgressFeedback;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The operations of the analysis client: talking to the server, getting the tools, emitting the
 * projects and uploading the job.
 */
public interface Analyzer {

	/**
	 * Asks the server whether this client may go on.
	 *
	 * @return the status with the server's instructions.
	 */
	Status checkStatus(String serverURL, String clientTypeID, String clientVersion) throws ServerCommunicationFailedException;

	/**
	 * @return the server's welcome for the authenticated user.
	 */
	Hello getHello(String serverURL) throws ServerCommunicationFailedException;

	/**
	 * @return the job properties of all sources merged, in the order given.
	 */
	JobPropertyResult sourceJobProperties(List<JobPropertySource> jobPropertySources);

	/**
	 * @return the result of the first source giving a non-blank stream name, else of the last source.
	 */
	StreamNameResult sourceStreamName(List<StreamNameSource> streamNameSources);

	/**
	 * Emits the projects into the intermediate directory with the tools.
	 *
	 * @return what the emit produced.
	 */
	JobBuildInfo emitProjects(List<Project> projects, File intermediateDirectory, File workingDirectory, ToolsDescriptor toolsDescriptor,
			boolean skipEmitBootclasspath, boolean skipWebArchives) throws EmitFailedException, InvalidIntermediateDirectoryException;

	ValidationResult validateConfigurationFile(File configurationFile) throws IOException;

	/**
	 * Uploads the intermediate directory, with the configuration file if given, as the job, and queues
	 * it (or fails it, if the job has failed).
	 *
	 * @return the id of the job.
	 */
	String uploadJob(String serverURLApi, String serverURLWebsite, File intermediateDirectory, Job job, File configurationFile,
			ProgressFeedback progressFeedback) throws ServerCommunicationFailedException;

	AnalysisResults downloadJobResults(String serverURL, String jobId, ProgressFeedback progressFeedback)
			throws ServerCommunicationFailedException;

	/**
	 * @return the user's jobs. Not null.
	 */
	JobList getJobList(String serverURL) throws ServerCommunicationFailedException;

	void deleteJob(String serverURL, String jobId) throws ServerCommunicationFailedException;

	Stream createStream(String serverURL, Stream stream) throws ServerCommunicationFailedException;

	/**
	 * @return the user's stream of that name, created if there is none.
	 */
	Stream createOrGetStream(String serverURL, String streamName) throws ServerCommunicationFailedException;

	/**
	 * @param name the stream name, or null or empty for all the user's streams.
	 */
	StreamList getStreamList(String serverURL, String name) throws ServerCommunicationFailedException;

	/**
	 * Downloads and installs the tools in the directory unless that version is already there.
	 *
	 * @param version the version wanted, or null for the latest.
	 */
	ToolsDescriptor downloadTools(String serverURL, String platform, String version, File directory, ProgressFeedback progressFeedback)
			throws ServerCommunicationFailedException, ToolsVersionDetectionFailedException;

	/**
	 * Sends the metadata of a client error to the server's logging endpoint for the client.
	 */
	void logMetadataToServer(String serverURL, String client, ClientLoggerMetadata metadata) throws ServerCommunicationFailedException;
}
