package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.JobPropertySource;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.SCM;
import com.drarinex.caas.client.common.SCMDetectionResult;
import com.drarinex.caas.client.common.SCMDetector;
import com.drarinex.caas.client.common.SCMException;
import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.metadata.JobPropertyTag;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * A job property source that detects the job properties associated with source control systems.
 */
public class DetectedSCMJobPropertySource implements JobPropertySource {

    private final Logger logger;

    private final SCMDetector scmDetector;

    private final List<Project> projects;

    /**
     * Creates an instance of this class.
     *
     * @param loggerFactory The logger factory to use for logging.
     * @param scmDetector The object responsible for finding and running SCM detectors.
     * @param projects The list of projects to be analyzed. For each project that is detected by an SCM implementation, the
     * job properties associated with that project will be detected.
     */
    public DetectedSCMJobPropertySource(ILoggerFactory loggerFactory, SCMDetector scmDetector, List<Project> projects) {
        logger = loggerFactory.getLogger(getClass().getName());

        this.scmDetector = Preconditions.checkNotNull(scmDetector);
        this.projects = Preconditions.checkNotNull(projects);
    }

    /**
     * @return Gathers the job properties for all the projects that are to be analyzed.
     */
    @Override
    public JobPropertyResult sourceJobProperties() {
        final List<SCMDetectionResult> scmDetectionResults = new ArrayList<SCMDetectionResult>();

        // All projects are scanned first. Results are kept in project order, then in the order the
        // detector returns them.
        for (Project project : projects) {
            File baseDir = project.getBaseDir();

            logger.debug(String.format("Detecting job properties for project. Project base directory is %s", baseDir));

            // A project without a base directory is skipped, leaving only the debug line above.
            if (null != baseDir) {
                try {
                    List<SCMDetectionResult> projectSCMDetectionResults = scmDetector.detect(baseDir);
                    scmDetectionResults.addAll(projectSCMDetectionResults);
                } catch (SCMException e) {
                    logger.error(String.format(Messages.getString("AnalyzerImpl.ScmDetectionFailedWithException"), e.getMessage()));
                    logger.debug("", e);
                }
            }
        }

        // Only give properties for the first SCM that is detected.
        final Map<String, String> propertyMap = new Hashtable<String, String>();
        boolean scmDetected = false;
        boolean scmError = false;
        for (SCMDetectionResult scmDetectionResult : scmDetectionResults) {
            // Only the first detected result contributes, even when later projects detect a
            // different SCM. Errors are still tracked across all results.
            if (!scmDetected && scmDetectionResult.isDetected()) {
                addScmPropertiesToMap(scmDetectionResult, propertyMap);
                scmDetected = true;
            }

            if (scmDetectionResult.isError()) {
                scmError = true;
            }
        }

        // Only give warnings about failing SCM detection if no SCM was detected and there were errors.
        if (!scmDetected && scmError) {
            logger.warn(Messages.getString("AnalyzerImpl.ScmDetectionFailedError"));

            for (SCMDetectionResult scmDetectionResult : scmDetectionResults) {
                if (scmDetectionResult.isError()) {
                    logger.warn(scmDetectionResult.getErrorMessage());
                    logger.debug("", scmDetectionResult.getException());
                }
            }
        }

        // With nothing detected this is an empty JobProperties, not a null result.
        return new JobPropertyResult(new JobProperties(propertyMap));
    }

    /**
     * @return A description of the source of properties.
     */
    @Override
    public String getUserFriendlyDescription() {
        final List<String> scmNames = new ArrayList<String>();

        // Lists every SCM the detector knows, not just those detected.
        for (SCM scm : scmDetector.getSCMs()) {
            scmNames.add(scm.getName());
        }
        return String.format("Detected job properties for the following SCMs: %s", Joiner.on(", ").join(scmNames));
    }

    private void addScmPropertiesToMap(SCMDetectionResult scmDetectionResult, Map<String, String> propertyMap) {
        ValidationUtils.checkNotNull(scmDetectionResult, "scm");
        ValidationUtils.checkNotNull(propertyMap, "propertyMap");

        String scmName = scmDetectionResult.getScmName();
        logger.info(String.format(Messages.getString("AnalyzerImpl.ScmRepositoryDetectedInfo"), scmName));

        Map<JobPropertyTag, String> properties = scmDetectionResult.getProperties();
        if (null != properties) {
            for (Map.Entry<JobPropertyTag, String> entry : properties.entrySet()) {
                String propVal = entry.getValue();
                // Null values are skipped because Hashtable.put would throw on them.
                if (null != propVal) {
                    JobPropertyTag propKey = entry.getKey();
                    propertyMap.put(propKey.getTag(), propVal);
                    logger.info(String.format("    %s: %s", propKey.getTag(), propVal));
                }
            }
        }
    }
}
