/*
 * Marks components that break pages and expose an undecorated caption.
 */
package uk.co.dralaza.mobile.components;

public interface PageBreakingComponent {
    String getUndecoratedCaption();

}
