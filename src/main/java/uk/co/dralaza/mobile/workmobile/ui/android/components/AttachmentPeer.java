package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.AttachmentModel;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.ui.android.AndroidMediaManager;

/**
 * Implementation of the attachment UI component.
 */
public final class AttachmentPeer extends AndroidComponentPeer
implements uk.co.dralaza.mobile.ui.components.AttachmentPeer {
    /**
     * The bean that contains the data for this component.
     */
    private final AttachmentModel model;


    /**
     * The component container which holds the components that are actually visible on the device
     * screen.
     */
    private ComponentContainer container;

    /**
     * Button to display the attachment
     */
    private ImageButton peer;

    /**
     * Constructor taking the model and the application wrapper.
     * @param model the model holding the data.
     * @param applicationWrapper the instance of the application around which this component will be
     *                          created.
     */
    public AttachmentPeer(final AttachmentModel model,
                          final ApplicationWrapper applicationWrapper){
        super(applicationWrapper);

        this.model = model;
    }

    /**
     * @see AndroidComponentPeer#createPeer()
     */
    @Override
    public void createPeer(){

        // This makes createPeer idempotent. A null container means the view was never built or was
        // disposed, and getContainer relies on this to rebuild lazily.
        if(container == null) {
            final String id = model.getCaption();
            container = new ComponentContainer(id);
            peer = new ImageButton(getActivity());
            peer.setOnClickListener(new PeerClickListener());
            container.addPeerView(peer);
            container.setControlDecoration(peer, R.drawable.rounded_button);

            // These callbacks run only after peer is assigned, because each one does nothing while
            // peer is null.
            onHiddenChanged(model.isHidden());
            onMediaDataChanged(model.getMediaData());
            // This runs after onMediaDataChanged, so its clickable setting, based on
            // isMediaDataAssigned, is the one that sticks.
            onButtonTextChanged(model.getButtonText());

            // Set padding and image size
            final DisplayMetrics metr = getActivity().getResources().getDisplayMetrics();
            // The button is at most 60 dip high with 10 dip padding, e.g. 120 px and 20 px at
            // density 2.0.
            final int attachmentBtnSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f,
                                                                          metr);
            final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metr);
            peer.setPadding(padding, padding, padding, padding);
            // setMaxHeight only takes effect when adjustViewBounds is true.
            peer.setAdjustViewBounds(true);
            peer.setMaxHeight(attachmentBtnSize);
        }// END - if
    }// END .createPeer() method

    /**
     * @see AndroidComponentPeer#disposePeer()
     */
    @Override
    public void disposePeer(){
        // The next getContainer call builds a fresh button and container.
        peer = null;
        container = null;
    }

    /**
     * @see AndroidComponentPeer#getContainer()
     */
    @Override
    public ComponentContainer getContainer(){
        createPeer();
        return container;
    }

    /**
     * @see uk.co.dralaza.mobile.ui.components.AttachmentPeer#onButtonTextChanged(String)
     */
    @Override
    public void onButtonTextChanged( final String text ){

        // The text argument is not used; the image and clickability depend only on whether media
        // is assigned.
        if(peer != null){
            if(model.isMediaDataAssigned()) {
                peer.setClickable(true);
                peer.setImageResource(R.drawable.active_attachment_button_selector);
            }
            else{
                peer.setImageResource(R.drawable.attachment_button_selector);
                peer.setClickable(false);
            }//end - if-else
        }// END - if
    }// END .onButtonTextChanged() method


    /**
     * @see uk.co.dralaza.mobile.ui.components.AttachmentPeer#onMediaDataChanged(MediaData)
     */
    @Override
    public void onMediaDataChanged(MediaData mediaData){
        final ImageButton button = peer;
        if(button != null){
            onButtonTextChanged(model.getButtonText());
        }
    }

    public void onUserEditableChanged( final boolean userEditable ){

    }

    /**
     * PeerClickListener class implementation.
     * Inner-class listener to respond to button widget events.
     */
    private class PeerClickListener implements View.OnClickListener {

        /**
         * Respond to Button Click Events
         */
        @Override
        public void onClick( final View v ){

            //if the keyboard is open, close it!
            try {
                // Any failure here, such as having no focused view, is swallowed so the attachment
                // still opens.
                final InputMethodManager imm = (InputMethodManager) ApplicationWrapper.instance.getMainActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus()
                                                    .getWindowToken(), 0);
            }// END - try
            catch( final Exception e ){
                //failures closing the keyboard are ignored
            }

            // In the sent folder a click only hides the keyboard.
            if (MainMenuScreen.inSentFolder()) {
                return;
            }

            //attachment button - launch a viewer for the media
            if (v == peer) {
                // move the focus to the button
                peer.setFocusableInTouchMode(true);
                // The button is made focusable in touch mode just long enough to take focus, then
                // reset so later touches act as clicks straight away.
                peer.requestFocus();
                peer.setFocusableInTouchMode(false);

                final MediaData mediaData = model.getMediaData();
                boolean failure = false;
                if(mediaData != null) {
                    final AndroidMediaManager mediaManager = (AndroidMediaManager) WorkMobile.getApplication().getMediaManager();

                    // indicate that we wish to view the media
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets the viewer start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // If the device is on SDK version 22 or lower then set the intent data directly from the file
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        intent.setDataAndType(Uri.fromFile(mediaManager.getFile(mediaData)),
                                mediaData.getMimeType());
                    } else {
                    // Otherwise, set the intent's data and type from the mediaData file with the FileProvider
                        final Uri uri = FileProvider.getUriForFile(getActivity(),
                                                                   getActivity().getPackageName(),
                                                                   mediaManager.getFile(mediaData));

                        intent.setDataAndType(uri, mediaData.getMimeType());
                        // Without this read grant, the viewing app cannot open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }// end - if-else

                    try{
                        getActivity().startActivity(intent);
                    }// end - try
                    catch(final ActivityNotFoundException anfe){
                        // No installed app handles this MIME type.
                        failure = true;
                    }// end - catch
                }// END - if
                else {
                    failure = true;
                }

                if (failure == true) {
                    // Missing media and a viewer that could not be launched show different
                    // messages.
                    if (mediaData == null) {
                        Application.getDisplayManager().showInformation(
                                Application.getText("APP_ATTACHMENT_MISSING"));
                    }
                    else {
                        Application.getDisplayManager().showInformation(
                                Application.getText("APP_ATTACHMENT_OPEN_FAILED"));
                    }
                }
            } //End - if attachment button pressed
        }//END .onClick()method
    }//END PeerClickListener
}
