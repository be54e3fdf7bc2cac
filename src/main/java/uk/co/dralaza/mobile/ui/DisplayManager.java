/*
 * Base class that routes screen changes and error, information, prompt and busy dialogs onto the
 * UI thread. Subclasses supply the actual display through the abstract show methods and runUITask.
 * A busy task follows a fixed path: runBusyTask marks the current screen busy and shows the busy
 * dialog. TaskRunner then builds the next screen, waits out a minimum display time, and calls
 * setScreen through runUITaskBlocking. currentScreen is shared between threads and guarded by this
 * object's monitor, and the static flags are shared by every instance.
 */
package uk.co.dralaza.mobile.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.rms.RecordStore;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.workmobile.DocumentRecordEntry;
import uk.co.dralaza.mobile.workmobile.LibraryUIController;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Handles displaying Screens and dialogs using an instance of UIFactory.
 */
public abstract class DisplayManager {
	/**
	 * Milliseconds the splash screen stays up, counted from when the splash worker starts. A
	 * splash task that finishes in 1000 ms still sleeps 2500 ms more before the next screen is
	 * set.
	 */
	private static final int SPLASH_TIME = 3500;

	/**
	 * When the error is an ApplicationException with a cause, the wrapper's message becomes the
	 * dialog text and the cause provides the source and the detail text.
	 */
	public static final class ErrorDialogData extends DialogData {
		private final Throwable source;
		private final String detailMessage;

		public ErrorDialogData(final Throwable source, final DisplayManager dm) {
			String message;
			// For a wrapper without a cause, detailMessage stays null, so hasDetailMessage returns
			// false.
			if (source != null && source instanceof ApplicationException) {
				final Throwable cause = ((ApplicationException)source).getCause();
				if (cause != null) {
					Application.log(900, "Cause: " + cause.getMessage(), cause);
					this.source = cause;
					detailMessage = dm.describeThrowable(cause);
				} else {
					this.source = source;
					detailMessage = null;
				}
				message = source.getMessage();
			} else if (source == null)
			{
				// The early return skips setMessage, so getMessage returns DialogData's default
				// empty string. The detail "" is non-null, so hasDetailMessage is true.
				this.source = null;
				this.detailMessage = "";
				return;
			} else {
				this.source = source;
				message = dm.describeThrowable(source);
				detailMessage = message;
				// When describeThrowable yields nothing, the text is guessed from the sync state.
				// Upload flags are checked first, then isSyncing, and otherwise the generic
				// corruption text is used.
				if (message==null || message.length()<=0)
				{
					if (WMSyncManager.backgroundUploadingNow || WMSyncManager.uploadTakingPlace)
						message = "There could be a network error preventing upload";
					else
					{
						if (WMSyncManager.isSyncing())
							message = "There could be a network error preventing synchronisation";
						else
							message = "Internal data possibly corrupted - advise uninstall/reinstall when possible if this continues";
					}
				}
			}

			setMessage(message);
		}

		public String getDetailMessage() {
			return detailMessage;
		}

		public String getHideDetailsButtonText() {
			return Application.getText("COMMON_ERROR_DETAILS_HIDE");
		}

		public String getOkButtonText() {
			return Application.getText("COMMON_OK");
		}

		public String getShowDetailsButtonText() {
			return Application.getText("COMMON_ERROR_DETAILS_SHOW");
		}

		public Throwable getSource() {
			return source;
		}

		public String getTitle() {
			return Application.getText("COMMON_ERROR");
		}

		public boolean hasDetailMessage() {
			return detailMessage != null;
		}
	}

	public abstract static class DialogData {
		private String message = "";

		public String getMessage() {
			return message;
		}

		protected void setMessage(final String msg) {
			message = msg;
		}
	}

	public static final class InfoDialogData extends DialogData {
		public InfoDialogData(final String msg) {
			setMessage(msg);
		}
	}

	public static final UserAction CONFIRMATION_OK = new UserAction();
	public static final UserAction CONFIRMATION_CANCEL = new UserAction();

	public static final class PromptDialogData extends DialogData {
		private final String confirmText;
		private final String cancelText;
		private final UserActionListener listener;
		private final boolean cancelable;

		public PromptDialogData(final String message, final String confirmText,
				final String cancelText, final boolean cancelable,
				final UserActionListener listener) {
			setMessage(message);
			this.confirmText = confirmText;
			this.cancelText = cancelText;
			this.listener = listener;
			this.cancelable = cancelable;
		}

		public String getCancelText() {
			return cancelText;
		}

		public String getConfirmText() {
			return confirmText;
		}

		public UserActionListener getUserActionListener() {
			return listener;
		}

		public boolean isCancelable() {
			return cancelable;
		}
	}

	public static final class BusyDialogData extends DialogData {
		public BusyDialogData(final String msg) {
			setMessage(msg);
		}

		/**
		 * Widened to public so code holding a BusyDialogData can change its text, whereas
		 * DialogData keeps the setter protected.
		 */
		@Override
		public void setMessage(final String msg) {
			super.setMessage(msg);
		}
	}

	/**
	 * Wraps a task so that runUITaskBlocking can wait for it. Errors go to showError, and finished
	 * is set in finally, so the waiter wakes even if the task throws.
	 */
	private final class UITaskRunner implements Runnable {
		private final Runnable task;
		private boolean finished;

		UITaskRunner(final Runnable task) {
			this.task = task;
		}

		public void run() {
			try {
				task.run();
			} catch (final Throwable e) {
				showError(e);
			} finally {
				// Uses the wrapped task's monitor, the same one runUITaskBlocking waits on.
				// Setting finished under that lock means the notify can't slip in between the
				// waiter's check and its wait.
				synchronized (task) {
					finished = true;
					task.notify();
				}
			}
		}

	}

	/**
	 * Runs a BusyTask's buildNextScreen on the calling thread, keeps the current display up for at
	 * least screenTime ms, then switches to the screen that was built.
	 */
	public static final class TaskRunner implements Runnable {
		public static TaskRunner createBusyRunner(final DisplayManager m,
				final BusyTask task, final int minTime) {
			return new TaskRunner(m, task, minTime, true);
		}

		public static TaskRunner createSplashRunner(final DisplayManager m,
				final BusyTask task) {
			return new TaskRunner(m, task, SPLASH_TIME, false);
		}

		private final DisplayManager manager;
		private final BusyTask task;
		private final long screenTime;
		/**
		 * volatile because it is written by the thread running run() and read by showBusy from the
		 * thread that created the runner.
		 */
		private volatile boolean done;

		private TaskRunner(final DisplayManager m, final BusyTask task,
				final int screenTime, final boolean showBusy) {
			this.manager = m;
			this.task = task;
			this.screenTime = screenTime;
		}

		public void run() {
			try {
				manager.onBusyTaskStarting();
				final Calendar startTime = Calendar.getInstance();
				long start = startTime.getTime().getTime();
				final Screen nextScreen;
				// The finally block sets done and tells the screen that the busy state ended even
				// when buildNextScreen throws. The exception then reaches the outer catch and
				// showError.
				try {
					nextScreen = task.buildNextScreen();
				} finally {
					done = true;
					// Same monitor as getScreen, setScreen and runBusyTask, so currentScreen is
					// not swapped mid-call.
					synchronized (manager) {
						if (manager.currentScreen != null)
							manager.currentScreen.onBusyTaskStateChanged(false);
					}
				}
				Calendar finishTime = Calendar.getInstance();
				long finishing = finishTime.getTime().getTime();
				// Example: screenTime 2000, start 10000, finishing 10500 gives remaining 1500, so
				// the thread sleeps 1500 ms. A task taking 2500 ms gives -500, and there is no
				// sleep.
				long remaining = start+screenTime-finishing;
				if (remaining>0)
				{
					try {
						Thread.sleep(start+screenTime-finishing);
					}catch(InterruptedException ie){
					}
				}

				// On iOS, when the task returns the screen already shown, only the busy dialog is
				// cleared and setScreen is not called.
				if (WorkMobile.isCn1IOS && nextScreen==Application.getDisplayManager().getScreen())
				{
					Application.getDisplayManager().clearBusyDialogue();
				}
				else
				{
					final Runnable runnable = new Runnable() {
						public void run() {
							// A null screen from the task leaves the display unchanged.
							if (nextScreen != null) {
								Application.getDisplayManager().setScreen(nextScreen);
							}
						}
					};
					// Blocking until the switch is done means Form.runFormulaNotifier runs after
					// the new screen is in place.
					if (Application.getDisplayManager().isUIThread()) {
						runnable.run();
					} else {
						Application.getDisplayManager().runUITaskBlocking(runnable);
					}
				}
				Form.runFormulaNotifier();
			} catch (final Throwable e) {
				manager.showError(e);
			} finally {
				manager.onBusyTaskComplete();
				task.setBusy(false);
			}
		}

		/**
		 * True until buildNextScreen returns or throws. runBusyTask checks it before the runner
		 * starts, so the busy dialog is shown there.
		 */
		public boolean showBusy() {
			return !done;
		}
	}

	private static boolean useBackTransition = false;
	public static boolean returningFromSubform = false;

	private static boolean useTransitions = false;

	/**
	 * In this class only showBusy, showBusyWithBackHandler and updateCurrentBusyMessage set this;
	 * turning it off relies on setBusyIsShowing.
	 */
	private static boolean busyIsShowing = false;
	private static boolean blockKeyboardKill = false;
	private static boolean ultimateBlockKeyboard = false;
	private static boolean ultimateBlockClearDialog = false;
	private static boolean inUnenabledMode = false;

	public static boolean getBlockKeyboardKill() {
		return blockKeyboardKill;
	}

	public static boolean getBusyIsShowing() {
		return busyIsShowing;
	}

	public static boolean getInUnenabledMode() {
		return inUnenabledMode;
	}

	public static boolean getUltimateBlockClearDialog() {
		return ultimateBlockClearDialog;
	}

	public static boolean getUltimateBlockKeyboard() {
		return ultimateBlockKeyboard;
	}

	public static boolean getUseBackTransition() {
		return useBackTransition;
	}

	public static boolean getUseTransitions() {
		return useTransitions;
	}

	public static void setBlockKeyboardKill(final boolean b) {
		blockKeyboardKill = b;
	}

	public static void setBusyIsShowing(final boolean isBusy) {
		busyIsShowing = isBusy;
	}

	public static void setInUnenabledMode(final boolean disabled) {
		inUnenabledMode = disabled;
	}

	public static void setUltimateBlockClearDialog(final boolean ubc) {
		ultimateBlockClearDialog = ubc;
	}

	public static void setUltimateBlockKeyboard(final boolean ubk) {
		ultimateBlockKeyboard = ubk;
	}

	public static void setUseBackTransition(final boolean useBackTransition) {
		DisplayManager.useBackTransition = useBackTransition;
	}

	public static void setUseTransitions(final boolean ut) {
		useTransitions = ut;
	}

	/**
	 * volatile because setScreen's runnable may assign it on the UI thread while the calling
	 * thread holds this monitor. TaskRunner reads it from a worker thread.
	 */
	protected volatile Screen currentScreen;
	protected java.lang.String currentBusyMessage = "";

	protected InfoDialogData infoDialog;

	public boolean blockNewBusyDialog = false;

	/**
	 * Filenames queued by addFileToDelete. deleteFiles in this class leaves the list untouched.
	 */
	protected Vector filesToDelete = new Vector();
	public boolean openingNewForm = false;

	public void actionScreenMove() {
	}

	public void addAutoSavedSoundIfAvailable(final String audioName) {
	}

	public void addFileToDelete(final String fileName) {
		filesToDelete.addElement(fileName);
	}

	/**
	 * -1 here means the free space is not known.
	 */
	public long availableSpaceinKb() {
		return -1;
	}

	protected void onBusyTaskComplete() {
	}

	protected InfoDialogData getInfoDialog() {
		return infoDialog;
	}

	public void cancelScreenMoveActions() {
	}

	public void changeDevicePassword() {
	}

	public void cleanFormAudioData(final boolean cancelAudio) {
	}

	public void clearBusyDialogue() {
		this.clearDialogue();
	}

	public abstract void clearDialogue();

	public void copyBytes(final InputStream is, final OutputStream os)
			throws IOException {
	}

	/**
	 * Default text for error dialogs. ErrorDialogData falls back to sync-based wording when an
	 * override returns null or empty.
	 */
	protected String describeThrowable(final Throwable t) {
		return t.toString();
	}

	public void deleteBackgroundAudio() {
	}

	public void deleteFile(final String dir, final String file) {
	}

	public void deleteFiles() {
	}

	protected void onBusyTaskStarting() {
	}

	protected void setInfoDialog(final InfoDialogData d) {
		infoDialog = d;
	}

	public void forgotDevicePassword() {
	}

	protected abstract void showScreen(Screen screen);

	public String getAudioZip(final String filename) {
		return null;
	}

	public String getCurrentBusyMessage() {
		return currentBusyMessage;
	}

	/**
	 * Minimum milliseconds that runBusyTask keeps the current screen before switching.
	 */
	public int getMinimumBusyTime() {
		return 2000;
	}

	public InputStream getRecordAsStream(final RecordStore store,
			final int recordId) {
		return null;
	}

	public final synchronized Screen getScreen() {
		return currentScreen;
	}

	public abstract UIFactory getUIFactory();

	protected abstract void showErrorDialog(final ErrorDialogData data);

	protected abstract void showInfoDialog(InfoDialogData data);

	public boolean isBlackberry() {
		return false;
	}

	public boolean isNetworkAvailable() {
		return true;
	}

	public abstract boolean isUIThread();

	protected abstract void showPromptDialog(PromptDialogData d);

	public void markAutoSaveOpening() {
	}

	/**
	 * Unlike setScreen, this does no prepare, show, unprepare or displayed calls.
	 */
	public void nullCurrent() {
		currentScreen = null;
	}

	public void openDocumentFromFilename(final String filenameNoExtension) {
	}

	public void openDocumentsPage(final Vector documentList) {
	}

	//TODO Does nothing
	public Vector parseTheSegment(final String segment) {
		return null;
	}

	/**
	 * The media id is derived from the entry. A failure is only logged and is not reported to the
	 * caller.
	 */
	public void removeDocumentFile(final DocumentRecordEntry dre) {
		try {
			WorkMobile.getApplication().getMediaManager().purgeData(LibraryUIController.makeMuid(dre));
		} catch (final DataAccessException e) {
			Application.log(1000, "unable to remove library doc " + dre.actualFileName, e);
		}
	}

	//TODO DOes nothing
	public void removeEntriesAndFilesForForm(final String controlId) {
	}

	public void resetCameraSettings() {
	}

	/**
	 * The order matters: the screen and task are marked busy under the lock, the runner is
	 * created, the busy dialog is shown, and then the task runs. Called on the UI thread (except
	 * on iOS), the task runs on another thread so the dialog can be drawn. Otherwise it runs
	 * inline and blocks the caller. currentScreen must be non-null.
	 */
	public void runBusyTask(final BusyTask task, final String msg) {
		final TaskRunner runner;
		synchronized (this) {
			currentScreen.onBusyTaskStateChanged(true);
			task.setBusy(true);
		}
		runner = TaskRunner.createBusyRunner(this, task, getMinimumBusyTime());

		if (runner.showBusy()) {
			showBusyWithBackHandler(msg, WorkMobile.getCurrentBackHandler());
		}
		if (this.isUIThread()) {
			if (!WorkMobile.isCn1IOS)
			{
				WorkMobile.runOnThread(runner,false);
			}
			else
			{
				runner.run();
			}
		} else {
			runner.run();
		}
	}

	/**
	 * Marks the screen busy but shows no busy dialog and uses no minimum time. The task always
	 * runs inline on the calling thread.
	 */
	public void runBusyTaskQuick(final BusyTask task) {
		final TaskRunner runner;
		synchronized (this) {
			currentScreen.onBusyTaskStateChanged(true);
			task.setBusy(true);
		}
		runner = TaskRunner.createBusyRunner(this, task, 0);
		runner.run();
	}

	/**
	 * The splash screen is set before the worker starts, so it is displayed while the task builds
	 * the next screen.
	 */
	public final void runSplashTask(final BusyTask suppliedTask,
			final SplashScreen splashScreen) {

		setScreen(splashScreen);
		Application.getDisplayManager().startThreadLowPriority(
				TaskRunner.createSplashRunner(this, suppliedTask));

	}

	public abstract void runUITask(Runnable task);

	/**
	 * On the UI thread the task runs directly, because queuing it and then waiting would block the
	 * only thread able to run it. Interrupts are logged and the wait resumes, so this returns only
	 * after the task has ended.
	 */
	public void runUITaskBlocking(final Runnable task) {
		if (this.isUIThread()) {
			task.run();
		} else {
			final UITaskRunner runner = new UITaskRunner(task);
			this.runUITask(runner);
			synchronized (task) {
				while (!runner.finished) {
					try {
						task.wait();
					} catch (final InterruptedException e) {
						Application.log(1000, "Thread interrupted unexpectedly!", e);
					}
				}
			}
		}
	}

	public void saveBackgroundAudio(final String audioName) {
	}

	/**
	 * The media id is updated before the save. Returns false after logging a DataAccessException.
	 */
	public boolean saveLibraryDocumentFile(final MediaData md) {
		try {
			LibraryUIController.updateMuid(md);
			WorkMobile.getApplication().getMediaManager().saveData(md);
			return true;
		} catch (final DataAccessException e) {
			Application.log(1000, "saving media", e);
			return false;
		}

	}

	public void setCurrent(final Screen screen) {
		currentScreen = screen;
	}

	public void setCurrentBusyMessage(final String msg) {
		currentBusyMessage = msg;
	}

	/**
	 * Holds this monitor and does not return until the runnable has finished on the UI thread.
	 */
	public synchronized void setScreen(final Screen screen) {

		if (WorkMobile.isCn1WP8)
			Application.getDisplayManager().clearBusyDialogue();

		final Runnable r = new Runnable() {
			public void run() {
				// The same screen is shown again without prepare or unprepare, but displayed is
				// still called below.
				if (screen == currentScreen) {
					//No need to change or do anything just make sure screen is displayed
					showScreen(screen);
				} else {
					final Screen previous = currentScreen;
					currentScreen = screen;

					if (screen != null) {
						try {
							// openingNewForm is true during prepare unless the switch is a return
							// from a subform. returningFromSubform is cleared on every switch. A
							// failure in prepare is logged and the screen is still shown.
							if (!returningFromSubform)
								openingNewForm = true;
							returningFromSubform = false;
							screen.prepare();
							openingNewForm = false;
						} catch (final Exception e) {
							Application.log(1000, "Set Screen Failed!", e);
						}

						showScreen(screen);
					}

					// The previous screen is unprepared only after the new one is shown. In the
					// transition branch, unprepare is skipped if the previous screen has become
					// current again.
					if (previous != null) {
						if (useTransitions) {
							new TimerTask() {
								public void run() {
									if (previous != currentScreen) {
										previous.unprepare();
									}
								};
							}.run();
						} else {
							previous.unprepare();
						}
					}
				}

				if (screen != null)
					screen.displayed();

			}
		};

		if (this.isUIThread()) {
			r.run();
		} else {
			runUITaskBlocking(r);
		}
		Thread.yield();
		// Cleared after every screen change, including a re-show of the same screen.
		WorkMobile.loadStarted = false;
	}

	public void setScreenNative(final Screen parentScreen) {
		this.showScreen(parentScreen);
	}

	/**
	 * The flag and message are recorded before display. On iOS the dialog is shown directly from
	 * whichever thread calls.
	 */
	public final void showBusy(final String msg) {
		busyIsShowing = true;
		currentBusyMessage = msg;
		if (WorkMobile.isCn1IOS)
		{
			showBusyDialog(new BusyDialogData(msg), null);
		}
		else
		{
			if (this.isUIThread() || WorkMobile.isCn1IOS || WorkMobile.isCn1WP8) { //OK if showing busy dialog IPhone somehow
				showBusyDialog(new BusyDialogData(msg), null);
			} else {
				this.runUITask(new Runnable() {
					public void run() {
						showBusyDialog(new BusyDialogData(msg), null);
					}
				});
			}
		}
	}

	public abstract void showBusyDialog(BusyDialogData data, BackHandler handler);

	public void showBusyWithBackHandler(final String msg,
			final BackHandler handler) {
		busyIsShowing = true;
		currentBusyMessage = msg;
		if (this.isUIThread()) {
			showBusyDialog(new BusyDialogData(msg), handler);
		} else {
			this.runUITask(new Runnable() {
				public void run() {
					showBusyDialog(new BusyDialogData(msg), handler);
				}
			});
		}
	}

	/**
	 * The sync flag is cleared first. An ArrayIndexOutOfBoundsException only clears the dialog and
	 * shows no message. Other errors are always queued with runUITask, even from the UI thread.
	 */
	public final void showError(final Throwable e) {
		WMSyncManager.setIsSyncing(false);
		Application.log(1000, "Displaying error dialog: "+e.getMessage(), e);
		if (e instanceof ArrayIndexOutOfBoundsException)
		{
			Application.getDisplayManager().clearDialogue();
		}
		else
			this.runUITask(new Runnable() {
				public void run() {
					boolean handleLate = false;
					// The "Invalid" match is case-sensitive while the "token" match ignores case,
					// so "Invalid Token" matches. On iOS such messages appear as a plain
					// information dialog after 800 ms instead of an error dialog.
					if (e!=null && e.getMessage()!=null && e.getMessage().indexOf("Invalid")!=-1 && e.getMessage().toLowerCase().indexOf("token")!=-1)
						handleLate = true;
					if (e!=null && e.getMessage()!=null && e.getMessage().toLowerCase().indexOf("unknown error")!=-1)
						handleLate = true;

					if (handleLate && WorkMobile.isCn1IOS)
					{
						TimerTask tt = new TimerTask() {
							@Override
							public void run() {
								showInformation(e.getMessage());
								WMSyncManager.setIsSyncing(false);
							}
						};
						Application.getDisplayManager().startTimer(tt, 800);
					}
					else
					{
						showErrorDialog(new ErrorDialogData(e, DisplayManager.this));
						WMSyncManager.setIsSyncing(false);
					}
				}
			});
	}

	public final void showInformation(final String msg) {
		final Runnable code = new Runnable() {
			public void run() {
				String tempMsg = msg;
				// A case-insensitive match, so "User Not Found" is replaced by the fixed login
				// text.
				if (msg.toLowerCase().indexOf("user not found")!=-1)
					tempMsg = "Invalid Username or Password";
				showInfoDialog(new InfoDialogData(tempMsg));
			}
		};

		if (this.isUIThread()) {
			code.run();
		} else {
			this.runUITask(code);
		}
	}

	/**
	 * Only stores the dialog. Nothing in this class displays it.
	 */
	public final void showInformationLater(final String msg) {
		setInfoDialog(new InfoDialogData(msg));
	}

	public final void showPrompt(final String message,
			final String confirmText, final String cancelText,
			final UserActionListener listener) {
		showPrompt(message, confirmText, cancelText, true, listener);
	}

	/**
	 * Off the UI thread this returns before the prompt is shown, and the listener receives the
	 * user's choice later.
	 */
	public final void showPrompt(final String message,
			final String confirmText, final String cancelText,
			final boolean cancelable, final UserActionListener listener) {
		if (this.isUIThread()) {
			showPromptDialog(new PromptDialogData(message, confirmText,
					cancelText, cancelable, listener));
		} else {
			this.runUITask(new Runnable() {
				public void run() {
					showPromptDialog(new PromptDialogData(message,
							confirmText, cancelText, cancelable, listener));
				}
			});
		}
	}

	public Thread startThread(final Runnable target) {
		final Thread thread = new java.lang.Thread(target);
		thread.start();
		return thread;
	}

	/**
	 * The base class ignores priority and behaves like startThread.
	 */
	public void startThreadLowPriority(final Runnable target) {
		startThread(target);
	}

	public void startTimer(final TimerTask tt, final int delay) {
		// Each call has its own Timer, whose thread ends once the task has run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					tt.run();
				} finally {
					timer.cancel();
				}
			}
		}, delay);
	}

	public void stopRecording() {
	}

	/**
	 * Goes through setScreen's same-screen branch, which shows the screen again and calls
	 * displayed.
	 */
	public void triggerDeferredMessages() {
		setScreen(getScreen());
	}

	/**
	 * When queued, the back handler is read when the runnable runs, not when this method is
	 * called.
	 */
	public final void updateCurrentBusyMessage(final String msg) {
		busyIsShowing = true;
		currentBusyMessage = msg;
		if (this.isUIThread()) {
			showBusyDialog(new BusyDialogData(msg), WorkMobile.getCurrentBackHandler());
		} else {
			this.runUITask(new Runnable() {
				public void run() {
					showBusyDialog(new BusyDialogData(msg), WorkMobile.getCurrentBackHandler());
				}
			});
		}
	}

	public final void updateCurrentBusyMessage(final String msg, final BackHandler backHandler) {
		busyIsShowing = true;
		currentBusyMessage = msg;
		if (this.isUIThread()) {
			showBusyDialog(new BusyDialogData(msg), backHandler);
		} else {
			this.runUITask(new Runnable() {
				public void run() {
					showBusyDialog(new BusyDialogData(msg), backHandler);
				}
			});
		}
	}


}
