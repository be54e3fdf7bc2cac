/*
 * Single-method callback that is told the new required flag when it changes.
 */
package uk.co.dralaza.mobile.components.events;

public interface RequiredStatusListener {

    void onRequiredChanged(boolean required);
}
