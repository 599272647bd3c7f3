/*
 * Runs the wallpaper as Android would, with PhoneHost serving radar IDR714 and its station, and
 * checks that the refresh reports LOADING then OK, that the engine's canvas ends up holding
 * exactly the saved image, and that the station's observations were saved.
 */
package pelmero.bomwallpaper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import pelmero.bomwallpaper.util.WeatherRenderer;

@RunWith(RobolectricTestRunner.class)
public class RadarWallpaperServiceTest {

	@Test
	public void choosingTheWallpaperRefreshesTheNearestRadarAndDrawsIt() throws Exception {
		// The suggested width of 32 matches the 32 by 32 screen bitmap, so the saved image and the
		// drawn screen can be compared pixel for pixel.
		Application app = PhoneHost.start(32);
		HttpServer bom = PhoneHost.serveBom("IDR714", "IDN60901.94768");
		PhoneHost.setLocation(-33.95, 151.18);
		final Bitmap screen = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		// lockCanvas hands back a canvas over screen, so whatever draw() paints can be read back
		// from that bitmap.
		SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}
		};

		WallpaperService.Engine engine = Robolectric.setupService(RadarWallpaperService.class).onCreateEngine();
		// onCreate must come first because it registers the redraw receiver; the OK broadcast
		// handled while awaitRedraw idles the looper then draws the downloaded image.
		engine.onCreate(surface);
		engine.onSurfaceCreated(surface);

		assertEquals(asList("LOADING", "OK"), PhoneHost.awaitRedraw());
		Bitmap saved = BitmapFactory.decodeFile(new File(app.getFilesDir(), "bomtempwallpapernonblur.png").getPath());
		assertTrue(screen.sameAs(saved));
		assertTrue(WeatherRenderer.INSTANCE.readFile(app, "weatherdata.txt").contains("IDN60901.94768"));
		bom.stop(0);
	}
}
