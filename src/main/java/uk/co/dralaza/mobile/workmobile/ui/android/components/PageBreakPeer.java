package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.view.View;
import android.widget.CheckBox;

import uk.co.dralaza.mobile.components.PageBreakModel;
import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

/**
 * Peer for a page break: its caption, and for a break of the checkbox type (one with a target and
 * a state expression) a check box under the break's checkbox caption, whose ticking sets the
 * break's state.
 */
public final class PageBreakPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.PageBreakPeer, ObservableDataListener {
    private final PageBreakModel model;
    private ComponentContainer container;
    private CheckBox peer;

    public PageBreakPeer(PageBreakModel model, ApplicationWrapper app) {
        super(app);
        this.model = model;
    }

    @Override
    public void createPeer() {
        if (this.container == null) {
            this.container = new ComponentContainer(model.getCaption());
            if (model.isCheckboxType()) {
                this.peer = new CheckBox(getActivity());
                this.peer.setText(model.getExpressionCaption());
                this.container.setControlDecoration(this.peer, R.drawable.rounded_option);
                this.peer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // onClick fires after the toggle, so isChecked is already the new state.
                        if (PageBreakPeer.this.peer != null)
                            model.onUserDataEntered(PageBreakPeer.this.peer.isChecked());
                    }
                });
                this.container.addPeerView(this.peer);
            }
            onObservableDataChanged(model.getObservableData());
            onHiddenChanged(model.isHidden());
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
        // setChecked does not fire the OnClickListener, so only real taps reach the model.
        if (this.peer != null) {
            this.peer.setChecked(model.getState());
        }
    }
}
