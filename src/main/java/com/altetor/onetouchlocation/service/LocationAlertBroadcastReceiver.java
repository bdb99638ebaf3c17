package com.altetor.onetouchlocation.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.api.ApiMessage;
import com.altetor.onetouchlocation.api.FoursquareApi;
import com.altetor.onetouchlocation.api.ResultListener;
import com.altetor.onetouchlocation.activity.LocationAlertMapActivity;
import com.altetor.onetouchlocation.model.Venue;
import com.altetor.onetouchlocation.database.PlaceDao;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.util.NetUtils;
import com.altetor.onetouchlocation.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles each alarm broadcast. It samples the location for about 8 s on a worker thread, then
 * searches places for each configured term and notifies at most one new place per term.
 */
public class LocationAlertBroadcastReceiver extends BroadcastReceiver implements LocationListener {

	private static final String TAG = LocationAlertBroadcastReceiver.class.getSimpleName();
	
	private OTLManager manager = null;
	private LocationManager locationManager = null;
	private Handler handler = null;

	/* Shared across receiver instances */
	private static LocationInfo previousLocation = null;
	private static LocationInfo lastLocation = null;

	/**
	 * Clears the stored locations.
	 */
	public static void resetLocations() {
		// Called by the service on every start. With previousLocation null, the first check
		// afterwards always queries.
		previousLocation = null;
		lastLocation = null;
	}	
	
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		LogUtils.logDebug(TAG, "onReceive intent: " + intent);
		
		manager = OTLManager.getInstance();
		// The handler binds to the thread running onReceive, the main thread. Posted location
		// requests and removals run on its looper, which requestLocationUpdates needs.
		handler = new Handler();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// Update also UI
		broadcastUiUpdate();
		
		// Fetch the location and run the checks off the main thread
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				fetchLastKnownLocation(context);
				runChecks(context);
			}
		});
		// onReceive returns at once; the worker keeps running afterwards.
		thread.start();
		
	}


	/**
	 * Takes a recent last known location and listens for location updates for a few seconds.
	 */
	public void fetchLastKnownLocation(Context context) {
		
		try {
			long current;
			
			Location lastKnownLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastKnownLoc == null) {
				lastKnownLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			// 300000 ms = 5 minutes. An older fix is ignored, leaving lastLocation as it was,
			// possibly from an earlier broadcast.
			if (lastKnownLoc != null &&  lastKnownLoc.getTime() + 300000L > System.currentTimeMillis()) {
				// Last known location is newer than 5 minutes
				LogUtils.logDebug(TAG, "Setting last known location: " + lastKnownLoc);
				lastLocation = new LocationInfo(lastKnownLoc);
			}
			
			// Location updates must be requested on the handler's thread
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
							&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						// 0 ms and 0 m ask for every update with no time or distance filter.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, LocationAlertBroadcastReceiver.this);
					}
					
					// a device without GPS has no such provider, and asking it for updates throws
					if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, LocationAlertBroadcastReceiver.this);
				}
			});
			
			current = System.currentTimeMillis();
			// Always waits the full 8000 ms. onLocationChanged keeps overwriting lastLocation
			// meanwhile, so the newest fix wins.
			while (current + 8000L > System.currentTimeMillis()) {
				LogUtils.logDebug(TAG, "Waiting for GPS fix");
				Thread.sleep(500);
			}
			
			// Also removed in finally, so the listener is detached even when an exception ends the
			// wait.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					locationManager.removeUpdates(LocationAlertBroadcastReceiver.this);
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (locationManager != null) {
				locationManager.removeUpdates(LocationAlertBroadcastReceiver.this);
			}
		}
	}
	
	
	/**
	 * Queries when there is no earlier query location, after a move of more than 25 m, or when a
	 * fix under 20 s old shows more than 10 km/h. Returns early with a status message when there
	 * is no location, no network or no term.
	 */
	public void runChecks(final Context context) {	
		Location previousLoc;
		Location lastLoc;
		boolean sendPlacesQuery;
		
		// Snapshot, because onLocationChanged may still replace lastLocation on the main thread.
		// The search position comes from this snapshot.
		LocationInfo startLocation = lastLocation; // backup
		
		LogUtils.logDebug(TAG, "LocationAlertBroadcastReceiver runChecks, lastLocation=" + startLocation);
		if (startLocation == null) {
			return; // No location fetched
		}
		
		if (!NetUtils.isInternetConnected(context)) {
			LogUtils.logDebug(TAG, "Currently no internet connection is available");
			LocationAlertService.lastUpdate = System.currentTimeMillis();
			LocationAlertService.statusMessage = "No internet connection is available.";
			broadcastUiUpdate();
			return;
		}
		
		// Check that search terms are set
		
		String stringTerm1 = manager.getSettingsStore().getString("alert_term_01").trim();
		String stringTerm2 = manager.getSettingsStore().getString("alert_term_02").trim();
		String stringTerm3 = manager.getSettingsStore().getString("alert_term_03").trim();
		
		ArrayList<String> terms = new ArrayList<String>();
		if (stringTerm1.length() > 0) {
			terms.add(stringTerm1);
		}
		if (stringTerm2.length() > 0) {
			terms.add(stringTerm2);
		}
		if (stringTerm3.length() > 0) {
			terms.add(stringTerm3);
		}
		
		if (terms.size() == 0) {
			LogUtils.logDebug(TAG, "No search terms given");
			LocationAlertService.lastUpdate = System.currentTimeMillis();
			LocationAlertService.statusMessage = "No search terms given.";
			broadcastUiUpdate();
			return;
		}

		
		// Check distance with the previous location
		
		previousLoc = (previousLocation == null) ? null : previousLocation.getLocation();
		lastLoc = startLocation.getLocation(); // the snapshot: a restart's reset may clear lastLocation meanwhile
		
		String statusMessage = null;

		if (previousLoc == null) {
			LogUtils.logDebug(TAG, "Got no old location");
			sendPlacesQuery = true;
		} else {
			sendPlacesQuery = false;
			
			float[] result = new float[1];
			Location.distanceBetween(
					previousLoc.getLatitude(), previousLoc.getLongitude(),
					lastLoc.getLatitude(), lastLoc.getLongitude(), result);
			// Example: 3 m/s × 3.6 = 10.8 km/h, enough for the speed rule below.
			float speedKmh = lastLoc.getSpeed() * 3.6F; // m/s -> km/h
			float distanceMoved = result[0];
			statusMessage = "Not checking locations. Distance from last check: " + Math.round(distanceMoved) + " m, speed: " + speedKmh + " kmh";
			LogUtils.logDebug(TAG, statusMessage);

			// Query again after moving more than 25 m
			if (distanceMoved > 25.0F) {
				sendPlacesQuery = true;
			}
			// Did the user move quickly? (Maybe the user is in car or train)
			if (lastLoc.getTime() > (System.currentTimeMillis() - 20000L)
					&& speedKmh > 10.0F) {
				sendPlacesQuery = true;
			}
			
			LocationAlertService.lastUpdate = System.currentTimeMillis();
			LocationAlertService.statusMessage = statusMessage;
			broadcastUiUpdate();
		}
		
		// Checked after the distance rules, so stopping the alert suppresses a query even when
		// movement qualifies.
		if (!manager.hasRunningExploreService()) {
			// Alert tracking has been stopped in the meantime. Don't run any more checks!
			sendPlacesQuery = false;
			LogUtils.logDebug(TAG, "Service has stopped in the meantime");
		}
		
		if (!sendPlacesQuery) {
			LogUtils.logDebug(TAG, "Not querying places provider");
		} else {
			// The next run measures the distance from this point.
			previousLocation = lastLocation; // remember the location of this query
			
			// Save start position for search
			double startLatitude = startLocation.getLocation().getLatitude();
			double startLongitude = startLocation.getLocation().getLongitude();
			
			// Check notifications
			
			int radius = manager.getSettingsStore().getInt("service_explore_agid0_radius", 500);
			for (String term : terms) {
				searchPlaces(context, term, startLatitude, startLongitude, radius);
			}
			
		}

	}
	

	/**
	 * Each term gets its own callback, so up to one notification per term per check.
	 */
	private void searchPlaces(final Context context, final String term, double latitude, double longitude, final int searchRadiusMeters) {
		LogUtils.logDebug(TAG, "Searching for " + term + " around " + latitude + "," + longitude + " radius: " + searchRadiusMeters);
		
		FoursquareApi placesSearch = new FoursquareApi();
		placesSearch.searchVenues(term, latitude, longitude, null, searchRadiusMeters, new ResultListener<ArrayList<Venue>>() {

			@Override
			public void onResult(ApiMessage request, ArrayList<Venue> places) {
				LogUtils.logDebug(TAG, "Got places from API: " + places.size());
				
				if (places.size() > 0) {

					PlaceDao db = new PlaceDao(context);
					db.open();

					// Notify about the first found place
					for (int i = 0; i < places.size(); i++) {
						Venue venue = places.get(i);
						venue.setShown(true); // listed in the history
						venue.setNew(true); // this place has been fetched via a search API
						// Save also the search term
						venue.setSearchTerm(term);
						
						// Don't notify the user if the place has already been found in the previous 24 hours.
						List<Venue> found = db.listByExtid(venue.getExtId());
						LogUtils.logDebug(TAG, "Found place with ext. ID '" + venue.getExtId() + "' " + found.size() + " times in DB");
						for (Venue foundPlace : found) {
							LogUtils.logDebug(TAG, "Place: " + foundPlace.getName() + ", " + foundPlace.getDate().toLocaleString());
						}
						boolean doNotify = true;
						if (found.size() > 0) {
							Date creationDate = found.get(0).getDate();
							if (System.currentTimeMillis() - creationDate.getTime() < 24 * 3600 * 1000) { // 24 hours in ms
								doNotify = false;
							}
						}
						
						if (doNotify) {
							// Only notified places are stored, so the 24-hour window counts from
							// the last notification of that place.
							Venue place = db.insert(venue); // store the place
							LogUtils.logDebug(TAG, "Notifying. Place: " + place);
							notifyPlace(venue, context, term, searchRadiusMeters);
							break; // The first found place is notified. The rest of places are discarded.
						} else {
							LogUtils.logDebug(TAG, "Not notifying. Place: " + venue);
						}
					}
					db.close();
				}
			}

			@Override
			public void onError(Exception exception) {
				LogUtils.logError(TAG, "Error getting places: " + exception, exception);

				LocationAlertService.lastUpdate = System.currentTimeMillis();
				LocationAlertService.statusMessage = "Error: " + exception.getLocalizedMessage();
				broadcastUiUpdate();
			}
		});
	}
	

	/**
	 * Displays a notification in Android's notification area.
	 */
	private void notifyPlace(Venue place, Context context, String term, int radiusMeters) {
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			String ticker = context.getString(R.string.location_alert_ticker);
			long when = System.currentTimeMillis();
			String contentTitle = place.getName() + " in " + place.getDistance() + "m";
			String contentText = "" + place.formatAddress(true, false); // single line
			
			// Create the intent to launch the map activity
			Intent intent = new Intent(context, LocationAlertMapActivity.class);
			Venue.putExtras(intent, place);
			// Unique action so each place gets its own PendingIntent
			intent.setAction("place_" + place.getId());
			// Set launch flags
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 for all places. The per-place action keeps each PendingIntent
			// distinct, and FLAG_UPDATE_CURRENT refreshes the extras when the same place recurs.
			PendingIntent launchIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(launchIntent);
			builder.setWhen(when);
			builder.setTicker(ticker);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setSmallIcon(R.drawable.explore_notification);

			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (manager.getSettingsStore().getBoolean("service_explore_agid0_sound", true)) {
				notification.sound = Uri.parse("file:///sdcard/notification/notification.mp3");
			}
			
			// A hash of the external ID, so a repeat for the same place replaces its earlier
			// notification instead of adding one.
			int id = place.getExtId().hashCode();
			
			LogUtils.logDebug(TAG, "Notification ID: " + id + ", title: " + contentTitle + ", text: " + contentText);
			
			nm.notify(id, notification);
			
			vibrate(context);
			
			// Update UI and log again
			LocationAlertService.lastUpdate = System.currentTimeMillis();
			LocationAlertService.statusMessage = "Found '" + place.getName() + "' in " + place.getDistance() + " m (radius " + radiusMeters + " m)";

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after an exception, so the UI always refreshes.
			broadcastUiUpdate();
		}
		
	}
	
	
	@Override
	public void onLocationChanged(Location location) {
		LogUtils.logDebug(TAG, "onLocationChanged " + location);
		lastLocation = new LocationInfo(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		LogUtils.logDebug(TAG, "onProviderDisabled " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		LogUtils.logDebug(TAG, "onProviderEnabled " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		LogUtils.logDebug(TAG, "onStatusChanged " + provider + ", status: " + status);
	}
	
	
	/**
	 * Broadcasts that the location alert status has been updated.
	 */
	private static void broadcastUiUpdate() {
		Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_ALERT");
		intent.putExtra("source", "service");
		OTLManager.getInstance().sendBroadcast(intent);
	}
	
	
	private void vibrate(Context context) {
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		if(vibrator != null){
			// Alternating off/on durations in ms, starting with off
			long[] pattern = {0,
		    		500, 375, 125,
		    		0, 500,
		    		500};
		    vibrator.vibrate(pattern, -1); // Play the pattern once, no repeat
		}
	}
	

}
