/*
 * Runs a started, unbound service that arms a wake-up alarm broadcasting a tracking action and
 * publishes its state through static fields. onCreate caches the manager, AlarmManager and
 * broadcast PendingIntent that the other methods reuse. Each start command arms the alarm for the
 * current time, records the time, status and running flag, then posts an ongoing foreground
 * notification. onDestroy cancels that same PendingIntent, marks the service stopped and sends a
 * UI update broadcast.
 */
package com.altetor.onetouchlocation.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.TabHostActivity;
import com.altetor.onetouchlocation.util.LogUtils;

public class LocationTrackingService extends Service {
    private static final String  TAG                 = LocationTrackingService.class.getSimpleName();

    /**
     * These static fields are written on each start and stop, so code in the same process can read
     * the service state without binding; the time stays 0 before the first start.
     */
    public static long           lastTrackingTime    = 0;
    public static String         statusMessage       = null;
    public static boolean        isRunning           = false;

    private OTLManager           otlManager;
    private AlarmManager         alarmManager;
    private PendingIntent        alarmIntent;

    @Override
    public void onCreate() {
        LogUtils.logDebug(TAG, "onCreate");

        otlManager = OTLManager.getInstance();
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The same PendingIntent object is kept so that onDestroy cancels exactly the alarm
        // scheduled here.
        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.altetor.onetouchlocation.ACTION_TRACK_LOCATION_ALARM"), 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logDebug(TAG, "onStartCommand");

        // schedule the tracking alarm; the interval is only used for the repeating alarm on old versions
        long interval = otlManager.getSettingsStore().getInt("service_interval_seconds", 600) * 1000;

        // Newer API levels get a one-shot alarm, while older ones get a repeating alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // fires once, right now, even in idle mode
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmIntent);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // fires once, right now
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmIntent);
        } else {    // Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
            // With the default of 600 seconds, the interval is 600000 ms, so the alarm fires now
            // and then every ten minutes.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, alarmIntent);
        }

        // A repeated start command overwrites this time and re-arms the alarm.
        lastTrackingTime = System.currentTimeMillis();
        statusMessage = "Tracking service started.";
        isRunning = true;

        showForegroundNotification();

        return START_NOT_STICKY | START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.logDebug(TAG, "onBind");
        return null;    // binding is not supported
    }

    @Override
    public void onDestroy() {
        LogUtils.logDebug(TAG, "onDestroy");
        super.onDestroy();

        try {
            // The cancel matches the alarm scheduled with the same PendingIntent.
            alarmManager.cancel(alarmIntent);

            lastTrackingTime = System.currentTimeMillis();
            statusMessage = getString(R.string.service_stopped);
            isRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block sends the UI broadcast even if the cancel or getString throws, in
            // which case the static fields may still read as running.
            broadcastUiUpdate();
        }
    }

    private void showForegroundNotification() {
        try {
            Intent notificationIntent = new Intent(this, TabHostActivity.class);
            // The tab extra and action are for TabHostActivity, and CLEAR_TOP with SINGLE_TOP
            // reuses an existing instance instead of stacking a new one.
            notificationIntent.putExtra("tab", 1);
            notificationIntent.setAction("location_tracking");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);


            int serviceInterval = otlManager.getSettingsStore().getInt("service_interval_seconds", 600);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentIntent(pendingIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(getString(R.string.service_notif_title));
            // Integer division turns seconds into minutes: 600 gives 10, 90 gives 1 and anything
            // under 60 gives 0.
            builder.setContentText(getString(R.string.service_notif_text, serviceInterval/60));
            builder.setSmallIcon(R.drawable.status_bar_icon);                        // status icon
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Id 1 is reused, so each start replaces the previous notification.
            startForeground(1, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void broadcastUiUpdate() {
        Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
        intent.putExtra("source", "service");

        // The source extra lets receivers tell service updates apart, and the broadcast goes
        // through the singleton rather than the service context.
        OTLManager.getInstance().sendBroadcast(intent);
    }

}
