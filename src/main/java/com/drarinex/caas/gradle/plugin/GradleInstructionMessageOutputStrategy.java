/*
 * Prints each instruction message on its own line to Gradle's styled output, choosing a style by
 * message level. The banner and footer print nothing.
 */
package com.drarinex.caas.gradle.plugin;

import com.drarinex.caas.client.common.commandline.InstructionMessageLevel;
import com.drarinex.caas.client.common.commandline.InstructionMessageOutputStrategy;
import com.google.common.base.Preconditions;

import org.gradle.internal.logging.text.StyledTextOutput;

/**
 * InstructionMessageOutputStrategy implementation writes the messages to the Gradle styled text output.
 */
public class GradleInstructionMessageOutputStrategy implements InstructionMessageOutputStrategy
{
    /**
     * Every message goes to this single output, which the delegate creates for its own class.
     */
    private final StyledTextOutput styledTextOutput;

    /**
     * Constructor.
     *
     * @param styledTextOutput the styled text output.
     */
    public GradleInstructionMessageOutputStrategy(StyledTextOutput styledTextOutput)
    {
        this.styledTextOutput = Preconditions.checkNotNull(styledTextOutput);
    }

    /**
     * Outputs banner
     */
    @Override
    public void outputBanner()
    {
    }

    /**
     * Outputs message
     *
     * @param instructionMessageLevel message level
     * @param message message
     */
    @Override
    public void outputMessage(InstructionMessageLevel instructionMessageLevel, String message)
    {
        // Switching on a null level throws a NullPointerException before any case is checked.
        switch (instructionMessageLevel) {
            case INFO:
                styledTextOutput.withStyle(StyledTextOutput.Style.Normal).println(message);
                break;
            case WARN:
                // Warnings use Gradle's Info style, not a dedicated warning style.
                styledTextOutput.withStyle(StyledTextOutput.Style.Info).println(message);
                break;
            case ERROR:
                styledTextOutput.withStyle(StyledTextOutput.Style.Error).println(message);
                break;
            default:
                // Any other constant of InstructionMessageLevel reaches this branch and fails
                // instead of being printed.
                throw new RuntimeException("Unrecognized message level.");
        }
    }

    /**
     * Outputs footer
     */
    @Override
    public void outputFooter()
    {
    }
}
