/*
 * Single-method callback that receives a user-entered value as a DateTime.
 */
package uk.co.dralaza.mobile.components.events;

import uk.co.dralaza.mobile.dataaccess.DateTime;

public interface DataEntryDateTimeListener {

    void onUserDataEntered(DateTime value);
}
