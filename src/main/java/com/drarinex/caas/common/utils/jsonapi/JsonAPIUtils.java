package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.MetaData;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.impl.ObjectIdReader;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.IndexedListSerializer;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriBuilderException;

/**
 * A class that provides utility methods for jsonapi processing.
 *
 * TODO this class contains lots of stuff, separate out into more cohesive units.
 *
 */
public class JsonAPIUtils {
    private static final Set<String> reservedTopLevelKeys = new HashSet<String>();

    static {
        reservedTopLevelKeys.add("linked");
        reservedTopLevelKeys.add("links");
        reservedTopLevelKeys.add("meta");
    }

    /**
     * Factory method that creates an object mapper for the server-side.
     *
     * <pre>
     * That object mapper will be configured with the typical JSON API configuration needs, i.e.:
     * <ul>
     *     <li>their own JSON factory,
     *     <li>their own serializer provider,
     *     <li>their own serialization and deserialization modules, and
     *     <li>the well known values for setting factory properties.
     * </ul>
     *
     * <pre>
     * @param jsonAPIObjectIDResolver the specific resolver used to resolve object IDs
     * @return an instance of {@link JsonAPIObjectMapper}
     */
    public static JsonAPIObjectMapper newServerSideObjectMapper(final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
        final JsonAPIJsonFactory jsonAPIJsonFactory = new JsonAPIJsonFactory();

        return newServerSideObjectMapper(jsonAPIObjectIDResolver, jsonAPIJsonFactory);
    }

    /**
     * Factory method that creates an object mapper for the server-side.
     *
     * TODO refactor to remove clones from other methods
     * TODO inline serializationContext when done
     *
     * @param serverURL the URL used as both base and request URI
     * @param jsonAPIObjectIDResolver the specific resolver used to resolve object IDs
     * @return JsonAPIObjectMapper a mapper configurated for serialing and deserializing.
     */
    @VisibleForTesting
    public static JsonAPIObjectMapper newServerSideObjectMapper(final String serverURL, final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
        return newServerSideObjectMapper(serverURL, serverURL, jsonAPIObjectIDResolver);
    }

    /**
     * Factory method that creates an object mapper for the server-side.
     *
     * TODO refactor to remove clones from other methods
     * TODO inline serializationContext when done
     *
     * @param serverURL the base URI
     * @param requestURL the request URI
     * @param jsonAPIObjectIDResolver the specific resolver used to resolve object IDs
     * @return an instance of {@link JsonAPIObjectMapper}
     */
    @VisibleForTesting
    public static JsonAPIObjectMapper newServerSideObjectMapper(final String serverURL, final String requestURL, final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
        JsonAPIUriInfo jsonAPIUriInfo = new JsonAPIUriInfo() {
            @Override
            public URI getBaseUri() {
                return UriBuilder.fromUri(serverURL).build();
            }

            @Override
            public URI getRequestUri() {
                return UriBuilder.fromUri(requestURL).build();
            }
        };
        final Trie<String> selectedFields = new Trie<String>();
        final Trie<String> expands = new Trie<String>();
        final JsonAPISerializationContext jsonAPISerializationContext = new JsonAPISerializationContext(jsonAPIUriInfo, selectedFields, expands);
        final JsonAPIJsonFactory jsonAPIJsonFactory = new JsonAPIJsonFactory(jsonAPISerializationContext);
        return newServerSideObjectMapper(jsonAPIObjectIDResolver, jsonAPIJsonFactory);
    }

    @VisibleForTesting
    public static JsonAPIObjectMapper newServerSideObjectMapper(final JsonAPIObjectIDResolver jsonAPIObjectIDResolver, final JsonFactory jsonFactory) {
        final JsonAPIObjectMapper objectMapper = new JsonAPIObjectMapper(new JsonAPIReader(new JsonAPIDataDeserializer() {
            private static final long serialVersionUID = -8957982010074248856L;

            @Override
            public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
                if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                    throw JsonMappingException.from(jp, "Current token not START_OBJECT as expected  but " + jp.getCurrentToken());
                }

                // skip the outer object
                jp.skipChildren();

                // nothing to return, the data is nested and being placed in the object instances
                return null;
            }
        }), jsonFactory, new JsonAPIDefaultDeserializationContext(BeanDeserializerFactory.instance));

        objectMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
        objectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
        objectMapper.configure(JsonAPIDeserializationFeature.FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES, true);

        final JsonAPISerializerProvider jsonAPISerializerProvider = new JsonAPISerializerProvider();

        final JsonAPILinkSerializer jsonAPILinkSerializer = new JsonAPILinkSerializer();
        final JsonAPILinksSerializer jsonAPILinksSerializer = new JsonAPILinksSerializer(jsonAPILinkSerializer);
        final JsonAPIMetaSerializer jsonAPIMetaSerializer = new JsonAPIMetaSerializer();

        final DefaultSerializerProvider defaultSerializerProvider = jsonAPISerializerProvider.createInstance(objectMapper.getSerializationConfig(), objectMapper.getSerializerFactory())
                .withJsonAPILinksSerializer(jsonAPILinksSerializer)
                .withJsonAPIMetaSerializer(jsonAPIMetaSerializer);
        objectMapper.setSerializerProvider(defaultSerializerProvider);

        final JsonAPIFilter jsonAPIFilter = new JsonAPIFilter();
        final SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        filterProvider.addFilter("jsonAPIFilter", jsonAPIFilter);
        objectMapper.setFilters(filterProvider);

        objectMapper.registerModule(new JsonAPISerializerModule());
        objectMapper.registerModule(new JsonAPIDeserializerModule(jsonAPIObjectIDResolver));
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return objectMapper;
    }

    /**
     * Factory method that creates an object mapper for the client-side.
     *
     * <pre>
     * That object mapper will be configured with the typical JSON API configuration needs, i.e.:
     * <ul>
     *     <li>their own deserialization module, and
     *     <li>the well known values for setting factory properties.
     * </ul>
     *
     * <pre>
     * @param jsonAPIObjectIDResolver the specific resolver used to resolve object IDs
     * @return an instance of {@link JsonAPIObjectMapper}
     */
    public static JsonAPIObjectMapper newClientSideObjectMapper(final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
        final JsonAPIObjectMapper objectMapper = new JsonAPIObjectMapper(new JsonAPIReader(new JsonAPIDataDeserializer() {
            private static final long serialVersionUID = 3419115488697589643L;

            // to avoid having to repeatedly create
            final JsonAPILinkDeserializer jsonAPILinkDeserializer = new JsonAPILinkDeserializer();
            final JsonAPILinksDeserializer jsonAPILinksDeserializer = new JsonAPILinksDeserializer(jsonAPILinkDeserializer);

            @Override
            public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
                final String fieldName = jp.getCurrentName();
                Preconditions.checkArgument(isReservedTopLevelKey(fieldName), "Current field is not a top-level JSON API key as expected. Current field is " + fieldName);

                if (fieldName.equals("links")) {
                    return jsonAPILinksDeserializer.deserialize(jp, ctxt);
                }

                // skip the outer object
                jp.skipChildren();

                // nothing to return, the data is nested and being placed in the object instances
                return null;
            }
        }), new JsonAPIDefaultDeserializationContext(BeanDeserializerFactory.instance));

        objectMapper.registerModule(new JsonAPIDeserializerModule(jsonAPIObjectIDResolver));
        objectMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
        objectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return objectMapper;
    }

    private static class JsonAPISerializerModule extends SimpleModule {
        private static final long serialVersionUID = 3911680981949272516L;

        @Override
        public void setupModule(Module.SetupContext context) {
            super.setupModule(context);

            context.addBeanSerializerModifier(new BeanSerializerModifier() {
                @Override
                public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
                    if (serializer instanceof BeanSerializerBase) {
                        return new JsonAPIBeanSerializer((BeanSerializerBase) serializer, beanDesc).withFilterId("jsonAPIFilter");
                    } else {
                        return serializer;
                    }
                }

                @Override
                public JsonSerializer<?> modifyCollectionSerializer(SerializationConfig config, CollectionType valueType, BeanDescription beanDesc, JsonSerializer<?> serializer) {
                    if (serializer instanceof IndexedListSerializer) {
                        final IndexedListSerializer indexedListSerializer = (IndexedListSerializer) serializer;
                        return new JsonAPIListSerializer(indexedListSerializer, null, null, indexedListSerializer.getContentSerializer(), beanDesc);
                    } else {
                        return serializer;
                    }
                }
            });
        }
    }

    private static class JsonAPIDeserializerModule extends SimpleModule {
        private static final long serialVersionUID = -2255908646978940525L;
        private final JsonAPIObjectIDResolver jsonAPIObjectIDResolver;

        public JsonAPIDeserializerModule(final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
            this.jsonAPIObjectIDResolver = jsonAPIObjectIDResolver;
        }

        @Override
        public void setupModule(Module.SetupContext context) {
            super.setupModule(context);

            context.addBeanDeserializerModifier(new BeanDeserializerModifier() {
                @Override
                public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BeanDescription beanDesc, BeanDeserializerBuilder builder) {
                    return new JsonAPIBeanDeserializerBuilder(builder, jsonAPIObjectIDResolver);
                }

                @Override
                public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                    if (deserializer instanceof BeanDeserializer) {
                        return new JsonAPIBeanDeserializer((BeanDeserializer) deserializer, jsonAPIObjectIDResolver);
                    } else {
                        return deserializer;
                    }
                }
            });
        }
    }

    /**
     * A method to do the necessary magic to expand the references. It returns the invalid but requested expands.
     * <p>
     * TODO we invoke both expand and fix references, but since they both deal with the parsing of the parameters,
     * TODO need to invoke as a pair, but should separate the parsing step from the expand and fix steps. Would be nice to put the logic to do the expand / fix
     * TODO magic somewhere near the implementation of expandSelectedReferences
     *
     * @param expands the comma separated string of expand elements
     * @param value a Pojo to act as the root for the JsonAPI response
     * @return the set of the invalid but requested expands.
     */
    public static <T extends JsonAPIReferenceExpandable & JsonAPIHasMetaData> Set<String> expand(String expands, T value) {
        Set<String> requestedExpands = new TreeSet<String>();
        Set<String> invalidExpands = new TreeSet<String>();

        // TODO consider switching from empty string to null

        if (null != expands && !expands.isEmpty()) {
            // get the requested expand values as an array.
            // TODO need to understand what happens if the expands are malformed, e.g. ?expand=foo,bar,fubah
            String[] expandsAsArray = expands.split(",");
            requestedExpands.addAll(Arrays.asList(expandsAsArray));

            // TODO impl issue - if we set the expands during deserialization, then we wouldn't need to invoke this method on the client side.
            if (!requestedExpands.isEmpty()) {
                // TODO remove the use of internals
                MetaData metaData = value.getMetaData();
                if (null == metaData) {
                    metaData = new MetaData();
                    value.setMetaData(metaData);
                }
                metaData.setExpand(expands);
            }

            // check that the requested expands are actually ones that can be expanded
            final Set<String> availableExpands = value.getExpands();
            for (String expand : requestedExpands) {
                if (!availableExpands.contains(expand)) {
                    invalidExpands.add(expand);
                }
            }
        }
        return invalidExpands;
    }

    public static boolean isIdentityField(BeanPropertyWriter beanPropertyWriter) {
        final Annotation jsonIdentityInfoAsAnnotation = beanPropertyWriter.getContextAnnotation(JsonIdentityInfo.class);
        if (null != jsonIdentityInfoAsAnnotation) {
            final JsonIdentityInfo jsonIdentityInfo = (JsonIdentityInfo) jsonIdentityInfoAsAnnotation;
            if (jsonIdentityInfo.property().equals(beanPropertyWriter.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRequestForCollection(URI requestUri, String collectionName) {
        // TODO is there a nicer way of doing this?
        final String path = requestUri.getPath();
        return null != path && path.endsWith("/" + collectionName);
    }

    public static URI stripLastPathElement(URI requestUri) {
        // TODO is there a nicer way of doing this?
        // The raw (still encoded) path and query are kept, so escaped delimiters keep their meaning.
        final String path = requestUri.getRawPath();
        if (null != path && !path.isEmpty() && !path.equals("/")) {
            String newPath = path.substring(0, path.lastIndexOf('/'));
            try {
                return UriBuilder.fromUri(requestUri).replacePath(newPath).build();
            } catch (UriBuilderException e) {
                throw new RuntimeException(e);
            }

        }
        return requestUri;
    }

    public static URI stripQueryParams(URI requestUri) {
        if (null != requestUri.getQuery()) {
            try {
                return new URI(requestUri.getScheme(), requestUri.getUserInfo(), requestUri.getHost(), requestUri.getPort(), requestUri.getPath(), null, requestUri.getFragment());
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return requestUri;
    }

    public static boolean isReservedTopLevelKey(final String key) {
        return reservedTopLevelKeys.contains(key);
    }

    public static String getDeserializationPath(DeserializationContext ctxt) {
        final StringBuffer sb = new StringBuffer();
        for (JsonStreamContext jsonStreamContext = ctxt.getParser().getParsingContext(); null != jsonStreamContext; jsonStreamContext = jsonStreamContext.getParent()) {
            final String currentName = jsonStreamContext.getCurrentName();
            if (null != currentName) {
                sb.insert(0, currentName);
                sb.insert(currentName.length(), ".");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public static Object deserializeFromObjectID(JsonParser jp, DeserializationContext ctxt, ObjectIdReader objectIdReader, JsonAPIObjectIDResolver jsonAPIObjectIDResolver, final Class<?> rawClass) throws JsonProcessingException, IOException {
        final Object id = objectIdReader.readObjectReference(jp, ctxt);

        final String path = JsonAPIUtils.getDeserializationPath(ctxt);

        Object object = null;

        // if we were able to obtain reference, but no object for it, resolve it
        final JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = (JsonAPIDefaultDeserializationContext) ctxt;
        try {
            if (jsonAPIDefaultDeserializationContext.resolveReference(jp, id)) {
                // getAttribute returns an Object, so need to cast.
                object = jsonAPIObjectIDResolver.resolveObjectFor(id, rawClass, path, (JsonAPIDeserializationContext) ctxt.getAttribute(JsonAPIConstants.JSON_API_DESERIALIZATION_CONTEXT_ATTR));
                if (null == object) {
                    throw new IllegalStateException("Could not resolve Object Id [" + id + "]");
                }
            }
        } catch (JsonAPIObjectNotFoundException e) {
            throw JsonMappingException.from(jp, e.getMessage(), e);
        } catch (JsonAPIObjectResolutionFailedException e) {
            throw JsonMappingException.from(jp, "Failed to resolve object for object ID " + id, e);
        }
        return object;
    }
}
