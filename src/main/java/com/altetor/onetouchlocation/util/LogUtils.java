/*
 * Writes info, warning and error messages to the Android log, while debug calls and the
 * remote-report hook do nothing. Each non-debug method passes its level, tag and message on to
 * reportLogWithError, and only logError adds a throwable.
 */
package com.altetor.onetouchlocation.util;

import android.util.Log;

public class LogUtils {

    /**
     * Many classes call this, but none of their debug messages reach the log.
     */
    public static void logDebug(String classTag, String message) {
        // debug output is disabled
    }

    public static void logInfo(String classTag, String message) {
        Log.i(classTag, message);

        reportLog(Log.INFO, classTag, message);
    }

    public static void logWarning(String classTag, String message) {
        Log.w(classTag, message);

        reportLog(Log.WARN, classTag, message);
    }

    public static void logErrorMessage(String classTag, String message) {
        Log.e(classTag, message);

        reportLog(Log.ERROR, classTag, message);
    }

    public static void logError(String classTag, String message, Throwable throwable) {
        Log.e(classTag, message, throwable);

        reportLogWithError(Log.ERROR, classTag, message, throwable);
    }

    private static void reportLog(int logLevel, String classTag, String message) {
        reportLogWithError(logLevel, classTag, message, null);
    }

    private static void reportLogWithError(int logLevel, String classTag, String message, Throwable throwable) {
        // reporting is disabled
    }

    /**
     * Always returns false.
     */
    public static boolean isLoggingEnabled() {
        return false;
    }

}
