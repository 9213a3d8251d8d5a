/*
 * Lets Jackson read and write the polymorphic instruction type by a custom string id. Two static
 * Hashtables, filled once in the static initializer, map each id to its class and back.
 * idFromValue uses the reverse map when writing, and typeFromId uses the forward map when reading,
 * specialising the base type Jackson passes to init.
 */
package com.drarinex.caas.client.common.impl.utils;

import com.drarinex.caas.client.common.domain.CompatibilityInstruction;
import com.drarinex.caas.client.common.domain.Instruction;
import com.drarinex.caas.client.common.domain.MessageInstruction;
import com.drarinex.caas.client.common.domain.ProcessingInstruction;
import com.drarinex.caas.client.common.domain.UnknownInstruction;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.Hashtable;
import java.util.Map;

/**
 * Custom type resolver for jackson. Maps the instructions to their types.
 *
 */
public class InstructionTypeResolver extends TypeIdResolverBase {
	

	private static final String MESSAGE_INSTRUCTION_TYPE = "messageInstruction";
	private static final String COMPATIBILITY_INSTRUCTION_TYPE = "compatibilityInstruction";
	private static final String PROCESSING_INSTRUCTION_TYPE = "processingInstruction";
	
	private static Map<String, Class<? extends Instruction> > forwardTypeMap = new Hashtable<String, Class<? extends Instruction>>();
	private static Map<Class<? extends Instruction>, String> reverseTypeMap = new Hashtable<Class<? extends Instruction>, String>();
	
	/**
	 * Keeps both maps in step; each id and class must be non-null because Hashtable rejects null
	 * keys and values.
	 */
	private static void addTypeMapping(String typeId, Class<? extends Instruction> clazz){
		forwardTypeMap.put(typeId, clazz);
		reverseTypeMap.put(clazz, typeId);		
	}

	static {
		addTypeMapping(MESSAGE_INSTRUCTION_TYPE, MessageInstruction.class);
		addTypeMapping(COMPATIBILITY_INSTRUCTION_TYPE, CompatibilityInstruction.class);
		addTypeMapping(PROCESSING_INSTRUCTION_TYPE, ProcessingInstruction.class);
	}
	
	private final TypeFactory typeFactory = TypeFactory.defaultInstance();
	private JavaType baseType = null;

	public InstructionTypeResolver() {
		super();
	}

	@Override
	public void init(JavaType bt) {
		baseType = bt;
	}


	@Override
	public String idFromValue(Object value) {
		return idFromValueAndType(value, null == value ? null : value.getClass());
	}

	/**
     *  Given value check if a type id can be determined
	 */
	@Override
	public String idFromValueAndType(Object value, Class<?> suggestedType) {
		// Lookup is by exact runtime class, so a subclass or an UnknownInstruction yields null;
		// suggestedType is ignored.
		String rc = null;

		if (null != value) {
			rc = reverseTypeMap.get(value.getClass());
		}

		return rc;
	}

	@Override
	public JsonTypeInfo.Id getMechanism() {
		return JsonTypeInfo.Id.CUSTOM;
	}

    /**
     * Given type string determine if we can find the appropriate type
     */
	@Override
	public JavaType typeFromId(String id) {

		// The null check is needed because Hashtable.get throws on a null key.
		if (null != id) {
			Class<? extends Instruction> clazz = forwardTypeMap.get(id);

			if (null != clazz) {
				return typeFactory.constructSpecializedType(baseType, clazz);
			}
		}

		// Unmatched ids fall back here, so "processingInstruction" resolves to
		// ProcessingInstruction while any other string becomes UnknownInstruction instead of
		// failing.
		return typeFactory.constructSpecializedType(baseType, UnknownInstruction.class);
	}
}
