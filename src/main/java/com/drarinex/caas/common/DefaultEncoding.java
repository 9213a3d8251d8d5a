/*
 * Shared string names for the UTF-8 charset and the MD5 digest algorithm.
 */
package com.drarinex.caas.common;

public interface DefaultEncoding {

	public final static String Utf8 = "UTF-8";
	public final static String MD5 = "MD5";
}
