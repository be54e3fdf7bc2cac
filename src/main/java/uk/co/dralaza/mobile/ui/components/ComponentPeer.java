/*
 * Base peer contract with a create/dispose pair and hidden-status listening, extended by the other
 * peer interfaces here.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.HiddenStatusListener;

public interface ComponentPeer extends HiddenStatusListener {
    /**
     * Builds the peer; pairs with disposePeer.
     */
    void createPeer();
    /**
     * Releases what createPeer built.
     */
    void disposePeer();
}
