package com.drarinex.caas.common.utils.jsonapi.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to place on a java bean to denote as an entity.
 * Entities have the following attributes:
 * <li> Non transient bean attributes (not be tagged with
 *      the {@link JsonAPIPrivate} annotation.
 * <li> Server generated id.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonAPIEntity {
}
