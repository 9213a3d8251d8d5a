package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.DeserializerFactory;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.impl.ReadableObjectId;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Custom {@link DefaultDeserializationContext} which deals with JsonAPI specifics.
 */
public class JsonAPIDefaultDeserializationContext extends DefaultDeserializationContext {
    private static final long serialVersionUID = 7529980953002068434L;
    private final JsonAPIDeserializationConfig jsonAPIDeserializationConfig;
    private final Set<String>                  alwaysAsIDProperties;

    public JsonAPIDefaultDeserializationContext(final DeserializerFactory deserializerFactory) {
        super(deserializerFactory, null);
        jsonAPIDeserializationConfig = null;
        alwaysAsIDProperties = null;
    }

    protected JsonAPIDefaultDeserializationContext(final JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext,
                                                   final DeserializerFactory deserializerFactory) {
        super(jsonAPIDefaultDeserializationContext, deserializerFactory);
        this.jsonAPIDeserializationConfig = jsonAPIDefaultDeserializationContext.jsonAPIDeserializationConfig;
        this.alwaysAsIDProperties = jsonAPIDefaultDeserializationContext.alwaysAsIDProperties;
    }

    protected JsonAPIDefaultDeserializationContext(final JsonAPIDefaultDeserializationContext src,
                                                   final DeserializationConfig config,
                                                   final JsonParser jp,
                                                   final InjectableValues values) {
        super(src, config, jp, values);
        this.jsonAPIDeserializationConfig = src.jsonAPIDeserializationConfig;
        this.alwaysAsIDProperties = src.alwaysAsIDProperties;
    }

    protected JsonAPIDefaultDeserializationContext(final JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext,
                                                   final DeserializerFactory deserializerFactory,
                                                   final JsonAPIDeserializationConfig jsonAPIDeserializationConfig,
                                                   final Set<String> alwaysAsIDProperties) {
        super(jsonAPIDefaultDeserializationContext, deserializerFactory);
        this.jsonAPIDeserializationConfig = jsonAPIDeserializationConfig;
        this.alwaysAsIDProperties = alwaysAsIDProperties;
    }

    @Override
    public DefaultDeserializationContext with(DeserializerFactory factory) {
        return new JsonAPIDefaultDeserializationContext(this, factory);
    }

    @Override
    public DefaultDeserializationContext createInstance(DeserializationConfig config,
                                                        JsonParser jp, InjectableValues values) {
        return new JsonAPIDefaultDeserializationContext(this, config, jp, values);
    }

    public DefaultDeserializationContext withJsonAPIDeserializationConfig(JsonAPIDeserializationConfig jsonAPIDeserializationConfig) {
        return new JsonAPIDefaultDeserializationContext(this, _factory, jsonAPIDeserializationConfig, alwaysAsIDProperties);
    }

    public JsonAPIDeserializationConfig getJsonAPIDeserializationConfig() {
        return jsonAPIDeserializationConfig;
    }

    public JsonAPIDefaultDeserializationContext withParentDeserializer(JsonAPIBeanDeserializer jsonAPIBeanDeserializer) {

        // Collect the names of the properties annotated with @JsonIdentityReference(alwaysAsId = true),
        // i.e. those which are expected to be deserialized from an ID reference.
        final Set<String> alwaysAsIDProperties = new TreeSet<>();

        for (SettableBeanProperty settableBeanProperty : jsonAPIBeanDeserializer.getBeanProperties()) {
            JsonIdentityReference jsonIdentityReference = settableBeanProperty.getAnnotation(JsonIdentityReference.class);
            if ((null != jsonIdentityReference) && jsonIdentityReference.alwaysAsId()) {
                alwaysAsIDProperties.add(settableBeanProperty.getName());
            }
        }

        return new JsonAPIDefaultDeserializationContext(this, _factory, jsonAPIDeserializationConfig, alwaysAsIDProperties);
    }

    /**
     * Always hands out a fresh {@link ReadableObjectId} for the given id, so ids are never shared between
     * lookups within this context.
     */
    @Override
    public ReadableObjectId findObjectId(Object id, ObjectIdGenerator<?> generator) {
        return new ReadableObjectId(id);
    }

    /**
     * Determine whether the value at the current token may be deserialized as an expanded reference:
     * <ul>
     * <li>Returns true unless {@code FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES} is enabled.</li>
     * <li>Integer or String tokens are IDs and are always accepted.</li>
     * <li>Any other token under a field annotated with {@link JsonIdentityReference}(alwaysAsId = true)
     * is an expanded reference and is rejected.</li>
     * <li>A null field name (containing bean or array element) is accepted.</li>
     * </ul>
     */
    public boolean shouldDeserializeExpandedReference(final JsonParser jp) throws JsonParseException, IOException {

        final JsonToken t = jp.getCurrentToken();

        if ((null != jsonAPIDeserializationConfig) &&
                jsonAPIDeserializationConfig.isEnabled(JsonAPIDeserializationFeature.FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES) &&
                (null != t)) {
            // Check now for the presence of a mandatory ID.
            // Do not declare null as "expanded" reference for generating
            // mapping exception for missing ID.
            if ((t == JsonToken.VALUE_NUMBER_INT)
                    || (t == JsonToken.VALUE_STRING)) {
                return true;

            }
            // For JSON Object or array, field name non-null if inside Object. That, plus inclusion within the
            // bean properties, tells us we have reached an expanded reference.
            else if (null != jp.getCurrentName() &&
                     null != alwaysAsIDProperties && alwaysAsIDProperties.contains(jp.getCurrentName()) ){
                return false;
            }
        }

        return true;
    }

}
