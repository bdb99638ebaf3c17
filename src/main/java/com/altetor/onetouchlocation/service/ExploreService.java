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

/**
 * Foreground service of the explore mode of access group 0 (places near me): it starts the alarm
 * chain of ExploreBroadcastReceiver and shows a notification the user cannot clear. Group 1 runs
 * the same as ExploreServiceAGID1.
 */
public class ExploreService extends BaseService {
    private static final String logTag = ExploreService.class.getSimpleName();

    /* Last status of group 0, shown by the older explore settings screen (0 = nothing yet) */
    public static long lastUpdateTime = 0;
    public static String lastStatusText = null;

    private OTLManager manager;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    private Notification buildNotification(int accessGroupId, int serviceId) {
        // Opens the Explore tab; the action keeps this PendingIntent apart from the tracking ones.
        Intent openIntent = new Intent(this, BottomNavigationActivity.class);
        openIntent.putExtra("tab", 2);
        openIntent.setAction("explore_" + accessGroupId);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent, 0);

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "com.altetor.onetouchlocation.explore." + accessGroupId + "." + serviceId;
            String channelName = getString(accessGroupId == 1 ? R.string.notification_channel_explore_agid_1 : R.string.notification_channel_explore_agid_0);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelName);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        String title = getString(R.string.service_notification_explore_agid_0_title);
        String text = getString(R.string.service_notification_explore_agid_0_text);
        if (accessGroupId == 1) {
            title = getString(R.string.service_notification_explore_agid_1_title);
            text = getString(R.string.service_notification_explore_agid_1_text);
        }

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.explore_running_status)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Tell the activity to refresh the controls state.
     */
    protected static void sendUiUpdateBroadcast() {
        Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_EXPLORE");
        intent.putExtra("source", "service");
        OTLManager.getInstance().sendBroadcast(intent);
        LocalBroadcastManager.getInstance(OTLManager.getInstance()).sendBroadcast(intent);
    }

    /**
     * The alarm receiver of this service's group.
     */
    protected Class<? extends BaseLocationPollingBroadcastReceiver> getReceiverClass() {
        return ExploreBroadcastReceiver.class;
    }

    /**
     * The first alarm fires now. Same receiver class, request code and flag as the receiver's
     * rescheduling, so cancelling this PendingIntent in onDestroy ends the chain.
     */
    private void scheduleAlarm() {
        Intent intent = new Intent(getBaseContext(), getReceiverClass());
        intent.putExtra("agid", accessGroupId);
        intent.putExtra("serviceid", serviceId);
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmIntent);
    }

    private void startExplore() {
        try {
            Notification notification = buildNotification(accessGroupId, serviceId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(serviceId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(serviceId, notification);
            }
            manager.registerRunningService(serviceId);

            String startedMsg = getString(accessGroupId == 1 ? R.string.service_explore_agid_1_started : R.string.service_explore_agid_0_started);
            setLastStatus(startedMsg);
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(accessGroupId, serviceId, startedMsg));

            onServiceStarted();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLastStatus(String text) {
        if (accessGroupId == 0) {
            lastUpdateTime = System.currentTimeMillis();
            lastStatusText = text;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        LogUtils.logDebug(logTag, "EXPLORE Service onCreate");
        manager = OTLManager.getInstance();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void onDestroy() {
        LogUtils.logDebug(logTag, "onDestroy");
        super.onDestroy();
        try {
            alarmManager.cancel(alarmIntent);
            String stoppedMsg = getString(accessGroupId == 1 ? R.string.service_explore_agid_1_stopped : R.string.service_explore_agid_0_stopped);
            setLastStatus(stoppedMsg);
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(accessGroupId, serviceId, stoppedMsg));
            manager.unregisterRunningService(serviceId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sendUiUpdateBroadcast();
        }
    }

    /**
     * Read the ids (the older explore screen starts it without extras: group 0, service 1000),
     * clear what the places receiver kept from an earlier run, schedule the alarm and go to the
     * foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceId = intent.getIntExtra("serviceid", 1000);
        accessGroupId = intent.getIntExtra("agid", 0);
        LogUtils.logDebug(logTag, "ExploreService#onStartCommand serviceId=" + serviceId + " accessGroupId=" + accessGroupId);
        if (accessGroupId == 0) {
            ExploreBroadcastReceiver.reset();
        }
        scheduleAlarm();
        startExplore();
        // After the process is killed, the service restarts with this intent redelivered.
        return START_REDELIVER_INTENT;
    }
}
