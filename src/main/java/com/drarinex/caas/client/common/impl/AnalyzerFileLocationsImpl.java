package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.common.utils.ConfigUtils;

import java.io.File;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Resolves the Drarinex home directory and access token file. An explicit argument wins, then a
 * system property or environment variable, then default locations under the user's home, which are
 * probed on disk.
 */
public class AnalyzerFileLocationsImpl implements AnalyzerFileLocations {

    /** The default directory name under the users home directory where Drarinex files are stored. */
    private static final String DRARINEX_HOME = ".drarinex";

    /** The default file name under the drarinex home directory for the Drarinex access token file. */
    private static final String DRARINEX_ACCESS_TOKEN_FILENAME = ".drarinex-key";

    /** The default directory name under the users home directory where CodeSpotter files are stored. */
    private static final String CODESPOTTER_HOME = ".codespotter";

    /** The default file name to use for file that contains the CodeSpotter token under the CodeSpotter home directory. */
    private static final String CODESPOTTER_TOKEN_FILENAME = ".codespotter-key";

    private final Logger logger;

    public AnalyzerFileLocationsImpl(ILoggerFactory loggerFactory) {
        logger = loggerFactory.getLogger(getClass().getName());
    }

    /**
     * @return <b>configuredDrarinexHomeDirectory</b> if this value is not <b>null</b>. Otherwise the directory set via
     * system property/environment variable, if any. Otherwise it returns <b>.drarinex</b>
     * in the user's home directory if it exists, or <b>.codespotter</b> in the user's home directory if it exists. If neither
     * of these directories exists, then the first of these two is returned. If the user's home directory is <b>null</b>,
     * then the directory is just the relative path <b>.drarinex</b> if it exists, or <b>.codespotter</b> if it exists. If
     * neither this exist then the first of these relative paths is returned.
     */
    @Override
    public File getDrarinexHomeDirectory(String configuredDrarinexHomeDirectory) {
        logger.debug("Getting Drarinex home directory. Configured Drarinex home directory is {}", configuredDrarinexHomeDirectory);

        final String userHome = getUserHome();
        // Kept as a string so the equality check below can tell whether the property lookup fell
        // back to this default. If user.home is unset, the parent is null and File yields the
        // relative path ".drarinex".
        final String defaultDrarinexHome = new File(userHome, DRARINEX_HOME).getPath();
        String drarinexHome = ConfigUtils.getProperty(
            configuredDrarinexHomeDirectory,
            new String[] { "DRARINEX_HOME", "CODESPOTTER_TOOLS_DIR" },
            defaultDrarinexHome);

        logger.debug("Drarinex home directory set via system property/environment variable is {}", drarinexHome);

        // If the drarinex home is the default home, check if a directory exists for either of the default locations and use
        // the first which exists. If neither exist, then fallback to just using the first choice
        File drarinexHomeAsFile = null;
        // The disk is probed only when the default came back. An explicit or property value is
        // used as given, even if that directory does not exist.
        if (drarinexHome.equals(defaultDrarinexHome)) {
            final String defaultCodeSpotterHome = new File(userHome, CODESPOTTER_HOME).getPath();
            // The argument order is the preference: .drarinex beats .codespotter when both exist.
            drarinexHomeAsFile = firstFileThatExists(new File(defaultDrarinexHome), new File(defaultCodeSpotterHome));
        }

        // Null means neither default directory exists, so the absent .drarinex path is returned.
        if (null == drarinexHomeAsFile) {
            drarinexHomeAsFile = new File(drarinexHome);
        }

        logger.debug("Final Drarinex home directory selected is {}", drarinexHomeAsFile);

        return drarinexHomeAsFile;
    }

    /**
     * @return <b>configuredAccessTokenFile</b> if this value is not <b>null</b>. Otherwise the file set via
     * system property/environment variable, if any. Otherwise it returns <b>.drarinex-key</b>
     * within Drarinex home (this will be the default if one is not configured) if it exists, or
     * <b>.codespotter-key</b> within Drarinex home (this being the default if one is not configured). If neither
     * of these files exists, then the first of these two is returned.
     */
    @Override
    public File getAccessTokenFile(String configuredDrarinexHomeDirectory, String configuredAccessTokenFile) {
        logger.debug("Getting Drarinex access token file. Configured Drarinex access token file is {}", configuredAccessTokenFile);

        // The token defaults are built under the resolved home. For example, if only
        // ~/.codespotter exists, the candidates are ~/.codespotter/.drarinex-key and then
        // ~/.codespotter/.codespotter-key.
        final File drarinexHome = getDrarinexHomeDirectory(configuredDrarinexHomeDirectory);
        final String defaultDrarinexAccessTokenFile = new File(drarinexHome, DRARINEX_ACCESS_TOKEN_FILENAME).getPath();
        String tokenFile = ConfigUtils.getProperty(
            configuredAccessTokenFile,
            new String[] { "DRARINEX_ACCESS_TOKEN_FILE", "CODESPOTTER_ACCESS_TOKEN_FILE" },
            defaultDrarinexAccessTokenFile);

        logger.debug("Drarinex access token file set via system property/environment variable is {}", tokenFile);

        // If the access token file is the default, check if one exists for both of the potential default locations and use the first which
        // exists. If neither exist, then fallback to just using the first choice
        File tokenFileAsFile = null;
        if (tokenFile.equals(defaultDrarinexAccessTokenFile)) {
            final String defaultCodeSpotterAccessTokenFile = new File(drarinexHome, CODESPOTTER_TOKEN_FILENAME).getPath();
            tokenFileAsFile = firstFileThatExists(new File(defaultDrarinexAccessTokenFile), new File(defaultCodeSpotterAccessTokenFile));
        }

        if (null == tokenFileAsFile) {
            tokenFileAsFile = new File(tokenFile);
        }

        logger.debug("Final Drarinex access token file selected is {}", tokenFileAsFile);

        return tokenFileAsFile;
    }

    /**
     * May be null. The File(String, String) calls above then treat the parent as absent.
     */
    private String getUserHome() {
        return System.getProperty("user.home");
    }

    /**
     * Returns the first existing file in argument order, or null when none exists.
     */
    private static File firstFileThatExists(File... files) {
        for (File f : files) {
            if (f.exists()) {
                return f;
            }
        }
        return null;
    }
}
