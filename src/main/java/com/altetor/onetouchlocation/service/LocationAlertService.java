package com.altetor.onetouchlocation.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.TabHostActivity;
import com.altetor.onetouchlocation.util.LogUtils;

/**
 * Foreground service that schedules a repeating alarm broadcast
 * for the location alert checks.
 */
public class LocationAlertService extends Service {
	
	private static final String TAG = LocationAlertService.class.getSimpleName();
	
	private OTLManager manager = null;
	private AlarmManager alarmManager = null;
	private PendingIntent alarmIntent = null;
	
	/* Last status shown in the UI */
	public static long lastUpdate = 0l;
	public static String statusMessage = null;
	
	// Do not allow binding!
	
	@Override
	public void onCreate() {
		LogUtils.logDebug(TAG, "onCreate");
		manager = OTLManager.getInstance();
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.altetor.onetouchlocation.ACTION_ALERT_LOCATION_ALARM");
		// Request code 0 and flags 0 give the same PendingIntent for this action each time. That
		// lets cancel in onDestroy match the alarm set in onStartCommand.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.logDebug(TAG, "onStartCommand");
		
		// Clears the stored locations, so the first check after every start queries places.
		LocationAlertBroadcastReceiver.resetLocations();

		// Alarm wakes up the device if it is asleep

		int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
		// First alarm now, then every 60,000 ms. Reusing the same PendingIntent replaces the
		// earlier schedule, so repeated start commands do not stack alarms.
		long firstTriggerTime = SystemClock.elapsedRealtime(); // Fire alarm right away
		long triggerInterval = 60 * 1000; // 1 minute
		alarmManager.setRepeating(alarmType, firstTriggerTime, triggerInterval, alarmIntent);
		
		// Update UI and log
		lastUpdate = System.currentTimeMillis();
		statusMessage = "Location alert service started.";
		broadcastUiUpdate();
		showForegroundNotification();
		// the receiver searches only while an explore alert (group 0: 1000) is registered as running
		manager.registerRunningService(1000);
		
		// If killed, the service is restarted with the last intent and this method runs again.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.logDebug(TAG, "onBind");
		return null;
	}

	@Override
	public void onDestroy() {
		LogUtils.logDebug(TAG, "onDestroy");
		super.onDestroy();
		try {
			alarmManager.cancel(alarmIntent);
			manager.unregisterRunningService(1000);
			// Update UI and log again
			lastUpdate = System.currentTimeMillis();
			statusMessage = getString(R.string.service_stopped);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even if cancelling fails, so the UI sees the stop.
			broadcastUiUpdate();
		}
		
	}
	
	
	/**
	 * Runs the service in the foreground with an ongoing notification.
	 */
	private void showForegroundNotification() {
		try {
			// Create intent to launch activity
			Intent intent = new Intent(this, TabHostActivity.class);
			// Index 2 is the explore tab in TabHostActivity's tab order.
			intent.putExtra("tab", 2); // explore tab
	        // Action lets a running TabHostActivity switch to the tab instead of
	        // creating a new instance.
	        intent.setAction("location_alert");
			// Set launch flags
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
			PendingIntent launchIntent = PendingIntent.getActivity(this, 0, intent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentIntent(launchIntent);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(getString(R.string.alert_service_title));
			builder.setContentText(getString(R.string.alert_service_text));
			builder.setSmallIcon(R.drawable.explore_running_status);

			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_NO_CLEAR;

			// 2 is this service's notification ID; startForeground requires a nonzero ID.
			startForeground(2, notification);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Broadcasts that the location alert status has been updated.
	 */
	private static void broadcastUiUpdate() {
		Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_ALERT");
		intent.putExtra("source", "service");
		OTLManager.getInstance().sendBroadcast(intent);
	}
	
	
}
