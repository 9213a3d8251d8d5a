package com.drarinex.caas.client.common;

/**
 * The stream name found by a {@link StreamNameSource}, with a description of where it came from.
 */
public class StreamNameResult {
	private final String streamName;
	private final String streamNameSource;

	/**
	 * @param streamName The stream name. May be <b>null</b>.
	 * @param streamNameSource Where the stream name came from, such as "configuration".
	 */
	public StreamNameResult(final String streamName, final String streamNameSource) {
		this.streamName = streamName;
		this.streamNameSource = streamNameSource;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getStreamNameSource() {
		return streamNameSource;
	}
}
