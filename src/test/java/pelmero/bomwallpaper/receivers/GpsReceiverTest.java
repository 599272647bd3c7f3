/*
 * Sends the GPS refresh broadcast and checks which download URLs it triggers, that the zoom level
 * completes the nearest radar's URL and is saved to location.txt, and that nothing is sent without
 * a location or with useLocation off.
 */
package pelmero.bomwallpaper.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelmero.bomwallpaper.PhoneHost;
import pelmero.bomwallpaper.util.WeatherRenderer;

@RunWith(RobolectricTestRunner.class)
public class GpsReceiverTest {

	Application app;

	// sends a GPS refresh and returns the fetchUrls of the downloads it triggers
	List<String> refreshGps(boolean force) {
		app.sendBroadcast(new Intent("pelmero.bomwallpaper.refreshgps").putExtra("force", force));
		// One idle is enough, because only a last known location is set, which LocationFinder
		// hands over at once.
		shadowOf(Looper.getMainLooper()).idle();
		return PhoneHost.broadcasts("pelmero.bomwallpaper.downloadintent", "fetchUrl");
	}

	@Test
	public void aLocationNearSydneyDownloadsSydneysRadarAtTheZoomLevel() throws Exception {
		app = PhoneHost.start(32);
		HttpServer bom = PhoneHost.serveBom("IDR712", "IDN60901.94768");
		// Zoom level 2 is expected to end the URL in IDR712, which serveBom serves, so the
		// triggered download ends OK.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("zoomLevel", "2").commit();
		PhoneHost.setLocation(-33.86, 151.21);

		String sydney = "ftp://ftp2.bom.gov.au/anon/gen/radar/IDR712.gif";
		assertEquals(List.of(sydney), refreshGps(false));
		assertEquals(sydney, WeatherRenderer.INSTANCE.readFile(app, "location.txt"));
		assertEquals("OK", PhoneHost.awaitRedraw().get(1));
		bom.stop(0);
	}

	@Test
	public void theNearestRadarIsChosen() throws Exception {
		app = PhoneHost.start(32);
		// The result keeps zoom in place of the level; only the radar list is read, so no server
		// is needed.
		assertEquals("ftp://ftp2.bom.gov.au/anon/gen/radar/IDR70zoom.gif",
				WeatherRenderer.INSTANCE.nearestRadarUrl(app, PhoneHost.setLocation(-31.95, 115.86)));
	}

	@Test
	public void nothingIsSentWithoutALocationOrWithUseLocationOff() throws Exception {
		app = PhoneHost.start(32);
		assertTrue(refreshGps(false).isEmpty());

		PhoneHost.setLocation(-33.86, 151.21);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useLocation", false).commit();
		// Forcing shows that useLocation off stops the send even for a forced refresh.
		assertTrue(refreshGps(true).isEmpty());
	}
}
