package pelmero.bomwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;

/**
 * The live wallpaper: sets the refresh going and draws the saved radar image
 *
 */
public class RadarWallpaperService extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(RadarWallpaperService.class.getCanonicalName(), "Wallpaper started");

		// find the nearest radar, and download the radar image
		sendBroadcast(new Intent("pelmero.bomwallpaper.refreshgps"));
		// Sent without waiting for the GPS refresh above to finish.
		sendBroadcast(new Intent("pelmero.bomwallpaper.downloadintent"));
	}

	@Override
	public Engine onCreateEngine() {
		return new RadarEngine();
	}

	/**
	 * Draws the saved radar image when its surface is ready and when a refresh succeeds
	 */
	class RadarEngine extends Engine {

		/**
		 * Surface to draw on, null until it is ready
		 */
		SurfaceHolder surfaceHolder = null;

		/**
		 * Only a refresh whose state is OK redraws. LOADING and ERROR leave the last drawn image
		 * on screen.
		 */
		final BroadcastReceiver redrawReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("OK".equals(intent.getStringExtra("state"))) {
					draw();
				}
			}
		};

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			// Each engine registers its own receiver, and onDestroy unregisters it.
			registerReceiver(redrawReceiver, new IntentFilter("pelmero.redrawintent"));
		}

		@Override
		public void onDestroy() {
			unregisterReceiver(redrawReceiver);
			super.onDestroy();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// Set before draw(), which returns early while surfaceHolder is null.
			surfaceHolder = holder;
			draw();
		}

		/**
		 * Draws the saved radar image, if there is one, on the surface
		 */
		void draw() {
			if (surfaceHolder == null) {
				return;
			}
			// The file is read again on each draw, so the newest saved image is shown. A missing
			// or unreadable file gives null, and nothing is drawn.
			Bitmap radarBitmap = BitmapFactory.decodeFile(new File(getFilesDir(), "bomtempwallpapernonblur.png").getPath());
			if (radarBitmap == null) {
				return;
			}
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				// The bitmap is drawn at its own size from the top left and may not cover the
				// surface, so the whole surface is cleared first.
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(radarBitmap, 0, 0, null);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
			// Decoded fresh for this draw, so it is recycled once the canvas is posted or could
			// not be locked.
			radarBitmap.recycle();
		}
	}
}
