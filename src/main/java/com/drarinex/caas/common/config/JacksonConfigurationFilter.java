/*
 * Redacts annotated properties when Jackson serializes beans through a filter registered under
 * JACKSON_SECURITY_FILTER_ID. A field carrying JsonSecuritySensitiveProperty is written with a
 * fixed placeholder instead of its value; other fields, array elements and schema output go
 * through the writer unchanged. configureJacksonSecurityFilter installs a new filter on an
 * ObjectMapper, and it applies only to classes that name this filter id.
 */
package com.drarinex.caas.common.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.google.common.base.Preconditions;

/**
 * Custom Jackson filter used to redact properties marked
 * as JsonSecuritySensitiveProperty from configuration 
 * serialization
 */
public class JacksonConfigurationFilter implements PropertyFilter {

	
	/**
	 * The same string must be used in the filter provider registration and by the classes that
	 * name this filter.
	 */
	public final static String JACKSON_SECURITY_FILTER_ID = "jacksonConfigurationFilter";
	
	@Override
	public void serializeAsField(Object pojo, JsonGenerator jgen,
			SerializerProvider prov, PropertyWriter writer) throws Exception {
		
		// Only bean property writers expose annotations; any other writer fails here with
		// IllegalArgumentException instead of being serialized.
		Preconditions.checkArgument(writer instanceof BeanPropertyWriter);
		BeanPropertyWriter beanPropertyWriter = (BeanPropertyWriter) writer;
		
		// getAnnotation returns null when the property lacks the annotation, so a non-null result
		// marks a sensitive field.
		if (null != beanPropertyWriter.getAnnotation(JsonSecuritySensitiveProperty.class)) {
			jgen.writeFieldName(beanPropertyWriter.getName());
			// The field name is kept, so a sensitive "password" property comes out as
			// "password":"<<REDACTED>>" whatever its value, null included.
			jgen.writeString("<<REDACTED>>");
		} else {
			// Unannotated properties are written exactly as they would be without the filter.
			beanPropertyWriter.serializeAsField(pojo, jgen, prov);
		}
		
	}

	@Override
	public void serializeAsElement(Object elementValue, JsonGenerator jgen,
			SerializerProvider prov, PropertyWriter writer) throws Exception {
		
		// Elements are never checked for the annotation, so nothing is redacted here.
		writer.serializeAsElement(elementValue, jgen, prov);
	}

	@Override
	public void depositSchemaProperty(PropertyWriter writer, ObjectNode propertiesNode,
			SerializerProvider provider) throws JsonMappingException {
		
		// Schema generation is unaffected, so sensitive properties still appear in generated
		// schemas.
		writer.depositSchemaProperty(propertiesNode, provider);
	}

	@Override
	public void depositSchemaProperty(PropertyWriter writer,JsonObjectFormatVisitor objectVisitor,
			SerializerProvider provider) throws JsonMappingException {
		
		writer.depositSchemaProperty(objectVisitor);
	}
	
	/**
	 * Utility method to configure the input {@link ObjectMapper} with a 
	 * {@link JacksonConfigurationFilter}, useful to redact security 
	 * information on {@link JsonSecuritySensitiveProperty} annotated
	 * properties
	 * @param objectMapper Object mapper to configure
	 * @return The modified input object mapper
	 */
	public static ObjectMapper configureJacksonSecurityFilter(ObjectMapper objectMapper) {
		JacksonConfigurationFilter jacksonSecurityFilter = new JacksonConfigurationFilter();
		// setFilters replaces the mapper's filter provider, so filters set on it earlier are
		// dropped.
		SimpleFilterProvider filterProvider = new SimpleFilterProvider();
		filterProvider.addFilter(JACKSON_SECURITY_FILTER_ID, jacksonSecurityFilter);
		objectMapper.setFilters(filterProvider);
		// The same mapper instance is returned, so the call can be chained.
		return objectMapper;
	}
}
