/*
 * Turns the instructions the server returns into log output and a continue-or-stop decision.
 * Message instructions are logged at a level mapped from their type, compatibility instructions
 * log fixed text, and processing instructions set the decision directly. Every message logged
 * through displayServerInstructionMessage is preceded, once per instance, by a banner. After the
 * loop a footer is printed if that banner has ever been shown. bannerDisplayed is never reset, so
 * a later call on the same instance gets no new banner but still gets the footer.
 */
package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.domain.CompatibilityInstruction;
import com.drarinex.caas.client.common.domain.Instruction;
import com.drarinex.caas.client.common.domain.MessageInstruction;
import com.drarinex.caas.client.common.domain.ProcessingInstruction;

import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class InstructionProcessor {
    private final Logger logger;

    /**
     * Internal levels that displayServerInstructionMessage maps one-to-one onto the logger's info,
     * warn and error methods.
     */
    private enum InstructionMessageLevel {INFO, WARN, ERROR}

    /**
     * Set the first time a message is displayed and never cleared; it controls both the one-off
     * banner and the footer.
     */
    private boolean bannerDisplayed = false;

    public InstructionProcessor(ILoggerFactory loggerFactory) {
        this.logger = loggerFactory.getLogger(getClass().getName());
    }

    /*
     * Handles instructions returned by the server.
     */
    public boolean processInstructions(List<Instruction> instructions) {
        // Stays true unless a compatibility or processing instruction turns it off, so a null or
        // empty list yields true.
        boolean continueProcessing = true;
        if (null != instructions) {
            for (Instruction instruction : instructions) {
                if (instruction instanceof MessageInstruction) {
                    MessageInstruction messageInstruction = (MessageInstruction) instruction;
                    // Server message types map INFO to INFO, WARNING to WARN and ERROR to ERROR; a
                    // type not listed here is silently skipped.
                    switch (messageInstruction.getMessageType()) {
                        case INFO:
                            displayServerInstructionMessage(logger, InstructionMessageLevel.INFO, messageInstruction.getMessage());
                            break;
                        case WARNING:
                            displayServerInstructionMessage(logger, InstructionMessageLevel.WARN, messageInstruction.getMessage());
                            break;
                        case ERROR:
                            displayServerInstructionMessage(logger, InstructionMessageLevel.ERROR, messageInstruction.getMessage());
                            break;
                    }
                }
                // The three type checks are independent ifs, not else-ifs, so an instance matching
                // several types is handled by each of them in turn.
                if (instruction instanceof CompatibilityInstruction) {
                    CompatibilityInstruction compatibilityInstruction = (CompatibilityInstruction) instruction;
                    switch (compatibilityInstruction.getCompatibility()) {
                        case UPGRADE_ADVISED:
                            displayServerInstructionMessage(logger, InstructionMessageLevel.WARN, "UPGRADE ADVISED: Upgrading to the latest version of the plugin is advised.");
                            break;
                        case UPGRADE_REQUIRED:
                            displayServerInstructionMessage(logger, InstructionMessageLevel.ERROR, "UPGRADE REQUIRED: Upgrading to the latest version of the plugin is required.");
                            // Only UPGRADE_REQUIRED clears the flag here; advised and unknown
                            // compatibility only warn.
                            continueProcessing = false;
                            break;
                        case OK:
                            // Logged directly rather than through displayServerInstructionMessage,
                            // so a successful check alone never triggers the banner.
                            logger.info("Code Spotter compatibility check ok.");
                            break;
                        case UNKNOWN:
                            displayServerInstructionMessage(logger, InstructionMessageLevel.WARN, "COMPATIBILITY UNKNOWN: It could not be determined whether the plugin is compatible with the server. This version of the plugin may or may not function correctly.");
                            break;
                    }
                }
                if (instruction instanceof ProcessingInstruction) {
                    ProcessingInstruction processingInstruction = (ProcessingInstruction) instruction;
                    // Overwrites the flag rather than combining with it, so a processing
                    // instruction can set it back to true.
                    continueProcessing = processingInstruction.getContinueProcessing();
                }
                // If continueProcessing has been set to false, immediately stop processing the rest of the instructions.
                if (!continueProcessing) {
                    break;
                }
            }
            // The footer closes the banner, and it is printed even when the loop stopped early.
            if (bannerDisplayed) {
                displayServerInstructionFooter(logger);
            }
            return continueProcessing;
        }
        // Reached only for a null list, which skips the footer as well.
        return continueProcessing;
    }

    // Displays an instruction message along with a header if this is the first message displayed
    protected void displayServerInstructionMessage(Logger logger, InstructionMessageLevel instructionMessageLevel, String message) {
        // The flag is set after the banner is printed, so the banner appears just before the first
        // message and never again.
        if (!bannerDisplayed) {
            displayServerInstructionBanner(logger);
            bannerDisplayed = true;
        }
        switch (instructionMessageLevel) {
            case INFO:
                logger.info(message);
                break;
            case WARN:
                logger.warn(message);
                break;
            case ERROR:
                logger.error(message);
                break;
            default:
                // Unreachable for the three current levels; it fires only if a level is added
                // without a matching case.
                throw new RuntimeException("Unrecognized message level.");
        }
    }

    protected void displayServerInstructionBanner(Logger logger) {
        logger.warn("");
        logger.warn("##########################################################################");
        logger.warn("###################### Code Spotter Server Messages ######################");
        logger.warn("");
    }

    protected void displayServerInstructionFooter(Logger logger) {
        logger.warn("");
        logger.warn("##########################################################################");
        logger.warn("");
    }
}
