package pelmero.bomwallpaper.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import pelmero.bomwallpaper.RadarWallpaperService;
import pelmero.bomwallpaper.util.LocationFinder;

/**
 * Receives GPS refresh messages
 *
 */
public class GpsReceiver extends BroadcastReceiver {

	/**
	 * Time the last GPS refresh occurred, used to rate limit refreshes
	 */
	private static long lastGpsRefreshTime = 0;

	/**
	 * Minimum time between refreshes (millisecs) to avoid server being flooded.
	 * Value defines the period calculated as: (refreshInterval * rateLimitMs / 2)
	 * so a 15 minute interval gives 7.5 minutes
	 */
	private static int rateLimitMs = 60 * 1000;

	/**
	 * Checks if the refresh is rate limited, returning true if the refresh is to be skipped,
	 * also logs the refresh time if the refresh is not limited
	 * @return true if the rerfesh is rate limited, false otherwise
	 */
	private boolean isRateLimited(Context context, Intent intent) {
		long cur_time = System.currentTimeMillis();

		int refreshInterval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("refreshInterval", "15"));

		// Same rule as DownloadReceiver, but with its own timestamp. An interval of 15 gives 15 *
		// 60000 / 2 = 450000 ms. A non-numeric interval preference throws NumberFormatException.
		if (lastGpsRefreshTime != 0 &&
				cur_time - lastGpsRefreshTime <= refreshInterval * rateLimitMs / 2 &&
				!intent.getBooleanExtra("force", false)) {
			Log.i(GpsReceiver.class.getCanonicalName(), "Not refreshing GPS, rate limited. Waited " + (cur_time - lastGpsRefreshTime) / 1000 + " seconds");
			return true;
		} else {
			Log.i(GpsReceiver.class.getCanonicalName(), "Not rate limited"+ (cur_time - lastGpsRefreshTime));
			// Recorded before the useLocation check, so a refresh still counts when location is
			// turned off.
			lastGpsRefreshTime = cur_time;
			return false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only continue if the action is a refreshgps intent
		if (!intent.getAction().equals("pelmero.bomwallpaper.refreshgps")) {
			return;
		}
		// Check the previous call to see if this call was made too frequently
		if (isRateLimited(context, intent)) {
			return;
		}
		Log.i(RadarWallpaperService.class.getCanonicalName(), "Received GPS refresh trigger");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, the same default RadarFetchTask uses for "useLocation".
		if (prefs.getBoolean("useLocation", true)) {

			Log.i(RadarWallpaperService.class.getCanonicalName(), "Using location from GPS");

			long startTime = System.currentTimeMillis();

			GpsLocationListener callback = new GpsLocationListener(this, context, startTime, prefs);
			// The result arrives later in GpsLocationListener.onLocationResult, which triggers the
			// download.
			new LocationFinder().requestLocation(context, callback);
		}
	}
}
