package com.drarinex.caas.common;

/**
 * Provides constants for consistent algorithm names.
 *
 */
public interface DefaultAlgorithms {
    public static final String MD5 = "MD5";
}
