// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): only the members the app calls; it sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Events are dropped: this build reports nothing to a remote service. */
    public void logEvent(String name, Bundle params) {
    }
}
