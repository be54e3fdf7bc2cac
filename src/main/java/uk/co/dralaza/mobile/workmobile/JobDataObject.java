package uk.co.dralaza.mobile.workmobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.JobComponent;
import uk.co.dralaza.mobile.components.JobComponentBuilder;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.tagging.Tag;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.utils.Strings;

/**
 * Job Object. Encapsulates a job and its retrieval methods.
 * <p>
 * <br></br>
 * The class is based on a hashtable which is read and written during persistence.
 */
public final class JobDataObject extends DataObject implements UserFormRecord {

	/**
	 * Used to hold (custom) summary field values.
	 */
	private static class SummaryValuesData {

		/**
		 * Key for storing field names.
		 */
		private static final String KEY_FIELD_NAMES = "FieldNames";

		/**
		 * Key for storing values.
		 */
		private static final String KEY_VALUES = "Values";

		/**
		 * Key for storing data types.
		 */
		private static final String KEY_DATATYPES = "DataTypes";

		/**
		 * The number of keys in the underlying {@link PersistenceLookup} object.
		 */
		private static final int KEY_COUNT = 3;

		/**
		 * Creates an instance based on the specified byte array data.
		 *
		 * @param data
		 *            The source data.
		 * @return A {@link SummaryValuesData} object.
		 */
		public static SummaryValuesData createFromByteArray(byte[] data)
		{
			SummaryValuesData svd = new SummaryValuesData();
			PersistenceLookup lookup = PersistenceLookup.createFromByteArray(data);

			// The three arrays are parallel and are written in the same index order by
			// toByteArray. The loop follows fieldNames, so values and dataTypes must be at least
			// as long.
			String[] fieldNames = lookup.getStringArray(KEY_FIELD_NAMES);
			String[] values = lookup.getStringArray(KEY_VALUES);
			int[] dataTypes = lookup.getIntArray(KEY_DATATYPES);

			for (int i = 0 ; i < fieldNames.length ; ++i)
				svd.values.addElement(SummaryField.create(values[i],fieldNames[i],dataTypes[i]));

			return svd;
		}
		/**
		 * The collection of values.
		 */
		private final Vector values = new Vector();

		/**
		 * Creates a new instance.
		 */
		private SummaryValuesData()
		{
		}

		/**
		 * Retrieves the number of values.
		 *
		 * @return The value count.
		 */
		public int getCount()
		{
			return values.size();
		}

		/**
		 * Retrieves a summary field based on its (collection) index.
		 *
		 * @param index
		 *            The index of the summary field to retrieve.
		 * @return The requested summary field.
		 */
		public SummaryField getSummary(int index)
		{
			return (SummaryField)values.elementAt(index);
		}

		/**
		 * Retrieves a summary field based on its (<i>custom</i>) field name.
		 *
		 * @param fieldName
		 *            The field name.
		 * @return A {@link SummaryField} object, or <code>null</code> if no field
		 *         has the specified name.
		 */
		public SummaryField getSummary(String fieldName)
		{
			// Returns the first field whose name matches, so a later field with the same name is
			// never found.
			SummaryField summaryField = null;
			for(Enumeration e = values.elements() ; e.hasMoreElements() ; )
			{
				summaryField = (SummaryField)e.nextElement();
				if (summaryField.getFieldName().equals(fieldName))
					break;
				else
					summaryField = null;
			}

			return summaryField;
		}

		/**
		 * Writes this object to a byte array.
		 *
		 * @return The byte array that contains the data.
		 */
		public byte[] toByteArray() {
			// KEY_COUNT matches the three keys written below.
			PersistenceLookup lookup = new PersistenceLookup(KEY_COUNT);
			String[] fieldNames = new String[getCount()];
			String[] values = new String[getCount()];
			int[] dataTypes = new int[getCount()];

			for (int i = 0, l = getCount() ; i < l ; ++i)
			{
				SummaryField sf = getSummary(i);
				fieldNames[i] = sf.getFieldName();
				values[i] = sf.getValue();
				dataTypes[i] = sf.getDataType();
			}

			lookup.putStringArray(KEY_FIELD_NAMES,fieldNames);
			lookup.putStringArray(KEY_VALUES,values);
			lookup.putIntArray(KEY_DATATYPES,dataTypes);

			return lookup.toByteArray();
		}
	}

	/**
	 * Used to allow efficient storage of pre-populated subform data.
	 * <p>
	 * This class uses the {@link #serialize()} and
	 * {@link #PrepopulatedSubformData(byte[])} methods to keep the data in it "lazy": data is only restored
	 * when required, as opposed to as soon as possible.
	 */
	public static class PrepopulatedSubformData {

		/**
		 * Storage for data.
		 */
		private Hashtable data;

		/**
		 * Creates a new instance.
		 */
		public PrepopulatedSubformData()
		{
			// Exactly one of data and rawData is non-null. This constructor starts deserialized,
			// the private one starts serialized, and deserialize and serialize switch between the
			// two states.
			data = new Hashtable();
		}

		/**
		 * Internal use: creates a new instance with a pre-populated serialized representation.
		 *
		 * @param rawData
		 *            The serialized data.
		 */
		private PrepopulatedSubformData(final byte[] rawData)
		{
			this.rawData = rawData;
		}

		/**
		 * Deserializes pre-populated subform data.
		 */
		private void deserialize()
		{
			// Every accessor calls this first, so the bytes are parsed at most once between
			// serializations.
			if (data != null)
				return;	// already deserialized.

			data = new Hashtable();
			PersistenceLookup pl = PersistenceLookup.createFromByteArray(rawData);
			for (Enumeration subformFieldIds = pl.keys() ; subformFieldIds.hasMoreElements() ; )
			{
				String subformFieldId = (String)subformFieldIds.nextElement();
				Vector entries = new Vector();

				PersistenceLookup[] subCompLookupArr = pl.getPersistenceLookupArray(subformFieldId);
				for (int i = 0 ; i < subCompLookupArr.length ; ++i)
				{
					PersistenceLookup subCompLookup = subCompLookupArr[i];
					Hashtable subComp = new Hashtable();
					for (Enumeration kets = subCompLookup.keys() ; kets.hasMoreElements() ; )
					{
						String cid = (String)kets.nextElement();
						PersistenceLookup jcLookup = subCompLookup.getPersistenceLookup(cid);
						JobComponent jc = new JobComponent(jcLookup);
						subComp.put(cid,jc);
					}
					entries.addElement(subComp);
				}
				data.put(subformFieldId,entries);
			}

			// Dropping the bytes is what lets serialize rebuild from the tables. If they were
			// kept, serialize would return them and lose every later addComponentData.
			rawData = null;
		}

		/**
		 * Adds component data to an internal data structure, ready for serialization.
		 *
		 * @param newComponent
		 *            A {@link JobComponent} object.
		 * @param subformFieldId
		 *            The subform field id.
		 * @param subformIndex
		 *            The subform index (1-based).
		 */
		public void addComponentData(JobComponent newComponent, String subformFieldId, int subformIndex)
		{
			deserialize();

			// Converts the 1-based index and pads with empty tables. For example, subformIndex 3
			// on a field with one entry adds empty tables at indexes 1 and 2, then puts the
			// component in index 2, leaving index 1 empty.
			int index = subformIndex - 1;
			Vector subformData = (Vector)data.get(subformFieldId);
			if (subformData == null)
			{
				subformData = new Vector();
				data.put(subformFieldId,subformData);
			}

			while(index >= subformData.size())
				subformData.addElement(new Hashtable());

			Hashtable dataLookup = (Hashtable)subformData.elementAt(index);
			// A component with the same id in the same entry replaces the earlier one.
			dataLookup.put(newComponent.getId(),newComponent);
		}

		/**
		 * Retrieves the total number of (pre-populated) subform entries for the specified field id.
		 *
		 * @param subformFieldId
		 *            The subform field id.
		 * @return The number of pre-populated subform entries.
		 */
		public int getSubformCount(final String subformFieldId)
		{
			deserialize();
			Vector subformData = (Vector)data.get(subformFieldId);

			return subformData != null ? subformData.size() : 0;
		}

		/**
		 * Retrieves a lookup of subform pre-populated data for the specified field id and index.
		 *
		 * @param subformFieldId
		 *            The subform's field id.
		 * @param subformIndex
		 *            The subform's field index (0-based).
		 * @return The requested information.
		 */
		public Hashtable getSubformDetails(final String subformFieldId, final int subformIndex)
		{
			deserialize();

			Vector subformData = (Vector)data.get(subformFieldId);
			if (subformData == null)
				throw new IllegalArgumentException("Couldn't find lookup for field \"" + subformFieldId + "\".");

			// The index here is 0-based, unlike addComponentData, which takes a 1-based index.
			if (subformIndex < 0 || subformIndex >= subformData.size())
				throw new IllegalArgumentException("Index " + subformIndex + " out of range: field \"" + subformFieldId + "\" has " + subformData.size() + " entries.");

			// The live entry table is returned. Edits to it are kept only until the next
			// serialize, after which this object no longer holds it.
			return (Hashtable)subformData.elementAt(subformIndex);
		}

		/**
		 * Internal use.
		 */
		private byte[] rawData;

		/**
		 * Serializes this pre-populated subform data.
		 * <p>
		 * The cached serialized representation is returned, if it exists.
		 *
		 * @return The serialized data.
		 */
		public byte[] serialize()
		{
			// The cache can be returned as is because deserialize clears rawData. While rawData is
			// set, nothing has been changed since it was made.
			if (rawData != null)
				return rawData;

			PersistenceLookup pl = new PersistenceLookup();
			for (Enumeration kets = data.keys() ; kets.hasMoreElements() ; )
			{
				String subformFieldId = (String)kets.nextElement();
				Vector subformEntries = (Vector)data.get(subformFieldId);

				PersistenceLookup[] subformEntriesLookup = new PersistenceLookup[subformEntries.size()];
				for (int i = 0 ; i < subformEntries.size() ; ++i)
				{
					Hashtable subformEntry = (Hashtable)subformEntries.elementAt(i);
					subformEntriesLookup[i] = new PersistenceLookup();
					for (Enumeration edets = subformEntry.keys() ; edets.hasMoreElements() ; )
					{
						String cid = (String)edets.nextElement();
						JobComponent component = (JobComponent)subformEntry.get(cid);
						subformEntriesLookup[i].putPersistenceLookup(cid,component.getPersistentData());
					}
				}
				pl.putPersistenceLookupArray(subformFieldId,subformEntriesLookup);
			}

			// The tables are released here. Any Hashtable already handed out by getSubformDetails
			// is now detached, and later edits to it are not stored. The next read builds new
			// tables from rawData.
			data = null; // destroy to save memory.

			rawData = pl.toByteArray();

			return rawData;
		}

		/**
		 * Retrieves an enumeration of the subform field ids used in this pre-populated subform data.
		 * @return The pre-populated subform ids.
		 */
		public Enumeration subformFieldIds ()
		{
			deserialize();
			return data.keys();
		}
	}

	/**
	 * Holds the job's components either as a lookup or as serialized data.
	 */
	private static class ComponentsData {

		/**
		 * The component definitiions key.
		 */
		private static final String KEY_COMPONENT_DEFINITIONS = "ComponentDefs";

		/**
		 * The components data as a lookup.
		 */
		private Hashtable lookup;

		/**
		 * The components data as serialized data.
		 */
		private byte[] serializedData;

		/**
		 * Creates a new instance using the specified lookup.
		 *
		 * @param lookup
		 *            The components data.
		 */
		ComponentsData(final Hashtable lookup)
		{
			this.lookup = lookup;
		}

		/**
		 * Creates a new instance by copying the specified instance.
		 *
		 * @param template
		 *            The {@link ComponentsData} instance to copy; must not be <code>null</code>.
		 */
		ComponentsData(final ComponentsData template)
		{
			// The copy holds only the template's bytes, so its own getLookup builds new
			// JobComponent objects and edits on one side never reach the other. This also fills
			// the template's serialize cache.
			serializedData = template.serialize2();
		}

		/**
		 * Creates a new instance using the specified serialized data.
		 *
		 * @param serializedData
		 *            The serialized data.
		 */
		ComponentsData(final byte[] serializedData)
		{
			this.serializedData = serializedData;
		}

		/**
		 * Returns this component data as a lookup.
		 *
		 * @return A lookup representation of this component data.
		 */
		Hashtable getLookup()
		{
			// Parses lazily, once. The bytes stay cached alongside the table, so serialize2 keeps
			// returning them.
			if (lookup == null)
			{
				// Null or empty bytes give an empty table, matching the empty array serialize2
				// returns when there is nothing.
				if (serializedData == null || serializedData.length <= 0)
					lookup = new Hashtable();
				else
				{
					PersistenceLookup pl = PersistenceLookup.createFromByteArray(serializedData);
					PersistenceLookup[] defs = pl.getPersistenceLookupArray(KEY_COMPONENT_DEFINITIONS);
					// If two definitions share an id, the later one replaces the earlier in the
					// table.
					lookup = new Hashtable(defs.length);
					for (int i = 0 ; i< defs.length ; ++i)
					{
						ComponentModel component = new JobComponent(defs[i]);
						lookup.put(component.getId(), component);
					}
				}
			}

			return lookup;
		}

		/**
		 * Serializes this component data; the serialized form is cached.
		 *
		 * @return The serialized data, or an empty array if there is none.
		 */
		byte[] serialize2()
		{
			// The bytes are built once and then reused, even if the lookup is later edited in
			// place. Callers that change the lookup must replace this holder, as
			// setComponentValuesLookup does, before the change reaches the serialized form.
			if (serializedData == null && lookup != null)
			{
				PersistenceLookup pl = new PersistenceLookup();

				PersistenceLookup[] defs = new PersistenceLookup[lookup.size()];
				int index = 0;
				// Every value must be a JobComponent. The array is sized from lookup.size(), so
				// the enumeration must yield exactly that many values.
				for (Enumeration elements = lookup.elements() ; elements.hasMoreElements() ; )
					defs[index++] = ((JobComponent)elements.nextElement()).getPersistentData();
				pl.putPersistenceLookupArray(KEY_COMPONENT_DEFINITIONS, defs);
				serializedData = pl.toByteArray();
			}

			// Never returns null. With neither bytes nor a lookup, the result is an empty array,
			// which getLookup reads back as an empty table.
			return serializedData == null ? new byte[0] : serializedData;
		}
	}

	/**
	 * Summary field position ID to indicate the job's ID.
	 */
	public static final int SUMMARY_FIELD_ID_JOB_ID = -1;

	/**
	 * Summary field position ID to indicate the job's type name.
	 */
	public static final int SUMMARY_FIELD_ID_TYPE_NAME = -2;

	/**
	 * Summary field position ID to indicate the job's description.
	 */
	public static final int SUMMARY_FIELD_ID_DESCRIPTION = -3;

	/**
	 * Summary field position ID to indicate the job's status.
	 */
	public static final int SUMMARY_FIELD_ID_STATUS = -4;

	/**
	 * Summary field position ID to indicate the job's estimated start date.
	 */
	public static final int SUMMARY_FIELD_ID_ESTIMATED_START_DATE = -5;

	/**
	 * Summary field position ID to indicate the job's estimated start time.
	 */
	public static final int SUMMARY_FIELD_ID_ESTIMATED_START_TIME = -6;

	/**
	 * Job has just been downloaded to the device.
	 */
	public static final int JOB_STATUS_ON_DEVICE = 3;

	/**
	 * Job has been completed.
	 */
	public static final int JOB_STATUS_COMPLETED = 4;

	/**
	 * Job has been rejected on device.
	 */
	public static final int JOB_STATUS_REJECTED = 5;

	/**
	 * Job is in progress on device.
	 */
	public static final int JOB_STATUS_IN_PROGRESS = 8;

	/**
	 * Job is on route.
	 */
	public static final int JOB_STATUS_ON_ROUTE = 9;

	/**
	 * Job's on route status has been cancelled.
	 */
	public static final int JOB_STATUS_ON_ROUTE_CANCEL = 10;

	/**
	 * The hashtable key for storing the name of the job.
	 */
	private static final String KEY_NAME = "Name";

	/**
	 * The hashtable key for storing the record id of the job.
	 */
	private static final String KEY_RECORD_ID = "RecordId";

	/**
	 * The hashtable key for storing the revision number of the job.
	 */
	public static final String KEY_REVISION = "Revision";

	/**
	 * The hashtable key for storing the job id.
	 */
	public static final String KEY_JOB_ID = "JobId";

	/**
	 * The hashtable key for storing the job description.
	 */
	public static final String KEY_DESCRIPTION = "Description";

	/**
	 * The hashtable key for storing the job status.
	 */
	public static final String KEY_JOB_STATUS = "Status";

	/**
	 * The hashtable key for storing the username.
	 */
	public static final String KEY_USERNAME = "UserName";

	/**
	 * The hashtable key for storing the estimated start date/time for the job.
	 */
	public static final String KEY_ESTIMATED_START_DATETIME = "EstimatedStartDateTime";

	/**
	 * The hashtable key for storing the (component) data for the job.
	 */
	public static final String KEY_COMPONENTS = "ComponentsPL";

	/**
	 * The hashtable key for storing pre-populated subform data.
	 */
	public static final String KEY_PREPOPULATED_SUBFORM_DATA = "SubFormComponents";

	/**
	 * The hashtable key for storing the subforms data, such as ownership.
	 */
	public static final String KEY_SUBFORMS_DATA = "SubformsData";

	/**
	 * The legacy hashtable key for storing the component data for the job.
	 */
	private static final String KEY_COMPONENTS_LEGACY = "Components";

	/**
	 * The hashtable key for storing the job type id.
	 */
	public static final String KEY_JOB_TYPE_ID = "JobTypeId";

	/**
	 * The hashtable key for storing the job type form id.
	 */
	public static final String KEY_JOB_TYPE_FORM_ID = "UserFormId";

	/**
	 * The hashtable key for storing the job type name.
	 */
	public static final String KEY_JOB_TYPE_NAME = "JobTypeName";

	/**
	 * The hashtable key for storing the job type description.
	 */
	public static final String KEY_JOB_TYPE_DESCRIPTION = "JobTypeDescription";

	/**
	 * The hashtable key for storing the job type summary field ids.
	 */
	public static final String KEY_JOB_TYPE_SUMMARY_FIELD_IDS = "JobTypeSummaryFieldIds";

	/**
	 * The key of the field ids inside the stored job type summary field ids lookup.
	 */
	private static final String JOB_TYPE_SUMMARY_KEY_FIELD_IDS = "FieldIds";

	/**
	 * The hashtable key for storing the job type on route status.
	 */
	public static final String	KEY_JOB_TYPE_ONROUTESTATUS	= "OnRouteStatus";

	/**
	 * The hashtable key for storing the timestamp.
	 */
	private static final String KEY_TIMESTAMP = "Date";

	/**
	 * The hashtable key for storing the narrative.
	 */
	private static final String KEY_NARRATIVE = "Narrative";

	/**
	 * The hashtable key for storing the latitude.
	 */
	private static final String KEY_LATITUDE = "Latitude";

	/**
	 * The hashtable key for storing the longitude.
	 */
	private static final String KEY_LONGITUDE = "Longitude";

	/**
	 * The hashtable key for storing the accuracy.
	 */
	private static final String KEY_LOCATION_ACCURACY = "LocationAccuracy";

	/**
	 * The hashtable key for storing the location status.
	 */
	private static final String KEY_LOCATION_STATUS = "LocationStatus";

	/**
	 * The hashtable key for storing the record status.
	 */
	private static final String KEY_RECORD_STATUS = "DraftStatus";

	/**
	 * The hashtable key for storing the tag data.
	 */
	private static final String KEY_TAG_DATA = "TagData";

	/**
	 * The hashtable key for storing the summary data.
	 */
	private static final String KEY_SUMMARY_VALUES = "SummaryValuesV";

	/**
	 * The hashtable key for storing the autosave base record id.
	 */
	private static final String KEY_AUTOSAVE_BASE_RECORD_ID = "AutosaveBaseRecordID";

	/**
	 * The hashtable key for storing the document id.
	 */
	private static final String KEY_DOCUMENT_ID = "DocumentId";

	/**
	 * The hashtable key for storing whether an upload was started for this job.
	 */
	private static final String KEY_UPLOAD_STARTED = "UploadStarted";

	/**
	 * The hashtable key for storing whether the job supports disabling.
	 */
	private static final String KEY_JOB_SUPPORTS_DISABLE = "JobSupportsDisable";

	/**
	 * The hashtable key for storing the form backgound sound id.
	 */
	private static final String KEY_BACKGROUND_SOUND_ID = "BackgroundSoundId";

	/**
	 * The hashtable key for storing the customer id.
	 */
	private static final String KEY_CUSTOMER_ID = "CustomerId";

	/**
	 * A constant indicating the current version of the downloaded data.
	 */
	public static final int DOWNLOADED_DATA_VERSION = 1;

	/**
	 * The hashtable key for storing the downloaded data version.
	 */
	public static final String KEY_DOWNLOADED_DATA_VERSION = "RecordVersion";

	/**
	 * Retrieves the definitions of the {@link JobDataObject}.
	 * @return A list of field names and default values.
	 */
	public static Hashtable getDefinitions()
	{
		// These are the stored schema's defaults. Instance fields start differently, with priority
		// 3, document id "UNSET" and timestamp now.
		Hashtable definitions = new Hashtable();
		definitions.put(KEY_DOWNLOADED_DATA_VERSION,new Integer(0));
		definitions.put(KEY_RECORD_ID, new Integer(0));
		definitions.put(KEY_NAME,"");
		definitions.put(KEY_JOB_ID, new Integer(0));
		definitions.put(KEY_REVISION, new Integer(0));
		definitions.put(KEY_DESCRIPTION,"");
		definitions.put(KEY_JOB_STATUS,new Integer(0));
		definitions.put(KEY_USERNAME,"");
		definitions.put(KEY_ESTIMATED_START_DATETIME,new DateTime());
		definitions.put(KEY_COMPONENTS,new byte[0]);
		definitions.put(KEY_PREPOPULATED_SUBFORM_DATA,new byte[0]);
		definitions.put(KEY_SUBFORMS_DATA,new byte[0]);
		definitions.put(KEY_JOB_TYPE_ID, new Integer(0));
		definitions.put(KEY_JOB_TYPE_FORM_ID, new Integer(0));
		definitions.put(KEY_JOB_TYPE_NAME,"");
		definitions.put(KEY_JOB_TYPE_ONROUTESTATUS, new Integer(0));
		definitions.put(KEY_JOB_TYPE_DESCRIPTION, "");
		definitions.put(KEY_JOB_TYPE_SUMMARY_FIELD_IDS,new byte[0]);
		definitions.put(KEY_TIMESTAMP, new DateTime());
		definitions.put(KEY_NARRATIVE, "");
		definitions.put(KEY_LATITUDE, new Double(0));
		definitions.put(KEY_LONGITUDE, new Double(0));
		definitions.put(KEY_LOCATION_ACCURACY, new Double(0));
		definitions.put(KEY_LOCATION_STATUS, new Integer(0));
		definitions.put(KEY_RECORD_STATUS, new Integer(0));
		definitions.put(KEY_TAG_DATA,new byte[0]);
		definitions.put(KEY_SUMMARY_VALUES,new byte[0]);
		definitions.put(KEY_AUTOSAVE_BASE_RECORD_ID, new Integer(0));
		definitions.put(KEY_COMPONENTS_LEGACY, new byte[0]);
		definitions.put(KEY_DOCUMENT_ID,"");
		definitions.put(KEY_UPLOAD_STARTED, new Boolean(false));
		definitions.put(KEY_JOB_SUPPORTS_DISABLE, new Boolean(false));
		definitions.put(KEY_BACKGROUND_SOUND_ID,"");
		definitions.put(KEY_CUSTOMER_ID,"");
		// KEY_JOB_PRIORITY is a compile-time constant, so using it above its declaration is valid.
		definitions.put(KEY_JOB_PRIORITY,new Integer(0));

		return definitions;
	}

	/**
	 * The hashtable key for storing the job priority.
	 */
	public static final String KEY_JOB_PRIORITY = "Priority";

	/**
	 * The record id of this job.
	 */
	private int fieldRecordId = 0;

	/**
	 * Job object name, used for internal purposes.
	 */
	private String fieldName;

	/**
	 * The job id of this job
	 */
	private int fieldJobId;

	/**
	 * The revision number of this job.
	 */
	private int fieldRevision;

	/**
	 * The job description of this job.
	 */
	private String fieldDescription;

	/**
	 * The job status of this job. See JOB_STATUS_* constants.
	 */
	private int fieldJobStatus;

	/**
	 * Indicates if the current job supports disabling.
	 */
	private Boolean fieldSupportsDisable;

	/**
	 * Indicates if current job upload has started or not.
	 */
	private Boolean fieldUploadStarted;

	/**
	 * The username to which this job is assigned.
	 */
	private String fieldUsername;

	/**
	 * The customer id.
	 */
	private String fieldCustomerId = "";

	/**
	 * The estimated start date-time for this job.
	 */
	private DateTime fieldEstimatedStartDateTime;

	/**
	 * The component data associated with this job.
	 */
	private ComponentsData fieldComponents;

	/**
	 * The associated persisted subform data.
	 */
	private PrepopulatedSubformData fieldPrepopulatedSubformData;

	/**
	 * Data used to restore subform ownership component data.
	 */
	private SubformOwnershipData fieldSubformsData = new SubformOwnershipData();

	/**
	 * The job type id of this job.
	 */
	private int fieldJobTypeId;

	/**
	 * The form id associated with the job type.
	 */
	private int fieldJobTypeFormId;

	/**
	 * The job type name of this job.
	 */
	private String fieldJobTypeName;

	/**
	 * The job type's on route status.
	 */
	private int fieldJobTypeOnRouteStatus;

	/**
	 * Job type description.
	 */
	private String fieldJobTypeDescription;

	/**
	 * The custom summary field ids.
	 */
	private Vector fieldJobTypeSummaryFieldIds = new Vector();

	/**
	 * The time-stamp of the job.
	 */
	private DateTime fieldTimestamp = DateTime.now();

	/**
	 * The narrative associated with the job. Also used to hold a job's rejection reason.
	 */
	private String fieldRejectionReason = "";

	/**
	 * The location information associated with the job.
	 */
	private LocationInformation fieldLocation = new LocationInformation();

	/**
	 * The record status; 5 and 6 indicate an autosave.
	 */
	private int fieldRecordStatus = 0;

	/**
	 * The tag data.
	 */
	private TagData fieldTagData = new TagData();

	/**
	 * The associated summary values.
	 */
	private SummaryValuesData fieldSummaryValues = new SummaryValuesData();

	/**
	 * The autosave base record id.
	 */
	private int fieldAutosaveBaseRecordId = 0;

	/**
	 * The (globally unique) document id associated with the job's form.
	 */
	private String fieldDocumentId = "UNSET";

	/**
	 * Indicates the job's priority.
	 */
	private int fieldJobPriority = 3;

	/**
	 * The form (global) background sound id (if any).
	 */
	public String formBackgroundSoundId = "";

	/**
	 * The downloaded data version.
	 */
	private int fieldDownloadedDataVersion;

	/**
	 * Creates a new, empty instance.
	 */
	JobDataObject()
	{
	}

	/**
	 * Constructs a Job object based on an unserialized persistence attributes {@link Hashtable}.
	 * @param unserializedData
	 * 		The job details.
	 */
	public JobDataObject(Hashtable unserializedData) {

		// These two keys are unboxed without a presence check, so the downloaded table must hold
		// both as Integers. In this table, components are a Hashtable, pre-populated data is a
		// PrepopulatedSubformData, summary ids are an int[], and on route status and priority are
		// Strings. initializeFrom reads the stored forms of these values instead.
		fieldDownloadedDataVersion = ((Integer)unserializedData.get(KEY_DOWNLOADED_DATA_VERSION)).intValue();
		fieldJobId = ((Integer)unserializedData.get(KEY_JOB_ID)).intValue();
		// A missing name becomes an empty string. The record id stays 0 until the store assigns
		// one.
		fieldName = unserializedData.containsKey(KEY_NAME) ? (String)unserializedData.get(KEY_NAME) : "";
		// revision
		if (unserializedData.containsKey(KEY_REVISION)) {
			fieldRevision = ((Integer)unserializedData.get(KEY_REVISION)).intValue();
		}
		// description
		fieldDescription = (String)unserializedData.get(KEY_DESCRIPTION);

		// job status: a newly received job is always on the device.
		fieldJobStatus = JOB_STATUS_ON_DEVICE;
		// These start false for a new download. getters and toHash unbox them, so they must not be
		// left null.
		fieldUploadStarted = new Boolean(false);
		fieldSupportsDisable = new Boolean(false);

		// customer id
		fieldCustomerId = (String)unserializedData.get(KEY_CUSTOMER_ID);

		// username
		fieldUsername = (String)unserializedData.get(KEY_USERNAME);

		// estimated start date time
		if (unserializedData.containsKey(KEY_ESTIMATED_START_DATETIME)) {
			// The received value is turned into text and given a milliseconds part before DateTime
			// parses it.
			String datetimeString = unserializedData.get(KEY_ESTIMATED_START_DATETIME) + ".000";
			fieldEstimatedStartDateTime = new DateTime(datetimeString);
		}

		// components
		if (unserializedData.containsKey(KEY_COMPONENTS))
			setComponentValuesLookup((Hashtable)unserializedData.get(KEY_COMPONENTS));

		// pre-populated subform data
		if (unserializedData.containsKey(KEY_PREPOPULATED_SUBFORM_DATA))
			fieldPrepopulatedSubformData = (PrepopulatedSubformData)unserializedData.get(KEY_PREPOPULATED_SUBFORM_DATA);

		// subform data
		if (unserializedData.containsKey(KEY_SUBFORMS_DATA))
			fieldSubformsData = (SubformOwnershipData)unserializedData.get(KEY_SUBFORMS_DATA);

		// job type id
		if (unserializedData.containsKey(KEY_JOB_TYPE_ID)) {
			fieldJobTypeId = ((Integer)unserializedData.get(KEY_JOB_TYPE_ID)).intValue();
		}
		// job type form id
		if (unserializedData.containsKey(KEY_JOB_TYPE_FORM_ID)) {
			fieldJobTypeFormId = ((Integer)unserializedData.get(KEY_JOB_TYPE_FORM_ID)).intValue();
		}

		// job type name
		if (unserializedData.containsKey(KEY_JOB_TYPE_NAME)) {
			fieldJobTypeName = (String)unserializedData.get(KEY_JOB_TYPE_NAME);
		}

		// job type description
		if (unserializedData.containsKey(KEY_JOB_TYPE_DESCRIPTION)) {
			fieldJobTypeDescription = (String)unserializedData.get(KEY_JOB_TYPE_DESCRIPTION);
		}

		// job type summary field ids
		if (unserializedData.containsKey(KEY_JOB_TYPE_SUMMARY_FIELD_IDS))
		{
			// Each id is boxed as an Integer because toHash unboxes every element as Integer.
			int[] ids = (int[])unserializedData.get(KEY_JOB_TYPE_SUMMARY_FIELD_IDS);
			fieldJobTypeSummaryFieldIds = new Vector(ids.length);
			for (int i = 0 ; i < ids.length ; ++i)
			{
				fieldJobTypeSummaryFieldIds.addElement(new Integer(ids[i]));
			}
		}

		if (unserializedData.containsKey(KEY_JOB_TYPE_ONROUTESTATUS))
		{
			// Parsed from text here, unlike initializeFrom, where it is stored as an Integer.
			// Non-numeric text throws NumberFormatException.
			fieldJobTypeOnRouteStatus = Integer.parseInt((String)unserializedData.get(KEY_JOB_TYPE_ONROUTESTATUS));
		}

		// formBackgroundSoundId.
		formBackgroundSoundId = (String)unserializedData.get(KEY_BACKGROUND_SOUND_ID);

		// job priority
		if (unserializedData.containsKey(KEY_JOB_PRIORITY))
		{
			// Parsed from text, like the on route status. When the key is absent, the priority
			// keeps its initial value of 3.
			fieldJobPriority = Integer.parseInt((String)unserializedData.get(KEY_JOB_PRIORITY));
		}
	}

	/**
	 * Creates a detached copy of the specified job data object, excluding the record id.
	 * @param original
	 * 		The {@link JobDataObject} to copy.
	 */
	public JobDataObject(final JobDataObject original)
	{
		// job id and name
		fieldJobId = original.fieldJobId;
		// The record id, autosave base record id and downloaded data version are left at 0.
		// Components and summary values go through a byte round trip, giving independent objects.
		// Ownership data, location and tags are passed to new objects. The pre-populated subform
		// data and the summary field id vector are the original's own objects, so changes through
		// either job show in both. The document id is copied, so setDocumentId has no effect on
		// the copy unless the original was still "UNSET".
		fieldName = original.fieldName;

		// revision
		fieldRevision = original.fieldRevision;

		// job description
		fieldDescription = original.fieldDescription;

		// job status
		fieldJobStatus = original.fieldJobStatus;

		// uploadStarted
		fieldUploadStarted = original.fieldUploadStarted;

		// supportsDisable
		fieldSupportsDisable = original.fieldSupportsDisable;

		// user name
		fieldUsername = original.fieldUsername;

		// estimated start date time
		fieldEstimatedStartDateTime = original.fieldEstimatedStartDateTime;

		// job components
		fieldComponents = new ComponentsData(original.fieldComponents);

		// pre-populated subform data
		fieldPrepopulatedSubformData = original.fieldPrepopulatedSubformData;

		// subform data
		fieldSubformsData = new SubformOwnershipData(original.fieldSubformsData);

		// job type id
		fieldJobTypeId = original.fieldJobTypeId;

		// user form id
		fieldJobTypeFormId = original.fieldJobTypeFormId;

		// job type name
		fieldJobTypeName = original.fieldJobTypeName;

		// job type description
		fieldJobTypeDescription = original.fieldJobTypeDescription;

		// job type summary field ids
		fieldJobTypeSummaryFieldIds = original.fieldJobTypeSummaryFieldIds;

		// timestamp
		fieldTimestamp = original.fieldTimestamp;

		// narrative
		fieldRejectionReason = original.fieldRejectionReason;

		// location
		fieldLocation = new LocationInformation(original.fieldLocation);

		// record status
		fieldRecordStatus = original.fieldRecordStatus;

		// tags
		fieldTagData = new TagData(original.tags());

		// summary data
		fieldSummaryValues = SummaryValuesData.createFromByteArray(original.fieldSummaryValues.toByteArray());

		// document id
		fieldDocumentId = original.fieldDocumentId;

		// job priority
		fieldJobPriority = original.fieldJobPriority;

		// form background sound id
		formBackgroundSoundId = original.formBackgroundSoundId;

		// customer id
		fieldCustomerId = original.fieldCustomerId;

		// on route status
		fieldJobTypeOnRouteStatus = original.fieldJobTypeOnRouteStatus;
	}

	/**
	 * Reads the component lookup from the legacy component data format.
	 * <p>
	 * The data consists of a count followed by, for each component, its id, value and user-editable flag.
	 *
	 * @param legacyData
	 *            The legacy serialized component data.
	 * @return The components read, keyed by component id; never <code>null</code>.
	 */
	private Hashtable getDetailsLegacy(byte[] legacyData)
	{
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(legacyData));
		Hashtable details = null;
		try
		{
			// Once the count has been read the table exists, so a stream that ends early yields
			// the components read so far. For example, a count of 5 with data for only 2 gives a
			// 2-entry table. If the count itself cannot be read, the catch supplies an empty
			// table.
			int count = stream.readInt();
			details = new Hashtable(count);
			for (int i = 0 ; i < count ; ++i)
			{
				String componentId = Strings.readUTF(stream);
				String value = Strings.readUTF(stream);
				boolean userEditable = stream.readBoolean();
				JobComponentBuilder builder = new JobComponentBuilder(componentId);
				builder.setValue(value);
				builder.setUserEditable(userEditable);
				ComponentModel component = builder.buildComponent();
				details.put(component.getId(), component);
			}
		}
		catch (IOException e)
		{
			Application.log(900, "IOException attempting to read legacy job details.", e);
			if (details == null)
				details = new Hashtable();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				Application.log(300, "I/O Exception closing DataInputStream.", e);
			}
		}

		return details;
	}

	/**
	 * Replaces the component values of this job.
	 *
	 * @param componentValues
	 *            The component lookup, keyed by component id.
	 */
	private void setComponentValuesLookup(Hashtable componentValues)
	{
		// A new holder with no bytes forces the next serialize2 to rebuild from this table, rather
		// than return bytes made before the edit.
		fieldComponents = new ComponentsData(componentValues);
		makeDirty();
	}

	/**
	 * Sets the record id of this job.
	 *
	 * @param recordId
	 *            The new record id.
	 */
	@Override
	protected void setId(int recordId)
	{
		fieldRecordId = recordId;
	}

	/**
	 * Generates a new Guid on every call, but it is stored only while the id is still "UNSET".
	 */
	public void assignDocumentId()
	{
		Guid documentId = new Guid();
		setDocumentId(documentId.toString());
	}

	/**
	 * @see uk.co.dralaza.mobile.dataaccess.DataObject#setSys_Archived(boolean)
	 */
	@Override
    protected void setSys_Archived(final boolean archived)
	{
		// Jobs are never archived, which is why getSys_Archived always returns false.
		throw new IllegalStateException("cannot archive jobs");
	}

	@Override
    public boolean checkBelongsToUser(final String username)
	{
		// A null username matches every job. Otherwise the comparison ignores case, and a job with
		// no username matches only null.
		return username == null || username.equalsIgnoreCase(fieldUsername);
	}

	/**
	 * Copies legacy job data, with dirty-tracking-preservation.
	 * @param sourceJob
	 * 		The job data to use; must be the same job.
	 */
	public void copyLegacyData(final JobDataObject sourceJob)
	{
		// Only device-side state is taken from the source. This job's downloaded fields, such as
		// description, username and job type, are kept.
		if (sourceJob.fieldJobId != fieldJobId)
			throw new IllegalArgumentException("Job ids don't match! " + sourceJob.fieldJobId + " != " + fieldJobId);

		fieldJobStatus = sourceJob.fieldJobStatus;
		fieldUploadStarted = sourceJob.fieldUploadStarted;
		fieldSupportsDisable = sourceJob.fieldSupportsDisable;
		fieldComponents = new ComponentsData(sourceJob.fieldComponents);
		// The source must have pre-populated data. Serializing it also releases the source's
		// deserialized tables, and the new object parses the same bytes on first use.
		fieldPrepopulatedSubformData = new PrepopulatedSubformData(sourceJob.fieldPrepopulatedSubformData.serialize());
		fieldTimestamp = sourceJob.fieldTimestamp;
		fieldRejectionReason = sourceJob.fieldRejectionReason;
		fieldLocation = new LocationInformation(sourceJob.fieldLocation);
		fieldRecordStatus = sourceJob.fieldRecordStatus;
		fieldTagData = new TagData(sourceJob.tags());

		// Version 0 keeps no summaries, and the current version copies them. Any other version
		// leaves this job's own summaries in place.
		switch (sourceJob.getDownloadedDataVersion())
		{
			case 0:
				fieldSummaryValues = new SummaryValuesData();
				break;
			case DOWNLOADED_DATA_VERSION:
				fieldSummaryValues = SummaryValuesData.createFromByteArray(sourceJob.fieldSummaryValues.toByteArray());
				break;
			default:
				break;
		}
	}

	/**
	 * @see uk.co.dralaza.mobile.workmobile.UserFormRecord#getAutosaveBaseRecordId()
	 */
	@Override
    public int getAutosaveBaseRecordId()
	{
		return fieldAutosaveBaseRecordId;
	}

	/**
	 * Retrieves the component values of this job as a {@link Hashtable}.
	 * @return The {@link Hashtable} of component ids and values.
	 */
	@Override
    public Hashtable getComponentValuesLookup()
	{
		// Returns the live table. Edits to it change this job's components but not their
		// serialized form until setComponentValuesLookup replaces the holder.
		return fieldComponents.getLookup();
	}

	/**
	 * Retrieves the job's customer id.
	 *
	 * @return The customer id.
	 */
	public String getCustomerId()
	{
		return fieldCustomerId;
	}

	/**
	 * Retrieves the job's description.
	 *
	 * @return The description.
	 */
	public String getDescription()
	{
		return fieldDescription;
	}

	@Override
	public String getDocumentId()
	{
		return fieldDocumentId;
	}

	/**
	 * Retrieves the job's downloaded data version.
	 *
	 * @return The downloaded data version.
	 */
	public int getDownloadedDataVersion()
	{
		return fieldDownloadedDataVersion;
	}

	/**
	 * Retrieves the job's estimated start date/time.
	 *
	 * @return The estimated start date/time.
	 */
	public DateTime getEstimatedStartDateTime()
	{
		return fieldEstimatedStartDateTime;
	}

	/**
	 * @see uk.co.dralaza.mobile.workmobile.UserFormRecord#getFormBackgroundSoundId()
	 */
	@Override
	public String getFormBackgroundSoundId()
	{
		return formBackgroundSoundId;
	}

	/**
	 * Retrieves the id of the form associated with this job.
	 *
	 * @return The id of the associated form.
	 */
	@Override
    public int getFormId()
	{
		return fieldJobTypeFormId;
	}

	/**
	 * Retrieves the job's name.
	 *
	 * @return The job's name.
	 */
	public String getFormName()
	{
		return fieldName;
	}

	/**
	 * @see uk.co.dralaza.mobile.dataaccess.DataObject#getId()
	 */
	@Override
    public int getId()
	{
		return fieldRecordId;
	}

	/**
	 * Retrieves the job's id.
	 *
	 * @return The job's id.
	 */
	public int getJobId()
	{
		return fieldJobId;
	}

	/**
	 * Retrieves the job's priority.
	 *
	 * @return The job's priority.
	 */
	public int getJobPriority()
	{
		return fieldJobPriority;
	}

	/**
	 * Retrieves the job's status.
	 *
	 * @return The job's status.
	 * @see JobDataObject#JOB_STATUS_IN_PROGRESS
	 * @see JobDataObject#JOB_STATUS_REJECTED
	 * @see JobDataObject#JOB_STATUS_COMPLETED
	 * @see JobDataObject#JOB_STATUS_ON_DEVICE
	 */
	public int getJobStatus()
	{
		return fieldJobStatus;
	}

	/**
	 * Retrieves the job type's description.
	 *
	 * @return The job's type description.
	 */
	public String getJobTypeDescription()
	{
		return fieldJobTypeDescription;
	}

	/**
	 * Retrieves the job's type id.
	 *
	 * @return The job's type id.
	 */
	public int getJobTypeId()
	{
		return fieldJobTypeId;
	}

	/**
	 * Retrieves the job's type name.
	 *
	 * @return The job's type name.
	 */
	public String getJobTypeName()
	{
		return fieldJobTypeName;
	}

	/**
	 * Retrieves the job's type on route status
	 *
	 * @return The job's type on route status.
	 */
	public int getJobTypeOnRouteStatus()
	{
		return fieldJobTypeOnRouteStatus;
	}

	/**
	 * @see uk.co.dralaza.mobile.workmobile.UserFormRecord#getLocation()
	 */
	@Override
    public LocationInformation getLocation()
	{
		return fieldLocation;
	}

	/**
	 * Retrieves the job's pre-populated subform data.
	 *
	 * @return The job's pre-populated subform data
	 */
	public PrepopulatedSubformData getPrepopulatedSubformData()
	{
		return fieldPrepopulatedSubformData;
	}

	/**
	 * @see uk.co.dralaza.mobile.workmobile.UserFormRecord#getRecordStatus()
	 */
	@Override
    public int getRecordStatus()
	{
		return fieldRecordStatus;
	}

	/**
	 * Retrieves the values of the job's components, including pre-populated subform components,
	 * whose ids are in the specified set.
	 * @param mids
	 * 		The ids of the components whose values are wanted.
	 * @return A {@link HashSet} of references from this job.
	 */
	@Override
	public HashSet getReferencedMUIDs(final HashSet mids, final String userName)
	{
		// Values are collected from the top-level components and from every entry of every
		// pre-populated subform, and equal values collapse into one. The pre-populated subform
		// data must be non-null.
		HashSet references = new HashSet();
		for (Enumeration elements = getComponentValuesLookup().elements(); elements.hasMoreElements(); )
		{
			JobComponent jc = (JobComponent)elements.nextElement();
			if (mids.contains(jc.getId()))
				references.add(jc.getValue());
		}

		// prepopulated subforms
		Enumeration subformFieldIds = fieldPrepopulatedSubformData.subformFieldIds();
		while (subformFieldIds.hasMoreElements())
		{
			String subformFieldId = (String)subformFieldIds.nextElement();
			// Each count call re-enters deserialize, which returns at once because the tables are
			// already built.
			for (int i = 0 ; i < fieldPrepopulatedSubformData.getSubformCount(subformFieldId) ; ++i)
			{
				Hashtable subformLookup = fieldPrepopulatedSubformData.getSubformDetails(subformFieldId, i);
				for (Enumeration e = subformLookup.elements() ; e.hasMoreElements() ; )
				{
					JobComponent jc = (JobComponent)e.nextElement();
					if (mids.contains(jc.getId()))
						references.add(jc.getValue());
				}

			}
		}
		return references;
	}

	/**
	 * Retrieves the rejection reason.
	 * @return The rejection reason of this job.
	 */
	public String getRejectionReason()
	{
		return fieldRejectionReason;
	}

	/**
	 * Retrieves the revision number of this job.
	 * @return The revision number.
	 */
	public int getRevision()
	{
		return fieldRevision;
	}

	/**
	 * Retrieves a summary string for the job: a dash-separated list of the summary field values.
	 * Date values are formatted as dd-mm-yyyy hh:mm.
	 *
	 * @return The job's summary.
	 */
	public String getSingleLineSummary()
	{
		StringBuffer summaryValues = new StringBuffer();
		Enumeration e = fieldSummaryValues.values.elements();
		int fieldIndex = 0;

		while(e.hasMoreElements())
		{
			SummaryField sf = (SummaryField)e.nextElement();

			// A value containing a midnight time part is not shown itself. The job's timestamp is
			// formatted in its place.
			if(sf.getValue().indexOf("T00:00:00.000") != -1)
			{
				DateTime dt = getTimestamp();

				// getMonth is zero-based and getYear counts from 1900, hence the offsets. Each
				// part is padded to two digits: month index 2, day 7, hour 9 and minute 5 give
				// "07-03-yyyy 09:05".
				String mm = (dt.getMonth()+1)+"";
				if(dt.getMonth()+1 < 10)
				{
					mm = "0"+(dt.getMonth()+1);
				}
				String dd = dt.getDay()+"";
				if(dt.getDay() < 10)
				{
					dd = "0"+dt.getDay();
				}
				String yyyy = dt.getYear()+1900+"";

				String hh = dt.getHours()+"";
				if(dt.getHours() < 10)
				{
					hh = "0"+dt.getHours();
				}
				int mi = dt.getMinutes();
				String ii = mi+"";
				if(mi < 10)
				{
					ii = "0"+mi;
				}

				summaryValues.append(dd+"-"+mm+"-"+yyyy+" "+hh+":"+ii);
			}
			else
			{
				String sSummary = sf.getValue();

				try {
					// Is it the first field, and is a timestamp?
					if(fieldIndex == 0 && sSummary.indexOf("-") != -1 && sSummary.indexOf("T") != -1 && sSummary.indexOf(":") != -1)
					{
						// Only the first field is tried as a date/time, and only when it holds
						// '-', 'T' and ':'. If parsing throws, the raw value is shown instead.
						DateTime dt = new DateTime(sSummary);

						String mm = (dt.getMonth()+1)+"";
						if(dt.getMonth()+1 < 10)
						{
							mm = "0"+(dt.getMonth()+1);
						}
						String dd = dt.getDay()+"";
						if(dt.getDay() < 10)
						{
							dd = "0"+dt.getDay();
						}
						String yyyy = dt.getYear()+1900+"";

						String hh = dt.getHours()+"";
						if(dt.getHours() < 10)
						{
							hh = "0"+dt.getHours();
						}
						int mi = dt.getMinutes();
						String ii = mi+"";
						if(mi < 10)
						{
							ii = "0"+mi;
						}

						sSummary = dd+"-"+mm+"-"+yyyy+" "+hh+":"+ii;
					}

					summaryValues.append(sSummary);
				}
				catch (Exception ex)
				{
					summaryValues.append(sf.getValue());
				}
			}

			// The separator goes only between values, so a single value has none.
			if(e.hasMoreElements())
			{
				summaryValues.append(" - ");
			}
			fieldIndex++;
		}

		return summaryValues.toString();
	}

	/**
	 * Retrieves the localized text to display as the job's status.
	 * @return The status.
	 */
	public String getStatusString()
	{
		String textKey;

		// Statuses 3 and 8 share one text. Any status without a case, including 10, gives an empty
		// string without a text lookup.
		switch (fieldJobStatus)
		{
		case 1:
			textKey = "COMMON_JOB_STATUS_UNALLOCATED";
			break;
		case 2:
			textKey = "COMMON_JOB_STATUS_ALLOCATED";
			break;
		case 3:
		case 8:
			textKey = "COMMON_JOB_STATUS_ON_DEVICE";
			break;
		case 4:
			textKey = "COMMON_JOB_STATUS_COMPLETED";
			break;
		case 5:
			textKey = "COMMON_JOB_STATUS_REJECTED";
			break;
		case 6:
			textKey = "COMMON_JOB_STATUS_CLOSED";
			break;
		case 7:
			textKey = "COMMON_JOB_STATUS_DELETED";
			break;
        case 9:
            textKey="COMMON_JOB_STATUS_ON_ROUTE";
            break;
		default:
			return "";
		}

		return Application.getText(textKey);
	}

	/**
	 * @see UserFormRecord#getSubformsData()
	 */
	@Override
	public SubformOwnershipData getSubformsData()
	{
		return fieldSubformsData;
	}

	/**
	 * Retrieves the (custom) summary field value for the specified field name.
	 * @param fieldName
	 * 		The custom field name of the associated value to retrieve.
	 * @return The value.
	 */
	public String getSummaryFieldValue(String fieldName)
	{
		// Returns null when no field has that name. The name is looked up twice.
		return fieldSummaryValues.getSummary(fieldName) == null
			? null
			: fieldSummaryValues.getSummary(fieldName).getValue();
	}

	/**
	 * Retrieves whether the job supports disable functionality or not.
	 *
	 * @return <code>TRUE</code> if this job supports disabling; <code>FALSE</code> otherwise.
	 */
	public boolean getSupportsDisable()
	{
		// Unboxed, so the flag must have been set by a constructor or by initializeFrom.
		return fieldSupportsDisable.booleanValue();
	}

	/**
	 * @see uk.co.dralaza.mobile.dataaccess.DataObject#getSys_Archived()
	 */
	@Override
	public boolean getSys_Archived()
	{
		return false;
	}

	/**
	 * @see uk.co.dralaza.mobile.workmobile.UserFormRecord#getTimestamp()
	 */
	@Override
    public DateTime getTimestamp()
	{
		return fieldTimestamp;
	}

	/**
	 * Retrieves whether this job has an upload started.
	 *
	 * @return <code>true</code> if an upload was started, <code>false</code> if not.
	 */
	public boolean getUploadStarted()
	{
		return fieldUploadStarted.booleanValue();
	}

	/**
	 * Retrieves the username associated with this Job.
	 * @return The username.
	 */
	@Override
    public String getUsername()
	{
		return fieldUsername;
	}

	/**
	 * Determines whether this record has been tagged with the specified tag.
	 *
	 * @param tag
	 *            The tag to look for.
	 * @return <code>true</code> if the record has the tag, <code>false</code> if not.
	 */
	@Override
	public boolean hasTag(Tag tag)
	{
		return fieldTagData.hasTag(tag);
	}

	/**
	 * Initializes this object with a source {@link Hashtable} data. This should be used when restoring from a data
	 * source only, not just any {@link Hashtable}.
	 *
	 * @param data
	 *            The source data.
	 */
	@Override
	public void initializeFrom(Hashtable data)
	{
		// Resetting the version makes a stored record without that key read as 0, which
		// copyLegacyData treats as having no usable summary values. Other fields are not reset:
		// keys missing from data leave the current values in place.
		fieldDownloadedDataVersion = 0;
		for (Enumeration e = data.keys(); e.hasMoreElements(); )
		{
			Object key = e.nextElement();
			Object fieldValue = data.get(key);
			if (fieldValue == null)
				continue;

			// Dispatch is on the value's type first, then on the key. A value stored with a
			// different type than the key expects is ignored.
			if (fieldValue instanceof Integer)
			{
				int asInt = ((Integer)fieldValue).intValue();
				if (key.equals(KEY_DOWNLOADED_DATA_VERSION))
					fieldDownloadedDataVersion = asInt;
				else if (key.equals(KEY_RECORD_ID))
					fieldRecordId = asInt;
				else if (key.equals(KEY_JOB_ID))
					fieldJobId = asInt;
				else if (key.equals(KEY_REVISION))
					fieldRevision = asInt;
				else if (key.equals(KEY_JOB_STATUS))
					fieldJobStatus = asInt;
				else if (key.equals(KEY_JOB_TYPE_ID))
					fieldJobTypeId = asInt;
				else if (key.equals(KEY_JOB_TYPE_FORM_ID))
					fieldJobTypeFormId = asInt;
				else if (key.equals(KEY_LOCATION_STATUS))
					fieldLocation.setStatus(asInt);
				else if (key.equals(KEY_RECORD_STATUS))
					fieldRecordStatus = asInt;
				else if (key.equals(KEY_AUTOSAVE_BASE_RECORD_ID))
					fieldAutosaveBaseRecordId = asInt;
				else if (key.equals(KEY_JOB_PRIORITY))
					fieldJobPriority = asInt;
				else if (key.equals(KEY_JOB_TYPE_ONROUTESTATUS))
				{
					fieldJobTypeOnRouteStatus = asInt;
				}
			}
			else if (fieldValue instanceof String)
			{
				String asString = (String)fieldValue;
				if (key.equals(KEY_DESCRIPTION))
					fieldDescription = asString;
				else if (key.equals(KEY_USERNAME))
					fieldUsername = asString;
				else if (key.equals(KEY_JOB_TYPE_NAME))
					fieldJobTypeName = asString;
				else if (key.equals(KEY_JOB_TYPE_DESCRIPTION))
					fieldJobTypeDescription = asString;
				else if (key.equals(KEY_NARRATIVE))
					fieldRejectionReason = asString;
				else if (key.equals(KEY_DOCUMENT_ID))
					fieldDocumentId = asString;
				else if (key.equals(KEY_NAME))
					fieldName = asString;
				else if (key.equals(KEY_CUSTOMER_ID))
					fieldCustomerId = asString;
				else if (key.equals(KEY_BACKGROUND_SOUND_ID))
					formBackgroundSoundId = asString;
			}
			else if (!WorkMobile.isCn1IOS && fieldValue instanceof byte[])
			{
				byte[] asBytes = (byte[])fieldValue;
				// The current components win whenever their key is present, whatever order the
				// keys come in. Read first, they make the legacy key skip. Read second, they
				// replace what the legacy data set. Restoring from legacy data also marks the job
				// dirty.
				if (key.equals(KEY_COMPONENTS))
					fieldComponents = new ComponentsData(asBytes);
				else if (key.equals(KEY_COMPONENTS_LEGACY))
				{
					// this [legacy] data is used as a fall-back if there are no components.
					if (fieldComponents == null)
						setComponentValuesLookup(getDetailsLegacy(asBytes));
				}
				else if (key.equals(KEY_PREPOPULATED_SUBFORM_DATA))
					fieldPrepopulatedSubformData = new PrepopulatedSubformData(asBytes);
				else if (key.equals(KEY_SUBFORMS_DATA))
					fieldSubformsData = SubformOwnershipData.deserialize(asBytes);
				else if (key.equals(KEY_JOB_TYPE_SUMMARY_FIELD_IDS))
				{
					// A missing ids key yields an empty list rather than an error.
					PersistenceLookup lookup = PersistenceLookup.createFromByteArray(asBytes);
					int[] ids = lookup.getIntArray(JOB_TYPE_SUMMARY_KEY_FIELD_IDS,new int[] {});
					fieldJobTypeSummaryFieldIds = new Vector();
					Collections.addAll(fieldJobTypeSummaryFieldIds, ids);
				}
				else if (key.equals(KEY_TAG_DATA))
					fieldTagData = TagData.createFromByteArray(asBytes);
				else if (key.equals(KEY_SUMMARY_VALUES))
					fieldSummaryValues = SummaryValuesData.createFromByteArray(asBytes);
			}
			else if (fieldValue instanceof DateTime)
			{
				DateTime asDateTime = (DateTime)fieldValue;
				if (key.equals(KEY_ESTIMATED_START_DATETIME))
					fieldEstimatedStartDateTime = asDateTime;
				else if (key.equals(KEY_TIMESTAMP))
					fieldTimestamp = asDateTime;
			}
			else if (fieldValue instanceof Double)
			{
				double asDouble = ((Double)fieldValue).doubleValue();
				if (key.equals(KEY_LATITUDE))
					fieldLocation.setLatitude(asDouble);
				else if (key.equals(KEY_LONGITUDE))
					fieldLocation.setLongitude(asDouble);
				else if (key.equals(KEY_LOCATION_ACCURACY))
					fieldLocation.setAccuracy(asDouble);
			}
			else if (fieldValue instanceof Boolean)
			{
				boolean asBoolean = ((Boolean)fieldValue).booleanValue();
				if (key.equals(KEY_UPLOAD_STARTED))
					fieldUploadStarted = new Boolean(asBoolean);

				// supports disable
				if (key.equals(KEY_JOB_SUPPORTS_DISABLE))
					fieldSupportsDisable = new Boolean(asBoolean);
			}
			else if (WorkMobile.isCn1IOS)
			{
				// This branch is reached for any value that is none of the types above. A value
				// that is not a byte array fails the cast and is ignored, as is any read error.
				try {
					byte[] asBytes = (byte[])fieldValue;
					// Same key handling as the byte-array branch above.
					if (key.equals(KEY_COMPONENTS))
						fieldComponents = new ComponentsData(asBytes);
					else if (key.equals(KEY_COMPONENTS_LEGACY))
					{
						// this [legacy] data is used as a fall-back if there are no components.
						if (fieldComponents == null)
							setComponentValuesLookup(getDetailsLegacy(asBytes));
					}
					else if (key.equals(KEY_PREPOPULATED_SUBFORM_DATA))
						fieldPrepopulatedSubformData = new PrepopulatedSubformData(asBytes);
					else if (key.equals(KEY_SUBFORMS_DATA))
						fieldSubformsData = SubformOwnershipData.deserialize(asBytes);
					else if (key.equals(KEY_JOB_TYPE_SUMMARY_FIELD_IDS))
					{
						PersistenceLookup lookup = PersistenceLookup.createFromByteArray(asBytes);
						int[] ids = lookup.getIntArray(JOB_TYPE_SUMMARY_KEY_FIELD_IDS,new int[] {});
						fieldJobTypeSummaryFieldIds = new Vector();
						Collections.addAll(fieldJobTypeSummaryFieldIds, ids);
					}
					else if (key.equals(KEY_TAG_DATA))
						fieldTagData = TagData.createFromByteArray(asBytes);
					else if (key.equals(KEY_SUMMARY_VALUES))
						fieldSummaryValues = SummaryValuesData.createFromByteArray(asBytes);
				}
				catch (Exception ex)
				{
					// values that cannot be read are ignored.
				}
			}
		}

		// fall back to the job id when no record id was stored
		if (fieldRecordId == 0)
			fieldRecordId = fieldJobId;
	}

	/**
	 * Indicates whether this record represents an autosave job.
	 *
	 * @return <code>true</code> if this job is an autosave job, <code>false</code> if not.
	 */
	@Override
	public boolean isAutosave() {
		return fieldRecordStatus == 5 || fieldRecordStatus == 6;
	}

	@Override
	public boolean isSubform()
	{
		return false;
	}

	/**
	 * @see UserFormRecord#matches(int, int)
	 */
	@Override
    public boolean matches(int jobId, int jobTypeId)
	{
		return false;
	}

	public void ressignDocumentId() {
		// Writes the field directly, bypassing setDocumentId's "UNSET" guard, and only when
		// WorkMobile.isCn1WP8 and WorkMobile.wpOldArch are both set. Any failure, including one
		// while saving, is ignored.
		if (WorkMobile.isCn1WP8 && WorkMobile.wpOldArch)
		{
			try {
				Guid documentId = new Guid();
				fieldDocumentId = documentId.toString();
				WorkMobile.getApplication().saveJobDetails(this);
			} catch (Throwable t) {
				// ignored.
			}
		}
	}

	/**
	 * @see uk.co.dralaza.mobile.workmobile.UserFormRecord#setAutosaveBaseRecordId(int)
	 */
	@Override
	public void setAutosaveBaseRecordId(int autosaveBaseRecordId)
	{
		fieldAutosaveBaseRecordId = autosaveBaseRecordId;
		makeDirty();
	}

	/**
	 * Sets the customer id.
	 *
	 * @param customerId
	 *            The new customer id.
	 */
	public void setCustomerId(String customerId)
	{
		this.fieldCustomerId = customerId;
	}

	/**
	 * Sets the document id, if it has not been set yet.
	 *
	 * @param documentId
	 *            The new document id.
	 */
	public void setDocumentId(String documentId)
	{
		// Only the first assignment takes effect. Once the id differs from "UNSET", later calls
		// are ignored, including those from assignDocumentId.
		if (fieldDocumentId.compareTo("UNSET") == 0)
		{
			fieldDocumentId = documentId;
		}
	}

	/**
	 * Sets the job's status.
	 *
	 * @param status
	 *            The new status.
	 * @see JobDataObject#JOB_STATUS_IN_PROGRESS
	 * @see JobDataObject#JOB_STATUS_REJECTED
	 * @see JobDataObject#JOB_STATUS_COMPLETED
	 * @see JobDataObject#JOB_STATUS_ON_DEVICE
	 */
	public void setJobStatus(int status)
	{
		fieldJobStatus = status;
		makeDirty();
	}

	/**
	 * Sets the job type on route status.
	 *
	 * @param status
	 *            The new status.

	 */
	public void setJobTypeOnRouteStatus(int status)
	{
		fieldJobTypeOnRouteStatus = status;
		makeDirty();
	}

	/**
	 * @see uk.co.dralaza.mobile.workmobile.UserFormRecord#setLocation(uk.co.dralaza.mobile.location.LocationInformation)
	 */
	@Override
	public void setLocation(LocationInformation locationInformation)
	{
		fieldLocation = locationInformation;
		makeDirty();
	}

	/**
	 * @see uk.co.dralaza.mobile.workmobile.UserFormRecord#setRecordStatus(int)
	 */
	@Override
	public void setRecordStatus(int status)
	{
		fieldRecordStatus = status;
		makeDirty();
	}

	/**
	 * Sets the rejection reason of this job.
	 * @param rejectionReason
	 * 		The new rejection reason.
	 */
	public void setRejectionReason(String rejectionReason)
	{
		fieldRejectionReason = rejectionReason;
		makeDirty();
	}

	/**
	 * @see UserFormRecord#setSubformsData(SubformOwnershipData)
	 */
	@Override
	public void setSubformsData(SubformOwnershipData newSubformOwnershipData)
	{
		fieldSubformsData = newSubformOwnershipData;
		makeDirty();
	}

	/**
	 * Updates the collection of custom summary fields associated with the underlying job.
	 * @param item
	 * 		An enumeration of the summary values.
	 */
	public void setSummaryFields(Enumeration item)
	{
		fieldSummaryValues.values.removeAllElements();
		Collections.addAll(fieldSummaryValues.values, item);
		makeDirty();
	}

	/**
	 * Sets whether the job supports/allows disabling.
	 *
	 * @param supportsDisable
	 *            <code>true</code> if this job supports disabling, <code>false</code> otherwise.
	 */
	public void setSupportsDisable(boolean supportsDisable)
	{
		fieldSupportsDisable = new Boolean(supportsDisable);
		makeDirty();
	}

	/**
	 * @see uk.co.dralaza.mobile.workmobile.UserFormRecord#setTags(Enumeration)
	 */
	@Override
	public void setTags(Enumeration tags)
	{
		TagData originalTagData = fieldTagData;
		fieldTagData = new TagData(tags);
		// Marks the job dirty only when the new tag data is not equal to the old, so setting the
		// same tags again does not.
		if (!fieldTagData.equals(originalTagData))
			makeDirty();
	}

	/**
	 * @see UserFormRecord#setTimestamp(uk.co.dralaza.mobile.dataaccess.DateTime)
	 */
	@Override
	public void setTimestamp(DateTime timestamp)
	{
		fieldTimestamp = timestamp;
		makeDirty();
	}

	/**
	 * Sets whether the upload for this job was started.
	 *
	 * @param uploadStarted
	 *            <code>true</code> if an upload was started, <code>false</code> otherwise.
	 */
	public void setUploadStarted(boolean uploadStarted)
	{
		fieldUploadStarted = new Boolean(uploadStarted);
		makeDirty();
	}

	/**
	 * Retrieves an enumeration of the custom summary field ids associated with this job.
	 *
	 * @return An {@link Enumeration} of the custom summary field ids.
	 */
	public Enumeration summaryFieldIds()
	{
		return fieldJobTypeSummaryFieldIds.elements();
	}


	/**
	 * Retrieves an enumeration of the custom summary field values associated
	 * with this job.
	 * @return An {@link Enumeration} of the {@link SummaryField} items.
	 */
	public Enumeration summaryFields()
	{
		return fieldSummaryValues.values.elements();
	}

	/**
	 * @see UserFormRecord#tags()
	 */
	@Override
	public Enumeration tags()
	{
		return fieldTagData.tags();
	}

	@Override
	public Hashtable toHash()
	{
		Hashtable data = new Hashtable();
		data.put(KEY_DOWNLOADED_DATA_VERSION, new Integer(fieldDownloadedDataVersion));

		data.put(KEY_RECORD_ID, new Integer(fieldRecordId));

		// The name is always written, as an empty string when unset. The description is omitted
		// when empty, so a reload leaves fieldDescription with whatever it already held.
		if (fieldName != null && fieldName.length() > 0)
		{
			data.put(KEY_NAME, new String(fieldName));
		}
		else
		{
			data.put(KEY_NAME, "");
		}
		data.put(KEY_JOB_ID, new Integer(fieldJobId));
		data.put(KEY_REVISION, new Integer(fieldRevision));
		if (fieldDescription != null && fieldDescription.length() > 0)
			data.put(KEY_DESCRIPTION, fieldDescription);
		data.put(KEY_JOB_STATUS, new Integer(fieldJobStatus));
		if (fieldUsername != null)
			data.put(KEY_USERNAME, fieldUsername);
		if (fieldEstimatedStartDateTime != null)
			data.put(KEY_ESTIMATED_START_DATETIME, fieldEstimatedStartDateTime);
		// serialize2 may return cached bytes. Edits reach them only through
		// setComponentValuesLookup.
		if (fieldComponents != null)
			data.put(KEY_COMPONENTS, fieldComponents.serialize2());
		// Serializing also releases the pre-populated tables, so tables obtained from
		// getSubformDetails are detached after every call to toHash.
		if (fieldPrepopulatedSubformData != null)
			data.put(KEY_PREPOPULATED_SUBFORM_DATA, fieldPrepopulatedSubformData.serialize());
		if (fieldSubformsData != null)
			data.put(KEY_SUBFORMS_DATA, fieldSubformsData.serialize());
		// Both flags are unboxed, so they must have been set by a constructor or by initializeFrom
		// before this call.
		data.put(KEY_UPLOAD_STARTED, new Boolean(fieldUploadStarted.booleanValue()));
		data.put(KEY_JOB_SUPPORTS_DISABLE, new Boolean(fieldSupportsDisable.booleanValue()));
		data.put(KEY_JOB_TYPE_ID, new Integer(fieldJobTypeId));
		data.put(KEY_JOB_TYPE_FORM_ID, new Integer(fieldJobTypeFormId));
		if (fieldJobTypeName != null)
			data.put(KEY_JOB_TYPE_NAME, fieldJobTypeName);
		data.put(KEY_JOB_TYPE_ONROUTESTATUS, new Integer(fieldJobTypeOnRouteStatus));
		if (fieldJobTypeDescription != null)
			data.put(KEY_JOB_TYPE_DESCRIPTION, fieldJobTypeDescription);
		// fieldJobTypeSummaryFieldIds
		PersistenceLookup summaryFieldIdsLookup = new PersistenceLookup(3);
		// Every element must be an Integer. The ids are stored under one key inside their own
		// lookup, which initializeFrom reads back with an empty default.
		int size = fieldJobTypeSummaryFieldIds.size();
		int[] arr = new int[size];
		for (int i = 0 ; i < size ; i++)
			arr[i] = ((Integer)fieldJobTypeSummaryFieldIds.elementAt(i)).intValue();
		summaryFieldIdsLookup.putIntArray(JOB_TYPE_SUMMARY_KEY_FIELD_IDS, arr);
		data.put(KEY_JOB_TYPE_SUMMARY_FIELD_IDS, summaryFieldIdsLookup.toByteArray());
		if (fieldTimestamp != null)
			data.put(KEY_TIMESTAMP, fieldTimestamp);
		if (fieldRejectionReason != null)
			data.put(KEY_NARRATIVE, fieldRejectionReason);
		if (fieldLocation != null)
		{
			data.put(KEY_LATITUDE, new Double(fieldLocation.getLatitude()));
			data.put(KEY_LONGITUDE, new Double(fieldLocation.getLongitude()));
			data.put(KEY_LOCATION_ACCURACY, new Double(fieldLocation.getAccuracy()));
			data.put(KEY_LOCATION_STATUS, new Integer(fieldLocation.getStatus()));
		}
		data.put(KEY_RECORD_STATUS, new Integer(fieldRecordStatus));
		if (fieldTagData != null)
			data.put(KEY_TAG_DATA, fieldTagData.toByteArray());
		if (fieldSummaryValues != null)
			data.put(KEY_SUMMARY_VALUES, fieldSummaryValues.toByteArray());
		if (fieldDocumentId != null)
			data.put(KEY_DOCUMENT_ID, fieldDocumentId);

		data.put(KEY_BACKGROUND_SOUND_ID, formBackgroundSoundId != null ? formBackgroundSoundId : "");

		data.put(KEY_AUTOSAVE_BASE_RECORD_ID, new Integer(fieldAutosaveBaseRecordId));
		if (fieldCustomerId != null)
			data.put(KEY_CUSTOMER_ID, fieldCustomerId);
		data.put(KEY_JOB_PRIORITY,new Integer(fieldJobPriority));

		return data;
	}

	@Override
	public void updateBackgroundSoundData(String soundData)
	{
		if (formBackgroundSoundId != soundData)
			formBackgroundSoundId = soundData;
	}

	/**
	 * Updates the component values associated with the underlying job from a specified form.
	 * @param form
	 * 		The form from which to read the component data; must not be <code>null</code>.
	 */
	@Override
	public void updateComponentValues(Form form)
	{
		// This lookup is edited in place. The replacement at the end is what drops its cached
		// bytes.
		Hashtable updatedComponents = getComponentValuesLookup();

		Hashtable formDataLookup = form.getData();
		for (Enumeration keys = formDataLookup.keys() ; keys.hasMoreElements() ; )
		{
			String componentKey = (String)keys.nextElement();

			// skip details of expression override.
			if (componentKey.endsWith("\u0091"))
				continue;

			JobComponent nextComponent;
			if (updatedComponents.containsKey(componentKey))
				nextComponent = (JobComponent)updatedComponents.get(componentKey);
			else
			{
				// Components that only the form knows about are created user-editable.
				JobComponentBuilder newComponent = new JobComponentBuilder(componentKey);
				newComponent.setUserEditable(true);
				nextComponent = newComponent.buildComponent();
			}

			nextComponent.setValue((String)formDataLookup.get(componentKey));
			// The override is set only when the flag reads "f", ignoring case. A missing flag
			// gives false.
			nextComponent.setExpressionOverridden("f".equalsIgnoreCase((String)formDataLookup.get(componentKey + "\u0091")));
			updatedComponents.put(componentKey,nextComponent);
		}

		// The lookup was edited in place, but a ComponentsData restored from bytes keeps returning
		// those cached bytes from serialize2. Wrapping the edited lookup in a new holder drops
		// that cache, so toHash writes the edits, and it marks the job dirty.
		setComponentValuesLookup(updatedComponents);

		// save the form's background audio, if any
		if (form.getBackgroundSoundId() != null && form.getBackgroundSoundId().length() > 0)
			WorkMobile.getApplication().saveBackgroundAudio(form.getBackgroundSoundId());
	}

	/**
	 * Same steps as updateComponentValues.
	 */
	public void updateComponentValuesCN1(Form form)
	{
		Hashtable updatedComponents = getComponentValuesLookup();

		Hashtable formDataLookup = form.getData();
		for (Enumeration keys = formDataLookup.keys() ; keys.hasMoreElements() ; )
		{
			String componentKey = (String)keys.nextElement();

			// skip details of expression override.
			if (componentKey.endsWith("\u0091"))
				continue;

			JobComponent nextComponent;
			if (updatedComponents.containsKey(componentKey))
				nextComponent = (JobComponent)updatedComponents.get(componentKey);
			else
			{
				JobComponentBuilder newComponent = new JobComponentBuilder(componentKey);
				newComponent.setUserEditable(true);
				nextComponent = newComponent.buildComponent();
			}

			nextComponent.setValue((String)formDataLookup.get(componentKey));
			nextComponent.setExpressionOverridden("f".equalsIgnoreCase((String)formDataLookup.get(componentKey + "\u0091")));
			updatedComponents.put(componentKey,nextComponent);
		}

		setComponentValuesLookup(updatedComponents);

		// save the form's background audio, if any
		if (form.getBackgroundSoundId() != null && form.getBackgroundSoundId().length() > 0)
			WorkMobile.getApplication().saveBackgroundAudio(form.getBackgroundSoundId());
	}
}
