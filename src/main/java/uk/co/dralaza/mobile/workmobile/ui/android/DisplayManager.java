package uk.co.dralaza.mobile.workmobile.ui.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.TimerTask;
import java.util.Vector;

import org.kxml2.io.KXmlParser;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.audio.AudioRecordingEngine;
import uk.co.dralaza.mobile.audio.FormAudioManager;
import uk.co.dralaza.mobile.components.ObservableComponentHelper;
import uk.co.dralaza.mobile.ui.BackHandler;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.workmobile.AutoSignOut;
import uk.co.dralaza.mobile.workmobile.AutoSignOutListener;
import uk.co.dralaza.mobile.workmobile.DocumentRecordEntry;
import uk.co.dralaza.mobile.workmobile.LibraryManager;
import uk.co.dralaza.mobile.workmobile.SegmentDataInfo;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.BuildConfiguration;
import uk.co.dralaza.mobile.workmobile.android.R;

/**
 * The Android display manager.
 */
public final class DisplayManager extends uk.co.dralaza.mobile.ui.DisplayManager implements DialogInterface.OnDismissListener {


    /** The message queue. */
    private static Handler messageQueue = null;
	
	/** The maximum no sleep time (10 minutes). */
	private static final long MAXIMUM_NO_SLEEP_TIME = 10 * 60 * 1000;
	
	/** The wake lock. */
	private PowerManager.WakeLock wakeLock = null;
	
	/** The application. */
	private final ApplicationWrapper app;
    /**
     *
     * The Constructor.
     *
     * @param app The application.
     */
    public DisplayManager(final ApplicationWrapper app) {
        // Save a reference to the application.
        this.app = app;

        WorkMobile.isAndroid = true;

        // new Handler() needs a Looper on the current thread. Without one it throws, so a Looper
        // is prepared first. Tasks posted to messageQueue then run on the thread that built this
        // manager.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // Set the message queue
        DisplayManager.messageQueue = new Handler();
        uk.co.dralaza.mobile.ui.DisplayManager.setUseTransitions(false);

        try {
	        // Use the application's data directory as the audio base folder.
	        android.content.pm.PackageInfo packageInfo = app.getMainActivity().getPackageManager().getPackageInfo(app.getMainActivity().getPackageName(), 0);
	        // Audio files are kept under the package's data directory. If the lookup fails, the
	        // error is swallowed and the audio base folder is left unchanged.
	        AudioRecordingEngine.setBaseFolder(packageInfo.applicationInfo.dataDir);
        } catch (Exception e) {}
    }

    /**
     * Allows key dismiss back.
     */
    private void allowKeyDismissBack() {
        // Keyboard handling is re-enabled 1000 ms later, on a timer.
        this.startTimer(new TimerTask() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                uk.co.dralaza.mobile.ui.DisplayManager.setUltimateBlockKeyboard(false);
            }
        }, 1000);
    }

    /**
     * Builds an error detail dialog.
     *
     * @param errorData the errorData.
     *
     * @return An error detail dialog.
     */
    private AlertDialog buildErrorDetailDialog(final uk.co.dralaza.mobile.ui.DisplayManager.ErrorDialogData errorData) {
        //Create builder.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.app.getMainActivity());

        // Set title, icon and button text.
        builder.setTitle(errorData.getTitle());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(errorData.getMessage() + "\n\n" + errorData.getDetailMessage());
        builder.setPositiveButton(errorData.getOkButtonText(), new DialogInterface.OnClickListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The block is lifted first, because clearDialogue does nothing while it is set.
                setUltimateBlockClearDialog(false);
                DisplayManager.this.clearDialogue();
            }
        });

        builder.setNeutralButton(errorData.getHideDetailsButtonText(), new DialogInterface.OnClickListener() {


            @SuppressWarnings("synthetic-access")
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                setUltimateBlockClearDialog(false);
                // Returns to the short error dialog. showDialog clears this detail dialog first.
                showDialog(buildErrorDialog(errorData));
            }
        });

        // Return the built dialog.
        return builder.create();
    }

    /**
     * Associates a dialog with an error.
     *
     * @param errorData the error data.
     *
     * @return An error dialog.
     */
    private AlertDialog buildErrorDialog(final uk.co.dralaza.mobile.ui.DisplayManager.ErrorDialogData errorData) {
        // Create builder.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.app.getMainActivity())
        .setTitle(errorData.getTitle())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(errorData.getMessage())
        .setPositiveButton(errorData.getOkButtonText(), new DialogInterface.OnClickListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                setUltimateBlockClearDialog(false);
                DisplayManager.this.clearDialogue();
            }
        });

        // If there are details to show.
        if ( errorData.hasDetailMessage() ) {
            String buttonLabel = "";
            DialogInterface.OnClickListener onClickListener = null;

            // On BlackBerry, the extra button shows the detail text. Elsewhere it sends a log
            // report for the error source.
            if (this.app.isBlackBerry()) {
                // Set the button label.
                buttonLabel = errorData.getShowDetailsButtonText();

                // Set the listener.
                onClickListener = new DialogInterface.OnClickListener() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showDialog(buildErrorDetailDialog(errorData));
                    }
                };

            } else {
                // Set button label.
                buttonLabel = Application.getText("APP_MAIL_SEND_REPORT");

                // Set the listener.
                onClickListener = new DialogInterface.OnClickListener() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        DisplayManager.this.app.sendLogReport(errorData.getSource());
                    }
                };
            }
            // Set neutral button.
            builder.setNeutralButton(buttonLabel, onClickListener);
        }

        // Return the built dialog.
        return builder.create();
    }

    /**
     * Dismisses any active modal dialog.
     */
    private void exterminateDialogue() {
        // Unlike clearDialogue, this ignores the ultimate-block and unenabled-mode flags, so the
        // dialog is always dismissed. Off the UI thread it waits until the dismissal has run.
        if (isUIThread()) {
            if (this.currentDialog != null) {
                this.currentDialog.dismiss();
                this.currentDialog = null;
            }
            setBusyIsShowing(false);
        } else {
            final Runnable clearDialogue = new Runnable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    if (DisplayManager.this.currentDialog != null) {
                        DisplayManager.this.currentDialog.dismiss();
                        DisplayManager.this.currentDialog = null;
                    }
                    setBusyIsShowing(false);
                }
            };

            // Keyboard hiding is suppressed while the dismissal runs, and the caller's setting is
            // restored afterwards. Because runUITaskBlocking waits, the restore happens only after
            // the dialog is gone.
            final boolean ultimateBlockKeyboard = uk.co.dralaza.mobile.ui.DisplayManager.getUltimateBlockKeyboard();
            setUltimateBlockKeyboard(true);
            runUITaskBlocking(clearDialogue);
            setUltimateBlockKeyboard(ultimateBlockKeyboard);
        }
    }

    /**
     * Gets all children of the supplied view
     *
     * @param v the view
     *
     * @return a vector of views
     */
    private Vector<View> getAllChildren(final View v) {

        // Handle no parent.
        if (!(v instanceof ViewGroup)) {
            // A non-group view yields a one-element vector holding itself.
            final Vector<View> viewArrayList = new Vector<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        // Create the view vector.
        final Vector<View> viewArrayList = new Vector<View>();

        final ViewGroup vp = (ViewGroup) v;

        // Loop round the view children.
        for (int i = 0; i < vp.getChildCount(); i++) {
            final View child = vp.getChildAt(i);

            final Vector<View> tempViewArrayList = new Vector<View>();
            tempViewArrayList.add(v);

            // Add the results of a recursive call.
            tempViewArrayList.addAll(getAllChildren(child));

            viewArrayList.addAll(tempViewArrayList);
        }

        // Return the views.
        return viewArrayList;
    }


    /**
     * Retrieves the handler for the application's message queue.
     *
     * @return A reference to the handler.
     */
    public static Handler getHandler() {
        // Null until a DisplayManager has been constructed.
        return DisplayManager.messageQueue;
    }

    /**
     * Removes a document file.
     *
     * @param filename The name of the file to remove.
     */
    private void removeDocumentFile(final String filename) {
        // Load the library file.
        File appDirectory = null;

        // The same folder choice is repeated in availableSpaceinKb, openDocumentFromFilename and
        // saveLibraryDocumentFile. All four must agree, or saved documents cannot be found again.
        // The folder is .WmLibs under the external Movies directory when storage is mounted, and
        // under internal files otherwise.
        if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            appDirectory = new File(this.app.getMainActivity().getApplicationContext()
                    .getExternalFilesDir(Environment.DIRECTORY_MOVIES), ".WmLibs");
        } else {
            appDirectory = new File(this.app.getMainActivity().getApplicationContext().getFilesDir(),
                    ".WmLibs");
        }

        // We need to change the name to get rid of special chars.
        final String libraryFilename = LibraryManager.alterFilename(filename);

        // Get a reference to the File.
        final File libraryFile = new File(appDirectory, libraryFilename);

        // The delete result is ignored. A missing file is a silent no-op.
        try {
            // Try to delete the File
            libraryFile.delete();
        } catch (final Exception ex) {
        }
    }

    /**
     * Checks whether a view element
     *
     * @param v the view element
     *
     * @return <b>true</b> if the view should be disabled, <b>false</b> otherwise.
     */
    private boolean shouldDisable(final View v) {
        // Handle Checkbox.
        if (v instanceof CheckBox) {

        }

        // Handle Button.
        else if (v instanceof Button) {

        }

        // Handle EditText.
        else if (v instanceof EditText) {

        }

        // Handle Spinner.
        else if (v instanceof Spinner) {

        }

        // Handle Radio button.
        else if (v instanceof RadioButton) {

        }

        return false;
    }

    /**
     * Shows a dialog.
     *
     * @param dialog
     *            The dialog to show.
     */
    private void showDialog(final Dialog dialog) {
        // Clears any current dialog first so only one dialog is tracked. The clear is skipped
        // while clearing is blocked.
        this.clearDialogue();
        this.currentDialog = dialog;
        this.currentDialog.show();
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected String describeThrowable(final Throwable error) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Shows a screen.
     *
     * @param screen
     *            The screen to show.
     */
    // NOTE: The incoming screen parameter is being passed to the inner Runnable below.
    // We cannot use the global 'currentScreen' in this Runnable because it will
    // change & consequently be in the wrong state by the time the Runnable is
    // executed. The localized screen parameter however retains its state and
    // therefore is suitable for use in the Runnable.
    @Override
    protected void showScreen(final Screen screen) {
        try {
            if (!getUltimateBlockKeyboard()) {
                final InputMethodManager imm = (InputMethodManager) this.app.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus() can return null when nothing has focus. The resulting
                // exception is caught and ignored.
                imm.hideSoftInputFromWindow(this.app.getMainActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (final Exception ignore) {
        }

        // Set the current screen.
        this.currentScreen = screen;

        // Load the relevant view.
        final View peer = (View) this.currentScreen.getPeer();

        // Null check.
        if (peer != null) {

            // Site the new view on the UI thread.
            messageQueue.post( new Runnable() {

                @SuppressWarnings({ "synthetic-access", "cast" })
                @Override
                public void run() {
                    try {
                        // Animates only when transitions are enabled, a view is already shown, and
                        // the new view is a different one. The constructor turns transitions off,
                        // so by default the view is swapped without animation.
                        if (DisplayManager.this.currentView != null && getUseTransitions() && peer != DisplayManager.this.currentView) {
                            if (getUseBackTransition()) {
                                DisplayManager.this.currentView.startAnimation(AnimationUtils.loadAnimation(DisplayManager.this.app.getMainActivity(),
                                        R.anim.slide_out_right));
                                peer.startAnimation(AnimationUtils.loadAnimation(DisplayManager.this.app.getMainActivity(), R.anim.slide_in_left));
                            } else {
                                DisplayManager.this.currentView.startAnimation(AnimationUtils.loadAnimation(DisplayManager.this.app.getMainActivity(),
                                        R.anim.slide_out_left));
                                peer.startAnimation(AnimationUtils.loadAnimation(DisplayManager.this.app.getMainActivity(), R.anim.slide_in_right));
                            }
                        }
                    } catch (final Exception ex) {
                        // Unknown or transition error.
                    }

                    // The back transition applies to one screen change only. It is reset after
                    // each change, whether or not an animation ran.
                    setUseBackTransition(false);

                    // The dialog is left up when the busy message equals WorkMobile.busyMessage. A
                    // busy message containing "Saving" is cleared only after a 2000 ms sleep on
                    // another thread, so the save message stays visible.
                    if (Application.getDisplayManager().getCurrentBusyMessage() == null || Application.getDisplayManager().getCurrentBusyMessage().compareTo(WorkMobile.busyMessage) != 0) {
                        // Remove any active dialogs from the screen.
                        if (Application.getDisplayManager().getCurrentBusyMessage() == null
                                || Application.getDisplayManager().getCurrentBusyMessage().indexOf("Saving") == -1)
                            DisplayManager.this.clearDialogue();
                        else {
                            // Saving is in progress, so allow more time before clearing the busy dialog.
                            WorkMobile.runOnThread( new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (Exception e) {}

                                    DisplayManager.this.clearBusyDialogue();
                                }
                            }, false);
                        }
                    }

                    // If the screen implements the AutoSignOutListener interface
                    // then register it as the auto sign-out listener.
                    AutoSignOut.setAutoSignOutListener((screen instanceof AutoSignOutListener) ? (AutoSignOutListener) screen : null);

                    // Site the new screen.
                    DisplayManager.this.app.getMainActivity().setContentView(peer);

                    DisplayManager.this.currentView = peer;

                    Runnable releaseLock = new Runnable() {
                        public void run() {
                            WorkMobile.setMoveToNextScreenStarted(false);
                        }
                    };

                    // The move-to-next-screen flag is cleared 2000 ms after the view is sited.
                    // Screen moves stay blocked for that long.
                    messageQueue.postDelayed(releaseLock, 2000);
                }
            });
    	}

        // If an information dialog needs to be shown on the new screen.
        final InfoDialogData data = getInfoDialog();
        // Runs even when the screen has no peer. The pending info message is shown once and then
        // cleared, so it is not repeated on the next screen.
        if ( data != null ) {
            runUITask(new Runnable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    showInfoDialog(data);
                    setInfoDialog(null);
                }
            });
        }
    }

    /**
     * Shows an error dialog.
     *
     * @param errorData the error data.
     */
    @Override
    protected void showErrorDialog(final uk.co.dralaza.mobile.ui.DisplayManager.ErrorDialogData errorData) {
        // Syncing is marked stopped, and the clear block is lifted so the current dialog can be
        // removed before the error is shown.
        WMSyncManager.setIsSyncing(false);
        setUltimateBlockClearDialog(false);
        clearDialogue();

        final Runnable showError = new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                showDialog(buildErrorDialog(errorData));
            }
        };

        // The error dialog is built and shown on the message queue's thread.
        messageQueue.post(showError);
    }

    /**
     * Shows an information message as a toast.
     *
     * @param data the information data.
     */
    @Override
    protected void showInfoDialog(final InfoDialogData data) {
        clearDialogue();
        Toast.makeText(this.app.getMainActivity(), data.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a prompt dialog.
     *
     * @param promptData the prompt data.
     */
    @Override
    protected void showPromptDialog(final uk.co.dralaza.mobile.ui.DisplayManager.PromptDialogData promptData) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.app.getMainActivity());
        builder.setMessage(promptData.getMessage());
        builder.setPositiveButton(promptData.getConfirmText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                promptData.getUserActionListener().userAction(CONFIRMATION_OK, null);
            }
        });

        // Only offer a cancel option if there is text for it.
        if (promptData.getCancelText() != null) {
            builder.setNegativeButton(promptData.getCancelText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    promptData.getUserActionListener().userAction(CONFIRMATION_CANCEL, null);
                }
            });
        }

        builder.setCancelable(promptData.isCancelable());

        final Dialog dialog = builder.create();
        // Touching outside never dismisses the prompt. Back does only if the prompt is cancelable.
        dialog.setCanceledOnTouchOutside(false);
        showDialog(dialog);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void actionScreenMove() {
       setInUnenabledMode(true);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void cancelScreenMoveActions() {
       setInUnenabledMode(false);
    }

    /**
     * This allows the user to be able to change their password and pass credentials to a web sevice.
     *
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void changeDevicePassword() {
        if (Application.getHost().hasNetworkConnection()) {
            String mobileName = WorkMobile.getApplication().getMobileUsername();
            StringBuffer textBuffer = new StringBuffer(BuildConfiguration.BASE_URL + "PswdConfirmMob.aspx");
            Intent intent = null;

            //It has a network signal.
            String nameArgument = "?username=" + URLEncoder.encode(mobileName);
            // The username is URL-encoded so characters such as spaces or ampersands cannot break
            // the query string.
            String eventArgument = "&operation=" + URLEncoder.encode("passwordreset");

            textBuffer.append(nameArgument).append(eventArgument);

            intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(textBuffer.toString()));

            this.app.getMainActivity().startActivity(intent);

            // Shows a busy indicator with an empty message after opening the browser.
            WorkMobile.getApplication().runBusyTask("", 3);
        } else {
            Application.getDisplayManager().showInformation("No Internet Connection. Please try again later.");
        }
    }

    /**
     * Cleans up the SQLite database with attached media
     *
     * @param ultra ultra vs clean query
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void cleanFormAudioData(boolean ultra) {
        // Ultra cleaning clears the whole audio record store. Otherwise orphaned files are cleaned
        // up and the database is rebuilt.
        if (ultra) {
            FormAudioManager.getInstance().ultraCleanRecordStoreFileSystem();
        } else {
            FormAudioManager.getInstance().cleanupAudioFileSystem();
            FormAudioManager.getInstance().rebuildDataBase();
        }
    }

    /**
     * Clears a modal dialog if exists.
     */
    @Override
    public void clearBusyDialogue() {

        // Depending on the type of dialog ...
        if (this.currentDialog == null || this.currentDialog instanceof ProgressDialog) {
            clearDialogue();
        }
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void clearDialogue() {
        // Don't dismiss while clearing is blocked or in unenabled mode.
        if (!getUltimateBlockClearDialog() && !getInUnenabledMode()) {
            if (isUIThread()) {
                if (this.currentDialog != null) {
                    this.currentDialog.dismiss();
                    this.currentDialog = null;
                }
                setBusyIsShowing(false);
            } else {
                final Runnable clearDialogue = new Runnable() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void run() {
                        if (DisplayManager.this.currentDialog != null) {
                            DisplayManager.this.currentDialog.dismiss();
                            DisplayManager.this.currentDialog = null;
                        }
                        setBusyIsShowing(false);
                    }
                };

                // runUITask reads the keyboard flags before it posts the task. So restoring the
                // caller's setting right after the call still keeps this dismissal from hiding the
                // soft keyboard.
                final boolean ultimateBlockKeyboard = uk.co.dralaza.mobile.ui.DisplayManager.getUltimateBlockKeyboard();
                setUltimateBlockKeyboard(true);
                runUITask(clearDialogue);
                setUltimateBlockKeyboard(ultimateBlockKeyboard);
            }
        }
    }

    @Override
    public void copyBytes(final InputStream is, final OutputStream os) throws IOException {

        // Create the buffer.
        final byte[] buf = new byte[1024];

        // Copies in 1024-byte chunks until end of stream. Neither stream is closed here.
        while (true) {
            // Get the data read.
            final int read = is.read(buf);

            // End of stream.
            if (read == -1) {
                break;
            }

            // Copy the data to the output stream.
            os.write(buf, 0, read);
        }
    }

    @Override
    public void deleteBackgroundAudio() {
        FormAudioManager.getInstance().deleteCurrentAudio();
    }

    @Override
    public void deleteFile(final String id, final String name) {
        // id is used as the parent directory path. A missing file is ignored.
        final File file = new File(id, name);

        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void forgotDevicePassword() {
        if (Application.getHost().hasNetworkConnection()) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(BuildConfiguration.BASE_URL + "FogtConMob.aspx"));

            this.app.getMainActivity().startActivity(intent);
        } else {
            Application.getDisplayManager().showInformation("No Internet Connection. Please try again later.");
        }
    }

    @Override
    public long availableSpaceinKb() {
        File appDirectory = null;

        if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            appDirectory = new File(this.app.getMainActivity().getApplicationContext()
                    .getExternalFilesDir(Environment.DIRECTORY_MOVIES), ".WmLibs");
        } else {
            appDirectory = new File(this.app.getMainActivity().getApplicationContext().getFilesDir(),
                    ".WmLibs");
        }

        try {
            // The directory must exist for StatFs to read its file system.
            appDirectory.mkdirs();
        } catch ( Exception ex ) {
        }

        @SuppressWarnings("deprecation")
        StatFs stat = new StatFs(appDirectory.getPath());
        // Both factors are cast to long before multiplying so large volumes do not overflow int.
        // For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, above the int limit of
        // 2,147,483,647.
        long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();

        return bytesAvailable / 1024;
    }

    @Override
    public String getAudioZip(String formID) {
        return FormAudioManager.getInstance().getAudioZip(formID);
    }

    @Override
    public int getMinimumBusyTime() {
        return 1000;
    }

    @Override
    public uk.co.dralaza.mobile.ui.UIFactory getUIFactory() {
        // A new factory is created on every call.
        return new UIFactory(this.app);
    }

    @Override
    public boolean isBlackberry() {
        return this.app.isBlackBerry();
    }

    /* (non-Javadoc)
     * @see uk.co.dralaza.mobile.ui.DisplayManager#isNetworkAvailable()
     */
    @Override
    public boolean isNetworkAvailable() {
        final ConnectivityManager mgr = (ConnectivityManager) (this.app.getMainActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = mgr.getActiveNetworkInfo();
        // There is no active network when getActiveNetworkInfo returns null.
        return (info != null && info.isConnected());
    }

    @Override
    public boolean isUIThread() {
        // If on UI thread.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    @Override
    public void addAutoSavedSoundIfAvailable(String formGuid) {
        FormAudioManager.getInstance().assignPotentialAutoSave(formGuid);
    }

    @Override
    public void markAutoSaveOpening() {
       FormAudioManager.getInstance().markAutoSaveOpening();
    }


    @Override
    protected void onBusyTaskComplete() {
        // Allow the screen to turn off again.
        this.app.getMainActivity().setForceScreenOn(false);
    }

    /**
     * The screen is kept on while a busy task runs. onBusyTaskComplete releases it.
     */
    @Override
    protected void onBusyTaskStarting() {
        // Keep the screen on while busy.
        this.app.getMainActivity().setForceScreenOn(true);
    }

    /**
     * Busy dialog whose back key never dismisses it. Back is forwarded to the current back
     * handler, and is ignored if none is set.
     */
    class WMProgressDialog extends ProgressDialog {
        public WMProgressDialog(Context context){
            super(context);
        }
        @Override
        public void onBackPressed() {
            if (WorkMobile.getCurrentBackHandler() != null) {
                WorkMobile.getCurrentBackHandler().backPressed();
            }
        }
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Shows an info message queued while a dialog was up, then clears it so it is shown once.
        synchronized (this.lockObj) {
            final InfoDialogData infoData = getInfoDialog();
            if (infoData != null) {
                runUITask(new Runnable() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void run() {
                        showInfoDialog(infoData);
                        setInfoDialog(null);
                    }
                });
            }
        }
    }

    /**
     * Posted to the message queue so the view is re-attached on the queue's thread. The current
     * screen's view still belongs to the previous activity's hierarchy, and Android throws
     * IllegalStateException if a view that already has a parent is added to another one. So it
     * must be detached before setContentView.
     */
    public void onMainActivityChanged() {
        messageQueue.post( new Runnable() {

            @SuppressWarnings({ "synthetic-access", "cast" })
            @Override
            public void run() {

                // If the current screen is not null.
                if (DisplayManager.this.currentScreen != null) {
                    // Load the relevant view.
                    final View peer = (View) DisplayManager.this.currentScreen.getPeer();

                    // The peer is assumed non-null here, unlike in showScreen, which checks it.
                    final ViewParent parent = peer.getParent();

                    if (parent instanceof ViewGroup) {
                        final ViewGroup dividers = (ViewGroup) parent;
                        dividers.removeView(peer);
                    }

                    DisplayManager.this.app.getMainActivity().setContentView(peer);
                }
            }
        });
    }

    @Override
    public void openDocumentFromFilename(final String filename) {
        // Load the library file.
        File appDirectory = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            appDirectory = new File(this.app.getMainActivity().getApplicationContext()
                    .getExternalFilesDir(Environment.DIRECTORY_MOVIES), ".WmLibs");
        } else {
            appDirectory = new File(this.app.getMainActivity().getApplicationContext().getFilesDir(),
                    ".WmLibs");
        }

        // We need to change the name to get rid of special chars.
        final String libraryFilename = LibraryManager.alterFilename(filename);

        // Get a reference to the File.
        final File libraryFile = new File(appDirectory, libraryFilename);

        // Now the intent.
        final Intent i = new Intent(Intent.ACTION_VIEW);

        // Try to set the data & type.
        if(Build.VERSION.SDK_INT <= 22){
            if (libraryFilename.toLowerCase().indexOf(".pdf") != -1) {
                i.setDataAndType(Uri.fromFile(libraryFile), "application/pdf");

            } else {
                i.setDataAndType(Uri.fromFile(libraryFile), "application/msword");
            }
        }else{
            Uri photoURI = FileProvider.getUriForFile(this.app.getMainActivity().getApplicationContext(),
                    this.app.getMainActivity().getPackageName(),
                    libraryFile);

            if (libraryFilename.toLowerCase().indexOf(".pdf") != -1) {
                i.setDataAndType(photoURI, "application/pdf");

            } else {
                i.setDataAndType(photoURI, "application/msword");
            }
        }

        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Start the new activity.
        ApplicationWrapper.instance.getMainActivity().startActivity(i);
    }

    @Override
    public void openDocumentsPage(uk.co.dralaza.mobile.collections.Vector idCollection) {
        // Get a reference to the activity.
        final Intent i = new Intent(ApplicationWrapper.instance.getMainActivity(), LibraryScreen.class);

        // The ids are stored before the activity starts so LibraryScreen can read them.
        LibraryManager.getInstance().setIdVector(idCollection);

        ApplicationWrapper.instance.getMainActivity().startActivity(i);
    }

    @SuppressWarnings("unchecked")
    @Override
    public uk.co.dralaza.mobile.collections.Vector parseTheSegment(String segmentString) {
        // String to stream.
        final ByteArrayInputStream reader2 = new ByteArrayInputStream(segmentString.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        uk.co.dralaza.mobile.collections.Vector listofindex = new uk.co.dralaza.mobile.collections.Vector();

        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(reader2, "UTF-8");

            SegmentDataInfo segmentDataInfo = null;
            // First we need to fill our data storage.
            for (int nextEventId = parser.next(); nextEventId != KXmlParser.END_DOCUMENT; nextEventId = parser.next()) {
                switch (nextEventId) {

                // Handle the start of a tag.
                case KXmlParser.START_TAG:

                    // Do we have a segment tag.
                    if (parser.getName().compareTo("segment") == 0) {

                        segmentDataInfo = new SegmentDataInfo();

                        // Attribute names are matched case-insensitively, and unknown attributes
                        // are ignored. A non-numeric image or default value throws, which is
                        // wrapped below.
                        for (int count = 0; count < parser.getAttributeCount(); count++) {

                            final String attribute = parser.getAttributeName(count);
                            final String attributeValue = parser.getAttributeValue(count);

                            if (attribute.toLowerCase().compareTo("text") == 0) {
                                segmentDataInfo.text = attributeValue;

                            } else if (attribute.toLowerCase().compareTo("caption") == 0) {
                                segmentDataInfo.caption = attributeValue;

                            } else if (attribute.toLowerCase().compareTo("image") == 0) {
                                segmentDataInfo.iconId = Integer.parseInt(attributeValue);

                            } else if (attribute.toLowerCase().compareTo("default") == 0) {
                                segmentDataInfo.selected = Integer.parseInt(attributeValue);
                            }
                        }
                    }
                    break;

                case KXmlParser.END_TAG:

                    // Do we have a segment tag.
                    if (parser.getName().compareTo("segment") == 0 && segmentDataInfo != null) {
                        listofindex.addElement(segmentDataInfo);
                        segmentDataInfo = null;
                    }
                    break;
                default:
                    break;
                }
            }

        } catch (final Throwable error) {
            // Any parse error discards the partial list and is rethrown as an
            // ApplicationException.
            throw new ApplicationException("Segment Parsing Error Occured", error);
        }

        return listofindex;
    }

    @Override
    public void removeDocumentFile(final DocumentRecordEntry struct) {
        final String treatedString = struct.actualFileName;
        // A stored actual file name takes priority. Otherwise every library entry sharing this id
        // has its file removed.
        if ( treatedString != null && treatedString.length() > 0 ) {
            removeDocumentFile(treatedString);
        } else {
            // Now we get the list of all entries that match the id.
            final String id = struct.id;
            final uk.co.dralaza.mobile.collections.Vector allEntries = LibraryManager.getInstance().getAllEntries();

            // We need to parse through each.
            for (int recordPos = 0; recordPos < allEntries.size(); recordPos++) {
                final DocumentRecordEntry entry = (DocumentRecordEntry) allEntries.elementAt(recordPos);

                if (id.compareTo(entry.id) == 0) {
                    removeDocumentFile(LibraryManager.alterFilename(entry.name));
                }
            }
        }
    }

    @Override
    public void removeEntriesAndFilesForForm(final String formID) {
        FormAudioManager.getInstance().removeEntriesAndFilesForForm(formID);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void resetCameraSettings() {
        final SharedPreferences prefs = ApplicationWrapper.instance.getMainActivity().getSharedPreferences("CAMERAPREFERENCE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        // The camera setting is reset to 0. commit writes synchronously before the message is
        // shown.
        edit.putInt("CAMERA_SETTING", 0);
        edit.commit();
        showInformation("Camera settings have been reset");
    }

    /**
     * Runs a task on the user interface thread.
     *
     * @param task
     *            The task to run.
     */
    @Override
    public void runUITask(final Runnable task) {
        try {
            // blockKeyboardKill is one-shot: it skips hiding the keyboard for this call only and
            // is reset afterwards.
            if (!getBlockKeyboardKill() && !getUltimateBlockKeyboard()) {
                final InputMethodManager imm = (InputMethodManager) this.app.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.app.getMainActivity().getCurrentFocus().getWindowToken(), 0);
            }
            setBlockKeyboardKill(false);
        } catch (final Exception ignore) {
        }

        // runOnUiThread runs the task at once if already on the UI thread, otherwise it posts it.
        // Runtime exceptions from the task are logged and shown as an error instead of crashing
        // the UI thread.
        this.app.getMainActivity().runOnUiThread(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                try {
                    // Run the task.
                    task.run();

                } catch (final RuntimeException ex) {

                    // Log the exception, then show it to the user.
                    Application.log(1000, "Unhandled exception while running UI task.", ex);
                    showError(ex);
                }
            }
        });


    }

    @Override
    public void saveBackgroundAudio(String formID) {
        FormAudioManager.getInstance().saveCurrentAudio(formID);
    }

    @Override
    public boolean saveLibraryDocumentFile(final MediaData data) {
        // Load the library file.
        File appDirectory = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            appDirectory = new File(this.app.getMainActivity().getApplicationContext()
                    .getExternalFilesDir(Environment.DIRECTORY_MOVIES), ".WmLibs");
        } else {
            appDirectory = new File(this.app.getMainActivity().getApplicationContext().getFilesDir(),
                    ".WmLibs");
        }

        try {
            appDirectory.mkdirs();
        } catch ( Exception ex ) {
        }

        // We need to change the name to get rid of special chars.
        final String libraryFilename = LibraryManager.alterFilename(data.getFilename());

        // Get a reference to the File.
        final File libraryFile = new File(appDirectory, libraryFilename);

        FileOutputStream out = null;

        try {
            // Overwrites any existing file with the same altered name. Any failure returns false,
            // and the stream is always closed.
            out = new FileOutputStream(libraryFile);
            out.write(data.getData());

            return true;
        } catch (final Exception ex) {
            return false;

        } finally {
            if (out != null ) {
                try {
                    out.close();
                } catch (final Exception ignore) {

                }
            }
        }
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void showBusyDialog(final uk.co.dralaza.mobile.ui.DisplayManager.BusyDialogData data, BackHandler handler) {
        // Assign and remember this as it is a busy dialog
        WorkMobile.setCurrentBackHandler(handler);

        // While update notifications are blocked and the same busy message is requested again, the
        // dialog is dismissed outright, bypassing the clear blocks, and a new one is built below.
        if (ObservableComponentHelper.getBlockUpdateNotifications() && data.getMessage().compareTo(WorkMobile.busyMessage) == 0) {
           exterminateDialogue(); // Clear busy dialog as this is the same.
        }

        // An existing busy dialog is reused and only its message changes, so repeated busy calls
        // do not re-create the dialog.
        if (this.currentDialog instanceof ProgressDialog) {
            // We need to just change the message.
            final ProgressDialog progressDialog = (ProgressDialog) this.currentDialog;
            progressDialog.setMessage(data.getMessage());

        } else {
        // Override the back button as a back handler can be assigned to back navigation off.
            final ProgressDialog progressDialog = new WMProgressDialog(this.app.getMainActivity());

           // Set the busy dialog to have no cancel option.
           progressDialog.setCancelable(false);
           progressDialog.setCanceledOnTouchOutside(false);

           // Set the dialog style.
           progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

           // Set the message.
           progressDialog.setMessage(data.getMessage());

           // Listen for dismissal.
           progressDialog.setOnDismissListener(this);

           // Show the dialog.
           showDialog(progressDialog);
        }
    }

    @Override
    public void stopRecording() {
        // Errors while stopping are ignored, for example when nothing is recording.
        try {
            AudioRecordingEngine.getInstance().stopRecording();
        } catch ( Exception ex ) {
        }
    }

    /**
     * The view last passed to setContentView by showScreen; it is used as the outgoing view in
     * transitions.
     */
    View currentView = null;
    /**
     * Guards reading pending info data in onDismiss.
     */
    private Object lockObj = new Object();

    /**
     * The one dialog this manager tracks. It is replaced by showDialog and nulled on dismissal.
     */
    private Dialog currentDialog;


}
