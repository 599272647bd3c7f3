/*
 * Handles the result of a location request: it records how long the lookup took since the start
 * time it was built with, then, if a location came back, finds the nearest radar image URL with
 * the saved zoom level filled in. It broadcasts a download intent carrying that URL and writes the
 * URL to location.txt for later refreshes.
 */
package pelmero.bomwallpaper.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import pelmero.bomwallpaper.RadarWallpaperService;
import pelmero.bomwallpaper.util.LocationCallback;
import pelmero.bomwallpaper.util.WeatherRenderer;

class GpsLocationListener extends LocationCallback {

		final GpsReceiver gpsReceiver; 
	
		final Context context;
		final long startTime;
		final SharedPreferences prefs;

		GpsLocationListener(GpsReceiver gpsReceiver, Context context, long startTime, SharedPreferences prefs){
			this.gpsReceiver = gpsReceiver;
			this.context = context;
			this.startTime = startTime;
			this.prefs = prefs;
		}
		
		@Override
		public void onLocationResult(Location lastKnownLocation) {

		    // Record the duration of this geolocation call
		    long duration = System.currentTimeMillis() - startTime;
		    WeatherRenderer.INSTANCE.trackEvent(context,duration, "Downloader");
		    // A null location sends and saves nothing, though the duration above is still tracked.
		    if (lastKnownLocation != null) {
		    	Log.i(RadarWallpaperService.class.getCanonicalName(), "GPS location found");

		    	// Every "zoom" is replaced, e.g. zoomLevel "4" turns "IDR02zoom.gif" into
		    	// "IDR024.gif".
		    	String nearestUrl = WeatherRenderer.INSTANCE.nearestRadarUrl(context, lastKnownLocation).replaceAll("zoom", prefs.getString("zoomLevel", "4"));

		    	// trigger a background refresh using the new url
		    	Intent i = new Intent("pelmero.bomwallpaper.downloadintent");	

		    	// DownloadReceiver hands this extra to RadarFetchTask as the URL to fetch; with no
		    	// "force" extra, that receiver's rate limit still applies.
		    	i.putExtra("fetchUrl", nearestUrl);		    	
		    	context.sendBroadcast(i);		    	
				
				// save URL to disk
				WeatherRenderer.INSTANCE.writeFile(nearestUrl, context, "location.txt");
		    }
		}
}
