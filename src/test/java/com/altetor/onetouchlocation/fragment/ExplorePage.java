package com.altetor.onetouchlocation.fragment;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altetor.onetouchlocation.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the app from its launcher on the Explore tab (tab extra 2) and shows one of its pages. */
public class ExplorePage {

    /** The ExploreFragment of the page (0: places near me, 1: met cases), with its view laid out. */
    public static ExploreFragment open(int page) {
        return (ExploreFragment) WebPageDriver.page(2, R.id.viewpager_explore, page);
    }

    /** The map of a map screen (the stand-in's GoogleMap, with the markers and camera the screen set). */
    public static GoogleMap map(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** Taps the positive button of the dialog shown last. */
    public static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Fragment page, int id) {
        return (T) page.requireView().findViewById(id);
    }
}
