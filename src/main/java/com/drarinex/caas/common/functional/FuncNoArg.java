package com.drarinex.caas.common.functional;

/**
 * A generic function without arguments, representable by a lambda expression.
 *
 */
public interface FuncNoArg<Tout> {
	Tout exec();
}
