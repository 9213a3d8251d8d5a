/*
 * Extends Jackson's deserialization context with JSON API settings and per-bean property sets that
 * decide whether a nested value may be read as an expanded object and whether a reference id is
 * resolved. The constructors Jackson uses to derive contexts (`with`, `createInstance`) copy the
 * four JSON API fields unchanged. `withJsonAPIDeserializationConfig` and `withParentDeserializer`
 * build new contexts with a replaced config or with property sets taken from a bean deserializer's
 * annotations. `shouldDeserializeExpandedReference` reads the context's own
 * `alwaysAsIDProperties`, while `resolveReference` reads the skip map of `parentContext`, the
 * context that called `withParentDeserializer`.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPISkipObjectResolution;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class JsonAPIDefaultDeserializationContext extends DefaultDeserializationContext {
  private static final long serialVersionUID = 7529980953002068434L;

  private final JsonAPIDeserializationConfig              jsonAPIDeserializationConfig;
  /**
   * The context whose `withParentDeserializer` created this one; null for a root context, in which
   * case `resolveReference` always returns true.
   */
  private final JsonAPIDefaultDeserializationContext      parentContext;
  private final Set<String>                               alwaysAsIDProperties;
  private final Map<String, Set<String>>                  skipObjectResolutionProperties;

  /**
   * Root context: all JSON API fields are null, so both feature checks below return true until a
   * config or parent deserializer is applied.
   */
  public JsonAPIDefaultDeserializationContext(DeserializerFactory deserializerFactory) {
    super(deserializerFactory, null);
    jsonAPIDeserializationConfig          = null;
    alwaysAsIDProperties                  = null;
    skipObjectResolutionProperties        = null;
    parentContext                         = null;
  }

  protected JsonAPIDefaultDeserializationContext(JsonAPIDefaultDeserializationContext src,
                                                 DeserializerFactory deserializerFactory) {
    super(src, deserializerFactory);

    jsonAPIDeserializationConfig        = src.jsonAPIDeserializationConfig;
    // The parent is inherited, so a derived copy still reads the same parent's skip map.
    parentContext                       = src.parentContext;
    alwaysAsIDProperties                = src.alwaysAsIDProperties;
    skipObjectResolutionProperties      = src.skipObjectResolutionProperties;
  }

  protected JsonAPIDefaultDeserializationContext(JsonAPIDefaultDeserializationContext src,
                                                 DeserializationConfig config,
                                                 JsonParser jp,
                                                 InjectableValues values) {
    super(src, config, jp, values);

    jsonAPIDeserializationConfig        = src.jsonAPIDeserializationConfig;
    parentContext                       = src.parentContext;
    alwaysAsIDProperties                = src.alwaysAsIDProperties;
    skipObjectResolutionProperties      = src.skipObjectResolutionProperties;
  }

  protected JsonAPIDefaultDeserializationContext(JsonAPIDefaultDeserializationContext src,
                                                 DeserializerFactory deserializerFactory,
                                                 JsonAPIDeserializationConfig jsonAPIDeserializationConfig,
                                                 JsonAPIDefaultDeserializationContext parentContext,
                                                 Set<String> alwaysAsIDProperties,
                                                 Map<String,Set<String>> skipObjectResolutionProperties) {
    super(src, deserializerFactory);

    this.jsonAPIDeserializationConfig   = jsonAPIDeserializationConfig;
    this.parentContext                  = parentContext;
    this.alwaysAsIDProperties           = alwaysAsIDProperties;
    this.skipObjectResolutionProperties = skipObjectResolutionProperties;
  }

  @Override
  public DefaultDeserializationContext with(DeserializerFactory factory) {
    return new JsonAPIDefaultDeserializationContext(this, factory);
  }

  @Override
  public DefaultDeserializationContext createInstance(DeserializationConfig config,
                                                      JsonParser jp,
                                                      InjectableValues values) {
    return new JsonAPIDefaultDeserializationContext(this, config, jp, values);
  }

  /**
   * Only the config is replaced; the parent and both property sets are carried over, so this can
   * be applied before or after `withParentDeserializer`.
   */
  public DefaultDeserializationContext withJsonAPIDeserializationConfig(JsonAPIDeserializationConfig jsonAPIDeserializationConfig) {
    return new JsonAPIDefaultDeserializationContext(this,
                                                    _factory,
                                                    jsonAPIDeserializationConfig,
                                                    parentContext,
                                                    alwaysAsIDProperties,
                                                    skipObjectResolutionProperties);
  }

  public JsonAPIDeserializationConfig getJsonAPIDeserializationConfig() {
    return jsonAPIDeserializationConfig;
  }

  /**
   * Builds fresh sets from the given deserializer's properties and returns a child whose parent is
   * this context, so the child's `resolveReference` consults this context's skip map, not the sets
   * built here.
   */
  public JsonAPIDefaultDeserializationContext withParentDeserializer(JsonAPIBeanDeserializer jsonAPIBeanDeserializer) {
    Set<String> alwaysAsIDProperties                = new TreeSet<String>();
    Map<String,Set<String>> skipObjectResolutionProperties = new HashMap<String,Set<String>>();

    for (SettableBeanProperty settableBeanProperty : jsonAPIBeanDeserializer.getBeanProperties()) {
      JsonIdentityReference jsonIdentityReference = settableBeanProperty.getAnnotation(JsonIdentityReference.class);
      if (null != jsonIdentityReference) {
        // An identity reference with `alwaysAsId` false is ignored, so the property may still be
        // read expanded.
        if (jsonIdentityReference.alwaysAsId()) {
          alwaysAsIDProperties.add(settableBeanProperty.getName());
        }
      }

      JsonAPISkipObjectResolution jsonAPISkipObjectResolution = settableBeanProperty.getAnnotation(JsonAPISkipObjectResolution.class);
      if (null != jsonAPISkipObjectResolution) {
        // A TreeSet, so duplicate ids in the annotation collapse to one entry.
        Set<String> idsToSkipSet = new TreeSet<String>();
        for (String idToSkip : jsonAPISkipObjectResolution.ids()) {
          idsToSkipSet.add(idToSkip);
        }
        skipObjectResolutionProperties.put(settableBeanProperty.getName(),idsToSkipSet);
      }
    }

    return new JsonAPIDefaultDeserializationContext(this,
                                                    _factory,
                                                    jsonAPIDeserializationConfig,
                                                    this,
                                                    alwaysAsIDProperties,
                                                    skipObjectResolutionProperties);
  }

  /**
   * Returns false only when `FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES` is enabled, the
   * current token is present and is neither an integer nor a string, and the current field name is
   * in `alwaysAsIDProperties`. For example, with "owner" marked `alwaysAsId`, a START_OBJECT under
   * "owner" gives false, while a VALUE_STRING "42" gives true. Every other case, including a null
   * config, gives true.
   */
  public boolean shouldDeserializeExpandedReference(JsonParser jp) throws JsonParseException, IOException {
    JsonToken       currentToken = jp.getCurrentToken();
    if (null != jsonAPIDeserializationConfig &&
        jsonAPIDeserializationConfig.isEnabled(JsonAPIDeserializationFeature.FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES)) {
      if (null != currentToken &&
          currentToken != JsonToken.VALUE_NUMBER_INT &&
          currentToken != JsonToken.VALUE_STRING) {
        if (null != jp.getCurrentName() &&
            null != alwaysAsIDProperties &&
            alwaysAsIDProperties.contains(jp.getCurrentName())) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The id is compared by its `toString()` value. For example, with parent skip map {"parent":
   * {"1"}}, field name "parent" and Integer id 1, the string "1" matches and the result is false;
   * any other name or id gives true.
   */
  public boolean resolveReference(JsonParser jp, Object id) throws JsonParseException, IOException {
    boolean resolve = true;
    if (null != parentContext) {
      if (null != parentContext.skipObjectResolutionProperties) {
        String currentName = jp.getCurrentName();
        if (null != currentName) {
          Set<String> idsToSkipSet = parentContext.skipObjectResolutionProperties.get(currentName);
          if (null != idsToSkipSet &&
              idsToSkipSet.contains(id.toString())) {
            resolve = false;
          }
        }
      }
    }

    return resolve;
  }

  /**
   * Hands back a new `ReadableObjectId` on every call, so nothing about an id is stored in or
   * shared through this context between calls.
   */
  @Override
  public ReadableObjectId findObjectId(Object id, ObjectIdGenerator<?> generator) {
    return new ReadableObjectId(id);
  }
}
