/*
 * Holds a timestamp field's value: a device date and time captured once, or parsed from stored
 * text, kept as a number whose whole part comes from the date conversion and whose fractional part
 * is the time of day divided by 86,400,000 ms. capture() and setData() both build that number and
 * pass it to setValidatedData(). The captured flag gates getData() and getButtonText(), which
 * render dtValue as text. Button text listeners, including a native peer that implements
 * ButtonTextListener, are told of new text only when setData() receives non-empty input.
 */
package uk.co.dralaza.mobile.components;

import java.math.BigDecimal;
import java.util.Calendar;

import ixrifen.math.WMBigDecimal;
import ixrifen.math.WMRoundingMode;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * TimeStamp Component Model
 */
public final class TimeStampModel extends ExpressionComponentModel implements ComponentWithHiddenProperty, ComponentWithButton {

    public static final int ID = 25;
    private DateTime dtValue;
    /**
     * Set by capture(), by setData() with non-empty input and by setIsCaptured(); cleared by
     * initData() and clearValue(). While false, getData() returns an empty string and the button
     * shows the capture prompt.
     */
    boolean captured = false;

    // Button text change support
    private final Vector buttonTextListeners = new Vector();

    /**
     * Creates a new instance of TimeStampModel
     */
    public TimeStampModel(ComponentDefinition definition) {
        super(definition);
        this.TYPE_ID = ID;

        // While a sync is running the initial data store is skipped, but the validated value below
        // is still reset to zero in both cases.
        if (!WMSyncManager.isSyncing()) {
            initData();
        }

        setValidatedData(new uk.co.dralaza.mobile.workmobile.evaluator.Number(0.0),
                new ObservableComponent.ValueChangedArgs(this));

    }

    /**
     * Stores a zero date number and forgets any captured time, leaving the field uncaptured.
     */
    private void initData() {
        storeData(uk.co.dralaza.mobile.workmobile.evaluator.Number.createForDate(0L));
        dtValue = null;
        this.captured = false;
    }

    @Override
    public void addButtonTextListener(ButtonTextListener listener) {
        // Duplicates are ignored, so a peer registered again through setNativePeer() is still
        // notified once per change.
        if (!buttonTextListeners.contains(listener)) {
            buttonTextListeners.addElement(listener);
        }
    }

    /**
     * Capture the current date and time from the device
     */
    public void capture() {
        // Only the first call does anything; later calls keep the first captured time until
        // clearValue() or initData() resets the flag.
        if (!captured) {
            this.dtValue = DateTime.now();

            // These are kept so the final value uses the seconds and milliseconds of the
            // DateTime.now() reading.
            int sec = dtValue.getSeconds();
            int milli = dtValue.getMilliSeconds();

            java.util.Calendar cal = java.util.Calendar.getInstance();
            DateTime newDT = new DateTime();

            //Here, only Hours and Minutes are set, seconds and milliseconds are set at the end...
            newDT.setHours(cal.get(Calendar.HOUR_OF_DAY));
            newDT.setMinutes(cal.get(Calendar.MINUTE));

            Application.getHost().getDeviceLocale();
            boolean isCn1IOS = WorkMobile.isCn1IOS;

            this.dtValue = newDT;
            this.dtValue.setSeconds(sec);
            this.dtValue.setMilliSeconds(milli);

            // On the WP8 build the correction below is skipped, so dtValue keeps the hours and
            // minutes read from Calendar.
            if (WorkMobile.isCn1WP8) {
                Application.getHost().getTimezoneOffset();
            } else {
                // Shift the time by the difference introduced by the date conversion
                int hrOffset = dtValue.getHours();
                int mintsOffset = dtValue.getMinutes();

                // The date goes through createForDate() and back into a DateTime, and any hour or
                // minute difference between the two is added to dtValue; for example, if 14:30
                // comes back as 15:30, dtValue moves forward one hour to 15:30.
                long longVal = uk.co.dralaza.mobile.workmobile.evaluator.Number.createForDate(dtValue.getTime()).getDateValue();
                DateTime date1 = new DateTime(longVal);
                int hrOffset1 = date1.getHours();
                int mintsOffset1 = date1.getMinutes();

                dtValue.setHours(dtValue.getHours() + (hrOffset1 - hrOffset));
                dtValue.setMinutes(dtValue.getMinutes() + (mintsOffset1 - mintsOffset));
            }

            // Only the whole-day part of this number is kept below; the time of day is rebuilt
            // from dtValue's hours and minutes plus the saved sec and milli.
            uk.co.dralaza.mobile.workmobile.evaluator.Number dateNumber = uk.co.dralaza.mobile.workmobile.evaluator.Number.createForDate(dtValue.getTime());

            long milliSeconds = 0;
            int hours = dtValue.getHours();
            int minutes = dtValue.getMinutes();
            // For 14:30:15.250 the total is 50,400,000 + 1,800,000 + 15,000 + 250 = 52,215,250 ms.
            // The largest hour term, 23 hours, is 82,800,000, which fits in int arithmetic.
            milliSeconds += hours * 60 * 60 * 1000;
            milliSeconds += minutes * 60 * 1000;
            milliSeconds += sec * 1000;
            milliSeconds += milli;

            double timeOfDayMillis = (double) milliSeconds;

            //fraction of a day in the milliseconds
            BigDecimal dayFraction = new WMBigDecimal(timeOfDayMillis).divide(new WMBigDecimal(8.64E07), 10, WMRoundingMode.HALF_UP);
            // Dividing by 86,400,000 ms per day to 10 places with HALF_UP turns 52,215,250 into
            // 0.6043431713. The cast to long truncates the date number toward zero, so the stored
            // value is whole days plus this fraction.
            double day = (long) dateNumber.getValue();

            setValidatedData(new uk.co.dralaza.mobile.workmobile.evaluator.Number(day + dayFraction.doubleValue()),
                    new ObservableComponent.ValueChangedArgs(this));

            // The flag is set only after the value is stored; onUserDataEntered() then reports the
            // change as an override.
            captured = true;
            onUserDataEntered(null);
        }
    }

    @Override
    protected void clearValue() {
        // Only the flag is reset; dtValue and the stored number stay as they were, but getData()
        // returns an empty string and the button shows the capture prompt until the next capture
        // or setData().
        captured = false;
    }

    @Override
    public final String getButtonText() {
        String buttonText;
        try {
            // The captured text has 'T' replaced by a space, is formatted into the
            // APP_TIMESTAMP_DATA message and is cut at the first '.'. With no '.', substring(0,
            // -1) throws and the catch returns the capture prompt, as it does for any other
            // exception.
            if (isCaptured()) {
                String sMsg = TextHelper.formatMessage(Application.getText("APP_TIMESTAMP_DATA"), getData().replace('T', ' '));
                int pos = sMsg.indexOf('.');
                buttonText = sMsg.substring(0, pos);
            } else {
                buttonText = Application.getText("APP_TIMESTAMP_CAPTURE");
            }
            return buttonText;
        } catch (Exception e) {
            return Application.getText("APP_TIMESTAMP_CAPTURE");
        }
    }

    @Override
    public String getData() {
        // When captured, the result is dtValue's own string form; an exception leaves it empty, as
        // does an uncaptured field.
        String returnString = "";
        try {
            if (captured) {
                String sMsg = TextHelper.formatMessage(Application.getText("APP_TIMESTAMP_DATA"), dtValue.toString());
                int pos = sMsg.indexOf('.');
                returnString = sMsg.substring(0, pos);
            }
            if (captured) {
                returnString = dtValue.toString();
            }
        } catch (Exception e) {
        }
        return returnString;
    }

    @Override
    public Class getReturnedDataType() {
        return uk.co.dralaza.mobile.workmobile.evaluator.Number.class;
    }

    @Override
    public final String getReturnedDataTypeString() {
        return "number";
    }

    public boolean isCaptured() {
        return captured;
    }

    /**
     * From the capture button being triggered via the UI.
     */
    @Override
    public void onButtonTriggered() {
        throw new IllegalStateException("Not yet implemented for TimeStamp controls.");
    }

    /**
     * The location argument is ignored; capture() passes null.
     */
    public void onUserDataEntered(LocationInformation li) {
        onValueOverridden();
    }

    @Override
    public void removeButtonTextListener(ButtonTextListener listener) {
        buttonTextListeners.removeElement(listener);
    }

    @Override
    protected void setData(String input) {
        // The superclass sees the raw input first; empty input stops here, leaving captured and
        // the validated value unchanged.
        super.setData(input);
        if (input.length() != 0) {
            captured = true;

            // Unlike capture(), milliseconds are not added and the fraction is a plain double
            // division, so an input at 06:00:00 adds 21,600,000 / 86,400,000 = 0.25 to the
            // truncated day number.
            DateTime dt = new DateTime(input);
            uk.co.dralaza.mobile.workmobile.evaluator.Number dateNumber = uk.co.dralaza.mobile.workmobile.evaluator.Number.createForDate(dt.getTime());

            long milliSeconds = 0;
            int hours = dt.getHours();
            int minutes = dt.getMinutes();
            int seconds = dt.getSeconds();
            milliSeconds += hours * 60 * 60 * 1000;
            milliSeconds += minutes * 60 * 1000;
            milliSeconds += seconds * 1000;


            setValidatedData(new uk.co.dralaza.mobile.workmobile.evaluator.Number((long) dateNumber.getValue() + (double) (milliSeconds) / (double) (24 * 60 * 60 * 1000)),
                    new ObservableComponent.ValueChangedArgs(this));


            if (!input.equals("")) {
                dtValue = new DateTime(input);
                notifyObservers(new ObservableComponent.ValueChangedArgs(this));

                captured = true;

                // Each listener gets the text from a fresh getButtonText() call, built from the
                // dtValue just parsed.
                for (int i = 0; i < buttonTextListeners.size(); i++) {
                    ((ButtonTextListener) buttonTextListeners.elementAt(i))
                            .onButtonTextChanged(getButtonText());
                }
            }

        }
    }

    public void setIsCaptured() {
        captured = true;
    }

    @Override
    public void setNativePeer(ComponentPeer nativePeer) {
        super.setNativePeer(nativePeer);
        // A peer that implements ButtonTextListener is registered automatically, so it hears of
        // text changes made by setData().
        if (nativePeer instanceof ButtonTextListener) {
            addButtonTextListener((ButtonTextListener) nativePeer);
        }
    }

}
