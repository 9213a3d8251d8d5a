package com.drarinex.caas.common.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Indicates that the property contains a sensitive
 * value (ie, a password or a user file download path)
 * that shouldn't be displayed in plain text.
 *
 */
@Documented
@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonSecuritySensitiveProperty {
}
