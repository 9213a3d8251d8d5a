/*
 * Runs git in a base directory to decide whether it lies in a work tree and, if so, records the
 * remote origin url, current branch and commit as job properties. Each git call goes through
 * execute, which turns a non-zero exit into null, so a missing remote or branch just leaves that
 * property out. Only a failure to run git or to decode its output is reported as an error,
 * together with whatever properties were already collected.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.SCM;
import com.drarinex.caas.client.common.SCMDetectionResult;
import com.drarinex.caas.client.common.SCMException;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.exec.CommandLine;
import com.drarinex.caas.common.exec.ExecuteException;
import com.drarinex.caas.common.exec.ExecutorFactory;
import com.drarinex.caas.common.exec.ExecutorResult;
import com.drarinex.caas.common.metadata.GitSCMJobPropertyTag;
import com.drarinex.caas.common.metadata.JobPropertyTag;
import com.drarinex.caas.common.utils.ConfigUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Detects a git working tree with the <code>git</code> command and gives its remote origin url, branch and commit.
 */
public class GitSCM implements SCM {

	protected final ExecutorFactory executorFactory;

	public GitSCM(ExecutorFactory executorFactory) {
		ValidationUtils.checkNotNull(executorFactory, "executorFactory");
		this.executorFactory = executorFactory;
	}

	@Override
	public String getName() {
		return "git";
	}

	@Override
	public SCMDetectionResult detect(File baseDir) throws SCMException {
		// Keeps insertion order and is handed to every result, error results included, so partial
		// findings are kept.
		Map<JobPropertyTag, String> properties = new LinkedHashMap<JobPropertyTag, String>();
		try {
			// The git executable comes from the system property drarinex.caas.client.scm.gitBin,
			// with "git" given as the default.
			String gitBin = ConfigUtils.getProperty(System.getProperty("drarinex.caas.client.scm.gitBin"), new String[]{ }, "git");
			// Anything but exactly "true", including null from a failed command such as outside a
			// repository, means no work tree. It is returned as not detected and without error.
			if (!"true".equals(execute(new CommandLine(baseDir).addArgument(gitBin).addArgument("rev-parse").addArgument("--is-inside-work-tree")))) {
				return new SCMDetectionResult(this.getName(), false, properties, false, null, null);
			}
			putProperty(properties, GitSCMJobPropertyTag.GitURL,
					execute(new CommandLine(baseDir).addArgument(gitBin).addArgument("config").addArgument("--get").addArgument("remote.origin.url")));
			String branch = execute(new CommandLine(baseDir).addArgument(gitBin).addArgument("rev-parse").addArgument("--abbrev-ref").addArgument("HEAD"));
			// A detached HEAD is on no branch.
			putProperty(properties, GitSCMJobPropertyTag.GitBranch, "HEAD".equals(branch) ? null : branch);
			putProperty(properties, GitSCMJobPropertyTag.GitCommit,
					execute(new CommandLine(baseDir).addArgument(gitBin).addArgument("rev-parse").addArgument("HEAD")));
			return new SCMDetectionResult(this.getName(), true, properties, false, null, null);
		} catch (UnsupportedEncodingException e) {
			return new SCMDetectionResult(this.getName(), false, properties, true, String.format("Unsupported encoding when reading the output of git - %s", e.getMessage()), e);
		} catch (ExecuteException e) {
			return new SCMDetectionResult(this.getName(), false, properties, true, String.format("An error occurred while invoking git - %s", e.getMessage()), e);
		}
	}

	private static void putProperty(Map<JobPropertyTag, String> properties, GitSCMJobPropertyTag tag, String value) {
		// Null and empty values are left out, so callers see an absent key rather than an empty
		// string.
		if (!Strings.isNullOrEmpty(value)) {
			properties.put(tag, value);
		}
	}

	/*
	 * Gives the trimmed standard output, or null if the command failed.
	 * This method is protected to allow tests to override the functionality
	 */
	protected String execute(CommandLine commandLine) throws ExecuteException, UnsupportedEncodingException {
		ExecutorResult result = this.executorFactory.execute(commandLine);
		// Trimming drops the trailing newline git prints. Both the exact "true" comparison and the
		// stored values depend on this.
		return result.getReturnCode() == 0 ? result.getStdOut().trim() : null;
	}
}
