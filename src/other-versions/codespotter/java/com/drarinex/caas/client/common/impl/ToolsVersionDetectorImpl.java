/*
 * Finds the installed tools version by resolving cov-manage-emit under toolsDir/bin, running it
 * with --ident, and returning the word that follows "version" in its output. Each failure is
 * rethrown as ToolsVersionDetectionFailedException, with a message and the original cause.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.CommandLine;
import com.drarinex.caas.client.common.ExecuteException;
import com.drarinex.caas.client.common.ExecutorFactory;
import com.drarinex.caas.client.common.ExecutorResult;
import com.drarinex.caas.client.common.ToolsVersionDetectionFailedException;
import com.drarinex.caas.client.common.ToolsVersionDetector;
import com.drarinex.caas.common.OperatingSystemDependencies;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ToolsVersionDetectorImpl implements ToolsVersionDetector {

    private ExecutorFactory executorFactory;
    private OperatingSystemDependencies operatingSystemDependencies;

    public ToolsVersionDetectorImpl(ExecutorFactory executorFactory, OperatingSystemDependencies operatingSystemDependencies){
        this.executorFactory = executorFactory;
        this.operatingSystemDependencies = operatingSystemDependencies;
    }

    @Override
    public String detectToolsVersion(File toolsDir) throws ToolsVersionDetectionFailedException {

        String toolsVersion = null;
        CommandLine commandLine = null;
        try{
            // resolveCommand reports a missing binary through FileNotFoundException, which is
            // caught below.
            File covManageEmitFile = operatingSystemDependencies.resolveCommand(new File(toolsDir, "bin"), "cov-manage-emit");
            commandLine = new CommandLine();
            commandLine.addArgument(covManageEmitFile.getAbsolutePath()).addArgument("--ident");
            // The exit code is not checked; stdout is parsed whatever the tool returned.
            ExecutorResult result = executorFactory.execute(commandLine);
            String ident = result.getStdOut();
            // Output is split on runs of whitespace and searched case-insensitively for "version".
            // For example, "cov-manage-emit Version X build" returns "X".
            String[] fields = ident.split("\\p{Space}+");
            for(int i=0; i < fields.length; i++) {
                if(fields[i].equalsIgnoreCase("version")){
                    // If "version" is the last token, or never appears, the method returns null
                    // rather than throwing.
                    if(i+1 < fields.length)
                        toolsVersion = fields[i+1];
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            throw new ToolsVersionDetectionFailedException(String.format("The cov-manage-emit binary could not be" +
                    " found in the directory %s - %s", toolsDir.getAbsolutePath(), e.getMessage()), e);
        } catch (UnsupportedEncodingException e) {
            throw new ToolsVersionDetectionFailedException(String.format("Unsupported encoding when reading the output of cov-manage-emit. - %s", e.getMessage()), e);
        }catch (ExecuteException e) {
            // commandLine has already been built before execute can throw, so the message can show
            // the command that failed.
            throw new ToolsVersionDetectionFailedException(String.format("An error occurred while executing the command %s. - %s", commandLine.getCommand(), e.getMessage()), e);
        }
        return toolsVersion;
    }
}
