package pelmero.bomwallpaper.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Finds the phone's location
 *
 */
public class LocationFinder {

	/**
	 * Hands the callback the last known location of an enabled provider, else waits for
	 * one fresh update, or null when no provider is enabled
	 */
	public void requestLocation(Context context, final LocationCallback callback) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);

		// Uses the first enabled provider that has a last known location, in the order
		// getProviders gives.
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				callback.onLocationResult(location);
				return;
			}
		}

		// With no enabled provider there is nothing to wait for, so the callback gets null at
		// once. providers.get(0) below needs a non-empty list.
		if (providers.isEmpty()) {
			callback.onLocationResult(null);
			return;
		}

		// The callback runs later on the main looper, and only if an update comes.
		locationManager.requestSingleUpdate(providers.get(0), new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		}, Looper.getMainLooper());
	}
}
