package javax.microedition.rms;

/**
 * Thrown when a record id names no record of the store: never added, or deleted.
 */
public class InvalidRecordIDException extends RecordStoreException {
	private static final long serialVersionUID = 1L;

	public InvalidRecordIDException() {
		super();
	}

	public InvalidRecordIDException(String message) {
		super(message);
	}
}
