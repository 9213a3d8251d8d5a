package com.drarinex.caas.client.common;

/**
 * Interface implemented by {@link CommandLineTools} to allow command line tool paths to be read but not written.
 * 
 * @see CommandLineTools
 */
public interface ReadOnlyCommandLineTools {
    /**
     * Default command line tool name for cov-manage-emit
     */
    static final String DEFAULT_COV_MANAGE_EMIT_BIN = "cov-manage-emit";
    /**
     * Default command line tool name for cov-emit-java
     */
    static final String DEFAULT_COV_EMIT_JAVA_BIN = "cov-emit-java";

    /**
     * Gets the path to the cov-manage-emit tool, either the default or the one set by calling {@link
     * com.drarinex.caas.client.common.CommandLineTools#setCovManageEmitBin(String)}
     * 
     * @return String path to the binary.
     */
    String getCovManageEmitBin();

    /**
     * Gets the path to the cov-emit-java tool, either the default or the one set by calling {@link
     * com.drarinex.caas.client.common.CommandLineTools#setCovEmitJavaBin(String)}
     * 
     * @return String path to the binary.
     */
    String getCovEmitJavaBin();
}
