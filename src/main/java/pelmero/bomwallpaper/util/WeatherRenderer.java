package pelmero.bomwallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Scanner;
import java.util.regex.Pattern;

import pelmero.bomwallpaper.RadarWallpaperService;
import pelmero.bomwallpaper.data.Radar;

/**
 * Helpers shared by the wallpaper and its refresh receivers
 *
 */
public enum WeatherRenderer {
	/**
	 * Single instance with no fields. Radars are read anew on each call.
	 */
	INSTANCE;

	/**
	 * Writes the text to a file in the app's files directory
	 */
	public void writeFile(String data, Context context, String fileName) {
		// Without MODE_APPEND, any earlier content of the file is replaced.
		try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(data.getBytes("UTF-8"));
		} catch (IOException e) {
			// A write failure is thrown unchecked, with the file name as its message.
			throw new RuntimeException(fileName, e);
		}
	}

	/**
	 * Reads a file in the app's files directory
	 * @return the file's text, "" when there is no such file
	 */
	public String readFile(Context context, String fileName) {
		// \A matches only at the start of input, so next() returns the whole file. An empty file
		// has no token, hence the "" branch.
		try (Scanner scanner = new Scanner(context.openFileInput(fileName), "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		} catch (FileNotFoundException e) {
			// A missing file reads as "", the same as an empty one.
			return "";
		}
	}

	/**
	 * @return true if the phone has a connected network
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Box blurs the bitmap, across then down
	 * @param radius of the blur in pixels
	 * @return the blurred bitmap
	 */
	public Bitmap blur(Context context, Bitmap bitmap, int radius) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		int [] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		// Together the two passes average a box of up to (2r+1) by (2r+1) pixels. Radius 3 gives 7
		// by 7, fewer at the edges.
		pix = blurPass(blurPass(pix, w, h, radius, 1, 0), w, h, radius, 0, 1);

		// ARGB_8888 whatever the source config. blurPass writes Color.rgb values, so every pixel
		// comes out opaque.
		Bitmap blurredBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		blurredBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return blurredBitmap;
	}

	// averages each pixel with its neighbours within the radius along (dx, dy)
	private int[] blurPass(int[] pix, int w, int h, int radius, int dx, int dy) {
		int [] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// radius must be 0 or more. Then d = 0 is always in range, so count is at least 1,
				// and radius 0 copies each pixel.
				int r = 0, g = 0, b = 0, count = 0;
				for (int d = -radius; d <= radius; d++) {
					int sx = x + d * dx;
					int sy = y + d * dy;
					// Neighbours past the edge are skipped, not clamped. At x = 0 with radius 3,
					// only 4 pixels are averaged.
					if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
						int pixel = pix[sy * w + sx];
						r += Color.red(pixel);
						g += Color.green(pixel);
						b += Color.blue(pixel);
						count++;
					}
				}
				// Integer division truncates, so each channel rounds down.
				out[y * w + x] = Color.rgb(r / count, g / count, b / count);
			}
		}
		return out;
	}

	/**
	 * Records how long some work took; there is no analytics service, so it is logged
	 */
	public void trackEvent(Context context, long duration, String category) {
		Log.i(RadarWallpaperService.class.getCanonicalName(), category + " took " + duration + " ms");
	}

	/**
	 * @return the radar whose image URL, at any zoom level, is the given URL, or null
	 */
	public Radar findRadarByUrl(Context context, String url) {
		for (Radar radar : radars(context)) {
			// The URL is quoted, and the quote is reopened around \d, so "zoom" matches exactly
			// one digit. matches() needs the whole URL. For example, a url ending IDR71zoom.gif
			// matches one ending IDR714.gif. The first radar that matches wins.
			if (url.matches(Pattern.quote(radar.url).replace("zoom", "\\E\\d\\Q"))) {
				return radar;
			}
		}
		return null;
	}

	/**
	 * @return the image URL, with "zoom" in place of the zoom level, of the radar nearest to the location
	 */
	public String nearestRadarUrl(Context context, Location location) {
		Radar nearest = null;
		// Any finite distance replaces Float.MAX_VALUE, so the first radar becomes nearest.
		float nearestDistance = Float.MAX_VALUE;
		float[] distance = new float[1];
		for (Radar radar : radars(context)) {
			// distance[0] receives metres. The array is reused for each radar.
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), radar.latitude, radar.longitude, distance);
			if (distance[0] < nearestDistance) {
				nearest = radar;
				nearestDistance = distance[0];
			}
		}
		return nearest.url;
	}

	// the radar list shipped in the app's assets
	private Radar[] radars(Context context) {
		try (Reader reader = new InputStreamReader(context.getAssets().open("radars.json"), "UTF-8")) {
			return new Gson().fromJson(reader, Radar[].class);
		} catch (IOException e) {
			// A missing or unreadable radars.json is thrown unchecked.
			throw new RuntimeException("radars.json", e);
		}
	}
}
