/*
 * Screen for starting and stopping interval GPS tracking of access group 0, editing the name,
 * email and password sent to the tracking server, choosing the send interval, and sharing or
 * opening the tracking link. onCreate wires every widget, limits features by pro and subscription
 * state, and registers a receiver that calls onUpdateUi whenever an update broadcast arrives. A
 * start runs through checkBatteryModeAndStart, then finallyStartTracking, then a silent
 * saveProfile and startTrackingService. Saving hands the server call to SaveSettingsRunnable on a
 * background thread, and its SaveResultRunnable reports back on the UI thread. onResume counts
 * visits for interstitial ads and ends an expired 24-hour free pro period.
 */
package com.altetor.onetouchlocation.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.api.TrackingServerApi;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.database.PreferenceStore;
import com.altetor.onetouchlocation.service.ExploreService;
import com.altetor.onetouchlocation.service.TrackingService;
import com.altetor.onetouchlocation.util.AdRequestFactory;
import com.altetor.onetouchlocation.util.DialogUtil;
import com.altetor.onetouchlocation.util.LogUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;

import pub.devrel.easypermissions.AfterPermissionGranted;

public class IntervalSendingActivity extends BaseActivity {

    private static final String TAG = IntervalSendingActivity.class.getSimpleName();

    /**
     * Set in onCreate; every listener and the receiver are registered after that assignment, so
     * none of them can run while it is still null.
     */
    private OTLManager otlManager;
    /**
     * Replaced by a new instance each time showInterstitialAd passes its threshold; the load
     * listener reads this field, so it shows the most recently created ad.
     */
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    private Button startStopButton;
    private Button savePasswordButton;
    private Button sendByMailButton;
    private Button showLinkButton;
    private Button showTrackButton;
    private Button shareTrackButton;
    private Button deleteDataButton;
    private TextView statusText;
    private TextView lastUpdateText;
    private EditText passwordEdit;
    private EditText nameEdit;
    private EditText emailEdit;
    private Spinner intervalSpinner;
    private LinearLayout acceptTermsLayout;
    private LinearLayout containerLayout;
    /**
     * Both stay null until the first Facebook share, which creates them together; later shares
     * reuse them.
     */
    private CallbackManager callbackManager;
    private ShareDialog fbShareDialog;

    /**
     * Registered in onCreate and unregistered in onDestroy, so updates arrive for the whole life
     * of the activity, including while it is paused. The source extra is only logged; every
     * broadcast refreshes the status the same way.
     */
    private final BroadcastReceiver trackingUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String source = intent.getStringExtra("source");
            LogUtils.logDebug(TAG, "received update UI broadcast: " + intent+", source: "+source);
            onUpdateUi();
        }
    };

    /**
     * Agreeing stores gpstracking_terms_agreed=1, which onCreate checks so the dialog is skipped
     * on later visits, and shows the main container. Declining, a back press or an outside tap all
     * reach the cancel listener, which hides the container and shows the layout whose button
     * reopens this dialog.
     */
    private void showTermsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gps_tracking_terms_header)
                .setMessage(R.string.gps_tracking_terms)
                .setCancelable(false)
                .setCancelable(true)
                .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // User clicked Agree
                        otlManager.getSettingsStore().storeInt("gpstracking_terms_agreed", 1);
                        acceptTermsLayout.setVisibility(View.GONE);
                        containerLayout.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton(R.string.terms_dont_agree, new DialogInterface.OnClickListener () {
                    // cancel() rather than dismiss() routes the decline through the same
                    // OnCancelListener as a back press, so the layouts are swapped in one place.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogUtils.logDebug(TAG, "User canceled dialog");
                        acceptTermsLayout.setVisibility(View.VISIBLE);
                        containerLayout.setVisibility(View.GONE);
                    }
                });
        final AlertDialog dialog = builder.create();
        // The show is queued to the UI thread from a short-lived thread instead of being called
        // inline; dialog.show() itself still runs on the UI thread, as Android requires for views.
        Thread showThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }
        });
        showThread.start();
    }


    /**
     * Calling startService again while the service runs delivers the intent to the running
     * instance instead of creating a second one.
     */
    private void startTrackingService() {
        Intent intent = new Intent(this, TrackingService.class);
        // The same ids as the Tracking tab's private page (agid 0, service 10), so both screens
        // see one running service.
        intent.putExtra("agid", 0);
        intent.putExtra("serviceid", 10);
        startService(intent);
    }


    /**
     * On Android 6.0 and newer the user first sees a battery mode dialog. Go to settings only
     * opens the system power usage screen and does not start tracking, so the user must press
     * start again; the neutral button goes on to finallyStartTracking. Older versions start
     * directly.
     */
    private void checkBatteryModeAndStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M (6.0) or newer
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.gps_tracking_battery_mode_title)
                    .setMessage(R.string.gps_tracking_battery_mode_description)
                    .setCancelable(false)
                    .setCancelable(true)
                    .setNeutralButton(R.string.gps_tracking_start_tracking, new Dialog.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // User clicked Start Tracking
                            finallyStartTracking();
                        }
                    })
                    .setPositiveButton(R.string.gps_tracking_go_to_settings, new Dialog.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // User clicked Go to Settings
                            Intent intentOpenBatterySettings = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                            startActivity(intentOpenBatterySettings);
                        }
                    });
            final android.app.AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            finallyStartTracking();
        }

    }


    /**
     * Stops the service unconditionally; the decision about cached waypoints is made by callers
     * such as stopTracking.
     */
    private void stopTrackingService() {
        Intent intent = new Intent(this, TrackingService.class);
        stopService(intent);
    }


    /**
     * Stops tracking only once the user has decided about waypoints still held in the
     * cached_waypoints_agid0 preference. An empty string stops at once. Otherwise a non-cancelable
     * dialog offers three choices: save stops the service and leaves the cached string in place,
     * delete clears it before stopping, and cancel leaves the service running.
     */
    private void stopTracking() {
        OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_stop_tracking", null);
        PreferenceStore preferencesStore = OTLManager.getInstance().getSettingsStore();
        String cachedWaypoints = preferencesStore.getString("cached_waypoints_agid0");
        if(cachedWaypoints.length() == 0) {
            stopTrackingService();
        }
        else {
            // there are cached waypoints not yet sent to the server.
            // Try to save them first or ask the user to delete them
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setPositiveButton(getString(R.string.save_waypoints), new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    stopTrackingService();
                }
            });
            alertDialog.setNeutralButton(getString(R.string.cancel), new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // user wants to cancel
                }
            });
            alertDialog.setNegativeButton(getString(R.string.delete_waypoints), new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User chose to delete the cached waypoints
                    OTLManager.getInstance().getSettingsStore().storeString("cached_waypoints_agid0","");
                    stopTrackingService();
                }
            });
            alertDialog.setTitle(getString(R.string.info));
            alertDialog.setMessage(getString(R.string.the_app_still_has_cached_waypoints));
            alertDialog.setCancelable(false);
            alertDialog.create().show();
        }
    }

    /**
     * Saves the entered name and email in the settings of access group 0, which the server save
     * and the tracking link read. The entered password is kept as the new password until the
     * server accepts it (SaveResultRunnable).
     */
    private void saveCredentials() {
        OTLManager.AccessGroupSettings settings = otlManager.getAccessGroupSettings(0);
        // The field contents are read at call time, which is why saveProfile cleans them first.
        // The stored password and phone are passed through unchanged, and the password field's
        // text goes in as the new password.
        otlManager.updateUserSettingsForAccessGroup(0, emailEdit.getText().toString(), nameEdit.getText().toString(),
                settings.getPassword(), passwordEdit.getText().toString(), settings.getPhone());
    }


    /**
     * EasyPermissions calls this method again once the permissions requested with code 1 are
     * granted, so a start that had to ask for location permission continues without another button
     * press. The silent save runs on its own thread and is not awaited before the service starts.
     */
    @AfterPermissionGranted(1)
    private void finallyStartTracking() {
        if (isLocationPermissionGranted()) {
            saveProfile(true);
            startTrackingService();
            OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_start_tracking", null);
        } else {
            // Do not have permissions, request them now
            requestLocationPermission();
        }
    }


    /**
     * Ends the free pro period marked by the keyPrefA24hPT timestamp once more than 24 hours have
     * passed. A stored 0 means no such period is running. On expiry it clears pro, removes the
     * timestamp (or stores 0), stops tracking and ExploreService, and resets preferences to
     * defaults. It then restarts the app once the user closes the info dialog. Any exception is
     * only logged.
     */
    private void checkFreeProExpiry() {
        try {
            long goingProForXHStoredTimestamp = OTLManager.getInstance().getSettingsStore().getLong("keyPrefA24hPT", 0L); // this contains the timestamp when the user watched an ad to go pro
            // check if the free pro is over
            if(goingProForXHStoredTimestamp != 0) {
                // A duration of 24 h = 86,400,000 ms, compared with elapsedMillis below.
                long timestamp24hLater = 24 * 60 * 60 * 1000;
                long elapsedMillis = System.currentTimeMillis() - goingProForXHStoredTimestamp;
                // Used only in the log lines, and both are remainders. For example, elapsedMillis
                // 90,000,000 gives 1500 min % 60 = 0 minutes and 25 h % 24 = 1 hour, so whole days
                // do not appear.
                int minutes = (int) ((elapsedMillis / (1000 * 60)) % 60);
                int hours   = (int) ((elapsedMillis / (1000 * 60 * 60)) % 24);
                // Strictly greater: an elapsed time of exactly 86,400,000 ms still counts as
                // inside the period.
                if (elapsedMillis > timestamp24hLater) {
                    // Time is over to be pro. Set pref to false
                    LogUtils.logInfo(TAG, "ENDING FREE PRO for 24h hours=" + hours + " minutes=" + minutes + " elapsed since goingProFor24h on timestampProGranted=" + goingProForXHStoredTimestamp);

                    OTLManager.getInstance().setPro(false);  // That's it! Now the user is not pro
                    OTLManager.getInstance().getSettingsStore().remove("keyPrefA24hPT");  // reset the timestamp
                    long mustBeNull = OTLManager.getInstance().getSettingsStore().getLong("keyPrefA24hPT", 0L);
                    if(mustBeNull != 0) {
                        // could not remove it, set it to 0 instead
                        OTLManager.getInstance().getSettingsStore().storeLong("keyPrefA24hPT", 0L);
                        mustBeNull = OTLManager.getInstance().getSettingsStore().getLong("keyPrefA24hPT", 0L);
                        LogUtils.logWarning(TAG, "Can't removePref KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START, setting it to 0 instead. mustBe0=" + mustBeNull + " (must be 0)");
                    }
                    // Stopping goes through stopTracking, so waypoints still cached prompt the
                    // user before the service ends.
                    if(otlManager.isServiceRunning(10)) {
                        stopTracking();
                    }
                    Intent intentTargetService = new Intent(this, ExploreService.class);
                    stopService(intentTargetService);

                    // Done before the dialog, so the defaults are already stored when the user's
                    // tap triggers restartApp.
                    otlManager.resetPreferencesToDefaults();
                    DialogUtil.showInfoDialogWithAction(this, getString(R.string.watch_reward_video_for_pro_over_header), getString(R.string.watch_reward_video_for_pro_over), new DialogInterface.OnClickListener () {
                        public void onClick(DialogInterface dialog, int id) {
                            // close dialog and finally restart the app for the changes to take effect
                            IntervalSendingActivity.this.restartApp();
                        }
                    });
                } else {
                    LogUtils.logDebug(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree hours=" + hours + " minutes=" + minutes + " elapsed since goingProFor24h on timestampProGranted=" + goingProForXHStoredTimestamp + " for free. Doing nothing..");
                }
            } else {
                LogUtils.logDebug(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree nothing to do..");
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree - error " + e.getMessage(), e);
        }
    }


    /**
     * Deletes the server-side waypoints of access group 0 on a background thread while a spinner
     * is shown. The result picks the message: -1 gives the error text, 0 gives
     * deleting_data_success_0, and any other number is formatted into deleting_data_success (for
     * example 42).
     */
    private void deleteData() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.deleting_data_wait), true);
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                        final int result = TrackingServerApi.deleteWaypointsOnServer(getApplicationContext(), 0, -1);
                        // The toast and the dismiss touch views, so they are posted back to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String message = result == -1 ? getString(R.string.deleting_data_error, "") : result == 0 ? getString(R.string.deleting_data_success_0) : getString(R.string.deleting_data_success, result);
                                progressDialog.dismiss();
                                Toast.makeText(IntervalSendingActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
        }).start();
    }


    // schedules the SplashActivity one second from now and closes this activity
    private void restartApp() {
        // A fixed request code combined with FLAG_CANCEL_CURRENT cancels and replaces any earlier
        // restart intent with the same code, so only one restart is pending.
        int mPendingIntentId = 5456136;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,
                new Intent(this, SplashActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device. finish() closes this
        // screen right away, before the alarm fires.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        finish();
    }


    /**
     * The counter is stored incremented before the check and reset to 0 once it has passed 21.
     * Starting from 0, calls read 0, 1, … 22, so the 23rd call loads an ad and the next call reads
     * 0 again. Exceptions are printed and otherwise ignored.
     */
    private void showInterstitialAd() {
        // show an interstitial ad once the counter exceeds 21
        try {
            int counter = OTLManager.getInstance().getSettingsStore().getInt("keyPrefInterstitialCounter", 0);
            OTLManager.getInstance().getSettingsStore().storeInt("keyPrefInterstitialCounter", counter+1);
            Log.d(TAG,"InterstitialCounter: "+counter);
            if (counter > 21) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                ArrayList<String> kw = new ArrayList<String>();
                Collections.addAll(kw, getResources().getStringArray(R.array.admob_keywords));
                adRequest = AdRequestFactory.createAdRequest(kw, otlManager.getSavedLocation());
                interstitialAd.loadAd(adRequest);
                // The ad is shown from onAdLoaded, so it only appears when loading succeeds.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        interstitialAd.show();
                    }
                });
                // Reset as soon as the load is requested, not when the ad is shown, so a failed
                // load also restarts the count.
                OTLManager.getInstance().getSettingsStore().storeInt("keyPrefInterstitialCounter", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interval_service);

        otlManager = OTLManager.getInstance();

        startStopButton = (Button) findViewById(R.id.buttonStartStop);
        savePasswordButton = (Button) findViewById(R.id.buttonSavePassword);
        sendByMailButton = (Button) findViewById(R.id.buttonSendByMail);
        showLinkButton = (Button) findViewById(R.id.buttonShowAndCopyLink);
        showTrackButton = (Button) findViewById(R.id.buttonShowTrack);
        shareTrackButton = (Button) findViewById(R.id.buttonShareTrack);
        deleteDataButton = (Button) findViewById(R.id.buttonDeleteData);
        statusText = (TextView) findViewById(R.id.textViewStatus);
        lastUpdateText = (TextView) findViewById(R.id.textViewLastUpdate);
        passwordEdit = (EditText) findViewById(R.id.editPassword);
        nameEdit = (EditText) findViewById(R.id.EditTextName);
        emailEdit = (EditText) findViewById(R.id.EditTextEmail);
        intervalSpinner = (Spinner) findViewById(R.id.spinnerInterval);
        acceptTermsLayout = (LinearLayout) findViewById(R.id.linearLayoutAcceptTerms);
        containerLayout = (LinearLayout) findViewById(R.id.linearLayoutContainer);

        // As on the Tracking tab, groups 0 and 1 get a generated password where they have none
        // (6 characters for group 0). It is stored right away, so the same value is shown on later
        // visits, and the server save sends a password for each group.
        otlManager.initUserSettings();
        OTLManager.AccessGroupSettings userSettings = otlManager.getAccessGroupSettings(0);
        String storedPassword = userSettings.getPassword();
        passwordEdit.setText(storedPassword);
        emailEdit.setText(userSettings.getEmail());
        nameEdit.setText(userSettings.getName());
        // Both flags are read once and captured by the listeners below. A purchase or subscription
        // made while this screen exists only takes effect after it is recreated; the help button
        // and onResume read isPro() at call time instead.
        final boolean isPro = otlManager.isPro();
        final boolean isSubscribed = otlManager.isSubscribed2();
        // Free users outside the generic_free_only flavor cannot type a name or email: each field
        // loses focusability and gets a hint, and a tap opens the upgrade screen.
        if(!isPro && FlavorConfig.flavor != "generic_free_only") {
            // make the email field not focusable. on click lead to upgrade view
            emailEdit.setHint(getString(R.string.name_hint_pro_version));
            emailEdit.setFocusable(false);
            emailEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    otlManager.openUpgradeActivity(IntervalSendingActivity.this);
                }
            });
            // make the name field not focusable. on click lead to upgrade view
            nameEdit.setHint(getString(R.string.name_hint_pro_version));
            nameEdit.setFocusable(false);
            nameEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    otlManager.openUpgradeActivity(IntervalSendingActivity.this);
                }
            });
        }

        lastUpdateText.setText("");
        // Called before any listener is set, so the status text and button label match the service
        // state on first display.
        onUpdateUi();

        // Cockpit buttons are shown only to pro users. Within that group only subscribers reach
        // the cockpit; others are sent to SubscribeActivity. Each path logs its own event name.
        if(isPro) {
            LinearLayout containerCockpit = (LinearLayout) findViewById(R.id.containerCockpitButtons);
            containerCockpit.setVisibility(View.VISIBLE);
            Button cockpitShareButton = (Button) findViewById(R.id.buttonCockpitShare);
            Button cockpitShowButton = (Button) findViewById(R.id.buttonCockpitShow);
            // OneTouchLocation PRO-VERSION
            cockpitShareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(isSubscribed) {
                        // Positions 0 to 3 in this array match the switch cases below. Unlike the
                        // track share list there is no Facebook entry, so the indices differ
                        // between the two menus.
                        final CharSequence[] items = {getString(R.string.send_email), getString(R.string.send_sms), getString(R.string.copy_link),
                                getResources().getString(R.string.others)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(IntervalSendingActivity.this);
                        builder.setTitle(getString(R.string.button_share_last_position)).setItems(items, new DialogInterface.OnClickListener () {
                            public void onClick(DialogInterface dialog, int item) {
                                switch(item) {
                                    // The cockpit link is mailed with sendToOther set to true,
                                    // whereas the tracking link buttons pass false.
                                    case 0:
                                        // Mail
                                        sendEmailWithBody(otlManager.getCockpitUrl(0), true);
                                        break;
                                    case 1:
                                        // SMS
                                        sendLinkBySms(otlManager.getCockpitUrl(0));
                                        break;
                                    case 2:
                                        // copy to clipboard
                                        copyToClipboard(otlManager.getCockpitUrl(0));
                                        break;
                                    case 3:
                                        // other apps
                                        shareLinkWithOtherApps(otlManager.getCockpitUrl(0));
                                        break;
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_share_cockpit", null);
                    } else {
                        // upgrade for more info
                        Intent intent = new Intent(IntervalSendingActivity.this, SubscribeActivity.class);
                        startActivity(intent);

                        OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_share_cockpit_as_pro", null);
                    }
                }
            });
            cockpitShowButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isSubscribed) {
                        try {
                            // The &d=an suffix is added only for the in-app web view; shared,
                            // mailed and copied links use the bare URL.
                            String url = otlManager.getCockpitUrl(0) + "&d=an";
                            Intent intent = new Intent(IntervalSendingActivity.this, WebViewActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_show_cockpit", null);
                    } else {
                        // upgrade for more info
                        Intent intent = new Intent(IntervalSendingActivity.this, SubscribeActivity.class);
                        startActivity(intent);

                        OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_show_cockpit_as_pro", null);
                    }
                }
            });
        }

        // A start can stop at a dialog or a permission request, so the immediate onUpdateUi may
        // still show the old state. The receiver refreshes the screen when an update broadcast
        // arrives.
        startStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (otlManager.isServiceRunning(10)) {
                    stopTracking();
                } else {
                    checkBatteryModeAndStart();
                }
                onUpdateUi();
            }
        });

        // A non-silent save: a progress dialog is shown and a toast reports the server result.
        savePasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveProfile(false);
                OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_save_profile", null);
            }
        });

        sendByMailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendEmailWithBody(otlManager.getTrackingUrl(0), false);
            }
        });

        showLinkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The URL is read once for the message and the browser button; the copy button
                // reads it again when pressed.
                final String url = otlManager.getTrackingUrl(0);
                AlertDialog.Builder builder = new AlertDialog.Builder(IntervalSendingActivity.this);
                builder.setTitle(R.string.your_personal_tracking_page);
                builder.setMessage(url);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.copy_to_clipboard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // copy to clip board
                        copyToClipboard(otlManager.getTrackingUrl(0));
                    }
                });

                builder.setNeutralButton(R.string.open_in_browser, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // open in browser
                        try {
                            otlManager.openUrl(url, IntervalSendingActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Create the alert dialog
                Dialog dialog = builder.create();

                // Close the dialog when touched outside the select dialog
                dialog.setCanceledOnTouchOutside(true);
                // Display the dialog
                dialog.show();
            }
        });

        showTrackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String url = otlManager.getTrackingUrl(0) + "&d=an";
                    Intent intent = new Intent(IntervalSendingActivity.this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_show_track", null);
            }
        });

        shareTrackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Positions 0 to 4 map to Facebook, mail, SMS, clipboard and other apps in the
                // switch below, so adding or reordering an entry means changing both places.
                final CharSequence[] items = {getString(R.string.facebook), getString(R.string.send_email), getString(R.string.send_sms), getString(R.string.copy_link),
                        getResources().getString(R.string.others)};
                AlertDialog.Builder builder = new AlertDialog.Builder(IntervalSendingActivity.this);
                builder.setTitle(getString(R.string.button_share_track)).setItems(items, new DialogInterface.OnClickListener () {
                    public void onClick(DialogInterface dialog, int item) {
                        switch(item) {
                            case 0:
                                // Facebook
                                shareToFacebook(otlManager.getTrackingUrl(0));
                                break;
                            case 1:
                                // Mail
                                sendEmailWithBody(otlManager.getTrackingUrl(0), false);
                                break;
                            case 2:
                                // SMS
                                sendLinkBySms(otlManager.getTrackingUrl(0));
                                break;
                            case 3:
                                // copy to clipboard
                                copyToClipboard(otlManager.getTrackingUrl(0));
                                break;
                            case 4:
                                // other apps
                                shareLinkWithOtherApps(otlManager.getTrackingUrl(0));
                                break;
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_share_track", null);
            }
        });

        // The order of the resource array must match intervalSecondsForIndex and
        // spinnerIndexForInterval, which turn positions into seconds and back.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.tracking_intervals, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(adapter);

        // Without a subscription, intervals below 300 s are rejected: the spinner moves back to
        // the stored interval's position and SubscribeActivity opens. Any other choice is stored
        // at once in seconds. For example, position 1 (120 s) reverts for an unsubscribed user,
        // while position 3 (300 s) is stored.
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int newIntervalSeconds = intervalSecondsForIndex(position);
                if(newIntervalSeconds < 300 && !isSubscribed) {
                    // set the old interval
                    int oldIntervalSec = otlManager.getSettingsStore().getInt("service_tracking_agid0_interval_sec", 1800);
                    int oldPosition = spinnerIndexForInterval(oldIntervalSec);
                    intervalSpinner.setSelection(oldPosition);
                    // OneTouchLocation PRO-VERSION
                    Intent intent = new Intent(IntervalSendingActivity.this, SubscribeActivity.class);
                    startActivity(intent);
                }
                else {
                    otlManager.getSettingsStore().storeInt("service_tracking_agid0_interval_sec", newIntervalSeconds);
                }
            }

            public void onNothingSelected(AdapterView parent) { }
        });

        // The stored interval is clamped in two steps before the spinner is set. First, a value
        // below 300 s becomes 300 without a subscription. Then any value other than 1800 becomes
        // 1800 for free users outside generic_free_only. For example, a stored 120 for a free,
        // unsubscribed user becomes 300 and then 1800.
        int intervalSeconds = otlManager.getSettingsStore().getInt("service_tracking_agid0_interval_sec", 1800);
        if(intervalSeconds < 300 && !isSubscribed) {
            intervalSeconds = 300;
            otlManager.getSettingsStore().storeInt("service_tracking_agid0_interval_sec", 300);
        }

        if(intervalSeconds != 1800 && !isPro && FlavorConfig.flavor != "generic_free_only") {
            intervalSeconds = 1800;
            otlManager.getSettingsStore().storeInt("service_tracking_agid0_interval_sec", 1800);
        }

        // Linear search for the position whose seconds equal the stored value; if none matches,
        // this loop sets no selection.
        for(int i=0; i<adapter.getCount(); ++i) {
            int currentInterval = intervalSecondsForIndex(i);
            if(currentInterval == intervalSeconds) {
                intervalSpinner.setSelection(i);
                break;
            }
        }

        // For free users outside generic_free_only the spinner is locked. The listener returns
        // true for every event, which consumes touches so they do not open the dropdown, and a
        // finger down shows the upgrade prompt instead.
        if(!isPro && FlavorConfig.flavor != "generic_free_only") {
            intervalSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Changing the interval needs the pro version
                        AlertDialog.Builder builder = new AlertDialog.Builder(IntervalSendingActivity.this);
                        builder.setTitle(R.string.udpgrade_necessary);
                        builder.setMessage(R.string.interval_only_pro);
                        builder.setNegativeButton(R.string.btn_maybe_later, null);
                        builder.setPositiveButton(R.string.btn_info_upgrade,
                                new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // User clicked Upgrade
                                        otlManager.openUpgradeActivity(IntervalSendingActivity.this);
                                    }
                                });
                        builder.setCancelable(true);
                        // Create the alert dialog using alert dialog builder
                        AlertDialog dialog = builder.create();
                        // Show the alert dialog on app interface
                        dialog.show();
                    }
                    return true;
                }
            });
        }

        View intervalHelp = findViewById(R.id.imageButtonIntervalHelp);
        intervalHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads isPro() at tap time, unlike the isPro value captured earlier in onCreate.
                if(otlManager.isPro() || FlavorConfig.flavor == "generic_free_only") {
                    DialogUtil.showInfoDialog(IntervalSendingActivity.this, getString(R.string.update_interval), getString(R.string.update_interval_help));
                } else {
                    // Changing the interval needs the pro version
                    AlertDialog.Builder builder = new AlertDialog.Builder(IntervalSendingActivity.this);
                    builder.setTitle(R.string.udpgrade_necessary);
                    builder.setMessage(R.string.interval_only_pro);
                    builder.setNegativeButton(R.string.btn_maybe_later, null);
                    builder.setPositiveButton(R.string.btn_info_upgrade,
                            new DialogInterface.OnClickListener () {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // User clicked Upgrade
                                    otlManager.openUpgradeActivity(IntervalSendingActivity.this);
                                }
                            });
                    builder.setCancelable(true);
                    // Create the alert dialog using alert dialog builder
                    AlertDialog dialog = builder.create();
                    // Show the alert dialog on app interface
                    dialog.show();
                }
            }
        });

        // The server deletion runs only after OK in the confirmation dialog; cancel just closes
        // it.
        deleteDataButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(IntervalSendingActivity.this);
                builder.setTitle(R.string.delete_data_header);
                builder.setMessage(R.string.delete_data_body)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteData();
                                OTLManager.getInstance().logEvent("ui_action", "button_press", "tracking_delete_data", null);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User cancelled the dialog
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });

        // The accept-terms layout starts hidden and appears only after the terms dialog is
        // cancelled. Until the user agrees, the dialog is shown each time this screen is created.
        acceptTermsLayout.setVisibility(View.GONE);
        boolean hasAgreed = otlManager.getSettingsStore().getInt("gpstracking_terms_agreed", 0) == 1;
        if(!hasAgreed) {
            showTermsDialog();
        }

        Button readTermsButton = (Button) findViewById(R.id.buttonAcceptTerms);
        readTermsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTermsDialog();
            }
        });

        // Registered after all views exist, since onReceive calls onUpdateUi, which uses them.
        registerReceiver(trackingUpdateReceiver, new IntentFilter("com.altetor.onetouchlocation.UPDATE_UI_TRACKING"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug(TAG, "onDestroy");
        unregisterReceiver(trackingUpdateReceiver);
    }


    /**
     * Runs on every return to this screen. Free users advance the interstitial counter, and the
     * free pro expiry check runs every time; it may stop tracking and restart the app.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(!OTLManager.getInstance().isPro()) {
            showInterstitialAd();
        }
        checkFreeProExpiry();
    }

    /**
     * Sets the status text, icon and button label from the state of service 10. The spinner is
     * disabled while tracking runs, so the interval can only be changed while stopped; the
     * free-user touch lock from onCreate applies on top of this.
     */
    @Override
    protected void onUpdateUi() {
        // Only this screen's own service (agid 0, id 10) counts, not the corona-report one (11).
        if(otlManager.isServiceRunning(10)) {
            statusText.setText(R.string.services_status_running);
            startStopButton.setText(R.string.stop_service);
            intervalSpinner.setEnabled(false);
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_record, 0, 0, 0);
        }
        else {
            statusText.setText(R.string.services_status_stopped);
            startStopButton.setText(R.string.start_service);
            intervalSpinner.setEnabled(true);
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_playback_stop, 0, 0, 0);
        }
    }

    private void sendLinkBySms(String url) {
        otlManager.openSms(null, url, this);
    }

    private void shareLinkWithOtherApps(String url) {
        otlManager.shareText(url, this);
    }

    /**
     * Shares the link through the Facebook ShareDialog with a quote and the #OneTouchLocation
     * hashtag, in AUTOMATIC mode, so the SDK picks the share method. The callback only logs
     * success, cancel and errors. If canShow reports that link content cannot be shown, only an
     * error is logged and the user sees nothing.
     */
    private void shareToFacebook(String url) {
        if (fbShareDialog == null) {
            LogUtils.logDebug(TAG, "publishLocationWithLinkToFacebook called for the first time - init fbShareDialog");
            callbackManager = CallbackManager.Factory.create();

            fbShareDialog = new ShareDialog(this);
            fbShareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    LogUtils.logDebug(TAG, "Facebook Share SUCCESS "+result.toString());
                }
                @Override
                public void onCancel() {
                    LogUtils.logDebug(TAG, "Facebook Share onCancel");
                }
                @Override
                public void onError(FacebookException error) {
                    LogUtils.logErrorMessage(TAG, "Facebook Share ERROR "+error.getMessage());
                    error.printStackTrace();
                }
            });
        }

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(url));
            builder.setQuote(getString(R.string.email_subject_tracking));
            ShareHashtag.Builder hashtagBuilder = new ShareHashtag.Builder();
            hashtagBuilder.setHashtag("#OneTouchLocation");
            ShareHashtag hashtag = hashtagBuilder.build();
            builder.setShareHashtag(hashtag);

            ShareLinkContent content = builder.build();
            fbShareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            LogUtils.logErrorMessage(TAG, "Facebook Share ERROR fbShareDialog.canShow(ShareLinkContent.class) is false");
        }
    }


    /**
     * Cleans the "name" and "email" fields, stores the entered data and sends it to the server
     */
    private void saveProfile(boolean isSilent) {
        // The cleaned text is written back into the fields before saveCredentials reads them; for
        // example "<Ann>" becomes "Ann". The password field is not cleaned.
        nameEdit.setText(nameEdit.getText().toString().replaceAll("<","").replaceAll(">",""));
        emailEdit.setText(emailEdit.getText().toString().replaceAll("<","").replaceAll(">",""));
        saveCredentials();
        // Silent saves, as from finallyStartTracking, get no progress dialog. The null is passed
        // on, and SaveResultRunnable touches the dialog only when the save is not silent.
        final ProgressDialog progressDialog;
        if (!isSilent) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_data_wait), true);
        } else {
            progressDialog = null;
        }
        // The server call runs on its own thread, and the result returns to the UI thread through
        // SaveResultRunnable.
        Thread saveThread = new Thread(new SaveSettingsRunnable(this, isSilent, progressDialog));
        saveThread.start();
    }


    /**
     * Builds the body from the localized mail text with the URL filled in, followed by the
     * download link; sendToOther is passed through unchanged.
     */
    private void sendEmailWithBody(String trackingUrl, boolean sendToOther) {
        StringBuffer emailBody = new StringBuffer();
        emailBody.append(getString(R.string.gps_tracking_mail_body, trackingUrl));
        emailBody.append("\n");
        // Together with the newline above, this leaves three line breaks before the download link.
        emailBody.append("\n\n"+getString(R.string.download_link));

        LogUtils.logDebug(TAG, "body: "+emailBody.toString());
        otlManager.sendEmail(null, null, emailBody.toString(), this, sendToOther, false);
    }

    /**
     * Uses the older android.text.ClipboardManager API. Any failure is only printed, and the toast
     * appears only after setText succeeds.
     */
    private void copyToClipboard(String text) {
        try {
            //noinspection deprecation
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            Toast.makeText(this, R.string.copied_url_to_clipboard, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps spinner positions 0 to 12 to seconds, from 60 (1 min) to 21600 (6 h); for example, 3
     * gives 300 and 6 gives 1800. Any other position falls back to 1800.
     */
    private static int intervalSecondsForIndex(int index) {
        int intervalSec = 1800;
        switch (index) {
            case 0:
                intervalSec = 60;
                break;
            case 1:
                intervalSec = 2 * 60;
                break;
            case 2:
                intervalSec = 3 * 60;
                break;
            case 3:
                intervalSec = 5 * 60;
                break;
            case 4:
                intervalSec = 10 * 60;
                break;
            case 5:
                intervalSec = 15 * 60;
                break;
            case 6:
                intervalSec = 30 * 60;
                break;
            case 7:
                intervalSec = 45 * 60;
                break;
            case 8:
                intervalSec = 60 * 60;
                break;
            case 9:
                intervalSec = 90 * 60;
                break;
            case 10:
                intervalSec = 120 * 60;
                break;
            case 11:
                intervalSec = 180 * 60;
                break;
            case 12:
                intervalSec = 360 * 60;
                break;

        }
        return intervalSec;
    }

    /**
     * Inverse of intervalSecondsForIndex for the 13 listed values; for example, 900 gives 5. Any
     * other value, such as 240, gives 6, the position of 1800 s.
     */
    private static int spinnerIndexForInterval(int intervalSec) {
        int index = 6; // 30 min as default
        switch (intervalSec) {
            case 60:
                index = 0;
                break;
            case 2 * 60:
                index = 1;
                break;
            case 3 * 60:
                index = 2;
                break;
            case 5 * 60:
                index = 3;
                break;
            case 10 * 60:
                index = 4;
                break;
            case 15 * 60:
                index = 5;
                break;
            case 30 * 60:
                index = 6;
                break;
            case 45 * 60:
                index = 7;
                break;
            case 60 * 60:
                index = 8;
                break;
            case 90 * 60:
                index = 9;
                break;
            case 120 * 60:
                index = 10;
                break;
            case 180 * 60:
                index = 11;
                break;
            case 360 * 60:
                index = 12;
                break;
        }
        return index;
    }

}
