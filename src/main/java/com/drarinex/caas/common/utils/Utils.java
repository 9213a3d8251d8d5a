/*
 * Turns stack traces into text, either the current thread's stack with a caller-chosen number of
 * leading frames dropped or the printed stack trace of a given throwable; both methods are static
 * and keep no state.
 */
package com.drarinex.caas.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

	public static String getCurrentStackTrace(int numExcludeFrames)
    {
        Thread currentThread = Thread.currentThread();
        StackTraceElement [] stackTraceElements = currentThread.getStackTrace();

        StringBuilder stackTraceBuilder = new StringBuilder();
        // Every frame is counted, skipped or not; for example, with six frames and
        // numExcludeFrames of 1, frames 0 to 2 are dropped and frames 3 to 5 are kept.
        int frameCount = 0;

        for (StackTraceElement stackTraceElement: stackTraceElements )
        {
          //skip frames specified by caller + 2
          //the first frame in stack is always Thread.getStackTrace()
          //the second frame in stack is always this method
          if (frameCount >= numExcludeFrames + 2)
          {
        	  // %n ends each frame with the platform line separator.
        	  stackTraceBuilder.append(String.format("%s%n", stackTraceElement.toString()));
          }
          frameCount++;
        }

        return stackTraceBuilder.toString();
    }

	public static String exceptionToString(final Throwable exception){

		// A null throwable gives null, not an empty string.
		String ret = null;
		if( null!=exception ){
			final StringWriter stringWriter = new StringWriter();
			final PrintWriter pw = new PrintWriter(stringWriter);
			try {
				exception.printStackTrace(pw);
				ret = stringWriter.toString();
			}
			finally {
				// The close is in finally so the writer is released even if printStackTrace
				// throws.
				pw.close();
			}
		}

		return ret;
	}

}
