package com.drarinex.caas.common.functional;

/**
 * A generic action, representable by a lambda expression.
 *
 */
public interface Action<T> {
	void exec(T input);
}
