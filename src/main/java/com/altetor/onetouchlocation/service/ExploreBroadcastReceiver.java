/*
 * Runs the nearby-venue search on a repeating exact alarm. Each delivery schedules the next alarm,
 * refreshes the UI, and then starts a background thread. That thread takes a saved location
 * younger than 10 minutes, or fetches one, and runChecks then decides whether anything changed
 * enough to search again. The static fields lastLocation, lastRadius and lastSearchTerms hold the
 * last search between deliveries, and the location itself lives in the base receiver's shared
 * field. For each term, searchPlaces stores and announces, through notifyPlace, the first venue
 * not already seen within the last day.
 */
package com.altetor.onetouchlocation.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.format.DateUtils;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.LocationAlertMapActivity;
import com.altetor.onetouchlocation.api.ApiMessage;
import com.altetor.onetouchlocation.api.FoursquareApi;
import com.altetor.onetouchlocation.api.ResultListener;
import com.altetor.onetouchlocation.model.Venue;
import com.altetor.onetouchlocation.database.PlaceDao;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.util.ErrorReporter;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Each instance handles one delivery. State that must outlive it sits in static fields, which
 * every agid and serviceId handled by this receiver shares.
 */
public class ExploreBroadcastReceiver extends BaseLocationPollingBroadcastReceiver {
    private static final String logTag = ExploreBroadcastReceiver.class.getSimpleName();

    //stuff that must persist between runs
    private static LocationInfo lastLocation;
    /**
     * Radius of the last search that was started. It is null until the first search, so on the
     * first run the radius rule cannot trigger.
     */
    private static Integer lastRadius;
    /**
     * Union of every term set searched so far. Terms are only ever added, so a term later removed
     * from settings still counts as searched.
     */
    private static HashSet<String> lastSearchTerms = new HashSet<>(3);

    /**
     * Converts the settings interval from seconds to milliseconds, e.g. 300 gives 300000. A
     * PendingIntent's identity is its component and request code 0, not its extras. So with
     * FLAG_UPDATE_CURRENT, setting the alarm replaces any earlier one of this class: only one is
     * pending, and it carries the latest agid and serviceId.
     */
    private void scheduleAlarm() {
        // interval: make sure not to wakeup often
        long wakeupInterval = OTLManager.getInstance().getExploreInterval(agid)*1000;

        AlarmManager am = (AlarmManager) OTLManager.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(OTLManager.getInstance(), ExploreBroadcastReceiver.class);
        i.putExtra("agid", agid);
        i.putExtra("serviceid", serviceId);
        PendingIntent pi = PendingIntent.getBroadcast(OTLManager.getInstance(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT); //we use the same pending-intent all the time.
        // Exact and allowed while idle, so it still fires in Doze. The alarm fires once, and the
        // next onReceive schedules the following one.
        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wakeupInterval, pi);
    }

    /**
     * Sends the same intent both system-wide and through LocalBroadcastManager, so a receiver
     * registered either way refreshes.
     */
    private static void sendUpdateBroadcast() {
        Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_EXPLORE");
        intent.putExtra("source", "service");
        OTLManager.getInstance().sendBroadcast(intent);
        LocalBroadcastManager.getInstance(OTLManager.getInstance()).sendBroadcast(intent);
    }

    /**
     * Clears the last searched location and the shared current location. The next run must then
     * take a saved or newly fetched location, and with no old location it queries again. The
     * remembered radius and terms are kept.
     */
    public static void reset() {
        lastLocation = null;
        currentLocation = null;
    }

    /**
     * Starts one search per configured term, but only when a term is new, the radius grew, no
     * earlier location exists, the device moved over 25 m, or it is moving fast. No search happens
     * if the service has stopped. Missing internet or missing terms are written to the service log
     * as errors and the UI is refreshed.
     */
    public void runChecks(Context context) {
        // Read once into a local that shadows the inherited field. Every later use in this method
        // refers to this copy.
        LocationInfo currentLocation = BaseLocationPollingBroadcastReceiver.currentLocation; //get fresh value
        LogUtils.logDebug(logTag, "LocationAlertBroadcastReceiver runChecks, lastLocation=" + currentLocation);

        if (currentLocation != null) {
            if (!NetUtils.isInternetConnected(context)) {
                LogUtils.logDebug(logTag, "Currently no internet connection is available");

                String error = context.getString(R.string.no_internet_no_explore);
                ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, error, true));

                sendUpdateBroadcast();// send update so the view can refresh
                return;
            }

            // Up to three trimmed terms; blank ones are dropped below. For example, "pizza", ""
            // and " cafe " give [pizza, cafe].
            String term1 = OTLManager.getInstance().getSettingsStore().getString("alert_term_01").trim();
            String term2 = OTLManager.getInstance().getSettingsStore().getString("alert_term_02").trim();
            String term3 = OTLManager.getInstance().getSettingsStore().getString("alert_term_03").trim();

            ArrayList<String> searchTerms = new ArrayList<>();
            if (term1.length() > 0) {
                searchTerms.add(term1);
            }
            if (term2.length() > 0) {
                searchTerms.add(term2);
            }
            if (term3.length() > 0) {
                searchTerms.add(term3);
            }

            // With all three blank, nothing is searched and the entry is flagged as an error.
            if (searchTerms.size() == 0) {
                LogUtils.logDebug(logTag, "No search terms given");
                ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, "No search terms given.", true));
                sendUpdateBroadcast();
                return;
            }

            // are search terms the same?
            boolean doQueryPlaces = !lastSearchTerms.containsAll(searchTerms); //query places if the terms changed since last run

            int radius = OTLManager.getInstance().getExploreRadius(agid);
            //query places if the radius changed
            if (lastRadius != null) {
                // Only growth counts: with 1000 last time, 1500 queries and 500 does not.
                if (radius > lastRadius) { //getting more places than last time: do query
                    doQueryPlaces = true;
                }
            }

            // check if we moved or are moving fast
            if (!doQueryPlaces) {
                Location lastLoc = (lastLocation == null ? null : lastLocation.getLocation());
                LocationInfo freshLocation = currentLocation; // the value read above: a reset may clear the shared one meanwhile
                Location currentLoc = (freshLocation == null ? null : freshLocation.getLocation());
                if (lastLoc == null) {
                    LogUtils.logDebug(logTag, "Got no old location");
                    doQueryPlaces = true; // nothing to compare with yet
                } else {
                    // distance from last location
                    float[] distanceResults = new float[1];
                    // Straight-line distance in metres, written into distanceResults[0].
                    Location.distanceBetween(lastLoc.getLatitude(), lastLoc.getLongitude(), currentLoc.getLatitude(), currentLoc.getLongitude(), distanceResults);
                    // getSpeed is in metres per second, and multiplying by 3.6 gives km/h, e.g. 5
                    // m/s becomes 18 km/h.
                    float speed = 3.6f * currentLoc.getSpeed();
                    String msg = "Not checking locations. Distance from last check: " + Math.round(distanceResults[0]) + " m, speed: " + speed + " kmh";
                    LogUtils.logDebug(logTag, msg);

                    // More than 25 m since the last search queries, e.g. 40 m does and 10 m does
                    // not.
                    if (distanceResults[0] > 25) {
                        doQueryPlaces = true;
                    }

                    // recent location while moving fast
                    if (currentLoc.getTime() > System.currentTimeMillis() - 20 * 1000 && speed > 10) {
                        doQueryPlaces = true;
                    }

                    // This status entry and refresh happen only on the comparison path, whatever
                    // it decided.
                    ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, msg));
                    sendUpdateBroadcast();// send update so the view can refresh location info
                }
            }

            // Checked last, so a stopped service cancels any search decided above.
            if (!OTLManager.getInstance().isServiceRunning(serviceId)) {
                LogUtils.logDebug(logTag, "Service has stopped in the meantime");
                doQueryPlaces = false;
            }

            if (!doQueryPlaces) {
                LogUtils.logDebug(logTag, "Not querying places provider");
                return;
            }

            // Location, radius and terms are recorded as soon as the searches are started,
            // whatever their listeners later report.
            lastLocation = currentLocation;

            double latitude = currentLocation.getLocation().getLatitude();
            double longitude = currentLocation.getLocation().getLongitude();

            // One request per term, so each run makes at most three requests and posts at most
            // three notifications.
            for (String term : searchTerms) {
                searchPlaces(context, term, latitude, longitude, radius);
            }

            lastRadius = radius;
            // Adds to the remembered terms rather than replacing them.
            lastSearchTerms.addAll(searchTerms);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Five minutes in seconds, assigned before the base receiver's onReceive runs.
        this.interval = 5*60; //every five minutes (if needed)

        super.onReceive(context, intent);

        LogUtils.logDebug(logTag, "EXPLORE Broadcast onReceive" + " a="+agid + " s=" + serviceId + " intent: " + intent);

        // this is the alarm thread, make sure to schedule one
        scheduleAlarm();

        // Refreshes the screen at once, before the slower location and search work.
        sendUpdateBroadcast();

        // Location lookup and the network search run on their own thread, not the one delivering
        // the broadcast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // get a location...
                Location location = OTLManager.getInstance().getSavedLocation();
                // A saved fix younger than 600000 ms replaces the shared location. For example,
                // one 9 minutes old is used and one 12 minutes old is ignored.
                if (location != null && System.currentTimeMillis() - location.getTime() < 10 * 60 * 1000) {
                    BaseLocationPollingBroadcastReceiver.currentLocation = new LocationInfo(location);
                    LogUtils.logDebug(logTag, "old location taken age=" + (System.currentTimeMillis()-location.getTime()) + "ms");
                }

                // A fetch happens only when no location is held at all. A location left from an
                // earlier run stays in use.
                if (BaseLocationPollingBroadcastReceiver.currentLocation == null) {
                    LogUtils.logDebug(logTag, "getting new current location...");
                    fetchCurrentLocation(context);
                }

                LogUtils.logDebug(logTag, "Explore Locations: querying..");
                runChecks(context);
            }
        }).start();
    }

    /**
     * Searches one term around the position. In the listener, each venue is tagged with the term
     * and looked up by external id. The first venue not stored within the last day is inserted and
     * notified, and the loop stops there. An error goes to the service log as an error, followed
     * by a UI refresh.
     */
    private void searchPlaces(final Context context, final String term, double latitude, double longitude, int radius) {
        LogUtils.logDebug(logTag, "Searching for " + term + " around " + latitude + "," + longitude + " radius: " + radius);
        FoursquareApi foursquareApi = new FoursquareApi();
        foursquareApi.searchVenues(term, latitude, longitude, null, radius, new ResultListener<ArrayList<Venue>>() {
            @Override
            public void onResult(ApiMessage message, ArrayList<Venue> result) {
                LogUtils.logDebug(logTag, "Got places from API: "  +result.size());
                // An empty result does nothing: no log entry and no refresh.
                if (result.size() > 0) {
                    PlaceDao dao = new PlaceDao(context);
                    dao.open();
                    for (int i=0; i<result.size(); i++) {
                        Venue place = result.get(i);
                        place.setNew(true);
                        place.setShown(true);
                        place.setSearchTerm(term);

                        boolean getNotification = true;

                        //get notification if place not found in DB
                        List<Venue> alreadyStored = dao.listByExtid(place.getExtId());
                        LogUtils.logDebug(logTag, "Already found place with ext. ID '" + place.getExtId() + "' " + alreadyStored.size() + " times in DB");
                        for (Venue foundplace : alreadyStored) {
                            LogUtils.logDebug(logTag, "Place: " + foundplace.getName() + ", " + foundplace.getDate().toLocaleString());
                        }
                        if (alreadyStored.size() > 0) {
                            long delta = System.currentTimeMillis() - alreadyStored.get(0).getDate().getTime();
                            // DAY_IN_MILLIS is 86400000. A venue stored 3 hours ago (10800000 ms)
                            // stays silent; one stored 2 days ago notifies again.
                            if (delta < DateUtils.DAY_IN_MILLIS) { //found within the last day
                                getNotification = false;
                            }
                        }

                        if (getNotification) {
                            // Only notified venues are stored, so a silent repeat keeps its old
                            // row and date. A venue seen over a day ago gets an additional row.
                            dao.insert(place);
                            LogUtils.logDebug(logTag, "Notifying. Place: " + place);
                            notifyPlace(context, place, term, radius);
                            break; // one new place is shown per request
                        } else {
                            LogUtils.logDebug(logTag, "Not notifying. Place: " + place);
                        }

                    }
                    dao.close();
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtils.logError(logTag, "Error getting places: " + e, e);
                String error = "Error: " + e.getLocalizedMessage();
                ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, error, true));
                sendUpdateBroadcast();
            }
        });
    }

    /**
     * Posts one notification for a venue, then logs the find and refreshes the UI. On Android 8
     * and later, sound, vibration and importance come from a channel per agid and serviceId.
     * Before that they come from builder defaults and the notification's sound field.
     */
    private void notifyPlace(Context context, Venue place, String term, int radius) {

        boolean soundPrefValue = OTLManager.getInstance().isSoundEnabled(agid);
        boolean vibratePrefValue = OTLManager.getInstance().isVibrateEnabled(agid);
        boolean promptPrefValue = soundPrefValue || vibratePrefValue;

        int vibrationdurationtime = 500;
        // Off 0 ms, vibrate 500 ms, then off 375 ms, played once.
        final long[] NOTIFICATION_VIBRATE_PATTERN_WITH_BREAK_AND_PAUSE = new long[] {0, vibrationdurationtime, (long) (0.75f*vibrationdurationtime)};

        // Playing: use content intent
        Intent nIntent = new Intent(context, LocationAlertMapActivity.class);
        Venue.putExtras(nIntent, place);
        // A distinct action per place makes each PendingIntent distinct. With request code 0 and
        // FLAG_UPDATE_CURRENT, an equal intent would otherwise have its extras overwritten by the
        // newest place.
        nIntent.setAction("place_"+place.getId());//create new intent so extras are not ignored
        nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //use oreo notification when available
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Stays empty below Android 8, where the builder does not use a channel.
        String notificationChannelId = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //Oreo notification
            notificationChannelId = "com.altetor.onetouchlocation.explore.notify."+agid+"." + serviceId;
            // HIGH when sound or vibration is on, otherwise DEFAULT.
            int importance = promptPrefValue?NotificationManager.IMPORTANCE_HIGH:NotificationManager.IMPORTANCE_DEFAULT;
            /* IMPORTANCE_UNSPECIFIED: Not shown
             * IMPORTANCE_MIN: Collapsed at the bottom of the notification
             * IMPORTANCE_LOW: No sound and appears in the status bar.
             * IMPORTANCE_DEFAULT: Makes a sound and appears everywhere.
             * IMPORTANCE_HIGH: Makes a sound and appears to the user as a heads-up notification.
             * IMPORTANCE_MAX: Allows the notification to take full focus immediately when it appears */
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, context.getString(R.string.notification_channel_explore_found_agid_0), importance); //id, name, importance
            notificationChannel.setDescription(context.getString(R.string.notification_channel_explore_found_agid_0));
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // On Android 8 and later, the pattern is set on the channel and also played directly
            // through vibrate.
            if (vibratePrefValue) {
                notificationChannel.setVibrationPattern(NOTIFICATION_VIBRATE_PATTERN_WITH_BREAK_AND_PAUSE);
                vibrate(context, NOTIFICATION_VIBRATE_PATTERN_WITH_BREAK_AND_PAUSE);
            }
            notificationChannel.enableVibration(vibratePrefValue);
            if (soundPrefValue) {
                notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + R.raw.notification), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            if (notificationManager != null) {
                // A channel keeps the importance, sound and vibration of its first creation.
                // Creating it again with the same id does not change them, so later preference
                // changes don't reach an existing channel.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // For example, "Cafe in 120m".
        String title = place.getName() + " in " + place.getDistance() + "m";
        String text = place.formatAddress(true, false);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannelId);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.explore_notification);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setPriority(promptPrefValue?NotificationCompat.PRIORITY_HIGH:NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //before android 8 the defaults control sound and vibration
            if (vibratePrefValue && soundPrefValue) {
                builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
            } else {
                if (vibratePrefValue) {
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                } else if (soundPrefValue) {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }
        }

        Notification n = builder.build();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //for android 7.1 and below
            if (soundPrefValue) {
                n.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + R.raw.notification);
            }
        }
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id is the external id's hash, so a later notification for the same venue replaces
        // the earlier one.
        notificationManager.notify(place.getExtId().hashCode(), n);

        // The log entry carries the venue name, its distance and the search radius.
        String infoMsg = context.getString(R.string.service_explore_agid0_found_place, place.getName(), String.valueOf(place.getDistance()), String.valueOf(radius));
        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, infoMsg));
        sendUpdateBroadcast();
        LogUtils.logInfo(logTag, "ExploreService Place Notification created with channelID=" + notificationChannelId + " a="+agid + " s=" + serviceId);
    }

    /**
     * Called only on Android 8 and later, alongside the channel's own vibration.
     */
    private void vibrate(Context context, long[] pattern) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return; //no vibrator present
        }
        vibrator.vibrate(pattern, -1); //long[] pattern, int repeat: The index into pattern at which to repeat, or -1 if you don't want to repeat.
    }

}
