package com.drarinex.caas.client.common.impl.utils;

import com.drarinex.caas.common.utils.StringUtils;

/**
 * Validation utils for consistent errors
 * 
 *
 */
public class ValidationUtils {
	
	/**
	 * Ensure value is greater than value to thow exception 
	 * @param val - value to test
	 * @param than - value val is tested against
	 * @param id - id through the exception
	 * 
	 */
    public static void checkGreaterThan(int val, int than, String id){
    	if (val <= than) {
            throw new IllegalArgumentException(String.format("value:%s of %d must be greater than %d", id, val, than));
    	}
    }
    
	/**
	 * Ensure value is greater than value to thow exception 
	 * @param val - value to test
	 * @param than - value val is tested against
	 * @param id - id through the exception
	 * 
	 */
    public static void checkGreaterThan(long val, long than, String id){
    	if (val <= than) {
            throw new IllegalArgumentException(String.format("value:%s of %d must be greater than %d", id, val, than));
    	}
    }    

	/**
	 * Ensure value is not null to throw exception
	 * @param obj - value that should not be null
	 * @param name - name through the exception
	 * 
	 */
    public static void checkNotNull(Object obj, String name){
    	if (null == obj) {
            throw new IllegalArgumentException(String.format("%s cannot be null", name));
    	}
    }

	/**
	 * Ensure value string is not null or empty to throw exception
	 * @param str - value that should not be null
	 * @param name - name through the exception
	 * 
	 */    
    public static void checkNotNullOrEmpty(String str, String name){
    	if (StringUtils.isStringNullOrEmpty(str)) {
            throw new IllegalArgumentException(String.format("%s cannot be null or empty", name));
    	}
    }
}
