/*
 * Shows the "More" screen, with buttons for settings, info, upgrade, rating the app and sharing a
 * recommendation on Facebook, plus a line showing the account tier. Labels and visibility depend
 * on three manager checks: isSubscribed2 (the Ultimate tier), isPro, and hasTimedAccess. Upgrade
 * paths all go through the manager's openUpgradeActivity or openSubscribeActivity. Results from
 * InfoActivity and from request code 15 come back through onActivityResult.
 */
package com.altetor.onetouchlocation.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.util.LogUtils;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class MoreActivity extends Activity {

	private static final String TAG = MoreActivity.class.getSimpleName(); 
	private OTLManager manager;
	
	private Button settingsButton;
	private Button infoButton;
	private Button upgradeButton;
	private Button rateButton;
	private Button recommendButton;

	/**
	 * isSubscribed2 is checked first, so Ultimate wins over Pro. Ultimate disables the button, Pro
	 * offers the Ultimate upgrade, and free users get the Pro upgrade. Free users see promo text
	 * if they already recommended the app, and the button is hidden entirely in the free-only
	 * flavor.
	 */
	private void updateUpgradeButton() {
		if ( manager.isSubscribed2()) {
			upgradeButton.setEnabled(false);
			upgradeButton.setText(R.string.ultimate_version_active);
		}else if(manager.isPro()){
			upgradeButton.setEnabled(true);
			upgradeButton.setText(R.string.upgrade_to_ultimate_button);
		}else {
			upgradeButton.setEnabled(true);
			
			if(manager.isFacebookRecommended()){
				upgradeButton.setText(R.string.btn_upgrade_promo);
			}else{
				upgradeButton.setText(R.string.upgrade_to_pro);
			}
			
			if(FlavorConfig.flavor == "generic_free_only"){
				upgradeButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// InfoActivity is started with request code 5. A result code of 10 from it opens the Pro
		// upgrade. A result for request code 15 re-runs updateUpgradeButton so the label matches
		// the current account state.
		if (requestCode == 5) { //from Info
			if (resultCode == 10) { // upgrade
				openProUpgrade();
			}
		}
		
		if(requestCode == 15){
			updateUpgradeButton();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_more);
		
		// Instantiate
		manager = OTLManager.getInstance();
		settingsButton = (Button) findViewById(R.id.buttonMoreSettings);
		infoButton = (Button) findViewById(R.id.buttonMoreInfo);
		upgradeButton = (Button) findViewById(R.id.buttonMoreUpgradeToPro);
		rateButton = (Button) findViewById(R.id.buttonMoreRate);
		recommendButton = (Button) findViewById(R.id.buttonMoreRecommend);

		// init listeners
	
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only Pro users reach SettingsActivity. Everyone else gets an upgrade prompt
				// whose positive button opens the upgrade screen.
				if (manager.isPro()) {
					Intent i = new Intent(MoreActivity.this, SettingsActivity.class);
					startActivity(i);
				}else{
					// details only for pro
					AlertDialog.Builder ad = new AlertDialog.Builder(MoreActivity.this);
					ad.setTitle(R.string.udpgrade_necessary);
					ad.setMessage(R.string.settings_only_pro);

					ad.setNegativeButton(R.string.btn_maybe_later, null);
					ad.setPositiveButton(R.string.btn_info_upgrade, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							manager.openUpgradeActivity(MoreActivity.this);
						}
					});

					ad.setCancelable(true);

					AlertDialog curDlg = ad.create();
					curDlg.show();
				}
			}
		});
		
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MoreActivity.this, InfoActivity.class), 5);
			}
		});
		
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pro users are sent to the Ultimate subscription and everyone else to the Pro
				// upgrade, matching the labels set in updateUpgradeButton.
				if ( manager.isPro()) {
					openUltimateUpgrade(); 
				}else{
					openProUpgrade();
				}
			}
		});
		
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// This opens the store listing for this package through a market URI. Any
					// exception, such as no app handling the URI, produces a toast instead of a
					// crash. The rating event is logged either way.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()));
					startActivity(i);
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(MoreActivity.this, "Could not open Store", Toast.LENGTH_LONG).show();
				}
				OTLManager.getInstance().logEvent("sales", "rate_app", OTLManager.getInstance().getAccountType(), null);
			}
		});
		
		recommendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recommendOnFacebook();
				OTLManager.getInstance().logEvent("sales", "recommend_app", OTLManager.getInstance().getAccountType(), null);
			}
		});

		updateUpgradeButton();
		
		if(FlavorConfig.flavor == "generic_free_only"){
			findViewById(R.id.linearLayoutSettings).setVisibility(View.GONE);
		}
		
		updateVersionInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.logDebug(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.logDebug(TAG, "onResume");

		
	}

	private void updateVersionInfo() {
		TextView vInfo = (TextView) findViewById(R.id.tvVersionInfo);
		final TextView vInfoDetail = (TextView) findViewById(R.id.tvVersionDescription);
		// Four states are checked in order: Ultimate, Pro without timed access, Pro with timed
		// access (shown as "Pro (24h)"), and free. The detail line is hidden only for Ultimate.
		if (manager.isSubscribed2()) {
			vInfo.setText(Html.fromHtml("Free &#10132; Pro &#10132; <b>Ultimate</b>"));
			vInfoDetail.setVisibility(View.GONE);
		}else if (manager.isPro() && !manager.hasTimedAccess()) {
			vInfo.setText(Html.fromHtml("Free &#10132; <b>Pro</b> &#10132; Ultimate"));
			vInfoDetail.setVisibility(View.VISIBLE);
			vInfoDetail.setText(Html.fromHtml(getString(R.string.info_current_version_pro)));
		}else if (manager.isPro() && manager.hasTimedAccess()) {
			vInfo.setText(Html.fromHtml("Free &#10132; <b>Pro (24h)</b> &#10132; Ultimate"));
			vInfoDetail.setVisibility(View.VISIBLE);
			vInfoDetail.setText(Html.fromHtml(getString(R.string.info_current_version_pro)));
		} else {
			vInfo.setText(Html.fromHtml("<b>Free</b> &#10132; Pro &#10132; Ultimate"));
			vInfoDetail.setVisibility(View.VISIBLE);
			vInfoDetail.setText(Html.fromHtml(getString(R.string.info_current_version_free)));
		}
		// The click target depends on Pro status at click time: Pro users go to the subscription
		// screen and others to the upgrade screen.
		vInfoDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(manager.isPro())
					manager.openSubscribeActivity(MoreActivity.this);
				else
					manager.openUpgradeActivity(MoreActivity.this);
			}
		});

	}

	private void openUltimateUpgrade() {
		manager.openSubscribeActivity(this);
	}

	private void openProUpgrade() {
    	  manager.openUpgradeActivity(this);
	}

	/**
	 * The shared quote joins two string resources with a bullet. If the share dialog cannot show
	 * link content, the method only logs an error and shows nothing to the user.
	 */
	private void recommendOnFacebook() {
		String recommendationText = getString(R.string.recommend_facebook_linktitle)+" \u2022 "+getString(R.string.recommend_facebook_linkcaption);
    	ShareDialog fbShareDialog = new ShareDialog(this);
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent shareContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("https://www.app-home.example"))
				.setImageUrl(Uri.parse("https://lh6.ggpht.com/3fm3KDsdxmpUAtJr1UNnzF3CC7MHDhvu-VrFP5PRb-qWUvAMo0iwao2LilJ71VzB4ufg=w300-rw"))
		    	.setQuote(recommendationText)
		    	.setShareHashtag(new ShareHashtag.Builder().setHashtag("#OneTouchLocation #CoronaSymptomsMap").build()) 
		        .build();

			fbShareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
		} else {
			LogUtils.logErrorMessage(TAG, "Facebook Share ERROR fbShareDialog.canShow(ShareLinkContent.class) is false");
		}
	}
}
