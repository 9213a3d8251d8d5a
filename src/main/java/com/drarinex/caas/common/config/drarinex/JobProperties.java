/*
 * Maps job property names to values and merges another such map into itself. Names missing here
 * are copied in, and names whose value here is null or blank take the incoming value. Incoming
 * blank values are skipped. Every name where both sides hold different non-blank values is
 * recorded, and one MergeFailedException lists them all.
 */
package com.drarinex.caas.common.config.drarinex;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of job property names to their values.
 */
public class JobProperties extends HashMap<String, JobPropertyValue> {


    private static final long serialVersionUID = -4484180781468936720L;

    /**
     * Changes and returns this map. A null argument leaves it unchanged, and entries copied in
     * before a conflict is found stay after the exception.
     */
    public JobProperties mergedWith(JobProperties otherJobProperties) throws MergeFailedException {
        if (null != otherJobProperties) {
            StringBuffer conflictBuffer = new StringBuffer();
    
            for (Map.Entry<String, JobPropertyValue> entry : otherJobProperties.entrySet()) {
                if (containsKey(entry.getKey())) {
                    JobPropertyValue otherJobPropertyValue = entry.getValue();
                    String otherValue = otherJobPropertyValue.getValue();
                    // Compares the strings from getValue, not the JobPropertyValue objects, so two
                    // different kinds of value that yield the same text do not conflict.
                    if (null == otherValue || otherValue.trim().isEmpty()) {
                        // If there is no value, we can ignore this property
                    } else {
                        JobPropertyValue myJobPropertyValue = get(entry.getKey());
                        String myValue = myJobPropertyValue.getValue();
                        if (null == myValue || myValue.trim().isEmpty()) {
                            // We can use the other property
                            put(entry.getKey(), entry.getValue());
                        } else {
                            // The comparison is exact and untrimmed: "a" against "b" is a
                            // conflict, and so is "a" against " a".
                            if (!myValue.equals(otherValue)) {
                                appendConflict(conflictBuffer, entry.getKey(), myValue, otherValue);
                            }
                        }
                    }
                } else {
                    // Stores the other map's JobPropertyValue object itself under the new name.
                    put(entry.getKey(), entry.getValue());
                }
            }
    
            if (conflictBuffer.length() > 0) {
                throw new MergeFailedException(
                        String.format("jobProperties conflict detected.%n%s", conflictBuffer.toString()));
            }
        }
        
        return this;
    }

    private static void appendConflict(StringBuffer conflictBuffer, String jobPropertyName, String thisValue, String otherValue) {
        conflictBuffer.append("Conflict detected for job property '");
        conflictBuffer.append(jobPropertyName);
        conflictBuffer.append("' - ");
        conflictBuffer.append("This value: '");
        conflictBuffer.append(thisValue);
        conflictBuffer.append("' - Other value: '");
        conflictBuffer.append(otherValue);
        conflictBuffer.append("'");
        // Ends each conflict with the platform line separator, so the exception message lists one
        // conflict per line.
        conflictBuffer.append(System.getProperty("line.separator"));
    }
    
}
