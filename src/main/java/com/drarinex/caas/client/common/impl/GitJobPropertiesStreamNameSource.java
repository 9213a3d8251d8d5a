/*
 * Builds a stream name from already collected git url and branch job properties. The url's
 * repository path becomes dash-separated segments, and the branch is appended when present.
 * Without job properties or a usable path, the result carries no name.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.StreamNameResult;
import com.drarinex.caas.client.common.StreamNameSource;
import com.drarinex.caas.client.common.StreamNameValidator;
import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.client.common.domain.Property;
import com.drarinex.caas.common.metadata.GitSCMJobPropertyTag;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Derives the stream name from the git job properties: the path of the remote origin url without ".git", then the
 * branch, joined by '-'. For example "https://host/team/project.git" on branch "main" gives "team-project-main".
 */
public class GitJobPropertiesStreamNameSource implements StreamNameSource {
	private final JobPropertyResult jobPropertyResult;

	public GitJobPropertiesStreamNameSource(JobPropertyResult jobPropertyResult) {
		this.jobPropertyResult = Preconditions.checkNotNull(jobPropertyResult);
	}

	@Override
	public StreamNameResult sourceStreamName() {
		String streamName = null;
		JobProperties jobProperties = this.jobPropertyResult.getJobProperties();
		if (null != jobProperties) {
			String path = pathOf(findValue(jobProperties, GitSCMJobPropertyTag.GitURL));
			if (!Strings.isNullOrEmpty(path)) {
				streamName = Joiner.on('-').skipNulls().join(Joiner.on('-').join(Splitter.on('/').omitEmptyStrings().split(path)),
						Strings.emptyToNull(findValue(jobProperties, GitSCMJobPropertyTag.GitBranch)));
			}
		}
		// An empty name is passed on as null rather than validated; the source label is set either
		// way.
		return new StreamNameResult(
				!Strings.isNullOrEmpty(streamName) ? StreamNameValidator.validatedStreamName(streamName) : null,
				"Git job properties");
	}

	@Override
	public String getUserFriendlyDescription() {
		return "Git remote origin url and checked out branch which map to job properties \"git.url\" and \"git.branch\" respectively";
	}

	private static String findValue(JobProperties jobProperties, GitSCMJobPropertyTag tag) {
		Property property = SvnJobPropertiesStreamNameSource.findProperty(jobProperties, tag);
		return null == property ? null : property.getValue();
	}

	/*
	 * The path of a url such as "https://host/a/b.git" or "git@host:a/b.git" (both give "a/b"), or of a local path.
	 */
	private static String pathOf(String url) {
		if (Strings.isNullOrEmpty(url)) {
			return null;
		}
		String path = url;
		if (url.contains("://")) {
			try {
				path = new URI(url).getPath();
			} catch (URISyntaxException e) {
				return null;
			}
		} else if (url.indexOf(':') >= 0) {
			// With no scheme, everything after the first ':' is taken as the path; a url with no
			// ':' is kept whole as a local path.
			path = url.substring(url.indexOf(':') + 1);
		}
		return null == path ? null : path.replaceAll("(\\.git)?/*$", "");
	}
}
