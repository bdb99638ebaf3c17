package com.altetor.onetouchlocation.service;

import android.app.Service;

/**
 * Base of the tracking and explore services. Each service runs for one access group and under one
 * service id, which the subclasses read from the "agid" and "serviceid" extras of the start intent.
 */
public abstract class BaseService extends Service {

    // Primitive ints, so putExtra and getIntExtra see them as int extras.
    protected int accessGroupId = 0;
    protected int serviceId = -1;

    /**
     * Called once the service runs in the foreground and is registered as running. Registering
     * already tells the UI, so nothing more is needed here; subclasses may add to it.
     */
    protected void onServiceStarted() {
    }
}
