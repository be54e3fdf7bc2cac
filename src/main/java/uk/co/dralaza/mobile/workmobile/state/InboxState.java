/*
 * Groups the folder's job records by job type and shows them either as a folder list with one
 * entry per type or as a filtered record list, with a sub-state object for each view. The
 * constructor builds the type buckets, sorts them by name and picks the first view. getScreen and
 * getUserActionListener hand off to the current sub-state, and the listeners switch sub-states
 * through the set methods. On each switch setSubState saves the outgoing list's sort and filter
 * settings under its title, then applies any saved settings to the incoming list. onHide saves
 * them and asks the application to save its options.
 */
package uk.co.dralaza.mobile.workmobile.state;

import java.util.Date;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.properties.BooleanProperty;
import uk.co.dralaza.mobile.properties.LookupProperty;
import uk.co.dralaza.mobile.properties.PropertySet;
import uk.co.dralaza.mobile.properties.PropertySetDataAccess;
import uk.co.dralaza.mobile.state.StateManager;
import uk.co.dralaza.mobile.ui.FilteredItemListScreen;
import uk.co.dralaza.mobile.ui.ItemListScreen;
import uk.co.dralaza.mobile.ui.MenuScreen;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.FormManager;
import uk.co.dralaza.mobile.workmobile.FormRecordFolder;
import uk.co.dralaza.mobile.workmobile.JobDataAccess;
import uk.co.dralaza.mobile.workmobile.JobDataObject;
import uk.co.dralaza.mobile.workmobile.JobType;
import uk.co.dralaza.mobile.workmobile.JobTypeManager;
import uk.co.dralaza.mobile.workmobile.NonSyncNotifier;
import uk.co.dralaza.mobile.workmobile.OpenRecordAction;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.SummaryFieldType;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

public class InboxState extends FormRecordFolderState
{
    
    /**
     * The inbox image titles the all-records and folder views; the forms image titles the per-type
     * lists and marks each folder entry.
     */
    private static final String
            TITLE_IMAGE_FILENAME_INBOX = "inbox.png",
            TITLE_IMAGE_FILENAME_FORMS = "forms.png";
    
    /**
     * Maps an Integer job type id to its JobTypeDetails bucket; filled once in the constructor and
     * read again by setRecordsViewSubState.
     */
    private final Hashtable                 jobTypeLookup = new Hashtable();
    /**
     * Holds the same JobTypeDetails objects as jobTypeLookup, sorted by type name; this sets the
     * order of folder entries and feeds the sort field names of the all-records list.
     */
    private final Vector                    jobTypes = new Vector();

    /**
     * Downcast of the inherited property set, which holds the folder-view flag and the per-list
     * sort and filter lookups.
     */
    private final InboxStatePropertySet     propertySet;

    /**
     * True when exactly one job type is present; the folder view is then bypassed and the
     * all-records list offers no folder view command.
     */
    private boolean                         singleFolder;
    /**
     * Folder and all-records sub-states are created on first use and then reused; per-type
     * sub-states are built fresh on each selection.
     */
    private FolderViewSubState              folderViewSubState;
    private RecordListSubState              allRecordsSubState;

    /**
     * The active view; every screen, listener, show and hide call is routed through it.
     */
    private SubState                        subState;
            
    public InboxState (final FormRecordFolder formRecordFolder,
            final JobDataAccess formDataAccess,
            final JobTypeManager jobTypeManager,
            final FormManager formManager,
            final StateManager stateManager)
    {
        super(formRecordFolder, formDataAccess, formManager, stateManager, "Inbox");

        // The cast holds because createPropertySet below returns an InboxStatePropertySet.
        propertySet = (InboxStatePropertySet) getPropertySet();

        //
        // Order the forms by job type
        //
        Enumeration enumeration = getFolder().records();
        
        // One pass over the folder buckets each record under its job type id.
        while (enumeration.hasMoreElements())
        {
            JobDataObject           record = (JobDataObject) enumeration.nextElement();
            Integer                 jobTypeId = new Integer(record.getJobTypeId());
            JobTypeDetails          jobTypeDetails = (JobTypeDetails) jobTypeLookup.get(jobTypeId);
            
            // Only the first record of a type causes a jobTypeManager lookup; later records of
            // that type reuse the bucket.
            if (jobTypeDetails == null)
            {
                JobType                 jobType = jobTypeManager.getJobType(jobTypeId);
                
                jobTypeDetails = new JobTypeDetails(jobType);
                jobTypeLookup.put(jobTypeId, jobTypeDetails);
            }
            
            // Within a bucket, records keep the order in which the folder enumerated them.
            jobTypeDetails.records.addElement(record);
        }
        
        // Hashtable enumeration order is not fixed, so the sort below gives the folder list a
        // stable order.
        Collections.addAll(jobTypes, jobTypeLookup.elements());
        
        // Sorts by type name, ignoring case, so "alpha" comes before "Beta" even though a
        // case-sensitive comparison would put "Beta" first.
        Collections.insertionSort(jobTypes, new Collections.Comparator()
                {
                    @Override
                    public int compare (final Object o1, final Object o2)
                    {
                        String      name1 = ((JobTypeDetails) o1).jobType.getName(),
                                    name2 = ((JobTypeDetails) o2).jobType.getName();
                        
                        return Strings.compareIgnoreCase(name1, name2);
                    }
                });
        
        // For example, three records that all have job type 7 yield one bucket, so singleFolder is
        // true.
        singleFolder = jobTypes.size() == 1;
        
        // The saved folder-view flag is honoured only when there is more than one type; with a
        // single type the all-records list opens even if the flag is set.
        if (propertySet.isInFolderViewMode() && ! singleFolder)
        {
            setFolderViewSubState();
        }
        else
        {
            setAllRecordsViewSubState();
        }
    }
    
    /***************************************************************************
     * Sets the current sub-state to be the 'all records' view.
     * This is work that is done at construction time, and each time the user
     * chooses to view all records.
     **************************************************************************/
    private void setAllRecordsViewSubState ()
    {
        // The first call builds the sub-state; later calls refresh it, dropping records the folder
        // no longer holds and reloading tags before it is shown again.
        if (allRecordsSubState == null)
        {
            String              title = getManager().getText("APP_INBOX_LIST_TITLE");
            // The list gets its own copy of the folder's records, so removals in refreshScreen
            // change this copy and not the folder.
            final Vector        jobs = new Vector(getFolder().size());
            
            Collections.addAll(jobs, getFolder().records());
            
            // Passes !singleFolder, so the folder view command is left out when exactly one job
            // type exists.
            allRecordsSubState = new RecordListSubState(jobTypes, 
                                                        jobs,
                                                        title, 
                                                        TITLE_IMAGE_FILENAME_INBOX, 
                                                        ! singleFolder);
        }
        else
        {
            // Refresh the 'all records' view
            allRecordsSubState.refreshScreen();
        }
        
        setSubState(allRecordsSubState);
    }
    
    private void setFolderViewSubState ()
    {
        // The folder screen and its entries are built once, on the first switch to this view.
        if (folderViewSubState == null)
        {
            folderViewSubState = new FolderViewSubState();
        }
            
        setSubState(folderViewSubState);    
    }
    
    /***************************************************************************
     * Sets the current sub-state to a view showing records of the selected
     * type.
     **************************************************************************/
    private void setRecordsViewSubState (final JobType jobType)
    {
        // Finds the bucket for the chosen type by its id, then wraps it as the single type of a
        // new list.
        JobTypeDetails      jobTypeDetails = (JobTypeDetails) jobTypeLookup.get(new Integer(jobType.getId()));
        Vector              recordSetViewTypes = new Vector();
        
        recordSetViewTypes.addElement(jobTypeDetails);
        
        RecordListSubState  recordSetViewSubState;
        
        // The title is the type name, which is also the key under which this list's sort and
        // filter settings are saved, so each type keeps its own. The list works on the bucket's
        // own records vector, so removals in its refreshScreen also drop them from the bucket.
        recordSetViewSubState = new RecordListSubState(recordSetViewTypes, 
                                                       jobTypeDetails.records, 
                                                       jobType.getName(), 
                                                       TITLE_IMAGE_FILENAME_FORMS, 
                                                       false);
        setSubState(recordSetViewSubState);
    }
    
    /***************************************************************************
     * Sets current sub-state.
     **************************************************************************/
    private void setSubState (final SubState subState)
    {
        // Only the constructor's call sees no current sub-state.
        boolean isFirstSubState = this.subState == null;
        
        // Save the view settings of the current sub-state:
        if (! isFirstSubState)
        {
            // The outgoing list's sort and filter settings are stored under its title before it is
            // replaced, so returning to it later restores them.
            propertySet.copySubStateViewSettings(this.subState);
        }
        
        // Set the new sub-state
        this.subState = subState;
        
        // Apply view settings to the sub-state
        propertySet.setSubStateViewSettings(subState);
        
        // The first call comes from the constructor and asks for no redisplay; later switches ask
        // the manager to refresh this state so that the new screen and listener take effect.
        if (! isFirstSubState)
        {
            getManager().refreshState(InboxState.this); 
        }
        
        // Make sure no selection is remembered in the new list screen:
        Screen      screen = this.subState.getScreen();
        
        // Only list screens can hold a selection; clearing it stops a reused screen from showing
        // the item picked last time.
        if (screen instanceof ItemListScreen)
        {
            ((ItemListScreen) screen).clearSelection();
        }
    }
    
    /**
     * Supplies the inbox-specific property set that the constructor downcasts.
     */
    @Override
    protected PropertySet createPropertySet (final PropertySetDataAccess propertySetDataAccess)
    {
        return new InboxStatePropertySet(propertySetDataAccess);
    }
    
    @Override
    public Screen getScreen ()
    {
        // Delegates to the active view, so the screen changes whenever setSubState runs.
        return subState.getScreen();
    }

    @Override
    public UserActionListener getUserActionListener ()
    {
        // User actions go to the active view's listener, which drives the transitions between
        // views.
        return subState.getUserActionListener();
    }

    /***************************************************************************
     * When the InboxState is hidden (i.e. when it's navigated away from) save
     * the current view settings.
     **************************************************************************/
    @Override
    public void onHide ()
    {
        // Saves the current list's view settings before the application writes its options.
        super.onHide();
        propertySet.copySubStateViewSettings(subState);
        getManager().getApplication().saveOptions();
    }

    /***************************************************************************
     * Refreshes the screen of the current sub-state when navigating to this
     * state.
     **************************************************************************/
    @Override
    public void onShow ()
    {
        super.onShow();
        
        // A returning user sees the active list with removed records dropped and tags updated; the
        // folder view's refresh does nothing.
        if (subState != null)
        {
            subState.refreshScreen();
        }
    }
    
    /**
     * One filterable record list; records and screenItems are kept parallel by index, and
     * jobTypeDetails is used only to build the sort field names.
     */
    private class RecordListSubState implements SubState
    {
        private final String                    title;
        private final String                    titleImageFilename;
        private final Vector                    jobTypeDetails;
        private final Vector                    records;
        private final boolean                   showFolderViewButton;
        private final RecordListUserActionListener
                                                userActionListener = new RecordListUserActionListener();
        /**
         * Element i is the screen item created for records element i; refreshScreen and the tag
         * write-back rely on this pairing.
         */
        private Vector                          screenItems;
        private FilteredItemListScreen          screen;
        
        public RecordListSubState (final Vector jobTypeDetails, 
                                   final Vector records,
                                   final String title,
                                   final String titleImageFilename,
                                   final boolean showFolderViewButton)
        {
            this.jobTypeDetails = jobTypeDetails;
            this.title = title;
            this.records = records;
            this.titleImageFilename = titleImageFilename;
            this.showFolderViewButton = showFolderViewButton;
        }
        
        /**
         * Get all unique summary field names that exist in the job types,
         * plus "Priority" if there are any, sorted by name.
         */
        private Vector getSortFieldNames()
        {
            // A set removes duplicates across types: types with fields {Address, Due} and {Due}
            // give {Address, Due}, plus Priority, sorted as Address, Due, Priority.
            HashSet uniqueSummaryFieldNames = new HashSet();
            
            for (Enumeration jobTypes = jobTypeDetails.elements(); jobTypes.hasMoreElements();)
            {
                JobTypeDetails jobTypeDetails = (JobTypeDetails) jobTypes.nextElement();

                for (Enumeration summaryFields = jobTypeDetails.jobType.summaryFieldTypes(); summaryFields.hasMoreElements();)
                {
                    uniqueSummaryFieldNames.add(((SummaryFieldType) summaryFields.nextElement()).getName());
                }
            }
            
            // Priority is offered only when some type has at least one summary field.
            if (uniqueSummaryFieldNames.size() > 0)
            {
                uniqueSummaryFieldNames.add("Priority");
            }
            
            Vector sortFieldNames = uniqueSummaryFieldNames.toVector();
            Collections.insertionSort(sortFieldNames, new Collections.Comparator()
                {
                    @Override
                    public int compare(Object name1, Object name2)
                    {
                        // Unlike the type sort, this comparison is case-sensitive, so "Zone" sorts
                        // before "address".
                        return ((String) name1).compareTo((String) name2);
                    }
                });

             return sortFieldNames;
        }
        
        @Override
        public Screen getScreen ()
        {
            // The screen is built on first request, which comes from setSubStateViewSettings when
            // the list becomes active; later calls return the same screen.
            if (screen == null)
            {
                screen = getManager().getDisplayManager().getUIFactory().createFilteredItemListScreen();
                screen.setTitle(title);
                screen.setMainTitle(Application.getText("APP_INBOX_LIST_TITLE"));
                screen.setIsInbox(true);
                screen.setTitleImageFilename(titleImageFilename);
                
                // Filled in the same order as records so the two vectors stay paired.
                screenItems = new Vector(records.size());
                
                for (Enumeration enumeration = records.elements(); enumeration.hasMoreElements();)
                {
                    JobDataObject       record = (JobDataObject) enumeration.nextElement();
                    boolean             disable;
                     
                    disable = record.getSupportsDisable();
                    
                    // Flag the screen if any high priority records exist.
                    if (record.getJobPriority() == 1)
                    {
                        // A job priority of 1 counts as high priority here and in the icon choice
                        // below.
                        screen.setHasHighPriorityJobs();
                    }
                    
                    Date estimatedStartDateTime = record.getEstimatedStartDateTime();
                    // A record with no estimated start time is passed as 0.
                    long estimatedStartDateTimeL = estimatedStartDateTime != null ? estimatedStartDateTime.getTime() : 0;
                    
                    // The item returned by addItem is kept in screenItems; its icon depends on
                    // high priority and on whether the record's form auto-uploads, and selecting
                    // it raises an OpenRecordAction for the form and record ids.
                    screenItems.addElement(screen.addItem(record.summaryFields(), 
                            FormRecordFolderState.chooseIconFilename(false, record.getJobPriority() == 1, getFormManager().isFormAutoUpload(record.getFormId()), false),
                             new OpenRecordAction(record.getFormId(), record.getId(), 1), true, record.tags(), disable, estimatedStartDateTimeL, record.getJobPriority()));
                }
                
                screen.setShowTags(true);
                screen.setAllowMultipleItemActions(true);
                screen.setGridViewEnabled(WorkMobile.getApplication().getBrandingManager().isInboxGridViewEnabled());
                screen.addBack();
                screen.addScreenCommand(ScreenCommands.OPEN_TAGS_SUB_MENU);
                // The folder view command appears only when the creator asked for it: in the
                // all-records list when there is not exactly one type, and never in a per-type
                // list.
                if (showFolderViewButton)
                {
                    screen.addScreenCommand(ScreenCommands.FOLDER_VIEW);
                }
                // Create a vector of strings for the sort sub menu
                screen.setSortFieldNames(getSortFieldNames().elements());
                // The sort command uses the field names set just above.
                screen.addScreenCommand(ScreenCommands.SORT);
            }
            
            return screen;
        }        
        
        @Override
        public UserActionListener getUserActionListener ()
        {
            return userActionListener;
        }

        @Override
        public void refreshScreen ()
        {
            // Reverse order so removals are simpler:
            for (int i = records.size() - 1; i >= 0; i--)
            {
                // Walking backwards keeps unvisited indices valid after a removal: with [a, b, c]
                // and b gone, i=2 keeps c, i=1 removes b to leave [a, c], and i=0 still points at
                // a. The screen and screenItems already exist here because setSubState built them
                // through setSubStateViewSettings.
                JobDataObject       jobDataObject = (JobDataObject) records.elementAt(i);
                ItemListScreen.Item screenItem = (ItemListScreen.Item) screenItems.elementAt(i);
                
                // Records still in the folder get their tags reloaded; records gone from the
                // folder lose both their entry and their screen item.
                if (getFolder().containsJobWithId(jobDataObject.getId()))
                {
                    screenItem.clearTags();
                    screenItem.addTags(jobDataObject.tags());                    
                }
                else
                {
                    records.removeElementAt(i);
                    screenItems.removeElementAt(i);

                    if (screen != null)
                    {
                        screen.removeItem(screenItem);
                    }
                }
            }
                
            // Re-applies the current filter so the displayed list matches the pruned items.
            screen.refreshFilteredList();
        }

        private class RecordListUserActionListener implements UserActionListener
        {
            @Override
            public boolean isBusy ()
            {
                return false;
            }
            
            @Override
            public void userAction (final UserAction userAction, final UserActionSource source)
            {
                // Tag edits made on the screen items are written back to the paired records before
                // any action is handled, whatever the action is.
                applyTagsToRecords(screenItems.elements(), RecordListSubState.this.records.elements());
                
                // Switching to the folder view saves the mode flag, so the next inbox visit opens
                // in the folder view.
                if (userAction == ScreenCommands.FOLDER_VIEW)
                {
                    propertySet.setInFolderViewMode(true);
                    setFolderViewSubState();
                }
                else if (userAction == MenuScreen.BACK)
                {
                    // Back returns to the folder list when in folder mode with several types;
                    // otherwise it leaves the inbox for the main menu.
                    if (propertySet.isInFolderViewMode() && ! singleFolder)
                    {
                        setFolderViewSubState();
                    }
                    else
                    {
                        getManager().popState();
                        getManager().getApplication().showMainMenu();
                    }
                }
                else
                {
                    // Opening a record resets the current form info of the non-sync notifier
                    // before the job description is shown.
                    if (userAction instanceof OpenRecordAction)
                    {    
                        NonSyncNotifier.getInstance().resetCurrentFormInfo();
                        getManager().getApplication().showJobDescription((OpenRecordAction) userAction);
                    }
                }
            }
        }
    }
    
    /**
     * Lists one entry per job type in name order; choosing an entry opens a per-type record list.
     */
    private class FolderViewSubState implements SubState
    {
        private ItemListScreen                  screen;
        private final UserActionListenerImpl    userActionListener = new UserActionListenerImpl();
        
        @Override
        public Screen getScreen ()
        {
            // The early return means the entries and commands below are added only once, when the
            // screen is first built.
            if (screen != null)
            {
                return screen;
            }
            else
            {
                screen = getManager().getDisplayManager().getUIFactory().createItemListScreen();
                screen.setTitle(getManager().getText("APP_INBOX_LIST_TITLE"));
                screen.setTitleImageFilename(TITLE_IMAGE_FILENAME_INBOX);
            }
            
            for (Enumeration enumeration = jobTypes.elements(); enumeration.hasMoreElements();)
            {
                JobTypeDetails      jobTypeDetails = (JobTypeDetails) enumeration.nextElement();

                // Each entry carries an action holding its JobTypeDetails, which the listener uses
                // to find the selected type.
                screen.addItem(jobTypeDetails.jobType.getName(), TITLE_IMAGE_FILENAME_FORMS, 
                        new OpenJobTypeFolderAction(jobTypeDetails));
            }
                      
            screen.addBack();
            screen.addScreenCommand(ScreenCommands.ALL_RECORDS_VIEW);
            
            return screen;
        }

        @Override
        public UserActionListener getUserActionListener ()
        {
            return userActionListener;
        }

        /**
         * The folder entries come from buckets fixed at construction, so showing this view again
         * changes nothing.
         */
        @Override
        public void refreshScreen ()
        {
            // does nothing
        }

        /**
         * Links a folder entry to the bucket of records it opens.
         */
        private class OpenJobTypeFolderAction extends UserAction
        {
            final JobTypeDetails            details;

            OpenJobTypeFolderAction (final JobTypeDetails details)
            {
                this.details = details;
            }
        }
        
        private class UserActionListenerImpl implements UserActionListener
        {
            @Override
            public boolean isBusy ()
            {
                return false;
            }
            
            @Override
            public void userAction (final UserAction userAction, final UserActionSource source)
            {
                // Leaving the folder view clears the saved flag, so the next inbox visit opens the
                // all-records list.
                if (userAction == ScreenCommands.ALL_RECORDS_VIEW)
                {
                    propertySet.setInFolderViewMode(false);
                    setAllRecordsViewSubState();
                }
                else if (userAction == MenuScreen.BACK)
                {
                    // Back from the folder list always leaves the inbox.
                    getManager().popState();
                    getManager().getApplication().showMainMenu();
                }
                else if (userAction instanceof OpenJobTypeFolderAction)
                {
                    // Opens a fresh list holding only this type's bucket of records.
                    JobTypeDetails      jobTypeDetails = ((OpenJobTypeFolderAction) userAction).details;
                    JobType             jobType = jobTypeDetails.jobType;

                    setRecordsViewSubState(jobType);
                }
            }
        }
    }
    
    /**
     * Common shape of the two views: lazy screen creation, a refresh on show and the listener for
     * that view.
     */
    private interface SubState
    {
        public Screen getScreen ();

        public void refreshScreen ();

        public UserActionListener getUserActionListener ();
    }
    
    /**
     * One job type and the folder records that have its id, filled in the constructor.
     */
    private class JobTypeDetails
    {
        final Vector                    records = new Vector();
        final JobType                   jobType;
        
        public JobTypeDetails (final JobType jobType)
        {
            this.jobType = jobType;
        }
    }
    
    /**
     * Persisted inbox view state: the folder-view flag and sort and filter lookups keyed by
     * record-list title.
     */
    private static class InboxStatePropertySet extends PropertySet
    {
        public static final String              NAME = "Inbox";
        
        private final BooleanProperty           folderViewMode = new BooleanProperty(this, "FolderView", true, false);
        /**
         * Each lookup holds one nested entry per list title, such as the inbox list title or a job
         * type name.
         */
        private final LookupProperty            folderSortSettingsLookup = new LookupProperty(this, "FolderSortSettings", false, new PersistenceLookup());
        private final LookupProperty            folderFilterSettingsLookup = new LookupProperty(this, "FolderFilterSettings", false, new PersistenceLookup());
        
        public InboxStatePropertySet (final PropertySetDataAccess dataAccess)
        {
            super(NAME, dataAccess);

            addProperty(folderViewMode);
            addProperty(folderSortSettingsLookup);
            addProperty(folderFilterSettingsLookup);
        }
        
        /***********************************************************************
         * Copies any possible view settings (i.e. the sort field, sort order
         * and filter settings) from a 'SubState' (i.e. the sub-state that is
         * being navigated away from) and saves it into the property set.
         **********************************************************************/
        public void copySubStateViewSettings (final SubState subState)
        {
            // Only record lists carry sort and filter settings; the folder view is ignored.
            if (subState instanceof RecordListSubState)
            {
                RecordListSubState      recordSetState = (RecordListSubState) subState;
                String                  key = recordSetState.title;
                FilteredItemListScreen  screen = (FilteredItemListScreen) recordSetState.getScreen();
                PersistenceLookup       lookup;
                
                lookup = folderSortSettingsLookup.getLookup();
                // The old entry for this title is cleared before the new one is stored, so the
                // lookup holds only the latest settings.
                lookup.clearValue(key);
                lookup.putPersistenceLookup(key, screen.getSortSettings());

                lookup = folderFilterSettingsLookup.getLookup();
                lookup.clearValue(key);
                lookup.putPersistenceLookup(key, screen.getFilterSettings());
            }
        }

        public boolean isInFolderViewMode ()
        {
            return folderViewMode.getValue();
        }

        public void setInFolderViewMode (final boolean inFolderViewMode)
        {
            folderViewMode.setValue(inFolderViewMode);
        }
                 
        /***********************************************************************
         * Apply any view settings that have previously been saved in the 
         * property set. The settings are applied to the screen created for the
         * sub-state.
         **********************************************************************/
        public void setSubStateViewSettings (final SubState subState)
        {
            // Like copySubStateViewSettings, this only affects record lists.
            if (subState instanceof RecordListSubState)
            {
                RecordListSubState      recordSetState = (RecordListSubState) subState;
                String                  key = recordSetState.title;
                FilteredItemListScreen  screen = (FilteredItemListScreen) recordSetState.getScreen();

                // An empty lookup is used when nothing is saved under this title, for example the
                // first time a job type's list opens.
                screen.applySortSettings(folderSortSettingsLookup.getLookup().getPersistenceLookup(key, new PersistenceLookup()));
                screen.applyFilterSettings(folderFilterSettingsLookup.getLookup().getPersistenceLookup(key, new PersistenceLookup()));
                // Re-filters once both sort and filter settings are in place.
                screen.refreshFilteredList();
            }
        }
    }
}

/*******************************************************************************
 * End of file
 ******************************************************************************/
