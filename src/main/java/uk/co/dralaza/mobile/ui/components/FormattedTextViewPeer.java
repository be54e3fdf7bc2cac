package uk.co.dralaza.mobile.ui.components;

/**
 * Adds nothing beyond ComponentPeer, so only lifecycle and hidden status apply.
 */
public interface FormattedTextViewPeer extends ComponentPeer {
   // No additional functionalities or interface methods.
}
