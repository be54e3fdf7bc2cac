/*
 * Reads an InputStream to its end into one byte array, growing the result by a fresh allocation
 * and copy for each block of up to 8192 bytes.
 */
package uk.co.dralaza.mobile.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * I/O utility methods.
 */
public final class IoUtils
{
    private static final int BLOCK_SIZE = 0x2000;

    public static byte[] readToEnd (InputStream inStrm)
        throws IOException
    {
        byte[] data = new byte[ 0 ];
        byte[] temp = new byte[ BLOCK_SIZE ];
        int count;

        // The loop ends when read returns -1 or 0; an empty stream yields a zero-length array.
        while ((count = inStrm.read (temp, 0, BLOCK_SIZE)) > 0) {
            byte[] dup = new byte[ data.length + count ];

            if (data.length > 0) {
                System.arraycopy (data, 0, dup, 0, data.length);
            }

            System.arraycopy (temp, 0, dup, data.length, count);
            data = dup;
        }

        return data;
    }
}
