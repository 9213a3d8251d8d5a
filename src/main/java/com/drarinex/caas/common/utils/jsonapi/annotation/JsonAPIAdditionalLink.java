/*
 * Runtime-visible, inherited annotation for classes that describes one additional link. The link
 * type must always be given, while the href and the generator class are optional; the generator
 * defaults to DefaultJsonAPILinkGenerator.
 */
package com.drarinex.caas.common.utils.jsonapi.annotation;

import com.drarinex.caas.common.utils.jsonapi.DefaultJsonAPILinkGenerator;
import com.drarinex.caas.common.utils.jsonapi.JsonAPILinkGenerator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonAPIAdditionalLink {
    String href() default "";
    String type();    // MANDATORY
    Class<? extends JsonAPILinkGenerator> linkGenerator() default DefaultJsonAPILinkGenerator.class;
}
