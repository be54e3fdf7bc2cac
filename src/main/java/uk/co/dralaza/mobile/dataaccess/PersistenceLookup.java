package uk.co.dralaza.mobile.dataaccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * The PersistenceLookup class provides an abstraction around a Hashtable
 * with typed get and put functions, and can be serialized to and from a
 * byte array.
 */
public final class PersistenceLookup {
	
	/**
	 * Each value is preceded by one of these type bytes in the stream. Their numbers must never
	 * change or be reused, because persisted data is read back by them.
	 */
	private static final byte TYPE_BOOLEAN = 0;

	private static final byte TYPE_INT = 1;

	private static final byte TYPE_STRING = 2;

	private static final byte TYPE_BYTE_ARRAY = 3;

	private static final byte TYPE_INT_ARRAY = 4;

	private static final byte TYPE_STRING_ARRAY = 5;

	private static final byte TYPE_PERSISTENCE_LOOKUP_ARRAY = 6;
	
	private static final byte TYPE_PERSISTENCE_LOOKUP = 7;

	/**
	 * toByteArray always writes this version. create still reads versions 0 and 1, so older data
	 * without predefined keys or single nested lookups stays readable.
	 */
	private static final int VERSION = 2; // Max supported version.
	
	/**
	 * Static helper factory function. Throws IOExceptions met while processing
	 * the byte array data.
	 */
	private static PersistenceLookup create(final byte[] data) throws IOException {
		final PersistenceLookup pl = new PersistenceLookup();
		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			final DataInputStream dis = new DataInputStream(bais);
			// The first int is the format version written by toByteArray. An unknown type byte or
			// predefined id in the body throws an unchecked exception, which neither create nor
			// createFromByteArray catches.
			final int version = dis.readInt();
			switch (version) {
			
			case 0:
				pl.readV0(dis);
				break;
			
			case 1:
				pl.readV1(dis);
				break;
			
			case 2:
				pl.readV2(dis);
				break;
			
			default:
				// Not a fatal error --- we will carry on, but will not populate the
				// PersistenceLookup instance (thereby returning a PersistenceLookup
				// with no data!).
				Application.log(1000, "Unrecognised PersistenceLookup version: " + version + ". Max supported version: " + VERSION, null);
				break;
			}
		} finally {
			// Closing runs even when a read fails. A close failure is only logged, so it never
			// replaces the read's own exception.
			try {
				bais.close();
			} catch (IOException e) {
				Application.log(300, "I/O Exception closing ByteArrayInputStream.", e);
			}
		}
		return pl;
	}

	/**
	 * Create a PersistenceLookup instance from a byte array of persisted data.
	 * 
	 * @param data byte array of data from a previous PersistenceLookup.
	 * 
	 * @return A new PersistenceLookup populated with all the saved settings,
	 *         or null if the data could not be read.
	 */
	public static PersistenceLookup createFromByteArray(final byte[] data) {
		// A zero-length byte array holds no data, so return a new, empty
		// PersistenceLookup directly.
		if (data.length == 0) {
			return new PersistenceLookup();
		}
		
		// data must not be null, since data.length is read first. Truncated data surfaces as an
		// IOException such as EOFException, and the result is then null, so callers must handle a
		// null return.
		PersistenceLookup pl = null;
		
		try {
			pl = create(data); // Let factory function read byte array.
		} catch (IOException e) {
			Application.log(900, "IOException attempting to deserialize PersistenceLookup.", e);
		}
		
		return pl;
	}
	
	/**
	 * On the CodenameOne iOS platform, instanceof checks on arrays cannot be
	 * relied upon.
	 */
	private boolean isArrayInstanceofBroken() {
		// Only the exact name "ios-codenameone" counts. This is checked on every
		// PersistenceLookup[] lookup and on every such value written by toByteArray.
		final String platformName = Application.getHost().getPlatformName();
		return platformName.equals("ios-codenameone");
	}

	private void put(final String key, final Object value) {
		if (key == null || value == null) {
			// Null keys and values are silently ignored.
			return;
		}
		// getKey returns the shared predefined Key for known names, so a stored key keeps its
		// predefined id whichever put created it.
		final Key k = Key.getKey(key);
		// Only a zero Integer is refused for an existing key; any other value replaces it,
		// including false. For example, putInt("Max", 5) then putInt("Max", 0) leaves 5, but
		// putInt("Max", 3) stores 3. The readV methods call lookup.put directly and bypass this
		// rule.
		if (lookup.containsKey(k)) {
			Application.log(900, "PersistenceLookup already has a value assigned for the key: \"" + key + "\"");
			if (value instanceof Integer && ((Integer)value).intValue() == 0) {
				// Don't overwrite existing value with a zero Integer.
				return;
			}
		}
		lookup.put(k, value); // NOTE: Overwrites existing value for that key!
	}

	private Boolean readBoolean(final DataInputStream dis) throws IOException {
		final boolean b = dis.readBoolean();
		return new Boolean(b);
	}

	private byte[] readByteArray(final DataInputStream dis) throws IOException {
		// The length is an int prefix. A negative length throws NegativeArraySizeException, and
		// too few remaining bytes throw EOFException.
		final int length = dis.readInt();
		final byte[] array = new byte[length];
		for (int i=0; i < length; i++) {
			array[i] = dis.readByte();
		}
		return array;
	}

	private Integer readInt(final DataInputStream dis) throws IOException {
		final int i = dis.readInt();
		return new Integer(i);
	}

	private int[] readIntArray(final DataInputStream dis) throws IOException {
		final int length = dis.readInt();
		final int array[] = new int[length];
		for (int i=0; i < length; i++) {
			array[i] = dis.readInt();
		}
		return array;
	}
	
	private PersistenceLookup readPersistenceLookup(final DataInputStream dis) throws IOException {
		// A nested lookup is its own complete serialized form, version header included, stored as
		// a length-prefixed byte array. Through createFromByteArray, a zero-length entry gives an
		// empty lookup and an I/O failure gives null rather than aborting the outer read.
		final byte[] data = readByteArray(dis); // Read serialized data.
		return PersistenceLookup.createFromByteArray(data);
	}
	
	private PersistenceLookup[] readPersistenceLookupArray(final DataInputStream dis) throws IOException {
		final int length = dis.readInt();
		final PersistenceLookup[] array = new PersistenceLookup[length];
		for (int i=0; i < length; i++) {
			// Each element goes through create directly, so an element's IOException aborts the
			// whole outer read. A zero-length element fails on its missing version int.
			final byte[] data = readByteArray(dis); // Read serialized data.
			array[i] = PersistenceLookup.create(data);
		}
		return array;
	}
	
	private String readString(final DataInputStream dis) throws IOException {
		return Strings.readUTF(dis);
	}

	private String[] readStringArray(final DataInputStream dis) throws IOException {
		final int length = dis.readInt();
		final String array[] = new String[length];
		for (int i=0; i < length; i++) {
			array[i] = Strings.readUTF(dis);
		}
		return array;
	}
	
	/**
	 * Version 0 keys are always strings and there is no single nested lookup type, so a
	 * TYPE_PERSISTENCE_LOOKUP byte here is rejected as unsupported.
	 */
	private void readV0(final DataInputStream dis) throws IOException {
		final int size = dis.readInt();
		for (int i=0; i < size; i++) {
			final Key k = Key.getKey(Strings.readUTF(dis));
			final byte type = dis.readByte(); // Read data type.
			switch (type) {
			
			case TYPE_BOOLEAN:
				lookup.put(k, readBoolean(dis));
				break;
			
			case TYPE_BYTE_ARRAY:
				lookup.put(k, readByteArray(dis));
				break;
			
			case TYPE_INT:
				lookup.put(k, readInt(dis));
				break;
			
			case TYPE_INT_ARRAY:
				lookup.put(k, readIntArray(dis));
				break;

			case TYPE_PERSISTENCE_LOOKUP_ARRAY:
				lookup.put(k, readPersistenceLookupArray(dis));
				break;

			case TYPE_STRING:
				lookup.put(k, readString(dis));
				break;

			case TYPE_STRING_ARRAY:
				lookup.put(k, readStringArray(dis));
				break;

			default:
				throw new IllegalArgumentException("Unsupported data type in PersistenceLookup data: " + type);
			}
		}
	}
	
	/**
	 * Version 1 adds TYPE_PERSISTENCE_LOOKUP; keys are still always strings.
	 */
	private void readV1(final DataInputStream dis) throws IOException {
		final int size = dis.readInt();
		for (int i=0; i < size; i++) {
			final Key k = Key.getKey(Strings.readUTF(dis));
			final byte type = dis.readByte(); // Read data type.
			switch (type) {
			
			case TYPE_BOOLEAN:
				lookup.put(k, readBoolean(dis));
				break;
			
			case TYPE_BYTE_ARRAY:
				lookup.put(k, readByteArray(dis));
				break;
			
			case TYPE_INT:
				lookup.put(k, readInt(dis));
				break;
			
			case TYPE_INT_ARRAY:
				lookup.put(k, readIntArray(dis));
				break;
			
			case TYPE_PERSISTENCE_LOOKUP:
				lookup.put(k, readPersistenceLookup(dis));
				break;

			case TYPE_PERSISTENCE_LOOKUP_ARRAY:
				lookup.put(k, readPersistenceLookupArray(dis));
				break;

			case TYPE_STRING:
				lookup.put(k, readString(dis));
				break;

			case TYPE_STRING_ARRAY:
				lookup.put(k, readStringArray(dis));
				break;

			default:
				throw new IllegalArgumentException("Unsupported data type in PersistenceLookup data: " + type);
			}
		}
	}
	
	/**
	 * Version 2 prefixes each key with a boolean. True means a one-byte predefined id follows;
	 * false means the key name follows as a string.
	 */
	private void readV2(final DataInputStream dis) throws IOException {
		final int size = dis.readInt();
		for (int i=0; i < size; i++) {
			// Read isPredefined.
			final boolean isPredefined = dis.readBoolean();
			final Key k;
			if (isPredefined) {
				// Read predefined Key id.
				final byte predefinedId = dis.readByte();
				// The id indexes PREDEFINED_KEY_STRINGS directly, so an id outside 0 to 41 throws
				// ArrayIndexOutOfBoundsException before the null check below.
				k = Key.getPredefinedKey(predefinedId);
				// This is a programming error: A key in our data is not recognized by the code!
				if (k == null) {
					throw new IllegalArgumentException("Unsupported predefined key in PersistenceLookup data: " + predefinedId);
				}
			} else {
				// Read key string.
				k = Key.getKey(Strings.readUTF(dis));
			}

			// In every version the type byte follows the key, matching the write order in
			// toByteArray.
			final byte type = dis.readByte(); // Read data type.
			switch (type) {
				
			case TYPE_BOOLEAN:
				lookup.put(k, readBoolean(dis));
				break;
			
			case TYPE_BYTE_ARRAY:
				lookup.put(k, readByteArray(dis));
				break;
				
			case TYPE_INT:
				lookup.put(k, readInt(dis));
				break;
				
			case TYPE_INT_ARRAY:
				lookup.put(k, readIntArray(dis));
				break;
				
			case TYPE_PERSISTENCE_LOOKUP:
				lookup.put(k, readPersistenceLookup(dis));
				break;
				
			case TYPE_PERSISTENCE_LOOKUP_ARRAY:
				lookup.put(k, readPersistenceLookupArray(dis));
				break;
				
			case TYPE_STRING:
				lookup.put(k, readString(dis));
				break;
				
			case TYPE_STRING_ARRAY:
				lookup.put(k, readStringArray(dis));
				break;
				
			default:
				throw new IllegalArgumentException("Unsupported data type in PersistenceLookup data: " + type);
			}
		}
	}
	
	private void writeBoolean(final DataOutputStream dos, final boolean b) throws IOException {
		dos.writeBoolean(b);
	}
	
	/**
	 * Mirrors readByteArray: an int length, then the bytes.
	 */
	private void writeByteArray(final DataOutputStream dos, final byte[] array) throws IOException {
		dos.writeInt(array.length);
		for (int i=0; i < array.length; i++) {
			dos.writeByte(array[i]);
		}
	}
	
	private void writeInt(final DataOutputStream dos, final int i) throws IOException {
		dos.writeInt(i);
	}
	
	private void writeIntArray(final DataOutputStream dos, final int[] array) throws IOException {
		dos.writeInt(array.length);
		for (int i=0; i < array.length; i++) {
			dos.writeInt(array[i]);
		}
	}

	/**
	 * Writes the nested lookup's full toByteArray output, so it carries its own version and
	 * readPersistenceLookup can read it back.
	 */
	private void writePersistenceLookup(final DataOutputStream dos, final PersistenceLookup lookup) throws IOException {
		writeByteArray(dos, lookup.toByteArray());
	}

	private void writePersistenceLookupArray(final DataOutputStream dos, final PersistenceLookup[] array) throws IOException {
		dos.writeInt(array.length);
		for (int i=0; i < array.length; i++) {
			writeByteArray(dos, array[i].toByteArray());
		}
	}
	
	private void writeString(final DataOutputStream dos, final String string) throws IOException {
		Strings.writeUTF(string, dos);
	}

	private void writeStringArray(final DataOutputStream dos, final String[] array) throws IOException {
		dos.writeInt(array.length);
		for (int i=0; i < array.length; i++) {
			Strings.writeUTF(array[i], dos);
		}
	}
	
	/**
	 * Map key wrapping a field name, with an optional one-byte id that replaces the name when
	 * serializing. Equality and hash use only the name.
	 */
	private static final class Key {
		
		private static final String[] PREDEFINED_KEY_STRINGS;
		
		private static final Hashtable predefinedKeyLookup;
		
		static {
			// We assign a byte to the predefined keys which we write out with
			// the data stream in the toByteArray() call instead of the key name.
			// NOTE: A particular byte number should never be assigned to a
			// different key name, as existing data refers to keys by that byte!
			final String[] timp = new String[42];
			// The array index is the id written to the stream, so new names may only be appended
			// at the end.
			timp[0] = "TypeId";
			timp[1] = "Id";
			timp[2] = "Name";
			timp[3] = "Caption";
			timp[4] = "Required";
			timp[5] = "ShowCaption";
			timp[6] = "MUID_DEFAULT";
			timp[7] = "Default";
			timp[8] = "ReadOnly";
			timp[9] = "Hidden";
			timp[10] = "Max";
			timp[11] = "Min";
			timp[12] = "Expression";
			timp[13] = "LinkedPageIndex";
			timp[14] = "ExplorerLabelIds";
			timp[15] = "MUID";
			timp[16] = "ImageId";
			timp[17] = "Bg";
			timp[18] = "Align";
			timp[19] = "DataSource";
			timp[20] = "Field";
			timp[21] = "ParentField";
			timp[22] = "ItemCaptions";
			timp[23] = "Regex";
			timp[24] = "Target";
			timp[25] = "ExpressionCaption";
			timp[26] = "Form";
			timp[27] = "SummaryFieldIDs";
			timp[28] = "SubExpression";
			timp[29] = "SubTranslatedExpression";
			timp[30] = "MaxLen";
			timp[31] = "MinLen";
			timp[32] = "Type";
			timp[33] = "MultiLine";
			timp[34] = "MemoryField";
			timp[35] = "Username";
			timp[36] = "DefinitionLookup";
			timp[37] = "HiddenExpression";
			timp[38] = "TagIds";
			timp[39] = "Description";
			timp[40] = "UserFormId";
			timp[41] = "SummaryFields";
			PREDEFINED_KEY_STRINGS = timp;
			predefinedKeyLookup = new Hashtable();
			// Predefined ids are written as a single byte.
			if (PREDEFINED_KEY_STRINGS.length > 127) {
				// Past 127, the (byte)i cast below would wrap to negative values and could collide
				// with the -1 custom-key id.
				throw new IllegalStateException("PersistenceLookup.Key static initialiser needs updating, too many predefined keys!");
			}
			for (int i=0; i < PREDEFINED_KEY_STRINGS.length; i++) {
				final String s = PREDEFINED_KEY_STRINGS[i];
				if (predefinedKeyLookup.contains(s)) {
					throw new IllegalStateException("Duplicate predefined key string: " + s);
				}
				// After the length check, (byte)i equals i.
				predefinedKeyLookup.put(s, new Key(s, (byte)i));
			}
		}
		
		/**
		 * Predefined names always return the one shared instance. Any other name gets a fresh
		 * custom Key, which is equal to every other Key with the same name.
		 */
		public static Key getKey(final String name) {
			final Key predefined = (Key)predefinedKeyLookup.get(name);
			if (predefined != null) {
				return predefined;
			}
			return new Key(name);
		}
		
		public static Key getPredefinedKey(final int id) {
			return (Key)predefinedKeyLookup.get(PREDEFINED_KEY_STRINGS[id]);
		}
		
		final String name;
		
		final int predefinedId;

		private Key(final String name) {
			this.name = name;
			this.predefinedId = -1;
		}
		
		private Key(final String name, final byte predefinedId) {
			if (predefinedId == -1) {
				// -1 is the id used for custom keys.
				throw new IllegalArgumentException("Predefined PersistenceLookup key can't use id -1. Key: " + name);
			}
			this.name = name;
			this.predefinedId = predefinedId;
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// This is an exact class match. predefinedId is ignored, so a custom and a predefined
			// Key with the same name are equal.
			if (Key.class != obj.getClass())
				return false;
			final Key other = (Key) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		/**
		 * Must stay consistent with equals, so it hashes the name only.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}
		
		public boolean isPredefined() {
			return predefinedId != -1;
		}
	}
	
	/**
	 * Keys are Key objects, never raw strings; every access converts through Key.getKey.
	 */
	private final Hashtable lookup;

	/**
	 * Initialize a new PersistenceLookup with the default Hashtable capacity.
	 */
	public PersistenceLookup() {
		lookup = new Hashtable();
	}

	/**
	 * Initialize a new PersistenceLookup with a specified initial capacity for
	 * the underlying Hashtable.
	 * 
	 * @param capacity the initial capacity for the Hashtable.
	 */
	public PersistenceLookup(final int capacity) {
		lookup = new Hashtable(capacity);
	}

	/**
	 * Remove any value associated with key.
	 * 
	 * @param key value to remove value associated with.
	 */
	public void clearValue(final String key) {
		if (key != null) {
			lookup.remove(Key.getKey(key));
		}
	}

	/**
	 * Check to see if the PersistenceLookup contains a given key.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @return true if the PersistenceLookup contains the key.
	 */
	public boolean containsKey(final String key) {
		return lookup.containsKey(Key.getKey(key));
	}
	
	/**
	 * @return the elements (the values) of the PersistenceLookup.
	 */
	public Enumeration elements() {
		return lookup.elements();
	}

	/**
	 * Retrieve the value associated with key as a boolean. If the key is not
	 * found or cannot be converted, false will be returned by default.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @return the value associated with key as a boolean, false.
	 */
	public boolean getBoolean(final String key) {
		return getBoolean(key, false);
	}

	/**
	 * Retrieve the value associated with key as a boolean. If the key is not
	 * found or cannot be converted, defaultValue will be returned.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @param defaultValue returned if key is not found or cannot be converted
	 *            to boolean.
	 * 
	 * @return the value associated with key as a boolean, defaultValue.
	 */
	public boolean getBoolean(final String key, boolean defaultValue) {
		final Object answer = lookup.get(Key.getKey(key));
		// There is no conversion between types. A missing key or a value of another type, such as
		// the String "true", is logged and gives defaultValue.
		if (answer != null && answer instanceof Boolean) {
			defaultValue = ((Boolean) answer).booleanValue();
		} else {
			Application.log(800, "PersistenceLookup couldn't find boolean value for key: \"" + key + "\", using default: " + defaultValue, null);
		}

		return defaultValue;
	}

	/**
	 * Retrieve the value associated with key as a byte array. If the key is not
	 * found or cannot be converted, null will be returned by default.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @return the value associated with key as a byte array, null.
	 */
	public byte[] getByteArray(final String key) {
		return getByteArray(key, null);
	}
	
	/**
	 * Retrieve the value associated with key as a byte array. If the key is not
	 * found or cannot be converted, defaultValue will be returned.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @param defaultValue returned if key is not found or cannot be converted
	 *            to byte array.
	 * 
	 * @return the value associated with key as a byte array, defaultValue.
	 */
	public byte[] getByteArray(final String key, byte[] defaultValue) {
		final Object answer = lookup.get(Key.getKey(key));
		// When WorkMobile.isCn1IOS is set, the value is cast without a type check. A missing key
		// then returns null rather than defaultValue, and the miss is not logged.
		if (WorkMobile.isCn1IOS || answer instanceof byte[]) {
			defaultValue = (byte[])answer;
		} else {
			Application.log(800, "PersistenceLookup couldn't find byte[] value for key: \"" + key + "\", using default: " + defaultValue, null);
		}
		
		return defaultValue;
	}

	/**
	 * Retrieve the value associated with key as an integer. If the key is not
	 * found or cannot be converted, 0 will be returned by default.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @return the value associated with key as an int, 0.
	 */
	public int getInt(final String key) {
		return getInt(key, 0);
	}

	/**
	 * Retrieve the value associated with key as an integer. If the key is not
	 * found or cannot be converted, defaultValue will be returned.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @param defaultValue returned if key is not found or cannot be converted
	 *            to int.
	 * 
	 * @return the value associated with key as an int, defaultValue.
	 */
	public int getInt(final String key, int defaultValue) {
		final Object answer = lookup.get(Key.getKey(key));
		if (answer != null && answer instanceof Integer) {
			defaultValue = ((Integer) answer).intValue();
		} else {
			Application.log(800, "PersistenceLookup couldn't find int value for key: \"" + key + "\", using default: " + defaultValue, null);
		}

		return defaultValue;
	}

	/**
	 * Retrieve the value associated with key as an integer array. If the key
	 * is not found or cannot be converted, null will be returned by default.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @return the value associated with key as an integer array, null.
	 */
	public int[] getIntArray(final String key) {
		return getIntArray(key, null);
	}
	
	/**
	 * Retrieve the value associated with key as an integer array. If the key
	 * is not found or cannot be converted, defaultValue will be returned.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @param defaultValue returned if the key is not found or cannot be
	 *            converted to integer array.
	 * 
	 * @return the value associated with key as an integer array, defaultValue.
	 */
	public int[] getIntArray(final String key, final int[] defaultValue) {
		final Object answer = lookup.get(Key.getKey(key));
		int[] elements = defaultValue;

		if (answer != null && answer instanceof int[]) {
			elements = (int[]) answer;
		} else {
			Application.log(800, "PersistenceLookup couldn't find int[] value for key: \"" + key + "\", using default: " + defaultValue, null);
		}

		return elements;
	}

	/**
	 * Simple value accessor. Lookup the stored value associated with the key.
	 * 
	 * @param key The name of the variable we are interested in.
	 * 
	 * @return PersistenceLookup associated with key, null.
	 */
	public PersistenceLookup getPersistenceLookup(final String key) {
		return getPersistenceLookup(key, null);
	}

	/**
	 * Simple value accessor. Lookup the stored value associated with the key.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @param defaultValue returned if the name cannot be retrieved.
	 * 
	 * @return PersistenceLookup associated with key, defaultValue.
	 */
	public PersistenceLookup getPersistenceLookup(final String key, final PersistenceLookup defaultValue) {
		final Object answer = lookup.get(Key.getKey(key));
		if (answer != null && answer instanceof PersistenceLookup) {
			return (PersistenceLookup) answer;
		} else {
			Application.log(800, "PersistenceLookup couldn't find PersistenceLookup value for key: \"" + key + "\", using default: " + defaultValue, null);
		}

		// No value or wrong type, return defaultValue.
		return defaultValue;
	}

	/**
	 * Retrieve the value associated with key as a PersistenceLookup array. If
	 * the key is not found or cannot be converted, null will be returned by
	 * default.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @return the value associated with key as a PersistenceLookup array, null.
	 */
	public PersistenceLookup[] getPersistenceLookupArray(final String key) {
		return getPersistenceLookupArray(key, null);
	}
	
	/**
	 * Retrieve the value associated with key as a PersistenceLookup array. If
	 * the key is not found or cannot be converted, defaultValue will be returned.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @param defaultValue returned if the key is not found or cannot be
	 *            converted to PersistenceLookup array.
	 * 
	 * @return the value associated with key as a PersistenceLookup array, defaultValue.
	 */
	public PersistenceLookup[] getPersistenceLookupArray(final String key, final PersistenceLookup[] defaultValue) {
		final Object answer = lookup.get(Key.getKey(key));
		PersistenceLookup[] elements = defaultValue;

		// Where array instanceof checks are unreliable, any non-null value is
		// taken to be a PersistenceLookup array.
		if ((answer != null && answer instanceof PersistenceLookup[]) || (this.isArrayInstanceofBroken() && answer != null)) {
			// On that platform a missing key still gives defaultValue, because answer must be
			// non-null to get here.
			elements = (PersistenceLookup[]) answer;
		} else {
			Application.log(800, "PersistenceLookup couldn't find PersistenceLookup[] value for key: \"" + key + "\", using default: " + defaultValue, null);
		}

		return elements;
	}
	
	/**
	 * Retrieve the value associated with key as a String. If the key is not
	 * found or cannot be converted, the empty string, "", will be returned by
	 * default.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @return the value associated with key as a String, "".
	 */
	public String getString(final String key) {
		return getString(key, "");
	}

	/**
	 * Retrieve the value associated with key as a String. If the key is not
	 * found or cannot be converted, defaultValue will be returned.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @param defaultValue returned if key is not found or cannot be converted
	 *            to String.
	 * 
	 * @return the value associated with key as a String, defaultValue.
	 */
	public String getString(final String key, final String defaultValue) {
		final Object answer = lookup.get(Key.getKey(key));
		String answerString = defaultValue;

		if (answer != null && answer instanceof String) {
			answerString = (String) answer;
		} else {
			Application.log(800, "PersistenceLookup couldn't find String value for key: \"" + key + "\", using default: " + defaultValue, null);
		}

		return answerString;
	}

	/**
	 * Retrieve the value associated with key as a String array. If the key is
	 * not found or cannot be converted, null will be returned by default.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @return the value associated with key as a String array, null.
	 */
	public String[] getStringArray(final String key) {
		return getStringArray(key, null);
	}

	/**
	 * Retrieve the value associated with key as a String array. If the key is
	 * not found or cannot be converted, defaultValue will be returned.
	 * 
	 * @param key field name you are interested in.
	 * 
	 * @param defaultValue returned if the key is not found or cannot be
	 *            converted to String array.
	 * 
	 * @return the value associated with key as a String array, defaultValue.
	 */
	public String[] getStringArray(final String key, final String[] defaultValue) {
		final Object answer = lookup.get(Key.getKey(key));
		String[] elements = defaultValue;

		if (answer != null && answer instanceof String[]) {
			elements = (String[]) answer;
		} else {
			Application.log(800, "PersistenceLookup couldn't find String[] value for key: \"" + key + "\", using default: " + defaultValue, null);
		}

		return elements;
	}

	/**
	 * Exposes an enumerator of the keys held in the PersistenceLookup.
	 * These correspond to field names which have been put into the
	 * PersistenceLookup.
	 *
	 * @return An enumerator of the keys in the PersistenceLookup.
	 */
	public Enumeration keys() {
		return new Enumeration() {
			// The stored keys are Key objects; this wrapper hands callers the plain name strings
			// instead.
			final Enumeration enumeration = lookup.keys();

			public boolean hasMoreElements() {
				return enumeration.hasMoreElements();
			}

			public Object nextElement() {
				return ((Key) enumeration.nextElement()).name;
			}
		};
	}
	
	/**
	 * All putters go through put, so null keys and values are ignored, and a putInt of zero never
	 * overwrites an existing value.
	 */
	public void putBoolean(final String key, final boolean value) {
		put(key, new Boolean(value));
	}
	
	public void putByteArray(final String key, final byte[] array) {
		put(key, array);
	}
	
	public void putInt(final String key, final int value) {
		put(key, new Integer(value));
	}
	
	public void putIntArray(final String key, final int[] array) {
		put(key, array);
	}
	
	public void putPersistenceLookup(final String key, final PersistenceLookup value) {
		put(key, value);
	}
	
	public void putPersistenceLookupArray(final String key, final PersistenceLookup[] array) {
		put(key, array);
	}
	
	public void putString(final String key, final String value) {
		put(key, value);
	}
	
	public void putStringArray(final String key, final String[] array) {
		put(key, array);
	}
	
	/**
	 * @return the size of the PersistenceLookup.
	 */
	public int size() {
		return lookup.size();
	}

	/**
	 * Converts the PersistenceLookup into a byte array representation suitable
	 * for persistence.
	 * 
	 * @return A byte[] representation of the current PersistenceLookup.
	 */
	public byte[] toByteArray() {
		// Layout: int version, int entry count, then for each entry a key (a boolean flag plus a
		// byte id or a string name), a type byte and the value. For example, a single entry "Max"
		// = 5 writes int 2, int 1, true, byte 10, byte 1, int 5.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data = null;

		try {
			final DataOutputStream dos = new DataOutputStream(baos);

			// Version.
			dos.writeInt(VERSION);

			// Size.
			dos.writeInt(lookup.size());

			for (final Enumeration keys = lookup.keys(); keys.hasMoreElements();) {
				final Key k = (Key) keys.nextElement();
				// Are we using a predefined key class and hence only need to write the predefined id?
				if (k.isPredefined()) {
					dos.writeBoolean(true); // isPredefined.
					dos.writeByte(k.predefinedId);
				} else {
					dos.writeBoolean(false); // isPredefined.
					Strings.writeUTF(k.name, dos);
				}
				
				final Object value = lookup.get(k);

				// Branch order matters. The PersistenceLookup[] branch comes last because on that
				// iOS platform it accepts any remaining non-null value, so a new type must be
				// tested before it.
				if (value != null && value instanceof Boolean) {
					dos.writeByte(TYPE_BOOLEAN);
					writeBoolean(dos, ((Boolean) value).booleanValue());
				} else if (value != null && value instanceof Integer) {
					dos.writeByte(TYPE_INT);
					writeInt(dos, ((Integer) value).intValue());
				} else if (value != null && value instanceof String) {
					dos.writeByte(TYPE_STRING);
					writeString(dos, (String) value);
				} else if (value != null && value instanceof byte[]) {
					dos.writeByte(TYPE_BYTE_ARRAY);
					writeByteArray(dos, (byte[]) value);
				} else if (value != null && value instanceof int[]) {
					dos.writeByte(TYPE_INT_ARRAY);
					writeIntArray(dos, (int[]) value);
				} else if (value != null && value instanceof String[]) {
					dos.writeByte(TYPE_STRING_ARRAY);
					writeStringArray(dos, (String[]) value);
				} else if (value != null && value instanceof PersistenceLookup) {
					dos.writeByte(TYPE_PERSISTENCE_LOOKUP);
					writePersistenceLookup(dos, (PersistenceLookup) value);
				// Where array instanceof checks are unreliable, any remaining
				// non-null value is taken to be a PersistenceLookup array.
				} else if ((value != null && value instanceof PersistenceLookup[]) || (this.isArrayInstanceofBroken() && value != null)) {
					dos.writeByte(TYPE_PERSISTENCE_LOOKUP_ARRAY);
					writePersistenceLookupArray(dos, (PersistenceLookup[]) value);
				} else {
					// This is a programming error and should never occur!
					throw new IllegalStateException("Unknown data type in PersistenceLookup: " + value.getClass().toString());
				}
			}

			data = baos.toByteArray();
		} catch (final IOException ioe) {
			Application.log(1000, "I/O Exception writing to ByteArrayOutputStream!", ioe);
			throw new RuntimeException("I/O Exception writing to ByteArrayOutputStream!");
		} finally {
			try {
				baos.close();
			} catch (final IOException ioe) {
				Application.log(1000, "I/O Exception writing to ByteArrayOutputStream!", ioe);
				throw new RuntimeException("I/O Exception closing ByteArrayOutputStream!");
			}
		}

		// Make sure we've not returned null!
		if (data == null) {
			data = new byte[0];
		}

		return data;
	}
}
