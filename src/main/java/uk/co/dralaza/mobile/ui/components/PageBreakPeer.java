package uk.co.dralaza.mobile.ui.components;

/**
 * Adds nothing beyond ComponentPeer, so only lifecycle and hidden status apply.
 */
public interface PageBreakPeer extends ComponentPeer {
	// No additional functionality or interface methods.
}
