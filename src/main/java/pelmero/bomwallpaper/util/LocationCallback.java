package pelmero.bomwallpaper.util;

import android.location.Location;

/**
 * Receives the result of a location request
 *
 */
public abstract class LocationCallback {

	/**
	 * @param location the phone's location, or null when none can be had
	 */
	public abstract void onLocationResult(Location location);
}
