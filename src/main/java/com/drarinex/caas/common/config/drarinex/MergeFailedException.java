package com.drarinex.caas.common.config.drarinex;

/**
 * This exception is thrown if 2 incompatible configuration instances are merged.
 */
public class MergeFailedException extends Exception {

    private static final long serialVersionUID = 6726014631555242663L;

    /**
     * Only a message is carried; there is no cause.
     */
    public MergeFailedException(String message) {
        super(message);
    }

}
