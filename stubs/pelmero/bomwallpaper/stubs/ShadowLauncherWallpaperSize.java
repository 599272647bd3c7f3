package pelmero.bomwallpaper.stubs;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Host stand-in: keeps the wallpaper size that a launcher suggests, which Robolectric's
 * WallpaperManager drops (its desired minimum size is always 0).
 */
@Implements(WallpaperManager.class)
public class ShadowLauncherWallpaperSize extends ShadowWallpaperManager {

	private int desiredMinimumWidth;

	private int desiredMinimumHeight;

	@Implementation
	protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
		desiredMinimumWidth = minimumWidth;
		desiredMinimumHeight = minimumHeight;
	}

	@Implementation
	protected int getDesiredMinimumWidth() {
		return desiredMinimumWidth;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return desiredMinimumHeight;
	}
}
