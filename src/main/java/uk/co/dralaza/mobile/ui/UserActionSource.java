/*
 * Filters a user action and hands it on to the current listener. send clears the syncing flag,
 * then passes the action only when unenabled mode is off and command actions are unblocked, except
 * for the classic sub-form list action. A passed action may show a busy message, adjust keyboard
 * and screen-move flags, and be rejected if it opens a disallowed job. The listener call itself is
 * deferred to a timer or thread and then run as a UI task. A blocked action instead clears the
 * dialogue and resets the sub-form opening flag.
 */
package uk.co.dralaza.mobile.ui;

import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.OpenRecordAction;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Implemented by objects that can report user actions.
 * 
 */
public abstract class UserActionSource {
	/**
	 * Read by the deferred task outside the synchronized methods, so the task sees whichever
	 * listener is set when it runs.
	 */
	UserActionListener listener;

	public synchronized final UserActionListener getUserActionListener() {
		return listener;
	}

	/**
	 * Sends a user action.
	 * 
	 * @param action
	 *            The action identifier.
	 */
	public synchronized final void send(UserAction action) {

		// Runs for every action, before the gate, so even a blocked action ends syncing.
		if (WMSyncManager.isSyncing()) {
			WMSyncManager.setIsSyncing(false);
		}
		if (!DisplayManager.getInUnenabledMode()
				&& (!WorkMobile.getBlockCommandActions() || action == Form.ACTION_SHOW_SUB_FORM_LIST_CLASSIC)) {
				if (action == ScreenCommands.SUB_FORM_ADD
						|| action == ScreenCommands.SUB_FORM_SAVE) {
					Application
							.getDisplayManager()
							.showBusy(
									Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
				}

				if (action == ScreenCommands.LOGON) {
					DisplayManager.setUltimateBlockKeyboard(false);
				}

				// These save or move actions show the saving message and unblock the keyboard
				// before the listener runs.
				if (action == ScreenCommands.JOB_NEXT
						|| action == ScreenCommands.SUB_FORM_DONE
						|| action == ScreenCommands.CANCEL
						|| action == ScreenCommands.SUB_FORM_SAVE
						|| action == ScreenCommands.PAGE_NEXT
						|| action == ScreenCommands.PAGE_PREVIOUS
						|| action == ScreenCommands.SAVE
						|| action == ScreenCommands.SAVE_AS_DRAFT) {
					Application
							.getDisplayManager()
							.showBusy(
									Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
					DisplayManager.setUltimateBlockKeyboard(false);
				}
				if (action == MenuScreen.BACK) {
					Application
							.getDisplayManager()
							.showBusy(
									Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
				}

				// Marks the screen move as started here, ahead of the deferred listener call.
				if (action == ScreenCommands.PAGE_NEXT
						|| action == ScreenCommands.PAGE_PREVIOUS) {
					WorkMobile.setMoveToNextScreenStarted(true);
					Application.getDisplayManager().actionScreenMove();
					DisplayManager.setUltimateBlockKeyboard(false);
				}

				if (action == ScreenCommands.JOB_ACCEPT_ON_ROUTE) {
					WorkMobile.setMoveToNextScreenStarted(true);
					DisplayManager.setUltimateBlockKeyboard(false);
				}
				if (action == MainMenuScreen.ACTION_SYNCHRONIZE) {
					Application
							.getDisplayManager()
							.showBusy(
							Application.getText(
							"APP_SYNC_PROGRESS_DOWNLOAD"));
				}
				// Only object type 1 is checked; a rejected job returns early, so neither the
				// listener nor the final cleanup runs.
				if (action instanceof OpenRecordAction) {
					// Object type 1 is checked against the allowed jobs.
					if(((OpenRecordAction) action).getObjectType() == 1){
						int recordId = ((OpenRecordAction) action).getRecordID();
						if(!WorkMobile.getApplication().isJobAllowed(recordId) ){
							Application.getDisplayManager().showInformation(Application.getText("APP_JOB_ORDER_OR_STATUS_INCORRECT"));
							return;
						}
					}
				}
				// A final copy is needed so the anonymous classes below can capture the action.
				final UserAction action2 = action;
				TimerTask user = new TimerTask() {
					@Override
					public void run() {
						Application.getDisplayManager().runUITask(new Runnable() {
							public void run() {
								try {
									// A missing or busy listener drops the action and clears the
									// dialogue that may have been shown above.
									if (listener != null && !listener.isBusy()) {
										
										// Sync with no network clears the busy download message
										// and shows an information message instead.
										if (action2 == MainMenuScreen.ACTION_SYNCHRONIZE && !Application.getDisplayManager().isNetworkAvailable()){
											Application.getDisplayManager().clearDialogue();
											Application.getDisplayManager().showInformation("Network Unavailable");
											return;
										}
										listener.userAction(action2,UserActionSource.this);
									} else {
										Application.getDisplayManager()
												.clearDialogue();
										Application
												.log(300,
														"Listener was busy.  Ignored UA.",
														null);

									}
								} catch (Throwable ex) {
									// Any failure in the listener is logged, leaves unenabled mode
									// and clears the dialogue.
									Application.log(1000, "User action failed", ex);
									// Leaving unenabled mode keeps later actions from being
									// blocked after a failure.
									DisplayManager.setInUnenabledMode(false);
									Application.getDisplayManager().clearDialogue();
								}
							}
						});

					}
				};
				
				// iOS, and Windows Phone 8 for all actions but logon, use a 150 ms timer; other
				// platforms start a thread at once.
				if(WorkMobile.isCn1IOS || (WorkMobile.isCn1WP8 && action != ScreenCommands.LOGON)){
					Application.getDisplayManager().startTimer(user, 150);
				}else{
					Application.getDisplayManager().startThread(user);
				}
				// Returning skips the cleanup below, which only blocked actions reach.
				return;
		}
		if (action != Form.ACTION_SHOW_SUB_FORM_LIST_CLASSIC) {
			Application.getDisplayManager().clearDialogue();
		}
		Form.setSubFormIsOpening(false);

	}

	/**
	 * Sets the current listener.
	 * 
	 * @param listener
	 *            The current listener.
	 */
	public synchronized final void setUserActionListener(
			UserActionListener listener) {
		this.listener = listener;
	}
}
