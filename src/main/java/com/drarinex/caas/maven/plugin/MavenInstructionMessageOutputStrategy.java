/*
 * Writes the on-demand server's instruction messages to the Maven log. It prints a banner first,
 * then each message at the matching log level, then a closing rule line.
 */
package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.commandline.InstructionMessageLevel;
import com.drarinex.caas.client.common.commandline.InstructionMessageOutputStrategy;

import org.slf4j.Logger;

public class MavenInstructionMessageOutputStrategy implements InstructionMessageOutputStrategy {
	private final Logger logger;

	public MavenInstructionMessageOutputStrategy(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void outputBanner() {
		logger.info("");
		logger.info("####################################################################################");
		logger.info("###################### Code Advisor On Demand Server Messages ######################");
		logger.info("");
	}

	@Override
	public void outputMessage(InstructionMessageLevel instructionMessageLevel, String message) {
		// INFO, WARN and ERROR map directly onto the logger's info, warn and error.
		switch(instructionMessageLevel) {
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
			// Any other level stops the build step with a RuntimeException instead of being
			// logged.
			throw new RuntimeException("Unrecognized message level.");
		}
	}

	@Override
	public void outputFooter() {
		logger.info("####################################################################################");
	}
}
