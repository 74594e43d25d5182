/*
 * Converts between strings and gzip bytes in memory; decompress rethrows any failure unchecked
 * through sneakyThrow.
 */
package com.valtarel.sdk.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {
    public static String decompress(byte[] bytes) {

        try {
            java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(bytes);
            GZIPInputStream gzis = new GZIPInputStream(
                    bais);
            java.io.BufferedInputStream in = new java.io.BufferedInputStream(gzis);
            java.io.ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            int n;
            while ((n = in.read(buffer)) > 0) {
                baos.write(buffer, 0, n);
            }
            in.close();
            gzis.close();
            bais.close();
            baos.close();
            // toString decodes with the platform default charset, so text compressed with another
            // charset may not come back unchanged.
            return baos.toString();
        } catch (Exception ex) {
            // sneakyThrow never returns; this throw only marks the path as ending, and callers get
            // the original checked exception, such as an IOException for non-gzip input.
            throw sneakyThrow(ex);
        }


    }

    public static byte[] compress(String line, String charset)
            throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        BufferedOutputStream out = new BufferedOutputStream(gzip);
        out.write(line.getBytes(charset));
        // Closing here also closes the gzip stream, writing its trailer, so toByteArray must
        // follow it.
        out.close();
        bos.close();
        return bos.toByteArray();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
