package com.drarinex.caas.common;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Defines methods that a compression/decompression
 * (ie, ZIP, ZLIB, etc.) engine must implement.
 *
 */
public interface Compressor {
    /**
     * Decompress a compressed archive.
     * @param compressedFile compressed file to be decompressed
     * @param outputDir where to write the decompressed output
     * @param cb a {@link CompressorCallback} instance
     * @throws IOException if there was an error reading or writing
     * the archive or binary file
     */
    void decompress(File compressedFile, File outputDir,
                     CompressorCallback cb) throws IOException;

    void decompress(File fileIn, File fileOut) throws IOException;

    void compress(List<File> inputFiles, File outputFile,
                   File compressionRoot) throws IOException;

    void compress(File srcPath, File dstFile) throws IOException;
}
