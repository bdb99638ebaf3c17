/*
 * Checks strings for emptiness, draws links without underline and reads and writes cookies through
 * the WebView CookieManager, which is shared across the app. Cookies are looked up by the URL they
 * apply to, and saveCookie writes one name=value pair scoped to a domain with a leading dot.
 */
package com.altetor.onetouchlocation.util;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.webkit.CookieManager;

public class StringAndHtmlUtils {

    private static final String logTag = StringAndHtmlUtils.class.getSimpleName();

    /**
     * Keeps the link colouring from URLSpan's updateDrawState but turns the underline off
     * afterwards; the span holds a null URL.
     */
    static class URLSpanNoUnderline extends URLSpan {
        protected URLSpanNoUnderline() {
            super((String) null);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    public static final boolean isEmpty(String string) {
        return !isNotEmpty(string);
    }

    public static final boolean isNotEmpty(String string) {
        return ((string != null) && (string.length() > 0));
    }

    /**
     * Returns the value of the first cookie named cookieKey for url, or null when none matches.
     * With "a=1; b=x=y" and key "b" it returns "x=y", and a name with no '=' returns "". Names are
     * trimmed but values are not.
     */
    public static String getCookieValue(String url, String cookieKey) {
        CookieManager cookieManager = CookieManager.getInstance();

        String cookies = cookieManager.getCookie(url);
        if (isNotEmpty(cookies)) {
            String [] cookieArr = cookies.split(";");
            for (String string : cookieArr) {
                // split only at the first '=' so values may contain '=' or be empty
                String [] kv = string.split("=", 2);
                String key = kv[0].trim();
                String val = kv.length > 1 ? kv[1] : "";

                if (isNotEmpty(key) && key.equals(cookieKey)) {
                    LogUtils.logDebug(logTag, "found cookie for key=" + cookieKey + " key=" + key + " val=" + val);

                    return val;
                }
            }
        }

        LogUtils.logDebug(logTag, "found NO cookie for key=" + cookieKey);

        return null;
    }

    /**
     * cookieKeyIsValue must already be in name=value form; with shortDomain "d" the stored string
     * is that pair followed by " ; Domain=.d". Cookie acceptance is switched on first, for the
     * whole app.
     */
    public static void saveCookie(String url, String shortDomain, String cookieKeyIsValue) {
        LogUtils.logDebug(logTag, "Setting cookie for url=" + url + " domain=" + shortDomain + " cookieKeyIsValue=" + cookieKeyIsValue);

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);

        // The reads before and after setting the cookie only feed debug logs.
        String existentCookie = cookieManager.getCookie(url);
        if (isNotEmpty(existentCookie)) {
            LogUtils.logDebug(logTag, "--- 1 --> CookieManager has already a cookie for this url existentCookie=" + existentCookie);
        }

        cookieManager.setCookie(url, cookieKeyIsValue + " ; Domain=." + shortDomain);
        String setCookie = cookieManager.getCookie(url);

        if (isNotEmpty(setCookie)) {
            LogUtils.logDebug(logTag, "--- 2 ---> CookieManager has set a new cookie for this url setCookie=" + setCookie);
        }
    }



}
