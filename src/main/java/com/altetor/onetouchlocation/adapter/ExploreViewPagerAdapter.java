/*
 * Supplies a pager with two ExploreFragment pages. Each page gets its position as "agid" and a
 * service id derived from the position.
 */
package com.altetor.onetouchlocation.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altetor.onetouchlocation.fragment.ExploreFragment;
import com.altetor.onetouchlocation.util.LogUtils;

public class ExploreViewPagerAdapter extends FragmentStateAdapter {
    private static final String TAG = ExploreViewPagerAdapter.class.getSimpleName();

    public ExploreViewPagerAdapter(Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        LogUtils.logDebug(TAG, "ExploreViewPagerAdapter createFragment for position="+position);
        Fragment fragment = new ExploreFragment();
        Bundle args = new Bundle();
        // Our object is just an integer :-P
        args.putInt("agid", position);
        // The service id is the position offset by 1000: position 0 gives 1000 and position 1
        // gives 1001.
        args.putInt("serviceid", position+1000);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Fixed at two pages, so createFragment is only asked for positions 0 and 1.
        return 2;
    }
}
