/*
 * Supplies a pager with two TrackingFragment pages. Each page gets its position as "agid" and a
 * service id derived from the position.
 */
package com.altetor.onetouchlocation.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altetor.onetouchlocation.fragment.TrackingFragment;
import com.altetor.onetouchlocation.util.LogUtils;

public class TrackingViewPagerAdapter extends FragmentStateAdapter {
    private static final String TAG = TrackingViewPagerAdapter.class.getSimpleName();

    public TrackingViewPagerAdapter(Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        LogUtils.logDebug(TAG, "TrackingViewPagerAdapter createFragment for position=" + position);
        Fragment fragment = new TrackingFragment();
        Bundle args = new Bundle();
        args.putInt("agid", position);
        // The service id is the position plus 10: position 0 gives 10 and position 1 gives 11.
        args.putInt("serviceid", position+10);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
