/*
 * Hosts the app's main screens behind a bottom navigation bar bound to a NavController, opens the
 * tab given by the intent's "tab" extra, and puts a dot in the tracking and explore tab titles
 * while those services run. onCreate sets the layout, binds the bar to the navigation host, finds
 * the screens container, selects the tab and only then calls initAdMob. onResume calls initAdMob
 * again. Every initAdMob call ends in initScreenSizeDependingOnAdview, which waits for a layout
 * pass and then sets the screens container's bottom margin to the measured height of the
 * bottom-nav-and-ads container, so the screens end above it.
 */
package com.altetor.onetouchlocation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.util.LogUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationActivity extends BaseActivity {
    private final static String TAG = BottomNavigationActivity.class.getSimpleName();
    BottomNavigationView bottomNavigationView;
    NavController navController;
    private FrameLayout screensContainer;
    private LinearLayout bottomNavAdsContainer;
    /**
     * Maps the "tab" extra 0 to 3 to the menu item at that position. For example, tab=2 selects
     * the third item. Any other value, and a missing extra (which reads as 0), leaves the first
     * item.
     */
    private void selectTabFromIntent() {
        int tab = getIntent().getIntExtra("tab", 0);
        int id = bottomNavigationView.getMenu().getItem(0).getItemId();
        switch (tab) {
            case 0:
                id = bottomNavigationView.getMenu().getItem(0).getItemId();
                break;
            case 1:
                id = bottomNavigationView.getMenu().getItem(1).getItemId();;
                break;
            case 2:
                id = bottomNavigationView.getMenu().getItem(2).getItemId();;
                break;
            case 3:
                id = bottomNavigationView.getMenu().getItem(3).getItemId();;
                break;
        }

        LogUtils.logDebug(TAG, "setSelectedItemId  "+id);
        // Selecting the item triggers the listener installed by setupWithNavController, so the
        // NavController moves to that destination. onUpdateUi then refreshes the tab titles for
        // the new state.
        bottomNavigationView.setSelectedItemId(id);
        onUpdateUi();
    }

    @Override
    protected void initScreenSizeDependingOnAdview() {
        LogUtils.logDebug(TAG, "containerAdview initScreenSizeDependingOnAdview()");
        // Any exception here is caught and logged, so a null screensContainer or adContainer, or
        // layout params that are not ConstraintLayout ones, only skips the margin adjustment.
        try {
            bottomNavAdsContainer = findViewById(R.id.containerBottomNavAds);
            final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) screensContainer.getLayoutParams();

            // These heights are read only for the log. Before the first layout pass they can be 0,
            // which is why the margin is set later, in the layout listener.
            int lbHeight = bottomNavAdsContainer.getHeight();
            int lbHeightMeasured = bottomNavAdsContainer.getMeasuredHeight();

            int abHeight = adContainer.getHeight();
            int abHeightMeasured = adContainer.getMeasuredHeight();

            int bnvHeight = bottomNavigationView.getHeight();
            int bnvHeightMeasured = bottomNavigationView.getMeasuredHeight();

            LogUtils.logDebug(TAG, "containerAdview containerBottomNavAds hm="+lbHeightMeasured+" h="+lbHeight+" containerAdview h="+abHeight+" hm="+abHeightMeasured+" bottomNavigationView hm="+bnvHeightMeasured+" h="+bnvHeight);

            ViewTreeObserver vto = bottomNavAdsContainer.getViewTreeObserver();
            // Adding a listener to an observer that is no longer alive throws
            // IllegalStateException, so the check comes first.
            if (vto.isAlive()) {

                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Measured after layout. For example, a container measured at 168 px gives
                        // the screens container a bottom margin of 168 px.
                        int lbHeightMeasured = bottomNavAdsContainer.getMeasuredHeight();
                        params.setMargins(0,0,0, lbHeightMeasured);
                        screensContainer.setLayoutParams(params);

                        int clHeight = screensContainer.getHeight();
                        int clHeightMeasured = screensContainer.getMeasuredHeight();
                        LogUtils.logDebug(TAG, "containerAdview containerScreens h=" + clHeight + " hm=" + clHeightMeasured);

                            // The observer is fetched again because the one captured earlier may
                            // no longer be alive. Removing the listener makes it run once per
                            // initScreenSizeDependingOnAdview call, and since every resume calls
                            // initAdMob, each resume adds a new one-shot listener.
                            ViewTreeObserver obs = bottomNavAdsContainer.getViewTreeObserver();
                            obs.removeOnGlobalLayoutListener(this);

                    }
                });
            }

        }
        catch (Exception ex) {
            LogUtils.logError(TAG, "initScreenSizeDependingOnAdview ex ", ex);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_navigation);
        bottomNavigationView = findViewById(R.id.bottomNavigationView);

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.

        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_button_position,
                R.id.navigation_button_tracking,
                R.id.navigation_button_explore,
                R.id.navigation_button_more)
                .build();

        // Requires R.id.fragmentContainerScreens to hold a navigation host in the layout just set;
        // otherwise this call throws and onCreate fails.
        navController = Navigation.findNavController(this, R.id.fragmentContainerScreens);

        NavigationUI.setupWithNavController(bottomNavigationView, navController);
        // Must be assigned before initAdMob. initScreenSizeDependingOnAdview reads its layout params, and
        // otherwise the exception is only caught and logged.
        screensContainer = findViewById(R.id.containerScreens);
        getSupportFragmentManager().findFragmentById(R.id.fragmentContainerScreens);
        selectTabFromIntent();
        // Ads are requested only when the user is not pro. onResume, which follows onCreate, calls
        // initAdMob again, so it runs twice on launch.
        initAdMob(!OTLManager.getInstance().isPro());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug(TAG, "onDestroy");
        // Nulled after destroy so later code that tests adView for null does not touch a destroyed
        // view.
        if (adView != null) {
            LogUtils.logDebug(TAG, "onDestroy containerAdview adView.destroy()");
            adView.destroy();
            adView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because selectTabFromIntent reads getIntent(), which would otherwise
        // still return the first intent.
        setIntent(intent);
        // Defaults to -1 here, not 0, so a new intent without a "tab" extra keeps the current tab
        // instead of jumping to the first one.
        int tab = getIntent().getIntExtra("tab", -1);

        LogUtils.logDebug(TAG, "onNewIntent tab=" + tab + " action="+getIntent().getAction());
        if (tab > -1) {
            selectTabFromIntent();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        initAdMob(!OTLManager.getInstance().isPro());
        LogUtils.logDebug(TAG, "onResume containerAdview initAdMob("+!OTLManager.getInstance().isPro()+")");
    }
    @Override
    protected void onUpdateUi() {
        LogUtils.logDebug(TAG, "BottomNavigationActivity#updateUI()");
        try {
            // A running service puts a filled circle before the title. Any failure, such as a
            // missing menu item, is caught and logged.
            MenuItem trackItem = bottomNavigationView.getMenu().findItem(R.id.navigation_button_tracking);
            if (OTLManager.getInstance().hasRunningTrackingService()) {
                trackItem.setTitle("\u25CF "+getString(R.string.tab_track));
            }
            else {
                trackItem.setTitle(R.string.tab_track);
            }

            MenuItem exploreItem = bottomNavigationView.getMenu().findItem(R.id.navigation_button_explore);
            if (OTLManager.getInstance().hasRunningExploreService()) {
                exploreItem.setTitle("\u25CF "+getString(R.string.tab_explore));
            }
            else {
                exploreItem.setTitle(R.string.tab_explore);
            }
        }
        catch (Exception ex) {
            LogUtils.logError(TAG, "Error in updateUI() ", ex);
        }
    }
    /**
     * The container is looked up on every call. The base setup runs only when it exists, but
     * initScreenSizeDependingOnAdview always runs.
     */
    @Override
    protected void initAdMob(boolean showAds) {
        adContainer = findViewById(R.id.containerAdview);
        if (adContainer != null) {
            LogUtils.logDebug(TAG, "containerAdview initAdMob() subclass is in view isBottomNavigationActivity=" + true);

            super.initAdMob(showAds);
        }
        initScreenSizeDependingOnAdview();
    }
}
