package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/** Class for tracking down which components (on which forms) have subform records recorded on them. */
public class SubformOwnershipData {
    private static final String KEY_COMPONENT_DATA = "ComponentData";

    /**
     * Keyed by field id; each value holds the subform record ids recorded on that field.
     */
    private final Hashtable componentDataLookup;

    /** Create an empty instance. */
    public SubformOwnershipData() {
        componentDataLookup = new Hashtable();
    }

    /** Copy an instance. */
    public SubformOwnershipData(SubformOwnershipData toCopy) {
        // The copy is made by a serialize/deserialize round trip, so the new instance shares no
        // component data or id sets with toCopy. Later adds on one don't show in the other.
        SubformOwnershipData copy = SubformOwnershipData.deserialize(toCopy.serialize());
        componentDataLookup = copy.componentDataLookup;
    }

    /** Create an instance that accurately reflects the contents of the supplied &quot;working-copy&quot; subform
     * records data. */
    public static SubformOwnershipData createFromWorkingCopyData(WorkingCopySubFormData workingCopyData) {
        SubformOwnershipData ownershipData = new SubformOwnershipData();
        int count = 0;
        for (Enumeration e = workingCopyData.recordOwningFieldIds(); e.hasMoreElements();) {
            count++;
            // Garbage collection is requested for every record on WP8, and on iOS only every 10th
            // record (count 10, 20, 30...).
            if (WorkMobile.isCn1WP8 || (WorkMobile.isCn1IOS && ((count % 10) == 0))) {
                // Add GCs for WP8 or after every 10 records on iOS
                WorkMobile.attemptGarbageCollection();
            }
            Integer fieldId = (Integer) e.nextElement();
            SubformComponentData componentData = new SubformComponentData(fieldId.intValue());
            for (Enumeration f = workingCopyData.getComponentSubFormsData(fieldId.intValue()).subFormRecords(); f
                    .hasMoreElements();) {
                FormDetailsDataObject subFormRecord = (FormDetailsDataObject) f.nextElement();
                componentData.recordIds.add(subFormRecord.getId());
            }
            // A field whose subform has no records still gets an entry, so
            // getSubformRecordOwningFieldIds reports it with an empty id set.
            ownershipData.componentDataLookup.put(fieldId.intValue(), componentData);
        }

        return ownershipData;
    }

    /** Deserialize from a byte array, presumably returned by SubformOwnershipData#serialize(). The byte array should
     * not be empty or null, although this is not checked. */
    public static SubformOwnershipData deserialize(byte[] b) {
        SubformOwnershipData data = new SubformOwnershipData();
        PersistenceLookup pl = PersistenceLookup.createFromByteArray(b);
        // Bytes that don't parse into a lookup give an empty instance rather than an exception.
        if (pl != null) {
            PersistenceLookup[] componentDataPL = pl.getPersistenceLookupArray(KEY_COMPONENT_DATA);
            for (int i = 0; i < componentDataPL.length; i++) {
                SubformComponentData componentData = SubformComponentData.createFromPersistenceLookup(componentDataPL[i]);
                // A later entry with the same field id replaces an earlier one.
                data.componentDataLookup.put(componentData.fieldId, componentData);
            }
        }
        return data;
    }

    /** Add a subform record to this ownership data object. */
    public void addRecordId(int recordId, int fieldId) {
        SubformComponentData componentData = (SubformComponentData) componentDataLookup.get(fieldId);
        if (componentData == null) {
            componentData = new SubformComponentData(fieldId);
            componentDataLookup.put(fieldId, componentData);
        }
        // recordIds is a set, so adding an id a field already owns leaves it unchanged.
        componentData.recordIds.add(new Integer(recordId));
    }

    /** Get an enumeration of all subform record ids in this ownership data object with overlapping record ids
     * removed. */
    public Enumeration getAllSubformRecordIds() {
        // A record id owned by two fields is returned once.
        HashSet ids = new HashSet();
        for (Enumeration e = componentDataLookup.elements(); e.hasMoreElements();) {
            SubformComponentData componentData = (SubformComponentData) e.nextElement();
            ids.addAll(componentData.recordIds);
        }
        return ids.elements();
    }

    /** Get a total of all subform records in this ownership data object (not nec. unique). */
    public int getSubformRecordCount() {
        // Per-field counts are summed, so an id on two fields counts twice. For example, id 5 on
        // fields 1 and 2 gives 2 here, while getAllSubformRecordIds yields one id.
        int total = 0;
        for (Enumeration e = componentDataLookup.elements(); e.hasMoreElements();) {
            SubformComponentData componentData = (SubformComponentData) e.nextElement();
            total += componentData.getSubformRecordCount();
        }
        return total;
    }

    /** Get an enumeration of the ids of all digital subform records owned by this record for a given field. */
    public Enumeration getSubformRecordIdsForField(int fieldId) {
        SubformComponentData componentData = (SubformComponentData) componentDataLookup.get(fieldId);
        // An unknown field gives an empty enumeration, never null.
        return componentData != null ? componentData.recordIds.elements() : new Vector().elements();
    }

    /** Get an enumeration of all field ids for this record for which digital subform records are known to exist. */
    public Enumeration getSubformRecordOwningFieldIds() {
        return componentDataLookup.keys();
    }

    /** No longer used; always returns false without modifying this object. */
    @Deprecated
    public boolean removeOrphanedSubformRecordIds(HashSet validSubformRecordIds) {
        return false;
    }

    /** Serialize to a byte array. */
    public byte[] serialize() {
        PersistenceLookup pl = new PersistenceLookup();
        // The array is sized from size() and filled by walking elements(), so the lookup must not
        // change while this runs.
        PersistenceLookup[] componentDataPL = new PersistenceLookup[componentDataLookup.size()];
        Enumeration componentDataEnum = componentDataLookup.elements();
        for (int i = 0; i < componentDataPL.length; i++) {
            componentDataPL[i] = ((SubformComponentData) componentDataEnum.nextElement()).toPersistenceLookup();
        }
        pl.putPersistenceLookupArray(KEY_COMPONENT_DATA, componentDataPL);
        return pl.toByteArray();
    }

    /** The subform record ids owned by a single component field. */
    private static class SubformComponentData {
        private static final String KEY_FIELD_ID = "FieldID";
        private static final String KEY_RECORD_IDS = "RecordIDs";

        final HashSet recordIds = new HashSet();
        final int fieldId;

        public SubformComponentData(int fieldId) {
            this.fieldId = fieldId;
        }

        public SubformComponentData(Integer fieldId) {
            this(fieldId.intValue());
        }

        /** Create a {@link SubformComponentData} instance from the passed-in {@link PersistenceLookup} instance, which
         * should have been created by SubformComponentData#toPersistenceLookup(). */
        public static SubformComponentData createFromPersistenceLookup(PersistenceLookup componentDataPL) {
            // Reads the FieldID and RecordIDs keys written by toPersistenceLookup.
            SubformComponentData componentData = new SubformComponentData(componentDataPL.getInt(KEY_FIELD_ID));
            int[] ids = componentDataPL.getIntArray(KEY_RECORD_IDS);
            for (int i = 0; i < ids.length; i++) {
                componentData.recordIds.add(new Integer(ids[i]));
            }
            return componentData;
        }

        /** Return the number of subform records on this component for this record. */
        public int getSubformRecordCount() {
            return recordIds.size();
        }

        /** Serialize into a {@link PersistenceLookup}. */
        public PersistenceLookup toPersistenceLookup() {
            PersistenceLookup pl = new PersistenceLookup();
            pl.putInt(KEY_FIELD_ID, fieldId);
            // Converted to a Vector for indexed access. The stored order follows the set's
            // iteration order, not insertion order.
            Vector record_ids_vec = recordIds.toVector();
            int[] record_ids = new int[recordIds.size()];
            for (int i = 0; i < record_ids.length; i++) {
                record_ids[i] = ((Integer) record_ids_vec.elementAt(i)).intValue();
            }
            pl.putIntArray(KEY_RECORD_IDS, record_ids);
            return pl;
        }

    }
}
