package com.drarinex.caas.common;

/**
 * Defines a callback method to allow compressor
 * progress to be tracked and reported
 *
 */
public interface CompressorCallback {
    /**
     * Callback method that updates the status of the
     * decompression progress
     *
     * @param bytesCompleted - bytes decompressed thus far
     * @param bytesTotal     - total bytes, if known.
     */
    void progressUpdate (long bytesCompleted, long bytesTotal);
}
