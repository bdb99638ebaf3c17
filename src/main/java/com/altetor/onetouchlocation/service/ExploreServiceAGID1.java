package com.altetor.onetouchlocation.service;

/**
 * Foreground service of the explore mode of access group 1 (protect me: met cases): ExploreService
 * with the alarm chain of ExploreBroadcastReceiverAGID1. A class of its own, because a service
 * class has only one instance, so both groups can run at the same time.
 */
public class ExploreServiceAGID1 extends ExploreService {

    @Override
    protected Class<? extends BaseLocationPollingBroadcastReceiver> getReceiverClass() {
        return ExploreBroadcastReceiverAGID1.class;
    }
}
