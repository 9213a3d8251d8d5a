package com.drarinex.caas.common.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * Reads and writes configurations as YAML. A configuration that is read is also checked against
 * its Bean Validation constraints.
 * <p>
 * The YAML goes through a tree both ways: handling YAML directly, Jackson 2.3 reads and writes
 * type ids (such as "configurationVersion" or a triage action's "action") only as YAML tags, not
 * as the properties that the configuration classes name.
 *
 * @param <T> the configuration type; its Jackson annotations decide the YAML form.
 */
public class ConfigurationParser<T> {

	private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

	private final Class<T> configurationClass;
	private final ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());

	public ConfigurationParser(Class<T> configurationClass) {
		this.configurationClass = Preconditions.checkNotNull(configurationClass, "configurationClass");
	}

	/**
	 * @throws ConfigurationException if the YAML cannot be read into the configuration type or the
	 *             configuration breaks a constraint; the message lists every broken constraint.
	 */
	public T parseConfiguration(InputStream inputStream) throws ConfigurationException {
		final T configuration;
		try {
			configuration = objectMapper.treeToValue(objectMapper.readTree(inputStream), configurationClass);
		} catch (IOException e) {
			throw new ConfigurationException(String.format("The configuration could not be read. - %s", e.getMessage()), e);
		}
		if (null == configuration) {
			throw new ConfigurationException("The configuration is empty.");
		}

		List<String> problems = new ArrayList<String>();
		for (ConstraintViolation<T> violation : VALIDATOR.validate(configuration)) {
			problems.add(String.format("%s %s", violation.getPropertyPath(), violation.getMessage()));
		}
		if (!problems.isEmpty()) {
			Collections.sort(problems);
			throw new ConfigurationException(String.format("The configuration is not valid: %s", Joiner.on("; ").join(problems)));
		}
		return configuration;
	}

	public void writeConfiguration(OutputStream outputStream, T configuration) throws ConfigurationException {
		try {
			objectMapper.writeValue(outputStream, objectMapper.valueToTree(configuration));
		} catch (IOException e) {
			throw new ConfigurationException(String.format("The configuration could not be written. - %s", e.getMessage()), e);
		}
	}
}
