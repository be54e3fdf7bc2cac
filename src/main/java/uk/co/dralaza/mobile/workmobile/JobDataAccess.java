package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.IntLookup;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.dataaccess.impl.DataAccess;

/**
 * A data access class for job objects.
 */

public class JobDataAccess
    extends DataAccess
    implements UserFormRecordDataAccess
{
    /**
     * A data key used to store the lookup of job base record IDs to the most
     * recent autosave record IDs.
     */
    private static final String KEY_AUTOSAVE_RECORD_ID_LOOKUP = "AutosaveRecordIdLookup";

    /**
     * A data key used to store the lookup of job autosave record IDs to base
     * record IDs.
     */
    private static final String KEY_BASE_RECORD_ID_LOOKUP = "BaseRecordIdLookup";

    /**
     * A data key used to store the lookup of Job IDs to job base record IDs.
     */
    private static final String KEY_JOB_RECORD_ID_LOOKUP = "JobRecordIdLookup";

    /**
     * The lone JobDataAccess instance.
     */
    private static JobDataAccess instance;

    /**
     * The lookup of Job IDs to job base record IDs.
     */
    private IntLookup jobRecordIdLookup;

    /**
     * The lookup of job autosave record IDs to base record IDs.
     */
    private IntLookup baseRecordIdLookup;

    /**
     * The lookup of job base record IDs to the most recent autosave record IDs.
     */
    private IntLookup autosaveRecordIdLookup;

    /**
     * Flag indicating that metadata has been loaded.
     */
    private boolean metadataLoaded;

    /**
     * Creates a new <code>JobDataAccess</code> instance.
     */

    protected JobDataAccess ()
    {
        super();
        jobRecordIdLookup = new IntLookup();
        baseRecordIdLookup = new IntLookup();
        autosaveRecordIdLookup = new IntLookup();
    } //end constructor


    /**
     * Deletes all JDStores for Job Data.
     */

    public static void deleteJDStores ()
    {
        JobDataAccess da = null;
        Enumeration e = null;
        JobDataObject j = null;

        // Replaces the shared instance with a fresh one, so its lookups start empty and its
        // metadata has not yet been loaded. Any instance obtained earlier from get() is no longer
        // the shared one.
        instance = new JobDataAccess();
        da = instance;
        try
        {
            da.open();
            e = instance.retrieve();
            while (e.hasMoreElements())
            {
                j = (JobDataObject) e.nextElement();
                instance.delete(j.getId());
            }
        } //end try
        catch (Exception ex)
        {
            // Any failure ends the loop and is passed on to the caller.
            throw new RuntimeException(ex.toString());
        } //end catch
        finally
        {
            try
            {
                instance.close();
            } //end try
            catch 	(Exception ex)
            {
                ; //ignore this exception.
            } //end catch
        }//end finally
        // The next get() builds a new instance, which reloads its lookups from the store.
        instance = null;
    } //end deleteJDStores

    /**
     * Returns the lone instance of JobDataAccess and initializes it if
     * necessary.
     *
     * @return The JobDataAccess instance.
     */

    public static uk.co.dralaza.mobile.dataaccess.DataAccess get ()
    {
        // The instance is created lazily on first use and then reused until deleteJDStores clears
        // it.
        if (instance == null)
            instance = new JobDataAccess();
        return instance;
    } //end get


    /**
     * {@inheritDoc}
     */

    @Override
    protected void prepareStore ()
    {
        super.prepareStore();
        jobRecordIdLookup.clear();
        baseRecordIdLookup.clear();
        autosaveRecordIdLookup.clear();
    } //end prepareStore


    /**
     * {@inheritDoc}
     */

    @Override
    protected void onBytesLoaded (byte[] data)
    {
        PersistenceLookup metadata = null;

        // The lookups are read from the bytes once per instance. Later loads are ignored, so
        // entries added in memory since then are not overwritten.
        if (!metadataLoaded)
        {
            //the lookups are only loaded once
            metadataLoaded = true;
            // The three keys must match the ones getDefaultBytes writes.
            metadata = PersistenceLookup.createFromByteArray(data);
            jobRecordIdLookup =
                IntLookup.deserialize(
                    metadata.getByteArray(KEY_JOB_RECORD_ID_LOOKUP));
            baseRecordIdLookup =
                IntLookup.deserialize(
                    metadata.getByteArray(KEY_BASE_RECORD_ID_LOOKUP));
            autosaveRecordIdLookup =
                IntLookup.deserialize(
                    metadata.getByteArray(KEY_AUTOSAVE_RECORD_ID_LOOKUP));

        } //end if
    } //end onBytesLoaded


    /**
     * {@inheritDoc}
     */

    @Override
    protected Hashtable createHashtable ()
    {
        return JobDataObject.getDefinitions();
    } //end createHashtable


    /**
     * {@inheritDoc}
     */

    @Override
    public int getAutosaveRecordId (int baseRecordId)
    {
        Integer autosaveRecordId = null;

        autosaveRecordId = autosaveRecordIdLookup.get(baseRecordId);
        // 0 is the "none" value, so a record ID of 0 cannot be told apart from a missing entry.
        return (autosaveRecordId != null) ? autosaveRecordId.intValue() : 0;
    } //end getAutosaveRecordId


    /**
     * Returns the record ID of the most recent autosave record for the job
     * with the given job ID.
     *
     * @param jobId The job ID.
     *
     * @return The record ID of the most recent autosave record for the job
     * with the given job ID. If no autosave record exists for this job,
     * returns <code>0</code>.
     */

    public int getAutosaveRecordIdForJobId (int jobId)
    {
        Integer baseRecordId = null;
        Integer autosaveRecordId = null;

        // This takes two hops: job ID to base record ID, then base record ID to autosave record
        // ID. A miss at either hop gives 0.
        baseRecordId = jobRecordIdLookup.get(jobId);
        if (baseRecordId != null)
        {
            autosaveRecordId = autosaveRecordIdLookup.get(baseRecordId);
            if (autosaveRecordId != null)
                return autosaveRecordId.intValue();
        } //end if
        return 0;
    } //end getAutosaveRecordIdForJobId


    /**
     * {@inheritDoc}
     */

    @Override
    public int getBaseRecordId (int autosaveRecordId)
    {
        Integer baseRecordId = null;

        baseRecordId = baseRecordIdLookup.get(autosaveRecordId);
        return (baseRecordId != null) ? baseRecordId.intValue() : 0;
    } //end getBaseRecordId


    /**
     * Returns the base record ID for the job with the given job ID.
     *
     * @param jobId The job ID.
     *
     * @return The base record ID for the job with the given job ID.
     * If no job with the given job ID exists, returns <code>0</code>.
     */

    public int getBaseRecordIdForJobId (int jobId)
    {
        Integer baseRecordId = null;

        baseRecordId = jobRecordIdLookup.get(jobId);
        return (baseRecordId != null) ? baseRecordId.intValue() : 0;
    } //end getBaseRecordIdForJobId


    /**
     * {@inheritDoc}
     */

    @Override
    public String getTypeName ()
    {
        return "Job";
    } //end getTypeName


    /**
     * {@inheritDoc}
     */

    @Override
    protected boolean isOpen2 ()
    {
        return true;
    } //end isOpen2


    /**
     * {@inheritDoc}
     */

    @Override
    protected void onRecordDeleted (int id)
    {
        Integer primaryId = null;
        Integer secondaryId = null;

        // The deleted ID may be a base record or an autosave record, so both lookups are checked
        // and each pair is removed from both sides. Example: base 5 and autosave 9 are stored as
        // {9→5} and {5→9}, and deleting either 5 or 9 removes both entries. jobRecordIdLookup is
        // left unchanged.
        super.onRecordDeleted(id);
        primaryId = new Integer(id);
        if (baseRecordIdLookup.containsKey(primaryId))
        {
            secondaryId = baseRecordIdLookup.remove(primaryId);
            autosaveRecordIdLookup.remove(secondaryId);
        } //end if
        if (autosaveRecordIdLookup.containsKey(primaryId))
        {
            secondaryId = autosaveRecordIdLookup.remove(primaryId);
            baseRecordIdLookup.remove(secondaryId);
        } //end if
    } //end onRecordDeleted


    /**
     * {@inheritDoc}
     */

    @Override
    protected byte[] getDefaultBytes ()
    {
        // These bytes are the metadata that onBytesLoaded reads back, so the key names and order
        // of serialisation must stay in step with it.
        PersistenceLookup lookup = null;

        lookup = new PersistenceLookup();
        lookup.putByteArray(
            KEY_JOB_RECORD_ID_LOOKUP, jobRecordIdLookup.serialize());
        lookup.putByteArray(
            KEY_BASE_RECORD_ID_LOOKUP, baseRecordIdLookup.serialize());
        lookup.putByteArray(
            KEY_AUTOSAVE_RECORD_ID_LOOKUP, autosaveRecordIdLookup.serialize());
        return lookup.toByteArray();
    } //end getDefaultBytes


    /**
     * {@inheritDoc}
     */

    @Override
    protected void onObjectRetrieved (DataObject object)
    {
        Integer primaryId = null;
        Integer secondaryId = null;
        JobDataObject job = null;

        super.onObjectRetrieved(object);
        //refresh the auto-save lookups
        job = (JobDataObject) object;
        // primaryId is always the base record ID and secondaryId the autosave record ID. A base
        // record does not know its autosave, so its autosave starts as 0.
        if (job.isAutosave())
        {
            primaryId = new Integer(job.getAutosaveBaseRecordId());
            secondaryId = new Integer(job.getId());
        } //end if
        else
        {
            primaryId = new Integer(job.getId());
            secondaryId = new Integer(0);
        } //end else
        //fill in a missing ID from the existing lookups
        if (primaryId.intValue() == 0)
        {
            if (baseRecordIdLookup.containsKey(secondaryId))
                primaryId = baseRecordIdLookup.get(secondaryId);
        } //end if
        if (secondaryId.intValue() == 0)
        {
            if (autosaveRecordIdLookup.containsKey(primaryId))
                secondaryId = autosaveRecordIdLookup.get(primaryId);
        } //end if
        // A base record with no autosave is stored as base→0, which the getters report as 0
        // anyway.
        if (primaryId.intValue() != 0)
            autosaveRecordIdLookup.put(primaryId, secondaryId);
        if (secondaryId.intValue() != 0)
            baseRecordIdLookup.put(secondaryId, primaryId);
        // Only base records are entered here, so a job ID always resolves to its base record and
        // never to an autosave copy.
        if (!job.isAutosave())
            jobRecordIdLookup.put(new Integer(job.getJobId()), primaryId);
    } //end onObjectRetrieved


    /**
     * {@inheritDoc}
     */

    @Override
    protected void beforeSave (DataObject object)
    {
        String className = null;

        // Anything other than a JobDataObject, including null, is rejected before saving, and the
        // message names both the actual class and the expected one.
        if ((object == null) || !(object instanceof JobDataObject))
        {
            className = JobDataObject.class.getName();
            throw new ClassCastException(
                "Have " +
                    ((object == null) ? "null" : object.getClass().getName()) +
                    ", " +
                "expect " + className);
        } //end if
    } //end beforeSave


    /**
     * {@inheritDoc}
     */

    @Override
    protected DataObject fromHash (Hashtable hash)
    {
        JobDataObject object = new JobDataObject();

        object.initializeFrom(hash);
        return object;
    } //end fromHash
} //end JobDataAccess
