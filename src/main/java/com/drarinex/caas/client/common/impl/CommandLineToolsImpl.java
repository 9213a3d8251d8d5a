/*
 * Holds the paths to the cov-manage-emit and cov-emit-java tools, starting from the default names
 * passed through OperatingSystemDependencies.makeBinaryName and replaceable through the setters,
 * which check each new value before storing it.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.CommandLineTools;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.OperatingSystemDependencies;

public class CommandLineToolsImpl implements CommandLineTools {

    private String covManageEmitBin;
    private String covEmitJavaBin;

    /**
     * Defaults are set here, so the getters return a value even if no setter is ever called.
     */
    public CommandLineToolsImpl(final OperatingSystemDependencies operatingSystemDependencies) {
        covManageEmitBin = operatingSystemDependencies.makeBinaryName(DEFAULT_COV_MANAGE_EMIT_BIN);
        covEmitJavaBin = operatingSystemDependencies.makeBinaryName(DEFAULT_COV_EMIT_JAVA_BIN);
    }

    @Override
    public String getCovManageEmitBin() {
        return covManageEmitBin;
    }

    @Override
    public void setCovManageEmitBin(final String covManageEmitBin) {
        // The check runs before the assignment, so a value it rejects never replaces the current
        // path.
        ValidationUtils.checkNotNullOrEmpty(covManageEmitBin, "covManageEmitBin");
        this.covManageEmitBin = covManageEmitBin;
    }

    @Override
    public String getCovEmitJavaBin() {
        return covEmitJavaBin;
    }

    @Override
    public void setCovEmitJavaBin(final String covEmitJavaBin) {
        ValidationUtils.checkNotNullOrEmpty(covEmitJavaBin, "covEmitJavaBin");
        this.covEmitJavaBin = covEmitJavaBin;
    }

}
