/*
 * Binds a SegmentModel to a SegmentedControl wrapped in a ComponentContainer. getContainer builds
 * the views lazily through createPeer, which fills the control from the model's items and seeds
 * the model's data and selection before this object is attached as the control's listener. User
 * selections come back through itemSelected into the model. Model changes arrive through
 * onObservableDataChanged, onRequiredChanged and onUserEditableChanged and are pushed onto the
 * views; disposePeer drops both views so the next getContainer rebuilds them.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import uk.co.dralaza.mobile.components.SegmentModel;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

/**
 * Android Peer for the segmented control Input Element
 */
public final class SegmentPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.SegmentPeer, SegmentControlListener {

    private final SegmentModel model;

    /**
     * Null until createPeer runs and again after disposePeer; this null check is what makes
     * createPeer build only once.
     */
    private ComponentContainer container;

    /**
     * Built together with container; the change callbacks skip view updates while it is null.
     */
    private SegmentedControl peer;


    /**
     * Construct a new SegmentPeer
     */
    public SegmentPeer(SegmentModel model, ApplicationWrapper app) {
        super(app);
        this.model = model;
    }

    /**
     * Colours are set before items are added because the control fixes each segment's background
     * while building it. The listener is attached last so that seeding the control does not report
     * selections back through itemSelected.
     */
    public void createPeer() {

        if (container == null) {
            container = new ComponentContainer(model.getCaption());
            View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm;

                        try {
                            imm = (InputMethodManager) ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception e) {
                        }
                    }
                }
            };


            peer = new SegmentedControl(ApplicationWrapper.instance.getMainActivity(), model);
            // Arguments are selected text, selected background, unselected text and unselected
            // background; since the unselected background is not white, every segment gets that
            // one colour instead of the control's rotating palette.
            peer.setColours(Color.WHITE, 0xFF339DD7, Color.BLACK, 0xFFEEEEEE);

            for (int loop = 0; loop < model.getItemCount(); loop++) {
                peer.addSegmentElement(model.getItem(loop).caption, model.getItem(loop).iconId);
            }

            peer.allElementsAdded();

            container.addPeerView(peer);

            onHiddenChanged(model.isHidden());


            // A non-empty stored value wins over the default and is written back with each "%20"
            // turned into a space, e.g. "Not%20Done" becomes "Not Done".
            if (model.getObservableData() != null && model.getObservableData().toString() != null && model.getObservableData().toString().length() > 0) {
                model.setData(Strings.replaceAll(model.getObservableData().toString(), "%20", " "));

            } else {
                // With no stored value the selected item's text becomes the data; a failure such
                // as an out-of-range selected index is swallowed and leaves the data unchanged.
                try {
                    model.setData(model.getItem(model.getSelectedIndex()).text);
                } catch (Exception e) {
                }
            }

            if (model.getObservableData() != null) {
                onObservableDataChanged(model.getObservableData());
            }
            onUserEditableChanged(model.isUserEditable());
            peer.setListener(this);
        }

    }

    /**
     * Only drops references; the next getContainer call builds fresh views.
     */
    public void disposePeer() {
        container = null;
        peer = null;
    }

    public ComponentContainer getContainer() {
        createPeer();
        return container;
    }


    private class PeerListener implements View.OnClickListener {

        public void onClick(View v) {

            InputMethodManager imm;

            try {
                imm = (InputMethodManager) ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
            }


            TextView selectedElement = (TextView) v;

            for (int loop = 0; loop < peer.getChildCount(); loop++) {
                if (peer.getChildAt(loop) == selectedElement) {
                    model.setSelectedIndex(loop);
                    break;
                }
            }

            model.onUserDataEntered(selectedElement.getText().toString());
        }
    }

    /**
     * Called whenever the control's select runs with this listener attached, which includes every
     * touch event. Selections are dropped while the sent folder is shown.
     */
    public void itemSelected(int itemIndex, String itemText) {
        if (MainMenuScreen.inSentFolder()) {
            // selections are ignored while viewing the sent folder
            return;
        }

        InputMethodManager imm;

        try {
            imm = (InputMethodManager) ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any failure, such as there being no focused view, is swallowed so the model update
            // below still happens.
            imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);

        } catch (Exception E) {
        }

        model.setSelectedIndex(itemIndex);
        model.setData(itemText);
    }

    /**
     * Items match only when their text equals the value's string exactly; if several match, each
     * is selected in turn and the last stays highlighted. The listener is detached around select
     * because select always reports to its listener, which would write the same value back into
     * the model.
     */
    public void onObservableDataChanged(DataType value) {

        if (peer != null) {
            for (int loop = 0; loop < model.getItemCount(); loop++) {
                if (model.getItem(loop).text.compareTo(value.toString()) == 0) {
                    // Clear the event handler and re-set it, to stop spurious updates.
                    peer.setListener(null);
                    peer.select(loop);
                    peer.setListener(this);
                }
            }
        }
        if (container != null) {
            // Error values show their text; any other value clears it by passing null.
            String errorText = null;
            if (value instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error) {
                errorText = value.toString();
            }
            container.setErrorText(errorText);
        }
    }

    /**
     * Ignores the flag and re-reads the whole caption from the model.
     */
    public void onRequiredChanged(boolean isRequired) {
        if (container != null) {
            container.setCaption(model.getCaption());
        }
    }

    /**
     * Spacer views are children too and are toggled with the segments; touches on the control
     * check the model's editable flag separately.
     */
    public void onUserEditableChanged(boolean isEditable) {
        if (peer != null) {
            // iterate through each element, and enable/disable
            for (int loop = 0; loop < peer.getChildCount(); loop++) {
                peer.getChildAt(loop).setEnabled(isEditable);
            }
        }
    }
}
