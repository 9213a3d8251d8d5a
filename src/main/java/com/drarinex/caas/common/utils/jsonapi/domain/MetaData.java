package com.drarinex.caas.common.utils.jsonapi.domain;

import java.util.HashMap;

/**
 * Generic class to represent meta data attribute
 */
public class MetaData extends HashMap<String, String>{
    
	private static final long serialVersionUID = -2205326249523343057L;
	
    /**
     * Gets the field attribute.
     * @return the fields attribute value
     */
    public String getFields(){
    	return this.get("fields");
    }
    
    /**
     * Sets the fields attribute
     * @param fields comma delimiter of  fields
     */
    public void setFields(String fields){
    	this.put("fields", fields);
    }
    
    /**
     * Gets the expand attribute
     * @return the expand attribute
     */
    public String getExpand(){
    	return this.get("expand");
    }
    
    /**
     * Sets the expand attribute
     * @param expand expand attribute
     */
    public void setExpand(String expand){
    	this.put("expand", expand);
    }
    
    protected void putInt(String key, 
    		              int value) {
    	this.put(key, Integer.toString(value));
    }
    
    protected int getInt(String key, 
    					 int defaultVal) {
    	int intVal = defaultVal;
    	
    	String value = this.get(key);
    	if (null != value) {
    		intVal = Integer.parseInt(this.get(key));
    	}	    	
	    	
    	return intVal;
    }    
}
