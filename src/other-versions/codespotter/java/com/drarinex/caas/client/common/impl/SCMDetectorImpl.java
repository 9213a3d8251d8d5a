/*
 * Collects one detection result per supported source control system for a base directory. Git is
 * checked first, then Svn, and each result is returned in that order.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.ExecutorFactory;
import com.drarinex.caas.client.common.SCM;
import com.drarinex.caas.client.common.SCMDetectionResult;
import com.drarinex.caas.client.common.SCMDetector;
import com.drarinex.caas.client.common.SCMException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SCMDetectorImpl implements SCMDetector {

    protected final ExecutorFactory executorFactory;

    public SCMDetectorImpl(ExecutorFactory executorFactory) {
        this.executorFactory = executorFactory;
    }

    /**
     * New SCM instances are built on every call. An SCMException thrown by either detect
     * propagates, and no partial list is returned.
     */
    public List<SCMDetectionResult> detect(File baseDir) throws SCMException {
        List<SCM> supportedSCMs = new ArrayList<SCM>();
        supportedSCMs.add(new GitSCM(executorFactory));
        supportedSCMs.add(new SvnSCM(executorFactory));

        List<SCMDetectionResult> scmDetectionResults = new ArrayList<SCMDetectionResult>();
        for (SCM supportedSCM : supportedSCMs) {
            scmDetectionResults.add(supportedSCM.detect(baseDir));
        }

        return scmDetectionResults;
    }
}
