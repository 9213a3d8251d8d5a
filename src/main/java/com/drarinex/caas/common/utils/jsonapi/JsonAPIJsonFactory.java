/*
 * Jackson factory whose generator overloads each build the standard generator through the
 * superclass, wrap it in a JsonAPIJsonGenerator and hand it this factory's serialization context.
 * All generators made by one factory share the same context instance, fixed at construction. Code
 * such as JsonAPIFilter casts its generator to JsonAPIJsonGenerator and reads the selected fields
 * and expands from it, so it relies on this wrapping.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;

/**
 * This JsonFactory ensures JsonAPIJsonGenerator is correctly setup
 *
 */
public class JsonAPIJsonFactory extends MappingJsonFactory implements Serializable
{
    private static final long serialVersionUID = 2687174454418773974L;
    private final JsonAPISerializationContext jsonAPISerializationContext;

    /**
     * Builds a factory with a null context, so every wrapped generator is given a null context.
     */
    public JsonAPIJsonFactory(){
        this(null);
    }

    /**
     * Supplies the context that each created generator carries; the same object goes to all of
     * them, so any state kept in it is shared across generators.
     */
    @VisibleForTesting
    public JsonAPIJsonFactory(JsonAPISerializationContext jsonAPISerializationContext) {
        this.jsonAPISerializationContext = jsonAPISerializationContext;
    }

    @Override
    public JsonGenerator createGenerator(File f, JsonEncoding enc) throws IOException
    {
        // The superclass opens the file with the given encoding; this method only wraps the
        // generator it returns and attaches the context.
        JsonGenerator jsonGenerator = super.createGenerator(f, enc);
        JsonAPIJsonGenerator jsonAPIJsonGenerator = new JsonAPIJsonGenerator(jsonGenerator);
        // The context is set before returning because the filter reads it from the generator when
        // writing fields.
        jsonAPIJsonGenerator.setContext(jsonAPISerializationContext);
        return jsonAPIJsonGenerator;
    }

    @Override
    public JsonGenerator createGenerator(OutputStream out) throws IOException
    {
        JsonGenerator jsonGenerator = super.createGenerator(out);
        JsonAPIJsonGenerator jsonAPIJsonGenerator = new JsonAPIJsonGenerator(jsonGenerator);
        jsonAPIJsonGenerator.setContext(jsonAPISerializationContext);
        return jsonAPIJsonGenerator;
    }

    @Override
    public JsonGenerator createGenerator(OutputStream out, JsonEncoding enc) throws IOException
    {
        JsonGenerator jsonGenerator = super.createGenerator(out, enc);
        JsonAPIJsonGenerator jsonAPIJsonGenerator = new JsonAPIJsonGenerator(jsonGenerator);
        jsonAPIJsonGenerator.setContext(jsonAPISerializationContext);
        return jsonAPIJsonGenerator;
    }

    @Override
    public JsonGenerator createGenerator(Writer out) throws IOException
    {
        JsonGenerator jsonGenerator = super.createGenerator(out);
        JsonAPIJsonGenerator jsonAPIJsonGenerator = new JsonAPIJsonGenerator(jsonGenerator);
        jsonAPIJsonGenerator.setContext(jsonAPISerializationContext);
        return jsonAPIJsonGenerator;
    }

    @Override
    public JsonGenerator createJsonGenerator(File f, JsonEncoding enc) throws IOException
    {
        // Same wrapping for the createJsonGenerator names, so callers using either naming receive
        // a JsonAPIJsonGenerator.
        JsonGenerator jsonGenerator = super.createJsonGenerator(f, enc);
        JsonAPIJsonGenerator jsonAPIJsonGenerator = new JsonAPIJsonGenerator(jsonGenerator);
        jsonAPIJsonGenerator.setContext(jsonAPISerializationContext);
        return jsonAPIJsonGenerator;
    }

    @Override
    public JsonGenerator createJsonGenerator(OutputStream out) throws IOException
    {
        JsonGenerator jsonGenerator = super.createJsonGenerator(out);
        JsonAPIJsonGenerator jsonAPIJsonGenerator = new JsonAPIJsonGenerator(jsonGenerator);
        jsonAPIJsonGenerator.setContext(jsonAPISerializationContext);
        return jsonAPIJsonGenerator;
    }

    @Override
    public JsonGenerator createJsonGenerator(OutputStream out, JsonEncoding enc) throws IOException
    {
        JsonGenerator jsonGenerator = super.createJsonGenerator(out, enc);
        JsonAPIJsonGenerator jsonAPIJsonGenerator = new JsonAPIJsonGenerator(jsonGenerator);
        jsonAPIJsonGenerator.setContext(jsonAPISerializationContext);
        return jsonAPIJsonGenerator;
    }

    @Override
    public JsonGenerator createJsonGenerator(Writer w) throws IOException
    {
        JsonGenerator jsonGenerator = super.createJsonGenerator(w);
        JsonAPIJsonGenerator jsonAPIJsonGenerator = new JsonAPIJsonGenerator(jsonGenerator);
        jsonAPIJsonGenerator.setContext(jsonAPISerializationContext);
        return jsonAPIJsonGenerator;
    }
}
