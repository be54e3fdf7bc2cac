package uk.co.dralaza.mobile.ui;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.workmobile.BrandingManager;
import uk.co.dralaza.mobile.workmobile.LibraryManager;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WebCallFramework;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Fast access chooser to navigate to forms and communication folders
 */
public abstract class MainMenuScreen extends MenuScreen {

    private static final int NO_SUCH_FOLDER = -1;

    public static final UserAction ACTION_FORMS = new UserAction();

    public static final UserAction ACTION_INBOX = new UserAction();

    public static final UserAction ACTION_OUTBOX = new UserAction();

    public static final UserAction ACTION_DRAFT = new UserAction();

    public static final UserAction ACTION_SENT = new UserAction();

    public static final UserAction ACTION_SYNCHRONIZE = new UserAction();

    public static final UserAction ACTION_HELP = new UserAction();

    public static final UserAction ACTION_EXIT = new UserAction();

    public static final UserAction ACTION_LOGOUT = new UserAction();

    public static final UserAction ACTION_DOCUMENTS = new UserAction();

    public static final UserAction ACTION_BACKUP = new UserAction();

    public static final UserAction ACTION_RESTORE = new UserAction();

    /**
     * <code>true</code> if this screen has been shown at least once
     */
    public static boolean screenHasBeenDisplayed = false;

    /**
     * When <code>true</code>, backup or restore is in progress.
     */
    public static boolean isBackingUpOrRestoring = false;

    /**
     * Whether currently in Sent folder or not
     */
    protected static boolean sentFolderOpen = false;

    private final Vector items = new Vector();

    private String statusCaption;

    protected int outboxCount = -1;

    protected int draftCount = -1;

    protected int inboxCount = -1;

    protected int formCount = -1;

    protected int sentCount = -1;

    /**
     * Constructor without flags.
     */
    public MainMenuScreen(int formCount, boolean hasInboxCommunicationFolder, int inboxCount, int outboxCount, int draftCount) {
        // NO_SUCH_FOLDER means no Sent count was supplied. The main constructor then sets sent
        // items present to false.
        this(formCount, hasInboxCommunicationFolder, false, inboxCount, outboxCount, draftCount, NO_SUCH_FOLDER);
    }

    /**
     * Constructor without flags and with a Sent folder count.
     *
     * @param formCount Number of forms
     * @param hasInboxCommunicationFolder 'Inbox' present
     * @param inboxCount Number of forms in inbox
     * @param outboxCount Number of forms in outbox
     * @param draftCount Number of forms in draft
     * @param sentCount Number of forms in sent
     */
    public MainMenuScreen(int formCount, boolean hasInboxCommunicationFolder,
            int inboxCount, int outboxCount, int draftCount, int sentCount) {
        this(formCount,
             hasInboxCommunicationFolder,
             false,
             inboxCount,
             outboxCount,
             draftCount,
             sentCount);
        WorkMobile.setSentItemsPresent(sentCount > 0);
    }

    /**
     * Constructor with inbox warning flag.
     */
    public MainMenuScreen(int formCount, boolean hasInboxCommunicationFolder,
            boolean hasInboxCommunicationFolderWarning,
            int inboxCount,
            int outboxCount,
            int draftCount) {
        this(formCount,
             hasInboxCommunicationFolder,
             hasInboxCommunicationFolderWarning,
             inboxCount,
             outboxCount,
             draftCount,
             -1);
    }

    public MainMenuScreen(int formCount, boolean hasInboxCommunicationFolder,
            boolean hasInboxCommunicationFolderWarning,
            int inboxCount,
            int outboxCount,
            int draftCount,
            int sentCount) {
        this.outboxCount = outboxCount;
        this.draftCount = draftCount;
        this.formCount = formCount;
        this.inboxCount = inboxCount;
        this.sentCount = sentCount;

        // This global flag is set before the Sent check below, which reads it back. For sentCount
        // -1 it is set to false.
        if (sentCount > 0) {
            WorkMobile.setSentItemsPresent(true);
        } else {
            WorkMobile.setSentItemsPresent(false);
        }

        // Every time the main menu is built, outboxOpened is reset.
        WMSyncManager.outboxOpened = false;

        setTitle(WorkMobile.getApplication().getBrandingManager().getBrandedText(BrandingManager.TEXT_PRODUCT_NAME));

        // Call order here is menu order: Forms first, and Exit or Logout always last.
        addItem(TextHelper.formatMessage(Application.getText("APP_MENU_FORMS"), Integer.toString(formCount)), "forms.png", ACTION_FORMS);
        if (hasInboxCommunicationFolder) {
            String icon = hasInboxCommunicationFolderWarning ? "inbox_warning.png" : "inbox.png";
            addItem(TextHelper.formatMessage(Application.getText("APP_MENU_INBOX"), Integer.toString(inboxCount)), icon, ACTION_INBOX);
        }
        addItem(TextHelper.formatMessage(Application.getText("APP_MENU_OUTBOX"), Integer.toString(outboxCount)), "outbox.png", ACTION_OUTBOX);
        addItem(TextHelper.formatMessage(Application.getText("APP_MENU_DRAFT"), Integer.toString(draftCount)), "drafts.png", ACTION_DRAFT);
        // Sent is listed when a real count was given and the folder is enabled, or when sent items
        // are flagged present. That flag was just set from sentCount above.
        if ((sentCount != -1 && WorkMobile.sentFolderEnabled) || WorkMobile.sentItemsPresent()) {
            addItem(TextHelper.formatMessage(Application.getText("APP_MENU_SENT"), Integer.toString(sentCount)), "sent.png", ACTION_SENT);
        }

        addItem(Application.getText("APP_MENU_SYNCHRONIZE"), "sync.png", ACTION_SYNCHRONIZE);
        addItem(Application.getText("APP_MENU_HELP"), "help.png", ACTION_HELP);

        if (WorkMobile.getApplication().supportCraftManual) {
            // The library entry appears only when there is at least one library entry.
            if (LibraryManager.getInstance().getAllEntries() != null && LibraryManager.getInstance().getAllEntries().size() > 0 ) {
                addItem(Application.getText("APP_MENU_LIBRARY"), "library.png", ACTION_DOCUMENTS);
            }
        }

        if (WorkMobile.backupsupport) {
            // Add a backup icon.
            addItem(Application.getText("APP_MENU_BACKUP"), "backup.png", ACTION_BACKUP);
            addItem(Application.getText("APP_MENU_RESTORE"), "restore.png", ACTION_RESTORE);
        }

        // When isCn1IOS is set, the last entry logs out instead of exiting.
        String caption = WorkMobile.isCn1IOS ? Application.getText("APP_MENU_LOGOUT") : Application.getText("APP_MENU_EXIT");
        UserAction action = WorkMobile.isCn1IOS ? ACTION_LOGOUT : ACTION_EXIT;
        addItem(caption, "exit.png", action);

        // Set when the screen is built, not when it is drawn.
        screenHasBeenDisplayed = true;

        // Cleanup failures are swallowed so the main menu is always built.
        try {
            // Once the user gets back to the main menu,
            // delete any temporary media files that are left.
            WorkMobile.getApplication().getMediaManager().cleanUpTemporaryMediaFiles();
        } catch (Exception ex) {
            // No need for alert - this is for cleanup only
        }
    }

    private void addItem(String caption, String imageName, UserAction action) {
        items.addElement(new Item(caption, imageName, action));
    }

    /**
     * @return Whether currently in Sent folder or not
     */
    public static boolean inSentFolder() {
        return sentFolderOpen;
    }

    /**
     * The main menu can be closed as long as backup or restore is not in progress.
     */
    @Override
    public boolean canBeClosed() {
        // Closing is refused while a backup or restore runs, whatever the superclass allows.
        return !isBackingUpOrRestoring && super.canBeClosed();
    }

    protected final String getStatusCaption() {
        return statusCaption;
    }

    /**
     * Returns whether or not this screen has a status caption.
     */
    protected final boolean hasStatusCaption() {
        // An empty string counts as no status caption.
        return statusCaption != null && statusCaption.length() > 0;
    }

    /**
     * Return the ListItem specified by index.  This method will fail when the index supplied does not denote a valid selection.
     */
    public final Item getItem(int idx) {
        // An index outside 0..getItemCount()-1 fails here.
        return (Item) items.elementAt(idx);
    }

    protected final int getItemCount() {
        return items.size();
    }

    /**
     * Opens the screen or runs the operation that belongs to the given menu action.
     */
    protected void handleAction(UserAction action) {
        // The flag is static and shared. It is cleared for every action and set only when Sent is
        // opened.
        sentFolderOpen = false;
        WebCallFramework wm = new WebCallFramework(WorkMobile.getApplication());

        // Actions are matched by identity, and an unmatched action does nothing.
        if (action == ACTION_FORMS) {
            wm.openFormList(this);
        } else if (action == ACTION_INBOX) {
            wm.openInbox(this);
        } else if (action == ACTION_DRAFT) {
            wm.openDraft(this);
        } else if (action == ACTION_OUTBOX) {
            wm.openOutbox(this);
        } else if (action == ACTION_SENT) {
            sentFolderOpen = true;
            wm.openSent(this);
        } else if (action == ACTION_HELP) {
            wm.openHelp(this);
        } else if (action == ACTION_EXIT) {
            wm.exitApp(this);
        } else if (action == ACTION_LOGOUT) {
            wm.logoutApp(this);
        } else if (action == ACTION_SYNCHRONIZE) {
            wm.sync(this);
        } else if (action == ACTION_DOCUMENTS) {
            wm.openDocuments(this);
        } else if (action == ACTION_BACKUP) {
            wm.openBackup(this);
        } else if (action == ACTION_RESTORE) {
            wm.doRestore(this);
        }
    }

    /**
     * @return An enumeration of items in this screen.
     */
    public final Enumeration items() {
        return items.elements();
    }

    /**
     * Set a title caption line, appearing under the screen title.
     * This method stores only a shallow copy of the caption.
     * It can only be set once.
     */
    public final void setStatusCaption(String caption) {
        // The caption can be set only once. The state check comes first, so a null passed after a
        // caption is set raises IllegalStateException.
        if (this.statusCaption != null) {
            throw new IllegalStateException("caption already set");
        }

        if (caption == null) {
            throw new NullPointerException("caption cannot be null");
        }

        this.statusCaption = caption;
    }

    /**
     * Menu line item on the main menu.
     */
    public static final class Item {

        private final UserAction action;

        /**
         * The item caption.
         */
        private String caption;

        /**
         * The item icon.
         */
        private final String iconFilename;

        /**
         * Construct a new item.
         */
        public Item(String caption, String iconFilename, UserAction action) {
            this.caption = caption;
            this.iconFilename = iconFilename;
            this.action = action;
        }

        /**
         * @return The User action to execute when this item is selected.
         */
        public UserAction getAction() {
            return action;
        }

        public String getCaption() {
            return caption;
        }

        public String getIconFilename() {
            return iconFilename;
        }

        /**
         * The caption can change after construction, while the icon and action stay fixed.
         */
        public void setCaption(String caption) {
            this.caption = caption;
        }

    }

}
