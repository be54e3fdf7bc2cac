/*
 * Keeps one saved filled-in form as a persistable record: the entered component values, location,
 * record status, tags, subform ownership and naming data. The record crosses storage as a
 * Hashtable of named columns. getDefinitions gives each column name with a default value of the
 * right type, toHash writes the columns, and initializeFrom reads them back by checking each
 * value's type and then its key. Component values live in DetailsData, which holds either a
 * decoded map or its byte form and converts between them only when asked. Most setters call
 * makeDirty so the base DataObject knows the record changed.
 */
package uk.co.dralaza.mobile.workmobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.components.BackgroundSoundModel;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.tagging.Tag;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.utils.Strings;

/**
 * Column names are shared by getDefinitions, toHash and initializeFrom, so a renamed or added
 * constant must be used in all three or the column will not round-trip.
 */
public final class FormDetailsDataObject extends DataObject implements UserFormRecord {
	/*
	 * ALWAYS USE CONSTANT NAMES FOR COLUMNS !
	 */
	private static final String EXTRA_NAME_FIELD = "ExtraNameField";
	private static final String KEY_AUTOSAVE_BASE_RECORD_ID = "AutosaveBaseRecordID";
	private static final String KEY_BACKGROUND_SOUND_ID = "BackgroundSoundId";
	private static final String KEY_CUSTOMER_ID = "CustomerId";
	private static final String KEY_DETAILS = "Details";
	private static final String KEY_DOCUMENT_ID = "DocumentId";
	private static final String KEY_FORM_ID = "FormId";
	private static final String KEY_IS_LOGON_FORM = "IsLogonForm";
	private static final String KEY_LOCATION_ACCURACY = "LocationAccuracy";
	private static final String KEY_LOCATION_LATITUDE = "Latitude";
	private static final String KEY_LOCATION_LONGITUDE = "Longitude";
	private static final String KEY_LOCATION_STATUS = "LocationStatus";
	private static final String KEY_NAME = "Name";
	private static final String KEY_PARENT_FORM_ACTION_ID = "ParentFormActionID";
	private static final String KEY_PARENT_FORM_FIELD_ID = "ParentFormFieldID";
	private static final String KEY_RECORD_ID = "FormDetailsId";
	private static final String KEY_STATUS_ID = "StatusID";
	private static final String KEY_SUBFORM_OWNERSHIP_DATA =
		"SubformOwnershipData";
	private static final String KEY_SUMMARY = "Summary";
	private static final String KEY_TAG_DATA = "TagData";
	private static final String KEY_TIMESTAMP = "Date";
	private static final String KEY_UPLOAD_STARTED = "UploadStarted";
	private static final String KEY_USERNAME = "UserName";

	/**
	 * Compares equal to no id stored by this class; parent ids here default to 0.
	 */
	public static final int SUB_FORM_NO_PARENT_ID = -1;

	/**
	 * Holds component values either as a lookup of key to value or as the bytes encoding it, and
	 * converts between the two only on demand. Byte layout is an int count followed by that many
	 * key and value string pairs written with Strings.writeUTF.
	 */
	private static class DetailsData {
		private Hashtable lookup;
		private byte[] serializedData;

		DetailsData(Hashtable lookup) {
			this.lookup = lookup;
		}

		/**
		 * Shares the same lookup object and byte array with the source, so a change made through
		 * either lookup shows in both records.
		 */
		DetailsData(DetailsData details) {
			this.lookup = details.lookup;
			this.serializedData = details.serializedData;
		}

		DetailsData(byte[] serializedData) {
			this.serializedData = serializedData;
		}

		/**
		 * Decodes the bytes on the first call and then returns the same map each time, so callers
		 * edit the record's live values. If decoding fails part way, the error is logged and
		 * entries read before the failure stay in the map. With neither bytes nor a map, an empty
		 * map is created and kept.
		 */
		Hashtable getLookup() {
			if (this.lookup == null) {
				if (this.serializedData != null) {
					try {
						ByteArrayInputStream bais =
							new ByteArrayInputStream(this.serializedData);
						DataInputStream dis = new DataInputStream(bais);
						try {
							int numValues = dis.readInt();
							// Created before the loop so that entries already read survive an
							// IOException.
							this.lookup = new Hashtable(numValues);
							for (int i = 0; i < numValues; i++) {
								String pair = Strings.readUTF(dis);
								String value = Strings.readUTF(dis);
								this.lookup.put(pair, value);
							}
						}
						finally {
							dis.close();
						}
					}
					catch (IOException e) {
						Application.log(
							1000,
							"FormDetailsDataObject has corrupt data.",
							e);
					}
				}
				// Covers an instance with no bytes, and an IOException thrown by the count read
				// before any map was made.
				if (this.lookup == null) {
					this.lookup = new Hashtable();
				}
			}
			return this.lookup;
		}

		/**
		 * Bytes, once present, are returned unchanged. The lookup is encoded only when there are
		 * no bytes yet, and the result is then cached. For example, the lookup {"a" to "x"}
		 * encodes as the int 1, then "a", then "x". With neither bytes nor lookup, the result is
		 * an empty array and nothing is cached.
		 */
		byte[] serialize() {
			if ((this.serializedData == null) && (this.lookup != null)) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					try {
						dos.writeInt(this.lookup.size());
						for (Enumeration e = this.lookup.keys();
							e.hasMoreElements();) {
							String key = (String) e.nextElement();
							Object value = this.lookup.get(key);
							Strings.writeUTF(key, dos);
							// Values that are not Strings are cast to MediaData and stored as
							// their MUID, so a decoded lookup holds only Strings.
							if (value instanceof String) {
								Strings.writeUTF((String) value, dos);
							}
							else {
								Strings.writeUTF(
									((MediaData) value).getMuid(),
									dos);
							}
						}
					}
					finally {
						dos.close();
					}
					this.serializedData = baos.toByteArray();
				}
				catch (IOException e) {
					//shouldn't happen.
					Application.log(
						1000,
						"Unexpected error serializing form data.",
						e);
				}
			}
			return this.serializedData != null ? this.serializedData
				: new byte[0];
		}
	}

	/**
	 * Defaults to empty rather than null. toHash still replaces a null set later with "".
	 */
	private String formBackgroundSoundId = "";

	/**
	 * Set by every constructor, and replaced by initializeFrom when a subform ownership column is
	 * present.
	 */
	private SubformOwnershipData fieldSubformsData;

	/**
	 * Returns each column name mapped to a default value whose type marks the column's type.
	 * initializeFrom depends on those same types to pick the matching branch for each value.
	 */
	protected static Hashtable getDefinitions() {
		Hashtable result = new Hashtable();
		result.put(KEY_RECORD_ID, new Integer(0));
		result.put(KEY_FORM_ID, new Integer(0));
		result.put(KEY_USERNAME, "");
		result.put(KEY_TIMESTAMP, new DateTime());
		result.put(KEY_DETAILS, new byte[0]);
		result.put(KEY_LOCATION_LATITUDE, new Double(0));
		result.put(KEY_LOCATION_LONGITUDE, new Double(0));
		result.put(KEY_LOCATION_ACCURACY, new Double(0));
		// Default location status is 3, unlike the other integer columns, which default to 0.
		result.put(KEY_LOCATION_STATUS, new Integer(3));
		result.put(KEY_STATUS_ID, new Integer(0));
		result.put(KEY_SUMMARY, "");
		result.put(KEY_IS_LOGON_FORM, new Boolean(false));
		result.put(KEY_TAG_DATA, new byte[0]);
		result.put(KEY_SUBFORM_OWNERSHIP_DATA, new byte[0]);
		result.put(KEY_PARENT_FORM_FIELD_ID, new Integer(0));
		result.put(KEY_PARENT_FORM_ACTION_ID, new Integer(0));
		result.put(KEY_AUTOSAVE_BASE_RECORD_ID, new Integer(0));
		result.put(KEY_DOCUMENT_ID, "");
		result.put(KEY_BACKGROUND_SOUND_ID, "");
		result.put(KEY_UPLOAD_STARTED, new Boolean(false));
		result.put(KEY_NAME, "");
		result.put(KEY_CUSTOMER_ID, "");
		result.put(EXTRA_NAME_FIELD, "");

		return result;
	}

	/* fields */
	private int fieldRecordId = 0;
	private int fieldFormId;
	private String fieldUserName;
	/**
	 * Null until a constructor, initializeFrom or updateComponentValues sets it. Readers such as
	 * getComponentValuesLookup and toHash check for null.
	 */
	private DetailsData fieldDetails;
	private LocationInformation fieldLocation;
	private int fieldRecordStatus;
	private String fieldSummary;
	private boolean fieldIsLogonForm;
	private DateTime fieldTimestamp;
	private UserFormRecord.TagData fieldTagData =
		new UserFormRecord.TagData();
	/**
	 * Loaded and stored through the parent form columns, with getters but no setter in this class.
	 */
	private int fieldParentFormFieldIdLegacy;
	private int fieldParentFormActionIdLegacy;
	private int fieldAutosaveBaseRecordId = 0;
	/**
	 * The sentinel "UNSET" lets setDocumentId accept exactly one document id.
	 */
	private String fieldDocumentId = "UNSET";
	private boolean fieldUploadStarted;
	private String fieldName;
	private String fieldCustomerId;
	private String extraNameField = "";

	/**
	 * Used before initializeFrom. The location must exist here because the location columns are
	 * applied through its setters.
	 */
	FormDetailsDataObject() {
		this.fieldSubformsData = new SubformOwnershipData();
		this.fieldLocation = new LocationInformation();
	}

	/**
	 * Builds a new record from live form data. The document id stays "UNSET" and the record id
	 * stays 0 until they are assigned.
	 */
	FormDetailsDataObject(
		int formId,
		String name,
		String userName,
		Hashtable details,
		Enumeration tags,
		LocationInformation location,
		int recordStatus,
		String summary,
		boolean isLogonForm,
		DateTime timestamp,
		String formBackgroundSoundId,
		String customerId) {

		fieldSubformsData = new SubformOwnershipData();
		fieldFormId = formId;
		fieldName = name;
		fieldUserName = userName;
		fieldLocation = location;
		fieldRecordStatus = recordStatus;
		fieldSummary = summary;
		fieldIsLogonForm = isLogonForm;
		fieldDetails = new DetailsData(details);
		fieldTagData = new UserFormRecord.TagData(tags);
		fieldTimestamp = timestamp;
		this.formBackgroundSoundId = formBackgroundSoundId;
		this.fieldCustomerId = customerId;
		this.extraNameField = "";
	}

	/**
	 * Copies the source's fields, but the record id and the autosave base id stay 0, so the copy
	 * is a separate new record. The location, timestamp, tags and subform data are rebuilt as new
	 * objects. The details share the source's values through DetailsData's copy constructor.
	 * makeDirty marks the copy for saving.
	 */
	FormDetailsDataObject(FormDetailsDataObject source) {
		fieldFormId = source.fieldFormId;
		fieldName = source.fieldName;
		fieldUserName = source.fieldUserName;
		if (source.fieldTimestamp != null)
			fieldTimestamp = new DateTime(source.fieldTimestamp.getTime());
		fieldRecordStatus = source.fieldRecordStatus;
		fieldLocation = new LocationInformation(source.fieldLocation);
		fieldSummary = source.fieldSummary;
		fieldIsLogonForm = source.fieldIsLogonForm;
		fieldUploadStarted = source.fieldUploadStarted;
		fieldTagData =
			new UserFormRecord.TagData(source.fieldTagData.tags());
		fieldDetails = new DetailsData(source.fieldDetails);
		fieldDocumentId = source.fieldDocumentId;
		fieldSubformsData = new SubformOwnershipData(source.fieldSubformsData);
		fieldParentFormFieldIdLegacy = source.fieldParentFormFieldIdLegacy;
		fieldParentFormActionIdLegacy = source.fieldParentFormActionIdLegacy;
		formBackgroundSoundId = source.formBackgroundSoundId;
		this.fieldCustomerId = source.fieldCustomerId;
		if (source.extraNameField != null)
			this.extraNameField = source.extraNameField;
		else
			this.extraNameField = "";
		makeDirty();
	}

	@Override
	protected void setId(int id) {
		fieldRecordId = id;
	}

	/**
	 * Has no effect once a document id has been set, because setDocumentId only replaces "UNSET".
	 */
	public void assignDocumentId() {
		setDocumentId(new Guid().toString());
	}

	@Override
	protected void setSys_Archived(boolean archived) {
		throw new IllegalStateException("cannot archive FormDetails");
	}

	/**
	 * A null user name matches every record. Otherwise the names are compared ignoring case.
	 */
	@Override
	public boolean checkBelongsToUser(String userName) {
		return userName == null
			|| userName.equalsIgnoreCase(fieldUserName);
	}

	@Override
	public int getAutosaveBaseRecordId() {
		return fieldAutosaveBaseRecordId;
	}

	/**
	 * Returns the DetailsData's live map, which callers may change. When there are no details, it
	 * returns a new empty table that is not kept.
	 */
	@Override
	public Hashtable getComponentValuesLookup() {
		Hashtable result = new Hashtable();
		if (fieldDetails != null) {
			result = fieldDetails.getLookup();
		}
		return result;
	}

	public String getCustomerId() {
		return this.fieldCustomerId;
	}

	@Override
	public String getDocumentId() {
		return fieldDocumentId;
	}

	/**
	 * Replaces a null value with "" and keeps it, so callers never receive null.
	 */
	public String getExtraNameField() {
		if (this.extraNameField == null)
			this.extraNameField = "";
		return this.extraNameField;
	}

	@Override
	public String getFormBackgroundSoundId() {
		return formBackgroundSoundId;
	}

	@Override
	public int getFormId() {
		return fieldFormId;
	}

	public String getFormName() {
		return fieldName;
	}

	@Override
	public int getId() {
		return fieldRecordId;
	}

	@Override
	public LocationInformation getLocation() {
		return fieldLocation;
	}

	public int getParentFormActionID() {
		return fieldParentFormActionIdLegacy;
	}

	public int getParentFormFieldID() {
		return fieldParentFormFieldIdLegacy;
	}

	@Override
	public int getRecordStatus() {
		return fieldRecordStatus;
	}

	/**
	 * Builds a new set from the component values whose keys appear in set. set itself is only
	 * queried, never changed.
	 */
	@Override
	public HashSet getReferencedMUIDs(
		HashSet set,
		String selectedBackgroundSoundId) {

		HashSet result = new HashSet();
		Hashtable lookup = getComponentValuesLookup();
		for (Enumeration e = lookup.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (set.contains(key)) {
				String value = (String) lookup.get(key);
				// background sound model data is only added for the selected background sound component
				if ((value.compareTo(BackgroundSoundModel.BACKGROUND_SOUND_MODEL_DATA) != 0)
					|| ((selectedBackgroundSoundId != null)
						&& (key.compareTo(selectedBackgroundSoundId) == 0))) {

					// Any value other than the background sound model marker is added. The marker
					// is added only for the key equal to selectedBackgroundSoundId. For example,
					// if keys k1 and k2 both hold the marker and the selected id is k2, only k2's
					// value is added.
					result.add(value);
				}
			}
		}
		return result;
	}

	@Override
	public SubformOwnershipData getSubformsData() {
		return fieldSubformsData;
	}

	public String getSummary() {
		return fieldSummary;
	}

	@Override
	public boolean getSys_Archived() {
		return false;
	}

	@Override
	public DateTime getTimestamp() {
		return fieldTimestamp;
	}

	@Override
	public String getUsername() {
		return fieldUserName;
	}

	@Override
	public boolean hasTag(Tag tag) {
		return fieldTagData.hasTag(tag);
	}

	/**
	 * Each entry is matched first by value type and then by key. Null values, unknown keys and
	 * keys whose value has a different type are skipped, so fields not named in data keep their
	 * current values.
	 */
	@Override
	public void initializeFrom(Hashtable data) {
		Enumeration keys = data.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = data.get(key);
			if (value == null) {
				continue;
			}
			if (value instanceof Integer) {
				int intValue = ((Integer) value).intValue();
				if (key.equals(KEY_RECORD_ID)) {
					fieldRecordId = intValue;
				}
				else if (key.equals(KEY_FORM_ID)) {
					fieldFormId = intValue;
				}
				else if (key.equals(KEY_LOCATION_STATUS)) {
					fieldLocation.setStatus(intValue);
				}
				else if (key.equals(KEY_STATUS_ID)) {
					fieldRecordStatus = intValue;
					// A stored status of 4 is loaded as 3, so that this record never reports 4
					// after loading.
					if (intValue == 4) {
						fieldRecordStatus = 3;
					}
				}
				else if (key.equals(KEY_AUTOSAVE_BASE_RECORD_ID)) {
					fieldAutosaveBaseRecordId = intValue;
				}
				else if (key.equals(KEY_PARENT_FORM_FIELD_ID)) {
					fieldParentFormFieldIdLegacy = intValue;
				}
				else if (key.equals(KEY_PARENT_FORM_ACTION_ID)) {
					fieldParentFormActionIdLegacy = intValue;
				}
			}
			else if (value instanceof String) {
				String stringValue = (String) value;
				if (key.equals(KEY_USERNAME)) {
					fieldUserName = stringValue;
				}
				else if (key.equals(KEY_SUMMARY)) {
					fieldSummary = stringValue;
				}
				else if (key.equals(KEY_DOCUMENT_ID)) {
					fieldDocumentId = stringValue;
				}
				else if (key.equals(KEY_BACKGROUND_SOUND_ID)) {
					formBackgroundSoundId = stringValue;
				}
				else if (key.equals(KEY_NAME)) {
					this.fieldName = stringValue;
				}
				else if (key.equals(KEY_CUSTOMER_ID)) {
					this.fieldCustomerId = stringValue;
				}
				else if (key.equals(EXTRA_NAME_FIELD)) {
					this.extraNameField = stringValue;
				}
			}
			else if (value instanceof DateTime) {
				if (key.equals(KEY_TIMESTAMP)) {
					fieldTimestamp = (DateTime) value;
				}
			}
			else if (!WorkMobile.isCn1IOS && value instanceof byte[]) {
				// On platforms other than the iOS build, byte array columns are handled here. On
				// the iOS build, byte arrays fall through to the last branch.
				if (key.equals(KEY_DETAILS)) {
					fieldDetails = new DetailsData((byte[]) value);
				}
				else if (key.equals(KEY_TAG_DATA)) {
					fieldTagData =
						UserFormRecord.TagData.createFromByteArray(
							(byte[]) value);
				}
				else if (key.equals(KEY_SUBFORM_OWNERSHIP_DATA)) {
					fieldSubformsData =
						SubformOwnershipData.deserialize((byte[]) value);
				}
			}
			else if (value instanceof Double) {
				double doubleValue = ((Double) value).doubleValue();
				if (key.equals(KEY_LOCATION_LATITUDE)) {
					fieldLocation.setLatitude(doubleValue);
				}
				else if (key.equals(KEY_LOCATION_LONGITUDE)) {
					fieldLocation.setLongitude(doubleValue);
				}
				else if (key.equals(KEY_LOCATION_ACCURACY)) {
					fieldLocation.setAccuracy(doubleValue);
				}
			}
			else if (value instanceof Boolean) {
				boolean boolValue = ((Boolean) value).booleanValue();
				if (key.equals(KEY_IS_LOGON_FORM)) {
					fieldIsLogonForm = boolValue;
				}
				else if (key.equals(KEY_UPLOAD_STARTED)) {
					fieldUploadStarted = boolValue;
				}
			}
			else {
				// only to be run on iOS
				if (WorkMobile.isCn1IOS) {
					// Casts values to byte arrays without a type check. Any exception, such as a
					// failed cast or bad data, is swallowed, and the field keeps its previous
					// value.
					try {
						if (key.equals(KEY_DETAILS)) {
							fieldDetails = new DetailsData((byte[]) value);
						}
						else if (key.equals(KEY_TAG_DATA)) {
							fieldTagData =
								UserFormRecord.TagData.createFromByteArray(
									(byte[]) value);
						}
						else if (key.equals(KEY_SUBFORM_OWNERSHIP_DATA)) {
							fieldSubformsData =
								SubformOwnershipData.deserialize(
									(byte[]) value);
						}
					}
					catch (Exception e) {
						// ignored
					}
				}
			}
		}
	}

	/**
	 * Status 6 counts as both autosave and subform. For example, a record with status 6 returns
	 * true here and also from isSubform.
	 */
	@Override
	public boolean isAutosave() {
		return (fieldRecordStatus == 5)
			|| (fieldRecordStatus == 6);
	}

	public boolean isLogonForm() {
		return fieldIsLogonForm;
	}

	@Override
	public boolean isSubform() {
		return (fieldRecordStatus == 3)
			|| (fieldRecordStatus == 6);
	}

	/**
	 * Always reports no match, whatever id or hash is passed.
	 */
	@Override
	public boolean matches(int objectId, int hashCode) {
		return false;
	}

	@Override
	public void setAutosaveBaseRecordId(int fieldAutosaveBaseRecordId) {
		this.fieldAutosaveBaseRecordId = fieldAutosaveBaseRecordId;
		makeDirty();
	}

	/**
	 * Only the first id set after "UNSET" sticks. Later calls are ignored and do not mark the
	 * record dirty.
	 */
	public void setDocumentId(String documentId) {
		if (fieldDocumentId.compareTo("UNSET") == 0) {
			fieldDocumentId = documentId;
		}
	}

	/**
	 * Null is stored as "". Unlike most setters, this one does not call makeDirty.
	 */
	public void setExtraNameField(String value) {
		this.extraNameField = value != null ? value : "";
	}

	@Override
	public void setLocation(LocationInformation location) {
		this.fieldLocation = location;
		makeDirty();
	}

	public void setLogonForm(boolean isLogonForm) {
		fieldIsLogonForm = isLogonForm;
		makeDirty();
	}

	/**
	 * The status decides the results of isAutosave and isSubform.
	 */
	@Override
	public void setRecordStatus(int recordStatus) {
		fieldRecordStatus = recordStatus;
		makeDirty();
	}

	@Override
	public void setSubformsData(SubformOwnershipData subformsData) {
		fieldSubformsData = subformsData;
		makeDirty();
	}

	public void setSummary(String summary) {
		fieldSummary = summary;
		makeDirty();
	}

	@Override
	public void setTags(Enumeration tags) {
		fieldTagData = new UserFormRecord.TagData(tags);
		makeDirty();
	}

	@Override
	public void setTimestamp(DateTime timestamp) {
		// Stores a copy built from the millisecond time, so later changes to the caller's object
		// do not reach this record. The argument must not be null.
		fieldTimestamp = new DateTime(timestamp.getTime());
		makeDirty();
	}

	public void setUploadStarted(boolean newValue) {
		fieldUploadStarted = newValue;
		makeDirty();
	}

	@Override
	public Enumeration tags() {
		return fieldTagData.tags();
	}

	/**
	 * Writes the columns named in getDefinitions. Null strings are left out, except the background
	 * sound id and the extra name, which are written as "". The details, tags and subform data are
	 * written as byte arrays. The location must be non-null because its values are read directly.
	 */
	@Override
	public Hashtable toHash() {
		Hashtable result = new Hashtable();
		// all fields from the base class should ALSO be stored in the Hashtable
		result.put(KEY_RECORD_ID, new Integer(fieldRecordId));
		result.put(KEY_FORM_ID, new Integer(fieldFormId));
		if (fieldUserName != null) {
			result.put(KEY_USERNAME, fieldUserName);
		}
		if (fieldTimestamp != null) {
			result.put(KEY_TIMESTAMP, fieldTimestamp);
		}
		if (fieldName != null) {
			result.put(KEY_NAME, fieldName);
		}
		if (fieldCustomerId != null) {
			result.put(KEY_CUSTOMER_ID, fieldCustomerId);
		}
		if (fieldDetails != null) {
			result.put(KEY_DETAILS, fieldDetails.serialize());
		}
		result.put(
			KEY_LOCATION_LATITUDE,
			new Double(fieldLocation.getLatitude()));
		result.put(
			KEY_LOCATION_LONGITUDE,
			new Double(fieldLocation.getLongitude()));
		result.put(
			KEY_LOCATION_ACCURACY,
			new Double(fieldLocation.getAccuracy()));
		result.put(
			KEY_LOCATION_STATUS,
			new Integer(fieldLocation.getStatus()));
		result.put(KEY_STATUS_ID, new Integer(fieldRecordStatus));
		if (fieldSummary != null) {
			result.put(KEY_SUMMARY, fieldSummary);
		}
		if (fieldDocumentId != null) {
			result.put(KEY_DOCUMENT_ID, fieldDocumentId);
		}
		result.put(
			KEY_BACKGROUND_SOUND_ID,
			formBackgroundSoundId == null ? "" : formBackgroundSoundId);
		result.put(KEY_IS_LOGON_FORM, new Boolean(fieldIsLogonForm));
		result.put(KEY_UPLOAD_STARTED, new Boolean(fieldUploadStarted));
		if (fieldTagData != null) {
			result.put(KEY_TAG_DATA, fieldTagData.toByteArray());
		}
		if (fieldSubformsData != null) {
			result.put(
				KEY_SUBFORM_OWNERSHIP_DATA,
				fieldSubformsData.serialize());
		}
		result.put(
			KEY_AUTOSAVE_BASE_RECORD_ID,
			new Integer(fieldAutosaveBaseRecordId));
		result.put(
			KEY_PARENT_FORM_FIELD_ID,
			new Integer(fieldParentFormFieldIdLegacy));
		result.put(
			KEY_PARENT_FORM_ACTION_ID,
			new Integer(fieldParentFormActionIdLegacy));
		if (this.extraNameField != null) {
			result.put(EXTRA_NAME_FIELD, this.extraNameField);
		}
		else {
			result.put(EXTRA_NAME_FIELD, "");
		}
		return result;
	}

	/**
	 * Only the field is updated. makeDirty is not called, so the change is saved only with a later
	 * dirtying update.
	 */
	@Override
	public void updateBackgroundSoundData(String backgroundSoundId) {
		if (formBackgroundSoundId != backgroundSoundId) {
			formBackgroundSoundId = backgroundSoundId;
		}
	}

	@Override
	public void updateComponentValues(Form form) {
		// Replaces the stored values with the form's current data map. Values that are MediaData
		// are later saved as their MUIDs when serialized.
		fieldDetails = new DetailsData(form.getData());
		// When the form names a background sound, the application is asked to save that sound's
		// audio, so the sound is stored along with the values that refer to it.
		if (form.getBackgroundSoundId() != null
			&& form.getBackgroundSoundId().length() > 0) {
			// make sure sound data saved

			WorkMobile.getApplication().saveBackgroundAudio(
				form.getBackgroundSoundId());
		}
		makeDirty();
	}

	/**
	 * Updates the values from the form's components.
	 * @param form
	 */
	public void updateComponentValuesCN1(Form form) {
		// Follows the same steps as updateComponentValues: it replaces the values, saves any
		// background sound audio, and marks the record dirty.
		fieldDetails = new DetailsData(form.getData());
		if (form.getBackgroundSoundId() != null
			&& form.getBackgroundSoundId().length() > 0) {
			// make sure sound data saved

			WorkMobile.getApplication().saveBackgroundAudio(
				form.getBackgroundSoundId());
		}
		makeDirty();
	}

	/**
	 * Returns true if an upload was started.
	 */
	public boolean uploadStarted() {
		return fieldUploadStarted;
	}

}
