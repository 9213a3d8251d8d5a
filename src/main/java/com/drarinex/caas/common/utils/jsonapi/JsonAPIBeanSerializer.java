/*
 * Serializes beans for a JSON API response and builds their links and field accessibility.
 * serialize and serializeWithType require a JsonAPIJsonGenerator, whose shared context decides
 * whether an entity with an object id is written as just its id or expanded in full.
 * getFieldAccessibility and buildLinks walk the bean's property writers, entering the context's
 * path for each property and leaving it afterwards. They recurse into nested bean and list
 * serializers, so one context carries the dotted path through the whole object graph. Class
 * annotations from the bean description mark entities, sub-resources, embedded types and extra
 * links.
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
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;

public class JsonAPIBeanSerializer extends BeanSerializerBase implements JsonAPISerializer {

    /**
     * Bean description whose class annotations drive isEntity, isSubResource, isEmbedded and the
     * additional links; every copy constructor carries it over.
     */
    private final BeanDescription beanDesc;
    /**
     * One shared instance, used whenever an additional-link annotation names the default generator
     * class, so that case creates no new generator.
     */
    private final DefaultJsonAPILinkGenerator defaultJsonAPILinkGenerator = new DefaultJsonAPILinkGenerator();

    public JsonAPIBeanSerializer(BeanSerializerBase source, BeanDescription beanDesc) {
        super(source);
        this.beanDesc = beanDesc;
    }

    /**
     * The protected copy constructors back withObjectIdWriter, withIgnorals and withFilterId, so
     * derived serializers remain of this type and keep the JSON API behaviour.
     */
    protected JsonAPIBeanSerializer(final JsonAPIBeanSerializer source, ObjectIdWriter objectIdWriter) {
        super(source, objectIdWriter);
        beanDesc = source.beanDesc;
    }

    protected JsonAPIBeanSerializer(final JsonAPIBeanSerializer source, final String[] toIgnore) {
        super(source, toIgnore);
        beanDesc = source.beanDesc;
    }

    protected JsonAPIBeanSerializer(final JsonAPIBeanSerializer source, ObjectIdWriter objectIdWriter, Object filterId) {
        super(source, objectIdWriter, filterId);
        beanDesc = source.beanDesc;
    }

    /**
     * Delegates to the base class, which may return a derived serializer through the with* methods
     * below.
     */
    @Override
    public JsonSerializer<?> createContextual(final SerializerProvider serializerProvider, final BeanProperty beanProperty) throws JsonMappingException {
        return super.createContextual(serializerProvider, beanProperty);
    }

    @Override
    public BeanSerializerBase withObjectIdWriter(ObjectIdWriter objectIdWriter) {
        return new JsonAPIBeanSerializer(this, objectIdWriter);
    }

    @Override
    protected BeanSerializerBase withIgnorals(final String[] toIgnore) {
        return new JsonAPIBeanSerializer(this, toIgnore);
    }

    @Override
    protected BeanSerializerBase asArraySerializer() {
        /* Can not:
         * - have Object Id
         * - have "any getter"
         * - have per-property filters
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

    @Override
    public void serialize(Object bean, final JsonGenerator jgen, final SerializerProvider provider) throws IOException, JsonGenerationException {
        // The context comes only from this generator type, so any other generator fails here with
        // an IllegalArgumentException.
        Preconditions.checkArgument(jgen instanceof JsonAPIJsonGenerator, "jgen must be an instance of JsonAPIJsonGenerator");
        boolean serializeAsID = true;

        JsonAPISerializationContext context = ((JsonAPIJsonGenerator) jgen).getContext();
        // The id-only form needs both an object id writer and a context that is not expanding;
        // without a writer the object is always written in full.
        if (null == _objectIdWriter) {
            serializeAsID = false;
        }
        if (serializeAsID) {
            if (context.isExpand()) {
                serializeAsID = false;
            }
        }

        if (serializeAsID) {
            // The true flag makes the base class write the object's start and end markers around
            // the id output.
            _serializeWithObjectId(bean, jgen, provider, true);
        } else {
            jgen.writeStartObject();
            // With a property filter id set, fields go through the filter; otherwise every
            // property writer is written.
            if (null != _propertyFilterId) {
                serializeFieldsFiltered(bean, jgen, provider);
            } else {
                serializeFields(bean, jgen, provider);
            }
            jgen.writeEndObject();
        }
    }

    @Override
    public void serializeWithType(Object bean, final JsonGenerator jgen, final SerializerProvider provider, final TypeSerializer typeSer)
                throws JsonGenerationException, IOException {

        Preconditions.checkArgument(jgen instanceof JsonAPIJsonGenerator, "jgen must be an instance of JsonAPIJsonGenerator");
        boolean serializeAsID = true;

        JsonAPISerializationContext context = ((JsonAPIJsonGenerator) jgen).getContext();
        if (null == _objectIdWriter) {
            serializeAsID = false;
        }
        if (serializeAsID) {
            if (context.isExpand()) {
                serializeAsID = false;
            }
        }

        if (serializeAsID) {
            _serializeWithObjectId(bean, jgen, provider, typeSer);
        } else {
            // getCustomTypeID returns an empty string, not null, when the type id property is
            // null, so typeStr is null only when no type id property exists, and the plain type
            // prefix is written.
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
            // The suffix is written in the same form as the prefix above so the type wrapper
            // closes correctly.
            if (typeStr == null) {
                typeSer.writeTypeSuffixForObject(bean, jgen);
            } else {
                typeSer.writeCustomTypeSuffixForObject(bean, jgen, typeStr);
            }
        }
    }

    @Override
    public boolean isEntity() {
        // True when the bean class carries the named annotation, read from the bean description
        // captured at construction.
        return null != beanDesc.getClassAnnotations().get(JsonAPIEntity.class);
    }

    @Override
    public boolean isSubResource() {
        return null != beanDesc.getClassAnnotations().get(JsonAPISubResource.class);
    }

    @Override
    public boolean isEmbedded() {
        return null != beanDesc.getClassAnnotations().get(JsonAPIEmbedded.class);
    }

    @Override
    public FieldAccessibilityResult getFieldAccessibility(Object value, JsonAPISerializerProvider jsonAPISerializerProvider,
            JsonAPISerializationContext context) throws Exception {
        // Collects the dotted paths of accessible fields; clearAllFieldsAccessible records that at
        // least one field was withheld.
        final FieldAccessibilityResultImpl fieldAccessibilityResult = new FieldAccessibilityResultImpl();
        // Beans not implementing JsonAPIHasPrivateData always expose their private fields.
        boolean includePrivateData = true;
        if (value instanceof JsonAPIHasPrivateData) {
            JsonAPIHasPrivateData valueAsJsonAPIHasPrivateData = (JsonAPIHasPrivateData) value;
            includePrivateData = valueAsJsonAPIHasPrivateData.includePrivateData();
        }

        for (BeanPropertyWriter beanPropertyWriter : _props) {
            // Sub-resource and meta properties are left out of the result entirely and never enter
            // the context path.
            if (isSubResource(beanPropertyWriter) || isMeta(beanPropertyWriter)) {
                // Ignore
            } else {
                context.enterContext(beanPropertyWriter.getName());
                // Identity fields are always accessible and are not descended into.
                if (JsonAPIUtils.isIdentityField(beanPropertyWriter)) {
                    fieldAccessibilityResult.addAccessibleField(context.getPathAsString());
                } else {
                    if (includePrivateData) {
                        fieldAccessibilityResult.addAccessibleField(context.getPathAsString());
                    } else {
                        // A private property while private data is excluded is not added, and the
                        // whole result is marked not fully accessible.
                        if (isPrivate(beanPropertyWriter)) {
                            fieldAccessibilityResult.clearAllFieldsAccessible();
                        } else {
                            fieldAccessibilityResult.addAccessibleField(context.getPathAsString());
                        }
                    }
                    final Class<?> propertyType = beanPropertyWriter.getPropertyType();
                    if (null != propertyType) {
                        final Object propObj = beanPropertyWriter.get(value);
                        if (null != propObj) {
                            // The nested serializer is looked up by the value's runtime class, so
                            // a subclass value can resolve to a different serializer.
                            final JsonSerializer<?> beanSerializer = jsonAPISerializerProvider.findValueSerializer(propObj.getClass(), beanPropertyWriter);
                            if (null != beanSerializer) {
                                if (beanSerializer instanceof JsonAPIBeanSerializer) {
                                    // A nested bean adds its fields only when the context is
                                    // expanded at this path; otherwise it is shown as an id and
                                    // contributes nothing.
                                    if (context.isExpand()) {
                                        JsonAPIBeanSerializer beanJsonAPIBeanSerializer = (JsonAPIBeanSerializer) beanSerializer;
                                        FieldAccessibilityResultImpl beanFieldAccessibilityResult = (FieldAccessibilityResultImpl) beanJsonAPIBeanSerializer
                                                        .getFieldAccessibility(propObj, jsonAPISerializerProvider, context);
                                        fieldAccessibilityResult.addAccessibleFields(beanFieldAccessibilityResult.getAccessibleFields());
                                        if (!beanFieldAccessibilityResult.areAllFieldsAccessible()) {
                                            fieldAccessibilityResult.clearAllFieldsAccessible();
                                        }
                                    }
                                }
                                // Nested lists are always walked, with no expand check, and a
                                // withheld field anywhere inside marks the parent result too.
                                if (beanSerializer instanceof JsonAPIListSerializer) {
                                    JsonAPIListSerializer beanJsonAPIListSerializer = (JsonAPIListSerializer) beanSerializer;
                                    FieldAccessibilityResultImpl listFieldAccessibilityResult = (FieldAccessibilityResultImpl) beanJsonAPIListSerializer
                                                    .getFieldAccessibility(propObj, jsonAPISerializerProvider, context);
                                    fieldAccessibilityResult.addAccessibleFields(listFieldAccessibilityResult.getAccessibleFields());
                                    if (!listFieldAccessibilityResult.areAllFieldsAccessible()) {
                                        fieldAccessibilityResult.clearAllFieldsAccessible();
                                    }
                                }
                            }
                        }
                    }
                }
                // Leaves the property path entered above, keeping the context balanced for the
                // next property.
                context.enterParentContext();
            }
        }

        return fieldAccessibilityResult;
    }

    @Override
    public Links buildLinks(Object value, JsonAPISerializerProvider jsonAPISerializerProvider, JsonAPISerializationContext context)
                    throws Exception {
        Links links = new Links();
        final JsonAPIUriInfo jsonAPIUriInfo = context.getUriInfo();

        if (null != value) {
            Class<?> entityClazz = value.getClass();
            SerializedString rootName = jsonAPISerializerProvider.findRootName(entityClazz);
            final String rootNameAsString = rootName.getValue();
            // The endpoint is the root name plus "s"; for example, the root name "job" gives the
            // fragment "jobs".
            final String entityEndpointFragment = rootNameAsString + 's';

            Link identityLink = null;
            String identityLinkKey = null;
            // Property order matters: identityLink is set only once the identity property has been
            // reached, and a sub-resource property seen before it throws below.
            for (BeanPropertyWriter beanPropertyWriter : _props) {
                if (JsonAPIUtils.isIdentityField(beanPropertyWriter)) {
                    final String idFieldName = beanPropertyWriter.getName();
                    context.enterContext(idFieldName);
                    identityLinkKey = context.getPathAsString();
                    // A sub-resource's identity link is built from the request URI without its
                    // query: used as is when the request is for the collection, otherwise with its
                    // last path element removed, then the identity path appended as a template.
                    if (isSubResource()) {
                        if (JsonAPIUtils.isRequestForCollection(jsonAPIUriInfo.getRequestUri(), entityEndpointFragment)) {
                            identityLink = new LinkBuilder(JsonAPIUtils.stripQueryParams(jsonAPIUriInfo.getRequestUri()).toString())
                                            .addPathPartTemplate(identityLinkKey).withType(rootNameAsString).build(StandardCharsets.UTF_8.name());
                        } else {
                            identityLink = new LinkBuilder(JsonAPIUtils.stripLastPathElement(JsonAPIUtils.stripQueryParams(jsonAPIUriInfo.getRequestUri())).toString())
                                    .addPathPartTemplate(identityLinkKey).withType(rootNameAsString).build(StandardCharsets.UTF_8.name());

                        }
                    } else {
                        // A top-level entity's identity link is the base URI, then the plural
                        // endpoint, then a template part named by the identity field's path.
                        identityLink = new LinkBuilder(jsonAPIUriInfo.getBaseUri().toString()).addPathPart(entityEndpointFragment)
                                        .addPathPartTemplate(identityLinkKey).withType(rootNameAsString).build(StandardCharsets.UTF_8.name());
                    }
                    // Links are keyed by the dotted context path, so a nested entity's identity
                    // link does not clash with the parent's.
                    links.put(identityLinkKey, identityLink);
                    context.enterParentContext();
                }

                // Check for JsonIdentityReference
                final Annotation reference = beanPropertyWriter.getAnnotation(JsonIdentityReference.class);
                if (null != reference) {
                    final String referenceFieldName = beanPropertyWriter.getName();
                    context.enterContext(referenceFieldName);
                    // A reference gets a link only when it is not expanded and is selected; an
                    // expanded reference is written in full and gets its links through the
                    // nested-bean step below.
                    if (!context.isExpand()) {
                        if (context.isSelected()) {
                            SerializedString referenceType = jsonAPISerializerProvider.findRootName(beanPropertyWriter.getPropertyType());
                            // The referenced endpoint is the plural of the property type's root
                            // name, built the same way as the entity's own fragment.
                            final String referenceEntityEndpointFragment = referenceType.getValue() + 's';
                            final String referencedLinkKey = context.getPathAsString();
                            final Link referencedLink = new LinkBuilder(jsonAPIUriInfo.getBaseUri().toString()).addPathPart(referenceEntityEndpointFragment)
                                            .addPathPartTemplate(referencedLinkKey).withType(referenceType.getValue()).build(StandardCharsets.UTF_8.name());
                            links.put(referencedLinkKey, referencedLink);
                        }
                    }
                    context.enterParentContext();
                }

                if (isSubResource(beanPropertyWriter)) {
                    final String subResourceFieldName = beanPropertyWriter.getName();
                    if (null == identityLink) {
                        throw new IllegalArgumentException(String.format(
                                        "The property '%s' on the type '%s' has a @JsonAPISubResource annotation and is missing the @JsonIdentityInfo annotation. The @JsonAPISubResource annotation is only supported on types that have an identity property.",
                                        subResourceFieldName, entityClazz.getName()));
                    }

                    SerializedString subResourceType = jsonAPISerializerProvider.findRootName(beanPropertyWriter.getPropertyType());
                    context.enterContext(subResourceFieldName);
                    final String subResourceLinkKey = context.getPathAsString();
                    // The sub-resource link is the identity link's href with the property name
                    // appended as a path part.
                    final Link subResourceLink = new LinkBuilder(identityLink.getHref()).addPathPart(subResourceFieldName).withType(subResourceType.getValue())
                            .build(StandardCharsets.UTF_8.name());
                    links.put(subResourceLinkKey, subResourceLink);
                    context.enterParentContext();
                }

                final Class<?> propertyType = beanPropertyWriter.getPropertyType();
                if (null != propertyType) {
                    final Object propObj = beanPropertyWriter.get(value);
                    if (null != propObj) {
                        JsonSerializer<?> beanSerializer = jsonAPISerializerProvider.findValueSerializer(propObj.getClass(), beanPropertyWriter);
                        if (null != beanSerializer) {
                            if (beanSerializer instanceof JsonAPIBeanSerializer) {
                                context.enterContext(beanPropertyWriter.getName());
                                // Nested bean links are gathered only when expanded at this
                                // property's path, recursing with the same context.
                                if (context.isExpand()) {
                                    JsonAPIBeanSerializer beanJsonAPIBeanSerializer = (JsonAPIBeanSerializer) beanSerializer;
                                    Links beanLinks = beanJsonAPIBeanSerializer.buildLinks(propObj, jsonAPISerializerProvider, context);
                                    links.putAll(beanLinks);
                                }
                                context.enterParentContext();
                            }
                            if (beanSerializer instanceof JsonAPIListSerializer) {
                                // Sub-resource lists are skipped because their link was already
                                // added above; other lists contribute their elements' links.
                                if (!isSubResource(beanPropertyWriter)) {
                                    JsonAPIListSerializer beanJsonAPIListSerializer = (JsonAPIListSerializer) beanSerializer;
                                    context.enterContext(beanPropertyWriter.getName());
                                    Links listLinks = beanJsonAPIListSerializer.buildLinks(propObj, jsonAPISerializerProvider, context);
                                    links.putAll(listLinks);
                                    context.enterParentContext();
                                }
                            }
                        }
                    }
                }
            }

            // Additional links come from either a container annotation holding several links or a
            // single annotation on the class, and both may be present.
            final JsonAPIAdditionalLinks jsonAPIAdditionalLinks = beanDesc.getClassAnnotations().get(JsonAPIAdditionalLinks.class);
            if (null != jsonAPIAdditionalLinks) {
                final JsonAPIAdditionalLink[] jsonAPIAdditionalLinksAsArray = jsonAPIAdditionalLinks.value();
                if (null != jsonAPIAdditionalLinksAsArray) {
                    for (final JsonAPIAdditionalLink jsonAPIAdditionalLink : jsonAPIAdditionalLinksAsArray) {
                        // Keyed by the current path plus the link type; at the top level with type
                        // "logs" the key is the path, a dot, then "logs".
                        final String linkKey = String.format("%s.%s", context.getPathAsString(), jsonAPIAdditionalLink.type());
                        links.put(linkKey, jsonAPIAdditionalLinkToLink(defaultJsonAPILinkGenerator, jsonAPIAdditionalLink, jsonAPIUriInfo, identityLinkKey, entityClazz));
                    }
                }
            }

            final JsonAPIAdditionalLink jsonAPIAdditionalLink = beanDesc.getClassAnnotations().get(JsonAPIAdditionalLink.class);
            if (null != jsonAPIAdditionalLink) {
                final String linkKey = String.format("%s.%s", context.getPathAsString(), jsonAPIAdditionalLink.type());
                links.put(linkKey, jsonAPIAdditionalLinkToLink(defaultJsonAPILinkGenerator, jsonAPIAdditionalLink, jsonAPIUriInfo, identityLinkKey, entityClazz));
            }
        }

        return links;
    }

    private Link jsonAPIAdditionalLinkToLink(final DefaultJsonAPILinkGenerator defaultJsonAPILinkGenerator, final JsonAPIAdditionalLink jsonAPIAdditionalLink,
            final JsonAPIUriInfo jsonAPIUriInfo, String identityLinkKey, Class<?> entityClazz) throws InstantiationException, IllegalAccessException {
        // Compares classes, not instances: the default generator class reuses the shared instance,
        // while any other class is instantiated through its no-argument constructor on every call,
        // failing with the reflective exceptions if that is not possible.
        if (jsonAPIAdditionalLink.linkGenerator() == defaultJsonAPILinkGenerator.getClass()) {
            return defaultJsonAPILinkGenerator.getLink(jsonAPIAdditionalLink, jsonAPIUriInfo, identityLinkKey, entityClazz);
        } else {
            final Class<? extends JsonAPILinkGenerator> jsonAPILinkGeneratorClass = jsonAPIAdditionalLink.linkGenerator();
            if (null == jsonAPILinkGeneratorClass) {
                throw new IllegalArgumentException(String.format("@JsonAPIAdditionalLink.linkGenerator() must not be null. Generating links for type '%s'",
                        entityClazz.getName()));
            } else {
                final JsonAPILinkGenerator jsonAPILinkGenerator = jsonAPILinkGeneratorClass.newInstance();
                return jsonAPILinkGenerator.getLink(jsonAPIAdditionalLink, jsonAPIUriInfo, identityLinkKey, entityClazz);
            }
        }
    }

    private String getCustomTypeID(Object value) {
        String customTypeID = "";
        // Non-string type ids are turned into text with toString; a null value gives an empty
        // string.
        Object typeID = _typeId.getValue(value);
        if (null != typeID) {
            customTypeID = (typeID instanceof String) ? (String) typeID : typeID.toString();
        }
        return customTypeID;
    }

    /**
     * The three helpers below test one property writer for its marker annotation.
     */
    private boolean isPrivate(final BeanPropertyWriter beanPropertyWriter) {
        return null != beanPropertyWriter.getAnnotation(JsonAPIPrivate.class);
    }

    private boolean isSubResource(final BeanPropertyWriter beanPropertyWriter) {
        return null != beanPropertyWriter.getAnnotation(JsonAPISubResource.class);
    }

    private boolean isMeta(final BeanPropertyWriter beanPropertyWriter) {
        return null != beanPropertyWriter.getAnnotation(JsonAPIMeta.class);
    }
}
