/*
 * Collects a program name and its arguments for a child process, with an optional working
 * directory, through chained add calls. Executors read the arguments as an array and as a
 * space-joined string for logging. Equality and hashing use only that joined string, so the
 * working directory plays no part in them.
 */
package com.drarinex.caas.common.exec;

import com.drarinex.caas.common.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommandLine {
    
    /**
     * arguments of the command
     */
    protected final List<String> arguments = new ArrayList<>();

    private final File workingDirectory;

    /**
     * A null working directory is kept as is; ExecutorImpl passes it on to ProcessBuilder, which
     * then uses the current process's directory.
     */
    public CommandLine() {
        this(null);
    }

    public CommandLine(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public CommandLine addArgument(String arg) {
        arguments.add(arg);
        return this;
    }

    /**
     * Each key becomes one argument, followed by its value only when the value is non-empty;
     * entries -o to out.txt and -v to an empty string give -o, out.txt, -v. Order follows the
     * map's iteration order.
     */
    public CommandLine addArguments(Map<String, String> keyValuePairs) {
        if (null == keyValuePairs) {
            return this;
        }

        for (Map.Entry<String, String> pair : keyValuePairs.entrySet()) {
            if (StringUtils.isStringNullOrEmpty(pair.getValue())) {
                addArgument(pair.getKey());
            } else {
                addArgument(pair.getKey());
                addArgument(pair.getValue());
            }
        }
        
        return this;
    }

    public String[] getArguments() {
        return arguments.toArray(new String[0]);
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public String getCommand() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arguments.size(); i++) {
            sb.append(i > 0 ? " " : "").append(arguments.get(i));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (null != other && other instanceof CommandLine) {
            return getCommand() == null
                    ? ((CommandLine) other).getCommand() == null
                    : getCommand().equals(((CommandLine) other).getCommand());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getCommand().hashCode();
    }
}
