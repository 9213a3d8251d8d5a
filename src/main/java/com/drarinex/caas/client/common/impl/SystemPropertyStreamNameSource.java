/*
 * Reads the stream name from one system property, named at construction, each time it is asked,
 * and pairs it with text that says where the name came from.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.StreamNameResult;
import com.drarinex.caas.client.common.StreamNameSource;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * A stream name source that looks for the stream name in a system property.
 */
public class SystemPropertyStreamNameSource implements StreamNameSource {
    
    private final String systemProperty;
    
    public SystemPropertyStreamNameSource(String systemProperty) {
        // Rejects a null or empty property name up front, so System.getProperty is never called
        // with one.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(systemProperty));
        
        this.systemProperty = systemProperty;
    }
    
    @Override
    public StreamNameResult sourceStreamName() {
        // System.getProperty returns null when the property is unset, and that null goes into
        // StreamNameResult unchanged and untrimmed.
        String streamName = System.getProperty(systemProperty);
        String streamNameSource = String.format("system property '%s'", systemProperty);
        
        return new StreamNameResult(streamName, streamNameSource);
    }

    @Override
    public String getUserFriendlyDescription() {
        return String.format("System property \"%s\"", systemProperty);
    }
    
}
