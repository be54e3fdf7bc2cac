/*
 * Shows a signature or sketch field as an image button inside a captioned container. On click it
 * hands the stored image to the annotation activity through that activity's static setters, then
 * writes the edited file the activity returns back into the model. createPeer builds the view
 * lazily, is called by getContainer, and sets the first button image through onButtonTextChanged.
 * Each click registers a one-shot ResultListener before starting the activity, and that listener
 * reads, stores and deletes the returned file. disposePeer drops the views and clears the static
 * activity state set on click.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.NoSuchElementException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.SignatureModel;
import uk.co.dralaza.mobile.components.SketchModel;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.components.SketchPeer;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ActivityResultListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.R;

/**
 * Serves both signature and sketch fields; behaviour is chosen by the runtime type of the model,
 * not by which interface a caller uses.
 */
public final class SignaturePeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.SignaturePeer, SketchPeer {

    /**
     * Selects how clicks and button images are handled; the constructor replaces the passed value
     * with Annotated for any non-null model, and onClick handles only Annotated.
     */
    public enum Mode {
        Signature,
        Sketch,
        Annotated
    }

    /**
     * The model for this peer.
     */
    private final SignatureModel model;

    /**
     * The image peer.
     */
    private ImageButton peer;

    /**
     * Built lazily by createPeer; null means no view exists yet or it was disposed, and the update
     * methods check for this before touching the UI.
     */
    private ComponentContainer container;

    /**
     * A value used to identify result intents.
     */
    private static int ANNOTATE_REQ_CODE = 999;

    /**
     * True only when the model is a SketchModel; onClick uses it to tell the annotation activity
     * whether it is editing a signature.
     */
    private boolean isSketch = false;
    
    private Mode mode;
    
    /**
     * Create and initialise a new SignaturePeer. The peer will not be created until either its getContainer() method or
     * its createPeer() method is invoked. An approach such as this allows a peer to be decorated with listeners and
     * altered ahead of the creation of the peer view so that the right UI is hooked.
     */
    public SignaturePeer(Mode mode, SignatureModel model, ApplicationWrapper wrapper) {
        super(wrapper);
        this.mode = mode;
        this.model = model;

        // Both branches set Annotated, so the mode argument is kept only when model is null; only
        // the sketch branch also sets isSketch.
        if(model instanceof SketchModel)
        {
            this.mode = Mode.Annotated;
            isSketch = true;
        }
        else if(model instanceof SignatureModel)
            this.mode = Mode.Annotated;        
    }

    @Override
    @SuppressWarnings("deprecation")
	public void createPeer() {
        // The null check makes repeated calls from getContainer reuse the existing view instead of
        // building a new one.
        if (container == null) {
            container = new ComponentContainer(model.getCaption());

            peer = new ImageButton(getActivity());

            peer.setOnClickListener(new PeerListener());

            if(model instanceof SignatureModel) {
            	container.setControlDecoration(peer, R.drawable.rounded_signature);
            }
            container.addPeerView(peer);

            onHiddenChanged(model.isHidden());

            // onButtonTextChanged does nothing while peer is null, so the first button image is
            // set here, once the button exists.
            onButtonTextChanged(model.getButtonText());

            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

            float size = 60;
            float padding = 10;

            // Converts dp to pixels by display density: at density 2.0, 60 dp gives 120 px and 10
            // dp of padding gives 20 px, with the int cast dropping any fraction. The same size
            // serves as minimum and maximum height, which fixes the button's height.
            int mintarget = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics);
            int paddingTarget = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, metrics);

            peer.setPadding(paddingTarget, paddingTarget, paddingTarget, paddingTarget);
            peer.setAdjustViewBounds(true);
            if(model instanceof SignatureModel)
            	peer.setMinimumHeight(mintarget);
            peer.setMaxHeight(mintarget);
        }
    }

    @Override
    public void disposePeer() {
        container = null;
        peer = null;
        // Clears the static state that onClick sets on the annotation activity, so a later open
        // does not pick up this peer's image or signature flag.
        NewPhotoAnnotateActivity.setImageToEdit(null);
        NewPhotoAnnotateActivity.setIsSignature(false);
    }

    @Override
    public ComponentContainer getContainer() {
        // Building on demand lets callers get the container without calling createPeer first.
        createPeer();
        return container;
    }

    /**
     * Extract the media data from the model.
     * <p>
     * This can be {@code null}.
     * 
     * @return The {@link MediaData} for the peer's model. Can be {@code null}.
     */
    public MediaData getMediaData() {
    	// A non-empty model MUID wins; a null or empty getMuid() falls back to getDefaultMuid()
    	// before the media manager lookup.
    	if(model instanceof SignatureModel) {
	        String muid = model.getDefaultMuid();
	
	        if (model.getMuid() != null && model.getMuid().length() > 0) {
	            muid = model.getMuid();
	        }
	
	        try {
	            return WorkMobile.getApplication().getMediaManager().getData(muid);
	        }
	        catch (NoSuchElementException ex) {
	            // Both lookup failures are logged with code 900, then the method falls through and
	            // returns null.
	            Application.log(900, "Failed to find ImagePeer data for MUID: " + muid, ex);
	        }
	        catch (DataAccessException ex) {
	            Application.log(900, "Failed to load ImagePeer data for MUID: " + muid, ex);
	        }
    	}

        return null;
    }

    /**
     * Invoked when the model indicates the static text content of its surrounding container component may have changed.
     * 
     * @param text The updated text.
     */
    @Override
    public void onButtonTextChanged(String text) {
        // The text argument is not read; the image is chosen only from model state, and nothing
        // happens before the button exists.
        if (peer != null) {
            if (mode == Mode.Signature) {
                if (model.isDataCaptured() || model.isMediaDataAssigned()) {
                    peer.setImageResource(R.drawable.active_signature_button_selector);
                }
                else {
                    peer.setImageResource(R.drawable.signature_button_selector);
                }
            }
            else if (mode == Mode.Sketch) {
                if (model.isDataCaptured() || model.isMediaDataAssigned()) {
                    peer.setImageResource(R.drawable.active_sketch_button_selector);
                }
                else {
                    peer.setImageResource(R.drawable.sketch_button_selector);
                }
            }
            else if(model instanceof SketchModel) {
                if (((SketchModel)model).getMcHelper().isDataAssigned()) {
                    peer.setImageResource(R.drawable.active_sketch_button_selector);
                }
                else {
                    peer.setImageResource(R.drawable.sketch_button_selector);
                }
            }
            else if (model.getMcHelper().isDataAssigned()) {
                // If the media data or its stored bytes are null, the button keeps its current image.
                MediaData mediaData = getMediaData();
                byte[] imagedata = mediaData != null ? mediaData.getData() : null;
                if (imagedata != null) {
                    Bitmap img = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
                    peer.setImageBitmap(img);
                }
            }
            else {
                // A signature with no assigned data shows the plain signature icon.
                peer.setImageResource(R.drawable.signature_button_selector);
            }
        }
    }

    /**
     * Invoked when the model indicates a change in whether its data is user editable.
     * 
     * @param editable A declaration of the new state.
     */
    public void onUserEditableChanged(boolean editable) {
        // intentional no op
    }

    @Override
    public void onRequiredChanged(boolean required) {
        // Before the container exists this does nothing; the caption is then read when createPeer
        // builds the container.
        if (container != null)
            container.setCaption(model.getCaption());
    }

    /**
     * Handle result notification from the annotation activity.
     */
    private class ResultListener implements ActivityResultListener {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Removing itself first makes each listener one-shot; onClick registers a fresh one
            // for every open.
            getAppWrapper().removeActivityResultListener(this);
            // Any result other than RESULT_OK leaves the model untouched and skips
            // onUserDataEntered.
            if (resultCode == Activity.RESULT_OK) {
                switch (mode) {
                    case Signature:
                    	break;
                    case Sketch:
                    	break;
                    case Annotated:
                    	String filePath = data.getStringExtra("uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename");
                        // A missing path or the "NOWT" value clears the model's data and reports
                        // the helper's current media data as changed.
                        if(filePath == null || filePath.compareTo("NOWT") == 0)
                        {
                        	model.clearData();
                        	model.mediaDataChanged(model.getMcHelper().getMediaData(), true);
                        }
                        else
                        {
                            try {
                                File file = new File(filePath);
                                FileInputStream in = new FileInputStream(file);
                                byte[] data1;
                                try {
                                    // The whole file is read into memory and passed with its path
                                    // to the model. The file is deleted only after that update
                                    // succeeds, so on a read error it stays on disk and the
                                    // failure is logged.
                                    data1 = new byte[in.available()];
                                    in.read(data1);
                                }
                                finally {
                                    in.close();
                                }
                                model.updateMediaData(data1, filePath);
                                file.delete();
                            }
                            catch (FileNotFoundException e) {
                                Application.log(900, "SignaturePeer failed to load file: " + filePath, e);
                            }
                            catch (IOException e) {
                                Application.log(900, "SignaturePeer failed to load file: " + filePath, e);
                            }
                        }	
                        break;
                }
                // Runs for every RESULT_OK outcome, including the cleared case, so the model is
                // always told the user entered data.
                model.onUserDataEntered("");
            }
        }
    };

    /**
     * Resets the model's data, drops its media, then redraws the button; the empty text passed is
     * not used for the image.
     */
    public void resetDataToInit() {
        model.resetData();
        model.setMediaData(null);
        onButtonTextChanged("");
    }

    /**
     * Bind to the signature peers click.
     */
    private class PeerListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try { 
                    // Hides the soft keyboard before leaving the form. Any exception is swallowed,
                    // such as the one raised when no view has focus, so the click still goes
                    // ahead.
                    InputMethodManager mgr = (InputMethodManager) ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
            } 
            catch (Exception e2) { 
            	
            }

            // In the sent folder only peers that already hold data can be opened.
            boolean inSentFolder = MainMenuScreen.inSentFolder();
            if(inSentFolder)
            {
                boolean hasData = false;;
                
                // These checks are the ones onButtonTextChanged uses for each mode, so in the sent
                // folder only peers it treats as holding data can be opened.
                if(mode == Mode.Signature)
                    hasData = model.isDataCaptured() || model.isMediaDataAssigned();
                else if(mode == Mode.Sketch)
                    hasData = model.isDataCaptured() || model.isMediaDataAssigned();
                else if(model instanceof SketchModel)
                    hasData = ((SketchModel)model).getMcHelper().isDataAssigned();
                else
                    hasData = model.getMcHelper().isDataAssigned();
                
                if(!hasData)
                    return;
            }
            
            if (v == peer) {
            	// Making the button focusable in touch mode for a moment lets it take focus from
            	// any focused field. That field's focus-loss handling, such as a TextFieldListener
            	// flushing a pending notification, then runs before the activity opens;
            	// focusability is switched off again afterwards.
            	peer.setFocusableInTouchMode(true);
            	peer.requestFocus();
            	peer.setFocusableInTouchMode(false);
                // The result listener must be in place before startActivityForResult, since the
                // result arrives later through the application wrapper.
                getAppWrapper().addActivityResultListener(new ResultListener());
                switch (mode) {
                    case Annotated:
                        Intent open = new Intent(getActivity(), NewPhotoAnnotateActivity.class);

                        MediaData data = getMediaData();
                        
                        // The image is cleared first so a bitmap left over from an earlier edit is
                        // not reused when this peer has no data or its bytes fail to decode.
                        NewPhotoAnnotateActivity.setImageToEdit(null);
                        NewPhotoAnnotateActivity.setIsSignature(isSketch ? false : true);
                        NewPhotoAnnotateActivity.callingPeer = SignaturePeer.this;
                        
                        if (data != null) {
                            byte[] imagedata = data.getData();
                            if (imagedata != null) {
                                Bitmap img = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
                                if (img != null) {
                                	NewPhotoAnnotateActivity.setImageToEdit(img);
                                }
                            }
                        }

                        // All static fields on the annotation activity are set before this start
                        // call.
                        getActivity().startActivityForResult(open, ANNOTATE_REQ_CODE);
                        break;
                    default:
                        throw new IllegalStateException("No onClick handling for mode: " + mode.toString());
                }
            }
        }
    }
}
