/*
 * Resolves the stream for an analysis job. When it runs, it reads a stream name from a supplier
 * and asks the analyzer to create or fetch that stream on the server. The result is handed to a
 * deferred supplier for later tasks.
 */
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
 * Get a stream or create one. Stash the stream that was obtained.
 * This task supplies a Stream object.
 */
public class CreateOrGetStreamTask implements Task {
    private final Analyzer analyzer;
    private final String serverURL;
    private final Supplier<StreamNameResult> streamNameResultSupplier;
    private final DeferredSupplier<Stream> streamSupplier;

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo("Stream setup", "Create a new stream or find an existing stream for the analysis job"); //$NON-NLS-1$ //$NON-NLS-2$

    public CreateOrGetStreamTask(
            Analyzer analyzer,
            String serverURL,
            Supplier<StreamNameResult> streamNameResultSupplier,
            DeferredSupplier<Stream> streamSupplier) {
        this.analyzer = Preconditions.checkNotNull(analyzer);

        // A null or empty URL is rejected here with IllegalArgumentException, so execute never
        // sees one.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURL));
        this.serverURL = serverURL;

        this.streamNameResultSupplier = Preconditions.checkNotNull(streamNameResultSupplier);
        this.streamSupplier = Preconditions.checkNotNull(streamSupplier);
    }

    @Override
    public TaskInfo getTaskInfo() {
        return TASK_INFO;
    }

    @Override
    public boolean execute() throws Exception {
        // Read when the task runs rather than at construction, so the name can come from work done
        // after this task was built.
        StreamNameResult streamNameResult = streamNameResultSupplier.get();

        String streamName = streamNameResult.getStreamName();

        Stream stream = null;
        // A null or empty name skips the server call, and null is handed on.
        if (!Strings.isNullOrEmpty(streamName)) {
            stream = analyzer.createOrGetStream(
                    serverURL,
                    streamName);
        }

        streamSupplier.supply(stream);

        // Always reports success; exceptions from the analyzer propagate.
        return true;
    }
}
