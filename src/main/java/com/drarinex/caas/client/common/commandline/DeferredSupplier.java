package com.drarinex.caas.client.common.commandline;

import com.google.common.base.Supplier;

/**
 * Interface representing {@code supply()} for subsequent supplies to {@code get()}.
 *
 * @param <T> the type of value supplied
 */
public interface DeferredSupplier<T> extends Supplier<T> {
	/**
	 * supplies the given value to implementations of {@code get()}.
	 *
	 * @param value the value to supply
	 */
	void supply(T value);
}
