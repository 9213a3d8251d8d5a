package com.drarinex.caas.client.common.commandline;

import com.drarinex.caas.client.common.domain.CompatibilityInstruction;
import com.drarinex.caas.client.common.domain.Instruction;
import com.drarinex.caas.client.common.domain.MessageInstruction;
import com.drarinex.caas.client.common.domain.ProcessingInstruction;
import com.google.common.base.Preconditions;

import java.util.List;

/*
 * This does not do any checks on an instruction list to detect duplicate instructions.
 */
/**
 * Class to process a list of instructions.
 */
public class InstructionProcessor {
	private final InstructionMessageOutputStrategy instructionMessageOutputStrategy;
	/**
	 * @param instructionMessageOutputStrategy Interface for what to do when user information is
	 *   needed to be provided
	 * @throws NullPointerException if one of the arguments are null
	 */
	public InstructionProcessor(InstructionMessageOutputStrategy instructionMessageOutputStrategy) {
		this.instructionMessageOutputStrategy = Preconditions
				.checkNotNull(instructionMessageOutputStrategy);
	}

	/**
	 * Will process a list of instructions sequentially. All instructions will be processed unless
	 * a ProcessingInstruction is encountered that returns a continueProcessing value of
	 * {@code false}, or a CompatibilityInstruction requires an upgrade.
	 * @param instructions The list of instructions that this instruction processor will process.
	 *   This can be null in case of an empty list.
	 * @return {@code true} if processing has not been stopped, {@code false} otherwise.
	 */
	public boolean processInstructions(List<Instruction> instructions) {
		boolean continueProcessing = true;
		boolean bannerOutput = false;

		if (null != instructions) {
			for (Instruction instruction : instructions) {
				if (instruction instanceof MessageInstruction) {
					if (!bannerOutput) {
						instructionMessageOutputStrategy.outputBanner();
						bannerOutput = true;
					}

					final MessageInstruction messageInstruction = (MessageInstruction) instruction;

					switch (messageInstruction.getMessageType()) {
						case INFO:
							instructionMessageOutputStrategy.outputMessage(
									InstructionMessageLevel.INFO, messageInstruction.getMessage());
							break;
						case WARNING:
							instructionMessageOutputStrategy.outputMessage(
									InstructionMessageLevel.WARN, messageInstruction.getMessage());
							break;
						case ERROR:
							instructionMessageOutputStrategy.outputMessage(
									InstructionMessageLevel.ERROR, messageInstruction.getMessage());
							break;
						default:
							break;
					}
				}

				if (instruction instanceof CompatibilityInstruction) {
					if (!bannerOutput) {
						instructionMessageOutputStrategy.outputBanner();
						bannerOutput = true;
					}
					final CompatibilityInstruction compatibilityInstruction =
							(CompatibilityInstruction) instruction;

					switch (compatibilityInstruction.getCompatibility()) {
						case UPGRADE_ADVISED:
							instructionMessageOutputStrategy.outputMessage(InstructionMessageLevel.WARN,
									"UPGRADE ADVISED: Upgrading to the latest version of the plugin is advised.");
							break;
						case UPGRADE_REQUIRED:
							instructionMessageOutputStrategy.outputMessage(InstructionMessageLevel.ERROR,
									"UPGRADE REQUIRED: Upgrading to the latest version of the plugin is required.");
							continueProcessing = false;
							break;
						case OK:
							instructionMessageOutputStrategy.outputMessage(InstructionMessageLevel.INFO,
									"Drarinex On Demand compatibility check ok.");
							break;
						case UNKNOWN:
							instructionMessageOutputStrategy.outputMessage(InstructionMessageLevel.WARN,
									"COMPATIBILITY UNKNOWN: It could not be determined whether the " +
									"plugin is compatible with the server. This version of the plugin " +
									"may or may not function correctly.");
							break;
						default:
							break;
					}
				}

				if (instruction instanceof ProcessingInstruction) {
					final ProcessingInstruction processingInstruction = (ProcessingInstruction) instruction;
					continueProcessing = processingInstruction.getContinueProcessing();
				}

				if (!continueProcessing) {
					break;
				}
			}
		}

		if (bannerOutput) {
			instructionMessageOutputStrategy.outputFooter();
		}
		return continueProcessing;
	}

}
