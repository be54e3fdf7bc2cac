/*
 * Lets the user attach a file to a form model: a button opens a file-picking activity, the chosen
 * file is zipped into the app's files directory, and the zip's name and folder are stored on the
 * model. Results come back through an ActivityResultListener. It is registered on the application
 * wrapper just before the activity starts and removed when a result arrives or the peer is
 * disposed. Zipping runs on a new thread, while the model update and view refresh are posted back
 * to the main handler. The button image and the label beside it follow whether the model holds
 * media data.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.ChooseFileModel;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.workmobile.android.ActivityResultListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.FileDialogueActivity;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.WorkMobileActivity;
import uk.co.dralaza.mobile.workmobile.ui.android.DisplayManager;

public final class ChooseFilePeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.ChooseFilePeer {

    /**
     * A result code the file activity can return to ask for the current choice to be cleared;
     * onActivityResult compares the result code against it.
     */
    static public int CLEAR_CHOICE = 666;

    private final ChooseFileModel model;
    private final ApplicationWrapper app;
    private ComponentContainer container;
    private ImageButton peer;
    public static ChooseFileModel currentActiveModel;

    private static boolean intentLaunched = false;
    /**
     * Cleared in setZippedFileData once a zip result has been applied on the main thread.
     */
    boolean busy;
    ChooseFileActivityResultListener resultListener = null;

    Intent fileIntent = null;

    private TextView peerDataLabel;

    public ChooseFilePeer(ChooseFileModel model, ApplicationWrapper app) {
        super(app);
        this.model = model;
        this.app = app;
    }

    @Override
    public void createPeer() {
        if (this.container == null) {
            this.container = new ComponentContainer(model.getCaption());
            this.peer = new ImageButton(getActivity());
            this.peer.setOnClickListener(new ButtonListener());

            this.container.addPeerView(peer);
            this.container.setControlDecoration(this.peer, R.drawable.rounded_button);


            peerDataLabel = new TextView(getActivity());


            peerDataLabel.setTextAppearance(getActivity(), R.style.WorkMobileText);

            this.container.addPeerView(peerDataLabel);
            this.container.setControlDecoration(peerDataLabel, R.drawable.rounded_edittext);

            onHiddenChanged(model.isHidden());
            // Applies the model's visibility and file state, then registers for button-text
            // changes; disposePeer removes that registration.
            onMediaDataChanged(model.getMediaData());

            onButtonTextChanged(model.getButtonText());

            model.addButtonTextListener(this);

            // Sizes are given in density-independent pixels and converted for this screen. At a
            // density of 2.0, 60 dp gives a 120 px maximum height and 10 dp gives 20 px of
            // padding.
            Resources r = getActivity().getResources();
            int maxHeightDP = 60;
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeightDP, r.getDisplayMetrics());
            int px10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());

            peer.setPadding(px10, px10, px10, px10);
            // adjustViewBounds lets the image shrink to fit the maximum height while keeping its
            // aspect ratio.
            peer.setAdjustViewBounds(true);
            peer.setMaxHeight(px);

        }
    }

    @Override
    public void disposePeer() {
        // Besides dropping the views, this unregisters any pending result listener so a late
        // result does not reach this peer, and stops listening for button-text changes.
        this.container = null;
        this.peer = null;
        if (resultListener != null) {
            app.getMainActivity().getApplicationWrapper().removeActivityResultListener(resultListener);
            resultListener = null;
        }
        this.model.removeButtonTextListener(this);
    }



    @Override
    public String getButtonText() {
        // Defaults to the localized choose-file text and switches to the attachment's file name
        // once media data exists. ButtonListener compares the result with that default to tell
        // whether a file is attached.
        String text = Application.getText("APP_CHOOSE_FILE");

        MediaData mediaData = this.model.getMediaData();
        if (mediaData != null)
            text = mediaData.getAttachmentFileName();
        return text;
    }

    @Override
    public ComponentContainer getContainer() {
        // Returns null until createPeer has run, because this method does not build the views
        // itself.
        return this.container;
    }

    @Override
    public void onMediaDataChanged(MediaData value) {

    }


    @Override
    public void onRequiredChanged(boolean value) {
        if (this.container != null) {
            this.container.setCaption(this.model.getCaption());
        }
    }

    public void onUserEditableChanged(boolean value) {
    }

    private void launchChooseFileActivity() {

        // stage records the last step reached and is added to the error message, so the message
        // shows where the failure happened; a failure starting the activity, for example, reports
        // 4.
        int stage = 0;
        try {
            // Any earlier listener is removed first, so at most one is registered at a time.
            if (resultListener != null) {
                app.getMainActivity().getApplicationWrapper().removeActivityResultListener(resultListener);
                resultListener = null;
            }
            stage = 1;
            resultListener = new ChooseFileActivityResultListener();
            stage = 2;
            app.getMainActivity().getApplicationWrapper().addActivityResultListener(resultListener);
            stage = 3;
            fileIntent = new Intent(this.getActivity(), FileDialogueActivity.class);
            stage = 4;
            // Request code 1 is passed, but the result listener does not check the request code.
            this.getActivity().startActivityForResult(fileIntent, 1);
        } catch (Exception e) {
            Application.getDisplayManager().showInformation(Application.getText("APP_UNSUPPORTED_ON_DEVICE") + " " + stage + " " + e.getMessage());
        }
    }

    class ChooseFileActivityResultListener implements ActivityResultListener {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {

            // The listener unregisters itself on its first result, so each launch handles a single
            // result.
            if (resultListener != null) {
                app.getMainActivity().getApplicationWrapper().removeActivityResultListener(resultListener);
                resultListener = null;
            }

            // -1 is the value of Activity.RESULT_OK; the chosen path arrives in the RESULT_PATH
            // extra.
            if (resultCode == -1) {
                Bundle b = intent.getExtras();
                final String resultPath = b.getString("RESULT_PATH");

                // Show a progress dialogue
                // Compress the file into a zip, set its path in the model, then dismiss the dialogue.
                Application.getDisplayManager().showBusy(Application.getText("APP_COMPRESSING"));

                // Zipping runs on a new thread while the busy dialog shows; zipFile posts its
                // outcome back to the main handler.
                Runnable runnable = new Runnable() {
                    public void run() {
                        zipFile(resultPath);
                    }
                };
                (new Thread(runnable)).start();
            } else if (resultCode == CLEAR_CHOICE) {
                // Clearing empties the file name, the folder and the media data, then refreshes
                // the button on the main handler.
                model.setFileData("", "");
                model.setMediaData(null);
                Runnable runnable = new Runnable() {
                    public void run() {
                        onButtonTextChanged("");
                    }
                };
                WorkMobileActivity.handler.post(runnable);
            }
        }
    }

    /**
     * Writes "<name>.zip" with one entry named like the source into the app files directory. For
     * example, "a.pdf" becomes "a.pdf.zip". On an error the model is left as it was and the user
     * is told.
     */
    void zipFile(String selectedFilePath) {
        File file = new File(selectedFilePath);

        String workingDir = app.getMainActivity().getFilesDir().getAbsolutePath();

        String outputFilename = file.getName() + ".zip";

        ZipOutputStream zos = null;
        FileInputStream in = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(workingDir + "/" + outputFilename));
            in = new FileInputStream(file);
            // The entry is named by the bare file name, so the archive holds no folder path.
            ZipEntry ze = new ZipEntry(file.getName());
            zos.putNextEntry(ze);
            byte[] buffer = new byte[2048];
            int len;
            // Copies in 2048-byte chunks until read stops returning data at the end of the file.
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
        }
        catch (Exception e) {
            // A null name tells setZippedFileData to report failure instead of updating the model.
            outputFilename = null;
        }
        finally {
            // Closing runs even after an error. Any failure here, including when the streams never
            // opened, also clears the name.
            try {
                if (in != null) in.close();
                zos.closeEntry();
                zos.close();
            }
            catch (Exception e) {
                outputFilename = null;
            }
        }

        setZippedFileData(outputFilename, workingDir);
    }

     void setZippedFileData(final String outputFilename, final String workingDir) {

        // Posted to the main handler because it closes the busy dialog and updates views. The
        // dialog is cleared first in both outcomes.
        Runnable runnable = new Runnable() {
            public void run() {
                Application.getDisplayManager().clearDialogue();
                if (outputFilename != null)
                    model.setFileData(outputFilename, workingDir);
                else
                    Application.getDisplayManager().showInformation(Application.getText("APP_ATTACHMENT_OPEN_FAILED"));
                ChooseFilePeer.this.busy = false; //whole interaction has finished
                ChooseFilePeer.this.onButtonTextChanged("");
            }
        };
        WorkMobileActivity.handler.post(runnable);
    }



    @Override
    public void onButtonTextChanged(String value) {
        if (this.peer != null) {

            // The image and label are taken from the model's media-data flag and button text.
            if (this.model.isMediaDataAssigned()) {
                this.peer.setImageResource(R.drawable.active_file_upload_button_selector);
                peerDataLabel.setText(this.model.getButtonText());
            }

            else {
                this.peer.setImageResource(R.drawable.file_upload_button_selector);
                peerDataLabel.setText("");
            }
        }
    }

    private class ButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                InputMethodManager imm = (InputMethodManager)ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(),  0);
            }
            catch (Exception e) {

            }
            if (MainMenuScreen.inSentFolder()) return; // sent items are read-only
            if (!intentLaunched) {

                if (view == ChooseFilePeer.this.peer) {

                    // Making the button focusable in touch mode for a moment lets it take focus
                    // from another field, after which the setting is turned off again.
                    peer.setFocusableInTouchMode(true);
                    peer.requestFocus();
                    peer.setFocusableInTouchMode(false);

                    // A text other than the default means a file is attached, so the user is asked
                    // to reselect or remove it.
                    if (getButtonText().compareTo(Application.getText("APP_CHOOSE_FILE")) != 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(app.getMainActivity());
                        builder.setTitle(Application.getText("APP_CHOOSE_FILE"));
                        builder.setMessage("Reselect or Remove?");

                        // add the reselect and remove buttons
                        builder.setPositiveButton("Reselect", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        launchChooseFileActivity();
                                    }
                                };
                                // The file activity is launched from a runnable posted with a 200
                                // ms delay, not from inside the dialog's click callback.
                                DisplayManager.getHandler().postDelayed(runnable, 200);
                            }
                        });
                        builder.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removing also resets muid to "0", which the clear-result branch
                                // in onActivityResult does not do.
                                model.setFileData("", "");
                                model.setMediaData(null);
                                model.setMuid("0");
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        onButtonTextChanged("");
                                    }
                                };
                                WorkMobileActivity.handler.post(runnable);
                            }
                        });

                        // create and show the alert dialog
                        builder.show();
                    }
                    else {
                        // No file is attached yet, so the picker opens directly.
                        launchChooseFileActivity();
                    }
                }
            }
        }
    }
}
