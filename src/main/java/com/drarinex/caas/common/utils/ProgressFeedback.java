package com.drarinex.caas.common.utils;

/* Simple interface to pass count info up
 * 
 * Use UNKNOWN when you dont know a value  
 */ 
public interface ProgressFeedback { 
  static final int UNKNOWN = -1;

  public void onRestarted(int reread, int maxExpected);
  public void onStarted(long max);
  public void onProgress(long count, long max, int percent);
  public void onFinished();
}
