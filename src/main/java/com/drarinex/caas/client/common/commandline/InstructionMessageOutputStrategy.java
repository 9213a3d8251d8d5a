package com.drarinex.caas.client.common.commandline;

/**
 * Represents an interface for outputting instruction messages.
 */
public interface InstructionMessageOutputStrategy {

	/**
	 * Use to output an information level message to the user.
	 * @param instructionMessageLevel The level of message that should be used when logging the
	 *   instruction message.
	 * @param message Used to log out to the user.
	 */
	void outputMessage(InstructionMessageLevel instructionMessageLevel, String message);

	/**
	 * Use to output a banner before output messages.
	 */
	void outputBanner();

	/**
	 * Use to output a footer after output messages.
	 */
	void outputFooter();

}
