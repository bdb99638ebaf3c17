/*
 * Forms the shared base of the app's activities, routing EasyPermissions results, UI-update
 * broadcasts and banner ads to whichever fragment OTLManager records as current. onResume marks
 * this activity as current, registers the broadcast receiver and, when sensorEnabled is set, the
 * sensor listener; onPause undoes each of these, so only the resumed activity reacts to updates.
 * The check-and-request methods store the pending action and parameters in static fields, which
 * the annotated granted callbacks later pass to the fragment. Subclasses take part through
 * onUpdateUi, initScreenSizeDependingOnAdview, sensorEnabled and adContainer.
 */
package com.altetor.onetouchlocation.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.fragment.BaseFragment;
import com.altetor.onetouchlocation.fragment.TrackingFragment;
import com.altetor.onetouchlocation.util.AdRequestFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registers itself as the EasyPermissions result and rationale listener and as the sensor
 * listener, so each of those callbacks below runs on this activity.
 */
public abstract class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, SensorEventListener {
    /**
     * When the rationale is accepted this method is being called
     */
    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.i(TAG, "onRationaleAccepted " + requestCode + "(1=Location 2=BackgroundLocation 3=ForegroundServices 4=ReadContacts 5=ExternalStorage)");
        // Only a BaseFragment is told; with no current fragment or another fragment type the
        // callback just logs.
        Fragment currentFragment = OTLManager.getInstance().getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onLocationRequestResult(requestCode);
        }
    }

    /**
     * When the rationale is denied this method is being called
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        Log.i(TAG, "onRationaleDENIED " + requestCode + " (1=Location 2=BackgroundLocation 3=ForegroundServices 4=ReadContacts 5=ExternalStorage)");
        // Denial goes to onTrackingRequestResult while acceptance goes to onLocationRequestResult,
        // so a fragment tells the two outcomes apart by which method fires.
        Fragment currentFragment = OTLManager.getInstance().getCurrentFragment();
        // Permission denied notification - don't execute method
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onTrackingRequestResult(requestCode);
        }
    }

    /**
     * When the permission is denied this method is being called
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        Log.w(TAG, "onPermissionsDENIED " + requestCode + " (1=Location 2=BackgroundLocation 3=ForegroundServices 4=ReadContacts 5=ExternalStorage, list size=" + list.size() + ")");
        // EasyPermissions can call both this and onPermissionsGranted for one request when only
        // some permissions are granted, each with its own list; denials reach the fragment through
        // onLocationPermissionsResult.
        Fragment currentFragment = OTLManager.getInstance().getCurrentFragment();
        // Permission denied notification - don't execute method
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onLocationPermissionsResult(requestCode, list);
        }
    }

    /**
     * When the permission is granted, notify the current fragment
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        Log.i(TAG, "onPermissionsGranted " + requestCode + " (1=Location 2=BackgroundLocation 3=ForegroundServices 4=ReadContacts 5=ExternalStorage, list size=" + list.size() + ")");
        // The granted list may hold only part of what was asked, so the fragment sees partial
        // grants here even when no @AfterPermissionGranted method runs.
        Fragment currentFragment = OTLManager.getInstance().getCurrentFragment();
        // Permission granted notification, forward to fragment
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onTrackingPermissionsResult(requestCode, list);
        }
    }

    /**
     * Clears the manager only while it still points at this activity, so when an old activity is
     * destroyed after a newer one has resumed and registered itself, the newer registration
     * survives.
     */
    private void clearActivityFromManager() {
        if (this.equals(OTLManager.getInstance().getCurrentActivity())) {
            OTLManager.getInstance().setCurrentActivity(null);
        }
    }

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Must be assigned by the subclass before initAdMob(true), which adds the banner into it; a
     * null container makes addView throw, and that exception is caught and logged there.
     */
    protected FrameLayout adContainer;
    /**
     * Each stays null when the device lacks that sensor or when sensorEnabled was false at
     * onCreate, and onResume skips null ones.
     */
    private Sensor ambientTempSensor, lightSensor, humiditySensor, pressureSensor;
    private SensorManager sensorManager;
    /**
     * initSensors reads this flag during onCreate, so it has to be true by then (or initSensors
     * called again) for the sensors to be looked up before onResume registers them.
     */
    protected boolean sensorEnabled = false;

    /**
     * Static, so a banner outlives the activity that created it; initAdMob compares its parent
     * with adContainer to decide whether to reuse it.
     */
    protected static AdView adView; // banner shared by all activities

    /**
     * Registered only between onResume and onPause; runs the subclass hook, then forwards the
     * update to the current fragment when the action matches its kind.
     */
    protected final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The source extra is only logged and does not affect which fragment is updated.
            String source = intent.getStringExtra("source");
            Fragment currentFragment = OTLManager.getInstance().getCurrentFragment();

            String currentFragmentStr = currentFragment != null ? (currentFragment.getClass() + " BaseFragment? " + (currentFragment instanceof BaseFragment) + " TrackingFragment? " + (currentFragment instanceof TrackingFragment)) : "null";
            Log.d(TAG, "BaseActivity UpdateUI-Broadcast: " + intent + ", source: " + source + " currentFragment=" + currentFragmentStr);
            // Runs for every received broadcast, whatever its action and whether or not a fragment
            // is current.
            onUpdateUi();

            // Read again after onUpdateUi so the dispatch targets the fragment that is current at
            // that point, since the subclass hook runs first.
            currentFragment = OTLManager.getInstance().getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) currentFragment;
                String Update_UI_EXPLORE = "com.altetor.onetouchlocation.UPDATE_UI_EXPLORE";
                String Update_UI_TRACKING = "com.altetor.onetouchlocation.UPDATE_UI_TRACKING";
                // Example: UPDATE_UI_TRACKING updates a TrackingFragment only, UPDATE_UI_EXPLORE
                // updates any other BaseFragment only, and any other action updates no fragment.
                if (Update_UI_TRACKING.equals(intent.getAction())) {
                    if (baseFragment instanceof TrackingFragment) {
                        Log.d(TAG, "UpdateUI on TrackingFragment");
                        baseFragment.updateUI();
                    }
                } else if (Update_UI_EXPLORE.equals(intent.getAction())) {
                    if (!(baseFragment instanceof TrackingFragment)) {
                        Log.d(TAG, "UpdateUI on all but TrackingFragment");
                        baseFragment.updateUI();
                    }
                }
            }
        }
    };

    /**
     * Empty hook that subclasses override to refresh activity-level views on each update
     * broadcast.
     */
    protected void onUpdateUi() {
    }

    /**
     * Static and shared by every activity, each check call overwrites it, and it may become null
     * because callers may pass null.
     */
    private static List<Object> pendingParams; // any parameters needed for methodAction after granting permission
    /**
     * Overwritten by each check call even when permission is already granted, so a later grant
     * callback always delivers the most recent request's action.
     */
    private static String pendingAction; // most recent method awaiting granted permission

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    static {
        // Starts as an empty list so a grant callback that arrives before any check call passes an
        // empty list rather than null.
        pendingParams = new ArrayList<Object>(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs during creation, so sensor lookup depends on sensorEnabled having its final value
        // by this point.
        initSensors();
    }

    @Override
    public void onDestroy() {
        // Runs before the superclass teardown so the manager never keeps pointing at a destroyed
        // activity.
        clearActivityFromManager();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Drops this activity from the manager first so nothing addresses it while it is paused.
        clearActivityFromManager();
        // Pairs with the registration made in onResume(), so a paused activity handles no update
        // and a resumed one holds a single registration.
        unregisterReceiver(updateReceiver);
        super.onPause();
        // Removes the single listener from every sensor it was registered on in onResume.
        if (sensorEnabled) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so the manager always points at the foreground activity, which
        // clearActivityFromManager relies on.
        OTLManager.getInstance().setCurrentActivity(this);
        // Both update actions share one filter, matching the two actions the receiver
        // distinguishes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.altetor.onetouchlocation.UPDATE_UI_EXPLORE");
        filter.addAction("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
        registerReceiver(updateReceiver, filter);
        // Uses sensorManager without a null check, so it relies on initSensors having run with
        // sensorEnabled true; only the sensors the device provides are registered.
        if (sensorEnabled) {
            if (ambientTempSensor != null) {
                sensorManager.registerListener(this, ambientTempSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (humiditySensor != null) {
                sensorManager.registerListener(this, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (pressureSensor != null) {
                sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void initSensors() {
        if (sensorEnabled) {
            // getSystemService may return null, in which case every sensor field stays null and
            // nothing is registered.
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sensorManager != null) {
                ambientTempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
                pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                if (ambientTempSensor != null) {
                    Log.d(TAG, "hasSensor TYPE_AMBIENT_TEMPERATURE");
                }
                if (lightSensor != null) {
                    Log.d(TAG, "hasSensor TYPE_LIGHT");
                }
                if (humiditySensor != null) {
                    Log.d(TAG, "hasSensor TYPE_RELATIVE_HUMIDITY");
                }
                if (pressureSensor != null) {
                    Log.d(TAG, "hasSensor TYPE_PRESSURE");
                }
            }
        }

    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensorEnabled) {
            Log.d(TAG, "onAccuracyChanged sensor=" + sensor + " acc=" + accuracy);
            switch (sensor.getType()) {
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    Log.i(TAG, "Sensor TYPE_AMBIENT_TEMPERATURE onAccuracyChanged acc=" + accuracy);
                    break;
                case Sensor.TYPE_LIGHT:
                    Log.i(TAG, "Sensor TYPE_LIGHT onAccuracyChanged acc=" + accuracy);
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    Log.i(TAG, "Sensor TYPE_RELATIVE_HUMIDITY onAccuracyChanged acc=" + accuracy);
                    break;
                case Sensor.TYPE_PRESSURE:
                    Log.i(TAG, "Sensor TYPE_PRESSURE onAccuracyChanged acc=" + accuracy);
                    break;
                default:
                    Log.i(TAG, "Sensor UNKNOWN type=" + sensor + " onAccuracyChanged acc=" + accuracy);
                    break;
            }
        } else {
            Log.w(TAG, "sensorEnabled=" + sensorEnabled + " but received onAccuracyChanged sensor=" + sensor + " acc=" + accuracy);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (sensorEnabled) {
            // Falls back to type -1 when the event has no sensor, which lands in the default case,
            // and to value -1 when values is null or empty.
            int type = event.sensor != null ? event.sensor.getType() : -1;
            float value = event.values != null && event.values.length > 0 ? event.values[0] : -1;
            Log.d(TAG, "onSensorChanged type=" + type + " value=" + value + " event=" + event);
            switch (type) {
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    Log.i(TAG, "Sensor TYPE_AMBIENT_TEMPERATURE value=" + value);
                    // Stored as String.valueOf(float), so each new reading overwrites the previous
                    // one; for example a light reading of 120.5 is saved as "120.5" under
                    // PREF_SENSOR_LIGHT, and an empty event for a known type saves "-1.0".
                    OTLManager.getInstance().setPrefString("PREF_SENSOR_AMBIENT_TEMP", String.valueOf(value));
                    break;
                case Sensor.TYPE_LIGHT:
                    Log.i(TAG, "Sensor TYPE_LIGHT value=" + value);
                    OTLManager.getInstance().setPrefString("PREF_SENSOR_LIGHT", String.valueOf(value));
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    Log.i(TAG, "Sensor TYPE_RELATIVE_HUMIDITY value=" + value);
                    OTLManager.getInstance().setPrefString("PREF_SENSOR_RELATIVE_HUMIDITY", String.valueOf(value));
                    break;
                case Sensor.TYPE_PRESSURE:
                    Log.i(TAG, "Sensor TYPE_PRESSURE value=" + value);
                    OTLManager.getInstance().setPrefString("PREF_SENSOR_PRESSURE", String.valueOf(value));
                    break;
                default:
                    Log.i(TAG, "Sensor UNKNOWN type=" + type + " value=" + value);
                    break;
            }
        } else {
            Log.w(TAG, "sensorEnabled=" + sensorEnabled + " but received onSensorChanged event=" + event);
        }
    }

    public boolean isLocationPermissionGranted() {
        // True only when both coarse and fine location are granted; one alone returns false.
        if (EasyPermissions.hasPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})) {
            // Already have permission, do the thing
            Log.d(TAG, "isLocationPermissionGranted true");
            return true;
        } else {
            Log.d(TAG, "isLocationPermissionGranted false");
            return false;
        }
    }

    /**
     * Android10+ version of isLocationPermissionGranted()
     */
    public boolean isLocationWithBackgroundPermissionGranted() {
        // Requires all three location permissions together; in this class it is called only from
        // the API 29 branch and from requestLocationWithBackgroundPermission.
        if (EasyPermissions.hasPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION })) {
            // Already have permission, do the thing
            Log.d(TAG, "isLocationWithBackgroundPermissionGranted true");
            return true;
        } else {
            Log.d(TAG, "isLocationWithBackgroundPermissionGranted false");
            return false;
        }
    }

    public boolean isReadContactsPermissionGranted() {
        // Mirrors the location check for the single contacts permission.
        if (EasyPermissions.hasPermissions(this,
                Manifest.permission.READ_CONTACTS)) {
            Log.d(TAG, "isReadContactsPermissionGranted true");
            return true;
        } else {
            Log.d(TAG, "isReadContactsPermissionGranted false");
            return false;
        }
    }

    public boolean checkAndRequestLocationPermissions(String methodAction, List<Object> methodParams) {
        // Logs the parameter count rather than the values, and "null" when no list was given.
        String methodParamsStr = methodParams != null ? String.valueOf(methodParams.size()) : "null";
        Log.d(TAG, "checkAndRequestLocationPermissions(methodAction=" + methodAction + " methodParams=" + methodParamsStr + ")");
        // Stored before the check, so an immediate true return still replaces any earlier pending
        // action.
        pendingAction = methodAction;
        pendingParams = methodParams;

        // True means the caller can act at once; false means a request was launched and the action
        // comes back later through afterPermissionGrantedLocationAccess with the stored values.
        if (isLocationPermissionGranted()) return true; // yes, ok to get GPS
        requestLocationPermission(); // ask permission
        return false;
    }

    /**
     * Requests location permissions (with background location on Android 10+)
     */
    public boolean checkAndRequestLocationTrackingAllPermissions(String methodAction, List<Object> methodParams) {
        Log.i(TAG, "checkAndRequestLocationTrackingAllPermissions(methodAction=" + methodAction +
                " methodParams=" + (methodParams != null ? methodParams.size() : "null") + ") for API LEVEL " + Build.VERSION.SDK_INT);
        pendingAction = methodAction;
        pendingParams = methodParams;

        // Build.VERSION_CODES.Q (API 29, Android 10)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isLocationWithBackgroundPermissionGranted()) {
                Log.d(TAG, "isLocationWithBackgroundPermissionGranted() OK > ALL GRANTED");
                return true;
            } else {
                Log.d(TAG, "isLocationWithBackgroundPermissionGranted() denied, asking..");
                requestLocationWithBackgroundPermission(); // ask permission to track
                return false;
            }
        } else {
            if (isLocationPermissionGranted()) {
                Log.d(TAG, "isLocationPermissionGranted() OK > ALL GRANTED");
                return true;
            } else {
                Log.d(TAG, "isLocationPermissionGranted() denied, asking..");
                requestLocationPermission(); // ask permission to track
                return false;
            }
        }
    }

    public void requestLocationPermission() {
        // Returns early when already granted, so no dialog or rationale is shown twice.
        if (isLocationPermissionGranted()) return;
        // Ask for permission
        Log.d(TAG, "askForLocationPermission");
        // Uses request code 1, so a full grant triggers afterPermissionGrantedLocationAccess
        // through EasyPermissions.
        EasyPermissions.requestPermissions(this, getString(R.string.permission_location_rationale),
                1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    public void requestReadContactsPermission() {
        if (isReadContactsPermissionGranted()) return;
        // Ask for permission
        Log.d(TAG, "askForReadContactsPermission");
        // Code 4 has no @AfterPermissionGranted method in this class, so its result reaches the
        // fragment only through onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.requestPermissions(this, getString(R.string.permission_read_contacts_rationale),
                4, new String[]{Manifest.permission.READ_CONTACTS});
    }

    public void requestLocationWithBackgroundPermission() { // asks or shows rational depending on situation
        // The guard checks all three permissions, so it asks again when only the background one is
        // missing.
        if (isLocationWithBackgroundPermissionGranted()) return;
        // Ask for permission COARSE+FINE+Android10_BACKGROUND (1 dialog)
        Log.d(TAG, "askForLocationPermissionWithBackgroundPermission");
        // Shares code 1 with the plain location request, so a full grant here also runs
        // afterPermissionGrantedLocationAccess and hands over the pending action.
        EasyPermissions.requestPermissions(this, getString(R.string.permission_location_rationale),
                1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION});
    }

    /**
     * When the permission is GRANTED this method is being called
     */
    @AfterPermissionGranted(1)
    protected void afterPermissionGrantedLocationAccess() {
        Log.i(TAG, "afterPermissionGrantedLocationAccess()");
        Fragment currentFragment = OTLManager.getInstance().getCurrentFragment();
        // Passes the static pending values, which may be null if the last check call received null
        // parameters.
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onAccessLocationPermissionGranted(pendingAction, pendingParams);
        }
    }

    /**
     * Forwards the same stored pending values to onTrackingPermissionGranted for request code 3.
     */
    @AfterPermissionGranted(3)
    protected void afterPermissionGrantedLocationTracking() {
        Log.i(TAG, "afterPermissionGrantedLocationTracking()");
        Fragment currentFragment = OTLManager.getInstance().getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onTrackingPermissionGranted(pendingAction, pendingParams);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " (1=Location 2=BackgroundLocation 3=ForegroundServices 4=ReadContacts 5=ExternalStorage)");
        // Must run after super so the EasyPermissions callbacks above, and the annotated methods
        // on full grant, are dispatched for this result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this); // calls methods depending on SUCCESS/DENIED
    }

    /**
     * Anchored adaptive banner size for the full screen width
     */
    protected AdSize getAdSize() {
        // Works out the banner width from the whole display, not from adContainer's width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Converts pixels to density-independent units, truncating; for example 1080 px at density
        // 2.625 gives 411.
        int adWidth = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Creates and loads the banner when shown, removes it otherwise
     */
    protected void initAdMob(boolean show) {
        try {
            Log.d(TAG, "containerAdview base initAdMob isShown=" + show);
            // Hiding takes the else branch; showing either builds a new banner or reuses the
            // existing one, and in both cases loads a fresh ad.
            if (show) {
                // The banner is created while the static field is null or holds another
                // activity's banner, so each activity shows its own in its adContainer.
                if (adView == null || adView.getParent() != adContainer) {
                    Log.d(TAG, "containerAdview base initAdMob() adView=" + adView + " so create...");
                    // Initialization finishes asynchronously, and initScreenSizeDependingOnAdview
                    // runs from its completion callback, not in line with this method.
                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus status) {
                            Log.d(TAG, "containerAdview base Admob#onInitializationComplete " + status
                                    + " calling initScreenSizeDependingOnAdview()");
                            initScreenSizeDependingOnAdview();
                        }
                    });
                    adView = new AdView(this);
                    // CaseMetMapActivity gets its own ad unit and keyword array, and every other
                    // activity shares the default ones.
                    if (this instanceof CaseMetMapActivity) {
                        adView.setAdUnitId("YOUR_CASE_MET_MAP_AD_UNIT_ID");
                    } else {
                        adView.setAdUnitId("YOUR_DEFAULT_AD_UNIT_ID");
                    }
                    // Added before the size is set and before loadAd, and replaces the static
                    // reference, so the previous banner is no longer tracked here.
                    adContainer.addView(adView);
                    Log.d(TAG, "containerAdview base initAdMob added adView");
                    AdSize adSize = getAdSize();
                    adView.setAdSize(adSize);
                } else {
                    Log.d(TAG, "containerAdview base initAdMob adView=" + adView + " not creating again...");
                }
                // Keywords come from a string-array resource and are copied into a list for the
                // request factory.
                ArrayList<String> keywords = new ArrayList<>();
                String[] keywordArray;
                if (this instanceof CaseMetMapActivity) {
                    keywordArray = getResources().getStringArray(R.array.admob_keywords_corona);
                    Log.d(TAG, "containerAdview base using corona keywords");
                } else {
                    keywordArray = getResources().getStringArray(R.array.admob_keywords);
                    Log.d(TAG, "containerAdview base using default keywords");
                }
                Collections.addAll(keywords, keywordArray);
                // Combines the keywords with the saved location from OTLManager into one ad
                // request.
                AdRequest adRequest = AdRequestFactory.createAdRequest(keywords, OTLManager.getInstance().getSavedLocation());
                // Runs on every show call, so calling initAdMob(true) again on a reused banner
                // requests a new ad.
                adView.loadAd(adRequest);
                Log.d(TAG, "containerAdview base loadedAd!");
                // Set after loadAd and replaced on each call, so only the newest listener logs
                // events.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        OTLManager.getInstance().logEvent("ads", "ad_clicked", null, null);
                    }

                    @Override
                    public void onAdClosed() {
                        OTLManager.getInstance().logEvent("ads", "ad_closed", null, null);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Only the event name is logged; the error code is not passed on.
                        OTLManager.getInstance().logEvent("ads", "ad_failed_to_load", null, null);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        OTLManager.getInstance().logEvent("ads", "ad_app_left", null, null);
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.i("Ads", "containerAdview base onAdLoaded()");
                        // Raised above its siblings once loaded so other views in the layout do
                        // not cover it.
                        adView.bringToFront();
                        OTLManager.getInstance().logEvent("ads", "ad_loaded", null, null);
                    }

                    @Override
                    public void onAdOpened() {
                        OTLManager.getInstance().logEvent("ads", "ad_opened", null, null);
                    }
                });
            } else {
                // Hiding empties the container and sets it to GONE when a container exists, and
                // the static banner is dropped in either case.
                if (adContainer != null) {
                    Log.d(TAG, "containerAdview base removing adview");
                    adContainer.removeAllViews();
                    adContainer.setVisibility(View.GONE);
                }
                adView = null;
                Log.d(TAG, "containerAdview base set adView=" + adView);
            }
        } catch (Exception e) {
            Log.e(TAG, "initAdMob base ex", e);
        }
    }

    /**
     * Empty hook run after MobileAds initialization completes, for subclasses that lay out their
     * views around the banner.
     */
    protected void initScreenSizeDependingOnAdview() {
    }

}
