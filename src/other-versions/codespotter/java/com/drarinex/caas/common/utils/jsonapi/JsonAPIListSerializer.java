/*
 * Wraps an IndexedListSerializer: Jackson's array-writing calls go straight to the wrapped
 * serializer, while the JsonAPISerializer methods read the list type's class annotations from
 * beanDesc and recurse into each element's JsonAPIBeanSerializer, found through the provider.
 * getFieldAccessibility merges the per-element results. buildLinks adds self and paging links for
 * entity lists, then merges each element's links. withResolved and _withValueTypeSerializer
 * rebuild both the wrapped serializer and this wrapper, so the two keep the same property, type
 * serializer and element serializer.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIAdditionalLink;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIAdditionalLinks;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIEmbedded;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIEntity;
import com.drarinex.caas.common.utils.jsonapi.domain.Link;
import com.drarinex.caas.common.utils.jsonapi.domain.Links;
import com.drarinex.caas.common.utils.jsonapi.domain.MetaData;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContainerSerializer;
import com.fasterxml.jackson.databind.ser.impl.IndexedListSerializer;
import com.fasterxml.jackson.databind.ser.std.AsArraySerializerBase;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

public class JsonAPIListSerializer  extends AsArraySerializerBase<List<?>> implements JsonAPISerializer
{
	/**
	 * Delegate that does the actual array writing; every derived copy rebuilds it together with
	 * the base-class state.
	 */
	private final IndexedListSerializer indexedListSerializer;
	/**
	 * Source of the class annotations checked by isEntity, isEmbedded and buildLinks; passed
	 * unchanged into every copy.
	 */
	private final BeanDescription beanDesc;
	
	public 
	JsonAPIListSerializer(
		IndexedListSerializer src,
		BeanProperty property,
		TypeSerializer vts,
		JsonSerializer<?> valueSerializer,
		BeanDescription beanDesc)
	{
		super(src, property, vts, valueSerializer);
		this.indexedListSerializer = src;
		this.beanDesc = beanDesc;
	}

	@Override
	public JsonAPIListSerializer 
	withResolved(
		BeanProperty property,
		TypeSerializer vts,
		JsonSerializer<?> elementSerializer)
	{
		// The delegate is resolved first and then wrapped, so the delegate and this base class end
		// up with the same property, type serializer and element serializer.
		IndexedListSerializer indexedListSerializer = this.indexedListSerializer.withResolved(property, vts, elementSerializer);
		return new JsonAPIListSerializer(indexedListSerializer, property, vts, elementSerializer, beanDesc);
	}
	
	@Override
	protected void 
	serializeContents(List<?> value, JsonGenerator jgen, SerializerProvider provider) 
	throws IOException,
	JsonGenerationException
	{
		indexedListSerializer.serializeContents(value, jgen, provider);
	}

	@Override
	public void 
	serializeWithType(
		List<?> value, 
		JsonGenerator jgen,
		SerializerProvider provider,
		TypeSerializer typeSer)
	throws JsonGenerationException,
	IOException
	{
		indexedListSerializer.serializeWithType(value, jgen, provider, typeSer);
	}

	@Override
	public boolean 
	isEmpty(List<?> value) 
	{
		return indexedListSerializer.isEmpty(value);
	}

	@Override
	public boolean 
	hasSingleElement(List<?> value) 
	{
		return indexedListSerializer.hasSingleElement(value);
	}

	protected ContainerSerializer<?> 
	_withValueTypeSerializer(TypeSerializer vts) 
	{
		// Only the value type serializer changes; the wrapper keeps its current property and
		// element serializer.
		IndexedListSerializer indexedListSerializer = (IndexedListSerializer)this.indexedListSerializer.withValueTypeSerializer(vts);
		return new JsonAPIListSerializer(indexedListSerializer, super._property, vts, super._elementSerializer, beanDesc);
	}
	
	@Override
	public boolean 
	isEntity()
	{
		return (null != beanDesc.getClassAnnotations().get(JsonAPIEntity.class));
	}
	
	@Override
	public boolean 
	isSubResource()
	{
		return false;
	}
	
	@Override
	public boolean 
	isEmbedded()
	{
		return (null != beanDesc.getClassAnnotations().get(JsonAPIEmbedded.class));
	}
	
	@Override
	public FieldAccessibilityResult 
	getFieldAccessibility(
		Object value,
		JsonAPISerializerProvider jsonAPISerializerProvider,
		JsonAPISerializationContext context)
	throws Exception
	{
		// Accessible fields are unioned across elements, and a single element with an inaccessible
		// field clears the all-accessible flag for the whole list.
		FieldAccessibilityResultImpl fieldAccessibilityResult = new FieldAccessibilityResultImpl();
				
		List<?> valueAsList = (List<?>) value;
		for (Object listVal : valueAsList) {
			// The lookup uses each element's runtime class, so mixed subtypes each get their own
			// serializer. A null element throws NullPointerException at getClass().
			JsonSerializer<?> runtimeTypeSerializer = jsonAPISerializerProvider.findValueSerializer(listVal.getClass(), super._property);
			if (runtimeTypeSerializer instanceof JsonAPIBeanSerializer) {
				JsonAPIBeanSerializer jsonAPIBeanSerializer = (JsonAPIBeanSerializer) runtimeTypeSerializer;

				FieldAccessibilityResultImpl beanFieldAccessibilityResult =
					(FieldAccessibilityResultImpl) jsonAPIBeanSerializer.getFieldAccessibility(listVal, jsonAPISerializerProvider, context);
				
				fieldAccessibilityResult.addAccessibleFields(beanFieldAccessibilityResult.getAccessibleFields());
				if (beanFieldAccessibilityResult.areAllFieldsAccessible() == false) {
					fieldAccessibilityResult.clearAllFieldsAccessible();
				}
			}
		}
		
		return fieldAccessibilityResult;
	}
	
	@Override
	public Links 
	buildLinks(Object value, JsonAPISerializerProvider jsonAPISerializerProvider, JsonAPISerializationContext context)
	throws Exception
	{
		// Any non-list value, including null, fails here with IllegalArgumentException.
		Preconditions.checkArgument(value instanceof List);
		
		// The two additional-link annotations make the call fail instead of being ignored.
		JsonAPIAdditionalLink jsonAPIAdditionalLink = beanDesc.getClassAnnotations().get(JsonAPIAdditionalLink.class);
		if (null != jsonAPIAdditionalLink) {
			throw new IllegalArgumentException("@JsonAPIAdditionalLink annotation is not supported on list types.");
		}
		
		JsonAPIAdditionalLinks jsonAPIAdditionalLinks = beanDesc.getClassAnnotations().get(JsonAPIAdditionalLinks.class);
		if (null != jsonAPIAdditionalLinks) {
			throw new IllegalArgumentException("@JsonAPIAdditionalLinks annotation is not supported on list types.");
		}
		
		Links links = new Links();
		
		JsonAPIUriInfo jsonAPIUriInfo = context.getUriInfo();
		
		if (isEntity()) {
			// The root name of the list's own class becomes the type of the self link and every
			// paging link.
			SerializedString selfType = jsonAPISerializerProvider.findRootName(value.getClass());
			String selfTypeAsString = selfType.getValue();
			
			links.put(context.getPathAsString(), new Link(jsonAPIUriInfo.getRequestUri().toString(), selfTypeAsString));
			
			String limit = null;
			String prevOffset = null;
			String nextOffset = null;
			// Paging values come only from MetaData on values implementing JsonAPIHasMetaData;
			// without them, only the self link is added.
			JsonAPIHasMetaData valueAsJsonAPIHasMetaData = (value instanceof JsonAPIHasMetaData) ? (JsonAPIHasMetaData) value : null;
			MetaData meta = (null != valueAsJsonAPIHasMetaData) ? valueAsJsonAPIHasMetaData.getMetaData() : null;
			if (null != meta) {
				limit = meta.get("limit");
				prevOffset = meta.get("prevOffset");
				nextOffset = meta.get("nextOffset");
			}
			
			URI requestURI = jsonAPIUriInfo.getRequestUri();
			UriBuilder uriBuilder = UriBuilder.fromUri(requestURI);
			
			// Setting limit first means every paging link built below carries it.
			if (null != limit) {
				uriBuilder.replaceQueryParam("_limit", limit);
			}

			// One builder is mutated in sequence, so each link reflects the _offset set just
			// before it. Example: for ?_limit=10&_offset=20 with prevOffset 10 and nextOffset 30,
			// the links get _offset= (first), then _offset=10 (previous), then _offset=30 (next).
			if (hasQueryParam(requestURI, "_offset")) {
				uriBuilder.replaceQueryParam("_offset", "");
				links.put("first",  new Link(uriBuilder.build().toString(), selfTypeAsString));
	
				if (null != prevOffset) {
					uriBuilder.replaceQueryParam("_offset", prevOffset);
					links.put("previous",  new Link(uriBuilder.build().toString(), selfTypeAsString));
				}
			}

			// Unlike first and previous, next does not depend on _offset being in the request.
			if (null != nextOffset) {
				uriBuilder.replaceQueryParam("_offset", nextOffset);
				links.put("next",  new Link(uriBuilder.build().toString(), selfTypeAsString));
			}
		}
		
		List<?> valueAsList = (List<?>) value;
		// The element links are merged into the same Links that holds the list's own self and
		// paging links.
		for (Object listVal : valueAsList) {
			JsonSerializer<?> runtimeTypeSerializer = jsonAPISerializerProvider.findValueSerializer(listVal.getClass(), super._property);
			if (runtimeTypeSerializer instanceof JsonAPIBeanSerializer) {
				JsonAPIBeanSerializer jsonAPIBeanSerializer = (JsonAPIBeanSerializer) runtimeTypeSerializer;

				Links listValLinks = jsonAPIBeanSerializer.buildLinks(listVal, jsonAPISerializerProvider, context);
				links.putAll(listValLinks);
			}
		}
		return links;
	}
	
	private boolean 
	hasQueryParam(URI uri, String param)
	{
		// getRawQuery has no leading '?', so the startsWith test catches a first parameter. Each
		// test requires '=', so a bare "a=1&_offset" is not found. Example: "_limit=10&_offset=20"
		// matches through "&_offset=".
		String query = uri.getRawQuery();
		if ((null != query)
		&&  ((query.contains("?" + param + "="))
		||   (query.contains("&" + param + "="))
		||   (query.startsWith(param + "=")))) {
			return true;
		}
		
		return false;
	}

}
