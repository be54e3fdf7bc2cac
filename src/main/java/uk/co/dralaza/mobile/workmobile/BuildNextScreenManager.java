/*
 * Prepares and displays data-entry screens: it loads a new form or a saved record into the
 * application's shared state, builds a form's peer and evaluates its expressions, rebuilds the
 * current page, and swaps the displayed screen. Steps run as nested Runnables queued through the
 * display manager's runUITask, each step queuing the next and finally the caller's onReady, so the
 * queue sets the order rather than return values. State is shared through the WorkMobile
 * application object (currentForm, dataEntryRecordSet, subformRecordSet, workingCopySubformData,
 * dataEntryPersistenceAction) and through WMActionScreenManager (pagingAction, currentState). A
 * new form goes openForm, prepareDataEntryAsync, setScreenAsync, prepareScreen, loadFormPageAsync;
 * a saved draft goes through loadRecordForAction before setScreenAsync. triggerPagingAsync queues
 * an autosave and then hands over to handleFormPaging or handleSubformPaging, chosen by the
 * current state.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.AttachmentModel;
import uk.co.dralaza.mobile.components.BackgroundSoundModel;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.ComponentWithHiddenProperty;
import uk.co.dralaza.mobile.components.DataComponentModel;
import uk.co.dralaza.mobile.components.ExpressionComponentModel;
import uk.co.dralaza.mobile.components.ExplorerButtonModel;
import uk.co.dralaza.mobile.components.LinkedDropdownModel;
import uk.co.dralaza.mobile.components.ObservableComponent;
import uk.co.dralaza.mobile.components.ObservableComponentHelper;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.components.TimeModel;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.dataaccess.MissingResourceException;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.InlineSubFormPagingHelper;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.PagingHelper;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.workmobile.state.InlineSubFormListState;

/**
 * Build Next Screen Manager
 * Helps WMActionScreenManager prepare and display the next screen.
 */
public class BuildNextScreenManager {

    /**
     * Held statically; getInstance creates it on the first call and returns the same object on
     * later calls.
     */
    static BuildNextScreenManager instance;

    /**
     * Retrieves or creates (lazily) the singleton instance.
     * @return singleton instance
     */
    public static BuildNextScreenManager getInstance() {
        if (instance == null) {
            instance = new BuildNextScreenManager();
        }
        return instance;
    }

    /**
     * Performs a pending paging action on the top level form, autosaving the record first if no persistence action is pending. If the new page is an
     * inline subform page, the subform list state is pushed and shown.
     */
    void handleFormPaging() {
        // The method only acts when WMActionScreenManager holds a pending paging action, and it
        // clears that action at the end, so a repeated call does nothing until a new action is
        // set.
        if (WMActionScreenManager.getInstance().pagingAction != null) {
            // A pending persistence action is never replaced here. When the call comes from
            // triggerPagingAsync, that method has just set a top-level save, so this autosave
            // branch runs only if that action was cleared in between.
            if (WorkMobile.getApplication().dataEntryPersistenceAction == null) {
                // A null autosave copy means nothing is saved, but the page still changes below.
                final UserFormRecord savedRecord = WorkMobile.getApplication().dataEntryRecordSet.getAutosave();
                if (savedRecord != null) {
                    /*
                     * Apply data to in-memory copy
                     */
                    WorkMobile.getApplication().updateRecordFromForm(savedRecord, WorkMobile.getApplication().currentForm, WorkMobile.getApplication().workingCopySubformData,
                            5);

                    /*
                     * Persist the in-memory copy
                     */
                    WorkMobile.getApplication().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(WorkMobile.getApplication().dataEntryRecordSet, true);
                }
            }
            /*
             * Change the page
             */
            WMActionScreenManager.getInstance().doPageFromOutside();
            // Read after doPageFromOutside, so isOnInlineSubFormPage reflects the page just
            // reached. A null form, or a normal page, leaves the top-level form on screen.
            final Form formNeedingSubform = WMActionScreenManager.getInstance().getFormFromPagingAction();
            if (formNeedingSubform != null && formNeedingSubform.isOnInlineSubFormPage()) {// if on subform screen, paging will bring up subform screen on top
                // of form
                Form.setSubFormIsOpening(true);
                WMActionScreenManager.getInstance().onInlineSubformPageReached(formNeedingSubform.getCurrentInlineSubFormComponent());
                // Current and next state are both set to the inline list state, so no further
                // state change is pending once the list is shown.
                WMActionScreenManager.getInstance().currentState = WMActionScreenManager.STATE_INLINE_SUB_FORM_LIST;
                WMActionScreenManager.getInstance().nextState = WMActionScreenManager.STATE_INLINE_SUB_FORM_LIST;
                // The pushed state wraps the application's currentSubformComponentData as it
                // stands after onInlineSubformPageReached has run.
                WMActionScreenManager.getInstance().stateManager.pushState(new InlineSubFormListState(WorkMobile.getApplication().currentSubformComponentData, WMActionScreenManager
                        .getInstance().stateManager));
                // Shows the state manager's current screen after the push, on top of the top-level
                // form.
                setScreenAsync(WMActionScreenManager.getInstance().stateManager.getCurrentScreen());
            }
            // Cleared on both branches, whether or not an inline subform page was reached.
            WMActionScreenManager.getInstance().pagingAction = null;
        }
    }

    /**
     * Performs a pending paging action on a subform, autosaving the subform record first if no persistence action is pending.
     */
    void handleSubformPaging() {
        // Same guard and clearing rule as handleFormPaging, but for subform records. It does not
        // check for inline subform pages.
        if (WMActionScreenManager.getInstance().pagingAction != null) {
            /*
             * Persist an autosave of the sub-form record if one exists and nothing is pending.
             */
            if (WorkMobile.getApplication().dataEntryPersistenceAction == null) {
                // The subform autosave is cast to FormDetailsDataObject, so any other record type
                // here fails with ClassCastException.
                final FormDetailsDataObject savedSubFormRecord = (FormDetailsDataObject) WorkMobile.getApplication().subformRecordSet.getAutosave();
                if (savedSubFormRecord != null) {
                    // Copies the values of the open subform's components into the autosave copy
                    // before the save is queued. The 6 is passed through as given.
                    WorkMobile.getApplication().updateSubformRecordDetails(savedSubFormRecord, WorkMobile.getApplication().currentSubformComponentData.getSubForm(),
                            WorkMobile.getApplication().currentSubformComponentData.getComponent(), 6);
                    // A subform save carries both the subform record set and the top-level record
                    // set, unlike the top-level save in handleFormPaging.
                    WorkMobile.getApplication().dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformSave(WorkMobile.getApplication().subformRecordSet,
                            WorkMobile.getApplication().dataEntryRecordSet, true);
                }
            }
            /*
             * Change the page
             */
            WMActionScreenManager.getInstance().doPageFromOutside();
            WMActionScreenManager.getInstance().pagingAction = null;
        }
    }

    /**
     * Opens up the sub-form data entry required for the component (data)
     * @param recordId id of the subform record
     * @param data subform data of the component
     * @param pushState whether to push the current state and show the subform screen
     * @param toLastPage whether to open on the last page instead of the first
     */
    void openSubformRecord(final int recordId, final WorkingCopySubFormData.ComponentData data, final boolean pushState, final boolean toLastPage) {
        // Runs in two queued UI tasks: prep resets and fills the subform, and after finishes the
        // record set, navigation commands and start page. If getRecordById returns null for
        // recordId, the fddo calls in prep fail with NullPointerException.
        final Runnable prep = new Runnable() {
            public void run() {
                // Marks the application as editing a subform and not discarded. The component data
                // becomes the current subform data, which later autosave and paging code reads.
                WorkMobile.getApplication().subformEditing = true;
                WorkMobile.getApplication();
                WorkMobile.formDiscarded = false;
                WorkMobile.getApplication().currentSubformComponentData = data;
                // Notifications are unblocked while the subform is filled; prepareScreen and
                // loadFormPageAsync block them again while they rebuild the form.
                ObservableComponentHelper.setBlockUpdateNotifications(false);
                final Form subForm = data.getSubForm();
                // Clear any media data held by the subform's attachment components
                for (int i = 0; i < subForm.getComponentVector().size(); i++) {
                    final Object or = subForm.getComponentVector().elementAt(i);
                    if (or != null && or instanceof AttachmentModel) {
                        final AttachmentModel amc = (AttachmentModel) or;
                        amc.clearMediaData();
                    }
                }

                final FormDetailsDataObject fddo = data.getRecordById(recordId);

                // Reset this form for reuse within the subform context
                subForm.removeCommand(ScreenCommands.JOB_REJECT);
                subForm.removeCommand(ScreenCommands.SAVE_AS_DRAFT);
                subForm.removeCommand(ScreenCommands.SUB_FORM_NEXT);
                subForm.removeCommand(ScreenCommands.SUB_FORM_PREVIOUS);
                subForm.addCommand(ScreenCommands.CANCEL);
                if (!MainMenuScreen.inSentFolder()) {
                    subForm.addCommand(ScreenCommands.SUB_FORM_SAVE);
                }
                WorkMobile.getApplication().addLibraryToForm(subForm);

                // Fills the subform's components from the record's stored values. This runs before
                // setEditing and before the property lookup is shared in the after task.
                subForm.populateData(fddo.getComponentValuesLookup());

                String documentId = fddo.getDocumentId();
                // The subform record's document id is written onto the top-level currentForm, not
                // onto the subform.
                WorkMobile.getApplication().currentForm.setDocumentId(documentId);

                subForm.setEditing(true);
                subForm.setSubForm(true);
                // The static subform-opening flag is also set by handleFormPaging before an inline
                // subform list is shown.
                Form.setSubFormIsOpening(true);
                subForm.setLogonForm(false);

                final Runnable after = new Runnable() {
                    public void run() {
                        // The subform shares the top-level form's property lookup object rather
                        // than having one of its own.
                        subForm.setPropertyLookup(WorkMobile.getApplication().currentForm.getPropertyLookup());
                        // The subform record set for recordId is what handleSubformPaging and
                        // triggerPagingAsync read when they autosave the open subform.
                        WorkMobile.getApplication().subformRecordSet = DataEntryRecordSet.createForSubformRecord(recordId, WorkMobile.getApplication()
                                .workingCopySubformData, WorkMobile.getApplication().formDetailsDataAccess);
                        // With no inline paging helper, neither Previous nor Next is added. With a
                        // helper over three records, the first gets only Next, the second both,
                        // and the third only Previous.
                        final InlineSubFormPagingHelper iph = WorkMobile.getApplication().currentSubformComponentData.getInlineSubFormPagingHelper();
                        if (iph != null) {
                            if (!iph.isOnFirstRecord()) {
                                subForm.addCommand(ScreenCommands.SUB_FORM_PREVIOUS);
                            }
                            if (!iph.isOnLastRecord()) {
                                subForm.addCommand(ScreenCommands.SUB_FORM_NEXT);
                            }
                        }
                        // Opens on the last page when asked, for example after moving back from
                        // the next record, and otherwise on the first page.
                        if (toLastPage) {
                            subForm.setToLastPage();
                        } else {
                            subForm.setToFirstPage();
                        }
                        if (pushState) {
                            // The current state number is pushed onto returnStack as an Integer
                            // before switching, so the caller can return to it; nothing is pushed
                            // when pushState is false.
                            WorkMobile.getApplication().returnStack.push(new Integer(WMActionScreenManager.getInstance().currentState));
                            WMActionScreenManager.getInstance().setScreen(22);
                        }
                    }
                };
                Application.getDisplayManager().runUITask(after);
            }
        };
        Application.getDisplayManager().runUITask(prep);
    }

    /**
     * For a Form, the form is prepared in three chained UI tasks, each preceded by a busy message.
     * The first builds the peer, paging and start page; the second wires and evaluates
     * expressions, subform data, background sound and time components; the third loads the page
     * through loadFormPageAsync and queues onReady. Any other screen is prepared synchronously on
     * the calling thread before onReady is queued.
     */
    void prepareScreen(final Screen screen, final Runnable onReady) {
        if (screen instanceof Form) {
            final Runnable r1 = new Runnable() {
                public void run() {
                    final Form f1 = (Form) screen;
                    WorkMobile.setFormDiscarded(false);
                    // The paging helper is created only once per form, so a form prepared again
                    // keeps its current page.
                    if (f1.pagingHelper == null) {
                        f1.pagingHelper = new PagingHelper(f1.getComponentVector());
                    }
                    f1.createPeer();
                    if (f1.isExplorerEnabled()) {
                        f1.addCommand(ScreenCommands.FORM_EXPLORER);
                    }
                    // Previous is added on any multi-page form, and Next only when getCurrentPage
                    // differs from getPageComponentEndIndex. loadFormPageAsync later rebuilds the
                    // page commands with removeCommands and setupPageCommands.
                    if (f1.pagingHelper.isMultiPageForm()) {
                        f1.addCommand(ScreenCommands.PAGE_PREVIOUS);
                        if (f1.pagingHelper.getCurrentPage() != f1.pagingHelper.getPageComponentEndIndex()) {
                            f1.addCommand(ScreenCommands.PAGE_NEXT);
                        }
                    }

                    // A non-zero start page is reached by paging forward until getCurrentPage
                    // equals it. The form is then refreshed and the start page reset, so the next
                    // preparation starts where paging leaves the form.
                    if (f1.getStartPage() != 0) {
                        while (f1.pagingHelper.getCurrentPage() != f1.getStartPage()) {
                            f1.pagingHelper.pageForward();
                        }
                        f1.refresh();
                        f1.resetStartPage();
                    }

                    final Runnable r11 = new Runnable() {
                        public void run() {
                            // Linked dropdowns are initialised before any component's dependencies
                            // are set up in the pass below.
                            f1.initLinkedDropdowns();
                            final Vector expressionComponentModels = new Vector();

                            // First pass over all components: set up dependencies, register
                            // observable data and collect the components that use expressions.
                            // Each non-null element is cast to ComponentModel, so any other
                            // element type throws ClassCastException here.
                            for (final Enumeration enumeration = f1.getComponentVector().elements(); enumeration.hasMoreElements(); ) {
                                final Object object = enumeration.nextElement();
                                if (object != null) {
                                    final ComponentModel cm = (ComponentModel) object;
                                    // Assign expressions to components
                                    cm.initDependencies();

                                    if (cm instanceof ObservableComponent) {
                                        ObservableComponent oc = (ObservableComponent) cm;
                                        // Register the observable data in the evaluation lookup under the component's name
                                        if (oc.getObservableData() != null) {
                                            // The lookup key depends on the form's
                                            // isUniqueNameFormulas setting, so expressions must
                                            // refer to components by the same naming scheme.
                                            f1.evaluationLookup.put(oc.getComponentName(f1.isUniqueNameFormulas()), oc.getObservableData());
                                        }
                                    }

                                    if (cm instanceof ExpressionComponentModel) {
                                        final ExpressionComponentModel ecm = (ExpressionComponentModel) cm;

                                        if (ecm.isUsingExpression()) {
                                            expressionComponentModels.addElement(ecm);
                                        }
                                    }
                                }
                            }

                            // Evaluate all components with expressions
                            ObservableComponentHelper.setBlockUpdateNotifications(true);

                            // Evaluation starts only after the first pass has registered every
                            // component's observable data. An expression that refers to a
                            // component further down the form therefore still finds its data in
                            // evaluationLookup.
                            for (final Enumeration enumeration = expressionComponentModels.elements(); enumeration.hasMoreElements(); ) {
                                final ExpressionComponentModel ecm = (ExpressionComponentModel) enumeration.nextElement();
                                ecm.evaluateExpression();
                            }

                            // The static update-subforms flag is saved before the loop and
                            // restored after it. Once the loop finds a component with no working
                            // copy data, the flag is forced true and stays true for every
                            // remaining component in the loop.
                            boolean existingSubFormSetting = SubformComponentModel.getUpdateSubformsData();

                            for (Enumeration enumeration = f1.subformComponents.elements(); enumeration.hasMoreElements(); ) {
                                SubformComponentModel scm = (SubformComponentModel) enumeration.nextElement();
                                if (scm.getWorkingCopyData() == null) {
                                    // Components without working copy data force the subform data to be updated
                                    SubformComponentModel.setUpdateSubformsData(true);
                                }
                                // Each subform component is given the application's current
                                // subform data for that component; the second argument is always
                                // true here.
                                scm.updateSubFormsData(WorkMobile.getApplication().getCurrentFormSubFormComponentData(scm), true);
                            }
                            // Restore setting
                            SubformComponentModel.setUpdateSubformsData(existingSubFormSetting);

                            //clear the last background sound model reference
                            BackgroundSoundModel lastBackgroundSound = null;

                            // Iterate the components to refresh Expressions and remember the last background sound model
                            for (Enumeration enumeration = f1.getComponentVector().elements(); enumeration.hasMoreElements(); ) {
                                final Object object = enumeration.nextElement();

                                if (object != null) {

                                    // Ensure the required components hide/show correctly
                                    if (object instanceof DataComponentModel) {
                                        ((DataComponentModel) object).updateRequiredExpression();
                                    }

                                    if (object instanceof ComponentWithHiddenProperty) {
                                        ((ComponentWithHiddenProperty) object).refreshHiddenExpression();
                                    }
                                    // Any background sound component marks the whole form as
                                    // supporting sound. A top-level form with no id gets
                                    // "SOUND_ID_" + media timestamp + "_" + a new Guid, and stores
                                    // it statically as the parent id. A subform with no id takes
                                    // that parent id, or an empty string when none is stored.
                                    if (object instanceof BackgroundSoundModel) {
                                        f1.setFormSupportsSound(true);
                                        if (f1.backgroundSoundId == null || f1.backgroundSoundId.length() == 0) {
                                            if (!f1.isSubForm()) {
                                                //top level master form
                                                f1.backgroundSoundId = "SOUND_ID_" + DateTime.getMediaFileTimeStamp() + "_" + new Guid();
                                                Form.parentFormBackgroundSoundId = f1.backgroundSoundId;
                                            } else {
                                                //subform with no id
                                                f1.backgroundSoundId = Form.parentFormBackgroundSoundId != null ? Form.parentFormBackgroundSoundId : ""; //if it can not find it at least set it a non null object
                                            }
                                        }

                                        // Every sound component is first marked as not the last
                                        // instance. After the loop only the last one is marked
                                        // true: with three sound components, the first two end
                                        // false and the third true.
                                        lastBackgroundSound = (BackgroundSoundModel) object;
                                        lastBackgroundSound.setAsLastInstance(false);
                                    }
                                }
                            }

                            if (lastBackgroundSound != null) {
                                lastBackgroundSound.setAsLastInstance(true);
                            }

                            // Update Time Components after all the Expressions have been evaluated once
                            for (Enumeration e = f1.getComponentVector().elements(); e.hasMoreElements(); ) {
                                final Object object = e.nextElement();
                                if (object != null && object instanceof TimeModel) {
                                    ((TimeModel) object).markUpdated();
                                }
                            }

                            final Runnable r12 = new Runnable() {
                                public void run() {
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            // Runs after loadFormPageAsync has rebuilt the page.
                                            // The paging trigger is reset, and any autosaved sound
                                            // for the form's background sound id is re-attached.
                                            WorkMobile.getApplication().resetPagingTriggered();
                                            Application.getDisplayManager().addAutoSavedSoundIfAvailable(f1.getBackgroundSoundId());
                                            // Reached from setScreenAsync, this runs before its
                                            // onReady calls setCurrent, so the screen read here
                                            // can still be the previous one.
                                            final Screen s = Application.getDisplayManager().getScreen();

                                            if (s != null && s instanceof Form) {
                                                final Form pagingForm = (Form) s;
                                                // When a Form is displayed, recording stops only if
                                                // its page was checked and has no sound component.
                                                // Otherwise the decision uses f1's
                                                // pageSupportsSound, which loadFormPageAsync set.
                                                if (!pagingForm.pageSupportsSound && pagingForm.hasCheckedForSoundSupportOnPage) {
                                                    Application.getDisplayManager().stopRecording();
                                                }
                                            } else if (!f1.pageSupportsSound) {
                                                Application.getDisplayManager().stopRecording();
                                            }

                                            // Only top level forms reset the subform update flag
                                            if (!f1.isSubForm()) {
                                                SubformComponentModel.setUpdateSubformsData(false);
                                            }
                                            // The caller's continuation is queued only at the end
                                            // of the whole chain.
                                            Application.getDisplayManager().runUITask(onReady);
                                        }
                                    };
                                    loadFormPageAsync(f1, r);
                                }
                            };
                            Application.getDisplayManager().showBusy("Loading form list data");
                            Application.getDisplayManager().runUITask(r12);
                        }
                    };
                    Application.getDisplayManager().showBusy("Loading form list data");
                    Application.getDisplayManager().runUITask(r11);
                }
            };
            Application.getDisplayManager().showBusy("Please wait...");
            Application.getDisplayManager().runUITask(r1);
        } else {
            // Screens other than Form are prepared at once on the calling thread, with no busy
            // message.
            screen.prepare();
            Application.getDisplayManager().runUITask(onReady);
        }
    }

    /**
     * Loads the record named by open into dataEntryRecordSet and currentForm, builds the working
     * copy of its subforms and, for jobs, builds the prepopulated subforms. It returns false
     * without queuing onReady when the record's upload has started (outside the sent folder) or an
     * unexpected exception occurs. A DataAccessException still queues onReady with an error
     * message but returns false.
     */
    boolean loadRecordForAction(final OpenRecordAction open, final Runnable onReady) {
        String message = null;
        boolean success = true;
        try {
            if (WorkMobile.getApplication().isJobInProgress()) {
                // For a job, data entry is prepared before the record set is built. For a form, it
                // is prepared after, because the logon-form flag is read from the loaded autosave
                // record.
                WorkMobile.getApplication().prepareDataEntry(open.getFormID(), false, true, false);
                WorkMobile.getApplication().dataEntryRecordSet =
                        DataEntryRecordSet.createForJobRecord(open.getRecordID(), WorkMobile.getApplication().jobDataAccess,
                                WorkMobile.getApplication().getSubFormManager());

                // Check to see if the job is already in a transmitting state
                if (((JobDataObject) WorkMobile.getApplication().dataEntryRecordSet.getBase()).getUploadStarted() && !MainMenuScreen.inSentFolder()) {
                    Application.getDisplayManager().showInformation(Application.getText("APP_UNABLE_PENDING_UPLOAD"));
                    return false;
                }
            } else {
                WorkMobile.getApplication().dataEntryRecordSet =
                        DataEntryRecordSet.createForFormRecord(open.getRecordID(), WorkMobile.getApplication().formDetailsDataAccess,
                                WorkMobile.getApplication().getSubFormManager());

                // Check to see if the Form is already in a transmitting state
                if (((FormDetailsDataObject) WorkMobile.getApplication().dataEntryRecordSet.getBase()).uploadStarted() && !MainMenuScreen.inSentFolder()) {
                    Application.getDisplayManager().showInformation(Application.getText("APP_UNABLE_PENDING_UPLOAD"));
                    return false;
                }
                WorkMobile.getApplication().prepareDataEntry(open.getFormID(), false, false,
                        ((FormDetailsDataObject) WorkMobile.getApplication().dataEntryRecordSet.getAutosave()).isLogonForm());
            }
            final UserFormRecord record = WorkMobile.getApplication().dataEntryRecordSet.getAutosave();
            // The subform ownership data of the autosave record drives the working copy built for
            // currentForm.
            final SubformOwnershipData soo = record.getSubformsData();
            WorkMobile.getApplication().workingCopySubformData = WorkMobile.getApplication().getSubFormManager().createWorkingCopyData(WorkMobile.getApplication().currentForm, soo);

            // The counts are compared: if the record lists four subform records but the working
            // copy holds three, allSubFormsLoaded is false.
            final boolean allSubFormsLoaded = WorkMobile.getApplication().workingCopySubformData.getAllSubFormRecordsCount() == soo.getSubformRecordCount();

            // Report a sub-form loading error unless the copies were verified and all loaded, or the record is an autosave
            if (WorkMobile.getApplication().dataEntryRecordSet.verifySubformCopies() && allSubFormsLoaded || record.isAutosave()) {
                message = null;
            } else {
                message = Application.getText("APP_ERROR_LOADING_SUB_FORMS");
            }
            // The form is filled from the autosave record's stored values, not from the base
            // record.
            WorkMobile.getApplication().currentForm.populateData(record.getComponentValuesLookup());

            // The document id stays "UNSET" when the record is neither a form record nor a job
            // record.
            String documentID = "UNSET";
            if (record instanceof FormDetailsDataObject) {
                documentID = ((FormDetailsDataObject) record).getDocumentId();
            } else if (record instanceof JobDataObject) {
                documentID = ((JobDataObject) record).getDocumentId();
            }
            WorkMobile.getApplication().currentForm.setDocumentId(documentID);

            // The background sound id is copied from the base record only when it is non-empty, so
            // a form keeps its own id otherwise.
            if (WorkMobile.getApplication().dataEntryRecordSet != null && WorkMobile.getApplication().dataEntryRecordSet.getBase().getFormBackgroundSoundId() != null && WorkMobile
                    .getApplication().dataEntryRecordSet.getBase().getFormBackgroundSoundId().length() > 0) {
                WorkMobile.getApplication().currentForm.setFormBackgroundSoundId(WorkMobile.getApplication().dataEntryRecordSet.getBase().getFormBackgroundSoundId());
            }

            // For a job, every subform field listed in the prepopulated data gets that many
            // subform records built. Field ids that match no component are skipped, and fields
            // that are not subforms are logged.
            if (WorkMobile.getApplication().isJobInProgress()) {
                final JobDataObject jdo = (JobDataObject) WorkMobile.getApplication().dataEntryRecordSet.getBase();
                JobDataObject.PrepopulatedSubformData prepopulatedSubformData =
                        jdo.getPrepopulatedSubformData();
                Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
                for (Enumeration subformFieldIds = prepopulatedSubformData.subformFieldIds(); subformFieldIds.hasMoreElements(); ) {
                    String fieldId = (String) subformFieldIds.nextElement();

                    ComponentModel subformFieldModel = WorkMobile.getApplication().currentForm.getComponentByID(fieldId);
                    if (subformFieldModel != null) {
                        if (subformFieldModel instanceof SubformComponentModel) {
                            SubformComponentModel subformComponentModel = (SubformComponentModel) subformFieldModel;
                            // The current subform data is switched to this field's working copy
                            // before its subform records are built.
                            WorkMobile.getApplication().currentSubformComponentData =
                                    WorkMobile.getApplication().workingCopySubformData.getComponentSubFormsData(subformComponentModel.getIdInt());
                            int subformCount = prepopulatedSubformData.getSubformCount(fieldId);
                            try {
                                Form subform = WorkMobile.getApplication().currentForm.getSubform(subformComponentModel.getSubformId());
                                subform.setPropertyLookup(WorkMobile.getApplication().currentForm.getPropertyLookup());

                                // For each prepopulated entry, the subform's property lookup and
                                // memory controls are reset, the record is built from that entry's
                                // details, and the subform is unprepared before the next entry.
                                for (int si = 0; si < subformCount; si++) {
                                    subform.setPropertyLookup(WorkMobile.getApplication().currentForm.getPropertyLookup());
                                    subform.initMemoryControlsFromPropertyLookup();
                                    WorkMobile.getApplication().doPrepopulatedSubformBuilderAction(subform, WorkMobile.getApplication().mobileUsername, subformComponentModel,
                                            prepopulatedSubformData.getSubformDetails(fieldId, si));
                                    subform.unprepare();
                                }
                            } catch (MissingResourceException e) {
                                Application.log(900, "Job " + jdo.getJobId() + " failed to pre-populate " + subformCount + " subforms as the subform definition is missing. Subform: "
                                        + subformComponentModel.getSubformId() + ", Field: " + subformComponentModel.getId(), e);
                            }
                        } else {
                            Application.log(900, "Error processing job " + jdo.getJobId() + " (record " + jdo.getId() + "): Field \"" + fieldId + "\" isn't a SubForm field!", null);
                        }
                    }

                }
            } else {
                // For a form record, every subform component that already holds records is flagged
                // to be revalidated.
                for (final Enumeration e = WorkMobile.getApplication().currentForm.subFormComponents(); e.hasMoreElements(); ) {
                    SubformComponentModel scm = (SubformComponentModel) e.nextElement();
                    if (scm.getSubFormsCount() > 0) {
                        scm.setSubformNeedsRevalidating(true);
                    }
                }
            }
        } catch (DataAccessException dae) {
            if (WorkMobile.getApplication().isJobInProgress()) {
                Application.log(900, "Failed to open job: " + open.getRecordID() + " (form " + WorkMobile.getApplication().openFormAction.getFormId() + ")", dae);
            } else {
                Application.log(900, "Failed to open form: " + WorkMobile.getApplication().openFormAction.getFormId(), dae);
            }
            // The exception message is shown later, once the screen is up, and onReady still runs.
            message = dae.getMessage();
            success = false;
        } catch (Exception e) {
            Application.log(900, "Failed to open record: " + open.getRecordID(), e);
            // Any other failure clears the busy dialog and returns at once, so onReady never runs.
            Application.getDisplayManager().clearBusyDialogue();
            return false;
        }

        if (message != null) {
            Application.getDisplayManager().showInformationLater(message);
        }
        Application.getDisplayManager().showBusy("Loading form list data added....he..............................");
        Application.getDisplayManager().runUITask(onReady);

        return success;
    }

    /**
     * Rebuilds the peers of the current page only. Old page peers are disposed in one UI task, and
     * the components from the paging helper's start to end index get peers in the next. Page
     * commands and background recording are then set up, and a final task runs the formula
     * notifier and queues onReady. A form with no peer, or one on an inline subform page, skips
     * all of this and only queues onReady.
     */
    void loadFormPageAsync(final Form form, final Runnable onReady) {

        // The page flags are reset before the early returns, so a form that returns early reports
        // no sound and no explorer component on its page.
        form.pageSupportsSound = false;
        form.pageContainsExplorerModel = false;

        if (form.getPeer() == null) {
            Application.getDisplayManager().runUITask(onReady);
            return;
        }
        if (form.getCurrentInlineSubFormComponent() != null) {
            Application.getDisplayManager().runUITask(onReady);
            return;
        }

        // Block the updates first
        ObservableComponentHelper.setBlockUpdateNotifications(true);

        final Runnable r = new Runnable() {
            public void run() {
                try {
                    // Checked again because the peer can be released between queuing and running
                    // this task.
                    if (form.getPeer() == null) {
                        return;
                    }

                    // The old page's peers are disposed and the page list emptied, so r1 refills
                    // it from scratch. Exceptions here are swallowed and r1 is still queued.
                    form.cleanPeer();
                    if (form.getCurrentPageComponents() != null) {
                        for (int i = 0; i < form.getCurrentPageComponents().size(); i++) {
                            final Object component = form.getCurrentPageComponents().elementAt(i);
                            if (component != null && component instanceof ComponentModel) {
                                ((ComponentModel) component).disposePeer();
                            }
                        }
                        form.getCurrentPageComponents().removeAllElements();
                    }
                } catch (Exception e) {
                }

                final Runnable r1 = new Runnable() {
                    public void run() {
                        try {
                            ObservableComponentHelper.setBlockUpdateNotifications(true);
                            // Indices run from the start index up to the end index (exclusive),
                            // and stay non-negative and inside the component vector. With start 5,
                            // end 10 and eight components, only indices 5, 6 and 7 are built.
                            for (int i = form.pagingHelper.getPageComponentStartIndex(); i < form.pagingHelper.getPageComponentEndIndex() && i >= 0
                                    && i <= form.getComponentVector().size() - 1; i++) {
                                if (form.getComponentVector().elementAt(i) instanceof ComponentModel) {
                                    final ComponentModel component = (ComponentModel) form.getComponentVector().elementAt(i);
                                    if (component != null) {
                                        if (component instanceof BackgroundSoundModel) {
                                            form.pageSupportsSound = true;
                                        }
                                        if (component instanceof ExplorerButtonModel) {
                                            form.pageContainsExplorerModel = true;
                                        }
                                        form.getCurrentPageComponents().addElement(component);
                                        // The static subform block flag is set only around
                                        // createPeer, so subform updates are suppressed while a
                                        // peer is built and allowed again straight after.
                                        ObservableComponentHelper.setBlockUpdateNotifications(true);
                                        SubformComponentModel.blockUpdates = true;
                                        component.createPeer();
                                        SubformComponentModel.blockUpdates = false;
                                        form.addPeerComponent(component);
                                        // Subform components get the form's user action listener,
                                        // so actions inside them reach the same handler as the
                                        // form.
                                        if (component instanceof SubformComponentModel) {
                                            component.setUserActionListener(form.getUserActionListener());
                                        }
                                    }
                                }
                            }
                            ObservableComponentHelper.setBlockUpdateNotifications(false);
                            if (WorkMobile.isCn1IOS) {
                                // Add spacing under the last component in the page on iOS
                                form.addFinalSpacing();
                            }
                            // Read by prepareScreen to decide whether a page without sound should
                            // stop recording.
                            form.hasCheckedForSoundSupportOnPage = true;

                            // Existing commands are removed only when a command map exists, and
                            // the page's commands are then rebuilt for the page just loaded.
                            if (form.getCommandMap() != null) {
                                form.removeCommands();
                            }
                            form.setupPageCommands();
                            form.refreshPeer();

                            // Process the background recording action for forms that support sound
                            if (form.getFormSupportsSound()) {
                                form.processBackgroundRecordingAction();
                            }
                        } catch (Exception e) {
                        }
                        // The FormulaNotifier runs after the paging actions on the form, on the UI Thread
                        form.setFormulaNotifier(form.pagingHelper, form.getComponentVector());
                        final Runnable r2 = new Runnable() {
                            public void run() {
                                // The formula notifier runs in its own UI task after the page is
                                // built, then the caller's task is queued.
                                Form.runFormulaNotifier();
                                // Continue with the caller's task
                                Application.getDisplayManager().runUITask(onReady);
                            }
                        };
                        Application.getDisplayManager().runUITask(r2);
                    }
                };
                Application.getDisplayManager().runUITask(r1);
            }
        };
        Application.getDisplayManager().showBusy("Loading form list data");
        Application.getDisplayManager().runUITask(r);
    }

    /**
     * Opens a new, empty record of action's form. The steps are: mark the notifier as opening,
     * pause 2000 ms, prepare data entry with newRecord true, create a new-form record set, set
     * state 8 and show the form. State 8 is one of the states triggerPagingAsync sends to
     * handleFormPaging.
     */
    public void openForm(final OpenFormAction action) {
        final Runnable r1 = new Runnable() {
            public void run() {
                try {
                    action.getNotifier().setOpeningForm(true);

                    final Runnable r2 = new Runnable() {
                        public void run() {
                            String errorMessage = null;
                            boolean formLoaded = false;
                            // The unsupported-components message does not stop the form from
                            // opening; a usable form with unsupported parts opens and shows the
                            // message later.
                            if (WorkMobile.getApplication().currentForm != null && WorkMobile.getApplication().currentForm.containsUnsupported()) {
                                errorMessage =
                                        TextHelper.formatMessage(Application.getText("APP_FORM_UNSUPPORTED_COMPONENTS"),
                                                WorkMobile.getApplication().brandingManager.getBrandedText(BrandingManager.TEXT_PRODUCT_NAME));
                            }
                            // When there is no current form or it is not usable, no record set is
                            // created and the busy dialog is cleared instead of changing screen.
                            if (WorkMobile.getApplication().currentForm != null && WorkMobile.getApplication().currentForm.isUsable()) {
                                WorkMobile.getApplication().dataEntryRecordSet =
                                        DataEntryRecordSet.createForNewForm(WorkMobile.getApplication().currentForm, WorkMobile.getApplication().mobileUsername);
                                formLoaded = true;
                            }
                            if (errorMessage != null) {
                                Application.getDisplayManager().showInformationLater(errorMessage);
                            }
                            if (formLoaded) {
                                WMActionScreenManager.getInstance().currentState = 8;
                                final Runnable r2 = new Runnable() {
                                    public void run() {
                                        setScreenAsync(WorkMobile.getApplication().currentForm);
                                    }
                                };
                                Application.getDisplayManager().runUITask(r2);
                            } else {
                                Application.getDisplayManager().clearBusyDialogue();
                            }
                        }
                    };
                    Thread.sleep(2000);

                    prepareDataEntryAsync(action.getFormId(), true, false, false, r2);
                } catch (Exception e) {
                    Application.log(900, "Failed to open form: " + WorkMobile.getApplication().openFormAction.getFormId(), e);
                    Application.getDisplayManager().showInformationLater("Failed to open form " + e.getMessage());
                }
            }
        };
        Application.getDisplayManager().showBusy("Please wait...");
        Application.getDisplayManager().runUITask(r1);
    }

    /**
     * Reopens a saved record. Non-sync notifications are suspended, the open action and return
     * state are recorded, and the record is loaded. Then state 12 is set and the current form
     * shown. NonSyncNotifier is resumed only for rejected jobs; for any other record it stays
     * suspended.
     */
    public void openSavedFormDraft(final OpenRecordAction action) {
        final Runnable r0 = new Runnable() {
            public void run() {
                final WorkMobile app = WorkMobile.getApplication();
                NonSyncNotifier.suspended = true;
                app.openRecordAction = action;
                // The state in force before opening is kept as the return state.
                app.wmActionScreenManager.returnState = app.wmActionScreenManager.currentState;
                final Runnable r = new Runnable() {
                    public void run() {
                        // A rejected job is registered with the non-sync notifier under its
                        // document, job, form and customer ids, and recorded as the current form's
                        // notified details.
                        if (app.dataEntryRecordSet.getBase() != null && WorkMobile.getApplication().dataEntryRecordSet.getBase() instanceof JobDataObject) {
                            if (((JobDataObject) app.dataEntryRecordSet.getBase()).getJobStatus() == JobDataObject.JOB_STATUS_REJECTED) {
                                // On WP8 with the old architecture, the job's document id is
                                // reassigned both before addItem and before
                                // setCurrentFormHasNotifiedDetails.
                                if (WorkMobile.isCn1WP8) {
                                    if (WorkMobile.wpOldArch) {
                                        ((JobDataObject) app.dataEntryRecordSet.getBase()).ressignDocumentId();
                                    }
                                }
                                LocationInformation actionLocation = app.getCurrentForm().getLocation();
                                NonSyncNotifier
                                        .getInstance()
                                        .addItem(
                                                ((JobDataObject) app.dataEntryRecordSet.getBase()).getDocumentId(),
                                                "" + ((JobDataObject) WorkMobile.getApplication().dataEntryRecordSet.getBase()).getJobId(),
                                                "" + WorkMobile.getApplication().dataEntryRecordSet.getBase().getFormId(),
                                                "" + ((JobDataObject) WorkMobile.getApplication().dataEntryRecordSet.getBase()).getCustomerId(),
                                                8, actionLocation);

                                if (WorkMobile.isCn1WP8) {
                                    if (WorkMobile.wpOldArch) {
                                        ((JobDataObject) app.dataEntryRecordSet.getBase()).ressignDocumentId();
                                    }
                                }
                                NonSyncNotifier.getInstance().setCurrentFormHasNotifiedDetails(
                                        ((JobDataObject) app.dataEntryRecordSet.getBase()).getDocumentId(),
                                        "" + ((JobDataObject) WorkMobile.getApplication().dataEntryRecordSet.getBase()).getJobId(),
                                        "" + WorkMobile.getApplication().dataEntryRecordSet.getBase().getFormId(),
                                        ((JobDataObject) WorkMobile.getApplication().dataEntryRecordSet.getBase()).getCustomerId());

                                NonSyncNotifier.suspended = false;
                            }
                        }
                        // State 12 is one of the states triggerPagingAsync sends to
                        // handleFormPaging.
                        WMActionScreenManager.getInstance().currentState = 12;
                        final Runnable r1 = new Runnable() {
                            public void run() {
                                setScreenAsync(WorkMobile.getApplication().currentForm);
                            }
                        };
                        Application.getDisplayManager().runUITask(r1);
                    }
                };
                // When loadRecordForAction stops early, on a pending upload or an unexpected
                // exception, it never queues r. State and screen then stay as they were, apart
                // from the return state and openRecordAction set above.
                loadRecordForAction(action, r);
            }
        };
        Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
        Application.getDisplayManager().runUITask(r0);
    }

    /**
     * Replaces currentForm with form formId and resets its commands, property lookup and subform
     * working copy, then queues onReady. The form is fetched synchronously on the calling thread;
     * the rest runs in a queued UI task.
     */
    public void prepareDataEntryAsync(final int formId, final boolean newRecord, final boolean jobRejectAllowed, final boolean logonForm, final Runnable onReady) {

        DisplayManager.setInUnenabledMode(false);
        SubformComponentModel.setUpdatingSubforms(false);
        WorkMobile.formDiscarded = false;

        // Ensure all SubForm update requests switch over to the lite version
        for (int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++) {
            ((SubformComponentModel) SubformComponentModel.getSubformComponents().elementAt(i)).setNextUpdateLite(true);
        }

        SubformComponentModel.getFddos().removeAllElements();
        SubformComponentModel.getSubformComponents().removeAllElements();
        if (WorkMobile.getApplication().currentForm != null) {
            Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
            // The previous form's data sources are cleared before it is replaced.
            WorkMobile.getApplication().currentForm.clearDataSources();
        }
        ObservableComponentHelper.setBlockUpdateNotifications(false);

        try {
            // A missing form is rethrown as ApplicationException to the caller, and onReady is
            // never queued.
            WorkMobile.getApplication().currentForm = WorkMobile.getApplication().getFormManager().getForm(formId);
        } catch (MissingResourceException mre) {
            throw new ApplicationException("The Form is not available. Perhaps it has been removed");
        }
        final Runnable r1 = new Runnable() {
            public void run() {
                // Rechecked because currentForm is shared and could be changed before this task
                // runs.
                if (WorkMobile.getApplication().currentForm == null) {
                    throw new NullPointerException("Current Form null in prepareDataEntry");
                }
                // The busy message and the linked-dropdown resource flag are left untouched while
                // a form copy is in progress.
                if (!FormCopier.getInstance().inCopy) {
                    Application.getDisplayManager().showBusy("Loading form list data");
                    LinkedDropdownModel.loadingResources = false;
                }
                try {
                    WorkMobile.getApplication().currentForm.loadResources();
                    WorkMobile.getApplication().currentForm.setLogonForm(logonForm);
                    // A new record is not in editing mode and has its location cleared; an
                    // existing record is opened for editing.
                    WorkMobile.getApplication().currentForm.setEditing(newRecord ? false : true);
                    if (newRecord) {
                        WorkMobile.getApplication().currentForm.clearLocation();
                    }

                    // Commands are rebuilt: Cancel always. Outside the sent folder, Save is added,
                    // Save as Draft unless this is a logon form or drafts are disallowed, and Job
                    // Reject when allowed. In the sent folder only Resend is added.
                    WorkMobile.getApplication().currentForm.clearCommands();
                    WorkMobile.getApplication().currentForm.addCommand(ScreenCommands.CANCEL);

                    if (!MainMenuScreen.inSentFolder()) {
                        WorkMobile.getApplication().currentForm.addCommand(ScreenCommands.SAVE);
                        if (!logonForm && WorkMobile.getApplication().currentForm.isAllowSaveToDrafts()) {
                            WorkMobile.getApplication().currentForm.addCommand(ScreenCommands.SAVE_AS_DRAFT);
                        }
                        if (jobRejectAllowed) {
                            WorkMobile.getApplication().currentForm.addCommand(ScreenCommands.JOB_REJECT);
                        }
                    } else {
                        WorkMobile.getApplication().currentForm.addCommand(ScreenCommands.RESEND);
                    }
                    WorkMobile.getApplication().addLibraryToForm(WorkMobile.getApplication().currentForm);
                    // Each preparation gets a new temporary property lookup for the form, and
                    // memory controls are initialised from it.
                    WorkMobile.getApplication().currentForm.setPropertyLookup(WorkMobile.getApplication().propertyManager.createTempFormLookup(WorkMobile.getApplication().currentForm));
                    WorkMobile.getApplication().currentForm.initMemoryControlsFromPropertyLookup();
                    WorkMobile.getApplication().workingCopySubformData = WorkingCopySubFormData.createForForm(WorkMobile.getApplication().currentForm);
                } catch (final Exception e) {
                    // Errors during preparation are shown, but onReady still runs with a form that
                    // may be only partly prepared.
                    Application.getDisplayManager().showError(e);
                }
                Application.getDisplayManager().showBusy("Loading form list data added..................................");
                Application.getDisplayManager().runUITask(onReady);
            }
        };
        Application.getDisplayManager().runUITask(r1);
    }

    /**
     * Synchronized, so calls do not overlap. On the UI thread the work runs inline with a busy
     * message; from another thread the caller blocks until the UI thread has run it. Re-setting
     * the screen that is already shown only re-applies it natively and calls displayed; a
     * different screen is first prepared through prepareScreen.
     */
    public synchronized void setScreenAsync(final Screen screen) {
        if (WorkMobile.isCn1WP8) {
            Application.getDisplayManager().clearBusyDialogue();
        }
        final Runnable run = new Runnable() {
            public void run() {
                if (screen == Application.getDisplayManager().getScreen()) {
                    Application.getDisplayManager().setScreenNative(screen);
                    if (screen != null) {
                        screen.displayed();
                    }

                } else {

                    final Screen previousScreen = Application.getDisplayManager().getScreen();
                    if (screen != null) {
                        try {
                            // openingNewForm is set only when not returning from a subform, and
                            // the returning flag is consumed here either way.
                            if (!DisplayManager.returningFromSubform) {
                                Application.getDisplayManager().openingNewForm = true;
                            }
                            DisplayManager.returningFromSubform = false;

                            final Runnable r = new Runnable() {
                                public void run() {
                                    // Runs as prepareScreen's onReady, so the new screen becomes
                                    // current only after its page is built. The previous screen is
                                    // unprepared only after the switch.
                                    Application.getDisplayManager().openingNewForm = false;
                                    Application.getDisplayManager().setScreenNative(screen);
                                    Application.getDisplayManager().setCurrent(screen);
                                    if (previousScreen != null) {
                                        previousScreen.unprepare();
                                    }
                                    if (screen != null) {
                                        screen.displayed();
                                    }
                                    // Cleared once the new screen has been displayed.
                                    WorkMobile.loadStarted = false;
                                }
                            };
                            prepareScreen(screen, r);
                        } catch (final Exception e) {
                        }
                    }
                }
            }
        };
        // Running inline on the UI thread avoids waiting on the UI queue from inside a UI task.
        if (Application.getDisplayManager().isUIThread()) {
            Application.getDisplayManager().showBusy("Please wait...");
            run.run();
        } else {
            Application.getDisplayManager().runUITaskBlocking(run);
        }
        // Yields after scheduling so other threads, including the UI thread, can run.
        Thread.yield();
    }

    /**
     * Queues a task that unblocks the keyboard and notifications and flags the autosave as started
     * by paging. It then queues a save of the record being shown and dispatches on the current
     * state.
     */
    public void triggerPagingAsync(final Form f, final boolean saveAsDraft) {
        final Runnable r0 = new Runnable() {
            public void run() {
                DisplayManager.setUltimateBlockKeyboard(false);
                ObservableComponentHelper.setBlockUpdateNotifications(false);
                WorkMobile.getApplication().pagingActionInitiatedAutoSave = true;

                // The displayed screen is compared with currentForm by identity. Any other screen
                // is treated as a subform, and is saved only when a subform record set exists.
                if (Application.getDisplayManager().getScreen() == WorkMobile.getApplication().currentForm) {

                    final UserFormRecord userFormRecord = WorkMobile.getApplication().dataEntryRecordSet.getAutosave();

                    WorkMobile.getApplication().updateRecordFromForm(userFormRecord, WorkMobile.getApplication().currentForm, WorkMobile.getApplication().workingCopySubformData,
                            5);
                    WorkMobile.getApplication().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(WorkMobile.getApplication().dataEntryRecordSet, true);
                } else {
                    if (WorkMobile.getApplication().subformRecordSet != null) {

                        final FormDetailsDataObject userFormRecord = (FormDetailsDataObject) WorkMobile.getApplication().subformRecordSet.getAutosave();

                        WorkMobile.getApplication().updateSubformRecordDetails(userFormRecord, WorkMobile.getApplication().currentSubformComponentData.getSubForm(),
                                WorkMobile.getApplication().currentSubformComponentData.getComponent(), 6);

                        WorkMobile.getApplication().dataEntryPersistenceAction =
                                DataEntryPersistenceAction.createForSubformSave(WorkMobile.getApplication().subformRecordSet, WorkMobile.getApplication().dataEntryRecordSet, true);
                    }
                }

                Runnable r = null;

                // States 12 and 8, set by openSavedFormDraft and openForm, page the top-level
                // form, and states 21 and 22 page a subform. In any other state the save runs as a
                // busy task and no paging handler is queued.
                if (WMActionScreenManager.getInstance().currentState == 12
                        || WMActionScreenManager.getInstance().currentState == 8) {

                    r = new Runnable() {
                        public void run() {
                            handleFormPaging();
                        }
                    };

                } else if (WMActionScreenManager.getInstance().currentState == 21
                        || WMActionScreenManager.getInstance().currentState == 22) {

                    r = new Runnable() {
                        public void run() {
                            handleSubformPaging();
                        }
                    };
                } else {
                    // Any other state runs the save as a busy task instead of paging
                    WorkMobile.getApplication().runBusyTask(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"), WMActionScreenManager.getInstance().currentState);
                    return;
                }

                // The paging handler runs as a separate UI task after this one, so the persistence
                // action set above is already in place when it checks for a pending save.
                Application.getDisplayManager().runUITask(r);
            }
        };
        Application.getDisplayManager().runUITask(r0);
    }

}
