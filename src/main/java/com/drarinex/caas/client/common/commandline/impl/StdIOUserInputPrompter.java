/*
 * Prompts on a print stream and reads one line of reply from a reader.
 */
package com.drarinex.caas.client.common.commandline.impl;

import com.drarinex.caas.client.common.commandline.UserInputPrompter;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

public class StdIOUserInputPrompter implements UserInputPrompter {
    private final PrintStream outputStream;
    private final BufferedReader bufferedReader;

    public StdIOUserInputPrompter(PrintStream outputStream,
            BufferedReader bufferedReader) {
        this.outputStream = Preconditions.checkNotNull(outputStream);
        this.bufferedReader = Preconditions.checkNotNull(bufferedReader);
    }

    @Override
    public String promptForInput(String prompt) throws IOException {
        outputStream.print(prompt);
        // The prompt has no newline, so without a flush it could stay buffered while readLine
        // blocks.
        outputStream.flush();
        // Returns null at end of input; the line terminator is not included.
        return bufferedReader.readLine();
    }

}
