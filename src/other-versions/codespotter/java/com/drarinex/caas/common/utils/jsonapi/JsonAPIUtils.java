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

public class JsonAPIUtils {

	private static final Set<String> reservedTopLevelKeys = new HashSet<String>();

	static {

		reservedTopLevelKeys.add("linked");
		reservedTopLevelKeys.add("links");
		reservedTopLevelKeys.add("meta");

	}

	/**
	 * 
	 * Configure a JsonAPIObjectMapper for server-side.
	 * 
	 * @return An object mapper for de/serialization of JSON API objects.
	 */
	public static JsonAPIObjectMapper newServerSideObjectMapper(
			final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
		return newServerSideObjectMapper(jsonAPIObjectIDResolver, new JsonAPIJsonFactory());
	}

	/**
	 * Create a server side object mapper using only a URL (will not do any query parameter handling). For use in unit
	 * tests only!
	 */
	@VisibleForTesting
	public static JsonAPIObjectMapper newServerSideObjectMapper(final String serverURL) {

		return newServerSideObjectMapper(serverURL, serverURL);
	}
	
	/**
	 * Create a server side object mapper using only a URL (will not do any query parameter handling). For use in unit
	 * tests only!
	 */
	@VisibleForTesting
	public static JsonAPIObjectMapper newServerSideObjectMapper(final String serverURL,
			final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {

		return newServerSideObjectMapper(serverURL, serverURL, jsonAPIObjectIDResolver);
	}
	
	/**
	 * Create a server side object mapper using only a URL (will not do any query parameter handling). For use in unit
	 * tests only!
	 */
	@VisibleForTesting
	public static JsonAPIObjectMapper newServerSideObjectMapper(final String serverURL, final String requestURL) {
		return newServerSideObjectMapper(serverURL, requestURL, new JsonAPINoopObjectIDResolver());
	}

	/**
	 * Create a server side object mapper using only a URL (will not do any query parameter handling). For use in unit
	 * tests only!
	 */
	@VisibleForTesting
	public static JsonAPIObjectMapper newServerSideObjectMapper(final String serverURL, final String requestURL,
			final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
		final JsonAPIUriInfo jsonAPIUriInfo = new JsonAPIUriInfo() {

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
		final JsonAPISerializationContext jsonAPISerializationContext = new JsonAPISerializationContext(jsonAPIUriInfo,
				selectedFields, expands);

		final JsonAPIJsonFactory jsonAPIJsonFactory = new JsonAPIJsonFactory(jsonAPISerializationContext);

		return newServerSideObjectMapper(jsonAPIObjectIDResolver, jsonAPIJsonFactory);

	}

	@VisibleForTesting
	public static JsonAPIObjectMapper newServerSideObjectMapper(
			final JsonAPIObjectIDResolver jsonAPIObjectIDResolver, final JsonFactory jsonFactory) {

		//JSON API reader for objects
		final JsonAPIReader jsonAPIReader = new JsonAPIReader(new JsonAPIDataDeserializer() {

			private static final long serialVersionUID = -8957982010074248856L;

			@Override
			public Object deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
					JsonProcessingException {

				if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
					throw JsonMappingException.from(jp, "Current token not START_OBJECT as expected "
							+ " but " + jp.getCurrentToken());
				}

				//Skip all child tokens of the current object
				jp.skipChildren();

				return null;
			}
		});

		// create a JSON API object mapper, which will read and write
		final JsonAPIObjectMapper objectMapper = new JsonAPIObjectMapper(jsonAPIReader, jsonFactory,
				new JsonAPIDefaultDeserializationContext(BeanDeserializerFactory.instance));

		// renders root node
		objectMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
		// looks for root node
		objectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);

		objectMapper.configure(JsonAPIDeserializationFeature.FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES, true);

		// build serializer provider with links and meta serializers:
		final JsonAPISerializerProvider jsonAPISerializerProvider = new JsonAPISerializerProvider();

		final JsonAPILinkSerializer jsonAPILinkSerializer = new JsonAPILinkSerializer();

		final JsonAPILinksSerializer jsonAPILinksSerializer = new JsonAPILinksSerializer(jsonAPILinkSerializer);

		final JsonAPIMetaSerializer jsonAPIMetaSerializer = new JsonAPIMetaSerializer();

		final DefaultSerializerProvider defaultSerializerProvider = jsonAPISerializerProvider
				.createInstance(objectMapper.getSerializationConfig(), objectMapper.getSerializerFactory())
				.withJsonAPILinksSerializer(jsonAPILinksSerializer)
				.withJsonAPIMetaSerializer(jsonAPIMetaSerializer);

		objectMapper.setSerializerProvider(defaultSerializerProvider);

		final JsonAPIFilter jsonAPIFilter = new JsonAPIFilter();
		final SimpleFilterProvider filterProvider = new SimpleFilterProvider();
		filterProvider.addFilter(JsonAPIConstants.JSON_API_FILTER_ID, jsonAPIFilter);
		objectMapper.setFilters(filterProvider);

		objectMapper.registerModule(new JsonAPISerializerModule());
		objectMapper.registerModule(new JsonAPIDeserializerModule(jsonAPIObjectIDResolver));

		objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);

		return objectMapper;

	}

	public static JsonAPIObjectMapper newClientSideObjectMapper(
			final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {

		//JSON API reader for objects
		final JsonAPIReader jsonAPIReader = new JsonAPIReader(new JsonAPIDataDeserializer() {

			private static final long serialVersionUID = 3419115488697589643L;

			final JsonAPILinkDeserializer jsonAPILinkDeserializer = new JsonAPILinkDeserializer();

			final JsonAPILinksDeserializer jsonAPILinksDeserializer = new JsonAPILinksDeserializer(
					jsonAPILinkDeserializer);

			@Override
			public Object deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
					JsonProcessingException {

				final String fieldName = jp.getCurrentName();

				Preconditions.checkArgument(JsonAPIUtils.isReservedTopLevelKey(fieldName),
						"Current field is not a top-level JSON API key as expected. Current field is " + fieldName);

				//If context is links, deserialize the links
				if (fieldName.equals("links")) {

					return jsonAPILinksDeserializer.deserialize(jp, ctxt);
				} else {

					jp.skipChildren();

					return null;
				}
			}
		});

		// create a JSON API object mapper, which will read and write
		final JsonAPIObjectMapper objectMapper = new JsonAPIObjectMapper(jsonAPIReader,
				new JsonAPIDefaultDeserializationContext(BeanDeserializerFactory.instance));

		objectMapper.registerModule(new JsonAPIDeserializerModule(jsonAPIObjectIDResolver));

		objectMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
		objectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);

		objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);

		return objectMapper;

	}

	//Gets the set of "invalid" expands requested by the client. 
	//This method also sets the expands on the meta in the object
	//Returns a set of expands not allowed by this object
	public static <T extends JsonAPIReferenceExpandable & JsonAPIHasMetaData> Set<String> expand(final String expands,
			final T value) {

		//All expand values
		final Set<String> requestedExpands = new TreeSet<String>();

		//All invalid expand values
		final Set<String> invalidExpands = new TreeSet<String>();

		//If value is not null and not empty, we process the expand
		if (null != expands && !expands.isEmpty()) {

			//Parse values in the request
			final String[] expandsAsArray = expands.split(",");
			requestedExpands.addAll(Arrays.asList(expandsAsArray));

			//If there is at least one expand value, then we set the meta, since that's how these are stored.
			if (!requestedExpands.isEmpty()) {

				//Set the expands on an existing meta in the object
				MetaData metaData = value.getMetaData();

				//Construct the meta if it doesn't exist
				if (null == metaData) {

					metaData = new MetaData();
					value.setMetaData(metaData);
				}

				metaData.setExpand(expands);
			}

			//Collect any expands in the request not allowed by the object
			final Set<String> availableExpands = value.getExpands();

			//See which expands were not available
			for (final String expand : requestedExpands) {

				if (!availableExpands.contains(expand)) {
					invalidExpands.add(expand);
				}
			}
		}

		return invalidExpands;
	}

	public static boolean isIdentityField(final BeanPropertyWriter beanPropertyWriter) {

		final Annotation jsonIdentityInfoAsAnnotation = beanPropertyWriter
				.getContextAnnotation(JsonIdentityInfo.class);

		if (null != jsonIdentityInfoAsAnnotation) {

			final JsonIdentityInfo jsonIdentityInfo = (JsonIdentityInfo) jsonIdentityInfoAsAnnotation;

			//See if JsonIdentityInfo is pointing to this property 
			return jsonIdentityInfo.property().equals(beanPropertyWriter.getName());
		} else {

			return false;
		}
	}

	/**
	 * Determines if a given {@link URI} is for a collection (does not use query parameters, only the path) based on a
	 * the last path element.
	 * 
	 * @param requestUri
	 *            A {@link URI} for the request
	 * @param collectionName
	 *            The type of the collection (the last path part).
	 * @return True if request is for collection
	 */
	public static boolean isRequestForCollection(final URI requestUri, final String collectionName) {

		final String path = requestUri.getPath();

		return (null != path && path.endsWith("/" + collectionName));
	}

	/**
	 * 
	 * Strips the last element of a URI path
	 * 
	 * @param requestUri
	 *            The URI from a server context
	 * @return The URI without its last path element
	 */
	public static URI stripLastPathElement(final URI requestUri) {

		// The raw (still encoded) path and query are kept, so escaped delimiters keep their meaning.
		final String path = requestUri.getRawPath();

		if (null != path && !path.isEmpty() && !path.equals("/")) {

			final String newPath = path.substring(0, path.lastIndexOf('/'));

			try {

				return UriBuilder.fromUri(requestUri).replacePath(newPath).build();
			} catch (final UriBuilderException e) {

				throw new RuntimeException(e);
			}
		} else {

			return requestUri;
		}
	}

	//Strips all query parameters 
	public static URI stripQueryParams(final URI requestUri) {

		if (null != requestUri.getQuery()) {

			try {
				return new URI(requestUri.getScheme(), requestUri.getUserInfo(), requestUri.getHost(),
						requestUri.getPort(), requestUri.getPath(), null, requestUri.getFragment());
			} catch (final URISyntaxException e) {
				throw new RuntimeException(e);
			}
		} else {
			return requestUri;
		}

	}

	public static boolean isReservedTopLevelKey(final String key) {

		return reservedTopLevelKeys.contains(key);
	}

	/**
	 * Given a deserialization context, figure out the path that's currently being deserialized, by joining the
	 * names of the parsing contexts from the outermost to the current one with ".".
	 * 
	 * @param ctxt
	 *            The current deserialization context
	 * @return The dot-separated deserialization path
	 */
	public static String getDeserializationPath(final DeserializationContext ctxt) {
		final StringBuffer sb = new StringBuffer();

		for (JsonStreamContext current = ctxt.getParser().getParsingContext(); null != current; current = current
				.getParent()) {
			final String currentName = current.getCurrentName();

			if (null != currentName) {
				sb.insert(0, currentName);
				sb.insert(currentName.length(), ".");
			}
		}

		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	private static class JsonAPISerializerModule extends SimpleModule {

		private static final long serialVersionUID = 3911680981949272516L;

		@Override
		public void setupModule(final Module.SetupContext context) {
			super.setupModule(context);

			context.addBeanSerializerModifier(new BeanSerializerModifier() {

				@Override
				public JsonSerializer<?> modifySerializer(final SerializationConfig config,
						final BeanDescription beanDesc, final JsonSerializer<?> serializer) {

					if (serializer instanceof BeanSerializerBase) {
						return new JsonAPIBeanSerializer((BeanSerializerBase) serializer, beanDesc)
								.withFilterId(JsonAPIConstants.JSON_API_FILTER_ID);
					}

					return serializer;
				}

				@SuppressWarnings("unchecked")
				@Override
				public JsonSerializer<?> modifyCollectionSerializer(final SerializationConfig config,
						final CollectionType valueType,
						final BeanDescription beanDesc, final JsonSerializer<?> serializer) {

					if (serializer instanceof IndexedListSerializer) {

						final IndexedListSerializer indexedListSerializer = (IndexedListSerializer) serializer;

						//Wrap Jackson's list serializer in a JSON API list serializer
						return new JsonAPIListSerializer(indexedListSerializer, null, null,
								indexedListSerializer.getContentSerializer(), beanDesc);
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
		public void setupModule(final Module.SetupContext context) {
			super.setupModule(context);

			context.addBeanDeserializerModifier(new BeanDeserializerModifier() {

				@Override
				public BeanDeserializerBuilder updateBuilder(final DeserializationConfig config,
						final BeanDescription beanDesc, final BeanDeserializerBuilder builder) {

					//This builder makes sure that the JsonAPIObjectIDResolver will get called
					return new JsonAPIBeanDeserializerBuilder(builder, jsonAPIObjectIDResolver);
				}

				@Override
				public JsonDeserializer<?> modifyDeserializer(final DeserializationConfig config,
						final BeanDescription beanDesc, final JsonDeserializer<?> deserializer) {

					if (deserializer instanceof BeanDeserializer) {

						return new JsonAPIBeanDeserializer((BeanDeserializer) deserializer, jsonAPIObjectIDResolver);
					}

					return deserializer;
				}
			});
		}
	}
}
