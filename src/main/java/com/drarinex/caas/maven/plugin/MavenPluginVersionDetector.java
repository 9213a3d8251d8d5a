package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.commandline.PluginVersionDetector;
import com.google.common.base.Preconditions;

import org.apache.maven.plugin.descriptor.PluginDescriptor;

/**
 * This version detector implementation detects the version of the CAS Maven
 * plugin. Note that this is only active while an instance of the Maven plugin
 * is running, so it makes no sense to try to retrieve the version of the plugin
 * using this class elsewhere.
 */
public class MavenPluginVersionDetector implements PluginVersionDetector {
	private final PluginDescriptor pluginDescriptor;

	public MavenPluginVersionDetector(final PluginDescriptor pluginDescriptor) {
		this.pluginDescriptor = Preconditions.checkNotNull(pluginDescriptor);
	}

	@Override
	public String getVersion() {
		return pluginDescriptor.getVersion();
	}
}
