package pelmero.bomwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

import pelmero.bomwallpaper.receivers.DownloadReceiver;
import pelmero.bomwallpaper.receivers.GpsReceiver;
import pelmero.bomwallpaper.stubs.BomServer;

/**
 * Does for the tests what the phone, its launcher and BOM would
 *
 */
public class PhoneHost {

	/**
	 * Starts as a new process would, with no refresh run yet, and the launcher's wallpaper size
	 */
	public static Application start(int wallpaperWidth) throws Exception {
		// Statics can carry over from an earlier test in the same JVM. Zero means no refresh has
		// run, so none is rate limited.
		for (Field lastRefresh : new Field[] {DownloadReceiver.class.getDeclaredField("lastDownloadTime"),
				GpsReceiver.class.getDeclaredField("lastGpsRefreshTime")}) {
			lastRefresh.setAccessible(true);
			lastRefresh.setLong(null, 0);
		}
		Application app = RuntimeEnvironment.getApplication();
		// Width and height are both wallpaperWidth. With start(32), the tests expect a saved image
		// 32 pixels wide.
		WallpaperManager.getInstance(app).suggestDesiredDimensions(wallpaperWidth, wallpaperWidth);
		return app;
	}

	/**
	 * Gives the phone a last known GPS location
	 */
	public static Location setLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Set as the last known location, which LocationFinder hands back without waiting for an
		// update.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		return location;
	}

	/**
	 * Serves radar images and observations as BOM does, given pairs of radar image
	 * (e.g. IDR714) and station (e.g. IDN60901.94768, which is also the station's name)
	 */
	public static HttpServer serveBom(String... radarsAndStations) throws Exception {
		// A new temporary folder for each call. The paths below mirror the URL paths that
		// BomServer is asked for.
		File folder = Files.createTempDirectory("bom").toFile();
		for (int i = 0; i < radarsAndStations.length; i += 2) {
			File gif = new File(folder, "anon/gen/radar/" + radarsAndStations[i] + ".gif");
			gif.getParentFile().mkdirs();
			// A 40 by 80 GIF with a 20 by 20 square filled at (10, 10). The square's edges give a
			// blur something to change.
			BufferedImage image = new BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB);
			image.getGraphics().fillRect(10, 10, 20, 20);
			ImageIO.write(image, "gif", gif);

			String station = radarsAndStations[i + 1];
			// The part of the station before the first dot names the folder, so IDN60901.94768 is
			// served at fwo/IDN60901/IDN60901.94768.json.
			File json = new File(folder, "fwo/" + station.split("\\.")[0] + "/" + station + ".json");
			json.getParentFile().mkdirs();
			// Only name, air_temp and rel_hum are given. DownloadReceiverTest looks for this exact
			// text.
			Files.write(json.toPath(), ("{\"observations\":{\"data\":[{\"name\":\"" + station
					+ "\",\"air_temp\":21.5,\"rel_hum\":60}]}}").getBytes(StandardCharsets.UTF_8));
		}
		return BomServer.serve(folder);
	}

	/**
	 * Runs the main looper until a refresh reports OK or ERROR
	 * @return the redraw states broadcast since the last call
	 */
	public static List<String> awaitRedraw() throws InterruptedException {
		List<String> states = new ArrayList<>();
		// 1200 rounds of 50 ms. After about a minute it gives up and returns what it has.
		for (int i = 0; i < 1200 && !states.contains("OK") && !states.contains("ERROR"); i++) {
			Thread.sleep(50);
			// Runs queued main-looper work, such as delivering broadcasts to receivers.
			shadowOf(Looper.getMainLooper()).idle();
			states = broadcasts("pelmero.redrawintent", "state");
		}
		// Cleared so the next call sees only new broadcasts.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return states;
	}

	/**
	 * @return the extra of each broadcast sent with the action, read from a copy
	 * as the refresh task's thread may be adding to the list
	 */
	public static List<String> broadcasts(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
			if (intent.getAction().equals(action)) {
				values.add(intent.getStringExtra(extra));
			}
		}
		return values;
	}
}
