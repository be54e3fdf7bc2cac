package uk.co.dralaza.mobile.dataaccess;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Replacement for <code>java.util.Date</code> that keeps the access of <code>java.util.Date</code>
 * and converts to and from strings in the format <code>0000-00-00T00:00:00.000</code>.
 * <p/>
 * There is no <code>setTimeZone(TimeZone)</code> method; string conversion uses <code>TIMEZONE_GMT</code>
 * unless another time zone is passed in.
 */
public final class DateTime
extends Date
{

   private static final long serialVersionUID = 1L;

   /**
    * One day is 24 * 60 * 60 * 1000 = 86400000 ms; getTimePart reduces the epoch time by this.
    */
   public static final long MILLIS_PER_DAY = 86400000L;
   public static final long MILLIS_PER_SECOND = 1000L;
   public static final long SECONDS_PER_DAY = 86400L;

   /**
    * Indexed by the 0-based Calendar month, so index 0 gives "01" and index 11 gives "12".
    */
   public static final String[] MONTH_NUMBERS =
   {
         "01",
         "02",
         "03",
         "04",
         "05",
         "06",
         "07",
         "08",
         "09",
         "10",
         "11",
         "12"
   };

   private static final char DATE_SEP     = '-';
   private static final char DATE_TIME_SEP = 'T';
   private static final char TIME_SEP     = ':';
   private static final char MILLI_SEP    = '.';
   /** Default time zone for JVM executing application */
   public static TimeZone TIMEZONE_GMT    = getTimeZone();

   /**
    * Constructor.
    */
   public DateTime()
   {
      this(getMillis());
   }

   /**
    * Constructor.
    */
   public DateTime( long millis )
   {
      super(millis);
   }

   /**
    * Construct this <code>DateTime</code> for given date time string in the format <code>0000-00-00T00:00:00.000</code>
    * default Time Zone is set to current JVM <code>TIMEZONE_GMT</code>
    */
   public DateTime( String dateTime )
   {
      this(dateTime, TIMEZONE_GMT);
   }

   /**
    * Construct this <code>DateTime</code> for given date time string in the format
    * <code>0000-00-00T00:00:00.000</code> and a specified <code>TimeZone</code>, or if null, then the JVM TimeZone.
    * If the string cannot be parsed, the current time is used.
    */
   public DateTime( String dateTime, TimeZone timeZone )
   {
      try
      {
         // Fields are read at fixed offsets, and the separators are never checked. For example,
         // "2009-01-13T13:22:05.123" gives year 2009, month 1, date 13, hour 13, min 22, sec 5 and
         // msec 123.
         int year = Integer.parseInt(dateTime.substring(0, 4));
         int month = Integer.parseInt(dateTime.substring(5, 7));
         int date = Integer.parseInt(dateTime.substring(8, 10));
         int hour = Integer.parseInt(dateTime.substring(11, 13));
         int min = Integer.parseInt(dateTime.substring(14, 16));
         int sec = Integer.parseInt(dateTime.substring(17, 19));
         int msec = Integer.parseInt(dateTime.substring(20, 23));

         // A null zone falls back to the JVM default zone.
         Calendar calendar = (null != timeZone ? Calendar.getInstance(timeZone) :
               Calendar.getInstance());

         // Every field down to milliseconds is set, so nothing of the current instant from
         // getInstance survives.
         calendar.set(Calendar.YEAR, year);
         // Calendar months are 0-based, so "01" becomes 0.
         calendar.set(Calendar.MONTH, month - 1);
         calendar.set(Calendar.DATE, date);
         calendar.set(Calendar.HOUR_OF_DAY, hour);
         calendar.set(Calendar.MINUTE, min);
         calendar.set(Calendar.SECOND, sec);
         calendar.set(Calendar.MILLISECOND, msec);

         Date d = calendar.getTime();

         setTime(d.getTime());
      }
      catch (Exception e)
      {
         // Any failure leaves this at the current time instead of throwing. That includes a null
         // string, one shorter than 23 characters, or non-digits in a field.
         setTime(Calendar.getInstance().getTime().getTime());
      }
   }

   /**
    * @param year 4 digit integer
    * @param month 0 - 11 month
    * @param day of month
    * @return the date formatted as <code>year-MM-dd</code>
    */
   public static String formatDate( int year, int month, int day )
   {
      // month is 0-based because it indexes MONTH_NUMBERS, and a value outside 0-11 throws. Only
      // the day is zero-padded; the year is written as given.
      return TextHelper.formatMessage("{0}-{1}-{2}",
            new String[]{Integer.toString(year), MONTH_NUMBERS[month], zeroPad(day, 2)});
   }

   /**
    *
    * @return the current time formatted as a MediaFile name stamp: year, month, day, 'T', hour,
    * then unpadded minute, second and millisecond
    */
   public static String getMediaFileTimeStamp()
   {
      Calendar calendar = Calendar.getInstance(TIMEZONE_GMT);
      calendar.setTime(DateTime.now());

      StringBuffer sb = new StringBuffer();
      // The stamp runs year, month, day, 'T', hour, then the unpadded fields. For example,
      // 2009-01-13 10:05:07.009 gives "20090113T10579".
      sb.append(calendar.get(Calendar.YEAR)).
            append(DateTime.MONTH_NUMBERS[calendar.get(Calendar.MONTH)]).
            append(DateTime.zeroPad(calendar.get(Calendar.DATE), 2)).
            append(DateTime.DATE_TIME_SEP).
            append(DateTime.zeroPad(calendar.get(Calendar.HOUR_OF_DAY), 2)).
            append(calendar.get(Calendar.MINUTE)).
            append(calendar.get(Calendar.SECOND)).
            append(calendar.get(Calendar.MILLISECOND));
      return sb.toString();
   }

   /**
    * NOTE: if System.currentTimeMillis() is not supported the following code is used...
    * <code>Calendar.getInstance().getTime().getTime();</code>
    */
   private static long getMillis()
   {
      long millis = 0;
      try
      {
         millis = System.currentTimeMillis();
      }
      catch (Throwable t)
      {
         java.util.Date d = Calendar.getInstance().getTime();
         millis = d.getTime();
      }
      return millis;
   }

   private static TimeZone getTimeZone()
   {
      return Calendar.getInstance().getTimeZone();
   }

   /**
    * Convenience method to get the Timezone offset in milli seconds for a specific DateTime
    * @param tz the time zone
    * @param longDate the date in milliseconds
    * @return the offset in milliseconds
    */
   public static int getTimeZoneOffset( TimeZone tz, long longDate )
   {
      // The Calendar in tz splits longDate into that zone's local fields, which TimeZone.getOffset
      // needs in order to decide on DST.
      Calendar c = Calendar.getInstance(tz);
      DateTime dt = new DateTime( longDate );
      c.setTime( dt );

      // This is milliseconds since local midnight. For example, 01:30:00.250 gives 3600000 +
      // 1800000 + 250 = 5400250.
      int timeOfDay = c.get( Calendar.HOUR_OF_DAY ) * 60 * 60 * 1000 + c.get( Calendar.MINUTE ) * 60 * 1000 + c.get( Calendar.SECOND ) * 1000 + c.get( Calendar.MILLISECOND );
      // Unlike getRawOffset, the result includes any DST in force on that local date.
      return tz.getOffset( GregorianCalendar.AD, c.get( Calendar.YEAR ), c.get( Calendar.MONTH ), c.get( Calendar.DAY_OF_MONTH ), c.get( Calendar.DAY_OF_WEEK ), timeOfDay );
   }

   /**
    * NOTE: if System.currentTimeMillis() is not supported the following code is used...
    * <code>Calendar.getInstance().getTime().getTime();</code>
    */
   public static DateTime now()
   {
      DateTime ld = null;
      try
      {
         ld = new DateTime(System.currentTimeMillis());
      }
      catch (Throwable t)
      {
         Calendar sgc = Calendar.getInstance();
         // Only this fallback path fills a null TIMEZONE_GMT; the normal path leaves it as it is.
         if( TIMEZONE_GMT == null )
            TIMEZONE_GMT = sgc.getTimeZone();
         java.util.Date d = sgc.getTime();
         ld = new DateTime(d.getTime());
      }
      return ld;
   }

   /**
    * Adds leading zeros up to minLen. For example, zeroPad(7, 2) gives "07". A number longer than
    * minLen makes the count below negative, and the String constructor then throws.
    */
   private static String zeroPad( int number, int minLen )
   {
      char[] charArr = new char[minLen];
      for( int i = 0; i < charArr.length; i++ )
         charArr[i] = '0';

      String str = Integer.toString( number );

      // The count is minLen - str.length(), so zeroPad(5, 4) takes three zeros and gives "0005".
      return new String( charArr, 0, minLen - str.length() ) + str;
   }

   /**
    * Formats <code>this</code> <code>DateTime</code> using the specified pattern, using the default <code>TIMEZONE_GMT</code>.
    *
    * @param pattern hhmmddMonthyyyy, e.g. {0}{1}{2}{3} === 13:22Jan01 2009
    * @param monthNames java.lang.String[] of month names indexed 0 - 11
    */
   public String format( final String pattern, String[] monthNames )
   {
      return format(pattern, monthNames, TIMEZONE_GMT);
   }

   /**
    * Formats <code>this</code> <code>DateTime</code> using the specified pattern in the format 'hhmmddMonthyyyy'.
    *
    * @param pattern hhmmddMonthyyyy, e.g. {0}{1}{2}{3} === 13:22Jan01 2009
    * @param monthNames java.lang.String[] of month names indexed 0 - 11
    * @param timeZone the time zone to format in
    */
   public String format( final String pattern, String[] monthNames, TimeZone timeZone )
   {
      Calendar sgc;
      if( timeZone == null )
      {
         sgc = Calendar.getInstance();
      }
      else
      {
         sgc = Calendar.getInstance( timeZone );
      }

      java.util.Date datePart = sgc.getTime();
         // Inquire System TimeZone i.e. including DST (if any)
      SimpleDateFormat sdf = new SimpleDateFormat( "z" );
      String systTimeZone = sdf.format( datePart );
      Date date;

      // On Android, the conversion is left to the Application time-zone object; otherwise the
      // instant is shifted by a raw offset.
      if( WorkMobile.isAndroid )
      {
         date = Application.getTimeZoneObject().getDate( timeZone, getTime() );
         sgc.setTime( date );
      }
      else
      {
         Calendar systemGMTTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
         Calendar gregTime = Calendar.getInstance();

         int daysDiff = systemGMTTime.get(Calendar.DAY_OF_MONTH) - gregTime.get(Calendar.DAY_OF_MONTH);

         // This holds milliseconds, not hours, and excludes DST. A zone at +01:00 gives 3600000,
         // which is subtracted from this time before the fields are read.
         int hoursDiff = (timeZone != null ? timeZone : sgc.getTimeZone()).getRawOffset() ;

         if (daysDiff == 0)
            date = new Date(getTime() - hoursDiff);
         else
            date = new Date(getTime() - hoursDiff);

         sgc.setTime(date);
      }

      // {0} is the hour, {1} the minute and {2} the day. {3} is the month name picked by the
      // 0-based month, so monthNames needs 12 entries. {4} is the year, padded to 4 digits.
      return TextHelper.formatMessage(pattern,
            new String[]{zeroPad(sgc.get(Calendar.HOUR_OF_DAY), 2),
                           zeroPad(sgc.get(Calendar.MINUTE), 2),
                           zeroPad(sgc.get(Calendar.DATE), 2),
                           monthNames[sgc.get(Calendar.MONTH)],
                           zeroPad(sgc.get(Calendar.YEAR), 4)});
   }

   /**
    * @return the date part of this <code>DateTime</code>
    */
   public DateTime getDatePart()
   {
      DateTime date;

      if (WorkMobile.isAndroid)
      {
         date = Application.getTimeZoneObject().getDatePart(getTime(), getTimePart().getTime());
      }
      else
      {
         Calendar systemGMTTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
         Calendar gregTime = Calendar.getInstance();

         int daysDiff = systemGMTTime.get(Calendar.DAY_OF_MONTH) - gregTime.get(Calendar.DAY_OF_MONTH);

         if (daysDiff == 0)
            date = new DateTime(getTime() - getTimePart().getTime());
         else
            date = new DateTime(getTime() - getTimePart().getTime());
      }

      return date;
   }

   /**
    * Method getDay.
    * @return int day of month
    */
   @Override
   public int getDay()
   {
      int date;

      try
      {
         // All field getters parse toString(), so they report fields in TIMEZONE_GMT, not in the
         // default Calendar zone. Any failure is logged and gives 0.
         date = Integer.parseInt(toString().substring(8, 10));
      }
      catch (Exception e)
      {
         Application.log(1000, "getDAy()  method" + e);
         date = 0;
      }

      return date;
   }

   /**
    * Method getHours.
    * @return int
    */
   @Override
   public int getHours()
   {
      int hours;
      try
      {
         String myDate = toString();
         // Offsets are counted from 'T': hours at +1..+3, minutes +4..+6, seconds +7..+9 and
         // milliseconds +10..+13.
         int nIndex = myDate.indexOf('T');
         hours = Integer.parseInt(myDate.substring(nIndex + 1, nIndex + 3));
      }
      catch (Exception e)
      {
         Application.log(1000, "getHours() method " + e);
         hours = 0;
      }
      return hours;
   }

   /**
    * Method getMilliSeconds.
    * @return int
    */
   public int getMilliSeconds()
   {
      int milliSeconds = 0;
      try
      {
         String myDate = toString();
         int nIndex = myDate.indexOf('T');
         milliSeconds = Integer.parseInt(myDate.substring(nIndex + 10, nIndex + 13));
      }
      catch (Exception e)
      {
         Application.log(1000, "getMilliSeconds() method " + e);
      }
      return milliSeconds;
   }

   /**
    * Method getMinutes.
    * @return int
    */
   @Override
   public int getMinutes()
   {
      int minutes;

      try
      {
         String myDate = toString();
         int nIndex = myDate.indexOf('T');
         minutes = Integer.parseInt(myDate.substring(nIndex + 4, nIndex + 6));
      }
      catch (Exception e)
      {
         Application.log(1000, "getMinutes() method " + e);
         minutes = 0;
      }

      return minutes;
   }

   /**
    * Method getMonth.
    * @return int Java.Date is (0-11) range so this has same functionality as java.util.Date
    */
   @Override
   public int getMonth()
   {
      int month;

      try
      {
         // The month is parsed 1-based from the string and then decremented below, so a parse
         // failure yields -1, not 0.
         month = Integer.parseInt(toString().substring(5, 7));
      }
      catch (Exception e)
      {
         Application.log(1000, "getMonth() method " + e);
         month = 0;
      }
      month--;

      return month;
   }

   /**
    * Method getSeconds.
    * @return int
    */
   @Override
   public int getSeconds()
   {
      int seconds;

      try
      {
         String myDate = toString();
         int nIndex = myDate.indexOf('T');
         seconds = Integer.parseInt(myDate.substring(nIndex + 7, nIndex + 9));
      }
      catch (Exception e)
      {
         Application.log(1000, "getSecondS() method " + e);
         seconds = 0;
      }

      return seconds;
   }

   /**
    * @return <code>DateTime</code> holding only the milliseconds within the day
    */
   public DateTime getTimePart()
   {
      // The remainder is the time of day since UTC midnight. Instants before 1970 give a negative
      // remainder, which is wrapped: -1 becomes 86399999.
      long time = getTime() % MILLIS_PER_DAY;
      if( time < 0 )
         time += MILLIS_PER_DAY;
      // The result lies on 1 January 1970 UTC and carries only the time of day.
      return new DateTime(time);
   }

   /**
    * @return int year minus 1900, as java.util.Date
    */
   @Override
   public int getYear()
   {
      int year = 0;

      try
      {
         // 1900 is subtracted to match Date.getYear; a failure returns 0, which stands for 1900.
         year = Integer.parseInt(toString().substring(0, 4)) - 1900;
      }
      catch (Exception e)
      {
         Application.log(1000, "getYear() method " + e);
      }
      return year;
   }

   /**
    * @param millis
    */
   public void setDate( long millis )
   {
      setTime(millis);
   }

   /**
    * Method setDay.
    * @param day (1-31)
    */
   public void setDay( int day )
   {
      // Each setter rebuilds the instant from fields read back through toString(), in
      // TIMEZONE_GMT, but writes them into a default-zone Calendar. The round trip holds only
      // while the two zones agree. The Calendar is lenient, so day 32 rolls into the next month.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, getHours());
      calendar.set(Calendar.MINUTE, getMinutes());
      calendar.set(Calendar.SECOND, getSeconds());
      calendar.set(Calendar.MILLISECOND, getMilliSeconds());
      // getYear returns the year minus 1900, so 1900 is added back here.
      calendar.set(Calendar.YEAR, getYear() + 1900);
      calendar.set(Calendar.MONTH, getMonth());
      calendar.set(Calendar.DATE, day);

      java.util.Date myDate = calendar.getTime();

      setTime(myDate.getTime());
   }

   /**
    * @param hour (2 digit integer)
    */
   @Override
   public void setHours( int hour )
   {
      // Because the Calendar is lenient, hour 24 becomes 00:00 of the next day.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, getMinutes());
      calendar.set(Calendar.SECOND, getSeconds());
      calendar.set(Calendar.MILLISECOND, getMilliSeconds());
      calendar.set(Calendar.YEAR, getYear() + 1900);
      calendar.set(Calendar.MONTH, getMonth());
      calendar.set(Calendar.DATE, getDay());

      java.util.Date myDate = calendar.getTime();

      setTime(myDate.getTime());
   }

   /**
    * Method setMilliSeconds.
    * @param milliSecond
    */
   public void setMilliSeconds( int milliSecond )
   {
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, getHours());
      calendar.set(Calendar.MINUTE, getMinutes());
      calendar.set(Calendar.SECOND, getSeconds());
      calendar.set(Calendar.MILLISECOND, milliSecond);
      calendar.set(Calendar.YEAR, getYear() + 1900);
      calendar.set(Calendar.MONTH, getMonth());
      calendar.set(Calendar.DATE, getDay());

      java.util.Date myDate = calendar.getTime();
      setTime(myDate.getTime());
   }

   /**
    * Method setMinutes.
    * @param minutes
    */
   @Override
   public void setMinutes( int minutes )
   {
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, getHours());
      calendar.set(Calendar.MINUTE, minutes);
      calendar.set(Calendar.SECOND, getSeconds());
      calendar.set(Calendar.MILLISECOND, getMilliSeconds());
      calendar.set(Calendar.YEAR, getYear() + 1900);
      calendar.set(Calendar.MONTH, getMonth());
      calendar.set(Calendar.DATE, getDay());

      java.util.Date myDate = calendar.getTime();

      setTime(myDate.getTime());
   }

   /**
    * Method setMonth.
    * @param month
    */
   @Override
   public void setMonth( int month )
   {
      // The month is 0-based, like getMonth. A day past the end of the new month rolls forward:
      // day 31 with month 1 lands in early March.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, getHours());
      calendar.set(Calendar.MINUTE, getMinutes());
      calendar.set(Calendar.SECOND, getSeconds());
      calendar.set(Calendar.MILLISECOND, getMilliSeconds());
      calendar.set(Calendar.YEAR, getYear() + 1900);
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.DATE, getDay());

      java.util.Date myDate = calendar.getTime();
      setTime(myDate.getTime());
   }

   /**
    * Method setSeconds.
    * @param seconds
    */
   @Override
   public void setSeconds( int seconds )
   {
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, getHours());
      calendar.set(Calendar.MINUTE, getMinutes());
      calendar.set(Calendar.SECOND, seconds);
      calendar.set(Calendar.MILLISECOND, getMilliSeconds());
      calendar.set(Calendar.YEAR, getYear() + 1900);
      calendar.set(Calendar.MONTH, getMonth());
      calendar.set(Calendar.DATE, getDay());

      java.util.Date myDate = calendar.getTime();

      setTime(myDate.getTime());
   }

   /**
    * Sets the year of this <code>DateTime</code>; the value is used as the calendar year as given
    */
   @Override
   public void setYear( int year )
   {
      // Takes the full year, e.g. 2009, not the year minus 1900 that Date.setYear expects.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, getHours());
      calendar.set(Calendar.MINUTE, getMinutes());
      calendar.set(Calendar.SECOND, getSeconds());
      calendar.set(Calendar.MILLISECOND, getMilliSeconds());
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, getMonth());
      calendar.set(Calendar.DATE, getDay());

      java.util.Date myDate = calendar.getTime();

      setTime(myDate.getTime());
   }

   /**
    * @return java.lang.String formatted for the <code>TIMEZONE_GMT</code> used by this DateTime
    */
   @Override
   public String toGMTString()
   {
      // TIMEZONE_GMT starts out as the JVM zone, so this normally matches toString().
      return toString(TIMEZONE_GMT);
   }

   /**
    * @return java.lang.String formatted for the default time zone
    *
    */
   @Override
   public String toLocaleString()
   {
      // TimeZone.getDefault() is read on every call, so its output can differ from toString() if
      // the default changes after class load.
      return toString(TimeZone.getDefault());
   }

   /**
    * Formats this 'DateTime' as '0000-00-00T00:00:00.000' in <code>TIMEZONE_GMT</code>.
    *
    * @return java.lang.String
    */
   @Override
   public String toString()
   {
      // The field getters and setters parse this layout, so changing it breaks them.
      return toString(TIMEZONE_GMT);
   }

   /**
    *
    * @return java.lang.String formatted for the specified time zone, or the JVM time zone if null
    *
    * WARNING, if you have set the time zone to another one for timestamping this object,
    * then there will be no easy conversion back to milliseconds, unless you *know* what the
    * corresponding time zone is.
    */
   public String toString( TimeZone zone )
   {
      Calendar sgc;
      if( zone == null )
      {
         sgc = Calendar.getInstance();
      }
      else
      {
         sgc = Calendar.getInstance( zone );
      }
      sgc.setTime( this );

      StringBuffer sb = new StringBuffer(0);
      // The year is padded to 4 digits; a year above 9999 makes zeroPad throw.
      sb.append(zeroPad(sgc.get(Calendar.YEAR), 4)).
            append(DATE_SEP).
            append(zeroPad(sgc.get(Calendar.MONTH) + 1, 2)).
            append(DATE_SEP).
            append(zeroPad(sgc.get(Calendar.DATE), 2)).
            append(DATE_TIME_SEP).
            append(zeroPad(sgc.get(Calendar.HOUR_OF_DAY), 2)).
            append(TIME_SEP).
            append(zeroPad(sgc.get(Calendar.MINUTE), 2)).
            append(TIME_SEP).
            append(zeroPad(sgc.get(Calendar.SECOND), 2)).
            append(MILLI_SEP).
            append(zeroPad(sgc.get(Calendar.MILLISECOND), 3));

      return sb.toString();
   }

}
