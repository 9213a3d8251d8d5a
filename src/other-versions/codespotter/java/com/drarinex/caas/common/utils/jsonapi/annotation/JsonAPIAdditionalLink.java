package com.drarinex.caas.common.utils.jsonapi.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to place on a JsonAPIEntity object
 * to add support for an additional unnamed link.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonAPIAdditionalLink {
	/**
	 * Gets the type of link.
	 * @return the type of link
	 */
	public String type();
	/**
	 * Gets href for link.
	 * @return href for link
	 */
	public String href();
}
