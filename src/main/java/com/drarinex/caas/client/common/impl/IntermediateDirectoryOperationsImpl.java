/*
 * Deletes translation units from an intermediate directory when their primary source file is in a
 * given set. trimEmit is the entry point: it checks the directory and the set, reads the unit list
 * through the EmitReader, filters it with getTusToDelete and hands the matches to deleteTus, which
 * runs a single cov-manage-emit delete command. The four fields are fixed at construction and
 * shared by every call. Failures in reading the emit, decoding output or running the command all
 * surface as EmitFailedException.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.IntermediateDirectoryOperations;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.ToolsDescriptor;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;
import com.drarinex.caas.common.emit.TranslationUnit;
import com.drarinex.caas.common.emit.TranslationUnitList;
import com.drarinex.caas.common.exec.CommandLine;
import com.drarinex.caas.common.exec.ExecuteException;
import com.drarinex.caas.common.exec.ExecutorFactory;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Trims an emit by removing translation units whose primary source is in sourceToRemove.
 * This uses <code>cov-manage-emit delete</code> to remove TUs from an emit.
 */
public class IntermediateDirectoryOperationsImpl implements IntermediateDirectoryOperations {

	private final Logger logger;
	private final ExecutorFactory executorFactory;
	private final EmitReader emitReader;
	/**
	 * The emit directory: whether it exists decides if trimEmit does anything, and its absolute
	 * path becomes the --dir argument of the delete command.
	 */
	private final File intermediateDirectory;

	public IntermediateDirectoryOperationsImpl(ILoggerFactory loggerFactory, ExecutorFactory executorFactory, EmitReader emitReader, File intermediateDirectory) {
		ValidationUtils.checkNotNull(loggerFactory, "loggerFactory");
		ValidationUtils.checkNotNull(executorFactory, "executorFactory");
		ValidationUtils.checkNotNull(emitReader, "emitReader");
		ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
		// The logger is named after the runtime class, so a test subclass that overrides deleteTus
		// or getTusToDelete logs under its own name.
		this.logger = loggerFactory.getLogger(getClass().getName());
		this.executorFactory = executorFactory;
		this.emitReader = emitReader;
		this.intermediateDirectory = intermediateDirectory;
	}

	/* (non-Javadoc)
	 * @see com.drarinex.caas.client.common.IntermediateDirectoryOperations#trimEmit(java.util.Set, java.io.File, com.drarinex.caas.client.common.ToolsDescriptor)
	 */
	@Override
	public void trimEmit(Set<File> sourceToRemove, File workingDirectory, ToolsDescriptor toolsDescriptor) throws EmitFailedException 
	{
		ValidationUtils.checkNotNull(sourceToRemove, "sourceToRemove");
		ValidationUtils.checkNotNull(toolsDescriptor, "commandLineTools");

		logger.debug(String.format("trimEmit: intermediateDirectory is %s", intermediateDirectory));
		logger.debug(String.format("trimEmit: workingDirectory is %s", workingDirectory));

		// A missing or non-directory emit leaves nothing to trim, so the call returns without
		// running any command.
		if (!intermediateDirectory.exists() || !intermediateDirectory.isDirectory()) 
		{
			return;
		}
		// Returning on an empty set also avoids launching cov-manage-emit to list units when none
		// could match.
		if (sourceToRemove.isEmpty()) 
		{
			return;
		}
		
		try 
		{
			// The unit list is read with the same cov-manage-emit binary later used for deletion,
			// with workingDirectory passed along.
			TranslationUnitList tusInEmit = this.emitReader.getTranslationUnits(workingDirectory, toolsDescriptor.getCovManageEmitBin());
			List<TranslationUnit> tusToDelete = getTusToDelete(tusInEmit, sourceToRemove);
			if (!tusToDelete.isEmpty()) 
			{
				logger.debug(String.format("trimEmit: %d TUs were found without matching source. Deleting these TUs from emit", tusToDelete.size()));
				// All matching units go into one command; any non-zero exit code is treated as
				// failure, while zero leaves the emit trimmed.
				int deleteReturnCode = deleteTus(tusToDelete, this.intermediateDirectory, workingDirectory, toolsDescriptor);
				if (deleteReturnCode != 0) {
					throw new EmitFailedException(Messages.getString("EmitTrimmerImpl.FailedToDeleteTranslationUnitsError"));
				}
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			// Each checked failure is wrapped with a text from Messages that includes the cause's
			// message, and the original exception is kept as the cause.
			throw new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.UnsupportedEncodingError"), e.getMessage()),e);
		} 
		catch (ExecuteException e) 
		{
			throw new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.CovManageEmitError"), e.getMessage()),e);
		} 
		catch (EmitReaderException e) 
		{
			throw new EmitFailedException(String.format(Messages.getString("EmitTrimmerImpl.EmitReaderError"), e.getMessage()),e);
		}
	}
	
	/**
	 * Builds and runs `cov-manage-emit delete` to delete translation units from the emit.
	 * This method is protected to allow tests to override the functionality
	 * @param tusToDelete
	 * @param intermediateDirectory
	 * @param workingDirectory
	 * @param toolsDescriptor
	 * @return the return code of cov-manage-emit
	 * @throws ExecuteException
	 */
	protected int deleteTus(List<TranslationUnit> tusToDelete, File intermediateDirectory, File workingDirectory, ToolsDescriptor toolsDescriptor) throws ExecuteException {
		ValidationUtils.checkNotNull(tusToDelete, "tusToDelete"); 
		ValidationUtils.checkNotNull(intermediateDirectory, "intermediateDirectory");
		ValidationUtils.checkNotNull(toolsDescriptor, "toolsDescriptor");

		// For ids 3, 7 and 12 the built command is the binary's absolute path, then --dir and the
		// emit's absolute path, then --tu 3,7,12 delete, run from workingDirectory. trimEmit only
		// calls this with a non-empty list, so the id list is never empty from there.
		CommandLine covManageEmitDeleteCommand = new CommandLine(workingDirectory);
		covManageEmitDeleteCommand.addArgument(toolsDescriptor.getCovManageEmitBin().getAbsolutePath())
			.addArgument("--dir")
			.addArgument(intermediateDirectory.getAbsolutePath());
		
		// Ids are joined with commas and no spaces, in the list's order.
		String idList = Joiner.on(",").join(Collections2.transform(tusToDelete, new Function<TranslationUnit, String>() {
			
			@Override
			public String apply(TranslationUnit tu) {
				return Integer.toString(tu.getId());
			}
		}));
		
		covManageEmitDeleteCommand.addArgument("--tu")
		.addArgument(idList)
		.addArgument("delete");
		
		// The exit code is returned unchanged; trimEmit decides what counts as failure.
		return this.executorFactory.createExecutorForSystemStreams(null).execute(covManageEmitDeleteCommand);		
	}
	
	/**
	 * Finds translation units whose primary source is in sourceToRemove.
	 * This method is protected to allow tests to override the functionality
	 * @param tusFromEmit
	 * @param sourceToRemove
	 * @return the translation units to delete
	 */
	protected List<TranslationUnit> getTusToDelete(TranslationUnitList tusFromEmit, Set<File> sourceToRemove) {
		List<TranslationUnit> toDelete = new ArrayList<TranslationUnit>();
		for (TranslationUnit tu : tusFromEmit) {
			// Matching uses File.equals on the path as written, with no canonicalisation, so a
			// relative name does not match the same file given as an absolute path. Units without
			// a primary filename are never selected.
			if (tu.getPrimaryFilename() != null && sourceToRemove.contains(new File(tu.getPrimaryFilename()))) {
				toDelete.add(tu);
			}
		}
		// Returns an empty list, not null, when nothing matches; trimEmit checks for that before
		// deleting.
		return toDelete;
	}

}
