/*
 * Prompts and reads a reply through a java.io.Console.
 */
package com.drarinex.caas.client.common.commandline.impl;

import com.drarinex.caas.client.common.commandline.UserInputPrompter;
import com.google.common.base.Preconditions;

import java.io.Console;
import java.io.IOException;

public class ConsoleUserInputPrompter implements UserInputPrompter {

    private final Console console;

    public ConsoleUserInputPrompter(Console console) {
        this.console = Preconditions.checkNotNull(console);
    }

    @Override
    public String promptForInput(String prompt) throws IOException {
        // Console.readLine treats the prompt as a format string with no arguments, and it returns
        // null at end of input.
        return console.readLine(prompt);
    }

}
