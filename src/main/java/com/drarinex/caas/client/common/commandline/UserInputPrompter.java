package com.drarinex.caas.client.common.commandline;

import java.io.IOException;

/**
 * This interface allows for prompting for user input.
 */
public interface UserInputPrompter {

	/**
	 * @param promptText The text to be displayed in order to prompt a user for input.
	 * @return Will return the text entered by the user or null if the stream was closed (e.g., EOF
	 *   was reached without any text read).
	 * @throws IOException If there is an exception thrown while prompting for input.
	 */
	String promptForInput(String promptText) throws IOException;
}
