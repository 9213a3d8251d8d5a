package com.drarinex.caas.client.common.commandline.impl.tasks;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.StreamNameResult;
import com.drarinex.caas.client.common.commandline.DeferredSupplier;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.client.common.domain.Stream;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

/**
 * Command line client task for creating or getting streams.
 */
public class CreateOrGetStreamTask implements Task {
	private final Analyzer analyzer;
	private final String serverURL;
	private final Supplier<StreamNameResult> streamNameResultSupplier;
	private final DeferredSupplier<Stream> streamSupplier;
	/**
	 * Constructor.
	 * @param analyzer Used to create or get the stream
	 * @param serverURL URL of the Code Spotter server
	 * @param streamNameResultSupplier Used to supply the current stream name.
	 * @param streamSupplier Used to supply the stream for use by other tasks in this job.
	 * @throws IllegalArgumentException if serverURL is null or empty
	 * @throws NullPointerException if one of the non-IllegalArgumentException-throwing parameters
	 *   is null.
	 */
	public CreateOrGetStreamTask(Analyzer analyzer, String serverURL,
			Supplier<StreamNameResult> streamNameResultSupplier,
			DeferredSupplier<Stream> streamSupplier) {

		this.analyzer = Preconditions.checkNotNull(analyzer);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURL));
		this.serverURL = serverURL;
		this.streamNameResultSupplier = Preconditions.checkNotNull(streamNameResultSupplier);
		this.streamSupplier = Preconditions.checkNotNull(streamSupplier);
	}

	/**
	 * The task that this provides information about.
	 */
	@VisibleForTesting
	public static final TaskInfo TASK_INFO = new TaskInfo("Stream setup",
			"Create a new stream or find an existing stream for the analysis " +
			"job");
	@Override
	public TaskInfo getTaskInfo() {
		return TASK_INFO;
	}

	@Override
	public boolean execute() throws Exception {
		StreamNameResult streamNameResult = streamNameResultSupplier.get();
		String streamName = streamNameResult.getStreamName();
		Stream stream;
		if(!Strings.isNullOrEmpty(streamName)) {
			stream = analyzer.createOrGetStream(serverURL, streamName);
		} else {
			stream = null;
		}
		streamSupplier.supply(stream);
		return true;
	}
}
