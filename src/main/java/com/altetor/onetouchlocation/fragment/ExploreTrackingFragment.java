package com.altetor.onetouchlocation.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.BaseActivity;
import com.altetor.onetouchlocation.activity.BottomNavigationActivity;
import com.altetor.onetouchlocation.service.ExploreService;
import com.altetor.onetouchlocation.service.ExploreServiceAGID1;
import com.altetor.onetouchlocation.service.TrackingService;
import com.altetor.onetouchlocation.service.TrackingServiceAGID1;
import com.altetor.onetouchlocation.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ExploreTrackingFragment extends BaseFragment {
    private static final String TAG = ExploreTrackingFragment.class.getSimpleName();

    /**
     * Values from the last startTracking or stopTracking call. lastTrackingServiceId stays -1 until
     * one of them runs.
     */
    protected int agid = 0;
    protected int lastTrackingServiceId = -1;


    /**
     * Values from the last startExplore or stopExplore call. lastExploreServiceId stays -1 until
     * one of them runs.
     */
    protected int exploreAgid = 0;
    protected int lastExploreServiceId = -1;

    /**
     * The page's access group and service ids, inherited by the tracking, explore and web pages,
     * which set them from their "agid" and "serviceid" arguments.
     */
    protected int accessGroupId = 0;
    protected int serviceId = 10;
    protected int exploreServiceId = 1000;



    protected void startExplore(int agid, int serviceId) {
        Log.d(TAG, "startExplore for a=" + agid + " s=" + serviceId);
        this.exploreAgid = agid;
        this.lastExploreServiceId = serviceId;
        startExploreService(agid, serviceId);
    }


    // The tracking permission requests use request code 1, so their grant arrives here.
    @Override
    public void onAccessLocationPermissionGranted(final String methodAction, final List<Object> parameters) {
        try {
            Log.d(TAG, "afterPermissionGrantedLocationTrackingContinueUserFlow methodAction=" + methodAction
                    + " methodParams=" + parameters);

            // Must match the action name passed to checkAndRequestTrackingPermissions in
            // startTrackingWithBatteryCheck. The parameters are expected as Integer agid then
            // Integer serviceId, the order that method builds them in. A wrong type or a short list
            // is caught and logged below.
            if ("startTrackingQuestion".equals(methodAction)) {
                startTrackingWithBatteryCheck(((Integer) parameters.get(0)), ((Integer) parameters.get(1)));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error in afterPermissionGrantedLocationAccessContinueUserFlow " + e.getMessage(), e);
        }
    }


    protected void startTracking(int agid, int serviceId) {
        Log.d(TAG, "startTracking with accessGroupId=" + agid + " serviceId=" + serviceId);
        this.agid = agid;
        this.lastTrackingServiceId = serviceId;

        startTrackingWithBatteryCheck(agid, serviceId);
    }


    /**
     * Starts tracking only after the permission and settings flow succeeds and, on Android 6.0 and
     * later, after the battery optimization check. When that flow is still pending, nothing starts
     * here; onAccessLocationPermissionGranted resumes it.
     */
    protected void startTrackingWithBatteryCheck(final int agid, final int serviceId) {

        List<Object> params = new ArrayList<>(2);
        params.add(agid);
        params.add(serviceId);

        // continues only when the location permission and settings flow succeeded
        boolean gpsModeOK = checkAndRequestTrackingPermissions("startTrackingQuestion", params);

        if (gpsModeOK) {

            // This tests the field stored by startTracking, not the agid parameter. When the
            // stored value is 1, the battery prompt is skipped.
            if (this.agid != 1) {

                // start whole procedure with battery optimization exemption
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    final String packageName = getActivity().getPackageName();
                    PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

                    if (pm.isIgnoringBatteryOptimizations(packageName)) {
                        // The app IS exempted from battery optimizations here, so continue tracking
                        startTrackingService(agid, serviceId);
                    } else {
                        // The app IS NOT exempted from battery optimizations here, so continue asking user
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.gps_tracking_battery_mode_title)
                                .setMessage(R.string.gps_tracking_battery_mode_description)
                                .setCancelable(false).setCancelable(true)
                                .setNeutralButton(R.string.gps_tracking_ignore_power_optimizations,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int id) {
                                                dialogInterface.dismiss();
                                                // just continue tracking, w/wo exemption
                                                startTrackingService(agid, serviceId);

                                            }
                                        })
                                .setPositiveButton(R.string.gps_tracking_perform_power_optimizations,
                                        new DialogInterface.OnClickListener() {
                                            // This button only opens the system exemption request
                                            // and does not start the tracking service.
                                            public void onClick(DialogInterface dialogInterface, int id) {
                                                dialogInterface.dismiss();

                                                Intent i = new Intent();
                                                i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                                // The exemption request needs the package as a
                                                // "package:" URI, for example "package:" followed by
                                                // the app's package name.
                                                i.setData(Uri.parse("package:" + packageName));
                                                startActivity(i);


                                            }
                                        });

                        final AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }

                }
                else {
                    // android version is lower than 6.0, just start tracking
                    startTrackingService(agid, serviceId);
                }
            }
            else {

                startTrackingService(agid, serviceId);

            }
        }
    }


    /**
     * An agid of 0 selects TrackingService, and any other value selects TrackingServiceAGID1. The
     * extras "agid" and "serviceid" go to that service.
     */
    protected void startTrackingService(int agid, int serviceId) {
        // the two access groups use separate service classes
        final Class trackingClass = agid == 0 ? TrackingService.class : TrackingServiceAGID1.class;

        Intent trackingService = new Intent(getActivity(), trackingClass);
        trackingService.putExtra("agid", agid);
        trackingService.putExtra("serviceid", serviceId);

        String whichActivity = "???";
        if (getActivity() instanceof BottomNavigationActivity) {
            whichActivity = BottomNavigationActivity.class.getSimpleName();
            Log.d(TAG, "whichActivity=" + whichActivity);
        }
        // If both instanceof checks match, this one overwrites the name from the first, so the log
        // shows BaseActivity.
        if (getActivity() instanceof BaseActivity) {
            whichActivity = BaseActivity.class.getSimpleName();
            Log.d(TAG, "whichActivity=" + whichActivity);
        }
        Log.e(TAG, "startTrackingService for a=" + agid + " s=" + serviceId + " from " + whichActivity);
        getActivity().startService(trackingService);

        // ANALYTICS
        int trackingInterval = OTLManager.getInstance().getTrackingInterval(agid);
        // The tracking interval is boxed as a Long for the analytics call.
        OTLManager.getInstance().logEvent("track", "tracking_start", "AGID-" + agid, new Long(trackingInterval));

    }


    /**
     * Stores the explore pair in the fields even on stop, so they always hold the last explore
     * request.
     */
    protected void stopExplore(int agid, int serviceId) {
        Log.d(TAG, "stopExplore for a=" + agid + " s=" + serviceId);
        this.exploreAgid = agid;
        this.lastExploreServiceId = serviceId;
        stopExploreService(agid, serviceId);
    }


    protected void stopExploreService(int agid, int serviceId) {
        final Class exploreClass = agid == 0 ? ExploreService.class : ExploreServiceAGID1.class;
        Intent exploreService = new Intent(getActivity(), exploreClass);
        exploreService.putExtra("agid", agid);
        exploreService.putExtra("serviceid", serviceId);
        Log.e(TAG, "stopExploreService for a=" + agid + " s=" + serviceId);
        // stopService finds the running service by its component class. The extras don't decide
        // which instance stops.
        getActivity().stopService(exploreService);

        OTLManager.getInstance().unregisterRunningService(serviceId);

        // ANALYTICS
        int exploreRadius = OTLManager.getInstance().getExploreRadius(agid);
        OTLManager.getInstance().logEvent("explore", "explore_stop", "AGID-" + agid, new Long(exploreRadius));
    }


    protected void stopTracking(int agid, int serviceId) {
        Log.d(TAG, "stopTracking with a=" + agid + " s=" + serviceId);
        this.agid = agid;
        this.lastTrackingServiceId = serviceId;

        stopTrackingWithConfirm(agid, serviceId);
    }


    /**
     * Only access group 0 checks for cached offline waypoints. An empty stored string means there
     * are none, and tracking stops without a dialog.
     */
    protected void stopTrackingWithConfirm(final int agid, final int serviceId) {

        if (agid == 0) {

            // tracking offline memory waypoints check
            String cachedWaypoints = OTLManager.getInstance().getSettingsStore().getString("cached_waypoints_agid0");
            if (cachedWaypoints.length() == 0) {
                // proceed
                stopTrackingService(agid, serviceId);

            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setPositiveButton(getString(R.string.save_waypoints), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops tracking and leaves the cached waypoints stored.
                        stopTrackingService(agid, serviceId);
                    }
                });
                builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing here
                    }
                });
                builder.setNegativeButton(getString(R.string.delete_waypoints), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cache is cleared before the service stops, so the stored waypoints
                        // are gone once tracking ends.
                        OTLManager.getInstance().getSettingsStore().storeString("cached_waypoints_agid0", "");

                        stopTrackingService(agid, serviceId);
                    }
                });
                builder.setTitle(getString(R.string.info));
                builder.setMessage(getString(R.string.the_app_still_has_cached_waypoints));
                // The dialog can't be dismissed without a button, so the user must choose save,
                // cancel or delete. Cancel leaves tracking running.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        else {
            stopTrackingService(agid, serviceId);
        }
    }


    protected void stopTrackingService(int agid, int serviceId) {
        // the two access groups use separate service classes
        final Class trackingClass = agid == 0 ? TrackingService.class : TrackingServiceAGID1.class;

        Intent trackingService = new Intent(getActivity(), trackingClass);
        trackingService.putExtra("agid", agid);
        trackingService.putExtra("serviceid", serviceId);

        String whichActivity = "???";
        if (getActivity() instanceof BottomNavigationActivity) {
            whichActivity = BottomNavigationActivity.class.getSimpleName();
            Log.d(TAG, "whichActivity=" + whichActivity);
        }
        if (getActivity() instanceof BaseActivity) {
            whichActivity = BaseActivity.class.getSimpleName();
            Log.d(TAG, "whichActivity=" + whichActivity);
        }
        Log.e(TAG, "stopTrackingService for a=" + agid + " s=" + serviceId + " from=" + whichActivity);
        getActivity().stopService(trackingService);

        OTLManager.getInstance().unregisterRunningService(serviceId);

        // ANALYTICS
        int trackingInterval = OTLManager.getInstance().getTrackingInterval(agid);
        OTLManager.getInstance().logEvent("track", "tracking_stop", "AGID-" + agid, new Long(trackingInterval));

    }


    /**
     * Stops the running tracking services of group 0 and all explore services, as the end of the
     * 24-hour Pro does before it resets the preferences.
     */
    protected void stopRunningServices() {
        OTLManager otlManager = OTLManager.getInstance();
        // stop running private tracking services
        if (otlManager.hasRunningTrackingService()) {
            List<Integer> serviceIds = otlManager.getRunningServiceIds();
            if (serviceIds != null) {
                for (int i = 0; i < serviceIds.size(); i++) {
                    int aServiceId = serviceIds.get(i);
                    // Ids below 1000 are tracking services and ids from 1000
                    // explore services. Only ids whose base id is 0 are stopped, so
                    // group 1 tracking keeps running.
                    if (aServiceId < 1000) {
                        int aAgid = NetUtils.toBaseId(aServiceId);

                        if (aAgid == 0) {
                            stopTracking(aAgid, aServiceId);
                        }
                    }
                }
            }
        }
        // stop running explore services
        if (otlManager.hasRunningExploreService()) {
            List<Integer> serviceIds = otlManager.getRunningServiceIds();
            if (serviceIds != null) {
                for (int i = 0; i < serviceIds.size(); i++) {
                    int aServiceId = serviceIds.get(i);
                    if (aServiceId >= 1000) {
                        int aAgid = NetUtils.toBaseId(aServiceId);
                        stopExplore(aAgid, aServiceId);
                    }
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /*
     * Start an explore mode process
     */
    protected void startExploreService(int agid, int serviceId) {
        // An agid of 0 selects ExploreService, and any other value selects ExploreServiceAGID1.
        // stopExploreService must pick the same class so it stops this service.
        final Class exploreClass = agid == 0 ? ExploreService.class : ExploreServiceAGID1.class;

        Intent exploreService = new Intent(getActivity(), exploreClass);
        exploreService.putExtra("agid", agid);
        exploreService.putExtra("serviceid", serviceId);
        Log.e(TAG, "startExploreService for a=" + agid + " s=" + serviceId);
        getActivity().startService(exploreService);

        // ANALYTICS
        int exploreRadius = OTLManager.getInstance().getExploreRadius(agid);
        OTLManager.getInstance().logEvent("explore", "explore_start", "AGID-" + agid, new Long(exploreRadius));
    }


}
