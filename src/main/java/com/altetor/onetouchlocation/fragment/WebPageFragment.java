/*
 * Shows a server-rendered web page in a WebView and lets that page drive the app's tracking and
 * explore services through a JavaScript bridge registered as OTLApp. Navigation on the app's own
 * host is intercepted and reloaded through loadPage, so each request carries the option parameter
 * and auth headers, while other hosts and export paths go to an external app. The page reports
 * content edits in two steps: the CRUD1 attempt asks whether an action may proceed (answering -1,
 * 0 or a finder parameter string), and the CRUD3 done call starts, restarts or stops services
 * after the server saved the change. When a permission check fails, the call's name and arguments
 * come back through the permission-granted callbacks, which re-run the bridge method. Dialogs and
 * WebView script calls are posted to the main thread because bridge methods arrive on the
 * WebView's bridge thread.
 */
package com.altetor.onetouchlocation.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.api.TrackingServerApi;
import com.altetor.onetouchlocation.util.AlertDialogs;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;
import com.altetor.onetouchlocation.util.OriginParam;
import com.altetor.onetouchlocation.util.StringAndHtmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a fragment for a Webpage.
 */
public class WebPageFragment extends ExploreTrackingFragment {

    private static final String logTag = WebPageFragment.class.getSimpleName();
    /**
     * Access group of the shown page, sent with every load's auth headers and used for the remote
     * settings reset on a 403. Once arguments exist it holds 0 when no agid was given, because
     * Bundle.getInt defaults to 0.
     */
    private Integer pageAccessGroupId = null;

    WebView webView;
    /**
     * Kept so the permission callbacks can re-run a bridge method on the same instance the page
     * calls.
     */
    JsBridge jsBridge;
    /**
     * Start page read from the arguments; later navigations do not change it.
     */
    protected String url;
    /**
     * Tint for the progress spinner; -1 in the arguments selects the otl_green color.
     */
    protected int mainColor;

    protected ProgressBar progressBar;

    /**
     * Static, so one flag is shared by all instances; while it is true, handleUrl holds back
     * internal loads and polls it every 250 ms.
     */
    public static boolean pageLoadPending = false;
    /**
     * Shows or hides the spinner and swallows any exception, such as a null bar before
     * onCreateView has run, so callers never fail here.
     */
    private void setProgressVisibility(int visibility) {
        try {
            progressBar.setVisibility(visibility);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // a JavaScript interface implemented by this Fragment instance -
    // contract between the java app and server-rendered webpage via WebView
    private class JsBridge {
        private final String tag = JsBridge.class.getSimpleName();
        private int trackingAccessGroupId, trackingServiceId; // the group the page names and its tracking id
        /**
         * Stores nothing: as a non-static inner class the bridge already reaches the fragment's
         * fields and methods.
         */
        public JsBridge(WebPageFragment fragment) {
            super();
        }

        /**
         * Sends the app's saved location to the page's centerMapTo function. If the location
         * permission check returns false, nothing happens now; onAccessLocationPermissionGranted
         * calls this method again by name. A null saved location or WebView only logs a warning.
         */
        @JavascriptInterface
        public void onCenterWebMapToAppLocation() {
            try {
                Log.d(tag, "onCenterWebMapToAppLocation()");
                if (checkAndRequestLocationPermissions("onCenterWebMapToAppLocation", null)) {
                    Location currentLocation = OTLManager.getInstance().getSavedLocation();
                    if (currentLocation != null && webView != null) {
                        double lat = currentLocation.getLatitude();
                        double lon = currentLocation.getLongitude();
                        // call the js function of the page
                        final String scriptJs = "javascript:centerMapTo(" + String.valueOf(lat) + "," + String.valueOf(lon) + ")";
                        LogUtils.logDebug(tag, "centerWebMapToAppLocation() invoking " + scriptJs);
                        // loadUrl is posted to the WebView because WebView methods must run on the
                        // UI thread, not on the bridge thread.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(scriptJs);
                            }
                        });
                    } else {
                        Log.w(tag, "onCenterWebMapToAppLocation() CANNOT with currentLocation="+currentLocation+" webViewFragment.webview="+webView);
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "onCenterWebMapToAppLocation() error ", e);
            }
        }
        /**
         * First step of a page edit: the page asks before creating, updating or deleting content.
         * Returns -1 when the action is refused or failed, 0 when it may proceed, and for Corona
         * page 3 the finder parameter string the page needs instead of a status.
         */
        @JavascriptInterface
        public String onContentCRUD1AttemptByWeb(String crudMode, String accessGroupIdStr, String pageStr) {
            String returnString = "-1";  // default return value -1 = Error/not allowed

            try {
                Log.d(tag, "onContentCRUD1AttemptByWeb crudMode=" + crudMode + " accessGroupIdStr=" + accessGroupIdStr+" pageStr="+pageStr);
                // An unparsable or null id leaves 0, so bad input falls into the Private Tracking
                // case; e.g. "abc" logs an error and the call ends with 0.
                int accessGroupId = 0;
                try {
                    accessGroupId = Integer.valueOf(accessGroupIdStr);
                } catch (NumberFormatException e) {
                    Log.e(tag, "Cannot convert to int accessGroupId="+accessGroupIdStr);
                }
                // An unparsable page stays -1, which matches no page branch below.
                int page = -1;
                try {
                    page = Integer.valueOf(pageStr);
                } catch (NumberFormatException e) {
                    Log.e(tag, "Cannot convert to int page="+pageStr);
                }


                // Packed in call order so onTrackingPermissionGranted can unpack them as String,
                // Integer, String and re-run this method after a grant; the id is stored as the
                // parsed int, which is why the re-run turns it back into text with String.valueOf.
                final List<Object> params = new ArrayList<Object>(3);
                params.add(crudMode);
                params.add(accessGroupId);
                params.add(pageStr);
                // Without the permissions the page gets -1 now; the later re-run after a grant
                // returns its string to the callback, which ignores it.
                if (!checkAndRequestTrackingPermissions("onContentCRUD1AttemptByWeb", params)) {
                    Log.w(tag, "onContentCRUD1AttemptByWeb permission insufficient, returning.");
                    return returnString;
                }

                // crudMode is compared case-insensitively, so "C" and "c" select the same branch.
                if ("c".equalsIgnoreCase(crudMode)) {
                    // Create
                    switch (accessGroupId) {
                        case 0: // Private Tracking
                            Log.i(tag, "Content CRUD1Attempt c(reate) for accessGroupId=" + accessGroupId + " (Private Tracking) not yet supported - IMPL TODO");
                            break;
                        case 1: // Corona
                            Log.i(tag, "Content CRUD1Attempt c(reate) for accessGroupId=" + accessGroupId + " (Corona) page=" + page + " nothing todo.");
                            // Creating a Corona report needs two consents in order: the tracking
                            // terms, then the battery optimization exemption. Each missing one
                            // posts a prompt and returns -1, so the page has to ask again after
                            // the user acted.
                            if (page == 1) {
                                // check if terms of services for tracking during app not closed have been accepted
                                if (OTLManager.getInstance().getSettingsStore().getInt("gpstracking_terms_agreed", 0) != 1) {
                                    Log.w(tag, "tracking Terms os Service not yet accepted, cannot create report!");
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackingTermsDialog();
                                        }
                                    });
                                    return returnString;
                                }
                                // check if app is excluded for battery optimizations -> if not, prompt user
                                String packageName = getActivity().getPackageName();
                                PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                                // Checked on every page 1 create attempt, so the prompt comes back
                                // until the system exemption has been granted.
                                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle(R.string.gps_tracking_battery_mode_title)
                                            .setMessage(R.string.gps_tracking_battery_mode_description)
                                            .setCancelable(false)
                                            .setCancelable(true)
                                            .setNegativeButton(R.string.cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .setPositiveButton(R.string.gps_tracking_perform_power_optimizations,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                            Intent intent = new Intent();
                                                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                                            // The package: URI names this app to the system
                                                            // screen that asks for the exemption.
                                                            intent.setData(Uri.parse("package:" + packageName));
                                                            startActivity(intent);
                                                        }
                                                    });
                                    // The bridge calls in on a thread without a looper, where no dialog can be
                                    // made: it is made and shown on the main thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            builder.create().show();
                                        }
                                    });

                                    return returnString;
                                }
                            } else if (page == 3) {
                                // Corona Protect Me - Explore
                                if (!OTLManager.getInstance().isPro()) {
                                    // As the battery prompt: the offer is shown on the main thread, not the bridge's.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Free users see the upgrade offer; agreeing opens the
                                            // upgrade screen, the other button does nothing, and
                                            // the page has already been answered with -1.
                                            AlertDialogs.showYesNoAlert(getContext(), getString(R.string.upgrade_to_ultimate_button),
                                                    getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_free),
                                                    true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // user clicked info_yes
                                                            OTLManager.getInstance().openUpgradeActivity(getActivity());
                                                        }
                                                    }, null);
                                        }
                                    });
                                    return returnString;
                                } else if (!OTLManager.getInstance().isSubscribed2()) {
                                    // show information about subscription service and open upgrade ui on click ....
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Pro users without the second subscription get the
                                            // subscribe offer instead; only users passing both
                                            // checks reach the finder parameters below.
                                            AlertDialogs.showYesNoAlert(getContext(), getString(R.string.upgrade_to_ultimate_button),
                                                    getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_pro), true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // user clicked info_yes
                                                            OTLManager.getInstance().openSubscribeActivity(getActivity());
                                                        }
                                                    }, null);
                                        }
                                    });
                                    return returnString;
                                } else {
                                    // permission ok for Corona Protect Me
                                    String finderParamsToReturn = NetUtils.getFinderParamsUrlParam(false);
                                    Log.d(tag, "returning finderParamsToReturn="+finderParamsToReturn);
                                    return finderParamsToReturn;
                                }
                            }
                            // Corona pages other than 1 and 3, and page 1 once both consents
                            // exist, fall through to the final 0.
                            break;
                        // Any group other than 0 and 1 is logged and still answered with 0.
                        default:
                            Log.e(tag, "Content CRUD1Attempt c(reate) for unknown accessGroupId=" + accessGroupId + " not yet supported - IMPL TODO");
                            break;
                    } // end switch
                } else if ("u".equalsIgnoreCase(crudMode)) {
                    // update
                    switch (accessGroupId) {
                        case 0: // Private Tracking
                            Log.i(tag, "Content CRUD1Attempt u(pdate) for accessGroupId=" + accessGroupId + " (Private Tracking) not yet supported - IMPL TODO");
                            break;
                        case 1: // Corona
                            Log.d(tag, "Content CRUD1Attempt u(pdate) for accessGroupId=" + accessGroupId + " (Corona) page=" + page);
                            // Updating page 3 returns the finder parameters without the pro and
                            // subscription checks done on create; every other update answers 0.
                            if (page == 3) {
                                // Corona Protect Me - Explore
                                String finderParamsToReturn = NetUtils.getFinderParamsUrlParam(false);
                                Log.d(tag, "returning finderParamsToReturn="+finderParamsToReturn);
                                return finderParamsToReturn;
                            }
                            break;
                        default:
                            Log.e(tag, "Content CRUD1Attempt u(pdate) for unknown accessGroupId=" + accessGroupId + " not yet supported - IMPL TODO");
                            break;
                    } // end switch
                } else if ("d".equalsIgnoreCase(crudMode)) {
                    // d(elete)
                    switch (accessGroupId) {
                        case 0: // Private Tracking
                            Log.i(tag, "Content CRUD1Attempt d(elete) for accessGroupId=" + accessGroupId + " (Private Tracking) not yet supported - IMPL TODO");
                            break;
                        case 1: // Corona
                            // Deleting Corona content passes without further checks and answers 0.
                            break;
                        default:
                            Log.e(tag, "Content CRUD1Attempt d(elete) for unknown accessGroupId=" + accessGroupId + " not yet supported - IMPL TODO");
                            break;
                    } // end switch
                } else {
                    // An unknown mode is only logged; execution still reaches the 0 below, so e.g.
                    // "x" yields 0, not -1.
                    Log.w(tag, "onContentCRUD1AttemptByWeb CANNOT process, unknown crudMode= " + crudMode);
                }
                // Reached by every branch that did not return early; only an exception leaves -1.
                returnString = "0";
            } catch (Exception e) {
                Log.e(tag, "onContentCRUD1AttemptByWeb() error ", e);
            }
            return returnString;
        }


        /**
         * Second step, called after the server saved the change: it starts, restarts or stops the
         * matching service, and for page 3 params carries the finder parameters. Returns 0 once
         * the mode is handled or ignored, and -1 only on an exception.
         */
        @JavascriptInterface
        public String onContentCRUD3DoneByWeb(String crudMode, String accessGroupIdStr, String pageStr, String params) {
            String returnString = "-1";  // default return value -1 = Error

            try {
                Log.d(tag, "onContentCRUD3DoneByWeb crudMode=" + crudMode + " accessGroupIdStr=" + accessGroupIdStr+" pageStr="+pageStr +" params="+params);
                // Parsed as in the attempt step: a bad id becomes 0 and a bad page -1.
                int accessGroupId = 0;
                try {
                    accessGroupId = Integer.valueOf(accessGroupIdStr);
                } catch (NumberFormatException e) {
                    Log.e(tag, "Cannot convert to int accessGroupId="+accessGroupIdStr);
                }
                int page = -1;
                try {
                    page = Integer.valueOf(pageStr);
                } catch (NumberFormatException e) {
                    Log.e(tag, "Cannot convert to int page="+pageStr);
                }
                if ("c".equalsIgnoreCase(crudMode)) {
                    // Create
                    switch (accessGroupId) {
                        case 0: // Private Tracking
                            Log.i(tag, "Content CRUD3Done c(reate) for accessGroupId=" + accessGroupId + " (Private Tracking) not yet supported - IMPL TODO");
                            break;
                        case 1: // Corona
                            Log.i(tag, "Content CRUD3Done c(reate) for accessGroupId=" + accessGroupId + " page=" + page);
                            // Page 1 is the Corona report, page 2 the recovery and page 3 Protect
                            // Me, as the branch logs name them.
                            if (page == 1) {
                                // a Corona Report has been saved
                                Log.i(tag, "Corona Report has been saved on the web -> Starting Corona Report Tracking...");
                                // start Corona Tracking Service with needed parameters
                                trackingAccessGroupId = accessGroupId; // a.agid/aid of AccessGroup 1 = Corona Report
                                // Tracking service ids are the group id plus 10, so group 1 maps
                                // to service 11; isServiceRunning in the update branch uses the
                                // same sum.
                                trackingServiceId = trackingAccessGroupId+10; // accessGroup.agid + 10
                                startTracking(trackingAccessGroupId, trackingServiceId);
                                OTLManager.getInstance().logEvent("corona", "corona_report", "created", null);
                            } else if (page == 2) {
                                // a Corona Recovery has been saved
                                Log.i(tag, "Corona Recovery has been saved on the web -> Stop Corona Report Tracking...");
                                // stop Corona Tracking Service with needed parameters
                                trackingAccessGroupId = accessGroupId; // a.agid/aid of AccessGroup 1 = Corona Report
                                trackingServiceId = trackingAccessGroupId+10; // accessGroup.agid + 10
                                stopTracking(trackingAccessGroupId, trackingServiceId);
                                OTLManager.getInstance().logEvent("corona", "corona_recovery", "created", null);
                            } else if (page == 3) {
                                // A null params skips the explore start entirely; an empty string
                                // still starts it, but first removes the stored finder parameters.
                                if (params != null) {
                                    // a Corona Protect Me
                                    Log.i(tag, "Corona Protect Me starting Explore Service with finderParams fromServer CREATED: " + params);
                                    if (params.length() == 0) {
                                        // no finders received: remove preference
                                        OTLManager.getInstance().removePref("expl_finder_params");
                                        Log.e(tag, "create explore finders to null - should not");
                                    } else {
                                        OTLManager.getInstance().setPrefString("expl_finder_params", params);
                                        Log.i(tag, "create explore finders: " + params);
                                    }
                                    // agid and exploreServiceId are fields of the base fragment,
                                    // set here before startExplore; explore ids are the group plus
                                    // 1000, so group 1 gives 1001.
                                    agid = accessGroupId; // from method argument
                                    exploreServiceId = agid+1000; // accessGroup.agid + 1000
                                    startExplore(agid, exploreServiceId);
                                    OTLManager.getInstance().logEvent("corona", "corona_protect", "created", null);
                                } else {
                                    Log.e(tag, "Corona Protect Me - did not receive any finder params");
                                }
                            }
                            break;
                        default:
                            Log.e(tag, "Content CRUD3Done c(reate) for unknown accessGroupId=" + accessGroupId + " not yet supported - IMPL TODO");
                            break;
                    } // end switch
                } else if ("u".equalsIgnoreCase(crudMode)) {
                    // update
                    switch (accessGroupId) {
                        case 0: // Private Tracking
                            Log.i(tag, "Content CRUD3Done u(pdate) for accessGroupId=" + accessGroupId + " (Private Tracking) not yet supported - IMPL TODO");
                            break;
                        case 1: // Corona
                            // An updated report restarts tracking only if service 11 (group 1 plus
                            // 10) is not running; a running service is left as it is.
                            if (page == 1) {
                                // Corona Report updated
                                boolean isRunning = OTLManager.getInstance().isServiceRunning(accessGroupId + 10);
                                if (!isRunning) {
                                    Log.i(tag, "onContentCRUD3DoneByWeb() RESTART SERVICE p="+page+" crud="+crudMode+" a="+accessGroupId+" s=10"+accessGroupId);
                                    // restart Service
                                    trackingAccessGroupId = accessGroupId; // a.agid/aid of AccessGroup 1 = Corona Report
                                    trackingServiceId = trackingAccessGroupId + 10; // accessGroup.agid + 10
                                    stopTracking(trackingAccessGroupId, trackingServiceId);
                                    startTracking(trackingAccessGroupId, trackingServiceId);
                                }
                                OTLManager.getInstance().logEvent("corona", "corona_report", "updated", null);
                            } else if (page == 3) {
                                // The stored finder parameters are replaced or removed before any
                                // restart, so a restarted explore service starts after the new
                                // value is stored; the updated event is logged even when params is
                                // null.
                                if (params != null) {
                                    // a Corona Protect Me
                                    Log.i(tag, "Corona Protect Me Updating Explore Service with finderParams fromServer UDPDATED: " + params);
                                    if (params.length() == 0) {
                                        // no finders received: remove preference
                                        OTLManager.getInstance().removePref("expl_finder_params");
                                        Log.i(tag, "update explore finders to null");
                                    } else {
                                        // there are finders
                                        OTLManager.getInstance().setPrefString("expl_finder_params", params);
                                        Log.i(tag, "update explore finders: " + params);
                                    }
                                    // As with tracking, the explore service (group plus 1000) is
                                    // stopped and started only when it is not running.
                                    boolean isRunning = OTLManager.getInstance().isServiceRunning(accessGroupId + 1000);
                                    if (!isRunning) {
                                        Log.i(tag, "onContentCRUD3DoneByWeb() RESTART SERVICE p="+page+" crud="+crudMode+" a="+accessGroupId+" s=1000"+accessGroupId);
                                        // restart Service
                                        agid = accessGroupId; // from method argument
                                        exploreServiceId = agid + 1000; // accessGroup.agid + 1000
                                        stopExplore(agid, exploreServiceId);
                                        startExplore(agid, exploreServiceId);
                                    }
                                }
                                OTLManager.getInstance().logEvent("corona", "corona_protect", "updated", null);
                            }
                            break;
                        default:
                            Log.e(tag, "Content CRUD3Done u(pdate) for unknown accessGroupId=" + accessGroupId + " not yet supported - IMPL TODO");
                            break;
                    } // end switch
                } else if ("d".equalsIgnoreCase(crudMode)) {
                    // d(elete)
                    switch (accessGroupId) {
                        case 0: // Private Tracking
                            Log.i(tag, "Content CRUD3Done d(elete) for accessGroupId=" + accessGroupId + " (Private Tracking) not yet supported - IMPL TODO");
                            break;
                        case 1: // Corona
                            // Deleting the report stops tracking service 11, while deleting a
                            // recovery on page 2 changes nothing.
                            if (page == 1) {
                                // Corona Report deleted
                                trackingAccessGroupId = accessGroupId; // a.agid/aid of AccessGroup 1 = Corona Report
                                trackingServiceId = trackingAccessGroupId + 10; // accessGroup.agid + 10
                                Log.i(tag, "Tracking Stop: Corona Report has been deleted on the web -> Stopping Corona Report Tracking for trackingAccessGroupId=" + trackingAccessGroupId+ " trackingServiceId=" + trackingServiceId + "...");
                                // stop Corona Tracking Service with needed parameters
                                stopTracking(trackingAccessGroupId, trackingServiceId);
                                OTLManager.getInstance().logEvent("corona", "corona_report", "deleted", null);
                            } else if (page == 2) {
                                // nothing todo on Corona Recovery delete
                            } else if (page == 3) {
                                // Corona Protect Me deleted
                                OTLManager.getInstance().removePref("expl_finder_params");
                                Log.d(tag, "explore finders set to null");
                                // Deleting Protect Me clears the finder parameters before stopping
                                // explore service 1001 for group 1.
                                agid = accessGroupId; // from method argument
                                exploreServiceId = agid+1000; // accessGroup.agid + 1000
                                Log.i(tag, "Explore Stop: Corona Protect Me should be 'deleted' on the web -> Stopping Corona Protect Me Explore for exploreAccessGroupId=" + agid+ " exploreServiceId=" + exploreServiceId + "...");
                                // stop Corona Explore Service with needed parameters
                                stopExplore(agid, exploreServiceId);
                                OTLManager.getInstance().logEvent("corona", "corona_protect", "deleted", null);
                            }
                            break;
                        default:
                            Log.e(tag, "Content CRUD3Done d(elete) for unknown accessGroupId=" + accessGroupId + " not yet supported - IMPL TODO");
                            break;
                    } // end switch
                } else {
                    // Unknown modes are logged and still answered with 0.
                    Log.w(tag, "onContentCRUD3DoneByWeb CANNOT process, unknown crudMode= " + crudMode);
                }
                returnString = "0";
            } catch (Exception e) {
                Log.e(tag, "onContentCRUD3DoneByWeb() error ", e);
            }
            return returnString;
        }

    }

    /**
     * Installs the WebViewClient that keeps the app's own pages inside the WebView
     * and opens external pages and exports outside of the app.
     */
    private void installWebViewClient() {
        // Every navigation decision goes through handleUrl, reached from both
        // shouldOverrideUrlLoading overloads.
        webView.setWebViewClient(new WebViewClient() {
            // Returns true in every case, so the WebView never follows a link itself: external
            // links go to another app, and internal ones are loaded again by loadPage.
            public boolean handleUrl(WebView view, Uri url) {
                Log.d(logTag, "LoadURL: " + url);
                if (!"webapp.example".equals(url.getHost()) || "export".equals(url.getLastPathSegment())) {
                    // Open external webpage in external app configured e.g. in browser behaviour.
                    // /export paths are opened externally as well
                    Log.d(logTag, "Loading external webpage or Export (outside of app)");
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(intent);
                    return true;
                } else {
                    // set the timezone offset cookie if it is not set yet
                    String tzoCookieName = "OTL_YOUR_TIMEZONE_OFFSET";
                    // The cookie is written only when it is missing, so an offset saved earlier is
                    // kept even if the device timezone changes later.
                    String tzoCookieVal = StringAndHtmlUtils.getCookieValue(url.toString(), tzoCookieName);
                    if (tzoCookieVal == null) {
                        tzoCookieVal = tzoCookieName + "=" + OriginParam.getTimezoneOffset();
                        StringAndHtmlUtils.saveCookie(url.toString(), "webapp.example", tzoCookieVal);
                        Log.d(logTag, "set tzoCookie="+tzoCookieVal);
                    }

                    // Map pages pan with the keyboard, other pages resize and start with the keyboard hidden
                    try {
                        // Despite its name this flag selects pan mode; contains matches whole
                        // segments, so /x/map/2 pans while /maps resizes.
                        boolean resizeMode = false;
                        List<String> pathSegments = url.getPathSegments();
                        if (pathSegments != null && pathSegments.contains("map")) {
                            resizeMode = true;
                        }
                        if (resizeMode) {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        } else {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        }
                    } catch (Exception ex) {
                        Log.e(logTag, "Error with keyboard resizing the viewport ", ex);
                    }

                    Log.d(logTag, "Loading internal webpage");
                    // invoke loadUrl on WebView here
                    if (pageLoadPending) {
                        setProgressVisibility(View.VISIBLE);
                        // wait until the pending page load is done
                        try {
                            while (pageLoadPending) {
                                Log.d(logTag, "Waiting with page loading.");
                                Thread.sleep(250);
                            }
                        } catch (InterruptedException e) {
                            Log.e(logTag, "Waiting in delete interrupted " + e.getMessage(), e);
                        }
                    }
                    // Loading through loadPage instead of letting the WebView follow the link adds
                    // the option parameter and the auth headers to this navigation.
                    loadPage(url.toString());
                    return true;
                }
            }

            // Logs each subresource; without @Override it still overrides the WebViewClient
            // callback because the signature matches.
            public void onLoadResource (WebView view, String url) {
                Log.d(logTag, "onLoadResource: " + url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the spinner that loadPage, or the wait in handleUrl, made visible.
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    // Legacy error callback; an exception from the toast is printed, not thrown.
                    Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // auto-accept simple auth of the own webapp to show the page behind it
                if ("webapp.example".equals(host)) {
                    handler.proceed("otlweb", "YOUR_HTTP_AUTH_PASSWORD");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, final WebResourceResponse errorResponse) {
                Log.e(logTag, "onReceivedHttpError errorResponse="+errorResponse.getStatusCode()+" request="+request.getUrl());
                // Only a 403 from the own host starts the reset; other statuses and hosts are only
                // logged.
                if("webapp.example".equals(request.getUrl().getHost()) && errorResponse.getStatusCode()==403) {
                    Log.e(logTag, "Webview got 403 FORBIDDEN answer for OTL own resource=" + request.getUrl() + ", starting resetUserSettings ...");
                    // reset the user settings upon 403
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                OTLManager.getInstance().resetUserSettingsRemote(pageAccessGroupId, -1);
                            } catch (Exception e) {
                                Log.e(logTag, "error resetUserSettings in webview " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            }
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Overload used before API 24; parses the string and defers to handleUrl.
                Uri parsedUrl = Uri.parse(url);
                Log.d(logTag, "LoadURL upto Android6: " + parsedUrl);
                return handleUrl(view, parsedUrl);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // API 24 and later call this overload instead of the string form.
                Log.d(logTag, "LoadURL from Android7 onwards: " + request.getUrl());
                return handleUrl(view, request.getUrl());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments set by newInstance; e.g. newInstance(url, null, null) yields agid 0
        // and mainColor 0, and 0 stays as the tint because only -1 switches to otl_green.
        if (getArguments() != null) {
            url = getArguments().getString("url");
            mainColor = getArguments().getInt("mainColor");
            pageAccessGroupId = getArguments().getInt("agid");
        }
        if (mainColor == -1) {
            mainColor = getContext().getColor(R.color.otl_green);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: JavaScript, the client and the OTLApp bridge are all set before the first
        // loadPage, since an injected interface becomes visible to the page only on the next load.
        View result = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = result.findViewById(R.id.webView);
        progressBar = result.findViewById(R.id.progressbar);
        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        installWebViewClient();
        jsBridge = new JsBridge(this);
        webView.addJavascriptInterface(jsBridge, "OTLApp");
        loadPage(this.url);
        return result;
    }

    @Override
    public void updateUI() {
    }

    /**
     * Builds the fragment with its arguments; a null agid or mainColor is left out of the bundle,
     * so onCreate reads it as 0.
     */
    public static WebPageFragment newInstance(String url, Integer agid, Integer mainColor) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        Log.d(logTag, "Loading URL: " + url);
        args.putString("url", url);
        if (agid != null)
            args.putInt("agid", agid);
        if (mainColor != null)
            args.putInt("mainColor", mainColor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the spinner, appends the option parameter and loads with auth headers built for
     * pageAccessGroupId; onPageFinished hides the spinner again. Runs on the UI thread, as WebView
     * calls must.
     */
    private void loadPage(String url) {
        setProgressVisibility(View.VISIBLE);
        url = NetUtils.appendOptionParam(url);
        Log.d(logTag, "loading url " + url);
        webView.loadUrl(url, TrackingServerApi.buildAuthHeaderMap(getContext(), pageAccessGroupId));
    }

    @Override
    public void onAccessLocationPermissionGranted(String methodName, List<Object> args) {
        try {
            // methodName tells which javascript call asked for the permission
            if ("onCenterWebMapToAppLocation".equals(methodName)) {
                jsBridge.onCenterWebMapToAppLocation();
            }
            // the tracking permission requests share request code 1, so their grant arrives here too
            onTrackingPermissionGranted(methodName, args);
        } catch (Exception e) {
            Log.e(logTag, "Error in afterPermissionGrantedLocationAccessContinueUserFlow " + e.getMessage(), e);
        }
    }

    @Override
    public void onTrackingPermissionGranted(String methodName, List<Object> args) {
        try {

            // Unpacks the list built in onContentCRUD1AttemptByWeb: the mode, the int id turned
            // back into text, and the page text.
            if ("onContentCRUD1AttemptByWeb".equals(methodName)) {
                jsBridge.onContentCRUD1AttemptByWeb((String)args.get(0), String.valueOf(args.get(1)), (String)args.get(2));
            }
        } catch (Exception e) {
            Log.e(logTag, "Error in afterPermissionGrantedLocationAccessContinueUserFlow " + e.getMessage(), e);
        }
    }

    /**
     * Shows the terms for GPS tracking; pressing "agree" stores the acceptance.
     */
    private void showTrackingTermsDialog() {
        // Called from a main-thread post; the dialog is built here and shown through another post.
        // Agreeing sets the flag that the Corona create check reads, but nothing re-runs that
        // attempt, so the page has to call again.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.gps_tracking_terms_header).setMessage(R.string.gps_tracking_terms).setCancelable(false)
                .setCancelable(true)
                .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                    // The dismissal is posted to the main looper, while the acceptance is stored
                    // right away in the click handler.
                    public void onClick(final DialogInterface dialog, int id) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        // remember as accepted
                        OTLManager.getInstance().getSettingsStore().storeInt("gpstracking_terms_agreed", 1);
                    }
                })
                .setNegativeButton(R.string.terms_dont_agree, new DialogInterface.OnClickListener() {
                    // Disagreeing cancels the dialog, which fires the empty cancel listener; no
                    // flag is stored, so the terms appear again on the next attempt.
                    public void onClick(final DialogInterface dialog, int id) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        });
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // nothing todo
                    }
                });
        final AlertDialog dialog = builder.create();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });

    }
}
