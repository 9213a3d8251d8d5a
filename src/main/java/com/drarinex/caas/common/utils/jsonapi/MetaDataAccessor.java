package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIMeta;
import com.drarinex.caas.common.utils.jsonapi.domain.MetaData;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

import java.lang.annotation.Annotation;
import java.util.List;

public class MetaDataAccessor {

    public MetaData getMetaData(Object value, BeanDescription beanDesc) {
        MetaData meta = null;    
        if(null != value) {
            // Go through each property of the class
            List<BeanPropertyDefinition> beanPropertyDefinitions = beanDesc
                    .findProperties();
            for (BeanPropertyDefinition beanPropertyDefinition : beanPropertyDefinitions) {
                // We are looking if the property is annotated with @JsonAPIMeta
                AnnotatedField annotatedField = beanPropertyDefinition.getField();
                if (null != annotatedField) {
                    Annotation annotation = annotatedField
                            .getAnnotation(JsonAPIMeta.class);
                    if (null != annotation) {
                        // Ok that's the annotation we are looking for, let's fetch the value
                        annotatedField.fixAccess();
                        Object metaObj = annotatedField.getValue(value);
                        
                        // Let's check the object is instance of MetaData to avoid cast error
                        if (metaObj instanceof MetaData) {
                            meta = (MetaData) metaObj;
                        }
                    }
                }
            }                 
        }
        return meta;
    }
}
