package com.drarinex.caas.client.common.commandline;

/**
 * Used for indicating what kind of message to output to the user.
 */
public enum InstructionMessageLevel {
	/**
	 * Output message using the information level.
	 */
	INFO,

	/**
	 * Output message using the warning level.
	 */
	WARN,

	/**
	 * Output message using the error level.
	 */
	ERROR;
}
