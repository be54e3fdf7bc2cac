/*
 * Keeps a vertical RadioGroup in step with an OptionModel in both directions. getContainer calls
 * createPeer, which builds the views once and then replays the model's items, value and hidden
 * state through this class's own callbacks. onListChanged rebuilds the buttons and reapplies the
 * value and editability. onObservableDataChanged checks the button whose item text equals the
 * data. A tap is traced back to its button index and reported to the model. After disposePeer,
 * view callbacks do nothing until the views are built again.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import uk.co.dralaza.mobile.components.OptionModel;
import uk.co.dralaza.mobile.components.events.ItemListListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

/**
 * Android peer that shows an OptionModel as a group of radio buttons, one per item, and sends
 * taps back to the model.
 */
public final class OptionPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.OptionPeer, ItemListListener {
    private final OptionModel model;
    private ComponentContainer container;
    private RadioGroup peer;
    /**
     * Starts empty, so the loops over buttons run zero times before any list is built; index i
     * always matches model.getItem(i).
     */
    private RadioButton[] buttons = new RadioButton[0];

    public OptionPeer(OptionModel model, ApplicationWrapper app) {
        super(app);
        this.model = model;
    }

    @Override
    public void createPeer() {
        // Views are built only once; disposePeer clears container so the next getContainer
        // rebuilds them.
        if (this.container == null) {
            this.container = new ComponentContainer(model.getCaption());
            this.peer = new RadioGroup(getActivity());
            this.peer.setOrientation(RadioGroup.VERTICAL);
            // A read-only model gets the read-only drawable; editability of the buttons is set
            // separately by onUserEditableChanged.
            if (!model.isReadOnly())
                this.container.setControlDecoration(this.peer, R.drawable.rounded_option);
            else
                this.container.setControlDecoration(this.peer, R.drawable.rounded_option_readonly);
            this.container.addPeerView(peer);
            // The buttons are built only here, after peer exists, because onListChanged does
            // nothing while peer is null.
            onListChanged(model.getItems(), model.getSelectedIndex());
            onHiddenChanged(model.isHidden());
        }
    }

    @Override
    public void disposePeer() {
        this.peer = null;
        // Emptied rather than nulled, so onUserEditableChanged and the click loop stay valid after
        // disposal.
        this.buttons = new RadioButton[0];
        this.container = null;
    }

    @Override
    protected ComponentContainer getContainer() {
        createPeer();
        return this.container;
    }

    /**
     * One radio button per item; the button of the model's value is checked.
     */
    public void onListChanged(String[] items, int defaultIndex) {
        if (this.peer != null) {
            this.peer.removeAllViews();
            // Null items give no buttons; for example, items {"Yes","No"} give two buttons at
            // indices 0 and 1.
            this.buttons = new RadioButton[(items != null) ? items.length : 0];
            // One listener serves every button and tells them apart by identity.
            PeerListener listener = new PeerListener();
            for (int i = 0; i < this.buttons.length; i++) {
                this.buttons[i] = new RadioButton(getActivity());
                // RadioGroup tracks its single checked button by view id, so each button needs a
                // distinct id.
                this.buttons[i].setId(View.generateViewId());
                this.buttons[i].setText(items[i]);
                this.buttons[i].setOnClickListener(listener);
                this.peer.addView(this.buttons[i]);
            }
            // Reapplied because the rebuilt buttons start unchecked and enabled.
            onObservableDataChanged(model.getObservableData());
            onUserEditableChanged(model.isUserEditable());
        }
    }

    @Override
    public void onObservableDataChanged(DataType data) {
        if (this.peer != null) {
            // Checking a button does not fire its OnClickListener, so only real taps reach the
            // model.
            int checked = -1;
            String value = (data != null) ? data.toString() : null;
            // Matching is by exact string equality. For example, value "No" with items
            // {"Yes","No"} checks index 1, while a null value or no match clears the check.
            for (int i = 0; value != null && i < this.buttons.length; i++) {
                if (value.equals(model.getItem(i))) {
                    checked = i;
                    break;
                }
            }
            if (checked >= 0)
                this.buttons[checked].setChecked(true);
            else
                this.peer.clearCheck();
        }
        if (this.container != null) {
            // Shows the data's text only when it is an Error; any other value clears the error
            // text.
            this.container.setErrorText(data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error ? data.toString() : null);
        }
    }

    @Override
    public void onRequiredChanged(boolean required) {
        if (this.container != null) {
            // The required flag is not used directly; the caption is read again from the model.
            this.container.setCaption(model.getCaption());
        }
    }

    @Override
    public void onUserEditableChanged(boolean editable) {
        for (int i = 0; i < this.buttons.length; i++) {
            this.buttons[i].setEnabled(editable);
        }
    }

    private class PeerListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Hiding the keyboard is best effort; with no focused view this throws and is ignored.
            try {
                InputMethodManager imm = (InputMethodManager) ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
            }
            catch (Exception e) {

            }
            for (int i = 0; i < OptionPeer.this.buttons.length; i++) {
                if (OptionPeer.this.buttons[i] == view) {
                    // The item text goes to the model before the selected index is set.
                    model.onUserDataEntered(model.getItem(i));
                    model.setSelectedIndex(i);
                    break;
                }
            }
        }
    }
}
