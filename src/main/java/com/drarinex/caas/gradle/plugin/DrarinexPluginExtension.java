package com.drarinex.caas.gradle.plugin;

import java.io.File;

/**
 * Drarinex plugin configuration object.  Gradle uses this object to map user provided specification
 * from build.gradle to the parameters to pass to the task.
 */
public class DrarinexPluginExtension
{
    /** path to the access token file */
    private String accessTokenFile;

    /** path to the configuration file */
    private File configurationFile;

    /** path to Drarinex home */
    private String drarinexHome;

    /** URL to use for On-Demand REST API requests */
    private String serverURLApi;

    /** URL to use for On-Demand website requests */
    private String serverURLWebsite;

    /** True if the intermediate directory should not contain bootclasspath */
    private Boolean reduceIdirSize;

    /** True if web archives should not be considered */
    private Boolean skipWebArchives;

    /** Drarinex Desktop tools version */
    private String toolsVersion;

    /**
     * Default constructor.
     */
    public DrarinexPluginExtension()
    {
    }

    /**
     * Constructor with parameters.
     *
     * @param accessTokenFile path to the access token file
     * @param configurationFile path to the configuration file
     * @param drarinexHome path to Drarinex home
     * @param serverURLApi URL to use for On-Demand REST API requests
     * @param serverURLWebsite URL to use for On-Demand website requests
     * @param reduceIdirSize if the intermediate directory should not contain bootclasspath
     * @param skipWebArchives if web archives should not be considered
     * @param toolsVersion version of the tools to be downloaded.
     */
    public DrarinexPluginExtension(String accessTokenFile,
                                   File configurationFile,
                                   String drarinexHome,
                                   String serverURLApi,
                                   String serverURLWebsite,
                                   Boolean reduceIdirSize,
                                   Boolean skipWebArchives,
                                   String toolsVersion)
    {
        this.accessTokenFile = accessTokenFile;
        this.configurationFile = configurationFile;
        this.drarinexHome = drarinexHome;
        this.serverURLApi = serverURLApi;
        this.serverURLWebsite = serverURLWebsite;
        this.reduceIdirSize = reduceIdirSize;
        this.skipWebArchives = skipWebArchives;
        this.toolsVersion = toolsVersion;
    }

    /**
     * Get accessTokenFile file property
     *
     * @return path to the access token file
     */
    public String getAccessTokenFile() {
        return accessTokenFile;
    }

    /**
     * Sets the accessTokenFile property.
     *
     * @param accessTokenFile the access token file
     */
    public void setAccessTokenFile(String accessTokenFile) {
        this.accessTokenFile = accessTokenFile;
    }

    /**
     * Get configuration file
     *
     * @return Path to configuration file
     */
    public File getConfigurationFile() {
        return this.configurationFile;
    }

    /**
     * Set Configuration file
     *
     * @param file path to the the build configuration file
     */
    public void setConfigurationFile(File file) {
        this.configurationFile = file;
    }

    /**
     * Get Drarinex home
     *
     * @return The drarinex home path.
     */
    public String getDrarinexHome() {
        return drarinexHome;
    }

    /**
     * Set Drarinex home
     *
     * @param drarinexHome The path to Drarinex home.
     */
    public void setDrarinexHome(String drarinexHome) {
        this.drarinexHome = drarinexHome;
    }

    /**
     * Gets the serverURLApi api.
     *
     * @return the server URL API.
     */
    public String getServerURLApi() {
        return serverURLApi;
    }

    /**
     * Sets the serverURLApi api.
     *
     * @param serverURLApi the server URL API
     */
    public void setServerURLApi(String serverURLApi) {
        this.serverURLApi = serverURLApi;
    }

    /**
     * Gets the serverURLWebsite api.
     *
     * @return the server URL website.
     */
    public String getServerURLWebsite() {
        return serverURLWebsite;
    }

    /**
     * Sets the serverURLWebsite api.
     *
     * @param serverURLWebsite the server URL website
     */
    public void setServerURLWebsite(String serverURLWebsite) {
        this.serverURLWebsite = serverURLWebsite;
    }

    /**
     * Gets reduceIdirSize property.
     *
     * @return the property.
     */
    public Boolean getReduceIdirSize() {
        return reduceIdirSize;
    }

    /**
     * Set the reduceIdirSize property.
     *
     * @param reduceIdirSize the property
     */
    public void setReduceIdirSize(Boolean reduceIdirSize) {
        this.reduceIdirSize = reduceIdirSize;
    }

    /**
     * Gets the skipWebArchives property.
     *
     * @return the property.
     */
    public Boolean getSkipWebArchives() {
        return skipWebArchives;
    }

    /**
     * Sets the skipWebArchives property.
     *
     * @param skipWebArchives the property
     */
    public void setSkipWebArchives(Boolean skipWebArchives) {
        this.skipWebArchives = skipWebArchives;
    }

    /**
     * Gets the Version of Tools to be downloaded
     *
     * @return the Tool's version
     */
    public String getToolsVersion() {
        return toolsVersion;
    }

    /**
     * Sets the Tool's version property.
     *
     * @param toolsVersion the Tool's version
     */
    public void setToolsVersion(String toolsVersion) {
        this.toolsVersion = toolsVersion;
    }
}
