package pelmero.bomwallpaper;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pelmero.bomwallpaper.stubs.BomServer;
import pelmero.bomwallpaper.util.WeatherRenderer;

/**
 * Starts the wallpaper in its host, not a test: serves the folder -Dbom as BOM, puts the phone
 * at -Dlat, -Dlon, creates RadarWallpaperService as Android does and prints what the refresh made.
 */
@RunWith(RobolectricTestRunner.class)
public class RunWallpaper {

	@Test
	public void run() throws Exception {
		HttpServer bom = BomServer.serve(new File(System.getProperty("bom")));
		Application app = PhoneHost.start(1080);
		PhoneHost.setLocation(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));

		// No engine is created, so nothing is drawn. Only the broadcasts sent by onCreate run the
		// refresh.
		Robolectric.setupService(RadarWallpaperService.class);

		System.out.println("redraw states: " + PhoneHost.awaitRedraw());
		System.out.println("location.txt: " + WeatherRenderer.INSTANCE.readFile(app, "location.txt"));
		File png = new File(app.getFilesDir(), "bomtempwallpapernonblur.png");
		// The PNG is absent when no refresh has succeeded.
		if (png.exists()) {
			Bitmap saved = BitmapFactory.decodeFile(png.getPath());
			System.out.println("saved PNG: " + saved.getWidth() + " x " + saved.getHeight());
		}
		System.out.println("weatherdata.txt: " + WeatherRenderer.INSTANCE.readFile(app, "weatherdata.txt"));
		bom.stop(0);
	}
}
