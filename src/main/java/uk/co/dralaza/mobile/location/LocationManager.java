package uk.co.dralaza.mobile.location;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;

/**
 * This class provides an Abstract location manager, that is able to start
 * an appropriate location provider and start and stop providing locations to a
 * set of observers.
 */
public abstract class LocationManager implements LocationObserver {
    /** Abstract location handler */
    private LocationHandler locationHandler;
    /** Last known location fix */
    private LocationInformation lastKnownLocation = null;
    /** 
     * The observers listening to location updates
     */
    private final Vector observerList = new Vector();

    /**
     * Construct a new instance.
     */
    public LocationManager() {
    }
    
    /**
     * Returns an instance of LocationHandler appropriate to this platform.
     * @return  new instance of LocationHandler
     */
    protected abstract LocationHandler createLocationHandler();
    
    /**
     * Adds an observer for this Location Manager.
     * @param  observer  the observer to add to this list 
     */
    public void addObserver(LocationObserver observer) {
        // avoid having a null object in this list
        if (observer == null) {
            return;
        }
        // do not add duplicates
        if (observerList.contains(observer)) {
            return;
        }
        observerList.addElement(observer);
        if (observerList.size() == 1) {
            // The first observer creates the handler and gets no replay of a stored location.
            locationHandler = createLocationHandler();
        } else {
            // Later observers get the last known fix at once instead of waiting for the next
            // update.
            LocationInformation lastLoc = lastKnownLocation;
            if (lastLoc != null) {
                observer.locationChanged(lastLoc);
            }
        }
    }
    
    /**
     * Returns true if this device has location services.
     */
    public abstract boolean hasLocationServices();
    
    /**
     * Notifies all observers about a location change.
     * @param   location   the new location pair of the running handler
     */
    @Override
    public void locationChanged(LocationInformation location)
    {
        for( final Enumeration e = observerList.elements(); e.hasMoreElements(); ) {
            LocationObserver observer = (LocationObserver)e.nextElement();
            observer.locationChanged(location);
            // Set inside the loop, so updates that arrive with no observers are not remembered.
            lastKnownLocation = location;
        }
    }

    /**
     * Removes an observer for this Location Manager.
     * @param  observer  the observer to remove from this list 
     */
    public void removeObserver(LocationObserver observer) {
        observerList.removeElement(observer);
        // The handler stops only when the last observer goes. Removing an unknown observer while
        // the list is empty and the handler is null does nothing.
        if (observerList.size() == 0 && locationHandler != null) {
            locationHandler.stopObserving();
            locationHandler = null;
            // do not reset last location information - if we stop and start
            // again we can immediately use the old location and continue
        }
    }
}
