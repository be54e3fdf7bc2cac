/*
 * Keeps one in-memory list of document entries and mirrors it into two RMS record stores: one
 * store holds a record per entry, rewritten in name order on every change, and the other holds the
 * entry count. getInstance builds the single instance lazily, loading the stores and sorting by
 * lowercase name. Adding or removing a document edits the list, then writeEntriesIntoMemory
 * replaces both stores wholesale. A library name-to-id table is rebuilt from the entries after
 * each load or add, so an entry supplied with only its library name or only its id can have the
 * other filled in.
 */
package uk.co.dralaza.mobile.workmobile;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.utils.Collections;

public class LibraryManager {
	private static final String CRAFTSMAFT_RS_NAME = "CRAFTSMAFT";

	private static final String CRAFTSMAFT_SIZE_RS_NAME = "CRAFTSMAFT_SIZE";

	/**
	 * For example, a+b "c" becomes a__b_c.
	 */
	public static String alterFilename(String documentName) {
		// Removes quote characters ("), replaces each plus with two
		// underscores and each space with one underscore.
		String revisedDocName = "";
		for (int i = 0; i < documentName.length(); i++) {
			char c = documentName.charAt(i);
			if (c == '+')
				revisedDocName += "__";
			else if (c == ' ')
				revisedDocName += "_";
			else if (c == '"')
				;
			else
				revisedDocName += c;
		}

		return revisedDocName;
	}

	/**
	 * Sorted by lowercase name after construction and after each successful write, since
	 * addDocument appends before the write sorts.
	 */
	private Vector currentEntries = new Vector();

	private static LibraryManager instance;

	/**
	 * Holds one pair per entry, so duplicates are allowed and each lookup returns the first match.
	 */
	private Vector libraryNameIdPairs = new Vector();

	/**
	 * Only stored and returned through setIdVector and getIdVector; nothing else here reads it.
	 */
	private Vector relevantIdVector = null;

	private LibraryManager() {
		readEntriesFromMemory();
		sortCurrentEntries();
	}

	/**
	 * Refilled from scratch so the pairs match the entries at call time; removeDocument and
	 * setLibraryNameFromId do not call it.
	 */
	private void buildLibrarynameIdPairs() {
		libraryNameIdPairs.removeAllElements();
		for (int i = 0; i < currentEntries.size(); i++) {
			DocumentRecordEntry recordEntry = (DocumentRecordEntry) currentEntries
					.elementAt(i);
			LibNameId libNameId = new LibNameId();
			libNameId.name = recordEntry.libraryName;
			libNameId.id = recordEntry.libraryId;
			libraryNameIdPairs.addElement(libNameId);
		}
	}

	/**
	 * Deleting a store that does not exist throws, so swallowing it lets each write start from a
	 * fresh store whether or not one existed.
	 */
	private static void deleteRecordStoreSilently(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
			// suppress exception
		}
	}

	/**
	 * The first call loads and sorts the stored entries through the constructor.
	 */
	public static LibraryManager getInstance() {
		if (instance == null)
			instance = new LibraryManager();
		return instance;
	}

	/**
	 * Returns an empty string when no library has this exact name, and that value is then stored
	 * as the entry's library id.
	 */
	private String getLibraryId(String libraryName) {
		for (int i = 0; i < libraryNameIdPairs.size(); i++) {
			LibNameId libNameId = (LibNameId) libraryNameIdPairs.elementAt(i);
			if (libNameId.name.compareTo(libraryName) == 0)
				return libNameId.id;
		}
		return "";
	}

	private String getLibraryName(String libraryId) {
		for (int i = 0; i < libraryNameIdPairs.size(); i++) {
			LibNameId libNameId = (LibNameId) libraryNameIdPairs.elementAt(i);
			if (libNameId.id.compareTo(libraryId) == 0)
				return libNameId.name;
		}
		return "";
	}

	/**
	 * Compares lowercase names, so "apple" sorts before "Banana".
	 */
	private void sortCurrentEntries() {
		Collections.insertionSort(currentEntries, new Collections.Comparator() {
			public int compare(Object o1, Object o2) {
				String name1 = ((DocumentRecordEntry) o1).name.toLowerCase();
				String name2 = ((DocumentRecordEntry) o2).name.toLowerCase();
				return name1.compareTo(name2);
			}
		});
	}

	public void addDocument(String id_in, String libraryName_in, String name_in,
			String libraryId_in, String keywords_in, String username_in,
			String revision_in, String relevantFormIds_in) {
		DocumentRecordEntry newEntry = new DocumentRecordEntry();
		newEntry.id = id_in;
		newEntry.name = name_in;
		newEntry.keywords = keywords_in;
		newEntry.username = username_in;
		newEntry.libraryName = libraryName_in;
		newEntry.libraryId = libraryId_in;
		newEntry.revision = revision_in;
		newEntry.relevantFormIds = relevantFormIds_in;
		addDocument(newEntry);
	}

	/**
	 * Replaces the first entry with the same id, then fills a missing library name or id from the
	 * pairs built from the existing entries. For example, an entry with libraryId "7" and no name
	 * takes the name of an existing entry in library "7". If both fields are null, neither is
	 * filled. The pairs are then rebuilt and the stores rewritten.
	 */
	public void addDocument(DocumentRecordEntry newEntry) {
		for (int i = 0; i < currentEntries.size(); i++) {
			DocumentRecordEntry entry = (DocumentRecordEntry) currentEntries
					.elementAt(i);
			if (newEntry.id.compareTo(entry.id) == 0) {
				// if this entry is already in the library then re-add it
				// (essentially it gets overwritten)
				currentEntries.removeElementAt(i);
				break;
			}
		}
		String aLibraryName = newEntry.libraryName;
		if (aLibraryName == null) {
			if (newEntry.libraryId != null) {
				newEntry.libraryName = getLibraryName(newEntry.libraryId);
			}
		} else {
			if (aLibraryName != null) {
				if (newEntry.libraryId == null)
					newEntry.libraryId = getLibraryId(aLibraryName);
			}
		}
		currentEntries.addElement(newEntry);
		buildLibrarynameIdPairs();
		writeEntriesIntoMemory();
	}

	/**
	 * Reloads from the stores when the list is empty, then keeps only entries whose username
	 * equals the current user's, ignoring case; with no current user the result is empty.
	 */
	public Vector getAllEntries() {
		if (currentEntries.size() == 0)
			readEntriesFromMemory();
		Vector entriesForCurrentUser = new Vector();
		for (int i = 0; i < currentEntries.size(); i++) {
			DocumentRecordEntry entry = (DocumentRecordEntry) currentEntries
					.elementAt(i);

			// make sure we only return entries for the current user
			String currentUser = WorkMobile.getApplication().getUsername();
			if (currentUser != null
					&& entry.username.toLowerCase().compareTo(
							currentUser.toLowerCase()) == 0)
				entriesForCurrentUser.addElement(entry);
		}
		return entriesForCurrentUser;
	}

	/**
	 * @param formId
	 *            the form identifier
	 * @return a vector of documents relevant to the form (or the empty vector)
	 */
	public Vector getAllForForm(int formId) {
		Vector docsForForm = new Vector();
		String formIdText = formId + "";
		Vector docs = getAllEntries();
		int numDocs = docs.size();
		for (int i = 0; i < numDocs; i++) {
			DocumentRecordEntry entry = (DocumentRecordEntry) docs.elementAt(i);
			// Matches when the form id text occurs in relevantFormIds as a whole number.
			if (containsFormId(entry.relevantFormIds, formIdText))
				docsForForm.addElement(entry);
		}
		return docsForForm;
	}

	/**
	 * Accepts a match only when no digit touches it on either side. For ids "12,3" and id "2", the
	 * hit at index 1 follows the digit '1' and is rejected, and no later hit exists, so the result
	 * is false. For id "3", the hit at index 3 follows ',' and ends the string, so the result is
	 * true.
	 */
	private static boolean containsFormId(String ids, String id) {
		int from = 0;
		while (true) {
			int at = ids.indexOf(id, from);
			if (at == -1)
				return false;
			int end = at + id.length();
			if ((at == 0 || !Character.isDigit(ids.charAt(at - 1)))
					&& (end == ids.length() || !Character.isDigit(ids.charAt(end))))
				return true;
			from = at + 1;
		}
	}

	/**
	 * Searches every entry regardless of user and stops at the first id match; returns null when
	 * none matches.
	 */
	public DocumentRecordEntry getDocument(String id) {
		DocumentRecordEntry result = null;
		for (int i = 0; result == null && i < currentEntries.size(); i++) {
			DocumentRecordEntry entry = (DocumentRecordEntry) currentEntries
					.elementAt(i);
			if (id.equals(entry.id))
				result = entry;
		}
		return result;
	}

	public Vector getIdVector() {
		return relevantIdVector;
	}

	/**
	 * Records are read as ids 1 to n, which relies on writeEntriesIntoMemory recreating the store
	 * so its ids start at 1 with no gaps. If the count store is missing, the exception comes
	 * before the entries store is opened and the list stays empty. An exception partway through
	 * keeps the entries read so far.
	 */
	public void readEntriesFromMemory() {
		currentEntries.removeAllElements();
		try {
			int numRecords = 0;
			RecordStore sizeStore = RecordStore.openRecordStore(
					CRAFTSMAFT_SIZE_RS_NAME, false);
			try {
				numRecords = sizeStore.getRecord(1)[0];
			} finally {
				sizeStore.closeRecordStore();
			}

			RecordStore rs = RecordStore.openRecordStore(CRAFTSMAFT_RS_NAME,
					false);
			try {
				// The store holds exactly one record per entry, so its own count is used.
				numRecords = rs.getNumRecords();
				// read each of the records into currentEntries
				for (int i = 0; i < numRecords; i++) {
					byte[] b = rs.getRecord(i + 1);
					String s = new String(b, "UTF-8");
					DocumentRecordEntry newEntry = new DocumentRecordEntry();
					newEntry.internalise(s);
					currentEntries.addElement(newEntry);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// assume that exception is a "record store does not exist" one
			// which is benign
		}
		buildLibrarynameIdPairs();
	}

	/**
	 * Rewrites the stores even when no entry matched; the library pairs are left as they were.
	 */
	public void removeDocument(String id) {
		// search for the entry with the given id
		for (int i = 0; i < currentEntries.size(); i++) {
			String entryId = ((DocumentRecordEntry) currentEntries.elementAt(i)).id;
			if (id.compareTo(entryId) == 0) {
				currentEntries.removeElementAt(i);
				break;
			}
		}
		writeEntriesIntoMemory();
	}

	public void setIdVector(Vector formIdVector) {
		relevantIdVector = formIdVector;
	}

	/**
	 * Changes names in memory only; they reach the stores at the next write.
	 */
	public void setLibraryNameFromId(String libraryName_in,
			String libraryId_in) {
		int numDocsHere = currentEntries.size();
		for (int index = 0; index < numDocsHere; ++index) {
			DocumentRecordEntry docRecordEntry = (DocumentRecordEntry) currentEntries
					.elementAt(index);
			if (docRecordEntry.libraryId.compareTo(libraryId_in) == 0)
				docRecordEntry.libraryName = libraryName_in;
		}
	}

	/**
	 * The store is deleted and recreated before the sorted entries are added, so record ids 1 to n
	 * follow name order. The count store is written afterwards. An exception partway through can
	 * leave the entries store partly written and the count store unchanged.
	 */
	public void writeEntriesIntoMemory() {
		try {
			// Delete and create the CraftsMaft RS here
			deleteRecordStoreSilently(CRAFTSMAFT_RS_NAME);
			RecordStore rs = RecordStore.openRecordStore(CRAFTSMAFT_RS_NAME,
					true);
			try {
				sortCurrentEntries();
				for (int i = 0; i < currentEntries.size(); i++) {
					DocumentRecordEntry entry = (DocumentRecordEntry) currentEntries
							.elementAt(i);
					String externalRepresentation = entry.externalise();
					byte[] b = externalRepresentation.getBytes("UTF-8");
					rs.addRecord(b, 0, b.length);
				}
			} finally {
				rs.closeRecordStore();
			}

			deleteRecordStoreSilently(CRAFTSMAFT_SIZE_RS_NAME);
			RecordStore sizeStore = RecordStore.openRecordStore(
					CRAFTSMAFT_SIZE_RS_NAME, true);
			try {
				// The entry count is written as a single byte; the reader loads every record in
				// the entries store.
				byte[] sizeInB = { (byte) currentEntries.size() };
				sizeStore.addRecord(sizeInB, 0, 1);
			} finally {
				sizeStore.closeRecordStore();
			}
		} catch (Exception e) {
			// Assume that exception is a "record store does not exist"
			// one which is benign
		}
	}

	class LibNameId {
		public String id;
		public String name;

		public LibNameId() {
		}
	}
}
