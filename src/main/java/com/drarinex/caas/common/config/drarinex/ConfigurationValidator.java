package com.drarinex.caas.common.config.drarinex;

import com.drarinex.caas.common.config.ConfigurationException;
import com.drarinex.caas.common.config.ConfigurationParser;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Use this class to validate Drarinex Analysis SaaS configuration files.
 */
public class ConfigurationValidator {
    
    /**
     * The maximum allowable configuration file size.
     */
    public static final long MAX_CONFIG_FILE_SIZE = 65536; // 64k.

    /**
     * Validate the specified configuration file or throw a {@link ConfigurationException} if the 
     * configuration file is not valid.
     * 
     * @param configurationFile A non-null reference to an existing configuration file.
     * @throws ConfigurationException if the configuration is found to be invalid for any reason.
     * @throws FileNotFoundException if the specified file cannot be opened.
     */
    public void validate(File configurationFile) throws ConfigurationException, FileNotFoundException {
        
        // A null file fails here with NullPointerException before any file system access.
        Preconditions.checkNotNull(configurationFile, "configurationFile");
        
        // isFile is false both for a missing path and for a directory.
        if (!configurationFile.isFile()) {
            throw new ConfigurationException("The file does not exist or is not a file.");
        }
        
        // The size is checked before opening the file, so oversized input is never parsed. A file
        // of exactly 65536 bytes passes.
        if (configurationFile.length() > MAX_CONFIG_FILE_SIZE) {
            throw new ConfigurationException(String.format(
                    "The configuration file is bigger than the maximum allowable size of %d bytes.",
                    MAX_CONFIG_FILE_SIZE));
        }
        
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(configurationFile);
            
            ConfigurationParser<Configuration> parser = new ConfigurationParser<>(Configuration.class);
            // The parsed result is discarded; the file is valid when parsing throws no exception.
            parser.parseConfiguration(inputStream);
        } finally {
            // The stream is null here when the FileInputStream constructor threw.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Swallow this exception since we just want to close this stream.
                }
            }
        }
    }
    
}
