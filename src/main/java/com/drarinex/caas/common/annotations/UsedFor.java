package com.drarinex.caas.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks where an item is used by build, test, service
 * simulators or test simulators.
 *
 */

@Target({ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(value = RetentionPolicy.SOURCE)
public @interface UsedFor {

    String value(); //should be options for "build", "service" "test", ...
}
