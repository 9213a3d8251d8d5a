/*
 * Sets up Jackson ObjectMappers that ignore unknown JSON properties, write UUIDs as strings
 * through B32, write dates as ISO-8601 text with milliseconds, and wrap and unwrap the root value.
 * Each configure method changes the mapper it is given in place and returns it so calls can chain.
 * configureObjectMapper applies all four settings, while configureForWebapp applies only root
 * wrapping. toYAML renders any object as YAML text and returns a placeholder instead of throwing.
 */
package com.drarinex.caas.common.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.util.Date;
import java.util.UUID;

public class JacksonUtils {
	/**
	 * Plain mapper with none of the settings below, so toYAML(Object) uses Jackson's default UUID
	 * and date output and no root wrapper.
	 */
	private static final ObjectMapper TO_STRING_OBJECT_MAPPER = new ObjectMapper();
	private static final YAMLFactory YAML_FACTORY = new YAMLFactory();
	
	/**
	 * One stateless serializer and one deserializer instance are reused by every module that
	 * configureUUIDs registers.
	 */
	private static final Base32UUIDSerializer UUID_SERIALIZER = new Base32UUIDSerializer();
	private static final Base32UUIDDeserializer UUID_DESERIALIZER = new Base32UUIDDeserializer();
	
	
	public static ObjectMapper createDefaultObjectMapper() {
		ObjectMapper objectMapper = new ObjectMapper();
		configureObjectMapper(objectMapper);
		return objectMapper;
	}
	
	public static ObjectMapper configureForWebapp(ObjectMapper objectMapper) {
		configureRootWrapping(objectMapper);
		return objectMapper;
	}
	
	
	public static ObjectMapper configureObjectMapper(ObjectMapper objectMapper) {
		configureIgnoreUnknown(objectMapper);
		configureUUIDs(objectMapper);
		configureISO8601Dates(objectMapper);
		configureRootWrapping(objectMapper);
		return objectMapper;
	}
	
	public static ObjectMapper configureUUIDs(ObjectMapper objectMapper) {
		// Registering both directions in one module makes UUIDs written through encodeUUID and
		// read back through decodeUUID.
		SimpleModule module = new SimpleModule();
		module.addSerializer(UUID.class, UUID_SERIALIZER);
		module.addDeserializer(UUID.class, UUID_DESERIALIZER);
		objectMapper.registerModule(module);
		return objectMapper;
	}
	
	public static ObjectMapper configureRootWrapping(ObjectMapper objectMapper) {
		// With both features on, a value is written as a one-field object named after its root
		// name, such as {"User":{...}}, and input must carry that same outer object when read.
		objectMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
		objectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
		return objectMapper;
	}
	
	public static ObjectMapper configureIgnoreUnknown(ObjectMapper objectMapper) {
		// Make it more forgiving for extra properties
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper;
	}
	
	public static ObjectMapper configureISO8601Dates(ObjectMapper objectMapper) {
        // Turning off timestamps makes the mapper use the date format set next instead of epoch
        // milliseconds.
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        objectMapper.setDateFormat(new ISO8601DateFormatWithMillis());
        return objectMapper;
	}
	
	
	
    public static String toYAML(Object obj) {
    	return toYAML(obj, TO_STRING_OBJECT_MAPPER);
    }
    
    public static String toYAML(Object obj, ObjectMapper objectMapper) {
        try {
            StringWriter sw = new StringWriter();
            // A new generator over a new writer is made per call, so the shared factory holds no
            // per-call state.
            YAMLGenerator generator = YAML_FACTORY.createGenerator(sw);
            objectMapper.writeValue(generator, obj);
            return sw.toString();
        } catch (Exception e) {
            // Any failure yields a placeholder with the object's hash code in hex, so callers
            // never have to handle an exception.
            return String.format("<yaml conversion failed: @%x>", obj.hashCode());
        }
    }
	
	
    public static UUID decodeUUID(String string) {
    	return B32.decodeUUID(string);
    }
    
	private static class Base32UUIDSerializer extends JsonSerializer<UUID> {
		@Override
		public void serialize(UUID value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
			jgen.writeString(encodeUUID(value));
		}
	}

	private static class Base32UUIDDeserializer extends JsonDeserializer<UUID> {
		@Override
		public UUID deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			// The current token's text is handed to B32 through decodeUUID.
			String value = jp.getValueAsString();
			return decodeUUID(value);
		}
	}

	/**
	 * Append milliseconds to dates.
	 */
	private static class ISO8601DateFormatWithMillis extends ISO8601DateFormat {
		/**
		 * Only formatting is overridden and parsing stays with ISO8601DateFormat;
		 * ISO8601Utils.format with true includes the millisecond field and writes the time in UTC.
		 */
		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
			String value = ISO8601Utils.format(date, true);
			toAppendTo.append(value);
			return toAppendTo;
		}
	}


	public static String encodeUUID(UUID uuid) {
		return B32.encodeUUID(uuid);
	}
}
