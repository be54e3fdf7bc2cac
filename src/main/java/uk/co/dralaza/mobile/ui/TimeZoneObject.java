/*
 * Converts tick values into a Date for a given time zone and into a DateTime part.
 */
package uk.co.dralaza.mobile.ui;

import java.util.Date;
import java.util.TimeZone;

import uk.co.dralaza.mobile.dataaccess.DateTime;

public interface TimeZoneObject {

    Date getDate(TimeZone primary, long ticks);

    DateTime getDatePart(long ticks, long rosteredTicks);

}
