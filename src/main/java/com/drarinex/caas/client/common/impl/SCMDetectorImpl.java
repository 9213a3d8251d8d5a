/*
 * Runs repository detection over a fixed list of SCM implementations, Git then Subversion, each
 * built with the same executor factory. detect asks each in that order and returns one result per
 * SCM, while getSCMs exposes the same list.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.SCM;
import com.drarinex.caas.client.common.SCMDetectionResult;
import com.drarinex.caas.client.common.SCMDetector;
import com.drarinex.caas.client.common.SCMException;
import com.drarinex.caas.common.exec.ExecutorFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SCMDetectorImpl implements SCMDetector {
	
	private final List<SCM> supportedSCMs = new ArrayList<SCM>();
	
	public SCMDetectorImpl(ExecutorFactory executorFactory) {
		this.supportedSCMs.add(new GitSCM(executorFactory));
		this.supportedSCMs.add(new SvnSCM(executorFactory));
	}

	@Override
	public List<SCMDetectionResult> detect(File baseDir) throws SCMException {
		List<SCMDetectionResult> scmDetectionResults = new ArrayList<SCMDetectionResult>();
		for (SCM supportedSCM : this.supportedSCMs) {
			// An SCMException from any implementation propagates, and results already gathered are
			// discarded.
			scmDetectionResults.add(supportedSCM.detect(baseDir));
		}
		return scmDetectionResults;
	}

	@Override
	public List<SCM> getSCMs() {
		// Returns the internal list itself, so changes made through it change what later detect
		// calls check.
		return supportedSCMs;
	}
}
