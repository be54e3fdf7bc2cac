package uk.co.dralaza.mobile.location;

/**
 * A LocationHandler represents a provider of location information
 * that will notify a LocationObserver of current location
 * information (the actual means differ per device capabilities).
 *
 */
public abstract class LocationHandler {
    
    /**
     * Starts notifying an observer of location changes.
     * @param observer   the observer to notify of location changes.
     */
    public abstract void startObserving(LocationObserver observer);
    
    /**
     * Stops observing location changes.
     */
    public abstract void stopObserving();
}
