/*
 * Extends MediaComponent with media data that can be read and replaced, listener registration for
 * media data changes, a default MUID and a check of whether media data has been assigned.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.ui.MediaData;

/**
 * A media component whose media data can be changed.
 */
public interface MutableMediaComponent extends MediaComponent {
    void addMediaDataListener(MediaDataListener listener);

    void removeMediaDataListener(MediaDataListener listener);

    MediaData getMediaData();

    void setMediaData(MediaData mediaData);

    String getDefaultMuid();

    boolean isMediaDataAssigned();

    @Override
    void setMuid(String data);
}
