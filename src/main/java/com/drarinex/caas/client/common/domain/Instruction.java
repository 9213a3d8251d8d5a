package com.drarinex.caas.client.common.domain;

import com.drarinex.caas.client.common.impl.utils.InstructionTypeResolver;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

/**
 * An instruction from the server. The JSON property "type" names the kind of instruction; a type
 * this client does not know is read as an {@link UnknownInstruction}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonTypeIdResolver(InstructionTypeResolver.class)
public abstract class Instruction {
}
