/*
 * Shows a boolean model as an Android CheckBox inside a ComponentContainer and reports user clicks
 * back to the model. createPeer builds the views once, getContainer builds them on demand, and
 * disposePeer drops them. A model update sets the checked state while the click listener is
 * removed, and error data from the model is shown as the container's error text.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import uk.co.dralaza.mobile.components.CheckboxModel;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public final class CheckboxPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.CheckboxPeer {
    private final CheckboxModel model;
    private ComponentContainer container;
    private CheckBox peer;

    public CheckboxPeer(CheckboxModel model, ApplicationWrapper app) {
        super(app);
        this.model = model;
    }

    @Override
    public void createPeer() {
        // Only the first call builds views; later calls through getContainer reuse them.
        if (this.container == null) {
            this.container = new ComponentContainer(model.getCaption());
            this.peer = new CheckBox(getActivity());
            if (!model.isReadOnly())
                this.container.setControlDecoration(this.peer, R.drawable.rounded_option);
            else
                this.container.setControlDecoration(this.peer, R.drawable.rounded_option_readonly);
            this.container.addPeerView(peer);
            onObservableDataChanged(model.getObservableData());
            onHiddenChanged(model.isHidden());
            onUserEditableChanged(model.isUserEditable());
        }
    }

    @Override
    public void disposePeer() {
        this.peer = null;
        this.container = null;
    }

    @Override
    protected ComponentContainer getContainer() {
        createPeer();
        return this.container;
    }

    @Override
    public void onObservableDataChanged(DataType data) {
        if (this.peer != null) {
            // The listener is removed while the model's value is applied, and a new one is
            // attached afterwards, so only user clicks report to the model.
            this.detachListener();
            this.peer.setChecked(model.isSelected());
            this.attachListener();
        }
        // This runs even without a checkbox: an Error value shows its text, and any other value
        // clears the error.
        if (this.container != null) {
            this.container.setErrorText(data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error ? data.toString() : null);
        }
    }

    @Override
    public void onUserEditableChanged(boolean value) {
        if (this.peer != null) {
            this.peer.setEnabled(value);
        }
    }

    private void attachListener() {
        if (this.peer != null)
            this.peer.setOnClickListener(new PeerListener());
    }

    private void detachListener() {
        if (this.peer != null)
            this.peer.setOnClickListener(null);
    }

    private class PeerListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Any failure while hiding the keyboard, such as having no focused view, is ignored.
            try {
                InputMethodManager imm = (InputMethodManager)ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(),  0);
            }
            catch (Exception e) {

            }
            // A CheckBox toggles itself before its click listener runs, so isChecked already gives
            // the new state. The null check covers a click arriving after disposePeer.
            if (CheckboxPeer.this.peer != null)
                CheckboxPeer.this.model.onUserDataEntered(CheckboxPeer.this.peer.isChecked());
        }
    }
}
