package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.JobComponent;
import uk.co.dralaza.mobile.utils.Collections;

/**
 * Describes a job type.
 */

public final class JobType
{
    /**
     * The list of summary field types.
     */
    private final Vector summaryFieldTypes;

    /**
     * The job type ID.
     */
    private final int id;

    /**
     * The job type form ID.
     */
    private final int formId;

    /**
     * The job type name.
     */
    private final String name;

    /**
     * The job type description.
     */
    private final String description;

    /**
     * Creates a new <code>JobType</code> instance with the given data. The
     * summary field types specified by the enumeration are the summary field
     * types defined by the job type itself.
     *
     * @param id The job type ID.
     * @param formId The job type form ID.
     * @param name The job type name.
     * @param description The job type description.
     * @param summaryFieldTypes The enumeration of summary field types.
     */

    public JobType (int id,
                    int formId,
                    String name,
                    String description,
                    Enumeration summaryFieldTypes)
    {
        super();
        // The enumeration is copied into this type's own list, so it can be enumerated again later
        // and is unaffected by the caller's source.
        this.summaryFieldTypes = new Vector();
        this.id = id;
        this.formId = formId;
        this.name = name;
        this.description = description;
        Collections.addAll(this.summaryFieldTypes, summaryFieldTypes);
    } //end constructor


    /**
     * Returns the job type description.
     *
     * @return The job type description.
     */

    public String getDescription ()
    {
        return description;
    } //end getDescription


    /**
     * Returns the job type form ID.
     *
     * @return The job type form ID.
     */

    public int getFormId ()
    {
        return formId;
    } //end getFormId


    /**
     * Returns the job type ID.
     *
     * @return The job type ID.
     */

    public int getId ()
    {
        return id;
    } //end getId


    /**
     * Returns the job type name.
     *
     * @return The job type name.
     */

    public String getName ()
    {
        return name;
    } //end getName


    /**
     * Returns an enumeration of summary field names associated with this job
     * type.
     *
     * @return An enumeration of summary field names associated with this job
     *         type. The elements in the enumeration are instances of
     *         <code>java.lang.String</code>.
     */

    public Enumeration summaryFieldNames ()
    {
        // Each call returns a new enumeration that maps every SummaryFieldType to its name as it
        // goes, in the same order as summaryFieldTypes().
        return new Enumeration()
        {
            final Enumeration elements = summaryFieldTypes.elements();

            @Override
            public boolean hasMoreElements ()
            {
                return elements.hasMoreElements();
            } //end hasMoreElements

            @Override
            public Object nextElement ()
            {
                SummaryFieldType summaryFieldType = null;

                summaryFieldType = (SummaryFieldType) elements.nextElement();
                return summaryFieldType.getName();
            } //end nextElement
        };
    } //end summaryFieldNames


    /**
     * Returns an enumeration of summary field types associated with this job
     * type.
     *
     * @return An enumeration of summary field types associated with this job
     *         type. The elements in the enumeration are instances of
     *         <code>uk.co.dralaza.mobile.workmobile.SummaryFieldType</code>.
     */

    public Enumeration summaryFieldTypes ()
    {
        return summaryFieldTypes.elements();
    } //end summaryFieldTypes


    /**
     * Updates the given job summary with the job type's summary text.
     *
     * @param job The job data object.
     */

    public void updateJobSummaryText (JobDataObject job)
    {
        Vector summaryFields = null;
        Enumeration e = null;
        SummaryFieldType summaryFieldType = null;
        JobComponent component = null;
        SummaryField summaryField = null;
        String summary = null;

        //iterate over the job type's summary field
        summaryFields = new Vector();
        for (e = summaryFieldTypes.elements(); e.hasMoreElements(); )
        {
            summaryFieldType = (SummaryFieldType) e.nextElement();
            summaryField = null;
            /**
             * Default summary fields have IDs that range from -1 (job ID) to
             * -6 (estimated start time).
             */
            switch (summaryFieldType.getFieldId())
            {
            // -6 and -5 read the same estimated start value; -6 builds a time field and -5 a
            // date-time field.
            case -6:
                summaryField = SummaryField.createTime(
                    job.getEstimatedStartDateTime(),
                    summaryFieldType.getName());
                break;
            case -5:
                summaryField = SummaryField.createDateTime(
                    job.getEstimatedStartDateTime(),
                    summaryFieldType.getName());
                break;
            case -4:
                //job status string
                summary = job.getStatusString();
                summaryField =
                    SummaryField.createText(summary, summaryFieldType.getName());
                break;
            case -3:
                //job description
                summary = job.getDescription();
                summaryField =
                    SummaryField.createText(summary, summaryFieldType.getName());
                break;
            case -2:
                //job type name
                summary = name;
                summaryField =
                    SummaryField.createText(summary, summaryFieldType.getName());
                break;
            case -1:
                //job ID
                summaryField = SummaryField.createNumber(
                    job.getJobId(),
                    Integer.toString(job.getJobId()),
                    summaryFieldType.getName());
                break;
            default:
                // Custom field values are keyed by the field ID's decimal string. For example,
                // field 42 is looked up under "42".
                component = (JobComponent) job.getComponentValuesLookup().get(
                    Integer.toString(summaryFieldType.getFieldId()));
                // A missing component or a null value leaves summaryField null, and it then falls
                // through to the unknown text below.
                if (component != null && component.getValue() != null)
                {
                    summaryField = 
                            SummaryField.create(
                                    component.getValue(),
                                    summaryFieldType.getName(),
                                    summaryFieldType.getDataType());
                } //end if
            } //end switch
            // Every summary field type produces exactly one entry, so the job's list lines up
            // one-to-one with summaryFieldTypes.
            if (summaryField == null)
            {
                //summary field does not exist for job
                summaryField = SummaryField.createText(
                    Application.getText("APP_FIELD_UNKNOWN"),
                    summaryFieldType.getName());
            } //end if
            summaryFields.addElement(summaryField);
        } //end for
        //associate summary fields with job
        job.setSummaryFields(summaryFields.elements());
    } //end updateJobSummaryText
} //end JobType
