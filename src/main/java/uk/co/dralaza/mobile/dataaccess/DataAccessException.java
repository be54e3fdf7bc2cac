package uk.co.dralaza.mobile.dataaccess;

/**
 * Failure of a data access operation. Unchecked: many callers catch it around calls that declare
 * nothing.
 */
public class DataAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataAccessException(final String message) {
		super(message);
	}

	public DataAccessException(final Throwable cause) {
		super(cause);
	}
}
