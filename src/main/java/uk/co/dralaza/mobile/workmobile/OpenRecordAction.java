/*
 * Immutable UserAction that names a record by form id, record id and object type, which the caller
 * passes and the handler reads back through the getters.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.ui.UserAction;

/**
 * Action describing a record to open: a saved form or a job.
 * 
 * @see UserAction
 */
public final class OpenRecordAction
    extends UserAction
{
    /**
     * Values for objectType; the constructor accepts any int without checking it against these
     * two.
     */
    public static final int OBJECT_TYPE_SAVED_FORM = 0;
    public static final int OBJECT_TYPE_JOB = 1;

    private final int formID;
    private final int recordID;
    private final int objectType;

    public OpenRecordAction(final int formID, final int recordID, final int objectType)
    {
        this.formID = formID;
        this.recordID = recordID;
        this.objectType = objectType;
    }

    public int getFormID()
    {
        return this.formID;
    }
    
    public int getObjectType()
    {
        return this.objectType;
    }
    
    public int getRecordID()
    {
        return this.recordID;
    }
}
