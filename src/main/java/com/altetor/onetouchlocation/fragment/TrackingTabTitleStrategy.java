/*
 * Sets each tab's title as a TabLayoutMediator attaches the tab: positions 0 and 1 get fixed
 * string resources, and every later position gets a numbered fallback title.
 */
package com.altetor.onetouchlocation.fragment;

import com.altetor.onetouchlocation.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

class TrackingTabTitleStrategy implements TabLayoutMediator.TabConfigurationStrategy {
    @Override
    public void onConfigureTab(TabLayout.Tab tab, int position) {
        if (position == 0) {
            tab.setText(R.string.tab_tracking_accessgroup_id_0);
        } else if (position == 1) {
            tab.setText(R.string.tab_tracking_accessgroup_id_1);
        }
        else {
            // Positions count from 0, so position 2 is shown as "TAB Nr. 3".
            tab.setText("TAB Nr. " + (position + 1));
        }
    }
}
