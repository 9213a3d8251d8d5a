/*
 * Settles which configuration file, if any, goes with the job, and checks it. An explicitly given
 * file is used as is; otherwise the base directory tree is searched for any of the known
 * configuration file names, ignoring case and skipping the intermediate directory, and all matches
 * are merged into one temporary file. The chosen file is handed to the file supplier. If it
 * exists, the analyzer validates it, and it is then parsed and handed to the configuration
 * supplier. The task returns true whenever it does not throw, including when no configuration is
 * found at all.
 */
package com.drarinex.caas.client.common.commandline.impl.tasks;

import static com.google.common.base.Preconditions.checkNotNull;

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

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class MergeAndValidateConfigurationTask implements Task {

    private final Logger logger;
    private final Analyzer analyzer;
    private final ConfigurationAccess configurationAccess;
    private final File baseDir;
    private final File intermediateDirectory;
    private final File configurationFile;
    private final DeferredSupplier<File> configurationFileSupplier;
    private final DeferredSupplier<Configuration> configurationSupplier;

    /**
     * getTaskInfo returns this same instance, so tests can compare against it directly.
     */
    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo(
            "Get configuration",
            "Merge and validate configuration files for all projects"
    );

    public MergeAndValidateConfigurationTask(ILoggerFactory loggerFactory,
                                    Analyzer analyzer,
                                    ConfigurationAccess configurationAccess,
                                    File baseDir,
                                    final File intermediateDirectory,
                                    File configurationFile,
                                    DeferredSupplier<File> configurationFileSupplier,
                                    DeferredSupplier<Configuration> configurationSupplier) {
        logger = loggerFactory.getLogger(this.getClass().getName());
        this.analyzer = checkNotNull(analyzer);
        this.configurationAccess = checkNotNull(configurationAccess);
        this.baseDir = checkNotNull(baseDir);
        this.intermediateDirectory = checkNotNull(intermediateDirectory);
        // Unlike the other arguments this one may be null, and null is what makes execute search
        // the base directory instead.
        this.configurationFile = configurationFile;
        this.configurationFileSupplier = checkNotNull(configurationFileSupplier);
        this.configurationSupplier = checkNotNull(configurationSupplier);
    }

    @Override
    public TaskInfo getTaskInfo() {
        return TASK_INFO;
    }

    @Override
    public boolean execute() throws Exception {
        final File configurationFile;
        if (null != this.configurationFile) {
            // Configuration file provided explicitly
            configurationFile = this.configurationFile;
            // An explicit file is supplied even before its existence is checked, so later tasks
            // receive it even if the path is missing; in that case validation and parsing are
            // skipped below.
            configurationFileSupplier.supply(configurationFile);
        } else {
            // Search for configuration files in the base directory or subdirectories, *excluding* the
            // intermediate directory
            final IOFileFilter[] nameFileFilters = new IOFileFilter[AnalyzerFileLocations.CONFIGURATION_FILENAMES.length];
            // One name filter per known file name, each ignoring case; combined with or below, a
            // file matching any one of them is collected.
            for (int i = 0; i < AnalyzerFileLocations.CONFIGURATION_FILENAMES.length; ++i) {
                nameFileFilters[i] = FileFilterUtils.nameFileFilter(AnalyzerFileLocations.CONFIGURATION_FILENAMES[i], IOCase.INSENSITIVE);
            }
            // The third argument is the directory filter, which decides which subdirectories are
            // descended into. Rejecting the intermediate directory keeps files written there out
            // of the merge. The comparison uses File.equals, so it matches by pathname rather than
            // by resolved location.
            final Collection<File> configFiles = FileUtils.listFiles(
                    baseDir, FileFilterUtils.or(nameFileFilters),
                    new IOFileFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return !intermediateDirectory.equals(dir);
                        }

                        @Override
                        public boolean accept(File file) {
                            return !intermediateDirectory.equals(file);
                        }
                    }
            );
            // Even a single match goes through the merge, so in this branch the supplied file is
            // always the temporary merged file.
            if (!configFiles.isEmpty()) {
                configurationFile = configurationAccess.mergeConfigurationToTemporaryFile(configFiles);
                configurationFileSupplier.supply(configurationFile);
            } else {
                // No configuration. Skip this part of the upload and return successfully from this task
                configurationFile = null;
            }
        }
        // Null means the search found nothing. The exists check also covers an explicit path that
        // is missing; either way the configuration supplier is left unset.
        if (null != configurationFile && configurationFile.exists()) {
            // Validate
            ValidationResult validationResult = analyzer.validateConfigurationFile(configurationFile);
            if (!validationResult.isValid()) {
                // An invalid file aborts the whole task with an exception rather than a false
                // return.
                throw new ConfigurationAccessException(validationResult.getProblemDescription());
            }
            // Read the configuration into the object model
            Configuration configuration = configurationAccess.readConfigurationFile(configurationFile);
            // Save it for use by later tasks
            configurationSupplier.supply(configuration);
            logger.debug("The configuration file '{}' will be submitted with the analysis job", configurationFile);
        }
        return true;
    }
}
