package com.drarinex.caas.client.common.commandline.impl;

import com.drarinex.caas.client.common.commandline.UserInputPrompter;
import com.google.common.base.Preconditions;

import java.io.Console;
import java.io.IOException;

/**
 * Used to prompt for user input.
 */
public class ConsoleUserInputPrompter implements UserInputPrompter {

	private final Console console;

	/**
	 * @param console The console object. This is being accepted as a passed in parameter in
	 *   order to allow for testing.
	 * @throws NullPointerException if the {@code console} parameter is null
	 */
	public ConsoleUserInputPrompter(Console console) {
		this.console = Preconditions.checkNotNull(console);
	}

	@Override
	public String promptForInput(String promptText) throws IOException {
		// The prompt is shown as plain text, not used as a format string
		return console.readLine("%s", promptText);
	}

}
