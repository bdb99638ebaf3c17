/*
 * Receives the result of the silent settings upload started by OTLManager.resetUserSettingsRemote.
 * On success it reports active services to the server on a new thread and posts a reset message to
 * the main thread. On every outcome it stamps lastResetTime, which the five-second throttle in
 * resetUserSettingsRemote reads.
 */
package com.altetor.onetouchlocation;

import android.os.Handler;
import android.os.Looper;

import com.altetor.onetouchlocation.api.ApiMessage;
import com.altetor.onetouchlocation.api.ResultListener;
import com.altetor.onetouchlocation.util.LogUtils;

import java.util.Date;

class ResetCallback implements ResultListener<Boolean> {
    final Integer accessGroupId;
    final OTLManager manager;
    final Integer serviceId;

    ResetCallback(OTLManager manager, Integer accessGroupId, Integer serviceId) {
        this.manager = manager;
        this.accessGroupId = accessGroupId;
        this.serviceId = serviceId;
    }

    @Override
    public void onResult(ApiMessage apiMessage, Boolean saveSuccess) {
        // onResult arrives on the main thread through SaveResultRunnable, so the network call
        // needs its own thread.
        if (Boolean.TRUE.equals(saveSuccess)) {
            LogUtils.logDebug(OTLManager.TAG, "resetUserSettings on server SUCCESS");

            new Thread(new ResetRunnable(this)).start();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ResetToastRunnable(this));
        } else {
            LogUtils.logErrorMessage(OTLManager.TAG, "resetUserSettings on server FAILURE");
        }
        // Also stamped on failure, so a failed reset starts the same 5 s pause.
        manager.lastResetTime = new Date();
    }

    @Override
    public void onError(Exception e) {
        LogUtils.logError(OTLManager.TAG, "resetUserSettings on server ERROR", e);
        manager.lastResetTime = new Date();
    }
}
