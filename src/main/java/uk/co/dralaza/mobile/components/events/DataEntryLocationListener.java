/*
 * Single-method callback that receives a user-entered LocationInformation value.
 */
package uk.co.dralaza.mobile.components.events;

import uk.co.dralaza.mobile.location.LocationInformation;

public interface DataEntryLocationListener {

    void onUserDataEntered(LocationInformation value);
}
