package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.databind.cfg.ConfigFeature;

/**
 *  JsonAPIDeserializationFeature defines features that can be enabled
 *  on json-api deserialization (such as FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES).
 */
public enum JsonAPIDeserializationFeature implements ConfigFeature {
  FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES (false),
  ;

  private final boolean defaultState;

  private JsonAPIDeserializationFeature(boolean defaultState) {
    this.defaultState = defaultState;
  }

  @Override
  public boolean enabledByDefault() { return defaultState; }

  @Override
  public int getMask() {
    return (1 << ordinal());
  }
}
