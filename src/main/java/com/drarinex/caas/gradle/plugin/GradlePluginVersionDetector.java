/*
 * Finds the version of this plugin by searching the build script's "classpath" configuration for a
 * dependency whose group and name match the constants in DrarinexPlugin. It returns that
 * dependency's declared version, or the default version passed to the constructor when no match is
 * found.
 */
package com.drarinex.caas.gradle.plugin;

import com.drarinex.caas.client.common.commandline.PluginVersionDetector;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Iterator;

import org.gradle.api.DomainObjectSet;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.initialization.dsl.ScriptHandler;
import org.gradle.api.specs.Spec;

/**
 * Detects the version of the plugin using the Gradle data structures.
 */
public class GradlePluginVersionDetector implements PluginVersionDetector
{
    private final Project project;
    private final String defaultVersion;

    /**
     * Constructor.
     *
     * @param project the Gradle project instance.
     * @param defaultVersion the default version.
     */
    public GradlePluginVersionDetector(Project project, String defaultVersion)
    {
        this.project = Preconditions.checkNotNull(project);
        // The fallback must be non-empty, so the fallback path never returns null or an empty
        // string.
        Preconditions.checkArgument(! Strings.isNullOrEmpty(defaultVersion));
        this.defaultVersion = defaultVersion;
    }

    @Override public String getVersion() {
        ScriptHandler buildScript = project.getBuildscript();
        ConfigurationContainer configurationContainer = buildScript.getConfigurations();

        if (null != configurationContainer) {
            // getByName throws an UnknownConfigurationException if the build script has no
            // "classpath" configuration; only a null container is handled.
            Configuration configuration = configurationContainer.getByName("classpath");
            DependencySet dependencySet = configuration.getDependencies();

            if (null != dependencySet) {
                // The matching view holds only dependencies whose group and name both equal the
                // plugin constants.
                DomainObjectSet<Dependency> matchingDependencySet = dependencySet.matching(new Spec<Dependency>() {
                    @Override
                    public boolean isSatisfiedBy(Dependency element) {
                        // equals is called on the constants, so a dependency with a null group or
                        // name simply does not match.
                        return DrarinexPlugin.DRARINEX_PLUGIN_GROUP.equals(element.getGroup()) &&
                               DrarinexPlugin.DRARINEX_PLUGIN_NAME.equals(element.getName());
                    }
                });

                Iterator<Dependency> dependencyIter = matchingDependencySet.iterator();
                // Only the first match is used, and its version is returned as-is, which may be
                // null if no version was declared.
                if (dependencyIter.hasNext()) {
                    Dependency gradlePluginDependency = dependencyIter.next();
                    return gradlePluginDependency.getVersion();
                }
            }
        }

        // Reached when the container or the dependency set is null, or when no dependency matches.
        return defaultVersion;
    }
}
