/*
 * Decides, field by field, which bean properties are written during JSON API serialization, using
 * the field-selection and expansion tries held in the generator's serialization context. For each
 * field, the context path is first moved to match the field's nesting depth, and only then is the
 * field tested, so the include decision sees the state for that exact field. Meta and sub-resource
 * annotated fields are dropped, identity fields are kept, and other bean fields follow the
 * context's selection. Array elements and schema output pass straight to the writer.
 */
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

public class JsonAPIFilter implements PropertyFilter {
  @Override
  public void serializeAsField(Object pojo,
                               JsonGenerator jgen,
                               SerializerProvider prov,
                               PropertyWriter writer
                               ) throws Exception {
    // The filter relies on the selection state carried by JsonAPIJsonGenerator, so any other
    // generator is rejected with an IllegalArgumentException.
    Preconditions.checkArgument(jgen instanceof JsonAPIJsonGenerator, "jgen must be instance of JsonAPIJsonGenerator");
    JsonAPIJsonGenerator jsonAPIJsonGenerator = (JsonAPIJsonGenerator) jgen;

    // Must run before include, because include reads the selection state that updateContext has
    // just moved to this field.
    updateContext(jsonAPIJsonGenerator, writer);
    if (include(pojo, writer, jsonAPIJsonGenerator.getContext())) {
      writer.serializeAsField(pojo, jgen, prov);
    }
  }

  @Override
  public void serializeAsElement(Object elementValue,
                                 JsonGenerator jgen,
                                 SerializerProvider prov,
                                 PropertyWriter writer) throws Exception {
    writer.serializeAsElement(elementValue, jgen, prov);
  }

  @Override
  @Deprecated
  public void depositSchemaProperty(PropertyWriter writer,
                                    ObjectNode propertiesNode,
                                    SerializerProvider provider) throws JsonMappingException {
    writer.depositSchemaProperty(propertiesNode, provider);
  }

  @Override
  public void depositSchemaProperty(PropertyWriter writer,
                                    JsonObjectFormatVisitor objectVisitor,
                                    SerializerProvider provider) throws JsonMappingException {
    writer.depositSchemaProperty(objectVisitor);
  }

  protected boolean include(Object pojo,
                            PropertyWriter writer,
                            JsonAPISerializationContext context) throws JsonMappingException {
    boolean include = true;
    // Writers that are not BeanPropertyWriter have no annotations to check here, so they keep the
    // default of true.
    if (writer instanceof BeanPropertyWriter) {
      BeanPropertyWriter writerAsBeanPropertyWriter = (BeanPropertyWriter) writer;

      if (isMetaField(writerAsBeanPropertyWriter) ||
          isSubResourceField(writerAsBeanPropertyWriter)) {
        include = false;
      } else {
        if (JsonAPIUtils.isIdentityField(writerAsBeanPropertyWriter)) {
          // Note: identity fields are always returned.
          include = true;
        } else {
          include = context.isSelected();
        }
      }
    }
    return include;
  }

  protected void updateContext(JsonAPIJsonGenerator jsonAPIJsonGenerator,
                               PropertyWriter writer) {
    JsonAPISerializationContext context = jsonAPIJsonGenerator.getContext();
    Trie<String>                selectedFields = context.getSelectedFields();
    Trie<String>                expands = context.getExpands();
    // With both tries empty, no selection or expansion was requested, so the context path and
    // stored depth are left as they are.
    if (!selectedFields.isEmpty() || !expands.isEmpty()) {
      int curDepth = calcDepth(jsonAPIJsonGenerator);
      int prevDepth = context.getDepth();
      // Equal depth to the previous field means a sibling, greater means a nested object was
      // entered, and smaller means one was closed; for example, depth 2 followed by depth 3 enters
      // a context.
      if (curDepth == prevDepth) {
        context.updateContext(writer.getName());
      } else if (curDepth > prevDepth) {
        context.enterContext(writer.getName());
      } else {
        context.leaveContext(writer.getName());
      }
      context.setDepth(curDepth);
    }
  }

  protected int calcDepth(JsonGenerator jgen) {
    // Counts the output context and each of its parents, so the root context alone gives 1 and
    // each open object or array adds one.
    int depth = 0;

    JsonStreamContext jsonStreamContext = jgen.getOutputContext();
    while (null != jsonStreamContext) {
      jsonStreamContext = jsonStreamContext.getParent();
      depth++;
    }

    return depth;
  }


  private boolean isMetaField(BeanPropertyWriter beanPropertyWriter) {
    return null != beanPropertyWriter.getAnnotation(JsonAPIMeta.class);
  }

  private boolean isSubResourceField(BeanPropertyWriter beanPropertyWriter) {
    return null != beanPropertyWriter.getAnnotation(JsonAPISubResource.class);
  }
}
