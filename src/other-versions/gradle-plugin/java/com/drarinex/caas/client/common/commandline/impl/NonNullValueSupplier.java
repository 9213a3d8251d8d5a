package com.drarinex.caas.client.common.commandline.impl;

import com.drarinex.caas.client.common.commandline.DeferredSupplier;
import com.google.common.base.Preconditions;

/**
 * Implementation of DeferredSupplier that enforces a non-null value.
 *
 * @param <T> the type of value supplied
 */
public class NonNullValueSupplier<T> implements DeferredSupplier<T> {
	private T value;

	@Override
	public void supply(T value) {
		this.value = Preconditions.checkNotNull(value);
	}

	@Override
	public T get() {
		return value;
	}
}
