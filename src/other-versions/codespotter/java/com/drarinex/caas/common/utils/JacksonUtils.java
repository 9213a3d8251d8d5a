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

/* Wrap Jackson to make it easier to use and configure in a standard way. */
public class JacksonUtils {
	private static final ObjectMapper TO_STRING_OBJECT_MAPPER = new ObjectMapper();
	private static final YAMLFactory YAML_FACTORY = new YAMLFactory();
	private static final Base32UUIDSerializer UUID_SERIALIZER = new Base32UUIDSerializer();
	private static final Base32UUIDDeserializer UUID_DESERIALIZER = new Base32UUIDDeserializer();

	/**
	 * Configure an object mapper to support common features allowing it to process fixtures, etc.
	 * 
	 * @param objectMapper	the object mapper to configure
	 * 
	 * @return	the configured object mapper for chaining
	 */
	public static ObjectMapper configureObjectMapper(ObjectMapper objectMapper) {
		configureIgnoreUnknown(objectMapper);
		configureUUIDs(objectMapper);
		configureISO8601Dates(objectMapper);
		return objectMapper;
	}

	public static ObjectMapper configureUUIDs(ObjectMapper objectMapper) {
		SimpleModule module = new SimpleModule();
		module.addSerializer(UUID.class, UUID_SERIALIZER);
		module.addDeserializer(UUID.class, UUID_DESERIALIZER);
		objectMapper.registerModule(module);
		return objectMapper;
	}


	/**
	 * Configure the root wrapping behavior of the object mapper.
	 * 
	 * When root wrapping is enabled the object is serialized/deserialized with the name of the object as a wrapper
	 * object. The transformations are depicted below:
	 * WRAP_ROOT_VALUE disabled:   { "foo": "bar" }
	 * WRAP_ROOT_VALUE enabled:    { "Foo": { "foo": "bar" } }
	 * 
	 * If the wrapper string needs to be overridden such as in the case of JsonAPI this can be done by annotating
	 * the primitive or its collection with the {@link JsonRootName} annotation.
	 * 
	 * By default these features are not enabled on an {@link ObjectMapper}.
	 * 
	 * @param objectMapper	the object mapper to configure
	 * @return	the configured object mapper for chaining
	 */
	public static ObjectMapper configureRootWrapping(ObjectMapper objectMapper) {
		objectMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
		objectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
		return objectMapper;
	}

/**
 * Set the default state for if the object mapper will ignore unknown properties.
 * 
 * Usually when an unknown property is encountered it will fail when deserializing. With this setting
 * unknown properties are ignored instead.
 * 
 * @param objectMapper the object mapper to configure
 * @return the configured object mapper for chaining
 */
	public static ObjectMapper configureIgnoreUnknown(ObjectMapper objectMapper) {
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return objectMapper;
	}

	/**
	 * Used to specify datatime format; we use ISO format which can apparently be 3 flavors:
	 * <xmp>
	 * [unscaled datetime|<date>T<time>]Z      = zulu time (GMT/UTC): 2011-01-21T16:10Z or 1234999999Z
	 * [unscaled datetime|<date>T<time>]<+|->ZZZZZ  = specific time zone : 2011-01-21T16:23+04 or 1234999999-05
	 * [unscaled datetime|<date>T<time>]       = date is local time : 2011-01-31T17:01
	 * </xmp>
	 * Note seconds can be fractional e.g. 18:30:51.892
	 * 
	 * @param objectMapper the object mapper to configure
	 * 
	 * @return	the configured object mapper for chaining
	 */
	public static ObjectMapper configureISO8601Dates(ObjectMapper objectMapper) {
		objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		objectMapper.setDateFormat(new ISO8601DateFormatWithMillis());
		return objectMapper;
	}
	/**
	 * Serialize a data type to a YAML string using the most extracted comprehensive serialization we will
	 * be able to apply in this context.  This means an {@link ObjectMapper} on the same class-path
	 * as the common module (this module).
	 * 
	 * This system should <b>never</b> plainly throw an exception or otherwise fail for toString, on failure
	 * we return a string that indicates the bean reference we attempted to serialize which
	 * may still server us well in debug.
	 * 
	 * @param obj	the object to serialize to YAML for string representation.
	 * 
	 * @return	the resulting YAML string; always.
	 * 
	 */
	public static String toYAML(Object obj) {
		return toYAML(obj, TO_STRING_OBJECT_MAPPER);
	}
	
	/**
	 * Serialize a data type to a YAML string using the most extracted comprehensive serialization we will
	 * be able to apply in this context.
	 * 
	 * This system should <b>never</b> plainly throw an exception or otherwise fail for a <code>toString()</code>, on
	 * failure we return a string that indicates the bean reference we attempted to serialize which
	 * may still server us well in debug.
	 * 
	 * @param obj	the object to serialize to YAML for string representation.
	 * 
	 * @return	the resulting YAML string; always.
	 * 
	 */
	public static String toYAML(Object obj, ObjectMapper mapper) {
		try {
			StringWriter sw = new StringWriter();
			YAMLGenerator generator = YAML_FACTORY.createGenerator(sw);
			mapper.writeValue(generator, obj);
			return sw.toString();
		} catch (Exception e) {
			// Any exception here must be discarded in service of the goal that toString() must
			// <b>not</b> throw an exception but also should produce something diagnostic and uses
			// of YAML should be using this method.
			return String.format("<yaml conversion failed: @%x>", obj.hashCode());
		}
	}
	
	public static UUID decodeUUID(String base32uuid) {
		return B32.decodeUUID(base32uuid);
	}

	public static String encodeUUID(UUID uuid) {
		return B32.encodeUUID(uuid);
	}

	private static class Base32UUIDSerializer extends JsonSerializer<UUID> {
		@Override
		public void serialize(UUID value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
				JsonProcessingException {
			jgen.writeString(encodeUUID(value));
		}
	}
	
	private static class Base32UUIDDeserializer extends JsonDeserializer<UUID> {
		@Override
		public UUID deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			String value = jp.getValueAsString();
			return decodeUUID(value);
		}
	}
	
	private static class ISO8601DateFormatWithMillis extends ISO8601DateFormat {
		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
			String value = ISO8601Utils.format(date, true);
			toAppendTo.append(value);
			return toAppendTo;
		}
	}

}
