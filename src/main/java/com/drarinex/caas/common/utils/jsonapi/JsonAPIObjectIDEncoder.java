/*
 * Contract for turning an object of type T into its string identifier.
 */
package com.drarinex.caas.common.utils.jsonapi;

public interface JsonAPIObjectIDEncoder<T>
{
	public String encodeID(T src);
}
