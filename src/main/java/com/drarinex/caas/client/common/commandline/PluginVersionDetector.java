package com.drarinex.caas.client.common.commandline;

/**
 * Interface for getting the version of the plugin.
 */
public interface PluginVersionDetector {
	/**
	 * Returns the version of the plugin.
	 * @return The version of this plugin in a dotted string version format.
	 */
	String getVersion();
}
