/*
 * Exchanges library document state with a server under the "librarysync" method. getActionData
 * sends the ID and revision of each document that LibraryManager holds. startElement and
 * endElement then parse the reply into entries, one per LibraryDocument element.
 * getCurrentItemsToDelete and getCurrentItemsToUpdate filter those entries by their Action
 * attribute. The parse fields persist between elements, so each document takes the library name
 * and ID of the Library element opened most recently.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.workmobile.rpc.Action;
import uk.co.dralaza.mobile.xml.Attributes;

public class LibraryDocumentSyncAction extends Action {
	/**
	 * Static, so every instance shares it, and each parse of a Libraries element overwrites it
	 * with that element's LibraryText attribute.
	 */
	public static String libraryText = "Libraries";
	String libraryName = "";
	String libraryId = "";
	String documentId = "";
	String documentName = "";
	/**
	 * Starts as a single space, the same placeholder startElement uses when a document's
	 * Description is missing or empty.
	 */
	String keywords = " ";
	String relevantFormIds = "";
	String revision = "";
	String action = "";
	String size = "";

	Vector entries = new Vector();

	@Override
	protected String getActionData() {

		StringBuffer output = new StringBuffer();
		output.append("<Libraries>");

		Vector allEntries = LibraryManager.getInstance().getAllEntries();
		for (int iDoc = 0; iDoc < allEntries.size(); iDoc++) {
			DocumentRecordEntry d = (DocumentRecordEntry) allEntries.elementAt(iDoc);
			output.append("<LibraryDocument LibraryDocumentId=\"" + d.id + "\" Revision=\"" + d.revision + "\" />");
		}
		output.append("</Libraries>");

		return output.toString();
	}

	@Override
	protected String getMethodName() {
		return "librarysync";
	}

	@Override
	public void endElement(String qname) {
		if (qname.equalsIgnoreCase("LibraryDocument")) {
			DocumentRecordEntryOnParse DR = new DocumentRecordEntryOnParse();
			DR.action = action;
			DR.id = documentId;
			DR.keywords = keywords;
			DR.libraryId = libraryId;
			DR.libraryName = libraryName;
			DR.name = documentName;
			DR.relevantFormIds = relevantFormIds;

			// An empty form list is stored as a single space, matching the keywords placeholder.
			if (DR.relevantFormIds == null || DR.relevantFormIds.length() == 0)
				DR.relevantFormIds = " ";

			DR.revision = revision;
			DR.size = size;
			DR.username = WorkMobile.getApplication().getMobileUsername();

			entries.addElement(DR);
		}
	}

	class DocumentRecordEntryOnParse extends DocumentRecordEntry {
		public String action;
	}

	public Vector getAllEntries() {
		return entries;
	}

	public Vector getCurrentItemsToDelete() {
		Vector entriesToDelete = new Vector();

		for (int i = 0; i < entries.size(); i++) {
			DocumentRecordEntryOnParse entry = (DocumentRecordEntryOnParse) entries.elementAt(i);

			if (entry.action.toLowerCase().compareTo("delete") == 0) {
				boolean deleteThis = true;

				// A delete is dropped if any other entry with the same ID has action "none",
				// compared case-insensitively. For example, entries (7, delete) and (7, none)
				// leave ID 7 out of the result.
				for (int iDelete = 0; iDelete < entries.size(); iDelete++) {
					if (iDelete != i) {
						DocumentRecordEntryOnParse e = (DocumentRecordEntryOnParse) entries.elementAt(iDelete);

						if (e.id.compareTo(entry.id) == 0) {
							// Same entry

							if (e.action.toLowerCase().compareTo("none") == 0) {
								deleteThis = false;
								break;
							}
						}
					}
				}

				if (deleteThis) {
					// Copies the fields into a plain DocumentRecordEntry, so the action field is
					// not carried into the returned list.
					DocumentRecordEntry dre = new DocumentRecordEntry();

					dre.id = entry.id;
					dre.name = entry.name;
					dre.keywords = entry.keywords;
					dre.libraryName = entry.libraryName;
					dre.revision = entry.revision;
					dre.username = entry.username;
					dre.libraryId = entry.libraryId;
					dre.relevantFormIds = entry.relevantFormIds;
					dre.size = entry.size;

					entriesToDelete.addElement(dre);
				}
			}
		}

		return entriesToDelete;
	}

	public Vector getCurrentItemsToUpdate() {
		Vector entriesToDelete = new Vector();

		for (int i = 0; i < entries.size(); i++) {
			DocumentRecordEntryOnParse entry = (DocumentRecordEntryOnParse) entries.elementAt(i);

			// Only "update" entries are returned, with no check against other entries sharing the
			// ID.
			if (entry.action.toLowerCase().compareTo("update") == 0) {
				DocumentRecordEntry dre = new DocumentRecordEntry();

				dre.id = entry.id;
				dre.name = entry.name;
				dre.keywords = entry.keywords;
				dre.libraryName = entry.libraryName;
				dre.revision = entry.revision;
				dre.username = entry.username;
				dre.libraryId = entry.libraryId;
				dre.relevantFormIds = entry.relevantFormIds;
				dre.size = entry.size;

				entriesToDelete.addElement(dre);
			}
		}

		return entriesToDelete;
	}

	@Override
	public void startElement(String qname, Attributes atts) {
		if ("Libraries".equalsIgnoreCase(qname)) {
			// Top Level tag
			libraryText = atts.getValue("LibraryText");

		} else if ("Library".equalsIgnoreCase(qname)) {
			libraryName = atts.getValue("Name");
			libraryId = atts.getValue("LibraryId");
			atts.getValue("Description");
			// Cleared so that form IDs from an earlier document do not carry over.
			relevantFormIds = "";

		} else if ("LibraryDocument".equalsIgnoreCase(qname)) {
			documentId = atts.getValue("LibraryDocumentId");
			documentName = atts.getValue("Name");
			keywords = atts.getValue("Description");

			if (keywords == null || keywords.length() == 0)
				keywords = " ";
			relevantFormIds = "";

			revision = atts.getValue("Revision");
			action = atts.getValue("Action");
			size = atts.getValue("Size");
		} else if ("LibraryDocumentUserForm".equalsIgnoreCase(qname)) {
			// UserFormId values join with single spaces, for example forms 3 then 8 give "3 8".
			if (relevantFormIds.length() == 0)
				relevantFormIds = atts.getValue("UserFormId");
			else
				relevantFormIds += " " + atts.getValue("UserFormId");
		}
	}
}
