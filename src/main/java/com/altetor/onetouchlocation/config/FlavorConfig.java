package com.altetor.onetouchlocation.config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Build-time settings of this app flavor.
 */
public class FlavorConfig {

    /**
     * Name of this build's flavor. Callers compare it with == to "generic_free_only" (the flavor
     * without Pro features), so it must stay a compile-time constant.
     */
    public static final String flavor = "generic";

    /** Timestamps in the server's content responses, in UTC. */
    public static final DateFormat dateFormat = utcFormat("yyyy-MM-dd HH:mm:ss");

    /** ISO 8601 date texts stored by the app, in UTC, so that they sort as text. */
    public static final DateFormat ISO8601_DATE_FORMAT = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static DateFormat utcFormat(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
