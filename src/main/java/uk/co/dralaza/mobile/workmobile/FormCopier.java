/*
 * Copies a saved form or job record, with its subform records, into a new form-details record with
 * status 7 and files it in a folder. copySelected is the entry point. It sets the inCopy guard,
 * shows a busy dialog and, after a 500 ms timer, starts a worker thread. The worker opens the
 * source record into a form through openUpForm, builds the copy record, runs copySubforms when the
 * form has a ClassicSubformModel, then saves the copy and adds it to a folder. The static subform
 * lists in SubformComponentModel and the clear-dialog flags in ObservableComponentHelper and
 * DisplayManager are shared state: they are set before the copy runs and released by the worker
 * when it ends.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.ClassicSubformModel;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.ObservableComponentHelper;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.state.State;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.workmobile.state.DraftsState;

public class FormCopier {
	/**
	 * Stops a second copy from starting while one is running; copySelected sets it, and the worker
	 * clears it when it finishes or catches an exception.
	 */
	public boolean inCopy = false;

	static FormCopier instance = null;

	/**
	 * Creates the shared instance lazily on the first call.
	 */
	public static FormCopier getInstance() {
		if (instance==null) instance = new FormCopier();
		return instance;
	}


	/**
	 * @param recordId
	 * @param formId
	 * @param keepSubformState
	 *           true if you want to keep the subform states ie not new to all
	 */
	private Form openUpForm(int recordId, int formId, boolean keepSubformState,
			boolean ignoreCopyCheck, UserFormRecordDataAccess recordDataAccess)
			throws DataAccessException {

		// Loads record recordId into a blank copy of form formId and returns that form. It returns
		// null when the record has status 7 and ignoreCopyCheck is false.
		SubformComponentModel.setUpdatingSubforms(false);


		// When subform state is not kept, each registered subform is flagged for a lite next
		// update, and the shared subform and data-object lists are emptied, so the form loaded
		// next starts without subforms left over from an earlier form.
		if (!keepSubformState) {
			for (int i = 0; i < SubformComponentModel.getSubformComponents()
					.size(); i++)
				((SubformComponentModel) SubformComponentModel
						.getSubformComponents().elementAt(i))
						.setNextUpdateLite(true);
			SubformComponentModel.getFddos().removeAllElements();
			SubformComponentModel.getSubformComponents().removeAllElements();
		}
		ObservableComponentHelper.setBlockUpdateNotifications(false);
		try {
			Form form = WorkMobile.getApplication().getFormManager()
					.getForm(formId);// get blank form
			if (form == null) {
				throw new NullPointerException(
						"Current Form null in prepareDataEntry");
			}
			// The data access is opened only around the single retrieve and closed straight after
			// it.
			recordDataAccess.open();
			UserFormRecord record = (UserFormRecord) recordDataAccess
					.retrieve(recordId);
			recordDataAccess.close();
			// A missing record is logged and then thrown as a NullPointerException; copySelected's
			// catch shows its message to the user.
			if (record == null) {
				 Application.log( 1000, "open Up Form RECORD IS NULL");
				throw new NullPointerException(
						"Record null in openUpForm");
			}
			WorkingCopySubFormData subFormData = null;
			// Status 7 is the status this class gives to copies, so copying a copy is refused
			// unless the caller passes ignoreCopyCheck. The ultimate clear-dialog block is lifted
			// first so that the information message can replace the busy dialog.
			if (record != null && record.getRecordStatus() == 7
					&& !ignoreCopyCheck) {
				DisplayManager.setUltimateBlockClearDialog(false);
				Application.getDisplayManager().clearDialogue();
				Application.getDisplayManager().showInformation(
							"You cannot copy a copy!");
				inCopy = false;
				return null;
			}
			form.setLogonForm(false);
			form.populateDataMinimumForCopy(
					record.getComponentValuesLookup(), true);

			// Only a full open prepares the working-copy subform data and a temporary property
			// lookup. Subform records opened by copySubformRecords pass keepSubformState true and
			// skip this step.
			if (!keepSubformState) {
				if (record instanceof FormDetailsDataObject
						|| record instanceof JobDataObject) {
					subFormData = prepareRecordDataEntry(form, record,recordDataAccess);
				}
				form.setPropertyLookup(WorkMobile.getApplication()
						.getPropertyManager().createTempFormLookup(form));
				form.initMemoryControlsFromPropertyLookup();
				WorkMobile.getApplication().setWorkingCopySubformData(
						subFormData);
			}

			return form;
		} catch (DataAccessException dae) {
			throw dae;
		}

	}


	/**
	 * Builds the data-entry record set and the working-copy subform data for record. It then fills
	 * form on the UI thread with the record's values and document id, and with the base record's
	 * background sound id when that id is non-empty.
	 */
	private WorkingCopySubFormData prepareRecordDataEntry(final Form form,
			final UserFormRecord record,
			UserFormRecordDataAccess recordDataAccess) {
		final DataEntryRecordSet recordSet = DataEntryRecordSet
				.createForFormRecord(record.getId(), recordDataAccess,
						WorkMobile.getApplication().getSubFormManager());

		WorkMobile.getApplication().prepareDataEntry(form.getId(), false,
				false, false);
		SubformOwnershipData ownershipData = record.getSubformsData();
		WorkingCopySubFormData workingCopySubFormData = WorkMobile
				.getApplication()
				.getSubFormManager()
				.createWorkingCopyData(form,
						ownershipData);
		workingCopySubFormData.getAllSubFormRecordsCount();
		ownershipData.getSubformRecordCount();

		recordSet.verifySubformCopies();

		// FIXME are all updates to a form on the UI thread?
		Application.getDisplayManager().runUITaskBlocking(new Runnable() {
			// runUITaskBlocking makes the calling thread wait, so the form is filled before the
			// working data is returned.
			public void run() {
				form.populateDataMinimumForCopy(
						record.getComponentValuesLookup(), true);
				String formDocId = record.getDocumentId();
				form.setDocumentId(formDocId);
				if (recordSet != null
						&& recordSet.getBase().getFormBackgroundSoundId() != null
						&& recordSet.getBase().getFormBackgroundSoundId()
								.length() > 0) {
					form.setFormBackgroundSoundId(recordSet.getBase()
							.getFormBackgroundSoundId());
				}
			}
		});

		return workingCopySubFormData;
	}

	/**
	 * copies the subform records from the origional to the copy
	 * 
	 * @param subModel
	 *            the subform to backup
	 * @param index
	 *            the index of the submodel
	 * @param form
	 *            the origional form
	 * @param copyForm
	 *            the copy form
	 * @param copyRecord
	 *            the copy formdetails record
	 */
	void copySubformRecords(final ClassicSubformModel subModel, int index,
			Form form, Form copyForm, final FormDetailsDataObject copyRecord)
			throws DataAccessException {
		// For each FormDetailsDataObject in subModel, opens the record into a form while keeping
		// the current subform state, saves a new status-7 record built from that form, and
		// registers the new id in copyRecord's subform data under subModel's id. Entries of other
		// types, and records that openUpForm returns as null, are skipped.
		Application.getDisplayManager().showBusy(
				"Copying Form - Copying subforms");
		WorkMobile.getApplication().prepareSubformEditing(subModel);
		// for all subforms in the subform model
		// get origional form
		// create new,blank form for origional form
		// fill the form with origional recordvalues
		// save this to formdetails recprds, return id
		// write this id to the data.addRecordId

		ClassicSubformModel copySubModel = (ClassicSubformModel) copyForm
				.getComponentVector().elementAt(index);
		SubformComponentModel.setUpdateSubformsData(true);
		WorkingCopySubFormData.ComponentData subFormData = WorkMobile
				.getApplication().getCurrentFormSubFormComponentData(subModel);
		subModel.updateSubFormsDataForCopy(subFormData, false);

		Vector subformRecords = subModel
				.subformRecordsAsVector();
		FormDetailsDataObject currentFDDO;
		// The count is read once, so the loop covers only the records present when it starts.
		for (int sf = 0, count = subformRecords.size(); sf < count; sf++) {
			WorkMobile.attemptGarbageCollection();
			// On iOS builds the loop pauses 100 ms before and after each record; an interrupted
			// sleep is ignored.
			if (WorkMobile.isCn1IOS) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
			Object subformRecord = subformRecords.elementAt(sf);
			if (!(subformRecord instanceof FormDetailsDataObject))
				continue;
			currentFDDO = (FormDetailsDataObject) subformRecord;
			// ignoreCopyCheck is false, so a subform record that already has status 7 is refused
			// here and skipped by the next check.
			Form cForm = openUpForm(currentFDDO.getId(), subModel.getSubformId(), true,
					false, new FormDetailsDataAccess());
			if (cForm == null)
				continue;
			// Built with the same arguments as the top-level copy in copySelected: status 7, an
			// empty string, the current user and the current time.
			FormDetailsDataObject copyRecordSF = new FormDetailsDataObject(
					cForm.getId(), cForm.getName(), WorkMobile.getApplication()
							.getUsername(), cForm.getData(), cForm.tags(),
					cForm.getLocation(), 7, "",
					cForm.isLogonForm(), DateTime.now(),
					cForm.getBackgroundSoundId(), cForm.getCustomerId());
			WorkMobile.getApplication()
					.updateSubformRecordDetails(copyRecordSF, cForm, copySubModel,
							3);
			WorkMobile.getApplication().saveFormDetails(copyRecordSF);
			// This runs after saveFormDetails, so it takes the id the subform copy has once it is
			// saved.
			copyRecord.getSubformsData().addRecordId(copyRecordSF.getId(),
					subModel.getIdInt());
			if (WorkMobile.isCn1IOS) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * copies all subforms and links them to the copyForm
	 * 
	 * @param form
	 *            the origional form
	 * @param copyRecord
	 *            the copy formdetails record
	 */
	void copySubforms(Form form, final FormDetailsDataObject copyRecord)
			throws DataAccessException {
		// Loads a blank form for the copy's form id and fills it with the copy record's values.
		// The copy record takes its form id from the original, so the component index i found in
		// form also locates the matching subform model inside copyForm.
		Form copyForm = WorkMobile.getApplication().getFormManager()
				.getForm(copyRecord.getFormId());
		if (copyForm == null) 
			Application.log( 1000, "COPY - Form is null in sub");
		
		copyForm.populateDataMinimumForCopy(
				copyRecord.getComponentValuesLookup(), false);

		ClassicSubformModel subModel;
		// Every component is checked, so each ClassicSubformModel in the form has its records
		// copied, one model after another.
		for (int i = 0; i < form.getComponentVector().size(); i++) {
			if (form.getComponentVector().elementAt(i) instanceof ClassicSubformModel) {
				subModel = (ClassicSubformModel) form.getComponentVector()
						.elementAt(i);
				Application.getDisplayManager().showBusy(
						"Coping subforms from "
								+ subModel.getUndecoratedCaption());
				copySubformRecords(subModel, i, form, copyForm, copyRecord);
				WorkMobile.attemptGarbageCollection();
				if (WorkMobile.isCn1IOS) {
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Starts an asynchronous copy of the record named by an OpenRecordAction, and returns at once
	 * if a copy is already running. No other action type is handled.
	 */
	public void copySelected(final UserAction action, final boolean updateDrafts) {
		if (inCopy)
			return;
		inCopy = true;
		if (action instanceof OpenRecordAction) {
			// An object type of 1 selects job records; any other value selects form-details
			// records. The same access object is used for the whole copy.
			final UserFormRecordDataAccess recordDataAccess = ((OpenRecordAction) action).getObjectType() == 1 ? (UserFormRecordDataAccess) new JobDataAccess()
					: (UserFormRecordDataAccess) new FormDetailsDataAccess();

			final Runnable r = new Runnable() {
				public void run() {
					try {
						Application
								.getDisplayManager()
								.showBusy(
										//FIXME get translated STR_BUSY_COPYING
										"Copying Form");
						// Both clear-dialog blocks are held while the record loads. Each exit of
						// the worker, whether success, refusal or exception, releases
						// ObservableComponentHelper's block.
						DisplayManager.setUltimateBlockClearDialog(true);
						Thread.sleep(100);
						ObservableComponentHelper.setBlockClearDialog(true);
						Form form = openUpForm(
								((OpenRecordAction) action).getRecordID(),
								((OpenRecordAction) action).getFormID(), false,
								false, recordDataAccess);

						// A null form means the record was itself a copy; openUpForm has already
						// shown the message, lifted the ultimate block and cleared inCopy.
						if (form == null) {
							ObservableComponentHelper.setBlockClearDialog(false);
							return;
						}
						// Status 7 marks this record as a copy, so openUpForm will refuse to copy
						// it later.
						FormDetailsDataObject copyRecord = new FormDetailsDataObject(
								form.getId(), form.getName(), WorkMobile
										.getApplication().getUsername(),
								form.getData(), form.tags(), form.getLocation(),
								7, "",
								form.isLogonForm(), DateTime.now(),
								form.getBackgroundSoundId(), form.getCustomerId());

						boolean hasSubforms = false;
						// The loop stops at the first subform model, because only presence matters
						// here; copySubforms walks all the components itself.
						search_subforms_loop: for (int i = 0; i < form
								.getComponentVector().size(); i++) {
							if ((ComponentModel) form.getComponentVector()
									.elementAt(i) instanceof ClassicSubformModel) {
								hasSubforms = true;
								Application.log( 1000, "COPY - Subforms Detected");
								break search_subforms_loop;
							}
						}
						if (hasSubforms) {
							copySubforms(form, copyRecord);
							Application.log( 1000, "COPY - Subforms Sorted");
						}

						// The copy is saved after its subforms so that the subform ids added to
						// its subform data are stored with it.
						WorkMobile.getApplication().saveFormDetails(copyRecord);
						WorkMobile.getApplication().addRecordToFolder(copyRecord);

						Application.log( 1000, "COPY - New Copy Saved to folder");
						inCopy = false;
						Application.getDisplayManager().clearDialogue();
						WorkMobile.attemptGarbageCollection();
						// With updateDrafts, the flags are released and the drafts list is
						// refreshed on the UI thread, but only when the drafts screen is the
						// current state. Otherwise a "Form Copied" message is queued and the flags
						// are released here.
						if (updateDrafts) {
							Runnable r = new Runnable() {
								@Override
								public void run() {
									State current = WorkMobile.getApplication().wmActionScreenManager.stateManager.getCurrentState(); 
									DisplayManager dm = Application.getDisplayManager();
									if (current instanceof DraftsState) {
										((DraftsState)current).updateRecords();
									}
									inCopy=false;
									ObservableComponentHelper.setBlockClearDialog(false);
									DisplayManager.setUltimateBlockClearDialog(false);
									dm.clearBusyDialogue();
								}};
							Application.getDisplayManager().runUITask(r);			
						} else {
							Application.getDisplayManager().clearDialogue();
							Application.getDisplayManager().showInformationLater(
									"Form Copied");
							inCopy = false;
							ObservableComponentHelper.setBlockClearDialog(false);
							DisplayManager.setUltimateBlockClearDialog(false);
							Application.getDisplayManager().clearBusyDialogue();
						}

					} catch (Exception ex) {
						// Any failure, including the NullPointerExceptions thrown by openUpForm,
						// resets the guard and both flags and shows the exception's message.
						inCopy = false;
						DisplayManager.setUltimateBlockClearDialog(false);
						ObservableComponentHelper.setBlockClearDialog(false);
						DisplayManager dm = Application.getDisplayManager();
						dm.clearBusyDialogue();
						dm.showInformation(ex.getMessage());
						Application.log( 1000, "Caught exception when copying", ex);
					}
				}
			};

			// The block is also set here, so it holds during the 500 ms timer delay before the
			// worker thread starts.
			ObservableComponentHelper.setBlockClearDialog(true);
			TimerTask t = new TimerTask() {
				public void run() {
					Application.getDisplayManager().startThread(r);
				}
			};
			Application.getDisplayManager().showBusy("Copying Form");
			// After 500 ms the timer starts the worker on its own thread, and this method returns
			// without waiting for it.
			Application.getDisplayManager().startTimer(t, 500);
		}
	}
}
