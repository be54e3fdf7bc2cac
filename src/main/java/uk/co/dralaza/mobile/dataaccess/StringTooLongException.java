/*
 * Unchecked exception for a string value longer than its allowed maximum, with the given name and
 * both lengths in its message.
 */
package uk.co.dralaza.mobile.dataaccess;

public final class StringTooLongException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public StringTooLongException(String name, int maxLength, int valueLength) {
		// For example, name "Title", maxLength 10 and valueLength 12 give the message "Title (12 >
		// 10)".
		super(name + " (" + valueLength + " > " + maxLength + ")");
	}
}
