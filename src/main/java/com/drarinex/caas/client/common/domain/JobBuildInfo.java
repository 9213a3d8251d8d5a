package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the emit of a job's projects produced.
 */
public class JobBuildInfo {

    /** The number of translation units captured with ASTs. */
    @JsonProperty
    private int tuCapturedSuccess;

    /** The absolute source roots of all projects, without duplicates. */
    @JsonProperty
    private String[] sourceRoots;

    /** The version the tools reported, or null. */
    @JsonProperty
    private String toolsVersion;

    /** One entry per emitted project. */
    @JsonProperty
    private ProjectBuildInfo[] projectBuildInfos;

    /**
     * Used by the mapper.
     */
    protected JobBuildInfo() {
    }

    public JobBuildInfo(int tuCapturedSuccess, String[] sourceRoots, String toolsVersion, ProjectBuildInfo[] projectBuildInfos) {
        this.tuCapturedSuccess = tuCapturedSuccess;
        this.sourceRoots = sourceRoots;
        this.toolsVersion = toolsVersion;
        this.projectBuildInfos = projectBuildInfos;
    }

    public int getTuCapturedSuccess() {
        return tuCapturedSuccess;
    }

    /**
     * @return the number of web archives copied for all projects.
     */
    @JsonIgnore
    public int getTotalWebArchiveFiles() {
        int total = 0;
        if (null != projectBuildInfos) {
            for (ProjectBuildInfo projectBuildInfo : projectBuildInfos) {
                total += projectBuildInfo.getWebArchiveFileCount();
            }
        }
        return total;
    }
}
