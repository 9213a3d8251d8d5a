/*
 * Takes a one-time snapshot of a Gradle Java project into plain lists, all filled in the
 * constructor. For each source set it gathers source roots, Java source files, compiled output
 * files and compile classpath paths. It then adds the ear and war files published by the
 * "archives" configuration and the JVM boot classpath. The getters only return these lists, so
 * later changes to the Gradle project are not seen. getModifiedSince returns the same snapshot,
 * and close does nothing. The constructor reads the Java plugin convention, so it expects the Java
 * plugin to be applied.
 */
package com.drarinex.caas.gradle.plugin;

import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.impl.utils.JVMUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.gradle.api.JavaVersion;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.PublishArtifactSet;
import org.gradle.api.file.FileCollection;
import org.gradle.api.file.FileTree;
import org.gradle.api.file.SourceDirectorySet;
import org.gradle.api.plugins.Convention;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.specs.Spec;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.SourceSetOutput;

public class GradleProject implements Project {
    /**
     * Null when the project sets no source compatibility.
     */
    private final String jdkCompliance;
    private final File baseDir;
    private final List<File> sourceRoots = new ArrayList<File>();
    private final List<File> sourceFiles = new ArrayList<File>();
    private final List<File> classFiles = new ArrayList<File>();
    private final List<String> classPathEntries = new ArrayList<String>();
    private final List<File> earFiles = new ArrayList<File>();
    private final List<File> warFiles = new ArrayList<File>();
    private final List<String> bootClasspath = new ArrayList<String>();

    public GradleProject(org.gradle.api.Project project) {
        final Convention convention = project.getConvention();
        final JavaPluginConvention javaPluginConvention = convention.getPlugin(JavaPluginConvention.class);
        final JavaVersion javaVersion = javaPluginConvention.getSourceCompatibility();
        // For example, a source compatibility of Java 8 gives "1.8".
        jdkCompliance = null != javaVersion ? javaVersion.toString() : null;
        baseDir = project.getProjectDir();
        final SourceSetContainer sourceSetContainer = javaPluginConvention.getSourceSets();
        // A sorted set removes repeated paths across source sets; a jar on both the main and test
        // classpaths appears once, in string order. Source roots and files are not deduplicated
        // this way.
        final Set<String> classPathEntrySet = new TreeSet<String>();
        for (SourceSet sourceSet : sourceSetContainer) {
            final SourceDirectorySet sourceDirectorySet = sourceSet.getAllJava();
            sourceRoots.addAll(sourceDirectorySet.getSrcDirs());
            final FileTree fileTree = sourceSet.getAllJava();
            sourceFiles.addAll(fileTree.getFiles());
            final SourceSetOutput sourceSetOutput = sourceSet.getOutput();
            // This lists the output files present when the constructor runs; if nothing has been
            // compiled yet, it adds nothing.
            classFiles.addAll(sourceSetOutput.getAsFileTree().getFiles());
            final FileCollection compileClasspathCollection = sourceSet.getCompileClasspath();
            for (File compileClasspathEntry : compileClasspathCollection) {
                classPathEntrySet.add(compileClasspathEntry.getPath());
            }
        }
        classPathEntries.addAll(classPathEntrySet);
        final ConfigurationContainer configurationContainer = project.getConfigurations();
        // Each null check stops early, leaving the ear and war lists empty whenever the container,
        // the "archives" configuration, its artifacts or their files are missing.
        if (null != configurationContainer) {
            final Configuration archivesConfiguration = configurationContainer.findByName("archives");
            if (null != archivesConfiguration) {
                final PublishArtifactSet publishArtifactSet = archivesConfiguration.getAllArtifacts();
                if (null != publishArtifactSet) {
                    final FileCollection fileCollection = publishArtifactSet.getFiles();
                    if (null != fileCollection) {
                        earFiles.addAll(fileCollection.filter(new Spec<File>() {
                            @Override
                            public boolean isSatisfiedBy(File element) {
                                // The name is lower-cased first, so "App.EAR" matches as well as
                                // "app.ear".
                                return element.getName().toLowerCase().endsWith(".ear");
                            }
                        }).getFiles());
                        warFiles.addAll(fileCollection.filter(new Spec<File>() {
                            @Override
                            public boolean isSatisfiedBy(File element) {
                                return element.getName().toLowerCase().endsWith(".war");
                            }
                        }).getFiles());
                    }
                }
            }
        }
        final String[] bootClasspathAsArray = JVMUtils.getBootClasspath();
        // A null boot classpath gives an empty list instead of a failure.
        bootClasspath.addAll(Arrays.asList(null != bootClasspathAsArray ? bootClasspathAsArray : new String[0]));
    }

    @Override
    public String getEncoding() {
        // Always null; no encoding is read from the Gradle project.
        return null;
    }

    @Override
    public String getJdkCompliance() {
        return jdkCompliance;
    }

    @Override
    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Returns the internal mutable list itself, so a caller's changes to it change this project.
     */
    @Override
    public List<File> getSourceRoots() {
        return sourceRoots;
    }

    @Override
    public List<File> getSourceFiles() {
        return sourceFiles;
    }

    @Override
    public List<File> getClassFiles() {
        return classFiles;
    }

    @Override
    public List<String> getClassPathEntries() {
        return classPathEntries;
    }

    @Override
    public List<File> getEARFiles() {
        return earFiles;
    }

    @Override
    public List<File> getWARFiles() {
        return warFiles;
    }

    @Override
    public List<String> getBootClasspath() {
        return bootClasspath;
    }

    @Override
    public com.drarinex.caas.client.common.Project getModifiedSince(Date time) {
        // The time is ignored and the whole snapshot is returned.
        return this;
    }

    @Override
    public void close() {

    }
}
