/*
 * Keeps a date-only value for a calendar field and holds it in two forms: the evaluator Number
 * stored as the component's data, and the DateTime mDate used for display. Min and Max are parsed
 * once at construction. The default is either a day offset from today or a yyyy-MM-dd string, and
 * falls back to the midpoint of min and max. User input, setData strings and normaliseData each
 * refresh mDate and apply data, while dateSet tells getDateString whether to show a real date or a
 * placeholder.
 */
package uk.co.dralaza.mobile.components;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.events.DataEntryDateTimeListener;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Error;
import uk.co.dralaza.mobile.workmobile.evaluator.Number;

public final class CalendarModel extends DefaultValueComponentModel implements ComponentWithMinMaxValues, ComponentWithHiddenProperty, DataEntryDateTimeListener {
    public static final int ID = 1;
    public static final String DATETIME_STRING_SUFFIX = "T00:00:00.000";
    /**
     * True once a date counts as chosen. Value changes, user entry and setData all set it, and
     * clearData clears it.
     */
    public boolean dateSet = false;
    
    private DateTime minDate;
    private DateTime maxDate;
    private DateTime defaultValue;
    
    /**
     * Date that this model represents.
     */
    private DateTime mDate;
    
    public CalendarModel(final ComponentDefinition component) {
        super(component);
        TYPE_ID = ID;
        minDate = parseDateString(component.getString("Min"));
        maxDate = parseDateString(component.getString("Max"));
        // A non-empty default string counts as a chosen date. The flag is saved around clearValue
        // below and restored, so whatever the clear does to it doesn't stick.
        dateSet = getDefaultValue2() != null && getDefaultValue2().length() != 0;
        defaultValue = calculateDefaultValue(getDefaultValue2(), minDate, maxDate);
        final boolean dateSetFlag = dateSet;
        // mDate is still null here, so clearValue fills it from defaultValue. That is why
        // defaultValue must be computed before this call.
        clearValue();
        dateSet = dateSetFlag;
        mDate = normaliseDate(defaultValue);
        // If the default date prints as this fixed timestamp and no default string was given,
        // today's date is used instead.
        if (mDate.toString().compareTo("1985-06-23T01:00:00.000") == 0 && dateSet == false) {
            mDate = new DateTime();
            dateSet = true;
        }
        try {
            // The first ten characters of DateTime.toString are the yyyy-MM-dd part that setData
            // and parseDateString read.
            final String modelValue = mDate.toString().substring(0, 10);
            setData(modelValue);
        }
        catch (final Exception ex) {}
    }
    
    /**
     * Needs a non-null defaultValueStr. If the fallback is reached, min and max must also be
     * non-null, since their midpoint is used.
     */
    private static DateTime calculateDefaultValue(final String defaultValueStr, final DateTime min, final DateTime max) {
        DateTime d = null;
        if (defaultValueStr.length() > 0) {
            try {
                // A string with no '-' after its first character is read as a signed whole number
                // of days from now. For example "7" gives now plus seven days, and "-3" also lands
                // here, giving three days ago. Anything else is parsed as yyyy-MM-dd.
                if (defaultValueStr.indexOf('-', 1) == -1) {
                    final Calendar baseDate = Calendar.getInstance(TimeZone.getDefault());
                    baseDate.setTime(new Date());
                    final long deltaDays = Long.parseLong(defaultValueStr) * DateTime.MILLIS_PER_DAY;
                    d = new DateTime(baseDate.getTime().getTime() + deltaDays);
                }
                else {
                    d = parseDateString(defaultValueStr);
                }
            }
            catch (final NumberFormatException ex) {
                Application.log(800, "Calendar failed to parse default date value: " + defaultValueStr, ex);
            }
        }
        // Reached when the string is empty, not a number, or parseDateString returned null.
        if (d == null) {
            d = new DateTime((min.getTime() + max.getTime()) / 2L);
        }
        d = normaliseDate(d);
        return d;
    }
    
    private static String formatDateString(final DateTime d) {
        return d.format("{4}-{3}-{2}", DateTime.MONTH_NUMBERS);
    }
    
    /**
     * Builds button text in the form "Www, D<suffix> Mmm YYYY", using today when d is null. If
     * anything throws partway, the plain yyyy-MM-dd string formatted first is returned.
     */
    private static String formatDateStringForButton(final DateTime d) {
        DateTime d2;
        if (d == null) {
            d2 = new DateTime();
        }
        else {
            d2 = d;
        }
        String dateStr = d2.format("{4}-{3}-{2}", DateTime.MONTH_NUMBERS);
        try {
            final long timeStamp = d2.getTime();
            final DateTime dt = new DateTime(timeStamp);
            final Calendar now = Calendar.getInstance();
            now.setTime(dt);
            String day = "";
            // Field 7 is Calendar.DAY_OF_WEEK, numbered 1 for Sunday to 7 for Saturday.
            switch (now.get(7)) {
                case 1: {
                    day = "Sun, ";
                    break;
                }
                case 2: {
                    day = "Mon, ";
                    break;
                }
                case 3: {
                    day = "Tue, ";
                    break;
                }
                case 4: {
                    day = "Wed, ";
                    break;
                }
                case 5: {
                    day = "Thu, ";
                    break;
                }
                case 6: {
                    day = "Fri, ";
                    break;
                }
                case 7: {
                    day = "Sat, ";
                    break;
                }
            }
            day += now.get(5);
            String month = "";
            // Field 2 is Calendar.MONTH, which counts from 0 for January.
            switch (now.get(2)) {
                case 0: {
                    month = "Jan ";
                    break;
                }
                case 1: {
                    month = "Feb ";
                    break;
                }
                case 2: {
                    month = "Mar ";
                    break;
                }
                case 3: {
                    month = "Apr ";
                    break;
                }
                case 4: {
                    month = "May ";
                    break;
                }
                case 5: {
                    month = "Jun ";
                    break;
                }
                case 6: {
                    month = "Jul ";
                    break;
                }
                case 7: {
                    month = "Aug ";
                    break;
                }
                case 8: {
                    month = "Sep ";
                    break;
                }
                case 9: {
                    month = "Oct ";
                    break;
                }
                case 10: {
                    month = "Nov ";
                    break;
                }
                case 11: {
                    month = "Dec ";
                    break;
                }
            }
            final int dayNum = now.get(5);
            String daySuffix = "";
            // Picks the English ordinal ending. For example, 22 gives "nd" and 11 to 13 fall to
            // the default "th". Each suffix carries the space before the month.
            switch (dayNum) {
                case 1:
                case 21: {
                    daySuffix = "st ";
                    break;
                }
                case 2:
                case 22: {
                    daySuffix = "nd ";
                    break;
                }
                case 3:
                case 23: {
                    daySuffix = "rd ";
                    break;
                }
                case 31: {
                    daySuffix = "st ";
                    break;
                }
                default: {
                    daySuffix = "th ";
                    break;
                }
            }
            final String year = "" + now.get(1);
            dateStr = day + daySuffix + month + year;
        }
        catch (final Exception ex) {}
        return dateStr;
    }
    
    /**
     * Keeps only the date part of the DateTime.
     */
    private static DateTime normaliseDate(final DateTime d) {
        return d.getDatePart();
    }
    
    /**
     * Reads the year, month and day from fixed positions 0-4, 5-7 and 8-10 without checking the
     * separators. Non-numeric or too-short input returns null.
     */
    private static DateTime parseDateString(final String dateStr) {
        DateTime d = null;
        try {
            final Calendar c = Calendar.getInstance();
            final String yearStr = dateStr.substring(0, 4);
            final String monthStr = dateStr.substring(5, 7);
            final String dayStr = dateStr.substring(8, 10);
            final int year = Integer.parseInt(yearStr);
            final int month = Integer.parseInt(monthStr) - 1;
            final int day = Integer.parseInt(dayStr);
            // Fields 14, 13, 12 and 11 are millisecond, second, minute and hour of day. They are
            // zeroed because getInstance starts from the current time.
            c.set(14, 0);
            c.set(13, 0);
            c.set(12, 0);
            c.set(11, 0);
            c.set(5, day);
            c.set(2, month);
            c.set(1, year);
            final TimeZone tz = c.getTimeZone();
            // Era 1 is AD. The difference between the zone offset at midnight on that day and the
            // raw offset is the daylight-saving shift, and it is added to the midnight time.
            final int correction = tz.getOffset(1, year, month, day, c.get(7), 0) - tz.getRawOffset();
            final long time = c.getTime().getTime();
            d = new DateTime(time + correction);
        }
        catch (final NumberFormatException e) {
            d = null;
        }
        catch (final StringIndexOutOfBoundsException e2) {
            d = null;
        }
        return d;
    }
    
    @Override
    public final void clearData() {
        super.clearData();
        dateSet = false;
    }
    
    @Override
    protected void clearValue() {
        super.clearValue();
        if (mDate == null) {
            mDate = normaliseDate(defaultValue);
        }
        // While the value comes from an expression, the stored data is the CALC error rather than
        // a date.
        if (isUsingExpression()) {
            this.storeData(Error.CALC);
        }
        else {
            try {
                this.storeData(Number.createForDateOnly(mDate.getTime()));
            }
            catch (final Exception ex) {}
        }
    }
    
    @Override
    public String getCaptionDecoration() {
        return "";
    }
    
    @Override
    public final String getData() {
        final DataType v = getObservableData();
        if (v instanceof Number) {
            // Numeric data is shown as yyyy-MM-dd. Other data uses its own text, and null gives
            // "".
            return new DateTime(((Number)v).getDateValue()).format("{4}-{3}-{2}", DateTime.MONTH_NUMBERS);
        }
        return (v != null) ? v.toString() : "";
    }
    
    public DateTime getDate() {
        return mDate;
    }
    
    public final DateTime getDateMax() {
        return maxDate;
    }
    
    public final DateTime getDateMin() {
        return minDate;
    }
    
    public String getDateString() {
        // Shows the "Calendar" placeholder until a date is chosen, except when isCn1IOS is set.
        if (!dateSet && !WorkMobile.isCn1IOS) {
            return "Calendar";
        }
        return formatDateStringForButton(mDate);
    }
    
    @Override
    public final String getMax() {
        return formatDateString(maxDate);
    }
    
    @Override
    public final String getMin() {
        return formatDateString(minDate);
    }
    
    @Override
    public final Class getReturnedDataType() {
        return Number.class;
    }
    
    @Override
    public final String getReturnedDataTypeString() {
        return "number";
    }
    
    @Override
    protected DataType normaliseData(final DataType v) {
        if (v instanceof Number) {
            // The time of day is removed from the incoming value before anything else is done.
            final Number truncated = new Number(Number.truncateTime(((Number)v).getDateValue()));
            long date = truncated.getDateValue();
            // When isCn1WP8 is set, mDate and the returned value both use the truncated date, with
            // no GMT adjustment.
            if (WorkMobile.isCn1WP8) {
                mDate = new DateTime(truncated.getDateValue());
                return truncated;
            }
            final Calendar gmtInstance = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            final Calendar localInstance = Calendar.getInstance();
            // If the GMT and local days of month differ now, the date is moved by that one day.
            // For example, GMT day 15 and local day 14 give deltaDay 1 and move it back 86,400,000
            // ms.
            final int deltaDay = gmtInstance.get(5) - localInstance.get(5);
            if (deltaDay != 0) {
                // Days that differ by more than one can only come from a month boundary, so the
                // sign is flipped to a single day. For example, GMT day 1 and local day 31 give
                // -30, which is treated as 1.
                date -= (deltaDay > 1 ? -1 : (deltaDay < -1 ? 1 : deltaDay)) * 1000L * 60 * 60 * 24;
            }
            final Date truncatedDate = new Date();
            truncatedDate.setTime(date);
            gmtInstance.setTime(truncatedDate);
            // mDate is rebuilt from the GMT calendar fields of the shifted time. On this path the
            // caller gets back the original, untruncated v.
            final DateTime truncatedLocalDate = new DateTime();
            truncatedLocalDate.setHours(gmtInstance.get(11));
            truncatedLocalDate.setMinutes(gmtInstance.get(12));
            truncatedLocalDate.setYear(gmtInstance.get(1));
            truncatedLocalDate.setMonth(gmtInstance.get(2));
            truncatedLocalDate.setDay(gmtInstance.get(5));
            mDate = truncatedLocalDate;
            return v;
        }
        return v;
    }
    
    @Override
    protected void fireValueChanged(final ObservableComponent.ValueChangedArgs args) {
        dateSet = true;
        super.fireValueChanged(args);
    }
    
    @Override
    public void onUserDataEntered(final DateTime date) {
        dateSet = true;
        onValueOverridden();
        DateTime normal = normaliseDate(date);
        mDate = normal;
        // The check compares references, so on Android any new object returned by getDatePart
        // makes the raw date, with its time, be used instead.
        if (WorkMobile.isAndroid && normal != date) {
            normal = date;
            mDate = date;
        }
        this.applyData(Number.createForDateOnly(normal.getTime()), new ObservableComponent.ValueChangedArgs(this));
    }
    
    /**
     * Repeats the constructor's default handling after discarding the current data, but does not
     * call setData.
     */
    public void resetDate() {
        data = null;
        dateSet = (getDefaultValue2() != null && getDefaultValue2().length() != 0);
        defaultValue = calculateDefaultValue(getDefaultValue2(), minDate, maxDate);
        final boolean dateSetFlag = dateSet;
        clearValue();
        dateSet = dateSetFlag;
        mDate = normaliseDate(defaultValue);
    }
    
    @Override
    protected final void setData(final String modelValue) {
        super.setData(modelValue);
        dateSet = true;
        final Error error = Error.parse(modelValue);
        if (error == null) {
            try {
                // A short or non-numeric string makes parseDateString return null. getTime then
                // throws, the general catch falls back to defaultValue, and no data is applied.
                mDate = parseDateString(modelValue);
                this.applyData(Number.createForDateOnly(mDate.getTime()), new ObservableComponent.ValueChangedArgs(this));
            }
            catch (final NumberFormatException e) {
                Application.log(900, "CalendarModel failed to parse value from setData(): \"" + modelValue + "\"", e);
            }
            catch (final Exception e2) {
                mDate = defaultValue;
            }
        }
        else {
            // Error strings such as a CALC marker are applied as data, while mDate returns to the
            // default date.
            mDate = defaultValue;
            this.applyData(error, new ObservableComponent.ValueChangedArgs(this));
        }
    }
}
