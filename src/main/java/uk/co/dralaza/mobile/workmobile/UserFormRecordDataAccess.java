package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.dataaccess.DataObject;

/** Interface for data access operations on user form records. */
public interface UserFormRecordDataAccess {

    /**
     * Counterpart of open(). The other methods are meant to be used between open() and close().
     */
    public void close();

    public int getAutosaveRecordId(int formId);

    public int getBaseRecordId(int formId);

    /** Mark this class as open, enabling use of other methods in this component interface. */
    public void open();

    /** Check to see if a form record with this id exists. */
    public boolean recordExists(int formId);

    /** Retrieve a {@link DataObject} with matching form id. */
    public DataObject retrieve(int formId);
}
