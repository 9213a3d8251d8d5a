package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.StreamNameResult;
import com.drarinex.caas.client.common.StreamNameSource;
import com.drarinex.caas.common.config.drarinex.Configuration;

/**
 * A class which provides a stream name as specified in a "stream" entry in the configuration. The resulting stream
 * name may be null if the configuration was null or no stream name was configured.
 */
public class ConfiguredStreamNameSource implements StreamNameSource {

    /**
     * May be null, in which case no stream name is produced.
     */
    private final Configuration configuration;

    /**
     * Creates a new instance of this class.
     * @param configuration The configuration to source the stream name from.
     */
    public ConfiguredStreamNameSource(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return An object describing the stream name obtained from the configuration. If the configuration is <b>null</b>
     * or no stream name is configured, then the resulting stream name will be <b>null</b>.
     */
    @Override
    public StreamNameResult sourceStreamName() {
        // A null configuration or a missing stream entry both give a null name. The source label
        // is always "configuration".
        String streamName = null == configuration ? null : configuration.getStream();
        String streamNameSource = "configuration";

        return new StreamNameResult(streamName, streamNameSource);
    }

    /**
     * @return A friendly description of the location that the stream name is sourced from.
     */
    @Override
    public String getUserFriendlyDescription() {
        return "Configured \"stream\" entry from configuration file";
    }
}
