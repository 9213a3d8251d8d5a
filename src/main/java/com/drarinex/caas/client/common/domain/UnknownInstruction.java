package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An instruction of a type this client does not know. Its content is skipped and it is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnknownInstruction extends Instruction {
}
