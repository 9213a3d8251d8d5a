package com.drarinex.caas.common.metadata;

/**
 * A job property that the client detects itself, e.g. from the source control checkout.
 */
public interface JobPropertyTag {

	/**
	 * @return the name of the job property, e.g. "svn.url".
	 */
	String getTag();
}
