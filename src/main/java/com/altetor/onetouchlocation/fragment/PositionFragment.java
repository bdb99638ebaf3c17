/*
 * Runs the position screen. It shows the device's latest fix and its geocoded address, lists the
 * saved contacts, and offers ways to share, speak, copy or open that position. Fixes flow from the
 * listener built in initLocation() into plotLocation(), which stores the fix in locationInfo and
 * OTLManager and starts a ResolveAddressTask to fill the address label off the main thread. The
 * share, copy, SMS, e-mail and maps actions read locationInfo and show a no-location message while
 * it is still null. onResume() registers continuous GPS and network updates and onPause() removes
 * them, while taps ask for single fixes. Contact picking, the text-to-speech data check and
 * Facebook sharing all report back through onActivityResult() by request code, and a rewarded ad
 * can switch on Pro for 24 hours, which onResume() later expires.
 */
package com.altetor.onetouchlocation.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.TextToSpeechManager;
import com.altetor.onetouchlocation.activity.InfoActivity;
import com.altetor.onetouchlocation.activity.IntervalSendingActivity;
import com.altetor.onetouchlocation.activity.LocationAlertSettingsActivity;
import com.altetor.onetouchlocation.activity.SettingsActivity;
import com.altetor.onetouchlocation.activity.SplashActivity;
import com.altetor.onetouchlocation.activity.WebViewActivity;
import com.altetor.onetouchlocation.model.ServiceItem;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.util.AlertDialogs;
import com.altetor.onetouchlocation.util.AppRater;
import com.altetor.onetouchlocation.util.DialogUtil;
import com.altetor.onetouchlocation.util.GeoMath;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;
import com.altetor.onetouchlocation.util.ScreenUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * Fragment for the position tab, and also the TextToSpeech init listener, so onInit() here runs
 * whenever an engine created with this reaches a ready or failed state. The permission helpers it
 * calls, such as isLocationPermissionGranted() and checkAndRequestLocationPermissions(), are
 * inherited rather than declared here.
 */
public class PositionFragment extends ExploreTrackingFragment implements TextToSpeech.OnInitListener {

    private static final String TAG = PositionFragment.class.getSimpleName();

    private TextView latView;
    private TextView lngView;
    private TextView accuracyView;
    private TextView accuracyMetersView;
    private TextView altView;
    private TextView altValueView;
    private TextView addressView;
    private TextView trackingStateView;
    private TextView upgradeContactsView;
    private Button rewardButton;
    private LinearLayout myLocationContainer;
    private LinearLayout leftContainer;
    private LinearLayout contactsContainer;
    private RelativeLayout myAddressContainer;
    private LinearLayout buttons1stRow;
    private LinearLayout buttons2ndRow;
    private LinearLayout buttons3rdRow;

    private OTLManager otlManager;
    /**
     * Set by initLocation() at the same time as locationListener, so code that has found
     * locationListener non-null uses the manager without checking it again.
     * showNoLocationMessage() is the only reader that checks it for null itself.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Replaced by a fresh instance on every refreshContacts() call for a non-Pro user. The reward
     * button's dialog reads whichever instance is current when it is tapped, and shows it only if
     * it has finished loading.
     */
    private RewardedAd rewardedAd;

    /**
     * Most recent fix, wrapped for sharing. It is null until plotLocation() first receives a
     * non-null location. A later null location does not clear it, so the last good fix stays
     * shareable.
     */
    private LocationInfo locationInfo;
    private TextToSpeech tts;

    /**
     * Both Facebook objects are created together on the first publishToFacebook() call and then
     * reused. onActivityResult() forwards results to callbackManager only once it exists.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    /**
     * Written only by checkPermissionState(). refreshLocation() returns at once while it is false,
     * and onAddressClick() runs initLocation() instead of asking for a fix.
     */
    private boolean locationAccessible = false;
    /**
     * True until initLocation() gets past the permission check. onCreateView() passes it to
     * checkPermissionState() as the init flag.
     */
    private boolean locationFirstInit = true;
    /**
     * Set by onInit(). speak() only logs while it is false, and on pre-Jelly Bean devices
     * speakLocation() uses it to decide whether the TTS data check has to run first.
     */
    private boolean ttsReady = false;
    /**
     * Captured from the default locale when the fragment is constructed. onInit() tries this
     * locale before it falls back to English.
     */
    private Locale locale = Locale.getDefault();
    /**
     * Contact that the open contact menu acts on. It is kept in a field because the dialog's click
     * handler runs after showContactMenu() has returned.
     */
    private ServiceItem pendingContact;
    /**
     * Contact shown by showContactDialog(): a freshly picked contact when adding, or the menu's
     * contact when removing. It must be set before that dialog opens, because the dialog reads it
     * at once.
     */
    private ServiceItem selectedContact;

    /**
     * Inflates the layout and caches the views that later methods write to. It wires each button
     * to its action, most of them also logging an analytics event, and then trims the button rows
     * to fit the screen height. Contacts are loaded and the location permission is checked part
     * way through. That step must come after addressView and upgradeContactsView are found,
     * because both calls write to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_position, container, false);

        // INIT CONTROLS
        ((Button) rootView.findViewById(R.id.btn_plus1))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addNewContact();
                    }
                });

        AppRater.showRatePromptIfDue(getContext());

        otlManager = OTLManager.getInstance();
        // Pro state is read once here, so the visibility choices below reflect the state at view
        // creation. The long-click handler further down reads isPro() again each time it runs.
        final boolean isPro = otlManager.isPro();

        // The value labels start empty and stay that way until plotLocation() fills them from a
        // fix.
        latView = (TextView) rootView.findViewById(R.id.label_latval);
        latView.setText("");

        lngView = (TextView) rootView.findViewById(R.id.label_lngval);
        lngView.setText("");
        accuracyView = (TextView) rootView.findViewById(R.id.label_accval);
        accuracyView.setText("");
        accuracyMetersView = (TextView) rootView.findViewById(R.id.label_accvalMeters);
        accuracyMetersView.setText("");
        altView = (TextView) rootView.findViewById(R.id.label_alt);
        altValueView = (TextView) rootView.findViewById(R.id.label_altval);
        altValueView.setText("");
        // An empty address label is what plotLocation() checks before it shows the resolving text,
        // so the label starts in that state. checkPermissionState() further down may overwrite it
        // with the permission warning.
        addressView = (TextView) rootView.findViewById(R.id.lab_addvall);
        addressView.setText("");

        trackingStateView = (TextView) rootView.findViewById(R.id.lab_tracking_state);

        rootView.findViewById(R.id.label_alt).setVisibility(View.INVISIBLE);

        myLocationContainer = (LinearLayout) rootView.findViewById(R.id.containerMyLocation);
        myAddressContainer = (RelativeLayout) rootView.findViewById(R.id.containerMyAddress);
        leftContainer = (LinearLayout) rootView.findViewById(R.id.containerAllLeftMyLocationMyAddress);
        contactsContainer = (LinearLayout) rootView.findViewById(R.id.layout_contacts);

        buttons1stRow = (LinearLayout) rootView.findViewById(R.id.containerButtons1stRow);
        buttons2ndRow = (LinearLayout) rootView.findViewById(R.id.containerButtons2ndRow);
        buttons3rdRow = (LinearLayout) rootView.findViewById(R.id.containerButtons3rdRow);

        // Starts on the accuracy_0 icon, the same icon plotLocation() restores when a null
        // location arrives.
        accuracyView.setCompoundDrawablesWithIntrinsicBounds(getResources().
                getDrawable(R.drawable.accuracy_0), null, null, null);

        ImageView imageViewCopyCoordinates = (ImageView) rootView.findViewById(R.id.imageViewCopyCoordinates);
        ImageView imageViewCopyAddress = (ImageView) rootView.findViewById(R.id.imageViewCopyAddress);

        imageViewCopyCoordinates.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                copyCoordinates();
                // Each share-type action logs a "share" event together with the current account
                // type. The value argument is null for these taps.
                OTLManager.getInstance().logEvent("share", "position_copy_coords",
                        OTLManager.getInstance().getAccountType(), null);
            }
        });

        imageViewCopyAddress.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                copyAddress();
                OTLManager.getInstance().logEvent("share", "position_copy_address",
                        OTLManager.getInstance().getAccountType(), null);
            }
        });

        // An address tap can start location setup, retry a failed lookup or ask for a fresh fix,
        // depending on state. See onAddressClick().
        addressView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onAddressClick();
            }
        });

        upgradeContactsView = (TextView) rootView.findViewById(R.id.lab_upgrade_contacts);

        // Fills contactsContainer and, for non-Pro users, starts loading a rewarded ad. It needs
        // upgradeContactsView, which is found just above.
        refreshContacts();
        // locationFirstInit is true on the first creation, so the location manager and listener
        // are set up here. After that, initLocation() leaves the flag false.
        checkPermissionState(locationFirstInit);

        rootView.findViewById(R.id.btn_email).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail(view);
                OTLManager.getInstance().logEvent("share", "position_send_email",
                        OTLManager.getInstance().getAccountType(), null);
            }
        });

        rootView.findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLocation(view);
                OTLManager.getInstance().logEvent("share", "position_share",
                        OTLManager.getInstance().getAccountType(), null);
            }
        });

        rootView.findViewById(R.id.btn_sms).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSms(view);
                OTLManager.getInstance().logEvent("share", "position_send_sms",
                        OTLManager.getInstance().getAccountType(), null);
            }
        });

        rootView.findViewById(R.id.btn_speak).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                speakLocation(view);
                OTLManager.getInstance().logEvent("share", "position_speak",
                        OTLManager.getInstance().getAccountType(), null);
            }
        });

        rootView.findViewById(R.id.btn_openmaps).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openMaps();
                OTLManager.getInstance().logEvent("share", "position_open_maps",
                        OTLManager.getInstance().getAccountType(), null);
            }
        });
        // The maps button and the copy-address button below are hidden for non-Pro users. The copy
        // icons next to the labels stay available to everyone.
        if (!isPro) rootView.findViewById(R.id.btn_openmaps).setVisibility(View.GONE);

        rootView.findViewById(R.id.btn_copy_address).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                copyAddress();
            }
        });
        if (!isPro)
            rootView.findViewById(R.id.btn_copy_address).setVisibility(View.GONE);

        // A tap on the location block asks for one fresh fix rather than waiting for the periodic
        // updates that refreshLocation() registered.
        myLocationContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doSingleLocationUpdate();
            }
        });

        // Returning true consumes the long press, so the plain click handler above does not also
        // fire. For Pro users it switches the display format held by OTLManager and replots the
        // saved location so the labels show the new format. That replot also saves the location
        // again and starts a new address lookup.
        myLocationContainer.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (OTLManager.getInstance().isPro()) {
                    String currLocationDisplayVariant = OTLManager.getInstance().toggleDisplayDegrees();
                    LogUtils.logDebug(TAG, " containerMyAddress onLongClick currLocationDisplayVariant=" + currLocationDisplayVariant);
                    if (OTLManager.getInstance().getSavedLocation() != null) {
                        LogUtils.logDebug(TAG, " containerMyAddress onLongClick refreshing lat/lng...");
                        plotLocation(OTLManager.getInstance().getSavedLocation());
                        latView.invalidate();
                        lngView.invalidate();
                    }
                } else {
                    // Non-Pro users get an upgrade prompt instead. Only the positive button opens
                    // the upgrade screen, and the other button has no listener.
                    AlertDialogs.showYesNoAlert(getContext(),
                            getString(R.string.upgrade_to_pro),
                            getString(R.string.upgrade_to_pro_teaser_position_toggle_location_display),
                            true,
                            getString(R.string.btn_info_upgrade),
                            getString(R.string.btn_maybe_later),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    OTLManager.getInstance().openUpgradeActivity(getActivity());
                                }
                            }, null);
                }
                return true;
            }
        });

        // The header logo is a second trigger for a single fix, the same as tapping the location
        // block.
        rootView.findViewById(R.id.imageHeadLogo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doSingleLocationUpdate();
            }
        });

        // Tapping the tracking state opens the interval-sending screen. onResume() keeps the
        // label's text and icon in step with the running tracking service.
        rootView.findViewById(R.id.container_tracking_state).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openIntervalSending();
            }
        });

        rootView.findViewById(R.id.btn_content_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCoronaMap();
            }
        });

        rootView.findViewById(R.id.btn_content_protect_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProtectMe();
            }
        });

        // AD HIDE IN PORTRAIT MODE
        int displayHeight = ScreenUtils.getDisplayHeight(getContext());
        // The thresholds below compare the raw displayHeight value; the converted dp value appears
        // only in the log line.
        int displayHeightDp = ScreenUtils.pxToDp(displayHeight, getContext());

        LogUtils.logDebug(TAG, "containerAdview: PositionScreen displayHeight=" +
                displayHeight + "  displayHeightDp=" + displayHeightDp);

        // Rows are trimmed on short screens. With a height of 1000 or less, a free user loses the
        // second button row and a Pro user loses the third. For example, a free user at 960 keeps
        // rows one and three and gets zero padding, because padding is removed below 1900. A Pro
        // user at 1920 keeps all rows and the padding.
        if (displayHeight <= 1000 && !isPro) {
            LogUtils.logWarning(TAG, "containerAdview: hiding 2nd button row b/c ads on small screen height=" + displayHeightDp);
            buttons2ndRow.setVisibility(View.GONE);
        }
        else {
            buttons2ndRow.setVisibility(View.VISIBLE);
        }
        if (displayHeight <= 1000 && isPro)
            buttons3rdRow.setVisibility(View.GONE);
        else
            buttons3rdRow.setVisibility(View.VISIBLE);

        if (displayHeight < 1900) {
            rootView.findViewById(R.id.containerScreenPosition).setPadding(0, 0, 0, 0);
        }

        return rootView;
    }

    /**
     * Creates a new rewarded ad and starts loading it. Both load callbacks are empty, so
     * rewardedAd.isLoaded() is the only readiness signal, and the reward button checks it. Each
     * call replaces the instance held in the field.
     */
    private void loadRewardedAd() {
        rewardedAd = new RewardedAd(getContext(),
                "ca-app-pub-0000000000000000/0000000000");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * Callback after the location permission is granted. The "initLocation" key matches the one
     * passed by initLocation(). Recreating the activity runs onCreateView again, so
     * checkPermissionState() sees the new rights.
     */
    @Override
    public void onAccessLocationPermissionGranted(String optionalMethodName, List<Object> optionalParams) {

        try {
            if ("initLocation".equals(optionalMethodName)) {
                LogUtils.logWarning(TAG, "afterPermissionGrantedLocationAccessContinueUserFlow " +
                        "got rights recreating activity...");
                // Any exception here, including one from a missing activity, is caught and logged
                // by the handler below.
                getActivity().recreate();
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "Error in afterPermissionGrantedLocationAccessContinueUserFlow " +
                    ex.getMessage(), ex);
        }
    }

    /**
     * Offers Facebook or the system share sheet. The choice index follows the order of the items
     * array: 0 publishes to Facebook and 1 shares the text from buildShareText().
     */
    public void shareLocation(View view) {

        try {
            // The chooser is only built once a fix exists, because both choices read locationInfo.
            if (locationInfo == null) {
                showNoLocationMessage();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            final CharSequence[] items = {getResources().getString(R.string.facebook),
                    getResources().getString(R.string.others)};

            builder.setTitle(R.string.share_location);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            try {
                                publishToFacebook();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                // The false flag matches the SMS and copy paths. The e-mail paths
                                // pass true to buildShareText().
                                String msg = otlManager.buildShareText(locationInfo, getContext(), false);
                                otlManager.shareText(msg, getActivity());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                    }
                }
            });

            // Errors thrown inside the choices are only printed, because each choice has its own
            // catch. Only errors that occur while the dialog is being built reach showError()
            // below.
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            otlManager.showError(getContext(), ex);
        }

    }

    /**
     * On Jelly Bean and newer, the first call only creates the engine, and onInit() then speaks.
     * Later calls speak at once. Older versions first run the TTS data check under request code 2,
     * and onActivityResult() creates the engine when that check passes. The parent activity is
     * preferred as context when this activity is embedded in another.
     */
    public void speakLocation(View view) {

        try {
            // API 16 and newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (tts == null) {
                    tts = new TextToSpeech(
                            getActivity().getParent() != null
                                    ? getActivity().getParent()
                                    : getActivity(),
                            this);
                } else {
                    speakAddress();
                }
                return;
            }

            // older versions: check the TTS data first
            if (tts == null || !ttsReady) {
                // An engine can exist but not be ready after a failed init. Running the check
                // again leads onActivityResult() to shut that engine down and create a new one.
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, 2);
                return;
            }

            // tts is already initialized
            speakAddress();
        } catch (Exception ex) {
            ex.printStackTrace();
            otlManager.showError(getContext(), ex);
        }

    }

    /**
     * Opens the upgrade screen. refreshContacts() wires this method to the upgrade label that
     * appears once a free user has reached the contact limit.
     */
    public void syncContacts(View view) {

        try {
            otlManager.openUpgradeActivity(getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
            otlManager.showError(getContext(), ex);
        }
    }

    public void openIntervalSending() {
        Intent i = new Intent(getContext(), IntervalSendingActivity.class);
        startActivity(i);
    }

    /**
     * Without location access, this runs initLocation(), which asks for the permission. When the
     * label still holds the address_not_resolved text that ResolveAddressTask writes on failure,
     * the lookup is retried for the current locationInfo. Otherwise a single fresh fix is
     * requested. The test compares the label text, so it depends on the label holding exactly that
     * string resource.
     */
    public void onAddressClick() {
        if (!locationAccessible) {
            LogUtils.logDebug(TAG, "onLabelAddressClick() locationAccessible=" +
                    locationAccessible + " -> initLocation()");
            initLocation();
        } else {
            if (addressView.getText().equals(getResources().getString(R.string.address_not_resolved))) {
                LogUtils.logDebug(TAG, "Trying to resolve address (user click)");
                Toast.makeText(getContext(), R.string.resolving_address,
                        Toast.LENGTH_SHORT).show();
                new ResolveAddressTask().execute(locationInfo); // retry resolving
            } else {
                doSingleLocationUpdate();
            }
        }
    }

    /**
     * Geocodes a fix off the main thread and writes the short address to addressView when done.
     * The fix is passed in as params[0], so each caller chooses which LocationInfo is resolved.
     * plotLocation() starts one task per new fix, and onAddressClick() starts one per retry.
     */
    private class ResolveAddressTask extends AsyncTask<LocationInfo, Void, String> {

        @Override
        protected String doInBackground(LocationInfo... params) {

            LocationInfo locationInfo = params[0];
            // The app's context: the fragment may be detached before or while the lookup runs.
            String[] shortAddressFinder = otlManager.geocodeAddress(locationInfo.getLocation(), "\n",
                    otlManager, true);
            // The same lookup runs twice with different separators. The newline form supplies the
            // label text, the name, the city at index 1 and the country at index 2. The comma form
            // supplies the one-line address at index 0.
            String[] longAddressFinder = otlManager.geocodeAddress(locationInfo.getLocation(), ", ",
                    otlManager, true);

            // These write to the params[0] instance that was geocoded, not to a newer fix the
            // fragment may hold by now.
            locationInfo.setName(shortAddressFinder[0]);
            locationInfo.setAddress(longAddressFinder[0]);
            locationInfo.setCity(shortAddressFinder[1]);
            locationInfo.setCountry(shortAddressFinder[2]);

            // Only the newline-separated form is returned for the label. speakAddress() later
            // turns those newlines into commas before speaking.
            String shortAddress = shortAddressFinder[0];

            LogUtils.logDebug(TAG, "Address: " + shortAddressFinder + ",\n" +
                    "Lat:" + locationInfo.getLocation().getLatitude() +
                    "Long:" + locationInfo.getLocation().getLongitude());
            return shortAddress;
        }

        @Override
        protected void onPostExecute(String result) {

            // A null or empty result means no address was found. The fallback string written here
            // is the one onAddressClick() compares against to offer a retry.
            if (result == null || result.length() <= 0) {
                // The view's resources: the fragment may have been detached while the lookup ran.
                result = addressView.getResources().getString(R.string.address_not_resolved);
            }
            addressView.setText(result);
            leftContainer.invalidate();
        }
    }

    /**
     * Runs for each fix from the location listener, and for a replot from the long-click handler.
     * A non-null location is saved in OTLManager, wrapped as the new locationInfo, formatted into
     * the labels and handed to a new ResolveAddressTask. A null location clears the coordinate,
     * accuracy and altitude values but keeps locationInfo and the address text. Any exception is
     * logged, and the labels keep whatever was written before it.
     */
    private void plotLocation(Location location) {
        try {
            LogUtils.logDebug(TAG, "doOnLocationChanged() location=" + location);

            // Only an empty label is replaced, so a resolved address stays visible until the next
            // lookup finishes and overwrites it.
            if ("".equals(addressView.getText()))
                addressView.setText(R.string.resolving_address);

            if (location != null) {
                // Remember the latest location
                otlManager.saveLocation(location);
                // From here on, every share action works on this fix. A ResolveAddressTask that is
                // still running for an older fix writes into that older object.
                locationInfo = new LocationInfo(location);

                // The display format is kept by OTLManager and switched by the long-press handler,
                // so each plot picks up the current format.
                latView.setText("" + otlManager.formatLatitude(location, getContext(), true));
                lngView.setText("" + otlManager.formatLongitude(location, getContext(), true));
                accuracyMetersView.setText(otlManager.formatDistance(getContext(), location.getAccuracy()));

                accuracyView.setCompoundDrawablesWithIntrinsicBounds(getResources().
                        getDrawable(otlManager.getAccuracyDrawable(locationInfo)), null, null, null);

                // An altitude of exactly 0.0 is treated as unknown, and the value label is left
                // empty.
                if (location.getAltitude() == 0.0) {
                    altValueView.setText("");
                    altView.setVisibility(View.INVISIBLE);
                } else {
                    altValueView.setText(otlManager.formatDistance(getContext(), location.getAltitude()));
                    altView.setVisibility(View.INVISIBLE);
                }

                // resolve address accoding to new location
                new ResolveAddressTask().execute(locationInfo);
            } else {
                latView.setText("");
                lngView.setText("");
                accuracyMetersView.setText("");
                accuracyView.setCompoundDrawablesWithIntrinsicBounds(getResources().
                        getDrawable(R.drawable.accuracy_0), null, null, null);
                altValueView.setText("");
                altView.setVisibility(View.INVISIBLE);
                LogUtils.logDebug(TAG, "Location is null");
            }

            // Invalidating the container asks for a redraw after the label changes in either
            // branch.
            leftContainer.invalidate();
        } catch (Exception ex) {
            LogUtils.logError(TAG, "doOnLocationChanged ex="+ex.getMessage(), ex);
        }
    }

    /**
     * Sets up the LocationManager and the listener only. No updates are requested here.
     * refreshLocation() (on resume) and doSingleLocationUpdate() register the listener.
     */
    private void initLocation() {
        try {
            LogUtils.logDebug(TAG, "initLocation() locationFirstInit=" + locationFirstInit);

            // When the check fails, no manager or listener is created and locationFirstInit stays
            // true. A later call from onAddressClick() can then try again.
            if (checkAndRequestLocationPermissions("initLocation", null)) {

                LogUtils.logDebug(TAG, "initLocation() permissionCheck OK - getting location manager.... locationManager=" + locationManager);

                // The label is switched back from the red permission-warning style set by
                // checkPermissionState() to black, and it shows the getting-location text.
                addressView.setTextColor(getResources().getColor(R.color.black, getActivity().getTheme()));
                addressView.setText(R.string.getting_location);

                // Acquire a reference to the system Location Manager
                locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

                // last known location is only logged
                Location lastKnownLocation =
                        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocation == null)
                    LogUtils.logInfo(TAG, "initLocation() LastKnownLocation is null");
                else
                    LogUtils.logInfo(TAG, "initLocation() LastKnownLocation lat: " +
                            lastKnownLocation.getLatitude() + ", long: " + lastKnownLocation.getLongitude());

                // The listener forwards fixes to plotLocation() and only logs provider and status
                // events. One listener is built for each successful initLocation() call.
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        LogUtils.logDebug(TAG, "initLocation() onLocationChanged: " + location);
                        plotLocation(location);
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {
                        LogUtils.logDebug(TAG, "initLocation() onStatusChanged: " + s +
                                ", i: " + i + ", bundle: " + bundle);
                    }

                    @Override
                    public void onProviderEnabled(String s) {
                        LogUtils.logDebug(TAG, "onProviderEnabled: " + s);
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                        LogUtils.logDebug(TAG, "onProviderDisabled: " + s);
                    }
                };

                // Cleared only after the manager and listener exist, so the flag marks that
                // location setup has succeeded at least once.
                locationFirstInit = false;
                LogUtils.logDebug(TAG, "initLocation() - locationListener created listener=" +
                        locationListener + " locationFirstInit=" + locationFirstInit);
            } else {
                LogUtils.logDebug(TAG, "initLocation() - permissionCheck FAILED");
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "initLocation ex="+ex.getMessage(), ex);
        }
    }

    /**
     * Sets locationAccessible from isLocationPermissionGranted(). refreshLocation() and
     * onAddressClick() branch on that flag. With init true and access available, the location
     * setup also runs.
     */
    private void checkPermissionState(boolean init) {

        // CHECK LOCATION PERMISSION
        if (isLocationPermissionGranted()) {
            LogUtils.logDebug(TAG, "checkLocationPermissionAndSetAppState Granted? NO");
            // With access, the label returns to black, and location setup runs only when init is
            // true. That happens on the first view creation, or when the fragment is recreated
            // after a grant.
            addressView.setTextColor(getResources().getColor(R.color.black, otlManager.getTheme()));
            locationAccessible = true;
            if (init)
                initLocation();
        } else {
            LogUtils.logDebug(TAG, "checkLocationPermissionAndSetAppState Granted? YES");
            locationAccessible = false;
            // Without access, the label turns red and explains the missing permission.
            // refreshLocation() then skips registration because locationAccessible is false.
            addressView.setTextColor(getResources().getColor(R.color.content_red, otlManager.getTheme()));
            addressView.setText(R.string.permission_location_tab_position_not_granted_address_info);
        }
    }

    /**
     * Opens the SMS composer with no recipient and the share text. The contact menu uses the same
     * call, with the contact's value as the recipient.
     */
    public void sendSms(View view) {

        try {
            if (locationInfo == null) {
                showNoLocationMessage();
                return;
            }

            String msg = otlManager.buildShareText(locationInfo, getContext(), false);
            otlManager.openSms(null, msg, getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
            otlManager.showError(getContext(), ex);
        }

    }

    /**
     * Shows the "turn on GPS" text only when the manager exists and both GPS and network providers
     * are off. Before initLocation() has run, locationManager is null and the generic text is
     * shown.
     */
    private void showNoLocationMessage() {
        String disabledReason = getString(R.string.currently_no_location);
        // Both providers must be off for the turn-on-GPS text. If either one is enabled, the
        // generic no-location text is kept.
        if (locationManager != null && !locationManager.
                isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.
                isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            disabledReason = getString(R.string.currently_no_location_turn_on_gps);

        DialogUtil.showMessageDialog(getContext(),
                null, disabledReason);
    }

    /**
     * Routes results by request code. Code 2 is the TTS data check started by speakLocation() or
     * onInit(), and code 1 is the contact picker started by addNewContact(). The Facebook callback
     * manager sees every result first, once publishToFacebook() has created it. Code 3 from the
     * settings screen has no case in the switch. Exceptions are logged, and the error dialog is
     * posted to the main looper.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {

        super.onActivityResult(reqCode, resCode, data);

        LogUtils.logDebug(TAG, "onActivityResult requestCode=" +
                reqCode + ", resultCode=" + resCode);

        try {

            if (callbackManager != null) {

                callbackManager.onActivityResult(reqCode, resCode, data);
            }

            switch (reqCode) {

                case 2: {
                    if (resCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                        // success, create the TTS instance
                        LogUtils.logDebug(TAG, "Success, let's talk");
                        // Any earlier engine, including one whose init failed, is shut down before
                        // the new one replaces it. The new engine reports to onInit(), which then
                        // speaks.
                        if (tts != null) tts.shutdown();
                        tts = new TextToSpeech(
                                getActivity().getParent() != null
                                        ? getActivity().getParent()
                                        : getActivity(),
                                this);
                    } else {
                        // missing data, install it
                        LogUtils.logInfo(TAG, "Missing data; install it");
                        // The installer is started without a request code, so no result comes back
                        // here after it closes.
                        Intent installIntent = new Intent();
                        installIntent.setAction(
                                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(installIntent);
                    }
                }
                break;

                case 1:
                    if (resCode == Activity.RESULT_OK) {
                        // Get the URI that points to the selected contact
                        Uri contactUri = data.getData();
                        // managedQuery ties the cursor to the activity's lifecycle. Only the first
                        // row is read, and an empty cursor leaves the pick unhandled.
                        Cursor cursor = getActivity().managedQuery(contactUri, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            onContactPicked(cursor);
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "Error getting activity result", ex);
            ex.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    otlManager.showError(getContext(), ex);
                }
            });
        }
    }

    /**
     * Left empty on this screen. Labels are updated by plotLocation(), refreshContacts() and
     * onResume() instead.
     */
    @Override
    public void updateUI() {
        //NOP
    }

    /**
     * Item ids 1 and 2 are the ones added in onCreateContextMenu(). Id 1 copies the share text,
     * and id 2 copies the rounded coordinates. Other ids return false so that other handlers may
     * take them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        super.onContextItemSelected(item);

        switch (item.getItemId()) {

            case 1:
                copyAddress();
                return true;

            case 2:
                copyCoordinates();
                return true;
        }

        return false;
    }

    /**
     * Menus are built only for addressView and myLocationContainer, and only once a fix exists.
     * Without locationInfo, the menu is left empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (v == addressView) {

            if (locationInfo == null) {
                return;
            }

            menu.setHeaderTitle(R.string.address);
            menu.add(0, 1, 0, R.string.menu_copy_address_long).
                    setIcon(R.drawable.icon_copy);
        } else if (v == myLocationContainer) {

            if (locationInfo == null) {
                return;
            }

            menu.setHeaderTitle(R.string.my_location);
            menu.add(0, 2, 0, R.string.menu_copy_location).
                    setIcon(R.drawable.icon_copy);
        }
    }

    /**
     * Menu ids map to actions as follows: 1 info, 3 copy address, 4 maps, 5 settings (started with
     * request code 3), 6 interval sending, 7 speak, 8 location alert settings. Ids that are not
     * listed return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case 4: {
                openMaps();
                return true;
            }
            case 8: {
                Intent i = new Intent(getContext(), LocationAlertSettingsActivity.class);
                startActivity(i);
                return true;
            }
            case 7: {
                speakLocation(null);
                return true;
            }
            case 3: {
                copyAddress();
                return true;
            }
            case 1:
                startActivity(new Intent(getContext(), InfoActivity.class));
                return true;
            case 5:
                startActivityForResult(new Intent(getContext(), SettingsActivity.class), 3);
                return true;
            case 6: {
                openIntervalSending();
                return true;
            }
        }

        return false;
    }

    /**
     * Shuts down this fragment's engine and the shared TextToSpeechManager before the superclass
     * teardown.
     */
    @Override
    public void onDestroy() {
        LogUtils.logDebug(TAG, "Destroy");
        if (tts != null) {
            tts.shutdown();
        }

        TextToSpeechManager.getInstance().shutdown();

        super.onDestroy();
    }

    /**
     * Stops GPS and network updates while the fragment is not in front. onResume() registers them
     * again through refreshLocation().
     */
    @Override
    public void onPause() {
        // Updates registered by doSingleLocationUpdate() through requestSingleUpdate with the same
        // listener are removed here as well.
        super.onPause();
        if (locationListener != null) {
            LogUtils.logDebug(TAG, "Removing location update listener for GPS/network");
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Each return to the screen re-registers location updates, refreshes the tracking label from
     * OTLManager, and checks whether a reward-granted Pro period has run out.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshLocation();

        if (otlManager.hasRunningTrackingService()) {
            trackingStateView.setText(R.string.tracking_on);
            trackingStateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_record, 0, 0, 0);
        } else {
            trackingStateView.setText(R.string.tracking_off);
            trackingStateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_playback_stop, 0, 0, 0);
        }

        checkFreeProExpiry();
    }

    /**
     * Ends a reward-granted Pro period once more than 86,400,000 ms, that is 24 hours, have passed
     * since the timestamp that onUserEarnedReward() stored under keyPrefA24hPT. A stored value of
     * 0, which is also the default when the key is missing, means no reward is active. On expiry
     * it turns Pro off, clears the timestamp, stops services, resets preferences and offers a
     * restart.
     */
    private void checkFreeProExpiry() {
        try {
            final long timestampProGranted = OTLManager.getInstance().getSettingsStore().
                    getLong("keyPrefA24hPT", 0L);
            if (timestampProGranted != 0) {
                long elapsed = System.currentTimeMillis() - timestampProGranted;
                // hours and minutes are used only in the log lines. For example, an elapsed time
                // of 90,061,000 ms is 25 whole hours, logged as hours=1 after the modulo, and 1501
                // whole minutes, logged as minutes=1. That is past the limit, so Pro ends.
                final int minutes = (int) ((elapsed / (1000*60)) % 60);
                final int hours   = (int) ((elapsed / (1000*60*60)) % 24);

                // The comparison is strictly greater, so an elapsed time of exactly 86,400,000 ms
                // still counts as active.
                if (elapsed > 86400000L) {
                    LogUtils.logInfo(TAG, "ENDING FREE PRO for 24h hours=" + hours + " minutes=" + minutes +
                            " elapsed since goingProFor24h on timestampProGranted=" + timestampProGranted);

                    OTLManager.getInstance().setPro(false);
                    // The read-back after removal confirms that the timestamp is really gone.
                    // Otherwise the next onResume() would run the whole expiry again.
                    OTLManager.getInstance().getSettingsStore().remove("keyPrefA24hPT");
                    if (OTLManager.getInstance().getSettingsStore().getLong("keyPrefA24hPT", 0L) != 0) {
                        // removing the key did not clear it, so set it to 0
                        OTLManager.getInstance().getSettingsStore().storeLong("keyPrefA24hPT", 0L);
                        long mustBe0 = OTLManager.getInstance().getSettingsStore().getLong("keyPrefA24hPT", 0L);
                        LogUtils.logWarning(TAG, "Can't removePref KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START, " +
                                "setting it to 0 instead. mustBe0=" + mustBe0 + " (must be 0)");
                    }
                    // The services started as Pro are stopped, and Pro-only preferences are reset
                    // to defaults before the restart, so the free app does not start with pro settings.
                    stopRunningServices();
                    otlManager.resetPreferencesToDefaults();

                    // The restart happens only when the user confirms this dialog. Until then Pro
                    // is already off in OTLManager, and the preferences are already reset.
                    DialogUtil.showMessageDialog(getContext(),
                            getString(R.string.watch_reward_video_for_pro_over_header),
                            getString(R.string.watch_reward_video_for_pro_over),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    restartApp();
                                }
                    });

                } else {
                    LogUtils.logDebug(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree hours="
                            + hours + " minutes=" + minutes +
                            " elapsed since goingProFor24h on timestampProGranted=" + timestampProGranted + " for free. Doing nothing..");
                }
            } else {
                LogUtils.logDebug(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree " +
                        "nothing to do..");
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree - " +
                    "error " + ex.getMessage(), ex);
        }
    }

    // SOME FREQUENTLY USED UTILS
    private void copyAddress() {
        // The clipboard receives the full share text from buildShareText(), with the same false
        // flag the SMS path uses, rather than the label text.
        if (locationInfo == null) {
            showNoLocationMessage();
            return;
        }

        ClipboardManager clipboard = (android.text.ClipboardManager) getContext().
                getSystemService(Context.CLIPBOARD_SERVICE);
        String shareText = otlManager.buildShareText(locationInfo, getContext(), false);
        clipboard.setText(shareText);

        Toast.makeText(getContext(), R.string.copied_addr_to_clipboard,
                Toast.LENGTH_SHORT).show();
    }

    private void copyCoordinates() {
        if (locationInfo == null) {
            showNoLocationMessage();
            return;
        }

        ClipboardManager clipboard = (android.text.ClipboardManager) getContext().
                getSystemService(Context.CLIPBOARD_SERVICE);
        // Latitude and longitude are each passed to GeoMath.roundDouble with 5 places and
        // ROUND_HALF_UP, then joined as "lat,lng". The copied string is also shown in the
        // confirmation message.
        String loc = ""+
                GeoMath.roundDouble(locationInfo.getLocation().getLatitude(), 5, BigDecimal.ROUND_HALF_UP) + "," +
                GeoMath.roundDouble(locationInfo.getLocation().getLongitude(), 5, BigDecimal.ROUND_HALF_UP);
        clipboard.setText(loc);

        DialogUtil.showMessage(getContext(), getString(R.string.copied_loc_to_clipboard, loc));
    }

    /**
     * Schedules SplashActivity through AlarmManager one second from now, then finishes the current
     * activity, so the app starts again with the new Pro state. FLAG_CANCEL_CURRENT cancels any
     * existing PendingIntent with the same request code before creating this one, so only the
     * newest one is live.
     */
    private void restartApp() {
        Intent mStartActivity = new Intent(getActivity(), SplashActivity.class);
        int mPendingIntentId = 5456136;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), mPendingIntentId,
                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        getActivity().finish();
    }

    @AfterPermissionGranted(1)
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void doSingleLocationUpdate() {

        LogUtils.logDebug(TAG, "doSingleLocationUpdate()");
        try {
            if (isLocationPermissionGranted()) {
                // requestSingleUpdate first appeared in Gingerbread. Older devices return here,
                // and the NoSuchMethodError catch below covers a platform that lacks the method
                // anyway.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                    return;
                // Add a listener for GPS and Network position updates

                if (locationListener != null) {
                    List<String> providers = locationManager.getAllProviders();
                    LogUtils.logDebug(TAG, "Adding location update listener for GPS/network. " +
                            "Providers: " + providers);
                    boolean enabled = false;

                    if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null &&
                            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // A null looper makes the fix arrive on the calling thread's looper, which
                        // here is the main thread, so plotLocation() can touch views directly.
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
                        enabled = true;
                    } else if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null &&
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
                        enabled = true;
                    }

                    if (enabled)
                        Toast.makeText(getContext(), R.string.single_location_update_toast, Toast.LENGTH_SHORT).show();
                    else {
                        // Reached when neither provider is present and enabled. Unlike
                        // refreshLocation(), this leaves the address label as it is.
                        Toast.makeText(getContext(), R.string.must_enable_gps, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Permission can be revoked after the listener was built, so it is checked again
                // on every tap.
                requestLocationPermission();
            }
        } catch (NoSuchMethodError ex) {
            LogUtils.logWarning(TAG, "Method not found: " + ex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers continuous updates from every provider that is present and enabled, GPS and
     * network together, with a 5000 ms minimum interval and a 10 m minimum distance. It returns at
     * once while locationAccessible is false. With access but no enabled provider, it shows a
     * toast and puts the enable-GPS text in the address label. onPause() removes these
     * registrations.
     */
    private void refreshLocation() {
        // Add a listener for GPS and Network position updates
        try {
            LogUtils.logWarning(TAG, "refreshLocation() locationAccessible=" +
                    locationAccessible + ", locationFirstInit=" + locationFirstInit);

            if (!locationAccessible)
                return;

            // Permission can be withdrawn while the app is in the background, after
            // locationAccessible was set, so it is checked again on each resume.
            if (isLocationPermissionGranted()) {
                if (locationListener != null) {
                    List<String> providers = locationManager.getAllProviders();
                    LogUtils.logDebug(TAG, "Adding location update listener for GPS/network. " +
                            "Providers: " + providers);
                    boolean enabled = false;

                    if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null &&
                            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Both providers report to the same listener, so plotLocation() receives
                        // fixes from whichever provider delivers, and the newest one wins.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
                        enabled = true;
                    }
                    if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null &&
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
                        enabled = true;
                    }

                    if (!enabled) {
                        DialogUtil.showToast(getContext(), getString(R.string.must_enable_gps));
                        addressView.setText(R.string.please_enable_gps);
                    }
                }
            } else {
                requestLocationPermission();
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "refreshLocation ex=" + ex.getMessage(), ex);
        }

    }

    /**
     * Offers e-mail, SMS and removal for one saved contact, with choice indexes that follow the
     * items array. E-mail goes to the contact's label and SMS to its value. These are the same
     * fields that showContactDialog() shows as e-mail and phone. A null item returns before any
     * dialog is built.
     */
    private void showContactMenu(final ServiceItem item) {
        pendingContact = item;
        if (pendingContact == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        final CharSequence[] items = {getResources().getString(R.string.send_email),
                getResources().getString(R.string.send_sms),
                getResources().getString(R.string.details_remove)};

        builder.setTitle(pendingContact.getKey());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        try {
                            String msg = otlManager.buildShareText(locationInfo, getContext(), true);
                            if (locationInfo == null) {
                                showNoLocationMessage();
                                return;
                            }
                            // A contact without a label has no e-mail address, so only a toast is
                            // shown.
                            if (pendingContact.hasLabel())
                                otlManager.sendEmail(pendingContact.getLabel(), null, msg, getActivity(),
                                        false, true);
                            else
                                DialogUtil.showToast(getContext(), getString(R.string.contact_has_no_email));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            String msg = otlManager.buildShareText(locationInfo, getContext(), false);
                            if (locationInfo == null) {
                                showNoLocationMessage();
                                return;
                            }
                            otlManager.openSms(pendingContact.getValue(), msg, getActivity());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            // Removal goes through the confirmation dialog in remove mode rather
                            // than deleting the contact at once.
                            selectedContact = pendingContact;
                            showContactDialog(false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        OTLManager.getInstance().logEvent("share", "position_share_with_contact",
                OTLManager.getInstance().getAccountType(), null);
    }

    /**
     * TextToSpeech calls this when an engine built with this listener finishes starting. On
     * success it uses the default locale if it is supported at any level, and English otherwise.
     * On Jelly Bean and newer, English must be exactly LANG_AVAILABLE, or the data check runs
     * under request code 2 and nothing is spoken yet. Pitch and rate of 1 are the normal values.
     * The address is spoken at once, which is how the first speak request completes.
     */
    @Override
    public void onInit(int status) {

        LogUtils.logDebug(TAG, "TextToSpeech onInit: " + status);

        if (status == TextToSpeech.SUCCESS) {

            // Set before the language choice, so even when the data check is started below, a
            // later speakLocation() on Jelly Bean and newer speaks with whatever language the
            // engine has.
            ttsReady = true;

            int result = tts.isLanguageAvailable(locale);

            LogUtils.logInfo(TAG, "TTS language available " + locale + " = " + result);

            if (result == TextToSpeech.LANG_AVAILABLE
                    || result == TextToSpeech.LANG_COUNTRY_AVAILABLE
                    || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                tts.setLanguage(locale);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (tts.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
                        tts.setLanguage(Locale.ENGLISH);
                    } else {
                        Intent checkIntent = new Intent();
                        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                        startActivityForResult(checkIntent, 2);
                        return;
                    }
                } else {
                    tts.setLanguage(Locale.ENGLISH);
                }

            }

            tts.setPitch(1);
            tts.setSpeechRate(1);
            speakAddress();

        } else {
            ttsReady = false;
            LogUtils.logInfo(TAG, "Failure: TextToSpeech instance tts was not properly initialized");
        }
    }

    /**
     * Speaks whatever the address label shows, including status texts such as the resolving or
     * not-resolved strings, with newlines turned into commas.
     */
    private void speakAddress() {
        // Speakable address
        String text = addressView.getText().toString().replace("\n", ", ");
        LogUtils.logDebug(TAG, "text to say: " + text);

        speak(text, true);
    }

    /**
     * When flush is true, QUEUE_FLUSH drops anything still queued and speaks this text now. When
     * it is false, QUEUE_ADD appends the text after the queued speech. Before onInit() reports
     * success, the call only logs.
     */
    public void speak(String text, boolean flush) {
        if (ttsReady) {
            if (flush)
                this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            else
                this.tts.speak(text, TextToSpeech.QUEUE_ADD, null);

        } else {
            LogUtils.logInfo(TAG, "Failure: TextToSpeech instance tts was not properly initialized");
        }
    }

    /**
     * One dialog serves both flows on selectedContact. In add mode it shows spinners of the picked
     * contact's phone numbers (getItems) and e-mail addresses (getOtherItems), and saves a new
     * ServiceItem built from the selections. In remove mode it shows the stored phone and e-mail
     * as plain text, and OK deletes the contact. In both modes the contact buttons are rebuilt
     * afterwards.
     */
    private void showContactDialog(boolean add) {
        final Dialog dialog = new Dialog(getContext(), R.style.OTLDialogStyle);
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // requestFeature must run before setContentView, or the platform throws. setLayout is
        // applied after the content is set, so that the full-width size takes effect.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.contact_details);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView labelContactName = (TextView) dialog.findViewById(R.id.label_name);
        labelContactName.setText(selectedContact.getKey());

        final Spinner phoneSpinner = (Spinner) dialog.findViewById(R.id.spinner_phone);
        final Spinner emailSpinner = (Spinner) dialog.findViewById(R.id.spinner_email);
        TextView phone = (TextView) dialog.findViewById(R.id.label_phone_value);
        TextView email = (TextView) dialog.findViewById(R.id.label_email_value);


        if (add) {
            phone.setVisibility(View.GONE);
            email.setVisibility(View.GONE);

            ArrayAdapter<String> phoneAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, selectedContact.getItems());
            phoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            phoneSpinner.setAdapter(phoneAdapter);

            ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, selectedContact.getOtherItems());
            emailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            emailSpinner.setAdapter(emailAdapter);
        } else {
            phoneSpinner.setVisibility(View.GONE);
            emailSpinner.setVisibility(View.GONE);
            phone.setText(selectedContact.getValue());
            email.setText(selectedContact.getLabel());
        }


        Button cancel = (Button) dialog.findViewById(R.id.btn_contact_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.btn_contact_ok);
        // The same OK button adds in one mode and removes in the other, so its label is set to
        // match the mode.
        if (add)
            ok.setText(R.string.ok);
        else
            ok.setText(R.string.remove);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (add) {
                    String name = selectedContact.getKey();
                    String phone = (String) phoneSpinner.getSelectedItem();
                    String email = (String) emailSpinner.getSelectedItem();
                    LogUtils.logDebug(TAG, "name: " + name + ", phone: " + phone + ", email: " + email);
                    // The new item keeps the picked contact's title. getSelectedItem() returns
                    // null for an empty spinner, so a contact without a phone or an e-mail is
                    // stored with null in that slot.
                    ServiceItem item = new ServiceItem(name, phone, email);
                    item.setTitle(selectedContact.getTitle());
                    otlManager.addContact(item, getContext());
                } else {
                    otlManager.removeContact(selectedContact, getContext());
                }
                dialog.dismiss();
                // The container is rebuilt after the store changes, so the add button and the
                // upgrade label reflect the new count.
                refreshContacts();
                contactsContainer.invalidate();
            }
        });

        dialog.show();
    }

    /**
     * Rebuilds the contact area from the stored list. It adds one button per contact that opens
     * its menu, and an add button while the count is below getMaxAccessGroups(). When Pro is off
     * and the FlavorConfig.flavor check passes, it also adds a reward-video button and shows the
     * upgrade label once the limit is reached. For example, with a limit of 3 and 3 stored
     * contacts, a free user sees three contact buttons, no add button and the upgrade label.
     */
    private void refreshContacts() {
        // Clearing first stops repeated calls, such as those after a contact is added or removed,
        // from adding duplicate buttons.
        contactsContainer.removeAllViews();
        ArrayList<ServiceItem> contacts = otlManager.loadContacts(getContext());
        for (final ServiceItem contact : contacts) {
            Button view = new Button(getContext());
            view.setText(contact.getKey());
            view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_contact),
                    null, null, null);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            contactsContainer.addView(view);

            // The layout params exist only after addView(), which assigns the container's default
            // LinearLayout params, so the bottom margin is set after adding.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.bottomMargin = DialogUtil.dpToPx(getContext(), 1);

            view.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    LogUtils.logDebug(TAG, "Button clicked: " + contact.getKey());
                    showContactMenu(contact);

                }
            });
        }

        if (contacts.size() < otlManager.getMaxAccessGroups()) {
            Button view = new Button(getContext());
            view.setText(R.string.contact);
            view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_add_contact),
                    null, null, null);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            view.setGravity(Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);
            contactsContainer.addView(view);
            view.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    LogUtils.logDebug(TAG, "Button clicked: new contact");
                    addNewContact();
                }
            });
        }

        // Each refresh for a non-Pro user starts a new ad load and adds a new reward button. The
        // earlier button was dropped by removeAllViews() above.
        if (!otlManager.isPro() && FlavorConfig.flavor != "generic_free_only") {

            loadRewardedAd();

            rewardButton = new Button(getContext());
            rewardButton.setText(R.string.watch_reward_video_for_pro_button_text);
            rewardButton.setCompoundDrawablesWithIntrinsicBounds(getResources().
                            getDrawable(R.drawable.ic_gopro_for_24h),
                    null, null, null);
            rewardButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            rewardButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            contactsContainer.addView(rewardButton);
            rewardButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    LogUtils.logDebug(TAG, "Button clicked: view reward video to go pro for one day");

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setTitle(R.string.watch_reward_video_for_pro_header);
                    alertDialog.setMessage(R.string.watch_reward_video_for_pro_text);
                    alertDialog.setNegativeButton(R.string.btn_maybe_later, null);
                    alertDialog.setPositiveButton(R.string.watch_reward_video_for_pro_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the ad has not finished loading, the tap is only logged,
                                    // and the dialog closes without showing anything.
                                    if (rewardedAd.isLoaded()) {
                                        RewardedAdCallback adCallback = new RewardedAdCallback() {
                                            @Override
                                            public void onRewardedAdOpened() {
                                                // Ad opened.
                                                OTLManager.getInstance().logEvent("ads", "watch_reward_video_clicked",
                                                        OTLManager.getInstance().getAccountType(), null);
                                            }

                                            @Override
                                            public void onRewardedAdClosed() {
                                                // Ad closed.
                                                OTLManager.getInstance().logEvent("ads", "watch_reward_video_closed",
                                                        OTLManager.getInstance().getAccountType(), null);
                                            }

                                            @Override
                                            public void onUserEarnedReward(RewardItem reward) {
                                                try {
                                                    LogUtils.logInfo(TAG,
                                                            "onUserEarnedReward! currency: " + reward.getType() +
                                                                    "  amount: " + reward.getAmount());

                                                    // Pro is granted by storing the current epoch
                                                    // milliseconds under keyPrefA24hPT and switching Pro
                                                    // on. checkFreeProExpiry() measures the 24 hours
                                                    // from this timestamp on each onResume().
                                                    long timestampIsMillis = System.currentTimeMillis();

                                                    // enable pro features for 24 hours
                                                    OTLManager.getInstance().getSettingsStore().storeLong("keyPrefA24hPT", timestampIsMillis); // epoch
                                                    OTLManager.getInstance().setPro(true);

                                                    OTLManager.getInstance().logEvent("ads", "watch_reward_video_rewarded",
                                                            OTLManager.getInstance().getAccountType(), Long.valueOf(reward.getAmount()));

                                                    otlManager.logSharedPreferences();

                                                    // The restart offered by this dialog lets the whole
                                                    // app start again with Pro on. Errors while saving
                                                    // are only logged, so a failed grant shows no
                                                    // message.
                                                    DialogUtil.showMessageDialog(getActivity(),
                                                            getString(R.string.watch_reward_video_for_pro_granted_header),
                                                            getString(R.string.watch_reward_video_for_pro_granted),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    restartApp();
                                                                }
                                                            });

                                                } catch (Exception ex) {
                                                    LogUtils.logError(TAG, "onRewarded - error saving prefs? " + ex.getMessage(), ex);
                                                }
                                            }

                                            @Override
                                            public void onRewardedAdFailedToShow(int errorCode) {
                                                // Ad failed to display.
                                            }
                                        };
                                        // The started event is logged right after show() is
                                        // called. The opened, closed and rewarded events come
                                        // later, through the callback above.
                                        rewardedAd.show(getActivity(), adCallback);

                                        OTLManager.getInstance().logEvent("ads", "watch_reward_video_started",
                                                OTLManager.getInstance().getAccountType(), null);
                                    } else {
                                        LogUtils.logDebug("TAG", "The rewarded ad wasn't loaded yet.");
                                    }
                                }
                            });
                    alertDialog.setCancelable(true);
                    alertDialog.create().show();
                }
            });

        }

        // The upgrade label needs the count to have reached the limit. It therefore never appears
        // together with the add button, which needs the count to be below it.
        if (!otlManager.isPro() && FlavorConfig.flavor != "generic_free_only"
                && contacts.size() >= otlManager.getMaxAccessGroups()) {
            upgradeContactsView.setVisibility(View.VISIBLE);
            upgradeContactsView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    syncContacts(v);
                }
            });
        } else {
            upgradeContactsView.setVisibility(View.GONE);
        }
    }

    /**
     * Shares a link to the map URL, with the summary as its quote. The dialog and the callback
     * manager are created on first use and then reused, and onActivityResult() forwards results to
     * that manager so that the callbacks fire.
     */
    private void publishToFacebook() {

        String msg = otlManager.buildShareSummary(locationInfo, getContext(), true);
        String url = otlManager.buildMapUrl(locationInfo, getContext());
        String imgUrl = otlManager.buildStaticMapUrl(locationInfo, getContext());

        LogUtils.logDebug(TAG, "facebookQuote=" + msg + ", url=" + url +
                ", imgUrl=" + imgUrl);

        if (shareDialog == null) {
            LogUtils.logDebug(TAG, "publishLocationWithLinkToFacebook called " +
                    "for the first time - init fbShareDialog");
            callbackManager = CallbackManager.Factory.create();

            // The dialog is bound to this fragment, so share results come back through this
            // fragment's onActivityResult().
            shareDialog = new ShareDialog(this);

            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    LogUtils.logDebug(TAG, "Facebook Share SUCCESS " + result.toString());
                }

                @Override
                public void onCancel() {
                    LogUtils.logDebug(TAG, "Facebook Share onCancel");
                }

                @Override
                public void onError(FacebookException exception) {
                    LogUtils.logErrorMessage(TAG, "Facebook Share ERROR " + exception.getMessage());
                    exception.printStackTrace();
                }
            });
        }

        // When the dialog cannot show link content, only an error is logged, and the user sees
        // nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .setQuote(msg)
                    .build();
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            LogUtils.logErrorMessage(TAG, "Facebook Share ERROR " +
                    "fbShareDialog.canShow(ShareLinkContent.class) is false");
        }
    }

    /**
     * Opens the system contact picker. The result comes back under request code 1. Without the
     * contacts permission, requestReadContactsPermission() runs instead.
     */
    @AfterPermissionGranted(4)
    private void addNewContact() {
        if (isReadContactsPermissionGranted()) {

            try {
                // The picker result comes back in onActivityResult() under code 1, which reads the
                // row and opens the add dialog.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 1);
            } catch (Exception ex) {
                DialogUtil.showMessageDialog(getContext(), getString(R.string.error),
                        "Cannot open contacts. [" + ex.getLocalizedMessage() + "]");
            }

            // The event is logged even when the picker failed to open and the error dialog was
            // shown.
            OTLManager.getInstance().logEvent("share",
                    "position_add_contact",
                    OTLManager.getInstance().getAccountType(), null);
        } else {
            requestReadContactsPermission();
        }
    }

    /**
     * Turns the picked row into selectedContact and opens the dialog in add mode.
     * onActivityResult() has already moved the cursor to its first row.
     */
    private void onContactPicked(Cursor cursor) {
        LogUtils.logDebug(TAG, "contactPicked");
        selectedContact = otlManager.readContact(cursor, getContext());
        showContactDialog(true);
    }

    private void openCoronaMap() {
        // Without a connection, only a message is shown, and no screen opens.
        if (!NetUtils.isInternetConnected(getContext())) {
            DialogUtil.showMessageDialog(getContext(), null,
                    getString(R.string.no_internet_connection_no_function));
            return;
        }
        Intent i = new Intent(getContext(), WebViewActivity.class);
        i.putExtra("url", "https://app-content.example/1/map/");
        i.putExtra("agid", 1);
        // WebViewActivity receives the page URL, an agid of 1 and the green main colour as extras.
        // openProtectMe() passes the same agid and colour.
        i.putExtra("mainColor", getContext().getColor(R.color.content_green_basic));
        OTLManager.getInstance().logEvent("corona",
                "position_corona_map",
                OTLManager.getInstance().getAccountType(), null);
        startActivity(i);
    }

    /**
     * Three gates run in order. A non-Pro user is sent toward the upgrade screen, a Pro user
     * without isSubscribed2() toward the subscribe screen, and without internet a message is
     * shown. Only past all three does the web page open. The analytics event is logged before the
     * gates, so blocked attempts are counted too.
     */
    private void openProtectMe() {
        OTLManager.getInstance().logEvent("corona",
                "position_corona_protect_me",
                OTLManager.getInstance().getAccountType(), null);

        if (!OTLManager.getInstance().isPro()) {
            AlertDialogs.showYesNoAlert(getContext(),
                    getString(R.string.upgrade_to_ultimate_button),
                    getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_free),
                    true,
                    getString(R.string.btn_info_upgrade),
                    getString(R.string.btn_maybe_later),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OTLManager.getInstance().openUpgradeActivity(getActivity());
                        }
                    }, null);
            return;
        }

        if (!OTLManager.getInstance().isSubscribed2()) {
            AlertDialogs.showYesNoAlert(getContext(),
                    getString(R.string.upgrade_to_ultimate_button),
                    getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_pro),
                    true,
                    getString(R.string.btn_info_upgrade),
                    getString(R.string.btn_maybe_later),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OTLManager.getInstance().openSubscribeActivity(getActivity());
                        }
                    }, null);
            return;
        }

        if (!NetUtils.isInternetConnected(getContext())) {
            DialogUtil.showMessageDialog(getContext(), null,
                    getString(R.string.no_internet_connection_no_function));
            return;
        }
        Intent i = new Intent(getContext(), WebViewActivity.class);

        // The template's ${a} placeholder becomes "1" and ${u} becomes the mobile user id. While
        // service 1001 runs, the finder parameters are appended, and every "create" in the
        // resulting string is replaced with "edit".
        String baseUrl = "https://app-content.example/content/${a}/${u}/create?p=3"
                .replace("${a}", "1")
                .replace("${u}", OTLManager.getInstance().getMobileUserId());
        // switch to the edit page when the service is already running
        if (OTLManager.getInstance().isServiceRunning(1001)) {

            String sharingParams = NetUtils.getFinderParamsUrlParam(false);
            if (sharingParams != null) {
                baseUrl += sharingParams;
            }
            // The replace runs after the parameters are appended, so it applies to the whole URL,
            // appended text included.
            baseUrl = baseUrl.replace("create", "edit");
        }

        i.putExtra("url", baseUrl);
        i.putExtra("agid", 1);
        i.putExtra("mainColor", getContext().getColor(R.color.content_green_basic));
        startActivity(i);
    }

    /**
     * Opens an e-mail with no recipient and the share text built with the true flag. The contact
     * menu's e-mail option sends the same text to the contact's label.
     */
    public void sendEmail(View view) {

        try {
            if (locationInfo == null) {
                showNoLocationMessage();
                return;
            }
            String msg = otlManager.buildShareText(locationInfo, getContext(), true);
            otlManager.sendEmail(null, null, msg, getActivity(), false, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            otlManager.showError(getContext(), ex);
        }

    }

    private void openMaps() {

        if (locationInfo == null) {
            showNoLocationMessage();
            return;
        }

        String uri;
        double latitude = locationInfo.getLocation().getLatitude();
        double longitude = locationInfo.getLocation().getLongitude();
        // The raw double values are joined by a comma with no rounding, for example 48.2 and 16.37
        // become q=48.2,16.37. If no app can handle the ACTION_VIEW intent, the exception is shown
        // as an error.
        uri = "https://maps.google.com/maps?q=" + latitude + "," + longitude;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(uri)));
        } catch (Exception ex) {
            ex.printStackTrace();
            otlManager.showError(getContext(), ex);
        }
    }

}
