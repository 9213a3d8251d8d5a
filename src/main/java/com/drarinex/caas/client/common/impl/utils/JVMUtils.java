package com.drarinex.caas.client.common.impl.utils;

import java.io.File;

/**
 * This class provides utility methods for accessing information about the JVM on which the 
 * application is running. 
 */
public class JVMUtils {
    
    /**
     * Get the bootclasspath for the JVM in which this code is currently running. This will be null if
     * the JVM doesn't have the sun.boot.class.path system property set.
     * 
     * @return The bootclasspath for the JVM, split on the OS dependent path separator, or null if no 
     * explicit bootclasspath could be found. The returned bootclasspath is unvalidated - it is possible 
     * that some or all of the entries do not actually exist. 
     */
    public static String[] getBootClasspath() {
        String[] bootClassPathEntries = null;
        
        // Newer JVMs do not set this property, and then the method returns null.
        String bootClassPath = System.getProperty("sun.boot.class.path");
        if (null != bootClassPath) {
            // An empty property value gives one empty entry instead of an empty array.
            bootClassPathEntries = bootClassPath.split(File.pathSeparator);
        }
        
        return bootClassPathEntries;
    }

}
