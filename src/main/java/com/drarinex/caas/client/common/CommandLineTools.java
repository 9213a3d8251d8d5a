package com.drarinex.caas.client.common;

/**
 * Use this interface to provide explicit paths to the command-line tools the client uses. This can be used as an alternative to ensuring
 * those tools exist in the PATH for your client.
 */
public interface CommandLineTools extends ReadOnlyCommandLineTools {
    /**
     * Set the path to the cov-manage-emit tool.
     * 
     * @param covManageEmitBin
     *            String path to the binary.
     */
    void setCovManageEmitBin(String covManageEmitBin);

    /**
     * Set the path to the cov-emit-java tool.
     * 
     * @param covEmitJavaBin
     *            String path to the binary.
     */
    void setCovEmitJavaBin(String covEmitJavaBin);
}
