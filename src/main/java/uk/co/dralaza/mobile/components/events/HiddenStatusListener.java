/*
 * Single-method callback that is told the new hidden flag when it changes.
 */
package uk.co.dralaza.mobile.components.events;

public interface HiddenStatusListener {

    void onHiddenChanged(boolean hidden);
}
