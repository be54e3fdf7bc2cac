/*
 * Builds one JobDataObject from a series of XML element callbacks by filling a map of job details
 * keyed by name. beginJob resets the map, the component table and the subform data, so it has to
 * come first for each job. beginJobTypeField creates the summary list; beginSummarySequenceField
 * appends to it, and endJobTypeField turns it into an array of field ids ordered by sequence.
 * beginJobField adds each field's component either to the top-level table or to the subform data,
 * and createJob stores both in the map and wraps it.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.JobComponent;
import uk.co.dralaza.mobile.components.JobComponentBuilder;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.xml.Attributes;

public final class JobBuilder
{
  /**
   * Default summary field codes as read from XML. beginSummarySequenceField stores each one as its
   * negative, so code 3 becomes field id -3.
   */
  private static final int XML_DEFAULT_SUMMARY_ID = 1;
  private static final int XML_DEFAULT_SUMMARY_TYPE = 2;
  private static final int XML_DEFAULT_SUMMARY_DESCRIPTION = 3;
  private static final int XML_DEFAULT_SUMMARY_STATUS = 4;
  private static final int XML_DEFAULT_SUMMARY_ESTIMATED_START_DATE = 5;
  private static final int XML_DEFAULT_SUMMARY_ESTIMATED_START_TIME = 6;

  /**
   * Named job values passed whole to the JobDataObject constructor; replaced on each beginJob.
   */
  private Hashtable jobDetails;
  private Hashtable componentLookup;
  private JobDataObject.PrepopulatedSubformData subformData;
  /**
   * Stored as UserName on every job this builder makes.
   */
  private final String username;
  private Vector jobTypeSummaryFieldDetails;

  public JobBuilder(String username)
  {
    super();
    this.username = username;
  }

  public void beginJob(final Attributes attributes)
  {
    this.jobDetails = new Hashtable();
    this.componentLookup = new Hashtable();
    this.subformData = new JobDataObject.PrepopulatedSubformData();

    this.jobDetails.put("RecordVersion",
                        new Integer(1));
    this.jobDetails.put("JobId", new Integer(attributes.getInt("JobId")));
    this.jobDetails.put("Revision",
                        new Integer(attributes.getInt("CurrentRevision")));
    this.jobDetails.put("Description",
                        attributes.getValue("Description"));
    this.jobDetails.put("UserName", username);
    this.jobDetails.put("EstimatedStartDateTime",
                        attributes.getValue("EstimatedJobStartDate"));

    // Priority stays a string, and an absent attribute defaults to "3".
    if (attributes.hasKey("Priority")) {
      this.jobDetails.put("Priority",
          attributes.getValue("Priority"));
    } else {
      this.jobDetails.put("Priority",
          "3");
    }
  }

  public void beginJobField(final Attributes attributes)
  {
    JobComponentBuilder builder = new JobComponentBuilder(attributes.getValue("UserFormFieldId"));
    // The field is editable when the attribute reads true or is missing entirely.
    builder.setUserEditable(attributes.getBoolean("MobileUserEditable")
                            || attributes.getValue("MobileUserEditable") == null);

    JobComponent component = builder.buildComponent();

    component.setValue(attributes.getValue("Value"));
    component.setExpressionOverridden(true);

    final String parentId = attributes.getValue("ParentUserFormFieldId");
    int subFormIndex = attributes.getInt("SubFormIndex");
    // A component belongs to a subform only when it has a non-zero parent id and a positive
    // SubFormIndex. Otherwise it goes in the top-level table, where a repeated id replaces the
    // earlier component.
    boolean subForm = parentId != null && !parentId.equals("0")
                      && subFormIndex > 0;

    if (subForm) {
      this.subformData.addComponentData(component, parentId,
                                        subFormIndex);
    } else {
      this.componentLookup.put(component.getId(), component);
    }
  }

  public void beginJobTypeField(final Attributes attributes)
  {
    this.jobDetails.put("JobTypeId",
                        new Integer(attributes.getInt("JobTypeId")));
    this.jobDetails.put("UserFormId",
                        new Integer(attributes.getInt("UserFormId")));
    this.jobDetails.put("JobTypeName",
                        attributes.getValue("Name"));
    this.jobDetails.put("JobTypeDescription",
                        attributes.getValue("Description"));

    // OnRouteStatus is stored only when present, so otherwise the map has no such key.
    if (attributes.getValue("OnRouteStatus") != null) {
      this.jobDetails.put("OnRouteStatus",
                          attributes.getValue("OnRouteStatus"));
    }

    // Starting a new list here drops summary fields from any earlier job type.
    this.jobTypeSummaryFieldDetails = new Vector();
  }

  public void beginSummarySequenceField(Attributes attr)
  {
    SummaryDetails detail = new SummaryDetails();
    int userField = attr.getInt("UserFormFieldId");
    int defaultFieldId = attr.getInt("DefaultSummaryFieldId");

    // A positive user field id wins over the default id. With neither, the field falls back to -1,
    // the same id that the default Id code maps to.
    if (userField > 0) {
      detail.fieldId = userField;
    } else {
      // Default summary fields are stored as negative field ids.
      if (defaultFieldId > 0) {
        switch (defaultFieldId) {
          case JobBuilder.XML_DEFAULT_SUMMARY_DESCRIPTION:
            defaultFieldId = -3;
            break;
          case JobBuilder.XML_DEFAULT_SUMMARY_ESTIMATED_START_DATE:
            defaultFieldId = -5;
            break;
          case JobBuilder.XML_DEFAULT_SUMMARY_ESTIMATED_START_TIME:
            defaultFieldId = -6;
            break;
          case JobBuilder.XML_DEFAULT_SUMMARY_ID:
            defaultFieldId = -1;
            break;
          case JobBuilder.XML_DEFAULT_SUMMARY_STATUS:
            defaultFieldId = -4;
            break;
          case JobBuilder.XML_DEFAULT_SUMMARY_TYPE:
            defaultFieldId = -2;
            break;
          // Unknown codes are logged and treated as the Id field, -1.
          default:
            Application
            .log(800,
                 "Unknown job default summary field id: "
                 + defaultFieldId, null);
            defaultFieldId = -1;
        }

        detail.fieldId = defaultFieldId;
      } else {
        Application
        .log(800,
             "Job summary field doesn't have a default id or a field id: "
             + attr.getValue("JobTypeSummarySequenceId"), null);
        detail.fieldId = -1;
      }
    }

    // Sequence only orders the fields in endJobTypeField and is not stored in the job.
    detail.sequence = attr.getInt("SummarySequence");

    jobTypeSummaryFieldDetails.addElement(detail);
  }

  public JobDataObject createJob()
  {
    // Puts the current component table and subform data into the same map that has been filled
    // since beginJob.
    this.jobDetails.put("ComponentsPL",
                        componentLookup);
    this.jobDetails.put("SubFormComponents",
                        this.subformData);
    return new JobDataObject(jobDetails);
  }

  public void endJobTypeField()
  {
    // Sorts ascending by sequence. Example: entries (fieldId 10, sequence 2) and (fieldId -3,
    // sequence 1) give the array [-3, 10].
    Collections.insertionSort(this.jobTypeSummaryFieldDetails,
                              new Collections.Comparator() {
      public int compare(Object o1,
                         Object o2)
      {
        SummaryDetails sd1 = (SummaryDetails) o1;
        SummaryDetails sd2 = (SummaryDetails) o2;
        return sd1.sequence - sd2.sequence;
      }
    });

    final int size = this.jobTypeSummaryFieldDetails.size();
    int[] summaryFieldIds = new int[size];

    for (int i = 0; i < size; i++) {
      summaryFieldIds[i] = ((SummaryDetails) this.jobTypeSummaryFieldDetails
                            .elementAt(i)).fieldId;
    }

    this.jobDetails.put("JobTypeSummaryFieldIds", 
                        summaryFieldIds);
  }

  /**
   * Pairs a summary field id with its sequence until endJobTypeField sorts and flattens them.
   */
  private static class SummaryDetails
  {
    int fieldId;
    int sequence;
  }
}
