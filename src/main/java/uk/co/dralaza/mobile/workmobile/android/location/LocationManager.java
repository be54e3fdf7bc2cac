package uk.co.dralaza.mobile.workmobile.android.location;

import android.content.Context;

import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;

/**
 * Specialised location manager for Android.
 * 
 */
public final class LocationManager extends uk.co.dralaza.mobile.location.LocationManager {
	/**
	 * Indicates whether the device has the hardware required for location
	 * services.
	 */
	private final boolean	hasLocationServices;

	/**
	 * The application context from Android.
	 */
	private final ApplicationWrapper			appContext;



	/**
	 * Instantiates and initialises the instance.
	 * @param context The application wrapper providing access to Android objects.
	 */
	public LocationManager(final ApplicationWrapper context) {
		// Worked out once at construction; a location service that appears later is not detected.
		hasLocationServices = context.getApplication()
		                             .getSystemService(Context.LOCATION_SERVICE) != null;
		appContext = context;
	}

	/**
	 * @see uk.co.dralaza.mobile.location.LocationManager#createLocationHandler()
	 */
	@Override
	protected uk.co.dralaza.mobile.location.LocationHandler createLocationHandler() {
		// The handler starts observing at once, with this manager as its observer, so every status
		// change and fix reaches this manager.
		final uk.co.dralaza.mobile.location.LocationHandler handler = new uk.co.dralaza.mobile.workmobile.android.location.LocationHandler(
				appContext);
		handler.startObserving(this);
		return handler;
	}

	/**
	 * @see uk.co.dralaza.mobile.location.LocationManager#hasLocationServices()
	 */
	@Override
	public boolean hasLocationServices() {
		return hasLocationServices;
	}

}
