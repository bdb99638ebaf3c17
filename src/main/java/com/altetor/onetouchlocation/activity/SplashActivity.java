package com.altetor.onetouchlocation.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry and target of the restart alarm after a pro change. It opens the main screen,
 * handing on the "tab" extra that picks the bottom navigation item, and closes itself.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, BottomNavigationActivity.class);
        intent.putExtra("tab", getIntent().getIntExtra("tab", 0));
        startActivity(intent);
        finish();
    }
}
