// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): only the members the app calls; it sends nothing.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Nothing to switch: this build reports no crashes to a remote service. */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
