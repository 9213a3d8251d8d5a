package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.DateTimeProvider;

import java.util.Date;

/**
 * Implementation of {@link DateTimeProvider} based on {@link Date} for real
 * date time.
 * 
 */
public class DateTimeProviderImpl implements DateTimeProvider {

	@Override
	public Date getCurrentTime() {
		return new Date();
	}

}
