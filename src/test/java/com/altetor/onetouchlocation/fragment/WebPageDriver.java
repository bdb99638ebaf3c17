package com.altetor.onetouchlocation.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.BottomNavigationActivity;
import com.altetor.onetouchlocation.activity.SplashActivity;
import com.altetor.onetouchlocation.activity.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

/**
 * Test helper: reaches the app's web pages as a user does (launcher -> tab -> pager page -> button) and, since
 * Robolectric's WebView runs no script, calls the page's bridge object "OTLApp" as the page's script would.
 */
public class WebPageDriver {

    /** Starts the app from its launcher on bottom tab `tab`, swipes its pager to `page` and returns that page. */
    public static Fragment page(int tab, int pagerId, int page) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("tab", tab);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        BottomNavigationActivity main = Robolectric.buildActivity(BottomNavigationActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerScreens)
                .getChildFragmentManager().getFragments().get(0);
        ((ViewPager2) main.findViewById(pagerId)).setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
        return pager.getChildFragmentManager().findFragmentByTag("f" + page);
    }

    /** Clicks the button of the page and shows the WebViewActivity the click started. */
    public static WebPageFragment clickToOpen(Fragment page, int buttonId) {
        page.requireView().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    public static WebPageFragment open(Intent intent) {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (WebPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.containerWebPage);
    }

    public static WebView webView(Fragment page) {
        return page.requireView().findViewById(R.id.webView);
    }

    /** Calls a @JavascriptInterface method of the page's bridge by name with string arguments, as the page's script does. */
    public static String js(WebPageFragment page, String method, String... args) throws Exception {
        String answer = call(page, method, args);
        ShadowLooper.idleMainLooper();
        return answer;
    }

    /** As js, but on a thread of its own without a looper, as the WebView calls the bridge on a device. */
    public static String jsFromBridgeThread(WebPageFragment page, String method, String... args) throws Exception {
        String[] answer = new String[1];
        Exception[] failed = new Exception[1];
        Thread bridge = new Thread(() -> {
            try {
                answer[0] = call(page, method, args);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        if (failed[0] != null) throw failed[0];
        ShadowLooper.idleMainLooper();
        return answer[0];
    }

    private static String call(WebPageFragment page, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView(page)).getJavascriptInterface("OTLApp");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        assertTrue(method + " is not visible to the page", m.isAnnotationPresent(JavascriptInterface.class));
        m.setAccessible(true);
        return (String) m.invoke(bridge, (Object[]) args);
    }

    /** The app resets the user settings at most once in 5 s (its start counts as a reset): the last one `ms` ago. */
    public static void lastResetAgo(long ms) throws Exception {
        Field last = OTLManager.class.getDeclaredField("lastResetTime");
        last.setAccessible(true);
        last.set(OTLManager.getInstance(), new Date(System.currentTimeMillis() - ms));
    }

}
