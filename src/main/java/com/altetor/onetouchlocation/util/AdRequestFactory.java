package com.altetor.onetouchlocation.util;

import android.location.Location;

import com.google.android.gms.ads.AdRequest;

import java.util.List;

/**
 * Builds the ad request shared by the banner and the interstitials: the screen's keywords and,
 * when one is saved, the last known location for targeting.
 */
public class AdRequestFactory {

    public static AdRequest createAdRequest(List<String> keywords, Location location) {
        AdRequest.Builder builder = new AdRequest.Builder();
        for (String keyword : keywords) {
            builder.addKeyword(keyword);
        }
        // getSavedLocation() returns null until a fix has been saved.
        if (location != null) {
            builder.setLocation(location);
        }
        return builder.build();
    }
}
