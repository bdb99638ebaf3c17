/*
 * Foreground service with the same lifecycle as TrackingService, except that its polling alarm
 * targets TrackingBroadcastReceiverAGID1 and its notification channel takes the group 1 name.
 * onCreate caches the manager and the AlarmManager. onStartCommand then stores agid and serviceid
 * in fields inherited from BaseService, fires the receiver immediately and calls startTracking to
 * enter the foreground and register with OTLManager. Because the receiver re-arms itself with a
 * PendingIntent that matches alarmIntent, the cancel in onDestroy ends the whole chain. onDestroy
 * then logs the stop, unregisters and refreshes the UI.
 */
package com.altetor.onetouchlocation.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.BottomNavigationActivity;
import com.altetor.onetouchlocation.util.ErrorReporter;
import com.altetor.onetouchlocation.util.LogUtils;

public class TrackingServiceAGID1 extends BaseService {
    private static final String logTag = TrackingServiceAGID1.class.getSimpleName();

    private OTLManager manager;
    private AlarmManager alarmManager;
    /**
     * Set in scheduleAlarm and matching the PendingIntent the receiver re-creates each time, so
     * cancelling it in onDestroy stops the pending alarm; it stays null if onStartCommand never
     * ran.
     */
    private PendingIntent alarmIntent;


    /**
     * Build notification for the alarm foreground service.
     * @param accessGroupId access group of this tracking service
     * @param serviceId service id
     * @return Notification
     */
    private Notification buildNotification(int accessGroupId, int serviceId) {
        Intent openIntent = new Intent(this, BottomNavigationActivity.class);
        // Tapping opens tab 1, with corona_report as the action for group 1 and private for every
        // other group.
        openIntent.putExtra("tab", 1);
        if (accessGroupId == 1) {
            openIntent.setAction("corona_report");
        } else {
            openIntent.setAction("private");
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing activity instance and delivers this intent
        // to it.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent, 0);

        // Seconds turned into whole minutes for the text: 900 gives 15, and 90 gives 1.
        int minutes = OTLManager.getInstance().getTrackingInterval(accessGroupId) / 60;
        String channelId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id per group and service, such as ...track.1.3. Re-creating an existing
            // channel only updates its name and description.
            channelId = "com.altetor.onetouchlocation.track." + accessGroupId + "." + serviceId;
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.notification_channel_tracking_agid_1), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notification_channel_tracking_agid_1));
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } else {
            // Before Android 8 channels do not exist and the builder ignores the id.
            channelId = "";
        }

        String title = getString(R.string.service_notification_tracking_agid_0_title);
        String text = getString(R.string.service_notification_tracking_agid_0_text, minutes);
        // Group 1 replaces both strings, and its text omits the interval.
        if (accessGroupId == 1) {
            title = getString(R.string.service_notification_tracking_agid_1_title);
            text = getString(R.string.service_notification_tracking_agid_1_text);
        }

        Notification notification = new NotificationCompat.Builder(this,channelId)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setContentIntent(pi) // open the app on click
                .build(); // creates the notification object

        notification.flags |= Notification.FLAG_NO_CLEAR; // don't allow user can clear notification
        LogUtils.logInfo(logTag, "TrackingService Notification created channelID=" + channelId + " a=" + accessGroupId + " s=" + serviceId);
        return notification;
    }


    /**
     * Tell the activity to refresh the controls state.
     */
    protected static void sendUiUpdateBroadcast() {
        Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
        intent.putExtra("source", "service");
        OTLManager.getInstance().sendBroadcast(intent);  // send to all the application components
        // LocalBroadcastManager reaches only in-process receivers registered with it, so the
        // system broadcast above is needed for the rest.
        LocalBroadcastManager.getInstance(OTLManager.getInstance()).sendBroadcast(intent);
    }

    /**
     * Schedule alarm broadcast for location polling.
     */
    private void scheduleAlarm() {
        // Same receiver class and request code as the receiver's own scheduleNextAlarm, so both
        // build one shared PendingIntent.
        Intent intent = new Intent(getBaseContext(), TrackingBroadcastReceiverAGID1.class);
        intent.putExtra("agid", accessGroupId);
        intent.putExtra("serviceid", serviceId);
        // FLAG_UPDATE_CURRENT keeps that single PendingIntent and replaces its extras on a
        // repeated start.
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmIntent);
    }

    /**
     * Put the service in the foreground with its notification and report the start.
     */
    private void startTracking() {
        try {
            Notification notification = buildNotification(accessGroupId, serviceId);
            // On Android 10 and later the types must be declared for the service in the manifest,
            // or startForeground throws and the catch below stops the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                // serviceId is also the notification id, so separate services keep separate
                // notifications.
                startForeground(serviceId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(serviceId, notification);
            }
            // Registered only once the service is in the foreground; onDestroy unregisters it.
            OTLManager.getInstance().registerRunningService(serviceId);

            String startedMsg = getApplicationContext().getString(R.string.service_tracking_agid_0_started);
            if (accessGroupId == 1) {
                startedMsg = getApplicationContext().getString(R.string.service_tracking_agid_1_started);
            }
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(accessGroupId, serviceId, startedMsg));

            onServiceStarted();
        } catch (Exception e) {
            e.printStackTrace();
            // Outside the foreground it would poll unseen until the system kills it. Stopping ends
            // the alarm chain and logs the stop.
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered: the ids are logged and null is returned.
        int boundServiceId = intent.getIntExtra("serviceid", -1);
        int boundAccessGroupId = intent.getIntExtra("agid", 0);
        LogUtils.logDebug(logTag, "TrackingService#onBind serviceId=" + boundServiceId + " accessGroupId=" + boundAccessGroupId);
        return null;
    }

    @Override
    public void onCreate() {
        LogUtils.logDebug(logTag, "TRACK Service onCreate");
        // onCreate runs before onStartCommand, so alarmManager is ready for scheduleAlarm.
        manager = OTLManager.getInstance();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void onDestroy() {
        LogUtils.logDebug(logTag, "onDestroy");
        super.onDestroy();
        try {
            // cancel the polling alarm
            alarmManager.cancel(alarmIntent);
            String stoppedMsg = getApplicationContext().getString(R.string.service_tracking_agid_0_stopped);
            if (accessGroupId == 1) {
                stoppedMsg = getApplicationContext().getString(R.string.service_tracking_agid_1_stopped);
            }
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(accessGroupId, serviceId, stoppedMsg));
            LogUtils.logErrorMessage(logTag, "runningService onDestroy s=" + serviceId);
            // Paired with registerRunningService in startTracking.
            manager.unregisterRunningService(serviceId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sendUiUpdateBroadcast();
        }
    }

    /**
     * Read the service and access group ids, schedule the polling alarm and go to the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras leave serviceId at -1 and accessGroupId at 0.
        serviceId = intent.getIntExtra("serviceid", -1);
        accessGroupId = intent.getIntExtra("agid", 0);

        LogUtils.logDebug(logTag, "TrackingService#onStartCommand  serviceId=" + serviceId + " accessGroupId=" + accessGroupId);
        // our alarm receiver will be triggered right away
        scheduleAlarm();
        // Runs after scheduleAlarm, so if it fails and stops the service, onDestroy already has
        // alarmIntent to cancel.
        startTracking();

        // On restart the last intent is delivered again, so the ids are restored from it.
        return START_REDELIVER_INTENT; // after the service process has been termined by the system for some reason
    }

}
