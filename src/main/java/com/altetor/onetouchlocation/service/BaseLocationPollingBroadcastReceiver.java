package com.altetor.onetouchlocation.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.util.LogUtils;

/**
 * Base of the alarm receivers of the tracking and explore services. It reads the access group and
 * service id from the alarm's extras, keeps the last fix for all receivers, and fetches a new fix
 * from the location providers when the subclasses ask for one.
 */
public abstract class BaseLocationPollingBroadcastReceiver extends BroadcastReceiver implements LocationListener {
    private static final String logTag = BaseLocationPollingBroadcastReceiver.class.getSimpleName();

    /**
     * The last fix, shared by all receivers (read by class name), so a fix that is still current
     * serves the next receiver too. Dropped once it is older than the polling interval.
     */
    protected static volatile LocationInfo currentLocation;

    // from the extras "agid" and "serviceid"; primitive ints, as putExtra and getIntExtra need
    protected int agid = 0;
    protected int serviceId = -1;

    /**
     * Polling interval in seconds, set by the subclasses before super.onReceive. A fix older than
     * this is not current any more; 0 asks for a new fix on every alarm.
     */
    protected int interval = 0;

    // the most accurate fix reported while fetching
    private volatile Location bestFix;

    @Override
    public void onReceive(Context context, Intent intent) {
        agid = intent.getIntExtra("agid", 0);
        serviceId = intent.getIntExtra("serviceid", -1);

        // Drop an outdated fix, so the subclass fetches a new one.
        LocationInfo fix = currentLocation;
        if (fix != null && (fix.getLocation() == null || System.currentTimeMillis() - fix.getLocation().getTime() >= interval * 1000L)) {
            LogUtils.logDebug(logTag, "dropping outdated location " + fix);
            currentLocation = null;
        }
    }

    /**
     * Fetches the current location and stores the most accurate fix in currentLocation (and as the
     * app's saved location, which the server requests read). Blocks for a few seconds, so it must
     * run on a worker thread; the location updates arrive on the main looper. currentLocation stays
     * unchanged when no fix arrives.
     */
    protected void fetchCurrentLocation(Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // The worker thread has no looper, so the requests are made on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        bestFix = null;
        try {
            // start with a last known fix of the last five minutes
            Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnown == null) {
                lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastKnown != null && System.currentTimeMillis() - lastKnown.getTime() < 300000) {
                onLocationChanged(lastKnown);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
                                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, BaseLocationPollingBroadcastReceiver.this);
                        }
                        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, BaseLocationPollingBroadcastReceiver.this);
                        }
                    } catch (SecurityException e) {
                        LogUtils.logError(logTag, "no location permission", e);
                    }
                }
            });

            // wait the whole time; onLocationChanged keeps the most accurate fix meanwhile. Measured
            // on the monotonic clock, so a change of the wall clock neither stretches nor cuts it.
            long end = SystemClock.elapsedRealtime() + getFixWaitMillis();
            while (SystemClock.elapsedRealtime() < end) {
                SystemClock.sleep(500);
            }
        } catch (Exception e) {
            LogUtils.logError(logTag, "error fetching the current location", e);
        } finally {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    locationManager.removeUpdates(BaseLocationPollingBroadcastReceiver.this);
                }
            });
        }

        Location fix = bestFix;
        LogUtils.logDebug(logTag, "fetched location " + fix);
        if (fix != null) {
            currentLocation = new LocationInfo(fix);
            OTLManager.getInstance().saveLocation(fix);
        }
    }

    /**
     * Longer intervals allow a longer wait for a good fix: 20 s up to 5 minutes, 30 s up to 30
     * minutes, 60 s up to an hour, 120 s up to two hours, else 180 s.
     */
    private long getFixWaitMillis() {
        if (interval <= 300) {
            return 20000;
        } else if (interval <= 1800) {
            return 30000;
        } else if (interval <= 3600) {
            return 60000;
        } else if (interval <= 7200) {
            return 120000;
        }
        return 180000;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        Location best = bestFix;
        // A fix without accuracy, or one at least as accurate, replaces the kept one.
        if (best == null || !location.hasAccuracy() || !best.hasAccuracy() || location.getAccuracy() <= best.getAccuracy()) {
            bestFix = location;
        }
    }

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
    }
}
