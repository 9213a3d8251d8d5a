package com.drarinex.caas.client.common.impl;

/**
 * RuntimeException that will be thrown if the currently executing thread of a client is interrupted.
 */
public class ClientInterruptedException extends RuntimeException {
    // for serialisation tools
    private static final long serialVersionUID = -4194304308033232183L;

    public ClientInterruptedException(final String reason,
                                      final Throwable cause) {
        super(reason, cause);
    }
}
