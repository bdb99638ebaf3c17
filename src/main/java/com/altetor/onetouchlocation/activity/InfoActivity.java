/*
 * Builds an about screen: the app's version name and code, a tier label, an HTML info text with
 * tappable links, a logo that opens a web page, and an upgrade button that closes the screen with
 * result code 10. Tier label and button visibility are read once from the shared OTLManager
 * singleton in onCreate, so they do not change while the screen stays open.
 */
package com.altetor.onetouchlocation.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.util.LogUtils;

public class InfoActivity extends BaseActivity {

    @SuppressWarnings("unused")
    public void onButtonUpgradeClick(View view) {
        // Result code 10 is what the launching activity receives when the screen is closed through
        // this upgrade path.
        setResult(10);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        //version
        TextView versionLabel = (TextView) this.findViewById(R.id.label_appversion);
        // The format string takes the name first and the code second, e.g. name "2.1" and code 21
        // fill its two placeholders in that order.
        versionLabel.setText(getString(R.string.version_prefix, getVersionName(), getVersionCode()));
        TextView tierLabel = (TextView) this.findViewById(R.id.label_appversion_pro_ultimate);
        // The subscription check runs first, so a user who is both subscribed and pro gets the
        // ultimate label; if neither holds, the label keeps its layout visibility.
        if (OTLManager.getInstance().isSubscribed2()) {
            tierLabel.setVisibility(View.VISIBLE);
            tierLabel.setText(getString(R.string.info_label_ultimate));
        } else if (OTLManager.getInstance().isPro()) {
            tierLabel.setVisibility(View.VISIBLE);
            tierLabel.setText(getString(R.string.info_label_pro));
        }
        Button upgradeButton = (Button) this.findViewById(R.id.btn_pro_version_info);
        // Pro users and the free-only flavor get no upgrade button, and GONE also drops its layout
        // space.
        if (OTLManager.getInstance().isPro() || FlavorConfig.flavor == "generic_free_only") {
            upgradeButton.setVisibility(View.GONE);
        } else {
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonUpgradeClick(view);
                }
            });
        }
        TextView infoLabel1 = (TextView) this.findViewById(R.id.label_info1);
        String infoText = getString(R.string.info_text1);
        LogUtils.logDebug("InfoActivity", "Text: " + infoText);
        // The resource text holds HTML markup; the link movement method is what makes its anchors
        // respond to taps.
        infoLabel1.setText(Html.fromHtml(infoText));
        infoLabel1.setMovementMethod(LinkMovementMethod.getInstance());

        //logo listener
        ImageView viewCwImg = (ImageView) this.findViewById(R.id.imageViewCwLogo);
        viewCwImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Any failure while opening the page is only printed, so a tap on the logo
                    // never crashes the screen.
                    OTLManager.getInstance().openUrl("http://www.vendor.example/?ref=aotl", InfoActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public int getVersionCode() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 1 if the package manager cannot find this app's own package.
            return 1;
        }
    }


    public String getVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name on lookup failure still lets the version string format.
            return "";
        }
    }

}
