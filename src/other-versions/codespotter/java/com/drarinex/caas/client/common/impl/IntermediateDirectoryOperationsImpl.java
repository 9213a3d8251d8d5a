/*
 * Runs cov-manage-emit against an intermediate directory, either to delete the translation units
 * built from given source files or to count successful and failed units. trimEmit runs "list",
 * passes its output to getTusToDelete to pick matching units, and then makes one deleteTus call
 * that removes all of them. countTranslationUnits runs "print-tuid" once per pattern and counts
 * the output lines. A missing directory makes both operations do nothing. Nonzero exit codes,
 * ExecuteException and UnsupportedEncodingException all surface as EmitFailedException, with the
 * original exception kept as the cause.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.CommandLine;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.ExecuteException;
import com.drarinex.caas.client.common.ExecutorFactory;
import com.drarinex.caas.client.common.ExecutorResult;
import com.drarinex.caas.client.common.IntermediateDirectoryOperations;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.ToolsDescriptor;
import com.drarinex.caas.client.common.TranslationUnit;
import com.drarinex.caas.client.common.TranslationUnitCount;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.LineIterator;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

import static com.drarinex.caas.client.common.impl.utils.ValidationUtils.checkNotNull;

/**
 * Implements the ability to trim an intermediate directory.
 */
class IntermediateDirectoryOperationsImpl implements IntermediateDirectoryOperations {

    private final Logger logger;
     private final ExecutorFactory executorFactory;

    // Patterns used for success and failure TU details.
    private static final String SUCCESS_TU_PATTERN = "success()";
    /**
     * Each pattern is passed as the -tp argument to its own print-tuid run in getTuCount.
     */
    private static final String FAILURE_TU_PATTERN = "failure()";


    /**
     * Constructor that runs cov-manage-emit through the specified executor factory.
     * @param loggerFactory factory for creating a logger
     * @param executorFactory factory used for running cov-manage emit
     */
    public IntermediateDirectoryOperationsImpl(
            ILoggerFactory loggerFactory,
            ExecutorFactory executorFactory) {
        this.logger = loggerFactory.getLogger(getClass().getName());

        // The logger is obtained before this check, so only executorFactory is validated here.
        checkNotNull(executorFactory, "executorFactory");

        this.executorFactory = executorFactory;
    }

     /**
      * @see IntermediateDirectoryOperations#trimEmit(Set, File, File, ToolsDescriptor)
      */
     @Override
     public void trimEmit(Set<File> sourceToRemove, File intermediateDirectory, File workingDirectory,
                          ToolsDescriptor toolsDescriptor) throws EmitFailedException {
         checkNotNull(sourceToRemove, "sourceToRemove");
         checkNotNull(intermediateDirectory, "intermediateDirectory");
         checkNotNull(toolsDescriptor, "commandLineTools");

         logger.debug(String.format("trimEmit: intermediateDirectory is %s", intermediateDirectory));
         logger.debug(String.format("trimEmit: workingDirectory is %s", workingDirectory));

         // A missing path, or a plain file, returns quietly without running any command or
         // reporting an error.
         if (!intermediateDirectory.exists() || !intermediateDirectory.isDirectory()) {
             return;
         }

         // With nothing to remove, no cov-manage-emit process is started at all.
         if(sourceToRemove.isEmpty()){
             return;
         }

         final CommandLine covManageEmitListCommand = new CommandLine(workingDirectory);

         // Builds "<cov-manage-emit> --dir <absolute dir> list". Its output lists one unit per
         // line, which getTusToDelete parses.
         covManageEmitListCommand.addArgument(toolsDescriptor.getCovManageEmitBin().getAbsolutePath())
                                 .addArgument("--dir")
                                 .addArgument(intermediateDirectory.getAbsolutePath())
                                 .addArgument("list");

         try {
             ExecutorResult result = executorFactory.execute(covManageEmitListCommand);

             // A failed listing stops the trim before anything is deleted; the message names the
             // directory.
             if (result.getReturnCode() != 0) {
                 throw new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.UnableToReadTranslationUnitsError"),
                         intermediateDirectory));
             }

             List<TranslationUnit> tusToDelete = getTusToDelete(result.getStdOut(),
                     sourceToRemove);

             // Only when at least one unit matched is the delete command run. All matches go into
             // a single invocation.
             if (!tusToDelete.isEmpty()) {
                 logger.debug(String
                         .format("trimEmit: %d TUs were found without matching source. Deleting these TUs from emit",
                                 tusToDelete.size()));

                 int deleteReturnCode = deleteTus(tusToDelete, intermediateDirectory, workingDirectory, toolsDescriptor);
                 if (deleteReturnCode != 0) {
                     throw new EmitFailedException(Messages.getString("EmitTrimmerImpl.FailedToDeleteTranslationUnitsError"));
                 }
             }
         } catch (UnsupportedEncodingException e) {
             // initCause keeps the original exception attached to the wrapper. The same wrapping
             // is used in countTranslationUnits.
             final EmitFailedException emitException =
                     new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.UnsupportedEncodingError"),
                             e.getMessage()));
             emitException.initCause(e);
             throw emitException;
         } catch (ExecuteException e) {
             final EmitFailedException emitException =
                     new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.CovManageEmitError"),
                             e.getMessage()));
             emitException.initCause(e);
             throw emitException;
         }
     }

    /**
     * Deletes every listed unit with one command, "<cov-manage-emit> --dir <dir> --tu <ids>
     * delete". It runs through the system-streams executor and returns that executor's int result,
     * which trimEmit treats as failed when nonzero.
     */
    protected int deleteTus(List<TranslationUnit> tusToDelete, File intermediateDirectory,
                            File workingDirectory, ToolsDescriptor toolsDescriptor) throws ExecuteException {
        checkNotNull(tusToDelete, "tusToDelete");
        checkNotNull(intermediateDirectory, "intermediateDirectory");
        checkNotNull(toolsDescriptor, "toolsDescriptor");

        CommandLine covManageEmitDeleteCommand = new CommandLine(workingDirectory);
         covManageEmitDeleteCommand.addArgument(toolsDescriptor.getCovManageEmitBin().getAbsolutePath())
                                   .addArgument("--dir")
                                   .addArgument(intermediateDirectory.getAbsolutePath());

         // Joins the unit numbers with commas. For units 3, 7 and 12 this gives "3,7,12".
         String idList = Joiner.on(",").join(Collections2.transform(tusToDelete,
                 new Function<TranslationUnit, String>() {
                     public String apply(TranslationUnit tu) {
                         return Integer.toString(tu.getTuNumber());
                     }
                 }));

         covManageEmitDeleteCommand.addArgument("--tu")
                                   .addArgument(idList)
                                   .addArgument("delete");

         return executorFactory.createExecutorForSystemStreams(null).execute(covManageEmitDeleteCommand);
    }

     /**
     * Extract a list of Translation Units to delete from the output of cov-manage-emit list.
     * Will include any TUs with ASTs where the TU name (which is actually the source filename) is in the given
     * set of source files.
     * @param tuListFromCovManageEmit the list of TUs generated from cov-manage-emit <code>list</code>
     * @param sourceFiles the set of source files whose TUs are to be removed
     * @return a filtered list of TUs to be deleted from cov-manage-emit
     */
    protected List<TranslationUnit> getTusToDelete(String tuListFromCovManageEmit, Set<File> sourceFiles) {
        // Each matching line has the form "<number> -> <path>". The negative lookbehind rejects
        // lines ending in " (no ASTs)", so "12 -> /src/a.c" yields unit 12 with path "/src/a.c",
        // while "13 -> /src/b.h (no ASTs)" is skipped.
        List<TranslationUnit> toDelete = new ArrayList<>();
        Pattern p =
                // The multiline option lets ^ match at the start of each line
                // \r?\n is used to match both \r\n or just \n
                Pattern.compile("^(\\d+) -> (.+?)(?<! \\(no ASTs\\))(\\r?\\n|\\z)",
                        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(tuListFromCovManageEmit);

        while(matcher.find()) {
            int groupCount = matcher.groupCount();
            // groupCount reports the pattern's capturing groups, which are three here. It does not
            // count how many groups took part in the match.
            if (groupCount == 3) {
                int tuNumber =  Integer.parseInt(matcher.group(1));
                String tuPath = matcher.group(2);
                // Comparison uses File equality on the path exactly as printed. The caller's files
                // must therefore use the same path form as the tool's output to match.
                if (sourceFiles.contains(new File(tuPath))) {
                    toDelete.add(new TranslationUnit(tuNumber,tuPath));
                }
            }
        }
        return toDelete;
    }

     /**
      * Counts successful and failed translation units with two separate print-tuid runs. An
      * exception in the first run means the second never runs.
      */
     @Override
     public TranslationUnitCount countTranslationUnits(File intermediateDirectory, File workingDirectory,
                                                       ToolsDescriptor toolsDescriptor)
             throws EmitFailedException {

         checkNotNull(intermediateDirectory, "intermediateDirectory");
         checkNotNull(toolsDescriptor, "toolsDescriptor");

         logger.debug(String.format("countTranslationUnits: intermediateDirectory is %s", intermediateDirectory));
         logger.debug(String.format("countTranslationUnits: workingDirectory is %s", workingDirectory));

         // A missing directory counts as empty, and no command is run.
         if (!intermediateDirectory.exists() || !intermediateDirectory.isDirectory()) {
             return new TranslationUnitCount(0, 0);
         }

         try {
             int successTu = getTuCount(intermediateDirectory, workingDirectory, toolsDescriptor, SUCCESS_TU_PATTERN);
             int failureTu = getTuCount(intermediateDirectory, workingDirectory, toolsDescriptor, FAILURE_TU_PATTERN);

             return new TranslationUnitCount(successTu, failureTu);
         } catch (UnsupportedEncodingException e) {
             EmitFailedException emitException =
                     new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.UnsupportedEncodingError"),
                             e.getMessage()));
             emitException.initCause(e);
             throw emitException;
         } catch (ExecuteException e) {
             EmitFailedException emitException =
                     new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.CovManageEmitError"),
                             e.getMessage()));
             emitException.initCause(e);
             throw emitException;
         }
     }

     /**
      * Runs "<cov-manage-emit> --dir <dir> -tp <pattern> print-tuid" and returns the number of
      * stdout lines, treating each line as one unit id. Empty output gives 0, and a nonzero exit
      * raises EmitFailedException.
      */
     private int getTuCount(File intermediateDirectory, File workingDirectory,
            ToolsDescriptor toolsDescriptor, String translationUnitPattern)
             throws ExecuteException, UnsupportedEncodingException, EmitFailedException {
         CommandLine covManageEmitListCommand = new CommandLine(workingDirectory);

         covManageEmitListCommand.addArgument(toolsDescriptor.getCovManageEmitBin().getAbsolutePath())
                 .addArgument("--dir")
                 .addArgument(intermediateDirectory.getAbsolutePath())
                 .addArgument("-tp").addArgument(translationUnitPattern)
                 .addArgument("print-tuid");

         ExecutorResult result = executorFactory.execute(covManageEmitListCommand);
         if (result.getReturnCode() != 0) {
             throw new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.UnableToReadTranslationUnitsError"),
                     intermediateDirectory));
         }
         LineIterator lineIterator = new LineIterator(new StringReader(result.getStdOut()));
         int tuCount = Iterators.size(lineIterator);
         // Closing the iterator releases the StringReader it wraps; the count has already been
         // taken.
         lineIterator.close();
         return tuCount;
     }
}
