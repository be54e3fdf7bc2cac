/*
 * Presents a text model as an EditText inside a captioned container and keeps model and screen
 * text in step both ways. createPeer, called lazily through getContainer, sets input type,
 * decoration, hint and length limit from the model, then loads the model text. User edits reach
 * the model through a TextFieldListener, which debounces them and runs PeerListenerAction.
 * Model-driven updates detach that listener while writing to the screen so they are not sent back
 * as user input.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;

import uk.co.dralaza.mobile.components.TextboxModel;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.components.MemoryPeer;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public final class TextboxPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.TextboxPeer,
        MemoryPeer {

    /**
     * The model.
     */
    private final TextboxModel model;

    /**
     * The edit text peer.
     */
    private EditText peer;

    private TextFieldListener peerListener;

    private ComponentContainer container;

    /**
     * Construct the textbox peer.
     *
     * @param m The model.
     * @param wrapper The application wrapper
     */
    public TextboxPeer(TextboxModel m, ApplicationWrapper wrapper) {
        super(wrapper);
        model = m;
    }

    @Override
    public void createPeer() {
        if (container == null) {

            container = new ComponentContainer(model.getCaption());

            peer = new EditText(getActivity());

            peer.setTypeface(null, Typeface.NORMAL);

            if (!model.isMultiLine()) {

                peer.setSingleLine(true);
            }
            else {
                peer.setSingleLine(false);
            }

            // Type 0 capitalises sentences, 1 masks input as a password, 2 and 3 force a single
            // line, and other values keep the defaults.
            switch (model.getTextboxType()) {
                case 0:
                    peer.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    break;

                // Password
                case 1:
                    peer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    peer.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    break;

                case 2:
                case 3:
                    peer.setSingleLine();
                    break;

                default:
                    break;
            }

            // This runs after the switch and replaces whatever input type it set, so a multi-line
            // model ends with multi-line text input; a password transformation set for type 1
            // stays in place.
            if (model.isMultiLine()) {
                peer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            if (!model.isReadOnly()) {
                container.setControlDecoration(peer, R.drawable.rounded_edittext);
            }
            else {
                container.setControlDecoration(peer, R.drawable.rounded_edittext_readonly);
            }

            peer.setGravity(Gravity.CENTER_VERTICAL);

            // When the caption is empty, the undecorated caption is shown as a hint inside the
            // field.
            if (model.getCaption().isEmpty()) {
                peer.setHint(model.getUndecoratedCaption());
            }

            // A fresh single-entry array replaces any filters already on the field, limiting input
            // to the model's maximum length.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(model.getMaxLength());
            peer.setFilters(filterArray);

            container.addPeerView(peer);

            // The listener is created here but first attached by the onObservableDataChanged call
            // below, which detaches and then re-attaches it.
            peerListener = new TextFieldListener(peer, model.getForm(), new PeerListenerAction());

            onObservableDataChanged(model.getObservableData());
            // Applied after the view exists because these handlers do nothing while peer is null.
            onUserEditableChanged(model.isUserEditable());

            onHiddenChanged(model.isHidden());
        }
    }

    @Override
    public void disposePeer() {
        if (peerListener != null) {
            // Detaching removes the text, focus and form listeners so the dropped view can no
            // longer notify the model.
            peerListener.detachListener();
            peerListener = null;
        }
        peer = null;
        container = null;
    }

    @Override
    public ComponentContainer getContainer() {
        createPeer();
        return container;
    }

    @Override
    public void onObservableDataChanged(DataType newDataType) {

        // Ensure both required objects exist before proceeding.
        if ((peer != null) && (peerListener != null)) {

            // Detaching first stops setText from reaching afterTextChanged, which would otherwise
            // send the model's own value back as user input.
            peerListener.detachListener();

            // If the model's data differs from the screen value, load it onto the screen.
            if (!model.getData().equals(peer.getText().toString())) {

                peer.setText(model.getData());
                // The text is read back because the field's length filter can shorten it, which
                // keeps the model equal to what is shown.
                model.setValueQuietly(peer.getText().toString());
            }

            peerListener.attachListener();
        }
        DisplayManager.setBlockKeyboardKill(true);
    }

    @Override
    public void onRequiredChanged(boolean required) {
        if (container != null) {
            container.setCaption(model.getCaption());
        }
    }

    @Override
    public void onUserEditableChanged(boolean userEditable) {
        if (peer != null) {
            peer.setEnabled(userEditable);
        }
    }

    /**
     * The action to take when the text changes.
     */
    private class PeerListenerAction implements Runnable {

        public void run() {

            // peer is null after disposePeer, so a delayed notification that arrives later does
            // nothing.
            if (peer != null) {
                DisplayManager.setBlockKeyboardKill(true);
                try {
                    model.onUserDataEntered(peer.getText().toString());
                }
                catch (Exception ex) {
                    // Ignored.
                }
            }
        }
    }
}
