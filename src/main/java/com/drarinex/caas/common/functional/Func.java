package com.drarinex.caas.common.functional;

/**
 * A generic function, representable by a lambda expression.
 *
 */
public interface Func<Tin, Tout> {
	Tout exec(Tin input);
}
