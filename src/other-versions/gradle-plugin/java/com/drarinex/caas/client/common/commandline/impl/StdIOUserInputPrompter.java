package com.drarinex.caas.client.common.commandline.impl;

import com.drarinex.caas.client.common.commandline.UserInputPrompter;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Used to prompt for user input. This implementation should be used when a Console is not
 * available. If a Console is available, then the {@link ConsoleUserInputPrompter} should be used
 * instead.
 */
public class StdIOUserInputPrompter implements UserInputPrompter {

	private final PrintStream outputStream;
	private final BufferedReader bufferedReader;


	/**
	 * @param outputStream The stream to which the prompt text should be sent.
	 * @param bufferedReader The reader from which input will be read from.
	 * @throws NullPointerException if one of the parameters is null
	 */
	public StdIOUserInputPrompter(PrintStream outputStream, BufferedReader bufferedReader) {
		this.outputStream = Preconditions.checkNotNull(outputStream);
		this.bufferedReader = Preconditions.checkNotNull(bufferedReader);
	}

	@Override
	public String promptForInput(String promptText) throws IOException {
		outputStream.print(promptText);
		outputStream.flush();
		return bufferedReader.readLine();
	}

}
