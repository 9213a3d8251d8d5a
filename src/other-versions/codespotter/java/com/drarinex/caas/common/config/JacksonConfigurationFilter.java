/*
 * Redacts security-sensitive bean properties when Jackson serializes.
 * configureJacksonSecurityFilter registers one filter instance under JACKSON_SECURITY_FILTER_ID on
 * an ObjectMapper. For beans serialized with that filter id, serializeAsField writes fields marked
 * JsonSecuritySensitiveProperty as a fixed placeholder string. Elements and schema generation pass
 * straight through to the property writer.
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
 * <p>Jackson property filter to hide any
 * property that contains security-sensitive material
 * (ie, a password or an LDAP bind DN)
 *
 */
public class JacksonConfigurationFilter implements PropertyFilter {
    //
    // ID of property filter in use
    //
    //-----------------------------------------------------------------------
    public static final String JACKSON_SECURITY_FILTER_ID = "jacksonConfigurationFilter";
    //-----------------------------------------------------------------------

    /**
     * Writes properties marked with {@link JsonSecuritySensitiveProperty} as a
     * redacted placeholder; all other properties are serialized normally.
     */
    public void serializeAsField(Object pojo, JsonGenerator jgen, SerializerProvider prov, PropertyWriter writer)
            throws Exception {
        // Only bean properties are handled; any other PropertyWriter makes checkArgument throw
        // IllegalArgumentException. The annotation lookup works because
        // JsonSecuritySensitiveProperty is retained at runtime.
        Preconditions.checkArgument(writer instanceof BeanPropertyWriter);
        BeanPropertyWriter beanPropertyWriter = (BeanPropertyWriter) writer;
        if (null != beanPropertyWriter.getAnnotation(JsonSecuritySensitiveProperty.class)) {
            // The field name is still written, so a sensitive password field appears as
            // "password": "<<REDACTED>>" whatever its value, even null.
            jgen.writeFieldName(beanPropertyWriter.getName());
            jgen.writeString("<<REDACTED>>");
        } else {
            // Unmarked properties go through the writer's normal path, including its own null and
            // inclusion handling.
            beanPropertyWriter.serializeAsField(pojo, jgen, prov);
        }
    }

    @Override
    public void serializeAsElement(Object elementValue, JsonGenerator jgen, SerializerProvider prov, PropertyWriter writer)
            throws Exception {
        // Elements are not redacted; the writer serializes them unchanged.
        writer.serializeAsElement(elementValue, jgen, prov);
    }

    @Override
    public void depositSchemaProperty(PropertyWriter writer, ObjectNode propertiesNode, SerializerProvider provider)
            throws JsonMappingException {
        writer.depositSchemaProperty(propertiesNode, provider);
    }

    @Override
    public void depositSchemaProperty(PropertyWriter writer, JsonObjectFormatVisitor objectVisitor, SerializerProvider provider)
            throws JsonMappingException {
        writer.depositSchemaProperty(objectVisitor);
    }

    /**
     * Helper method for configuring the Jackson security filter object
     * @param objectMapper - configuration object
     */
    public static void configureJacksonSecurityFilter(ObjectMapper objectMapper) {
        // setFilters replaces any filter provider the mapper already held, so any other filter ids
        // must be added to this provider as well.
        JacksonConfigurationFilter jacksonSecurityFilter = new JacksonConfigurationFilter();
        SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        filterProvider.addFilter(JACKSON_SECURITY_FILTER_ID, jacksonSecurityFilter);
        objectMapper.setFilters(filterProvider);
    }

}
