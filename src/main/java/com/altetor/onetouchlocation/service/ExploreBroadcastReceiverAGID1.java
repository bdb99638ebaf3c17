/*
 * Runs the nearest-case check for access group 1 on a repeating exact alarm. Each delivery
 * schedules the next alarm and refreshes the UI. It then starts a background thread that takes a
 * saved location younger than 5 minutes, or fetches one into the base receiver's shared field, and
 * asks the server for the nearest case. searchNearestCase stores the case only if no stored case
 * matches it within 25, then hands it to notifyCase. Every status or error goes to ErrorReporter,
 * followed by a UI refresh.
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
import com.altetor.onetouchlocation.activity.CaseMetMapActivity;
import com.altetor.onetouchlocation.api.ApiMessage;
import com.altetor.onetouchlocation.api.ResultListener;
import com.altetor.onetouchlocation.api.ServerApi;
import com.altetor.onetouchlocation.model.Case;
import com.altetor.onetouchlocation.database.CaseDao;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.util.ErrorReporter;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;

/**
 * Keeps no state of its own between runs; the case database decides whether a case is new.
 */
public class ExploreBroadcastReceiverAGID1 extends BaseLocationPollingBroadcastReceiver {
    private static final String tag = ExploreBroadcastReceiverAGID1.class.getSimpleName();

    /**
     * Same alarm scheme as the venue receiver, but with a different component, so its
     * PendingIntent and alarm are separate from that one. Request code 0 with FLAG_UPDATE_CURRENT
     * still leaves one pending alarm for this class, carrying the latest agid and serviceId.
     */
    private void scheduleAlarm() {
        // interval: make sure not to wakeup often
        long wakeupInterval = OTLManager.getInstance().getExploreInterval(agid)*1000;

        AlarmManager am = (AlarmManager) OTLManager.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(OTLManager.getInstance(), ExploreBroadcastReceiverAGID1.class);
        i.putExtra("agid", agid);
        i.putExtra("serviceid", serviceId);
        PendingIntent pi = PendingIntent.getBroadcast(OTLManager.getInstance(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT); //we use the same pending-intent all the time.
        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wakeupInterval, pi);
    }

    /**
     * Uses the same UI action as the venue receiver, so listeners for that action refresh for both
     * receivers.
     */
    private static void sendUpdateBroadcast() {
        Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_EXPLORE");
        intent.putExtra("source", "service");
        OTLManager.getInstance().sendBroadcast(intent);
        LocalBroadcastManager.getInstance(OTLManager.getInstance()).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Five minutes in seconds, assigned before the base receiver's onReceive runs.
        this.interval = 5*60; //every five minutes (if needed)

        super.onReceive(context, intent);

        LogUtils.logDebug(tag, "EXPLORE Broadcast onReceive" + " a="+agid + " s=" + serviceId + " intent: " + intent);

        // this is the alarm thread, make sure to schedule one
        scheduleAlarm();

        sendUpdateBroadcast();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // get a location...
                Location location = OTLManager.getInstance().getSavedLocation();
                // A stricter age limit than the venue receiver: 300000 ms. For example, a
                // 4-minute-old fix is used and a 6-minute-old one is not.
                if (location != null && System.currentTimeMillis() - location.getTime() < 5 * 60 * 1000) {
                    BaseLocationPollingBroadcastReceiver.currentLocation = new LocationInfo(location);
                    LogUtils.logDebug(tag, "old location taken age=" + (System.currentTimeMillis()-location.getTime()) + "ms");
                }

                // Fetches only when no location is held; one left from an earlier run stays in
                // use.
                if (BaseLocationPollingBroadcastReceiver.currentLocation == null) {
                    LogUtils.logDebug(tag, "getting new current location...");
                    fetchCurrentLocation(context);
                }

                // Only agid 1 searches. For 0 or any other value, the thread ends after the
                // location step.
                switch (agid) {
                    case 0:
                        break;
                    case 1:
                        LogUtils.logDebug(tag, "Explore Corona Protect Me: finding nearest..");
                        searchNearestCase(context, agid);
                        break;
                }

            }
        }).start();

    }

    /**
     * Checks connectivity first, then asks the server for the nearest case of this access group.
     * In the listener, a null result and an already-known case log the same no-results message,
     * while a new case is stored and notified.
     */
    private void searchNearestCase(final Context context, final Integer accessGroupId) {
        LogUtils.logDebug(tag, "Searching for getNearestCase for accessGroupId=" + accessGroupId);

        // Without internet the server is not called, and the message is flagged as an error.
        if (!NetUtils.isInternetConnected(context)) {
            String msg = context.getString(R.string.no_internet_no_explore);
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(accessGroupId, serviceId, msg, true));
            sendUpdateBroadcast(); //"redraw" message to UI
            return;
        }

        ServerApi serverApi = new ServerApi();

        serverApi.fetchNearestCase(accessGroupId, new ResultListener<Case>() {
            @Override
            public void onResult(ApiMessage message, Case nearestCase) {
                try {
                    if (nearestCase == null) {
                        LogUtils.logDebug(tag, "getNearestCase no case=" + nearestCase);
                        String errorMessage = context.getString(R.string.service_explore_agid1_no_results);
                        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(accessGroupId, serviceId, errorMessage));
                        sendUpdateBroadcast();
                        return;
                    }

                    LogUtils.logDebug(tag, "getNearestCase case=" + nearestCase);

                    CaseDao caseDao = new CaseDao(context);
                    caseDao.open();

                    // Set before the lookup and insert, so the stored row carries these flags.
                    nearestCase.setNew(true);
                    nearestCase.setShown(true);

                    //find a stored case close to the case received
                    Case alreadyFound = caseDao.findSameCase(nearestCase, 25);

                    // Only a case with no stored match is inserted, so a known case keeps its
                    // earlier row.
                    if (alreadyFound == null) {
                        caseDao.insert(nearestCase);
                        LogUtils.logInfo(tag, "Created new Case: " + nearestCase);
                        notifyCase(context, nearestCase);
                    } else {
                        LogUtils.logDebug(tag, "Not adding and ignoring case (b/c already known): " + nearestCase);

                        // Same message as a null result, so the log does not tell "no case" from
                        // "known case".
                        String errorMessage = context.getString(R.string.service_explore_agid1_no_results);
                        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(accessGroupId, serviceId, errorMessage));
                        sendUpdateBroadcast();
                    }

                    caseDao.close();
                } catch (Exception e) {
                    // logged, shown and refreshed as a failed call
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtils.logError(tag, "Error onApiCallFinish getNearestCase: " + e, e);
                String error = "Error: " + e.getLocalizedMessage();
                ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(accessGroupId, serviceId, error, true));
                sendUpdateBroadcast();
            }
        });
    }

    /**
     * A case with maximum symptoms always gets HIGH importance and a public lock-screen entry,
     * whatever the preferences, and its own sound. Other cases get DEFAULT importance when sound or
     * vibration is on, else LOW. On Android 8 and later a channel keeps the settings of its first
     * creation, so the two kinds have channels of their own.
     */
    private void notifyCase(Context context, Case caseRecord) {
        boolean soundPrefValue = OTLManager.getInstance().isSoundEnabled(agid);
        boolean vibratePrefValue = OTLManager.getInstance().isVibrateEnabled(agid);
        boolean promptPrefValue = soundPrefValue || vibratePrefValue;

        int vibrationDurationTime = 500;
        // Alternating off/on times in ms: off 0, on 500, off 375, on 125, off 0, on 500, off 500.
        // The 0 pause joins the 125 and 500 pulses into 625 ms, for 2000 ms in all.
        final long[] NOTIFICATION_VIBRATE_PATTERN_COVID19 = new long[] {0,
                vibrationDurationTime,       (long) (0.75f * vibrationDurationTime),         (long) (0.25f * vibrationDurationTime), //ta-dam
                0,
                vibrationDurationTime,        vibrationDurationTime}; //dabumm
        final boolean isCovid19 = caseRecord.isMaxSymptoms();
        String notificationChannelId = "";
        //use oreo notification when available
        int importance = isCovid19 ? NotificationManager.IMPORTANCE_HIGH
                : (promptPrefValue?NotificationManager.IMPORTANCE_DEFAULT:NotificationManager.IMPORTANCE_LOW);
        // The sound resource is chosen by severity. It is used by the channel on Android 8 and
        // later, or by n.sound before that, and only when sound is on.
        int notificationSound = isCovid19 ? R.raw.notification_covid19 : R.raw.notification_symptom;
        int lockScreenVisibility = isCovid19 ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE;

        // Playing: use content intent to be able to click the notification and trigger the matching action
        Intent nIntent = new Intent(context, CaseMetMapActivity.class);
        Case.toIntent(nIntent, caseRecord);
        // A per-case action keeps each PendingIntent distinct, so a newer case's extras don't
        // overwrite an older notification's target.
        nIntent.setAction("case_"+caseRecord.getId());//create new intent so extras are not ignored
        nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        // notification channels introduced starting android 8
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationChannelId = "com.altetor.onetouchlocation.explore.notify." + agid + "." + serviceId + (isCovid19 ? ".max" : "");
            /* IMPORTANCE_UNSPECIFIED: Not shown
             * IMPORTANCE_MIN: Collapsed at the bottom of the notification
             * IMPORTANCE_LOW: No sound and appears in the status bar.
             * IMPORTANCE_DEFAULT: Makes a sound and appears everywhere.
             * IMPORTANCE_HIGH: Makes a sound and appears to the user as a heads-up notification.
             * IMPORTANCE_MAX: Allows the notification to take full focus immediately when it appears */
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, context.getString(R.string.notification_channel_explore_found_agid_1), importance); //id, name, importance
            notificationChannel.setDescription(context.getString(R.string.notification_channel_explore_found_agid_1));
            notificationChannel.setLockscreenVisibility(lockScreenVisibility); //VISIBILITY_PUBLIC => will show always
            // Vibration follows the preference even for maximum-symptom cases, and the pattern is
            // also played directly once.
            if (vibratePrefValue) {
                notificationChannel.setVibrationPattern(NOTIFICATION_VIBRATE_PATTERN_COVID19);
                vibrate(context, NOTIFICATION_VIBRATE_PATTERN_COVID19);
            }
            notificationChannel.enableVibration(vibratePrefValue);
            if (soundPrefValue) {
                notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + notificationSound), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            if (notificationManager != null) {
                // If the channel already exists, it keeps its first importance, sound and
                // vibration; this call then updates only name and description.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // notification texts: distance, severity and how long ago the case was located
        String agoText = DateUtils.getRelativeDateTimeString(context, caseRecord.getLocationUpdate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME).toString();
        String title = String.format(context.getString(R.string.explore_new_case_alert_corona_notification_title), String.valueOf(caseRecord.getDistance()));
        // Maximum-symptom text gets distance and age; other cases also get their severity first.
        String text = caseRecord.isMaxSymptoms() ?
            String.format(context.getString(R.string.explore_new_case_alert_corona_notification_text_positive_covid19),  String.valueOf(caseRecord.getDistance()), agoText)
            : String.format(context.getString(R.string.explore_new_case_alert_corona_notification_text),  String.valueOf(caseRecord.getSeverity()), String.valueOf(caseRecord.getDistance()), agoText);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannelId);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.explore_notification);
        builder.setContentTitle(title);

        builder.setContentText(text);
        // Mirrors the channel importance, for devices before Android 8 that have no channel.
        builder.setPriority(isCovid19 ? NotificationCompat.PRIORITY_HIGH
                : (promptPrefValue?NotificationCompat.PRIORITY_DEFAULT:NotificationCompat.PRIORITY_LOW));
        builder.setContentIntent(contentIntent);

        builder.setAutoCancel(true);

        // These defaults use the system's default sound and vibration, not the case pattern.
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
                n.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + notificationSound);
            }
        }
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id comes from the case's signature hash, so a repeated case replaces its
        // notification instead of adding one.
        notificationManager.notify(caseRecord.signatureHash(), n);

        // The notification text itself becomes the service log entry.
        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, text));
        sendUpdateBroadcast();
        LogUtils.logInfo(tag, "ExploreService Case Notification created with channelID=" + notificationChannelId + " a="+agid + " s=" + serviceId);
    }

    /**
     * Played only on Android 8 and later, next to the channel's own vibration.
     */
    private void vibrate(Context context, long[] pattern) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return; //no vibrator present
        }
        vibrator.vibrate(pattern, -1); //long[] pattern, int repeat: The index into pattern at which to repeat, or -1 if you don't want to repeat.
    }
}
