/*
 * Builds the XML body of the "upload" method from a list of saved form and job records. Each
 * constructor clones and reorders the records so that subform records come first. It then gives
 * each record an action id counting up from 1 and links every subform's action id to the action id
 * and field of the record that owns it. The second constructor also narrows the list to one chosen
 * record and its subforms. getActionData wraps the records written by serializeUserFormAction in a
 * Response element, and the background recording setters only affect the output if called before
 * it.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.JobComponent;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataObject;
import uk.co.dralaza.mobile.workmobile.JobDataObject;
import uk.co.dralaza.mobile.workmobile.UserFormRecord;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.xml.Utils;

public final class UploadAction extends Action {

    /**
     * Record id to action id for every record that is not a job. Subform lookups read only this
     * map.
     */
    private final Hashtable actionIdLookup = new Hashtable();

    /**
     * Record id to action id for JobDataObject records, kept apart so that a job and a form
     * sharing an id each keep their own action id.
     */
    private final Hashtable jobActionIdLookup = new Hashtable();

    private final String userName;

    /**
     * Action id to the id of the field that owns that subform record; 0 for a record with no
     * parent.
     */
    private final Hashtable parentFieldIdLookup = new Hashtable();

    /**
     * Action id to the owning record's action id. The value 0 marks a top-level record, and only
     * such records may get the BackgroundRecording attribute.
     */
    private final Hashtable parentActionIdLookup = new Hashtable();

    private String backgroundSoundId = null;

    /**
     * Trimmed in place to the part after its last '/' the first time it is written, so later
     * records reuse the trimmed name.
     */
    private String zipFileName = null;

    /**
     * Cloned and sorted in the constructors, and replaced by a filtered list in the second
     * constructor when isAutoSave is false. getUserFormRecordList returns it.
     */
    private Vector userFormRecordList;

    public UploadAction(final String user, final Vector userFormRecordList) {
        this.userName = user;
        this.userFormRecordList = Collections.clone(userFormRecordList);

        // Orders subform records before all others and treats two records of the same kind as
        // equal. Subforms come first so their action ids already exist when their owner looks them
        // up below.
        final Collections.Comparator comparator = new Collections.Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                final UserFormRecord f1 = (UserFormRecord)o1;
                final UserFormRecord f2 = (UserFormRecord)o2;
                final boolean is1 = f1.isSubform();
                final boolean is2 = f2.isSubform();
                return (is1 == is2) ? 0 : is1 ? -1 : 1;
            }
        };

        Collections.insertionSort(this.userFormRecordList, comparator);

        // Action ids start at 1 because 0 is the no-parent value in the parent maps. Example: main
        // form A owns subform S through field 5. The sort puts S first, so S gets 1 and A gets 2,
        // and processing A sets parentFieldIdLookup[1]=5 and parentActionIdLookup[1]=2.
        int counter = 1;
        {
            final Enumeration userFormRecords = this.userFormRecordList.elements();
            while (userFormRecords.hasMoreElements()) {
                final UserFormRecord userFormRecord = (UserFormRecord)userFormRecords.nextElement();
                final Integer actionId = new Integer(counter);
                final Hashtable lookup;
                if (userFormRecord instanceof JobDataObject) {
                    lookup = this.jobActionIdLookup;
                }
                else {
                    lookup = this.actionIdLookup;
                }

                lookup.put(userFormRecord.getId(), actionId);

                // These defaults mark the record as top-level. If the record is a subform, its
                // owner comes later in the sorted order and overwrites them.
                this.parentFieldIdLookup.put(actionId, new Integer(0));
                this.parentActionIdLookup.put(actionId, new Integer(0));

                final Enumeration fieldIdsEnumeration = userFormRecord.getSubformsData().getSubformRecordOwningFieldIds();
                while (fieldIdsEnumeration.hasMoreElements()) {
                    final Integer fieldId = (Integer)fieldIdsEnumeration.nextElement();
                    final Enumeration subformRecordIds = userFormRecord.getSubformsData().getSubformRecordIdsForField(fieldId);
                    while (subformRecordIds.hasMoreElements()) {
                        final Object subformRecordId = subformRecordIds.nextElement();
                        // Subform records are looked up only in the non-job map.
                        final Object subformRecordAction = this.actionIdLookup.get(subformRecordId);
                        this.parentFieldIdLookup.put(subformRecordAction, fieldId);
                        this.parentActionIdLookup.put(subformRecordAction, actionId);
                    }
                }

                ++counter;
            }
        }
    }

    public UploadAction(final String user, final Vector userFormRecordList, final int recordId, final boolean isJob) {
        this(user, userFormRecordList, recordId, isJob, false);
    }

    /**
     * Uses the same numbering as the first constructor, but keeps only the record with id recordId
     * of the requested type (a job when isJob, a form otherwise) together with its subforms. With
     * isAutoSave, the record is matched by its autosave base id, its subforms are found through
     * their autosave copies, and the list is left unfiltered.
     */
    public UploadAction(final String user, final Vector userFormRecordList, final int recordId, final boolean isJob,
            final boolean isAutoSave) {
        this.userName = user;
        this.userFormRecordList = Collections.clone(userFormRecordList);

        // ids of the form records to upload
        final Vector uploadFormList = new Vector();
        // ids of the job records to upload
        final Vector uploadJobList = new Vector();

        // sort UserFormRecords into subforms and main form groups
        final Collections.Comparator comparator = new Collections.Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                final UserFormRecord f1 = (UserFormRecord)o1;
                final UserFormRecord f2 = (UserFormRecord)o2;
                final boolean is1 = f1.isSubform();
                final boolean is2 = f2.isSubform();
                return (is1 == is2) ? 0 : is1 ? -1 : 1;
            }
        };

        Collections.insertionSort(this.userFormRecordList, comparator);

        // find the record being uploaded and collect the ids of its subform records,
        // recording the parent form and field of each subform
        int catCounter = 1;
        {
            final Enumeration userFormRecords = this.userFormRecordList.elements();
            while (userFormRecords.hasMoreElements()) {
                final UserFormRecord userFormRecord = (UserFormRecord)userFormRecords.nextElement();
                final Integer actionId = new Integer(catCounter);
                final Hashtable lookup;
                if ((userFormRecord != null) && (userFormRecord instanceof JobDataObject)) {
                    lookup = this.jobActionIdLookup;
                }
                else {
                    lookup = this.actionIdLookup;
                }

                lookup.put(userFormRecord.getId(), actionId);

                this.parentFieldIdLookup.put(actionId, new Integer(0));
                this.parentActionIdLookup.put(actionId, new Integer(0));

                // True for a JobDataObject when isJob, or for a FormDetailsDataObject otherwise.
                // Any other record type never matches.
                final boolean matchesType = !((isJob && !(userFormRecord instanceof JobDataObject))
                        || (!isJob && !(userFormRecord instanceof FormDetailsDataObject)));
                int targetId = userFormRecord.getId();
                if (isAutoSave) {
                    targetId = userFormRecord.getAutosaveBaseRecordId();
                }

                // Records that do not match still use up an action id, so ids follow positions in
                // the sorted list.
                if ((targetId != recordId) || !matchesType) {
                    ++catCounter;
                    continue;
                }

                if (userFormRecord instanceof FormDetailsDataObject) {
                    // Without isAutoSave, recordId equals this record's own id, which is what the
                    // filter below compares against.
                    uploadFormList.addElement(new Integer(recordId));
                }
                else {
                    uploadJobList.addElement(new Integer(recordId));
                }

                Integer fieldId = null;
                final Enumeration fieldIdsEnumeration = userFormRecord.getSubformsData().getSubformRecordOwningFieldIds();
                while (fieldIdsEnumeration.hasMoreElements()) {
                    fieldId = (Integer)fieldIdsEnumeration.nextElement();
                    final Enumeration subformRecordIds = userFormRecord.getSubformsData().getSubformRecordIdsForField(fieldId);

                    // for an auto-save of an existing record, look up the record whose base is the subform
                    if (isAutoSave) {
                        // For each subform id, scans the caller's list for a record whose autosave
                        // base id equals it. The last such record wins, and a subform with no
                        // autosave copy is skipped. Example: subform 30 with an autosave copy 45
                        // adds 45 to uploadFormList and links 45's action id to this record and
                        // this field.
                        int subformId = -1;

                        while (subformRecordIds.hasMoreElements()) {
                            final Object id = subformRecordIds.nextElement();

                            subformId = -1;
                            for (int i = 0; i < userFormRecordList.size(); i++) {
                                final UserFormRecord dataRecord = (UserFormRecord)userFormRecordList.elementAt(i);
                                if (dataRecord.getAutosaveBaseRecordId() == ((Integer)id).intValue()) {
                                    subformId = dataRecord.getId();
                                }
                            }

                            if (subformId == -1) {
                                continue;
                            }

                            @SuppressWarnings("boxing")
                            final Integer compatSubformId = subformId;

                            uploadFormList.addElement(compatSubformId);

                            // sfId is null when the subform has no action id, and then no parent
                            // link is written.
                            final Object sfId = this.actionIdLookup.get(compatSubformId);
                            if (sfId != null) {
                                this.parentFieldIdLookup.put(sfId, fieldId);
                                this.parentActionIdLookup.put(sfId, actionId);
                            }
                        }
                    }
                    // otherwise just add all available subforms
                    else {
                        // Every subform id of this field is queued for upload unchanged.
                        while (subformRecordIds.hasMoreElements()) {
                            final Object id = subformRecordIds.nextElement();

                            uploadFormList.addElement(id);

                            final Object sfId = this.actionIdLookup.get(id);
                            if (sfId != null) {
                                this.parentFieldIdLookup.put(sfId, fieldId);
                                this.parentActionIdLookup.put(sfId, actionId);
                            }
                        }
                    }

                }

                // Without auto-save the loop stops at the first matching record, and the filter
                // below keeps no later record but its subforms. An auto-save keeps every record,
                // so the numbering goes on.
                if (!isAutoSave) {
                    break;
                }
                ++catCounter;
            }
        }

        // Used only when isAutoSave is false; with isAutoSave the sorted clone is kept whole.
        final Vector filteredList = new Vector();
        if (!isAutoSave) {
            // keep only the records collected above
            for (int catCounter2 = 0; catCounter2 < this.userFormRecordList.size(); catCounter2++) {
                final UserFormRecord userFormRecord2 = (UserFormRecord)this.userFormRecordList.elementAt(catCounter2);

                final int recId = userFormRecord2.getId();

                boolean subform = userFormRecord2.isSubform();
                // A record with status 7 counts as a subform only when it has no subform records
                // of its own. Otherwise it must match recordId and type like a main record.
                if (userFormRecord2.getRecordStatus() == 7) {
                    subform = (userFormRecord2.getSubformsData() == null)
                            || (userFormRecord2.getSubformsData().getSubformRecordCount() <= 0);
                }

                boolean passed;
                if (subform) {
                    passed = true;
                }
                else {
                    int recId2 = userFormRecord2.getId();
                    if (isAutoSave) {
                        recId2 = userFormRecord2.getAutosaveBaseRecordId();
                    }

                    passed = !((isJob && !(userFormRecord2 instanceof JobDataObject)) || (recId2 != recordId)
                            || (!isJob && !(userFormRecord2 instanceof FormDetailsDataObject)));
                }

                // Passing is not enough: the record is kept only if its id was collected above.
                // Forms are checked against uploadFormList, and every other type against
                // uploadJobList. Example: recordId 8 as a form with subforms 30 and 31 keeps
                // records 8, 30 and 31 and drops the rest.
                if (passed) {
                    final Vector matchList;
                    if (userFormRecord2 instanceof FormDetailsDataObject) {
                        matchList = uploadFormList;
                    }
                    else {
                        matchList = uploadJobList;
                    }

                    boolean found = false;
                    for (int n = 0; n < matchList.size(); n++) {
                        if (recId == ((Integer)matchList.elementAt(n)).intValue()) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        filteredList.addElement(userFormRecord2);
                    }
                }
            }

            // Kept records stay in sorted order, with subforms first.
            this.userFormRecordList = filteredList;
        }
    }

    /**
     * Appends one UserFormAction element per record whose username equals this.userName, in list
     * order. Records of other users produce no output. The field-action counter starts at 0 and
     * runs across all records, so field action ids are unique within one request.
     */
    private void serializeUserFormAction(final StringBuffer buffer) {
        int counter = 0;
        {
            final Enumeration userFormRecords = this.userFormRecordList.elements();
            while (userFormRecords.hasMoreElements()) {
                final UserFormRecord userFormRecord = (UserFormRecord)userFormRecords.nextElement();
                Integer actionId;
                boolean job = false;

                // Job records take their action id from the job map instead.
                actionId = (Integer)this.actionIdLookup.get(userFormRecord.getId());
                if (userFormRecord instanceof JobDataObject) {
                    job = true;
                    actionId = (Integer)this.jobActionIdLookup.get(userFormRecord.getId());
                }

                String timeStamp = userFormRecord.getTimestamp().toString(TimeZone.getDefault());
                // On the CN1 WP8 port, the timestamp is moved forward by the host's timezone
                // offset, taken in hours and turned into milliseconds (1.0 adds 3600000). It is
                // then formatted without a time-zone argument.
                if (WorkMobile.isCn1WP8) {
                    final DateTime cdate = userFormRecord.getTimestamp();
                    cdate.setTime((long)(cdate.getTime() + (Application.getHost().getTimezoneOffset() * (1000 * 60 * 60))));
                    timeStamp = cdate.toString();

                    final String localeString = Application.getHost().getDeviceLocale();
                    WorkMobile.hasLocaleDST(localeString);
                }

                int userFormId = 0;
                String documentId = null;
                int jobId = 0;
                int jobStatus = 0;
                boolean serializeFieldValues = true;
                if (job) {
                    final JobDataObject jobRecord = (JobDataObject)userFormRecord;

                    jobStatus = jobRecord.getJobStatus();
                    // A rejected job sends UserFormId 0 and no field values.
                    userFormId = (jobStatus == JobDataObject.JOB_STATUS_REJECTED) ? 0 : jobRecord.getFormId();
                    serializeFieldValues = jobStatus != JobDataObject.JOB_STATUS_REJECTED;

                    documentId = jobRecord.getDocumentId();
                    // The value "UNSET" means there is no document id, and the DocumentId
                    // attribute is then left out.
                    if (documentId.compareTo("UNSET") == 0) {
                        documentId = null;
                    }

                    jobId = jobRecord.getJobId();
                }
                else if (userFormRecord instanceof FormDetailsDataObject) {
                    final FormDetailsDataObject formRecord = (FormDetailsDataObject)userFormRecord;

                    userFormId = formRecord.getFormId();

                    documentId = formRecord.getDocumentId();
                    if (documentId.compareTo("UNSET") == 0) {
                        documentId = null;
                    }
                }
                else {
                    // Only job and form records can be written. Any other type stops serialization
                    // with this exception, partway through the buffer.
                    throw new IllegalArgumentException("cannot serialize UserFormRecord type "
                            + userFormRecord.getClass().getName());
                }

                if (this.userName.equals(userFormRecord.getUsername())) {
                    buffer.append("<UserFormAction " + "UserFormActionId=\"" + actionId + "\" " + "Sys_CreatedDateTime=\""
                            + timeStamp + "\" " + "ResponseId=\"" + 0 + "\" " + "UserFormId=\"" + userFormId + "\" "
                            + "JobId=\"" + jobId + "\" ");

                    if (documentId != null) {
                        buffer.append("DocumentId=\"" + documentId + "\" ");
                    }

                    final LocationInformation locationInformation = userFormRecord.getLocation();

                    buffer.append("Longitude=\"" + locationInformation.getLongitude() + "\" " + "Latitude=\""
                            + locationInformation.getLatitude() + "\" " + "Radius=\"" + locationInformation.getAccuracy() + "\" "
                            + "LocationStatus=\"" + locationInformation.getStatus() + "\" ");

                    final Integer parentActionId = (Integer)this.parentActionIdLookup.get(actionId);

                    // BackgroundRecording is added only to top-level records, and only when both
                    // setters supplied values. Example: sound id "s1", form 42 and zip name
                    // "dir/rec.zip" give BackgroundRecording="s1/42/rec.zip".
                    if ((this.backgroundSoundId != null) && (this.zipFileName != null)
                            && (parentActionId.intValue() == 0)) {

                        // extract the filename following / if there is one
                        if (this.zipFileName.indexOf("/") != -1) {
                            final String tmpName = this.zipFileName;
                            this.zipFileName = tmpName.substring(tmpName.lastIndexOf('/') + 1);
                        }

                        buffer.append("BackgroundRecording=\"" + this.backgroundSoundId + "/" + userFormId + "/"
                                + this.zipFileName + "\" ");
                    }

                    if (job) {
                        final JobDataObject jobRecord = (JobDataObject)userFormRecord;
                        // Jobs carry their status and the XML-encoded rejection reason in place of
                        // the parent links.
                        buffer.append("JobStatusId=\"" + jobRecord.getJobStatus() + "\" " + "Narrative=\""
                                + Utils.encode(jobRecord.getRejectionReason()) + "\" ");
                    }
                    else {
                        // Forms always write the parent ids; a top-level form gets 0 and 0.
                        buffer.append("ParentFormActionId=\"" + this.parentActionIdLookup.get(actionId) + "\" "
                                + "ParentFormFieldId=\"" + this.parentFieldIdLookup.get(actionId) + "\" ");
                    }

                    buffer.append(">\n");

                    if (serializeFieldValues) {
                        buffer.append("<UserFormFieldActionList>\n");

                        final Hashtable fieldActions;
                        fieldActions = userFormRecord.getComponentValuesLookup();

                        final Enumeration fieldActionsEnumeration = fieldActions.keys();

                        while (fieldActionsEnumeration.hasMoreElements()) {

                            // Keys of the component value lookup are field ids. Null keys and keys
                            // ending in the marker character tested here are not written.
                            final String fieldId = (String)fieldActionsEnumeration.nextElement();

                            if ((fieldId == null) || fieldId.endsWith("\u0091")) {
                                continue;
                            }

                            final Object fieldValueObject = fieldActions.get(fieldId);

                            String fieldValue;
                            // Job values are JobComponent objects read through getValue, and form
                            // values are plain strings. Both are XML-encoded before going into the
                            // attribute.
                            fieldValue = job ? ((JobComponent)fieldValueObject).getValue() : (String)fieldValueObject;

                            fieldValue = Utils.encode(fieldValue);
                            buffer.append("<UserFormFieldAction " + "UserFormFieldActionId=\"" + counter + "\" "
                                    + "Sys_CreatedDateTime=\"" + timeStamp + "\" " + "FieldValue=\"");
                            buffer.append(fieldValue);
                            buffer.append("\" UserFormActionId=\"" + actionId + "\" " + "UserFormFieldId=\"" + fieldId
                                    + "\" />\n");

                            ++counter;
                        }

                        buffer.append("</UserFormFieldActionList>\n");
                    }
                    buffer.append("</UserFormAction>\n");
                }
            }
        }
    }

    @Override
    protected String getActionData() {
        final StringBuffer buffer = new StringBuffer();

        {
            // Era 1 is AD in the Gregorian calendar. The offset computed here is used only on the
            // WP8 path; elsewhere the timestamp is the current time formatted in the default zone.
            String timeStamp = DateTime.now().toString(TimeZone.getDefault());
            final Calendar date = Calendar.getInstance(TimeZone.getDefault());
            int offset = TimeZone.getDefault().getOffset(1, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                    date.get(Calendar.DATE), date.get(Calendar.DAY_OF_WEEK),
                    (date.get(Calendar.HOUR_OF_DAY) * 3600000) + (date.get(Calendar.MINUTE) * 60000)
                            + (date.get(Calendar.SECOND) * 1000) + date.get(Calendar.MILLISECOND));

            final String localeString = Application.getHost().getDeviceLocale();

            // on the CN1 WP8 port a locale with DST gets a fixed one hour offset
            if (WorkMobile.isCn1WP8 && WorkMobile.hasLocaleDST(localeString)) {
                offset = 3600000;
            }

            if (WorkMobile.isCn1WP8) {
                offset += (int)(Application.getHost().getTimezoneOffset() * 1000.0 * 60.0 * 60.0);

                final DateTime cdate = DateTime.now();
                cdate.setTime(cdate.getTime() + offset);
                timeStamp = cdate.toString(TimeZone.getDefault());
            }

            // The same timestamp fills both date attributes, ResponseId is always 0, and the user
            // name is XML-encoded.
            buffer.append("<Response " + "ResponseId=\"" + 0 + "\" " + "Sys_CreatedDateTime=\"" + timeStamp + "\" "
                    + "ResponseUserName=\"" + Utils.encode(this.userName) + "\" " + "ResponseDateTime=\"" + timeStamp + "\">\n");

            buffer.append("<UserFormActionList>\n");
            this.serializeUserFormAction(buffer);
            buffer.append("</UserFormActionList>\n");

            buffer.append("</Response>\n");
        }

        return buffer.toString();
    }

    @Override
    protected String getMethodName() {
        return "upload";
    }

    /**
     * Returns the sorted, and possibly filtered, list in the order its records are serialized.
     */
    public Vector getUserFormRecordList() {
        return this.userFormRecordList;
    }

    /**
     * Both setters must be called with non-null values before getActionData for the
     * BackgroundRecording attribute to appear.
     */
    public void setBackgroundSoundId(final String backgroundSoundId) {
        this.backgroundSoundId = backgroundSoundId;
    }

    public void setZipFileName(final String zipFileName) {
        this.zipFileName = zipFileName;
    }

}
