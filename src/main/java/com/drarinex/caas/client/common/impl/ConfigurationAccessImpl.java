/*
 * Reads and writes Configuration objects through ConfigurationParser, and combines several
 * configuration files into one. Every file or parse error is rethrown as
 * ConfigurationAccessException carrying the file path, and streams are closed in finally blocks.
 * Merging reads each file with readConfigurationFile, folds the results with mergedWith, and
 * writes the outcome to a temporary file with writeConfiguration; a single input skips all of
 * that. Parser creation and temporary-file creation go through protected methods so tests can
 * replace them.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.ConfigurationAccess;
import com.drarinex.caas.client.common.ConfigurationAccessException;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.config.ConfigurationException;
import com.drarinex.caas.common.config.ConfigurationParser;
import com.drarinex.caas.common.config.drarinex.Configuration;
import com.drarinex.caas.common.config.drarinex.MergeFailedException;
import com.drarinex.caas.common.utils.StringUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * A class that provides access to a configuration file.
 */
public class ConfigurationAccessImpl implements ConfigurationAccess {

    /** The prefix for the filename to which merged configuration files are written. */
    private static final String MERGED_FILENAME = "drarinex";

    /** The suffix for the filename to which merged configuration files are written. */
    private static final String MERGED_FILENAME_SUFFIX = ".yml";

    private final Logger logger;

    public ConfigurationAccessImpl(ILoggerFactory loggerFactory) {
        // A null logger factory is rejected here rather than failing later on first use.
        ValidationUtils.checkNotNull(loggerFactory, "loggerFactory");
        logger = loggerFactory.getLogger(getClass().getName());
    }

    @Override
    public Configuration readConfigurationFile(File configurationFile) throws ConfigurationAccessException {
        // Declared outside the try so the finally block can close it; it stays null if the file
        // could not be opened.
        FileInputStream inputStream = null;
        try {
            logger.debug(String.format("Reading configuration from %s", configurationFile.getPath()));
            ConfigurationParser<Configuration> configurationParser = createConfigurationParser();
            inputStream = new FileInputStream(configurationFile);
            // A missing file and a parse failure produce the same message key, filled with the
            // path and the underlying message.
            return configurationParser.parseConfiguration(inputStream);
        } catch (ConfigurationException e) {
            throw new ConfigurationAccessException(String.format(Messages.getString("DrarinexConfigurationAccessImpl.FailedToReadConfigFileError"),
                    configurationFile.getPath(), e.getMessage()), e);
        } catch (FileNotFoundException e) {
            throw new ConfigurationAccessException(String.format(Messages.getString("DrarinexConfigurationAccessImpl.FailedToReadConfigFileError"),
                    configurationFile.getPath(), e.getMessage()), e);
        } finally {
            if (inputStream != null) {
                // An exception from close propagates out of finally, so it reaches the caller even
                // after a successful parse.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new ConfigurationAccessException(String.format(Messages.getString("DrarinexConfigurationAccessImpl.FailedToReadConfigFileError"),
                            configurationFile.getPath(), e.getMessage()), e);
                }
            }
        }
    }

    @Override
    public void writeConfiguration(File configurationFile, Configuration configuration) throws ConfigurationAccessException {
        // Both arguments are checked before the output stream is opened, so a null configuration
        // never truncates an existing file.
        ValidationUtils.checkNotNull(configurationFile, "configurationFile");
        ValidationUtils.checkNotNull(configuration, "configuration");
        FileOutputStream outputStream = null;
        try {
            logger.debug(String.format("Saving configuration file to %s", configurationFile.getPath()));
            ConfigurationParser<Configuration> configurationParser = createConfigurationParser();
            // Opening creates the file or truncates an existing one; it fails with
            // FileNotFoundException if the path is a directory or cannot be created.
            outputStream = new FileOutputStream(configurationFile);
            configurationParser.writeConfiguration(outputStream, configuration);
        } catch (ConfigurationException e) {
            throw new ConfigurationAccessException(String.format(Messages.getString("DrarinexConfigurationAccessImpl.FailedToWriteConfigFileError"),
                    configurationFile.getPath(), e.getMessage()), e);
        } catch (FileNotFoundException e) {
            throw new ConfigurationAccessException(String.format(Messages.getString("DrarinexConfigurationAccessImpl.FailedToWriteConfigFileError"),
                    configurationFile.getPath(), e.getMessage()), e);
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new ConfigurationAccessException(String.format(Messages.getString("DrarinexConfigurationAccessImpl.FailedToWriteConfigFileError"),
                            configurationFile.getPath(), e.getMessage()), e);
                }
            }
        }
    }

    @Override
    public File mergeConfigurationToTemporaryFile(Iterable<File> configurationFiles) throws ConfigurationAccessException {
        ValidationUtils.checkNotNull(configurationFiles, "configurationFiles");

        try {
            // Iterables.size walks the input once and the loop below walks it again, so the
            // Iterable must yield the same files each time.
            int configCount = Iterables.size(configurationFiles);
            if (configCount == 0) {
                throw new ConfigurationAccessException("At least one configuration file must be specified");
            } else {
                final File mergedConfigurationFile;
                // A single file is handed back itself: it is not read or validated and no
                // temporary copy is made.
                if (configCount == 1) {
                    // If just one configuration file was specified then just pass it back.
                    mergedConfigurationFile = configurationFiles.iterator().next();
                }
                else {
                    // Folds left: for files a, b and c the result is a.mergedWith(b), then that
                    // result mergedWith(c); the first file read becomes the base.
                    Configuration mergedConfiguration = null;
                    for (File configFile : configurationFiles) {
                        if (null == mergedConfiguration) {
                            mergedConfiguration = readConfigurationFile(configFile);
                        } else {
                            Configuration configurationToMerge = readConfigurationFile(configFile);
                            try {
                                mergedConfiguration = mergedConfiguration.mergedWith(configurationToMerge);
                            } catch (MergeFailedException e) {
                                // The message names the file being merged in, not the accumulated
                                // result.
                                throw new ConfigurationAccessException(String.format(
                                    "An error occurred while merging the configuration in the file '%s' - %s",
                                    configFile.getAbsolutePath(),
                                    e.getMessage()), e);
                            }
                        }
                    }

                    // Created only after every input is read and merged, so a read or merge
                    // failure leaves no temporary file behind.
                    mergedConfigurationFile = createTemporaryMergedFile();
                    logger.debug(String.format(
                        "Writing merged configuration from files [%s] to %s",
                        Joiner.on(StringUtils.S_NL).join(configurationFiles),
                        mergedConfigurationFile));
                    writeConfiguration(mergedConfigurationFile, mergedConfiguration);
                }

                return mergedConfigurationFile;
            }
        } catch (IOException e) {
            throw new ConfigurationAccessException(String.format(
                Messages.getString("DrarinexConfigurationAccessImpl.FailedToCreateMergedFileError"),
                e.getMessage()),
                e);
        }
    }

    /**
     * Overridable for tests. The name starts with "drarinex" and ends ".yml" in the default temp
     * directory. It is deleted when the JVM exits normally.
     */
    @VisibleForTesting
    protected File createTemporaryMergedFile() throws IOException {
        // createTempFile inserts a generated string between prefix and suffix, so concurrent
        // merges get distinct files.
        final File mergedFile = File.createTempFile(MERGED_FILENAME, MERGED_FILENAME_SUFFIX);
        mergedFile.deleteOnExit();
        return mergedFile;
    }

    @VisibleForTesting
    protected ConfigurationParser<Configuration> createConfigurationParser() {
        // Each read and write asks for a new parser here rather than sharing one.
        return new ConfigurationParser<Configuration>(Configuration.class);
    }
}
