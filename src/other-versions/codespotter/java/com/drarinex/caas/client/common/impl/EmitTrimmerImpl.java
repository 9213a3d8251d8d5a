/*
 * Deletes translation units from a cov-emit intermediate directory when their recorded source file
 * is in a given set. trimEmit first returns early when there is no directory or nothing to remove,
 * then runs "cov-manage-emit --dir <dir> list" through the ExecutorFactory and captures its
 * standard output. getTusToDelete parses that listing into the TranslationUnit entries whose paths
 * match, and deleteTus removes them all with a single "--tu <ids> delete" call. Non-zero exit
 * codes, execution errors and encoding errors are all reported as EmitFailedException.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.CommandLine;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.EmitTrimmer;
import com.drarinex.caas.client.common.ExecuteException;
import com.drarinex.caas.client.common.ExecutorFactory;
import com.drarinex.caas.client.common.ExecutorResult;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.ReadOnlyCommandLineTools;
import com.drarinex.caas.client.common.TranslationUnit;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.impl.NullLogger;
import com.drarinex.caas.common.impl.NullSlf4jLogger;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

class EmitTrimmerImpl implements EmitTrimmer {

    /**
     * Both logger fields always hold an instance, one from the caller and the other a null logger
     * set by the constructor, so every debug message is sent to both without null checks.
     */
    private final Logger logger;
    private final com.drarinex.caas.common.Logger legacyLogger;
    private final ExecutorFactory executorFactory;

    /**
     * loggerFactory is used before any validation, and executorFactory is checked before being
     * stored.
     */
    public EmitTrimmerImpl(final ILoggerFactory loggerFactory,
                           final ExecutorFactory executorFactory) {
        this.logger = loggerFactory.getLogger(this.getClass().getName());
        this.legacyLogger = new NullLogger();
        ValidationUtils.checkNotNull(executorFactory, "executorFactory");
        this.executorFactory = executorFactory;
    }

    public EmitTrimmerImpl(final com.drarinex.caas.common.Logger legacyLogger,
                           final ExecutorFactory executorFactory) {
        this.logger = new NullSlf4jLogger();
        ValidationUtils.checkNotNull(legacyLogger, "logger");
        this.legacyLogger = legacyLogger;
        ValidationUtils.checkNotNull(executorFactory, "executorFactory");
        this.executorFactory = executorFactory;
    }

    @Override
    public void trimEmit(final Set<File> sourceToRemove,
                         final File intermediateDirectory,
                         final File workingDirectory,
                         final ReadOnlyCommandLineTools commandLineTools) throws EmitFailedException {
        // workingDirectory is not checked here and is handed straight to each CommandLine.
        ValidationUtils.checkNotNull(sourceToRemove, "sourceToRemove");
        ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
        ValidationUtils.checkNotNull(commandLineTools, "commandLineTools");

        logger.debug(String.format("trimEmit: intermediateDirectory is %s", intermediateDirectory));
        logger.debug(String.format("trimEmit: workingDirectory is %s", workingDirectory));
        legacyLogger.debug(String.format("trimEmit: intermediateDirectory is %s", intermediateDirectory));
        legacyLogger.debug(String.format("trimEmit: workingDirectory is %s", workingDirectory));

        // if the intermediate directory doesn't exist then there is no emit to trim
        if (!intermediateDirectory.exists() || !intermediateDirectory.isDirectory()) {
            // A path that exists but is a plain file also ends here, silently and without an
            // error.
            return;
        }

        // if the passed in set is empty then there is nothing to remove
        if (sourceToRemove.isEmpty()) {
            // Both early exits happen before any process is started, so an empty set never costs a
            // tool run.
            return;
        }

        // get list of TUs from cov-manage-emit
        final CommandLine covManageEmitListCommand = new CommandLine(workingDirectory);
        // Yields e.g. "cov-manage-emit --dir /abs/emit list"; the absolute path keeps the target
        // independent of workingDirectory.
        covManageEmitListCommand.addArgument(commandLineTools.getCovManageEmitBin())
                                .addArgument("--dir")
                                .addArgument(intermediateDirectory.getAbsolutePath())
                                .addArgument("list");

        try {
            // Runs the listing and returns its exit code together with the captured standard
            // output that is parsed below.
            final ExecutorResult result = executorFactory.getStandardOut(covManageEmitListCommand);
            if (result.getReturnCode() != 0) {
                throw new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.UnableToReadTranslationUnitsError"),
                                                            intermediateDirectory));
            }

            // Only TUs whose listed path matches a member of sourceToRemove are returned.
            final List<TranslationUnit> tusToDelete = getTusToDelete(result.getStdOut(), sourceToRemove);

            // When nothing matches, no delete command runs and trimEmit returns normally.
            if (!tusToDelete.isEmpty()) {
                logger.debug(String.format("trimEmit: %d TUs were found without matching source. Deleting these TUs from emit",
                                           tusToDelete.size()));
                legacyLogger.debug(String.format("trimEmit: %d TUs were found without matching source. Deleting these TUs from emit",
                                           tusToDelete.size()));
                // deleteTus only returns the exit code, so turning a failed delete into an
                // exception is done here.
                final int deleteReturnCode = deleteTus(tusToDelete, intermediateDirectory, workingDirectory, commandLineTools);
                if (deleteReturnCode != 0) {
                    throw new EmitFailedException(Messages.getString("EmitTrimmerImpl.FailedToDeleteTranslationUnitsError"));
                }
            }
        } catch (final UnsupportedEncodingException e) {
            final EmitFailedException emitException = new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.UnsupportedEncodingError"),
                                                                                            e.getMessage()));
            // initCause attaches the original exception as the cause, while its message is also
            // formatted into the text.
            emitException.initCause(e);
            throw emitException;
        } catch (final ExecuteException e) { // cov-manage-emit failed to execute
            final EmitFailedException emitException = new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.CovManageEmitError"),
                                                                                            e.getMessage()));
            emitException.initCause(e);
            throw emitException;
        }
    }

    /**
     * Deletes every given TU with one cov-manage-emit call and returns that process's exit code
     * without judging it. It runs through createExecutorForSystemStreams, unlike the listing,
     * which goes through getStandardOut to capture output.
     */
    protected int deleteTus(final List<TranslationUnit> tusToDelete,
                            final File intermediateDirectory,
                            final File workingDirectory,
                            final ReadOnlyCommandLineTools commandLineTools) throws ExecuteException {
        ValidationUtils.checkNotNull(tusToDelete, "tusToDelete");
        ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
        ValidationUtils.checkNotNull(commandLineTools, "commandLineTools");

        // build command string to delete TUs
        final CommandLine covManageEmitDeleteCommand = new CommandLine(workingDirectory);
        covManageEmitDeleteCommand.addArgument(commandLineTools.getCovManageEmitBin())
                                  .addArgument("--dir")
                                  .addArgument(intermediateDirectory.getAbsolutePath());

        // TU numbers are joined with commas, e.g. TUs 3, 7 and 12 give "3,7,12", so the command
        // ends "--tu 3,7,12 delete".
        final String idList = Joiner.on(",").join(Collections2.transform(tusToDelete,
                                                                         new Function<TranslationUnit, String>() {
                                                                             @Override
                                                                             public String apply(final TranslationUnit tu) {
                                                                                 return Integer.toString(tu.getTuNumber());
                                                                             }
                                                                         }));
        covManageEmitDeleteCommand.addArgument("--tu").addArgument(idList).addArgument("delete");
        // execute cov-manage-emit command
        return executorFactory.createExecutorForSystemStreams().execute(covManageEmitDeleteCommand);
    }

    /**
     * Scans the cov-manage-emit listing line by line and returns, in listing order, a
     * TranslationUnit for each line whose path is in sourceToRemove; an empty result means nothing
     * to delete.
     */
    protected List<TranslationUnit> getTusToDelete(final String tuListFromCovManageEmit,
                                                   final Set<File> sourceToRemove) {
        // parse the output of cov-manage-emit and work out which TUs we need to delete
        final List<TranslationUnit> toDelete = new ArrayList<TranslationUnit>();

        // excludes TUs that cov-manage-emit informs us have no ASTs, i.e. no idea which source the TU originated from
        final Pattern p = Pattern.compile("^(\\d+) -> (.+?)(?<! \\(no ASTs\\))(\\r?\\n|\\z)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        // MULTILINE lets ^ match at each line start; group 1 is the TU number and group 2 the path
        // up to the line end, since (.+?) cannot cross a newline. The lookbehind, made
        // case-insensitive by the flag, rejects a line ending in " (no ASTs)". Example: "3 ->
        // /src/A.java\n4 -> /src/B.java (no ASTs)" yields only TU 3 with path /src/A.java.
        final Matcher matcher = p.matcher(tuListFromCovManageEmit);
        while (matcher.find()) {
            final int groupCount = matcher.groupCount();
            if (groupCount == 3) {
                final int tuNumber = Integer.parseInt(matcher.group(1));
                final String tuPath = matcher.group(2);
                if (sourceToRemove.contains(new File(tuPath))) {
                    toDelete.add(new TranslationUnit(tuNumber, tuPath));
                }
            }
        }
        return toDelete;
    }
}
