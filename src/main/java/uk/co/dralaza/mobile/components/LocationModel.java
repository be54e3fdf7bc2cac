package uk.co.dralaza.mobile.components;

import java.util.Enumeration;
import java.util.TimeZone;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.DataEntryLocationListener;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Map;
import uk.co.dralaza.mobile.workmobile.evaluator.MapParseException;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * A model for location control.
 * 
 */
public final class LocationModel extends DataComponentModel implements 
        ComponentWithHiddenProperty, DataEntryLocationListener, ComponentWithButton, 
        UserEditableField {    
    
    /**
     * TYPE_ID is set to the same value in the constructor, so the two must be changed together.
     */
    public static final int ID = 19;
    // Quality levels.
    public static final int QUALITY_LOWEST = 0;
    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_MEDIUM = 2;
    public static final int QUALITY_HIGH = 3;
    public static final int QUALITY_HIGHEST = 4;

    private static final int DECIMALS_ACCURACY = 1;
    /**
     * formatNumber cuts coordinates to this many decimals without rounding, so 51.123456 shows as
     * 51.12345.
     */
    private static final int DECIMALS_COORDINATES = 5;
    /**
     * Used both when building and when parsing the map, so stored values only parse back while
     * this name is unchanged.
     */
    private static final String MAP_NAME = "location";

    /**
     * These keys are the field names in the serialized location, so renaming one stops older
     * stored values from being read.
     */
    private static final Text KEY_STATUS_ID = new Text("status");
    private static final Text KEY_LATITUDE = new Text("latitude");
    private static final Text KEY_LONGITUDE = new Text("longitude");
    private static final Text KEY_RADIUS = new Text("radius");
    private static final Text KEY_SOURCE = new Text("source");
    private static final Text KEY_HDOP = new Text("hdop");
    private static final Text KEY_ALTITUDE = new Text("altitude");
    private static final Text KEY_VERTICAL_RADIUS = new Text("vradius");
    private static final Text KEY_VDOP = new Text("vdop");
    private static final Text KEY_TIME = new Text("time");
    private static final Text KEY_TDOP = new Text("tdop");
    
    private boolean isCaptured;
    private LocationInformation locationInfo;
    private final Vector buttonTextListeners = new Vector();
    private boolean mobileUserEditable = true;


    /**
     * Constructor.
     * @param def The definition for this component.
     */
    public LocationModel(ComponentDefinition def) {        
        super(def);

        TYPE_ID = 19;

        // While syncing, locationInfo stays null until setData supplies a value, so methods that
        // read it must not run before then.
        if (!WMSyncManager.isSyncing()) {
            clearValue();
        }
    }
        
    /**
     * Creates a new LocationInformation object from an evaluator Map object.
     * @param map The map object to be transformed.
     * @return The resulting location information.
     */
    private static LocationInformation createLocationInfo(Map map) {
        // Status, latitude, longitude and radius are required: a missing or non-numeric value
        // throws IllegalArgumentException. The optional keys below are only set when present.
        LocationInformation result = new LocationInformation(); 
        result.setStatus(getMapValueInt(KEY_STATUS_ID, map));        
        result.setLatitude(getMapValueDouble(KEY_LATITUDE, map));
        result.setLongitude(getMapValueDouble(KEY_LONGITUDE, map));
        result.setAccuracy(getMapValueDouble(KEY_RADIUS, map));        
        

        if (map.containsKey(KEY_SOURCE)) {
            
            result.setSources(getMapValueInt(KEY_SOURCE, map));
        }

        if (map.containsKey(KEY_HDOP)) {
            
            result.setHdop(getMapValueDouble(KEY_HDOP, map));
        }

        if (map.containsKey(KEY_ALTITUDE)) {
            
            result.setAltitude(getMapValueDouble(KEY_ALTITUDE, map));
        }

        if (map.containsKey(KEY_VERTICAL_RADIUS)) {
            
            result.setVerticalAccuracy(getMapValueDouble(KEY_VERTICAL_RADIUS, map));
        }

        if (map.containsKey(KEY_VDOP)) {
            
            result.setVdop(getMapValueDouble(KEY_VDOP, map));
        }

        if (map.containsKey(KEY_TIME)) {
            
            // The time text is read in the device's default time zone.
            result.setTime(new DateTime(getMapValueString(KEY_TIME, map), TimeZone.getDefault()));
        }

        if (map.containsKey(KEY_TDOP)) {
            
            result.setTdop(getMapValueDouble(KEY_TDOP, map));
        }        
        
        return result;
    }

    /**
     * Creates an evaluator Map object from a LocationInfromation object.
     * @param location The location data instance to transform.
     * @return The resulting map object.
     */
    private static Map createMap(LocationInformation location) {
        String stringContent;
        // The capacity of 11 is the number of keys that can be stored.
        Map result = new Map(MAP_NAME, 11);

        // Mandatory values:
        result.put(KEY_STATUS_ID, new Text("" + location.getStatus()));
        result.put(KEY_LATITUDE, new Text("" + location.getLatitude()));
        result.put(KEY_LONGITUDE, new Text("" + location.getLongitude()));
        result.put(KEY_RADIUS, new Text("" + location.getAccuracy()));

        // Optional values:
        if (location.hasSources()) {
            
            result.put(KEY_SOURCE, new Text("" + location.getSources()));
        }
        if (location.hasHdop()) {

            result.put(KEY_HDOP, new Text("" + location.getHdop()));
        }
        if (location.hasAltitude()) {
            result.put(KEY_ALTITUDE, new Text("" + location.getAltitude()));
        }
        if (location.hasVerticalAccuracy()) {
            result.put(KEY_VERTICAL_RADIUS, new Text("" + location.getVerticalAccuracy()));
        }
        if (location.hasVdop()) {
            result.put(KEY_VDOP, new Text("" + location.getVdop()));
        }
        if (location.hasTime()) {

            stringContent = location.getTime().toLocaleString();

            result.put(KEY_TIME, new Text(stringContent));
        }
        if (location.hasTdop()) {
            
            result.put(KEY_TDOP, new Text("" + location.getTdop()));
        }
        
        return result;
    }

    /**
     * Deserializes a location into a LocationInformation object.
     * @param serializedLocation The string to deserialize.
     * @return The resulting data instance.
     */
    public static LocationInformation deserializeLocation(String serializedLocation) 
    throws MapParseException {        
        LocationInformation result;
        // Throws MapParseException on malformed text, and IllegalArgumentException when a required
        // key is missing or not a number.
        Map locationMap = Map.parseXml(serializedLocation, MAP_NAME);

        result = createLocationInfo(locationMap);

        return result;
    }    

    /**
     * Formats a number to String with n decimals.
     * @param input The double to convert/format.
     * @param decimals The decimals.
     * @return The formatted double as String.
     */
    private static String formatNumber(double input, int decimals) {
        // Pads with zeros and then truncates, never rounds. With 5 decimals, "12.3" becomes
        // "12.30000". With 1 decimal, 2.96 becomes "2.9".
        String result = Double.toString(input);
        int decimalPos = result.indexOf('.');

        if (decimalPos != -1) {

            while (result.length() - decimalPos < decimals + 1) {

                result += "0";
            }

            result = result.substring(0, decimalPos + decimals + 1);
        }

        return result;
    }

    /**
     * Maps the accuracy of a LocationInformation object to a quality constant.
     * @param location The data instance to examine.
     * @return The resulting quality.
     */
    public static int getAccuracyQuality(LocationInformation location) {
        final int result;
        double accuracy = location.getAccuracy();

        // An invalid location is always rated lowest, whatever its accuracy holds.
        if (!location.isValid()) {

            // Try to prevent from returning invalid/defaultized results.
            result = QUALITY_LOWEST;

        } else if (accuracy < 3) {

            result = QUALITY_HIGHEST;

        } else if (accuracy < 6) {

            result = QUALITY_HIGH;

        } else if (accuracy < 15) {

            result = QUALITY_MEDIUM;

        } else {

            result = QUALITY_LOW;
        }

        return result;
    }

    /**
     * Returns the formatted accuracy.
     * @param location The data instance to examine.
     * @return The formatted accuracy text.
     */
    public static String getAccuracyString(LocationInformation location) {
        String result = Application.getText("APP_LOCATION_GPS_VALUE_ACCURACY");
        
        return TextHelper.formatMessage(result, formatNumber(location.getAccuracy(), DECIMALS_ACCURACY));
    }

    /**
     * Returns the formatted value latitude.
     * @param location The data instance to examine.
     * @return The formatted latitude text.
     */
    public static String getLatitudeString(LocationInformation location) {
        String result = Application.getText("APP_LOCATION_GPS_VALUE_LATITUDE");
        
        return TextHelper.formatMessage(result, formatNumber(location.getLatitude(), DECIMALS_COORDINATES));
    }

    /**
     * Returns the formatted value longitude.
     * @param location The data instance to examine.
     * @return The formatted longitude text.
     */
    public static String getLongitudeString(LocationInformation location) {
        String result = Application.getText("APP_LOCATION_GPS_VALUE_LONGITUDE");
        
        return TextHelper.formatMessage(result, formatNumber(location.getLongitude(), DECIMALS_COORDINATES));
    }

    /**
     * Parses a double literal from the map and validates the value refered by
     * the given key.
     * @param key The item key.
     * @param value The map containing the specified key.
     * @return The validated, parsed value.
     * @throws IllegalArgumentException - on any failures.
     */
    private static double getMapValueDouble(Text key, Map value) {        
        final double result;

        // A missing key and a bad number both end as IllegalArgumentException, so callers handle
        // one exception type.
        if (!value.containsKey(key)) {
            throw new IllegalArgumentException("Couldn't find required key: \"" + key + "\"");
        }

        try {            
            result = Double.parseDouble(value.get(key).getValue());
            
        } catch (NumberFormatException ex) {

            final String message = "Invalid data for key: \"" + key + "\"=\"" + value.get(key) + "\"";

            throw new IllegalArgumentException(message);
        }

        return result;
    }

    /**
     * Parses an integer literal from the map and validates the value refered by
     * the given key.
     * @param key The item key.
     * @param value The map containing the specified key.
     * @return The validated, parsed value.
     * @throws IllegalArgumentException - on any failures.
     */
    private static int getMapValueInt(Text key, Map value) {
        int result;

        if (!value.containsKey(key)) {
            throw new IllegalArgumentException("Couldn't find required key: \"" + key + "\"");
        }        

        try {
            
            result = Integer.parseInt(value.get(key).getValue());
            
        } catch (NumberFormatException ex) {

            final String message = "Invalid data for key: \"" + key + "\"=\"" + value.get(key) + "\"";

            throw new IllegalArgumentException(message);
        }

        return result;
    }

    /**
     * Returns the literal refered by the given key and validates the presence of
     * said entry.
     * @param key The item key.
     * @param value The map containing the specified key.
     * @return The literal.     
     */
    private static String getMapValueString(Text key, Map value) {
        String result;

        if (!value.containsKey(key)) {
            throw new IllegalArgumentException("Couldn't find required key: \"" + key + "\"");
        }

        try {

            result = value.get(key).getValue();

        } catch (NumberFormatException ex) {

            final String message = "Invalid data for key: \"" + key + "\"=\"" + value.get(key) + "\"";

            throw new IllegalArgumentException(message);
        }        
        
        return result;
    }

    /**
     * Retrieves a short descriptive text for the status of a location control.
     * @param location The location instance to examine.
     * @return The resulting text.
     */
    public static String getStatusDescription(LocationInformation location) {
        final String result;
        int status = location.getStatus();

        // Known statuses are 0 to 4, where 3 is "not captured" and 4 is "captured". Any other
        // value throws.
        switch (status) {

            case LocationInformation.STATUS_NO_SIGNAL:

                result = Application.getText("APP_LOCATION_GPS_VALUE_STATUS_NO_SIGNAL");

                break;

            case LocationInformation.STATUS_NO_LOCATOR:

                result = Application.getText("APP_LOCATION_GPS_VALUE_STATUS_NO_LOCATOR");

                break;

            case LocationInformation.STATUS_LOCATOR_REFUSED:

                result = Application.getText("APP_LOCATION_GPS_VALUE_STATUS_LOCATOR_REFUSED");

                break;

            case LocationInformation.STATUS_NOT_CAPTURED:

                result = Application.getText("APP_LOCATION_GPS_VALUE_STATUS_NOT_CAPTURED");

                break;

            case LocationInformation.STATUS_CAPTURED:

                result = Application.getText("APP_LOCATION_GPS_VALUE_STATUS_CAPTURED");

                break;

            default:

                throw new IllegalStateException("Unknown location status, id=" + location.getStatus());
        }

        return result;
    }

    /**
     * Maps the status of a LocationInformation object to a quality constant.
     * @param location The data instance to examine.
     * @return The resulting quality.
     */
    public static int getStatusQuality(LocationInformation location) {
        final int result;

        // Only a captured location counts as good quality. Every other status, valid or not, is
        // lowest.
        switch (location.getStatus()) {

            // Captured.
            case LocationInformation.STATUS_CAPTURED:

                result = QUALITY_HIGHEST;
                
                break;

            default:

                result = QUALITY_LOWEST;

                break;
        }

        return result;
    }

    /**
     * Serializes a LocationInformation object into a string.
     * @param location The data instance to be serialized.
     * @return The resulting string.
     */
    public static String serializeLocation(LocationInformation location) {
        String result;
        Map locationMap;

        locationMap = createMap(location);
        // deserializeLocation takes the reverse path through Map.parseXml with the same map name.
        result = locationMap.toString();

        return result;
    }
            
    /**
     * Add's callback listener for this model.
     * @param listener The listener implementation.
     * @see Also: removeButtonTextListener().
     */
    @Override
    public void addButtonTextListener(ButtonTextListener listener) {
        
        // Duplicates are ignored, so each listener is told of a change only once.
        if (!buttonTextListeners.contains(listener)) {
            buttonTextListeners.addElement(listener);
        }
    }
    
    /**
     * {@inheritDoc}     
     */
    @Override
    protected void clearValue() {
        
        // A cleared control still holds status 3 and the four required keys, so its stored map
        // always parses back.
        locationInfo = new LocationInformation();
        
        // Not captured.
        locationInfo.setStatus(LocationInformation.STATUS_NOT_CAPTURED);        
        
        storeData(createMap(locationInfo));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getButtonText() {
        // Only status 4 shows the "taken" text. Every other status asks the user to take a
        // location.
        String key = locationInfo.getStatus() == LocationInformation.STATUS_CAPTURED ? "APP_LOCATION_GPS_TAKEN" : "APP_LOCATION_GPS_TAKE";
                
        return Application.getText(key);
    }
    
    /** {@inheritDoc} */
    @Override
    public String getData() {
                
        return super.getData();
    }
    
    /**
     * Returns a short labelish text for use in data views.
     * @return The label text.
     */
    public final String getDataLabelText() {
        final String result;
        
        // getStatusDescription throws for statuses outside 0 to 4, so an unknown status fails here
        // too.
        if (locationInfo.getStatus() != LocationInformation.STATUS_CAPTURED) {
                        
            result = getStatusDescription(locationInfo);
            
        } else {
            
            // Longitude comes before latitude in this label.
            result = getLongitudeString(locationInfo) + ", " + getLatitudeString(locationInfo) + ", Acc.=" + getAccuracyString(locationInfo);
        }
                
        return result;        
    }

    /**
     * Returns the most recent cached instance of a location controls contents.
     * @return The data instance.
     */
    public final LocationInformation getLocationInfo() {
        
        return locationInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class getReturnedDataType() {
        
        return Map.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getReturnedDataTypeString() {
        
        return "map";
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    protected DataType normaliseData(DataType input) {

        Map value = (Map) input;
                
        // Refresh data.
        locationInfo = new LocationInformation(createLocationInfo(value));

        return input;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserEditable() {

        // Anything in the sent folder is read-only, whatever mobileUserEditable holds.
        if (MainMenuScreen.inSentFolder()) {

            return false;
        }

        return mobileUserEditable;
    }

    /**
     * Returns the current value for if the location component has been triggered
     * @return Whether the location has been captured.
     */
    public boolean locationCaptured() {
        
        return locationInfo.getStatus() == LocationInformation.STATUS_CAPTURED;
    }

    /**
     * {@inheritDoc}
     * @throws IllegalStateException - may not be used in location control!
     */
    @Override
    public void onButtonTriggered() {

        throw new IllegalStateException("Not yet implemented for Location controls.");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onUserDataEntered(LocationInformation value) {
             
        // locationInfo is set before applyData, so anything triggered by the change reads the new
        // status.
        locationInfo = new LocationInformation(value);

        applyData(createMap(value), new ObservableComponent.ValueChangedArgs(this));
    }

    /**
     * Remove's given (assumedly listener) from listeners.
     * @param listener The listener implementation to remove.
     * @see Also: addButtonTextListener().
     */
    @Override
    public void removeButtonTextListener(ButtonTextListener listener) {
                
        buttonTextListeners.removeElement(listener);
    }       

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setData(String mapContent) {
        String buttonText;

        // The old button text is taken before the data changes, so listeners are told only when
        // the text really changes. The catch covers a null locationInfo when the constructor
        // skipped clearValue during a sync.
        try {
            
            buttonText = getButtonText();
            
        } catch (Exception ex) {

            buttonText = "";
            
        }

        super.setData(mapContent);
                                
        // Null or empty content leaves locationInfo as it was.
        if (mapContent != null && mapContent.length() != 0) {
        
            try {
                
                Map value = Map.parseXml(mapContent, MAP_NAME);
                    
                // A map with no status key leaves the previous locationInfo in place.
                if (value.containsKey(new Text("status"))) {
                    
                    locationInfo = createLocationInfo(value);
                        
                    applyData(value, new ObservableComponent.ValueChangedArgs(this));
                }
                                                  
            } catch (MapParseException ex) {
                
                // Parse failures are only logged. An IllegalArgumentException from
                // createLocationInfo is not caught and leaves this method.
                Application.log(900, "LocationModel failed to parse value from setData(): \"" +
                        mapContent + "\"", ex);            
            }
        }
                        
        // Declared final so the Runnable below can capture it.
        final String result = locationInfo != null ? getButtonText() : "";
        
        if (!result.equals(buttonText)) {
            
            // Listeners are called on the UI thread. The list is read when the task runs, so
            // listeners added or removed before then are taken into account.
            Application.getDisplayManager().runUITask(new Runnable() {
                @Override
                public void run() {
                    
                    Enumeration values = buttonTextListeners.elements();
                    
                    while (values.hasMoreElements()) {
                        
                        ButtonTextListener listener = (ButtonTextListener) values.nextElement();
                        
                        listener.onButtonTextChanged(result);
                    }
                }
            });
        }        
    } 
            
    /**
     * {@inheritDoc}
     */
    @Override
    public void setMobileUserEditable(boolean mobileUserEditable) {
        
        // In the sent folder the flag is always stored as false, whatever argument is passed.
        this.mobileUserEditable = !MainMenuScreen.inSentFolder() && mobileUserEditable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNativePeer(ComponentPeer value) {
        super.setNativePeer(value);
        
        // A peer that shows the button text is registered automatically. A repeated call with the
        // same peer adds it only once.
        if (value instanceof ButtonTextListener) {
            addButtonTextListener((ButtonTextListener) value);
        }
    }
}
