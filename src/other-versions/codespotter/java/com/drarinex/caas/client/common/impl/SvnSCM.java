/*
 * Detects a Subversion working copy by running "svn info" in the base directory. It collects the
 * URL, repository root and revision, and derives a stream name from the URL's path. Execution and
 * encoding failures are recorded in the returned result instead of being thrown.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.CommandLine;
import com.drarinex.caas.client.common.ExecuteException;
import com.drarinex.caas.client.common.ExecutorFactory;
import com.drarinex.caas.client.common.ExecutorResult;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.SCM;
import com.drarinex.caas.client.common.SCMDetectionResult;
import com.drarinex.caas.client.common.SCMException;
import com.drarinex.caas.common.metadata.JobPropertyTag;
import com.drarinex.caas.common.metadata.SvnSCMJobPropertyTag;
import com.drarinex.caas.common.utils.ConfigUtils;
import com.drarinex.caas.common.utils.StringUtils;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.drarinex.caas.client.common.impl.utils.ValidationUtils.checkNotNull;

public class SvnSCM implements SCM {
    /**
     * Maps "svn info" labels to property tags. Only these three labels are kept; every other line
     * of output is ignored.
     */
    private static Map<String, SvnSCMJobPropertyTag> svnPropertyTagMap = new HashMap<String, SvnSCMJobPropertyTag>();

    static {
        svnPropertyTagMap.put("URL", SvnSCMJobPropertyTag.SvnURL);
        svnPropertyTagMap.put("Repository Root", SvnSCMJobPropertyTag.SvnRoot);
        svnPropertyTagMap.put("Revision", SvnSCMJobPropertyTag.SvnRevision);
    }

    protected final ExecutorFactory executorFactory;

    public SvnSCM(ExecutorFactory executorFactory) {
        checkNotNull(executorFactory, "executorFactory");
        this.executorFactory = executorFactory;
    }

    public String getName() {
        return "svn";
    }

    public SCMDetectionResult detect(File baseDir) throws SCMException {
        SCMDetectionResult scmDetectionResult = null;
        Map<JobPropertyTag, String> properties = new LinkedHashMap<JobPropertyTag, String>();

        try {
            String svnBin = ConfigUtils.getProperty(System.getProperty("drarinex.caas.client.scm.svnBin"),
                    null, "svn");
            CommandLine svnInfoCmd = new CommandLine(baseDir).addArgument(svnBin).addArgument("info");
            String svnInfoRawOutput = execute(svnInfoCmd);
            // A nonzero exit from svn, as mapped to null by execute, gives a negative result
            // without an error message or cause.
            if (svnInfoRawOutput == null) {
                scmDetectionResult = new SCMDetectionResult(getName(), false, properties, null, false, null, null);
            } else {
                String streamName = null;

                // Lines are split on "\n" only. Any trailing "\r" is removed by the trims below.
                String[] svnInfoLines = svnInfoRawOutput.split("\n");
                for (String svnInfoLine : svnInfoLines) {
                    String[] lineSplit = svnInfoLine.split(":", 2);
                    if (lineSplit.length == 2) {
                        // A label that appears twice keeps its last value, because put overwrites
                        // the earlier one.
                        SvnSCMJobPropertyTag tag = svnPropertyTagMap.get(lineSplit[0].trim());
                        if (tag != null) {
                            String propVal = lineSplit[1].trim();
                            properties.put(tag, propVal);
                        }
                    }
                }
                // A stream name is only derived when a URL was reported; without one it stays
                // null.
                if(properties.containsKey(SvnSCMJobPropertyTag.SvnURL)) {
                    String path;
                    String svnUrl = properties.get(SvnSCMJobPropertyTag.SvnURL);
                    String svnRoot = properties.get(SvnSCMJobPropertyTag.SvnRoot);
                    try {
                        if (!StringUtils.isStringNullOrEmpty(svnRoot) &&
                            svnUrl.contains(svnRoot) &&
                            !svnUrl.equals(svnRoot)) {
                            path = svnUrl.substring(svnRoot.length());
                        } else {
                            URI uri = new URI(svnUrl);
                            path = uri.getPath();
                        }
                        // An empty path or a bare "/" leaves streamName null. For a longer path,
                        // the leading slash is dropped before splitting on "/".
                        if (!StringUtils.isStringNullOrEmpty(path) && !path.equals("/")) {
                            String[] pathParts = path.substring(1).split("/");
                            if (pathParts.length >= 2) {
                                streamName = Joiner.on('-').join(pathParts);
                            } else{
                                // A single segment is used as it stands. "/proj/" also gives just
                                // "proj", because split drops the trailing empty part.
                                streamName = pathParts[0];
                            }
                        }
                    } catch (URISyntaxException e) {
                    }
                }

                // Detection counts as successful even if a malformed URL caused the
                // URISyntaxException above to leave streamName null.
                scmDetectionResult = new SCMDetectionResult(getName(), true, properties,
                        streamName, false, null, null);
            }
        } catch (UnsupportedEncodingException e) {
            // Failures are returned with a formatted message and the exception as cause. Nothing
            // is rethrown from this method.
            scmDetectionResult = new SCMDetectionResult(getName(), false, properties, null, true,
                    String.format(Messages.getString("SvnSCM.UnsupportedScmEncodingError"), e.getMessage()), e);
        } catch (ExecuteException e) {
            scmDetectionResult = new SCMDetectionResult(getName(), false, properties, null, true,
                    String.format(Messages.getString("SvnSCM.ErrorInvokingSvn"), e.getMessage()), e);
        }

        return scmDetectionResult;
    }

    /**
     * Returns stdout only for a zero exit code, otherwise null. detect reads null as "not a
     * working copy".
     */
    protected String execute(CommandLine commandLine) throws ExecuteException, UnsupportedEncodingException {
        ExecutorResult result = executorFactory.execute(commandLine);
        return result.getReturnCode() == 0 ? result.getStdOut() : null;
    }
}
