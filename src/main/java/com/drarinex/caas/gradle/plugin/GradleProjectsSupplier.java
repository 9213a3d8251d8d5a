/*
 * Builds the list of GradleProject wrappers lazily, one per Gradle project, on the first get call.
 * Later calls return the same cached list without re-reading the projects. Neither get nor the
 * cache is synchronized.
 */
package com.drarinex.caas.gradle.plugin;

import com.drarinex.caas.client.common.Project;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GradleProjectsSupplier implements Supplier<List<Project>> {
    private final Set<org.gradle.api.Project> gradleProjects;
    /**
     * Null until the first get; after that, the cached result.
     */
    private List<Project> projects = null;

    public GradleProjectsSupplier(Set<org.gradle.api.Project> gradleProjects) {
        this.gradleProjects = Preconditions.checkNotNull(gradleProjects);
    }

    @Override
    public List<Project> get() {
        // Only the first call builds the list. A set emptied or changed later does not change the
        // result.
        if (null == projects) {
            projects = new ArrayList<Project>();
            for (org.gradle.api.Project gradleProject : gradleProjects) {
                projects.add(new GradleProject(gradleProject));
            }
        }
        return projects;
    }
}
