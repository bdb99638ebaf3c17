package com.altetor.onetouchlocation.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-service log: the services, receivers and server calls add what happened, and the
 * Tracking and Explore tabs show the latest entry of a service. Entries of agid -1 are the log of
 * the external server. The log lives in memory only, so it starts empty with each app process.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    // Old entries are dropped beyond this many; the screens only show the latest ones.
    private static final int MAX_ENTRIES = 200;

    private static ErrorReporter instance;

    private final List<ServiceLogEntry> entries = new ArrayList<>();

    public static class ServiceLogEntry {
        public final Integer agid;
        public final Integer serviceId;
        public final String message;
        public final boolean isError;
        /** When the entry was made, in ms since the epoch. */
        public final long timestamp;

        public ServiceLogEntry(Integer agid, Integer serviceId, String message) {
            this(agid, serviceId, message, false);
        }

        public ServiceLogEntry(Integer agid, Integer serviceId, String message, boolean isError) {
            this.agid = agid;
            this.serviceId = serviceId;
            this.message = message;
            this.isError = isError;
            this.timestamp = System.currentTimeMillis();
        }

        boolean belongsTo(Integer agid, Integer serviceId) {
            return (this.agid == null ? agid == null : this.agid.equals(agid))
                    && (this.serviceId == null ? serviceId == null : this.serviceId.equals(serviceId));
        }

        @Override
        public String toString() {
            return "ServiceLogEntry{agid=" + agid + ", serviceId=" + serviceId + ", isError=" + isError
                    + ", timestamp=" + timestamp + ", message=" + message + "}";
        }
    }

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public synchronized void addEntry(ServiceLogEntry entry) {
        if (entry.isError) {
            LogUtils.logErrorMessage(TAG, entry.toString());
        } else {
            LogUtils.logDebug(TAG, entry.toString());
        }
        entries.add(entry);
        if (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
    }

    /**
     * The latest entry of any service, or null. With errorOnly, the latest error entry.
     */
    public synchronized ServiceLogEntry getLastLogEntry(boolean errorOnly) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            ServiceLogEntry entry = entries.get(i);
            if (!errorOnly || entry.isError) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The latest entry of the service serviceId in access group agid, or null. With errorOnly,
     * the latest error entry of that service.
     */
    public synchronized ServiceLogEntry getLastLogEntry(Integer agid, Integer serviceId, boolean errorOnly) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            ServiceLogEntry entry = entries.get(i);
            if (entry.belongsTo(agid, serviceId) && (!errorOnly || entry.isError)) {
                return entry;
            }
        }
        return null;
    }
}
