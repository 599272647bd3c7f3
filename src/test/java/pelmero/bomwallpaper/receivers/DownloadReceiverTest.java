/*
 * Drives the download receiver through its broadcast with two radars and their stations served,
 * covering a plain refresh, choosing the URL when none is given, errors, rate limiting and
 * blurring, judged by the redraw states and the saved files.
 */
package pelmero.bomwallpaper.receivers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelmero.bomwallpaper.PhoneHost;
import pelmero.bomwallpaper.util.WeatherRenderer;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {

	/**
	 * Fetched over ftp, which BomServer answers as a proxy from anon/gen/radar/IDR714.gif.
	 */
	static final String SYDNEY = "ftp://ftp2.bom.gov.au/anon/gen/radar/IDR714.gif";

	Application app;

	HttpServer bom;

	@Before
	public void start() throws Exception {
		// Both last-refresh times start at 0, so no rate limit carries over between tests; the
		// width of 32 is what the saved image is checked against, not the served GIF's 40.
		app = PhoneHost.start(32);
		bom = PhoneHost.serveBom("IDR714", "IDN60901.94768", "IDR023", "IDV60901.95936");
	}

	@After
	public void stop() {
		bom.stop(0);
	}

	void refresh(String fetchUrl, boolean force) {
		// A null fetchUrl leaves the receiver to pick the radar itself.
		app.sendBroadcast(new Intent("pelmero.bomwallpaper.downloadintent").putExtra("fetchUrl", fetchUrl).putExtra("force", force));
	}

	Bitmap savedImage() {
		return BitmapFactory.decodeFile(new File(app.getFilesDir(), "bomtempwallpapernonblur.png").getPath());
	}

	String weatherData() {
		return WeatherRenderer.INSTANCE.readFile(app, "weatherdata.txt");
	}

	@Test
	public void refreshSavesTheRadarImageAndItsObservations() throws Exception {
		refresh(SYDNEY, false);

		assertEquals(asList("LOADING", "OK"), PhoneHost.awaitRedraw());
		assertEquals(32, savedImage().getWidth());
		assertTrue(weatherData().contains("\"name\":\"IDN60901.94768\",\"air_temp\":21.5,\"rel_hum\":60"));
	}

	@Test
	public void withoutFetchUrlTheSavedLocationThenTheLocationRadarAtTheZoomLevelIsUsed() throws Exception {
		// With no fetchUrl, the saved location URL is expected to be used, giving IDR714's
		// station.
		WeatherRenderer.INSTANCE.writeFile(SYDNEY, app, "location.txt");
		refresh(null, false);
		assertEquals("OK", PhoneHost.awaitRedraw().get(1));
		assertTrue(weatherData().contains("IDN60901.94768"));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useLocation", false).putString("zoomLevel", "3").commit();
		// Forced because a refresh has just run; with useLocation off, zoom level 3 is expected to
		// pick IDR023, whose paired station is IDV60901.95936.
		refresh(null, true);
		assertEquals("OK", PhoneHost.awaitRedraw().get(1));
		assertTrue(weatherData().contains("IDV60901.95936"));
	}

	@Test
	public void failuresAreReportedAsError() throws Exception {
		// IDR664 is not served, so the fetch gets a 404.
		refresh("ftp://ftp2.bom.gov.au/anon/gen/radar/IDR664.gif", false);
		assertEquals(asList("LOADING", "ERROR"), PhoneHost.awaitRedraw());

		ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		refresh(SYDNEY, true);
		// With no active network, only ERROR is expected, not LOADING, and forcing rules out the
		// rate limit as the cause.
		assertEquals(asList("ERROR"), PhoneHost.awaitRedraw());
		assertFalse(new File(app.getFilesDir(), "bomtempwallpapernonblur.png").exists());
	}

	@Test
	public void aSecondRefreshIsRateLimitedUnlessForced() throws Exception {
		refresh(SYDNEY, false);
		PhoneHost.awaitRedraw();
		// downloadTask is static, so finding the same instance afterwards means no new task was
		// started.
		RadarFetchTask firstTask = DownloadReceiver.downloadTask;

		refresh(SYDNEY, false);
		// A single idle delivers the broadcast; awaitRedraw would sit through all 1200 polls of 50
		// ms, 60 s, waiting for an OK or ERROR that never comes.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(firstTask, DownloadReceiver.downloadTask);

		refresh(SYDNEY, true);
		assertEquals(asList("LOADING", "OK"), PhoneHost.awaitRedraw());
	}

	@Test
	public void blurAmountBlursTheSavedImage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("grainyImage", false).commit();
		refresh(SYDNEY, false);
		PhoneHost.awaitRedraw();
		Bitmap sharp = savedImage();

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("blurAmount", "3").commit();
		refresh(SYDNEY, true);
		PhoneHost.awaitRedraw();
		assertFalse(sharp.sameAs(savedImage()));
	}
}
