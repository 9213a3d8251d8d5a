/*
 * Copies a Jackson bean deserializer builder and carries a JsonAPIObjectIDResolver, so that
 * buildAbstract returns a JsonAPIAbstractDeserializer using it.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.databind.deser.AbstractDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;

public class JsonAPIBeanDeserializerBuilder extends BeanDeserializerBuilder {
	private final JsonAPIObjectIDResolver jsonAPIObjectIDResolver;
	
	public JsonAPIBeanDeserializerBuilder(BeanDeserializerBuilder src, JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
		super(src);
		this.jsonAPIObjectIDResolver = jsonAPIObjectIDResolver;
	}
	
	public AbstractDeserializer buildAbstract() {
		// Passes the copied bean description and back-reference properties through unchanged.
		return new JsonAPIAbstractDeserializer(this, _beanDesc, _backRefProperties, jsonAPIObjectIDResolver);
	}
}
