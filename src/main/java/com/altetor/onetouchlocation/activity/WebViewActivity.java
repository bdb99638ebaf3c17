package com.altetor.onetouchlocation.activity;

import android.content.Intent;
import android.os.Bundle;

import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.fragment.WebPageFragment;

/**
 * Shows one server page (track, cockpit, corona report and map, protect-me editor) in a
 * WebPageFragment. Extras: "url", "agid" and, mostly, "mainColor" for the progress spinner.
 * A BaseActivity, since the page's JavaScript bridge asks it for the location permissions.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // after a recreation the fragment manager restores the fragment itself
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // -1 when no mainColor is given: the fragment then uses otl_green
            WebPageFragment fragment = WebPageFragment.newInstance(intent.getStringExtra("url"),
                    intent.getIntExtra("agid", 0), intent.getIntExtra("mainColor", -1));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerWebPage, fragment)
                    .commit();
        }
    }
}
