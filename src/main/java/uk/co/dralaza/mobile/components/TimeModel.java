/*
 * Keeps a time of day as a Number holding a fraction of a day, so 12:30 is 750 minutes, 0.5208 of
 * a day. The constructor reads Default, Min and Max from the definition and picks an initial time,
 * which is the default, a minute offset from now, the midpoint of Min and Max, or the current
 * time. setTime turns a DateTime into that fraction and calls applyData, which strips whole days,
 * clamps the value with check and updates the displayHour and displayMin fields. getData turns the
 * stored fraction back into "HH:mm". iOS and WP8 flags change the parsing and add timezone
 * adjustments. Code that must not change hasCn1TimeValueSet saves it before setTime and restores
 * it afterwards.
 */
package uk.co.dralaza.mobile.components;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import ixrifen.math.WMBigDecimal;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.events.DataEntryDateTimeListener;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

/**
 * TimeModel is a model for all timeboxes
 */

public final class TimeModel extends DefaultValueComponentModel implements
		ComponentWithMinMaxValues, ComponentWithHiddenProperty,
		DataEntryDateTimeListener 
{
	
	public final static int ID = 8;

	/**
	 * With the suffix, this wraps "HH:mm" into "1970-01-01THH:mm:00.000" for the DateTime string
	 * constructor.
	 */
	private static final String DATETIME_STRING_PREFIX = "1970-01-01T";

	private static final String DATETIME_STRING_SUFFIX = ":00.000";

	// empty month names passed to DateTime.format when formatting times
	private static final String[] NULL_MONTHS = { "", "", "", "", "", "", "",
			"", "", "", "", "" };	
	
	public boolean hasTimeValueSet = true;
	/**
	 * setTime and applyExpressionValue set this to true, and clearValue keeps it only when a
	 * non-empty default exists.
	 */
	public boolean hasCn1TimeValueSet = false;

	/**
	 * time follows the last value from setTime, clearValue or setTimeDirect, and it stays null
	 * when a sync skips the constructor body.
	 */
	private DateTime defaultValue, minTime, maxTime, time;

	/**
	 * These are the hour and minute shown to the user, kept apart from the stored data; on iOS
	 * getData takes its hour from displayHour.
	 */
	int displayHour, displayMin;

	// Constructs a new time model with the specified definition.
	public TimeModel(ComponentDefinition definition) {
		super(definition);

		TYPE_ID = ID;

		if (!WMSyncManager.isSyncing()) {
			String defaultVal = getDefaultValue2();
			if (defaultVal != null && defaultVal.length() > 0) {
				this.hasTimeValueSet = true;
				this.hasCn1TimeValueSet = true;

				// On iOS a default of "00:00" is replaced by "00:01", which is also written to the
				// inherited defaultValue string.
				if (WorkMobile.isCn1IOS && defaultVal.compareTo("00:00") == 0) {
					this.time = parseTimeString("00:01");
					super.defaultValue = "00:01";
				}

				this.time = parseTimeString(getDefaultValue2());
			} else {
				this.hasCn1TimeValueSet = false;
			}

			String minStr = definition.getString("Min");
			String maxStr = definition.getString("Max");

			if (minStr.length() != 0) {

				minTime = parseTimeString(definition.getString("Min"));
			} else {
				minTime = null;
			}

			if (maxStr.length() != 0) {
				maxTime = parseTimeString(definition.getString("Max"));
			} else {
				maxTime = null;
			}

			// Min is parsed again by fixed positions, with hours from chars 0–1 and minutes from
			// chars 3–4, so "08:30" gives 8 and 30. This replaces the parseTimeString result
			// above. Any failure, including an empty string making substring throw, leaves minTime
			// null. Success sets hasCn1TimeValueSet.
			try {
				minTime = new DateTime();

				minTime.setHours(Integer.parseInt(minStr.substring(0, 2)));
				minTime.setMinutes(Integer.parseInt(minStr.substring(3, 5)));
				this.hasCn1TimeValueSet = true;

			} catch (Exception e) {
				minTime = null;
			}

			try {
				maxTime = new DateTime();
				maxTime.setHours(Integer.parseInt(maxStr.substring(0, 2)));
				maxTime.setMinutes(Integer.parseInt(maxStr.substring(3, 5)));
				this.hasCn1TimeValueSet = true;

			} catch (Exception e) {
				maxTime = null;
			}

			// A non-empty default is first read as "HH:mm" by position. Other forms, such as a
			// bare minute count "90", fall back to calculateDefaultValue. The method then returns
			// early and skips clearValue and the display setup below.
			if (getDefaultValue2() != null && getDefaultValue2().length() != 0) {
				this.defaultValue = new DateTime();
				try {
					this.defaultValue.setHours(Integer.parseInt(getDefaultValue2()
							.substring(0, 2)));
					this.defaultValue.setMinutes(Integer.parseInt(getDefaultValue2()
							.substring(3, 5)));
				} catch (Exception e) {
					this.defaultValue = calculateDefaultValue(
							getDefaultValue2(), minTime, maxTime);

				}

				// setTime always sets the flag to true, so the earlier value is saved here and
				// restored afterwards.
				boolean blankTime = this.hasCn1TimeValueSet;
				setTime(this.defaultValue);
				this.hasCn1TimeValueSet = blankTime;

				return;
			}

			// This is reached only without a default, so the result is the Min–Max midpoint when
			// both bounds parsed, or else the current time.
			this.defaultValue = calculateDefaultValue(getDefaultValue2(),
					minTime, maxTime);

			if (getDefaultValue2().indexOf(":") != -1) {
				String hrsString = getDefaultValue2().substring(0, 2);
				String minsString = getDefaultValue2().substring(3);

				setDisplayHour(Integer.parseInt(hrsString));
				setDisplayMin(Integer.parseInt(minsString));
			} else {
				// The display hour and minute are read from the two characters on each side of the
				// first colon in the DateTime's text. A failure is ignored and leaves both at 0.
				try {
					String timeString = this.defaultValue.toString();
					int colonIndex = timeString.indexOf(":");

					if (colonIndex != -1) {
						String hrsString = timeString.substring(
								colonIndex - 2, colonIndex);
						String minsString = timeString.substring(
								colonIndex + 1, colonIndex + 3);

						setDisplayHour(Integer.parseInt(hrsString));
						setDisplayMin(Integer.parseInt(minsString));
					}
				} catch (Exception ex) {
				}
			}

			// clearValue stores the computed default as a day fraction before the display-based
			// time is applied below.
			clearValue();

			DateTime tempTime = new DateTime();
			tempTime.setHours(getDisplayHour());
			tempTime.setMinutes(getDisplayMin());
			tempTime.setSeconds(0);

			// On WP8 the host offset, taken as hours, is converted to milliseconds and added, so
			// an offset of 1.0 adds 3,600,000 ms. Only the resulting hour is copied back to the
			// display.
			if (WorkMobile.isCn1WP8) {
				double currentOffset = Application.getHost()
						.getTimezoneOffset();

				// Work out timezone variance
				int amount = (int) (tempTime.getMilliSeconds() + (currentOffset * 60 * 60 * 1000));

				tempTime.setMilliSeconds(amount);
				setDisplayHour(tempTime.getHours());
			}

			boolean blankTime = this.hasCn1TimeValueSet;
			setTime(tempTime);
			this.hasCn1TimeValueSet = blankTime;
		}
	}

	private static final DateTime calculateDefaultValue(String defaultValueStr,
			DateTime minTime, DateTime maxTime) {
		DateTime ret = null;
		if (defaultValueStr != null && defaultValueStr.length() > 0) {
			try {
				// A value without a colon is a number of minutes from now, so "30" gives the
				// current time plus 1,800,000 ms. A value with a colon is parsed as "HH:mm"
				// through the prefix and suffix.
				if (defaultValueStr.indexOf(':') == -1) {
					Calendar gc = Calendar.getInstance();
					gc.setTime(new Date());
					long l = Long.parseLong(defaultValueStr) * 60 * 1000;
					ret = new DateTime(gc.getTime().getTime() + l);
				} else {
					ret = new DateTime(DATETIME_STRING_PREFIX
							+ defaultValueStr + DATETIME_STRING_SUFFIX);
				}
			} catch (NumberFormatException e) {
				// When parsing fails, ret stays null and the min/max or current-time fallback
				// below is used.
				Application.log(500,
						"Time failed to parse default time value: "
								+ defaultValueStr, e);
			}
		}

		if (ret == null) 
		{
			if (minTime == null || maxTime == null) 
			{
				// With either bound missing, the default is the current local time with seconds
				// zeroed.
				ret = new DateTime(new DateTime().toLocaleString());

				ret.setSeconds(0);
			} 
			else 
			{
				minTime = new DateTime(minTime.getTime());
				maxTime = new DateTime(maxTime.getTime());

				ret = new DateTime();
				// The midpoint is taken in whole minutes. 08:00 to 17:30 gives 12:45, and
				// 08:50 to 09:10 gives 09:00.
				int midMinutes = ((minTime.getHours() * 60 + minTime.getMinutes()) + (maxTime.getHours() * 60 + maxTime.getMinutes())) / 2;
				ret.setHours(midMinutes / 60);
				ret.setMinutes(midMinutes % 60);
			}
		} 
		else 
		{
			// Only the time part of a parsed value is kept.
			ret = normaliseTime(ret);
		}

		return ret;
	}

	public static String formatTimeString(DateTime dateTime) 
	{
		return dateTime.format("{0}:{1}", NULL_MONTHS);
	}

	private static DateTime normaliseTime(DateTime dateTime) {
		return dateTime.getTimePart();
	}

	private static final DateTime parseTimeString(String timeStr) {
		// On iOS a colon string is split at its first colon, so "9:05" gives hour 9 and minute 5,
		// and this path skips normaliseTime. Any other input goes through the prefix/suffix
		// DateTime parse. A NumberFormatException in either path returns null.
		if (WorkMobile.isCn1IOS && (timeStr.indexOf(":") != -1)) {
			try {
				DateTime retVal = new DateTime();

				int pos = timeStr.indexOf(":");
				String hours = timeStr.substring(0, pos);
				String minutes = timeStr.substring(pos + 1);

				retVal.setHours(Integer.parseInt(hours));
				retVal.setMinutes(Integer.parseInt(minutes));
				return retVal;
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			try {
				return normaliseTime(new DateTime(DATETIME_STRING_PREFIX
						+ timeStr + DATETIME_STRING_SUFFIX));
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	private void setTime(DateTime time) 
	{
		Calendar.getInstance();

		DateTime theTime = new DateTime();
		theTime.setHours(time.getHours());
		theTime.setMinutes(time.getMinutes());
		theTime.setSeconds(0);

		DateTime d = new DateTime(0L);
		uk.co.dralaza.mobile.workmobile.evaluator.Number n = uk.co.dralaza.mobile.workmobile.evaluator.Number.createForDate(theTime.getTime());

		int mins = theTime.getHours() - d.getHours();
		int secs = theTime.getMinutes() - d.getMinutes();
		theTime.setHours(time.getHours());
		theTime.setMinutes(time.getMinutes());
		theTime.setSeconds(0);

		// The stored value is minutes since midnight as a fraction of a day: 08:30 is 510 minutes,
		// 30,600,000 ms, and 30,600,000 / 86,400,000 = 0.354.
		int minutes = time.getHours() * 60 + time.getMinutes();
		int millis = minutes * 60 * 1000;
		n = new uk.co.dralaza.mobile.workmobile.evaluator.Number((double) millis / (double) (1000 * 60 * 60 * 24));

		ObservableComponent.ValueChangedArgs vcArgs = new ObservableComponent.ValueChangedArgs(this);
		this.time = theTime;

		// The flag is set before applyData, which clamps the value and updates the display fields.
		this.hasCn1TimeValueSet = true;
		this.applyData(n, vcArgs);
	}

	public uk.co.dralaza.mobile.workmobile.evaluator.Number check(uk.co.dralaza.mobile.workmobile.evaluator.Number n) 
	{
		// Clamps the time to the max, or to the min when a max is also set
		try 
		{
			// Converts the day fraction to whole minutes. For example, 0.5208 gives 750, which is
			// hour 12 and min 30. The milliseconds are rounded, so a day fraction that falls just
			// short of a whole minute is not read as the minute before.
			int hour = (int) Math.round(1000.0 * 60.0 * 60.0 * 24.0 * n.getValue()) / 1000 / 60;
			// This is total minutes modulo 60, so 750 gives 30, and hour then becomes 12.
			int min = hour - (hour / 60 * 60);
			hour = hour / 60;	

			int differenceHours = 0;

			if (WorkMobile.isCn1WP8) 
			{
				differenceHours = (int) Application.getHost().getTimezoneOffset();
			}

			// The offset is divided by 3,600,000 using integer division and added to the hour only
			// when the quotient is non-zero.
			int millis = differenceHours;
			millis /= 3600000;

			if (millis != 0) 
			{
				hour = (hour + (millis));
			}

			String hrs = "";
			if (hour <= 9) {
				hrs += "0" + hour;
			} else {
				hrs += hour;
			}

			String str2 = "" + hrs + ".";
			if (min <= 9) 
			{
				str2 += "0" + min;
			} 
			else 
			{
				str2 += min;
			}

			// The time becomes an hh.mm decimal, so 12:05 is 12.05. Because minutes are padded to
			// two digits, numeric order matches clock order.
			double time = Double.parseDouble(str2);

			// origMin holds the Max text and origMax holds the Min text, each with ':' turned into
			// '.', so "17:30" becomes 17.30.
			String origMin = this.getMax();
			String origMax = this.getMin();
			origMin = origMin.replace(':', '.');
			origMax = origMax.replace(':', '.');

			// With no Max set, no clamping is done at all.
			if (origMin.length() <= 0) 
			{
				return n;
			}

			// A time later than Max is replaced by Max's day fraction, with hours and minutes read
			// from Max's "HH:mm" text.
			if (time > Double.parseDouble(origMin)) 
			{
				String hrsString = this.getMax().substring(0, 2);
				String minsString = this.getMax().substring(3);

				hour = Integer.parseInt(hrsString);
				min = Integer.parseInt(minsString);

				millis = ((hour * 60 + min) * 60) * 1000;

				n = new uk.co.dralaza.mobile.workmobile.evaluator.Number((double) millis / (double) (1000 * 60 * 60 * 24));
				return n;
			}

			// This is reached only when the time is not past Max; a time earlier than Min is
			// replaced by Min's day fraction.
			if (origMax.length() > 0) 
			{
				if (time < Double.parseDouble(origMax)) 
				{
					String hrsString = this.getMin().substring(0, 2);
					String minsString = this.getMin().substring(3);

					hour = Integer.parseInt(hrsString);
					min = Integer.parseInt(minsString);

					millis = ((hour * 60 + min) * 60) * 1000;

					n = new uk.co.dralaza.mobile.workmobile.evaluator.Number((double) millis / (double) (1000 * 60 * 60 * 24));
					return n;
				}
			}
		} 
		catch (Exception ex) 
		{
		}

		// Any parse failure inside the try also ends here and returns the input unchanged.
		return n;
	}

	@Override
	protected void clearValue() {
		super.clearValue();
		// time goes back to the default DateTime, and nothing more is stored when that default is
		// null.
		this.time = this.defaultValue;

		if (this.time != null) {
			this.hasCn1TimeValueSet = this.hasCn1TimeValueSet
					&& this.getDefaultValue2() != null
					&& this.getDefaultValue2().length() != 0;

			if (super.isUsingExpression()) {
				storeData(uk.co.dralaza.mobile.workmobile.evaluator.Error.CALC);
			} else {

				// The default becomes a day fraction, so 08:30 gives (28,800,000 + 1,800,000) /
				// 86,400,000 = 0.354.
				long hours = this.defaultValue.getHours() * 60 * 60 * 1000;
				long mins = this.defaultValue.getMinutes() * 60 * 1000;
				DataType dt = new uk.co.dralaza.mobile.workmobile.evaluator.Number((double) (hours + mins) / (double) (1000 * 60 * 60 * 24));
				storeData(dt);
			}
		}
	}

	@Override
	public String getCaptionDecoration() {
		return "";
	}

	public String getCurrentDisplayedTime() {
		String displayedTime = "";

		String hourStr = "", minStr = "";

		hourStr = "" + getDisplayHour();
		minStr = "" + getDisplayMin();

		// Single digits are zero-padded, so display values 9 and 5 give "09:05".
		if (hourStr.length() == 1) {
			hourStr = "0" + hourStr;
		}

		if (minStr.length() == 1) {
			minStr = "0" + minStr;
		}

		displayedTime = hourStr + ":" + minStr;

		return displayedTime;
	}

	@Override
	public final String getData() {
		String retStr = "";

		if (getObservableData() != null
				&& getObservableData() instanceof uk.co.dralaza.mobile.workmobile.evaluator.Number) {

			int hour = 0;
			int minute = 0;

			uk.co.dralaza.mobile.workmobile.evaluator.Number dt = (uk.co.dralaza.mobile.workmobile.evaluator.Number) getObservableData();

			// Whole days are dropped, so 1.25 is read as 0.25, which is 06:00.
			long daysOffset = (long) dt.getValue();
			uk.co.dralaza.mobile.workmobile.evaluator.Number n = new uk.co.dralaza.mobile.workmobile.evaluator.Number(dt.getValue() - daysOffset);

			BigDecimal bd = new WMBigDecimal(24.0 * 60 * 60 * 1000).multiply(new WMBigDecimal(n.getValue()));

			// Milliseconds are rounded up, so a product of 44,999,999.99 becomes 45,000,000 ms,
			// which is 750 minutes, or 12:30.
			int millis = (int) bd.doubleValue();
			// round up
			if (millis != bd.doubleValue()) {
				millis++;
			}

			// total minutes
			millis = millis / 1000 / 60;
			hour = millis / 60;

			// On iOS the hour is replaced by displayHour, and the same shift is added to the total
			// minutes, so the minute part is unchanged.
			if (WorkMobile.isCn1IOS) {
				int adjust = this.displayHour - hour;
				hour += adjust;
				millis += (adjust * 60);
			}
			minute = millis - (hour * 60);

			String hrs = "";
			if (hour < 10) {
				hrs = "0" + hour;
			} else {
				hrs = "" + hour;
			}

			retStr = hrs + ((minute < 10) ? (":0" + minute) : (":" + minute));
		} else {
			// Data that is not a Number, such as an error value, is returned as its text, and null
			// gives "".
			retStr = getObservableData() != null ? getObservableData()
					.toString() : "";
		}

		return retStr;
	}

	public int getDisplayHour() {
		return displayHour;
	}

	public int getDisplayMin() {
		return displayMin;
	}

	@Override
	public final String getMax() {
		// An unset bound gives "", which check treats as no limit.
		return maxTime != null ? formatTimeString(maxTime) : "";
	}

	@Override
	public final String getMin() {
		return minTime != null ? formatTimeString(minTime) : "";
	}

	@Override
	public DataType getObservableData() 
	{
		DataType dataType = super.getObservableData();

		if (dataType instanceof uk.co.dralaza.mobile.workmobile.evaluator.Number) 
		{
			uk.co.dralaza.mobile.workmobile.evaluator.Number local = (uk.co.dralaza.mobile.workmobile.evaluator.Number) dataType;

			DateTime d = new DateTime(local.getDateValue());
			d.setTime(d.getTime());

			// keep only the time of day part
			if (local.getValue() >= 1.0) {
				long timeLong = (long) local.getValue();
				dataType = new uk.co.dralaza.mobile.workmobile.evaluator.Number(local.getValue()
						- timeLong);
			}
		}

		return dataType;
	}

	public DataType getObservableDataNoAdjust() {
		// Returns the stored value with any whole-day part still included.
		return super.getObservableData();
	}

	// --- ACCESSOR METHODS ------- //
	@SuppressWarnings("rawtypes")
	@Override
	public final Class getReturnedDataType() 
	{
		return uk.co.dralaza.mobile.workmobile.evaluator.Number.class;
	}

	@Override
	public final String getReturnedDataTypeString() {
		return "number";
	}

	public DateTime getTime() {
		return this.time;
	}

	public DateTime getTimeMax() {
		return maxTime;
	}

	public DateTime getTimeMin() {
		return minTime;
	}

	public String getTimeString() {
		return formatTimeString(time);
	}

	@Override
	protected DataType normaliseData(DataType dt) {
		return dt;
	}

	@Override
	protected void fireValueChanged(ObservableComponent.ValueChangedArgs args) {
		super.fireValueChanged(args);
	}

	@Override
	protected void applyData(DataType data, ObservableComponent.ValueChangedArgs vcArgs) 
	{
		DateTime date = new DateTime();
		if (data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Number) 
		{
			int hours, mins;
			date = new DateTime();

			// The value is split into whole days and a fraction, and only the fraction is clamped
			// and applied. Data that is not a Number passes to the superclass unchanged.
			long daysOffset = (long) ((uk.co.dralaza.mobile.workmobile.evaluator.Number) data).getValue();
			uk.co.dralaza.mobile.workmobile.evaluator.Number n = new uk.co.dralaza.mobile.workmobile.evaluator.Number(((uk.co.dralaza.mobile.workmobile.evaluator.Number) data).getValue() - daysOffset);

			// if we have a valid value here, we need to make sure it's 
			// within range if we have a min and max specified
			if (n.getValue() < 1) 
			{
				// Clamped to min/max if outside of time range
				n = check(n);

				// The clamped fraction replaces the incoming data, so the superclass stores the
				// clamped value.
				data = n;

				BigDecimal bd = new WMBigDecimal(24.0 * 60 * 60 * 1000).multiply(new WMBigDecimal(n.getValue()));

				int millis = (int) bd.doubleValue();
				// round up
				if (millis != bd.doubleValue()) {
					millis++;
				}

				// total minutes
				millis = millis / 1000 / 60;
				hours = millis / 60;
				mins = millis - (hours * 60);
				
				date.setHours(hours);
				date.setMinutes(mins);
				date.setSeconds(0);
				setDisplayHour(hours);
				setDisplayMin(mins);
			}
			else
			{
				// The remaining fraction is always below 1 for finite input, so only a NaN or
				// infinite value reaches this branch.
				throw new NullPointerException();
			}

		}
		super.applyData(data, vcArgs);
	}

	@Override
	protected final void setValidatedData(DataType data, ObservableComponent.ValueChangedArgs vcArgs) 
	{
		if (data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Number) 
		{
			int offset = 0;

			// Check timezone offset for WPPhone
			if (WorkMobile.isCn1WP8) 
			{
				offset = (int) Application.getHost().getTimezoneOffset();
			}

			// Variance found, recalculate time
			if (offset != 0) 
			{
				// The offset is treated as milliseconds and converted to days, so 3,600,000 gives
				// 1/24, about 0.0417, which is subtracted.
				double extra = (double) offset / 3600000.0 / 24.0;
				double val = ((uk.co.dralaza.mobile.workmobile.evaluator.Number) data).getValue() - extra;
				data = new uk.co.dralaza.mobile.workmobile.evaluator.Number(val);
				super.setValidatedData(data, vcArgs);
				return;
			}
		} 
		else if (data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error) 
		{
			// Error values are dropped here and never reach the superclass.
			return;
		}
		super.setValidatedData(data, vcArgs);
	}

	// Pushes the current value through again, keeping hasCn1TimeValueSet unchanged
	public void markUpdated() 
	{
		boolean blankTime = this.hasCn1TimeValueSet;
		// The current value, with whole days stripped, is sent straight to the superclass, which
		// skips this class's WP8 shift and error filter.
		super.setValidatedData(this.getObservableData(), new ObservableComponent.ValueChangedArgs(
				this));

		this.hasCn1TimeValueSet = blankTime;
	}

	@Override
	public void onUserDataEntered(DateTime value) {
		onValueOverridden();
		// setTime marks the value as set and clamps it through applyData.
		setTime(value);
	}

	public void overwriteExpression() {
		onValueOverridden();
	}

	@Override
	protected void applyExpressionValue(DataType expressionValue,
			ObservableComponent.ValueChangedArgs args) {
		super.applyExpressionValue(expressionValue, args);
		// After an expression result is applied, the time counts as set.
		this.hasCn1TimeValueSet = true;
	}

	@Override
	protected final void setData(String value) 
	{
		super.setData(value);

		DataType dt = uk.co.dralaza.mobile.workmobile.evaluator.Error.parse(value);

		// if the value is not an error marker, parse it as a time
		if (dt == null) 
		{
			// parseTimeString can return null. In that case the setters below throw, the exception
			// is caught and logged, and the null is logged again afterwards.
			DateTime newTime = parseTimeString(value);

			try {
				if (value.indexOf(":") != -1) {
					String hours, mins;

					// The hour comes from the first two characters and the minute from character 3
					// onward, so "07:45" gives 7 and 45.
					hours = value.substring(0, 2);
					mins = value.substring(3);

					setDisplayHour(Integer.parseInt(hours));
					setDisplayMin(Integer.parseInt(mins));

					newTime.setHours(getDisplayHour());
					newTime.setMinutes(getDisplayMin());
				}
				setTime(newTime);
			} catch (Exception e) {
				Application.log(1000, "Invalid time value: " + value);
			}

			if (newTime == null) {
				Application.log(900,
						"TimeModel failed to parse value from setData(): \""
								+ value + "\"");
			}
		} else {
			// An error-marker string is applied as that error value, without any time parsing.
			applyData(dt, new ObservableComponent.ValueChangedArgs(this));
		}
	}

	// Allows overriding of time display
	public void setDisplayHour(int hour) {
		this.displayHour = hour;
	}

	public void setDisplayMin(int min) {
		this.displayMin = min;
	}

	public void setTimeDirect(DateTime timeValue) {
		// The timestamp is stored through storeData without applyData, so no clamping, display
		// update or value-change args are applied.
		DataType dd = uk.co.dralaza.mobile.workmobile.evaluator.Number.createForDate(timeValue.getTime());

		this.time = timeValue;
		this.storeData(dd);
	}
}
