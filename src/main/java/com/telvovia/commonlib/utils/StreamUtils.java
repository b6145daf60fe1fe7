/*
 * Copies a whole input stream into an output stream through one byte buffer and reports how many
 * bytes moved.
 */
package com.telvovia.commonlib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Copies until the end of the input; neither stream is closed. A null buffer means a new one
     * of the default size. Returns the number of bytes copied.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream, byte[] buffer) throws IOException {
        if (inputStream == null) {
            throw new IOException("Input stream is null");
        }
        final byte[] bytes = (buffer != null) ? buffer : new byte[DEFAULT_BUFFER_SIZE];
        long total = 0;
        int count;
        // The loop ends only when read returns -1. Each pass writes just the bytes that were read,
        // so a 20000-byte input with the 8192 default may take passes of 8192, 8192 and 3616.
        while ((count = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, count);
            // The count is a long, so inputs past 2 GB are counted correctly.
            total += count;
        }
        // Buffered output reaches its target before the count is returned.
        outputStream.flush();
        return total;
    }
}
