/*
 * Runs one tracking cycle each time the tracking alarm fires. It re-arms the alarm for the next
 * interval, collects location fixes for a wait that grows with that interval, then geocodes the
 * best fix and posts it to the tracking server as JSON. Fixes arrive through the LocationListener
 * callbacks on the looper of the Handler created in onReceive, while the wait and the network work
 * run on a separate thread, and the static lastLocation carries the chosen fix between them.
 * Waypoints the server did not take are kept as a JSON array under the cached_waypoints setting
 * and sent with the next fix; a 200 reply clears them. The static helpers reuse postRequest and
 * addAuthFields to delete waypoints, update the user and update the subscription, and the
 * tracking, delete and user-update paths report their outcome through the static status fields of
 * LocationTrackingService followed by a UI broadcast.
 */
package com.altetor.onetouchlocation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.util.AppVersion;
import com.altetor.onetouchlocation.util.GeoMath;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This BroadcastReceiver handles the tracking alarm, which it schedules again every <service_Interval>.
 * 
 */
public class LocationTrackingBroadcastReceiver extends BroadcastReceiver implements LocationListener {

	private final static String logTag = LocationTrackingBroadcastReceiver.class.getSimpleName();
	/**
	 * Set on each onReceive and read by scheduleNextAlarm, getGpsWaitMillis and the worker thread,
	 * so onReceive must assign it before calling any of them.
	 */
	private OTLManager manager;
	/**
	 * Created in onReceive on the receiving thread. Its looper is where location updates are
	 * requested, delivered and removed, which is why waitForGpsFix posts those calls instead of
	 * making them on the worker thread.
	 */
	private Handler handler;

	/**
	 * Static, so it is shared by every receiver instance. waitForGpsFix resets it to null,
	 * onLocationChanged replaces it with better fixes, and the worker thread reads it once the
	 * wait ends. It stays null when no provider delivered a fix during the wait.
	 */
	private static LocationInfo lastLocation;

	/**
	 * Obtained in onReceive; this receiver registers itself on it as the listener.
	 */
	private LocationManager locationManager;

	@Override
	public void onReceive(final Context context, Intent intent) {
		LogUtils.logDebug(logTag, "onReceive intent: " + intent);
		
		manager = OTLManager.getInstance();

		// Re-arming comes before any location or network work, so the next cycle is scheduled even
		// if this one throws or stalls.
		scheduleNextAlarm();

		// new Handler() binds to the current thread's looper; onReceive runs on the main thread,
		// so location callbacks later arrive there.
		handler = new Handler();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		broadcastUiUpdate();

		// The device may sleep once onReceive returns: this keeps it awake through the wait and the
		// request, at most a minute past the wait.
		final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "onetouchlocation:tracking");
		// Example: with the default 600-second interval the wait is 30000 ms, so the lock times
		// out after 90000 ms.
		wakeLock.acquire(getGpsWaitMillis() + 60000);

		// The wait sleeps for up to three minutes and the send does network I/O, so both run off
		// the main thread; onReceive returns right after start().
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitForGpsFix(context);
				// Check accuracy and act accordingly
				boolean ignoreBadWaypoints = manager.getSettingsStore().getBoolean("ignore_bad_waypoints", false);
				// With ignore_bad_waypoints on, only a fix with an accuracy radius below 100 m is
				// sent: 99.5 is sent, 100.0 or more is reported as inaccurate, and a missing fix
				// is reported as no waypoint. With the setting off, trackAndSend runs regardless
				// and handles a null fix itself.
				if (ignoreBadWaypoints) {
					if (lastLocation != null) {
						if (lastLocation.getLocation() != null) {
							if (lastLocation.getLocation().getAccuracy() < 100) {
								trackAndSend(context);
							} else 
								reportInaccurateWaypoint(context);
						} else 
							reportNoWaypoint(context);
					} else 
						reportNoWaypoint(context);
				} else 
					trackAndSend(context);
				// The run is over; its timeout releases the lock should the run end otherwise.
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}).start();
	}
	
	/**
	 * Like the sent and cached paths, both "report" methods keep isRunning true: tracking goes on.
	 */
	private void reportInaccurateWaypoint(Context context) {
		// Stamps the cycle time even though nothing is sent or cached in this case.
		LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
		LocationTrackingService.statusMessage = context.getString(R.string.log_inaccurate_waypoint);
		LocationTrackingService.isRunning = true;
		broadcastUiUpdate();
	}
	
	/**
	 * Reached when no fix arrived during the wait, either from the accuracy check in onReceive or
	 * from trackAndSend when lastLocation is null. Nothing is cached for this cycle.
	 */
	private void reportNoWaypoint(Context context) {
		LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
		LocationTrackingService.statusMessage = context.getString(R.string.log_no_waypoint);
		LocationTrackingService.isRunning = true;
		broadcastUiUpdate();
	}

	/**
	 * Arms one one-shot alarm for serviceInterval from now. onReceive calls this on every firing,
	 * and that is what turns the single alarm into a repeating chain.
	 */
	private void scheduleNextAlarm() {
		// Converts seconds from settings to milliseconds: the default 600 gives 600000 ms. The int
		// product stays in range for settings up to 2147483 seconds.
		int serviceInterval = manager.getSettingsStore().getInt("service_interval_seconds", 600) * 1000;
		
		AlarmManager am = (AlarmManager) manager.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.altetor.onetouchlocation.ACTION_TRACK_LOCATION_ALARM");
		// Request code 0 and flags 0 give an equal PendingIntent for the same action on every
		// call, so setting the alarm again replaces the pending one instead of adding a second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(manager, 0, intent, 0);

		// RTC_WAKEUP counts in wall-clock time and wakes the device. Neither branch runs below
		// KitKat, so no alarm is set there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + serviceInterval, pendingIntent); // fires while idle (Doze) too
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + serviceInterval, pendingIntent);
	}

	/**
	 * waits for a GPS fix for the time given by getGpsWaitMillis()
	 */
	public void waitForGpsFix(Context context) {
		// Blocks the calling thread, so it must not run on the handler's thread. There, the posted
		// request would only run after the wait, and no fix could arrive during it.
		try {
			// Cleared first so a fix from an earlier cycle is not carried into this one.
			lastLocation = null;

			// request updates from the network provider (if available) and GPS
			handler.post(new Runnable() {
				@Override
				public void run() {
					// requestLocationUpdates needs a thread with a looper, hence the post. minTime
					// 0 and minDistance 0 ask for every update the provider produces, and each
					// provider is requested only if the device has it.
					if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, LocationTrackingBroadcastReceiver.this);
					if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) // none on a device without GPS
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, LocationTrackingBroadcastReceiver.this);
				}
			});

			// Polls the clock every 500 ms until the wait is used up, so the real wait is
			// gpsWaitTime rounded up to the next half-second step. A 20000 ms wait ends after at
			// most 40 sleeps.
			long starttime = System.currentTimeMillis();
			long gpsWaitTime = getGpsWaitMillis();
			long currentTime = starttime;

			while ((starttime + gpsWaitTime) > currentTime) {
				LogUtils.logDebug(logTag, "Waiting for GPS fix");
				Thread.sleep(500); 
				currentTime = System.currentTimeMillis();
			}
			// Posted to the same looper, so the removal runs after the request posted above.
			handler.post(new Runnable() {
				@Override
				public void run() {
					locationManager.removeUpdates(LocationTrackingBroadcastReceiver.this);
				}
			});
		} catch (Exception e) {
			// Any failure, including an interrupted sleep, is only printed; the caller then goes
			// on with whatever lastLocation holds.
			e.printStackTrace();
		} finally {
			// Unregisters the listener right away from the worker thread, without waiting for the
			// looper to run the posted removal.
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		}
	}

	/**
	 * Maps the tracking interval to a fix wait: up to 300 s gives 20 s, up to 1800 s gives 30 s,
	 * up to 3600 s gives 60 s, up to 7200 s gives 120 s, and longer gives 180 s. Example: the
	 * default 600 s falls in the second band, giving 30000 ms. onReceive adds 60 s to this for the
	 * wake lock.
	 */
	private long getGpsWaitMillis() {
		long gpsWaitMillis = 30000;
		int serviceInterval = manager.getSettingsStore().getInt("service_interval_seconds", 600);
		if (serviceInterval <= 300) // <= 5min
			gpsWaitMillis = 20000;
		else if (serviceInterval <= 1800) // <= 30 min
			gpsWaitMillis = 30000;
		else if (serviceInterval <= 3600) // <= 1h
			gpsWaitMillis = 60000;
		else if (serviceInterval <= 7200) // <= 2h
			gpsWaitMillis = 120000;
		else
			gpsWaitMillis = 180000;

		return gpsWaitMillis;
	}

	/**
	 * Geocodes cached waypoints whose address is empty and stores the result back into the cache.
	 * A waypoint object without an address key makes getString throw. The JSONException then
	 * leaves this method and ends trackAndSend before any request is made.
	 */
	private void fillMissingAddresses(Context context)
			throws JSONException {
		LogUtils.logDebug(logTag, "Check for empty address field");
		boolean changed = false;
		String cachedWaypoints = OTLManager.getInstance().getSettingsStore().getString("cached_waypoints");
		// An empty string means there is no cache, and nothing is parsed.
		if (cachedWaypoints.length() != 0) {
			JSONArray waypoints = new JSONArray(cachedWaypoints);
			for (int i = 0; i < waypoints.length(); i++) {
				JSONObject currentWaypoint = waypoints.getJSONObject(i);
				// Only empty addresses are refilled. While offline, a waypoint keeps its empty
				// address and is tried again on the next cycle.
				if (currentWaypoint.getString("address").length() == 0) {
					Location dummyLocation = new Location("dummyLocation");
					dummyLocation.setLatitude(currentWaypoint.getDouble("lat"));
					dummyLocation.setLongitude(currentWaypoint.getDouble("lon"));

					// Get address via our helper method; if offline: do nothing (try again next time)
					if (NetUtils.isInternetConnected(context)) {
						// geocodeAddress returns address, country code and country name at indices
						// 0, 1 and 2, the same order trackAndSend uses.
						String[] locationAddress = manager.geocodeAddress(dummyLocation, "\n", context, false);
						currentWaypoint.put("address", locationAddress[0]);
						currentWaypoint.put("country_code", locationAddress[1]);
						currentWaypoint.put("country_name", locationAddress[2]);
						changed = true;
						LogUtils.logDebug(logTag, "Changed address field in waypoint: " + locationAddress[0] +
										" " + locationAddress[1] + " " + locationAddress[2]);
					} else {
						LogUtils.logDebug(logTag, "Currently no internet connection is available");
					}
				}
			}
			// Written back once, and only when some waypoint changed, so an offline pass leaves
			// the stored string untouched.
			if (changed) OTLManager.getInstance().getSettingsStore().storeString("cached_waypoints", waypoints.toString());
		}
	}

	/**
	 * Executes the tracking
	 */
	public void trackAndSend(final Context context) {

		try {
			
			// lastLocation is static and written on the looper thread, so it is read once into
			// this local and every later step uses that snapshot.
			LocationInfo location = lastLocation;
			LogUtils.logDebug(logTag, "TrackingTask run, lastLocation=" + location);
			if (location != null) {
				// Fill empty address fields (if any)
				fillMissingAddresses(context);
				
				// time and time_iso come from this moment, the time of sending, not from the fix's
				// own timestamp.
				Date date = new Date();

				// look up the address
				if (NetUtils.isInternetConnected(context)) {
					
					// Online, the fix gets the geocoded address. Offline, all three fields become
					// empty strings, which fillMissingAddresses looks for on a later cycle.
					String[] locationAddress = manager.geocodeAddress(location.getLocation(), "\n", context, false);
					location.setAddress(locationAddress[0]);
					location.setCountryCode(locationAddress[1]);
					location.setCountryName(locationAddress[2]);

					LogUtils.logDebug(logTag, "Address: " + locationAddress[0] + ",\n" + "Lat:" + location.getLocation().getLatitude() + " "
									+ "Long:" + location.getLocation().getLongitude());

				} else {
					LogUtils.logDebug(logTag, "Currently no internet connection is available");
					location.setAddress("");
					location.setCountryCode("");
					location.setCountryName("");
				}

				String name = manager.getSettingsStore().getString("service_name");
				String email = manager.getSettingsStore().getString("service_email");

				try {

					// ======= save waypoint to server
					String cachedWaypoints = OTLManager.getInstance().getSettingsStore().getString("cached_waypoints");
					// The request shape depends on the cache. With none, add_waypoint carries one
					// object under waypoint; otherwise add_waypoints carries the cached array with
					// this fix appended last.
					if (cachedWaypoints.length() == 0) {

						// Single waypoint
						JSONObject jsonObject = new JSONObject();
						addAuthFields(context, jsonObject);
						jsonObject.put("action", ServerAction.add_waypoint);
						jsonObject.put("password", manager.getSettingsStore().getString("service_password"));
						jsonObject.put("locale", Locale.getDefault().toString());
						jsonObject.put("name", name);
						jsonObject.put("email", email);
						jsonObject.put("app_variant", manager.isPro() ? "pro" : "free");
						jsonObject.put("override_ultimate", false);
						jsonObject.put("app_platform", "Android");
						jsonObject.put("app_version", AppVersion.getAppVersion(context));

						JSONObject jsonWaypoint = new JSONObject();
						jsonObject.put("waypoint", jsonWaypoint);
						// Latitude and longitude are rounded half up to 6 decimals, altitude to 2
						// and bearing to 1. Accuracy becomes a whole number by Math.round, so 12.5
						// m is sent as 13.
						jsonWaypoint.put("lat", GeoMath.roundDouble(location.getLocation().getLatitude(), 6, BigDecimal.ROUND_HALF_UP));
						jsonWaypoint.put("lon", GeoMath.roundDouble(location.getLocation().getLongitude(), 6, BigDecimal.ROUND_HALF_UP));
						jsonWaypoint.put("address", location.getAddress());
						jsonWaypoint.put("country_code", location.getCountryCode());
						jsonWaypoint.put("country_name", location.getCountryName());
						jsonWaypoint.put("accuracy", Math.round(location.getLocation().getAccuracy()));
						jsonWaypoint.put("altitude", GeoMath.roundDouble(location.getLocation().getAltitude(), 2, BigDecimal.ROUND_HALF_UP));
						jsonWaypoint.put("bearing", GeoMath.roundDouble(location.getLocation().getBearing(), 1, BigDecimal.ROUND_HALF_UP));
						// The device returns speed in meters per second -> need speed in kilometers per hour, therefore multiplied with 3.6
						jsonWaypoint.put("speed", GeoMath.roundDouble(location.getLocation().getSpeed() * 3.6f, 1, BigDecimal.ROUND_HALF_UP));
						jsonWaypoint.put("time", date.getTime()); // Unix timestamp in milliseconds
						// Z writes the numeric zone offset, such as +0100, so time_iso holds local
						// time with its offset; timezone adds the zone ID alongside.
						SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
						jsonWaypoint.put("time_iso", sdf.format(date));
						jsonWaypoint.put("timezone", TimeZone.getDefault().getID());

						// singleWaypoint true tells postRequest to cache this waypoint on failure
						// and to clear the cache on a 200 reply.
						JSONObject jsonRet = postRequest("https://tracking.example/track", jsonObject.toString(), "application/json", "POST", true, false, context);
						final String status = jsonRet.getString("status");
						String message = jsonRet.optString("message");
						LogUtils.logDebug(logTag, "Server response status: " + status + ", message: " + message);

						// The time is stamped for any parsed reply. The success message and
						// isRunning change only when status is not error, so an error reply leaves
						// the previous status message in place.
						LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
						if (!"error".equals(status)) {
							LocationTrackingService.statusMessage = context.getString(R.string.service_successfully_sent_loc);
							LocationTrackingService.isRunning = true;
						}
					} else {

						// Cached waypoints followed by the current waypoint
						JSONObject jsonObjectAddWpts = new JSONObject();
						addAuthFields(context, jsonObjectAddWpts);
						jsonObjectAddWpts.put("action", ServerAction.add_waypoints);
						jsonObjectAddWpts.put("password", manager.getSettingsStore().getString("service_password"));
						jsonObjectAddWpts.put("locale", Locale.getDefault().toString());
						jsonObjectAddWpts.put("name", name);
						jsonObjectAddWpts.put("email", email);
						jsonObjectAddWpts.put("app_variant", manager.isPro() ? "pro" : "free");
						jsonObjectAddWpts.put("override_ultimate", false);
						jsonObjectAddWpts.put("app_platform", "Android");
						jsonObjectAddWpts.put("app_version", AppVersion.getAppVersion(context));

						// Parsed from the string read above, so the array passed to postRequest
						// holds every cached waypoint, and caching it again on failure keeps them
						// all.
						JSONArray waypoints = new JSONArray(cachedWaypoints);

						JSONObject jsonWaypoint = new JSONObject();
						jsonWaypoint.put("lat", GeoMath.roundDouble(location.getLocation().getLatitude(), 6, BigDecimal.ROUND_HALF_UP));
						jsonWaypoint.put("lon", GeoMath.roundDouble(location.getLocation().getLongitude(), 6, BigDecimal.ROUND_HALF_UP));
						jsonWaypoint.put("address", location.getAddress());
						jsonWaypoint.put("country_code", location.getCountryCode());
						jsonWaypoint.put("country_name", location.getCountryName());
						jsonWaypoint.put("accuracy", Math.round(location.getLocation().getAccuracy()));
						jsonWaypoint.put("altitude", GeoMath.roundDouble(location.getLocation().getAltitude(), 2, BigDecimal.ROUND_HALF_UP));
						jsonWaypoint.put("bearing", GeoMath.roundDouble(location.getLocation().getBearing(), 1, BigDecimal.ROUND_HALF_UP));
						// The device returns speed in meters per second -> need speed in kilometers per hour, therefore multiplied with 3.6
						jsonWaypoint.put("speed", GeoMath.roundDouble(location.getLocation().getSpeed() * 3.6f, 1, BigDecimal.ROUND_HALF_UP));
						jsonWaypoint.put("time", date.getTime()); // Unix timestamp in milliseconds
						SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
						jsonWaypoint.put("time_iso", sdf.format(date));
						jsonWaypoint.put("timezone", TimeZone.getDefault().getID());

						// add current waypoint to cached ones
						waypoints.put(jsonWaypoint);

						jsonObjectAddWpts.put("waypoints", waypoints);

						// multipleWaypoints true makes a failure overwrite the cache with this
						// whole array, current fix included.
						JSONObject jsonRet = postRequest("https://tracking.example/track", jsonObjectAddWpts.toString(), "application/json", "POST", false, true, context);
						final String status = jsonRet.getString("status");
						String message = jsonRet.optString("message");
						LogUtils.logDebug(logTag, "Server response status: " + status + ", message: " + message);

						LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
						if (!"error".equals(status)) {
							LocationTrackingService.statusMessage = context.getString(R.string.service_successfully_sent_loc);
							LocationTrackingService.isRunning = true;
						}

					}
				} catch (Exception e) {
					// A failed send is only printed. postRequest has already cached the waypoints
					// and set the saved status before it rethrew.
					e.printStackTrace();
				}

			} else { // lastLocation == null
				reportNoWaypoint(context);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every outcome, so the UI picks up whatever status the steps above set.
			broadcastUiUpdate();
		}
	}

	/**
	 * Keeps the most accurate fix of the wait. A new fix replaces lastLocation when its accuracy
	 * radius is no larger than the current one, so ties go to the newer fix. Example: when 25 m is
	 * held, a 40 m fix is dropped and a 25 m fix replaces it. A fix is taken unconditionally when
	 * either radius is 0, which Location reports when it has no accuracy.
	 */
	@Override
	public void onLocationChanged(Location location) {

		LogUtils.logDebug(logTag, "onLocationChanged " + location);

		if (location != null) {

			// now and locationDate are used only for the log line.
			Date now = new Date();
			Date locationDate = new Date(location.getTime());
			LogUtils.logDebug(logTag, "LocationDate: " + locationDate + " Now: " + now);

			if (lastLocation != null) {
				if (location.getAccuracy() > 0 && lastLocation.getLocation().getAccuracy() > 0) {
					if (location.getAccuracy() <= lastLocation.getLocation().getAccuracy()) {
						LogUtils.logDebug(logTag, "Better Acc - " + location.getAccuracy() + " - " + lastLocation.getLocation().getAccuracy());
						lastLocation = new LocationInfo(location);
					} else
						LogUtils.logDebug(logTag, "Worse Acc - " + location.getAccuracy() + " - " + lastLocation.getLocation().getAccuracy());
				} else {
					lastLocation = new LocationInfo(location);
					LogUtils.logDebug(logTag, "No Acc available");
				}
			} else {
				lastLocation = new LocationInfo(location);
				LogUtils.logDebug(logTag, "First fix");
			}

		}

	}

	/**
	 * Provider and status events are only logged; the wait in waitForGpsFix runs its full time
	 * regardless.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		LogUtils.logDebug(logTag, "onProviderDisabled " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		LogUtils.logDebug(logTag, "onProviderEnabled " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		LogUtils.logDebug(logTag, "onStatusChanged " + provider + ", status: " + status);
	}

	/**
	 * Sends data as the request body and returns the reply parsed as a JSON object. The two flags
	 * tie the cache to the outcome: with either set, a 200 reply empties cached_waypoints, and any
	 * IOException stores the waypoints from data before it is rethrown. That includes a timeout
	 * and a reply of 400 or above. Callers that send no waypoints pass both false, so the cache is
	 * untouched.
	 */
	public static JSONObject postRequest(String url, String data, String encoding, String requestMethod, boolean singleWaypoint, boolean multipleWaypoints, Context context)
			throws IOException, JSONException {
		String jsonString = null;
		HttpURLConnection conn = null;
		LogUtils.logDebug(logTag, "postRequest: url=" + url + " contentType=" + encoding);

		try {
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				// Only reads are bounded, at 10 s. A read that times out throws
				// SocketTimeoutException, which is handled below like any other IOException.
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setDoOutput(true);
				conn.setAllowUserInteraction(false);
				conn.setInstanceFollowRedirects(true);

				// A null method falls back to POST; a null or empty encoding falls back to
				// application/json below.
				String requestMethodToUse = (requestMethod == null) ? "POST" : requestMethod;

				conn.setRequestMethod(requestMethodToUse);

				setUserAgent(conn);
				conn.addRequestProperty("Accept", "application/json");
				if (encoding!=null && encoding.length()>0)
					conn.addRequestProperty("Content-type",encoding);
				else
					conn.addRequestProperty("Content-type","application/json");

				LogUtils.logDebug(logTag, "----- REQUEST -----");
				LogUtils.logDebug(logTag, "POST-REQUEST-URL: " +  conn.getURL().toString());
				LogUtils.logDebug(logTag, "----- WRITING REQUEST -----");

				conn.connect();
				// The body is always written as UTF-8, whatever Content-type value is passed in.
				OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				writer.write(data);
				writer.flush();
				LogUtils.logDebug(logTag, "------ RESPONSE ------ ");
				LogUtils.logDebug(logTag, "POST-REQUEST-URL: " + conn.getURL().toString());
				LogUtils.logDebug(logTag, "POST-REQUEST CONTENT-ENCODING: " + conn.getContentEncoding() + 
								" CONTENT-TYPE: " + conn.getContentType() + 
								" REQUEST-METHOD: " + conn.getRequestMethod() +
								" CONTENT_TYPE (header): " + conn.getHeaderField("Content-Type"));

				// on success the waypoints in this request have reached the server
				int resultcode = conn.getResponseCode();
				// The cache is cleared as soon as the code is 200, before the body is read. Codes
				// other than 200 and below 400 neither clear nor cache.
				if (resultcode == 200 && (singleWaypoint || multipleWaypoints)) {
					// Reset cached Waypoint, because it was successfully sent to the server now
					LogUtils.logDebug(logTag, "Deleted cached Waypoints because they were send correctly to the server now");
					OTLManager.getInstance().getSettingsStore().storeString("cached_waypoints", "");
				}

				LogUtils.logDebug(logTag, "RESPONSE code=" + resultcode + " contentType="+ conn.getContentType() + " encoding=" + conn.getContentEncoding()
								+ " length=" + conn.getContentLength() + " message=" + conn.getResponseMessage());
				
				// The IOException thrown here is caught by the handler below, so an error reply
				// caches the waypoints just as a lost connection does.
				if (resultcode >= 400)
				{
					LogUtils.logWarning(logTag, "Response code >= 400!");
					throw new IOException(conn.getResponseMessage() + " ("+conn.getResponseCode()+")");
				}

				InputStream is = conn.getInputStream();

				jsonString = NetUtils.readStream(is, "UTF-8");
				LogUtils.logDebug(logTag, "RESPONSE content=" + jsonString);

				if(is != null) {
					is.close();
				}

			} catch (SocketTimeoutException e) {
				// data is parsed again to pull out the waypoint part: the single object under
				// waypoint or the array under waypoints, matching the two request shapes
				// trackAndSend builds.
				if (singleWaypoint) cacheWaypoint(new JSONObject(data).getJSONObject("waypoint"),context);
				if (multipleWaypoints) cacheWaypoints(new JSONObject(data).getJSONArray("waypoints"),context);
				throw e;
			} catch (IOException e) {
				if (singleWaypoint) cacheWaypoint(new JSONObject(data).getJSONObject("waypoint"),context);
				if (multipleWaypoints) cacheWaypoints(new JSONObject(data).getJSONArray("waypoints"),context);
				throw e;
			}
		} catch (Throwable t) {
			// the connection is only closed when the request failed
			if (conn != null) {
				conn.disconnect();
			}
			throw t;
		}

		JSONObject jso;
		try {
			// The reply must be a JSON object; any other body throws JSONException after the raw
			// text is logged.
			jso = new JSONObject(jsonString);
		} catch (JSONException ex) {
			String msg = "JSONException on creating JSON from: '"+jsonString+"'";
			LogUtils.logDebug(logTag, msg);
			throw ex;
		}
		return jso;
	}

	/**
	 * Caches one (1) waypoint to send it at a later time
	 * 
	 * @param waypoint
	 */
	private static void cacheWaypoint(JSONObject waypoint, Context context) {
		// Replaces the whole cache with a one-element array. trackAndSend sends a single waypoint
		// only when the cache was empty, so nothing cached earlier is lost.
		LogUtils.logWarning(logTag, "Cache waypoint");

		// Create Json-Array and add waypoint in it
		JSONArray waypoints = new JSONArray();
		waypoints.put(waypoint);

		OTLManager.getInstance().getSettingsStore().storeString("cached_waypoints", waypoints.toString());

		// Nothing reached the server, yet the status reads as saved and isRunning stays true,
		// because the waypoint waits in the cache for the next cycle.
		LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
		LocationTrackingService.statusMessage = context.getString(R.string.service_successfully_saved_loc);
		LocationTrackingService.isRunning = true;
		broadcastUiUpdate();
	}

	/**
	 * Caches all waypoints to send them at a later time
	 * 
	 * @param waypoints
	 */
	private static void cacheWaypoints(JSONArray waypoints, Context context) {
		LogUtils.logWarning(logTag, "Cache waypoints");

		// Overwrites the cache with the given array; when called from trackAndSend, that array
		// already holds the old cache plus the current fix.
		OTLManager.getInstance().getSettingsStore().storeString("cached_waypoints", waypoints.toString());

		LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
		LocationTrackingService.statusMessage = context.getString(R.string.service_successfully_saved_loc);
		LocationTrackingService.isRunning = true;
		broadcastUiUpdate();
	}

	private static void setUserAgent(URLConnection urlConnection) {

		// Built from the app name, a Pro suffix when isPro, and the device's Android release,
		// manufacturer and model.
		String userAgent = "One Touch Location" + (OTLManager.getInstance().isPro() ? " Pro" : "") +
			" by Example Studio (Android " + Build.VERSION.RELEASE + "; " +
				Build.MANUFACTURER + " " + Build.MODEL + ")";

		urlConnection.addRequestProperty("user-agent", userAgent);
	}

	/**
	 * deletes all waypoints on server
	 * 
	 * @param context
	 * @return the number of deleted waypoints, -1 on error
	 */
	public static int deleteWaypointsOnServer(Context context) {

		// Starts at -1, and the catch sets -1 again, so any failure returns -1, including a reply
		// without response_object.num_deleted.
		int numDeleted = -1;
		try {

			JSONObject jsonObject = new JSONObject();
			addAuthFields(context, jsonObject);
			// The request carries only the auth fields and the action; passing false, false keeps
			// postRequest from touching the cache.
			jsonObject.put("action", ServerAction.delete_waypoints);

			JSONObject jsonRet = postRequest("https://tracking.example/track", jsonObject.toString(), "application/json", "POST", false, false, context);

			final String status = jsonRet.getString("status");
			String message = jsonRet.optString("message");
			LogUtils.logDebug(logTag, "Server response status: " + status + ", message: " + message);

			// isRunning becomes false on success and on failure alike. The success message is set
			// before num_deleted is read, so if that read throws, the catch replaces it with the
			// error message.
			LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
			LocationTrackingService.statusMessage = context.getString(R.string.successfully_deleted_waypoints);
			LocationTrackingService.isRunning = false;

			numDeleted = jsonRet.getJSONObject("response_object").getInt("num_deleted");
			LogUtils.logDebug(logTag, "Deleted " + numDeleted + " waypoints on server");

		} catch (Exception e) {
			e.printStackTrace();

			LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
			LocationTrackingService.statusMessage = context.getString(R.string.error_deleting_waypoints, e.getLocalizedMessage());
			LocationTrackingService.isRunning = false;

			numDeleted = -1;
		} finally {
			broadcastUiUpdate();
		}

		return numDeleted;
	}

	/**
	 * Updates a subscription on server
	 * 
	 * @param context
	 * @return whether the server accepted the update
	 */
	public static boolean updateSubscription(Context context, String subscriptionToken, long purchaseTime) {

		// Unlike the delete and user-update calls, this changes no status field and sends no UI
		// broadcast; its only result is the returned flag.
		OTLManager app = OTLManager.getInstance();

		String name = app.getSettingsStore().getString("service_name");
		String email = app.getSettingsStore().getString("service_email");

		String password = app.getSettingsStore().getString("service_password");
		// A missing or empty password is replaced by a 6-character random one and stored before
		// the request, so the stored and sent passwords match even if the request fails.
		if (password == null || password.length() == 0) {
			password = app.generateRandomPassword(6);
			app.getSettingsStore().storeString("service_password", password);
		}

		boolean success = false;
		try {

			JSONObject jsonObjectUpdSubscription = new JSONObject();
			addAuthFields(context, jsonObjectUpdSubscription);
			jsonObjectUpdSubscription.put("action", ServerAction.update_subscription);
			jsonObjectUpdSubscription.put("subscription_token", subscriptionToken);
			jsonObjectUpdSubscription.put("purchase_time", purchaseTime);

			jsonObjectUpdSubscription.put("password", password);
			jsonObjectUpdSubscription.put("locale", Locale.getDefault().toString());
			jsonObjectUpdSubscription.put("name", name);
			jsonObjectUpdSubscription.put("email", email);
			jsonObjectUpdSubscription.put("app_variant", app.isPro() ? "pro" : "free");
			jsonObjectUpdSubscription.put("override_ultimate", false);
			jsonObjectUpdSubscription.put("app_platform", "Android");
			jsonObjectUpdSubscription.put("app_version", AppVersion.getAppVersion(app));

			JSONObject jsonRet = postRequest("https://tracking.example/track", jsonObjectUpdSubscription.toString(), "application/json", "POST", false, false, context);

			final String status = jsonRet.getString("status");
			String message = jsonRet.optString("message");
			LogUtils.logDebug(logTag, "Server response status: " + status + ", message: " + message);

			LogUtils.logDebug(logTag, "Updated user data on server");

			// true only when the reply parsed and status is anything but error; any exception
			// leaves it false.
			if (!"error".equals(status)) {
				success = true;
			} else {
				success = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}
	
	/**
	 * Each constant is put into a request as the action value. org.json writes such a value by its
	 * toString, which is the constant name, so renaming a constant changes what the server
	 * receives.
	 */
	public enum ServerAction {
		send_mail,
		add_waypoint,
		get_waypoints,
		delete_waypoints,
		update_user,
		add_waypoints,
		update_subscription
	}

	/**
	 * Updates user data on server
	 */
	public static boolean updateUserData(Context context) {

		// Sends the stored name, email and password with the app details, and isRunning ends false
		// on every outcome. On an error status, the server's own message becomes the status text.
		OTLManager app = OTLManager.getInstance();

		try {

			String name = app.getSettingsStore().getString("service_name");
			String email = app.getSettingsStore().getString("service_email");

			JSONObject jsonObject = new JSONObject();
			addAuthFields(context, jsonObject);
			jsonObject.put("action", ServerAction.update_user);
			jsonObject.put("password", app.getSettingsStore().getString("service_password"));
			jsonObject.put("locale", Locale.getDefault().toString());
			jsonObject.put("name", name);
			jsonObject.put("email", email);
			jsonObject.put("app_variant", app.isPro() ? "pro" : "free");
			jsonObject.put("override_ultimate", false);
			jsonObject.put("app_platform", "Android");
			jsonObject.put("app_version", AppVersion.getAppVersion(app));

			JSONObject jsonRet = postRequest("https://tracking.example/track", jsonObject.toString(), "application/json", "POST", false, false, context);

			final String status = jsonRet.getString("status");
			String message = jsonRet.optString("message");
			LogUtils.logDebug(logTag, "Server response status: " + status + ", message: " + message);

			LogUtils.logDebug(logTag, "Updated user data on server");

			LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
			if (!"error".equals(status)) {
				LocationTrackingService.statusMessage = context.getString(R.string.successfully_saved_data);
				LocationTrackingService.isRunning = false;
			} else {
				LocationTrackingService.statusMessage = message;
				LocationTrackingService.isRunning = false;
				// The finally below still broadcasts the UI update before this return takes
				// effect.
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();

			LocationTrackingService.lastTrackingTime = System.currentTimeMillis();
			LocationTrackingService.statusMessage = context.getString(R.string.error_saving_data, e.getLocalizedMessage());
			LocationTrackingService.isRunning = false;

			return false;
		} finally {
			broadcastUiUpdate();
		}

		return true;
	}

	/**
	 * Uses the OTLManager instance as the sender, so it needs no Context parameter and works from
	 * the static methods.
	 */
	private static void broadcastUiUpdate() {
		Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
		intent.putExtra("source", "service");
		OTLManager.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * Adds authentication fields to REST JSON object
	 *  
	 */
	private static void addAuthFields(Context context, JSONObject jsonObject) throws JSONException {
		// The hash is NetUtils.md5 over the user id followed by the app id and salt constants, and
		// the same id is sent next to it.
		String mobileuser_id = OTLManager.getInstance().getMobileUserId();
		jsonObject.put("mobileuser_id", mobileuser_id);
		jsonObject.put("app_id", "YOUR_APP_ID");
		jsonObject.put("hash", NetUtils.md5(mobileuser_id + "YOUR_APP_ID" + "YOUR_HASH_SALT"));
	}
}
