/*
 * Shows the preference screen inflated from R.xml.preferences, with the app's background drawable
 * applied.
 */
package com.altetor.onetouchlocation.activity;

import android.os.Bundle;

import com.altetor.onetouchlocation.R;

public class SettingsActivity extends android.preference.PreferenceActivity {

	@Override 
	protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	addPreferencesFromResource(R.xml.preferences);
    	
		// The drawable is set on both the window root view and the content view, so the background
		// shows behind the whole preference list.
		findViewById(android.R.id.content).getRootView().setBackgroundResource(R.drawable.activity_background);
		findViewById(android.R.id.content).setBackgroundResource(R.drawable.activity_background);
	}
}
