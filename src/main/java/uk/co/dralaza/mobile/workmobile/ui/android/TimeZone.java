/*
 * Builds dates from millisecond values using time zone offsets. getDate shifts a value by a zone's
 * raw offset, in a direction chosen by comparing the GMT and local day of month. getDatePart
 * decides whether to subtract a time-of-day part based on the device's current short zone name.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.ui.TimeZoneObject;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;

public class TimeZone implements TimeZoneObject {
	public static final long SECONDS_PER_DAY=60*60*24;
	public static final long MILLIS_PER_SECOND=1000;
	public static final long MILLIS_PER_DAY=SECONDS_PER_DAY*MILLIS_PER_SECOND;
	
	private final ApplicationWrapper app;
	
	public TimeZone(ApplicationWrapper app) {
		this.app = app;
	}
	
	public Date getDate(java.util.TimeZone timeZone, long timeZoneDiff) {
		Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
		Calendar cal2 = Calendar.getInstance();
		int gmtDay = cal.get(Calendar.DAY_OF_MONTH);
		int mainDay = cal2.get(Calendar.DAY_OF_MONTH);
		
		// getRawOffset is in milliseconds, although the variable is named seconds. With an offset
		// of 3,600,000, a timeZoneDiff of 10,000,000 and the same day in both calendars, the
		// result is 6,400,000.
		int seconds = (timeZone != null ? timeZone : cal2.getTimeZone()).getRawOffset();
		
		Date d;
		if(gmtDay-mainDay==0) {
			d = new Date();
			return new Date(timeZoneDiff-seconds);
		} else {
			d = new Date();
			return new Date(timeZoneDiff+seconds);
		}
	}

	public DateTime getDatePart(long dayMillis, long secondsFromMidnightMillis) {

		Calendar calendar = Calendar.getInstance(java.util.TimeZone.getDefault());
		Date currentLocalTime = calendar.getTime();
		// The "z" pattern with Locale.US yields the short zone name, which is matched against the
		// prefixes listed below.
		DateFormat date = new SimpleDateFormat("z", Locale.US);
		String localTime = date.format(currentLocalTime);

		// North American zones keep the day value unchanged
		if ((localTime.startsWith("CDT"))
				|| (localTime.startsWith("PDT"))
				|| (localTime.startsWith("AKDT"))
				|| (localTime.startsWith("MST"))
				|| (localTime.startsWith("CST"))
				|| (localTime.startsWith("HST"))
			|| (localTime.startsWith("EDT"))
			|| (localTime.startsWith("ADT"))
			|| (localTime.startsWith("HADT"))
			|| (localTime.startsWith("EST"))
			|| (localTime.startsWith("PST"))) {
			return new DateTime(dayMillis);
		}  else {
			// All other zones subtract the time part: a dayMillis of 1,000,000 and a
			// secondsFromMidnightMillis of 300,000 give 700,000.
			return new DateTime(dayMillis - secondsFromMidnightMillis);

		}

	}
}
