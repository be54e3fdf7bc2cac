package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.CheckboxModel;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.NumberBoxModel;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.utils.Collections;

/**
 * Manages job type information and provides the system with access to this
 * data.
 */

public final class JobTypeManager
{
    /**
     * The lookup of job type ID to job type data.
     */
    private final Hashtable jobTypeDataLookup;

    /**
     * Creates a new <code>JobTypeManager</code> instance.
     */

    private JobTypeManager ()
    {
        super();
        jobTypeDataLookup = new Hashtable();
    } //end constructor


    /**
     * Returns the job type associated with the given job type ID.
     *
     * @param jobTypeId The job type ID.
     *
     * @return The job type associated with the given job type ID.
     *
     * @throws IllegalStateException If job type data for the specified job
     *         type ID cannot be found.
     */

    public JobType getJobType (int jobTypeId)
    {
        JobTypeData data = null;
        Integer key = null;

        key = new Integer(jobTypeId);
        // An unknown job type ID throws IllegalStateException rather than returning null.
        if (jobTypeDataLookup.containsKey(key))
        {
            data = (JobTypeData) jobTypeDataLookup.get(key);
            return data.jobType;
        } //end if
        throw new IllegalStateException(
            "No job type data for job type: " + jobTypeId);
    } //end getJobType


    /**
     * Returns an enumeration of record IDs of jobs that are of the specified
     * type.
     *
     * @param type The job type.
     *
     * @return An enumeration of record IDs. The elements in the enumeration are
     * instances of <code>java.lang.Integer</code>.
     */

    public Enumeration getRecordIdsForType (int type)
    {
        // Unlike getJobType, this does not check that the key exists, so an unknown type ID ends
        // in a NullPointerException.
        return ((JobTypeData) jobTypeDataLookup.get(
            new Integer(type))).recordIds.elements();
    } //end getRecordIdsForType


    /**
     * Returns an enumeration of job type IDs.
     *
     * @return An enumeration of job type IDs. The elements in the enumeration
     * are instances of <code>java.lang.Integer</code>.
     */

    public Enumeration jobTypeIds ()
    {
        // The keys are Integer job type IDs, in hashtable order.
        return jobTypeDataLookup.keys();
    } //end jobTypeIds


    /**
     * Responsible for creating instances of <code>JobTypeManager</code>.
     */

    public static class Builder
    {
        /**
         * The builder data.
         */
        private final Hashtable dataLookup;

        /**
         * Creates a new <code>Builder</code> instance.
         */

        public Builder ()
        {
            super();
            dataLookup = new Hashtable();
        } //end constructor


        /**
         * Creates and returns a job type manager instance based on the current
         * set of builder data.
         *
         * @return A job type manager instance based on the current set of
         * builder data.
         */

        public JobTypeManager createManager ()
        {
            JobTypeManager manager = null;
            Enumeration e = null;
            Integer key = null;
            JobTypeBuilderData value = null;
            Vector summaryFieldTypes = null;
            int i = 0;

            // This expects parseForms to have run, since the names and data types are read by the
            // same index as the field IDs.
            manager = new JobTypeManager();
            for (e = dataLookup.keys(); e.hasMoreElements(); )
            {
                key = (Integer) e.nextElement();
                value = (JobTypeBuilderData) dataLookup.get(key);
                summaryFieldTypes = new Vector(value.summaryFieldIds.size());
                try
                {
                    // The list is presized to the number of field IDs.
                    for (i = 0; i < value.summaryFieldIds.size(); i++)
                    {
                        summaryFieldTypes.addElement(
                            new SummaryFieldType(
                                (String) value.summaryFieldNames.elementAt(i),
                                (Integer) value.summaryFieldDataTypes.elementAt(
                                        i),
                                (Integer) value.summaryFieldIds.elementAt(i)));
                    } //end for
                } //end try
                catch (Exception ex)
                {
                    ;//ignore this exception.
                } //end catch
                // The builder's recordIds Vector is passed by reference, so later parseJob calls
                // on this builder also change this manager's list.
                manager.jobTypeDataLookup.put(
                    key,
                    new JobTypeData(
                        new JobType(
                            key.intValue(),
                            value.formId,
                            value.typeName,
                            value.typeDescription,
                            summaryFieldTypes.elements()),
                        value.recordIds));
            } //end for
            return manager;
        } //end createManager


        /**
         * Parses the forms of the given manager to determine the names and
         * data types of job type summary fields.
         *
         * @param formManager The form manager.
         */

        public void parseForms (FormManager formManager)
        {
            JobTypeBuilderData data = null;
            Enumeration e = null;
            Enumeration e2 = null;
            String fieldName = null;
            int fieldId = 0;
            Form form = null;
            int dataType = 0;

            // Names and data types are appended without clearing, in the order of summaryFieldIds.
            // This should therefore run once, after the last parseJob.
            for (e = dataLookup.elements(); e.hasMoreElements(); )
            {
                data = (JobTypeBuilderData) e.nextElement();
                // The form is loaded lazily, at most once per job type while loading succeeds, and
                // only when a custom field occurs.
                form = null;
                for (e2 = data.summaryFieldIds.elements();
                     e2.hasMoreElements(); )
                {
                    fieldId = ((Integer) e2.nextElement()).intValue();
                    // The defaults are the unknown text and data type 0. Elsewhere in this method,
                    // 2 is used for numbers and NumberBoxModel, and 1 for CheckboxModel.
                    fieldName = Application.getText("APP_FIELD_UNKNOWN");
                    dataType = 0;
                    if (fieldId < 0)
                    {
                        //we have a default field
                        switch (fieldId)
                        {
                        case -6:
                            fieldName =
                                Application.getText(
                                    "APP_SUMMARY_FIELD_JOB_ESTIMATED_START_TIME");
                            break;
                        case -5:
                            fieldName =
                                Application.getText(
                                    "APP_SUMMARY_FIELD_JOB_ESTIMATED_START_DATETIME");
                            break;
                        case -4:
                            fieldName =
                                Application.getText(
                                    "APP_SUMMARY_FIELD_JOB_STATUS");
                            break;
                        case -3:
                            fieldName =
                                Application.getText(
                                    "APP_SUMMARY_FIELD_JOB_DESCRIPTION");
                            break;
                        case -2:
                            fieldName =
                                Application.getText(
                                    "APP_SUMMARY_FIELD_JOB_TYPE_NAME");
                            break;
                        case -1:
                            fieldName =
                                Application.getText(
                                    "APP_SUMMARY_FIELD_JOB_ID");
                            //the job ID is a number
                            dataType = 2;
                            break;
                        default:
                            // An unrecognised negative ID is logged but still appended with the
                            // unknown name.
                            Application.log(
                                900,
                                "Job Type " + data.typeName +
                                    " has unknown default summary field ID: " +
                                    fieldId);
                        } //end switch
                    } //end if
                    else
                    {
                        //we have a custom field
                        if (form == null)
                        {
                            try
                            {
                                form = formManager.getForm(data.formId);
                            } //end try
                            catch (DataAccessException ex)
                            {
                                // On failure form stays null, so the load is tried again for the
                                // next custom field of this type.
                                Application.log(
                                    1000,
                                    "Failed to load form definition: " +
                                        data.formId,
                                    ex);
                            } //end catch
                        } //end if
                        //without a form definition the field keeps the defaults
                        // If no component matches the ID, the field keeps the unknown text and
                        // data type 0.
                        ComponentModel model = (form == null) ? null
                            : form.getComponentByID(fieldId);
                        if (model != null)
                        {
                            fieldName = model.getUndecoratedCaption();
                            if (model instanceof CheckboxModel)
                                dataType = 1;
                            else if (model instanceof NumberBoxModel)
                                dataType = 2;
                        } //end if
                    } //end else
                    data.summaryFieldNames.addElement(fieldName);
                    data.summaryFieldDataTypes.addElement(
                            new Integer(dataType));
                } //end for
            } //end for
        } //end parseForms


        /**
         * Updates the builder data with information from the specified job.
         *
         * @param dao The job data object.
         */

        public void parseJob (JobDataObject dao)
        {
            Integer key = null;
            JobTypeBuilderData data = null;

            // Jobs are grouped by job type ID. The job with the highest revision supplies the
            // definition, and on a tie the first one seen keeps it. Example: revisions 3, 5, 5
            // give the definition from the first job with revision 5.
            key = new Integer(dao.getJobTypeId());
            data = (JobTypeBuilderData) dataLookup.get(key);
            if (data == null)
            {
                data = new JobTypeBuilderData();
                dataLookup.put(key, data);
            } //end if
            if (dao.getRevision() > data.revision)
            {
                //the job object is more recent than whatever we have in the
                //builder, so we will use this data instead
                data.formId = dao.getFormId();
                data.typeName = dao.getJobTypeName();
                data.typeDescription = dao.getJobTypeDescription();
                data.revision = dao.getRevision();
                // The field ID list is replaced whole, not merged.
                data.summaryFieldIds.removeAllElements();
                Collections.addAll(
                    data.summaryFieldIds, dao.summaryFieldIds());
            } //end if
            // Every job's record ID is added, whether or not it supplied the definition.
            data.recordIds.addElement(new Integer(dao.getId()));
        } //end parseJob


        /**
         * A data class for job type builder information.
         */

        private static class JobTypeBuilderData
        {
            /**
             * The job type form ID.
             */
            int formId;

            /**
             * The job type name.
             */
            String typeName;

            /**
             * The job type description.
             */
            String typeDescription;

            /**
             * A list of record IDs of all jobs of this type.
             */
            final Vector recordIds;

            /**
             * The definition revision number to determine which definition to
             * use.
             */
            int revision;

            /**
             * The list of imported summary field IDs.
             */
            final Vector summaryFieldIds;

            /**
             * The list of summary field names.
             */
            final Vector summaryFieldNames;

            /**
             * The list of summary field data types.
             */
            final Vector summaryFieldDataTypes;

            /**
             * Creates a new <code>JobTypeBuilderData</code> instance.
             */

            private JobTypeBuilderData ()
            {
                super();
                recordIds = new Vector();
                // Starting at -1 means the first job with a revision of 0 or more always supplies
                // the definition.
                revision = -1;
                summaryFieldIds = new Vector();
                summaryFieldNames = new Vector();
                summaryFieldDataTypes = new Vector();
            } //end constructor
        } //end JobTypeBuilderData
    } //end Builder


    /**
     * A data class for job type manager information.
     */

    private static class JobTypeData
    {
        /**
         * The job type.
         */
        final JobType jobType;

        /**
         * A list of record IDs of all jobs of this type.
         */
        final Vector recordIds;

        /**
         * Creates a new <code>JobTypeData</code> instance with the given data.
         *
         * @param jobType The job type.
         * @param recordIds A list of record IDs of all jobs of this type.
         */

        public JobTypeData (JobType jobType, Vector recordIds)
        {
            super();
            this.jobType = jobType;
            this.recordIds = recordIds;
        } //end constructor
    } //end JobTypeData
} //end JobTypeManager
