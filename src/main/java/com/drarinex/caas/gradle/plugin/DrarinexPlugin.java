/*
 * Registers the "drarinex" extension and a single drarinexCheck task on the project the plugin is
 * applied to. It then applies the Java, War and Ear plugins to every project in the hierarchy,
 * including that one, and links each project's tasks to the single check task. Every project's
 * check runs after drarinexCheck, and drarinexCheck runs after every project's test, war and ear
 * tasks.
 */
package com.drarinex.caas.gradle.plugin;

import java.util.Collections;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.WarPlugin;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.plugins.ear.EarPlugin;

/**
 *  Code Drarinex plugin
 */
public class DrarinexPlugin implements Plugin<Project>
{
    /**
     * GradlePluginVersionDetector matches the build script classpath dependency against this group
     * and the name below.
     */
    public static final String DRARINEX_PLUGIN_GROUP = "com.drarinex.caas";
    public static final String DRARINEX_PLUGIN_NAME = "drarinex-caas-plugin";

    @Override
    public void apply(Project project) {
        ExtensionContainer extensionContainer = project.getExtensions();

        // The name sets the block used in build scripts, while the task delegate looks the
        // extension up by type.
        extensionContainer.create("drarinex", DrarinexPluginExtension.class);

        TaskContainer taskContainer = project.getTasks();

        // Add 'drarinexCheck' task to root.
        DrarinexCheckTask drarinexCheckTask = taskContainer.create("drarinexCheck", DrarinexCheckTask.class);
        drarinexCheckTask.setDescription("Analyze a project or heirarchy of projects using the Drarinex On-Demand cloud service.");
        drarinexCheckTask.setGroup("Drarinex");

        // Add 'drarinexCheck' like 'check' to include and require 'test' on all subprojecs
        Set<Project> projects = project.getAllprojects();

        for (Project eachProject : projects) {

            // These plugins must be applied before the lookups below, because they create the
            // check, test, war and ear tasks. Without them, findByName returns null and dependsOn
            // receives null.
            eachProject.apply(Collections.singletonMap("plugin", JavaPlugin.class));

            eachProject.apply(Collections.singletonMap("plugin", WarPlugin.class));

            eachProject.apply(Collections.singletonMap("plugin", EarPlugin.class));

            // Add dependency for 'check' to 'drarinexCheck'
            Task checkTask = eachProject.getTasks().findByName("check");
            // check depends on drarinexCheck, and drarinexCheck depends on test, so running check
            // runs test, then the analysis, then check.
            checkTask.dependsOn(drarinexCheckTask);

            // Add dependency for 'test' to 'drarinexCheck'
            Task testTask = eachProject.getTasks().findByName("test");
            drarinexCheckTask.dependsOn(testTask);

            Task warTask = eachProject.getTasks().findByName("war");
            // The war and ear outputs are built before the analysis runs.
            drarinexCheckTask.dependsOn(warTask);

            Task earTask = eachProject.getTasks().findByName("ear");
            drarinexCheckTask.dependsOn(earTask);
        }
    }
}
