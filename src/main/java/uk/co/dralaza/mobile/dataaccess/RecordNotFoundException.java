package uk.co.dralaza.mobile.dataaccess;

/**
 * Exception raised when a record is missing for a key.
 */
public final class RecordNotFoundException extends DataAccessException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The message is the type name followed by the key in parentheses, for example "(42)" for key
	 * 42.
	 */
	public RecordNotFoundException(DataAccess dataAccess, long primaryKey) {
		super(dataAccess.getTypeName() + " (" + primaryKey + ")");
	}
}
