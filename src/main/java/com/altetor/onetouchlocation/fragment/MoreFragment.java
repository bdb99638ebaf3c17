/*
 * Builds the More screen: buttons for settings, info, upgrade, rating and sharing, plus two labels
 * that show the account level. Every account-dependent decision reads the OTLManager singleton,
 * which is cached in manager when the view is created, so the helpers that use it must run after
 * onCreateView. The upgrade button and the version labels are computed in onCreateView and
 * computed again in onResume. The button is also refreshed when request code 15 returns, so a
 * change of account level made on another screen shows when the user comes back. Unlike other
 * screens built on the base class, this one does nothing on update-UI broadcasts.
 */
package com.altetor.onetouchlocation.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.InfoActivity;
import com.altetor.onetouchlocation.activity.SettingsActivity;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.util.LogUtils;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class MoreFragment extends BaseFragment {

    private static final String TAG = MoreFragment.class.getSimpleName();

    /**
     * Set in onCreateView. The click listeners and both update helpers dereference it, so they
     * must not run before the view exists.
     */
    private OTLManager manager;
    private Button settingsButton;
    private Button infoButton;
    private Button upgradeButton;
    private Button rateButton;
    private Button recommendButton;
    TextView versionInfoView;
    TextView versionDescriptionView;

    /**
     * Picks one of four levels, checked in order. isSubscribed2 comes first, so it wins over any
     * pro flags. Next come pro without timed access and pro with it, and anything else counts as
     * free. For example, a pro account with timed access fails the second branch and shows the 24h
     * label with the pro description.
     */
    private void updateVersionInfo() {
        if (manager.isSubscribed2()) {
            // Ultimate
            versionInfoView.setText(Html.fromHtml("Free &#10132; Pro &#10132; <b>Ultimate</b>"));
            versionDescriptionView.setVisibility(View.GONE);

        } else if (manager.isPro() && !manager.hasTimedAccess()) {
            // Pro
            versionInfoView.setText(Html.fromHtml("Free &#10132; <b>Pro</b> &#10132; Ultimate"));
            versionDescriptionView.setVisibility(View.VISIBLE);
            versionDescriptionView.setText(Html.fromHtml(getString(R.string.info_current_version_pro)));

        } else if (manager.isPro() && manager.hasTimedAccess()) {
            // 24h Access
            versionInfoView.setText(Html.fromHtml("Free &#10132; <b>Pro (24h)</b> &#10132; Ultimate"));
            versionDescriptionView.setVisibility(View.VISIBLE);
            versionDescriptionView.setText(Html.fromHtml(getString(R.string.info_current_version_pro)));

        } else {
            // Free
            versionInfoView.setText(Html.fromHtml("<b>Free</b> &#10132; Pro &#10132; Ultimate"));
            versionDescriptionView.setVisibility(View.VISIBLE);
            versionDescriptionView.setText(Html.fromHtml(getString(R.string.info_current_version_free)));
        }

        // A new listener is set on every call and replaces the previous one. It reads isPro at
        // click time, so a pro user goes to the subscribe screen and a free user to the upgrade
        // screen, even if the label text is out of date.
        versionDescriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manager.isPro()) {
                    manager.openSubscribeActivity(getActivity());
                } else {
                    manager.openUpgradeActivity(getActivity());
                }
            }
        });
    }



    private void openSubscribeScreen() {
        manager.openSubscribeActivity(getActivity());
    }

    private void openUpgradeScreen() {
        manager.openUpgradeActivity(getActivity());
    }

    /**
     * Builds a link share and shows it in automatic mode, which lets the share library choose how
     * to present it. The quote is two string resources joined by a bullet, and the hashtag is
     * fixed.
     */
    private void shareOnFacebook() {

        // Facebook share dialog
        String shareTitle = getString(R.string.recommend_facebook_linktitle) + " \u2022 " + getString(R.string.recommend_facebook_linkcaption);
        ShareDialog shareDialog = new ShareDialog(this);

        // When no share presentation is available, only a debug line is logged and the user sees
        // nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse("https://mapsite.example"));
            builder.setImageUrl(Uri.parse("https://lh6.ggpht.com/3fm3KDsdxmpUAtJr1UNnzF3CC7MHDhvu-VrFP5PRb-qWUvAMo0iwao2LilJ71VzB4ufg=w300-rw"));
            builder.setQuote(shareTitle);
            ShareHashtag.Builder hashtagBuilder = new ShareHashtag.Builder();
            hashtagBuilder.setHashtag("#OneTouchLocation");
            builder.setShareHashtag(hashtagBuilder.build());
            ShareLinkContent content = builder.build();
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

        } else {
            LogUtils.logDebug(TAG, "Facebook Share ERROR fbShareDialog.canShow(ShareLinkContent.class) is false");
        }

    }

    /**
     * Uses the same level order as updateVersionInfo. A subscribed account gets a disabled button,
     * since there is no higher level. Pro is offered the next tier. Free shows the promo text once
     * a recommendation is recorded, and the plain upgrade text otherwise.
     */
    public void updateUpgradeButton() {
        // Adapt the upgrade button to the current version.
        if (manager.isSubscribed2()) {
            // Ultimate
            upgradeButton.setEnabled(false);
            upgradeButton.setText(R.string.ultimate_version_active);

        } else if (manager.isPro()) {
            // Pro
            upgradeButton.setEnabled(true);
            upgradeButton.setText(R.string.upgrade_to_ultimate_button);
        } else {
            // Free
            upgradeButton.setEnabled(true);
            if (manager.isFacebookRecommended()) {
                upgradeButton.setText(R.string.btn_upgrade_promo);
            } else {
                upgradeButton.setText(R.string.upgrade_to_pro);
            }

            if (FlavorConfig.flavor == "generic_free_only") {
                // Hide upgrade button completely if free-only flavor
                upgradeButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Left empty. Because onCreateView below does not call super, no update-UI receiver is
     * registered for this screen.
     */
    @Override
    public void updateUI() {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request code 5 matches the request started by the info button below.
        super.onActivityResult(requestCode, resultCode, data);
        // InfoActivity asked to open the upgrade screen.
        if(requestCode == 5 && resultCode == 10){
            openUpgradeScreen();
        }

        // Refresh the upgrade button.
        if(requestCode == 15){
            // Request code 15 is not started anywhere in this class. Whatever starts it gets an
            // upgrade-button refresh when it returns here.
            updateUpgradeButton();
        }
    }

    /**
     * Does not call super, so the base class neither registers its update-UI receiver nor claims
     * the current-fragment slot here. The slot is claimed in onResume through super.onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated properly.
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);

        manager = OTLManager.getInstance();


        settingsButton = rootView.findViewById(R.id.buttonMoreSettings);
        infoButton = rootView.findViewById(R.id.buttonMoreInfo);
        upgradeButton = rootView.findViewById(R.id.buttonMoreUpgradeToPro);
        rateButton = rootView.findViewById(R.id.buttonMoreRate);
        recommendButton = rootView.findViewById(R.id.buttonMoreRecommend);

        versionInfoView = rootView.findViewById(R.id.tvVersionInfo);
        versionDescriptionView = rootView.findViewById(R.id.tvVersionDescription);


        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings open only for pro accounts. Others get a dialog whose negative button
                // has no listener, so it just dismisses the dialog, while the positive button
                // opens the upgrade screen.
                if(manager.isPro()) {
                    startActivity(new Intent(getContext(), SettingsActivity.class));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.udpgrade_necessary);
                    builder.setMessage(R.string.settings_only_pro);

                    builder.setNegativeButton(R.string.btn_maybe_later, null);
                    builder.setPositiveButton(R.string.btn_info_upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            manager.openUpgradeActivity(getActivity());
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(context, InfoActivity.class);
                // Request code 5 is what onActivityResult checks before opening the upgrade screen
                // on return.
                startActivityForResult(intent, 5);
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pro users go to the subscription screen and everyone else to the upgrade screen.
                // For subscribed accounts updateUpgradeButton disables the button, so no click
                // reaches this listener.
                if (manager.isPro()) {
                    openSubscribeScreen();
                } else {
                    openUpgradeScreen();
                }
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market scheme needs an installed store app. Without one, startActivity
                    // throws ActivityNotFoundException, and the catch turns it into a toast.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ getContext().getPackageName())));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Could not open Store", Toast.LENGTH_LONG).show();
                }

                // Logged whether or not the store could be opened.
                OTLManager.getInstance().logEvent("sales", "rate_app", OTLManager.getInstance().getAccountType(), null);
            }
        });

        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnFacebook();
                // Logged even when the share dialog could not be shown.
                OTLManager.getInstance().logEvent("sales", "recommend_app", OTLManager.getInstance().getAccountType(), null);
            }
        });

        // The button and version labels are set here and again in onResume, as the upgrade screens
        // report to the activity, not to this fragment.
        updateUpgradeButton();

        if (FlavorConfig.flavor == "generic_free_only") {
            // Hide all settings completely if free-only flavor
            rootView.findViewById(R.id.linearLayoutSettings).setVisibility(View.GONE);
        }

        updateVersionInfo();

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "onPause");
    }


    @Override
    public void onResume() {
        // super.onResume claims the current-fragment slot first. The refresh that follows then
        // picks up level changes made while another screen was in front.
        super.onResume();
        LogUtils.logInfo(TAG, "onResume");
        updateUpgradeButton();
        updateVersionInfo();
    }


}
