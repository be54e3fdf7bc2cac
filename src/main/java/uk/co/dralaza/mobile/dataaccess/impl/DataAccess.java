/*
 * Keeps the data objects of each table type in RMS record stores and moves them between memory and
 * those stores. A table map, shared by every instance and kept in its own store, links each type
 * name to a record store name and format version. In every data store, record 1 holds the column
 * dictionary, record 2 the object-id to record-id lookup, record 3 custom metadata, and data
 * records start at 4. The order of calls is open() first, then save(), retrieve(), purge() and
 * delete() working on an in-memory cache and dirty map, and flush() to write them out. flush()
 * moves the table to a newly named store when the column set changes, and records use one of two
 * binary formats chosen by the isCn1IOS and isCn1WP8 flags.
 */
package uk.co.dralaza.mobile.dataaccess.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.dataaccess.Money;
import uk.co.dralaza.mobile.dataaccess.RecordNotFoundException;
import uk.co.dralaza.mobile.dataaccess.StorageFullException;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.SentFormDetailsDataAccess;
import uk.co.dralaza.mobile.workmobile.SentJobDataAccess;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Data access layer implementation backed by RMS record stores.
 */
public abstract class DataAccess extends uk.co.dralaza.mobile.dataaccess.DataAccess {

	/**
	 * Any record store whose name starts with this is treated as a table map; the bare prefix is
	 * also the name of the version 1 map store that loadTableMapV1 opens.
	 */
	private static final String TABLE_MAP_PREFIX = "tablemap";
	/**
	 * The current table map store; cullOrphanedRecordStores deletes every other store carrying the
	 * table map prefix.
	 */
	private static final String TABLE_MAP = TABLE_MAP_PREFIX + "2";
	/**
	 * Data store names are this prefix plus tableMapCounter; only stores with this prefix (and the
	 * table map prefix) are considered by cullOrphanedRecordStores, so stores named with
	 * SENT_TABLE_RS_PREFIX are never deleted there.
	 */
	private static final String TABLE_RS_PREFIX = "tdata";
                private static final String SENT_TABLE_RS_PREFIX = "sentdata";
	/**
	 * loadTableMap only logs when it finds a table map suffix above this number; it then still
	 * loads the version 2 map.
	 */
	private static final int TABLE_MAP_VERSION = 2;

	/**
	 * open() treats a table map entry with this version as already current; mapTableToRecordStore
	 * writes the literal 3 for every new entry, which matches this value.
	 */
	private static final int RECORD_STORE_VERSION = 3;

	/**
	 * One table map entry: the name of the record store holding a table and the storage format
	 * version its records were written in.
	 */
	private static final class RecordStoreInfo {

		public RecordStoreInfo(String rsName, int version) {
			this.name = rsName;
			this.version = version;
		}
		public String name;
		public int version;
	}

	/**
	 * Name to descriptor pairs, filled only on the isCn1IOS or isCn1WP8 platforms and searched
	 * linearly by getCn1TypeDescriptor.
	 */
	private final static Vector cn1Types = new Vector();

	/**
	 * RMS numbers records from 1, and prepareRecordStore adds three empty records to each new
	 * store, so these three ids are always the reserved slots and data records begin at
	 * RECORD_ID_FIRST_DATA.
	 */
	private static final int RECORD_ID_DICTIONARY = 1;
	private static final int RECORD_ID_IDS_SET = 2;
	private static final int RECORD_ID_CUSTOM_METADATA = 3;
	private static final int RECORD_ID_FIRST_DATA = 4;
	private static final int RECORD_FIRST_DATA_V2 = 3;
	/**
	 * Upper bound on cachedObjects; updateCache drops the oldest entry once an eleventh object is
	 * added.
	 */
	private static final int CACHE_SIZE = 10;
	/**
	 * Appended to every new store name and saved as the first int of the table map, so names
	 * handed out after a restart continue from the saved value instead of reusing old ones.
	 */
	private static int tableMapCounter;
	/**
	 * Maps a value's exact Class to its descriptor Byte; getTypeDescriptor falls back to
	 * TYPE_BYTE_ARRAY for any class not registered here.
	 */
	private static final Hashtable TYPE_MAP = new Hashtable();
	/**
	 * Type name to RecordStoreInfo; null until getRecordStoreInfo first calls loadTableMap, then
	 * shared by all instances and saved whole by saveTableMap.
	 */
	private static Hashtable tableMap;
	/**
	 * These descriptor bytes are written into each stored dictionary and switched on when reading
	 * and writing records; a stored byte not among them makes (de)serialization throw
	 * IllegalStateException.
	 */
	private static final byte TYPE_BYTE_ARRAY = (byte) 'a';
	private static final byte TYPE_STRING = (byte) 's';
	private static final byte TYPE_GUID = (byte) 'g';
	private static final byte TYPE_DATETIME = (byte) 'd';
	private static final byte TYPE_BOOLEAN = (byte) 'Z';
	private static final byte TYPE_INTEGER = (byte) 'I';
	private static final byte TYPE_LONG = (byte) 'J';
	private static final byte TYPE_DOUBLE = (byte) 'D';
	private static final byte TYPE_MONEY = (byte) 'm';

	static {
		// Class-based registration used by refreshDictionary off the isCn1IOS/isCn1WP8 platforms;
		// on those two platforms byte[] is left out here, but getTypeDescriptor would still return
		// TYPE_BYTE_ARRAY for it through its fallback.
		addType(Integer.class, TYPE_INTEGER);
		addType(Boolean.class, TYPE_BOOLEAN);
		addType(Long.class, TYPE_LONG);
		addType(Double.class, TYPE_DOUBLE);

                if ( !WorkMobile.isCn1IOS && !WorkMobile.isCn1WP8 ){
                    addType(byte[].class, TYPE_BYTE_ARRAY);
                }

		addType(String.class, TYPE_STRING);
		addType(Guid.class, TYPE_GUID);
		addType(DateTime.class, TYPE_DATETIME);
		addType(Money.class, TYPE_MONEY);

                // On these platforms refreshDictionary resolves column types from the names
                // returned by getTypeName(Object), so each name registered here must match one of
                // the strings that method returns.
                if ( WorkMobile.isCn1IOS || WorkMobile.isCn1WP8 ){
                    addCn1Type("integer", TYPE_INTEGER);
                    addCn1Type("boolean", TYPE_BOOLEAN);
                    addCn1Type("long", TYPE_LONG);
                    addCn1Type("double", TYPE_DOUBLE);
                    addCn1Type("bytearray", TYPE_BYTE_ARRAY);
                    addCn1Type("string", TYPE_STRING);
                    addCn1Type("guid", TYPE_GUID);
                    addCn1Type("datetime", TYPE_DATETIME);
                    addCn1Type("money", TYPE_MONEY);
                }
	}

        /**
         * Appends a name and descriptor pair to cn1Types; duplicates are not checked, and
         * getCn1TypeDescriptor takes the first match.
         */
        private static void addCn1Type(String name, byte descriptor) {
            CodenameOneType type = new CodenameOneType();
            type.name = name;
            type.typeDescriptor = descriptor;
            cn1Types.addElement(type);
        }

	/**
	 * The descriptor is boxed as a Byte because the Hashtable stores only objects.
	 */
	private static void addType(Class type, byte descriptor) {
		TYPE_MAP.put(type, new Byte(descriptor));
	}
	/**
	 * Column order here is the field order inside every record, so records can only be decoded
	 * with the same array they were written with; flush copies all records whenever it changes.
	 */
	private Column[] columns;
	/**
	 * Record store currently holding this table's data; null means no store is assigned yet, which
	 * makes the next flush create one.
	 */
	private String rsName;
	/**
	 * Object id to RMS record id; a non-null value is what isOpen checks, and an id with no entry
	 * (read as 0 by getRecordId) has not yet been written to the store.
	 */
	private Hashtable recordIdLookup;
	/**
	 * Set whenever the lookup changes so flush rewrites record 2 even if no dirty objects are
	 * queued.
	 */
	private boolean recordIdLookupIsDirty;
	/**
	 * Object id to objects saved since the last flush; flush writes them and then empties it.
	 */
	private Hashtable dirtyObjectLookup;
	/**
	 * Object id to WeakReference of objects passed through updateCache, so releaseResources can
	 * detach those still alive without keeping any of them alive itself.
	 */
	private Hashtable liveObjectLookup;
	/**
	 * Most recently used objects, oldest at index 0, at most CACHE_SIZE long.
	 */
	private Vector cachedObjects;
	/**
	 * Next id nextId hands out; open() and save() both push it past the highest id seen.
	 */
	private int nextObjectId = 0;

	/**
	 * Guards every operation that needs the lookups; recordIdLookup is null before open() and
	 * after releaseResources, so those calls throw IllegalStateException naming the type.
	 */
	private void checkOpen() {
		if (!isOpen()) {
			throw new IllegalStateException(getTypeName() + " not open");
		}
	}

	/**
	 * Re-encodes every stored record from the old store and column layout into newStore using the
	 * new layout, going through fromHash so values are matched by column name rather than
	 * position. Example: old lookup {5→4, 6→7}; after the three reserved records, the two copies
	 * get record ids 4 and 5, giving {5→4, 6→5} or {6→4, 5→5} depending on enumeration order.
	 */
	private static void copyExistingRecords(DataAccess instance, Hashtable oldRecordIdLookup, String rsName, Column[] oldCols, RecordStore newStore, Column[] newCols) throws IOException, RecordStoreException {
		// Holds the new object-id to record-id pairs; the finally block swaps them into the
		// caller's lookup, so an object whose copy failed disappears from the lookup.
		Hashtable temp = new Hashtable(oldRecordIdLookup.size());
		RecordStore oldStore = RecordStore.openRecordStore(rsName, false);

		try {
			// Reserves records 1 to 3 before any data so the copied records begin at
			// RECORD_ID_FIRST_DATA.
			prepareRecordStore(newStore);

			// A failing record does not stop the loop; only the first exception is kept and
			// rethrown once every record has been tried.
			Exception lastException = null;
			Enumeration ids = oldRecordIdLookup.keys();
			while (ids.hasMoreElements()) {
				Integer id = (Integer) ids.nextElement();

				try {
					Integer recordId = (Integer) oldRecordIdLookup.get(id);

					// A record id of 0 marks an object with no stored record, so there is nothing
					// to copy.
					if (recordId == 0) {
						continue;
					}

					Hashtable oldData = deserializeDataObject(oldStore.getRecord(recordId), oldCols);
					DataObject o = instance.fromHash(oldData);
					byte[] data = serializeDataObject(o, newCols);

					int newRecordId = newStore.addRecord(data, 0, data.length);
					temp.put(id, new Integer(newRecordId));
				}catch (InvalidRecordIDException ex) {
					Application.log(1000, "Missing data object with id " + ex.getMessage());
					if (lastException == null) {
						lastException = ex;
					}
				}catch (Exception ex) {
					Application.log(1000, "There was a problem with data object: " + id, ex);
					if (lastException == null) {
						lastException = ex;
					}
				}
			}

			// Rethrows under its own type so flush sees the original class;
			// RecordStoreFullException is tested before RecordStoreException because it is a
			// subclass of it.
			if (lastException != null) {
				if (lastException instanceof RecordStoreFullException) {
					throw (RecordStoreFullException) lastException;
				}else if (lastException instanceof RecordStoreException) {
					throw (RecordStoreException) lastException;
				}else if (lastException instanceof IOException) {
					throw (IOException) lastException;
				}else if (lastException instanceof RuntimeException) {
					throw (RuntimeException) lastException;
				}else {
					throw new RuntimeException(lastException.toString());
				}
			}
		}finally {
                    // The old store is closed here only off the isCn1IOS/isCn1WP8 platforms.
                    if (!WorkMobile.isCn1IOS && !WorkMobile.isCn1WP8){
                        oldStore.closeRecordStore();
                    }

			// The lookup is changed in place, and flush passes its own recordIdLookup field, so
			// the instance immediately uses the new record ids.
			oldRecordIdLookup.clear();
			Collections.addAll(oldRecordIdLookup, temp);
		}
	}

	/**
	 * Tries to find and delete orphaned record stores for this system, then removes
	 * table map entries whose record store no longer exists.
	 */
	private static void cullOrphanedRecordStores() {
			// Names are read once and used by both passes below.
			String[] list = RecordStore.listRecordStores();

			if (list != null) {
				for (int i = 0; i < list.length; ++i) {
					boolean uselessStore = false;
					String rs = list[i];


					// A data store is orphaned when no table map entry names it.
					if (rs.startsWith(TABLE_RS_PREFIX) ) {
							boolean found = false;

							Enumeration tme = tableMap.elements();
							while (!found && tme.hasMoreElements()) {
									RecordStoreInfo info = (RecordStoreInfo) tme.nextElement();

									if (rs.equals(info.name)) {
											found = true;
									}
							}

							// Data stores are only treated as orphaned when the table map has entries
							uselessStore = !found && tableMap.size() > 0;
					} else if (rs.startsWith(TABLE_MAP_PREFIX)) {
							// Every other table map store is deleted, including the version 1
							// store; loadTableMapV1 has already copied its contents into TABLE_MAP
							// before loadTableMap calls this method.
							uselessStore = !rs.equals(TABLE_MAP);
					}

					// A failed delete is ignored; the store is still unreferenced and the next
					// cull tries again.
					if (uselessStore) {
							try {
									RecordStore.deleteRecordStore(rs);
							}catch (RecordStoreException ex) {
									//We didnt delete the orphaned record store.
							}
					}
				}

				// Second pass: map entries whose store no longer exists are collected first and
				// removed afterwards so the table map is not changed while it is being enumerated;
				// the removals stay in memory until the next saveTableMap.
				Vector tempVector = new Vector();
				Enumeration tme = tableMap.keys();
				while (tme.hasMoreElements()) {
						Object key = tme.nextElement();
						if (!tableMap.containsKey(key)) {
								continue;
						}

						RecordStoreInfo info  = (RecordStoreInfo) tableMap.get(key);

						boolean exists = false;
						for (int j = 0; j < list.length && !exists; ++j ) {
								if (info.name.equals(list[j])) {
										exists = true;
								}
						}
						if (!exists) {
								tempVector.addElement(key);
						}
				}

				Enumeration temp = tempVector.elements();
				while (temp.hasMoreElements()) {
						Object key = temp.nextElement();
						tableMap.remove(key);
				}
			}

	}

	/**
	 * Removes this table's entry from the persisted table map and drops all in-memory state; the
	 * RMS store itself is kept, but with no entry naming it a later cull deletes it when its name
	 * has the data prefix.
	 */
	private void deleteStoreAndClose() {

		Application.log(900, "Deleting DataAccess store: " + getTypeName());

		try {
			mapTableToRecordStore(getTypeName(), null);

		}catch (Exception e) {
			Application.log(1000, "Failed to delete table map entry for store!", e);
		}finally {
			releaseResources();
		}
	}

	/**
	 * Reads one record's fields in dictionary order, each preceded by a presence flag; absent
	 * fields are left out of the returned hash. The isCn1IOS/isCn1WP8 branch writes the flag,
	 * booleans and every byte of a byte array as ints, while the other branch uses single booleans
	 * and raw bytes, so a record can only be read by the branch matching serializeDataObject's
	 * branch.
	 */
	private static Hashtable deserializeDataObject(DataInput in, Column[] columns) throws IOException {
        if (WorkMobile.isCn1IOS || WorkMobile.isCn1WP8){
            Hashtable hash = new Hashtable();
            for (int i = 0; i < columns.length; ++i) {
                int present = in.readInt();

                if (present != 1) {
                    continue;
                }
                Object o;

                // The value's type comes from the dictionary, not from the data, so decoding with
                // a different column array misreads every following field.
                switch (columns[i].type) {
                    case TYPE_BOOLEAN:
                        o = in.readInt() == 1 ? new Boolean(true) : new Boolean(false);

                        break;

                    case TYPE_LONG:
                        o = new Long(in.readLong());
                        break;

                    case TYPE_DOUBLE:
                        o = new Double(in.readDouble());
                        break;

                    case TYPE_BYTE_ARRAY:
                        int length = in.readInt();
                        byte[] data = new byte[length];
                        for (int j = 0; j < length; ++j) {
                            // Each byte was stored as an int; the cast keeps its low eight bits,
                            // restoring the original byte.
                            data[j] = (byte) in.readInt();
                        }
                        o = data;
                        break;

                    case TYPE_STRING:
                        o = Strings.readUTF(in);
                        break;

                    case TYPE_GUID:
                        // A Guid is stored as exactly four ints.
                        int[] ints = new int[4];

                        for (int j = 0; j < ints.length; ++j) {
                            ints[j] = in.readInt();
                        }

                        o = new Guid(ints);
                        break;

                    case TYPE_DATETIME:
                        o = new DateTime(in.readLong());
                        break;

                    case TYPE_MONEY:
                        o = Money.fromBits(in.readLong());
                        break;

                    case TYPE_INTEGER:
                        o = new Integer(in.readInt());
                        break;

                    // The exception is a RuntimeException, which retrieveFromRecordStore turns
                    // into RecordStoreException.
                    default:
                        throw new IllegalStateException("can't read column type " + ((char) columns[i].type));
                }

                hash.put(columns[i].name, o);
            }
            return hash;
        }
        else{
            Hashtable hash = new Hashtable();

            for (int i = 0; i < columns.length; ++i) {
                    // Same layout with a one-byte presence flag; for example a String column
                    // holding "x" followed by an absent Integer column reads as true, the
                    // Strings.readUTF form of "x", then false.
                    if (!in.readBoolean()) {
                            continue;
                    }

                    Object o;

                    switch (columns[i].type) {
                            case TYPE_BOOLEAN:
                                    o = new Boolean(in.readBoolean());
                                    break;

                            case TYPE_LONG:
                                    o = new Long(in.readLong());
                                    break;

                            case TYPE_DOUBLE:
                                    o = new Double(in.readDouble());
                                    break;

                            case TYPE_BYTE_ARRAY:
                                    // The length int comes first, then exactly that many raw
                                    // bytes.
                                    byte[] data = new byte[in.readInt()];
                                    in.readFully(data);
                                    o = data;
                                    break;

                            case TYPE_STRING:
                                    o = Strings.readUTF(in);
                                    break;

                            case TYPE_GUID:
                                    int[] ints = new int[4];

                                    for (int j = 0; j < ints.length; ++j) {
                                            ints[j] = in.readInt();
                                    }

                                    o = new Guid(ints);
                                    break;

                            case TYPE_DATETIME:
                                    o = new DateTime(in.readLong());
                                    break;

                            case TYPE_MONEY:
                                    o = Money.fromBits(in.readLong());
                                    break;

                            case TYPE_INTEGER:
                                    o = new Integer(in.readInt());
                                    break;

                            default:
                                    throw new IllegalStateException("can't read column type " + ((char) columns[i].type));
                    }

                    hash.put(columns[i].name, o);
            }

            return hash;
        }
	}

	/**
	 * Wraps a whole RMS record so the stream-based overload can decode it, closing the stream
	 * afterwards.
	 */
	private static Hashtable deserializeDataObject(byte[] data, Column[] columns) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		try {
			return deserializeDataObject(in, columns);
		}finally {
			in.close();
		}
	}

	/**
	 * Dictionary layout is a column count followed by a name and type per column; the type is an
	 * int on the isCn1IOS/isCn1WP8 platforms and a single byte elsewhere, mirroring
	 * serializeDictionary.
	 */
	private static Column[] deserializeDictionary(byte[] data) throws IOException {
                if (WorkMobile.isCn1IOS || WorkMobile.isCn1WP8){
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                    try {
                        int numColumns = in.readInt();
                        Column[] ret = new Column[numColumns];

                        for (int i = 0; i < numColumns; ++i) {
                            String name = Strings.readUTF(in);
                            byte type = (byte)in.readInt();
                            ret[i] = new Column(name, type);
                        }

                        return ret;
                    }finally {
                        in.close();
                    }
                }
                else{
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                    try {
                            int numColumns = in.readInt();
                            Column[] ret = new Column[numColumns];

                            for (int i = 0; i < numColumns; ++i) {
                                    String name = Strings.readUTF(in);
                                    byte type = in.readByte();
                                    ret[i] = new Column(name, type);
                            }

                            return ret;
                    }finally {
                            in.close();
                    }
                }
	}

	/**
	 * Layout is a pair count followed by object-id and record-id int pairs, as written by
	 * serializeRecordIdLookup.
	 */
	private static Hashtable deserializeRecordIdLookup(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		try {
			int size = in.readInt();
			Hashtable ret = new Hashtable(size);

			for (int i = 0; i < size; ++i) {
				Integer key = new Integer(in.readInt());
				Integer value = new Integer(in.readInt());
				ret.put(key, value);
			}

			return ret;
		}finally {
			in.close();
		}
	}

	/**
	 * Writes all pending state for this table. The dictionary is refreshed first; if it changed,
	 * no store exists yet, or forceRebuild is set, the table moves to a newly named store and
	 * existing records are copied across. The dictionary then goes to record 1, dirty objects to
	 * their records, metadata to record 3 and the lookup to record 2. The first failure is
	 * remembered and thrown after the remaining steps run, and any throwable leaves through
	 * sneakyThrow.
	 */
	private void flush(boolean forceRebuild) {
		try {

		checkOpen();

		// Captured before refreshDictionary may replace columns, because the old records must be
		// decoded with the layout they were written in.
		Column[] oldCols = columns;
		boolean dictionaryChanged = refreshDictionary();
		boolean needToCreateNewRS = forceRebuild || dictionaryChanged || rsName==null;
		// Nothing to write: same store, unchanged lookup and no queued objects.
		if (!needToCreateNewRS && !recordIdLookupIsDirty && dirtyObjectLookup.size() == 0) {
			return;
		}

		Exception exceptionToThrow = null;

		//We need to create a new RS, so let's just do that and hope for the best
		if (needToCreateNewRS) {

			try {
				String oldRSName = rsName;

                                //Sent jobs and sent form details use their own record store prefix
                                if (this instanceof SentJobDataAccess || this instanceof SentFormDetailsDataAccess){
                                    rsName = getNewSentRecordStoreName();
                                }
                                else{
                                    rsName = getNewRecordStoreName();
                                }

				// The map entry is saved before the new store is created; the previous store is no
				// longer named by any entry and is left behind for cullOrphanedRecordStores.
				mapTableToRecordStore(getTypeName(), rsName);
				RecordStore rs = RecordStore.openRecordStore(rsName, true);

				try {
					if (oldRSName != null) {
						// copyExistingRecords replaces recordIdLookup's contents with the record
						// ids in the new store.
						copyExistingRecords(this, recordIdLookup, oldRSName, oldCols, rs, columns);
					}else {
						prepareRecordStore(rs);
					}
				}finally {
					rs.closeRecordStore();
				}
			}catch (Exception e) {
				// A failure while moving stores is kept, but the writes below still run against
				// the new rsName.
				exceptionToThrow = e;
			}
		}

		try {

			RecordStore rs = RecordStore.openRecordStore(rsName, true);

			try {
				byte[] data = serializeDictionary(columns);
				// setRecord needs record 1 to exist, which prepareRecordStore or
				// copyExistingRecords has ensured for a new store.
				rs.setRecord(RECORD_ID_DICTIONARY, data, 0, data.length);

				if (dirtyObjectLookup != null && dirtyObjectLookup.size() > 0) {
					if (dirtyObjectLookup.size() > 0) {
						Enumeration ids = dirtyObjectLookup.elements();
						while (ids.hasMoreElements()) {
							DataObject o = (DataObject) ids.nextElement();

							try {
								// A record id of 0 means this object has no record in the current
								// store yet, so a new record is added and its id registered;
								// otherwise the existing record is overwritten.
								int recordId = getRecordId(o.getId());
								data = serializeDataObject(o, columns);

								if (recordId == 0) {
									int newRecordId = rs.addRecord(data, 0, data.length);
									setRecordId(o.getId(), newRecordId);
								}else {
									rs.setRecord(recordId, data, 0, data.length);
								}

								// clean() is only reached after the object's record has been
								// written; a failed write leaves it uncleaned.
								o.clean();

								onObjectRetrieved(o);

							}catch (Exception e) {
								Application.log(1000, "Failed to write dirty object: " + o.getId(), e);
								if (exceptionToThrow == null) {
									exceptionToThrow = e;
								}
							}
						}
					}

					// Objects whose write failed are removed as well, so a later flush does not
					// retry them unless they are saved again.
					dirtyObjectLookup.clear();
				}

				// getDefaultBytes supplies the record 3 content that onBytesLoaded receives when
				// the table is next opened.
				byte[] metaData = getDefaultBytes();
				rs.setRecord(RECORD_ID_CUSTOM_METADATA, metaData, 0, metaData.length);

				// Written last so it includes the record ids assigned to newly added objects
				// above.
				data = serializeRecordIdLookup(recordIdLookup);
				rs.setRecord(RECORD_ID_IDS_SET, data, 0, data.length);
				recordIdLookupIsDirty = false;

			}finally {
                                try{
                                    rs.closeRecordStore();
                                }catch(Throwable t){
                                }                                
			}

		}catch (RecordStoreFullException e) {
			throw new StorageFullException(e);
		}catch (Exception e) {
			if (exceptionToThrow == null) {
				exceptionToThrow = e;
			}
		}

		// DataAccessException instances pass through unchanged; any other exception is wrapped in
		// one.
		if (exceptionToThrow != null) {
			if (exceptionToThrow instanceof DataAccessException) {
				throw (DataAccessException) exceptionToThrow;
			}

			throw new DataAccessException(exceptionToThrow);
		}

		}catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
            
            /**
             * Finds a Codename one descriptor for the given type.
             */
            private static byte getCn1TypeDescriptor(String typeName){
                    // Names not found default to TYPE_BYTE_ARRAY, matching the fallback in
                    // getTypeDescriptor.
                    Byte bType = new Byte(TYPE_BYTE_ARRAY);
                    for (int i = 0; i < cn1Types.size(); ++i) {
                        CodenameOneType type = (CodenameOneType) cn1Types.elementAt(i);

                        if (type.name.compareTo(typeName) == 0) {

                                bType = new Byte(type.typeDescriptor);

                                break;
                        }
                    }

                    return bType.byteValue();
            }

	/**
	 * This function does not add the object to the cache.
	 */
	private DataObject getDataObject(int objectId) throws RecordStoreException, RecordNotFoundException {

		// Lookup order is cache, then unflushed objects, then the record store, so unwritten
		// changes always win over the stored copy.
		checkOpen();

		//search the cache for the object and return from there if we find it
		Enumeration cached = cachedObjects.elements();
		while (cached.hasMoreElements()) {
			DataObject o = (DataObject) cached.nextElement();
			if (o.getId() == objectId) {
				return o;
			}
		}

		DataObject o2 = (DataObject) dirtyObjectLookup.get(new Integer(objectId));

		if (o2 != null) {
			return o2;
		}

		// An id absent from the lookup reads as 0, which is never a valid RMS record id.
		int recordId = getRecordId(objectId);

		if (recordId == 0) {
			throw new RecordNotFoundException(this, objectId);
		}

		if (rsName == null) {
			throw new RecordNotFoundException(this, objectId);
		}

		return retrieveFromRecordStore(recordId);
	}

	/**
	 * Both name builders share one counter, so a data store and a sent store are never given the
	 * same number; synchronized keeps concurrent callers from getting the same value.
	 */
	private static synchronized String getNewRecordStoreName() {
			return TABLE_RS_PREFIX + (tableMapCounter++);
	}

	private static synchronized String getNewSentRecordStoreName() {
			return SENT_TABLE_RS_PREFIX + (tableMapCounter++);
	}

	/**
	 * Returns 0 for unknown ids; RMS record ids start at 1, so 0 cannot clash with a real record.
	 */
	private int getRecordId(int objectId) {
		Integer id = new Integer(objectId);
		Integer value = (Integer) recordIdLookup.get(id);
		return value != null ? value.intValue() : 0;
	}

	/**
	 * The first caller triggers loadTableMap, which also culls orphaned stores.
	 */
	private static RecordStoreInfo getRecordStoreInfo(String tableName) throws IOException, RecordStoreException {
		if (tableMap == null) {
			loadTableMap();
		}

		return (RecordStoreInfo) tableMap.get(tableName);
	}

	/**
	 * Looks up the exact class only; subclasses and unregistered classes get TYPE_BYTE_ARRAY, and
	 * serializeDataObject then casts their value to byte[].
	 */
	private static byte getTypeDescriptor(Class type) {
		return TYPE_MAP.containsKey(type) ? ((Byte) TYPE_MAP.get(type)).byteValue() : TYPE_BYTE_ARRAY;
	}
            
        /**
         * Returns the names registered through addCn1Type; null, byte[] and any unlisted type all
         * give "bytearray".
         */
        private String getTypeName(Object o){

                String retval = "bytearray";
                try{
                    if (o instanceof String){
                        retval = "string";
                    }
                    else if (o instanceof Integer){
                        retval = "integer";
                    }
                    else if (o instanceof Double){
                        retval = "double";
                    }
                    else if (o instanceof Guid){
                        retval = "guid";
                    }
                    else if (o instanceof DateTime){
                        retval = "datetime";
                    }
                    else if (o instanceof Money){
                        retval = "money";
                    }
                    else if (o instanceof Long){
                        retval = "long";
                    }
                    else if (o instanceof Boolean){
                        retval = "boolean";
                    }
                }
                catch(Exception ex){
                }

                return retval;
            }

	/**
	 * Being open means recordIdLookup is non-null.
	 */
	private boolean isOpen() {
		return recordIdLookup != null;
	}

	/**
	 * Loads the table map, using the version 1 format if that is the newest one found,
	 * and then culls orphaned record stores.
	 */
	private static synchronized void loadTableMap() throws IOException, RecordStoreException {
		// The highest suffix among table map stores decides which loader runs; with no table map
		// store at all, version stays -1 and the version 2 loader creates an empty one.
		String[] list = RecordStore.listRecordStores();
		int version = -1;

		if (list != null) {
			for (int i = 0; i < list.length; ++i) {
				if (list[i].startsWith(TABLE_MAP_PREFIX)) {
					String s = list[i].substring(TABLE_MAP_PREFIX.length());

					int num;

					// Example: "tablemap" gives 1, "tablemap2" gives 2, and a non-numeric suffix
					// also counts as 1.
					if (s.length() > 0) {
						try {
							num = Integer.parseInt(s);
						}catch (NumberFormatException e) {
							num = 1;
						}
					}else {
						num = 1;
					}

					version = Math.max(num, version);
				}
			}
		}

		if (version > TABLE_MAP_VERSION) {
			Application.log(900, "DataAccess found a " + TABLE_MAP_PREFIX + " from a newer version!", null);
		}

		if (version == 1) {
			loadTableMapV1();
		}else {
			loadTableMapV2();
		}

		cullOrphanedRecordStores();
	}

	/**
	 * Reads the version 1 layout, which has no per-entry version, so every table is tagged version
	 * 1 and open() later upgrades it; saveTableMap then writes the result into TABLE_MAP, after
	 * which the old store is culled.
	 */
	private static synchronized void loadTableMapV1() throws IOException, RecordStoreException {

		tableMap = new Hashtable();
		RecordStore rs = RecordStore.openRecordStore(TABLE_MAP_PREFIX, true);

		try {
			// The map is read only when the store holds exactly one record; otherwise the map
			// starts empty and tableMapCounter keeps its value.
			if (rs.getNumRecords() == 1) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

				try {
					tableMapCounter = in.readInt();
					int size = in.readInt();

					for (int i = 0; i < size; ++i) {
						String key = Strings.readUTF(in);
						String recordStoreName = Strings.readUTF(in);
						tableMap.put(key, new RecordStoreInfo(recordStoreName, 1));
					}
				}finally {
					in.close();
				}
			}
		}finally {
			rs.closeRecordStore();
		}

		saveTableMap();
	}

	/**
	 * Same layout as version 1 plus an int version after each store name.
	 */
	private static synchronized void loadTableMapV2() throws IOException, RecordStoreException {

		tableMap = new Hashtable();
		RecordStore rs = RecordStore.openRecordStore(TABLE_MAP, true);

		try {
			if (rs.getNumRecords() == 1) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

				try {
					tableMapCounter = in.readInt();
					int size = in.readInt();

					for (int i = 0; i < size; ++i) {
						String key = Strings.readUTF(in);
						String recordStoreName = Strings.readUTF(in);
						int version = in.readInt();

						tableMap.put(key, new RecordStoreInfo(recordStoreName, version));
					}
				}finally {
					in.close();
				}
			}
		}finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * A null store name removes the table's entry; every call saves the whole map immediately.
	 */
	private static synchronized void mapTableToRecordStore(String typeName, String recordStoreName) throws IOException, RecordStoreException {

		if (recordStoreName != null) {
			tableMap.put(typeName, new RecordStoreInfo(recordStoreName, 3) );
		}else {
			tableMap.remove(typeName);
		}

		saveTableMap();
	}

	/**
	 * The three empty records take ids 1, 2 and 3 because RMS numbers a store's first record 1;
	 * the callers use it on newly named stores so the reserved slots exist before setRecord
	 * targets them.
	 */
	private static void prepareRecordStore(RecordStore recordStore) throws RecordStoreException {
		byte[] data = new byte[0];
		recordStore.addRecord(data, 0, 0);
		recordStore.addRecord(data, 0, 0);
		recordStore.addRecord(data, 0, 0);
	}

	/**
	 * Rebuilds the column dictionary when the current data's column names or types
	 * differ from it.
	 * @return true if the dictionary changed
	 */
	private boolean refreshDictionary() {
		boolean columnsChanged = false;
		// The classes of this hash's values decide the column types, and its size and keys decide
		// the column set.
		Hashtable cols = createHashtable();

		// A different column count counts as a change without comparing names.
		if (cols.size() != columns.length) {
			columnsChanged = true;
		}

		//We get the columns for the created object and compare it with the wanted table
		//One by one. If the name or type is different then we need a new table.
		for (int i = 0; !columnsChanged && i < columns.length; ++i) {
			String key = columns[i].name;
			// If there is no key contained in the new columns or the type is different.
			if (!cols.containsKey(key) || (!WorkMobile.isCn1IOS && !WorkMobile.isCn1WP8?getTypeDescriptor(cols.get(key).getClass()) != columns[i].type:
                                                                                            (cols.containsKey(key) && (getCn1TypeDescriptor(getTypeName(cols.get(key)))!= columns[i].type)) ) ){
				columnsChanged = true;
			}


		}
		// The new array follows the hash's key order, which may differ from the old one; flush
		// copies every record under it. Example: columns [id, name] against a hash with id, name
		// and total gives size 3 against 2, so a fresh three-column array is built.
		if (columnsChanged) {
			Column[] newCols = new Column[cols.size()];
			Enumeration ids = cols.keys();
			int i = 0;

			while (ids.hasMoreElements()) {
				String key = (String) ids.nextElement();
                                if (!WorkMobile.isCn1IOS && !WorkMobile.isCn1WP8 ){
                                    byte typeDesc = getTypeDescriptor(cols.get(key).getClass());
                                    newCols[i] = new Column(key, typeDesc);
                                }
                                else{
                                    //For each column, check you have the equivalent
                                    if (cols.containsKey(key)){
                                        byte typeDesc = getCn1TypeDescriptor(getTypeName(cols.get(key)));
                                        newCols[i] = new Column(key, typeDesc);
                                    }
                                }                                
				++i;
			}

			columns = newCols;
		}

		return columnsChanged;
	}

	/**
	 * Opens the store read-only, decodes the record with the current columns, builds the object
	 * through fromHash and attaches it; decoding failures, including IllegalStateException for
	 * unknown types, are reported as RecordStoreException.
	 */
	private DataObject retrieveFromRecordStore(int recordId) throws RecordStoreException {

		RecordStore rs = RecordStore.openRecordStore(rsName, false);

		try {
			byte[] data = rs.getRecord(recordId);
			Hashtable hash = deserializeDataObject(data, columns);
			DataObject o = fromHash(hash);
			attach(o);
			return o;
		}catch (IOException e) {
			throw new RecordStoreException("Failed to deserialize data for record: " + recordId + ", exception: " + e);
		}catch (RuntimeException e) {
			throw new RecordStoreException("Failed to deserialize data for record: " + recordId + ", exception: " + e);
		}finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Layout is the counter, the entry count, then a name, store name and version per entry,
	 * written to record 1 of TABLE_MAP, or added as the first record when that store is empty.
	 */
	private static synchronized void saveTableMap() throws IOException, RecordStoreException {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);


		try {
			dos.writeInt(tableMapCounter);
			dos.writeInt(tableMap.size());

			Enumeration keys = tableMap.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				RecordStoreInfo info = (RecordStoreInfo) tableMap.get(key);

				Strings.writeUTF(key, dos);
				Strings.writeUTF(info.name, dos);
				dos.writeInt(info.version);
			}
		}finally {
			dos.close();
		}

		byte[] data = baos.toByteArray();

		RecordStore rs = RecordStore.openRecordStore(TABLE_MAP, true);

		try {
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			}else {
				rs.setRecord(1, data, 0, data.length);
			}
		}finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Writes the object's toHash values in dictionary order, each behind a presence flag; keys
	 * that are not columns are not written. Each value is cast to the column's type, so a value
	 * whose class differs from the column type makes the cast throw. Example: an Integer column
	 * holding 7 becomes int 1 then int 7 on the isCn1IOS/isCn1WP8 platforms, and boolean true then
	 * the four bytes of 7 elsewhere.
	 */
	private static byte[] serializeDataObject(DataObject o, Column[] columns) throws IOException {

            if (WorkMobile.isCn1IOS || WorkMobile.isCn1WP8){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			Hashtable map = o.toHash();

			for (int i = 0; i < columns.length; ++i) {
				Object value = map.get(columns[i].name);
				if (value != null ){
					dos.writeInt(1);
				}
				else{
	 				dos.writeInt(0);
				}

				if (value == null) {
					continue;
				}

				switch (columns[i].type) {
					case TYPE_BOOLEAN:
						if (((Boolean) value).booleanValue()){
							dos.writeInt(1);
						}
						else{
							dos.writeInt(0);
						}
						break;

					case TYPE_LONG:
						dos.writeLong(((Long) value).longValue());
						break;

					case TYPE_DOUBLE:
						dos.writeDouble(((Double) value).doubleValue());
						break;

					case TYPE_BYTE_ARRAY:
						byte[] data = (byte[]) value;
						dos.writeInt(data.length);
						for(int j= 0; j < data.length; j++){
                                                    // Each byte is widened to an int;
                                                    // deserializeDataObject casts it back.
                                                    dos.writeInt(data[j]);
                                                }
						break;

					case TYPE_STRING:
						Strings.writeUTF((String) value, dos);
						break;

					case TYPE_GUID:
						int[] ints = ((Guid) value).toIntArray();

						for (int j = 0; j < ints.length; ++j) {
							dos.writeInt(ints[j]);
						}

						break;

					case TYPE_DATETIME:
						dos.writeLong(((DateTime) value).getTime());
						break;

					case TYPE_MONEY:
						dos.writeLong(((Money) value).toBits());
						break;

					case TYPE_INTEGER:
						dos.writeInt(((Integer) value).intValue());
						break;

					default:
						throw new IllegalStateException("can't write column type " + ((char) columns[i].type));
				}
			}
		}finally {
			dos.close();
		}

		return baos.toByteArray();
            }
            else{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                try {
                        Hashtable map = o.toHash();

                        for (int i = 0; i < columns.length; ++i) {
                                Object value = map.get(columns[i].name);

                                // The presence flag is written for every column so the reader
                                // stays aligned even when values are missing.
                                dos.writeBoolean(value != null);

                                if (value != null) {
                                        switch (columns[i].type) {
                                            case TYPE_BOOLEAN:
                                                    dos.writeBoolean(((Boolean) value).booleanValue());
                                                    break;

                                            case TYPE_LONG:
                                                    dos.writeLong(((Long) value).longValue());
                                                    break;

                                            case TYPE_DOUBLE:
                                                    dos.writeDouble(((Double) value).doubleValue());
                                                    break;

                                            case TYPE_BYTE_ARRAY:
                                                    byte[] data = (byte[]) value;
                                                    dos.writeInt(data.length);
                                                    dos.write(data);
                                                    break;

                                            case TYPE_STRING:
                                                    Strings.writeUTF((String) value, dos);
                                                    break;

                                            case TYPE_GUID:
                                                    int[] ints = ((Guid) value).toIntArray();

                                                    for (int j = 0; j < ints.length; ++j) {
                                                            dos.writeInt(ints[j]);
                                                    }

                                                    break;

                                            case TYPE_DATETIME:
                                                    dos.writeLong(((DateTime) value).getTime());
                                                    break;

                                            case TYPE_MONEY:
                                                    dos.writeLong(((Money) value).toBits());
                                                    break;

                                            case TYPE_INTEGER:
                                                    dos.writeInt(((Integer) value).intValue());
                                                    break;

                                            default:
                                                    throw new IllegalStateException("can't write column type " + ((char) columns[i].type));
                                        }
                                }
                        }
                }finally {
                        dos.close();
                }

                return baos.toByteArray();
            }
	}

	/**
	 * Writes the column count, then each name and its type, as an int on the isCn1IOS/isCn1WP8
	 * platforms and as a byte elsewhere.
	 */
	private static byte[] serializeDictionary(Column[] columns) throws IOException {
            if (WorkMobile.isCn1IOS || WorkMobile.isCn1WP8){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			int length = columns.length;
			dos.writeInt(length);

			for (int i = 0; i < length; ++i) {
				Strings.writeUTF(columns[i].name, dos);
				dos.writeInt(columns[i].type);
			}
		}finally {
			dos.close();
		}

		return baos.toByteArray();
            }
            else{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                try {
                        int length = columns.length;
                        dos.writeInt(length);

                        for (int i = 0; i < length; ++i) {
                                Strings.writeUTF(columns[i].name, dos);
                                dos.writeByte(columns[i].type);
                        }
                }finally {
                        dos.close();
                }

                return baos.toByteArray();
            }
	}

	/**
	 * Writes the entry count followed by object-id and record-id pairs, the layout
	 * deserializeRecordIdLookup reads.
	 */
	private static byte[] serializeRecordIdLookup(Hashtable recordIdLookup) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeInt(recordIdLookup.size());
            Enumeration keys = recordIdLookup.keys();
            if (keys != null){
                keys = recordIdLookup.keys();
                while (keys.hasMoreElements()) {
				Integer objectId = (Integer) keys.nextElement();
				Integer recordId = (Integer) recordIdLookup.get(objectId);

				if (objectId == null || recordId == null) {
                    // Pairs with a missing value are skipped
                    continue;
				}


				dos.writeInt(objectId.intValue());
				dos.writeInt(recordId.intValue());
			}
            }

		}finally {
			dos.close();
		}

		return baos.toByteArray();
	}

	/**
	 * Marks the lookup dirty so the next flush rewrites record 2.
	 */
	private void setRecordId(int objectId, int recordId) {
		recordIdLookup.put(new Integer(objectId), new Integer(recordId));
		recordIdLookupIsDirty = true;
	}

	/**
	 * Moves the object to the newest end of the cache, removing any earlier copy first so
	 * re-caching the same object does not grow the list; once size passes CACHE_SIZE, index 0 is
	 * dropped. Example: ten cached objects plus a new one leaves the ten newest.
	 */
	private void updateCache(DataObject o) {
		cachedObjects.removeElement(o);

		cachedObjects.addElement(o);

		if (cachedObjects.size() > CACHE_SIZE) {
			cachedObjects.removeElementAt(0);
		}

		liveObjectLookup.put(o.getId(), new WeakReference(o));
	}

	/**
	 * This method takes care of automatically updating the old storage format to the new
	 * storage format
	 * @param rs
	 * @throws IOException
	 * @throws RecordStoreException
	 */
	private void upgradeDataV1(RecordStore rs) throws IOException, RecordStoreException {

		// Clearing rsName makes the flush below create a new store without copying from this one.
		rsName = null;
		columns = deserializeDictionary(rs.getRecord(RECORD_ID_DICTIONARY));
		// save() raises nextObjectId past each object's id as the objects are re-saved.
		nextObjectId = 1;


		// Version 1 kept every object back to back inside record 2, preceded by their count.
		byte[] ids = rs.getRecord(RECORD_ID_IDS_SET);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ids));

		try {
			int size = in.readInt();

			for (int i = 0; i < size; ++i) {
				Hashtable hash = deserializeDataObject(in, columns);

				DataObject o = fromHash(hash);

				// save queues the object with its existing id; the flush below writes them all and
				// maps the table to the new version 3 store.
				save(o);
			}
		}finally {
			in.close();
		}

		flush();
	}

	/**
	 * This method takes care of automatically updating the old storage format to the new
	 * storage format
	 * @param rs
	 * @throws IOException
	 * @throws RecordStoreException
	 */
	private void upgradeDataV2(RecordStore rs) throws IOException, RecordStoreException {
		// As in upgradeDataV1, a null rsName makes the first flush create and map a new store.
		rsName = null;
		columns = deserializeDictionary(rs.getRecord(RECORD_ID_DICTIONARY));

		Column[] oldColumns = columns;
		// Only the record ids (the lookup's values) are needed to reach each old record.
		Enumeration ids = deserializeRecordIdLookup(rs.getRecord(RECORD_ID_IDS_SET) ).elements();
		while (ids.hasMoreElements()) {
			int recordId = ((Integer) ids.nextElement()).intValue();

			byte[] data = rs.getRecord(recordId);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			try {
				Hashtable hash = deserializeDataObject(in, oldColumns);

				DataObject o = fromHash(hash);

				save(o);
			}finally {
				in.close();
			}

			// Each object is written before the next one is read; the first of these flushes
			// creates the new store and the rest add to it.
			flush();
		}

		// Covers a table with no stored objects, so it still gets a new store and map entry.
		flush();
	}

	@Override
	protected final void releaseResources() {
		rsName = null;
		dirtyObjectLookup = null;

		cachedObjects = null;

		if (liveObjectLookup != null) {
			Enumeration refs = liveObjectLookup.elements();
			while (refs.hasMoreElements()) {
				WeakReference ref = (WeakReference) refs.nextElement();
				DataObject o = (DataObject) ref.get();

				if (o != null) {
					detach(o);
				}
			}
		}

		liveObjectLookup = null;

		recordIdLookup = null;
	}

	/**
	 * Clears the object cache and removes orphaned record stores.
	 */
	@Override
	public void clearCache() {
		// Only the recent-object list is reset; unflushed objects in dirtyObjectLookup are kept.
		cachedObjects = new Vector();

		/*
		 * Whenever the cache is cleared we get rid of any orphaned tables.
		 */
		cullOrphanedRecordStores();
	}

	/*
	 * Archives the object with the given id.
	 */
	@Override
	public final void delete(int objectId) {
		try {
		checkOpen();
		
		Application.log(1000, this.getClass().getSimpleName()
                + ": Archiving item with id " + objectId);

		try {
			DataObject o = getDataObject(objectId);
			archive(o);
                        Application.log(1000, this.getClass().getSimpleName()
                            + ": Item archived");
		}catch (RecordStoreException e) {
			Application.log(900, "DataAccess for \"" + getTypeName() + "\" failed to retrieve record for deletion, id: " + objectId, e);
			throw new DataAccessException(e);
		}catch (Exception e) {
			// Other failures, such as a missing record, are ignored.
		}
		}catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Handle further bookkeeping. Add data to dirty object lookup hash for later committing
	 * to recordstore
	 */
	@Override
	protected void persist(DataObject o) {

		// Keyed by id, so saving the same id again before a flush replaces the earlier queued
		// object.
		try {
			dirtyObjectLookup.put(new Integer(o.getId()), o);
		}catch (Throwable e) {
		}
	}

	@Override
	public final void flush() {
		flush(false);
	}

	// method to get number of records available in this table
	@Override
	public final int getRemainingRecords () throws DataAccessException {
                checkOpen();

		try {

			String typeN;
			RecordStoreInfo info = getRecordStoreInfo(getTypeName());
			typeN = info != null ? info.name : null;
			int ret;
			int currentTableRecords;
			int currentTableRecordsSizeInBytes;
			int availableSizeInBytes;
			if (typeN != null) {
				RecordStore store = RecordStore.openRecordStore(typeN, false);

				try {
					currentTableRecords = recordIdLookup.size();

                                        //Note that enumeration here is over the record ids (the values), NOT the
                                        //object ids
					Enumeration ids = recordIdLookup.elements();
					currentTableRecordsSizeInBytes = 0;
					while (ids.hasMoreElements()) {
						currentTableRecordsSizeInBytes += store.getRecordSize(((Integer) ids.nextElement()).intValue());
					}
					availableSizeInBytes = store.getSizeAvailable();
				}finally {
					store.closeRecordStore();
				}

				if (currentTableRecords > 0) {
					int averageRecordSize = currentTableRecordsSizeInBytes / currentTableRecords;
					ret = Math.max(availableSizeInBytes
                                                - (cachedObjects.size() + RECORD_ID_FIRST_DATA - 1 - currentTableRecords) * averageRecordSize, 0)
                                                / averageRecordSize;
				} else {
					// No records yet, so assume 1 KB per record
					ret = availableSizeInBytes / 1024;
				}
			}else {
				ret = 100;
			}

			return ret;

		}catch (RecordStoreException e) {
			throw new DataAccessException(e);
		}catch (IOException e) {
                         throw new DataAccessException(e);
		}
	}

	public boolean hasDataToRetrieve() {
		checkOpen();
		return cachedObjects.size() > 0 || dirtyObjectLookup.size() > 0 || recordIdLookup.size() > 0;
	}

	/**
	 * Handle instance management of Dictionary. Initialise Id Lookup hash. Initialise DirtyObjectLookup
	 */
	@Override
	public final void open() {
		try {
		// The assertion only runs when assertions are enabled; otherwise reopening rebuilds all
		// state from the store.
		assert (!isOpen()) : "Failed to open table, it is already open";

		try {
			RecordStoreInfo initialInfo;
			// May load the table map, and cull orphaned stores, on first use.
			initialInfo = getRecordStoreInfo(getTypeName());

			recordIdLookup = new Hashtable();
			recordIdLookupIsDirty = false;

			dirtyObjectLookup = new Hashtable();
			liveObjectLookup = new Hashtable();
			cachedObjects = new Vector();

			// A table with no map entry starts with no columns and no store; the first flush
			// creates and maps one.
			if (initialInfo == null) {
				columns = new Column[0];

			}else {
				int version;
				rsName = initialInfo.name;
				version = initialInfo.version;
				RecordStore rs;

				//Old version, we need to read the data out and automatically save it in the new format
				switch (version) {
					case 1:
						rs = RecordStore.openRecordStore(rsName, false);

						try {
							upgradeDataV1(rs);
						}finally {
                                                    if ( !WorkMobile.isCn1IOS && !WorkMobile.isCn1WP8 ){
                                                        rs.closeRecordStore();
                                                    }
						}

						getRecordStoreInfo(getTypeName());
						break;

					case 2:

						rs = RecordStore.openRecordStore(rsName, false);

						try {
							upgradeDataV2(rs);
						}finally {

                                                    if ( !WorkMobile.isCn1IOS && !WorkMobile.isCn1WP8 ){
                                                        rs.closeRecordStore();
                                                    }
						}

						getRecordStoreInfo(getTypeName());
						break;

					case RECORD_STORE_VERSION:
						break;

					default:
						Application.log(1000, "DataAccess.open() found unrecognised RecordStore version: " + initialInfo.version, null);
						break;
				}

				//Read the current (possibly just upgraded) record store
				rs = RecordStore.openRecordStore(rsName, false);

				try {

					byte[] data = rs.getRecord(RECORD_ID_DICTIONARY);
					columns = deserializeDictionary(data);

					data = rs.getRecord(RECORD_ID_IDS_SET);
					recordIdLookup = deserializeRecordIdLookup(data);

					data = rs.getRecord(RECORD_ID_CUSTOM_METADATA);
					onBytesLoaded(data);

				}finally {
					rs.closeRecordStore();
				}
			}

			// Starts ids past the highest stored object id. Example: keys {1, 4, 9} give 10.
			nextObjectId = 1;

			Enumeration keys = recordIdLookup.keys();
			while (keys.hasMoreElements()) {
				int key = ((Integer) keys.nextElement()).intValue();

				if (nextObjectId <= key) {
					nextObjectId = key + 1;
				}
			}
		}catch (RuntimeException e) {
			releaseResources();
			throw e;
		}catch (RecordStoreException e) {
			releaseResources();
			throw new DataAccessException(e);
		}catch (IOException e) {
			releaseResources();
			throw new DataAccessException(e);
		}
		}catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Called first in save, before the object is attached or given an id.
	 */
	protected abstract void beforeSave(DataObject o);

	/**
	 * Wipe the whole record store for this object.
	 * Deletes the physical recordstore.
	 */
	@Override
	public final void purge() {
		// Clears every in-memory record, deletes the RMS store and clears rsName so the next flush
		// creates and maps a new store; the old map entry is dropped by cullOrphanedRecordStores
		// once the store is gone.
		checkOpen();

		recordIdLookup.clear();
		recordIdLookupIsDirty = false;

		dirtyObjectLookup.clear();
		cachedObjects.removeAllElements();

		nextObjectId = 1;

		if (rsName != null) {
                    try {
                            RecordStore.deleteRecordStore(rsName);
                    }catch (RecordStoreException e) {
                            Application.log(900, "DataAccess for \"" + getTypeName() + "\" encountered a problem purging record store \"" + rsName + "\"", e);
                    }finally {
                            rsName = null;
                    }
		}

		prepareStore();
	}

	/**
	 * Delete specific objects from record store. Handle instance management of Dictionary and DirtyObjectLookup
	 */
	@Override
	public void purge(Vector objectIds) throws DataAccessException {
		checkOpen();

		Enumeration ids = objectIds.elements();
		while (ids.hasMoreElements()) {
			Integer id = (Integer) ids.nextElement();
			DataObject o;
			boolean objectFound = false;
			int objectId = id.intValue();
                       Application.log(1000, this.getClass().getSimpleName()
                            + ": Purging item with id " + objectId);
			// An object found in the dirty map is still removed from the cache below.
			o = (DataObject) dirtyObjectLookup.remove(id);

			if (o == null) {
				Enumeration cached = cachedObjects.elements();
				while (cached.hasMoreElements()) {
					DataObject o2 = (DataObject) cached.nextElement();

					if (o2.getId() == objectId) {
						o = o2;
						break;
					}
				}
			}

			if (o != null) {
                            Application.log(1000, this.getClass().getSimpleName()
                                    + ": removing element from cache");
				cachedObjects.removeElement(o);
				objectFound = true;
			}

			Object recordIdObj = recordIdLookup.remove(id);

			// Only flushed objects have a record to delete.
			if (recordIdObj != null) {

				try {
					RecordStore rs = RecordStore.openRecordStore(rsName, false);

					try {
                                            Application.log(1000, this.getClass().getSimpleName()
                                                    + ": removing element from record store");
						int recordId = ((Integer) recordIdObj).intValue();
						rs.deleteRecord(recordId);
						recordIdLookupIsDirty = true;
						objectFound = true;
					}finally {
						rs.closeRecordStore();
					}

				}catch (RecordStoreException e) {
					Application.log(900, "DataAccess for \"" + getTypeName() + "\" failed to purge record from record store, id: " + objectId, e);
					throw new DataAccessException(e);
				}
			}

			if (!objectFound) {
				throw new RecordNotFoundException(this, objectId);
			}

			onRecordDeleted(objectId);
		}
	}

	/**
	 * Builds a data object from a column-name hash; used when copying, upgrading, retrieving and
	 * validating records.
	 */
	protected abstract DataObject fromHash(Hashtable hash);

	/**
	 * Synchronized so two callers never receive the same id.
	 */
	protected synchronized int nextId() {
		checkOpen();

		int ret = nextObjectId++;

		return ret;
	}

	@Override
	public boolean recordExists(int recordId) {
		checkOpen();

		//search the cache for the object and return from there if we find it
		Enumeration cached = cachedObjects.elements();
		while (cached.hasMoreElements()) {
			DataObject o = (DataObject) cached.nextElement();
			if (o.getId() == recordId) {
				return true;
			}
		}

		DataObject o2 = (DataObject) dirtyObjectLookup.get(new Integer(recordId));

		if (o2 != null) {
			return true;
		}

		int recId = getRecordId(recordId);

		return recId != 0;
	}

	/**
	 * Attempts to repair a corrupt record store by rebuilding it and validating the result.
	 * The store is deleted if it can't be opened, or if validation fails and the data
	 * is not mission-critical.
	 */
	@Override
	public final void repair() {
		Application.log(800, "Repairing DataAccess: " + getTypeName());

		if (!isOpen()) {

			try {
				// If the table cannot even be opened, its map entry is removed and state released,
				// so the forced flush below fails on checkOpen and is only logged.
				open();

			}catch (Exception ee) {
				Application.log(1000, "Attempted repair failed: couldn't open existing store. Deleting store!", ee);
				deleteStoreAndClose();
			}
		}

		Application.log(800, "Repairing records...");

		try {
			// A forced flush copies every record into a new store under the current columns;
			// records that fail to copy are dropped from the lookup. Resources are then released
			// so the next open rereads everything from the store.
			flush(true);

		}catch (Exception e) {
			Application.log(900, "Caught exception while repairing. (This might be OK)", e);

		}finally {
			releaseResources();
		}

		Application.log(800, "Opening repaired record store...");

		try {
			open();

		}catch (Exception e) {
			Application.log(1000, "Attempted repair failed: couldn't open repaired store. Deleting store!", e);
			deleteStoreAndClose();
		}

		if (isOpen()) {
			Application.log(800, "Validating repaired record store...");

			try {
				prepareStore();
				RecordStore rs = RecordStore.openRecordStore(rsName, false);

				try {

					// Each stored record is decoded, rebuilt and re-encoded so that any unreadable
					// or inconsistent record raises an exception into the catch below.
					Enumeration ids = recordIdLookup.elements();
					while (ids.hasMoreElements()) {
						byte[] data = rs.getRecord(((Integer) ids.nextElement()).intValue());
						DataObject o = fromHash(deserializeDataObject(data, columns));
						onObjectRetrieved(o);
						serializeDataObject(o, columns);
					}

				}finally {
					rs.closeRecordStore();
				}

			}catch (Exception e) {

				// mission-critical data is never deleted
				if (isOpen2()) {
					Application.log(1000, "Validation failed after attempted repair. Not deleting mission-critical data.", e);
				}else {
					Application.log(1000, "Validation failed after attempted repair. Deleting store!", e);
					deleteStoreAndClose();
				}

			}finally {
				// Repair always ends with the table closed; callers must open it again.
				releaseResources();
			}
		}
	}

	/**
	 * Return collection of persisted data objects by specified index for individual retrieval using
	 * the read() method. The returned enumeration is guaranteed to be up to date.
	 */
	@Override
	public final Enumeration retrieve() {
		checkOpen();

		// Builds a snapshot at call time: cached objects first, then dirty objects not already
		// present, then record ids for stored objects that are in neither, which are loaded only
		// when reached.
		int size = cachedObjects.size() + dirtyObjectLookup.size() + recordIdLookup.size();
		final Hashtable allObjects = new Hashtable(size);

		Enumeration cached = cachedObjects.elements();
		while (cached.hasMoreElements()) {
			DataObject o = (DataObject) cached.nextElement();
			allObjects.put(new Integer(o.getId()), o);
		}

		Enumeration dirty = dirtyObjectLookup.elements();
		while (dirty.hasMoreElements()) {
			DataObject o = (DataObject) dirty.nextElement();
			Integer key = new Integer(o.getId());

			if (!allObjects.containsKey(key)) {
				allObjects.put(key, o);
			}
		}


		Enumeration ids = recordIdLookup.keys();
		while (ids.hasMoreElements()) {
			Object o = ids.nextElement();

			if (!allObjects.containsKey(o)) {
				// The value stored for these keys is a record id, not an object, which is what
				// nextElement tests for.
				allObjects.put(o, recordIdLookup.get(o));
			}
		}

		return new Enumeration() {

			private final Enumeration elements = allObjects.elements();

			@Override
			public boolean hasMoreElements() {
				// Any error while checking ends the enumeration instead of propagating.
				try {
					return elements.hasMoreElements();
				}catch (Throwable ex) {
					return false;
				}
			}

			@Override
			public Object nextElement() {
				Object o = elements.nextElement();

				if (o == null) {
					Application.log(900, "DataAccess for \"" + getTypeName() + "\" encountered a problem attempting to retrieve next record");
					throw new DataAccessRuntimeException(new Exception("problem attempting to retrieve next record"));
				}

				DataObject dataObject;

				if (o instanceof DataObject) {
					dataObject = (DataObject) o;
				}else {
					int objectId = ((Integer) o).intValue();

					try {
						// The Integer value is a record id from the lookup, so it is read directly
						// from the store.
						dataObject = retrieveFromRecordStore(objectId);
					}catch (RecordStoreException e) {
						Application.log(900, "DataAccess for \"" + getTypeName() + "\" encountered a problem attempting to retrieve record \"" + objectId + "\" from the record store.", e);
						throw new DataAccessRuntimeException(e);
					}
				}

				// Every returned object goes through the cache, so a full iteration leaves the
				// last CACHE_SIZE objects cached.
				updateCache(dataObject);
				return dataObject;
			}
		};
	}

	/**
	 * Return collection of persisted data objects by specified index for batch retrieval. The returned
	 * collection is guaranteed to be up to date.
	 */
	@Override
	public final Vector retrieve(int indexId, int columnId) {
		// Loads every object through retrieve() and keeps those whose matches(indexId, columnId)
		// returns true, so each stored record is read and cached.
		checkOpen();

		Vector ret = new Vector();
		Enumeration allValues = retrieve();

		while (allValues.hasMoreElements()) {
			DataObject o = (DataObject) allValues.nextElement();

			if (o.matches(indexId, columnId)) {
				ret.addElement(o);
			}
		}

		return ret;
	}

	/**
	 * Retrieve specific data object. The returned object is guaranteed to be up to date.
	 */
	@Override
	public final DataObject retrieve(int objectId) {
		// RecordNotFoundException from getDataObject propagates unchanged through sneakyThrow;
		// only RecordStoreException is logged and wrapped.
		try {

		checkOpen();
		DataObject o;

		try {
			o = getDataObject(objectId);
			updateCache(o);

		}catch (RecordStoreException e) {

			Application.log(900, "DataAccess for \"" + getTypeName() + "\" failed to retrieve record, id: " + objectId, e);
			throw new DataAccessException(e);
		}

		return o;
		}catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Return number of objects in the table
	 */
	@Override
	public int rowCount() {
		// Counts lookup entries only, so newly saved objects are not counted until a flush gives
		// them a record id.
		checkOpen();
		return recordIdLookup.size();
	}

	/**
	 * Persists a data object. This method handles instance management of Dictionary and generates Id.
	 * Update data object cache.
	 */
	@Override
	public final synchronized void save(DataObject o) {

		// Nothing is written to the store here: the object is attached, given an id if it has 0,
		// cached and queued for the next flush.
		checkOpen();
		beforeSave(o);
		attach(o);

		int objectId = o.getId();

		if (objectId == 0) {
			objectId = nextId();
			setObjectId(o, objectId);
		}

		// Keeps generated ids above any id saved explicitly. Example: with nextObjectId 5, saving
		// an object with id 12 moves it to 13.
		if (nextObjectId <= objectId) {
			nextObjectId = objectId + 1;
		}

		updateCache(o);
		persist(o);

		onObjectRetrieved(o);
	}

	/*
	 * Rethrows any throwable, including checked exceptions, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/*
	 * Encapsulates the column name and type.
	 */
	private static final class Column {
		/**
		 * Key used to find the value in a data object's hash.
		 */
		public String name;
		/**
		 * One of the TYPE_ descriptors; it selects how the value is read and written.
		 */
		public byte type;

		public Column(String name, byte type) {
			this.name = name;
			this.type = type;
		}
	}
}
