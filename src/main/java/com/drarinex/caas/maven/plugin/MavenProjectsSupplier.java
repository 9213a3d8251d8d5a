/*
 * Lazily builds a list of project wrappers on the first get() call and returns the same cached
 * list on every later call. The list holds one wrapper for the top-level Maven project, then one
 * for each collected module. Every wrapper is given the same scope: the top-level project followed
 * by its modules. A DependencyResolutionRequiredException thrown while building the wrappers is
 * rethrown wrapped in a RuntimeException.
 */
package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.JavaAssetScanner;
import com.drarinex.caas.client.common.Project;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.project.MavenProject;
import org.slf4j.ILoggerFactory;

/**
 * Gives information about the Java projects that have been used in this Maven build.  This could include modules within a multi-module project.
 */
public class MavenProjectsSupplier implements Supplier<List<Project>> {
    private final ILoggerFactory loggerFactory;
    private final MavenProject mavenProject;      // Top level project
    /**
     * Null until the first get() call, which fills it.
     */
    private List<Project> projects = null;        // List of projects within mavenProject
    private JavaAssetScanner javaAssetScanner;

    public MavenProjectsSupplier(final ILoggerFactory loggerFactory, final MavenProject mavenProject,
            JavaAssetScanner javaAssetScanner) {
        this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
        this.mavenProject = Preconditions.checkNotNull(mavenProject);
        this.javaAssetScanner = Preconditions.checkNotNull(javaAssetScanner);
    }

    @Override
    public List<Project> get() {
        if (null == projects) {
            projects = new ArrayList<Project>();
            try {
                // One scope list is shared by every wrapper. For a parent with modules a and b,
                // all three wrappers get [parent, a, b].
                List<MavenProject> scope = getFlattenedProjects(mavenProject);
                projects.add(new DrarinexMavenProject(loggerFactory, mavenProject, scope, javaAssetScanner));
                // With no collected projects, the result holds only the top-level wrapper.
                if (null != mavenProject.getCollectedProjects()) {
                    for (MavenProject collectedProject : this.mavenProject.getCollectedProjects()) {
                        projects.add(new DrarinexMavenProject(loggerFactory, collectedProject, scope, javaAssetScanner));
                    }
                }
            }
            catch (DependencyResolutionRequiredException e) {
                throw new RuntimeException(e);
            }
        }
        return projects;
    }

    private List<MavenProject> getFlattenedProjects(final MavenProject mavenProject) {
        // The top-level project comes first, then the modules in collected order, all copied into
        // a new ArrayList.
        return (mavenProject.getCollectedProjects() != null) ?
                Lists.newArrayList(Iterables.concat(Lists.newArrayList(mavenProject), mavenProject.getCollectedProjects()))
                : Lists.newArrayList(mavenProject);
    }
}
