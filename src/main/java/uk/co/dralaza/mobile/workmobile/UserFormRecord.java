package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.tagging.Tag;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.utils.Collections;

/** Interface for operations which are required on concrete instances of a form record, accessed via
 * {@link FormDetailsDataObject}, or on instances of instance update record classes. */
public interface UserFormRecord {
    /** The record status for records which are stored in the user's inbox */
    public static final int RECORD_STATUS_INBOX = 0;
    /** The record status for records which are stored in the user's drafts */
    public static final int RECORD_STATUS_DRAFT = 1;
    /** The record status for records which are stored in the user's outbox */
    public static final int RECORD_STATUS_OUTBOX = 2;
    /** The record status for subform records */
    public static final int RECORD_STATUS_SUBFORM = 3;
    /** The record status for the records collected in a subform working copy */
    public static final int RECORD_STATUS_SUBFORM_WORKING_COPY = 4;
    /** The record status for records which are currently being autosaved. Note that this status will prevent the record
     * from appearing in inbox, drafts etc */
    public static final int RECORD_STATUS_AUTOSAVE = 5;
    /** The record status for records which are a copy of another record */
    public static final int RECORD_STATUS_COPY = 7;
    /** The record status for records which have been sent successfully */
    public static final int RECORD_STATUS_SENT = 8;
    /** The record status for records which have been sent unconfirmed */
    public static final int RECORD_STATUS_SENT_UNCONFIRMED = 7;
    /**
     * The record status for subform records for records which are currently being autosaved. Note that this status will
     * prevent the record from appearing in inbox, drafts etc.
     */
    public static final int RECORD_STATUS_SUBFORM_AUTOSAVE = 6;

    /** Sort records based on date. Note that this will place newer records towards the beginning of the collection. */
    public static final Collections.Comparator COMPARATOR_DATES = new Collections.Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            UserFormRecord f1 = (UserFormRecord) o1;
            UserFormRecord f2 = (UserFormRecord) o2;
            // f1 is subtracted from f2 so later timestamps come first. The long difference is
            // reduced to -1/0/1 rather than cast to int; a gap of 3,000,000,000 ms cast to int
            // would wrap to a negative value.
            long i = f2.getTimestamp().getTime() - f1.getTimestamp().getTime();
            return i < 0 ? -1 : i == 0 ? 0 : 1;
        }

    };
    /** Sort records based on the autosave flag. Note that this will place autosave records towards the beginning of the
     * collection. */
    public static final Collections.Comparator COMPARATOR_AUTOSAVE = new Collections.Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            UserFormRecord f1 = (UserFormRecord) o1;
            UserFormRecord f2 = (UserFormRecord) o2;
            boolean isAutosave1 = f1.isAutosave();
            boolean isAutosave2 = f2.isAutosave();
            // Autosave records come before others. Two records with the same flag compare equal.
            return isAutosave1 == isAutosave2 ? 0 : isAutosave1 ? -1 : 1;
        }

    };

    public boolean checkBelongsToUser(final String theUsername);

    public int getAutosaveBaseRecordId();

    public Hashtable getComponentValuesLookup();

    public String getDocumentId();

    /** Return the background sound data attached to this record. */
    public String getFormBackgroundSoundId();

    public int getFormId();

    public int getId();

    public LocationInformation getLocation();

    public int getRecordStatus();

    /**
     * Scan the entire content of this record, looking for mediums which need to be retrieved from the server.
     */
    public HashSet getReferencedMUIDs(HashSet existingFileIDs, String deviceId);

    public SubformOwnershipData getSubformsData();

    public DateTime getTimestamp();

    public String getUsername();

    public boolean hasTag(Tag tag);

    /** Return true if this record is the current autosave for another record. */
    public boolean isAutosave();

    public boolean isDirty();

    /** Return true if this record is a subform record. */
    public boolean isSubform();

    /** Set the base record id if this record is an autosave of another record, or is the current autosave for another
     * record. */
    public void setAutosaveBaseRecordId(int id);

    public void setLocation(LocationInformation locationInfo);

    /** Set the overall record status. */
    public void setRecordStatus(int status);

    /** Set the subform ownership data for this record. Pass in an instance returned by
     * SubformOwnershipData#createFromWorkingCopyData(WorkingCopySubFormData), making sure the working copy data has
     * been saved before calling this method and saving the record. */
    public void setSubformsData(SubformOwnershipData subformOwnershipData);

    /** Set the tags passed in. */
    public void setTags(Enumeration tagList);

    public void setTimestamp(DateTime date);

    /** Get an enumeration of all tags which have been assigned to this record. */
    public Enumeration tags();

    public void updateBackgroundSoundData(String muid);

    public void updateComponentValues(Form form);

    public static class TagData {
        private static final String KEY_TAG_IDS = "TagIds";

        private final HashSet tags;

        TagData() {
            this.tags = new HashSet();
        }

        TagData(Enumeration e) {
            // Starts with exactly the tags in the enumeration.
            this.tags = new HashSet(e);
        }

        public static TagData createFromByteArray(byte[] tagData) {
            PersistenceLookup pl = PersistenceLookup.createFromByteArray(tagData);
            // Each tag is stored as one byte, as written by toByteArray.
            byte[] tagIds = pl.getByteArray(KEY_TAG_IDS);
            TagData tags = new TagData();
            for (int i = 0; i < tagIds.length; i++) {
                Tag curTag = Tag.getById(tagIds[i]);
                // Unknown tag ids are logged and dropped, so loading then saving removes them from
                // the stored data.
                if (curTag == null) {
                    Application
                            .log(
                                    900,
                                    "FormDetailsDataObject.TagData contained an invalid tag ID: " + tagIds[i],
                                    null);
                } else {
                    tags.tags.add(curTag);
                }
            }
            return tags;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            // Equality requires the exact same class, so a subclass instance is never equal to a
            // TagData.
            if (this.getClass() != obj.getClass()) return false;
            TagData other = (TagData) obj;
            if (!this.tags.equals(other.tags)) return false;
            return true;
        }

        /** @return true, if the {@link FormDetailsDataObject} has this tag. */
        public boolean hasTag(Tag tag) {
            return this.tags.contains(tag);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash depends only on the tag set, matching equals.
            result = prime * result + (this.tags == null ? 0 : this.tags.hashCode());
            return result;
        }

        /** Get an enumeration of these tags. */
        public Enumeration tags() {
            return this.tags.elements();
        }

        public byte[] toByteArray() {
            PersistenceLookup pl = new PersistenceLookup();
            // One byte per tag. Only ids in -128..127 come back unchanged through
            // createFromByteArray; for example, 200 is stored as -56.
            byte[] tagIds = new byte[this.tags.size()];
            int nextTagIDPos = 0;
            for (Enumeration e = this.tags.elements(); e.hasMoreElements();) {
                Tag tag = (Tag) e.nextElement();
                tagIds[nextTagIDPos++] = (byte) tag.getId();
            }
            pl.putByteArray(KEY_TAG_IDS, tagIds);
            return pl.toByteArray();
        }

    }

}
