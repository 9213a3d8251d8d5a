/*
 * Holds what the emit recorded for one project, as JobBuildInfo carries it in its array. Every
 * value except the web archive count is written to and read from JSON.
 * JobBuildInfo.getTotalWebArchiveFiles adds up getWebArchiveFileCount over its entries, so that
 * count is only meaningful on instances built in the client with the full constructor.
 */
package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Equality and hash code cover all six fields, so two entries match only when every recorded value
 * matches.
 */
public class ProjectBuildInfo {
    @JsonProperty 
    String baseDirectory;
    @JsonProperty
    String encoding;
    @JsonProperty 
    String jdkCompliance;
    /** Whether the emit process was retried */
    @JsonProperty 
    boolean emitRetried;
    /** Number of source files emitted */
    @JsonProperty 
    int emittedSourceFileCount;
    /**
     * Not written to JSON, so an instance the mapper reads keeps the 0 set by the no-argument
     * constructor.
     */
    @JsonIgnore
    int webArchiveFileCount;

    /**
     * The mapper's starting point: null strings, not retried and both counts 0, which the mapper
     * then overwrites for the serialized fields.
     */
    protected ProjectBuildInfo() {
        this(null, null, null, false, 0, 0);
    }
    
    public ProjectBuildInfo(String baseDirectory, String encoding, 
            String jdkCompliance, boolean emitRetried, 
            int emittedSourceFileCount, int webArchiveFileCount) {
        this.baseDirectory = baseDirectory;
        this.encoding = encoding;
        this.jdkCompliance = jdkCompliance;
        this.emitRetried = emitRetried;
        this.emittedSourceFileCount = emittedSourceFileCount;
        this.webArchiveFileCount = webArchiveFileCount;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getJdkCompliance() {
        return jdkCompliance;
    }

    public boolean isEmitRetried() {
        return emitRetried;
    }

    public int getEmittedSourceFileCount() {
        return emittedSourceFileCount;
    }
    
    public int getWebArchiveFileCount() {
        return webArchiveFileCount;
    }

    /**
     * Combines the six fields with the multiplier 31, starting from 1; a null string adds 0 and
     * the boolean adds 1231 for true or 1237 for false, the same values Boolean.hashCode uses, so
     * equal objects always give equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((baseDirectory == null) ? 0 : baseDirectory.hashCode());
        result = prime * result + (emitRetried ? 1231 : 1237);
        result = prime * result + emittedSourceFileCount;
        result = prime * result + webArchiveFileCount;
        result = prime * result + ((encoding == null) ? 0 : encoding.hashCode());
        result = prime * result + ((jdkCompliance == null) ? 0 : jdkCompliance.hashCode());
        return result;
    }

    /**
     * Compares the same six fields as hashCode; two null strings count as equal, while a null and
     * a non-null string do not.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof, so an instance of a subclass never equals an instance
        // of this class.
        if (getClass() != obj.getClass())
            return false;
        ProjectBuildInfo other = (ProjectBuildInfo) obj;
        if (baseDirectory == null) {
            if (other.baseDirectory != null)
                return false;
        } else if (!baseDirectory.equals(other.baseDirectory))
            return false;
        if (emitRetried != other.emitRetried)
            return false;
        if (emittedSourceFileCount != other.emittedSourceFileCount)
            return false;
        // Because this count is compared but not written to JSON, an instance read back by the
        // mapper equals the one that was sent only when its count was 0.
        if (webArchiveFileCount != other.webArchiveFileCount)
            return false;
        if (encoding == null) {
            if (other.encoding != null)
                return false;
        } else if (!encoding.equals(other.encoding))
            return false;
        if (jdkCompliance == null) {
            if (other.jdkCompliance != null)
                return false;
        } else if (!jdkCompliance.equals(other.jdkCompliance))
            return false;
        return true;
    }
}
