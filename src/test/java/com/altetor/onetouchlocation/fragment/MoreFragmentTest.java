/*
 * Drives the More tab of the main screen under Robolectric. Each test goes from the launcher
 * through SplashActivity into BottomNavigationActivity, clicks a More button, then checks the
 * intent, dialog, toast or label that follows. Store purchases come from
 * IabHelper.setTestPurchase, which the offer screens read when they are built. restorePurchase
 * sets it only around one screen's setup, and tearDown clears it. leaveAndReturn stops the main
 * screen while another screen does its work and then resumes it, so the assertions after it see
 * the main screen as it looks once back in front. The two tests that start StandInServer read its
 * tracking users map, keyed by the mobile user id, to check which tier and token the app reported.
 */
package com.altetor.onetouchlocation.fragment;

import com.altetor.onetouchlocation.Await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.BottomNavigationActivity;
import com.altetor.onetouchlocation.activity.InfoActivity;
import com.altetor.onetouchlocation.activity.SettingsActivity;
import com.altetor.onetouchlocation.activity.SplashActivity;
import com.altetor.onetouchlocation.activity.SubscribeActivity;
import com.altetor.onetouchlocation.activity.UpgradeToProActivity;
import com.altetor.onetouchlocation.billing.google.IabHelper;
import com.altetor.onetouchlocation.billing.google.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import stubserver.StandInServer;
import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    /**
     * Robolectric's application for the running test; its package manager, granted permissions and
     * system services are the ones the screens under test use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Singleton read after purchases to check the tier; it is shared by every test in the class.
     */
    private final OTLManager manager = OTLManager.getInstance();
    /**
     * Set by startOnMoreTab and stays null until then; leaveAndReturn drives the main screen's
     * lifecycle through it.
     */
    private ActivityController<BottomNavigationActivity> controller;
    private BottomNavigationActivity main;

    /**
     * Assigned only by the tests that start StandInServer, which is why tearDown checks it for
     * null.
     */
    private TrackingServer server;

    /**
     * Clears the reported purchase so the next test's offer screens start with the store reporting
     * nothing.
     */
    @After
    public void tearDown() {
        IabHelper.setTestPurchase(null);
        if (server != null) {
            // the stand-in server lives as long as the JVM: leave it as other tests expect it
            server.users.clear();
        }
    }

    /** Launcher -> main screen on the More tab (tab extra 3). */
    private void startOnMoreTab() {
        // The package's launcher intent, as the home screen would send it, plus the tab extra.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("tab", 3);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // the host creates the manifest's providers as the process starts (Facebook's initialises its SDK)
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".FacebookInitProvider").close();
        // setup() runs create, start and resume, so the More tab is laid out before any click.
        controller = Robolectric.buildActivity(BottomNavigationActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        // Runs work the screens posted during startup so the first assertions see their final
        // state.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Unlike Runnable, a Step may throw a checked exception, which lambdas calling restorePurchase
     * need.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** The main screen goes to the background while another screen is shown, and comes back. */
    private void leaveAndReturn(Step onOtherScreen) throws Exception {
        // The activity has to be stopped first, because restart() only follows stop in the
        // lifecycle; then resume shows it again.
        controller.pause().stop();
        onOtherScreen.run();
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles the main looper after the click so that posted handlers, dialogs and started
     * activities are in place for the next assertion.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds a purchase from the item type and a JSON body holding the product id, a fixed
     * purchase time and the token "token-" plus the sku. Job 3 compares the server's
     * subscriptionToken against that token.
     */
    private static Purchase purchase(String itemType, String sku) throws Exception {
        return new Purchase(itemType, "{\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"token-" + sku + "\"}");
    }

    /** The store reports the test's own purchase; opening the offer screen restores it, as after a reinstall. */
    private static void restorePurchase(Class<? extends Activity> screen, String itemType, String sku) throws Exception {
        IabHelper.setTestPurchase(purchase(itemType, sku));
        Robolectric.buildActivity(screen).setup();
        IabHelper.setTestPurchase(null);
    }


    @Test
    public void job1SettingsOfAProUserShowOnThePositionTabAndInTheEmail() throws Exception {
        // Pro is restored before the app starts, so the settings button opens SettingsActivity
        // instead of the Pro-only dialog that the free-user test checks.
        restorePurchase(UpgradeToProActivity.class, IabHelper.ITEM_TYPE_INAPP, UpgradeToProActivity.SKU_PRO);
        // Granted before start so the Position tab can receive the simulated fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startOnMoreTab();
        click(R.id.buttonMoreSettings);
        // Settings is started with a plain startActivity, not for a result, which is why it
        // appears as the next started activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The preferences are changed while the main screen is stopped, so they are already stored
        // when it resumes.
        leaveAndReturn(() -> {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
            ((ListPreference) settings.findPreference("PREF_DISPLAY_DEGREES")).setValue("dms");
            ((ListPreference) settings.findPreference("PREF_DISPLAY_MEASUREMENT")).setValue("imperial");
            ((EditTextPreference) settings.findPreference("PREF_EMAIL_SUBJECT")).setText("Here I am");
            ((EditTextPreference) settings.findPreference("PREF_EMAIL_CC")).setText("cc@mail.example");
            ((EditTextPreference) settings.findPreference("PREF_EMAIL_BCC")).setText("bcc@mail.example");
        });

        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_button_position);
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(16.25);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // The setting is now DMS, so 48.5 shows as 48° plus 0.5 × 60 = 30 minutes and 0 seconds.
        assertEquals(app.getString(R.string.north_short) + " 48° 30' 0\"", text(main, R.id.label_latval));
        // With imperial units, 10 m is 10 / 0.3048 = 32.8 ft, shown rounded as 33.
        assertEquals("33 ft", text(main, R.id.label_accvalMeters));

        click(R.id.btn_email);
        // The started intent carries the mail intent under EXTRA_INTENT, the way a chooser does.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Here I am", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // CC and BCC are string arrays, and each setting becomes the first entry of its array.
        assertEquals("cc@mail.example", email.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        assertEquals("bcc@mail.example", email.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
    }

    @Test
    public void settingsOfAFreeUserLeadToTheUpgradeScreen() {
        startOnMoreTab();
        click(R.id.buttonMoreSettings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.settings_only_pro), shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult upgrade = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UpgradeToProActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        // Request code 15 is used both for startActivityForResult and for the "requestCode" extra.
        assertEquals(15, upgrade.requestCode);
        assertEquals(15, upgrade.intent.getIntExtra("requestCode", 0));
    }

    @Test
    public void job2InfoShowsVersionTierTextAndLinksAndItsUpgradeButtonOpensTheUpgradeScreen() {
        startOnMoreTab();
        click(R.id.buttonMoreInfo);
        // Info is started for a result, so the result code it returns can send the main screen on
        // to the upgrade screen.
        ShadowActivity.IntentForResult forInfo = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InfoActivity.class.getName(), forInfo.intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, forInfo.intent).setup().get();
        // The label reads "Version", then the version name, then the version code in parentheses.
        assertEquals("Version 1.0 (1)", text(info, R.id.label_appversion));
        assertEquals(View.GONE, info.findViewById(R.id.label_appversion_pro_ultimate).getVisibility());
        Spanned infoText = (Spanned) ((TextView) info.findViewById(R.id.label_info1)).getText();
        // The info text holds a URLSpan, and this checks the address of the first one.
        assertEquals("https://mapsite.example", infoText.getSpans(0, infoText.length(), URLSpan.class)[0].getURL());
        info.findViewById(R.id.imageViewCwLogo).performClick();
        assertEquals("http://www.vendor.example/?ref=aotl", shadowOf(info).getNextStartedActivity().getDataString());

        // The Pro-version button finishes Info with result code 10. Passing that result back to
        // the main screen makes it start the upgrade screen with request code 15.
        info.findViewById(R.id.btn_pro_version_info).performClick();
        assertTrue(info.isFinishing());
        assertEquals(10, shadowOf(info).getResultCode());
        shadowOf(main).receiveResult(forInfo.intent, 10, null);
        ShadowActivity.IntentForResult upgrade = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UpgradeToProActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        assertEquals(15, upgrade.requestCode);
    }

    @Test
    public void infoOfProAndUltimateShowsTheTierAndNoUpgradeButton() throws Exception {
        restorePurchase(UpgradeToProActivity.class, IabHelper.ITEM_TYPE_INAPP, UpgradeToProActivity.SKU_PRO);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(app.getString(R.string.info_label_pro), text(info, R.id.label_appversion_pro_ultimate));
        assertEquals(View.GONE, info.findViewById(R.id.btn_pro_version_info).getVisibility());
        // A subscription restored on the subscribe screen raises the tier label from Pro to
        // Ultimate.
        restorePurchase(SubscribeActivity.class, IabHelper.ITEM_TYPE_SUBS, SubscribeActivity.SKU_ULTIMATE);
        info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(app.getString(R.string.info_label_ultimate), text(info, R.id.label_appversion_pro_ultimate));
    }

    @Test
    public void job3UpgradeStaysUnpaidUntilTheStoreReportsAPurchaseThenTheTabShowsTheNewTier() throws Exception {
        server = StandInServer.start().tracking;
        // The key under which the server's users map stores this device's tier and token.
        String user = manager.getMobileUserId();
        startOnMoreTab();
        Button upgrade = main.findViewById(R.id.buttonMoreUpgradeToPro);
        assertEquals(app.getString(R.string.upgrade_to_pro), upgrade.getText().toString());

        // Free -> Pro: the store answers unpaid first, then reports the test's own purchase.
        upgrade.performClick();
        ShadowActivity.IntentForResult forPro = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UpgradeToProActivity.class.getName(), forPro.intent.getComponent().getClassName());
        leaveAndReturn(() -> {
            UpgradeToProActivity screen = Robolectric.buildActivity(UpgradeToProActivity.class, forPro.intent).setup().get();
            // With no test purchase the first buy fails. The status line shows
            // purchase_not_completed filled in with the store's response code and message.
            screen.findViewById(R.id.buttonPurchase).performClick();
            assertFalse(manager.isPro());
            assertEquals(app.getString(R.string.purchase_not_completed, "3: billing unavailable"), text(screen, R.id.textViewPurchaseStatus));
            // The same button succeeds once the store reports the in-app purchase.
            IabHelper.setTestPurchase(purchase(IabHelper.ITEM_TYPE_INAPP, UpgradeToProActivity.SKU_PRO));
            screen.findViewById(R.id.buttonPurchase).performClick();
            assertTrue(manager.isPro());
            assertEquals(app.getString(R.string.pro_version_active), text(screen, R.id.textViewPurchaseStatus));
            // Hands the upgrade screen's result back to the main screen, as if the screen had
            // finished.
            shadowOf(main).receiveResult(forPro.intent, shadowOf(screen).getResultCode(), null);
        });
        // After Pro, the same button offers Ultimate, and the version line names Pro.
        assertEquals(app.getString(R.string.upgrade_to_ultimate_button), upgrade.getText().toString());
        assertTrue(text(main, R.id.tvVersionInfo).contains("Pro"));
        // The server side is checked through Await.until instead of an immediate assertion.
        Await.until(() -> server.users.containsKey(user) && "Pro".equals(server.users.get(user).variant));
        // The purchase set inside the lambda is still reported, so it is cleared here; otherwise
        // the subscribe screen's first buy would not fail.
        IabHelper.setTestPurchase(null);

        // Pro -> Ultimate
        upgrade.performClick();
        // From Pro, the button starts SubscribeActivity with a plain start, not for a result.
        Intent toSubscribe = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), toSubscribe.getComponent().getClassName());
        leaveAndReturn(() -> {
            SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class, toSubscribe).setup().get();
            screen.findViewById(R.id.buttonPurchase).performClick();
            assertFalse(manager.isSubscribed2());
            assertEquals(app.getString(R.string.purchase_not_completed, "3: billing unavailable"), text(screen, R.id.textViewPurchaseStatus));
            IabHelper.setTestPurchase(purchase(IabHelper.ITEM_TYPE_SUBS, SubscribeActivity.SKU_ULTIMATE));
            screen.findViewById(R.id.buttonPurchase).performClick();
            assertTrue(manager.isSubscribed2());
            assertEquals(app.getString(R.string.ultimate_version_active), text(screen, R.id.textViewPurchaseStatus));
        });
        Await.until(() -> ("token-" + SubscribeActivity.SKU_ULTIMATE).equals(server.users.get(user).subscriptionToken));
        // Once the user is Ultimate, the button is disabled and shows the active text.
        assertFalse(upgrade.isEnabled());
        assertEquals(app.getString(R.string.ultimate_version_active), upgrade.getText().toString());
    }

    @Test
    public void aStoreQueryRestoresEachProductOnlyOnItsScreenAndAnEndedSubscriptionDowngrades() throws Exception {
        server = StandInServer.start().tracking;
        String user = manager.getMobileUserId();
        restorePurchase(UpgradeToProActivity.class, IabHelper.ITEM_TYPE_SUBS, SubscribeActivity.SKU_ULTIMATE);
        restorePurchase(SubscribeActivity.class, IabHelper.ITEM_TYPE_INAPP, UpgradeToProActivity.SKU_PRO);
        assertFalse(manager.isPro() || manager.isSubscribed2());
        // With each product on its own screen, both tiers are granted.
        restorePurchase(SubscribeActivity.class, IabHelper.ITEM_TYPE_SUBS, SubscribeActivity.SKU_ULTIMATE);
        restorePurchase(UpgradeToProActivity.class, IabHelper.ITEM_TYPE_INAPP, UpgradeToProActivity.SKU_PRO);
        assertTrue(manager.isPro() && manager.isSubscribed2());
        Await.until(() -> server.users.containsKey(user) && "Ultimate".equals(server.users.get(user).variant));

        // The store no longer reports the subscription: back to Pro, and the server is told.
        Robolectric.buildActivity(SubscribeActivity.class).setup();
        assertFalse(manager.isSubscribed2());
        assertTrue(manager.isPro());
        Await.until(() -> "Pro".equals(server.users.get(user).variant));
    }

    @Test
    public void job4RateOpensTheStorePageOrSaysTheStoreCouldNotOpen() {
        startOnMoreTab();
        click(R.id.buttonMoreRate);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // A VIEW intent for the store's details page of this package.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // With this check on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent. Nothing handles the market link here, so the rate button falls back
        // to the toast.
        shadowOf(app).checkActivities(true);
        click(R.id.buttonMoreRate);
        assertEquals("Could not open Store", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job5RecommendOpensTheFacebookShareDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // granted at install
        startOnMoreTab();
        click(R.id.buttonMoreRecommend);
        assertEquals("com.facebook.FacebookActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The part of the tier line shown in bold. */
    private String boldTier() {
        // The tier word is the first StyleSpan of the line; if the line has no span, the array
        // access throws.
        Spanned line = (Spanned) ((TextView) main.findViewById(R.id.tvVersionInfo)).getText();
        StyleSpan bold = line.getSpans(0, line.length(), StyleSpan.class)[0];
        return line.subSequence(line.getSpanStart(bold), line.getSpanEnd(bold)).toString();
    }

    /**
     * Returns the class name of the activity the description click started.
     */
    private String clickDescription() {
        click(R.id.tvVersionDescription);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void job6TierLineAndDescriptionFollowTheAccount() throws Exception {
        startOnMoreTab();
        TextView description = main.findViewById(R.id.tvVersionDescription);
        assertEquals("Free", boldTier());
        assertTrue(description.getText().toString().startsWith("You use the Free version"));
        assertEquals(UpgradeToProActivity.class.getName(), clickDescription());

        leaveAndReturn(() -> restorePurchase(UpgradeToProActivity.class, IabHelper.ITEM_TYPE_INAPP, UpgradeToProActivity.SKU_PRO));
        assertEquals("Pro", boldTier());
        assertTrue(description.getText().toString().startsWith("You use the Pro version"));
        assertEquals(SubscribeActivity.class.getName(), clickDescription());

        // The Position tab's 24-hour reward stores when it began.
        leaveAndReturn(() -> manager.getSettingsStore().storeLong("keyPrefA24hPT", System.currentTimeMillis()));
        // While the reward timestamp is set, the bold tier reads "Pro (24h)" and the description
        // stays visible.
        assertEquals("Pro (24h)", boldTier());
        assertEquals(View.VISIBLE, description.getVisibility());

        leaveAndReturn(() -> restorePurchase(SubscribeActivity.class, IabHelper.ITEM_TYPE_SUBS, SubscribeActivity.SKU_ULTIMATE));
        assertEquals("Ultimate", boldTier());
        // For Ultimate, the description is hidden.
        assertEquals(View.GONE, description.getVisibility());
    }
}
