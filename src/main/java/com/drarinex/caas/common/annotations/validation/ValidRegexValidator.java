package com.drarinex.caas.common.annotations.validation;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Checks {@link ValidRegex}: null is valid, any other string must compile as a pattern.
 */
public class ValidRegexValidator implements ConstraintValidator<ValidRegex, String> {

	@Override
	public void initialize(ValidRegex constraintAnnotation) {
	}

	@Override
	public boolean isValid(String value, ConstraintValidatorContext context) {
		if (null == value) {
			return true;
		}
		try {
			Pattern.compile(value);
			return true;
		} catch (PatternSyntaxException e) {
			return false;
		}
	}
}
