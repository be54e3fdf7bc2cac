package uk.co.dralaza.mobile.utils.se;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;
import uk.co.dralaza.mobile.utils.StreamUtils;

/**
 * IO utilities.
 */
public final class IOUtils {

    /**
     * Deletes a file.
     *
     * @param file The file to delete.
     * @return <code>true</code> if the file was deleted or if it did not
     * exist in the first place.
     */
    public static boolean deleteFile(final File file) {
        // Short-circuiting skips delete for a missing file. For an existing file the result is
        // that of File.delete.
        return !file.exists() || file.delete();
    }

    /**
     * Deletes a file.
     *
     * @param path The path of the file to delete.
     * @return <code>true</code> if the file was deleted or if it did not
     * exist in the first place.
     */
    public static boolean deleteFile(final String path) {
        return deleteFile(new File(path));
    }

    /**
     * Reads the contents of the file into a byte array.
     * This will always close the file stream when it is done.
     *
     * @param f The file to read.
     * @return An array of bytes read from the file.
     * @throws FileNotFoundException The file could not be read from, since it does not exist.
     */
    public static byte[] readFileBytes(final File f) throws FileNotFoundException {
        // A missing file makes the FileInputStream constructor throw before anything is opened, so
        // there is nothing to close. Read and close failures escape undeclared.
        return StreamUtils.readStreamFullyAndClose(new FileInputStream(f));
    }

    /**
     * Reads the contents of the file into a byte array.
     * This will always close the file stream when it is done.
     *
     * @param path The path of the file to read.
     * @return An array of bytes read from the file.
     * @throws FileNotFoundException The file could not be read from, since it does not exist.
     */
    public static byte[] readFileBytes(final String path) throws FileNotFoundException {
        return readFileBytes(new File(path));
    }

    /**
     * Writes the entire contents of a byte array to a file, always closing the file stream.
     *
     * @param f    The file to write to.
     * @param data The data to write.
     */
    @SneakyThrows
    public static void writeFileBytes(final File f, final byte[] data) {
        // Opening creates the file or truncates an existing one. If opening fails, nothing is left
        // open.
        final FileOutputStream o = new FileOutputStream(f);
        IOException ex = null;
        try {
            o.write(data);
        } catch (final IOException iex) {
            // Close quietly and report the write failure.
            try {
                o.close();
            } catch (IOException ignored) {
            }
            // The close failure is dropped so that the write failure is the one reported.
            throw iex;
        } catch (final Throwable t) {
            try {
                o.close();
            } catch (IOException iex) {
                ex = iex;
            }

            // For a failure that is not an IOException, a close failure takes its place.
            if (ex != null) {
                throw ex;
            }
            throw t;
        }

        try {
            o.close();
        } catch (IOException iex) {
            ex = iex;
        }

        if (ex != null) {
            throw ex;
        }
    }

    /**
     * Writes the entire contents of a byte array to a file.
     *
     * @param path The file path to write to.
     * @param data The data to write.
     */
    public static void writeFileBytes(final String path, final byte[] data) {
        writeFileBytes(new File(path), data);
    }
}
