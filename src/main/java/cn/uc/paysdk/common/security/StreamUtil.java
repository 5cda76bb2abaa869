/*
 * Stream helpers that never let a close failure escape: close skips null and drops IOException,
 * and toByteArray reads a stream to its end through a 1 KB buffer into a byte array.
 */
package cn.uc.paysdk.common.security;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /** Reads to the end and closes the stream. */
    public static byte[] toByteArray(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs even when a read throws, and that IOException still reaches the caller.
            close(in);
        }
    }
}
