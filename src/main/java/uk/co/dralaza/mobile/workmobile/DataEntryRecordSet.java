package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.ui.Form;

/**
 * Container for the set of objects used to track the status of a DataEntryForm
 * or JobScreen.
 */
class DataEntryRecordSet {
    /**
     * Record that is authorative on the current state of the form or job.
     */
    private UserFormRecord autosave;
    /**
     * Record that stores the state of the form or job that is under data entry.
     */
    private UserFormRecord mBase;
    /**
     * After autosave that is unlinked from the current data entry process.
     */
    private UserFormRecord overriddenAutosave;

    /**
     * Encapsulates the interdependent records used in data entry elements in
     * the system
     * 
     * @param autosave
     *            Active autosave record
     * @param base
     *            Active base record
     * @param overriddenAutosave
     *            Full autosave record that has been overridden when full
     *            records are edited by the user (even though currently active,
     *            the autosave record gains the status 'Autosave - Active - Not
     *            Current' with the assignement of a new autosave record, so we
     *            keep a reference to it here)
     */
    private DataEntryRecordSet(UserFormRecord autosave, UserFormRecord base,
        UserFormRecord overriddenAutosave) {
        // mBase is the record under edit, autosave is the working copy, and overriddenAutosave is
        // the autosave that existed before editing; createForRecord fills at most two of the
        // three.
        this.autosave = autosave;
        mBase = base;
        this.overriddenAutosave = overriddenAutosave;
    }

    /**
     * Factory method for creating a DataEntryRecordSet for an existing form
     * record.
     * 
     * @param selectedID
     *            ID of the selected record, either an autosave or a base.
     * @param dataAccess
     *            Data access used to load the records.
     * @param subformManager
     *            Manager used to copy the subforms of the base record.
     * @return Instance of DataEntryRecordSet created from the stored records.
     */
    public static DataEntryRecordSet createForFormRecord(int selectedID,
        UserFormRecordDataAccess dataAccess, SubFormManager subformManager) {
        /*
         * Examine the form record and see whether it's a autosave record or
         * base... we don't know which will be provided to us
         */
        final DataEntryRecordSet entrySet = createForRecord(selectedID, dataAccess);
        // createForRecord leaves mBase null only when the selected record is an autosave with no
        // stored base; the cast requires that autosave to be a FormDetailsDataObject.
        if (entrySet.mBase == null) {
            // We've only got an autosave record, so create a base in memory
            entrySet.mBase = new FormDetailsDataObject((FormDetailsDataObject)entrySet.autosave);
        }
        // An autosave is only built when the data access is a FormDetailsDataAccess; for any other
        // UserFormRecordDataAccess the autosave stays null and getAutosave returns null.
        if (entrySet.autosave == null && dataAccess instanceof FormDetailsDataAccess) {
            // We've only got a base record, so create an autosave in memory
            entrySet.autosave = new FormDetailsDataObject((FormDetailsDataObject)entrySet.mBase);
            // Every in-memory autosave built from a base gets status 5 and a link back to the
            // base's ID.
            entrySet.autosave.setRecordStatus(5);
            entrySet.autosave.setAutosaveBaseRecordId(entrySet.mBase.getId());
            // The autosave gets the result of copySubforms, not the base's own subform data;
            // verifySubformCopies later compares the record counts of the two.
            final SubformOwnershipData autosaveSubforms = subformManager
                .copySubforms(entrySet.mBase.getSubformsData());
            ((FormDetailsDataObject)entrySet.autosave).setSubformsData(autosaveSubforms);
        }
        return entrySet;
    }

    /**
     * Factory method for creating a DataEntryRecordSet for an existing job
     * record.
     * 
     * @param selectedID
     *            ID of the selected record, either an autosave or a base.
     * @param dataAccess
     *            Data access used to load the records.
     * @param subformManager
     *            Manager used to copy the subforms of the base record.
     * @return Instance of DataEntryRecordSet created from the stored records.
     */
    public static DataEntryRecordSet createForJobRecord(int selectedID,
        JobDataAccess dataAccess, SubFormManager subformManager) {
        /*
         * Examine the form record and see whether it's a autosave record or
         * base... we don't know which will be provided to us
         */
        final DataEntryRecordSet entrySet = createForRecord(selectedID, dataAccess);
        // Same handling as createForFormRecord, except that the cast requires JobDataObject
        // records.
        if (entrySet.mBase == null) {
            // We've only got an autosave record, so create a base in memory
            entrySet.mBase = new JobDataObject((JobDataObject)entrySet.autosave);
        }
        // Unlike the form variant there is no data access type check, so a job record set always
        // ends up with both records.
        if (entrySet.autosave == null) {
            // We've only got a base record, so create an autosave in memory
            entrySet.autosave = new JobDataObject((JobDataObject)entrySet.mBase);
            entrySet.autosave.setRecordStatus(5);
            entrySet.autosave.setAutosaveBaseRecordId(entrySet.mBase.getId());
            final SubformOwnershipData autosaveSubforms = subformManager
                .copySubforms(entrySet.mBase.getSubformsData());
            ((JobDataObject)entrySet.autosave).setSubformsData(autosaveSubforms);
        }
        return entrySet;
    }

    /**
     * Factory method for creating a DataEntryRecordSet for a new form.
     * 
     * @param form
     *            Form object currently under data entry.
     * @param recordName
     *            Initial name to assign to form record
     * @return Instance of DataEntryRecordSet created from the form object.
     */
    public static DataEntryRecordSet createForNewForm(final Form form,
        final String recordName) {
        // Create in-memory autosave & base records
        final FormDetailsDataObject autosaveRecord = new FormDetailsDataObject(
            form.getId(), form.getName(), recordName, form.getData(),
            form.tags(), form.getLocation(),
            5, "",
            form.isLogonForm(), DateTime.now(), form.getBackgroundSoundId(),
            form.getCustomerId());
        // The base is copied from the finished autosave, so both start with the same name, data
        // and status 5.
        final FormDetailsDataObject baseRecord = new FormDetailsDataObject(
            autosaveRecord);
        return new DataEntryRecordSet(autosaveRecord, baseRecord, null);
    }

    /**
     * Factory method for creating a DataEntryRecordSet for a new job record.
     * 
     * @param job
     *            New Job object currently under data entry.
     * @param subformManager
     * @return Instance of DataEntryRecordSet created from the job object.
     */
    public static DataEntryRecordSet createForNewJob(final JobDataObject job,
        SubFormManager subformManager) {
        // The job passed in becomes the base itself; only the autosave is a new object.
        final JobDataObject autosaveRecord = new JobDataObject(job);
        autosaveRecord.setRecordStatus(5);
        // The autosave is linked to the job's current ID, so that ID must already be set when this
        // is called.
        autosaveRecord.setAutosaveBaseRecordId(job.getId());
        final SubformOwnershipData subformsData = subformManager
            .copySubforms(job.getSubformsData());
        autosaveRecord.setSubformsData(subformsData);
        return new DataEntryRecordSet(autosaveRecord, job, null);
    }

    /**
     * Factory method for creating a DataEntryRecordSet for a newly entered
     * subform.
     * 
     * @param form
     *            Form that subform is to be inserted into.
     * @param subformComponent
     *            Subform component being entered into parent form.
     * @param recordName
     *            Initial name to assign to the subform record
     * @return Instance of DataEntryRecordSet created from the subform object.
     */
    public static DataEntryRecordSet createForNewSubform(final Form form,
        final SubformComponentModel subformComponent, final String recordName) {
        // The table is fetched once so the record and its summary string are built from the same
        // data.
        final Hashtable data = form.getData();
        // Subform records start with status 6 rather than the 5 used for new forms, and carry the
        // summary string of the subform component.
        final FormDetailsDataObject autosaveRecord = new FormDetailsDataObject(
            form.getId(), form.getName(), recordName, data, form.tags(),
            form.getLocation(), 6,
            subformComponent.getSummaryString(form, data), form.isLogonForm(),
            DateTime.now(), form.getBackgroundSoundId(), form.getCustomerId());
        final FormDetailsDataObject baseRecord = new FormDetailsDataObject(
            autosaveRecord);
        return new DataEntryRecordSet(autosaveRecord, baseRecord, null);

    }

    /**
     * Factory method for creating a DataEntryRecordSet for either a form record
     * or a subform.
     * 
     * @param selectedID
     *            ID of the selected record, either an autosave or a base.
     * @param dataAccess
     *            Data access used to load the records.
     * @return Record set built from the stored records.
     */
    private static DataEntryRecordSet createForRecord(final int selectedID,
        final UserFormRecordDataAccess dataAccess) {
        /*
         * Examine the form record and see whether it's a autosave record or
         * base... we don't know which will be provided to us
         */
        dataAccess.open();
        // open() is called before the try, so close() runs only if open() returned normally, and
        // then runs even when a retrieve throws.
        try {
            final UserFormRecord selectedRecord = (UserFormRecord)dataAccess
                .retrieve(selectedID);
            UserFormRecord base = null;
            UserFormRecord autosave = null;
            UserFormRecord overriddenAutoSave = null;
            if (selectedRecord.isAutosave()) {
                // Retrieve the base record if possible
                final int baseID = dataAccess.getBaseRecordId(selectedID);
                // A missing base is left null; the public factories build an in-memory base from
                // the autosave.
                if (dataAccess.recordExists(baseID)) {
                    base = (UserFormRecord)dataAccess.retrieve(baseID);
                }
                autosave = selectedRecord;
            } else {
                // Retrieve the autosave record if possible
                final int autosaveID = dataAccess.getAutosaveRecordId(selectedID);
                // For a selected base, any stored autosave becomes the overridden autosave, not
                // the active one; autosave stays null so the caller creates a fresh one linked to
                // this base.
                if (dataAccess.recordExists(autosaveID)) {
                    overriddenAutoSave = (UserFormRecord)dataAccess.retrieve(autosaveID);
                }
                base = selectedRecord;
            }
            return new DataEntryRecordSet(autosave, base, overriddenAutoSave);

        } finally {
            dataAccess.close();
        }
    }

    /**
     * Factory method for creating a DataEntryRecordSet for a subform record
     * held in the working copy of subform data.
     * 
     * @param subformId
     *            ID of record to retrieve
     * @param workingCopySubformData
     *            Working copy holding the subform records.
     * @param dataAccess
     *            Data access used to look up the base record ID.
     * @return Record set built from the subform records.
     */
    public static DataEntryRecordSet createForSubformRecord(final int subformId,
        final WorkingCopySubFormData workingCopySubformData,
        final FormDetailsDataAccess dataAccess) {
        final FormDetailsDataObject selectedRecord = workingCopySubformData
            .getRecordById(subformId);
        FormDetailsDataObject autosaveRecord = null;
        FormDetailsDataObject baseRecord = null;
        FormDetailsDataObject overriddenAutoSave = null;
        // The looked-up ID is used as the base for a selected autosave; a selected base looks up
        // its autosave ID for the overridden autosave.
        final int baseRecordId = dataAccess.getBaseRecordId(subformId);
        if (selectedRecord.isAutosave()) {
            // Retrieve the base record found by getBaseRecordId() or create a
            // new one
            baseRecord = workingCopySubformData.getRecordById(baseRecordId);
            // If the working copy has no record under that ID, a copy of the autosave serves as
            // the base.
            if (baseRecord == null) {
                baseRecord = new FormDetailsDataObject(selectedRecord);
            }
            autosaveRecord = selectedRecord;
        } else {
            overriddenAutoSave = workingCopySubformData.getRecordById(
                dataAccess.getAutosaveRecordId(subformId));
            // The new autosave is linked to the selected base's ID.
            autosaveRecord = new FormDetailsDataObject(selectedRecord);
            autosaveRecord.setAutosaveBaseRecordId(selectedRecord.getId());
            baseRecord = selectedRecord;
        }
        return new DataEntryRecordSet(autosaveRecord, baseRecord,
            overriddenAutoSave);
    }

    /**
     * Clears the reference to the autosave record that was used to initialise
     * the base record.
     */
    public void clearOverriddenAutosave() {
        // Only the reference is dropped; the record itself is not changed.
        overriddenAutosave = null;
    }

    /**
     * @return Contained autosave record.
     */
    public UserFormRecord getAutosave() {
        return autosave;
    }

    /**
     * @return Contained base record.
     */
    public UserFormRecord getBase() {
        return mBase;
    }

    /**
     * @return the autosave record that was overridden when current base record
     *         was edited, or null if the base record is the original autosave
     *         record or if no edits have been made to the base record
     */
    public UserFormRecord getOverriddenAutosave() {
        return overriddenAutosave;
    }

    /**
     * True only when both records exist, both have subform data and the record counts are equal;
     * only the counts are compared. Example: 3 subform records in each gives true; a missing
     * subform data object on either side gives false.
     */
    public boolean verifySubformCopies() {
        final SubformOwnershipData autoSaveSubforms = autosave != null ? autosave
            .getSubformsData() : null;
        final SubformOwnershipData saveSubforms = mBase != null ? mBase
            .getSubformsData() : null;
        return autoSaveSubforms != null
            && saveSubforms != null
            && autoSaveSubforms.getSubformRecordCount() == saveSubforms
                .getSubformRecordCount();
    }
}
