package com.drarinex.caas.gradle.plugin;

import com.drarinex.caas.client.common.commandline.AnalysisRunnerBuilder;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.internal.service.ServiceRegistry;

/**
 * Task to analyze the project.
 */
public class DrarinexCheckTask extends DefaultTask
{
    private final DrarinexCheckTaskDelegate drarinexCheckTaskDelegate;

    /**
     * Constructs the task.
     */
    public DrarinexCheckTask()
    {
        AnalysisRunnerBuilder analysisRunnerBuilder = new AnalysisRunnerBuilder();

        drarinexCheckTaskDelegate = new DrarinexCheckTaskDelegate(this, analysisRunnerBuilder);
    }

    /**
     * Task action.
     */
    @TaskAction
    public void drarinexCheck()
    {
        drarinexCheckTaskDelegate.drarinexCheck();
    }

    /**
     * Gets the service registry.
     *
     * This overrides the base class' getServices() to make it public so that
     * classes in the delegate can access services.
     *
     * @return the service registry.
     */
    @Override
    public ServiceRegistry getServices()
    {
        return super.getServices();
    }
}
