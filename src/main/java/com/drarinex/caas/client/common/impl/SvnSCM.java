/*
 * Detects a Subversion working copy by running svn info in a given directory and reading selected
 * fields from its output. detect builds the command, execute runs it and returns standard output
 * only on a zero exit code, and each Key: value line whose key is in svnPropertyTagMap becomes a
 * job property. A non-zero exit reports not detected, and execution or encoding failures become a
 * result carrying an error message and the cause rather than being thrown.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.SCM;
import com.drarinex.caas.client.common.SCMDetectionResult;
import com.drarinex.caas.client.common.SCMException;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.exec.CommandLine;
import com.drarinex.caas.common.exec.ExecuteException;
import com.drarinex.caas.common.exec.ExecutorFactory;
import com.drarinex.caas.common.exec.ExecutorResult;
import com.drarinex.caas.common.metadata.JobPropertyTag;
import com.drarinex.caas.common.metadata.SvnSCMJobPropertyTag;
import com.drarinex.caas.common.utils.ConfigUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SvnSCM implements SCM {
	/**
	 * Maps svn info field names to job property tags; lines with any other key are ignored.
	 */
	private static Map<String, SvnSCMJobPropertyTag> svnPropertyTagMap = new HashMap<String, SvnSCMJobPropertyTag>();
	static {
		svnPropertyTagMap.put("URL", SvnSCMJobPropertyTag.SvnURL);
		svnPropertyTagMap.put("Repository Root", SvnSCMJobPropertyTag.SvnRoot);
		svnPropertyTagMap.put("Revision", SvnSCMJobPropertyTag.SvnRevision);
	}
	
	protected final ExecutorFactory executorFactory;

	public SvnSCM(ExecutorFactory executorFactory) {
		ValidationUtils.checkNotNull(executorFactory, "executorFactory");
		this.executorFactory = executorFactory;
	}
	
	@Override
	public String getName() {
		return "subversion";
	}

	@Override
	public SCMDetectionResult detect(File baseDir) throws SCMException {
		SCMDetectionResult scmDetectionResult = null;
		// Insertion-ordered, so properties keep the order in which svn info printed them; a
		// repeated key keeps its first position but takes the last value.
		Map<JobPropertyTag, String> properties = new LinkedHashMap<JobPropertyTag, String>();
		try {
			String svnBin = ConfigUtils.getProperty(System.getProperty("drarinex.caas.client.scm.svnBin"), new String[]{ }, "svn");
			CommandLine svnInfoCmd = new CommandLine(baseDir).addArgument(svnBin).addArgument("info");
			String svnInfoRawOutput = execute(svnInfoCmd);
			if(svnInfoRawOutput != null) {
				String[] svnInfoLines = svnInfoRawOutput.split("\n");
				for(String  svnInfoLine : svnInfoLines) {
					// Splitting only at the first colon keeps values that contain colons, such as
					// URLs, whole; trim also removes a trailing carriage return left by splitting
					// on newline.
					String[] lineSplit = svnInfoLine.split(":", 2);
					if(lineSplit.length == 2) {
						SvnSCMJobPropertyTag tag = svnPropertyTagMap.get(lineSplit[0].trim());
						if(tag != null) {
							String propVal = lineSplit[1].trim();
							properties.put(tag, propVal);
						}
					}
				}
				scmDetectionResult = new SCMDetectionResult(this.getName(), true, properties, false, null, null);
			} else {
				scmDetectionResult = new SCMDetectionResult(this.getName(), false, properties, false, null, null);
			}
		} catch (UnsupportedEncodingException e) {
			scmDetectionResult = new SCMDetectionResult(this.getName(), false, properties, true, String.format(Messages.getString("SvnSCM.UnsupportedScmEncodingError"), e.getMessage()), e);
		} catch (ExecuteException e) {
			scmDetectionResult = new SCMDetectionResult(this.getName(), false, properties, true, String.format(Messages.getString("SvnSCM.ErrorInvokingSvn"), e.getMessage()), e);
		}
		return scmDetectionResult;
	}

	/*
	 * This method is protected to allow tests to override the functionality
	 */
	protected String execute(CommandLine commandLine) throws ExecuteException, UnsupportedEncodingException {
		ExecutorResult result = this.executorFactory.execute(commandLine);
		// A non-zero exit code is mapped to null, which detect reads as no working copy.
		return result.getReturnCode() == 0 ? result.getStdOut() : null;
	}

}
