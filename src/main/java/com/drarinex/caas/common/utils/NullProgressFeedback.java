package com.drarinex.caas.common.utils;

/**
 * A {@link ProgressFeedback} that ignores all progress updates.
 */
public class NullProgressFeedback implements ProgressFeedback{

	@Override
	public void onRestarted(int attemptNumber, int totalAttempts)
	{
		// nop
	}

	@Override
	public void onStarted(long totalBytes)
	{
		// nop
	}

	@Override
	public void onProgress(long delta, long bytesSoFar, int percentComplete)
	{
		// nop
	}

	@Override
	public void onFinished()
	{
		return;
	}

}
