package com.drarinex.caas.common;

import java.util.Date;

/**
 * Provides a wrapper around system time
 * so it can be set in simulators or tests
 * (to avoid using System.currentTimeMillis()
 * directly.
 *
 */
public interface DateTimeProvider {

    /**
     * Fetch the current system date/time.
     * @return the current date/time
     */
    Date getCurrentTime();
}
