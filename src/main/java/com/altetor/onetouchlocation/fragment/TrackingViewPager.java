package com.altetor.onetouchlocation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.adapter.TrackingViewPagerAdapter;
import com.altetor.onetouchlocation.util.LogUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Hosts the tracking pages. While the tracking service runs, the first tab's title gets a bullet
 * marker, refreshed whenever updateUI runs.
 */
public class TrackingViewPager extends BaseFragment {
	
	private static final String TAG = TrackingViewPager.class.getSimpleName();
	TrackingViewPagerAdapter adapter;
	ViewPager2 viewPager;
	TabLayout tabLayout;

	@Override
	public void updateUI() {
        // tabLayout is null before onViewCreated, and getTabAt(0) can return null. Either failure
        // is caught and logged, so the title just stays as it was.
        try {
            LogUtils.logDebug(TAG, "TrackingViewPager updateUI");
            if (OTLManager.getInstance().isServiceRunning(10)) {
                // Mark the first tab while the tracking service is running.
                tabLayout.getTabAt(0).setText("\u25cf " + getString(R.string.tab_tracking_accessgroup_id_0));

            } else {
                // Plain tab title without the running marker.
                tabLayout.getTabAt(0).setText(getString(R.string.tab_tracking_accessgroup_id_0));
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "Error in updateUI() ", e);
        }
	}

	/**
	 * Calls super only for its update-UI receiver registration (the broadcasts of the tracking
	 * service then refresh the tab title through updateUI); the view is inflated here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The last two arguments ensure LayoutParams are inflated properly.
		View rootView = inflater.inflate(R.layout.fragment_viewpager_tracking, container, false);
		return rootView;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		tabLayout = view.findViewById(R.id.tab_layout_tracking);
		viewPager = view.findViewById(R.id.viewpager_tracking);
		
		
		// The adapter must be set before the mediator attaches, because TabLayoutMediator.attach
		// throws when the ViewPager2 has no adapter.
		adapter = new TrackingViewPagerAdapter(this);
		viewPager.setAdapter(adapter);
		
		
		// The mediator rebuilds the tabs when the adapter's data changes, which can overwrite a
		// marker set by updateUI.
		new TabLayoutMediator(tabLayout, viewPager,
				new TrackingTabTitleStrategy()).attach();
		
		
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
			}


			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}


			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
			}
		});
		// the marker, when the tab opens while the service runs
		updateUI();
	}


}
