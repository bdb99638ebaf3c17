/*
 * Background half of a settings upload, started on a new thread by updateServerUserSettings. run
 * calls TrackingServerApi.updateUserOnServer with the create-user flag from initUserSettings,
 * blocking this thread rather than the UI. It then posts the boolean result to the main looper as
 * a SaveResultRunnable, which reads this object's fields.
 */
package com.altetor.onetouchlocation;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.altetor.onetouchlocation.api.ResultListener;
import com.altetor.onetouchlocation.api.TrackingServerApi;

class SaveRunnable implements Runnable {
    final Integer accessGroupId;
    final Integer serviceId;
    final OTLManager manager;
    final boolean isCreateUser;
    final boolean silent;
    final ProgressDialog dialog;
    final ResultListener listener;

    SaveRunnable(OTLManager manager, boolean isCreateUser, Integer accessGroupId, Integer serviceId, boolean silent, ProgressDialog dialog, ResultListener listener) {
        this.manager = manager;
        this.isCreateUser = isCreateUser;
        this.accessGroupId = accessGroupId;
        this.serviceId = serviceId;
        this.silent = silent;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void run() {
        final boolean saveSuccess = TrackingServerApi.updateUserOnServer(manager.getApplicationContext(), isCreateUser, accessGroupId, serviceId, silent);

        // The main-looper handler makes the dialog dismissal, the message and the listener
        // callback run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SaveResultRunnable(this, saveSuccess));
    }

}
