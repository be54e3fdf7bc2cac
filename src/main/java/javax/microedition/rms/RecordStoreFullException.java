package javax.microedition.rms;

/**
 * Thrown when there is no room left to write a record.
 */
public class RecordStoreFullException extends RecordStoreException {
	private static final long serialVersionUID = 1L;

	public RecordStoreFullException() {
		super();
	}

	public RecordStoreFullException(String message) {
		super(message);
	}
}
