package com.altetor.onetouchlocation.util;

import java.util.TimeZone;

/**
 * Values the app hands to its web pages: the origin of a request (the o= URL parameter) and the
 * phone's timezone offset (the timezone cookie).
 */
public class OriginParam {

    // Same app name as the "an" request header sent to the server.
    private static final String ORIGIN = "otl-android";

    public static String getValue() {
        return ORIGIN;
    }

    /**
     * Minutes from local time to UTC, as JavaScript's Date.getTimezoneOffset() gives them for the
     * web page (UTC+1 gives -60).
     */
    public static int getTimezoneOffset() {
        return -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }
}
