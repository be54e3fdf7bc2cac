/*
 * Adapts Android's location callbacks to the shared LocationObserver. startObserving registers
 * this object with the system location service for network and GPS updates, and from then on the
 * four LocationListener callbacks turn fixes and provider changes into a LocationInformation that
 * is passed to the observer. Enabled and in-service flags are tracked per provider, and status
 * changes are only reported while no fix has arrived, so after the first fix only new fixes reach
 * the observer. startObserving must run before any callback, since the callbacks use the observer
 * and location it sets, and stopObserving unregisters the listener.
 */
package uk.co.dralaza.mobile.workmobile.android.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.location.LocationObserver;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;

/**
 * Extends the shared handler under the same simple name, so the Android LocationManager is always
 * written fully qualified inside this class.
 */
class LocationHandler extends uk.co.dralaza.mobile.location.LocationHandler
	implements LocationListener {
	/**
	 * Whether the GPS service is available.
	 */
	private boolean							serviceGPSProvider;

	/**
	 * Whether the network service is available.
	 */
	private boolean							serviceNetworkProvider;

	/**
	 * Whether the GPS provider is enabled (on or off).
	 */
	private boolean							enabledGPSProvider;

	/**
	 * Whether the network provider is enabled (on or off).
	 */
	private boolean							enabledNetworkProvder;

	/**
	 * The last known location status.
	 */
	private LocationInformation				location;

	/**
	 * The observer object waiting for location updates.
	 */
	private LocationObserver				observer;

	/**
	 * Whether a location has been captured.
	 */
	private boolean							locationCaptured;

	/**
	 * The application wrapper containing access to Android objects.
	 */
	private final ApplicationWrapper		appWrapper;



	/**
	 * Displays an alert to the user indicating that GPS is turned off on
	 * their device.
	 */
	private void _createToggleGPSAlert() {
		// The dialog is built on the main activity because an AlertDialog needs an activity window
		// to be shown in.
		AlertDialog.Builder builder = new AlertDialog.Builder(appWrapper.getMainActivity());
		// Not cancellable, so the user can only close it with the OK button, which just dismisses
		// it.
		builder.setMessage(Application.getText("APP_LOCATION_GPS_ALERT"))
		       .setCancelable(false)
		       .setPositiveButton(Application.getText("COMMON_OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface di, final int id) {
					di.dismiss();
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Checks the mock location property on the device to see if it is set.
	 * 
	 * @param context
	 *        The current application context.
	 * @return True if a mock location provider is set up, false otherwise.
	 */
	private static boolean _isAllowMockLocation(final Context context) {
		// A null setting fails the "0" comparison, so a missing value counts as mock locations
		// allowed; only the exact string "0" means not allowed.
		final String mockLocation = Settings.Secure.getString(context.getContentResolver(),
		                                                      Settings.Secure.ALLOW_MOCK_LOCATION);
		return !"0".equals(mockLocation);
	}

	/**
	 * Instantiates the instance.
	 * 
	 * @param appWrapper
	 *        The application wrapper with access to Android objects.
	 */
	public LocationHandler(final ApplicationWrapper appWrapper) {
		this.appWrapper = appWrapper;
	}

	/**
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(final Location location) {
		// Set before anything else so the provider and status callbacks stop sending their interim
		// statuses once a real fix has been seen.
		locationCaptured = true;

		// A new object for each fix, so an observer that kept the previous LocationInformation
		// does not see it changed by this class afterwards.
		this.location = new LocationInformation();
		this.location.setLatitude(location.getLatitude());
		this.location.setLongitude(location.getLongitude());
		this.location.setAccuracy(location.getAccuracy());
		this.location.setStatus(LocationInformation.STATUS_CAPTURED);

		final String provider = location.getProvider();
		// Sources stay unset when the fix names no provider.
		if (provider != null) {
			// Source flags: 1 = GPS, 6 = network, 8 = other, 0x10 = mock locations allowed
			int sources = 0;
			// Example: a network fix on a device with mock locations allowed gives 6 | 0x10 =
			// 0x16.
			if (!provider.equals(android.location.LocationManager.GPS_PROVIDER)) {
				if (android.location.LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
					sources = 6;
				} else {
					sources = 8;
				}
			} else {
				sources = 1;
			}

			if (_isAllowMockLocation(appWrapper.getApplication())) {
				sources |= 0x10;
			}
			
			this.location.setSources(sources);
		}

		// Altitude is copied only when the fix carries one; otherwise it is left unset on the new
		// object.
		if (location.hasAltitude()) {
			this.location.setAltitude(location.getAltitude());
		}

		// Location.getTime is milliseconds since the epoch in UTC, passed straight to DateTime.
		this.location.setTime(new DateTime(location.getTime()));

		observer.locationChanged(this.location);
	}

	/**
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(final String provider) {
		// Other provider names change no flag but still reach the check below.
		if (provider.equals(android.location.LocationManager.GPS_PROVIDER)) {
			enabledGPSProvider = false;
		} else if (provider.equals(android.location.LocationManager.NETWORK_PROVIDER)) {
			enabledNetworkProvder = false;
		}
		// Refused is reported only when both providers are off and no fix has arrived; it reuses
		// the location object created by startObserving.
		if (!enabledGPSProvider && !enabledNetworkProvder && !locationCaptured) {
			location.setStatus(LocationInformation.STATUS_LOCATOR_REFUSED);
			observer.locationChanged(location);
		}
	}

	/**
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(final String provider) {
		if (provider.equals(android.location.LocationManager.GPS_PROVIDER)) {
			enabledGPSProvider = true;
		} else if (provider.equals(android.location.LocationManager.NETWORK_PROVIDER)) {
			enabledNetworkProvder = true;
		}
		// Turning either provider back on before a fix moves the status back, e.g. after both were
		// off, enabling network sends STATUS_NOT_CAPTURED.
		if ((enabledGPSProvider || enabledNetworkProvder) && !locationCaptured) {
			location.setStatus(LocationInformation.STATUS_NOT_CAPTURED);
			observer.locationChanged(location);
		}
	}

	/**
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		// Statuses other than the three named leave the flag as it was.
		if (provider.equals(android.location.LocationManager.GPS_PROVIDER)) {
			if (status == LocationProvider.OUT_OF_SERVICE ||
					status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
				serviceGPSProvider = false;
			} else if (status == LocationProvider.AVAILABLE) {
				serviceGPSProvider = true;
			}
		} else if (provider.equals(android.location.LocationManager.NETWORK_PROVIDER)) {
			if (status == LocationProvider.OUT_OF_SERVICE ||
					status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
				serviceNetworkProvider = false;
			} else if (status == LocationProvider.AVAILABLE) {
				serviceNetworkProvider = true;
			}
		}
		// Both service flags start false, so before a fix the first AVAILABLE report for one
		// provider sends STATUS_NOT_CAPTURED, while an out-of-service report with the other still
		// unconfirmed sends STATUS_NO_SIGNAL.
		if (!serviceGPSProvider && !serviceNetworkProvider && !locationCaptured) {
			location.setStatus(LocationInformation.STATUS_NO_SIGNAL);
		} else if ((serviceGPSProvider || serviceNetworkProvider) && !locationCaptured) {
			location.setStatus(LocationInformation.STATUS_NOT_CAPTURED);
		} else {
			// Once a fix exists, status changes are not forwarded.
			return;
		}
		observer.locationChanged(location);
	}

	/**
	 * @see uk.co.dralaza.mobile.location.LocationHandler#startObserving(uk.co.dralaza.mobile.location.LocationObserver)
	 */
	@Override
	public void startObserving(final LocationObserver observer) {
		// Observer and a fresh location are set before the task is queued, so callbacks triggered
		// by the registration have both in place.
		this.observer = observer;
		location = new LocationInformation();

		// Registration and the GPS alert run as a task through the display manager's runUITask, as
		// the dialog needs the UI thread.
		Application.getDisplayManager().runUITask(new Runnable() {

			@Override
			public void run() {
				final android.location.LocationManager locationMgr = (android.location.LocationManager) appWrapper.getApplication()
				                                                                .getSystemService(Context.LOCATION_SERVICE);
				if (null != locationMgr) {
					try {
						// A minimum time of 0 ms and distance of 0 m asks for every update; each
						// provider gets its own try so one rejected provider name is logged
						// without stopping the other.
						locationMgr.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER,
								0, 0, LocationHandler.this);
					} catch (final IllegalArgumentException iarg) {
						Application.log(900,
								"LocationManager failed for provider: " +
										android.location.LocationManager.NETWORK_PROVIDER, iarg);
					}
					try {
						locationMgr.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0,
								LocationHandler.this);
					} catch (final IllegalArgumentException iarg) {
						Application.log(900,
								"LocationManager failed for provider: " +
										android.location.LocationManager.GPS_PROVIDER,
								iarg);
					}

					// The enabled flags are read after registering and give the provider callbacks
					// their starting values.
					enabledGPSProvider = locationMgr.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
					enabledNetworkProvder = locationMgr.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
					// With both off, refused is sent and the GPS alert below also shows; with only
					// GPS off, just the alert shows.
					if (!enabledGPSProvider && !enabledNetworkProvder) {
						location.setStatus(LocationInformation.STATUS_LOCATOR_REFUSED);
						observer.locationChanged(location);
					}
					if (!enabledGPSProvider) {
						_createToggleGPSAlert();
					}
				} else {
					// Without a location service nothing is registered and STATUS_NO_LOCATOR is
					// reported.
					location.setStatus(LocationInformation.STATUS_NO_LOCATOR);
					observer.locationChanged(location);
				}
			}
		});

	}

	/**
	 * @see uk.co.dralaza.mobile.location.LocationHandler#stopObserving()
	 */
	@Override
	public void stopObserving() {
		// Removes this listener from both providers it was registered for.
		final android.location.LocationManager locationMgr = (android.location.LocationManager) appWrapper.getApplication()
		                                                                .getSystemService(Context.LOCATION_SERVICE);
		locationMgr.removeUpdates(this);
	}

}
