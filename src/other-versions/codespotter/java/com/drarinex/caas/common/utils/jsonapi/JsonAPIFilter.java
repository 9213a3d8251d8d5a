package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIMeta;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPISubResource;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.google.common.base.Preconditions;

/**
 * Json API supports identifying which fields the client is interested in. This filter decides during serialization
 * which properties get written, based on the selected fields and expands held by the {@link JsonAPISerializationContext}.
 */
public class JsonAPIFilter implements PropertyFilter {

    @Override
    public void serializeAsField(final Object pojo,
                                 final JsonGenerator jgen,
                                 final SerializerProvider prov,
                                 final PropertyWriter writer) throws Exception {

        // the expand and selected fields are held by the JsonAPIJsonGenerator, so it must be a JsonAPIJsonGenerator
        Preconditions.checkArgument(jgen instanceof JsonAPIJsonGenerator, "jgen must be instance of JsonAPIJsonGenerator");

        final JsonAPIJsonGenerator jsonAPIJsonGenerator = (JsonAPIJsonGenerator) jgen;

        updateContext(jsonAPIJsonGenerator, writer);

        if (include(pojo, writer, jsonAPIJsonGenerator.getContext())) {
            writer.serializeAsField(pojo, jgen, prov);
        }
    }

    @Override
    public void serializeAsElement(final Object elementValue,
                                   final JsonGenerator jgen,
                                   final SerializerProvider prov,
                                   final PropertyWriter writer) throws Exception {
        writer.serializeAsElement(elementValue, jgen, prov);
    }

    @Override
    @Deprecated
    public void depositSchemaProperty(PropertyWriter writer, ObjectNode propertiesNode,
                                      SerializerProvider provider) throws JsonMappingException {
        writer.depositSchemaProperty(propertiesNode, provider);
    }

    @Override
    public void depositSchemaProperty(PropertyWriter writer, JsonObjectFormatVisitor objectVisitor,
                                      SerializerProvider provider) throws JsonMappingException {
        writer.depositSchemaProperty(objectVisitor);
    }

    /**
     * Determine whether this property should be serialized or not.
     */
    protected boolean include(final Object pojo,
                              final PropertyWriter writer,
                              final JsonAPISerializationContext context) throws JsonMappingException {

        boolean include = true;

        if (writer instanceof BeanPropertyWriter) {
            final BeanPropertyWriter writerAsBeanPropertyWriter = (BeanPropertyWriter) writer;

            ////////////////////////////
            // Note we check for @JsonAPIMeta BEFORE we drop through to the standard selected fields/include identitfiers.
            // This ensures we can never serialize a @JsonAPIMeta annotated value into the json document being served.
            ////////////////////////////
            if (isMetaField(writerAsBeanPropertyWriter)) {
                include = false;
            }
            // @JsonAPISubResource annotated values are never serialized by this filter
            else if (isSubResourceField(writerAsBeanPropertyWriter)) {
                include = false;
            }
            // Identifiers are always serialized, even if not present
            // within selected fields
            else if (JsonAPIUtils.isIdentityField(writerAsBeanPropertyWriter)) {
                include = true;
            }

            //////////////
            // Finally only serialize if the property being processed is in a selected path.
            //////////////
            else {
                include = context.isSelected();
            }
        }

        return include;
    }

    /**
     * Update the context with the property about to be written, tracking the nesting depth.
     */
    protected void updateContext(final JsonAPIJsonGenerator jsonAPIJsonGenerator,
                                 final PropertyWriter writer) {

        final JsonAPISerializationContext context = jsonAPIJsonGenerator.getContext();


        // to filter out fields/paths not selected and build paths which can be expanded ie "woo.doo", "created.by.here", "owner"
        final Trie<String> selectedFields = context.getSelectedFields();
        final Trie<String> expands = context.getExpands();

        if (!selectedFields.isEmpty() || !expands.isEmpty()) {

            // current depth, previous depth
            final int curDepth = calcDepth(jsonAPIJsonGenerator);
            final int prevDepth = context.getDepth();

            if (curDepth == prevDepth) {
                context.updateContext(writer.getName());
            }
            else if (curDepth > prevDepth) {
                context.enterContext(writer.getName());
            }
            else /* curDepth < prevDepth */ {
                context.leaveContext(writer.getName());
            }

            context.setDepth(curDepth);
        }
    }

    protected int calcDepth(final JsonGenerator jgen) {

        int depth = 0;
        JsonStreamContext jsonStreamContext = jgen.getOutputContext();

        while (null != jsonStreamContext) {
            jsonStreamContext = jsonStreamContext.getParent();
            depth++;
        }

        return depth;
    }

    private boolean isMetaField(final BeanPropertyWriter beanPropertyWriter) {
        return null != beanPropertyWriter.getAnnotation(JsonAPIMeta.class);
    }

    private boolean isSubResourceField(final BeanPropertyWriter beanPropertyWriter) {
        return null != beanPropertyWriter.getAnnotation(JsonAPISubResource.class);
    }

}
