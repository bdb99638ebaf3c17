package com.altetor.onetouchlocation;

import com.altetor.onetouchlocation.api.ServerApi2;

class ResetRunnable implements Runnable {
    final ResetCallback callback;

    ResetRunnable(ResetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ServerApi2.updateActiveServicesOnServer(callback.manager, callback.accessGroupId, callback.serviceId);
    }
}
