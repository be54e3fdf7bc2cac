package uk.co.dralaza.mobile.workmobile;

import java.util.NoSuchElementException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.GroupedItemListScreen;
import uk.co.dralaza.mobile.ui.ItemListScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.ui.SearchableItemListScreen;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.utils.Strings;

public final class LibraryUIController extends UserActionSource implements
		UserActionListener {
	private static final String LIBRARY_PNG = "library.png";

	private static final String LIBRARY_FOR_FORM = Application
			.getText("APP_LIBRARY_FOR_FORM");

	private static final String LIBRARY_MUID_PREFIX = "LibDoc";

	/**
	 * A formId of -1 means "no form": documents are grouped by library only.
	 */
	private static final int NO_FORM = -1;

	/**
	 * The prefix is added only when missing, so the call is idempotent. For example "42" becomes
	 * "LibDoc42", and "LibDoc42" stays as it is.
	 */
	private static String makeMuid(String name) {
		return name.startsWith(LIBRARY_MUID_PREFIX) ? name : LIBRARY_MUID_PREFIX
				+ name;
	}

	public static String makeMuid(DocumentRecordEntry document) {
		return makeMuid(document.id);
	}

	/**
	 * Rewrites an existing media identifier into the library form used by
	 * makeMuid(DocumentRecordEntry).
	 */
	public static void updateMuid(MediaData mediaData) {
		mediaData.setMuid(makeMuid(mediaData.getMuid()));
	}

	private final int formId;

	private final ItemListScreen screen;

	private final boolean grouped;

	private final LibrarySearchProvider searchProvider;

	private final LibraryManager manager;

	/**
	 * Creates a Library UI Controller for all documents in the Library that
	 * belong to the current User. Group the documents by Library.
	 */
	public LibraryUIController() {
		this(NO_FORM);
	}

	/**
	 * Creates a Library UI Controller for all documents in the library that
	 * belong to the current User, grouped by whether they are relevant to the
	 * supplied form identifier.
	 * 
	 * @param formId_in
	 *            the Form identifier to use.
	 */
	public LibraryUIController(int formId_in) {
		this.formId = formId_in;

		screen = Application.getDisplayManager().getUIFactory()
				.createItemListScreen();
		screen.setTitle(Application.getText("APP_LIBRARY_TITLE"));
		screen.setTitleImageFilename(LIBRARY_PNG);
		screen.addBack();
		screen.setUserActionListener(this);

		// We support an alternate UI implementation here. If the screen that is
		// created is a GroupedItemListScreen we'll split the documents
		// into groups (by Library belonging, or "form" or "others" groups,
		// depending on whether the controller is created with a form identifier
		// or not). If it's not the case, we just list the documents in a
		// simple list.
		grouped = (screen instanceof GroupedItemListScreen);
		if (grouped) {
			GroupedItemListScreen groupScreen = (GroupedItemListScreen) screen;
			if (hasFormId()) {
				groupScreen.setGrouped(LIBRARY_FOR_FORM);
			} else {
				groupScreen.setGrouped();
			}
		}

		// We indicate the screen needs to be searchable, if the kind of UI
		// that we're using supports it.
		searchProvider = new LibrarySearchProvider();
		if (screen instanceof SearchableItemListScreen) {
			((SearchableItemListScreen) screen).enableSearch(searchProvider);
		}

		// Must be set before refresh(), which reads documents through it.
		manager = LibraryManager.getInstance();
		refresh();
	}

	private boolean hasFormId() {
		return formId != NO_FORM;
	}

	private void refresh() {
		// The search provider's item map is not cleared here.
		screen.clearItems();

		Vector allDocs = manager.getAllEntries();

		// Collect the documents that relate to the current form (none if
		// there is no form).
		Vector docs;
		if (hasFormId()) {
			docs = manager.getAllForForm(formId);
		} else {
			docs = new Vector();
		}

		// Add the documents relevant to the form first.
		for (int i = 0; i < docs.size(); i++) {
			DocumentRecordEntry document = (DocumentRecordEntry) docs
					.elementAt(i);
			ItemListScreen.Item item = screen.addItem(document.name,
					LIBRARY_FOR_FORM, LIBRARY_PNG,
					new DocumentSelectedAction(document.id));
			searchProvider.addMapping(item, document);
		}

		// Then add all the documents, skipping those already added above
		// unless the screen is grouped (where they appear in both groups).
		for (int i = 0; i < allDocs.size(); i++) {
			DocumentRecordEntry document = (DocumentRecordEntry) allDocs
					.elementAt(i);

			// On a grouped screen a form document appears twice: once in the form group and once
			// under its library.
			if (grouped || !docs.contains(document)) {
				ItemListScreen.Item item = screen.addItem(document.name,
						document.libraryName, LIBRARY_PNG,
						new DocumentSelectedAction(document.id));
				searchProvider.addMapping(item, document);
			}
		}
	}

	public Screen getScreen() {
		return screen;
	}

	public boolean isBusy() {
		// Delegates to the listener, so one must be set before this is called.
		return getUserActionListener().isBusy();
	}

	public void userAction(UserAction action, UserActionSource source) {
		// Open the document if a user selects an item from the list;
		// pass any other action on.
		if (!WorkMobile.isCn1IOS) {
			if (action instanceof DocumentSelectedAction) {
				String id = ((DocumentSelectedAction) action).getId();
				DocumentRecordEntry entry = manager.getDocument(id);

				try {
					MediaData mediaData = WorkMobile.getApplication()
							.getMediaManager().getData(makeMuid(entry));
					Application.getAppLauncher().open(mediaData);
				} catch (NoSuchElementException e) {
					// Access failures are rethrown unchecked, keeping only the message.
					throw new IllegalStateException(e.getMessage());
				} catch (DataAccessException e) {
					throw new IllegalStateException(e.getMessage());
				}
			} else {
				send(action);
				// Returns without clearing the busy dialogue and leaves that to the receiving
				// listener.
				return;
			}
		}
		Application.getDisplayManager().clearBusyDialogue();
	}

	// -- Helper classes ---

	private static final class DocumentSelectedAction extends UserAction {
		private String documentId;

		public DocumentSelectedAction(String documentId_in) {
			this.documentId = documentId_in;
		}

		public String getId() {
			return documentId;
		}
	}

	private static final class LibrarySearchProvider implements
			SearchableItemListScreen.SearchProvider {
		/**
		 * Keyed by list item, so lookups need the same Item objects that were added.
		 */
		private final Hashtable itemToDocMap = new Hashtable();

		private DocumentRecordEntry getDocument(ItemListScreen.Item item) {
			return (DocumentRecordEntry) itemToDocMap.get(item);
		}

		public void addMapping(ItemListScreen.Item item,
				DocumentRecordEntry entry) {
			itemToDocMap.put(item, entry);
		}

		public ItemListScreen.Item[] search(ItemListScreen.Item[] items,
				String query) {
			// Sized for the worst case where every item matches, then trimmed below.
			ItemListScreen.Item[] matches = new ItemListScreen.Item[items.length];
			int numMatches = 0;

			// Split the query text into keywords
			Vector searchKeywords = Strings.split(query.toLowerCase(), ' ');

			for (int i = 0; i < items.length; i++) {
				DocumentRecordEntry entry = getDocument(items[i]);

				// Carry out a case-insensitive search of relevant matches
				String keywords = entry.keywords.toLowerCase();
				String docName = entry.name.toLowerCase();
				for (int j = 0; j < searchKeywords.size(); j++) {
					String searchKeyword = ((String) searchKeywords
							.elementAt(j)).trim();
					// A word that trims to empty is skipped, since indexOf("") would match every item.
					if (searchKeyword.length() > 0
							&& (keywords.indexOf(searchKeyword) >= 0
							|| docName.indexOf(searchKeyword) >= 0)) {
						matches[numMatches++] = items[i];
						// Stops after the first hit, so an item is never added twice.
						break;
					}
				}
			}

			// Now reduce the result vector to the correct size
			ItemListScreen.Item[] reducedMatches = new ItemListScreen.Item[numMatches];
			System.arraycopy(matches, 0, reducedMatches, 0, numMatches);
			return reducedMatches;
		}
	}
}
