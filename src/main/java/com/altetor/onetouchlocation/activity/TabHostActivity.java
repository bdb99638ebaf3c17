/*
 * Builds a four-tab screen where each tab hosts its own activity. It prefers custom indicator
 * views (an icon plus a single-line label) and falls back to the platform's label-and-icon
 * indicators with a restyled background. The starting tab comes from the launching intent's "tab"
 * extra, and intents delivered later to the running activity switch tabs the same way. onResume
 * and a broadcast receiver, registered in onCreate and unregistered in onDestroy, both refresh the
 * track and explore labels.
 */
package com.altetor.onetouchlocation.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.util.DialogUtil;
import com.altetor.onetouchlocation.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TabHostActivity extends TabActivity  {

	public final static String TAG = TabHostActivity.class.getSimpleName();
	
	private static TabHostActivity activeInstance = null;
	private TabHost tabHost = null;
	private Method setIndicatorMethod = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeInstance = this;
		setContentView(R.layout.act_tabhost);
		tabHost = getTabHost();

		// Must run before the tabs are created, because createTab reads setIndicatorMethod to
		// choose between custom and default indicators.
		findSetIndicatorMethod();
		
		// Tab order matters: updateTabLabels finds the track and explore labels by child index 1
		// and 2, so reordering these calls changes which labels get the running-service dot.
		tabHost.addTab(createTab(tabHost, String.valueOf(0), R.string.tab_share, R.drawable.tab_position_selector, OTLMainActivity.class));
		tabHost.addTab(createTab(tabHost, String.valueOf(1), R.string.tab_track, R.drawable.tab_track_selector, IntervalSendingActivity.class));
		tabHost.addTab(createTab(tabHost, String.valueOf(2), R.string.tab_explore, R.drawable.tab_explore_selector, LocationAlertSettingsActivity.class));
		tabHost.addTab(createTab(tabHost, String.valueOf(3), R.string.tab_more, R.drawable.tab_more_selector, MoreActivity.class));
		
		// Defaults to the first tab when the extra is absent.
		int tab = getIntent().getIntExtra("tab", 0);
		tabHost.setCurrentTab(tab);
		
		// createTab clears setIndicatorMethod on any failure, so null here means the tabs carry
		// default indicators that still need the background drawable.
		if (setIndicatorMethod == null) {
			// No custom indicator views available: style the default ones
			styleTabWidget(tabHost);
		}

		getTabWidget().setBackgroundResource(R.drawable.tabbar_background);
		int p = DialogUtil.dpToPx(this, 2);
		getTabWidget().setPadding(p, p, p, p);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			};
		});
		
		// Register broadcast for UI update notification
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altetor.onetouchlocation.UPDATE_UI_ALERT");
		filter.addAction("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
		registerReceiver(tabUpdateReceiver, filter);
		
	}

	
	private void findSetIndicatorMethod() {
		try {
			// Looks up setIndicator(View) at runtime; if no such method exists, the field stays
			// null and the default indicators are used.
			setIndicatorMethod = TabHost.TabSpec.class.getMethod("setIndicator", View.class);
		} catch (NoSuchMethodException e) {
			setIndicatorMethod = null;
		}
	}

    
	private TabHost.TabSpec createTab(TabHost tabHost, String tag, int labelResId, int iconResId, Class<?> activity) {
		boolean ok = true;
		String label = getString(labelResId);
		Drawable drawable = getResources().getDrawable(iconResId);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setContent(new Intent(this, activity));
		// The default indicator is set first, so the spec still has a valid indicator if the
		// reflective call below fails.
		tabSpec.setIndicator(label, drawable);
		if (setIndicatorMethod != null) {
			try {
				setIndicatorMethod.invoke(tabSpec, createTabIndicator(this, label, drawable));
			} catch (IllegalArgumentException e) {
				ok = false;
			} catch (IllegalAccessException e) {
				ok = false;
			} catch (InvocationTargetException e) {
				ok = false;
			}
		} else {
			ok = false;
		}
		// On the first failure the method reference is dropped, so later tabs skip the reflective
		// attempt and onCreate restyles the default indicators.
		if (!ok) {
			setIndicatorMethod = null;
			tabSpec.setIndicator(label, drawable);
		}
		return tabSpec;
	}

	/**
	 * Inflates R.layout.tab. With a null icon, the image view is removed so the label takes the
	 * whole indicator.
	 */
	public static LinearLayout createTabIndicator(Context context, CharSequence label, Drawable icon) {
		LinearLayout layout = (LinearLayout)View.inflate(context, R.layout.tab, null);
		
		ImageView iconView = (ImageView) layout.findViewById(R.id.tabIcon);
		if (icon != null) {
			iconView.setImageDrawable(icon);
		} else {
			layout.removeView(iconView);
		}

		TextView titleView = (TextView) layout.findViewById(R.id.txtTabView);
		// Set only one line with text clipped instead of breaking the line
		titleView.setSingleLine(true);
		titleView.setText(label);
		return layout;
	}
	
	
	
	private void styleTabWidget(TabHost tabHost) {
		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			Drawable bg = getResources().getDrawable(R.drawable.tab_indicator);
			tabWidget.getChildAt(i).setBackgroundDrawable(bg);
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		updateTabLabels();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(tabUpdateReceiver);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replace the stored intent so getIntent() returns the new one
		setIntent(intent); 
		
		// -1 marks an absent extra, so an intent without "tab" keeps the current tab. The alert
		// service's notification sends tab=2, which selects the explore tab.
		int tab = getIntent().getIntExtra("tab", -1);
		LogUtils.logDebug(TAG, "onNewIntent tab=" + tab + " action=" + getIntent().getAction());
		
		// Negative values are ignored; values of 0 or more go straight to setCurrentTab.
		if (tab > -1) {
			tabHost.setCurrentTab(tab);
		}
		
	}
	
	
	private final BroadcastReceiver tabUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String source = intent.getStringExtra("source");
			LogUtils.logDebug(TAG, "received update UI broadcast: " + intent + ", source: " + source);
			
			updateTabLabels();
		}

	};

	
	private void updateTabLabels() {
		TextView trackLabel = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.txtTabView);
		// A dot prefix marks a running service, for example "● " plus the track label while
		// tracking runs. The else branch restores the plain label, so the dot disappears once the
		// service stops.
		if (OTLManager.getInstance().hasRunningTrackingService()) {
			trackLabel.setText("\u25CF " + getString(R.string.tab_track));
		} else {
			trackLabel.setText(getString(R.string.tab_track));
		}
		
		TextView exploreLabel = (TextView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.txtTabView);
		if (OTLManager.getInstance().hasRunningExploreService()) {
			exploreLabel.setText("\u25CF " + getString(R.string.tab_explore));
		} else {
			exploreLabel.setText(getString(R.string.tab_explore));
		}
	}
	

}
