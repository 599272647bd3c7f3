package android.app.wallpaper;

/**
 * Host stand-in: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which
 * SDK 35's android-all lacks. Empty: nothing here uses it.
 */
public class WallpaperDescription {
}
