package uk.co.dralaza.mobile.location;

/**
 * An entity that is notified when a location changes
 */
public interface LocationObserver {
    
    /**
     * Reports a change in location information.
     * @param  location  the new location information received
     */
    public void locationChanged(LocationInformation location);
}
