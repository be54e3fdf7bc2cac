package uk.co.dralaza.mobile.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * Stream utilities.
 */
public final class StreamUtils {
    /**
     * The default block size for reading and writing streams.
     */
    private static final int BLOCK_SIZE = 8192;

    /**
     * Reads the entire stream and converts it to a byte array.
     *
     * @param stream The stream to read.
     * @return The stream contents, or <code>null</code> if there is no stream.
     */
    @SneakyThrows
    public static byte[] readStreamFully(final InputStream stream) {
        // A null stream gives null rather than an exception. An empty stream gives a zero-length
        // array.
        if (stream != null) {
            byte[] bytes = new byte[0];
            byte[] block = new byte[BLOCK_SIZE];

            int numRead;
            // Stops on end of stream (-1) and also on a read that returns 0.
            while ((numRead = stream.read(block, 0, BLOCK_SIZE)) > 0) {
                // Each block grows the result by exactly the bytes read. For example, two full
                // reads give 8192 and then 16384 bytes.
                final byte[] temp = new byte[bytes.length + numRead];
                if (bytes.length > 0) {
                    System.arraycopy(bytes, 0, temp, 0, bytes.length);
                }

                System.arraycopy(block, 0, temp, bytes.length, numRead);
                bytes = temp;
            }

            return bytes;
        }

        return null;
    }

    /**
     * Reads the entire stream and converts it to a byte array, always closing the stream.
     *
     * @param stream The stream to read.
     * @return The stream contents.
     */
    @SneakyThrows
    public static byte[] readStreamFullyAndClose(final InputStream stream) {
        IOException ex = null;
        final byte[] bytes;
        try {
            // A null stream returns null here, and the close that follows is then called on null.
            bytes = readStreamFully(stream);
        } catch (final Throwable t) {
            // Ensure that the stream is always closed.
            try {
                stream.close();
            } catch (IOException iex) {
                ex = iex;
            }

            // A failure to close only replaces a failure that is not an IOException.
            if (ex != null && !(t instanceof IOException)) {
                throw ex;
            }
            // The SneakyThrows annotation lets a checked Throwable be rethrown without declaring
            // it.
            throw t;
        }

        try {
            stream.close();
        } catch (IOException iex) {
            ex = iex;
        }

        // After a successful read, a close failure is still thrown and the bytes are not returned.
        if (ex != null) {
            throw ex;
        }
        return bytes;
    }

    /**
     * Writes the entire contents of a byte array to a stream.
     *
     * @param stream The stream to write to.
     * @param data   The data to write.
     */
    @SneakyThrows
    public static void writeStreamFully(final OutputStream stream, final byte[] data) {
        if (data == null) {
            // The message names the parameter. A null stream fails instead inside write.
            throw new NullPointerException("data");
        }

        stream.write(data);
    }

    /**
     * Writes the entire contents of a byte array to a stream, always closing the stream.
     *
     * @param stream The stream to write to.
     * @param data   The data to write.
     */
    @SneakyThrows
    public static void writeStreamFullyAndClose(final OutputStream stream, final byte[] data) {
        IOException ex = null;
        try {
            writeStreamFully(stream, data);
        } catch (final Throwable t) {
            // Ensure that the stream is always closed.
            try {
                stream.close();
            } catch (IOException iex) {
                ex = iex;
            }

            // A failure to close only replaces a failure that is not an IOException.
            if (ex != null && !(t instanceof IOException)) {
                throw ex;
            }
            throw t;
        }

        try {
            stream.close();
        } catch (IOException iex) {
            ex = iex;
        }

        // A close failure after a successful write is still reported to the caller.
        if (ex != null) {
            throw ex;
        }
    }
}
