/*
 * Static helpers used across the SDK, none holding state. They list installed packages, check the
 * API level, Play Services, the network and permissions, build a random device identifier and
 * reverse-geocode a location. They also compare timestamps with the current time, test strings for
 * emptiness, convert and tint drawables and bitmaps, look up the app's icon and label, and
 * schedule jobs. The location helpers read a stored on/off flag and store coordinates through
 * PreferenceUtils. checkIfLaunchLocation and showLocationError both combine that flag with the
 * current permission state.
 */
package net.oblazo.pushsdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.oblazo.pushsdk.Oblazo;

public class Utils {

	//GOOGLE PLAY SERVICES
    private static final int PLAY_SERVICES_REQUEST_CODE = 9000;

	/**
	 * Package names come from the PackageManager. If that call throws, the method runs the pm list
	 * packages shell command instead and keeps the text after the first colon of each line, so
	 * "package:a.b" becomes "a.b". If the fallback fails as well, whatever was read before the
	 * failure is returned, possibly an empty list.
	 */
	public static ArrayList<String> getInstalledPackages(Context context) {
		final PackageManager pm = context.getPackageManager();
		//get a list of installed apps.
		try {
			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			ArrayList<String> installedPack = new ArrayList<String>();
			if (packages != null) {
				for (int i = 0; i < packages.size(); i++) {
					installedPack.add(packages.get(i).packageName);
				}
			}
			return installedPack;
		} catch (Exception e){
			ArrayList<String> installedPack = new ArrayList<String>();
			BufferedReader localBufferedReader = null;
			try {
				final Process p = Runtime.getRuntime().exec("pm list packages");
				localBufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = localBufferedReader.readLine()) != null) {
					installedPack.add(line.substring(line.indexOf(':') + 1));
				}
				// The output has been read to end of stream before this wait, so the process is
				// not left blocked writing to an unread pipe.
				p.waitFor();
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				try {
					if ( localBufferedReader != null){
						localBufferedReader.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return installedPack;
		}
	}

	//CHECK ANDROID OS VERSION
	public static boolean isJellyBean() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			//JELLY BEAN 4.1 OR HIGHER
			return true;
		}  else {
			//LOWER THAN JELLY BEAN 4.1
			return false;
		}
	}

	public static boolean isLollipop() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			return true;
		}  else {
			return false;
		}
	}

	//GET SHARED PREFERENCES
	public static SharedPreferences getS2MSharedPreferences(Context context){
		// The preferences file is named after the fully qualified Oblazo class name. Renaming
		// or moving that class switches to a new, empty file.
		return context.getSharedPreferences(Oblazo.class.getName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns the raw status code, where checkPlayServices reduces the same check to a boolean.
	 */
	public static int comprobarGooglePlayService(Context ctx){
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null active network, as when no connection exists at all, counts as unavailable.
		return ni != null && ni.isConnected();
	}

	/**
	 * Gives the form ANDROID-<BRAND>-<UUID>, with the brand upper-cased and its spaces removed, so
	 * a brand "Some Brand" gives "ANDROID-SOMEBRAND-…". Each call returns a new random value, so
	 * an identifier that must stay the same has to be stored by the caller.
	 */
	public static String generateDeviceID(){
		String deviceIdentifier;
		deviceIdentifier = Build.BRAND.replace(" ", "").toUpperCase();
		deviceIdentifier = deviceIdentifier+"-"+ UUID.randomUUID().toString().toUpperCase();
		deviceIdentifier = "ANDROID-"+deviceIdentifier;
		return deviceIdentifier;
	}

	public static boolean checkPlayServices(Context mContext) {
		String TAG = "GooglePlayServices";
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(mContext);
		if (result != ConnectionResult.SUCCESS) {
			Log.i(TAG, "This device is not supported.");
			return false;
		}

		Log.i(TAG, "This device is supported.");
		return true;
	}

	public static boolean checkLocationPermission(Context context){
		// A grant of either coarse or fine location is enough.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean checkTelefonyPermission(Context context){
		// A grant of either READ_PHONE_STATE or CALL_PHONE is enough.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when the stored location flag is on and a location permission is granted.
	 */
	public static boolean checkIfLaunchLocation(Context context){
		boolean LOCATION = PreferenceUtils.getActiveLocation(context);
		if (Utils.checkLocationPermission(context) && LOCATION){
			return true;
		}
		return false;
	}

	/**
	 * Longitude outside -180..180 or latitude outside -90..90 skips the Geocoder, and so does NaN,
	 * because every comparison with NaN is false. The result is null for a null location,
	 * out-of-range values, no match or an IOException.
	 */
	public static Address getAddressFromLocation(Context context, Location location){
		boolean longitud = false;
		boolean latitud= false;
		if (location != null) {
			double intlon = location.getLongitude();
			double intlat = location.getLatitude();
			if(intlon <= 180 && intlon >= -180) {
				longitud =true;
			}
			if(intlat <= 90 && intlat >= -90) {
				latitud =true;
			}
			if (latitud && longitud) {
				// Locale.US fixes the language of the returned address fields, whatever the device
				// locale is.
				Geocoder geocoder = new Geocoder(context, Locale.US);
				try {
					List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						return addresses.get(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static long getLocalTime() {
		return Calendar.getInstance().getTimeInMillis();
	}

	public static int getCurrentHour() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Returns the absolute distance in milliseconds between time and now, so past and future
	 * timestamps are treated alike. With now at 10000, a time of 7000 or of 13000 both give 3000.
	 */
	public static long getTimeFromToday(long time) {
		long calc;
		long today = getLocalTime();
		if(today > time){
			calc = today - time;
		} else {
			calc = time - today;
		}
		return calc;
	}

	/**
	 * True only when the timestamp lies more than minDirefence milliseconds from now, in either
	 * direction. A difference exactly equal to it gives false.
	 */
	public static boolean checkTimeDiference(long serverUpdate, long minDirefence) {
		boolean update = false;
		if(getTimeFromToday(serverUpdate) > minDirefence){
			update = true;
		}
		return update;
	}

	/**
	 * False for null, for "" and for the literal strings "null" and "NULL". Other casings, such as
	 * "Null", count as non-empty.
	 */
	public static boolean isNotEmpty(String text) {
		boolean result = true;
		if (text != null) {
			if (text.equals("")) {
				result = false;
			} else if (text.equals("null")) {
				result = false;
			} else if (text.equals("NULL")) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * It checks if a String is set or not.
	 *
	 * @param str : String object to check.
	 * @return A boolean.
	 */
	public static boolean isset(String str) {
		// Unlike isNotEmpty, only the lowercase "null" is rejected here, so "NULL" counts as set.
		boolean result = true;
		if (str == null) {
			result = false;
		} else if (str.equals("")) {
			result = false;
		} else if (str.length() == 0) {
			result = false;
		} else if (str.equals("null")) {
			result = false;
		}
		return result;
	}

	/**
	 * From Lollipop on, the overload that takes a theme is called with a null theme, and the
	 * single-argument form below that. A failure such as an unknown resource id is logged and
	 * gives null.
	 */
	public static Drawable drawableFromResource(Context context, int resId) {
		Drawable drawable = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				drawable = context.getResources().getDrawable(resId, null);
			} else {
				drawable = context.getResources().getDrawable(resId);
			}
		} catch (Exception e) {
			Log.w("DRAWABLE", e.getMessage());
		}
		return drawable;
	}

	/**
	 * A BitmapDrawable returns its own bitmap, not a copy. Any other drawable is drawn into a new
	 * ARGB_8888 bitmap of its intrinsic size. A drawable with no intrinsic size, such as a plain
	 * color, reports -1 and gives null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}

			if ( drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
				Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// Bounds must be set before draw, or the drawable draws into an empty rectangle.
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
				return bitmap;
			} else { return null;}
		} else { return null; }
	}

	/**
	 * SRC_IN keeps each pixel's alpha from b and replaces its color with the given color, so an
	 * icon becomes a one-color silhouette. The result is a new bitmap, and b is not drawn on.
	 */
	public static Bitmap tintBitmap(Bitmap b, int color) {
		Paint p = new Paint();
		p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		Bitmap copy = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Config.ARGB_8888);
		new Canvas(copy).drawBitmap(b, 0, 0, p);
		return copy;
	}

	/**
	 * Reads the icon resource id from this app's own ApplicationInfo. The value is 0 when the app
	 * declares no icon.
	 */
	public static int getAppIcon(Context context) throws PackageManager.NameNotFoundException {
		String packageName = context.getPackageName();
		ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		return app.icon;
	}

	/**
	 * NameNotFoundException can only come from looking up this app's own package name.
	 */
	public static String getAppName(Context context) throws PackageManager.NameNotFoundException {
		final String packageName = context.getPackageName();
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		return (String) pm.getApplicationLabel(ai);
	}

	/**
	 * The first two branches log the single missing condition, either the permission or the stored
	 * flag. Otherwise both messages are logged.
	 */
	public static void showLocationError(Context context, String TAG){
		boolean LOCATION = PreferenceUtils.getActiveLocation(context);

		if (!Utils.checkLocationPermission(context) && LOCATION){
			Log.d(TAG, "The LOCATION PERMISSION is DENIED.");
		}  else if (Utils.checkLocationPermission(context) && !LOCATION){
			Log.d(TAG, "The LOCATION STATUS is DISABLED.");
		} else {
			Log.d(TAG, " ");
			Log.d(TAG, "The LOCATION PERMISSION is DENIED.");
			Log.d(TAG, "The LOCATION STATUS is DISABLED.");
		}
	}

	/**
	 * Writes the "last" coordinate entries, kept apart from the ones saveNewLocation writes.
	 */
	public static void saveLastLocation(Context context, double latitude, double longitude){
		PreferenceUtils.setLastLatitude(context, latitude);
		PreferenceUtils.setLastLongitude(context,longitude);
	}

	public static void saveNewLocation(Context context, double latitude, double longitude){
		PreferenceUtils.setNewLatitude(context,latitude);
		PreferenceUtils.setNewLongitude(context,longitude);
	}

	/**
	 * The tag becomes the Location's provider name. No time or accuracy is set.
	 */
	public static Location createLocation(String tag, double latitude, double longitude){
		Location location = new Location(tag);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Schedules classJob to run once, after at least jobLatency milliseconds. Below Android O
	 * nothing is scheduled. Scheduling with a jobId already pending replaces that job.
	 */
	public static void scheduleJob(Context context, Class<?> classJob, int jobId, long jobLatency) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			ComponentName componentName = new ComponentName(context, classJob);
			@SuppressLint("MissingPermission") JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
			builder.setMinimumLatency(jobLatency);
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobScheduler != null) {
				jobScheduler.schedule(builder.build());
			}
		}
	}

	/**
	 * Like scheduleJob, but the intent is passed as a JobWorkItem through enqueue. Enqueuing with
	 * the same jobId adds the work to the existing job instead of replacing it, so several intents
	 * can wait for one job.
	 */
	public static void scheduleIntentJob(Context context, Class<?> classJob, int jobId, long jobLatency, Intent intent) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			ComponentName componentName = new ComponentName(context, classJob);
			@SuppressLint("MissingPermission") JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
			builder.setMinimumLatency(jobLatency);
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobScheduler != null) {
				JobWorkItem jobWorkItem = new JobWorkItem(intent);
				jobScheduler.enqueue(builder.build(), jobWorkItem);
			}
		}
	}


}
