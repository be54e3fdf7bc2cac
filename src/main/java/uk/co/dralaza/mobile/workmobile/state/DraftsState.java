/*
 * Shows the records of a form record folder as drafts, either as one flat list of every record or
 * as a folder view with one entry per form that opens a list of only that form's records.
 * refreshRecords rebuilds the shared data every sub-state reads: the forms sorted by name, a
 * lookup by form id and all records in folder order. The current sub-state supplies the screen and
 * the action listener the state manager asks for. Each form keeps an array mapping its list
 * positions back to folder positions, so fixIndicies can turn a multi-select in a per-form list
 * into folder indices. The folder-view choice is kept in a boolean property.
 */
package uk.co.dralaza.mobile.workmobile.state;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.properties.BooleanProperty;
import uk.co.dralaza.mobile.properties.PropertySet;
import uk.co.dralaza.mobile.properties.PropertySetDataAccess;
import uk.co.dralaza.mobile.state.StateManager;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.ItemListScreen;
import uk.co.dralaza.mobile.ui.MenuScreen;
import uk.co.dralaza.mobile.ui.MultipleItemsUserAction;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.utils.CaseInsensitiveStringComparator;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.utils.IntegerMap;
import uk.co.dralaza.mobile.utils.IntegerMapFactory;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.BuildNextScreenManager;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataObject;
import uk.co.dralaza.mobile.workmobile.FormManager;
import uk.co.dralaza.mobile.workmobile.FormRecordFolder;
import uk.co.dralaza.mobile.workmobile.JobDataAccess;
import uk.co.dralaza.mobile.workmobile.JobDataObject;
import uk.co.dralaza.mobile.workmobile.OpenRecordAction;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.UserFormRecord;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

public class DraftsState extends FormRecordFolderState {
    private static final String TITLE_IMAGE_FILENAME_FORMS = "forms.png";
    private static final String TITLE_IMAGE_FILENAME_DRAFTS = "drafts.png";

    /**
     * Form details keyed by form id, rebuilt from scratch on every refresh.
     */
    private final IntegerMap<FormDetails> formLookup = IntegerMapFactory
            .<FormDetails> create();
    /**
     * Form details kept in case-insensitive name order; this order drives the folder view's item
     * order.
     */
    private final ArrayList<FormDetails> forms = new ArrayList<FormDetails>();
    /**
     * Every record in folder enumeration order, so a record's position here equals its index in
     * the folder, which the delete checks rely on.
     */
    private final ArrayList<UserFormRecord> allRecords = new ArrayList<UserFormRecord>();
    private final DraftsStatePropertySet propertySet;
    /**
     * True when the folder holds records of at most one form, including when it holds none; folder
     * view is skipped at startup and on Back in that case.
     */
    private boolean singleFolder;
    /**
     * The sub-state whose screen and listener are shown; null only until the constructor picks
     * one.
     */
    private SubState subState;
    /**
     * Created lazily, then reused each time folder view is entered.
     */
    private FolderViewSubState folderViewSubState;
    /**
     * Created lazily, then reused; a per-form list sub-state, by contrast, is new each time.
     */
    private AllRecordsListSubState allRecordsSubState;

    public DraftsState(FormRecordFolder folder, JobDataAccess jobDataAccess,
            FormManager formManager, StateManager stateManager) {
        super(folder, jobDataAccess, formManager, stateManager,
                // A user readable name for this state
                DraftsStatePropertySet.NAME);
        // The cast holds as long as the property set is the one built by createPropertySet below.
        propertySet = (DraftsStatePropertySet) getPropertySet();
        // Records must be loaded first because singleFolder is set by the refresh; on this first
        // call no sub-state exists yet, so the sub-state branches in the refresh are skipped.
        refreshRecords();
        if (propertySet.isInFolderViewMode() && !singleFolder) {
            setFolderViewSubState();
        } else {
            setAllRecordsViewSubState();
        }
    }

    /**
     * Rebuilds forms, formLookup and allRecords from the folder, then brings any live sub-state in
     * line with the new data.
     */
    private void refreshRecords() {
        FormRecordFolder folder = getFolder();
        FormManager formManager = getFormManager();
        Comparator formNameComparator = CaseInsensitiveStringComparator.INSTANCE;
        forms.clear();
        formLookup.clear();
        allRecords.clear();
        allRecords.ensureCapacity(folder.size());
        // Counts every record, so it tracks folder position; for records of forms A, B, A the form
        // A gets indices 0 and 2 and form B gets 1.
        int recordIndex = 0;
        for (Enumeration e = getFolder().records(); e
                .hasMoreElements(); recordIndex++) {
            UserFormRecord record = (UserFormRecord) e.nextElement();
            int formId = record.getFormId();
            FormDetails details = formLookup.get(formId);
            // The first record of a form creates its details, which are inserted into forms at the
            // place its name sorts to.
            if (details == null) {
                String formName = formManager.getFormName(formId);
                details = new FormDetails(formId, formName);
                details.records = new ArrayList<UserFormRecord>();
                details.recordIndices = new ArrayList<Integer>();
                formLookup.put(formId, details);
                Collections.addOrdered(forms, formNameComparator, details,
                        details1 -> details1.formName);
            }
            allRecords.add(record);
            details.recordIndices.add(recordIndex);
            details.records.add(record);
        }
        // Turns each form's collected index list into its actualIndices array; this has to run
        // once per refresh, after every record is added, because it discards the list.
        for (FormDetails details : forms) {
            details.buildIndexArray();
        }
        singleFolder = forms.size() <= 1;

        // Keeps the folder-view command on the all-records screen in step with the new form count.
        if (allRecordsSubState != null) {
            allRecordsSubState.setShowFolderViewButton(!singleFolder);
        }

        // If we're currently viewing records for a form
        if (subState instanceof FormRecordsListSubState) {
            FormRecordsListSubState recordsListSubState = (FormRecordsListSubState) subState;
            FormDetails details = formLookup
                    .get(recordsListSubState.formDetails.formId);
            // With at most one form left, the per-form list is dropped in favour of the flat list.
            if (singleFolder) {
                setAllRecordsViewSubState();
            } else if (details == null) {
                // Zero results for the form we were viewing
                setSubState(folderViewSubState);
            } else {
                // records for the form we were viewing still exist
                recordsListSubState.formDetails.actualIndices = details.actualIndices;
                recordsListSubState.formDetails.records = details.records;
            }
        }

        // The folder screen is rebuilt only when the set of form ids has changed.
        if (folderViewSubState != null) {
            folderViewSubState.updateFormsList();
        }
    }

    private void setAllRecordsViewSubState() {
        // On first use the sub-state and its screen are created; after that only the leftover
        // selection is cleared.
        if (allRecordsSubState == null) {
            String title = getManager().getText("APP_DRAFT_LIST_TITLE");
            allRecordsSubState = new AllRecordsListSubState(title, !singleFolder);
        } else {
            allRecordsSubState.refreshScreen();
        }
        setSubState(allRecordsSubState);
    }

    private void setFolderViewSubState() {
        if (folderViewSubState == null) {
            folderViewSubState = new FolderViewSubState();
        }
        setSubState(folderViewSubState);
    }

    private void setRecordsViewSubState(FormDetails formDetails) {
        setSubState(new FormRecordsListSubState(formDetails));
    }

    /**
     * Switches the visible sub-state; on the constructor's first call there is no old sub-state to
     * leave and no manager refresh is asked for.
     */
    private void setSubState(SubState newSubState) {
        SubState oldSubState = subState;
        boolean firstAccess = oldSubState == null;
        if (!firstAccess) {
            propertySet.onSubStateLeft(oldSubState);
        }
        subState = newSubState;
        propertySet.onSubStateEntered(newSubState);
        if (!firstAccess) {
            getManager().refreshState(this);
        }
        // Asking for the screen builds it on first use, and any earlier selection is cleared so a
        // re-entered list starts unselected.
        Screen screen = subState.getScreen();
        if (screen instanceof ItemListScreen) {
            ((ItemListScreen) screen).clearSelection();
        }
    }

    @Override
    protected PropertySet createPropertySet(PropertySetDataAccess dataAccess) {
        return new DraftsStatePropertySet(dataAccess);
    }

    /**
     * Groups one form's records; actualIndices[i] is the folder position of records.get(i).
     */
    private class FormDetails {
        final int formId;
        final String formName;
        int[] actualIndices;
        /**
         * Filled while records are read, then set to null by buildIndexArray.
         */
        List<Integer> recordIndices;
        List<UserFormRecord> records;

        FormDetails(int formId, String formName) {
            this.formId = formId;
            this.formName = formName;
        }

        void buildIndexArray() {
            actualIndices = new int[recordIndices.size()];
            for (int i = 0; i < actualIndices.length; i++) {
                actualIndices[i] = recordIndices.get(i);
            }
            recordIndices = null;
        }
    }

    /**
     * One way of showing the drafts; DraftsState forwards screen, listener and refresh calls to
     * whichever is current.
     */
    private interface SubState {
        Screen getScreen();

        UserActionListener getUserActionListener();

        void refreshScreen();

        void onRecordsUpdated();
    }

    /**
     * Lists one item per form and opens that form's records when an item is chosen.
     */
    private class FolderViewSubState implements SubState {
        private final UserActionListenerImpl userActionListener = new UserActionListenerImpl();
        /**
         * Screen items keyed by form id, used to tell whether the form set changed since the last
         * build.
         */
        private final IntegerMap<ItemListScreen.Item> items = IntegerMapFactory.<ItemListScreen.Item> create();
        private ItemListScreen screen;

        /**
         * Needs the screen to exist already; it is rebuilt from forms, so item order follows name
         * order.
         */
        private void buildScreen() {
            items.clear();
            screen.clearItems();
            for (FormDetails details : forms) {
                ItemListScreen.Item item = screen.addItem(details.formName,
                        TITLE_IMAGE_FILENAME_FORMS,
                        new OpenFormFolderAction(details.formId));
                items.put(details.formId, item);
            }
        }

        /**
         * Rebuilds when the form count differs or any current form id has no item; for items {3,
         * 5} and forms {3, 7} the counts match, but 7 is missing, so it rebuilds.
         */
        private void updateFormsList() {
            int formCount = forms.size();
            if (formCount != items.size()) {
                buildScreen();
            } else {
                for (int i = 0; i < formCount; i++) {
                    FormDetails details = forms.get(i);
                    if (!items.contains(details.formId)) {
                        buildScreen();
                        break;
                    }
                }
            }
        }

        /**
         * Built on first call; later calls return the same screen, kept current by
         * updateFormsList.
         */
        public Screen getScreen() {
            if (screen == null) {
                screen = getManager().getDisplayManager().getUIFactory()
                        .createItemListScreen();
                screen.setTitle(getManager().getText("APP_DRAFT_LIST_TITLE"));
                screen.setTitleImageFilename(TITLE_IMAGE_FILENAME_DRAFTS);
                buildScreen();
                screen.addBack();
                screen.addScreenCommand(ScreenCommands.ALL_RECORDS_VIEW);
            }
            return screen;
        }

        public UserActionListener getUserActionListener() {
            return userActionListener;
        }

        private class OpenFormFolderAction extends UserAction {
            final int formId;

            OpenFormFolderAction(int formId) {
                this.formId = formId;
            }
        }

        private class UserActionListenerImpl implements UserActionListener {
            public boolean isBusy() {
                return false;
            }

            /**
             * Choosing all records stores the preference as off; Back leaves drafts for the main
             * menu; a form entry opens its records only if that form still has records after the
             * latest refresh.
             */
            public void userAction(UserAction action, UserActionSource source) {
                if (action == ScreenCommands.ALL_RECORDS_VIEW) {
                    propertySet.setInFolderViewMode(false);
                    setAllRecordsViewSubState();
                } else if (action == MenuScreen.BACK) {
                    getManager().popState();
                    getManager().getApplication().showMainMenu();
                } else if (action instanceof OpenFormFolderAction) {
                    int formId = ((OpenFormFolderAction) action).formId;
                    FormDetails details = formLookup.get(formId);
                    if (details != null) {
                        setRecordsViewSubState(details);
                    }
                }
            }
        }

        /**
         * Nothing to clear here; the form list is kept current by updateFormsList.
         */
        public void refreshScreen() {
        }

        /**
         * refreshRecords already calls updateFormsList, so there is nothing more to do.
         */
        public void onRecordsUpdated() {
        }
    }

    /**
     * A list screen of records whose list comes from the subclass; items are built in list order.
     */
    private abstract class AbstractRecordListSubState implements SubState {
        /**
         * One item per non-null record, in list order, so the tags copied back in userAction line
         * up with their records.
         */
        private final ArrayList<ItemListScreen.Item> screenItems = new ArrayList<ItemListScreen.Item>();
        private final RecordListUserActionListener userActionListener = new RecordListUserActionListener();
        private final String title;
        private ItemListScreen screen;
        private boolean showFolderViewButton;

        private AbstractRecordListSubState(String title,
                boolean showFolderViewButton) {
            this.title = title;
            this.showFolderViewButton = showFolderViewButton;
        }

        protected abstract List<UserFormRecord> getRecords();

        /**
         * Clears and refills the screen: for each record it picks the open action, the title, the
         * icon and whether the item may be marked for multi-item actions.
         */
        private void buildList(ItemListScreen screen) {
            List<UserFormRecord> records = getRecords();
            screen.clearItems();
            screenItems.ensureCapacity(records.size());
            screenItems.clear();
            FormManager formManager = getFormManager();
            // Multi-item actions are enabled only if at least one item is markable.
            boolean allowMultipleOptions = false;
            for (UserFormRecord record : records) {
                if (record != null) {
                    int formId = record.getFormId();
                    FormDetails details = formLookup.get(formId);
                    ItemListScreen.Item item;
                    final boolean formAutoUpload = formManager
                            .isFormAutoUpload(record.getFormId());
                    // Starts as the autosave flag; the job and form branches below may widen it.
                    boolean markable = record.isAutosave();
                    OpenRecordAction action = null;
                    final String title;
                    final String iconFilename;
                    if (record instanceof JobDataObject) {
                        JobDataObject jobRecord = (JobDataObject) record;
                        action = new OpenRecordAction(jobRecord.getFormId(),
                                jobRecord.getId(),
                                1);
                        // Removes each literal "T00:00:00.000" from the summary so a date with a
                        // midnight time shows as the date alone.
                        title = Strings.replaceAll(jobRecord.getSingleLineSummary(),
                                "T00:00:00.000",
                                "");
                        iconFilename = chooseIconFilename(true, record.isAutosave(),
                                formAutoUpload, false);
                        // Job records are always markable.
                        markable = true;
                    } else if (record instanceof FormDetailsDataObject) {
                        FormDetailsDataObject formRecord = (FormDetailsDataObject) record;
                        action = new OpenRecordAction(formRecord.getFormId(),
                                formRecord.getId(),
                                0);
                        DateTime time = formRecord.getTimestamp();
                        // The +1 and +1900 show the month is counted from zero and the year from
                        // 1900; getMonth() of 0 becomes "01".
                        String month = Strings.padLeft(time.getMonth() + 1, '0',
                                2);
                        String day = Strings.padLeft(time.getDay(), '0', 2);
                        String year = Strings
                                .padLeft(time.getYear() + 1900, '0', 2);
                        String minutes = Strings.padLeft(time.getMinutes(),
                                '0',
                                2);
                        String timestamp = Strings.padLeft(time.getHours(), '0',
                                2) + ":" + minutes;
                        // Title reads day-month-year hours:minutes then the form name, for example
                        // "05-01-... 09:07 Survey".
                        timestamp = "" + day + "-" + month + "-" + year + " "
                                + timestamp + " " + details.formName;
                        timestamp = WorkMobile.renameSummary(timestamp, record);
                        title = timestamp;
                        iconFilename = chooseIconFilename(false, false,
                                formAutoUpload, formRecord.isLogonForm());
                        // An autosaved form stays markable; otherwise only forms that are not
                        // logon forms can be marked.
                        markable = markable || !formRecord.isLogonForm();
                    } else {
                        // A record of another type is logged and still listed, with empty title
                        // and icon and no open action.
                        Application.log(
                                1000,
                                "Unknown record type in drafts: \"" + record.getClass() + "\".",
                                null);
                        title = "";
                        iconFilename = "";
                    }
                    final String itemTitle;
                    // Autosaved records get their title wrapped in the localized autosave summary
                    // message.
                    if (record.isAutosave()) {
                        String message = Application.getText("APP_AUTOSAVE_FORM_SUMMARY");
                        itemTitle = TextHelper.formatMessage(message, title);
                    } else {
                        itemTitle = title;
                    }
                    String actualTitle = itemTitle;
                    // Status 7 marks a copied draft
                    if (record.getRecordStatus() == 7) {
                        // The suffix is appended with no space before it.
                        actualTitle = itemTitle + "- Copy";
                    }

                    if (markable) {
                        allowMultipleOptions = true;
                    }
                    item = screen.addItem(actualTitle, iconFilename, action,
                            markable);
                    item.setMarkable(markable);
                    screenItems.add(item);
                }
            }
            screen.setAllowMultipleItemActions(allowMultipleOptions);
            screen.refreshTheList();
        }

        /**
         * Built on first call: draft styling, delete as a multi-item action, Back, copy, then the
         * record items, and last the folder-view command if it is enabled.
         */
        public Screen getScreen() {
            if (this.screen == null) {
                StateManager manager = getManager();
                ItemListScreen screen = manager.getDisplayManager().getUIFactory()
                        .createItemListScreen();
                screen.setTitle(title);
                screen.setTitleImageFilename(TITLE_IMAGE_FILENAME_DRAFTS);
                screen.setAsDraft();
                screen.addMultipleItemsAction(ScreenCommands.ACTION_DELETE,
                        ScreenCommands.DELETE);
                screen.addBack();
                screen.setSelectItemTitle(manager.getText("COMMON_EDIT"));
                screen.setUserActionListener(userActionListener);
                screen.addCopy(true);
                buildList(screen);
                if (showFolderViewButton) {
                    screen.addScreenCommand(ScreenCommands.FOLDER_VIEW);
                }
                this.screen = screen;
            }
            return this.screen;
        }

        public UserActionListener getUserActionListener() {
            return userActionListener;
        }

        private class RecordListUserActionListener implements UserActionListener {
            public boolean isBusy() {
                return false;
            }

            /**
             * Before acting, the tags currently on the screen items are copied back to the
             * records, pairing them in order.
             */
            public void userAction(UserAction action, UserActionSource source) {
                List<UserFormRecord> records = getRecords();
                applyItemTags(screenItems, records);

                boolean gotoFolderView;
                if (action == ScreenCommands.FOLDER_VIEW) {
                    gotoFolderView = true;
                    // The folder-view choice is stored so it is used next time drafts are opened.
                    propertySet.setInFolderViewMode(true);
                } else if (action == MenuScreen.BACK) {
                    // Back returns to folder view only when that is the stored mode and there is
                    // more than one form; otherwise it leaves drafts for the main menu.
                    gotoFolderView = propertySet.isInFolderViewMode()
                            && !singleFolder;
                    if (!gotoFolderView) {
                        getManager().popState();
                        getManager().getApplication().showMainMenu();
                    }
                } else if (action == ScreenCommands.ACTION_DELETE) {
                    gotoFolderView = false;
                    DisplayManager displayManager = Application
                            .getDisplayManager();
                    FormRecordFolder folder = getFolder();
                    // Selected positions are turned into folder indices before the folder checks
                    // whether jobs or auto-upload forms are among them.
                    Vector indices = fixIndicies((MultipleItemsUserAction) action);
                    if (folder.checkSelectionIncludesJob(indices, false)) {
                        String message = Application
                                .getText("APP_DELETE_NOT_ALLOWED_JOB");
                        displayManager.showInformation(message);
                    } else if (folder.checkSelectionIncludesAutoUploadForm(indices,
                            false)) {
                        String message = Application
                                .getText("APP_DELETE_NOT_ALLOWED_AUTO_UPLOAD_FORM");
                        displayManager.showInformation(message);
                    } else {
                        // Neither kind is selected, so the user is asked to confirm, and the
                        // application object is given as the prompt's listener; no records are
                        // deleted here.
                        displayManager.showPrompt(Application
                                .getText("APP_SAVED_FORM_DETAILS_DELETE"),
                                Application.getText("COMMON_OK"),
                                Application.getText("COMMON_CANCEL"),
                                WorkMobile.getApplication());
                    }
                } else {
                    gotoFolderView = false;
                    if (action instanceof OpenRecordAction) {
                        OpenRecordAction openAction = (OpenRecordAction) action;
                        BuildNextScreenManager.getInstance()
                                .openSavedFormDraft(openAction);
                    }
                }
                if (gotoFolderView) {
                    setFolderViewSubState();
                }
            }
        }

        /**
         * Assumes the screen was already built by getScreen.
         */
        public void refreshScreen() {
            // Clears any selection left on the screen
            screen.clearSelection();
        }

        public boolean isShowFolderViewButton() {
            return showFolderViewButton;
        }

        /**
         * Acts only on a change, so the command is never added twice; before the screen exists the
         * flag alone is stored and getScreen applies it.
         */
        public void setShowFolderViewButton(boolean showFolderViewButton) {
            if (this.showFolderViewButton != showFolderViewButton) {
                this.showFolderViewButton = showFolderViewButton;
                if (screen != null) {
                    if (showFolderViewButton) {
                        screen.addScreenCommand(ScreenCommands.FOLDER_VIEW);
                    } else {
                        screen.removeScreenCommand(ScreenCommands.FOLDER_VIEW);
                    }
                }
            }
        }

        /**
         * A sub-state whose screen was never built has nothing to refresh; its first getScreen
         * builds from current data.
         */
        public void onRecordsUpdated() {
            if (screen != null) {
                buildList(screen);
            }
        }
    }

    /**
     * Shows allRecords itself, so item positions already equal folder indices.
     */
    private class AllRecordsListSubState extends AbstractRecordListSubState {
        private AllRecordsListSubState(String title,
                boolean showFolderViewButton) {
            super(title, showFolderViewButton);
        }

        @Override
        protected List<UserFormRecord> getRecords() {
            return allRecords;
        }
    }

    /**
     * Shows one form's records under the form name, with no folder-view command.
     */
    private class FormRecordsListSubState extends AbstractRecordListSubState {
        private final FormDetails formDetails;

        private FormRecordsListSubState(FormDetails formDetails) {
            super(formDetails.formName, false);
            this.formDetails = formDetails;
        }

        @Override
        protected List<UserFormRecord> getRecords() {
            return formDetails.records;
        }

        /**
         * Maps a position in this form's list to the record's folder position.
         */
        public int getAcutalIndex(int index) {
            return formDetails.actualIndices[index];
        }
    }

    /**
     * Turns multi-select positions into folder indices; it expects the current sub-state to be
     * either the all-records list or a per-form list, as the cast shows.
     */
    public Vector fixIndicies(MultipleItemsUserAction action) {
        Vector relativeIndices = action.getMulipleItemsIndices();
        if (subState == allRecordsSubState) {
            return relativeIndices;
        } else {
            Vector actualIndices = new Vector(relativeIndices.size());
            FormRecordsListSubState recordsSubState = (FormRecordsListSubState) subState;
            // For a form whose records sit at folder positions 1 and 4, a selection of positions 0
            // and 1 becomes 1 and 4.
            for (int i = 0, n = relativeIndices.size(); i < n; i++) {
                int relativeIndex = (Integer) relativeIndices.elementAt(i);
                int actualIndex = recordsSubState.getAcutalIndex(relativeIndex);
                actualIndices.addElement(actualIndex);
            }
            return actualIndices;
        }
    }

    public Screen getScreen() {
        return subState.getScreen();
    }

    public UserActionListener getUserActionListener() {
        return subState.getUserActionListener();
    }

    @Override
    public void onHide() {
        super.onHide();

        // The base onHide, which saves dirty job records, runs first; then the property set hears
        // the sub-state was left and the options are saved.
        propertySet.onSubStateLeft(subState);

        getManager().getApplication().saveOptions();
    }

    @Override
    public void onShow() {
        // Clears any selection left when the state was last shown.
        super.onShow();
        if (subState != null) {
            subState.refreshScreen();
        }
    }

    /**
     * Holds the one stored setting, whether drafts open in folder view; the enter and leave hooks
     * do nothing.
     */
    private static class DraftsStatePropertySet extends PropertySet {
        public static final String NAME = "Drafts"; //$NON-NLS-1$
        private final BooleanProperty folderViewMode = new BooleanProperty(
                this, "FolderView", true, false);

        DraftsStatePropertySet(PropertySetDataAccess dataAccess) {
            super(DraftsStatePropertySet.NAME, dataAccess);
            addProperty(folderViewMode);
        }

        void onSubStateLeft(SubState subState) {
        }

        void onSubStateEntered(SubState subState) {
        }

        boolean isInFolderViewMode() {
            return folderViewMode.getValue();
        }

        void setInFolderViewMode(boolean folderViewMode) {
            this.folderViewMode.setValue(folderViewMode);
        }
    }

    /**
     * Refreshes the data, rebuilds the current sub-state's list, and also rebuilds the all-records
     * list when it exists but is not current, so it is up to date when returned to.
     */
    public void updateRecords() {
        refreshRecords();
        if (subState != null) {
            subState.onRecordsUpdated();
        }
        if (allRecordsSubState != null && subState != allRecordsSubState) {
            allRecordsSubState.onRecordsUpdated();
        }
    }
}
