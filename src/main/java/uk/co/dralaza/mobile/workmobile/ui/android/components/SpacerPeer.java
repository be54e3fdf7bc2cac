package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.view.View;
import android.widget.TextView;

import uk.co.dralaza.mobile.components.SpacerModel;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;

/**
 * Peer that draws a thin horizontal rule in BorderColor. An empty text view above it adds a line
 * of space.
 */
public final class SpacerPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.SpacerPeer {

    /**
     * Minimum height in raw pixels, so the rule's thickness does not scale with density.
     */
    private static final int HEIGHT = 2;

    /**
     * The model for this peer.
     */
    private final SpacerModel model;

    /**
     * The Spacer peer view.
     */
    private View peer;

    private TextView spaceabove;
    
    private ComponentContainer container;

    /**
     * Create and initialise a new Spacer peer. The peer will not be created until either its getContainer() method or
     * its createPeer() method is invoked. An approach such as this allows a peer to be decorated with listeners and
     * altered ahead of the creation of the peer view so that the right UI is hooked.
     * 
     * @param wrapper Convenience object for accessing other instances
     */
    public SpacerPeer(SpacerModel spacerModel, ApplicationWrapper wrapper) {
        super(wrapper);
        this.model = spacerModel;
    }

    @Override
    public void createPeer() {
        if (container == null) {

            container = new ComponentContainer();
            
            spaceabove = new TextView(getActivity());
            
            spaceabove.setText("");
            
            peer = new View(getActivity());
            peer.setBackgroundColor(getActivity().getResources().getColor(R.color.BorderColor));
            peer.setMinimumHeight(HEIGHT);

            container.addPeerView(spaceabove);
            container.addPeerView(peer);

            onHiddenChanged(model.isHidden());
        }
    }

    @Override
    public void disposePeer() {
        peer = null;
        container = null;
    }

    /**
     * Unlike the other peers, this does not create views. It returns null until createPeer has
     * run, and again after disposePeer.
     */
    @Override
    public ComponentContainer getContainer() {

        return container;
    }

    /**
     * Invoked when the model indicates a change in whether its data is user editable.
     * 
     * @param userEditable A declaration of the new state.
     */
    public void onUserEditableChanged(boolean userEditable) {

    }
}
