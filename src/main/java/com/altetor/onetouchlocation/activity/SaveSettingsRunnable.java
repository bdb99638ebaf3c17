/*
 * Runs on the background thread started by saveProfile and sends the user settings to the server
 * through TrackingServerApi. It then posts the boolean result to the UI thread as a
 * SaveResultRunnable, which reads this object's fields.
 */
package com.altetor.onetouchlocation.activity;

import android.app.ProgressDialog;

import com.altetor.onetouchlocation.api.TrackingServerApi;

class SaveSettingsRunnable implements Runnable {

    final boolean silent;
    final ProgressDialog progressDialog;
    final IntervalSendingActivity activity;

    SaveSettingsRunnable(IntervalSendingActivity activity, boolean silent, ProgressDialog progressDialog) {
        this.activity = activity;
        this.silent = silent;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        final boolean saved = TrackingServerApi.updateUserOnServer(activity.getApplicationContext(), true, 0, -1, true);
        activity.runOnUiThread(new SaveResultRunnable(this, saved));
    }

}
