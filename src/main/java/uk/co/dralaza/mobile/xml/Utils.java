package uk.co.dralaza.mobile.xml;

import uk.co.dralaza.mobile.utils.Strings;

/**
 * Utils for converting Strings to/from valid XML outputs.
 * 
 */
public final class Utils {

	private Utils() {
		//Do Nothing.
	}

	/**
	 * Returns a XML Encoded String.
	 * 
	 * Spaces are not encoded.
	 * 
	 * @param toEncode
	 *            String to encode.
	 * @return Returned encoded String.
	 */
	public static String encode(String toEncode) {
		// A null argument throws NullPointerException here.
		char[] original = toEncode.toCharArray();
		// Twice the length is only a starting capacity. The buffer grows if the entities make the
		// result longer.
		StringBuffer buffer = new StringBuffer(original.length * 2);
		char ch;
		for (int i = 0; i < original.length; i++) {
			ch = original[i];
			switch (ch) {
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '\"':
					buffer.append("&quot;");
					break;
				case '&':
					buffer.append("&amp;");
					break;
				case '\'':
					buffer.append("&apos;");
					break;
				// Only the five listed characters are replaced. Control and non-ASCII characters
				// pass through unchanged.
				default:
					buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns a XML Encoded String, spaces included.
	 * 
	 * Spaces are encoded as _x0020_.
	 * 
	 * @param toEncode
	 *            String to encode.
	 * @return Returned encoded String.
	 */
	public static String encodeIncSpaces(String toEncode) {
		char[] original = toEncode.toCharArray();
		StringBuffer buffer = new StringBuffer(original.length * 2);
		char ch;
		for (int i = 0; i < original.length; i++) {
			ch = original[i];
			switch (ch) {
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '\"':
					buffer.append("&quot;");
					break;
				case '&':
					buffer.append("&amp;");
					break;
				case '\'':
					buffer.append("&apos;");
					break;
				case ' ':
					// unencode never turns _x0020_ back into a space, so this output does not
					// round-trip.
					buffer.append("_x0020_");
					break;
				default:
					buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns text string with XML entities decoded.
	 * 
	 * There is no space processing.
	 * 
	 * @param toDecode
	 *            String to process.
	 * @return Returned formatted String.
	 */
	public static String unencode(String toDecode) {
		toDecode = Strings.replaceAll(toDecode, "&lt;", "<");
		toDecode = Strings.replaceAll(toDecode, "&gt;", ">");
		toDecode = Strings.replaceAll(toDecode, "&apos;", "'");
		toDecode = Strings.replaceAll(toDecode, "&quot;", "\"");
		// &amp; must be replaced last. Then "&amp;lt;" decodes to "&lt;" rather than being decoded
		// twice to "<".
		toDecode = Strings.replaceAll(toDecode, "&amp;", "&");

		return toDecode;
	}

}
