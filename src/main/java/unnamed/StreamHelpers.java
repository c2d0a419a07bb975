/*
 * Streams every byte from one stream to another in chunks of a fixed size and counts them; the
 * update APK copy uses it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelpers {
    /** Copies all of input to output through a buffer of bufferSize bytes; returns the byte count. */
    public static long copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long copied = 0L;
        int read;
        // read gives -1 only at end of stream. Neither stream is closed here, so the caller owns
        // both.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }
}
