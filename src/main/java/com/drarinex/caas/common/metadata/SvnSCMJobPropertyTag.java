package com.drarinex.caas.common.metadata;

/**
 * The job properties detected from a Subversion working copy ("svn info").
 */
public enum SvnSCMJobPropertyTag implements JobPropertyTag {
	SvnURL("svn.url"),
	SvnRoot("svn.root"),
	SvnRevision("svn.revision");

	private final String tag;

	private SvnSCMJobPropertyTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String getTag() {
		return tag;
	}
}
