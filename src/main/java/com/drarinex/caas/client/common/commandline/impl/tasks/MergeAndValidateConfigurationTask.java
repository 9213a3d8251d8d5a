/*
 * Decides which configuration file the job will use and, if that file exists, validates it and
 * reads it into a configuration object. An explicitly given file wins; otherwise the base
 * directory tree is searched, skipping the intermediate directory, and every match is merged into
 * one temporary file. The chosen file is handed to the file supplier before validation, and the
 * parsed configuration only after validation passes, so later tasks that read either supplier
 * depend on this task having run first. Invalid configuration ends the task with an exception,
 * while finding nothing still counts as success.
 */
package com.drarinex.caas.client.common.commandline.impl.tasks;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.ConfigurationAccess;
import com.drarinex.caas.client.common.ConfigurationAccessException;
import com.drarinex.caas.client.common.ValidationResult;
import com.drarinex.caas.client.common.commandline.DeferredSupplier;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.common.config.drarinex.Configuration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * A task for merging any configuration files found in the source directory.
 * See {@link ConfigurationAccess#mergeConfigurationToTemporaryFile}
 */
public class MergeAndValidateConfigurationTask implements Task {
    private final Logger logger;
    private final Analyzer analyzer;
    private final ConfigurationAccess configurationAccess;
    /**
     * Root of the recursive search for configuration files; it is only used when no explicit file
     * was given.
     */
    private final File baseDir;
    /**
     * Directory subtree excluded from the search, so files under it are never picked up as user
     * configuration.
     */
    private final File intermediateDirectory;
    /**
     * Explicit configuration file, which unlike the other arguments may be null; null switches
     * execute to searching the base directory.
     */
    private final File configurationFile;
    private final DeferredSupplier<File> configurationFileSupplier;
    private final DeferredSupplier<Configuration> configurationSupplier;

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo("Get configuration", "Merge and validate " +
            "configuration files for all projects");

    /**
     * Every argument except configurationFile must be non-null; a null one throws
     * NullPointerException here rather than failing later in execute.
     */
    public MergeAndValidateConfigurationTask(ILoggerFactory loggerFactory, Analyzer analyzer,
            ConfigurationAccess configurationAccess, File baseDir,
            File intermediateDirectory, File configurationFile,
            DeferredSupplier<File> configurationFileSupplier,
            DeferredSupplier<Configuration> configurationSupplier){
        this.logger = loggerFactory.getLogger(getClass().getName());
        this.analyzer = Preconditions.checkNotNull(analyzer);
        this.configurationAccess = Preconditions.checkNotNull(configurationAccess);
        this.baseDir = Preconditions.checkNotNull(baseDir);
        this.intermediateDirectory = Preconditions.checkNotNull(intermediateDirectory);
        this.configurationFile = configurationFile;
        this.configurationFileSupplier = Preconditions.checkNotNull(configurationFileSupplier);
        this.configurationSupplier = Preconditions.checkNotNull(configurationSupplier);
    }

    public TaskInfo getTaskInfo(){
        return TASK_INFO;
    }

    public boolean execute() throws Exception {
        File configurationFile;
        if( null != this.configurationFile ){
            configurationFile = this.configurationFile;
            // The explicit file is supplied even if it does not exist; in that case the validation
            // block below is skipped and no configuration is supplied.
            configurationFileSupplier.supply( configurationFile );
        } else {
            // Find any configuration files which might have been specified
            IOFileFilter[] nameFileFilters = new IOFileFilter[AnalyzerFileLocations.CONFIGURATION_FILENAMES.length];
            for (int i = 0; i < AnalyzerFileLocations.CONFIGURATION_FILENAMES.length; i++) {
                nameFileFilters[i] = FileFilterUtils.nameFileFilter(AnalyzerFileLocations.CONFIGURATION_FILENAMES[i],
                        IOCase.INSENSITIVE);
            }
            // Matching is by file name only, case-insensitively, against any entry in
            // CONFIGURATION_FILENAMES, at any depth below baseDir.
            Collection<File> configFiles = FileUtils.listFiles(baseDir, FileFilterUtils.or(nameFileFilters),
                    new IOFileFilter() {

                        public boolean accept(File dir, String name) {
                            // Directories are compared with File.equals, which compares path
                            // names, so the intermediate directory only matches when it is written
                            // in the same path form as the directories being listed.
                            return !intermediateDirectory.equals(dir);
                        }

                        public boolean accept(File file) {
                            return !intermediateDirectory.equals(file);
                        }
                    });
            // With several matches, all of them go to one merge call, and the merged temporary
            // file becomes the job's configuration file.
            if (!configFiles.isEmpty()) {
                // Merge the configuration file if any part of it was found
                configurationFile = configurationAccess.mergeConfigurationToTemporaryFile(configFiles);
                configurationFileSupplier.supply(configurationFile);
            } else {
                // Nothing was found, so neither supplier receives a value and the task still
                // returns true.
                configurationFile = null;
            }
        }

        // Validate the configuration if we merged it or it was specified
        if( null != configurationFile && configurationFile.exists() ){
            ValidationResult validationResult = analyzer.validateConfigurationFile(configurationFile);
            if( !validationResult.isValid() ){
                // The validator's problem description becomes the exception message, which stops
                // the task after the file supplier has already been given the file.
                throw new ConfigurationAccessException(validationResult.getProblemDescription());
            }

            Configuration configuration = configurationAccess.readConfigurationFile(configurationFile);
            configurationSupplier.supply(configuration);
            logger.debug("The configuration file '{}' will be submitted with the analysis job", configurationFile);
        }

        // Failures are reported only as exceptions; the return value is true on every path that
        // gets here.
        return true;
    }
}
