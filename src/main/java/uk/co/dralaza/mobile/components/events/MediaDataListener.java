/*
 * Single-method callback that receives the changed MediaData.
 */
package uk.co.dralaza.mobile.components.events;

import uk.co.dralaza.mobile.ui.MediaData;

public interface MediaDataListener {

    void onMediaDataChanged(MediaData mediaData);
}
