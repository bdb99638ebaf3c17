/*
 * Runs the app's main screen, which shows the device's current position and offers ways to share
 * it. onCreate binds the views, builds one button per stored contact and creates a
 * LocationListener. onResume registers that listener with the GPS and network providers and
 * onPause removes it, so fixes arrive only while the screen is in front. Each fix goes to
 * updateLocation, which stores it in currentLocation, fills the coordinate fields and starts
 * AddressLookupTask to geocode the address off the main thread. Most share and copy actions read
 * currentLocation and show the "location not found" dialog while it is still null. For non-pro
 * users a rewarded video grants pro for 24 hours: onRewarded stores the start time, and
 * checkFreeProExpiry, run on each resume, revokes pro once that time has passed.
 */
package com.altetor.onetouchlocation.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.TextToSpeechManager;
import com.altetor.onetouchlocation.model.ServiceItem;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.service.ExploreService;
import com.altetor.onetouchlocation.service.TrackingService;
import com.altetor.onetouchlocation.util.AppRater;
import com.altetor.onetouchlocation.util.DialogUtil;
import com.altetor.onetouchlocation.util.GeoMath;
import com.altetor.onetouchlocation.util.LogUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * OTLMainActivity - the app's main screen - show current location
 */
@SuppressWarnings("MissingPermission")
public class OTLMainActivity extends BaseActivity implements TextToSpeech.OnInitListener, RewardedVideoAdListener {

    /**
     * Log tag used by every LogUtils call in this class, taken from the class's simple name.
     */
    private static final String TAG = OTLMainActivity.class.getSimpleName();

    // Dialog ids
    private static final int DIALOG_CONTACT = 1;
    /**
     * These ids go to showDialog and are switched on in onCreateDialog. The activity keeps each
     * built dialog per id, which is why shareWithContact calls removeDialog before showing
     * DIALOG_CONTACT again.
     */
    private static final int DIALOG_LOCATION_NOT_FOUND = 2;
    private static final int DIALOG_SHARE_LOCATION = 3;

    // Activity request codes
    private static final int INTENT_REQUEST_CODE_CONTACT_PICKED = 1;
    /**
     * onActivityResult handles only CONTACT_PICKED and CHECK_TTS_RETURN in its switch. A result
     * from the settings screen, started with PREFERENCES, passes through the switch without
     * effect.
     */
    private static final int INTENT_REQUEST_CODE_CHECK_TTS_RETURN = 2;
    private static final int INTENT_REQUEST_CODE_PREFERENCES = 3;

    // Permission request codes
    private static final int LOCATION_BACKGROUND_PERMISSION_REQUEST_CODE = 11;
    /**
     * Both codes go to ActivityCompat.requestPermissions in requestLocationPermissions. FULL asks
     * for coarse and background location in one request, and BACKGROUND asks for the background
     * one alone.
     */
    private static final int FULL_LOCATION_PERMISSION_REQUEST_CODE = 12;

    // Context menu items
    private static final int MENU_COPY_ADDRESS = 1;
    /**
     * These ids can share values with the options menu ids (MENU_INFO is also 1). That causes no
     * clash, because the two menus arrive through separate callbacks, onContextItemSelected and
     * onOptionsItemSelected.
     */
    private static final int MENU_COPY_COORDINATES = 2;

    // Options menu items
    private static final int MENU_INFO = 1;
    /**
     * onOptionsItemSelected handles all seven option ids. This class adds only MENU_COPY and
     * MENU_GOOGLEMAPS itself in onCreateOptionsMenu.
     */
    private static final int MENU_COPY = 3;
    private static final int MENU_GOOGLEMAPS = 4;
    private static final int MENU_SETTINGS = 5;
    private static final int MENU_INTERVAL_SENDING = 6;
    private static final int MENU_SPEAK = 7;
    private static final int MENU_CONFIG_PROXIMITY = 8;

    /**
     * Minimum time between continuous updates, in milliseconds (5 s), passed to
     * requestLocationUpdates in onResume.
     */
    private static final long LOCATION_LISTENER_MIN_TIME = 5000L;
    /**
     * Minimum movement in metres before the listener is called again. The provider applies it
     * together with the 5 s time limit.
     */
    private static final float LOCATION_LISTENER_MIN_DISTANCE = 10.0F;

    /**
     * Settings key for the epoch milliseconds when a rewarded video granted pro. A value of 0 or
     * no entry means no timed pro period is running.
     */
    private static final String KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START = "keyPrefA24hPT";

    /**
     * Static, so it is not tied to one instance of this screen. onResume resumes it and onDestroy
     * destroys it, each only when it is non-null.
     */
    private static AdView adView2;

    /**
     * Set only in initLocation, and only once location permission is granted. Callers that use it
     * first check that locationListener is non-null, which initLocation sets at the same time;
     * onCreateDialog null-checks it directly.
     */
    private LocationManager locationManager;

    /**
     * Value fields of the location panel. onCreate clears them and updateLocation fills them from
     * each fix.
     */
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView accuracyText;
    private TextView altitudeText;
    /**
     * Shows the resolved address, a "resolving" or "not resolved" message, or a prompt to enable
     * GPS. A click retries the lookup only while it holds the not-resolved text, and speakAddress
     * reads its current text aloud.
     */
    private TextView addressText;
    /**
     * Holds the accuracy as a formatted distance. accuracyText next to it carries only an icon
     * that updateLocation picks from the fix.
     */
    private TextView accuracyMetersText;

    /**
     * The latest fix, wrapped so that AddressLookupTask can attach name, address, city and country
     * to it. It is null until the first update, so the share and copy actions check it before use.
     */
    private LocationInfo currentLocation;

    /**
     * Registered for the context menu that offers to copy the coordinates.
     */
    private LinearLayout myLocationLayout;

    /**
     * The contact whose button was tapped last. The DIALOG_CONTACT builder reads it for the title
     * and for the email and SMS targets.
     */
    private ServiceItem selectedContact;
    /**
     * The contact being added (read from the picker) or removed (copied from selectedContact).
     * showContactDialog reads it in both modes.
     */
    private ServiceItem pendingContact;

    /**
     * Singleton fetched in onCreate. It supplies settings, contacts, formatting, geocoding and the
     * sharing helpers used throughout.
     */
    private OTLManager otlManager;

    /**
     * Facebook sharing
     */
    private CallbackManager fbCallbackManager;
    /**
     * Created lazily on the first Facebook share, together with fbCallbackManager.
     * onActivityResult forwards every result to the callback manager once that manager exists.
     */
    private ShareDialog fbShareDialog;

    /**
     * Created once by initLocation. The same instance serves continuous updates (onResume and
     * onPause) and single updates (doSingleLocationUpdate).
     */
    private LocationListener locationListener;
    /**
     * Created on the first speak tap, or after the voice-data check passes. onInit receives the
     * result of its initialisation.
     */
    private TextToSpeech tts;

    /**
     * Set by onInit. While it is false, speak only logs and says nothing.
     */
    private boolean ttsReady = false;
    /**
     * The device's default locale, tried first in onInit before the fallback to English.
     */
    private Locale ttsLocale = Locale.getDefault();

    /**
     * Reward video related
     */
    private RewardedVideoAd rewardedAd;
    /**
     * Created only for non-pro users, and replaced each time refreshContactButtons runs.
     */
    private Button goProButton;

    /** Restarts the app via the splash screen one second from now and closes this screen */
    private void restartApp() {
        // A fixed request code means FLAG_CANCEL_CURRENT replaces any pending restart with the
        // same intent rather than keeping two.
        int RESTART_CODE = 5456136;
        Intent in = new Intent(this, SplashActivity.class);
        PendingIntent intent = PendingIntent.getActivity(this, RESTART_CODE, in, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm fires at wall-clock time plus 1000 ms and does not wake a sleeping device.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        // This screen closes right away, leaving the alarm to bring up SplashActivity afterwards.
        finish();
    }

    /** Requests coarse and background location access, whichever is still missing */
    private void requestLocationPermissions() {
        LogUtils.logInfo(TAG, "fullLocationAccessExample");
        // Coarse access is checked first. Background access is requested alone only when
        // foreground access is already held; otherwise both are requested together.
        boolean foregroundLocationPermissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (foregroundLocationPermissionGranted) {
            // When background access is also granted, no request is made and the method only shows
            // a message.
            boolean backgroundLocationPermissionApproved = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (backgroundLocationPermissionApproved) {
                LogUtils.logInfo(TAG, "fullLocationAccessExample backgroundLocationPermissionApproved");
                DialogUtil.showMessage(this, "backgroundLocationPermissionApproved");
            }
            else {
                // only background access is missing
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_BACKGROUND_PERMISSION_REQUEST_CODE);
                LogUtils.logInfo(TAG, "fullLocationAccessExample askingForBackgroundPermission");
                DialogUtil.showMessage(this, "askingForBackgroundPermission");
            }
        }
        else {
            // no location access at all: ask for foreground and background access together
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            }, FULL_LOCATION_PERMISSION_REQUEST_CODE);
            LogUtils.logInfo(TAG, "fullLocationAccessExample askingForCoarseLocation+BackgroundPermission");
            DialogUtil.showMessage(this, "askingForCoarseLocation+BackgroundPermission");
        }
    }

    /**
     * Rebuilds the contact bar from scratch. It adds a button per stored contact, an add button
     * while below the limit, a reward-video button for non-pro users, and the upgrade label once
     * the limit is reached.
     */
    private void refreshContactButtons() {
        LinearLayout group = (LinearLayout) findViewById(R.id.layout_contacts);
        // Clearing first lets the method run repeatedly, from onCreate and after each add or
        // remove, without duplicating buttons.
        group.removeAllViews();

        // The order of the loaded list decides the order of the buttons.
        final ArrayList<ServiceItem> contacts = otlManager.loadContacts(this);
        for (final ServiceItem contact : contacts) {
            Button btn = new Button(this);
            // The label is the contact's key, the same name that DIALOG_CONTACT shows as its
            // title.
            btn.setText(contact.getKey());
            btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_contact), null, null, null);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            group.addView(btn);
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).bottomMargin = DialogUtil.dpToPx(this, 1);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LogUtils.logDebug(TAG, "Button clicked: " + contact.getKey());
                    // A tap stores this contact as selectedContact and opens DIALOG_CONTACT
                    // through shareWithContact.
                    OTLMainActivity.this.shareWithContact(contact);
                }
            });
        }

        // Add "add contact" button
        if (contacts.size() < otlManager.getMaxAccessGroups()) {
            // With a limit of 3 and 2 stored contacts this button is added. At 3 contacts it is
            // left out, and for non-pro users the upgrade label below appears instead.
            Button btn = new Button(this);
            btn.setText(R.string.contact);
            btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_add_contact), null, null, null);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            group.addView(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LogUtils.logDebug(TAG, "Button clicked: new contact");
                    addNewContact();
                }
            });
        }

        // reward video go pro for one day if not pro and flavor is not generic free only
        if (!otlManager.isPro() && FlavorConfig.flavor != "generic_free_only") {
            // This screen hears the reward; OK below shows the video once it has loaded.
            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            // This activity is the listener, so onRewarded and the other RewardedVideoAdListener
            // callbacks below arrive here.
            rewardedAd.setRewardedVideoAdListener(this);
            // Loading starts as soon as the bar is built, before any tap, so the video may already
            // be ready when the user confirms.
            rewardedAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
            goProButton = new Button(this);
            goProButton.setText(R.string.watch_reward_video_for_pro_button_text);
            goProButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_gopro_for_24h), null, null, null);
            goProButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            goProButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            group.addView(goProButton);
            goProButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LogUtils.logDebug(TAG, "Button clicked: view reward video to go pro for one day");

                    AlertDialog.Builder aboutDialog = new AlertDialog.Builder(OTLMainActivity.this);
                    aboutDialog.setTitle(R.string.watch_reward_video_for_pro_header);
                    aboutDialog.setMessage(R.string.watch_reward_video_for_pro_text);
                    aboutDialog.setNegativeButton(R.string.btn_maybe_later, null);
                    aboutDialog.setPositiveButton(R.string.watch_reward_video_for_pro_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // If the ad has not finished loading, the OK button just closes the
                            // dialog without showing anything or telling the user.
                            if (rewardedAd.isLoaded()) {
                                rewardedAd.show();
                            }
                        }
                    });
                    aboutDialog.setCancelable(true);
                    AlertDialog dlg = aboutDialog.create();
                    dlg.show();

                }
            });
        }

        // Add upgrade label
        if (!otlManager.isPro() && FlavorConfig.flavor != "generic_free_only" &&  contacts.size() >= otlManager.getMaxAccessGroups()) {
            findViewById(R.id.lab_upgrade_contacts).setVisibility(View.VISIBLE);
            findViewById(R.id.lab_upgrade_contacts).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTextViewUpgradeClicked(v);
                }
            });
        } else findViewById(R.id.lab_upgrade_contacts).setVisibility(View.GONE);
    }

    /**
     * Opens the current fix as a maps query URL, letting the system choose which app handles the
     * view intent.
     */
    private void openInMaps() {
        if (currentLocation == null) {
            showDialog(DIALOG_LOCATION_NOT_FOUND);
            return;
        }

        double lat = currentLocation.getLocation().getLatitude();
        double lng = currentLocation.getLocation().getLongitude();

        try {
            // The coordinates use Java's default double formatting joined by a comma; for example,
            // lat 48.2 and lng 16.37 give q=48.2,16.37.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=" + lat + "," + lng));
            startActivity(intent);
        }
        catch (Exception e) {
            // Reached, for example, when no installed app can handle the view intent; the error is
            // then shown through otlManager.
            e.printStackTrace();
            otlManager.showError(this, e);
        }
    }

    /**
     * Shares a link to the user's current location together with a quote through the Facebook share dialog.
     */
    private void shareToFacebook() {
        // The quote, page link and static map URL are all built from currentLocation. The image
        // URL only appears in the log.
        String facebookQuote = otlManager.buildShareSummary(this.currentLocation, this, true);
        String url = otlManager.buildMapUrl(this.currentLocation, this);
        String imgUrl = otlManager.buildStaticMapUrl(this.currentLocation, this);
        LogUtils.logDebug(TAG, "facebookQuote=" + facebookQuote + ", url=" + url + ", imgUrl=" + imgUrl);

        // The first call creates the callback manager and the dialog and registers the callbacks;
        // later calls reuse them.
        if (fbShareDialog == null) {
            LogUtils.logDebug(TAG, "publishLocationWithLinkToFacebook called for the first time - init fbShareDialog");
            fbCallbackManager = CallbackManager.Factory.create();
            fbShareDialog = new ShareDialog(OTLMainActivity.this);
            fbShareDialog.registerCallback(fbCallbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {
                @Override
                public void onSuccess(com.facebook.share.Sharer.Result result) {
                    LogUtils.logDebug(TAG, "Facebook Share SUCCESS " + result.toString());
                }

                @Override
                public void onCancel() {
                    LogUtils.logDebug(TAG, "Facebook Share onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    LogUtils.logErrorMessage(TAG, "Facebook Share ERROR " + error.getMessage());
                    error.printStackTrace();
                }
            });
        }

        // When link content cannot be shown, nothing appears on screen and the failure is only
        // logged.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url)).setQuote(facebookQuote).build();
            // AUTOMATIC leaves it to the Facebook SDK to choose how the share dialog is presented.
            fbShareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);

        } else {
            LogUtils.logErrorMessage(TAG, "Facebook Share ERROR fbShareDialog.canShow(ShareLinkContent.class) is false");
        }

    }

    /**
     * Speaks whatever addressText shows, with line breaks turned into ", " so the lines run as one
     * phrase; "Main St 1\nSpringfield" becomes "Main St 1, Springfield".
     */
    private void speakAddress() {
        String text = addressText.getText().toString();
        text = text.replace("\n", ", ");
        LogUtils.logDebug(TAG, "text to say: " + text);
        // A flush of true drops any speech still queued, so repeated taps do not stack up.
        speak(text, true);
    }

    /**
     * The EasyPermissions annotation marks this method to be called again once the permissions for
     * request code 4 are granted.
     */
    @AfterPermissionGranted(4)
    private void addNewContact() {
        if (isReadContactsPermissionGranted()) {
            try {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                // The chosen contact comes back in onActivityResult under
                // INTENT_REQUEST_CODE_CONTACT_PICKED.
                startActivityForResult(contactPickerIntent, INTENT_REQUEST_CODE_CONTACT_PICKED);
            }
            catch (Exception e) {
                DialogUtil.showAlert(this, getString(R.string.error), "Cannot open contacts. [" + e.getLocalizedMessage() + "]");
            }
            final OTLManager manager = OTLManager.getInstance();
            // Logged after the try block, so the event is recorded even when the picker failed to
            // open.
            manager.logEvent("ui_action", "button_press", "position_add_contact", null);
        }
        else requestReadContactsPermission();
    }

    /**
     * Asks for a single fix from one provider, preferring GPS over network. The fix arrives
     * through locationListener and then updateLocation. Nothing happens while initLocation has not
     * created the listener.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @AfterPermissionGranted(1)
    private void doSingleLocationUpdate() {
        try {
            if (isLocationPermissionGranted()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    // requestSingleUpdate needs API level 9
                    return;
                }
                // single location update
                if (locationListener != null) {
                    List<String> providers;
                    boolean providerAvailable = false;
                    providers = locationManager.getAllProviders();
                    LogUtils.logDebug(TAG, "Adding location update listener for GPS/network. Providers: " + providers);

                    // Prefer GPS, fall back to the network provider
                    if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        providerAvailable = true;
                        // A null Looper means the callback runs on the calling thread's looper,
                        // which here is the main thread.
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
                    }
                    else if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        providerAvailable = true;
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
                    }



                    // The short toast confirms the request. When neither provider is present and
                    // enabled, a longer toast asks the user to enable GPS instead.
                    if (providerAvailable) {
                        Toast.makeText(this, R.string.single_location_update_toast, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(this, R.string.must_enable_gps, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else requestLocationPermission();
        }
        catch (NoSuchMethodError e) {
            // Covers a platform where requestSingleUpdate cannot be found at run time despite the
            // version check.
            LogUtils.logWarning(TAG, "Method not found: " + e);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares request code 1 with doSingleLocationUpdate. When permission is missing it calls
     * requestLocationPermissions, which can also ask for background access.
     */
    @AfterPermissionGranted(1)
    private void initLocation() {
        if (isLocationPermissionGranted()) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The last known GPS location is only logged. The panel stays empty until the listener
            // delivers a fresh fix.
            final Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null) {
                LogUtils.logInfo(TAG, "LastKnownLocation is null");
            }
            else {
                LogUtils.logInfo(TAG, "LastKnownLocation lat: " + lastKnownLocation.getLatitude() + ", long: " + lastKnownLocation.getLongitude());
            }
            // Created only here. onResume registers it and onPause removes it, so no fixes arrive
            // while the screen is paused.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    LogUtils.logDebug(TAG, "onLocationChanged: " + location);
                    // Every new fix, from either provider, goes through updateLocation.
                    updateLocation(location);
                }

                public void onProviderDisabled(String provider) {
                    LogUtils.logDebug(TAG, "onProviderDisabled: " + provider);
                }

                public void onProviderEnabled(String provider) {
                    LogUtils.logDebug(TAG, "onProviderEnabled: " + provider);
                }

                public void onStatusChanged(String provider, int status, Bundle bundle) {
                    LogUtils.logDebug(TAG, "onStatusChanged: " + provider + ", status: " + status + ", bundle: " + bundle);
                }
            };
        }
        else requestLocationPermissions();
    }

    /** Ends the free pro period granted by a reward video once more than 24 hours have passed */
    private void checkFreeProExpiry() {
        try {
            final OTLManager manager = OTLManager.getInstance();
            // The 0L default marks that no reward start time was recorded, which skips the whole
            // check.
            long timestampProGranted = manager.getSettingsStore().getLong(
                    KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START, 0L);
            if (timestampProGranted != 0) {
                long milliseconds = System.currentTimeMillis() - timestampProGranted;
                // Minutes and hours are used only for the log and are remainders; 25 h 10 min
                // elapsed logs hours=1, minutes=10.
                int minutes = (int) (milliseconds / (1000 * 60) % 60);
                int hours = (int) (milliseconds / (1000 * 60 * 60) % 24);


                // free pro timeout
                if (milliseconds > 24 * 60 * 60 * 1000 ){

                    LogUtils.logInfo(TAG, "ENDING FREE PRO for 24h hours=" + hours
                            + " minutes=" + minutes + " elapsed since goingProFor24h on timestampProGranted="
                            + timestampProGranted);

                    // pro for one day is over: set isPro false
                    manager.setPro(false);
                    // The key is removed and then read back. If a non-zero value remains it is
                    // overwritten with 0, so the next resume does not end the period a second
                    // time.
                    manager.getSettingsStore().remove(KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START);
                    long mustBe0 = manager.getSettingsStore().getLong(KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START, 0L);
                    // if removing the timestamp did not take, overwrite it with 0
                    if (mustBe0 != 0) {
                        manager.getSettingsStore().storeLong(KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START, 0L);
                        long mustBe0_2 = manager.getSettingsStore().getLong(KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START, 0L);
                        LogUtils.logWarning(TAG, "Can't removePref KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START, " +
                                "setting it to 0 instead. mustBe0=" + mustBe0_2 + " (must be 0)");
                    }

                    // running services as pro won't work anymore -> stop
                    stopService(new Intent(this, TrackingService.class));
                    // Both services are stopped before the preferences are reset.
                    stopService(new Intent(this, ExploreService.class));

                    // Resets the stored preferences to their defaults through OTLManager before
                    // the restart.
                    otlManager.resetPreferencesToDefaults();

                    // Tell the user and restart the app
                    DialogUtil.showAlert(this, getString(R.string.watch_reward_video_for_pro_over_header), getString(R.string.watch_reward_video_for_pro_over), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The restart happens only when the user taps the alert's button.
                            OTLMainActivity.this.restartApp();
                        }
                    });


                } else {
                    LogUtils.logDebug(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree hours=" + hours
                            + " minutes=" + minutes + " elapsed since goingProFor24h on timestampProGranted="
                            + timestampProGranted + " for free. Doing nothing..");
                }
            } else LogUtils.logDebug(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree nothing to do..");
        } catch (Exception e) {
            // Errors are logged and swallowed, so onResume carries on after this check.
            LogUtils.logError(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree - error " + e.getMessage(), e);
        }
    }

    /**
     * Copies the same text used for SMS and generic sharing (built with a flag of false), not just
     * the address line.
     */
    private void copyAddress() {
        if (currentLocation == null) {
            showDialog(DIALOG_LOCATION_NOT_FOUND);
            return;
        }

        // The older android.text.ClipboardManager, whose setText stores plain text.
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(otlManager.buildShareText(currentLocation, this, false));

        Toast.makeText(this, R.string.copied_addr_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void copyCoordinates() {
        if (currentLocation == null) {
            showDialog(DIALOG_LOCATION_NOT_FOUND);
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        // Both values are rounded half-up to 5 decimals and joined with no space; 48.2081743 and
        // 16.3738189 give "48.20817,16.37382".
        String text = GeoMath.roundDouble(currentLocation.getLocation().getLatitude(), 5, BigDecimal.ROUND_HALF_UP) + "," + GeoMath.roundDouble(currentLocation.getLocation().getLongitude(), 5, BigDecimal.ROUND_HALF_UP);
        clipboard.setText(text);
        Toast.makeText(this, getString(R.string.copied_loc_to_clipboard, text), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // super runs first, before the callback manager and this class's own request codes are
        // handled.
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtils.logDebug(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);

        try {
            // Facebook share dialog result
            if (fbCallbackManager != null) fbCallbackManager.onActivityResult(requestCode, resultCode, intent);

            switch (requestCode) {
                case INTENT_REQUEST_CODE_CONTACT_PICKED:
                    if (resultCode == RESULT_OK) {
                        Uri contactData = intent.getData();
                        // managedQuery ties the cursor to this activity's lifecycle. Only the
                        // first row is read, and nothing happens if that row is missing.
                        final Cursor cr = managedQuery(contactData, null, null, null, null);
                        if (cr.moveToFirst()) {
                            onContactPicked(cr);
                        }
                    }
                    break;
                case INTENT_REQUEST_CODE_CHECK_TTS_RETURN:
                    // Back from TTS checker
                    if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                        LogUtils.logDebug(TAG, "Success, let's talk");
                        if (tts != null) tts.shutdown();
                        // getParent() is used when this activity is embedded in a parent activity,
                        // and this otherwise.
                        tts = new TextToSpeech(getParent() != null ? getParent() : this, this);
                    } else {
                        LogUtils.logInfo(TAG, "Missing data; install it");
                        // Any other result sends the user to the system screen for installing
                        // voice data.
                        Intent installIntent = new Intent();
                        installIntent.setAction(
                                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(installIntent);
                    }
                    break;
            }
        }
        catch (final Exception e) {
            LogUtils.logError(TAG, "Error getting activity result", e);
            e.printStackTrace();

            // The error dialog is posted to the main looper so it is shown after the current
            // callback returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    otlManager.showError(OTLMainActivity.this, e);
                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets a 32-bit RGBA format on the window once it is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    public void onButtonEmailClick(View v) {
        try {
            if (currentLocation == null) {
                showDialog(DIALOG_LOCATION_NOT_FOUND);
                return;
            }

            final String chooserTitle = null;
            final String subject = null;
            // The email body is built with a flag of true, while SMS and clipboard text use false.
            final String body = otlManager.buildShareText(currentLocation, this, true);
            final boolean useDefaultEmail = true;
            // The null chooser title and subject are passed as they are, along with the
            // default-email flag.
            otlManager.sendEmail(chooserTitle, subject, body, this, false, useDefaultEmail);
        }
        catch (Exception e) {
            e.printStackTrace();
            otlManager.showError(this, e);
        }
    }

    public void onButtonSMSClick(View v) {
        try {
            if (currentLocation == null) {
                showDialog(DIALOG_LOCATION_NOT_FOUND);
                return;
            }

            final String subject = null;
            // The SMS body uses the same text as the clipboard and generic share, built with a
            // flag of false.
            final String body = otlManager.buildShareText(currentLocation, this, false);
            otlManager.openSms(subject, body, this);
        }

        catch (Exception e) {
            e.printStackTrace();
            otlManager.showError(this, e);
        }
    }

    public void onButtonShareClick(View v) {
        try {
            if (currentLocation == null) {
                showDialog(DIALOG_LOCATION_NOT_FOUND);
                return;
            }

            // The share dialog offers Facebook (item 0) and other apps (item 1).
            showDialog(DIALOG_SHARE_LOCATION);
        }
        catch (Exception e) {
            e.printStackTrace();
            otlManager.showError(this, e);
        }
    }

    public void onButtonSpeakClick(View v) {
        try {
            // On API 16 and up, the first tap only creates the engine and onInit speaks once it is
            // ready; later taps speak directly.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                if (tts == null) {
                    tts = new TextToSpeech(getParent() != null ? getParent() : this, this);
                }
                else speakAddress();
            }
            else {
                if (tts != null && ttsReady) {
                    speakAddress();
                }
                else {
                    // Below API 16, the voice-data check runs first, and onActivityResult creates
                    // the engine when it passes.
                    Intent checkIntent = new Intent();
                    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                    startActivityForResult(checkIntent, INTENT_REQUEST_CODE_CHECK_TTS_RETURN);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            otlManager.showError(this, e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The super result is ignored. Unknown ids return false, and handled ids return true.
        super.onContextItemSelected(item);

        switch (item.getItemId()) {
            case MENU_COPY_ADDRESS:
                copyAddress();
                return true;
            case MENU_COPY_COORDINATES:
                copyCoordinates();
                return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Lets AppRater show a rating prompt on this launch if one is due.
        AppRater.showRatePromptIfDue(this);

        otlManager = OTLManager.getInstance();

        // Read once, so the pro-only buttons below keep this state until the screen is recreated,
        // for example by restartApp.
        boolean isPro = otlManager.isPro();

        latitudeText = (TextView) findViewById(R.id.label_latval);
        latitudeText.setText("");

        longitudeText = (TextView) findViewById(R.id.label_lngval);
        longitudeText.setText("");

        accuracyText = (TextView) findViewById(R.id.label_accval);
        accuracyText.setText("");

        accuracyMetersText = (TextView) findViewById(R.id.label_accvalMeters);
        accuracyMetersText.setText("");

        altitudeText = (TextView) findViewById(R.id.label_altval);
        altitudeText.setText("");

        addressText = (TextView) findViewById(R.id.lab_addvall);
        addressText.setText("");

        // By default, altitude is hidden
        findViewById(R.id.label_alt).setVisibility(View.INVISIBLE);

        myLocationLayout = (LinearLayout) findViewById(R.id.containerMyLocation);

        // accuracy_0 is the icon shown before any fix, and the same icon updateLocation restores
        // for a null location.
        accuracyText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.accuracy_0), null, null, null);

        // Contexts for location & address
        registerForContextMenu(addressText);
        // A long press on the address or on the location block opens the copy menus built in
        // onCreateContextMenu.
        registerForContextMenu(myLocationLayout);

        // Click copy coordinate
        ImageView copyCoordinateIcon = (ImageView) findViewById(R.id.imageViewCopyCoordinates);

        // Click copy address
        ImageView copyAddressIcon = (ImageView) findViewById(R.id.imageViewCopyAddress);
        copyAddressIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyAddress();

                final OTLManager manager = OTLManager.getInstance();
                manager.logEvent("ui_action", "button_press", "position_copy_address", null);
            }
        });


        copyCoordinateIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyCoordinates();

                final OTLManager manager = OTLManager.getInstance();
                manager.logEvent("ui_action", "button_press", "position_copy_coordinates", null);
            }
        });

        addressText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Try again if clicked on address
                if (addressText.getText().equals(getResources().getString(R.string.address_not_resolved))) {
                    // A retry is allowed only after an earlier lookup failed; otherwise clicking
                    // the address does nothing.
                    LogUtils.logDebug(TAG, "Trying to resolve address (user click)");
                    Toast.makeText(OTLMainActivity.this, R.string.resolving_address, Toast.LENGTH_SHORT).show();
                    new AddressLookupTask().execute(currentLocation);
                }
            }
        });

        // Contacts are loaded before location starts, so the bar is filled even when permission is
        // still pending.
        refreshContactButtons();

        // May trigger a permission request. The listener created here is registered later, in
        // onResume.
        initLocation();

        // The ad container starts hidden, and onResume keeps it hidden for pro users.
        setAdContainerVisible(false);

        findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onButtonEmailClick(view);

                final OTLManager manager = OTLManager.getInstance();
                manager.logEvent("ui_action", "button_press", "position_send_email", null);
            }
        });

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onButtonShareClick(view);

                final OTLManager manager = OTLManager.getInstance();
                manager.logEvent("ui_action", "button_press", "position_share", null);

            }
        });

        findViewById(R.id.btn_sms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onButtonSMSClick(view);

                final OTLManager manager = OTLManager.getInstance();
                manager.logEvent("ui_action", "button_press", "position_send_sms", null);
            }
        });

        findViewById(R.id.btn_speak).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onButtonSpeakClick(view);

                final OTLManager manager = OTLManager.getInstance();
                manager.logEvent("ui_action", "button_press", "position_speak", null);
            }
        });

        findViewById(R.id.btn_openmaps).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openInMaps();

                final OTLManager manager = OTLManager.getInstance();
                manager.logEvent("ui_action", "button_press", "position_open_maps", null);
            }
        });

        // Maps and copy-address buttons are shown only to pro users. For free users,
        // onCreateOptionsMenu adds both as menu items instead.
        if (!isPro) findViewById(R.id.btn_openmaps).setVisibility(View.GONE);

        findViewById(R.id.btn_copy_address).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                copyAddress();
            }
        });

        if (!isPro) findViewById(R.id.btn_copy_address).setVisibility(View.GONE);

        findViewById(R.id.imageHeadLogo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping the logo requests one fresh fix through doSingleLocationUpdate.
                doSingleLocationUpdate();
            }
        });

        findViewById(R.id.container_tracking_state).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping the tracking state opens IntervalSendingActivity.
                openIntervalSending();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The menu is filled only once a location exists. With no fix it stays empty, so no
        // context menu appears.
        if (view == addressText) {
            if (currentLocation == null) return;
            menu.setHeaderTitle(R.string.address);
            menu.add(0, MENU_COPY_ADDRESS, 0, R.string.menu_copy_address_long).setIcon(R.drawable.icon_copy);
        }
        else if (view == myLocationLayout) {
            if (currentLocation == null) return;
            menu.setHeaderTitle(R.string.my_location);
            menu.add(0, MENU_COPY_COORDINATES, 0, R.string.menu_copy_location).setIcon(R.drawable.icon_copy);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog drops the kept dialog. One builder is shared by
        // every case.
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            // Contact dialog
            case DIALOG_CONTACT:
                final CharSequence[] contactItems = new CharSequence[]{
                        res.getString(R.string.send_email), res.getString(R.string.send_sms), res.getString(R.string.details_remove)};

                {
                    // With no selected contact the dialog is built with neither title nor items.
                    if (selectedContact == null) LogUtils.logWarning(TAG, "selectedContact is null");
                    else {
                        builder.setTitle(selectedContact.getKey());
                        builder.setItems(contactItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlgs, int item) {
                                try {
                                    // Item positions follow contactItems: 0 email, 1 SMS, 2
                                    // remove.
                                    switch (item) {
                                        case 0:
                                            String text = otlManager.buildShareText(currentLocation, OTLMainActivity.this, true);
                                            if (currentLocation == null) {
                                                showDialog(DIALOG_LOCATION_NOT_FOUND);
                                                return;
                                            }
                                            // getLabel is the email address and getValue the phone
                                            // number, matching how showContactDialog displays them
                                            // in remove mode.
                                            otlManager.sendEmail(selectedContact.getLabel(), null, text, OTLMainActivity.this, false, true);
                                            break;

                                        case 1:
                                            String smsText = otlManager.buildShareText(currentLocation, OTLMainActivity.this, false);
                                            if (currentLocation == null) {
                                                showDialog(DIALOG_LOCATION_NOT_FOUND);
                                                return;
                                            }
                                            otlManager.openSms(selectedContact.getValue(), smsText, OTLMainActivity.this);
                                            break;

                                        case 2:
                                            // Removal goes through showContactDialog in its remove
                                            // mode, which asks for confirmation.
                                            pendingContact = selectedContact;
                                            showContactDialog(false);
                                            break; // Remove
                                    }

                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                break;

            // Location not found
            case DIALOG_LOCATION_NOT_FOUND:
                // The turn-on-GPS message appears only when both providers are off. Without a
                // locationManager (no permission), the generic message is shown.
                if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    builder.setMessage(R.string.currently_no_location_turn_on_gps);
                }
                else builder.setMessage(R.string.currently_no_location);

                builder.setNeutralButton(R.string.ok, null);
                break;

            case DIALOG_SHARE_LOCATION:

                // Item order matters because the click switch maps 0 to Facebook and 1 to other
                // apps.
                CharSequence[] shareItems = new CharSequence[]{res.getString(R.string.facebook), res.getString(R.string.others)};

                builder.setTitle(R.string.share_location);
                builder.setItems(shareItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlgs, int item) {
                        try {
                            switch (item) {
                                case 0:
                                    shareToFacebook();
                                    break;

                                // Facebook is 0
                                case 1: {

                                    // Other apps receive the same text as SMS, built with a flag
                                    // of false.
                                    String shareText = otlManager.buildShareText(currentLocation, OTLMainActivity.this, false);
                                    otlManager.shareText(shareText, OTLMainActivity.this);
                                    break;
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                break;
        }

        return builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Both items are added only for non-pro users, because pro users have the matching buttons
        // on screen.
        final boolean isPro = otlManager.isPro();

        // Only display copy button if applicable
        if (!isPro) {
            menu.add(0, MENU_COPY, 0, R.string.menu_copy).setIcon(R.drawable.ic_menu_copy_location);
        }

        // Only display map button if not pro
        if (!isPro) menu.add(0, MENU_GOOGLEMAPS, 0, R.string.menu_googlemaps).setIcon(R.drawable.ic_menu_maps);

        return true;
    }

    @Override
    public void onDestroy() {
        LogUtils.logDebug(TAG, "Destroy");
        // The local engine and the shared TextToSpeechManager are both shut down before
        // super.onDestroy.
        if (tts != null) tts.shutdown();
        TextToSpeechManager manager = TextToSpeechManager.getInstance();
        manager.shutdown();

        // Destroy AdMob ad
        if (adView2 != null) adView2.destroy();

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        LogUtils.logDebug(TAG, "TextToSpeech onInit: " + status);

        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;

            // Set preferred language to Phone/OS language
            int result = tts.isLanguageAvailable(ttsLocale);
            LogUtils.logInfo(TAG, "TTS language available " + ttsLocale + " = " + result);
            if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                tts.setLanguage(ttsLocale);
            }
            else {
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    // On API 16 and up, English is tried next. If it is missing too, the data
                    // check runs and the return skips speaking, since onActivityResult builds a
                    // new engine whose onInit runs again.
                    if (tts.isLanguageAvailable(Locale.ENGLISH) != TextToSpeech.LANG_AVAILABLE) {
                        // Check if English data is installed
                        Intent checkIntent = new Intent();
                        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                        startActivityForResult(checkIntent, INTENT_REQUEST_CODE_CHECK_TTS_RETURN);
                        return;
                    }
                    else tts.setLanguage(Locale.ENGLISH);
                }
                else tts.setLanguage(Locale.ENGLISH);
            }

            // A pitch and speech rate of 1 are the normal values.
            tts.setPitch(1);
            tts.setSpeechRate(1);

            // Speaks right away, so the tap that created the engine still gets its answer.
            speakAddress();
        }
        else {
            ttsReady = false;
            LogUtils.logInfo(TAG, "Failure: TextToSpeech instance tts was not properly initialized");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case MENU_INFO:
                Intent infoIntent = new Intent(this, InfoActivity.class);
                startActivity(infoIntent);
                return true;

            case MENU_COPY:
                copyAddress();
                return true;

            case MENU_GOOGLEMAPS:
                openInMaps();
                return true;

            case MENU_SETTINGS:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // The settings result comes back under PREFERENCES, which the onActivityResult
                // switch does not handle.
                startActivityForResult(settingsIntent, INTENT_REQUEST_CODE_PREFERENCES);
                return true;

            case MENU_INTERVAL_SENDING:
                openIntervalSending();
                return true;

            case MENU_SPEAK:
                // Passes a null view, which onButtonSpeakClick does not use.
                onButtonSpeakClick(null);
                return true;

            case MENU_CONFIG_PROXIMITY:
                Intent proximityIntent = new Intent(this, LocationAlertSettingsActivity.class);
                startActivity(proximityIntent);
                return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (locationListener != null) {
            LogUtils.logDebug(TAG, "Removing location update listener for GPS/network");
            // Removes this listener from every provider it was registered with, continuous and
            // single updates alike.
            locationManager.removeUpdates(locationListener);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Check permission
        final boolean hasLocationPermission = isLocationPermissionGranted();
        // Continuous updates are requested from both providers, unlike the single update, which
        // picks one. A fix from either provider replaces the shown one.
        if (hasLocationPermission) {
            // Location
            if (locationListener != null) {
                List<String> providers;
                boolean providerAvailable = false;
                providers = locationManager.getAllProviders();
                LogUtils.logDebug(TAG, "Adding location update listener for GPS/network. Providers: " + providers);

                // Listen to both GPS and network where available
                if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    providerAvailable = true;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_LISTENER_MIN_TIME, LOCATION_LISTENER_MIN_DISTANCE, locationListener);
                }

                if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    providerAvailable = true;
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_LISTENER_MIN_TIME, LOCATION_LISTENER_MIN_DISTANCE, locationListener);
                }

                if (!providerAvailable) {
                    Toast.makeText(this, R.string.must_enable_gps, Toast.LENGTH_LONG).show();
                    // Replaces the address with the enable-GPS prompt. The next fix overwrites it
                    // only once a new address has been resolved.
                    addressText.setText(R.string.please_enable_gps);
                }
            }
        }
        else requestLocationPermission();

        TextView trackingState = (TextView) findViewById(R.id.lab_tracking_state);

        // Refreshed on every resume, so the label reflects tracking changes made on other screens.
        if (otlManager.hasRunningTrackingService()) {
            trackingState.setText(R.string.tracking_on);
            trackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_record, 0, 0, 0);
        }
        else {
            trackingState.setText(R.string.tracking_off);
            trackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_playback_stop, 0, 0, 0);
        }

        // Check if pro for ONE DAY expired
        checkFreeProExpiry();

        // Resume the ad view if there is one
        if (adView2 != null) {
            // Resumes the ad view if there is one.
            adView2.resume();
        }

        // Keep the ad container hidden for pro users
        if (otlManager.isPro()) setAdContainerVisible(false);
    }

    /** Reward video pro for one day */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        try {
            LogUtils.logDebug(TAG, "onRewarded! currency: " + rewardItem.getType() + "  amount: " + rewardItem.getAmount());

            // Save the timestamp the 24h pro period started
            long timestampProGranted = System.currentTimeMillis();
            // The start time is stored before pro is granted, so checkFreeProExpiry can measure 24
            // h from it on later resumes.
            OTLManager.getInstance().getSettingsStore().storeLong(
                    KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START, timestampProGranted);

            // Grant pro
            OTLManager.getInstance().setPro(true);

            // The reward amount is logged as a Long, with the account type as the event label.
            OTLManager.getInstance().logEvent("ads", "watch_reward_video_rewarded", OTLManager.getInstance().getAccountType(), Long.valueOf(rewardItem.getAmount()));

            // Tell the user and restart the app
            otlManager.logSharedPreferences();
            // After the alert's button is tapped, restartApp relaunches through the splash screen.
            DialogUtil.showAlert(this, getString(R.string.watch_reward_video_for_pro_granted_header), getString(R.string.watch_reward_video_for_pro_granted), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OTLMainActivity.this.restartApp();
                }
            });
        } catch (Exception e) {
            LogUtils.logError(TAG, "onRewarded - error saving prefs? " + e.getMessage(), e);
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Only logs. A new ad is loaded only when refreshContactButtons runs again.
        LogUtils.logDebug(TAG, "onRewardedVideoAdClosed");

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // A failed load is only logged, which is why the dialog's OK button can later find the ad
        // not loaded.
        LogUtils.logDebug(TAG,  "onRewardedVideoAdFailedToLoad errorCode=" + errorCode);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        LogUtils.logDebug(TAG, "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        LogUtils.logDebug(TAG, "onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        LogUtils.logDebug(TAG, "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoCompleted() {
        LogUtils.logDebug(TAG, "onRewardedVideoCompleted()");
    }

    @Override
    public void onRewardedVideoStarted() {
        LogUtils.logDebug(TAG, "onRewardedVideoStarted");
        final OTLManager manager = OTLManager.getInstance();
        // Records an analytics event when the video starts, separate from the rewarded event.
        manager.logEvent("ads", "watch_reward_video", "video_started", null);

    }

    public void onTextViewUpgradeClicked(View view) {
        try {
            // Reached from the upgrade label that refreshContactButtons shows when the contact
            // limit is reached.
            otlManager.openUpgradeActivity(this);
        }
        catch (Exception e) {
            e.printStackTrace();
            otlManager.showError(this, e);
        }
    }


    public void openIntervalSending() {
        // Also reached from the options menu and the tracking-state container.
        this.startActivity(new Intent(this, IntervalSendingActivity.class));
    }

    private void showContactDialog(final boolean isNewContact) {
        // Works in two modes. In add mode, spinners choose a phone number and an email from the
        // picked contact. In remove mode, the stored phone and email are shown as plain text.
        final Dialog dialog = new Dialog(this, R.style.OTLDialogStyle);
        Window window = dialog.getWindow();

        // Blurs the window behind the dialog.
        window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // requestFeature must come before setContentView; Android throws if a feature is requested
        // after the content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.contact_details);
        // The width is set to full after the content view, and the height wraps the content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ((TextView) dialog.findViewById(R.id.label_name)).setText(pendingContact.getKey());

        final Spinner phoneSpinner = (Spinner) dialog.findViewById(R.id.spinner_phone);
        final Spinner emailSpinner = (Spinner) dialog.findViewById(R.id.spinner_email);

        final TextView phoneText = (TextView) dialog.findViewById(R.id.label_phone_value);
        final TextView emailText = (TextView) dialog.findViewById(R.id.label_email_value);

        if (isNewContact) {
            phoneText.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);

            // getItems supplies the phone spinner and getOtherItems the email spinner.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pendingContact.getItems());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            phoneSpinner.setAdapter(adapter);

            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pendingContact.getOtherItems());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            emailSpinner.setAdapter(adapter);
        }
        else {
            phoneSpinner.setVisibility(View.GONE);
            emailSpinner.setVisibility(View.GONE);
            phoneText.setText(pendingContact.getValue());
            emailText.setText(pendingContact.getLabel());
        }

        Button cancelButton = (Button) dialog.findViewById(R.id.btn_contact_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button okButton = (Button) dialog.findViewById(R.id.btn_contact_ok);
        if (isNewContact) okButton.setText(R.string.ok);
        else okButton.setText(R.string.remove);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNewContact) {
                    String name = pendingContact.getKey();

                    // An empty spinner makes getSelectedItem return null, which then goes into
                    // ServiceItem as the number or email.
                    String number = (String) phoneSpinner.getSelectedItem();
                    String email = (String) emailSpinner.getSelectedItem();

                    LogUtils.logDebug(TAG, "name: " + name + ", phone: " + number + ", email: " + email);

                    ServiceItem si = new ServiceItem(name, number, email);
                    // The title read from the picked contact is carried over to the stored item.
                    si.setTitle(pendingContact.getTitle());
                    otlManager.addContact(si, OTLMainActivity.this);
                }
                else {
                    otlManager.removeContact(pendingContact, OTLMainActivity.this);
                }

                // The dialog closes, and then the bar is rebuilt so it reflects the add or remove.
                dialog.dismiss();

                // Refresh buttons
                refreshContactButtons();
                ((LinearLayout) findViewById(R.id.layout_contacts)).invalidate();
            }
        });

        dialog.show();
    }

    public void setAdContainerVisible(boolean visible) {
        // Returns without doing anything when the layout has no ad_container.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ad_container);
        if(layout == null){
            return;
        }
        if (visible) {
            // Visible
            layout.setVisibility(View.VISIBLE);
        }
        else layout.setVisibility(View.GONE);
    }

    private void updateLocation(Location location) {
        // The resolving text is set only when the field is empty, so an earlier address stays
        // visible while a new one is looked up.
        if ("".equals(addressText.getText())) addressText.setText(R.string.resolving_address);

        if (location != null) {
            // otlManager stores the raw fix before the screen is updated.
            otlManager.saveLocation(location);

            // Set location variable for address tasks
            currentLocation = new LocationInfo(location);

            // The "" + prefix turns the formatted value into a String for setText.
            String lat = "" + otlManager.formatLatitude(location, OTLMainActivity.this, true);
            String lng = "" + otlManager.formatLongitude(location, OTLMainActivity.this, true);
            latitudeText.setText(lat);
            longitudeText.setText(lng);
            accuracyMetersText.setText(otlManager.formatDistance(OTLMainActivity.this, location.getAccuracy()));

            accuracyText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(otlManager.getAccuracyDrawable(currentLocation)), null, null, null);


            // An altitude of exactly 0 is treated as unknown, since Location reports 0 when no
            // altitude is set.
            if (location.getAltitude() == 0) {
                altitudeText.setText("");
                findViewById(R.id.label_alt).setVisibility(View.INVISIBLE);
            }
            else {
                altitudeText.setText(otlManager.formatDistance(OTLMainActivity.this, location.getAltitude()));
                findViewById(R.id.label_alt).setVisibility(View.VISIBLE);
            }

            // Find address
            new AddressLookupTask().execute(currentLocation);
        }
        else {
            // A null location clears the fields, restores the no-accuracy icon and hides the
            // altitude row, with no address lookup.
            latitudeText.setText("");
            longitudeText.setText("");
            accuracyMetersText.setText("");
            accuracyText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.accuracy_0), null, null, null);

            altitudeText.setText("");
            altitudeText.setVisibility(View.INVISIBLE);
            findViewById(R.id.label_alt).setVisibility(View.INVISIBLE);

            LogUtils.logDebug(TAG, "Location is null");
        }

        ((LinearLayout) findViewById(R.id.containerAllLeftMyLocationMyAddress)).invalidate();
    }

    private void shareWithContact(ServiceItem item) {
        this.selectedContact = item;
        // The activity keeps a shown dialog for reuse: dropped, so it is made for this contact.
        removeDialog(DIALOG_CONTACT);
        // The dialog is rebuilt by onCreateDialog for the contact just stored in selectedContact.
        showDialog(DIALOG_CONTACT);

        final OTLManager manager = OTLManager.getInstance();
        manager.logEvent("ui_action", "button_press", "position_share_with_contact", null);
    }

    private void onContactPicked(Cursor cr) {
        LogUtils.logDebug(TAG, "contactPicked");
        // readContact turns the cursor row into pendingContact, and the dialog then opens in add
        // mode.
        pendingContact = otlManager.readContact(cr, this);
        showContactDialog(true);
    }

    public void speak(String text, boolean flush) {
        // A flush of true replaces queued speech, and false appends to it. Nothing is spoken until
        // onInit has set ttsReady.
        if (ttsReady) {
            if (flush) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            else tts.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
        else LogUtils.logInfo(TAG, "Failure: TextToSpeech instance tts was not properly initialized");
    }

    /**
     * Geocodes twice off the main thread: once joined by line breaks, for the screen and the city
     * and country parts, and once joined by commas, for the address field. onPostExecute then
     * shows the result on the main thread.
     */
    private class AddressLookupTask extends AsyncTask<LocationInfo, Void, String> {
        @Override
        protected String doInBackground(LocationInfo... params) {
            LocationInfo info = params[0];

            // The result arrays are read by index: 0 as the name or full address, 1 as the city, 2
            // as the country.
            String[] address = otlManager.geocodeAddress(info.getLocation(), "\n", OTLMainActivity.this, true);
            String[] commaSeparatedAddress = otlManager.geocodeAddress(info.getLocation(), ", ", OTLMainActivity.this, true);

            // info is the object passed to execute, which was currentLocation when the task
            // started, so these setters fill the fields that later share text reads.
            info.setName(address[0]);
            info.setAddress(commaSeparatedAddress[0]);
            info.setCity(address[1]);
            info.setCountry(address[2]);

            LogUtils.logDebug(TAG, "Address: " + address + ",\nLat:" + info.getLocation().getLatitude() + "Long:" + info.getLocation().getLongitude());

            return address[0];
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty result shows the not-resolved text, which makes a click on the
            // address retry the lookup.
            if (result == null || result.length() <= 0) result = getResources().getString(R.string.address_not_resolved);
            addressText.setText(result);
            ((LinearLayout) findViewById(R.id.containerAllLeftMyLocationMyAddress)).invalidate();
        }
    }
}
