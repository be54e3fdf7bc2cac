/*
 * Drives the app's screen flow as a state machine over integer states, turning user actions into
 * record changes and screen switches. userAction hands each action to doUserAction on another
 * thread or after a short timer. doUserAction dispatches on currentState: it handles the action in
 * place, passes form commands to processDataEntry, or names a target state through setScreen or
 * wma().runBusyTask. setScreen reaches buildScreenForState, which stores the target in nextState
 * and calls buildNextScreen; that runs the exit work of the previous state, flushes the pending
 * persistence action on the WorkMobile application, builds the target screen and only then updates
 * currentState. Handlers pass work to the build through shared fields (pagingAction, returnState,
 * wma().dataEntryPersistenceAction and its autosave flag), so a handler must set them before it
 * asks for the state change.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.AttachmentModel;
import uk.co.dralaza.mobile.components.CustomButtonModel;
import uk.co.dralaza.mobile.components.ExpressionComponentModel;
import uk.co.dralaza.mobile.components.InlineSubformModel;
import uk.co.dralaza.mobile.components.MediaComponentHelper;
import uk.co.dralaza.mobile.components.ObservableComponentHelper;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.components.TextboxModel;
import uk.co.dralaza.mobile.dataaccess.DataAccess;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.MissingResourceException;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.properties.PropertySetDataAccess;
import uk.co.dralaza.mobile.state.State;
import uk.co.dralaza.mobile.state.StateManager;
import uk.co.dralaza.mobile.ui.CustomScreenLauncher;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.InlineSubFormPagingHelper;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MenuScreen;
import uk.co.dralaza.mobile.ui.MultipleItemsUserAction;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.ui.TextScreen;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.workmobile.state.ClassicSubFormListState;
import uk.co.dralaza.mobile.workmobile.state.DraftsState;
import uk.co.dralaza.mobile.workmobile.state.InboxState;
import uk.co.dralaza.mobile.workmobile.state.InlineSubFormListState;

/**
 * Holds the current screen state and reacts to actions from every screen that is not handled by a
 * StateManager state. The constructor stores itself in the static instance, so getInstance returns
 * the most recently constructed manager.
 */
public class WMActionScreenManager {
    /**
     * Pending page move. triggerPaging and the inline subform next/previous commands set it;
     * buildNextScreen performs it when leaving states 8, 12, 21, 22 or 24 and then sets it back to
     * null. doPageFromOutside and getFormFromPagingAction read it without a null check, so it must
     * be set before either is called.
     */
    public PagingAction pagingAction;
    /**
     * Time in milliseconds of the last action that doUserAction accepted on iOS. It is updated
     * only when an action gets past the throttle, so a burst of retries is measured against the
     * first accepted action.
     */
    long lastActionTime = 0;
    /**
     * Only these states have names; every other state is written as a bare number throughout this
     * class, and the named ones are also compared against literals, so a renumbering must update
     * both.
     */
    public static final int STATE_LOGON_DIALOGUE = 2;
    public static final int STATE_END = 3;
    public static final int STATE_MAIN_MENU = 4;
    public static final int STATE_INLINE_SUB_FORM_LIST = 24;
    /**
     * Volatile because userAction reads it on the calling thread while buildNextScreen and the
     * autosave observer write it from worker or UI threads.
     */
    volatile int currentState = 0;
    /**
     * Read only when a logon completes in buildNextScreen: 2 runs a full sync followed by an auto
     * upload, 1 runs a logon sync, and any other value runs no sync.
     */
    volatile int syncOption = 0;
    /**
     * Target state for the next build. buildScreenForState writes it just before calling
     * buildNextScreen, which copies it into a local variable at the start, so later writes do not
     * affect a build already running.
     */
    volatile int nextState = currentState;
    /**
     * State that save, cancel and reject return to. The list handlers for states 7, 13, 16, 19 and
     * 27 set it when they open a record, and building state 23 sets it to 23. The cancel path
     * turns a value of 23 into the main menu.
     */
    int returnState = currentState;
    /**
     * Record actions copied for a background save. A synchronous save sets it to null, and the
     * background loop checks the field on every pass, so a later synchronous save stops an earlier
     * background save from running its remaining items.
     */
    private Vector asynchSaveItems = new Vector();
    WorkMobile workMobile = null;
    /**
     * Created when leaving state 0 and used to push and show the inbox, drafts and subform list
     * states (11, 19, 20, 24). Those states must not be entered before state 0 has been left.
     */
    StateManager stateManager;
    static WMActionScreenManager instance;
    /**
     * When true on iOS, opening forms and drafts and paging go through BuildNextScreenManager
     * instead of the busy-task and buildNextScreen path.
     */
    public boolean useBuildScreenManager = true;

    public WMActionScreenManager() {
        instance = this;
    }

    public static WMActionScreenManager getInstance() {
        return instance;
    }

    /**
     * Returns the location of the current job summary form for a job status notification, waiting
     * once for a better fix. A null location, a latitude of exactly 0.0 or a not-captured status
     * triggers a single five-second wait and a second read. The second read is returned even if it
     * is still unusable, and it may be null. An interrupt during the sleep propagates as
     * InterruptedException, which doUserAction's general catch turns into a message and the main
     * menu.
     */
    private LocationInformation getLocationForStatusChange() throws InterruptedException {
        LocationInformation location = wma().getCurrentJobSummaryForm().getLocation();
        if (location == null || location.getLatitude() == 0.0 || location.getStatus() == LocationInformation.STATUS_NOT_CAPTURED) {
            // no usable fix yet, give the GPS some time and ask again
            Application.getDisplayManager().showBusy(Application.getText("APP_LOCATION_GPS_BUSY"));
            // Blocks the calling thread for the whole wait, which is why doUserAction calls this
            // from a worker thread in the job-details state.
            Thread.sleep(5000);
            location = wma().getCurrentJobSummaryForm().getLocation();
            if (location != null) {
                Application.log(800, "Slow coach route : " + location.getLatitude());
            }
            Application.getDisplayManager().clearBusyDialogue();
        }
        // Logged at level 800 after either path; the value may still be 0.0 when the second read
        // was no better.
        if (location != null) {
            Application.log(800, "We got : " + location.getLatitude());
        }
        return location;
    }

    /**
     * Opens a classic subform control from the parent form: the parent form is autosaved, then
     * either the list of existing subform records (state 20) is shown or a blank subform is opened
     * straight away.
     */
    private void processClassicSubFormControlAction(final SubformComponentModel subformModel) {
        // Turns off the subform-updating flag before the parent form is autosaved below.
        SubformComponentModel.setUpdatingSubforms(false);
        Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));

        Runnable runnableCS = new Runnable() {
            public void run() {
                // Pushed so that saving or cancelling the subform can later pop back to the parent
                // form's state; SUB_FORM_SAVE relies on this entry being on the stack.
                wma().returnStack.push(new Integer(currentState));
                wma().prepareSubformEditing(subformModel);

                UserFormRecord autosavedRecord = wma().dataEntryRecordSet.getAutosave();
                // Copies the parent form into its autosave record with mode 5, so the autosave
                // action created on the next line is built from the current form contents.
                wma().updateRecordFromForm(autosavedRecord, wma().currentForm, wma().workingCopySubformData, 5);
                wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(wma().dataEntryRecordSet, true);

                // With one or more stored subform records the list state 20 is shown; with none
                // the list would be empty, so a new subform opens directly.
                if (wma().currentSubformComponentData.getSubFormRecordCount() > 0) {
                    setScreen(20);
                } else // Directly open a new subform
                {
                    try {
                        openSubForm(wma().currentSubformComponentData.getSubForm().getId());
                    } catch (MissingResourceException e) {
                        // A missing data source makes openSubForm throw before it changes screen,
                        // so the parent form stays visible and the error is shown.
                        Application.getDisplayManager().showError(e);
                    }
                }

                // Runs on both paths, including after an error, so the busy message shown above is
                // always removed.
                Application.getDisplayManager().clearDialogue();
            }
        };

        // The runnable does blocking record work, so it is moved to a worker thread when the
        // caller is the UI thread; otherwise it runs on the current thread.
        if (Application.getDisplayManager().isUIThread()) {
            WorkMobile.runOnThread(runnableCS);
        } else {
            runnableCS.run();
        }
    }

    /**
     * Handles commands from a form or subform being edited (states 8, 12, 21 and 22). Each
     * recognised command either changes screen through runBusyTask or setScreen, or shows a prompt
     * whose listener does so later. An unrecognised command only runs the setup steps at the top
     * and then returns.
     */
    private void processDataEntry(final UserAction action, final UserActionSource source) {
        wma().pagingFlag = false;
        // Mutable holder that lets the discard runnables hand their chosen next state to the
        // observer that calls setScreen once the thread finishes.
        final NextStateWrapper wrapper = new NextStateWrapper();

        // Cleared at entry; the CANCEL, SAVE, SAVE_AS_DRAFT and SUB_FORM_SAVE branches set it
        // again while they work or wait for a prompt.
        WorkMobile.blockThreadBusyKill = false;
        WorkMobile.attemptGarbageCollection();

        boolean isLogonCancel = false;
        // True only when a logon form that is not being edited is open in state 8. Cancelling it
        // then returns to logon or ends the app, and saving it goes to the main menu instead of
        // returnState.
        if ((currentState == 8)
                && (wma().currentForm != null)
                && wma().currentForm.isLogonForm()
                && (!wma().currentForm.isEditing())) {
            isLogonCancel = true;
        }
        if ((action == ScreenCommands.PAGE_NEXT)) {
            final Form pageForm = (Form) source;
            // Invalid pages block forward paging; the same form is shown again, and pending
            // screen-move actions are cancelled so a queued move cannot replace it.
            if (!pageForm.validate()) {
                Runnable runUI = new Runnable() {
                    public void run() {
                        Application.getDisplayManager().cancelScreenMoveActions();
                        Application.getDisplayManager().setScreen(pageForm);
                    }
                };
                // From a worker thread the form is shown with runUITaskBlocking, so it is on
                // screen before this method returns.
                if(!Application.getDisplayManager().isUIThread())
                	Application.getDisplayManager().runUITaskBlocking(runUI);
                else
                	runUI.run();
                return;
            }

            Runnable runnable = new Runnable() {
                public void run() {
                    WMActionScreenManager.this.triggerPaging(pageForm, true);
                }
            };
        
            // Feedback before paging: WP8 clears any dialogue, other non-iOS platforms show the
            // autosave busy message, and iOS shows nothing here. For example, isCn1IOS true and
            // isCn1WP8 false make the condition false, so no dialogue call is made.
            if(!WorkMobile.isCn1IOS || WorkMobile.isCn1WP8) {
            	if(WorkMobile.isCn1WP8) {
            		Application.getDisplayManager().clearDialogue();
            	} else
            		Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
            }
        
            // WP8 and iOS page on the current thread; the other platforms hand paging to a worker
            // thread.
            if(WorkMobile.isCn1WP8 || WorkMobile.isCn1IOS) {
            	runnable.run();
            } else
            	WorkMobile.runOnThread(runnable);
            return;
        } else if (action == ScreenCommands.PAGE_PREVIOUS) {
            // Unlike PAGE_NEXT there is no validate call, so the user can page back from a page
            // that fails validation.
            final Form pageForm = (Form) source;

            Runnable runnable = new Runnable() {
                public void run() {
                    WMActionScreenManager.this.triggerPaging(pageForm, false);
                }
            };
        
            // WP8 clears the dialogue and pages on the current thread; every other platform, iOS
            // included, shows the busy message and pages on a worker thread.
            if(WorkMobile.isCn1WP8) {
            	Application.getDisplayManager().clearDialogue();
            	runnable.run();
            	return;
        	} else
        		Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
        	
        	WorkMobile.runOnThread(runnable);
            return;
        } else if (action == Form.ACTION_SHOW_SUB_FORM_LIST_CLASSIC) {
            // Stores the cached subforms with false before the classic subform control takes over.
            ExpressionComponentModel.saveCachedSubforms(false);
            processClassicSubFormControlAction((SubformComponentModel) source);
            return;
        } else if (action == ScreenCommands.CANCEL) {
            boolean nextUpdateLite = false;
            try {
                // When a subform that already has a stored autosave record (non-zero id) is
                // cancelled, every subform component's cache is marked for refresh and
                // nextUpdateLite is set, which skips the later setNextUpdateLite(true) loop. Any
                // exception from the cast or a missing autosave is swallowed and leaves
                // nextUpdateLite false.
                if ((((Form) source).isSubForm()) && (wma().subformRecordSet.getAutosave().getId() != 0)) {
                    try {
                        for (int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++)
                            ((SubformComponentModel) SubformComponentModel.getSubformComponents().elementAt(i)).setCacheNeedsUpdating(true);
                    } catch (Exception e) {
                    }
                    nextUpdateLite = true;
                }
            } catch (Exception e) {
            }
            // Set while the prompt is waiting; the discard paths clear it again just before
            // killThreadQueue.
            WorkMobile.blockThreadBusyKill = true;
            String cancelPrompt = Application.getText("APP_FORM_CANCEL_CONFIRM");
            if (isLogonCancel) {
                cancelPrompt = Application.getText("APP_FORM_CANCEL_CONFIRM_LOGON_FORM");
            }

            // In the sent folder the form is discarded at once, with no confirmation prompt.
            if (MainMenuScreen.inSentFolder()) {
                WorkMobile.formDiscarded = true;
                // For a job, a notifier item with code 3 is queued, carrying the job's ids and the
                // current form's location, before the discard.
                if (wma().dataEntryRecordSet.getBase() instanceof JobDataObject) {
                    JobDataObject job = (JobDataObject) wma().dataEntryRecordSet.getBase();
                    // On WP8 with wpOldArch, ressignDocumentId is called once before addItem and
                    // once after it, bracketing the notification.
                    if (WorkMobile.isCn1WP8) {
                        if (WorkMobile.wpOldArch) {
                            job.ressignDocumentId();
                        }
                    }

                    String jobId = String.valueOf(job.getJobId());
                    String jobDocId = job.getDocumentId();
                    String formId = String.valueOf(job.getFormId());
                    String customerId = String.valueOf(job.getCustomerId());
                    LocationInformation location = WorkMobile.getApplication().getCurrentForm().getLocation();
                    NonSyncNotifier.getInstance().addItem(jobDocId, jobId, formId, customerId, 3, location);
                    if (WorkMobile.isCn1WP8) {
                        if (WorkMobile.wpOldArch) {
                            job.ressignDocumentId();
                        }
                    }
                }
                // Runs only when the cancelled form was not a stored subform; it marks every
                // subform component for a lite update on its next refresh.
                if(!nextUpdateLite) {
                    for (int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++)
                        ((SubformComponentModel) SubformComponentModel.getSubformComponents().elementAt(i)).setNextUpdateLite(true);
                }
                // Order matters: the block flag is cleared so killThreadQueue can stop the queued
                // threads, and only then are the cached subforms dropped.
                WorkMobile.blockThreadBusyKill = false;
                WorkMobile.killThreadQueue();
                ExpressionComponentModel.removeCachedSubforms();

                // Final copy so the anonymous runnable can read the logon-cancel flag.
                final boolean ilc = isLogonCancel;
                
                Runnable runnable = new Runnable() {
                	
                    public void run() {
                    	Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
                    	try {
                        	// Pauses the worker for a second after showing the busy message,
                        	// before the discard work starts; an interrupt is ignored.
                        	Thread.sleep(1000);
                        } catch(Exception ee){};
                    	// currentState is read when the runnable runs, so states 21 and 22 select
                    	// a subform discard; any other state discards the top-level form together
                    	// with its working-copy subform data.
                    	final boolean isSubform = (currentState == 21 || currentState == 22);
                        if (isSubform) {
                            wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformDiscard(wma().subformRecordSet, wma().dataEntryRecordSet);
                            SubformComponentModel.setUpdateSubformsData(true);
                        } else {
                            wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelDiscard(wma().dataEntryRecordSet, wma().workingCopySubformData);
                        }
                        wma().deleteBackgroundAudio();
                        int nextScreen;
                        // Logon cancel ends the app when the host allows exit and otherwise shows
                        // logon again; a subform returns through returnFromSubform, which supplies
                        // the parent state; a top-level form goes to returnState.
                        if (ilc){
                            nextScreen = (Application.getHost().isExitAllowed()) ? STATE_END : STATE_LOGON_DIALOGUE;
                        } else if (isSubform) {
                            nextScreen = wma().returnFromSubform(true, null);
                        } else {
                            nextScreen = returnState;
                            // Returning to state 23 after discarding would open the autosaved form
                            // again, so every autosave record is removed from the drafts folder
                            // and the main menu is shown instead.
                            if(nextScreen == 23) { //delete all autosaves...
                                for(Enumeration e = wma().getDraftsFolder().records() ; e.hasMoreElements();){
                                    UserFormRecord ufr = (UserFormRecord) e.nextElement();
                                    if(ufr.isAutosave()) wma().getDraftsFolder().remove(ufr);
                                }
                                nextScreen = STATE_MAIN_MENU;
                            }
                        }
                    	// Runs on every discard path, after the next state has been chosen.
                    	MediaComponentHelper.deleteOldPhotos(true);
                        wrapper.intWrapper = nextScreen;
                    }        
                };
                        
               // Called after the worker finishes, so setScreen sees the state that the runnable
               // stored in the wrapper.
               WorkMobile.RunInThreadAndWaitObserver observer = new WorkMobile.RunInThreadAndWaitObserver() {
	                        public void threadCompleted() {
	                            setScreen(wrapper.intWrapper);
	                        }
                    };
                Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));                        
                // The busy message stays until the next screen replaces it; the final false
                // argument is passed as given.
                WorkMobile.runInThreadAndWait(runnable, observer, false);                    
            } else {
                // Final copies so the prompt listener, which runs later, can read these flags.
                final boolean logonCancel = isLogonCancel;
                final boolean updateLite = nextUpdateLite;
                Application.getDisplayManager().showPrompt(cancelPrompt,
                		Application.getText("APP_FORM_CANCEL_DIALOG_BUTTON"),
                		Application.getText("COMMON_CANCEL"), new UserActionListener() {

                    public boolean isBusy() {
                        return false;
                    }
                    
                    public void userAction(UserAction action, UserActionSource source) {
                        // Confirmation runs the same discard steps as the sent-folder path, except
                        // for the one-second pause and the busy message inside the runnable.
                        if (action == DisplayManager.CONFIRMATION_OK) {
                            if (!updateLite) {
                                for (int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++)
                                    ((SubformComponentModel) SubformComponentModel.getSubformComponents().elementAt(i)).setNextUpdateLite(true);
                            }
                            WorkMobile.blockThreadBusyKill = false;
                            WorkMobile.killThreadQueue();
                            ExpressionComponentModel.removeCachedSubforms();

                            Runnable discard = new Runnable() {
                                public void run() {
                                    final boolean isSubform = (currentState == 21 || currentState == 22);
                                    if (isSubform) {
                                        wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformDiscard(wma().subformRecordSet, wma().dataEntryRecordSet);
                                        SubformComponentModel.setUpdateSubformsData(true);
                                    } else {
                                        wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelDiscard(wma().dataEntryRecordSet, wma().workingCopySubformData);
                                    }
                                    wma().deleteBackgroundAudio();
                                    int nextScreen;
                                    if (logonCancel) {
                                        nextScreen = (Application.getHost().isExitAllowed()) ? STATE_END : STATE_LOGON_DIALOGUE;
                                    } else if (isSubform) {
                                        nextScreen = wma().returnFromSubform(true, null);
                                    } else {
                                        nextScreen = returnState;
                                        if (nextScreen == 23) { //delete all autosaves...
                                            for (Enumeration e = wma().getDraftsFolder().records(); e.hasMoreElements();) {
                                                UserFormRecord ufr = (UserFormRecord) e.nextElement();
                                                if (ufr.isAutosave()) wma().getDraftsFolder().remove(ufr);
                                            }
                                            nextScreen = STATE_MAIN_MENU;
                                        }
                                    }
                                    MediaComponentHelper.deleteOldPhotos(true);
                                    wrapper.intWrapper = nextScreen;
                                }
                            };

                            WorkMobile.RunInThreadAndWaitObserver observer = new WorkMobile.RunInThreadAndWaitObserver() {
                                public void threadCompleted() {
                                    setScreen(wrapper.intWrapper);
                                }
                            };
                            Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
                            WorkMobile.runInThreadAndWait(discard, observer, false);
                        } else {
                            // Declining leaves the form on screen and takes the display out of
                            // unenabled mode so the user can keep editing.
                            DisplayManager.setInUnenabledMode(false);
                            Application.getDisplayManager().clearDialogue();
                        }
                    }
                });
            }

        } else if (action == ScreenCommands.JOB_REJECT) {
            // Rejecting a job needs confirmation. On OK the current form's photos, videos, audio
            // and attachments are deleted and state 14 is shown, whose screen comes from
            // createJobRejectForm.
            Application.getDisplayManager().showPrompt(Application.getText("APP_JOB_REJECT_CONFIRM"),
            		Application.getText("COMMON_OK"),
            		Application.getText("COMMON_CANCEL"), new UserActionListener() {

                        public boolean isBusy() {
                            return false;
                        }

                        public void userAction(UserAction action, UserActionSource source) {
                            if (action == DisplayManager.CONFIRMATION_OK) {
                            	MediaComponentHelper.deleteOldPhotos(true);
                                MediaComponentHelper.deleteCurrentFormVideos();
                                MediaComponentHelper.deleteCurrentFormAudio();
                                MediaComponentHelper.deleteCurrentFormAttachment();
                                setScreen(14);
                            } else {
                            	DisplayManager.setInUnenabledMode(false);
                                Application.getDisplayManager().clearDialogue();
                            }
                        }
                    });
        } else if (action == ScreenCommands.SAVE) {
            // Saving is refused while a formula thread or other queued threads are still running.
            // The busy dialogue is cleared and the user has to press save again.
            if (WorkMobile.isRunningAFormulaThread()) {
                Application.getDisplayManager().clearBusyDialogue();
                return;
            }

            if (WorkMobile.stillThreadsToRun()) {
                Application.getDisplayManager().clearBusyDialogue();
                return;
            }

            // Unreadable media stops the save with a warning prompt; its listener closes the
            // prompt on OK or Cancel and leaves the form open.
            if (wma().currentForm != null && !wma().currentForm.validateMediaCanBeRead()) {
                UserActionListener warningListener = new UserActionListener() {
                    public boolean isBusy() {
                        return false;
                    }

                    public void userAction(UserAction action, UserActionSource source) {             
                        if ((action == DisplayManager.CONFIRMATION_OK) || (action == DisplayManager.CONFIRMATION_CANCEL)) {
                            Application.getDisplayManager().clearDialogue();
                            return;
                        }
                    }
                };
                Application.getDisplayManager().showPrompt("There is a problem with a photo, signature or sketch on this form. Please check them!!", "Ok", null, warningListener);
                return;
            }

            // Local target that hides the field of the same name. It stays -1 when the form
            // validates but has no base record; applySetScreen and buildNextScreen both treat -1
            // as no state change.
            int nextState = -1;
            WorkMobile.blockThreadBusyKill = true;

            ObservableComponentHelper.setBlockClearDialog(false);
            // A valid form is copied into its base record with mode 2, its file-name field is
            // applied and a final (non-autosave) top-level save is queued. An invalid form keeps
            // currentState as the target.
            if (wma().currentForm.validate()) {
                WorkMobile.attemptGarbageCollection();
                UserFormRecord base = wma().dataEntryRecordSet.getBase();
                if (base != null) {
                    wma().updateRecordFromForm(base, wma().currentForm, wma().workingCopySubformData, 2);

                    updateRecordFormFileName(base, wma().currentForm);

                    wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(wma().dataEntryRecordSet, false);
                    // A logon form goes to the main menu once saved; other forms go back to where
                    // they were opened from.
                    nextState = isLogonCancel ? STATE_MAIN_MENU : returnState;
                    MediaComponentHelper.deleteOldPhotos(false);
                    MediaComponentHelper.clearCurrentFormVideosList();

                    // WP8 and iOS get a second garbage-collection attempt after the record update.
                    if (WorkMobile.isCn1WP8 || WorkMobile.isCn1IOS) WorkMobile.attemptGarbageCollection();
                }
            } else {
                nextState = currentState;
            }

            wma().runBusyTask(Application.getText("APP_SAVING_MESSAGE"), nextState);
            return;
        } else if (action == ScreenCommands.SUB_FORM_SAVE) {
            // Same media check as SAVE, but for the open subform.
            Form sform = wma().currentSubformComponentData.getSubForm();
            if (sform != null && !sform.validateMediaCanBeRead()) {
                UserActionListener warningListener = new UserActionListener() {
                    public boolean isBusy() {
                        return false;
                    }

                    public void userAction(UserAction action, UserActionSource source) {
                        if ((action == DisplayManager.CONFIRMATION_OK) || (action == DisplayManager.CONFIRMATION_CANCEL)) {
                            Application.getDisplayManager().clearDialogue();
                            return;
                        }
                    }
                };
                Application.getDisplayManager().showPrompt("There is a problem with a photo, signature or sketch on this form. Please check them!!", "Ok", null, warningListener);
                return;
            }

            // Set before validation, so it is set even when validation fails.
            SubformComponentModel.setUpdateSubformsData(true);
            int nextState = -1;

            // A valid subform is copied into its stored record with mode 3 and a subform save is
            // queued along with the parent record set.
            if (wma().currentSubformComponentData.getSubForm().validate()) {
                WorkMobile.blockThreadBusyKill = true;
                FormDetailsDataObject base = (FormDetailsDataObject) wma().subformRecordSet.getBase();
                wma().updateSubformRecordDetails(base, wma().currentSubformComponentData.getSubForm(), wma().currentSubformComponentData.getComponent(), 3);

                wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformSave(wma().subformRecordSet, wma().dataEntryRecordSet, false);
                // With one stack entry the target is the classic subform list (20) and the entry
                // stays on the stack; otherwise the most recent entry is popped. For example, a
                // stack of [8] gives 20 and keeps its size at 1, while [8, 24] pops and returns
                // 24.
                nextState = (wma().returnStack.size() == 1) ? 20 : ((Integer) wma().returnStack.pop()).intValue();
            } else {
                nextState = currentState;
            }
            wma().runBusyTask(Application.getText("APP_SAVING_MESSAGE"), nextState);
            return;
        } else if (action == ScreenCommands.SAVE_AS_DRAFT) {
            if (WorkMobile.isRunningAFormulaThread()) {
                Application.getDisplayManager().clearBusyDialogue();
                return;
            }
            if (WorkMobile.stillThreadsToRun()) {
                Application.getDisplayManager().clearBusyDialogue();
                return;
            }

            if (wma().currentForm != null && !wma().currentForm.validateMediaCanBeRead()) {
                UserActionListener warningListener = new UserActionListener() {
                    public boolean isBusy() {
                        return false;
                    }

                    public void userAction(UserAction action, UserActionSource source) {
                        if ((action == DisplayManager.CONFIRMATION_OK) || (action == DisplayManager.CONFIRMATION_CANCEL)) {
                            Application.getDisplayManager().clearDialogue();
                            return;
                        }
                    }
                };
                Application.getDisplayManager().showPrompt("There is a problem with a photo, signature or sketch on this form. Please check them!!", "Ok", null, warningListener);
                return;
            }

            WorkMobile.blockThreadBusyKill = true;

            ObservableComponentHelper.setBlockClearDialog(false);
            UserFormRecord base = wma().dataEntryRecordSet.getBase();
            wma().updateRecordFromForm(base, wma().currentForm, wma().workingCopySubformData, 1);

            updateRecordFormFileName(base, wma().currentForm);

            wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(wma().dataEntryRecordSet, false);
            MediaComponentHelper.deleteOldPhotos(false);
            MediaComponentHelper.clearCurrentFormVideosList();

            wma().runBusyTask(Application.getText("APP_SAVING_MESSAGE"), returnState);
        } else if (action == ScreenCommands.SUB_FORM_NEXT) {
            // An invalid inline subform stays put and its pending validation messages are shown.
            if (!wma().currentSubformComponentData.getSubForm().validate()) {
                Application.getDisplayManager().triggerDeferredMessages();
                return;
            }

            // Saves the current inline subform record with mode 3 before moving on.
            FormDetailsDataObject base = (FormDetailsDataObject) wma().subformRecordSet.getBase();
            wma().updateSubformRecordDetails(base, wma().currentSubformComponentData.getSubForm(), wma().currentSubformComponentData.getComponent(), 3);

            wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformSave(wma().subformRecordSet, wma().dataEntryRecordSet, false);

            // Queues a forward move through the inline records. The build for the same state finds
            // pagingAction set and performs it; the save queued above is already pending, so no
            // autosave is added there.
            pagingAction = new InlineSubformPagingAction(wma().currentSubformComponentData, true);
            wma().runBusyTask(Application.getText("APP_SAVING_MESSAGE"), currentState);
            return;
        } else if (action == ScreenCommands.SUB_FORM_PREVIOUS) {
            wma().currentSubformComponentData.getSubForm();
            // Going back through inline records discards the current one, so confirmation uses the
            // form-cancel text. OK queues the subform discard and a backward inline move, then
            // rebuilds the same state.
            Application.getDisplayManager().showPrompt(Application.getText("APP_FORM_CANCEL_CONFIRM"),
            		Application.getText("APP_FORM_CANCEL_DIALOG_BUTTON"),
            		Application.getText("COMMON_CANCEL"), new UserActionListener() {

                        public boolean isBusy() {
                            return false;
                        }

                        public void userAction(UserAction action, UserActionSource source) {
                            if (action == DisplayManager.CONFIRMATION_OK) {
                                wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformDiscard(wma().subformRecordSet, wma().dataEntryRecordSet);
                                pagingAction = new InlineSubformPagingAction(wma().currentSubformComponentData, false);
                                wma().runBusyTask(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"), currentState);
                            } else {
                            	DisplayManager.setInUnenabledMode(false);
                                Application.getDisplayManager().clearDialogue();
                            }
                        }
                    });
        } else if (action == ScreenCommands.LIBRARY) {
            // Launches the library screen for this form's id, only when a launcher is registered
            // for that screen.
            Form form = (Form) source;
            int formID = form.getId();
            CustomScreen screen = CustomScreen.FORM_SPECIFIC_LIBRARY;
            if (CustomScreenLauncher.existsFor(screen) != false) {
                CustomScreenLauncher.launch(screen, formID);
            }
            return;
        }
    }

    /**
     * Copies the value of the first textbox whose undecorated caption is exactly "formfilename"
     * into the record's extra name field. Only FormDetailsDataObject records are changed. The
     * search stops at the first match even if its data is null, in which case the field keeps its
     * old value.
     */
    private void updateRecordFormFileName(UserFormRecord base, Form form) {
        if (base instanceof FormDetailsDataObject) {
            FormDetailsDataObject fdob = (FormDetailsDataObject) base;
            for (Enumeration e = form.components(); e.hasMoreElements();) {
                Object obj = e.nextElement();
                if (obj instanceof TextboxModel) {
                    TextboxModel tb = (TextboxModel) obj;
                    if (tb.getUndecoratedCaption().compareTo("formfilename") == 0) {
                        String formName = tb.getData();
                        if (formName != null) {
                            fdob.setExtraNameField(formName);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Performs a state change in three phases: exit work chosen by the previous state (which may
     * redirect the target), persistence of the pending record actions, and construction of the
     * target screen. currentState is updated only at the end, so the exit work still sees the old
     * state. It returns null when no screen is built, for example on exit, backup, restore, a
     * rejected logon, or state 20 without an autosave record.
     */
    public Screen buildNextScreen() {
        Application.log(1000, "BuildNextScreen start");
        Screen returnScreen = null;
        // Snapshots of the old state and the requested target; the branches below may change
        // nextScreen, while the nextState field stays as requested.
        int previousState = currentState;
        int nextScreen = nextState;

        // Both flags are reset on every build; the branches for previous states 13, 19, 27 and 18
        // set them again when opening a record.
        SubformComponentModel.buildingFromDrafts = false;

        NonSyncNotifier.suspended = false;

        // leave the previous state
        if (previousState == 0) {
            // The StateManager is created when leaving state 0, so it exists before any state that
            // pushes a State is built.
            stateManager = new StateManager(wma(), Application.getDisplayManager(), (PropertySetDataAccess) PropertySetDataAccess.get());
        } else if (previousState == 1) {
            wma().loadOptions();

            // A width or height of zero or less from the host keeps the stored splash size.
            wma().splashScreenWidth = (Application.getHost().getScreenWidth() > 0) ? Application.getHost().getScreenWidth() : wma().splashScreenWidth;
            wma().splashScreenHeight = (Application.getHost().getScreenHeight() > 0) ? Application.getHost().getScreenHeight() : wma().splashScreenHeight;
            wma().formDataAccess = (FormDataAccess) FormDataAccess.get();
            wma().formDetailsDataAccess = (FormDetailsDataAccess) FormDetailsDataAccess.get();
            wma().jobDataAccess = (JobDataAccess) JobDataAccess.get();
            wma().userGroupFormVisibilityDataAccess = (UserGroupFormVisibilityDataAccess) UserGroupFormVisibilityDataAccess.get();

            // Subform data is flagged as pending only when a stored version exists, is non-empty
            // and differs from the running version. For example, stored null or "" gives false,
            // while stored "1" with running "2" gives true.
            wma().subformPendingFlag = (wma().storedVersion == null || wma().storedVersion.equals("") || wma().storedVersion.equals(wma().applicationVersion))
                    ? false : true;
            // Upload is flagged whenever the versions differ, including when nothing is stored
            // yet, unlike the subform flag above.
            wma().uploadPendingFlag = (!wma().applicationVersion.equals(wma().storedVersion)) ? true : false;

            wma().setFormManager(new FormManager(wma().formDataAccess));
            wma().setSubformManager(new SubFormManager(wma().formDetailsDataAccess));
        } else if (previousState == STATE_LOGON_DIALOGUE) {
            // Logon runs only when the logon screen asks for state 23. On iOS exceptions are
            // caught: credential errors show their message and return null, so currentState stays
            // on logon, and other errors show a message and rebuild logon. On other platforms an
            // exception from performLogon leaves this method.
            if (nextScreen == 23) {
                boolean loggedOn;
                if (WorkMobile.isCn1IOS) {
                    try {
                        wma().performLogon();
                        loggedOn = true;
                    } catch (Exception e) {
                        String message = e.getMessage();
                        if (message != null && (message.indexOf("User not found") != -1
                                || message.indexOf("Incorrect username or password") != -1)) {
                            Application.getDisplayManager().clearDialogue();
                            Application.getDisplayManager().showInformation(message);
                            return null;
                        }
                        if (WorkMobile.isCn1IOS) {
                            Application.getDisplayManager().showInformation(message);
                        } else {
                            Application.getDisplayManager().showError(e);
                        }
                        nextScreen = STATE_LOGON_DIALOGUE;
                        loggedOn = false;
                    }
                } else {
                    wma().performLogon();
                    loggedOn = true;
                }
                // After a successful logon, syncOption chooses between a full sync plus auto
                // upload (2), a logon sync (1) or none.
                if (loggedOn) {
                    if (syncOption == 2) {
                        WMSyncManager.getInstance().performSync(true);
                        WMSyncManager.getInstance().runAutoUpload();
                    } else if (syncOption == 1) {
                        WMSyncManager.getInstance().performLogonSync(false);
                    }
                    // Matching stored and running versions refresh the data sources and may divert
                    // to state 15 when a newer version exists outside iOS, WP8 and the desktop
                    // build and the app was not installed from a store. A mismatch returns to
                    // logon with an out-of-date message shown later.
                    if (wma().applicationVersion.equals(wma().storedVersion)) {
                        wma().dataSourceManager = new DataSourceManager(wma().mediaManager);
                        wma().dataSourceManager.refresh();
                        if (!WorkMobile.isCn1IOS && !WorkMobile.isCn1WP8 && !WorkMobile.isDesktopSwing
                                && wma().newVersionAvailable && !Application.getHost().isFromStore()) {
                            nextScreen = 15;
                        }
                    } else {
                        Application.getDisplayManager().showInformationLater(Application.getText("APP_DATA_OUT_OF_DATE"));
                        nextScreen = STATE_LOGON_DIALOGUE;
                    }
                }
            }
        } else if (previousState == STATE_MAIN_MENU) {
            // Targets 6, 10 and 25 from the main menu go through sync first. Sync is refused while
            // a sync is running or a background upload is in state 2.
            if ((nextScreen == 6) || (nextScreen == 10) || (nextScreen == 25)) {
                boolean canSync = (WMSyncManager.isSyncing() || (WMSyncManager.backgroundUploadSupported && WMSyncManager.backgroundUploadingNow && WMSyncManager.getInstance().backgroundUploadingState == 2)) ? false : true;
                if (canSync) {
                    boolean ok = true;
                    // The outbox is uploaded first; a failed upload returns to the main menu and
                    // clears the syncing flag, and no sync runs.
                    if (wma().getOutboxFolder().size() > 0) {
                        ok = WMSyncManager.getInstance().uploadOutbox();
                    }
                    WorkMobile.setCurrentBackHandler(null);
                    if (ok) {
                        // Target 10 uploads only, with no sync. Target 6 ends on the main menu
                        // with a success message; 10 and 25 then end the app or return to logon.
                        // For example, target 10 with an empty outbox and exit allowed becomes
                        // STATE_END, whose build calls exit.
                        if (nextScreen != 10) WMSyncManager.getInstance().performSync(false);
                        if (nextScreen == 6) {
                            if (wma().dataSourceManager != null) {
                                wma().dataSourceManager.refresh();
                            }

                            Application.getDisplayManager().showInformationLater(Application.getText("APP_SYNCHRONIZED_OK_MESSAGE"));

                            nextScreen = WMActionScreenManager.STATE_MAIN_MENU;
                        } else {
                            if (Application.getHost().isExitAllowed()) {
                                nextScreen = WMActionScreenManager.STATE_END;
                            } else {
                                nextScreen = WMActionScreenManager.STATE_LOGON_DIALOGUE;
                            }
                        }
                    } else {
                        WMSyncManager.setIsSyncing(false);
                        nextScreen = WMActionScreenManager.STATE_MAIN_MENU;
                    }
                } else {
                    Application.getDisplayManager().showInformation(Application.getText("APP_CANNOT_SYNC"));
                    WMSyncManager.setIsSyncing(false);
                    nextScreen = WMActionScreenManager.STATE_MAIN_MENU;
                }
            }
        } else if (previousState == STATE_INLINE_SUB_FORM_LIST) {
            // Leaving the inline subform list with a paging request: the parent is autosaved, the
            // page moves, and the target becomes the parent's return state when the new page has
            // no inline subform. Otherwise the data switches to that page's inline subform
            // component and the list is shown again.
            if (pagingAction != null) {
                wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(wma().dataEntryRecordSet, true);
                pagingAction.doPage();
                Form form = pagingAction.getForm();
                if (!form.isOnInlineSubFormPage()) {
                    nextScreen = wma().returnFromSubform(false, null);
                } else {
                    wma().currentSubformComponentData = wma().getCurrentFormSubFormComponentData(form.getCurrentInlineSubFormComponent());
                    nextScreen = STATE_INLINE_SUB_FORM_LIST;
                }
                pagingAction = null;
            }
        } else if ((previousState == 13) || (previousState == 19) || (previousState == 27)) {
            if (previousState == 19) {
                SubformComponentModel.buildingFromDrafts = true;
            }
            NonSyncNotifier.suspended = true;
            if (nextScreen == 12) {
                if (!wma().openExistingRecord()) {
                    nextScreen = previousState;
                }
                // A rejected job reopened here queues a notifier item with code 8, records the
                // form's details as the current notified form and resumes the notifier. For any
                // other record the notifier stays suspended after this build.
                if (wma().dataEntryRecordSet.getBase() != null && wma().dataEntryRecordSet.getBase() instanceof JobDataObject
                        && ((JobDataObject) wma().dataEntryRecordSet.getBase()).getJobStatus() == JobDataObject.JOB_STATUS_REJECTED) {
                    JobDataObject job = (JobDataObject) wma().dataEntryRecordSet.getBase();
                    if (WorkMobile.isCn1WP8 && WorkMobile.wpOldArch) {
                        job.ressignDocumentId();
                    }
                    LocationInformation location = WorkMobile.getApplication().getCurrentForm().getLocation();
                    NonSyncNotifier.getInstance().addItem(job.getDocumentId(), "" + job.getJobId(), "" + job.getFormId(), "" + job.getCustomerId(), 8, location);
                    if (WorkMobile.isCn1WP8 && WorkMobile.wpOldArch) {
                        job.ressignDocumentId();
                    }
                    NonSyncNotifier.getInstance().setCurrentFormHasNotifiedDetails(job.getDocumentId(), "" + job.getJobId(), "" + job.getFormId(), job.getCustomerId());
                    NonSyncNotifier.suspended = false;
                }
            }
        } else if (previousState == 7) {
            // Opening a new form from state 7 stays on 7 when prepareNewForm fails.
            if ((nextScreen == 8) && !wma().prepareNewForm()) {
                nextScreen = previousState;
            }
        } else if ((previousState == 8) || (previousState == 12)) {
            // Paging a top-level form: when no persistence action is pending, the autosave record
            // is refreshed with mode 5 and queued first. Reaching a page that holds an inline
            // subform pushes the return state and switches the target to the inline list.
            if (pagingAction != null) {
                if (wma().dataEntryPersistenceAction == null) {
                    UserFormRecord autosave = wma().dataEntryRecordSet.getAutosave();
                    if (autosave != null) {
                        wma().updateRecordFromForm(autosave, wma().currentForm, wma().workingCopySubformData, 5);
                        wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(wma().dataEntryRecordSet, true);
                    }
                }
                pagingAction.doPage();
                Form form = pagingAction.getForm();
                if (form != null && form.isOnInlineSubFormPage()) {
                    Form.setSubFormIsOpening(true);
                    onInlineSubformPageReached(form.getCurrentInlineSubFormComponent());
                    nextScreen = STATE_INLINE_SUB_FORM_LIST;
                }
                pagingAction = null;
            }
        } else if (previousState == 9) {
            // Leaving state 9 writes the options only when a gateway change flagged that a save is
            // needed.
            if (wma().gatewaySaveRequired) {
                wma().saveOptions();
            }
        } else if (previousState == 18) {
            // From the job details state, target 12 loads the job form and stays on 18 if that
            // fails, and target 14 loads the reject form.
            SubformComponentModel.buildingFromDrafts = true;
            if (nextScreen == 12) {
                if (!wma().loadJobForm()) {
                    nextScreen = previousState;
                }
            } else if (nextScreen == 14) {
                wma().loadJobRejectForm();
            }
        } else if (((previousState == 21) || (previousState == 22)) && pagingAction != null) {
            if (wma().dataEntryPersistenceAction == null) {
                FormDetailsDataObject autosave = (FormDetailsDataObject) wma().subformRecordSet.getAutosave();
                if (autosave != null) {
                    wma().updateSubformRecordDetails(autosave, wma().currentSubformComponentData.getSubForm(), wma().currentSubformComponentData.getComponent(), 6);
                    wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformSave(wma().subformRecordSet, wma().dataEntryRecordSet, true);
                }
            }
            pagingAction.doPage();
            pagingAction = null;
        }

        // persist pending record actions, in the background after a paging autosave
        if (!MainMenuScreen.inSentFolder()) {
            // Synchronised so two builds cannot consume the same persistence action or autosave
            // flag at once. The flag is read and cleared in one step.
            synchronized (this) {
                boolean pagingActionInitiatedAutoSave = wma().pagingActionInitiatedAutoSave;
                wma().pagingActionInitiatedAutoSave = false;
                // Autosaves started by paging are written on a background thread, except on iOS or
                // when an auto upload is pending. The record actions are copied and the pending
                // action is cleared, so the next build starts empty.
                if (!WorkMobile.isCn1IOS && pagingActionInitiatedAutoSave && !wma().autoUploadPending) {
                    if (wma().dataEntryPersistenceAction != null) {
                        asynchSaveItems = new Vector();
                        for (int i = 0; i < wma().dataEntryPersistenceAction.recordActionsAsVector().size(); i++) {
                            asynchSaveItems.addElement(wma().dataEntryPersistenceAction.recordActionsAsVector().elementAt(i));
                        }
                        wma().dataEntryPersistenceAction = null;
                        Runnable saveRunnable = new Runnable() {
                            public void run() {
                                if (asynchSaveItems != null) {
                                    Vector items = asynchSaveItems;
                                    // Stops early when a later synchronous save has set the field
                                    // to null; items keeps the original vector for indexing.
                                    for (int i = 0; i < items.size() && asynchSaveItems != null; i++) {
                                        if (!(items.elementAt(i) instanceof DataEntryPersistenceAction.RecordActionSet)) {
                                            Application.log(900, "whoa - wrong type");
                                        } else {
                                            DataEntryPersistenceAction.RecordActionSet ras = (DataEntryPersistenceAction.RecordActionSet) items.elementAt(i);
                                            int type = ras.getActionType();
                                            // Type 0 saves the records, type 1 purges them, and
                                            // purge failures are ignored; any other type is
                                            // skipped.
                                            if (type == 0) {
                                                wma().saveUserFormRecords(ras.records());
                                            } else if (type == 1) {
                                                try {
                                                    wma().purgeUserFormRecords(ras.records(), false);
                                                } catch (Exception ee) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        };
                        Application.getDisplayManager().startThread(saveRunnable);
                    }
                } else {
                    Application.log(1000, "Entering Save Block");
                    // Stops any background save still running before the synchronous save begins.
                    asynchSaveItems = null;
                    if (wma().dataEntryPersistenceAction != null && wma().dataEntryPersistenceAction.recordActionsAsVector() != null) {
                        for (int i = 0; i < wma().dataEntryPersistenceAction.recordActionsAsVector().size(); i++) {
                            if (wma().dataEntryPersistenceAction.recordActionsAsVector().elementAt(i) instanceof DataEntryPersistenceAction.RecordActionSet) {
                                DataEntryPersistenceAction.RecordActionSet ras = (DataEntryPersistenceAction.RecordActionSet) wma().dataEntryPersistenceAction.recordActionsAsVector().elementAt(i);
                                int type = ras.getActionType();
                                if (type == 0) {
                                    wma().saveUserFormRecords(ras.records());
                                } else if (type == 1) {
                                    try {
                                        wma().purgeUserFormRecords(ras.records(), false);
                                    } catch (Exception ee) {
                                    }
                                }
                            }
                        }
                        Application.log(1000, "Comleted Save Block");
                        // After the save, a pending auto upload is run and its dialogue cleared.
                        // The pending action is cleared only when it had a record-action vector.
                        if (wma().autoUploadPending) {
                            WMSyncManager.getInstance().runAutoUpload();
                            Application.getDisplayManager().clearDialogue();
                        }
                        wma().dataEntryPersistenceAction = null;
                    }
                }
            }
        }

        // build the screen of the next state
        switch (nextScreen) {
            case 1: {
                returnScreen = wma().createSplashScreen();
            }
            break;
            case STATE_LOGON_DIALOGUE: {
                AutoSignOut.Cancel();
                returnScreen = wma().createLogonForm();
            }
            break;
            case STATE_END: {
                // Exits the host; returnScreen stays null.
                Application.getHost().exit();
            }
            break;
            case STATE_MAIN_MENU: {
                returnScreen = wma().createMainMenuScreen();
            }
            break;
            case 5: {
                returnScreen = wma().createSettingsScreen();
            }
            break;
            case 7: {
                returnScreen = wma().createFormListScreen(wma().getFormManager().formsMenuItems());
            }
            break;
            case 8:
            case 12: {
                // States 8 and 12 reuse the form prepared earlier by prepareNewForm,
                // openExistingRecord or loadJobForm.
                returnScreen = wma().currentForm;
            }
            break;
            case 9: {
                // Re-entering state 9 from itself runs the network tests on the form already on
                // screen instead of building a new one.
                if (previousState == 9) {
                    returnScreen = Application.getDisplayManager().getScreen();
                    wma().runNetworkTests((Form) returnScreen);
                } else {
                    returnScreen = wma().createNetworkTestForm();
                }
            }
            break;
            case 11: {

                // Both branches push a new InboxState; when an inbox state was already current,
                // onShow is called on the newly pushed one.
                if ((stateManager.getCurrentState() != null) && (stateManager.getCurrentState() instanceof InboxState)) {
                    stateManager.pushState(new InboxState(wma().getInboxFolder(), wma().jobDataAccess, wma().jobTypeManager, wma().getFormManager(), stateManager));
                    stateManager.getCurrentState().onShow();
                    returnScreen = stateManager.getCurrentScreen();
                } else {
                    stateManager.pushState(new InboxState(wma().getInboxFolder(), wma().jobDataAccess, wma().jobTypeManager, wma().getFormManager(), stateManager));
                    returnScreen = stateManager.getCurrentScreen();
                }
            }
            break;
            case 13: {
                returnScreen = wma().createOutboxScreen();
            }
            break;
            case 14: {
                returnScreen = wma().createJobRejectForm();
            }
            break;
            case 15: {
                returnScreen = wma().createNewVersionForm();
            }
            break;
            case 16: {
                returnScreen = wma().createSupportForm();
            }
            break;
            case 18: {
                returnScreen = wma().createJobDetailsForm();
            }
            break;
            case 19: {
                // An existing drafts state is refreshed and reused; otherwise a new one is created
                // and pushed.
                State s = stateManager.getCurrentState();
                if (s instanceof DraftsState) {
                    ((DraftsState) s).updateRecords();
                    Application.getDisplayManager().clearBusyDialogue();
                    returnScreen = stateManager.getCurrentScreen();
                } else {
                    DraftsState ds = wma().createDraftsState();
                    stateManager.pushState(ds);
                    returnScreen = stateManager.getCurrentScreen();
                }
            }
            break;
            case 20: {
                UserFormRecord autosave = wma().dataEntryRecordSet.getAutosave();
                // Without an autosave record, nothing is built and the result is null; otherwise
                // the parent form is autosaved with mode 5 before the classic list is pushed.
                if (!(autosave != null)) break;
                wma().updateRecordFromForm(autosave, wma().currentForm, wma().workingCopySubformData, 5);

                wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(wma().dataEntryRecordSet, true);
                stateManager.pushState(new ClassicSubFormListState(wma().currentSubformComponentData,stateManager));
                returnScreen = stateManager.getCurrentScreen();
                
            }
            break;
            case 21:
            case 22: {
                returnScreen = wma().currentSubformComponentData.getSubForm();
            }
            break;
            case 23: {
                // Sets returnState to 23 so a later cancel of the reopened form clears the
                // autosaves. With no autosaved drafts, openLogonForm supplies the state to build;
                // otherwise prepareAutoSavedForm supplies it and may finish through the observer.
                returnState = 23;
                if (!wma().hasAutosaveDrafts()) {
                    nextScreen = wma().openLogonForm();
                } else {
                    ObservableComponentHelper.setBlockProcessingMessage(true);
                    if (!WorkMobile.isCn1IOS)
                        Application.getDisplayManager().showInformation(Application.getText("APP_TAKEN_AUTOSAVE"));
                    else Application.getDisplayManager().showBusy(Application.getText("APP_TAKEN_AUTOSAVE"));
                    Application.getDisplayManager().markAutoSaveOpening();
                    // When the autosaved form is ready, the observer builds and shows its state on
                    // the UI thread, sets currentState, and a second later lifts the block on
                    // processing messages set above.
                    final WorkMobile.CompletedPrepareAutoSavedFormObserver observer = new WorkMobile.CompletedPrepareAutoSavedFormObserver() {
                        public void actionCompleted(final int state) {
                            Runnable run = new Runnable() {
                                public void run() {
                                    buildScreenForState(state);
                                    currentState = state;
                                    setScreen(currentState);
                                    TimerTask t = new TimerTask() {
                                        public void run() {
                                            ObservableComponentHelper.setBlockProcessingMessage(false);
                                        }
                                    };
                                    Application.getDisplayManager().startTimer(t, 1000);
                                }
                            };
                            if (Application.getDisplayManager().isUIThread())
                                run.run();
                            else
                                Application.getDisplayManager().runUITaskBlocking(run);
                        }
                    };
                    Application.getDisplayManager().showInformation(Application.getText("APP_TAKEN_AUTOSAVE"));
                    Thread.yield();
                    try {
                        // A failure while preparing the autosave falls back to the main menu with
                        // a message.
                        nextScreen = wma().prepareAutoSavedForm(observer);
                    } catch (Exception e) {
                        Application.getDisplayManager().showInformation("Problem opening AutoSaved Form");
                        nextScreen = STATE_MAIN_MENU;
                    }

                }
                // Builds the chosen state through a nested buildScreenForState call, which runs a
                // whole build, including the persistence phase, before this one finishes; -1
                // builds nothing here.
                if (nextScreen != -1) {
                    returnScreen = buildScreenForState(nextScreen);
                }
            }
            break;
            case STATE_INLINE_SUB_FORM_LIST: {
                stateManager.pushState(new InlineSubFormListState(wma().currentSubformComponentData, stateManager));
                returnScreen = stateManager.getCurrentScreen();
            }
            break;
            case 26: {
                returnScreen = wma().createLibraryScreen();
            }
            break;
            case 27: {
                returnScreen = wma().createSentScreen();
            }
            break;
            case 28: {
                // Backup and restore (28 and 29) run their work during the build and return no
                // screen.
                wma().doBackup2();
            }
            break;
            case 29: {
                wma().doRestore();
            }
            break;
            default: {
                // Any other state is a programming error; -1 alone passes, meaning no screen
                // change.
                if (nextScreen != -1) {
                    throw new IllegalStateException("no screen builder for state " + nextScreen);
                }

            }
        }
        // Leaving a form for a subform remembers its current page in pendingActionId; returning to
        // the form restores that page once and resets the value to 0, which means nothing is
        // stored.
        if ((nextScreen == 20) || (nextScreen == 21) || (nextScreen == 22)) {
            if ((previousState == 8) || (previousState == 12)) wma().pendingActionId = wma().currentForm.getCurrentPage();
        } else if ((nextScreen == 8) || (nextScreen == 12)) {
            if (wma().pendingActionId != 0) {
                wma().currentForm.setStartPage(wma().pendingActionId);
                wma().pendingActionId = 0;
            }
        }
        // A target of -1 leaves currentState unchanged.
        if (nextScreen != -1) {
            currentState = nextScreen;
        }

        // Data accesses that failed are repaired after the screen is built, the list is emptied,
        // and a message is queued for later.
        if (!wma().failedDataAccesses.isEmpty()) {
            for (Enumeration e = wma().failedDataAccesses.elements(); e.hasMoreElements();) {
                DataAccess d = (DataAccess) e.nextElement();
                wma().repairDataAccess(d);
            }
            wma().failedDataAccesses.clear();
            Application.getDisplayManager().showInformationLater(Application.getText("APP_ERROR_DATA_REPAIRED"));
        }
		// Runs on every path that reaches the end, re-enabling input that prompts or busy tasks
		// had blocked.
		DisplayManager.setInUnenabledMode(false);
        Application.log(1000, "BuildNextScreen end");

        return returnScreen;
    }
    
    /**
     * Builds the screen for the given state through buildNextScreen. The 10-second timer clears
     * moveToNextScreenStarted even when the build never reaches the line in applySetScreen that
     * clears it.
     */
    Screen buildScreenForState(int id){
	TimerTask t = new TimerTask() {
		public void run() {
			WorkMobile.moveToNextScreenStarted = false;
		}
	};
	Application.getDisplayManager().startTimer(t, 10000);
	nextState = id;
	return buildNextScreen();
    }
    
    /**
     * Finishes a page move started through BuildNextScreenManager: the pending persistence action
     * is written synchronously, the form's paging helper moves one page in the recorded direction,
     * and the page loads asynchronously, with the busy dialogue cleared when loading is done. It
     * needs pagingAction to be set.
     */
    public void doPageFromOutside(){
    	final Form form = pagingAction.getForm();
    	if (wma().dataEntryPersistenceAction != null) {
                 Enumeration e = wma().dataEntryPersistenceAction.recordActions();
                 while (e.hasMoreElements()) {
                     DataEntryPersistenceAction.RecordActionSet ras = (DataEntryPersistenceAction.RecordActionSet) e.nextElement();
                     int type = ras.getActionType();
                     switch (type) {
                         // Same save and purge rules as buildNextScreen: type 0 saves, type 1
                         // purges with errors ignored, and other types are skipped.
                         case 0: { // save
                             wma().saveUserFormRecords(ras.records());
                             break;
                         }
                         case 1: { // discard
                             try {
                                 wma().purgeUserFormRecords(ras.records(), false);
                             } catch (Exception ee) {
                                 //Do nothing
                             }
                             break;
                         }
                     }
                 }
             }

             Runnable runnable = new Runnable() {
                 public void run() {
                     Application.getDisplayManager().clearBusyDialogue();
                 }
             };
         
             if (pagingAction.getPageForward()) {
                 form.pagingHelper.pageForward();
             } else {
                 form.pagingHelper.pageBackward();
             }
             
             BuildNextScreenManager.getInstance().loadFormPageAsync(form, runnable);
         
             wma().pagingFlag = false;        
    }

    /**
     * Dispatches one action according to currentState. States whose case ends with break fall
     * through to the main menu after the switch, while cases that return keep their own screen or
     * have already chosen one. A DataAccessException or any other Exception shows a message and
     * returns to the main menu.
     */
    public void doUserAction(final UserAction action, final UserActionSource source) {
        // iOS throttle: off the UI thread, an action arriving less than 1400 ms after the last
        // accepted one waits 300 ms and retries. For example, with the last accepted action at
        // 1000 ms, retries happen at about 1500, 1800 and 2100 ms, and the one at about 2400 ms
        // (diff 1400, not less than the limit) is accepted. UI-thread calls are never throttled.
        if(WorkMobile.isCn1IOS){
            long now = Calendar.getInstance().getTime().getTime();
            long diff = now - lastActionTime;
            if(!Application.getDisplayManager().isUIThread() && diff < 1400) {
                Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
                try {Thread.sleep(300);} catch(Exception e){}
                doUserAction(action, source);
                return;
            }
            lastActionTime = now;
        }

        try {
            switch (currentState) {
                case STATE_LOGON_DIALOGUE: {
                    // The trial button logs on normally when fields "1" and "2" both hold
                    // non-blank text; otherwise it starts a trial logon with no form.
                    if(action == WorkMobile.trialModeAction) {
                        Form f = ((CustomButtonModel) source).getForm();
                        Hashtable dataTable = f.getData();
                        if(((String)dataTable.get("1")).trim().length() > 0 &&
                           ((String)dataTable.get("2")).trim().length() > 0) {
                            wma().handleLogonAction(ScreenCommands.LOGON, f);
                            return;
                        }

                        wma().trialLogon = true;
                        wma().handleLogonAction(action, null);
                        return;
                    } else if(action == WorkMobile.forgotPasswordAction) {
                        Application.getDisplayManager().forgotDevicePassword();
                        return;
                    }
                    wma().handleLogonAction(action, (Form) source);
                    return;
                }
                case STATE_MAIN_MENU: {
                    wma().handleMainMenuAction(action);
                    return;
                }
                case 5: {
                    // BACK and any unrecognised action break to the main menu; the camera reset
                    // and password change stay on state 5.
                    if (action == TextScreen.ACTION_BACK) {
                    } else if(action == ScreenCommands.RESET_CAMERA) {
                        Application.getDisplayManager().resetCameraSettings();
                        return;
                    } else if(action == ScreenCommands.CHANGE_DEVICE_PASSWORD) {
                        Application.getDisplayManager().changeDevicePassword();
                        return;
                    }
                    break;
                }
                case 7: {
                    if (action == MenuScreen.BACK) {
                    } else if (useBuildScreenManager && action instanceof OpenFormAction && WorkMobile.isCn1IOS) {
                        returnState = 7;
                        BuildNextScreenManager.getInstance().openForm((OpenFormAction)action);
                        return;
                    } else {
                        wma().openFormAction = (OpenFormAction) action;
                        returnState = 7;
                        if(Application.getDisplayManager().isUIThread())
                            wma().runBusyTask(Application.getText("COMMON_LOADING"), 8);
                        else
                           wma().runQuickBusyTask(Application.getText("COMMON_LOADING"), 8);
                        return;
                    }
                    break;
                }
                case 8: //Thread safe
                case 21:
                case 22:
                {
                    processDataEntry(action, source);
                    return;
                }
                case 9: {
                    // Every action in state 9 returns, so this state never falls through to the
                    // main menu. The OK confirmation belongs to the reset prompt and writes the
                    // host's default for that option into the url textbox.
                    if (action == ScreenCommands.BACK) {
                        wma().saveGatewayUrl((Form) source, 2);
                    } else if (action == DisplayManager.CONFIRMATION_OK) {
                        //Reset gateway url
                        Form resetForm = (Form) Application.getDisplayManager().getScreen();
                        TextboxModel gatewayModel = (TextboxModel) (resetForm.getComponentByID("url"));
                        gatewayModel.onUserDataEntered(Application.getHost().getOptionDefault("esay-gateway-url"));
                        Application.getDisplayManager().clearDialogue();
                    } else if (action == DisplayManager.CONFIRMATION_CANCEL) {
                        Application.getDisplayManager().clearDialogue();
                    } else if (action == ScreenCommands.RESET_CONFIG) {
                        Application.getDisplayManager().showPrompt(Application.getText("APP_CONFIG_RESET_CONFIRM"),
                        		Application.getText("COMMON_OK"),
                        		Application.getText("COMMON_CANCEL"), WorkMobile.getApplication());
                    } else if (action == ScreenCommands.START_TEST) {
                        if (Application.getHost().isConnectionAllowed()) {
                            wma().runBusyTask(Application.getText("APP_NET_TEST_RUNNING"), 9);
                        }

                    }
                    return;
                }
                case 11: //stateManager based
                case 20: //stateManager based
                case STATE_INLINE_SUB_FORM_LIST: {
                    // These states take their actions through StateManager; reaching here throws,
                    // and the general catch shows a message and returns to the main menu.
                    throw new IllegalStateException("stateManager should be receiving user actions.");
                }
                case 12: {
                    if (action == ScreenCommands.RESEND) {
                        resendRecord(action, source);
                        return;
                    }
                    processDataEntry(action, source);
                    return;
                }
                case 13: {
                    // While a background upload is in state 2, outbox records cannot be opened or
                    // deleted.
                    if (action == MenuScreen.BACK) {
                    } else if ((WMSyncManager.backgroundUploadSupported && WMSyncManager.backgroundUploadingNow && WMSyncManager.getInstance().backgroundUploadingState == 2)) {
                        Application.getDisplayManager().clearDialogue();
                        Application.getDisplayManager().showInformation(Application.getText("APP_CANNOT_EDIT"));
                        return;
                    } else {
                        returnState = 13;
                        if (action == ScreenCommands.ACTION_DELETE) {
                            // Jobs, logon forms and auto-upload forms in the selection block
                            // deletion. Otherwise a confirmation prompt appears, and its OK
                            // arrives back as CONFIRMATION_OK, which reuses the same ACTION_DELETE
                            // indices.
                            if (wma().getOutboxFolder().checkSelectionIncludesJob(ScreenCommands.ACTION_DELETE.getMulipleItemsIndices(), false)) {
                                Application.getDisplayManager().showInformation(Application.getText("APP_DELETE_NOT_ALLOWED_JOB"));
                            } else if (wma().getOutboxFolder().checkSelectionIncludesLogonForm(ScreenCommands.ACTION_DELETE.getMulipleItemsIndices(), false)) {
                                Application.getDisplayManager().showInformation(Application.getText("APP_DELETE_NOT_ALLOWED_LOGON_FORM"));
                            } else if (wma().getOutboxFolder().checkSelectionIncludesAutoUploadForm(ScreenCommands.ACTION_DELETE.getMulipleItemsIndices(), false)) {
                                Application.getDisplayManager().showInformation(Application.getText("APP_DELETE_NOT_ALLOWED_AUTO_UPLOAD_FORM"));
                            } else {
                                Application.getDisplayManager().showPrompt(Application.getText("APP_SAVED_FORM_DETAILS_DELETE"),
                                		Application.getText("COMMON_OK"),
                                		Application.getText("COMMON_CANCEL"), WorkMobile.getApplication());
                            }
                            return;
                        } else if (action == DisplayManager.CONFIRMATION_OK) {
                            Runnable runnable = new Runnable() {
                                public void run() {
                                	try {
	                                    wma().getOutboxFolder().deleteSelection(ScreenCommands.ACTION_DELETE.getMulipleItemsIndices());
                                    }finally {
                                    	// In a finally block, so the outbox screen is rebuilt even
                                    	// when deletion throws.
                                    	setScreen(13);
                                    }
                                }
                            };
                            Application.getDisplayManager().showBusy("Deleting");
                            WorkMobile.runOnThread(runnable, false);
                            return;
                        } else if (action == DisplayManager.CONFIRMATION_CANCEL) {
                            Application.getDisplayManager().clearDialogue();
                            return;
                        } else {
                            // Any other action is taken to be an OpenRecordAction; auto-upload
                            // forms can't be edited, and other records open in state 12.
                            wma().openRecordAction = (OpenRecordAction) action;
                            if (wma().getFormManager().isFormAutoUpload(wma().openRecordAction.getFormID())) {
                                Application.getDisplayManager().showInformation(Application.getText("APP_AUTO_UPLOAD_FORM_EDIT_NOT_ALLOWED"));
                            } else {
                                if (useBuildScreenManager && WorkMobile.isCn1IOS && action instanceof OpenRecordAction) {
                                    BuildNextScreenManager.getInstance().openSavedFormDraft((OpenRecordAction) action);
                                } else
                                    wma().runBusyTask(Application.getText("COMMON_LOADING"), 12);
                            }
                            return;
                        }
                    }
                    break;
                }
                case 14: {
                    // Rejection takes its reason from field "1", marks the job rejected with
                    // record status 2, queues the rejection save, unblocks the keyboard and resets
                    // the notifier's current form before saving and returning.
                    if (action == ScreenCommands.JOB_REJECT) {
                        Form rejectForm = (Form) source;
                        Hashtable rejectFormDataTable = rejectForm.getData();
                        JobDataObject jdo = (JobDataObject) wma().dataEntryRecordSet.getBase();
                        jdo.setRejectionReason((String) rejectFormDataTable.get("1"));
                        jdo.setJobStatus(JobDataObject.JOB_STATUS_REJECTED); //rejected
                        jdo.setRecordStatus(2);
                        wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForJobRejection(wma().dataEntryRecordSet, wma().workingCopySubformData);
                        
                        DisplayManager.setUltimateBlockKeyboard(false);
                        DisplayManager.setBlockKeyboardKill(false);
                        NonSyncNotifier.getInstance().resetCurrentFormInfo();
                        wma().runBusyTask(Application.getText("APP_SAVING_MESSAGE"), returnState);
                        return;
                    }
                    // Leaving the reject form without rejecting returns to returnState, except
                    // that a job reached from the inbox (11) returns to its details state 18.
                    setScreen((returnState == 11) ? 18 : returnState);
                    return;
                }
                case 15: {
                    setScreen(23);
                    return;
                }
                case 16: {
                    returnState = 16;
                    // A forced resync flags an upload and resets the revision number to 0, then
                    // rebuilds state 16; unrecognised actions return to logon.
                    if (action == ScreenCommands.FORCE_RESYNC) {
                        wma().uploadPendingFlag = true;
                        wma().mobileRevisionNumber = 0;
                        setScreen(16);
                        return;
                    } else if (action == ScreenCommands.SEND_LOG_REPORT) {
                        Application.getHost().sendLogReport(null);
                        return;
                    } else if (action == ScreenCommands.RESET_CAMERA) {
                        Application.getDisplayManager().resetCameraSettings();
                        return;
                    }
                    setScreen(STATE_LOGON_DIALOGUE);
                    return;
                }
                case 18: {
                    if (action == ScreenCommands.JOB_NEXT) {
                        wma().runBusyTask(Application.getText("COMMON_LOADING"), 12);
                    } else if (action == ScreenCommands.JOB_REJECT) {
                        wma().runBusyTask(Application.getText("COMMON_LOADING"), 14);
                    } else if (action == ScreenCommands.JOB_ACCEPT_ON_ROUTE) {
                        // Accepting puts the job on route with record status 0 and queues notifier
                        // code 9 with a location, which may block for up to five seconds. The job
                        // is then removed from the inbox and re-added after its summary text is
                        // updated, and state 18 is rebuilt.
                        wma().loadNewJobForm();
                        JobDataObject jdo = (JobDataObject) wma().dataEntryRecordSet.getBase();
                        jdo.setJobStatus(JobDataObject.JOB_STATUS_ON_ROUTE);
                        jdo.setRecordStatus(0);
                        LocationInformation info = getLocationForStatusChange();
                        NonSyncNotifier.getInstance().addItem(jdo.getDocumentId(), String.valueOf(jdo.getJobId()), String.valueOf(jdo.getFormId()), String.valueOf(jdo.getCustomerId()), 9, info);
                        wma().getInboxFolder().removeJobById(jdo.getId());
                        wma().jobTypeManager.getJobType(jdo.getJobTypeId()).updateJobSummaryText(jdo);
                        FormRecordFolder inbox = wma().getInboxFolder();
                        inbox.add(jdo);
                        setScreen(18);
                    } else if (action == ScreenCommands.JOB_CANCEL_ON_ROUTE) {
                        // Cancelling on route returns the job to on-device status and queues
                        // notifier codes 10 and then 3 with the same location.
                        wma().loadNewJobForm();
                        JobDataObject jdo = (JobDataObject) wma().dataEntryRecordSet.getBase();
                        jdo.setJobStatus(JobDataObject.JOB_STATUS_ON_DEVICE);
                        jdo.setRecordStatus(0);

                        LocationInformation info = getLocationForStatusChange();
                        NonSyncNotifier.getInstance().addItem(jdo.getDocumentId(), String.valueOf(jdo.getJobId()), String.valueOf(jdo.getFormId()), String.valueOf(jdo.getCustomerId()), 10, info);
                        NonSyncNotifier.getInstance().addItem(jdo.getDocumentId(), String.valueOf(jdo.getJobId()), String.valueOf(jdo.getFormId()), String.valueOf(jdo.getCustomerId()), 3, info);
                        wma().getInboxFolder().removeJobById(jdo.getId());
                        wma().jobTypeManager.getJobType(jdo.getJobTypeId()).updateJobSummaryText(jdo);
                        FormRecordFolder inbox = wma().getInboxFolder();
                        inbox.add(jdo);
                        setScreen(18);
                    } else {
                        // Any other action leaves the job: a current notified job is cancelled and
                        // the inbox (11) is shown.
                        if (NonSyncNotifier.getInstance().hasCurrentFormData()) {
                            NonSyncNotifier.getInstance().cancelCurrentJob();
                        }
                        setScreen(11);
                    }
                    // Cleared after every path above, which is after getLocationForStatusChange
                    // has read the summary form.
                    wma().setCurrentJobSummaryForm(null);
                    return;
                }
                case 19: {
                    if (action == MenuScreen.BACK) {
                    } else {
                        // Drafts differ from the outbox: indices pass through the DraftsState's
                        // fixIndicies, logon forms are not checked, and after deleting the drafts
                        // state is refreshed on the UI thread instead of the screen being rebuilt.
                        if (useBuildScreenManager && WorkMobile.isCn1IOS && action instanceof OpenRecordAction) {
                            returnState = 19;
                            BuildNextScreenManager.getInstance().openSavedFormDraft((OpenRecordAction) action);
                            return;
                        }
                        returnState = 19;
                        final DisplayManager dm = Application.getDisplayManager();

                        final DraftsState ds = (DraftsState) (stateManager.getCurrentState());
                        final FormRecordFolder drafts = wma().getDraftsFolder();
                        if (action == ScreenCommands.ACTION_DELETE) {
                            Vector v = ds.fixIndicies(ScreenCommands.ACTION_DELETE);
                            if (drafts.checkSelectionIncludesJob(v, false)) {
                                dm.showInformation(Application.getText("APP_DELETE_NOT_ALLOWED_JOB"));
                            } else if (drafts.checkSelectionIncludesAutoUploadForm(v, false)) {
                                dm.showInformation(Application.getText("APP_DELETE_NOT_ALLOWED_AUTO_UPLOAD_FORM"));
                            } else {
                                dm.showPrompt(Application.getText("APP_SAVED_FORM_DETAILS_DELETE"), Application.getText("COMMON_OK"), Application.getText("COMMON_CANCEL"), WorkMobile.getApplication());
                            }
                            return;
                        } else if (action == DisplayManager.CONFIRMATION_OK) {
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    try {
                                        drafts.deleteSelection(ds.fixIndicies(ScreenCommands.ACTION_DELETE));
                                    } finally {
                                        // In a finally block, so the list refresh and busy
                                        // clearing happen even when deletion throws.
                                        dm.runUITask(new Runnable() {
                                            public void run() {
                                                ds.updateRecords();
                                                Application.getDisplayManager().clearBusyDialogue();
                                            }
                                        });
                                    }
                                }
                            };
                            Application.getDisplayManager().showBusy("Deleting");
                            WorkMobile.runOnThread(runnable, false);
                            return;
                        } else if (action == DisplayManager.CONFIRMATION_CANCEL) {
                            Application.getDisplayManager().clearDialogue();
                            return;
                        } else {
                            // Any other action opens the draft in state 12, with a quick busy task
                            // when not on the UI thread.
                            wma().openRecordAction = (OpenRecordAction) action;
                            if (Application.getDisplayManager().isUIThread())
                                wma().runBusyTask(Application.getText("COMMON_LOADING"), 12);
                            else
                                wma().runQuickBusyTask(Application.getText("COMMON_LOADING"), 12);

                            return;
                        }
                    }
                    break;
                }
                case 26: {
                    if (action == MenuScreen.BACK) {
                        break;
                    }
                    return;
                }
                case 27: {
                    if (action == MenuScreen.BACK) {
                        break;
                    }
                    // CHECK_STATUS queries the selected sent items; any other action except BACK
                    // opens the record in state 12 with returnState 27.
                    if (action instanceof MultipleItemsUserAction
                            && ((MultipleItemsUserAction) action).getName().compareTo("CHECK_STATUS") == 0) {
                        checkSentStatus(((MultipleItemsUserAction) action).getMulipleItemsIndices());
                        return;
                    }
                    returnState = 27;
                    wma().openRecordAction = (OpenRecordAction) action;
                    wma().runBusyTask(Application.getText("COMMON_LOADING"), 12);
                    return;
                }
                default: {
                    Application.log(900, "no action handler for state " + currentState);
                    return;
                }
            }
            // Reached only by cases that break out of the switch.
            setScreen(STATE_MAIN_MENU);
        } catch (DataAccessException e) {
            Application.getDisplayManager().showInformation("There was a problem accessing data - restart may help if persists");
            setScreen(STATE_MAIN_MENU);
        } catch (Exception e) {
            Application.getDisplayManager().showInformation("There was a problem performing this action - restart may help if persists");
            setScreen(STATE_MAIN_MENU);
        }
    }

    /**
     * Entry point for screen actions. The state is captured before the action is queued, so the
     * busy message is shown at once for the form states 8, 12, 21 and 22. On iOS, outside a sync
     * and for anything but LOGON, the action runs on the UI thread after a 150 ms timer; otherwise
     * it runs on a new thread.
     */
    public void userAction(final UserAction action, final UserActionSource source) {
        final int thisState = currentState;
        Runnable runnable = new Runnable() {
            public void run() {
                doUserAction(action, source);
            }
        };
        
        if (thisState == 8 || thisState == 12 ||
        		thisState == 21 || thisState == 22 )
        		Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
        
        if(WorkMobile.isCn1IOS && !WMSyncManager.isSyncing() && action != ScreenCommands.LOGON) {
            TimerTask t = new TimerTask() {
                public void run() {
                    Application.getDisplayManager().runUITask(runnable);
                }
            };
            Application.getDisplayManager().startTimer(t, 150);
        } else {
            Application.getDisplayManager().startThread(runnable);
        }
    }

    /**
     * Mutable int that anonymous runnables can write, since they can't assign to the enclosing
     * method's local variables.
     */
    class NextStateWrapper {
        public int intWrapper;
    }

    /**
     * Looks up the application on first use and caches it.
     */
    public WorkMobile wma() {
        if (workMobile == null) {
            workMobile = WorkMobile.getApplication();
        }
        return workMobile;
    }

    /**
     * A page move recorded for later: doPage moves the form one page in the stored direction and
     * clears pagingFlag.
     */
    class PagingAction {
        protected final Form form;
        protected final boolean forward;

        public PagingAction(Form form, boolean pageNext) {
            this.form = form;
            this.forward = pageNext;
        }

        public void doPage() {
            if (forward) {
                form.pageNext();
            } else {
                form.pagePrevious();
            }
            wma().pagingFlag = false;
        }

        public Form getForm() {
            return form;
        }

        public boolean getPageForward() {
            return forward;
        }
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * Needs pagingAction to be set.
     */
    public Form getFormFromPagingAction() {
        return pagingAction.getForm();
    }

    /**
     * Moves between stored inline subform records instead of pages. The move runs on the UI thread
     * and blocks until done; the subform is unprepared, the neighbouring record is opened, and the
     * subform is prepared again. Unlike the base class, it does not clear pagingFlag.
     */
    private class InlineSubformPagingAction extends PagingAction {
        private final WorkingCopySubFormData.ComponentData wcsfcd;

        public InlineSubformPagingAction(WorkingCopySubFormData.ComponentData sfcd, boolean pageNext) {
            super(sfcd.getSubForm(), pageNext);
            wcsfcd = sfcd;
        }

        public void doPage() {
            Application.getDisplayManager().runUITaskBlocking(new Runnable(){
                public void run() {
                    InlineSubFormPagingHelper pagingHelper = wcsfcd.getInlineSubFormPagingHelper();
                    if (forward) {
                        pagingHelper.moveNext();
                    } else {
                        pagingHelper.movePrevious();
                    }
                    wcsfcd.getSubForm().unprepare();
                    try {
                        // The last argument is true when moving backwards. A missing resource
                        // shows the error and asks for the main menu, and prepare still runs
                        // afterwards.
                        wma().openSubformRecord(pagingHelper.getCurrentRecordId(), wcsfcd, false, !forward);
                    } catch (MissingResourceException e)
                    {
                        Application.getDisplayManager().showError(e);
                        setScreen(STATE_MAIN_MENU);
                    }
                    wcsfcd.getSubForm().prepare();
                }
            });
        }
    }

    /**
     * Resends the current base record through the sync manager and reports success or failure.
     */
    void resendRecord(UserAction action, UserActionSource source) {
        UserFormRecord ufr = wma().dataEntryRecordSet.getBase();
        boolean ok = WMSyncManager.getInstance().resendItem(ufr);
        Application.getDisplayManager().clearBusyDialogue();
        Application.getDisplayManager().showInformation(ok ? "Resent Successfully" : "Failed to resend (may have no connection)");
    }
    
    /**
     * Each selected index is a string holding a document id and a job id joined by "***". For
     * example, "D1***42" checks document "D1", job "42", and entries without the separator are
     * skipped. Previous status records are cleared first, and the sent screen (27) is rebuilt only
     * when checkLatestStatus returns true. An empty selection shows a message instead.
     */
    void checkSentStatus(Vector indexes){
    	if(indexes.size() > 0) {
    		Application.getDisplayManager().showBusy("Checking Sent Status Of Messages");
    		if(!Application.getDisplayManager().isNetworkAvailable()) {
    			Application.getDisplayManager().clearDialogue();
    			Application.getDisplayManager().showInformation("You have no network access to check latet status of sent messages");
    			Application.getDisplayManager().clearBusyDialogue();
    		} else {
    			if(indexes.size() > 0){
    				SentFolderStatusManager.getInstance().clearStatusRecords();
    				for(int i = 0; i < indexes.size(); i++){
    					String sTmp = indexes.elementAt(i).toString();
    					int seperatorIdx = sTmp.indexOf("***");
    					if(seperatorIdx != -1){
    						String docId = sTmp.substring(0, seperatorIdx);
    						String jobId = sTmp.substring(seperatorIdx + 3); 
    						SentFolderStatusManager.getInstance().addStatusToCheck(docId, jobId);
    					}
    				}
    				if(SentFolderStatusManager.getInstance().checkLatestStatus()){
    					wma().wmActionScreenManager.setScreen(27);
    				}
    			}
    			Application.getDisplayManager().clearBusyDialogue();
    		}
    	}
    	else {
    		Application.getDisplayManager().clearBusyDialogue();
    		Application.getDisplayManager().showInformation("No messages to check staus for");
    	}
    }

    /**
     * Builds and shows a state on the UI thread, running inline when already there and otherwise
     * blocking until done. A null screen falls back to wma().showMainMenu. Throwables from the
     * build are logged rather than thrown, and loadStarted is cleared on both the normal and the
     * error path.
     */
    void applySetScreen(final int nextSceen) {
        if(nextSceen == -1) return;

        try
        {
            Runnable bs = new Runnable() {
                public void run() {
						try {
							Screen s = buildScreenForState(nextSceen);
							if (s != null)
								Application.getDisplayManager().setScreen(s);
							else
								wma().showMainMenu();
							// Skipped when the build throws; the timer started in
							// buildScreenForState then clears the flag.
							WorkMobile.moveToNextScreenStarted = false;
						} catch (Throwable t) {
							Application.log(1000, "doSetScreen("
									+ nextSceen + ")", t);
						}
                }
            };
			if (Application.getDisplayManager().isUIThread()) {
				bs.run();
			} else
				Application.getDisplayManager().runUITaskBlocking(bs);

			WorkMobile.loadStarted = false;
		} catch (Throwable t) {
			WorkMobile.loadStarted = false;
		}
    }

    /**
     * Prepares editing of the inline subform on the page just reached. The current state is pushed
     * and the model recorded only when arriving from outside the inline list, so moving between
     * inline pages adds no extra stack entries. A null component is ignored.
     */
    public void onInlineSubformPageReached(SubformComponentModel scm) {
        if (scm != null) {
            if (currentState != STATE_INLINE_SUB_FORM_LIST) {
                wma().returnStack.push(new Integer(currentState));
                InlineSubformModel.currentInlineSubMod = (InlineSubformModel)scm;
            }
            wma().prepareSubformEditing(scm);
        }
    }
    
    /**
     * From the UI thread the build is sent to a worker, which hops back through applySetScreen's
     * blocking UI call; from other threads it runs directly.
     */
    public void setScreen(final int nextSceen) {
		if (Application.getDisplayManager().isUIThread())
			WorkMobile.runOnThread(new Runnable() {
				public void run() {
					applySetScreen(nextSceen);
				}
			}, false);
		else applySetScreen(nextSceen);
    }

    /**
     * Opens a blank subform for the current subform component in state 21. The subform's state is
     * reset and it inherits the parent's property lookup, then a new subform record set is
     * created. The pending persistence action, such as the parent autosave queued before, is
     * written synchronously and then cleared.
     */
    void openSubForm(int id) throws MissingResourceException {
        WorkMobile.formDiscarded = false;
        WorkMobile.blockThreadBusyKill = false;
        Form f = wma().currentSubformComponentData.getSubForm();
        // Every subform component's cache is marked for refresh, and attachment media left from an
        // earlier subform record is cleared.
        for (int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++)
            ((SubformComponentModel) SubformComponentModel.getSubformComponents().elementAt(i)).setCacheNeedsUpdating(true);

        for (int i = 0; i < f.getComponentVector().size(); i++) {
            Object obj = f.getComponentVector().elementAt(i);
            if (obj instanceof AttachmentModel) {
                ((AttachmentModel) obj).clearMediaData();
            }
        }
        f.setSubForm(true);
        Form.setSubFormIsOpening(true);
        // Throws before any commands or state change, so a missing data source leaves the parent
        // screen untouched.
        if (!wma().hasAvailableDataSources(f)) {
            Application.log(900, "Couldn't open subform " + f.getId() + " due to missing data source.", null);
            throw new MissingResourceException(Application.getText("APP_ERROR_LOADING_FORM_DATA_SOURCE"));
        }
        f.clearCommands();
        f.addCommand(ScreenCommands.CANCEL);
        // In the sent folder the subform only has Cancel, so it can't be saved.
        if (!MainMenuScreen.inSentFolder()) {
            f.addCommand(ScreenCommands.SUB_FORM_SAVE);
        }

        wma().addLibraryToForm(f);
        f.setEditing(false);
        f.setLogonForm(false);
        f.clearLocation();
        f.clearComponents();
        f.resetInitLinkedDropdowns();
        f.setToFirstPage();
        f.setPropertyLookup(wma().currentForm.getPropertyLookup());
        f.initMemoryControlsFromPropertyLookup();
        wma().subformRecordSet = DataEntryRecordSet.createForNewSubform(f, wma().currentSubformComponentData.getComponent(), wma().getMobileUsername());

        if (wma().dataEntryPersistenceAction != null) {
            Enumeration e = wma().dataEntryPersistenceAction.recordActions();
            while (e.hasMoreElements()) {
                DataEntryPersistenceAction.RecordActionSet ras = (DataEntryPersistenceAction.RecordActionSet) e.nextElement();
                int type = ras.getActionType();
                switch (type) {
                    case 0: { // save
                        wma().saveUserFormRecords(ras.records());
                        break;
                    }
                    case 1: { // discard
                        try {
                            wma().purgeUserFormRecords(ras.records(), false);
                        } catch (Exception e2) {
                            //Do nothing
                        }
                        break;
                    }
                }
            }
        }

        wma().dataEntryPersistenceAction = null;
        setScreen(21);
    }
    
    /**
     * Starts a page move of a form or subform. On iOS with the build manager it is delegated to
     * BuildNextScreenManager. Otherwise the open form or subform is autosaved (mode 5 or 6) and a
     * busy task rebuilds the current state, and the build's branch for that state performs the
     * page move. The pagingActionInitiatedAutoSave flag lets that build write the autosave in the
     * background.
     */
    public void triggerPaging(final Form form, final boolean pageNext)
    {
    	if(WorkMobile.isCn1IOS && useBuildScreenManager) {
    		pagingAction = new PagingAction(form, pageNext);
    		BuildNextScreenManager.getInstance().triggerPagingAsync(form, pageNext);
    	} else {
    		DisplayManager.setUltimateBlockKeyboard(false);
    		ObservableComponentHelper.setBlockUpdateNotifications(false);
    		wma().pagingActionInitiatedAutoSave = true;
    		pagingAction = new PagingAction(form, pageNext);
    		// The top-level form is autosaved when it is the screen being shown; otherwise the
    		// subform is autosaved when a subform record set exists. With neither, no persistence
    		// action is queued.
    		if (Application.getDisplayManager().getScreen() == wma().currentForm) {
    			UserFormRecord autosavedRecord = wma().dataEntryRecordSet.getAutosave();
    			wma().updateRecordFromForm(autosavedRecord, wma().currentForm, wma().workingCopySubformData, 5);
    			wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(wma().dataEntryRecordSet, true);
    		} else if (wma().subformRecordSet != null) {
    			FormDetailsDataObject fords = (FormDetailsDataObject) wma().subformRecordSet.getAutosave();
    			wma().updateSubformRecordDetails(fords, wma().currentSubformComponentData.getSubForm(), wma().currentSubformComponentData.getComponent(), 6);
    			wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformSave(wma().subformRecordSet, wma().dataEntryRecordSet, true);
    		}
    		// Targeting currentState makes buildNextScreen leave and re-enter the same state. For
    		// example, from state 8 its branch for 8 and 12 finds pagingAction set and a
    		// persistence action already pending, so it skips its own autosave and only moves the
    		// page.
    		if(!Application.getDisplayManager().isUIThread())
    			wma().runQuickBusyTask(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"), currentState);
    		else
    			wma().runBusyTask(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"), currentState);
    	}
    }
}
