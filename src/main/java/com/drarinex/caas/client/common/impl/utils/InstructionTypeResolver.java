/*
 * Maps each registered Instruction class to a short type id and back, so that Jackson can write
 * and read polymorphic instructions. Two static maps are filled together once, in the static
 * block, and serve both directions. Jackson calls init with the base type before typeFromId uses
 * it to build specialized types. Ids that are null or unregistered come back as UnknownInstruction
 * rather than failing.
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
 * A type id resolver for polymorphic Instructions.
 */
public class InstructionTypeResolver extends TypeIdResolverBase {

    private final static String MESSAGE_INSTRUCTION_TYPE = "messageInstruction";
    private final static String COMPATIBILITY_INSTRUCTION_TYPE = "compatibilityInstruction";
    private final static String PROCESSING_INSTRUCTION_TYPE = "processingInstruction";
    
    /**
     * Hashtable makes the shared static maps synchronized; they are only written from the static
     * initializer.
     */
    private static Map<String, Class<? extends Instruction>> forwardTypeMap
        = new Hashtable<String, Class<? extends Instruction>>();

    private static Map<Class<? extends Instruction>, String> reverseTypeMap 
        = new Hashtable<Class<? extends Instruction>, String>();

    /**
     * Writes both maps in one step so that each id and class stay inverse to each other; a
     * repeated id or class overwrites the earlier entry.
     */
    private static void addTypeMapping(String typeId, Class<? extends Instruction> clazz) {
        forwardTypeMap.put(typeId, clazz);
        reverseTypeMap.put(clazz, typeId);
    }
    
    // Add type mappings here as you add new instruction classes
    static {
        // Short type names decouple the serialized form from the implementing class names
        addTypeMapping(MESSAGE_INSTRUCTION_TYPE, MessageInstruction.class);
        addTypeMapping(COMPATIBILITY_INSTRUCTION_TYPE, CompatibilityInstruction.class);
        addTypeMapping(PROCESSING_INSTRUCTION_TYPE, ProcessingInstruction.class);
    }
    
    private final TypeFactory typeFactory = TypeFactory.defaultInstance();
    
    /**
     * Null until Jackson calls init; typeFromId passes it to constructSpecializedType.
     */
    private JavaType baseType = null;
    
    public InstructionTypeResolver() {
        super();
    }
    
    @Override
    public void init(JavaType baseType) {
        this.baseType = baseType;
    }

    @Override
    public String idFromValue(Object value) {
        // Passes the runtime class on, although idFromValueAndType ignores it and reads the class
        // again.
        return idFromValueAndType(value, null == value ? null : value.getClass());
    }

    @Override
    public String idFromValueAndType(Object value, Class<?> suggestedType) {
        // The lookup uses the exact runtime class, so a subclass that is not itself registered
        // gets a null id.
        if (null != value) {
            return reverseTypeMap.get(value.getClass());
        } else {
            return null;
        }
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        // CUSTOM tells Jackson that the type ids come from this resolver, not from class names.
        return JsonTypeInfo.Id.CUSTOM;
    }

    @Override
    public JavaType typeFromId(String id) {
        // Example: "processingInstruction" resolves to ProcessingInstruction, while a null id or
        // one such as "otherInstruction" falls through to UnknownInstruction.
        if (null != id) {
            Class<? extends Instruction> clazz = forwardTypeMap.get(id);
            if (null != clazz) {
                return typeFactory.constructSpecializedType(baseType, clazz);
            }
        }
        
        // Deserialize unknown instruction types as UnknownInstruction instances
        return typeFactory.constructSpecializedType(baseType, UnknownInstruction.class);
    }

}
