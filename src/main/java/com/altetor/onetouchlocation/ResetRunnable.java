/*
 * Background task that, after a successful reset, reports the group's active services to the
 * server using the manager, group id and service id held by its ResetCallback.
 */
package com.altetor.onetouchlocation;

import com.altetor.onetouchlocation.api.TrackingServerApi;

class ResetRunnable implements Runnable {
    final ResetCallback callback;

    ResetRunnable(ResetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        TrackingServerApi.updateActiveServicesOnServer(callback.manager, callback.accessGroupId, callback.serviceId);
    }
}
