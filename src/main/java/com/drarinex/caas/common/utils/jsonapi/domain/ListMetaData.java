package com.drarinex.caas.common.utils.jsonapi.domain;

import com.google.common.base.Preconditions;

/**
 * Generic class to represent meta data attribute
 */
public class ListMetaData extends MetaData {
	private static final long serialVersionUID = -4626961645425323785L;

	/**
	 * Default Constructor.
	 */
	public ListMetaData(){
		
	}
	
	/**
	 * Constructor to initialize instance.
	 * 
	 * @param offset token to current page
	 * @param prevOffset token to previous page
	 * @param nextOffset token to next page
	 * @param limit   number of resources to display on page
	 */
	public ListMetaData(String offset,
			String prevOffset,
			String nextOffset,
			Integer limit){
		
		this.setOffset(offset);
		this.setPrevOffset(prevOffset);
		this.setNextOffset(nextOffset);
		
		if (null != limit){
			this.setLimit(limit);
		}
	}
	
	/**
	 * Gets the token to the current data set.
	 * 
	 * @return offset
	 */
	public String getOffset(){
		return this.get("offset");
	}
	
	/**
	 * Sets the token to the current data set.
	 * 
	 * @param offset offset
	 */
	public void setOffset(String offset){
		this.put("offset", offset);
	}
	
	/**
	 * Gets the token to the previous data set.
	 * 
	 * @return prevOffset
	 */
	public String getPrevOffset(){
		return this.get("prevOffset");
	}
	
	/**
	 * Sets the token to the previous data set.
	 * 
	 * @param prevOffset prevOffset
	 */
	public void setPrevOffset(String prevOffset){
		this.put("prevOffset", prevOffset);
	}
	
	/**
	 * Gets the token to the next data set.
	 * 
	 * @return nextOffset
	 */
	public String getNextOffset(){
		return this.get("nextOffset");
	}
	
	/**
	 * Sets the token to the next data set.
	 * 
	 * @param nextOffset
	 */
	public void setNextOffset(String nextOffset){
		this.put("nextOffset", nextOffset);
	}
	
	/**
	 * Gets the current data set limit.
	 * 
	 * @return limit
	 */
	public int getLimit(){
		return this.getInt("limit", 0);
	}
	
	/**
	 * Sets the current data set limit.
	 * 
	 * @param limit data set limit.
	 */
	public void setLimit(int limit){
		Preconditions.checkArgument(limit>=1);
		this.putInt("limit", limit);
	}
	
	/**
	 * Gets the overall data set size of data.
	 * 
	 * @return size
	 */
	public int getSize(){
		return this.getInt("size", 0);
	}
	
	/**
	 * Sets the overall data set size of data.
	 * 
	 * @param size size of data
	 */
	public void setSize(int size){
		Preconditions.checkArgument(size >= 0);
		this.putInt("size", size);
	}

}
