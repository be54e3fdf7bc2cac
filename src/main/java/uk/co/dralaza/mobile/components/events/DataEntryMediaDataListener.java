/*
 * Single-method callback that receives a user-entered MediaData value.
 */
package uk.co.dralaza.mobile.components.events;

import uk.co.dralaza.mobile.ui.MediaData;

public interface DataEntryMediaDataListener {

    void onUserDataEntered(MediaData value);
}
