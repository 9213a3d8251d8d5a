/*
 * Turns a list of server instructions into console output and a continue-or-stop answer. Message
 * and compatibility instructions are written through the injected
 * InstructionMessageOutputStrategy. That output is wrapped in a banner printed just before the
 * first such output and a footer printed once at the end. Processing instructions only set the
 * flag. The loop stops as soon as the flag is false after an instruction, and that flag is
 * returned.
 */
package com.drarinex.caas.client.common.commandline;

import com.drarinex.caas.client.common.domain.CompatibilityInstruction;
import com.drarinex.caas.client.common.domain.Instruction;
import com.drarinex.caas.client.common.domain.MessageInstruction;
import com.drarinex.caas.client.common.domain.ProcessingInstruction;
import com.google.common.base.Preconditions;

import java.util.List;

public class InstructionProcessor {
    private final InstructionMessageOutputStrategy instructionMessageOutputStrategy;

    public InstructionProcessor(InstructionMessageOutputStrategy instructionMessageOutputStrategy) {
        this.instructionMessageOutputStrategy = Preconditions.checkNotNull(instructionMessageOutputStrategy);
    }

    /**
     * 
     * @param instructions Instructions to process; may be null.
     * @return true if caller may continue processing or false if caller should stop all further processing.
     */
    public boolean processInstructions(List<Instruction> instructions) {
        // Starts true, so a null or empty list returns true with no output.
        boolean continueProcessing = true;

        // Tracks whether the banner went out, so it prints at most once and the footer only
        // follows a banner.
        boolean bannerOutput = false;

        if (null != instructions) {
            for (Instruction instruction : instructions) {
                // The type checks are separate ifs, not else-ifs, so an instruction that matches
                // several types is handled by each in turn.
                if (instruction instanceof MessageInstruction) {
                    if (false == bannerOutput) {
                        instructionMessageOutputStrategy.outputBanner();
                        bannerOutput = true;
                    }
                    MessageInstruction messageInstruction = (MessageInstruction) instruction;

                    // Server types map to output levels, with WARNING becoming WARN; a null type
                    // would make the switch throw NullPointerException.
                    switch (messageInstruction.getMessageType()) {
                    case INFO:
                        instructionMessageOutputStrategy.outputMessage(
                                InstructionMessageLevel.INFO,
                                messageInstruction.getMessage());
                        break;
                    case WARNING:
                        instructionMessageOutputStrategy.outputMessage(
                                InstructionMessageLevel.WARN,
                                messageInstruction.getMessage());
                        break;
                    case ERROR:
                        instructionMessageOutputStrategy.outputMessage(
                                InstructionMessageLevel.ERROR,
                                messageInstruction.getMessage());
                        break;

                    default:
                        // Unknown type: ignore it.
                    }
                }

                if (instruction instanceof CompatibilityInstruction) {
                    if (false == bannerOutput) {
                        instructionMessageOutputStrategy.outputBanner();
                        bannerOutput = true;
                    }
                    CompatibilityInstruction compatibilityInstruction = (CompatibilityInstruction) instruction;
                    switch (compatibilityInstruction.getCompatibility()) {
                    case UPGRADE_ADVISED:
                        instructionMessageOutputStrategy.outputMessage(
                                InstructionMessageLevel.WARN,
                                "UPGRADE ADVISED: Upgrading to the latest version of the plugin is advised."); //$NON-NLS-1$
                        break;
                    case UPGRADE_REQUIRED:
                        instructionMessageOutputStrategy.outputMessage(
                                InstructionMessageLevel.ERROR,
                                "UPGRADE REQUIRED: Upgrading to the latest version of the plugin is required."); //$NON-NLS-1$
                        // Among compatibility results only UPGRADE_REQUIRED stops processing;
                        // ADVISED and UNKNOWN only warn.
                        continueProcessing = false;
                        break;
                    case OK:
                        instructionMessageOutputStrategy.outputMessage(
                                InstructionMessageLevel.INFO,
                                "Code Advisor On Demand compatibility check ok."); //$NON-NLS-1$
                        break;
                    case UNKNOWN:
                        instructionMessageOutputStrategy.outputMessage(
                                InstructionMessageLevel.WARN,
                                "COMPATIBILITY UNKNOWN: It could not be determined whether the plugin is compatible with the server. " //$NON-NLS-1$
                                        + "This version of the plugin may or may not function correctly."); //$NON-NLS-1$
                        break;

                    default:
                        // Unknown type: ignore it.
                    }
                }

                if (instruction instanceof ProcessingInstruction) {
                    ProcessingInstruction processingInstruction = (ProcessingInstruction) instruction;
                    // Takes the server's value as is; a false here stops the loop below.
                    continueProcessing = processingInstruction.getContinueProcessing();
                }

                // Example: the list INFO message, UPGRADE_REQUIRED, ERROR message prints the
                // banner, the info text and the required-upgrade error, then breaks before the
                // third entry; the footer still prints and false is returned.
                if (!continueProcessing) {
                    // No point evaluating any remaining instructions.
                    break;
                }
            }
        }

        // Reached after a break as well, so any banner is closed by a footer.
        if (bannerOutput) {
            instructionMessageOutputStrategy.outputFooter();
        }

        return continueProcessing;
    }
}
