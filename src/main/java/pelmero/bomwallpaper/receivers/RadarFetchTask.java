package pelmero.bomwallpaper.receivers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import pelmero.bomwallpaper.RadarWallpaperService;
import pelmero.bomwallpaper.util.WeatherRenderer;

/**
 * doInBackground runs off the main thread, and all helpers use receiver.context.
 */
public class RadarFetchTask extends AsyncTask<String, Integer, Boolean> {

	final DownloadReceiver receiver;

	/**Takes the receiver whose context and image helpers are used
	 * 
	 * @param receiver
	 */
	public RadarFetchTask(DownloadReceiver receiver) {
		super();
		this.receiver = receiver;
	}

	Bitmap radarBitmap = null;

	/**
	 * Fetch, process and save the radar image.
	 * 
	 * @param param
	 *            URL of the image.
	 * @return Whether the operation was successful
	 */
	protected Boolean fetchRadar(String... param) {
		// No network returns false, which leads to an ERROR broadcast.
		if(!WeatherRenderer.INSTANCE.isNetworkAvailable(receiver.context) ){
			// skip this update
			return false;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(receiver.context);

		String downloadUrl = param[0];

		// default to the saved location
		if(downloadUrl==null || downloadUrl.equals("")){
			// check to see if we have a new location
			String savedURL = WeatherRenderer.INSTANCE.readFile(receiver.context, "location.txt");
			// Order: the fetchUrl extra, then location.txt when useLocation is on, then the
			// locationRadar preference with its zoom filled in.
			if(prefs.getBoolean("useLocation", true) && !savedURL.equals("")){
				downloadUrl = savedURL;

				// otherwise fallback to the default
			}else{
				downloadUrl = prefs.getString("locationRadar", "ftp://ftp2.bom.gov.au/anon/gen/radar/IDR02zoom.gif").replaceAll("zoom", prefs.getString("zoomLevel", "4"));
			}
		}

		boolean greyscale = prefs.getBoolean("grainyImage", true);	

		URL url;
		try {
			url = new URL(downloadUrl);
		} catch (MalformedURLException e) {
			// Unlike the failures below, a malformed URL is rethrown rather than returned as
			// false.
			throw new RuntimeException(downloadUrl, e);
		}

		try {
			long startTime = System.currentTimeMillis();

			// let all the other views know we are about to clear
			receiver.context.sendBroadcast(new Intent("pelmero.redrawintent").putExtra("state", "LOADING"));


			radarBitmap = receiver.fetchBitmap(url);
			// applyGrain and applyDarkenNoise recycle their input, so each step must reassign
			// radarBitmap. applyGrain runs before scaling, so its row 262 is a row of the
			// downloaded image.
			radarBitmap = receiver.applyGrain(radarBitmap);

			radarBitmap = receiver.scaleToScreen(radarBitmap);

			if(greyscale){
				// add darkening noise
				radarBitmap= receiver.applyDarkenNoise(radarBitmap);
			}

			radarBitmap = receiver.applyBlur(radarBitmap);

			receiver.saveBitmap(radarBitmap, "nonblur");

			System.out.println(WeatherRenderer.INSTANCE.findRadarByUrl(receiver.context, downloadUrl).weatherDataUrl);

			// A failure here returns false even though the image was already saved.
			receiver.downloadWeatherData(WeatherRenderer.INSTANCE.findRadarByUrl(receiver.context, downloadUrl).weatherDataUrl);

			long duration = System.currentTimeMillis() - startTime;
			WeatherRenderer.INSTANCE.trackEvent(receiver.context, duration, "Downloader");


			return true;

		} catch (final Exception e) { // Includes IOException
			Log.e(RadarWallpaperService.class.getCanonicalName(), "Exception retreiving data", e);
		} finally {
			// Recycled even on success, after saving; the bitmap is not usable once fetchRadar
			// returns.
			if (radarBitmap != null)
				radarBitmap.recycle();
		}
		return false;
	}
	
	
	// Send a broadcast to redraw the wallpaper
	protected void broadcastStatus(Boolean result) {
		if (result) {
			receiver.context.sendBroadcast(new Intent("pelmero.redrawintent").putExtra("state", "OK"));
		} else {
			receiver.context.sendBroadcast(new Intent("pelmero.redrawintent").putExtra("state", "ERROR"));
		}
	}

	@Override
	protected Boolean doInBackground(String... url) {
		return fetchRadar(url);
	}

	/**
	 * Runs on the main thread, and only if the task was not cancelled.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		broadcastStatus(result);
	}

}
