package uk.co.dralaza.mobile.location;

import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * A LocationInformation provides information about a location.  Sources of
 * information include GPS, WiFi hotspots, and cell IDs.  Certain other bits
 * of information can be present, such as altitude, dilutions of precision
 * and the time of fix.
 *
 */
public final class LocationInformation {
// constants
    /** Not captured - no signal */
    public static final int STATUS_NO_SIGNAL       = 0;
    /** Not captured - no locator */
    public static final int STATUS_NO_LOCATOR      = 1;
    /** Not captured - locator refused */
    public static final int STATUS_LOCATOR_REFUSED = 2;
    /** Captured */
    public static final int STATUS_CAPTURED        = 4;
    /** Not captured - unknown issue */
    public static final int STATUS_NOT_CAPTURED    = 3;

    /** unknown source */
    public static final int SOURCE_UNKNOWN = 0x0;
    /** GPS */
    public static final int SOURCE_GPS     = 0x1;
    /** cell ID */
    public static final int SOURCE_CELL_ID = 0x2;
    /** WiFi hotspot */
    public static final int SOURCE_WIFI    = 0x4;
    /** other <em>(not one of the above)</em> */
    public static final int SOURCE_OTHER   = 0x8;
    /** Mock or test location not from a real device source. */
    public static final int SOURCE_MOCK   = 0x10;
    
    /** XMl attribute name for status */
    private static final Text XML_ATTRIB_STATUS   = new Text("status");
    /** XMl attribute name for latitude */
    private static final Text XML_ATTRIB_LATITUDE = new Text("latitude");
    /** XMl attribute name for longitude */
    private static final Text XML_ATTRIB_LONGITUDE= new Text("longitude");
    /** XMl attribute name for accuracy */
    private static final Text XML_ATTRIB_ACCURACY = new Text("radius");

    /**
     * Element name used by toXmlString.
     */
    private static final String XML_TAG_NAME = "location";
    
    /** latitude */
    private double latitude;
    /** longitude */
    private double longitude;
    /** horizontal accuracy */
    private double accuracy;
    /** altitude */
    private double altitude;
    /** horizontal dilution of precision (HDOP) */
    private double hdop;
    /** vertical accuracy */
    private double verticalAccuracy;
    /** vertical dilution of precision (VDOP) */
    private double vdop;
    /** time dilution of precision (TDOP) */
    private double tdop;
    /** time of fix */
    private DateTime time;
    /** fields used to store sources of data */
    private int sources;
    /** has altitude value */
    private boolean hasAltitude;
    /** has HDOP value */
    private boolean hasHdop;
    /** has vertical accuracy value */
    private boolean hasVerticalAccuracy;
    /** has VDOP value */
    private boolean hasVdop;
    /** has time of fix value */
    private boolean hasTime;
    /** has TDOP value */
    private boolean hasTdop;
    /** has source information */
    private boolean hasSource;
    /** instance status */
    private int status;

    /**
     * Constructs a new LocationInformation object, with the latitude,
     * longitude, and accuracy set to the provided values, and the status set
     * to <tt>STATUS_CAPTURED</tt>.
     */
    public LocationInformation(double latitude,
                               double longitude,
                               double accuracy) {
        // Marks the fix as captured. The optional fields keep their has-flags false, and sources
        // is SOURCE_UNKNOWN with hasSource false.
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        status = STATUS_CAPTURED;
    }
    
    /**
     * Constructs a new instance (a copy actually) based on the specified.
     */
    public LocationInformation(LocationInformation base) {
        // Copies every field and its has-flag. The DateTime is copied by reference, so the copy
        // and base share the same time object.
        this.latitude = base.latitude;
        this.longitude = base.longitude;
        this.accuracy = base.accuracy;
        this.status = base.status;
        
        this.sources = base.sources;
        this.hasSource = base.hasSource;
        
        this.hdop = base.hdop;
        this.hasHdop = base.hasHdop;
        this.altitude = base.altitude;
        this.hasAltitude = base.hasAltitude;
        this.verticalAccuracy = base.verticalAccuracy;
        this.hasVerticalAccuracy = base.hasVerticalAccuracy;
        this.vdop = base.vdop;
        this.hasVdop = base.hasVdop;
        this.time = base.time;
        this.hasTime = base.hasTime;
        this.tdop = base.tdop;
        this.hasTdop = base.hasTdop;
    }
    
    /**
     * Constructs an empty LocationInformation object.
     */
    public LocationInformation() {
        // Status is no signal and the coordinates stay at 0.0. isValid is false until the status
        // changes.
        status = STATUS_NO_SIGNAL;
    }
    
    /**
     * Returns true if the status, latitude, longitude and accuracy are the
     * same for the supplied object
     * @param obj the object to compare with
     * @return true if the objects are the same, false if the objects are
     *         different or obj is null
     */
    @Override
    public boolean equals(Object obj) {
        // Only status, accuracy, latitude and longitude take part. Altitude, the DOP values, time
        // and sources are ignored.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LocationInformation other = (LocationInformation) obj;
        if (status != other.status) {
            return false;
        }
        // With doubleToLongBits, NaN equals NaN, but 0.0 and -0.0 are different.
        if (Double.doubleToLongBits(accuracy) != 
            	Double.doubleToLongBits(other.accuracy)) {
            return false;
        }
        if (Double.doubleToLongBits(latitude) != 
            	Double.doubleToLongBits(other.latitude)) {
            return false;
        }
        if (Double.doubleToLongBits(longitude) !=
        	Double.doubleToLongBits(other.longitude)) {
        	return false;
        }

        return true;
    }
    
    /**
     * Returns the accuracy of this location information
     * 
     * @return  accuracy   the estimated accuracy based on the location /source
     * used, of this location.
     */
    public double getAccuracy() {
        return accuracy;
    }
    
    /**
     * Returns the altitude
     * @return  altitude  the altitude
     */
    public double getAltitude() {
        return altitude;
    }
    
    /**
     * Returns the horizontal dilution of precision (HDOP).
     * @return  hdop  the horizontal dilution
     */
    public double getHdop() {
        return hdop;
    }
    
    /**
     * Returns the latitude
     * @return  latitude the latitude
     */
    public double getLatitude() {
        return latitude;
    }
    
    /**
     * Returns the longitude
     * @return  longitude the longitude
     */
    public double getLongitude() {
        return longitude;
    }
    
    /**
     * Returns a bit field indicating the sources of the location information.
     * 
     * @return the sources, a combination of <tt>SOURCE_GPS</tt>,
     * <tt>SOURCE_CELL_ID</tt>, <tt>SOURCE_WIFI</tt>, <tt>SOURCE_OTHER</tt>
     * and <tt>SOURCE_MOCK</tt>, or <tt>SOURCE_UNKNOWN</tt>
     */
    public int getSources() {
        return sources;
    }
    
    /**
     * Get the status code for this LocationInformation.  This should indicate
     * whether or not a valid location result is available.
     *
     * @return the status, one of <tt>STATUS_NO_SIGNAL</tt>,
     * <tt>STATUS_NO_LOCATOR</tt>,
     * <tt>STATUS_LOCATOR_REFUSED</tt>,
     * <tt>STATUS_CAPTURED</tt> or
     * <tt>STATUS_NOT_CAPTURED</tt>
     *
     * @see #STATUS_NO_SIGNAL
     * @see #STATUS_NO_LOCATOR
     * @see #STATUS_LOCATOR_REFUSED
     * @see #STATUS_CAPTURED
     * @see #STATUS_NOT_CAPTURED
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * Returns the time dilution of precision (TDOP).
     * @return  tdop  the time dilution
     */
    public double getTdop() {
        return tdop;
    }
    
    /**
     * Returns the time of fix
     * @return  time   the time (and date) of fix
     */
    public DateTime getTime() {
        return time;
    }
    
    /**
     * Returns the vertical dilution of precision (VDOP)
     * @return  vdop  the vertical dilution
     */
    public double getVdop() {
        return vdop;
    }
    
    /**
     * Returns the vertical accuracy
     * @return  verticalAccuracy   the vertical accuracy
     */
    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }
    
    /**
     * Returns true if the location capture has an altitude value
     * @return  hasAltitude   true if the location capture has an altitude value
     */
    public boolean hasAltitude() {
        return hasAltitude;
    }
    
    /**
     * Returns true if the location capture has an horizontal dilution of precision (HDOP) value.
     * @return  hasHdop   true if the location capture has an horizontal dilution of precision (HDOP) value
     */
    public boolean hasHdop() {
        return hasHdop;
    }
    
    /**
     * Returns true if the location capture has source information
     * @return  true if the location capture has source information
     */
    public boolean hasSources() {
        return hasSource;
    }
    
    /**
     * Returns true if the location capture has a time dilution of precision (TDOP) value
     * @return  true if the location capture has a time dilution of precision (TDOP) value.
     */
    public boolean hasTdop() {
        return hasTdop;
    }
    
    /**
     * Returns true if the location capture has a time of fix value
     * @return  true if the location capture has a time of fix value
     */
    public boolean hasTime() {
        return hasTime;
    }
    
    /**
     * Returns true if the location capture has a vertical dilution of precision (VDOP) value
     * @return  true if the location capture has a vertical dilution of precision (VDOP) value
     */
    public boolean hasVdop() {
        return hasVdop;
    }

    /**
     * Returns true if the location capture has a vertical accuracy value
     * @return  true if the location capture has a vertical accuracy value
     */
    public boolean hasVerticalAccuracy() {
        return hasVerticalAccuracy;
    }

    /**
     * Gets a hash code for this object.  A hash code is computed from the
     * status, latitude, longitude, and accuracy.  Two objects that are equal
     * will have the same hash code.
     *
     * @return the hashcode
     */
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects get equal hash codes.
        final int PRIME = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(accuracy);
        // Each double is folded to an int by XOR of its high and low 32 bits.
        result = PRIME * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(latitude);
        result = PRIME * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = PRIME * result + (int) (temp ^ (temp >>> 32));
        result = PRIME * result + status;

        return result;
    }
    
    /**
     * Returns true if this location is at least as accurate as that of the
     * specified object.  If both locations are valid then the accuracy is
     * compared with the location that has been passed in.  If either of the
     * locations is invalid then true is only returned in the case that this
     * one is valid (and the other is not).
     * @param  location  location to compare with
     * @return  true if this location is at least as accurate as the other.
     */
    public boolean isMoreAccurateThan(LocationInformation location) {
        // A smaller accuracy value counts as more accurate. If both are valid, 10.0 against 25.0
        // gives true and equal values also give true. If this one is invalid, the result is always
        // false, even when the other is invalid too. location must not be null.
        return (isValid() && location.isValid()) ? 
        		accuracy <= location.accuracy : isValid();
    }
    
    /**
     * Indicates whether or not the latitude, longitude, and accuracy are set
     * to valid values.
     *
     * @return true if a valid location
     */
    public boolean isValid() {
        // Only STATUS_CAPTURED counts as valid. Setting latitude, longitude or accuracy never
        // changes the status.
        return status == STATUS_CAPTURED;
    }
    
    /**
     * Sets the accuracy of this location pair
     * @param accuracy   the accuracy of this location pair
     */
    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
    
    /**
     * Sets the altitude 
     * @param altitude   the altitude 
     */
    public void setAltitude(double altitude) {
        this.altitude = altitude;
        // The flag lets an altitude of 0.0 be told apart from one that was never set. The other
        // optional setters follow the same pattern.
        this.hasAltitude = true;
    }
    
    /**
     * Sets the horizontal dilution of precision (HDOP) value.
     * @param hdop   the horizontal dilution of precision (HDOP) value.
     */
    public void setHdop(double hdop) {
        this.hdop = hdop;
        this.hasHdop = true;
    }
    
    /**
     * Sets the latitude
     * @param latitude   the latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    /**
     * Sets the longitude
     * @param longitude  the longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    /**
     * Sets a bit field indicating the sources of the location information.
     * 
     * @param  sources  the source
     */
    public void setSources(int sources) {
        this.sources = sources;
        // hasSource becomes true even when sources is 0 (SOURCE_UNKNOWN), so "unknown" and "never
        // set" can be told apart.
        this.hasSource = true;
    }
    
    /**
     * Set the current status of the operation.
     * @param status     the status of the current capture operation
     * @see #STATUS_NO_SIGNAL
     * @see #STATUS_NO_LOCATOR
     * @see #STATUS_LOCATOR_REFUSED
     * @see #STATUS_CAPTURED
     * @see #STATUS_NOT_CAPTURED
     */
    public void setStatus(int status) {
        // No range check is made. Any int is stored and later written to XML as is.
        this.status = status;
    }
    
    /**
     * Sets the time dilution of precision (TDOP) value.
     * @param  tdop  the time dilution of precision (TDOP) value
     */
    public void setTdop(double tdop) {
        this.tdop = tdop;
        this.hasTdop = true;
    }
    
    /**
     * Sets the time of fix
     * @param time   the time of fix
     */
    public void setTime(DateTime time) {
        this.time = time;
        this.hasTime = true;
    }
    
    /**
     * Sets the vertical dilution of precision (VDOP) value
     * @param vdop   the vertical dilution of precision (VDOP) value
     */
    public void setVdop(double vdop) {
        this.vdop = vdop;
        this.hasVdop = true;
    }

    /**
     * Sets the vertical accuracy
     * @param  verticalAccuracy   the vertical accuracy
     */
    public void setVerticalAccuracy(double verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
        this.hasVerticalAccuracy = true;
    }
    
    /**
     * Returns the location information as a fragment of XML
     * @return  the location information as a fragment of XML
     */
    public String toXmlString() {
        final StringBuffer buf = new StringBuffer(256);
        
        buf.append("<" + XML_TAG_NAME);
        // Status is written as its int code, for example 4 for captured, so renumbering the
        // constants changes the output.
        buf.append(" " + XML_ATTRIB_STATUS + "=\"" + status + "\"");
        
        // Coordinates and accuracy are emitted only for a captured fix. Every other status gives
        // an element with status alone.
        if (status == STATUS_CAPTURED) {
            buf.append(" " + XML_ATTRIB_LATITUDE + "=\"" + latitude + "\"");
            buf.append(" " + XML_ATTRIB_LONGITUDE + "=\"" + longitude + "\"");
            buf.append(" " + XML_ATTRIB_ACCURACY + "=\"" + accuracy + "\"");
        }
        buf.append("/>");
        
        return buf.toString();
    }
}
