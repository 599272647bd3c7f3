package pelmero.bomwallpaper.receivers;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import pelmero.bomwallpaper.RadarWallpaperService;
import pelmero.bomwallpaper.data.WeatherResponse;
import pelmero.bomwallpaper.util.WeatherRenderer;

/**
 * Broadcast receiver to handle refresh triggers
 *
 */
public class DownloadReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of every onReceive. The helpers and RadarFetchTask read it, so a task uses
	 * the context of the broadcast that started it.
	 */
	Context context;
	
	/**
	 * Minimum time between refreshes (millisecs) to avoid server being flooded.
	 * Value defines the period calculated as: (refreshInterval * rateLimitMs / 2)
	 * so a 15 minute interval gives 7.5 minutes
	 */
	private static int rateLimitMs = 60 * 1000;
	
	/**
	 * Time the last download refresh occurred, used to rate limit refreshes
	 */
	private static long lastDownloadTime = 0;
		
	/**
	 * Async task that is running to refresh the wallpaper
	 */
	static RadarFetchTask downloadTask = null;
	
	/**
	 * Downloads a bitmap from the specified url
	 * @param url to download bitmap from
	 * @return downloaded bitmap
	 * @throws IOException 
	 */
	Bitmap fetchBitmap(URL url) throws IOException {
		Log.i(RadarWallpaperService.class.getCanonicalName(), "downloading " + url);
		// BitmapFactory returns null when the response cannot be decoded as an image.
		URLConnection conn = url.openConnection();
		conn.setDoInput(true);
		conn.connect();
		Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
		Log.i(RadarWallpaperService.class.getCanonicalName(), "downloaded " + url);
		return bitmap;
	}	
	
	// given a URL, return the text at that URL as a string
	private static String downloadText(String URL){
	    String return_text = "";
	    BufferedReader in = null;
	    try{
	        URL url = new URL(URL);
	        in = new BufferedReader( new InputStreamReader( url.openStream()));
	        StringBuffer sb = new StringBuffer();
	        char[] b = new char[1024];
	        int n;
	        // Read a buffer of characters at a time into the char array.
	        // When no more characters are left, we are at the end of
	        // the stream.
	        while ((n = in.read(b)) != -1) {
	            sb.append(b, 0, n);
	        }
	        return_text = sb.toString();
	    }catch(Exception e){
	        // Any failure, including a malformed URL or a read error, reaches the caller unchecked
	        // as a RuntimeException.
	        throw new RuntimeException(e);
	    }finally{
	        if (in != null) {
	            try{in.close();}catch(Exception e){throw new RuntimeException(e);}
	        }
	    }
	    return return_text;
	}
	
	// save the bitmap as a png in the app's files directory
	void saveBitmap(Bitmap bitmap, String postfix)  throws IOException{			
		FileOutputStream fos = null;
		
		try {	
			// Each call overwrites the same file; for example, postfix "nonblur" gives
			// bomtempwallpapernonblur.png. PNG is lossless, so the quality value 90 has no effect.
			fos = new FileOutputStream(new File(context.getFilesDir(), "bomtempwallpaper" + postfix + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);  
			
		} catch (Exception e) {
			// Write errors are only logged, so the caller carries on as if the save succeeded.
			Log.e(RadarWallpaperService.class.getCanonicalName(), "Exception saving data", e);
		} finally {
			// close the stream down
			try{
				fos.close();			
			}catch (NullPointerException e){
				Log.e(RadarWallpaperService.class.getCanonicalName(), "Exception saving data", e);
			}
		}
	}
	
	/**
	 * Checks if the refresh is rate limited, returning true if the refresh is to be skipped,
	 * also logs the refresh time if the refresh is not limited
	 * @return true if the rerfesh is rate limited, false otherwise
	 */
	private boolean isRateLimited(Context context, Intent intent) {
		long cur_time = System.currentTimeMillis();
		
		// The preference is stored as a string; a non-numeric value throws NumberFormatException.
		int refreshInterval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("refreshInterval", "15"));
		
		// The first call after process start is never limited. "force" skips the limit but still
		// resets lastDownloadTime. The timestamp is static and shared by every receiver instance.
		if (lastDownloadTime != 0 &&
				cur_time - lastDownloadTime <= refreshInterval * rateLimitMs / 2 &&
				!intent.getBooleanExtra("force", false)) {
			Log.i(DownloadReceiver.class.getCanonicalName(), "Not redownloading, rate limited. Waited " + (cur_time - lastDownloadTime) / 1000 + " seconds");
            return true;
		} else {
			Log.i(DownloadReceiver.class.getCanonicalName(), "Not rate limited"+ (cur_time - lastDownloadTime));
			lastDownloadTime = cur_time;
			return false;
		}
	}

	
	void downloadWeatherData(URL url) {
		
		// A network failure throws here; RadarFetchTask's catch turns it into a false result.
		String response = downloadText(url.toString());
		
		Gson gson = new Gson();
		// Parsing and re-serialising keeps only the fields WeatherResponse maps.
		WeatherResponse weatherData = gson.fromJson(response, WeatherResponse.class);
		
		WeatherRenderer.INSTANCE.writeFile(gson.toJson(weatherData), context, "weatherdata.txt");
	}
	
	/**
	 * Applies blur to bitmap if a blur amount is set
	 * @param bitmap to apply blur to
	 * @return the blurred bitmap
	 */
	final Bitmap applyBlur(Bitmap bitmap) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// The default "0" means no blur.
		int blurRadius = Integer.valueOf(prefs.getString("blurAmount", "0"));
		
		if(blurRadius >0){        
			return WeatherRenderer.INSTANCE.blur(context, bitmap, blurRadius);
		}
		return bitmap;
	}
	
	/**
	 * Scale the bitmap to fit the screen. It's fine if part is offscreen, especially
	 * if scrolling.
	 * @param bitmap to scale
	 * @return scaled bitmap
	 */
	final Bitmap scaleToScreen(Bitmap bitmap) {

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		float scaleHeight;
		float scaleWidth;
		
		int panOffset = 50;
		
		// Drops the bottom 50 rows. A source 50 px tall or less makes createBitmap throw.
		Bitmap clippedCopy = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() - panOffset);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean scrollBackground = prefs.getBoolean("scrollBackground", true);	

		WallpaperManager wpm = WallpaperManager.getInstance(context);
		int desiredMinimumWidth = wpm.getDesiredMinimumWidth();
		
		if(scrollBackground){
			// keep ratios		    
			scaleWidth = desiredMinimumWidth;
			scaleHeight = desiredMinimumWidth;
		}else{
			scaleWidth = width / (float)clippedCopy.getWidth();
			scaleHeight = width / (float)clippedCopy.getWidth(); // use width to avoid screen ratio problems
		}

        // create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

        // The output is a square whose side is the desired minimum wallpaper width, e.g.
        // 1440x1440. A non-square source is stretched to fit.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(clippedCopy, desiredMinimumWidth, desiredMinimumWidth, true);
		
		return resizedBitmap;
	}
	
	
	// darkens the image, keeping the previous colour over border pixels and
	// copying row 262 from the row below it
	public Bitmap applyGrain(Bitmap bitmap){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// One packed ARGB int per pixel, row-major: index = y * w + x.
		int [] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		
		int boost = 85;
		
		// These carry over between pixels and rows. A border pixel at the very start therefore
		// becomes black (0 - 85, clamped to 0).
		int prePixR = 0, prePixG = 0, prePixB = 0;
		
		for (int y = 0; y < h; y++) {				
			for (int x = 0; x < w; x++) {			
				int index = y * w + x;

				int pixR = Color.red(pix[index]);
				int pixG = Color.green(pix[index]);
				int pixB = Color.blue(pix[index]);
				
				// Reads the row below, so the bitmap needs at least 264 rows or index+w runs past
				// the array.
				if(y==262){
					int trueIndex = index+w;
                    prePixR = Color.red(pix[trueIndex ]);
                    prePixG = Color.green(pix[trueIndex ]);
                    prePixB = Color.blue(pix[trueIndex ]);
				}else if(pixR==198 && pixG==134 && pixB==0){
					// border colour, keep the previous pixel's colour
				}else{
					// save the correct current pixel
					prePixR = pixR;
                    prePixG = pixG;
                    prePixB = pixB;  					
				}

				// For example, 200,150,100 becomes 115,65,15. Any channel at or below 85 clamps to
				// 0.
				int newPixR = prePixR - boost;
                int newPixG = prePixG - boost;    
				int newPixB = prePixB - boost;
				
				newPixR = Math.max(newPixR, 0);			
				newPixG = Math.max(newPixG, 0);
				newPixB = Math.max(newPixB, 0);
				
				// Color.rgb makes the pixel fully opaque, so source alpha is dropped.
				pix[index] = Color.rgb(newPixR, newPixG, newPixB);
				
			}
		}
		
		// The input is recycled; callers must use only the returned bitmap.
		bitmap.recycle();	    
		Bitmap adjustedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		adjustedBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return adjustedBitmap;
	}
	
	
	
	public Bitmap applyDarkenNoise(Bitmap bitmap){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		int [] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		
		Random rand = new Random();
		
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int index = y * w + x;

				int pixR = Color.red(pix[index]);
				int pixG = Color.green(pix[index]);
				int pixB = Color.blue(pix[index]);

				// generate random number
				int randomNumber = rand.nextInt(255);
				// nextInt(255) yields 0..254. A pixel is darkened by 30 only when all channels are
				// below that number, so darker pixels are hit more often. A pixel whose brightest
				// channel is 100 is hit about 154/255 of the time; one with any channel at 254 or
				// above is never hit.
				if(pixR<randomNumber && pixG<randomNumber && pixB<randomNumber){

					int newPixR = pixR;
					newPixR -= 30;
					newPixR = Math.max(newPixR, 0);
					int newPixG = pixG;
					newPixG -= 30;
					newPixG = Math.max(newPixG, 0);
					int newPixB = pixB;
					newPixB -= 30;
					newPixB = Math.max(newPixB, 0);
					pix[index] = Color.rgb(newPixR, newPixG, newPixB);
				}
			}
		}
		
		// The input is recycled; callers must use only the returned bitmap.
		bitmap.recycle();	    
		Bitmap adjustedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		adjustedBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return adjustedBitmap;
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		// Check the previous call to see if this call was made too frequently
		if (isRateLimited(context, intent)) {
			// The rate limit runs before the action check, so a broadcast with any action uses up
			// the slot.
			return;
		}
		
		// A broadcast with no action throws NullPointerException here.
		if (intent.getAction().equals("pelmero.bomwallpaper.downloadintent")) {
			Log.i(RadarWallpaperService.class.getCanonicalName(), "Received refresh trigger");
			
			// If a redraw is not running then start one
			if (downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
				downloadTask = new RadarFetchTask(this);
				// Without a "fetchUrl" extra this is null, and the task falls back to the saved or
				// configured URL.
				downloadTask.execute(intent.getStringExtra("fetchUrl"));
			// If a redraw is already running and this redraw is a forced redraw then cancel and start a new one
			} else if (intent.getBooleanExtra("force", false)) {
				// cancel(true) interrupts the running task. A cancelled AsyncTask skips
				// onPostExecute, so it sends no OK or ERROR.
				downloadTask.cancel(true);
				downloadTask = new RadarFetchTask(this);
				downloadTask.execute(intent.getStringExtra("fetchUrl"));
			}
		}
	}

}
