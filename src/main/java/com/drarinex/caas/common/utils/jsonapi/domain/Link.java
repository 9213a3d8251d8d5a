package com.drarinex.caas.common.utils.jsonapi.domain;

import java.util.HashMap;

/**
 * Generic class to represent a JsonAPI link
 */
public class Link extends HashMap<String, String>{
    
	private static final long serialVersionUID = -981045585690079667L;
	
	/**
	 * Constructor 
	 * @param href href for link
	 * @param type type attribute
	 */
	public Link(String href, 
			    String type){
		this.put("href", href);
		this.put("type", type);
	}
	
	/**
	 * Gets href attributed used in navigation
	 * @return the href attribute for link
	 */
    public String getHref(){
    	return this.get("href");
    }
    
    /**
     * Gets the type of link referenced
     * @return the type of entity the link references to.
     */
    public String getType(){
    	return this.get("type");
    }
}
