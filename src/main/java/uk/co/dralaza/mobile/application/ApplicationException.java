package uk.co.dralaza.mobile.application;

/**
 * Failure reported to the user by the application, with a message ready to show. Unchecked: it is
 * thrown from methods that declare nothing.
 */
public class ApplicationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApplicationException(final String message) {
		super(message);
	}

	public ApplicationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
