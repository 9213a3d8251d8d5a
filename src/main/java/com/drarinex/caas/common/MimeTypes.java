package com.drarinex.caas.common;

/**
 * Define a définitive list of MIME types used
 * by the code.
 *
 */
final public class MimeTypes {

    /**
     * Use this to express a MIME type of "application/json"
     */
    @SuppressWarnings("WeakerAccess")
    public static final String MIME_APP_JSON = "application/json";

    /**
     * Use this to express a MIME type of "application/zip"
     */
    @SuppressWarnings("WeakerAccess")
    public static final String MIME_APP_ZIP = "application/zip";
}
