package com.drarinex.caas.common.annotations.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Bean Validation constraint: the string, when not null, is a valid regular expression
 * ({@link java.util.regex.Pattern} syntax).
 */
@Documented
@Constraint(validatedBy = ValidRegexValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidRegex {

	String message() default "must be a valid regular expression";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
