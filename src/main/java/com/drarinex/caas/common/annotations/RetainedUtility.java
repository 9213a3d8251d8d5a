package com.drarinex.caas.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an item to be retained by an IDE. When classes are refactored any 
 * classes, fields or methods that are labeled with this will be left in place.
 * 
 *
 */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE, ElementType.FIELD})
@Retention(value = RetentionPolicy.SOURCE)
public @interface RetainedUtility {
    //The purpose of this annotation is to mark item to be retained during automatic refactoring.
}
