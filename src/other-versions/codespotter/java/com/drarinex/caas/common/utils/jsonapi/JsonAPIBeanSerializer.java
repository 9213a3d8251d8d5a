/*
 * Jackson bean serializer that adds JSON API behaviour on top of a copied BeanSerializerBase and
 * only works with a JsonAPIJsonGenerator, whose serialization context decides how each bean is
 * written. When an object id writer is configured and the context is not expanding, beans go
 * through Jackson's object-id path; otherwise their fields are written inline. The
 * JsonAPISerializer methods walk the same property writers to report class annotations, collect
 * accessible field paths and build a link map, recursing into nested bean and list serializers.
 * All three walks share the mutable context, so every enterContext must be matched by
 * enterParentContext to keep later paths right.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIAdditionalLink;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIAdditionalLinks;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIEmbedded;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIEntity;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIMeta;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIPrivate;
import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPISubResource;
import com.drarinex.caas.common.utils.jsonapi.domain.Link;
import com.drarinex.caas.common.utils.jsonapi.domain.Links;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.BeanAsArraySerializer;
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;

/**
 * Provides some integration and modification of the {@link BeanSerializerBase} functionality.
 */
public class JsonAPIBeanSerializer extends BeanSerializerBase implements JsonAPISerializer {

  /**
   * Source of the class-level annotations read by isEntity, isSubResource, isEmbedded and the
   * additional-link handling in buildLinks; every copy constructor carries it over so reconfigured
   * instances answer the same way.
   */
  private final BeanDescription beanDesc;

  /**
   * Takes over the configuration of an already built Jackson bean serializer; beanDesc should
   * describe the same bean type, since its class annotations are consulted for every value this
   * serializer handles.
   */
  public JsonAPIBeanSerializer(final BeanSerializerBase source, final BeanDescription beanDesc) {
    super(source);
    this.beanDesc = beanDesc;
  }

  /**
   * The three protected copy constructors back withObjectIdWriter, withIgnorals and withFilterId,
   * so that when Jackson reconfigures the serializer it gets this subclass back rather than losing
   * the JSON API behaviour.
   */
  protected JsonAPIBeanSerializer(JsonAPIBeanSerializer source, ObjectIdWriter objectIdWriter) {
    super(source, objectIdWriter);
    this.beanDesc = source.beanDesc;
  }

  protected JsonAPIBeanSerializer(JsonAPIBeanSerializer source, String[] toIgnore) {
    super(source, toIgnore);
    this.beanDesc = source.beanDesc;
  }

  protected JsonAPIBeanSerializer(JsonAPIBeanSerializer source, ObjectIdWriter objectIdWriter,
      Object filterId) {
    super(source, objectIdWriter, filterId);
    this.beanDesc = source.beanDesc;
  }

  /**
   * Delegates entirely to the base class; the object-id, ignoral and filter changes it makes go
   * through the overridden with-methods, and an array shape goes through asArraySerializer, so the
   * result keeps this class's handling where those overrides return it.
   */
  @Override
  public JsonSerializer<?> createContextual(SerializerProvider serializerProvider,
      BeanProperty beanProperty) throws JsonMappingException {
    return super.createContextual(serializerProvider, beanProperty);
  }

  @Override
  public BeanSerializerBase withObjectIdWriter(ObjectIdWriter objectIdWriter) {
    return new JsonAPIBeanSerializer(this, objectIdWriter);
  }

  @Override
  protected BeanSerializerBase withIgnorals(String[] toIgnore) {
    return new JsonAPIBeanSerializer(this, toIgnore);
  }

  /**
   * Used by Jackson when the bean is to be written as a JSON array; when any of the three
   * conditions fails, this instance is returned unchanged, so the bean keeps the normal object
   * output.
   */
  @Override
  protected BeanSerializerBase asArraySerializer() {
    /*
     * Qualifications: must have no object id, non-filtered, non-anyGetter props
     */
    if ((_objectIdWriter == null) && (_anyGetterWriter == null) && (_propertyFilterId == null)) {
      return new BeanAsArraySerializer(this);
    }
    return this;
  }

  @Override
  public BeanSerializerBase withFilterId(Object filterId) {
    return new JsonAPIBeanSerializer(this, _objectIdWriter, filterId);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void serialize(Object bean, JsonGenerator jgen, SerializerProvider provider)
      throws IOException, JsonGenerationException {

    // Any other generator type fails here with IllegalArgumentException before anything is
    // written, because the expand setting is read from the generator's context.
    Preconditions.checkArgument(jgen instanceof JsonAPIJsonGenerator,
        "jgen must be an instance of JsonAPIJsonGenerator");

    // serializeAsID ends up true only when an object id writer exists and the context is not
    // expanding; for example, a bean with an object id writer inside an expanding context is still
    // written out with all its fields.
    boolean serializeAsID = true;
    JsonAPISerializationContext context = ((JsonAPIJsonGenerator) jgen).getContext();

    if (null == _objectIdWriter) {
      serializeAsID = false;
    }

    if (serializeAsID && context.isExpand()) {
      serializeAsID = false;
    }

    if (serializeAsID) {
      // Jackson's object-id path; the true argument asks it to write the start and end object
      // markers itself.
      _serializeWithObjectId(bean, jgen, provider, true);
    } else {
      // Inline form: the fields go between explicit object markers, through the property filter
      // when a filter id is configured.
      jgen.writeStartObject();
      if (null != _propertyFilterId) {
        serializeFieldsFiltered(bean, jgen, provider);
      } else {
        serializeFields(bean, jgen, provider);
      }
      jgen.writeEndObject();
    }
  }

  /**
   * Mirrors serialize, but the inline form is wrapped by the type serializer's prefix and suffix
   * instead of plain object markers.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void serializeWithType(Object bean, JsonGenerator jgen, SerializerProvider provider,
      TypeSerializer typeSer) throws JsonGenerationException, IOException {

    Preconditions.checkArgument(jgen instanceof JsonAPIJsonGenerator,
        "jgen must be an instance of JsonAPIJsonGenerator");

    boolean serializeAsID = true;
    JsonAPISerializationContext context = ((JsonAPIJsonGenerator) jgen).getContext();

    if (null == _objectIdWriter) {
      serializeAsID = false;
    }

    if (serializeAsID && context.isExpand()) {
      serializeAsID = false;
    }

    if (serializeAsID) {
      _serializeWithObjectId(bean, jgen, provider, typeSer);
    } else {
      // typeStr is null only without a type id property; with one, getCustomTypeID returns an
      // empty string rather than null when the bean's id value is null, so the custom prefix is
      // still chosen.
      String typeStr = (_typeId == null) ? null : getCustomTypeID(bean);
      if (typeStr == null) {
        typeSer.writeTypePrefixForObject(bean, jgen);
      } else {
        typeSer.writeCustomTypePrefixForObject(bean, jgen, typeStr);
      }

      if (null != _propertyFilterId) {
        serializeFieldsFiltered(bean, jgen, provider);
      } else {
        serializeFields(bean, jgen, provider);
      }

      // The suffix call mirrors the prefix choice above, so the type wrapper is closed in the same
      // form it was opened.
      if (typeStr == null) {
        typeSer.writeTypeSuffixForObject(bean, jgen);
      } else {
        typeSer.writeCustomTypeSuffixForObject(bean, jgen, typeStr);
      }
    }
  }

  // --------------------------------------------- JsonAPISerializer
  // IMPLEMENTATION ---------------------------------------------

  @Override
  public boolean isEntity() {
    // This and the next two checks are true when the bean class carries the named annotation, as
    // recorded in beanDesc.
    return (null != beanDesc.getClassAnnotations().get(JsonAPIEntity.class));
  }

  @Override
  public boolean isSubResource() {
    return (null != beanDesc.getClassAnnotations().get(JsonAPISubResource.class));
  }

  @Override
  public boolean isEmbedded() {
    return (null != beanDesc.getClassAnnotations().get(JsonAPIEmbedded.class));
  }

  @Override
  public FieldAccessibilityResult getFieldAccessibility(Object value,
      JsonAPISerializerProvider jsonAPISerializerProvider, JsonAPISerializationContext context)
      throws Exception {
    FieldAccessibilityResultImpl fieldAccessibilityResult = new FieldAccessibilityResultImpl();
    // Values that do not implement JsonAPIHasPrivateData are treated as exposing their private
    // fields.
    boolean includePrivateData = true;

    if (value instanceof JsonAPIHasPrivateData) {
      JsonAPIHasPrivateData valueAsJsonAPIHasPrivateData = (JsonAPIHasPrivateData) value;
      includePrivateData = valueAsJsonAPIHasPrivateData.includePrivateData();
    }

    for (BeanPropertyWriter beanPropertyWriter : _props) {
      if (isSubResource(beanPropertyWriter) || isMeta(beanPropertyWriter)) {
        // skip sub resources and meta
        continue;
      }

      // The property name is pushed before the path is read and popped after the nested work, so
      // nested results are recorded under this property's path.
      context.enterContext(beanPropertyWriter.getName());

      if (JsonAPIUtils.isIdentityField(beanPropertyWriter)) {
        fieldAccessibilityResult.addAccessibleField(context.getPathAsString());
      } else {
        if (includePrivateData) {
          fieldAccessibilityResult.addAccessibleField(context.getPathAsString());
        } else {
          if (isPrivate(beanPropertyWriter)) {
            fieldAccessibilityResult.clearAllFieldsAccessible();
          } else {
            fieldAccessibilityResult.addAccessibleField(context.getPathAsString());
          }
        }

        // Non-identity properties with a non-null value are checked further: a nested
        // JsonAPIBeanSerializer is recursed into only while the context is expanding, a
        // JsonAPIListSerializer always; the child's accessible paths are merged and a child with
        // hidden fields clears this result's flag too.
        Class<?> propertyType = beanPropertyWriter.getPropertyType();
        if (null != propertyType) {
          Object propObj = beanPropertyWriter.get(value);
          if (null != propObj) {
            JsonSerializer<?> beanSerializer =
                jsonAPISerializerProvider.findValueSerializer(propObj.getClass(), beanPropertyWriter);
            if (null != beanSerializer) {
              if (beanSerializer instanceof JsonAPIBeanSerializer && context.isExpand()) {
                JsonAPIBeanSerializer beanJsonAPIBeanSerializer =
                    (JsonAPIBeanSerializer) beanSerializer;
                FieldAccessibilityResultImpl beanFieldAccessibilityResult =
                    (FieldAccessibilityResultImpl) beanJsonAPIBeanSerializer
                        .getFieldAccessibility(propObj, jsonAPISerializerProvider, context);
                fieldAccessibilityResult
                    .addAccessibleFields(beanFieldAccessibilityResult.getAccessibleFields());
                if (!beanFieldAccessibilityResult.areAllFieldsAccessible()) {
                  fieldAccessibilityResult.clearAllFieldsAccessible();
                }
              }
              if (beanSerializer instanceof JsonAPIListSerializer) {
                JsonAPIListSerializer beanJsonAPIListSerializer =
                    (JsonAPIListSerializer) beanSerializer;
                FieldAccessibilityResultImpl listFieldAccessibilityResult =
                    (FieldAccessibilityResultImpl) beanJsonAPIListSerializer
                        .getFieldAccessibility(propObj, jsonAPISerializerProvider, context);
                fieldAccessibilityResult
                    .addAccessibleFields(listFieldAccessibilityResult.getAccessibleFields());
                if (!listFieldAccessibilityResult.areAllFieldsAccessible()) {
                  fieldAccessibilityResult.clearAllFieldsAccessible();
                }
              }
            }
          }
        }

      }

      context.enterParentContext();
    }

    return fieldAccessibilityResult;
  }

  /**
   * Builds the links for one value, keyed by context paths; a null value yields an empty Links.
   * The endpoint fragment is the root name plus 's', so a root name of "build" gives "builds".
   */
  @Override
  public Links buildLinks(Object value, JsonAPISerializerProvider jsonAPISerializerProvider,
      JsonAPISerializationContext context) throws Exception {
    Links links = new Links();

    JsonAPIUriInfo jsonAPIUriInfo = context.getUriInfo();
    if (null != value) {
      Class<?> entityClazz = value.getClass();
      SerializedString rootName = jsonAPISerializerProvider.findRootName(entityClazz);
      String rootNameAsString = rootName.getValue();
      String entityEndpointFragment = rootNameAsString + 's';

      Link identityLink = null;
      String identityLinkKey = null;
      // identityLink and identityLinkKey are set when the identity property is reached in _props
      // order and then stay available to the sub-resource and additional-link steps.
      for (BeanPropertyWriter beanPropertyWriter : _props) {
        if (JsonAPIUtils.isIdentityField(beanPropertyWriter)) {
          String idFieldName = beanPropertyWriter.getName();
          context.enterContext(idFieldName);

          identityLinkKey = context.getPathAsString();
          // A sub-resource type's identity link is built from the current request URI without
          // query parameters, dropping its last path element unless JsonAPIUtils reports a
          // collection request for the endpoint fragment; other types link from the base URI
          // through the endpoint fragment. Either way the identity path key becomes a template
          // part.
          if (isSubResource()) {
            if (JsonAPIUtils.isRequestForCollection(jsonAPIUriInfo.getRequestUri(),
                entityEndpointFragment)) {
              identityLink = new LinkBuilder(
                  JsonAPIUtils.stripQueryParams(jsonAPIUriInfo.getRequestUri()).toString())
                      .addPathPartTemplate(identityLinkKey).withType(rootNameAsString)
                      .build("UTF-8");
            } else {
              identityLink = new LinkBuilder(JsonAPIUtils
                  .stripLastPathElement(JsonAPIUtils.stripQueryParams(jsonAPIUriInfo.getRequestUri()))
                  .toString()).addPathPartTemplate(identityLinkKey).withType(rootNameAsString)
                      .build("UTF-8");
            }
          } else {
            identityLink = new LinkBuilder(jsonAPIUriInfo.getBaseUri().toString())
                .addPathPart(entityEndpointFragment).addPathPartTemplate(identityLinkKey)
                .withType(rootNameAsString).build("UTF-8");
          }
          links.put(identityLinkKey, identityLink);

          context.enterParentContext();
        }

        // based on whether the JsonIdentityReference annotation is present, create a link to the
        // related object
        Annotation reference = beanPropertyWriter.getAnnotation(JsonIdentityReference.class);
        // A property marked @JsonIdentityReference gets a link to the referenced type's endpoint
        // only when the context is not expanding and reports this path as selected.
        if (null != reference) {
          String referenceFieldName = beanPropertyWriter.getName();
          context.enterContext(referenceFieldName);

          if (!context.isExpand() && context.isSelected()) {
            SerializedString referenceType =
                jsonAPISerializerProvider.findRootName(beanPropertyWriter.getPropertyType());

            String referenceEntityEndpointFragment = referenceType.getValue() + 's';

            String referencedLinkKey = context.getPathAsString();
            Link referencedLink = new LinkBuilder(jsonAPIUriInfo.getBaseUri().toString())
                .addPathPart(referenceEntityEndpointFragment).addPathPartTemplate(referencedLinkKey)
                .withType(referenceType.getValue()).build("UTF-8");

            links.put(referencedLinkKey, referencedLink);
          }

          context.enterParentContext();
        }

        // The sub-resource link appends the property name to the identity link's href, so this
        // throws unless an identity property was already visited earlier in this loop.
        if (isSubResource(beanPropertyWriter)) {
          String subResourceFieldName = beanPropertyWriter.getName();

          if (null == identityLink) {
            throw new IllegalArgumentException(String.format("The property '%s' on the type '%s' "
                + "has a @JsonAPISubResource annotation and is missing the @JsonIdentityInfo "
                + "annotation. The @JsonAPISubResource annotation is only supported on types "
                + "that have an identity property.", subResourceFieldName, entityClazz.getName()));
          }

          SerializedString subResourceType =
              jsonAPISerializerProvider.findRootName(beanPropertyWriter.getPropertyType());
          context.enterContext(subResourceFieldName);

          String subResourceLinkKey = context.getPathAsString();
          Link subResourceLink = new LinkBuilder(identityLink.getHref())
              .addPathPart(subResourceFieldName).withType(subResourceType.getValue())
              .build("UTF-8");

          links.put(subResourceLinkKey, subResourceLink);

          context.enterParentContext();
        }

        // Nested serializers contribute their own links under this property's path: bean
        // serializers only while the context is expanding, list serializers unless the property is
        // a sub-resource, whose link was produced above.
        Class<?> propertyType = beanPropertyWriter.getPropertyType();
        if (null != propertyType) {
          Object propObj = beanPropertyWriter.get(value);
          if (null != propObj) {
            JsonSerializer<?> beanSerializer =
                jsonAPISerializerProvider.findValueSerializer(propObj.getClass(), beanPropertyWriter);
            if (null != beanSerializer) {
              if (beanSerializer instanceof JsonAPIBeanSerializer) {
                // enter the 'context' of this property
                context.enterContext(beanPropertyWriter.getName());
                if (context.isExpand()) {
                  JsonAPIBeanSerializer beanJsonAPIBeanSerializer =
                      (JsonAPIBeanSerializer) beanSerializer;
                  Links beanLinks = beanJsonAPIBeanSerializer.buildLinks(propObj, jsonAPISerializerProvider, context);
                  links.putAll(beanLinks);
                }
                // leave context
                context.enterParentContext();
              }

              if (beanSerializer instanceof JsonAPIListSerializer
                  && !isSubResource(beanPropertyWriter)) {
                JsonAPIListSerializer beanJsonAPIListSerializer =
                    (JsonAPIListSerializer) beanSerializer;
                // enter the 'context' of this property
                context.enterContext(beanPropertyWriter.getName());

                Links listLinks = beanJsonAPIListSerializer.buildLinks(propObj, jsonAPISerializerProvider, context);
                links.putAll(listLinks);
                // leave context
                context.enterParentContext();
              }
            }
          }
        }
      }

      // Additional links come from the class-level container annotation and from a single
      // annotation; each key is the current context path, a dot, and the link's type, and
      // identityLinkKey may still be null here when the class has no identity property.
      JsonAPIAdditionalLinks jsonAPIAdditionalLinks = beanDesc
          .getClassAnnotations().get(JsonAPIAdditionalLinks.class);
      if (null != jsonAPIAdditionalLinks) {
        JsonAPIAdditionalLink[] jsonAPIAdditionalLinksAsArray = jsonAPIAdditionalLinks.value();
        if (null != jsonAPIAdditionalLinksAsArray) {
          for (JsonAPIAdditionalLink jsonAPIAdditionalLink : jsonAPIAdditionalLinksAsArray) {
            String linkKey = String.format("%s.%s", context.getPathAsString(),
                jsonAPIAdditionalLink.type());
            links.put(linkKey, jsonAPIAdditionalLinkToLink(jsonAPIAdditionalLink, jsonAPIUriInfo,
                identityLinkKey, entityClazz));
          }
        }
      }

      JsonAPIAdditionalLink jsonAPIAdditionalLink = beanDesc
          .getClassAnnotations().get(JsonAPIAdditionalLink.class);
      if (null != jsonAPIAdditionalLink) {
        String linkKey = String.format("%s.%s", context.getPathAsString(),
            jsonAPIAdditionalLink.type());
        links.put(linkKey, jsonAPIAdditionalLinkToLink(jsonAPIAdditionalLink, jsonAPIUriInfo,
            identityLinkKey, entityClazz));
      }

    }

    return links;
  }

  /**
   * Turns a relative href into a link under the base URI. An href containing "://" or mixing a '?'
   * with {id} is rejected. The href is split on '/' and each part holding {id} becomes a template
   * part with {id} replaced by the identity path key; for example "projects/{id}/builds" with key
   * "k" gives parts projects, template k, builds.
   */
  private Link jsonAPIAdditionalLinkToLink(JsonAPIAdditionalLink jsonAPIAdditionalLink,
      JsonAPIUriInfo jsonAPIUriInfo, String identityLinkKey, Class<?> entityClazz)
          throws URISyntaxException, UnsupportedEncodingException {
    String hrefAsString = jsonAPIAdditionalLink.href();
    if (isAbsoluteURI(hrefAsString)) {
      throw new IllegalArgumentException(
          "@JsonAPIAdditionalLink annotation href's cannot be absolute.");
    }

    int queryParamsIdx = hrefAsString.indexOf('?');
    if (queryParamsIdx != -1 && hrefAsString.contains("{id}")) {
      throw new IllegalArgumentException("@JsonAPIAdditionalLink "
          + "annotation href's cannot contain query parameters with the special {id} "
          + "template parameter.");
    }

    LinkBuilder linkBuilder = new LinkBuilder(jsonAPIUriInfo.getBaseUri().toString());

    String[] pathParts = hrefAsString.split("/");
    for (String pathPart : pathParts) {
      if (pathPart.contains("{id}")) {
        // {id} needs the identity path key, so a class without an identity property fails here
        // with IllegalArgumentException.
        if (null == identityLinkKey) {
          throw new IllegalArgumentException(String.format("The type '%s' has a "
              + "@JsonAdditionalLink or @JsonAPIAdditionalLinks annotation containing an href with "
              + "the {id} template paramater and is missing the @JsonIdentityInfo annotation. Use "
              + "of the {id} template parameter with addtional links annotations is only supported "
              + "on types that have an identity property.", entityClazz.getName()));
        }
        linkBuilder.addPathPartTemplate(pathPart.replaceAll("\\{id\\}", identityLinkKey));
      } else {
        linkBuilder.addPathPart(pathPart);
      }
    }
    return linkBuilder.withType(jsonAPIAdditionalLink.type()).build("UTF-8");
  }

  /**
   * Only called when a type id property exists; a null id value gives an empty string and any
   * other value is converted with toString.
   */
  private String getCustomTypeID(Object value) {
    String customTypeID = "";
    Object typeID = _typeId.getValue(value);
    if (null != typeID) {
      customTypeID = (typeID instanceof String) ? (String) typeID : typeID.toString();
    }

    return customTypeID;
  }

  private boolean isAbsoluteURI(String uri) {
    return uri.contains("://");
  }

  /**
   * This and the next two helpers test for the named annotation on a single property writer,
   * unlike the class-level checks on beanDesc.
   */
  private boolean isPrivate(BeanPropertyWriter beanPropertyWriter) {
    return (null != beanPropertyWriter.getAnnotation(JsonAPIPrivate.class));
  }

  private boolean isSubResource(BeanPropertyWriter beanPropertyWriter) {
    return (null != beanPropertyWriter.getAnnotation(JsonAPISubResource.class));
  }

  private boolean isMeta(BeanPropertyWriter beanPropertyWriter) {
    return (null != beanPropertyWriter.getAnnotation(JsonAPIMeta.class));
  }

}
