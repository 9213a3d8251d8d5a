package com.drarinex.caas.common.utils;

public class StringUtils {
  
  /**
   * Convenience string representing the line seperator for the underlying OS.
   */
  public static final String S_NL = java.lang.System.getProperties().getProperty("line.separator");
  
  /**
   * Convenience constant empty string ("").
   */
  public static final String S_EMPTY = "";
  
  /**
   * Check to determine is a string is null, empty or blank
   * 
   * @param toTest	The string to test.
   * 
   * @return	true if the string is <code>null</code> or "" after trimming.
   */
  public static boolean isStringNullOrEmpty(String toTest){
    if(null == toTest || toTest.trim().isEmpty()) return true;
    return false;
  }
  
  /**
   * Join the non-blank strings with the separator; returns null if strings is null.
   */
  public static String join(Iterable<String> strings, String separator){
    StringBuilder sb = new StringBuilder();
    
    if(strings == null) return null;
    
    boolean includeSeparator = false;
    for(String s : strings){
      if(isStringNullOrEmpty(s)) continue;
      if(includeSeparator) sb.append(separator);
      sb.append(s);
      includeSeparator = separator != null;
    }
    
    return sb.toString();
  }
 
}
