package com.drarinex.caas.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on POJO constructors that need 
 * to be exposed for Jackson JSON serialization. 
 * When classes are refactored the reflection necessary
 * for Jackson marshalling will be identified as unused items.
 *
 */
@Target(value = {ElementType.CONSTRUCTOR})
@Retention(value = RetentionPolicy.SOURCE)
public @interface RequiredByJackson {
    //the purpose of the annotation is to protect the constructors that are required for Jackson JSON marshalling
}
