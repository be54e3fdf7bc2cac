package uk.co.dralaza.mobile.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import uk.co.dralaza.mobile.collections.Vector;

/**
 * String utilities.
 */
public final class Strings {

    /**
     * The marker for a long string (which is too long to store in a short string, because of the
     * potential to be over 65,535 bytes in the UTF-8 encoding.
     */
    private static final byte LONG_STRING_MARKER = -16;

    /**
     * Prevent class construction.
     */
    private Strings() {
    }

    /**
     * A case insensitive string comparison method.
     *
     * @param s1 The first string.
     * @param s2 The second string.
     * @return An int less than, equal to, or greater than zero if the first string is less than, equal to, or greater than the second string.
     */
    public static int compareIgnoreCase(final String s1, final String s2) {
        // toLowerCase uses the default locale, so the ordering can vary with the device locale. A
        // null argument throws NullPointerException.
        final String lower1 = s1.toLowerCase();
        final String lower2 = s2.toLowerCase();

        return lower1.compareTo(lower2);
    }

    /**
     * Pads a numeric value to the left with a specific character to ensure it is a certain
     * number of digits.
     *
     * @param value The value to convert to a string.
     * @param fill  The character to prepend to the string if it is not the desired length.
     * @param count The desired length of the string.
     * @return The padded string.
     */
    public static String padLeft(final int value, final char fill, final int count) {
        // The padding goes before any minus sign: padLeft(-5, '0', 3) gives "0-5".
        return padLeft(Integer.toString(value), fill, count);
    }

    /**
     * Pads a string to the left with a specific character to ensure it is a certain length.
     *
     * @param value The string to pad.
     * @param fill  The character to prepend to the string if it is not the desired length.
     * @param count The desired length of the string.
     * @return The padded string.
     */
    public static String padLeft(final String value, final char fill, final int count) {
        // A value already at or over count is returned unchanged, not truncated. For example, "7"
        // padded to 3 with '0' gives padLength 2 and "007".
        final int padLength = count - value.length();
        if (padLength <= 0) {
            return value;
        }

        // Initialize a char array with the desired length.
        final char[] chars = new char[count];

        // Pre-calculate the position in the char array to insert the original string.
        final int startPos = padLength;

        // Fill the initial part of the buffer with the padding character.
        Arrays.fill(chars, 0, startPos, fill);

        // Now copy the characters from the input string to the chars array.
        int j = startPos;
        for (int i = 0; j < count; ++i, ++j) {
            chars[j] = value.charAt(i);
        }

        // Generate the new string from the chars array.
        return new String(chars);
    }

    /**
     * Reads a string in UTF-8 format from a data input stream.
     * The string is in the same format as {@link DataInput#readUTF()} with the exception that
     * the encoding is always UTF-8.
     *
     * @param in The data input stream to read the string from.
     * @return The string that was read from the input stream.
     * @throws IOException The string could not be read. An underlying IOException has been thrown.
     */
    public static String readUTF(final DataInput in) throws IOException {
        // Read the length of the string
        byte[] buffer;
        // readShort is signed, so lengths from 32768 to 65535 read as negative and are rejected.
        // The short form therefore holds at most 32767 bytes.
        final int length = in.readShort();
        if (length < 0) {
            throw new IOException("Invalid string length: " + length);
        }

        // If the length is a single byte, it might be a long string.
        if (length == 1) {
            // Read the byte.
            buffer = new byte[length];
            in.readFully(buffer);

            // The marker -16 (0xF0) begins a four-byte UTF-8 sequence, so a real one-byte string
            // can never equal it. That keeps the two meanings of length 1 apart.
            if (buffer[0] == LONG_STRING_MARKER) {
                // The long form stores its length as a four-byte int, and negative values are
                // rejected.
                final int longLength = in.readInt();
                if (longLength < 0) {
                    throw new IOException("Invalid string length: " + longLength);
                }

                buffer = new byte[longLength];
                in.readFully(buffer);
            }
        } else {
            buffer = new byte[length];
            in.readFully(buffer);
        }

        // A length of 0 yields an empty string.
        return new String(buffer, "UTF-8");
    }

    /**
     * Replaces all occurrences of the Strings <code>filter</code> in the text of String s with the
     * replacement text <code>replace</code>.
     *
     * @param s       The string to modify.
     * @param filter  The search string.
     * @param replace The replacement string.
     * @return The modified string.
     */
    public static String replaceAll(final String s, final String filter, final String replace) {
        // If any argument is null or the filter is empty, nothing is replaced, and a null s becomes "".
        if (s == null || filter == null || replace == null || filter.length() == 0) {
            return s != null ? s : "";
        }

        int index = 0;
        int lastIndex = 0;

        final StringBuffer buf = new StringBuffer(s.length());
        // The search resumes after each match, so inserted text is never rescanned and matches do
        // not overlap. For example, replaceAll("aaa", "aa", "b") gives "ba".
        while ((index = s.indexOf(filter, lastIndex)) != -1) {
            buf.append(s, lastIndex, index);
            buf.append(replace);
            lastIndex = index + filter.length();
        }
        buf.append(s.substring(lastIndex));

        return buf.toString();
    }

    /**
     * Replaces only the first occurrence of the Strings <code>filter</code> in the text of String s with the
     * replacement text <code>replace</code>. Searching always begins at the start of the string.
     *
     * @param s       The string to modify.
     * @param filter  The search string.
     * @param replace The replacement string.
     * @param start   Not used.
     * @return The modified string.
     */
    public static String replaceOnce(final String s, final String filter, final String replace, final int start) {
        if (s == null || filter == null || replace == null) {
            return s != null ? s : "";
        }

        int lastIndex = 0;
        // The start parameter is ignored, and the search always begins at index 0. With no match,
        // lastIndex stays 0 and s is copied whole.
        final int index = s.indexOf(filter, 0);

        final StringBuffer buf = new StringBuffer(s.length());
        if (index != -1) {
            buf.append(s, 0, index);
            buf.append(replace);
            lastIndex = index + filter.length();
        }
        buf.append(s.substring(lastIndex));

        return buf.toString();
    }

    /**
     * Splits a delimited string into its substrings. The string is split
     * based on the delimeter specified - each substring is placed into a Vector.
     * For example, if the String "a,b,c" is split based on "," the Vector
     * ["a", "b", "c"] would be returned. Empty substrings are kept.
     */
    public static Vector split(final String input, final char delimeter) {
        // var for tracking position in string
        int head = 0;
        // var for tracking the start of the current substring
        int tail = 0;

        // A null input throws NullPointerException. The result always has one more element than
        // there are delimiters, so "" gives [""].
        final char[] s = input.toCharArray();
        final Vector v = new Vector();

        // loop through each position in the string
        for (head = 0; head < s.length; head++) {
            // if we have hit a delimeter
            if (s[head] == delimeter) {
                // add the substring, even if it is empty
                v.addElement(input.substring(tail, head));
                // add one to the tail, move past the delimeter
                tail = head + 1;
            }
        }
        // add the last string, even if it is empty
        v.addElement(input.substring(tail, s.length));

        return v;
    }

    /**
     * Writes a string in UTF-8 format to a data output stream.
     * The string is in the same format as {@link DataOutput#writeUTF(String)} with the exception that
     * the encoding is always UTF-8.
     *
     * @param value The string to write to the stream.
     * @param out   The data output stream to write the string to.
     * @throws IOException The string could not be written. An underlying IOException thrown.
     */
    public static void writeUTF(final String value, final DataOutput out) throws IOException {
        final byte[] buffer = value.getBytes("UTF-8");

        // Now that we know the UTF-8 length, we can correctly write to the stream.
        out.writeShort(1);
        // Every string is written in the long form: a short 1, the marker, a four-byte length,
        // then the bytes. "hi" therefore takes 2+1+4+2 = 9 bytes, and readUTF reads it back
        // through the marker branch.
        out.writeByte(LONG_STRING_MARKER);
        out.writeInt(buffer.length);
        out.write(buffer);
    }

}
