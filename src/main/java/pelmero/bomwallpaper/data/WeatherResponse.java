package pelmero.bomwallpaper.data;

import java.util.List;

/**
 * BOM's weather observations, as read from its JSON
 *
 */
public class WeatherResponse {

	public Observations observations;

	public static class Observations {
		public List<Observation> data;
	}

	/**
	 * One observation of a weather station
	 */
	public static class Observation {
		/**
		 * These names match the JSON keys for Gson. Boxed fields stay null when a key is absent.
		 */
		public String name;
		public String local_date_time_full;
		public Double air_temp;
		public Double apparent_t;
		public Integer rel_hum;
		public String wind_dir;
		public Integer wind_spd_kmh;
		public String rain_trace;
	}
}
