package pelmero.bomwallpaper.data;

import java.net.URL;

/**
 * A BOM weather radar, as listed in the app's radars.json
 *
 */
public class Radar {

	public String name;

	/**
	 * In degrees, as Location.distanceBetween takes them. The same holds for longitude.
	 */
	public double latitude;

	public double longitude;

	/**
	 * URL of the radar image, with "zoom" in place of the zoom level
	 */
	public String url;

	/**
	 * URL of the observations of the weather station at the radar
	 */
	public URL weatherDataUrl;
}
