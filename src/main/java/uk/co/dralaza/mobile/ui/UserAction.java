/*
 * Marker type whose instances serve as action identifiers compared by reference.
 */
package uk.co.dralaza.mobile.ui;

public class UserAction {
}
