package com.drarinex.caas.common.config.drarinex;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

/**
 * The value of a job property in the configuration, given either as text ({@code name: value})
 * or as the environment variable that holds it ({@code name: {env: VARIABLE}}).
 */
@JsonDeserialize(using = JobPropertyValue.Deserializer.class)
public interface JobPropertyValue {

    /**
     * @return the value, or null when there is none.
     */
    @JsonIgnore
    String getValue();

    /**
     * A value given as text (an empty YAML value gives null); written back as that text.
     */
    final class Literal implements JobPropertyValue {

        private final String value;

        public Literal(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }

        @JsonValue
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Reads an object as a {@link JobPropertyValueEnvVar} (from its "env" field) and any scalar as
     * a {@link Literal}.
     */
    class Deserializer extends JsonDeserializer<JobPropertyValue> {

        @Override
        public JobPropertyValue deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                JsonNode node = jp.readValueAsTree();
                return new JobPropertyValueEnvVar(node.path("env").textValue());
            }
            if (!jp.getCurrentToken().isScalarValue()) {
                throw ctxt.mappingException(JobPropertyValue.class, jp.getCurrentToken());
            }
            return new Literal(jp.getValueAsString());
        }

        @Override
        public JobPropertyValue getNullValue() {
            return new Literal(null);
        }
    }
}
