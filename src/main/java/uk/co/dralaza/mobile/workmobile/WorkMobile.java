/*
 * Acts as the application's single central object. It holds the session state (credentials, access
 * token, stored options, the current form and its record set), the inbox, drafts, outbox and sent
 * folders, and the record stores, and it drives the form, job and subform editing flows. Screen
 * changes go through wmActionScreenManager using numeric states, usually via runBusyTask. Upload
 * state lives in wmSyncManager and a loop thread started by startBackgroundUpload. Off-UI work is
 * queued by runOnThread into a static threadQueue that one worker thread drains. Records are saved
 * through saveFormDetails or saveJobDetails and then filed by addRecordToFolder according to their
 * record status.
 */
package uk.co.dralaza.mobile.workmobile;

import java.io.IOException;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.rms.RecordStore;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Stack;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.AttachmentModel;
import uk.co.dralaza.mobile.components.ClassicSubformModel;
import uk.co.dralaza.mobile.components.ComponentBuilder;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.CustomButtonModel;
import uk.co.dralaza.mobile.components.JobComponent;
import uk.co.dralaza.mobile.components.JobComponentBuilder;
import uk.co.dralaza.mobile.components.LinkedDropdownModel;
import uk.co.dralaza.mobile.components.LogicalComponentUtils;
import uk.co.dralaza.mobile.components.ObservableComponentHelper;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.components.TextboxModel;
import uk.co.dralaza.mobile.dataaccess.DataAccess;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.MissingResourceException;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.tagging.Tag;
import uk.co.dralaza.mobile.ui.BackHandler;
import uk.co.dralaza.mobile.ui.BusyTask;
import uk.co.dralaza.mobile.ui.CustomScreenLauncher;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.InlineSubFormPagingHelper;
import uk.co.dralaza.mobile.ui.ItemListScreen;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaManager;
import uk.co.dralaza.mobile.ui.MenuScreen;
import uk.co.dralaza.mobile.ui.MultipleItemsUserAction;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.ui.SplashScreen;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.TextScreen;
import uk.co.dralaza.mobile.ui.UIFactory;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.ui.components.UnsupportedPeer;
import uk.co.dralaza.mobile.userproperties.UserPropertyLookup;
import uk.co.dralaza.mobile.userproperties.UserPropertyManager;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.xml.Utils;
import uk.co.dralaza.mobile.utils.Security;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.rpc.Action;
import uk.co.dralaza.mobile.workmobile.rpc.ActionException;
import uk.co.dralaza.mobile.workmobile.rpc.LogonAction;
import uk.co.dralaza.mobile.workmobile.rpc.MediaService;
import uk.co.dralaza.mobile.workmobile.rpc.Service;
import uk.co.dralaza.mobile.workmobile.state.DraftsState;

/**
 * Serves as the BusyTask the display manager runs for splash and busy screens, and as the listener
 * for most screens built here. Both buildNextScreen and userAction forward straight to
 * wmActionScreenManager, so the state logic sits there rather than in this class.
 */
public final class WorkMobile extends Application implements BusyTask, UserActionListener{
		
	/**
	 * Mutable flag shared with an anonymous prompt listener in repairDataAccess. The calling
	 * thread polls completed once a second and stays blocked until the listener sets it.
	 */
	class DialogComplete {
		public boolean completed = false;
	} 
	
	/**
	 * Installed as currentBackHandler when a synchronize starts from the main menu. Pressing back
	 * sets uploadCancelled, clears the dialogue, shows the cancelled-upload message and returns to
	 * the main menu state.
	 */
	class BackHandlerOnSync implements BackHandler {
		@Override
		public void backPressed()  {
			uploadCancelled = true;
			Application.getDisplayManager().clearDialogue();
			Application.getDisplayManager().showInformation(Application.getText("APP_CANCELLED_UPLOAD"));
			wmActionScreenManager.setScreen(WMActionScreenManager.STATE_MAIN_MENU);
    	}
	}
	
	/**
	 * Loaded from stored options in loadOptions, overwritten from LogonAction after an online
	 * logon, and written back by saveOptions.
	 */
	public static boolean backupsupport;
	
	/**
	 * Follows the same load, overwrite and save cycle as backupsupport, using the sent-folder flag
	 * from the options and LogonAction.
	 */
	public static boolean sentFolderEnabled;

	private String uploadUrl;

	/**
	 * Option keys passed to the host's getOptionDefault in loadOptions to obtain the gateway,
	 * media upload and media download URLs.
	 */
	public static final String ESAY_GATEWAY_URL = "esay-gateway-url";
	
	public static final String ESAY_MEDIA_UPLOAD_URL = "esay-media-upload-url";
	
	public static final String ESAY_MEDIA_DOWNLOAD_URL = "esay-media-download-url";

	/**
	 * Splash tap count that, together with a returnState of 16, makes createLogonForm switch on
	 * debugMode and add the editable URL fields.
	 */
	private static final int DEBUG_MODE_SPLASH_TAPS_REQUIRED = 3;

	private static final int SPLASH_FOREGROUND_COLOR = 0x000000;

	private static final int SPLASH_BACKGROUND_COLOR = 0xffffff;

	public static final int USER_GROUP_UNKNOWN = -1;

	/**
	 * Cleared at the start of each performLogon and set from the logon reply, so it stays null
	 * after an offline logon. handleMainMenuAction treats null as not logged in for synchronize,
	 * and as nothing to upload on exit or logout.
	 */
	static String accessToken;
	
	/**
	 * Compared by identity, not by content. createLogonForm attaches this action to the trial-mode
	 * button, and handleLogonAction recognises it with ==.
	 */
	static final UserAction trialModeAction = new UserAction();

	static final UserAction forgotPasswordAction = new UserAction();


	/**
	 * Status codes that count as a pass for the first, general internet check in runNetworkTests.
	 * isInIntList parses the string returned by testConnection and looks for it in this list.
	 */
	private static final int[] OK_FROM_TEST = { 200, 202, 201, 410, 301, 302, 300, 204, 205, 303, 307 };

	/**
	 * Status codes that count as a pass for the server host and encryption checks. Replies such as
	 * 401, 403 or 404 still pass, because these checks only ask whether the host answered, not
	 * whether the path or credentials were right.
	 */
	private static final int[] OK_IF_WRONG_URL_OR_PROTOCOL = { 200, 301, 302, 403, 404, 401 };
	
	public static long USED_MEM_WAIT_THRESHOLD = 20;

	/**
	 * Created lazily by getApplication. The constructor is private, so instances come only from
	 * there.
	 */
	private static WorkMobile app;
	
	/**
	 * Back handler installed by screens such as the synchronize flow; read through
	 * getCurrentBackHandler.
	 */
	static BackHandler currentBackHandler = null;
	
	/**
	 * Counted elsewhere as the splash is tapped, and compared with DEBUG_MODE_SPLASH_TAPS_REQUIRED
	 * when the logon form is built.
	 */
	public static int countSplashTaps = 0;
	
    /**
     * Reset to false when the queue worker shows its busy message, on SUB_FORM_DONE, and after
     * returnFromSubform runs its work inline. Other code reads it through getBlockThreadBusyKill.
     */
    static boolean blockThreadBusyKill = false;
    
    static boolean moveToNextScreenStarted = false;
    
    /**
     * getBlockCommandActions ignores this on the iOS build and returns false there.
     */
    static boolean blockCommandActions = false; 
    
    /**
     * The one worker thread draining threadQueue, or null when none is running. It is assigned and
     * cleared only while synchronized on the singleton, so runOnThread starts a new worker only
     * after the previous one has seen an empty queue and exited.
     */
    static Thread threadQueueThread = null;
    
    /**
     * FIFO of pending ThreadRunner entries. runOnThread appends to it, the worker takes element 0,
     * and killThreadQueue removes the formula-based entries.
     */
    static volatile Vector threadQueue = new Vector();
 
    /**
     * The entry the worker is running right now, or null between entries. isRunningAFormulaThread
     * reads it.
     */
    static volatile ThreadRunner currentThreadRunner = null;
    
    /**
     * Text the worker shows when the queue backs up. runOnThread fills it with the formula busy
     * text the first time it finds it empty.
     */
    public static String busyMessage = "";
    
	/**
	 * Advisory flag set around queue edits. waitForThreadQueueAccess stops waiting for it after
	 * about ten seconds. The Vector edits themselves are serialized by the synchronized blocks on
	 * the singleton.
	 */
	static volatile boolean threadQueueLocked = false;
    
    public static boolean isAndroid = false;
    
    /**
     * While true, runOnThread drops notification-thread work and the worker skips its busy
     * message. The form-opening paths set it back to false.
     */
    static boolean formDiscarded = false;
    
    /**
     * Millisecond time written by the queue worker after each entry finishes.
     */
    public static long timeLastNoticationCompleted = 0;
    
    public static boolean loadStarted = false;
    
    final Object syncLock = new Object();
        
    /**
     * Set by busyShutdownDelayed to the current time in milliseconds each time it is called.
     */
    static long busyShutdownTime = 0;
    
    /**
     * Created on the first busyShutdownDelayed call. While it is non-null, later calls only
     * refresh busyShutdownTime and do not schedule another task.
     */
    static Timer busyShutdownTimer = null;
    
    public static boolean wpOldArch = false;
    
    public static boolean sentFolderSupported = true;
    
    private static boolean sentItemsPresent = false;
    
    private static int sentFolderPeriod = -1;
    
    private static boolean anotherUserHasSent = false;

    /**
     * When true, purgeUnneededMedia also keeps the media referenced by the SentDataManager form
     * and job stores.
     */
    public boolean useDataSentMethod = false;
    
    public static boolean backupSupported = true;
    
    public static boolean isCn1IOS = false;
    
    public static boolean isCn1WP8 = false;
    
    public static boolean isDesktopSwing = false;

    /**
     * Both managers are created in the constructor, so they exist as soon as getApplication
     * returns. Screen changes in this class go through wmActionScreenManager; upload state is kept
     * in wmSyncManager.
     */
    public WMSyncManager wmSyncManager = null;
    public WMActionScreenManager wmActionScreenManager = null;

    /**
     * addLibraryToForm adds the library command only while this is true.
     */
    public boolean supportCraftManual = true;

	boolean subformPendingFlag;
	boolean uploadPendingFlag;
	/**
	 * Set by handleLogonAction before performLogon runs. The server path stores the username after
	 * Utils.encode; the offline path stores it lowercased as typed.
	 */
	String mobileUsername;
	String mobilePassword;
	int mobileUserId;
	/**
	 * Comes from stored options, falling back to the host's device id when empty. It is sent with
	 * the logon request and published as the device.id system property.
	 */
	String deviceId;
	/**
	 * Loaded from options. USER_GROUP_UNKNOWN (-1) makes loadFormVisibility skip the store and
	 * return ALL_VISIBLE.
	 */
	int userGroupId;
	/**
	 * openLogonForm opens this form only when it is greater than 0. prepareAutoSavedForm sets it
	 * to 0 when the resumed autosave belongs to this form.
	 */
	int logonFormId;
	/**
	 * Read by performLogon. When true, a successful logon sets previousTrialLoginSuccessful; when
	 * false, it stores the username and encrypted password instead.
	 */
	boolean trialLogon;
	boolean previousTrialLoginSuccessful;
	boolean autoUploadPending;
	/**
	 * The form or record waiting to be opened. isJobInProgress is true only when openRecordAction
	 * has object type 1, and that choice steers the job versus form branches throughout this
	 * class.
	 */
	OpenFormAction openFormAction;
	OpenRecordAction openRecordAction;
	/**
	 * Working set of subform records for the current form. prepareDataEntry and openExistingRecord
	 * rebuild it, and saveUserFormRecords copies its ownership data onto each top-level record it
	 * saves.
	 */
	WorkingCopySubFormData workingCopySubformData;
	/**
	 * The subform field being edited or pre-populated. saveFormDetails adds new subform records to
	 * it, and purgeUserFormRecords removes purged ids from it.
	 */
	WorkingCopySubFormData.ComponentData currentSubformComponentData;
	/**
	 * Parent form data captured in prepareSubformEditing. For jobs, returnFromSubform merges these
	 * values into the autosave's job components; for forms it uses them as they are.
	 */
	Hashtable subformReturnValues;
	/**
	 * Set after an online logon when the server's current version string differs from
	 * applicationVersion.
	 */
	boolean newVersionAvailable;
	/**
	 * Recorded from the splash screen in createSplashScreen.
	 */
	int splashScreenWidth;
	int splashScreenHeight;
	MediaManager mediaManager;



	private String applicationName;
	private String applicationVendor;
	/**
	 * Switched on by createLogonForm after the splash tap sequence. While it is set, LOGON takes
	 * the gateway and media URLs from logon fields 4 to 6.
	 */
	private boolean debugMode;

	boolean subformEditing;

	private FormManager formManager;
	/**
	 * Set true by runBusyTask and runQuickBusyTask before this object is handed to the display
	 * manager, cleared through setBusy, and reported by isBusy.
	 */
	volatile boolean busy;

	/**
	 * Raw gateway URL. getGatewayURL passes it through the host's modifyURL on every read;
	 * runNetworkTests and saveGatewayUrl use the raw value.
	 */
	private String gatewayURL;



	/**
	 * Record stores for form definitions, form records and jobs. Each use here opens the store and
	 * closes it in a finally block, so no store is left open between operations.
	 */
	volatile FormDataAccess formDataAccess;
	volatile FormDetailsDataAccess formDetailsDataAccess;
	volatile JobDataAccess jobDataAccess;
	UserGroupFormVisibilityDataAccess userGroupFormVisibilityDataAccess;
	/**
	 * Username of the last successful non-trial online logon. Together with passwordEncrypted it
	 * enables offline logon, and it pre-fills the logon form when rememberMe is set.
	 */
	private String lastUsername;
	BrandingManager brandingManager;


	private String mediaDownloadURL;

	private String mediaUploadURL;

	/**
	 * saveJobDetails uses it to refresh a job's summary text from its job type before saving.
	 */
	JobTypeManager jobTypeManager;
	Form currentForm;

	int pendingActionId;
	/**
	 * Hex string of the password encrypted under a key built from the username. It is compared for
	 * offline logon and decrypted only to pre-fill the password field.
	 */
	private String passwordEncrypted;
	/**
	 * Profile attributes with Integer keys and Boolean values. hasInbox reads keys 100 and 101.
	 */
	private Hashtable profiles;
	Form currentJobSummaryForm;
	/**
	 * Base and autosave records of the form being edited. It is built by prepareNewForm,
	 * loadJobForm, loadJobRejectForm, loadNewJobForm and openExistingRecord.
	 */
	DataEntryRecordSet dataEntryRecordSet;
	private boolean rememberMe;
	DataEntryRecordSet subformRecordSet;
	private SubFormManager subformManager;
	/**
	 * Pending persistence step. It is set when a subform delete is confirmed and cleared on
	 * SUB_FORM_DONE.
	 */
	DataEntryPersistenceAction dataEntryPersistenceAction;
	MediaService mediaService;
	/**
	 * Recreated on each performLogon and filled with system, environmental and session properties.
	 */
	UserPropertyManager propertyManager;

	String applicationVersion;
	String storedVersion;
	int mobileRevisionNumber;
	/**
	 * Set by saveGatewayUrl when the URL changes, and cleared by saveOptions and
	 * createNetworkTestForm.
	 */
	boolean gatewaySaveRequired;
	boolean loggedOut = false;
	boolean autoSaveSuspended = false;
	boolean pagingFlag = false;
	boolean uploadCancelled = false;
	public boolean pagingActionInitiatedAutoSave = false;
	/**
	 * All four folders sort autosave records by COMPARATOR_AUTOSAVE first. The inbox then orders
	 * by summary fields, while outbox, drafts and sent order by dates.
	 */
	private final FormRecordFolder inboxFolder = new FormRecordFolder(this,
		new Collections.CompoundComparator(new Collections.Comparator[] {
			UserFormRecord.COMPARATOR_AUTOSAVE, SummaryField.SORTING_COMPARATOR }));
	private final FormRecordFolder outboxFolder = new FormRecordFolder(this,
		new Collections.CompoundComparator(new Collections.Comparator[] {
			UserFormRecord.COMPARATOR_AUTOSAVE, UserFormRecord.COMPARATOR_DATES }));
	private final FormRecordFolder draftsFolder = new FormRecordFolder(this,
		new Collections.CompoundComparator(new Collections.Comparator[] {
			UserFormRecord.COMPARATOR_AUTOSAVE, UserFormRecord.COMPARATOR_DATES }));
	private final FormRecordFolder sentFolder = new FormRecordFolder(this,
			new Collections.CompoundComparator(new Collections.Comparator[] {
				UserFormRecord.COMPARATOR_AUTOSAVE, UserFormRecord.COMPARATOR_DATES }));

	
	/**
	 * Stores that failed inside getReferencedMuids are added here before the error is rethrown.
	 */
	final HashSet failedDataAccesses = new HashSet();

	// Usernames of accounts for which forms have been created using this device
	final HashSet createdUsernames = new HashSet();

	/**
	 * Set on online logon, on offline logon and on trial-mode start. createSettingsScreen shows it
	 * only when an access token is also present.
	 */
	DateTime lastLogonTime = null;

	/**
	 * Screen states pushed before entering a subform and popped by returnFromSubform to get back.
	 * In the observer path an empty stack falls back to state 0.
	 */
	final Stack returnStack = new Stack();

	/**
	 * When null, hasAvailableDataSources reports false for any form that lists a data source.
	 */
	DataSourceManager dataSourceManager = null;
	
	/**
	 * Creates a new WorkMobile object.
	 */
	private WorkMobile() {
		wmSyncManager = new WMSyncManager();
		wmActionScreenManager = new WMActionScreenManager();
	}


	/**
	 * Publishes locale, platform, version and device details as system properties on the new
	 * manager. performLogon calls it right after addSystemProperties.
	 */
	private void addEnvironmentalProperties(UserPropertyManager ppmgr) {
		ppmgr.putSystemProperty("app.locale", getClientLocale());
		ppmgr.putSystemProperty("app.platform", Action.platformBuild);
		ppmgr.putSystemProperty("app.version", applicationVersion);
		ppmgr.putSystemProperty("device.id", deviceId);
		ppmgr.putSystemProperty("device.locale", getLocale());
		ppmgr.putSystemProperty("device.platform", Action.deviceDetails);
	}

	/**
	 * Registers one system property per known tag: the tag's caption property name mapped to its
	 * default caption.
	 */
	private void addSystemProperties(UserPropertyManager ppmgr) {
		Enumeration e = Tag.getAllTags();
		while (e.hasMoreElements()) {
			Tag tag = (Tag)e.nextElement();
			ppmgr.putSystemProperty(tag.getCaptionPropertyName(), tag.getCaptionDefault());
		}
	}

	public static boolean anotherUserHasSent()
	{
		return anotherUserHasSent;
	}
	
	/**
	 * On the iOS build this asks for collection twice, with a yield in between. It is called after
	 * each record save and each purged record.
	 */
	public static void attemptGarbageCollection()
	{
		if (isCn1WP8)
		{
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					try{System.gc();
					System.gc();
					System.gc();}
					catch (Exception e)
					{}
				}
			};
		}
		else if (isCn1IOS)
		{
			System.gc();
			Thread.yield();
			System.gc();
		}
	}
	
	/**
	 * Folds the names into one string using the APP_HELP_LIST_BUILDER pattern. For a, b, c the
	 * result is format(format(a, b), c); a single name comes back unchanged, and an empty
	 * enumeration gives null.
	 */
	private String buildList(Enumeration e) {
		String list = null;
		String listBuilder = Application.getText("APP_HELP_LIST_BUILDER");
		while (e.hasMoreElements()) {
			String next = (String)e.nextElement();
			if (list == null)
				list = next;
			else
				list = TextHelper.formatMessage(listBuilder, new String[] { list, next });
		}
		return list;
	}
	
	/**
	 * Stamps the current time on every call, but schedules a BusyShutdownTimerTask 1700 ms ahead
	 * only when no timer exists yet.
	 */
	public static void busyShutdownDelayed()
	{
		busyShutdownTime = Calendar.getInstance().getTime().getTime();
		if (busyShutdownTimer == null)
		{
			busyShutdownTimer = new Timer();
			busyShutdownTimer.schedule(new BusyShutdownTimerTask(), 1700);
		}
	}
	
	/**
	 * Refuses with false while the state is 2, which doBackgroundUpload sets for the length of an
	 * upload pass. In state 1 it asks the loop to stop via backgroundUploadRequested, then falls
	 * through like any other state to clear backgroundUploadingNow and return true.
	 */
	private boolean cancelBackgroundUpload() {
		switch (wmSyncManager.backgroundUploadingState) {
		case 2: return false;
		case 1: wmSyncManager.backgroundUploadRequested = true;
	}
	WMSyncManager.backgroundUploadingNow = false;
	return true;
}
	
	/**
	 * Drops draft entries whose record is gone from its store and whose status is 5. If opening
	 * the store throws, dataAccess is still null and the entry is skipped without a close; if the
	 * check itself throws, the store is still closed. Any Throwable from the loop is swallowed, so
	 * the save that calls this cannot fail here.
	 */
	private void cleanupDraftAutosave () {
		try {
		for (int i = 0; i < draftsFolder.size(); i++) {
			UserFormRecord rec = draftsFolder.getByIndex(i);
			DataAccess dataAccess = null;
			if (rec instanceof FormDetailsDataObject) {
				FormDetailsDataObject fdo = (FormDetailsDataObject)rec;
				try {
					formDetailsDataAccess.open();
					dataAccess = formDetailsDataAccess;
					if (!formDetailsDataAccess.recordExists(fdo.getId()) && fdo.getRecordStatus()== 5) {
						// Removal shifts the later entries down by one, so the index steps back to
						// examine the entry that moved into this slot.
						if (draftsFolder.remove(fdo))
							i--;
					}
				}
				catch (Exception e) {
					if (dataAccess == null) {
						continue;
					}
				}
			} else if (rec instanceof JobDataObject) {
				JobDataObject job = (JobDataObject)rec;
				try {
					jobDataAccess.open();
					dataAccess = jobDataAccess;
					if (!jobDataAccess.recordExists(job.getId()) && job.getRecordStatus()== 5) {
						if (draftsFolder.remove(job))
							i--;
					}
				}
				catch (Exception e) {
					if (dataAccess == null) {
						continue;
					}
				}
			} else {
				continue;
			}
			// Only a data access that was opened without error is closed
			try {
				dataAccess.close();
			}
			catch (Exception e) {
			}
		}
		}
		catch (Throwable t) {
			
		}
		
		
	}

	/**
	 * Runs one outbox upload pass, only off the UI thread and only when no sync or foreground
	 * upload is active. State 2 marks the pass so cancelBackgroundUpload will not interrupt it;
	 * afterwards the state returns to 1.
	 */
	private void doBackgroundUpload() {
		if (!Application.getDisplayManager().isUIThread() && !WMSyncManager.isSyncing() && !WMSyncManager.uploadTakingPlace) {
			WMSyncManager.backgroundUploadingNow = true;
			wmSyncManager.backgroundUploadingState = 2;
			wmSyncManager.uploadOutboxChecked(true);
			wmSyncManager.backgroundUploadingState = 1;
			WMSyncManager.backgroundUploadingNow = false;
		}
	}
	
	/**
	 * Logs the failure and then the repaired message even when repair threw, so callers never see
	 * an exception from here.
	 */
	private void doRepairDataAccess(DataAccess source) {
		try {
			source.repair();
		} catch (Exception e) {
			Application.log(900, "repairDataAccess threw" + e.getMessage(), null);
		}
		Application.log(800, "Repaired DataAccess: " + source.getTypeName(), null);
	}
	
	private static void freeThreadQueueAccess() {
		threadQueueLocked = false;
	}
	
	public static String getAccessToken() {
		return accessToken;
	}
	/**
	 * Returns the singleton, creating it on the first call.
	 */
	public static WorkMobile getApplication() {
		if (app == null)
			app = new WorkMobile();
		return app;
	}
	
	/**
	 * The iOS build always reports false, whatever blockCommandActions holds.
	 */
	public static boolean getBlockCommandActions() {
		if (isCn1IOS)
			return false;
		else
			return blockCommandActions;
	}
	
	
	public static boolean getBlockThreadBusyKill() {
		return blockThreadBusyKill;
	}
	
	
	public static BackHandler getCurrentBackHandler() {
		return currentBackHandler;
	}
	
	public static boolean getFormDiscarded() {
		return formDiscarded;
	}
	
	/**
	 * Chooses an icon from the autoSave flag first, then jobs, then logon. For example, (false,
	 * true, true, any) gives aulogonform.png and (false, false, false, any) gives form.png.
	 * Callers pass the form's auto-upload flag as autoSave.
	 */
	private String getIconFilename(boolean jobs, boolean autoSave, boolean logon,
			boolean mark) {
		if (autoSave) {
			if (jobs) {
				return "aujob.png";
			} else if (logon) {
				return "aulogonform.png";
			} else {
				return "auform.png";
			}
		}

			if (jobs) {
				return "job.png";
			} else if (logon) {
				return "logonform.png";
			} else {
				return "form.png";
			}
	}

	
	public static boolean getMoveToNextScreenStarted() {
		return moveToNextScreenStarted;
	}

	/**
	 * Collects the MUIDs referenced by every record in the store, limited to producerComponentIds.
	 * Runtime store errors are wrapped so one catch handles both kinds. On failure the store is
	 * remembered in failedDataAccesses and an ApplicationException aborts the caller.
	 */
	private HashSet getReferencedMuids(DataAccess dao, HashSet producerComponentIds) {
		HashSet hs = new HashSet();
		try {
			dao.open();
			try {
				Enumeration e = dao.retrieve();
				while (e.hasMoreElements()) {
					UserFormRecord formRecord = (UserFormRecord)e.nextElement();
					HashSet references = formRecord.getReferencedMUIDs(producerComponentIds, null);
					hs.addAll(references);
				}
			}
			catch (DataAccess.DataAccessRuntimeException le) {
				throw new DataAccessException(le);
			}
			finally {
				dao.close();
			}
		} catch (DataAccessException e) {
			Application.log(1000, "DataAccess failure while checking for required produced MUIDs", e);
			failedDataAccesses.add(dao);
			throw new ApplicationException(Application.getText("APP_ERROR_DATA_TRY_AGAIN"), e);
		}
		return hs;
	}

	private String getUserPropertyValue(String propertyName) {
		UserPropertyLookup ppmgr = propertyManager.getUserPropertyLookup();
		return ppmgr.get(propertyName);
	}
	
	/**
	 * Returns true when profile attribute 100 or 101 is present and true; a missing key counts as
	 * false. profiles must already be loaded.
	 */
	private boolean hasInbox() {
		boolean ii = profiles.containsKey(new Integer(100)) && ((Boolean)profiles.get(new Integer(100))).booleanValue();
		boolean io = profiles.containsKey(new Integer(101)) && ((Boolean)profiles.get(new Integer(101))).booleanValue();
		return ii || io;
	}
	
	/**
	 * Checks a two-letter region code against a fixed list. The match is exact and case-sensitive,
	 * so "gb" returns false, and a null code throws.
	 */
	public static boolean hasLocaleDST(String localeCode) {

		   if (localeCode.compareTo("GB")==0  || localeCode.compareTo("FO")==0 || localeCode.compareTo("AL")==0
		    || localeCode.compareTo("AD")==0 || localeCode.compareTo("AT")==0 || localeCode.compareTo("BY")==0
		    || localeCode.compareTo("BE")==0 || localeCode.compareTo("BA")==0 || localeCode.compareTo("BG")==0
		    || localeCode.compareTo("HR")==0 || localeCode.compareTo("CY")==0 || localeCode.compareTo("CZ")==0
		    || localeCode.compareTo("DK")==0 || localeCode.compareTo("FI")==0 || localeCode.compareTo("FR")==0 
		    || localeCode.compareTo("DE")==0 || localeCode.compareTo("GI")==0 || localeCode.compareTo("GR")==0 
		    || localeCode.compareTo("HU")==0 || localeCode.compareTo("IE")==0 || localeCode.compareTo("IT")==0 
		    || localeCode.compareTo("LV")==0 || localeCode.compareTo("LI")==0 || localeCode.compareTo("LT")==0 
		    || localeCode.compareTo("MK")==0 || localeCode.compareTo("MT")==0 || localeCode.compareTo("MD")==0
		    || localeCode.compareTo("MC")==0 || localeCode.compareTo("NL")==0 || localeCode.compareTo("NO")==0 
		    || localeCode.compareTo("PL")==0 || localeCode.compareTo("PT")==0 || localeCode.compareTo("RU")==0
		    || localeCode.compareTo("RO")==0 || localeCode.compareTo("SM")==0 || localeCode.compareTo("RS")==0 
		    || localeCode.compareTo("SK")==0 || localeCode.compareTo("SI")==0 || localeCode.compareTo("ES")==0 
		    || localeCode.compareTo("SE")==0 || localeCode.compareTo("CH")==0 || localeCode.compareTo("UA")==0
		    || localeCode.compareTo("VA")==0 || localeCode.compareTo("RS")==0 || localeCode.compareTo("IM")==0 
		    || localeCode.compareTo("ME")==0 || localeCode.compareTo("LI")==0 || localeCode.compareTo("LT")==0
		    || localeCode.compareTo("AL")==0 || localeCode.compareTo("AD")==0 || localeCode.compareTo("AT")==0 
		    || localeCode.compareTo("BY")==0 || localeCode.compareTo("BE")==0 || localeCode.compareTo("BA")==0
		    || localeCode.compareTo("BG")==0 || localeCode.compareTo("HR")==0 || localeCode.compareTo("CY")==0 
		    || localeCode.compareTo("CZ")==0 || localeCode.compareTo("DK")==0 || localeCode.compareTo("FO")==0
		    || localeCode.compareTo("FI")==0 || localeCode.compareTo("FR")==0 || localeCode.compareTo("DE")==0 
		    || localeCode.compareTo("GI")==0 || localeCode.compareTo("GR")==0 || localeCode.compareTo("HU")==0
		    || localeCode.compareTo("IE")==0 || localeCode.compareTo("IT")==0 || localeCode.compareTo("LV")==0 
		    || localeCode.compareTo("LI")==0 || localeCode.compareTo("LT")==0 || localeCode.compareTo("AZ")==0
		    || localeCode.compareTo("BM")==0 || localeCode.compareTo("BR")==0 || localeCode.compareTo("CA")==0
		    || localeCode.compareTo("CL")==0 || localeCode.compareTo("FJ")==0 || localeCode.compareTo("IR")==0
		    || localeCode.compareTo("IL")==0 || localeCode.compareTo("JO")==0 || localeCode.compareTo("LB")==0  
		    || localeCode.compareTo("MX")==0 || localeCode.compareTo("MA")==0 || localeCode.compareTo("BS")==0 
		    || localeCode.compareTo("US")==0 || localeCode.compareTo("EH")==0 || localeCode.compareTo("LU")==0 
		    ) {
		    return true;
		   }
		   return false;
		}
	
	public static boolean hasMoveToNextScreenStarted() {
		return moveToNextScreenStarted;
	}

	/**
	 * Supports isJobAllowed. An inbox job other than jobId blocks when its type has on-route
	 * status 1 and the job itself is ON_ROUTE. Any draft job whose type has on-route status 1
	 * blocks, whatever its id or status.
	 */
	private boolean hasOnRouteJobsInProgress(int jobId) {
		for (Enumeration e = inboxFolder.records(); e.hasMoreElements();) {
			UserFormRecord record = (UserFormRecord)e.nextElement();
			if (!(record instanceof JobDataObject)) {
				continue;
			}
			JobDataObject inboxJob = (JobDataObject)record;
			if (inboxJob.getJobTypeOnRouteStatus() == 1 && jobId != inboxJob.getJobId() 
					&& inboxJob.getJobStatus() == JobDataObject.JOB_STATUS_ON_ROUTE) {
				return true;
			}
		}

		for (Enumeration e = draftsFolder.records(); e.hasMoreElements();) {
			UserFormRecord record = (UserFormRecord)e.nextElement();
			if (!(record instanceof JobDataObject)) {
				continue;
			}
			JobDataObject draftJob = (JobDataObject)record;
			if (draftJob.getJobTypeOnRouteStatus()== 1) {
				return true;
			}
		}

		return false;
	}
	
	public static boolean isBackupSupported()
	{
		return backupSupported = LogonAction.backupSupported;
	}
	
	
	/**
	 * Parses sCode as a status code and looks for it in okCodes. A non-numeric string counts as
	 * not listed. For example, "404" passes against OK_IF_WRONG_URL_OR_PROTOCOL but fails against
	 * OK_FROM_TEST.
	 */
	private static boolean isInIntList(String sCode, int[] okCodes) {
		boolean inList = false;
		try {
			int code = Integer.parseInt(sCode);
			for (int i = 0; !inList && i < okCodes.length; i++) {
				inList = (okCodes[i] == code);
			}
		} catch (NumberFormatException e) {
		}
		return inList;
	}
	
	/**
	 * Scans the inbox jobs whose type has on-route status 1 and returns false as soon as one has a
	 * "Job Sequence" below jobSequence. Blank or non-numeric values are ignored, and an equal
	 * number does not block. For example, sequences 3 and 5 with jobSequence 3 give true.
	 */
	private boolean isLowestOnRouteJobSequenceNumber(int jobSequence) {
		
		for (Enumeration e = inboxFolder.records(); e.hasMoreElements();) {
			UserFormRecord record = (UserFormRecord)e.nextElement();
			if (!(record instanceof JobDataObject)) {
				continue;
			}
			JobDataObject inboxJob = (JobDataObject)record;
			if (inboxJob.getJobTypeOnRouteStatus() != 1) {
				continue;
			}
			String sequenceNumberString = inboxJob.getSummaryFieldValue("Job Sequence");

			if (sequenceNumberString == null || sequenceNumberString.equals("")) {
				continue;
			}
			try {
			if (Integer.parseInt(sequenceNumberString) < jobSequence) {
				return false;
			}
			}
			catch (NumberFormatException e2) {
				
			}
		}
		return true;
	}
	
	public static boolean isRunningAFormulaThread() {
		return (currentThreadRunner != null && currentThreadRunner.isForumulaBased);
	}
	
	
	
	/**
	 * Removes the queued formula-based entries and keeps the rest. The entry already running has
	 * left the queue, so it finishes. Update notifications are blocked for the duration and
	 * unblocked at the end.
	 */
	public static void killThreadQueue() {
		if (threadQueue.size() > 0) {
			Application.getDisplayManager().clearDialogue();
		}
		ObservableComponentHelper.setBlockUpdateNotifications(true);
		waitForThreadQueueAccess();
		lockThreadQueueAccess();
		synchronized (getApplication())
		{
			for ( int i = 0; i < threadQueue.size(); i++) {
				ThreadRunner tr = (ThreadRunner)threadQueue.elementAt(i);
				if (tr.isForumulaBased) {
					threadQueue.removeElementAt(i);
					// After a removal the scan restarts from the front: i becomes -1 here and 0
					// after the loop increment.
					i = -1;
				}
			}
		}
		freeThreadQueueAccess();
		ObservableComponentHelper.setBlockUpdateNotifications(false);
	}
	
	private static void lockThreadQueueAccess() {
		threadQueueLocked = true;
	}
	
	public static void logWithTime(String text)
	{
		DateTime time = new DateTime();
	
		String dateString = time.toString()+ "";
		Application.log(1000, text + " : " + dateString);
	}
	
	/**
	 * Writes "testing" into field test<N>, then tries each URL, passed through the host's
	 * modifyURL, until a result is in okCodes. It then rewrites the field with the pass text, or
	 * with the failure text holding the last result seen.
	 */
	private boolean networkSubtest(Form testForm, int testNumber, String prompt, String[] list, int[] okCodes) {
		TextboxModel test = (TextboxModel)testForm.getComponentByID("test" + testNumber);
		test.onUserDataEntered(TextHelper.formatMessage(prompt, Application.getText("APP_NET_TEST_TESTING")));
		String result = "";
		boolean passed = false;
		for (int i = 0; !passed && i < list.length; i++) {
			result = mediaService.testConnection(Application.getHost().modifyURL(list[i]));
			passed = isInIntList(result, okCodes);
		}
		
		String message;
		if (passed) {
			message = Application.getText("APP_NET_TEST_PASSED");
		} else {
			message = TextHelper.formatMessage(Application.getText("APP_NET_TEST_FAILED"), result);
		}
		test.onUserDataEntered(TextHelper.formatMessage(prompt, message));
		return passed;
	}
	
	private void purgeOutboxTotal() {
	}
	
	
	/**
	 * Removes the form with this id from outbox, drafts and sent; the inbox is not searched for
	 * forms.
	 */
	private void removeSavedFormFromFolder(int recordId) {
		outboxFolder.removeFormById(recordId);
		draftsFolder.removeFormById(recordId);
		sentFolder.removeFormById(recordId);
	}

	/**
	 * Removes the job with this id from all four folders.
	 */
	private void removeSavedJobFromFolder(int recordId) {
		inboxFolder.removeJobById(recordId);
		outboxFolder.removeJobById(recordId);
		draftsFolder.removeJobById(recordId);
		sentFolder.removeJobById(recordId);
	}

	
	/**
	 * For form records with a non-empty extra name field, appends "-" and that field. For example,
	 * "Survey" with "Unit 4" becomes "Survey-Unit 4". Jobs and other records pass through
	 * unchanged.
	 */
	public static String renameSummary(String summary, UserFormRecord formRecord) {
		if (formRecord instanceof FormDetailsDataObject) {
			FormDetailsDataObject formDetails = (FormDetailsDataObject)formRecord;
			String extraNameField = formDetails.getExtraNameField();
			if (extraNameField != null  && extraNameField.length() != 0) {
				summary = summary + "-" + extraNameField;
			}
		}
		return summary;
	}

/**
 * With performedInLine true, the caller is blocked, polling every 500 ms until r's thread ends,
 * and then the observer is notified. Otherwise the method returns at once and a low-priority
 * thread runs r followed by the observer. A null observer is allowed in both modes.
 */
public static void runInThreadAndWait(final Runnable r, final RunInThreadAndWaitObserver observer, boolean performedInLine)
{
	if (performedInLine == true)
	{
		Thread t = Application.getDisplayManager().startThread(r);
		while (t.isAlive())
		{
			try
			{
				Thread.sleep(500);
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
		if (observer != null)
		{
			observer.threadCompleted();			
		}
	}
	else
	{
		Runnable r2 = new Runnable()
		{
			@Override
			public void run()
			{
				r.run();
				if (observer != null)
					observer.threadCompleted();
			}
		};
		Application.getDisplayManager().startThreadLowPriority(r2);
	}
}

/**
 * Queues r, followed by the observer callback, through runOnThread, using performedInLine as the
 * notification-thread flag. It returns without waiting, and observer must not be null because it
 * is called unconditionally.
 */
public static void runOnNotificationThreadAndWait(final Runnable r, final RunInThreadAndWaitObserver observer, boolean performedInLine)
{
	runOnThread(new Runnable()
	{
		@Override
		public void run()
		{
			r.run();
			observer.threadCompleted();
		}
	}, performedInLine);

}
		
	
	public static void runOnThread(Runnable r) {
		runOnThread(r, false);
	}
	
	/**
	 * On the iOS and WP8 builds, r runs on the UI thread after a 100 ms timer, or on its own
	 * thread while a sync runs. Elsewhere r is wrapped in a ThreadRunner and appended to
	 * threadQueue, and a worker is started if none is running. Notification work is dropped
	 * entirely while formDiscarded is set.
	 */
	public static void runOnThread(final Runnable r, final boolean onNotificationThread) {
		if (onNotificationThread && formDiscarded)
			return;

		if (isCn1IOS || isCn1WP8)
		{
			if (!WMSyncManager.isSyncing())
			{
				TimerTask t1 = new TimerTask()
				{
					@Override
					public void run()
					{
						Application.getDisplayManager().runUITask(r);
					}
				};
				
				Application.getDisplayManager().startTimer(t1, 100);
			}
			else
			{
				Application.getDisplayManager().startThread(r);
			}
		}
		else {
			if (busyMessage != null && busyMessage.length() == 0)
				busyMessage = Application.getText("APP_FORMULA_BUSY_MESSAGE");
			final ThreadRunner tr = new ThreadRunner();
			tr.runnable = r;
			tr.isForumulaBased = onNotificationThread;
			waitForThreadQueueAccess();
				
			lockThreadQueueAccess();
			synchronized (getApplication()){
				threadQueue.addElement(tr);
			}
			
			freeThreadQueueAccess();
			
			if (isCn1IOS)
				Application.log(900,  "Added new runnable to thread");
			
			synchronized (getApplication()) {
			if (threadQueueThread == null) {
				// The worker exits, clearing threadQueueThread, only after seeing an empty queue
				// under the lock. An entry added concurrently is therefore either seen by this
				// loop or causes runOnThread to start a new worker.
				Runnable r2 = new Runnable() {
					@Override
					public void run() {
						
						while (true) {
							synchronized (getApplication()) {
								if (threadQueue.size() == 0) {
									threadQueueThread = null;
									return;
								}
							}
							Calendar.getInstance().getTime().getTime();
							int size = threadQueue.size();
							boolean showBusy = false;
							// More than three waiting entries count as backed up. With 4 queued,
							// the busy message appears for notification work unless notifications
							// are blocked or the form was discarded. The flag tested is the one
							// passed to the runOnThread call that started this worker, not the
							// flag of each entry.
							if (size > 3) 
								showBusy = true;
							
							
							if (onNotificationThread && showBusy
									 && !ObservableComponentHelper.getBlockUpdateNotifications() && !formDiscarded) 
							{
								Application.getDisplayManager().showBusy(busyMessage);
								blockThreadBusyKill = false;
							}
							try {
								waitForThreadQueueAccess();
								lockThreadQueueAccess();
								try {
									synchronized (getApplication()){
										// The head entry is taken under the lock but run only
										// after the lock is released, so runOnThread can keep
										// enqueuing while it runs.
										currentThreadRunner = (ThreadRunner)threadQueue.elementAt(0);
										threadQueue.removeElementAt(0);
									}
									freeThreadQueueAccess();
									currentThreadRunner.runnable.run();
								} catch (Throwable t) {
									freeThreadQueueAccess();
								}
								timeLastNoticationCompleted = Calendar.getInstance().getTime().getTime();
								Thread.yield();
								currentThreadRunner = null;
							}
							catch (Throwable t) {
								Thread.yield();
							}
						}
					}
				};
				
				threadQueueThread = Application.getDisplayManager().startThread(r2);
			}
			}
			}
	}
	
	/**
	 * Builds the splash screen for startState and stores nextState on the screen manager before
	 * handing this BusyTask to the display manager.
	 */
	private void runSplashTask(int startState, int nextState) {
		final SplashScreen splash = (SplashScreen)wmActionScreenManager.buildScreenForState(startState);
		wmActionScreenManager.nextState = nextState;
		Application.getDisplayManager().runSplashTask(this, splash);
	}
	
	
	
	/**
	 * Value set through setSentFolderPeriod; -1 until then.
	 */
	public static int sentFolderPeriod()
	{
		return sentFolderPeriod;
	}


	/**
	 * Copies the sent-folder flag from LogonAction into sentFolderSupported and returns it, so
	 * each call reflects the latest logon reply.
	 */
	public static boolean sentFolderSupported()
	{
		return sentFolderSupported = LogonAction.sentFolderEnabled;
				
	}


	public static boolean sentItemsPresent()
	{
		return sentItemsPresent;
	}
	
	public static void setAnotherUserHasSent(boolean hasSent)
	{
		anotherUserHasSent = hasSent;
	}
	
	public static void setBackupSupported(boolean support)
	{
		 backupSupported = support;
	}
	
	public static void setBlockCommandActions(boolean newValue) {
		blockCommandActions = newValue;
	}

	
	public static void setBlockThreadBusyKill(boolean newValue) {
		blockThreadBusyKill = newValue;
	}

	
	public static void setCurrentBackHandler(BackHandler backHandler) {
		currentBackHandler = backHandler;
	}
	
	public static void setFormDiscarded(boolean newValue) {
		formDiscarded = newValue;
	}

	
	public static void setMoveToNextScreenStarted(boolean newValue) {
		moveToNextScreenStarted = newValue;
	}
	
	public static void setSentFolderPeriod(int period)
	{
		sentFolderPeriod = period;
	}

	public static void setSentFolderSupported(boolean support)
	{
		sentFolderSupported = support;
	}
	

	public static void setSentItemsPresent(boolean present)
	{
		sentItemsPresent = present;
	}

	
	public static boolean stillThreadsToRun() {
		return threadQueue.size() > 0;
	}

	/**
	 * Opening and closing each store is the upgrade step. A store that fails is repaired and the
	 * result becomes false, but the other store is still tried.
	 */
	private boolean upgradeDataAccess() {
		boolean success = true;
		
		try {
			formDetailsDataAccess.open();
			formDetailsDataAccess.close();
		}
		catch (DataAccessException de) {
			Application.log(1000, "formDetailsDataAccess failure while upgrading form details store", de);
			repairDataAccess(formDetailsDataAccess);
			success = false;
		}
	
		try {
			jobDataAccess.open();
			jobDataAccess.close();			
		}
		catch (DataAccessException de) {
			Application.log(1000, "jobDataAccess failure while upgrading job store", de);
			repairDataAccess(jobDataAccess);
			success = false;
		}
		return success;
	}

	/**
	 * Purges all stored form definitions. A failure repairs the form store and reports false.
	 */
	private boolean upgradePurgeFormDefinitions() {
		boolean success = true;

		try {
			formDataAccess.open();
			formDataAccess.purge();
			formDataAccess.close();
		}
		catch (DataAccessException de) {
			Application.log(1000, "formDetailsDataAccess failure while upgrading form store", de);
			repairDataAccess(formDataAccess);
			success = false;
		}
		return success;
	}
	
	/**
	 * Ids of legacy orphan subform records are gathered in a first pass and purged in a second, so
	 * no purge happens while the retrieve enumeration is still being walked.
	 */
	private boolean upgradePurgeLegacyOrphanSubforms() {
		boolean success = true;
		
		try {
			formDetailsDataAccess.open();
			try {
				HashSet subformRecordIds = new HashSet();
				Enumeration e = formDetailsDataAccess.retrieve();
				while (e.hasMoreElements()) {
					FormDetailsDataObject fdd = (FormDetailsDataObject)e.nextElement();
					if (SubFormManager.recordIsLegacyOrphan(fdd)) {
						subformRecordIds.add(fdd.getId());
					}
				}
				for (e = subformRecordIds.elements(); e.hasMoreElements();) {
					int id = ((Integer)e.nextElement()).intValue();
					formDetailsDataAccess.purge(id);
				}
			}
			catch (DataAccess.DataAccessRuntimeException le) {
				throw new DataAccessException(le);
			}
			finally {
				formDetailsDataAccess.close();
			}
		}
		catch (DataAccessException de) {
			Application.log(1000, "formDetailsDataAccess failure while purging legacy form records", de);
			repairDataAccess(formDetailsDataAccess);
			success = false;
		}
		return success;
	}
	
	/**
	 * Rebuilds subform ownership data from each subform record's parent action id and field id,
	 * then attaches it to the parent record object. Parent ids are first matched against the job
	 * store; matched ids are removed, and the rest are tried as form records. For example,
	 * subforms 7 and 9 under parent 42 go to job 42 if it exists, otherwise to form record 42. A
	 * failure in the last phase returns false at once.
	 */
	private boolean upgradeSubformOwnershipData() {
		Hashtable ownershipByParent = new Hashtable();
		boolean success = true;
		try {
			formDetailsDataAccess.open();
			try {
				Enumeration e = formDetailsDataAccess.retrieve();
				while (e.hasMoreElements()) {
					FormDetailsDataObject fdd = (FormDetailsDataObject)e.nextElement();
					if (fdd.isSubform()) {
						int parentId = fdd.getParentFormActionID();
						// A parent id of -1 marks a subform with no parent, so it gets no
						// ownership entry.
						if (parentId != -1) {
							int parentFieldId = fdd.getParentFormFieldID();
							SubformOwnershipData subformData = (SubformOwnershipData)ownershipByParent.get(parentId);
							if (subformData == null) {
								subformData = new SubformOwnershipData();
								ownershipByParent.put(parentId, subformData);
							}
							subformData.addRecordId(fdd.getId(), parentFieldId);
						}
					}
				}
			}
			catch (DataAccess.DataAccessRuntimeException le) {
				throw new DataAccessException(le);
			}
			finally {
				formDetailsDataAccess.close();
			}
		}
		catch (DataAccessException de) {
			Application.log(1000, "formDetailsDataAccess failure while parsing subform ownership data for form records", de);
			repairDataAccess(formDetailsDataAccess);
			success = false;
		}
		if (ownershipByParent.size() > 0) {
			try {
				jobDataAccess.open();
				try {
					HashSet matchingJobIds = new HashSet();
					for (Enumeration e = ownershipByParent.keys(); e.hasMoreElements();) {
						Integer jobId = (Integer)e.nextElement();
						if (jobDataAccess.recordExists(jobId.intValue())) {
							JobDataObject job = (JobDataObject)jobDataAccess.retrieve(jobId.intValue());
							job.setSubformsData((SubformOwnershipData)ownershipByParent.get(jobId));
							matchingJobIds.add(jobId);
						}
					}
					for (Enumeration e = matchingJobIds.elements(); e.hasMoreElements();) {
						ownershipByParent.remove(e.nextElement());
					}
				}
				finally {
					jobDataAccess.close();
				}
			}
			catch (DataAccessException de) {
				Application.log(1000, "formDetailsDataAccess failure while upgrading subform ownership data for job records", de);
				repairDataAccess(jobDataAccess);
				success = false;
			}
		}
		
		if (ownershipByParent.size() > 0) {
			try {
				formDetailsDataAccess.open();
				try {
					for (Enumeration e = ownershipByParent.keys(); e.hasMoreElements();) {
						Integer formId = (Integer)e.nextElement();
						if (formDetailsDataAccess.recordExists(formId.intValue())) {
							FormDetailsDataObject fdd = (FormDetailsDataObject)formDetailsDataAccess.retrieve(formId.intValue());
							fdd.setSubformsData((SubformOwnershipData)ownershipByParent.get(formId));
						}
					}
				}
				finally {
					formDetailsDataAccess.close();
				}
			}
			catch (DataAccessException de) {
				Application.log(1000, "formDetailsDataAccess failure while upgrading subform ownership data for form records", de);
				repairDataAccess(formDetailsDataAccess);
				return false;
			}
		}
		return success;
	}
	
	/**
	 * Polls every 100 ms for at most 100 rounds. After about ten seconds it returns even if the
	 * flag is still set.
	 */
	private static void waitForThreadQueueAccess() {
		int count = 0;
		while (threadQueueLocked && count < 100) {
			count ++;
			try {
			Thread.sleep(100);
			}
			catch (Exception e) {
				//Do nothing
			}
		}
	}
	
	/**
	 * Registers this object as the form's listener, so the form's commands reach userAction.
	 */
	protected void addToFormHistory(Form form) throws IOException {
		form.setUserActionListener(this);
	}

	boolean hasAutosaveDrafts() {
		boolean hasAutoSaveDrafts = false;
		for (Enumeration e = draftsFolder.records(); e.hasMoreElements();) {
			UserFormRecord record = (UserFormRecord)e.nextElement();
			if (record.isAutosave()) {
				hasAutoSaveDrafts = true;
				break;
			}
		}
		return hasAutoSaveDrafts;
	}


	/**
	 * Returns ALL_VISIBLE for an unknown group, for a group with no stored record, and when the
	 * store fails. A store failure also triggers a repair of the visibility store.
	 */
	GroupFormVisibilitySet loadFormVisibility(int userGroupId) {
		GroupFormVisibilitySet formVisibility = GroupFormVisibilitySet.ALL_VISIBLE;
		if (userGroupId != USER_GROUP_UNKNOWN) {
			try {
				userGroupFormVisibilityDataAccess.open();
				try {
					if (userGroupFormVisibilityDataAccess.recordExists(userGroupId)) {
						UserGroupFormVisibilityDataObject dataObject = (UserGroupFormVisibilityDataObject)userGroupFormVisibilityDataAccess.retrieve(userGroupId);
						formVisibility = new GroupFormVisibilitySet(dataObject.getVisibleFormIdSet());
					} else {
						Application.log(900, "Couldn't find form visibility settings for group: " +
								userGroupId + ". Defaulting to all visible.", null);
					}
				}
				finally {
					userGroupFormVisibilityDataAccess.close();
				}
			} catch (DataAccessException e) {
				Application.log(1000, "Failed to load form visibility settings for group: " + userGroupId + ". Repairing...", e);
				repairDataAccess(userGroupFormVisibilityDataAccess);
			}
		}
		return formVisibility;
	}


	/**
	 * Reads the persisted session settings when an options record exists. The three URLs come from
	 * host defaults, not from the stored record. A store or IO failure repairs the options store
	 * and rethrows as ApplicationException.
	 */
	void loadOptions() {
		try {
			OptionsDataObject optionObject = OptionsDataObject.get();
			if (optionObject != null) {
				try {
					
					gatewayURL = getHost().getOptionDefault(ESAY_GATEWAY_URL) ;
					mediaUploadURL = getHost().getOptionDefault(ESAY_MEDIA_UPLOAD_URL);
					mediaDownloadURL = getHost().getOptionDefault(ESAY_MEDIA_DOWNLOAD_URL);
					lastUsername = optionObject.getUsername();
					userGroupId = optionObject.getUserGroupId();
					mobileUserId = optionObject.getMobileUserId();
					passwordEncrypted = optionObject.getEncryptedPassword();
					storedVersion = optionObject.getVersion();
					profiles = optionObject.getProfileAttributes();
					mobileRevisionNumber = optionObject.getMobileRevisionNumber();
					rememberMe = optionObject.getRememberMe();
					deviceId = optionObject.getDeviceID();					
					logonFormId = optionObject.getLogonFormId();
					previousTrialLoginSuccessful = optionObject.getPreviousTrialLoginSuccessful();
					backupsupport = optionObject.getBackupSupport();
					sentFolderEnabled = optionObject.getSentFolderEnabled();
					// An empty stored device id is replaced by the host's id, and saveOptions
					// persists the replacement later.
					if (deviceId == null || deviceId.length() < 1) {
						deviceId = getHost().getDeviceID();
					}
				}
				finally {
					optionObject.close();
				}
			}
		} catch (DataAccessException e) {
			repairDataAccess(OptionsDataAccess.get());
			throw new ApplicationException(Application.getText("APP_ERROR_LOADING_OPTIONS"), e);
		} catch (IOException e) {
			repairDataAccess(OptionsDataAccess.get());
			throw new ApplicationException(Application.getText("APP_ERROR_LOADING_OPTIONS"), e);
		}
	}

	/**
	 * Builds the property manager, sends LogonAction through mediaService and, on success, stores
	 * the token, profiles, branding and session properties before saving options. If the failure
	 * message does not contain "User not found", offline work is allowed when the last trial logon
	 * succeeded, or when the credentials match the stored ones and the last logon was not a trial.
	 * Any other failure throws.
	 */
	void performLogon() {
		// Encrypted with a key built from the username and hex-encoded. It is compared with the
		// stored value in the offline fallback and stored on a non-trial success.
		String passwordEncrypted = Security.TEA.byteArrayToHexString(new Security.TEA(mobileUsername).encrypt(mobilePassword.getBytes()));

		propertyManager = new UserPropertyManager(mobileUsername);
		addSystemProperties(propertyManager);
		addEnvironmentalProperties(propertyManager);

		try {
			// Cleared first, so a failed request leaves no token from an earlier session behind.
			accessToken = null;
			mediaService.setURL(getGatewayURL());
			LogonAction logonAction = new LogonAction(mobileUsername, mobilePassword, deviceId);
			mediaService.request(logonAction);
			accessToken = logonAction.getAccessToken();
			mobileUserId = logonAction.getMobileUserId();
			profiles = logonAction.getProfileAttributes();

			// Server branding settings are merged into the branding manager and saved; the offline
			// path reloads them with loadCustomSettings.
			Enumeration settings = logonAction.getBrandingSettings().elements();
			while (settings.hasMoreElements()) {
				LogonAction.BrandingSetting setting = (LogonAction.BrandingSetting)settings.nextElement();
				brandingManager.addCustomSetting(setting.type, setting.value);
			}
			brandingManager.saveCustomSettings();
			propertyManager.putSessionProperty("user.name", mobileUsername);
			propertyManager.putSessionProperty("user.accesstoken", accessToken);
			propertyManager.putSessionProperty("user.firstname", LogonAction.getFirstName());
			propertyManager.putSessionProperty("user.secondname", LogonAction.getSurname());
			propertyManager.putSessionProperty("user.email", LogonAction.getEmailAddress());
			propertyManager.putSessionProperty("user.backup", String.valueOf(LogonAction.backupSupported));
			propertyManager.putSessionProperty("user.sent", String.valueOf(LogonAction.sentFolderEnabled));
			
			propertyManager.putSessionProperty("user.autologout", String.valueOf(LogonAction.isAutoLogout()));
			propertyManager.putSessionProperty("user.autologoutduration", String.valueOf(LogonAction.getAutoLogoutDuration()));
			
			backupsupport = LogonAction.backupSupported;
			sentFolderEnabled = LogonAction.sentFolderEnabled;
			propertyManager.saveSessionProperties();

			// A trial logon only marks the trial as successful. A real logon clears that mark and
			// records the username and password used for later offline logons.
			if (trialLogon) {
				previousTrialLoginSuccessful = true;
			} else {
				previousTrialLoginSuccessful = false;
				lastUsername = mobileUsername;
				this.passwordEncrypted = passwordEncrypted;
			}
			lastLogonTime = DateTime.now();
			saveOptions();
			// syncOption 2 is the value handleMainMenuAction requires before it allows a
			// synchronize.
			WMActionScreenManager.getInstance().syncOption = 2;
			newVersionAvailable = !logonAction.getCurrentVersion().equals(applicationVersion);
		} catch (ApplicationException e) {
			throw e;
		}catch (ActionException e) {
			throw new ApplicationException(Application.getText("APP_ERROR_SERVER_LOGON"), e);		
		}catch (Exception e) {
							
			// An ApplicationException caught earlier has already been rethrown, so this branch
			// sees only other failures whose message does not mention "User not found".
			if (!(e instanceof ApplicationException) && 
					(e.getMessage() == null || e.getMessage().indexOf("User not found") == -1)) {
				if ((trialLogon && 	previousTrialLoginSuccessful) ||
						(mobileUsername.equals(lastUsername) && passwordEncrypted.equals(this.passwordEncrypted) &&	!previousTrialLoginSuccessful)) {
						lastLogonTime = DateTime.now(); 
						// syncOption 1 makes handleMainMenuAction refuse synchronize, and clearing
						// the syncing flag keeps the offline session out of the sync paths.
						WMActionScreenManager.getInstance().syncOption = 1;
						WMSyncManager.setIsSyncing(false);
						Application.getDisplayManager().showInformationLater(Application.getText("APP_ERROR_WORK_OFFLINE"));
						brandingManager.loadCustomSettings();
						propertyManager.loadSessionProperties();
						UserPropertyLookup lk = propertyManager.getUserPropertyLookup();
						
						// Restores auto sign-out from the saved session properties. A non-numeric
						// duration is logged and the interval is left unset.
						String autoLogout = lk.get("user.autologout");
			            if (autoLogout != null && autoLogout.equalsIgnoreCase("true"))
			            {
			            	String dur = lk.get("user.autologoutduration");
			            	if (dur != null)
			            	{
			            		try
				            	{
			            			int duration = Integer.parseInt(dur);
			            			AutoSignOut.setInterval(duration, true);
				            	}
			            		catch (NumberFormatException nfe)
			            		{
			            			Application.log(1000, "Invalid value for property \"user.autologoutduration\": \"" + dur + "\"");
			            		}
			            	}
			            }
				} else {
					throw new ApplicationException(Application.getText("APP_ERROR_NETWORK_CONNECTION"), e);
				}
			} else {
				throw new ApplicationException("User not found");		
			}
		}
	}
	
	/**
	 * Clears the four result fields, then runs up to four checks: internet, server host over
	 * https, the same host again when the URL is https, and finally the full URL, which must
	 * answer 200. Each check after the first runs only if the one before passed; an http URL skips
	 * the third check and goes to the fourth.
	 */
	void runNetworkTests(Form testForm) {
		int testNumber;
		for (testNumber = 0; testNumber < 4; testNumber++) {
			TextboxModel test = (TextboxModel)testForm.getComponentByID("test" + testNumber); 
			test.onUserDataEntered("");
		}
		testNumber = 0;

		String[] list = { "https://www.google.com" };

		if (networkSubtest(testForm, testNumber++, Application.getText("APP_NET_TEST_NET"), list, OK_FROM_TEST)) {
			String prmValue = (String)testForm.getData().get("url");
			String url = (prmValue != null) ? prmValue : gatewayURL;
			int index = url.indexOf(':');
			boolean valid = false;
			String https = null;
			String defaultEncryption = null;
			if (index >= 0) {
				String protocol = url.substring(0, index);
				protocol = protocol.toLowerCase();
				if (protocol.equals("http") || protocol.equals("https")) {
					index = url.indexOf("://");
					if (index == protocol.length()) {
						index += 3;
						int index2 = url.indexOf('/', index);
						if (index2 > 0) {
							String host = url.substring(index, index2);
							if (protocol.equals("https")) {
								defaultEncryption = "https://" + host;
							}
							if (isCn1IOS)
							{
								https = "https://" + host;
							}
							else
								https = "https://" + host;
							valid = true;
						}
					}
				}
			}
			boolean result;
			if (valid) {
				result = networkSubtest(testForm, testNumber++, Application.getText("APP_NET_TEST_SERVER"), new String[] { https }, OK_IF_WRONG_URL_OR_PROTOCOL);
			} else {
				TextboxModel test2 = (TextboxModel)testForm.getComponentByID("test" + testNumber++); 
				test2.onUserDataEntered(Application.getText("APP_NET_TEST_INVALID_URL"));
				result = false;
			}
			if (result && defaultEncryption != null) {
				result = networkSubtest(testForm, testNumber++, Application.getText("APP_NET_TEST_ENCRYPTION"), new String[] { defaultEncryption }, OK_IF_WRONG_URL_OR_PROTOCOL);
			}
			if (result) {
				networkSubtest(testForm, testNumber++, Application.getText("APP_NET_TEST_SERVICE"), new String[] { url }, new int[] { 200 });
			}
		}
	}

	/**
	 * Captures the subform field being opened and a snapshot of the parent form's data for
	 * returnFromSubform to merge back.
	 */
	void prepareSubformEditing(SubformComponentModel subformComponentModel) {
		currentSubformComponentData = getCurrentFormSubFormComponentData(subformComponentModel);
		
		if (currentForm != null) {
			subformReturnValues = currentForm.getData();
		}
	}
	
	/**
	 * Loads saved subform record formId into its subform definition and resets the commands for
	 * editing. It adds previous/next paging commands where the paging helper allows them, and
	 * opens on the first or last page. When asked, it pushes the current state and switches to
	 * state 22.
	 */
	void openSubformRecord(int formId, WorkingCopySubFormData.ComponentData subformComponentData,
			boolean pushCurrentScreenOnToReturnStack, boolean page) {
		formDiscarded = false;
		this.currentSubformComponentData = subformComponentData;
		ObservableComponentHelper.setBlockUpdateNotifications(false);

		Form subform = subformComponentData.getSubForm();
		// Clear media data left in the subform's attachment fields.
		for (int i = 0; i < subform.getComponentVector().size(); i++) {
			Object component = subform.getComponentVector().elementAt(i);
			if (component != null) {
				if (component instanceof AttachmentModel) {
					((AttachmentModel)component).clearMediaData();
				}				
			}
		}		
		FormDetailsDataObject fddo = subformComponentData.getRecordById(formId);
		// Removes commands that an earlier opening of this shared subform definition may have left
		// before adding the ones for this record.
		subform.removeCommand(ScreenCommands.JOB_REJECT);
		subform.removeCommand(ScreenCommands.SAVE_AS_DRAFT);
		subform.removeCommand(ScreenCommands.SUB_FORM_NEXT);
		subform.removeCommand(ScreenCommands.SUB_FORM_PREVIOUS);
		subform.addCommand(ScreenCommands.CANCEL);
		// Records opened from the sent folder get no save command, so they can only be viewed or
		// cancelled.
		if (!MainMenuScreen.inSentFolder())
			subform.addCommand(ScreenCommands.SUB_FORM_SAVE);
		
		addLibraryToForm(subform);
		subform.populateData(fddo.getComponentValuesLookup());

		// Set the record's document id on the top level form.
		String docid = fddo.getDocumentId();
		currentForm.setDocumentId(docid);
		subform.setEditing(true);
		subform.setSubForm(true);
		Form.setSubFormIsOpening(true);
		subform.setLogonForm(false);
		subform.setPropertyLookup(currentForm.getPropertyLookup());
		// The record set keeps the subform record and the working copy together so later saves and
		// deletes update both.
		subformRecordSet = DataEntryRecordSet.createForSubformRecord(formId, workingCopySubformData, formDetailsDataAccess);

		// apply paging
		InlineSubFormPagingHelper  pagingHelper = currentSubformComponentData.getInlineSubFormPagingHelper();
		if (pagingHelper!=null) {
			if (!pagingHelper.isOnFirstRecord()) {
				subform.addCommand(ScreenCommands.SUB_FORM_PREVIOUS);
			}
			if (!pagingHelper.isOnLastRecord()) {
				subform.addCommand(ScreenCommands.SUB_FORM_NEXT);
			}
		}
		
		// init the subform on either the last or earliest page
		if (page) {
    		subform.setToLastPage();
		} else {
			subform.setToFirstPage();
		}
    	
		if (pushCurrentScreenOnToReturnStack) {
			// The pushed state is what returnFromSubform pops to return to the parent screen.
			returnStack.push(new Integer(wmActionScreenManager.currentState));
			wmActionScreenManager.setScreen(22);
		}
	}
	
	@Deprecated
	void deprecatedNoop() {
	}
	
	/**
	 * Finds the first autosave draft, opens it through openExistingRecord and reports state 8 on
	 * success or the main-menu state on failure. With no observer it runs inline and returns the
	 * main-menu constant whatever happened. With an observer it reports through actionCompleted
	 * and returns -1, running on the queue worker when called from the UI thread.
	 */
	int prepareAutoSavedForm(final CompletedPrepareAutoSavedFormObserver observer) {
		DisplayManager.setInUnenabledMode(false);
		formDiscarded = false;

		int newState = WMActionScreenManager.STATE_MAIN_MENU;
		
		SubformComponentModel.getFddos().removeAllElements();
		SubformComponentModel.getSubformComponents().removeAllElements();

		Runnable doPrepare = new Runnable () {
			@Override
			public void run() {
				int loadErrorState = WMActionScreenManager.STATE_MAIN_MENU;
				for (Enumeration e = draftsFolder.records(); e.hasMoreElements();) {
					UserFormRecord record = (UserFormRecord)e.nextElement();
					if (record == null) {
						continue;
					}
					if (!record.isAutosave()) {
						continue;
					}
					// Clearing logonFormId makes openLogonForm skip that form afterwards, because
					// it opens only when the id is greater than 0.
					if (logonFormId != 0 && logonFormId == record.getFormId()) {
						logonFormId = 0;
					}
					if (record instanceof JobDataObject) {
						// Object type 1 opens the record as a job and 0 as a form, matching the
						// test in isJobInProgress.
						openRecordAction = new OpenRecordAction(record.getFormId(), record.getId(), 1);
					} else {
						openRecordAction = new OpenRecordAction(record.getFormId(), record.getId(), 0);
					}
					SubformComponentModel.buildingFromDrafts = true;
					
					if (!openExistingRecord()) {
						Runnable doPrepareFailure = new Runnable()
						{
							@Override
							public void run()
							{
								Application.getDisplayManager().showInformation(Application.getText("APP_FAILED_OPEN_AS"));
								showMainMenu();
							}
						};
						openRecordAction = null;
						Application.getDisplayManager().runUITaskBlocking(doPrepareFailure);

					} else {
						loadErrorState = 8;
					}
					// Only the first autosave draft is processed, whether or not it opened.
					break;
				}
				
				if (observer != null)
					observer.actionCompleted(loadErrorState);
				
			}
		};

		if (observer == null) {
			doPrepare.run();
			return newState;
		} else if (Application.getDisplayManager().isUIThread()) {
			runOnThread(doPrepare);
		} else {
			doPrepare.run();
		}
		return -1;
	}
	
	/**
	 * Returns 8 when the logon form is ready for data entry and 4 otherwise. Problems are queued
	 * with showInformationLater instead of being thrown, so the caller only needs the returned
	 * state.
	 */
	int openLogonForm() {
		String errorMessage = null;
		int nextAction = 4;

		if (logonFormId > 0) {
			try {
				openRecordAction = null;
				prepareDataEntry(logonFormId, true, false, true);
				if (currentForm.isUsable()) {
					dataEntryRecordSet = DataEntryRecordSet.createForNewForm(currentForm, mobileUsername);
					if (currentForm.containsUnsupported()) {
						errorMessage = TextHelper.formatMessage(Application.getText("APP_FORM_UNSUPPORTED_COMPONENTS"),
								brandingManager.getBrandedText(BrandingManager.TEXT_PRODUCT_NAME));
					}
					nextAction = 8;
				} else {
					Application.log(800, "Failed to display logon form: form contains unsupported components.");
					errorMessage = TextHelper.formatMessage(Application.getText("APP_LOGON_FORM_ERROR_UNSUPPORTED_COMPONENTS"),
							brandingManager.getBrandedText(BrandingManager.TEXT_PRODUCT_NAME));
				}
			} catch (DataAccessException e) {
				Application.log(1000, "Failed to display logon form.", e);
				errorMessage = Application.getText("APP_LOGON_FORM_ERROR");
			}
		}

		if (errorMessage != null) {
			Application.getDisplayManager().showInformationLater(errorMessage);
		}
		return nextAction;
	}
	
	/**
	 * Prepares a blank record of the requested form. It returns true only when the form is usable,
	 * and queues any unsupported-component or load message for display.
	 */
	boolean prepareNewForm() {
		String errorMessage = null;
		openRecordAction = null;
		boolean result = false;
		try {
			prepareDataEntry(openFormAction.getFormId(), true, false, false);
			if (currentForm != null && currentForm.containsUnsupported()) {
						errorMessage = TextHelper.formatMessage(Application.getText("APP_FORM_UNSUPPORTED_COMPONENTS"),
						brandingManager.getBrandedText(BrandingManager.TEXT_PRODUCT_NAME));
			}
			if (currentForm != null && currentForm.isUsable()) {
				dataEntryRecordSet = DataEntryRecordSet.createForNewForm(currentForm, mobileUsername);
				result = true;
			}
		} catch (DataAccessException e) {
			Application.log(900, "Failed to open form: " + openFormAction.getFormId(), e);
			errorMessage = e.getMessage();
		}
		
		if (errorMessage != null) {
			Application.getDisplayManager().showInformationLater(errorMessage);
		}
		return result;
	}
	
	/**
	 * Opens a new inbox job. It prepares the job's form, fills it from the job's values on the UI
	 * thread, then builds and saves one subform record for each pre-populated subform entry before
	 * creating the record set. On success it makes sure the job has a document id and a customer
	 * id, saving the job when either is filled in, and registers a status notification unless one
	 * is already recorded for this form, job and document.
	 */
	boolean loadJobForm() {
		ObservableComponentHelper.setBlockClearDialog(true);
		// The busy dialog is shown again before each subform step, and setBlockClearDialog keeps
		// other code from clearing it until the end of this method.
		Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE") + " ");
		Thread.yield();
		String errorMessage = null;
		boolean result = false;
		try {
			prepareDataEntry(openRecordAction.getFormID(), true, true, false);
			if (currentForm.containsUnsupported()) {
				errorMessage = TextHelper.formatMessage(Application.getText("APP_FORM_UNSUPPORTED_COMPONENTS"),
						brandingManager.getBrandedText(BrandingManager.TEXT_PRODUCT_NAME));
			}
			if (currentForm.isUsable()) {
				
				final JobDataObject job = inboxFolder.
						getJobById(openRecordAction.getRecordID());

				Runnable dorun = new Runnable()
				{
					@Override
					public void run()
					{
						currentForm.populateData(job.getComponentValuesLookup());
					}
				};
				// runUITaskBlocking waits for the population to finish before the subform values
				// are read in the loop below.
				Application.getDisplayManager().runUITaskBlocking(dorun );
				JobDataObject.PrepopulatedSubformData prepopulatedSubformData = job.getPrepopulatedSubformData();
				Enumeration e = prepopulatedSubformData.subformFieldIds();
				while (e.hasMoreElements()) {
					Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE") + " ");
					String formFieldId = (String)e.nextElement();
					ComponentModel component = currentForm.getComponentByID(formFieldId);
					if (component == null) {
						continue;
					}
					if (!(component instanceof SubformComponentModel)) {
						Application.log(900, "Error processing job " + job.getJobId() + 
								" (record " + job.getId() + "): Field \"" +
								formFieldId + "\" isn't a SubForm field!", null);
						continue;
					}
					SubformComponentModel subformComponent = (SubformComponentModel)component;
					// Points currentSubformComponentData at this field so saveFormDetails files
					// each new subform record under it.
					currentSubformComponentData = workingCopySubformData.getComponentSubFormsData(subformComponent.getIdInt());
					int count = prepopulatedSubformData.getSubformCount(formFieldId);
					try {
						Form subForm = currentForm.getSubform(subformComponent.getSubformId());
						subForm.setPropertyLookup(currentForm.getPropertyLookup());
						for (int i = 0; i < count; i++) {
							Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE") + " ");
							subForm.setPropertyLookup(currentForm.getPropertyLookup());
							subForm.initMemoryControlsFromPropertyLookup();
							PrepopulatedSubformBuilder builder = new PrepopulatedSubformBuilder(subForm,
									mobileUsername, subformComponent, prepopulatedSubformData.getSubformDetails(formFieldId, i));
							Application.getDisplayManager().runUITaskBlocking(builder);
							saveFormDetails(builder.getFormDetails());
							subForm.unprepare();
						}
					}
					catch (MissingResourceException mre) {
						Application.log(900, "Job " + job.getJobId() + " failed to pre-populate " + count + " subforms as the subform definition is missing. Subform: " +
								subformComponent.getSubformId() + ", Field: " + subformComponent.getId(), mre);
						// need to throw an exception here as this is not noticeable to the user.
						if (count > 0) {
							throw new MissingResourceException(Application.getText("APP_ERROR_LOADING_FORM_SUB_FORM"));
						}
					}
				}
				dataEntryRecordSet = DataEntryRecordSet.createForNewJob(job, subformManager);
				if (dataEntryRecordSet.verifySubformCopies()) {
					result = true;
				} else {
					errorMessage = Application.getText("APP_ERROR_LOADING_SUB_FORMS");
				}
				result = true;
			}
		} catch (DataAccessException e) {
			Application.log(900, "Error opening new job " + openRecordAction.getRecordID() +
				" (form " + openRecordAction.getFormID() + ")", e);
			errorMessage = e.getMessage();
		}

		if (errorMessage != null) {
			Application.getDisplayManager().showInformationLater(errorMessage);
		}
		else
		{		
		    String formID = "" + openRecordAction.getFormID();
		    
		    if (dataEntryRecordSet.getBase() != null && dataEntryRecordSet.getBase() instanceof JobDataObject) {
	              JobDataObject objjb = (JobDataObject)(dataEntryRecordSet.getBase());
	              String JobID = "" + objjb.getJobId();
				  
	              String customerFragment = "" + objjb.getCustomerId();
	              if (isCn1WP8)
					if (wpOldArch)
						((JobDataObject)(dataEntryRecordSet.getBase())).ressignDocumentId();

				  String UDI = ((JobDataObject)(dataEntryRecordSet.getBase())).getDocumentId();
	              // An empty id, or one containing UNSET, is replaced and persisted before the
	              // notifier uses it.
	              if (UDI.length() == 0 || UDI.indexOf("UNSET") != -1)
	              {
	            	  ((JobDataObject)(dataEntryRecordSet.getBase())).assignDocumentId();
						saveJobDetails((JobDataObject)(dataEntryRecordSet.getBase()), true);	
						UDI = ((JobDataObject)(dataEntryRecordSet.getBase())).getDocumentId();
					  
				  }
	              
				// Fall back to the form's customer id when the job has none
				if (customerFragment.length() == 0) {
					JobDataObject jdo = (JobDataObject)(dataEntryRecordSet.getBase());
					int formID2 = jdo.getFormId();
					try {
						customerFragment = formManager.getForm(formID2).getCustomerId();
						jdo.setCustomerId(customerFragment);
						saveJobDetails(jdo, true); 
					} catch (Exception e) {}
				}
	              
					// The notifier's record of the current form, job and document prevents adding
					// a second notification when the same job is loaded again.
					boolean dup = NonSyncNotifier.getInstance().checkCurrentFormHasNotified(formID, JobID, UDI);
					if (dup == false){
						if (isCn1WP8)
						{
							if (wpOldArch)
							{
								((JobDataObject)(dataEntryRecordSet.getBase())).ressignDocumentId();
								UDI = ((JobDataObject)(dataEntryRecordSet.getBase())).getDocumentId();
							}
						}
					  LocationInformation locationInfo = getApplication().getCurrentForm().getLocation();
					  NonSyncNotifier.getInstance().addItem(UDI, JobID, formID, customerFragment, 8, locationInfo) ;
					  if (isCn1WP8)
					  {
						  if (wpOldArch)
							((JobDataObject)(dataEntryRecordSet.getBase())).ressignDocumentId();
					  }
					  NonSyncNotifier.getInstance().setCurrentFormHasNotifiedDetails(formID, JobID, UDI, customerFragment);
					}
		    }
		
		}
		
		Thread.yield();
		ObservableComponentHelper.setBlockClearDialog(false);
		return result;
	}
	
	
	/**
	 * Loads only the form definition, without prepareDataEntry, so commands and property lookups
	 * are not reset. It then builds the job's record set and a fresh working copy.
	 */
	boolean loadJobRejectForm() {
		String errorMessage = null;
		boolean result = false;
		try {
			currentForm = formManager.getForm(openRecordAction.getFormID());
			
			dataEntryRecordSet = DataEntryRecordSet.createForNewJob(
					inboxFolder.getJobById(openRecordAction.getRecordID()),subformManager);
			workingCopySubformData = WorkingCopySubFormData.createForForm(currentForm);
			result = true;
		} catch (DataAccessException e) {
			Application.log(900, "Error opening new job " + openRecordAction.getRecordID() +
				" (form " + openRecordAction.getFormID() + ")", e);
			errorMessage = e.getMessage();
		}

		if (errorMessage != null) {
			Application.getDisplayManager().showInformationLater(errorMessage);
		}
		return result;
	}
	
	/**
	 * Like loadJobRejectForm but without a new subform working copy. Errors are shown later rather
	 * than returned.
	 */
	void loadNewJobForm() {
		String errorMessage = null;
		try {
			currentForm = formManager.getForm(openRecordAction.getFormID());	
			
			dataEntryRecordSet = DataEntryRecordSet.createForNewJob(
					inboxFolder.getJobById(openRecordAction.getRecordID()), subformManager);
		} catch (DataAccessException e) {
			Application.log(900, "Error opening new job " + openRecordAction.getRecordID() +
				" (form " + openRecordAction.getFormID() + ")", e);
			errorMessage = e.getMessage();
		}

		if (errorMessage != null) {
			Application.getDisplayManager().showInformationLater(errorMessage);
		}
	}

	/**
	 * Reopens a saved job or form. Jobs prepare the form before building the record set; forms
	 * build it first because the logon flag comes from their autosave. A record whose upload has
	 * started opens only from the sent folder. The subform working copy is rebuilt from ownership
	 * data, and a count mismatch is reported unless the record is an autosave. Values and job
	 * subforms are applied on the UI thread.
	 */
	boolean openExistingRecord() {
		String errorMessage = null;
		boolean success = true;
		try {
			if (isJobInProgress()) {
				prepareDataEntry(openRecordAction.getFormID(), false, true, false);
				// Prevent inbox items entering draft state if upload started.
				dataEntryRecordSet = DataEntryRecordSet.createForJobRecord(
						openRecordAction.getRecordID(), jobDataAccess, subformManager);
				JobDataObject jobBase = (JobDataObject)(dataEntryRecordSet.getBase());

				if (jobBase.getUploadStarted() && !MainMenuScreen.inSentFolder()) {
					Application.getDisplayManager().showInformation(
							Application.getText("APP_UNABLE_PENDING_UPLOAD"));
					return false;
				}
				
			} else {
				
				dataEntryRecordSet = DataEntryRecordSet.createForFormRecord(
						openRecordAction.getRecordID(), formDetailsDataAccess, subformManager);
				FormDetailsDataObject formBase = (FormDetailsDataObject)(
						dataEntryRecordSet.getBase());
				if (formBase.uploadStarted() && !MainMenuScreen.inSentFolder()) {
					Application.getDisplayManager().showInformation(
							Application.getText("APP_UNABLE_PENDING_UPLOAD"));
					return false;
				}
				prepareDataEntry(openRecordAction.getFormID(), false, false,
						((FormDetailsDataObject)dataEntryRecordSet.getAutosave()).isLogonForm());
			}
		
			final UserFormRecord autosave = dataEntryRecordSet.getAutosave();
			SubformOwnershipData ownershipData = autosave.getSubformsData();
			workingCopySubformData = subformManager.createWorkingCopyData(currentForm, ownershipData);
			boolean subformCountsMatch = workingCopySubformData.getAllSubFormRecordsCount() == ownershipData.getSubformRecordCount();
			// An autosave skips the subform checks. Otherwise the copies must verify and the
			// counts must match for the open to count as clean.
			if (dataEntryRecordSet.verifySubformCopies() && subformCountsMatch || (autosave.isAutosave())) {
				errorMessage = null;
			} else {
				errorMessage = Application.getText("APP_ERROR_LOADING_SUB_FORMS");
			}
			Runnable r = new Runnable(){
				@Override
				public void run() {
					currentForm.populateData(autosave.getComponentValuesLookup());
					// UNSET is the placeholder kept when the autosave is neither a form nor a job
					// record.
					String docid = "UNSET";
					if (autosave !=  null && autosave instanceof FormDetailsDataObject){
						FormDetailsDataObject fddo = (FormDetailsDataObject) autosave;
						docid = fddo.getDocumentId();
					} else if (autosave != null && autosave instanceof JobDataObject){
						JobDataObject jdo = (JobDataObject) autosave;
						docid = jdo.getDocumentId();
					}
					currentForm.setDocumentId(docid);
					
					if (dataEntryRecordSet!= null && dataEntryRecordSet.getBase().getFormBackgroundSoundId() != null && dataEntryRecordSet.getBase().getFormBackgroundSoundId().length() > 0) {
						currentForm.setFormBackgroundSoundId(dataEntryRecordSet.getBase().getFormBackgroundSoundId());
					}
					
					if (isJobInProgress()) {
						JobDataObject job = (JobDataObject)(dataEntryRecordSet.getBase());
						JobDataObject.PrepopulatedSubformData prepopulatedSubformData = job.getPrepopulatedSubformData();

						Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
						Enumeration e = prepopulatedSubformData.subformFieldIds();
						while (e.hasMoreElements()) {
							String formFieldId = (String)e.nextElement();
							ComponentModel component = currentForm.getComponentByID(formFieldId);
							if (component == null) {
								continue;
							}
							if (!(component instanceof SubformComponentModel)) {
								Application.log(900, "Error processing job " + job.getJobId() + 
										" (record " + job.getId() + "): Field \"" +
										formFieldId + "\" isn't a SubForm field!", null);
								continue;
							}
							SubformComponentModel subformComponent = (SubformComponentModel)component;
							currentSubformComponentData = workingCopySubformData.getComponentSubFormsData(subformComponent.getIdInt());
							int count = prepopulatedSubformData.getSubformCount(formFieldId);
							try {
								Form subForm = currentForm.getSubform(subformComponent.getSubformId());
								subForm.setPropertyLookup(currentForm.getPropertyLookup());
								// Unlike loadJobForm, the subforms rebuilt here are not saved,
								// because the stored subform records already exist.
								for (int i = 0; i < count; i++) {
									subForm.setPropertyLookup(currentForm.getPropertyLookup());
									subForm.initMemoryControlsFromPropertyLookup();
									PrepopulatedSubformBuilder builder = new PrepopulatedSubformBuilder(subForm,
											mobileUsername, subformComponent, prepopulatedSubformData.getSubformDetails(formFieldId, i));
									Application.getDisplayManager().runUITaskBlocking(builder);
									subForm.unprepare();
								}
							}
							catch (MissingResourceException mre) {
								Application.log(900, "Job " + job.getJobId() + " failed to pre-populate " + count + " subforms as the subform definition is missing. Subform: " +
										subformComponent.getSubformId() + ", Field: " + subformComponent.getId(), mre);
							}
						}
					}
				}
			};
			Application.getDisplayManager().runUITaskBlocking(r);
		} catch (DataAccessException e) {
			String detailsMessage;
			// The log detail names the most specific action available: the job, the pending new
			// form, or the record.
			if (isJobInProgress()) {
				detailsMessage = "Failed to open job: " + openRecordAction.getRecordID() +
					" (form " + openRecordAction.getFormID() + ")";
			} else if (openFormAction != null) {
				detailsMessage = "Failed to open form: " + openFormAction.getFormId();
			} else if (openRecordAction == null) {
				detailsMessage = "Failed to open form";
			} else {
				detailsMessage = "Failed to open record: " + openRecordAction.getRecordID();
			}
			Application.log(900, detailsMessage, e);
			errorMessage = e.getMessage();
			success = false;
		}
		catch (Exception e)
		{
			// Any other failure is logged and reported as false without a message to the user.
			Application.log(900, "Failed to open record", e);
			return false;
		}

		if (errorMessage != null) {
			Application.getDisplayManager().showInformationLater(errorMessage);
		}
		return success;
	}

	/**
	 * Handles the logon form's commands and buttons. Trial mode and online logon run as busy tasks
	 * ending in state 23; offline logon jumps to state 23 directly.
	 */
	void handleLogonAction(UserAction action, Form testForm) {
		if (action == ScreenCommands.EXIT) {
			wmActionScreenManager.setScreen(WMActionScreenManager.STATE_END);
		} else if (action == trialModeAction) {

			lastLogonTime = DateTime.now();
			mobileUsername = Application.getText("APP_LOGON_TRIAL_MODE_USERNAME"); 
			mobilePassword = Application.getText("APP_LOGON_TRIAL_MODE_PASSWORD"); 

			runBusyTask(Application.getText("APP_LOGGING_ON_MESSAGE"), 23);
		} else if (action == ScreenCommands.LOGON) {
			Hashtable formData = testForm.getData();
			// Fields 1 and 2 are the username and password boxes built by createLogonForm. The
			// username is lowercased before any comparison or encryption.
			String enteredUsername = ((String)formData.get("1")).toLowerCase();
			String enteredPassword = (String)formData.get("2");
			if (enteredUsername.length() == 0 || enteredPassword.length() == 0) {
				Application.getDisplayManager().showInformation("Enter a Username and Password");
				return;
			}
			// When validation fails, the validation messages already queued are shown, unless both
			// fields are still empty.
			if (!testForm.validate()) {
				if ((enteredUsername.length() == 0) && (enteredPassword.length() == 0)) {
					// do nothing the user hasn't entered anything yet
				} else { 
					// The user will have been advised via the validation
					Application.getDisplayManager().triggerDeferredMessages();
				}
				return;
			}
			String encryptedPassword = Security.TEA.byteArrayToHexString(new Security.TEA(enteredUsername).encrypt(enteredPassword.getBytes()));
			if (brandingManager.hasRememberMe()) {
				rememberMe = LogicalComponentUtils.getStringState((String)formData.get("3"));
			} else {
				rememberMe = false;
			}
			if (debugMode) {
				gatewayURL = (String)formData.get("4");
			    mediaDownloadURL = (String)formData.get("5");
			    mediaUploadURL = (String)formData.get("6");
			}
			// Without a network, a match with the last stored credentials logs on locally and goes
			// straight to state 23 with no server request.
			if (!Application.getHost().hasNetwork() &&
					enteredUsername.equals(lastUsername) &&
					encryptedPassword.equals(passwordEncrypted)) {
				lastLogonTime = DateTime.now(); 
				mobileUsername = enteredUsername;
				mobilePassword = enteredPassword;
				wmActionScreenManager.setScreen(23);
				return;
			}
			
			// When the host refuses a connection, the logon stops silently here.
			if (!Application.getHost().isConnectionAllowed())
			{
				return;
			}

			mobileUsername = enteredUsername;
			// The username sent to the server goes through Utils.encode; the offline path above
			// keeps the lowercased text as typed.
			mobileUsername = Utils.encode(mobileUsername);
			mobilePassword = enteredPassword;
			runBusyTask(Application.getText("APP_LOGGING_ON_MESSAGE"), 23);
		} else if (action == ScreenCommands.NETWORK_TEST) {
			wmActionScreenManager.setScreen(9);
		} else if (action == ScreenCommands.SUPPORT) {
			try {
				wmActionScreenManager.setScreen(16);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Maps each main menu action to a screen state. Actions that load data or use the network go
	 * through runBusyTask, while the others switch screens directly. Exit and logout ask about
	 * uploading first only when there is a token, the user has not logged out and the outbox has
	 * items.
	 */
	void handleMainMenuAction(UserAction action) {
		int nextState;
		String message;
		if (action == MainMenuScreen.ACTION_FORMS) {
			message = Application.getText("COMMON_LOADING");
			nextState = 7;
		} else if (action == MainMenuScreen.ACTION_SYNCHRONIZE) {
			// Synchronize needs an online logon (syncOption 2 and a token); an offline session
			// sees the not-logged-in message instead.
			if (wmActionScreenManager.syncOption != 2 || accessToken == null) {
				Application.getDisplayManager().showInformation(Application.getText("APP_NOT_LOGGED_IN"));
				return;
			}
			if (!Application.getHost().isConnectionAllowed())
				return;
			
			// Lets the user cancel the upload with back while synchronizing.
			currentBackHandler = new BackHandlerOnSync();
			
			message = Application.getText("APP_SYNCHRONIZING_MESSAGE");
			nextState = 6;
		} else if (action == MainMenuScreen.ACTION_HELP) {
			wmActionScreenManager.setScreen(5);
			return;
		} else if (action == MainMenuScreen.ACTION_DOCUMENTS) {
			CustomScreen customScreen = CustomScreen.FULL_LIBRARY;
			// A custom screen registered for the full library replaces the built-in library state
			// 26.
			if (CustomScreenLauncher.existsFor(customScreen)) {
				CustomScreenLauncher.launch(customScreen);
			}
			else {
				wmActionScreenManager.setScreen(26);
			}
			return;
		} else if (action == MainMenuScreen.ACTION_EXIT) {
			mediaManager.cleanUpTemporaryMediaFiles();
			if ((accessToken == null) || outboxFolder.size() == 0 || loggedOut) {
				wmActionScreenManager.setScreen(WMActionScreenManager.STATE_END);
				return;
			}
			Application.getDisplayManager().showPrompt(
				Application.getText("APP_EXIT_NEED_SYNCHRONIZE"),
				Application.getText("APP_EXIT_UPLOAD_VERB"),
				Application.getText("APP_MENU_EXIT"),
				new UserActionListener() {
					@Override
					public boolean isBusy() {
						return false;
					}
					@Override
					public void userAction(UserAction action, UserActionSource source) {
						// OK uploads and then continues to state 10 if a connection is allowed;
						// cancel exits without uploading.
						if (action == DisplayManager.CONFIRMATION_OK) {
							if (Application.getHost().isConnectionAllowed())
							{
								runBusyTask(Application.getText("APP_SYNCHRONIZING_MESSAGE"), 10);
							}
						} else if (action == DisplayManager.CONFIRMATION_CANCEL) {
							DisplayManager.setInUnenabledMode(false);
							wmActionScreenManager.setScreen(WMActionScreenManager.STATE_END);
						}
					}
				});
			return;
		} else if (action == MainMenuScreen.ACTION_INBOX) {
			message = Application.getText("COMMON_LOADING");
			nextState = 11;
		} else if (action == MainMenuScreen.ACTION_OUTBOX) {
			// Marks the outbox as opened. The background upload loop skips its pass while a Form
			// is on screen and this flag is set.
			WMSyncManager.outboxOpened = true;
			wmActionScreenManager.setScreen(13);
			return;
		} else if (action == MainMenuScreen.ACTION_DRAFT) {
			wmActionScreenManager.setScreen(19);
			return;
		} else if (action == MainMenuScreen.ACTION_SENT) {
			wmActionScreenManager.setScreen(27);
			return;
		} else if (action == MainMenuScreen.ACTION_BACKUP) {
			wmActionScreenManager.setScreen(28);
			return;
		} else if (action == MainMenuScreen.ACTION_RESTORE) {
			wmActionScreenManager.setScreen(29);
			return;
		} else if (action == MainMenuScreen.ACTION_LOGOUT) {
			if ((accessToken == null) || outboxFolder.size() == 0 || loggedOut) {
				wmActionScreenManager.setScreen(WMActionScreenManager.STATE_LOGON_DIALOGUE);
				attemptGarbageCollection();
				return;
			}
			mediaManager.cleanUpTemporaryMediaFiles();
			Application.getDisplayManager().showPrompt(
				Application.getText("APP_EXIT_NEED_SYNCHRONIZE"),
				Application.getText("APP_EXIT_UPLOAD_VERB"),
				Application.getText("APP_MENU_LOGOUT"),
				new UserActionListener() {
					@Override
					public boolean isBusy() {
						return false;
					}
					@Override
					public void userAction(UserAction action, UserActionSource source) {
						if (action == DisplayManager.CONFIRMATION_OK) {
							MainMenuScreen.screenHasBeenDisplayed = false;
							if (Application.getHost().isConnectionAllowed())
							{
								runBusyTask(Application.getText("APP_SYNCHRONIZING_MESSAGE"), 25);
							}
						} else if (action == DisplayManager.CONFIRMATION_CANCEL) {
							DisplayManager.setInUnenabledMode(false);
							wmActionScreenManager.setScreen(WMActionScreenManager.STATE_LOGON_DIALOGUE);
						}
					}
				});
			return;
		} else {
			return;
		}
		runBusyTask(message, nextState);
	}

	/**
	 * Merges subform results back into the parent. For jobs, the returned values are written into
	 * the autosave's job components, creating editable ones as needed; for forms the returned
	 * table is used as it is. Without an observer it repopulates on the UI thread unless discarded
	 * and returns the popped state. With an observer it runs on the queue worker or inline, passes
	 * the popped state (0 if the stack is empty) and returns -1.
	 */
	int returnFromSubform(final boolean subformDiscarded,
			final CompletedProcessReturnFromSubFormObserver observer) {
		DisplayManager.returningFromSubform = true;

		Hashtable subformData = null;
		if (isJobInProgress()) {
			subformData = dataEntryRecordSet.getAutosave().getComponentValuesLookup();	
			for (Enumeration e = subformReturnValues.keys(); e.hasMoreElements();) {
				String componentId = (String)e.nextElement();
				
				if (!componentId.endsWith("\u0091")) {
					JobComponent component = (JobComponent)subformData.get(componentId);
					if (component == null) {
						// No job component exists for this id yet, so build an editable one.
						JobComponentBuilder builder = new JobComponentBuilder(componentId);
						builder.setUserEditable(true);
						component = builder.buildComponent();
						
					}
					component.setValue((String)subformReturnValues.get(componentId));
					final String isExpOverridden = componentId + "\u0091";
					if (subformData.containsKey(isExpOverridden)) {
						component.setExpressionOverridden(((String)subformData.get(isExpOverridden)).equalsIgnoreCase("f"));
					}
					subformData.put(componentId, component);
				}
			}
		} else {
			subformData = subformReturnValues;
		}

		if (observer == null) {
			if (!subformDiscarded) {
				final Hashtable guiSubformData = subformData;
				 Runnable forgui = new Runnable() {
					 @Override
					 public void run() {
						 currentForm.populateData(guiSubformData);
						 if (dataEntryRecordSet.getAutosave() != null && dataEntryRecordSet.getAutosave() instanceof FormDetailsDataObject) {
							 currentForm.setDocumentId(((FormDetailsDataObject)dataEntryRecordSet.getAutosave()).getDocumentId());
						 }
					}
				 }; 
			     Application.getDisplayManager().runUITaskBlocking(forgui);
			}
			return ((Integer)returnStack.pop()).intValue();
		} else {
			Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
			final Hashtable f_subformData = subformData;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (!subformDiscarded) {
						currentForm.populateData(f_subformData);
						if (dataEntryRecordSet.getAutosave() != null && dataEntryRecordSet.getAutosave() instanceof FormDetailsDataObject) {
							currentForm.setDocumentId(((FormDetailsDataObject)dataEntryRecordSet.getAutosave()).getDocumentId());
						}
					}
					if (observer != null) {
						try {
							int wmNewState = ((Integer)returnStack.pop()).intValue();
							observer.actionCompleted(wmNewState);
						} catch (EmptyStackException e) { 
							observer.actionCompleted(0);
						}
												
						// The dialogue is left open while a classic subform is still showing its
						// building message.
						if (!Application.getDisplayManager().getCurrentBusyMessage().equals(ClassicSubformModel.buildingMessage)) {
							Application.getDisplayManager().clearDialogue();
						}
					}
				}
			};

			if (Application.getDisplayManager().isUIThread()) {
				runOnThread(r);
			} else {
				r.run();
				blockThreadBusyKill = false;
			}
		}
		return -1;
	}

	/**
	 * A changed URL is flagged for saving and processed as a busy task; an unchanged or missing
	 * URL switches straight to the given state.
	 */
	void saveGatewayUrl(Form testForm, int mainProcessingState) {
		Hashtable formData = testForm.getData();
		String newURL = (String)formData.get("url");
		if (newURL != null && !newURL.equals(gatewayURL)) {
			gatewaySaveRequired = true;
			gatewayURL = newURL;
			runBusyTask(Application.getText("APP_SAVING_MESSAGE"), mainProcessingState);
		} else {
			wmActionScreenManager.setScreen(mainProcessingState);
		}
	}

	/**
	 * Removes records from the folders and deletes them from their stores. Records with id 0 were
	 * never stored and are skipped. With disposableDataAccess, the record named by
	 * getAutosaveBaseRecordId is purged too. Form ids are purged in one call and then dropped from
	 * the current subform data and the subform manager; job ids follow. A store failure throws
	 * ApplicationException, so job ids stay unpurged if the form purge fails.
	 */
	void purgeUserFormRecords(Enumeration records, boolean disposableDataAccess) {
		if (records == null) {
			Application.log(1000, "purgeUserFormRecords got a null");
			return;
		}

		Vector formIds = new Vector();
		Vector jobIds = new Vector();
		while (records.hasMoreElements()) {
			UserFormRecord record = (UserFormRecord)records.nextElement();
			if (record.getId() == 0) {
				continue;
			}
			if (record instanceof FormDetailsDataObject) {
				formIds.addElement(new Integer(record.getId()));
				if (disposableDataAccess && record.getAutosaveBaseRecordId() != 0) {
					formIds.addElement(new Integer(record.getAutosaveBaseRecordId()));
					removeSavedFormFromFolder(record.getAutosaveBaseRecordId());
				}
			} else if (record instanceof JobDataObject) {
				jobIds.addElement(new Integer(record.getId()));
				if (disposableDataAccess && record.getAutosaveBaseRecordId() != 0) {
					jobIds.addElement(new Integer(record.getAutosaveBaseRecordId()));
					removeSavedJobFromFolder(record.getAutosaveBaseRecordId());
				}
			} else {
				// An unsupported record type stops before any store purge, though the records
				// handled earlier have already left their folders.
				throw new IllegalArgumentException("No support for " + record.getClass());
			}
			removeSavedRecordFromFolder(record);
			
			attemptGarbageCollection();
		}
		
		
		if (formIds.size() > 0) {
				try {
					formDetailsDataAccess.open();
					try {
						formDetailsDataAccess.purge(formIds);
					}
					finally {
						formDetailsDataAccess.close();
					}
				}
				catch (Exception e) {
					throw new ApplicationException(Application.getText("APP_ERROR_DATA"), e);
				}
			
			if (currentSubformComponentData != null) {
				currentSubformComponentData.removeRecordsById(formIds.elements());
			}
			for (Enumeration e = formIds.elements(); e.hasMoreElements();) {
				subformManager.removeRecordById(((Integer)e.nextElement()).intValue());
				
				attemptGarbageCollection();
			}
		}
		subformManager.clearCache();

		if (jobIds.size() > 0) {
			try {
				jobDataAccess.open();
				try {
					jobDataAccess.purge(jobIds);
				}
				finally {
					jobDataAccess.close();
				}
			}
			catch (Exception e) {
				throw new ApplicationException(Application.getText("APP_ERROR_DATA"), e);
			}
		}
	
	}
	
	/**
	 * Like runBusyTask but without a message; the busy dialogue is cleared as soon as the display
	 * manager returns.
	 */
	void runQuickBusyTask(String message, int nextState) {
		busy = true;
		wmActionScreenManager.nextState = nextState;
		Application.getDisplayManager().runBusyTaskQuick(this);
		Application.getDisplayManager().clearBusyDialogue();
	}

	/**
	 * Synchronized on this instance, so two saves cannot interleave. Each record gets the current
	 * subform ownership if it is top-level, is saved, and is moved to the folder for its status.
	 * Job save failures other than ApplicationException are swallowed, and an
	 * IllegalStateException ends the loop quietly. Stale draft autosaves are removed afterwards.
	 */
	synchronized void saveUserFormRecords(Enumeration userFormRecords) {
		if (userFormRecords == null) {
			Application.log(1000, "saveUserFormRecords got a null");
			return;
		}
		try {
			while (userFormRecords.hasMoreElements()) {
				UserFormRecord userFormRecord = (UserFormRecord)userFormRecords.nextElement();
				if (userFormRecord == null) {
					continue;
				}
				if (!userFormRecord.isSubform() && workingCopySubformData != null) {
					userFormRecord.setSubformsData(
						SubformOwnershipData.createFromWorkingCopyData(workingCopySubformData));
				}
				if (userFormRecord instanceof FormDetailsDataObject) {
					saveFormDetails((FormDetailsDataObject)userFormRecord);
				} else if (userFormRecord instanceof JobDataObject) {
					try
					{
						saveJobDetails((JobDataObject)userFormRecord);
					}
					catch (ApplicationException ae)
					{
						throw ae;
					}
					catch (Exception e)
					{
					}
				} else {
					throw new IllegalArgumentException("Not implemented for class: " + userFormRecord.getClass().getName());
				}
				// Overwritten for each record, so only the last record decides. It is true when
				// that record has status 2 and the current form auto-uploads.
				autoUploadPending = (userFormRecord.getRecordStatus() == 2) && currentForm.isAutoUpload();
				removeSavedRecordFromFolder(userFormRecord);
				addRecordToFolder(userFormRecord);
				
				attemptGarbageCollection();
				
			}
		}
		catch (IllegalStateException e1) {
			
		}
		// The draft autosave may not have been closed successfully, so remove any stale ones here.
		cleanupDraftAutosave();
	}
	

	/**
	 * Copies the form's values and metadata into the record. Form and job records get the status
	 * and a document id and use the CN1 value copy; other types only copy their values. Timestamp
	 * and location are set only when the form is not editing, the background sound only when the
	 * record has none, and job status follows record status 1 or 2. Any other status leaves the
	 * job status alone.
	 */
	void updateRecordFromForm(UserFormRecord userFormRecord, Form userForm,
			WorkingCopySubFormData subformData, int recordStatus) {
		if ((userFormRecord != null) && userFormRecord instanceof FormDetailsDataObject
			|| (userFormRecord != null) && userFormRecord instanceof JobDataObject) {
			userFormRecord.setRecordStatus(recordStatus);
		}
		if ((userFormRecord != null) && (userFormRecord instanceof FormDetailsDataObject)) {
			FormDetailsDataObject formDetails = (FormDetailsDataObject)userFormRecord;
			formDetails.updateComponentValuesCN1(userForm);
			formDetails.assignDocumentId();
		} else if ((userFormRecord != null) && (userFormRecord instanceof JobDataObject)) {
			JobDataObject jobDetails = (JobDataObject)userFormRecord;
			jobDetails.updateComponentValuesCN1(userForm);
			jobDetails.assignDocumentId();
		} else if (userFormRecord != null) {
			userFormRecord.updateComponentValues(userForm);
		}
		if (userFormRecord != null) {
			userFormRecord.setTags(userForm.tags());
			userFormRecord.setSubformsData(
				SubformOwnershipData.createFromWorkingCopyData(subformData));
			if (!userForm.isEditing()) {
				userFormRecord.setTimestamp(DateTime.now());
				userFormRecord.setLocation(userForm.getLocation());
			}
			if (userFormRecord.getFormBackgroundSoundId().length() == 0) {
				userFormRecord.updateBackgroundSoundData(userForm.getBackgroundSoundId());
			}
			if (userFormRecord instanceof JobDataObject) {
				JobDataObject jobDetails = (JobDataObject)userFormRecord;
				int jobStatus;
				switch (recordStatus) {
					case 1:
						jobStatus = JobDataObject.JOB_STATUS_ON_DEVICE;
						break;
					case 2:
						jobStatus = JobDataObject.JOB_STATUS_COMPLETED;
						break;
					default:
						return;
				}
				jobDetails.setJobStatus(jobStatus);
			}
		}
	}
	
	/**
	 * Changes only the status, the subform ownership and, for forms, the document id; the field
	 * values stay as they were stored.
	 */
	void updateRecordStatus(UserFormRecord userFormRecord, Form userForm,
			WorkingCopySubFormData subformData, int recordStatus) {
		if (userFormRecord == null) {
			return;
		}
		if (userFormRecord instanceof FormDetailsDataObject) {
			((FormDetailsDataObject)userFormRecord).assignDocumentId();
		}
		userFormRecord.setRecordStatus(recordStatus);
		userFormRecord.setSubformsData(SubformOwnershipData.createFromWorkingCopyData(subformData));
	}
	
	void upgradeData() {
		Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_UPGRADING_DATA"));
		 boolean success = true;
		 // The single & makes all four steps run even after one fails, so every store gets its
		 // upgrade or repair attempt.
		 success = upgradePurgeFormDefinitions() 
				   & upgradeDataAccess()
				   & upgradePurgeLegacyOrphanSubforms()
				   & upgradeSubformOwnershipData();
		
		if (!success) {
			Application.getDisplayManager().showInformationLater(Application.getText("APP_ERROR_DATA_REPAIRED"));
		}
	}	
	
	
	// Add library to the passed form
	public void addLibraryToForm(Form frm) {
		Vector entries = LibraryManager.getInstance().getAllEntries();
		if (supportCraftManual && entries != null && entries.size() > 0 && frm.getId()!= 0) {
			frm.addCommand(ScreenCommands.LIBRARY);
		}
	}

	@Override
	public Screen buildNextScreen() {
		return wmActionScreenManager.buildNextScreen();
	}

	
	/**
	 * The drafts state shares the live drafts folder and job store rather than a snapshot.
	 */
	public DraftsState createDraftsState()
	{
		return new DraftsState(getDraftsFolder(), jobDataAccess, getFormManager(), wmActionScreenManager.stateManager);
	}


	/**
	 * Builds the sent list. Jobs show their one-line summary without midnight time parts, and
	 * forms show "day-MM-year HH:mm name". Autosaves are wrapped in the autosave caption, and
	 * status 7 records get "- Copy" appended. Each item carries its document id and form id.
	 */
	public Screen createSentScreen() {
		ItemListScreen screen = Application.getDisplayManager().getUIFactory().createItemListScreen();
		screen.setTitle(Application.getText("APP_SENT_LIST_TITLE"));
		screen.setTitleImageFilename("sent.png");

		for (Enumeration e = sentFolder.records(); e.hasMoreElements();) {
			UserFormRecord formRecord = (UserFormRecord)e.nextElement();
			if (formRecord == null) {
				continue;
			}
			String summary;
			OpenRecordAction action = null;
			boolean markable = formRecord.isAutosave();
			boolean autoUpload = formManager.isFormAutoUpload(formRecord.getFormId());
			
			String iconFilename;

			boolean isLogonForm;
			if (formRecord instanceof JobDataObject) {
				isLogonForm = false;
				JobDataObject jobDataObject = (JobDataObject)formRecord;
				action = new OpenRecordAction(jobDataObject.getFormId(), jobDataObject.getId(), 1);
				summary = jobDataObject.getSingleLineSummary();
				summary = Strings.replaceAll(summary, "T00:00:00.000", "");
				iconFilename = getIconFilename(true, autoUpload, false, formRecord.isAutosave());
			} else if (formRecord instanceof FormDetailsDataObject) {
				FormDetailsDataObject formDetailsDataObject = (FormDetailsDataObject)formRecord;
				isLogonForm = formDetailsDataObject.isLogonForm();
				action = new OpenRecordAction(formDetailsDataObject.getFormId(), formDetailsDataObject.getId(), 0);

				DateTime timeStamp = formDetailsDataObject.getTimestamp();
				// Month and year are adjusted by 1 and 1900 and hours and minutes are zero-padded.
				// For example, hour 7, minute 5 and month value 2 give "07:05" and "03". The day
				// is not padded.
				int mth = timeStamp.getMonth() + 1;
				String sMonth = "" + mth;
				if (mth < 10) {
					sMonth = "0" + mth;
				}
				int day = timeStamp.getDay();
				int year = timeStamp.getYear() + 1900;
				int minute = timeStamp.getMinutes();
				int hour = timeStamp.getHours();
				
				String sHour = hour + "";
				if (hour < 10) {
					sHour = "0" + hour;
				}
				String sMin = minute + "";
				if (minute < 10) {
					sMin = "0" + minute;
				}
				summary = day + "-" + sMonth + "-" + year + " " + sHour + ":" +
					sMin + " " + formManager.getFormName(formDetailsDataObject.getFormId());
				summary = renameSummary(summary, formRecord);

				
				iconFilename = getIconFilename(false, autoUpload, isLogonForm, false);
				
				
				// Logon forms are not markable.
				if (!isLogonForm) {
					// Non-logon forms end up markable; logon forms keep their autosave flag.
					markable = markable | true;
				}

			} else {
				Application.log(1000, "Unknown record type in sent: \"" + formRecord.getClass() + "\".", null);
				iconFilename = "";
				summary = "";
			}
			// Indicate autosave drafts
			if (formRecord.isAutosave()) {
				summary = TextHelper.formatMessage(Application.getText("APP_AUTOSAVE_FORM_SUMMARY"), summary);
			}
			
			if (formRecord.getRecordStatus() == 7) {
				summary = summary + "- Copy";
			}
			final ItemListScreen.Item item = screen.addItem(summary, iconFilename, action, markable);
			if (formRecord instanceof FormDetailsDataObject) {
				item.setDocumentId(((FormDetailsDataObject)formRecord).getDocumentId());
				item.setFormId("" + formRecord.getFormId());
			} else if (formRecord instanceof JobDataObject) {
				item.setDocumentId(((JobDataObject)formRecord).getDocumentId());
				item.setFormId("" + formRecord.getFormId());
			}
			item.setMarkable(markable);
		}
		
		screen.addScreenCommand(ScreenCommands.CHECK_STATUS);
	
		screen.addBack();
		screen.setSelectItemTitle(Application.getText("COMMON_EDIT"));

		screen.setUserActionListener(this);
		return screen;
	}
	
	public void deleteBackgroundAudio() {
		Application.getDisplayManager().deleteBackgroundAudio();
	}

	/**
	 * Runs the builder on the calling thread instead of through runUITaskBlocking as the job
	 * loaders do.
	 */
	public void doPrepopulatedSubformBuilderAction(Form subForm, String mobileUsername,
			SubformComponentModel subformComponent, Hashtable subformDetail) {
		PrepopulatedSubformBuilder builder = new PrepopulatedSubformBuilder(subForm,
				mobileUsername, subformComponent, subformDetail);
		builder.run();
	}
	
	public void forceAutoSaveNow()
	{
		Application.log(800, "Force Autosave end");
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public BrandingManager getBrandingManager() {
		return brandingManager;
	}

	public Form getCurrentForm() {
		return currentForm;
	}

	/**
	 * Returns null for a null component. Otherwise workingCopySubformData must already exist.
	 */
	public WorkingCopySubFormData.ComponentData getCurrentFormSubFormComponentData(SubformComponentModel subformComponent) {
		if (subformComponent != null) {
			return workingCopySubformData.getComponentSubFormsData(subformComponent.getIdInt());
		}
		return null;
	}

	public Form getCurrentJobSummaryForm() {
		return currentJobSummaryForm;
	}
	public DataSourceManager getDataSourceManager() {
		return dataSourceManager;
	}
	public FormRecordFolder getDraftsFolder() {
		return draftsFolder;
	}

	public FormDataAccess getFormDataAccess() {
		return formDataAccess;
	}
	
	public FormDetailsDataAccess getFormDetailsDataAccess() {
		return formDetailsDataAccess;
	}
	
	public FormManager getFormManager() {
		return formManager;
	}
	public String getGatewayURL() {
		return getHost().modifyURL(gatewayURL);
	}
	public FormRecordFolder getInboxFolder() {
		return inboxFolder;
	}

	public JobDataAccess getJobDataAccess() {
		return jobDataAccess;
	}

	/**
	 * Gathers the MUIDs referenced by the given records, using each form's producer component ids.
	 * It drops the blank and "0" placeholders, logs each remaining MUID and returns them as a
	 * Vector. Any failure becomes ApplicationException carrying the original message.
	 */
	public Vector getMediaDataForUpload(Vector userFormRecords, String nominatedWavString) {
		try {
			Vector muids = null;

			Application.log(1000, "getMediaDataForUpload Entered");
			
			HashSet hs = new HashSet();
			Enumeration e = userFormRecords.elements();
			while (e.hasMoreElements()) {
				UserFormRecord ufr = (UserFormRecord)e.nextElement();
			
				HashSet producerComponentIds = formManager.getDataProducerComponentIdSet(ufr.getFormId());
				HashSet temp = ufr.getReferencedMUIDs(producerComponentIds, nominatedWavString);
				hs.addAll(temp);
			}

			Application.log(1000, "getMediaDataForUpload List built");

			hs.remove("");
			hs.remove("0");
			
			muids = hs.toVector();
			for (int i =0; i < muids.size();i++) {
				Application.log(1000, "getMediaDataForUpload Found muid : " + muids.elementAt(i).toString());
			}
			
			return muids;
		}
		catch (Exception e) {
			throw new ApplicationException(e.getMessage());
		}
		
	}

	public String getMediaDownloadURL() {
		return getHost().modifyURL(mediaDownloadURL);
	}

	public MediaManager getMediaManager() {
		return mediaManager;
	}
	public MediaService getMediaService() {
		return mediaService;
	}
	public String getMediaUploadURL() {
		return getHost().modifyURL(mediaUploadURL);
	}
	public int getMobileUserId() {
		return mobileUserId;
	}
	public String getMobileUsername() {
		return mobileUsername;
	}

	public FormRecordFolder getOutboxFolder() {
		return outboxFolder;
	}

	public UserPropertyManager getPropertyManager() {
		return propertyManager;
	}
	public FormRecordFolder getSentFolder() {
		return sentFolder;
	}
	public Service getService() {
		return mediaService;
	}
	public SubFormManager getSubFormManager() {
		return subformManager;
	}

	public String getUsername() {
		return mobileUsername;
	}
	public WorkingCopySubFormData getWorkingCopySubformData() {
		return workingCopySubformData;
	}
	
	/**
	 * Maps record status to folder: 0 goes to the inbox, 1, 5 and 7 to drafts, 2 to the outbox and
	 * 8 to sent. Statuses 3 and 6 go to no folder, and unknown values are logged and dropped.
	 */
	void addRecordToFolder(UserFormRecord record) {
		FormRecordFolder folder;
		switch (record.getRecordStatus()) {
			case 0:
				folder = inboxFolder;
				break;
			case 1:
			case 5:
			case 7:
				folder = draftsFolder;
				break;
			case 2:
				folder = outboxFolder;
				break;
			case 3:
			case 6:
				return;
			case 8:
				folder = sentFolder;
				break;
			default:
				Application.log(900, "Unknown/invalid record status ID '" + record.getRecordStatus() + "' for form record " + record.getId(), null);
				return;
		}
		folder.add(record);
	}
	
	/**
	 * These states are the form, subform and subform-list editing screens, where leaving would
	 * lose entries.
	 */
	@Override
	public boolean hasUnsavedData() {
		switch (wmActionScreenManager.currentState) {
		case 8:
		case 20:
		case 21:
		case 22:
		case WMActionScreenManager.STATE_INLINE_SUB_FORM_LIST:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * A form with no data sources counts as available. With sources but no manager, or with any
	 * source missing, it is unavailable.
	 */
	boolean hasAvailableDataSources(Form form) {
		Enumeration sources = form.dataSourceIds();
		while (sources.hasMoreElements()) {
			String assetMuid = (String)sources.nextElement();
			if (dataSourceManager == null) {
				return false;
			}
			if (!dataSourceManager.isAvailable(assetMuid)) {
				Application.log(900, "Form " + form.getId() + " is missing data source: MUID=\"" + assetMuid + "\".", null);
				return false;
			}
		}
		return true;
	}


	/**
	 * Stops at the first inbox job with priority 1.
	 */
	public boolean inBoxHasHighPriorityJobs() {
		boolean highPriorityJobs = false;
		
		for (Enumeration e = inboxFolder.records(); e.hasMoreElements(); ) {
			UserFormRecord record = (UserFormRecord)e.nextElement();
			if (!(record instanceof JobDataObject)) {
				continue;
			}
			final JobDataObject job = (JobDataObject)record;
			int temp = job.getJobPriority();
			if (job.getJobPriority() ==1) {
				highPriorityJobs = true;
				break;
			}
		}
		
		return highPriorityJobs;
	}

	@Override
	public boolean isBusy() {
		return busy;
	}
	
	public boolean isInSubFormListState()
	{
		return ((WMActionScreenManager.getInstance().currentState == 20) || (WMActionScreenManager.getInstance().currentState == WMActionScreenManager.STATE_INLINE_SUB_FORM_LIST));
	}

	
	/**
	 * Decides whether an inbox job may be opened. Non-inbox jobs, jobs of other types and the job
	 * already ON_ROUTE are allowed. Another route job in progress blocks. Otherwise the job needs
	 * the lowest "Job Sequence" among route inbox jobs. For example, with sequences 2 and 5, job 2
	 * is allowed and job 5 is not; a missing or unparsable sequence allows the job.
	 */
	public boolean isJobAllowed(final int jobId) {
		JobDataObject inBoxJob = inboxFolder.getJobById(jobId);
		if (inBoxJob == null) {
			//Not from the inbox
			return true;
		}
		if (inBoxJob.getJobTypeOnRouteStatus() == 1) {
			if (inBoxJob.getJobStatus() == JobDataObject.JOB_STATUS_ON_ROUTE) {
				//This is the current in-progress job
				return true;
			}
			if (hasOnRouteJobsInProgress(inBoxJob.getJobId())) {
				return false;
			}
			try {
				String jobSequenceString = inBoxJob.getSummaryFieldValue("Job Sequence");
				if (jobSequenceString == null || jobSequenceString.equals("")) {
					return true;
				}
				return isLowestOnRouteJobSequenceNumber(Integer.parseInt(jobSequenceString));
			}
			catch (NumberFormatException e) {
				Application.log(800, e.getMessage());
				return true;
			}
		}
		return true;
		
	}
	public boolean isJobInProgress() {
		return ((openRecordAction != null) && (openRecordAction.getObjectType() == 1));
	}

	/**
	 * Runs only when the sent folder is unsupported. It builds the set of MUIDs still needed by
	 * branding and by every stored record, then lets the media manager remove other produced
	 * media. Any failure while building the set abandons the purge, and nothing is purged during a
	 * sync.
	 */
	void purgeUnneededMedia() {
		if (!sentFolderSupported()) {
			HashSet requiredMuids = new HashSet();
			requiredMuids.addAll(brandingManager.getRequiredMuids());
			try {
				HashSet producerComponentIds = formManager.getDataProducerComponentIdSet(-1);
				requiredMuids.addAll(getReferencedMuids(formDetailsDataAccess, producerComponentIds));
				requiredMuids.addAll(getReferencedMuids(jobDataAccess, producerComponentIds));
				if (useDataSentMethod) {
					requiredMuids.addAll(getReferencedMuids(SentDataManager.getInstance().getFormDetailsDataAccess(), producerComponentIds));
					requiredMuids.addAll(getReferencedMuids(SentDataManager.getInstance().getJobDataAccess(), producerComponentIds));
				}
			}
			catch (Exception e) {
				return;
			}
			if (!WMSyncManager.isSyncing()) {
				mediaManager.purgeUnneededProducedMediaItems(requiredMuids);
			}
		}
	}

	void clearAllFolders() {
		inboxFolder.clear();
		outboxFolder.clear();
		draftsFolder.clear();
		sentFolder.clear();
	}

	void doBackup2() {
	
			Application.getBackup().doBackup();
	
	    
	}

	/**
	 * The notifier makes the list non-closable while a form is being opened from it.
	 */
	Screen createFormListScreen(Enumeration formIds) {
		final ItemListScreen screen = Application.getDisplayManager().getUIFactory().createItemListScreen();
		screen.setTitle(Application.getText("APP_FORM_LIST_TITLE"));
		screen.setTitleImageFilename("forms.png");
		OpenFormAction.Notifier notifier = new OpenFormAction.Notifier() {
			@Override
			public void setOpeningForm(boolean opening) {
				screen.setClosable(!opening);
			}
		};
		while (formIds != null && formIds.hasMoreElements()) {
			int formId = ((Integer)formIds.nextElement()).intValue();
			screen.addItem(formManager.getFormName(formId), "form.png", new OpenFormAction(notifier, formId));
		}
		screen.addBack();
		screen.setUserActionListener(this);
		return screen;
	}

	/**
	 * Builds a read-only help form of caption components. On the iOS and WP8 builds the version
	 * prefix is chosen from substrings of the gateway URL. Logged-on status needs both a token and
	 * a logon time; otherwise the offline text with the username is shown. Inbox help appears only
	 * when hasInbox is true.
	 */
	Screen createSettingsScreen() {
		UIFactory uiFactory = Application.getDisplayManager().getUIFactory();
		Form form = uiFactory.createForm();
		form.setName(Application.getText("APP_HELP_TITLE"));

		String versionText = Application.getText("APP_VERSION_TEXT");
		if (isCn1IOS || isCn1WP8) {
			String version = getApplicationVersion();
			String gateway = getApplication().getGatewayURL();
			String prefix;
			if (gateway.indexOf("brandone") != -1) {
				prefix = "BrandOne version ";
			} else if (gateway.indexOf("brandtwo") != -1) {
				prefix = "BrandTwo  version ";
			} else if (gateway.indexOf("brandthree") != -1) {
				prefix = "BrandThree! version ";
			} else {
				prefix = Application.getText("BRAND_NAME") + " version ";
			}
			versionText = prefix + version;
		}
		ComponentBuilder builder = new ComponentBuilder(5);
		builder.setCaption(TextHelper.formatMessage(versionText, new String[] { applicationName, applicationVersion, applicationVendor }));
		TextScreen screen = Application.getDisplayManager().getUIFactory().createTextScreen();
		screen.setTitle(Application.getText("APP_HELP_TITLE"));
		form.add(builder.buildComponent(uiFactory));

		String[] monthNames = { Application.getText("COMMON_MONTH_JAN"), Application.getText("COMMON_MONTH_FEB"),
				Application.getText("COMMON_MONTH_MAR"), Application.getText("COMMON_MONTH_APR"),
				Application.getText("COMMON_MONTH_MAY"), Application.getText("COMMON_MONTH_JUN"),
				Application.getText("COMMON_MONTH_JUL"), Application.getText("COMMON_MONTH_AUG"),
				Application.getText("COMMON_MONTH_SEP"), Application.getText("COMMON_MONTH_OCT"),
				Application.getText("COMMON_MONTH_NOV"), Application.getText("COMMON_MONTH_DEC") };
		DateTime logonTime;
		String status;
		if (accessToken != null && (logonTime = lastLogonTime) != null) {
			String logonTimeText = logonTime.format(Application.getText("APP_DATE_TIME_FORMAT"), monthNames, TimeZone.getDefault());
			status = TextHelper.formatMessage(Application.getText("APP_HELP_LOGGED_ON"), new String[] { mobileUsername, logonTimeText });
		} else {
			status = TextHelper.formatMessage(Application.getText("APP_HELP_OFFLINE"), mobileUsername);
		}
		builder = new ComponentBuilder(5);
		builder.setCaption(status);
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(TextHelper.formatMessage(Application.getText("APP_HELP_FORMS_TO_UPLOAD"),
				Integer.toString(outboxFolder.size())));
		form.add(builder.buildComponent(uiFactory));

		if (createdUsernames.size() > 0) {
			String usernames = buildList(createdUsernames.elements());
			builder = new ComponentBuilder(5);
			builder.setCaption(TextHelper.formatMessage(Application.getText("APP_HELP_FORMS_CREATED"), usernames));
			form.add(builder.buildComponent(uiFactory));
		}

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_HELP_FORMS"));
		form.add(builder.buildComponent(uiFactory));

		if (hasInbox()) {
			builder = new ComponentBuilder(5);
			builder.setCaption(Application.getText("APP_HELP_INBOX"));
			form.add(builder.buildComponent(uiFactory));
		}

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_HELP_OUTBOX"));
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_HELP_DRAFTS"));
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_HELP_SYNC"));
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(TextHelper.formatMessage(Application.getText("APP_HELP_EMAIL"),
				brandingManager.getBrandedText(BrandingManager.TEXT_SUPPORT_EMAIL)));
		form.add(builder.buildComponent(uiFactory));

		String uniqueID = Application.getHost().getUniqueID();
		if (uniqueID != null) {
			builder = new ComponentBuilder(5);
			builder.setCaption(TextHelper.formatMessage(Application.getText("APP_HELP_DEVICE_ID"), uniqueID));
			form.add(builder.buildComponent(uiFactory));
		}

		builder = new ComponentBuilder(5);
		builder.setCaption(TextHelper.formatMessage(Application.getText("APP_HELP_PLATFORM"),
				Application.getHost().getPlatformName()));
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption("Status Notifications Pending : " + NonSyncNotifier.getInstance().getQueueSize());
		form.add(builder.buildComponent(uiFactory));

		screen.setUserActionListener(this);
		screen.addBack();
		form.addCommand(ScreenCommands.CHANGE_DEVICE_PASSWORD);
		form.addCommand(ScreenCommands.RESET_CAMERA);
		form.addCommand(ScreenCommands.BACK);
		form.setUserActionListener(this);
		form.setHasBack(true);
		return form;
	}

	/**
	 * Clears any notifier data left from an earlier form, then lists the job's details. Route-type
	 * jobs offer accept while the job is still on the device and next once it is on route; other
	 * jobs always offer next.
	 */
	Form createJobDetailsForm() {
		if (NonSyncNotifier.getInstance().hasCurrentFormData()) {
			NonSyncNotifier.getInstance().cancelCurrentJob();
			NonSyncNotifier.getInstance().resetCurrentFormInfo();
		}
		UIFactory uiFactory = Application.getDisplayManager().getUIFactory();
		Form form = uiFactory.createForm();
		form.setName(Application.getText("APP_JOB_DETAILS_CAPTION"));
		form.setLocationAware(true);

		JobDataObject job = inboxFolder.getJobById(openRecordAction.getRecordID());

		ComponentBuilder builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_JOB_ID_LABEL") + " " + job.getJobId());
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_JOB_TYPE_NAME_LABEL") + " " + job.getJobTypeName());
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption("Priority " + job.getJobPriority());
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_JOB_TYPE_DESCRIPTION_LABEL") + " " + job.getJobTypeDescription());
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_JOB_DESCRIPTION_LABEL") + " " + job.getDescription());
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_JOB_EST_START_LABEL") + " "
				+ job.getEstimatedStartDateTime().format(Application.getText("COMMON_DATE_NUMBER_FORMAT"), DateTime.MONTH_NUMBERS));
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_JOB_START_TIME_LABEL") + " "
				+ job.getEstimatedStartDateTime().format(Application.getText("COMMON_TIME_NUMBER_FORMAT"), DateTime.MONTH_NUMBERS));
		form.add(builder.buildComponent(uiFactory));

		if (job.getJobTypeOnRouteStatus() == 1) {
			if (job.getJobStatus() == JobDataObject.JOB_STATUS_ON_DEVICE) {
				form.addCommand(ScreenCommands.JOB_ACCEPT_ON_ROUTE);
			}
			if (job.getJobStatus() == JobDataObject.JOB_STATUS_ON_ROUTE) {
				form.addCommand(ScreenCommands.JOB_NEXT);
			}
		} else {
			form.addCommand(ScreenCommands.JOB_NEXT);
		}
		form.addCommand(ScreenCommands.JOB_REJECT);
		form.addCommand(ScreenCommands.CANCEL);
		form.setHasBack(true);
		form.setUserActionListener(this);
		setCurrentJobSummaryForm(form);
		return form;
	}

	Screen createLibraryScreen() {
		LibraryUIController controller = new LibraryUIController();
		// The iOS build does not route library actions to this listener.
		if (!isCn1IOS) {
			controller.setUserActionListener(this);
		}
		return controller.getScreen();
	}

	public boolean pagingTriggered() {
		return pagingFlag;
	}

	/**
	 * Resets the subform state left by the previous form, loads the form definition, and sets the
	 * logon and editing flags. It rebuilds the commands for the sent folder or for normal editing,
	 * installs a temporary property lookup and creates a fresh subform working copy. A missing
	 * form becomes ApplicationException. Call it before building any record set that uses
	 * currentForm.
	 */
	public void prepareDataEntry(int openFormActionId, boolean newRecord, boolean jobRecord, boolean logon) {
				
		DisplayManager.setInUnenabledMode(false);
		SubformComponentModel.setUpdatingSubforms(false);
		formDiscarded = false;
		// Stop subform components of the previous form from doing full updates.
		for (int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++) {
			
			((SubformComponentModel)SubformComponentModel.getSubformComponents().elementAt(i)).setNextUpdateLite(true);
			
		}  
		
		// The static subform lists are cleared only after each old component is switched to lite
		// updates.
		SubformComponentModel.getFddos().removeAllElements();
		SubformComponentModel.getSubformComponents().removeAllElements();
		if (currentForm != null) {
			currentForm.clearDataSources();
		}

		ObservableComponentHelper.setBlockUpdateNotifications(false);

		try {
			currentForm = formManager.getForm(openFormActionId);
		} catch (MissingResourceException e) {
			throw new ApplicationException("The Form is not available. Perhaps it has been removed");
		}
		if (currentForm == null) {
			throw new NullPointerException("Current Form null in prepareDataEntry");
		}

		// The loading message is skipped while a form copy is in progress.
		if(!FormCopier.getInstance().inCopy){
			Application.getDisplayManager().showBusy("Loading form list data");
			LinkedDropdownModel.loadingResources = false;
		}
		
		currentForm.loadResources();
		
		currentForm.setLogonForm(logon);
		// New records clear their location so it is captured afresh; reopened records keep the
		// stored one.
		currentForm.setEditing(!newRecord);
		if (newRecord) {
			currentForm.clearLocation();
		}
		currentForm.clearCommands();
		currentForm.addCommand(ScreenCommands.CANCEL);
		// From the sent folder only resend is offered. Otherwise save is offered, drafts only for
		// non-logon forms that allow it, and reject only for jobs.
		if (!MainMenuScreen.inSentFolder()) {
			currentForm.addCommand(ScreenCommands.SAVE);
			if (!logon && currentForm.isAllowSaveToDrafts()) {
				currentForm.addCommand(ScreenCommands.SAVE_AS_DRAFT);
			}
			if (jobRecord) {
				currentForm.addCommand(ScreenCommands.JOB_REJECT);
			}
		} else {
			currentForm.addCommand(ScreenCommands.RESEND);
		}
		addLibraryToForm(currentForm);
		
		// The lookup must be in place before the memory controls below are initialised from it.
		currentForm.setPropertyLookup(propertyManager.createTempFormLookup(currentForm));

		// Pass the property lookup to the memory controls, so they can be initialised.
		currentForm.initMemoryControlsFromPropertyLookup();

		workingCopySubformData = WorkingCopySubFormData.createForForm(currentForm);
	}
	
	/**
	 * Populates form from rec and puts rec's document id (UNSET for other record types) on
	 * currentForm. Any exception is ignored.
	 */
	public void prepareSpecificFormRecord(Form form, UserFormRecord rec) {
		if (rec == null) {
			return;
		}
		try{
			form.populateData(rec.getComponentValuesLookup());
			String docid = "UNSET";
			if (rec instanceof FormDetailsDataObject) {
				docid = ((FormDetailsDataObject)rec).getDocumentId();
			} else if (rec instanceof JobDataObject) {
				docid = ((JobDataObject)rec).getDocumentId();
			}
			currentForm.setDocumentId(docid);
		}
		catch (Exception e) {
	  		// Ignore this
		}
	}


	/**
	 * Handles the subform list commands. Done and back return to the parent through
	 * returnFromSubform, with an observer that switches screen. Add pushes the current state and
	 * opens a new subform on the UI thread. Delete asks for confirmation and queues a persistence
	 * action. Any other action is treated as an OpenRecordAction for a saved subform record.
	 * Errors are shown to the user.
	 */
	public void processSubformAction(final UserAction action) {
		ObservableComponentHelper.setBlockUpdateNotifications(false);
		try
		{
			if (action == ScreenCommands.SUB_FORM_DONE)
			{
				blockThreadBusyKill = false;
				dataEntryPersistenceAction = null;
			}
			if (action == ScreenCommands.SUB_FORM_DONE || action == MenuScreen.BACK) {
			    
				CompletedProcessReturnFromSubFormObserver observer = 
					new CompletedProcessReturnFromSubFormObserver() {
					
					@Override
					public void actionCompleted(int newState) {
						wmActionScreenManager.setScreen(newState);
						subformEditing = false;
					}
				};

				for (int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++) {
					SubformComponentModel subformComponent = (SubformComponentModel)SubformComponentModel.getSubformComponents().elementAt(i);
					// Back switches the subform components to lite updates; done leaves them doing
					// full updates.
					if (action!=ScreenCommands.SUB_FORM_DONE)
	 					subformComponent.setNextUpdateLite(true);
				}

				Form.onlySubformToUpdate = ClassicSubformModel.currentlyTriggeredSubform;
				ClassicSubformModel.currentlyTriggeredSubform = null;
				// Passing true means the parent form is not repopulated from subformReturnValues
				// on this path.
				returnFromSubform(true, observer);
			} else if (action == ScreenCommands.SUB_FORM_ADD) {
				for (int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++) {
					SubformComponentModel subformComponent = (SubformComponentModel)SubformComponentModel.getSubformComponents().elementAt(i);
					subformComponent.setCacheNeedsUpdating(true);
				}
				returnStack.push(new Integer(wmActionScreenManager.currentState));
				Runnable addSubform = new Runnable() {
					@Override
					public void run() {
						SubformComponentModel.setUpdatingSubforms(true);
						try {
							if (currentSubformComponentData != null)
								wmActionScreenManager.openSubForm(currentSubformComponentData.getSubForm().getId());
						} catch (DataAccessException e) {
							Application.getDisplayManager().showError(e);
						}
					}
				};
				Application.getDisplayManager().runUITask(addSubform);
			} else if (action == ScreenCommands.ACTION_DELETE) {
				for (int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++) {
					SubformComponentModel subformComponent = (SubformComponentModel)SubformComponentModel.getSubformComponents().elementAt(i);
					subformComponent.setCacheNeedsUpdating(true);
				}
				MultipleItemsUserAction _action = ScreenCommands.ACTION_DELETE;
				if (_action.getMulipleItemsIndices().size() > 0) {
					// Read-only subforms only allow deleting autosaved records.
					boolean deleteAllowed = currentSubformComponentData.getComponent().isMobileUserEditable();
					if (!deleteAllowed) {
						deleteAllowed = true;
						for (Enumeration e = _action.getMulipleItemsIndices().elements(); e.hasMoreElements();) {
							if (!currentSubformComponentData.getRecordByIndex(((Integer)e.nextElement()).intValue()).isAutosave()) {
								deleteAllowed = false;
								break;
							}
						}
					}
					if (deleteAllowed) {
						Application.getDisplayManager().showPrompt(
							Application.getText("APP_SAVED_FORM_DETAILS_DELETE"),
							Application.getText("COMMON_OK"),
							Application.getText("COMMON_CANCEL"),
							new UserActionListener() {
								@Override
								public boolean isBusy() {
									return false;
								}
							@Override
							public void userAction(UserAction action, UserActionSource source) {
								if (action == DisplayManager.CONFIRMATION_OK) {
								
									SubformComponentModel.setUpdateSubformsData(true);
									
									dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformDelete(
										ScreenCommands.ACTION_DELETE.getMulipleItemsIndices().elements(),
										currentSubformComponentData, subformRecordSet, dataEntryRecordSet
										);
									// Re-entering the current state rebuilds the list screen, and
									// that is when the queued delete is applied.
									wmActionScreenManager.setScreen(wmActionScreenManager.currentState);								
									subformEditing = false;
								} else if (action == DisplayManager.CONFIRMATION_CANCEL) {
									DisplayManager.setInUnenabledMode(false);
									Application.getDisplayManager().clearDialogue();
								}
							}
						});
					} else {
						Application.getDisplayManager().showInformation(Application.getText("APP_DELETE_NOT_ALLOWED_READ_ONLY_SUBFORM"));
					}
				}

			} else {
				final OpenRecordAction wmOpenRecordAction = (OpenRecordAction)action;
				Runnable openRecord = new Runnable() {
					@Override
					public void run() {
						try {
							subformEditing = true;
							// The iOS build with useBuildScreenManager opens the record through
							// BuildNextScreenManager instead of openSubformRecord.
							if (WMActionScreenManager.getInstance().useBuildScreenManager && isCn1IOS) {
								BuildNextScreenManager.getInstance().openSubformRecord(
										wmOpenRecordAction.getRecordID(), currentSubformComponentData, true, false);
							} else {
								openSubformRecord(
										wmOpenRecordAction.getRecordID(), currentSubformComponentData, true, false);
									
							}
					
						} catch (MissingResourceException e1) {
							Application.getDisplayManager().showInformation(Application.getText("APP_CANNOT_FIND_SUBFORM"));
						}


					}
				};
				Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
				// If on the UI thread open on another; otherwise open in place.
				if (Application.getDisplayManager().isUIThread()) {
					Application.getDisplayManager().runUITask(openRecord);
				} else {
					openRecord.run();
				}
			}
		}
		catch (Exception e)
		{
			Application.getDisplayManager().showError(e);
		}
	}

	/**
	 * Builds the logon dialog: an optional header, username (id 1) and password (id 2) fields
	 * pre-filled when rememberMe is set, debug URL fields 4 to 6, remember-me (id 3), trial and
	 * forgot-password buttons, and the logon, exit, network test and support commands.
	 * handleLogonAction reads these ids.
	 */
	Form createLogonForm() {
		UIFactory uiFactory = Application.getDisplayManager().getUIFactory();
		Form form = uiFactory.createForm();
		form.hintDialog();
		form.setName(Application.getText("APP_LOGON_TITLE"));

		ComponentBuilder builder = new ComponentBuilder(-4);
		if (Application.getText("BRAND_NAME").equals("WorkMobile")
				|| Application.getText("BRAND_NAME").equals("MobileForms")) {
			builder.setTagline(brandingManager.getBrandedText(BrandingManager.TEXT_HEADER_SUB));
		}
		ComponentModel header = builder.buildComponent(uiFactory);
		// The header and its spacer are added only when the platform supplies a real peer for the
		// header component.
		if (!(header.getNativePeer() instanceof UnsupportedPeer)) {
			form.add(header);
			form.add(new ComponentBuilder(2).buildComponent(uiFactory));
		}

		builder = new ComponentBuilder(0);
		builder.setCaption(Application.getText("APP_USERNAME_CAPTION"));
		builder.setId("1");
		builder.setRequired(true);
		builder.setTextboxType(3);
		builder.setMaxLength(255);
		if (rememberMe) {
			builder.setDefaultValue(lastUsername);
		}
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(0);
		builder.setCaption(Application.getText("APP_PASSWORD_CAPTION"));
		builder.setId("2");
		builder.setRequired(true);
		builder.setTextboxType(1);
		builder.setMaxLength(255);
		if (rememberMe) {
			if (lastUsername != null && !lastUsername.equals("")) {
				Security.TEA tea = new Security.TEA(lastUsername);
				// Decrypts the stored password under the last username's key so the field shows it
				// in plain text.
				builder.setDefaultValue(new String(tea.decrypt(Security.TEA.hexStringToByteArray(passwordEncrypted))));
			}
		}
		form.add(builder.buildComponent(uiFactory));

		// Debug mode needs exactly three splash taps and a return state of 16; it also raises the
		// logging level to 800.
		if (countSplashTaps == DEBUG_MODE_SPLASH_TAPS_REQUIRED && wmActionScreenManager.returnState == 16) {
			debugMode = true;
			Application.setLoggingLevel(800);

			builder = new ComponentBuilder(0);
			builder.setCaption("Gateway URL:");
			builder.setId("4");
			builder.setTextboxType(2);
			builder.setMaxLength(500);
			builder.setDefaultValue(getGatewayURL());
			form.add(builder.buildComponent(uiFactory));

			builder = new ComponentBuilder(0);
			builder.setCaption("Media Download:");
			builder.setId("5");
			builder.setTextboxType(2);
			builder.setMaxLength(500);
			builder.setDefaultValue(getMediaDownloadURL());
			form.add(builder.buildComponent(uiFactory));

			builder = new ComponentBuilder(0);
			builder.setCaption("Media Upload:");
			builder.setId("6");
			builder.setTextboxType(2);
			builder.setMaxLength(500);
			builder.setDefaultValue(getMediaUploadURL());
			form.add(builder.buildComponent(uiFactory));
		}

		if (brandingManager.hasRememberMe()) {
			builder = new ComponentBuilder(4);
			builder.setId("3");
			builder.setCaption(Application.getText("APP_LOGON_REMEMBER_ME"));
			builder.setRequired(false);
			builder.setDefaultValue(rememberMe ? "true" : "false");
			form.add(builder.buildComponent(uiFactory));
		}

		if (brandingManager.hasTrialMode()) {
			builder = new ComponentBuilder(-3);
			builder.setButtonText(Application.getText("APP_LOGON_TRIAL_MODE"));
			if (Action.platformBuild.toLowerCase().startsWith("java")) {
				builder.setCommandText(Application.getText("APP_LOGON_TRIAL_MODE_MIDP_COMMAND"));
			}
			// The hidden expression adds the lengths of the username and password entries and
			// compares the sum with 0. The forgot-password button below uses EQ instead of GT, so
			// the two buttons react in opposite ways to typed input.
			builder.setHiddenExpressionString("\"" + Application.getText("APP_USERNAME_CAPTION") + "\" GET LEN \""
					+ Application.getText("APP_PASSWORD_CAPTION") + "\" GET LEN ADD 0 GT");
			CustomButtonModel button = (CustomButtonModel)builder.buildComponent(uiFactory);
			button.setUserAction(trialModeAction);
			button.setUserActionListener(this);
			form.add(button);
		}

		if (brandingManager.hasForgotPassword()) {
			builder = new ComponentBuilder(-3);
			builder.setButtonText(Application.getText("APP_FORGOT_PASSWORD"));
			builder.setHiddenExpressionString("\"" + Application.getText("APP_USERNAME_CAPTION") + "\" GET LEN \""
					+ Application.getText("APP_PASSWORD_CAPTION") + "\" GET LEN ADD 0 EQ ");
			CustomButtonModel button = (CustomButtonModel)builder.buildComponent(uiFactory);
			button.setUserAction(forgotPasswordAction);
			button.setUserActionListener(this);
			form.add(button);
		}

		form.addCommand(ScreenCommands.LOGON);
		if (Application.getHost().isExitAllowed()) {
			form.addCommand(ScreenCommands.EXIT);
		}
		form.addCommand(ScreenCommands.NETWORK_TEST);
		form.addCommand(ScreenCommands.SUPPORT);
		form.setUserActionListener(this);
		return form;
	}

	/**
	 * The main menu counts come from the live folders, and its status caption comes from the
	 * main.status user property.
	 */
	Screen createMainMenuScreen() {
		MainMenuScreen screen = Application.getDisplayManager().getUIFactory().createMainMenuScreen(
				formManager.getFormsMenuItemCount(), hasInbox(), inboxFolder.hasWarning(),
				inboxFolder.size(), outboxFolder.size(), draftsFolder.size(), sentFolder.size());
		screen.setStatusCaption(getUserPropertyValue("main.status"));
		screen.setUserActionListener(this);
		return screen;
	}

	public void removeSavedRecordFromFolder(UserFormRecord record) {
		inboxFolder.remove(record);
		outboxFolder.remove(record);
		draftsFolder.remove(record);
		sentFolder.remove(record);
	}

	/**
	 * During an online sync, a failing form-details or job store is handled through the user. A
	 * per-store marker record store shows whether this path ran before. The first time, the marker
	 * is created and the user is told to quit and restart; on a later failure the user chooses
	 * Repair or Quit. The calling thread blocks until the prompt is answered. Other stores, or any
	 * store outside a sync, are repaired directly.
	 */
	public void repairDataAccess(final DataAccess dataAccess) {
		if (getAccessToken() != null && getAccessToken().length() > 0 && WMSyncManager.isSyncing()
				&& (dataAccess == getApplication().getFormDetailsDataAccess() || dataAccess == getApplication().getJobDataAccess())) {
			final DialogComplete dialogComplete = new DialogComplete();
			RecordStore store = null;
			boolean repairPerformedBefore = false;
			boolean markerStoreFailed = false;
			boolean formsStoreFailed = false;
			// A marker record tells whether a repair was already attempted for this store.
			if (dataAccess != getApplication().getFormDetailsDataAccess()) {
				try {
					// With create set to false, opening fails while the marker store does not
					// exist yet, so the first failure ends up in the catch below.
					store = RecordStore.openRecordStore("REPAIR_JOBS_PERFORMED", false);
					if (store.getRecord(1) != null) {
						repairPerformedBefore = true;
					} else {
						try {
							store.deleteRecord(1);
						} catch (Exception e) {
						}
						store.addRecord("y".getBytes(), 0, 1);
					}
					store.closeRecordStore();
				} catch (Exception e) {
					markerStoreFailed = true;
				}
			} else {
				try {
					store = RecordStore.openRecordStore("REPAIR_FORMS_PERFORMED", false);
					if (store.getRecord(1) != null) {
						repairPerformedBefore = true;
					} else {
						try {
							store.deleteRecord(1);
						} catch (Exception e) {
						}
						store.addRecord("y".getBytes(), 0, 1);
						repairPerformedBefore = false;
					}
					store.closeRecordStore();
				} catch (Exception e) {
					markerStoreFailed = true;
					formsStoreFailed = true;
				}
			}
			// Recreates the marker store with create set to true and adds the record, so the next
			// failure takes the Repair or Quit path.
			if (markerStoreFailed) {
				try {
					store.deleteRecord(1);
				} catch (Exception e) {
				}
				try {
					if (store == null) {
						if (formsStoreFailed) {
							store = RecordStore.openRecordStore("REPAIR_FORMS_PERFORMED", true);
						} else {
							store = RecordStore.openRecordStore("REPAIR_JOBS_PERFORMED", true);
						}
					}
					if (store != null) {
						store.addRecord("y".getBytes(), 0, 1);
						store.closeRecordStore();
					}
				} catch (Exception e) {
				}
			}
			if (repairPerformedBefore) {
				UserActionListener listener = new UserActionListener() {
					@Override
					public boolean isBusy() {
						return false;
					}

					@Override
					public void userAction(UserAction action, UserActionSource source) {
						if (action == DisplayManager.CONFIRMATION_OK) {
							Application.getDisplayManager().clearDialogue();
							doRepairDataAccess(dataAccess);
							dialogComplete.completed = true;
						} else if (action == DisplayManager.CONFIRMATION_CANCEL) {
							Application.getDisplayManager().clearDialogue();
							dialogComplete.completed = true;
							Application.getHost().exit();
						}
					}
				};
				Application.getDisplayManager().showPrompt(
						"************\nA problem has been detected with internal data.  Select Repair to attempt data salvage but be aware some data could be lost.  Please contact support if there are further issues.\n************",
						"Repair", "Quit app", listener);
				// Busy-waits in one-second sleeps because the prompt answer arrives on another
				// thread through the listener.
				while (!dialogComplete.completed) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			} else {
				UserActionListener listener = new UserActionListener() {
					@Override
					public boolean isBusy() {
						return false;
					}

					@Override
					public void userAction(UserAction action, UserActionSource source) {
						if (action == DisplayManager.CONFIRMATION_OK) {
							Application.getDisplayManager().clearDialogue();
							dialogComplete.completed = true;
							Application.getHost().exit();
						}
					}
				};
				Application.getDisplayManager().showPrompt(
						"************\nA problem has been detected with internal data.  Please Quit and re-start the app.\n************",
						"Quit app", "", listener);
				while (!dialogComplete.completed) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		} else {
			doRepairDataAccess(dataAccess);
		}
	}

	public void resetPagingTriggered() {
		pagingFlag = false;
	}

	/**
	 * nextState is stored before the display manager runs this task, and busy stays true until
	 * setBusy clears it.
	 */
	public void runBusyTask(String message, int nextState)
	{
		busy = true;
		wmActionScreenManager.nextState = nextState;
		Application.getDisplayManager().runBusyTask(this, message);
	}

	/**
	 * Debug builds add an editable "url" field, which saveGatewayUrl and runNetworkTests read. The
	 * four read-only fields test0 to test3 receive the test results.
	 */
	Form createNetworkTestForm() {
		UIFactory uiFactory = Application.getDisplayManager().getUIFactory();
		Form form = uiFactory.createForm();
		form.setName(Application.getText("APP_NET_TEST_TITLE"));
		gatewaySaveRequired = false;
		if (Application.getHost().isDebugBuild()) {
			ComponentBuilder builder = new ComponentBuilder(0);
			builder.setId("url");
			builder.setCaption(Application.getText("APP_GATEWAY_URL_CAPTION"));
			builder.setRequired(true);
			builder.setTextboxType(2);
			builder.setMaxLength(255);
			builder.setDefaultValue(gatewayURL);
			form.add(builder.buildComponent(uiFactory));
			form.addCommand(ScreenCommands.RESET_CONFIG);
		}
		for (int i = 0; i < 4; i++) {
			ComponentBuilder builder = new ComponentBuilder(0);
			builder.setId("test" + i);
			builder.setReadOnly(true);
			if (i == 0) {
				builder.setDefaultValue(Application.getText("APP_NET_TEST_PROMPT"));
			}
			form.add((TextboxModel)builder.buildComponent(uiFactory));
		}
		form.addCommand(ScreenCommands.START_TEST);
		form.addCommand(ScreenCommands.BACK);
		form.setUserActionListener(this);
		form.setHasBack(true);
		return form;
	}

		
	public void saveBackgroundAudio(String key) {
		Application.getDisplayManager().saveBackgroundAudio(key);
	}
	

	/**
	 * Saves the record. A new record (id 0) adds its username to createdUsernames; if it is a
	 * subform, it is added to the subform manager and the current subform field. Non-autosave
	 * saves refresh a property lookup, persisting the parent form's lookup. A store failure throws
	 * ApplicationException, while any NullPointerException in this body is swallowed.
	 */
	public void saveFormDetails(FormDetailsDataObject formDetails) {
		try {
		
		boolean newRecord = formDetails.getId() == 0;
		if (newRecord) {
			createdUsernames.add(formDetails.getUsername());
		}
		try {
			formDetailsDataAccess.open();
			try {
				formDetailsDataAccess.save(formDetails);
			}
			finally {
				formDetailsDataAccess.close();
			}
		}
		catch (DataAccessException e) {
			throw new ApplicationException(Application.getText("APP_ERROR_SAVE_DETAILS"), e);
		}

		if (formDetails.isSubform()) {
			if (newRecord) {
				subformManager.addRecord(formDetails);
				if (currentSubformComponentData != null) {
					currentSubformComponentData.addRecord(formDetails);
					if (!formDetails.isAutosave()) {
						currentSubformComponentData.getSubForm().updatePropertyLookup();
					}
				}
			}
		} else {
			if (!formDetails.isAutosave()) {
				currentForm.updatePropertyLookup();
				propertyManager.saveUserPropertyLookup(currentForm.getPropertyLookup());
			}
		}
		
		attemptGarbageCollection();
		}
		catch (NullPointerException e)
		{
		}
	}
	
	public void saveJobDetails(JobDataObject job) {
		saveJobDetails(job, false);
	}
	
	/**
	 * Refreshes the summary text from the job type, then saves. Non-autosave, non-rejected jobs
	 * also persist the current form's property lookup unless saveWithoutPropertyLookup is set;
	 * loadJobForm sets it when it stores only a document or customer id.
	 */
	public void saveJobDetails(JobDataObject job, boolean saveWithoutPropertyLookup) {
		jobTypeManager.getJobType(job.getJobTypeId()).updateJobSummaryText(job);
		try {
			jobDataAccess.open();
			try {
				jobDataAccess.save(job);
			}
			finally {
				jobDataAccess.close();
			}
		}
		catch (DataAccessException e) {
			throw new ApplicationException(Application.getText("APP_ERROR_SAVE_DETAILS"), e);
		}
		if (!job.isAutosave() && (job.getJobStatus() != JobDataObject.JOB_STATUS_REJECTED)  && !saveWithoutPropertyLookup) {
			currentForm.updatePropertyLookup();
			propertyManager.saveUserPropertyLookup(currentForm.getPropertyLookup());
		}
		
		attemptGarbageCollection();
	}
	
	/**
	 * Persists the session fields in one call. A store failure repairs the options store and
	 * throws.
	 */
	public void saveOptions() {
		try {
			OptionsDataObject optionObject = OptionsDataObject.get();
			try {
				optionObject.setOptionDetails(
					this.lastUsername, mobileUserId, this.userGroupId,
					this.passwordEncrypted, storedVersion, profiles,
					mobileRevisionNumber, rememberMe, deviceId, logonFormId, previousTrialLoginSuccessful, backupsupport, sentFolderEnabled);
				gatewaySaveRequired = false;
			} finally {
				optionObject.close();
			}
		} catch (DataAccessException e) {
			repairDataAccess(OptionsDataAccess.get());
			throw new ApplicationException(Application.getText("APP_ERROR_SAVING_OPTIONS"), e);
		}
	}
	
	public void setApplicationDetails(String applicationName,
		String applicationVendor, String applicationVersion) {
		this.applicationName = applicationName;
		this.applicationVendor = applicationVendor;
		this.applicationVersion = applicationVersion;
	}
	public void setBrandingManager(BrandingManager brandingManager) {
		this.brandingManager = brandingManager;
	}


	@Override
	public void setBusy(boolean busy) {
		this.busy = busy;
	}


	public void setCurrentJobSummaryForm(Form currentJobSummaryForm) {
		this.currentJobSummaryForm = currentJobSummaryForm;
	}


	public void setFormManager(FormManager formManager) {
		this.formManager = formManager;
	}
	
	public void setHasLoggedOut() {
		loggedOut = true;
	}
	
	public void setMediaManager(MediaManager mediaManager) {
		this.mediaManager = mediaManager;
	}
	public void setMediaService(MediaService service) {
		mediaService = service;
	}
	
	public void setPagingTriggered() {
		pagingFlag = true;
	}
	
	public void setSubformManager(SubFormManager subformManager) {
		this.subformManager = subformManager;
	}
	
	
	public void setWorkingCopySubformData(WorkingCopySubFormData workingCopySubformData) {
		this.workingCopySubformData = workingCopySubformData;
	}
	
	/**
	 * Remembers the current state as returnState so the job details screen can return there.
	 */
	public void showJobDescription(OpenRecordAction openRecordAction) {
		this.openRecordAction = openRecordAction;
		wmActionScreenManager.returnState = wmActionScreenManager.currentState;
		wmActionScreenManager.setScreen(18);
	}

	public void showMainMenu() {
		wmActionScreenManager.setScreen(WMActionScreenManager.STATE_MAIN_MENU);
	}
	public void showOutboxScreen() {
		WMSyncManager.outboxOpened = true;
		wmActionScreenManager.setScreen(13);
	}
	@Override
	public void start() {
		// Starts at splash state 1 and continues to state 2.
		runSplashTask(1, 2);
	}
	
	public void startBackgroundUpload() {
		startBackgroundUpload(0);
	}
	
	/**
	 * Starts the upload loop thread unless one exists. Each round stops on a request, sleeps
	 * pauseInMs, and then runs doBackgroundUpload unless a stop was requested or the outbox is
	 * open behind a Form screen. A stop request ends the thread for good, while any Throwable
	 * clears the thread and restarts the loop with the same pause.
	 */
	public void startBackgroundUpload(final int pauseInMs) {
		WMSyncManager.backgroundUploadingNow = true;
		wmSyncManager.backgroundUploadingState = 1;
		wmSyncManager.backgroundUploadRequested = false;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						if (wmSyncManager.backgroundUploadRequested) {
							wmSyncManager.thread = null;
							wmSyncManager.backgroundUploadingState = 0;
							return;
						}
						WMSyncManager.backgroundUploadingNow = true;
						wmSyncManager.backgroundUploadingState = 1;
						if (pauseInMs > 0) {
							if (pauseInMs < 1800000) {
								try {
									Thread.sleep(pauseInMs);
								} catch (Exception e) {
									// No action.
								}
							}
							else {
								// Long pauses are slept in chunks of at most 1,800,000 ms. For
								// example, 4,000,000 ms gives two full chunks and a remainder of
								// 400,000 ms.
								long sleepTimes = pauseInMs / 1800000;
								long sleepRemainder = pauseInMs % 1800000;
								for (long i = 0; i < sleepTimes; i++) {
									try {
										Thread.sleep(1800000);
									} catch (Exception e) {
										// No action.
									}	
								}
								if (sleepRemainder > 0) {
									try {
										Thread.sleep(sleepRemainder);
									} catch (Exception e) {
										// No action.
									}
								}
							}	
						}
						if (wmSyncManager.backgroundUploadRequested) {
							wmSyncManager.backgroundUploadRequested = false;
							WMSyncManager.backgroundUploadingNow = false;
						} else if (Application.getDisplayManager().getScreen() != null && Application.getDisplayManager().getScreen() instanceof Form && WMSyncManager.outboxOpened) {
							//Do nothing
						} else {
							doBackgroundUpload();
						}
					}
				} catch (Throwable t) {
					wmSyncManager.thread = null;
				}
				// Restart the upload loop after an unexpected failure
				startBackgroundUpload(pauseInMs);
			}
		};
		if (wmSyncManager.thread == null) {
			wmSyncManager.thread = Application.getDisplayManager().startThread(r);
		}
	}
	
	/**
	 * Forms can be marked for delete unless they are auto-upload or logon forms; jobs never can.
	 * The delete action is offered only when some item is markable. Unknown record types are
	 * logged and skipped.
	 */
	Screen createOutboxScreen() {
		ItemListScreen screen = Application.getDisplayManager().getUIFactory().createItemListScreen();
		screen.setTitle(Application.getText("APP_OUTBOX_LIST_TITLE"));
		screen.setTitleImageFilename("outbox.png");
		boolean hasMarkedItems = false;
		for (Enumeration e = outboxFolder.records(); e.hasMoreElements();) {

			UserFormRecord record = (UserFormRecord)e.nextElement();
			String summary;
			OpenRecordAction action;
			boolean markable;
			boolean isLogonForm;
			boolean autoUpload = formManager.isFormAutoUpload(record.getFormId());
			String iconFilename;
			if (record instanceof JobDataObject) {
				JobDataObject jobDataObject = (JobDataObject)record;
				isLogonForm = false;
				markable = false;
				action = new OpenRecordAction(record.getFormId(), record.getId(), 1);
				summary = jobDataObject.getSingleLineSummary();
				summary = Strings.replaceAll(summary, "T00:00:00.000", "");
				iconFilename = getIconFilename(true, formManager.isFormAutoUpload(((JobDataObject)record).getFormId()), false, false);
				
			} else if (record instanceof FormDetailsDataObject) {
				FormDetailsDataObject formDetailsDataObject = (FormDetailsDataObject)record;
				isLogonForm = formDetailsDataObject.isLogonForm();
				markable = !autoUpload && !isLogonForm;
				action = new OpenRecordAction(formDetailsDataObject.getFormId(), formDetailsDataObject.getId(), 0);
				DateTime timeStamp = formDetailsDataObject.getTimestamp();
				int mth = timeStamp.getMonth() + 1;
				String sMonth = "" + mth;
				if (mth < 10) {
					sMonth = "0" + mth;
				}
				int day = timeStamp.getDay();
				int year = timeStamp.getYear() + 1900;
				int minute = timeStamp.getMinutes();
				int hour = timeStamp.getHours();
				
				String sHour = hour + "";
				if (hour < 10) {
					sHour = "0" + hour;
				}
				String sMin = minute + "";
				if (minute < 10) {
					sMin = "0" + minute;
				}

				summary = day + "-" + sMonth + "-" + year + " " + sHour + ":" +
				sMin + " " + formManager.getFormName(formDetailsDataObject.getFormId());
				summary = renameSummary(summary, record);

				iconFilename = getIconFilename(false, autoUpload, isLogonForm,false);
			} else {
				Application.log(1000, "Unknown record type in outbox: \"" + record.getClass() + "\".", null);
				continue;
			}
			final ItemListScreen.Item item = screen.addItem(summary, iconFilename, action, markable);
			if (markable) {
				hasMarkedItems = true;
				item.setMarkable(true);
			}
		}
		if (hasMarkedItems) {
			screen.addMultipleItemsAction(ScreenCommands.ACTION_DELETE, ScreenCommands.DELETE);
			screen.setAllowMultipleItemActions(true);
		}
		
		screen.addBack();
		screen.setSelectItemTitle(Application.getText("COMMON_EDIT"));
		screen.setUserActionListener(this);
		return screen;
	}

	Screen createJobRejectForm() {
		UIFactory uiFactory = Application.getDisplayManager().getUIFactory();
		Form form = uiFactory.createForm();
		form.setName(Application.getText("APP_REJECT_TITLE"));

		ComponentBuilder builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_JOB_REJECT_WARNING") + "\n" +
			Application.getText("APP_JOB_REJECT_CONFIRM"));
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(0);
		builder.setCaption(Application.getText("APP_JOB_REJECT_REASON") + " ");
		builder.setId("1");
		builder.setTextboxType(0);
		builder.setMaxLength(200);

		FormRecordFolder rf;
		// The job is looked up in the folder it was opened from: returnState 11 means the inbox,
		// 19 the drafts, and any other state the outbox.
		switch (wmActionScreenManager.returnState) {
			case 11:
				rf = inboxFolder;
				break;
			case 19:
				rf = draftsFolder;
				break;
			default:
				rf = outboxFolder;
				break;
		}
		JobDataObject job = rf.getJobById(
			openRecordAction.getRecordID());
		builder.setDefaultValue(job.getRejectionReason());
		form.add(builder.buildComponent(uiFactory));

		form.addCommand(ScreenCommands.JOB_REJECT);
		form.addCommand(ScreenCommands.CANCEL);

		form.setUserActionListener(this);
		return form;
	}
	
	
	
	/**
	 * Copies the subform's values into the record, using the CN1 copy on the iOS build, and sets
	 * tags, summary and status. Time and location are stamped only when not editing, and an
	 * existing background sound is kept. formDiscarded is cleared at the end.
	 */
	public void updateSubformRecordDetails(FormDetailsDataObject formDetails, Form form,
		SubformComponentModel subformComponent, int recordStatus) {
		if (formDetails instanceof FormDetailsDataObject) {
			formDetails.assignDocumentId();
		}
		if (isCn1IOS) {
			formDetails.updateComponentValuesCN1(form);
		} else {
			formDetails.updateComponentValues(form);
		}
		
		formDetails.setTags(form.tags());
		formDetails.setSummary(subformComponent.getSummaryString(
						form, formDetails.getComponentValuesLookup()));

		formDetails.setRecordStatus(recordStatus);
		if (!form.isEditing()) {
			formDetails.setTimestamp(DateTime.now());
			formDetails.setLocation(form.getLocation());
		}
		if (formDetails.getFormBackgroundSoundId().length() == 0) {
			formDetails.updateBackgroundSoundData(form.getBackgroundSoundId());
		}
		formDiscarded = false;
	}
	
	@Override
	public void userAction(UserAction action, UserActionSource source) {
		wmActionScreenManager.userAction(action, source);
	}

	void doRestore() {
		Application.getRestore().doRestoreOperation();
	}

	/**
	 * Records the screen size reported by the splash screen for later use.
	 */
	SplashScreen createSplashScreen() {
		SplashScreen splashScreen = Application.getDisplayManager().getUIFactory().createSplashScreen();
		splashScreen.setBackgroundColor(SPLASH_BACKGROUND_COLOR);
		splashScreen.setForegroundColor(SPLASH_FOREGROUND_COLOR);
		splashScreen.setCaption(Application.getText("APP_SPLASH_CAPTION"));
		splashScreen.setImage("splash");

		splashScreenWidth = splashScreen.getScreenWidth();
		splashScreenHeight = splashScreen.getScreenHeight();

		return splashScreen;
	}
	
	
	/**
	 * Shows the revision reset warning and the current mobile revision number. The send-log
	 * command appears only when the host can send log reports.
	 */
	Form createSupportForm() {
		UIFactory uiFactory = Application.getDisplayManager().getUIFactory();
		Form form = uiFactory.createForm();

		form.setName(Application.getText("APP_SUPPORT_CAPTION"));

		ComponentBuilder builder = new ComponentBuilder(5);
		builder.setCaption(TextHelper.formatMessage(Application.getText("APP_SUPPORT_REVISION_RESET_WARNING"),
			new String[] { brandingManager.getBrandedText(BrandingManager.TEXT_PRODUCT_NAME),
			brandingManager.getBrandedText(BrandingManager.TEXT_SUPPORT_EMAIL) }));
		form.add(builder.buildComponent(uiFactory));

		builder = new ComponentBuilder(5);
		builder.setCaption(Application.getText("APP_SUPPORT_REVISION_NUMBER") + " " + mobileRevisionNumber);
		form.add(builder.buildComponent(uiFactory));

		if (getHost().canSendLogReport()) {
			form.addCommand(ScreenCommands.SEND_LOG_REPORT);
		}
		form.addCommand(ScreenCommands.FORCE_RESYNC);
		form.addCommand(ScreenCommands.RESET_CAMERA);
		form.addCommand(ScreenCommands.BACK);
		form.setUserActionListener(this);
		form.setHasBack(true);
		return form;
	}
	
	Form createNewVersionForm() {
		UIFactory uiFactory = Application.getDisplayManager().getUIFactory();
		Form form = uiFactory.createForm();

		form.setName(Application.getText("APP_NEW_VERSION_CAPTION"));

		ComponentBuilder builder = new ComponentBuilder(5);
		builder.setCaption(TextHelper.formatMessage(Application.getText("APP_NEW_VERSION_AVAILABLE"),
			brandingManager.getBrandedText(BrandingManager.TEXT_PRODUCT_NAME)));
		form.add(builder.buildComponent(uiFactory));

		form.addCommand(ScreenCommands.OK);
		form.setHasBack(false);

		form.setUserActionListener(this);
		return form;
	}

	/**
	 * Gives records that still carry the UNSET placeholder a document id and saves each one at
	 * once. Null entries and other record types are skipped.
	 */
	void assignMissingDocumentIds(Vector records) {
		for (int i = 0; i < records.size(); i++) {
			UserFormRecord record = (UserFormRecord)records.elementAt(i);
			if (record == null) {
				continue;
			}
			if (record instanceof FormDetailsDataObject) {
				FormDetailsDataObject formDetails = (FormDetailsDataObject)record;
				if (formDetails.getDocumentId().compareTo("UNSET") == 0) {
					formDetails.assignDocumentId();
					saveFormDetails(formDetails);
				}
			} else if (record instanceof JobDataObject) {
				JobDataObject job = (JobDataObject)record;
				if (job.getDocumentId().compareTo("UNSET") == 0) {
					job.assignDocumentId();
					saveJobDetails(job);
				}
			}
		}
	}

	class ThreadCompleteMarker {
		public boolean isComplete;	
	}
	
	/**
	 * Receives the state to show once returnFromSubform has finished on the observer path.
	 */
	interface CompletedProcessReturnFromSubFormObserver {
		void actionCompleted(int nextState);
	}
	
	/**
	 * Receives the state prepareAutoSavedForm chose: 8 after a successful open, the main menu
	 * otherwise.
	 */
	interface CompletedPrepareAutoSavedFormObserver {
		void actionCompleted(int nextState);
	}
	
	/**
	 * Notified after the runnable passed to runInThreadAndWait or runOnNotificationThreadAndWait
	 * has run.
	 */
	interface RunInThreadAndWaitObserver {
		void threadCompleted();
	}

    /**
     * Turns one pre-populated subform entry into a new subform record. It fills the subform
     * definition with the entry's details, prepares it, and wraps the data in a
     * FormDetailsDataObject with status 3, stamped with the current time. Construction marks the
     * subform field for revalidation. The job loaders run it with runUITaskBlocking and then read
     * getFormDetails; status 3 places the record in no folder in addRecordToFolder.
     */
    private static class PrepopulatedSubformBuilder implements Runnable {
		
		private final Form subForm;
		private final String username;
		private final SubformComponentModel subformComponent;
		private final Hashtable details;
		
		private FormDetailsDataObject formDetails;
		
		public PrepopulatedSubformBuilder(Form subForm, String username, SubformComponentModel subformComponent,
				Hashtable details) {
			this.subForm = subForm;
			this.username = username;
			this.subformComponent = subformComponent;
			this.details = details;
			// mark the subform for revalidation
			subformComponent.setSubformNeedsRevalidating(true);
		}
		
		public FormDetailsDataObject getFormDetails() {
			return formDetails;
		}
		
		@Override
		public void run() {
			subForm.populateData(details);
			subForm.prepare(true);
			Hashtable data = subForm.getData();
			formDetails = new FormDetailsDataObject(subForm.getId(), subForm.getName(),
					username, data, subForm.tags(), subForm.getLocation(), 3,
					subformComponent.getSummaryString(subForm, data), false, DateTime.now(), "",subForm.getCustomerId());
		}
	}

}
