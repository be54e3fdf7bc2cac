package uk.co.dralaza.mobile.dataaccess;

/**
 * Exception raised when storage can't be written because it is full.
 */
public final class StorageFullException extends DataAccessException {
	private static final long serialVersionUID = 1L;
	
	public StorageFullException(final String message) {
		super(message);
	}
	
	/**
	 * Wraps the underlying failure so that its cause is kept for logging.
	 */
	public StorageFullException(final Throwable throwable) {
		super(throwable);
	}
}
