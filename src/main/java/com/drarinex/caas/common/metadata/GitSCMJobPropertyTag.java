package com.drarinex.caas.common.metadata;

/**
 * The job properties detected from a git working tree.
 */
public enum GitSCMJobPropertyTag implements JobPropertyTag {
	GitURL("git.url"),
	GitBranch("git.branch"),
	GitCommit("git.commit");

	private final String tag;

	private GitSCMJobPropertyTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String getTag() {
		return tag;
	}
}
