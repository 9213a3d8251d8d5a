package com.drarinex.caas.client.common.commandline.impl;

import com.drarinex.caas.client.common.commandline.DeferredSupplier;

/**
 * Implementation of DeferredSupplier that allows null value.
 *
 * @param <T> the type of value supplied
 */
public class OptionalValueSupplier<T> implements DeferredSupplier<T> {
	private T value;

	@Override
	public void supply(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		return value;
	}
}
