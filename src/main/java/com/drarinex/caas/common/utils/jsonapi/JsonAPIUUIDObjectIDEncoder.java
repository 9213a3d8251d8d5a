/*
 * Turns UUID ids into JSON:API id strings; the text form comes wholly from
 * JacksonUtils.encodeUUID.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.JacksonUtils;

import java.util.UUID;

/**
 * Encoder for UUID ids.
 * 
 */
public class JsonAPIUUIDObjectIDEncoder implements JsonAPIObjectIDEncoder<UUID> {

	@Override
	public String encodeID(final UUID object) {

		return JacksonUtils.encodeUUID(object);
	}

}
