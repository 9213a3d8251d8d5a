/*
 * Supplies JSON:API ids for String-keyed objects by returning the string unchanged.
 */
package com.drarinex.caas.common.utils.jsonapi;

/**
 * Encoder for String ids.
 * 
 */
public class JsonAPIStringObjectIDEncoder implements JsonAPIObjectIDEncoder<String> {

	@Override
	public String encodeID(final String object) {

		return object;
	}

}
