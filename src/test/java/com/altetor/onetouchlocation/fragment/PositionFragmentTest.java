/*
 * Drives the Position tab of the main screen under Robolectric. Each test launches through
 * SplashActivity, feeds GPS fixes through the shadow LocationManager, and checks the labels, the
 * clipboard, the started intents, dialogs and text-to-speech. FixedGeocoder replaces the device
 * geocoder for the whole class. Its static address list is reset in setUp and filled by
 * addAddress. One test registers the Contacts provider for the contact picker. The tier is set by
 * writing keyPrefIsPro, keyPrefIsSubs and keyPrefA24hPT straight into the default shared
 * preferences before start(), and several tests call start() more than once to make the app read
 * them again.
 */
package com.altetor.onetouchlocation.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.BottomNavigationActivity;
import com.altetor.onetouchlocation.activity.SplashActivity;
import com.altetor.onetouchlocation.activity.SubscribeActivity;
import com.altetor.onetouchlocation.activity.UpgradeToProActivity;
import com.altetor.onetouchlocation.activity.WebViewActivity;
import com.altetor.onetouchlocation.model.ServiceItem;
import com.altetor.onetouchlocation.service.TrackingService;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The shadows attribute installs FixedGeocoder for every test in the class. The qualifiers fix the
 * screen at 360×640 dp and xhdpi, so layouts and visibilities do not depend on the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PositionFragmentTest.FixedGeocoder.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PositionFragmentTest {

    /** The device geocoder: answers with the addresses a test puts in `addresses`. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, so it is shared by every Geocoder instance and outlives a test; setUp replaces
         * it. Lookups return this same list object, so an address added after start is found by
         * the next lookup.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return addresses;
        }
    }

    /** The contacts provider behind the picker: contact 7 "Ann", one phone number, one e-mail address. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String path = uri.getPath();
            // Columns are chosen by URI path: phone queries get data1, e-mail queries get data1
            // and data2, and any other path gets a contact row of id, display name and
            // has_phone_number.
            MatrixCursor c = new MatrixCursor(path.startsWith("/data/phones") ? new String[]{"data1"}
                    : path.startsWith("/data/emails") ? new String[]{"data1", "data2"}
                    : new String[]{"_id", "display_name", "has_phone_number"});
            // Each query returns exactly one row; the e-mail's type column is "1" and
            // has_phone_number is 1.
            c.addRow(path.startsWith("/data/phones") ? new Object[]{"+43 1 234"}
                    : path.startsWith("/data/emails") ? new Object[]{"ann@example.org", "1"} : new Object[]{"7", "Ann", 1});
            return c;
        }

        /**
         * Returning true marks the provider as loaded. The write methods below do nothing, since
         * the picker only reads.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store that setPro and the 24-hour tests write to directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<BottomNavigationActivity> controller;
    private BottomNavigationActivity main;

    @Before
    public void setUp() {
        // A fresh list is needed because the field is static and would otherwise keep addresses
        // from the previous test.
        FixedGeocoder.addresses = new ArrayList<>();
        // AsyncTasks run at once on execute, so an address lookup has finished before start() or
        // click() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Ads load nothing unless a test turns loading on, as the rewarded-ad test does.
        MobileAds.setTestAdsLoad(false);
    }

    /** Launcher -> main screen; the Position tab is the first one. */
    private void start() {
        // Without a tab extra, the main screen opens on its first tab, Position.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // the host creates the manifest's providers as the process starts (Facebook's initialises its SDK)
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".FacebookInitProvider").close();
        controller = Robolectric.buildActivity(BottomNavigationActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /** Starts with location granted and a fix of 48.5 N, 16.25 E. */
    private void startWithFix() {
        // Permissions are granted before start so the tab can listen for location from the
        // beginning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        sendFix(48.5, 16.25);
    }

    /** A GPS fix 30 m accurate, 170 m high. */
    private void sendFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(30f);
        location.setAltitude(170);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
        // carries current timestamps.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the registered listeners; idling lets the labels and the address
        // lookup update.
        shadowOf(locationManager()).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void addAddress(String line) {
        Address address = new Address(Locale.US);
        // A single address line. The tab shows it split at its comma onto two lines.
        address.setAddressLine(0, line);
        FixedGeocoder.addresses.add(address);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // performClick also fires on hidden views, so this check makes the test fail if a button
        // is not shown.
        assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void longClickLocation() {
        main.findViewById(R.id.containerMyLocation).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /** The button of the contacts list with this label, or null. */
    private View contactRow(String label) {
        ViewGroup contacts = main.findViewById(R.id.layout_contacts);
        for (int i = 0; i < contacts.getChildCount(); i++) {
            // Every child is read as a TextView, and contentEquals also matches styled text.
            if (label.contentEquals(((TextView) contacts.getChildAt(i)).getText())) {
                return contacts.getChildAt(i);
            }
        }
        return null;
    }

    private void clickContactRow(String label, int item) {
        contactRow(label).performClick();
        ShadowLooper.idleMainLooper();
        // An item of -1 means only the row is clicked and no dialog entry is chosen.
        if (item >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            ShadowLooper.idleMainLooper();
        }
    }

    private void share(int item) {
        click(R.id.btn_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static void clickButton(int which) {
        // `which` is one of the DialogInterface button constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    private String nextStartedClass() {
        return nextStarted().getComponent().getClassName();
    }

    private String clip() {
        // Reads the clipboard's text; this throws if nothing was copied.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    private void setPro(boolean subscribed) {
        // The Pro flag is always set true, and only the subscription follows the argument.
        // commit() writes synchronously, so the next start() reads the new value.
        prefs.edit().putBoolean("keyPrefIsPro", true).putBoolean("keyPrefIsSubs", subscribed).commit();
    }

    @Test
    public void job1LivePositionShowsTheFixAndItsAddress() {
        addAddress("Main Street 1, Springfield");
        startWithFix();
        assertEquals("N 48.5°", text(R.id.label_latval));
        assertEquals("E 16.25°", text(R.id.label_lngval));
        // 30 m is shown in metres and selects the accuracy_4 icon.
        assertEquals("30 m", text(R.id.label_accvalMeters));
        TextView accuracy = main.findViewById(R.id.label_accval);
        assertEquals(R.drawable.accuracy_4, shadowOf(accuracy.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("170 m", text(R.id.label_altval));
        assertEquals("Main Street 1\nSpringfield", text(R.id.lab_addvall));
    }

    @Test
    public void addressLineWithoutPermissionOrWithoutAGeocoderAnswer() {
        start();
        // Without location permission, the address line shows a red hint, and tapping it requests
        // location with request code 1.
        assertEquals(app.getString(R.string.permission_location_tab_position_not_granted_address_info), text(R.id.lab_addvall));
        assertEquals(app.getColor(R.color.content_red), ((TextView) main.findViewById(R.id.lab_addvall)).getCurrentTextColor());
        click(R.id.lab_addvall);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // A second start in the same test, now with a fix. The geocoder list is still empty, so
        // the address is not resolved until an address is added and the line is tapped again.
        startWithFix();
        assertEquals(app.getString(R.string.address_not_resolved), text(R.id.lab_addvall));
        addAddress("Main Street 1, Springfield");
        click(R.id.lab_addvall);
        assertEquals(app.getString(R.string.resolving_address), ShadowToast.getTextOfLatestToast());
        assertEquals("Main Street 1\nSpringfield", text(R.id.lab_addvall));
    }

    /** An empty address answer that comes after the user left the screen is shown without it (slip: a crash). */
    @Test
    public void addressAnswerAfterTheUserLeft() {
        // Lookups are queued instead of run, so the test decides when the geocoder answers.
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        startWithFix();
        TextView address = main.findViewById(R.id.lab_addvall);
        // Runs the last queued lookup, the one for the fix, before the screen is destroyed.
        lookups.get(lookups.size() - 1).run(); // the geocoder answers nothing
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.address_not_resolved), address.getText().toString());
    }

    @Test
    public void coordinateFormatsDegreesDmsMetricFeet() {
        prefs.edit().putString("PREF_DISPLAY_DEGREES", "dms").putString("PREF_DISPLAY_MEASUREMENT", "imperial").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        sendFix(-33.75, -70.5);
        // -33.75 becomes S 33° plus 0.75 × 60 = 45 minutes, and -70.5 becomes W 70° 30'.
        assertEquals("S 33° 45' 0\"", text(R.id.label_latval));
        assertEquals("W 70° 30' 0\"", text(R.id.label_lngval));
        // 30 m / 0.3048 = 98.4 ft, shown as 98; 170 m = 557.7 ft, shown as 558.
        assertEquals("98 ft", text(R.id.label_accvalMeters));
        assertEquals("558 ft", text(R.id.label_altval));
    }

    @Test
    public void job2SingleUpdateAndLongPressToggle() {
        startWithFix();
        click(R.id.containerMyLocation);
        assertEquals(app.getString(R.string.single_location_update_toast), ShadowToast.getTextOfLatestToast());
        // a free user's long press offers the upgrade
        longClickLocation();
        assertEquals(app.getString(R.string.upgrade_to_pro_teaser_position_toggle_location_display), dialogMessage());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(UpgradeToProActivity.class.getName(), nextStartedClass());
        // Declining to upgrade leaves the display in decimal degrees.
        assertEquals("N 48.5°", text(R.id.label_latval));
        // a Pro user's long press switches to DMS and back
        setPro(false);
        longClickLocation();
        assertEquals("N 48° 30' 0\"", text(R.id.label_latval));
        longClickLocation();
        assertEquals("N 48.5°", text(R.id.label_latval));
        // the logo asks for a fix too; with every provider off the user is told to turn one on
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(R.id.imageHeadLogo);
        assertEquals(app.getString(R.string.must_enable_gps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job3CopyCoordinatesAndAddress() {
        start();
        // Called directly, without the looper idle; with no fix, the copy button only shows the
        // no-location dialog.
        main.findViewById(R.id.imageViewCopyCoordinates).performClick();
        assertEquals(app.getString(R.string.currently_no_location), dialogMessage());

        addAddress("Main Street 1, Springfield");
        startWithFix();
        click(R.id.imageViewCopyCoordinates);
        // Coordinates are copied as decimal latitude, a comma and longitude, with no space.
        assertEquals("48.5,16.25", clip());
        assertEquals(app.getString(R.string.copied_loc_to_clipboard, "48.5,16.25"), ShadowToast.getTextOfLatestToast());
        click(R.id.imageViewCopyAddress);
        // The copied address carries a maps link with the comma encoded as %2C.
        assertTrue(clip(), clip().contains("Main Street 1") && clip().contains("https://maps.google.com/maps?q=48.5%2C16.25"));
        assertEquals(app.getString(R.string.copied_addr_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job4ShareSmsEmailMapsAndSpeak() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        addAddress("Main Street 1, Springfield");
        startWithFix();
        // Share entry 0 opens the Facebook share activity. Its quote joins the address, the
        // coordinates and the accuracy with bullets (U+2022).
        share(0);
        Intent facebook = nextStarted();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        Bundle post = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("https://maps.google.com/maps?q=48.5%2C16.25", post.getString("link"));
        assertEquals("Main Street 1, Springfield \u2022 N 48.5° E 16.25° \u2022 Accuracy: 30 m", post.getString("quote"));
        // Entry 1 is a share intent wrapped under EXTRA_INTENT.
        share(1);
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Main Street 1"));

        click(R.id.btn_sms);
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains("q=48.5%2C16.25"));
        click(R.id.btn_email);
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Main Street 1"));
        // The open-in-maps button is hidden for a free user; the next test shows it for Pro.
        assertEquals(View.GONE, main.findViewById(R.id.btn_openmaps).getVisibility());

        // Registers the default locale as available, so the first engine speaks right after init.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        click(R.id.btn_speak);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test calls the init listener itself to finish starting the engine.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Main Street 1, Springfield", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void mapsForProAndTheSpeechDataCheck() {
        setPro(false);
        startWithFix();
        click(R.id.btn_openmaps);
        Intent maps = nextStarted();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The maps intent keeps the comma unencoded, unlike the shared texts.
        assertEquals("https://maps.google.com/maps?q=48.5,16.25", maps.getDataString());

        // no voice for the language: the data check runs; failing it opens the installer, passing it makes a new engine
        click(R.id.btn_speak);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // This test adds no language availability, so nothing is spoken and a voice-data check is
        // started for a result.
        assertNull(shadowOf(first).getLastSpokenText());
        Intent check = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // A failed check starts the voice-data installer.
        shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted().getAction());
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        check = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void job5QuickContactAddUseAndRemove() {
        // Registers the Contacts provider under the contacts authority, so the picker's queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        startWithFix();
        // without READ_CONTACTS the add button asks for it (code 4)
        click(R.id.btn_plus1);
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With READ_CONTACTS granted, the add row starts a pick for a result. Returning contact 7
        // makes the tab query the provider and show the details dialog.
        clickContactRow(app.getString(R.string.contact), -1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        ShadowLooper.idleMainLooper();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Ann", ((TextView) details.findViewById(R.id.label_name)).getText().toString());
        // Confirming the dialog adds the contact as a row in the list.
        details.findViewById(R.id.btn_contact_ok).performClick();
        ShadowLooper.idleMainLooper();

        // In a contact's dialog, entry 1 sends an SMS to the stored phone, entry 0 sends an e-mail
        // to the stored address, and entry 2 shows the details. Confirming the details removes the
        // contact from the list and from storage.
        clickContactRow("Ann", 1);
        Intent sms = nextStarted();
        assertEquals("smsto:+43 1 234", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("q=48.5%2C16.25"));
        clickContactRow("Ann", 0);
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        clickContactRow("Ann", 2);
        details = ShadowDialog.getLatestDialog();
        assertEquals("+43 1 234", ((TextView) details.findViewById(R.id.label_phone_value)).getText().toString());
        details.findViewById(R.id.btn_contact_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(contactRow("Ann"));
        assertEquals(0, OTLManager.getInstance().loadContacts(app).size());
    }

    @Test
    public void contactLimitFreeTwoProFive() {
        setPro(false);
        // Five contacts are stored while Pro; removing the flag afterwards makes the same list
        // load for a free user.
        for (int i = 0; i < 5; i++) {
            OTLManager.getInstance().addContact(new ServiceItem("C" + i, "" + i, null), app);
        }
        prefs.edit().remove("keyPrefIsPro").commit();
        start();
        // Free shows only the first two (C0, C1), and the add row is gone because the free limit
        // is reached.
        assertTrue(contactRow("C1") != null && contactRow("C2") == null);
        assertNull(contactRow(app.getString(R.string.contact)));
        click(R.id.lab_upgrade_contacts);
        assertEquals(UpgradeToProActivity.class.getName(), nextStartedClass());

        setPro(false);
        start();
        // Pro shows all five. The add row is still missing because five is the Pro limit, and the
        // upgrade label is hidden.
        assertTrue(contactRow("C4") != null);
        assertNull(contactRow(app.getString(R.string.contact)));
        assertEquals(View.GONE, main.findViewById(R.id.lab_upgrade_contacts).getVisibility());
    }

    @Test
    public void job6RewardedAdGrants24HoursProAndRestarts() {
        // the stand-in loads no ad unless told: the offer does nothing then
        start();
        // With ad loading off, accepting the offer grants nothing.
        clickContactRow(app.getString(R.string.watch_reward_video_for_pro_button_text), -1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(OTLManager.getInstance().isPro());

        MobileAds.setTestAdsLoad(true);
        start();
        clickContactRow(app.getString(R.string.watch_reward_video_for_pro_button_text), -1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(OTLManager.getInstance().isPro());
        // The reward stores its start time, within 5 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() - prefs.getLong("keyPrefA24hPT", 0)) < 5000);
        assertEquals(app.getString(R.string.watch_reward_video_for_pro_granted), dialogMessage());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertRestartScheduled();
    }

    private void assertRestartScheduled() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent restarts the app through SplashActivity, and the main screen
        // finishes.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void freeProEndsAfter24Hours() {
        // One hour is 3,600,000 ms; the long literal keeps the products below from overflowing
        // int.
        long hour = 3600 * 1000L;
        setPro(false);
        // 23 hours after the reward is still inside the 24-hour window, so the user is Pro and the
        // DMS setting stays.
        prefs.edit().putLong("keyPrefA24hPT", System.currentTimeMillis() - 23 * hour)
                .putString("PREF_DISPLAY_DEGREES", "dms").commit();
        start();
        assertTrue(OTLManager.getInstance().isPro());
        assertEquals("dms", prefs.getString("PREF_DISPLAY_DEGREES", null));

        // tracking started as Pro ends with it: the service and its alarm
        ServiceController<TrackingService> tracking = Robolectric.buildService(TrackingService.class,
                new Intent(app, TrackingService.class).putExtra("agid", 0).putExtra("serviceid", 10)).create().startCommand(0, 1);
        // 24 hours and 60 s after the reward is past the window. The next start stops the tracking
        // service, drops Pro, removes the reward key and the degrees setting, and shows the over
        // dialog.
        prefs.edit().putLong("keyPrefA24hPT", System.currentTimeMillis() - 24 * hour - 60000).commit();
        start();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded by the shadow. destroy() runs the service's own shutdown
        // before the alarms are checked.
        tracking.destroy();
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertFalse(OTLManager.getInstance().isPro());
        assertFalse(prefs.contains("keyPrefA24hPT"));
        assertNull(prefs.getString("PREF_DISPLAY_DEGREES", null));
        assertEquals(app.getString(R.string.watch_reward_video_for_pro_over), dialogMessage());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertRestartScheduled();
    }

    @Test
    public void job7CoronaMapAndProtectMeOpenTheirPages() {
        start();
        click(R.id.btn_content_map);
        Intent map = nextStarted();
        assertEquals(WebViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("https://app-content.example/1/map/", map.getStringExtra("url"));
        // The map page opens in WebViewActivity, with agid 1 and the basic green as its colours.
        assertEquals(1, map.getIntExtra("agid", 0));
        assertEquals(app.getColor(R.color.content_green_basic), map.getIntExtra("mainColor", 0));

        click(R.id.btn_content_protect_me);
        // Free and Pro-only users each get their own Ultimate teaser, and the Pro teaser leads to
        // the subscribe screen.
        assertEquals(app.getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_free), dialogMessage());
        setPro(false);
        click(R.id.btn_content_protect_me);
        assertEquals(app.getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_pro), dialogMessage());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SubscribeActivity.class.getName(), nextStartedClass());

        setPro(true);
        String page = "https://app-content.example/content/1/" + OTLManager.getInstance().getMobileUserId();
        click(R.id.btn_content_protect_me);
        // For a subscriber, the page is the user's own content path with /create and p=3.
        assertEquals(page + "/create?p=3", nextStarted().getStringExtra("url"));
        // with the finder service (1001) running the page switches to edit and carries the finders
        prefs.edit().putString("expl_finder_params", "finder_symptom1").commit();
        // Marks service 1001 as running. Together with the stored finder parameters, this makes
        // the page /edit with an f parameter.
        OTLManager.getInstance().registerRunningService(1001);
        click(R.id.btn_content_protect_me);
        String url = nextStarted().getStringExtra("url");
        assertTrue(url, url.startsWith(page + "/edit?p=3&f="));
    }
}
