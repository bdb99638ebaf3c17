/*
 * Runs the tracking screen for one access group and one service, whose ids come from the fragment
 * arguments in onCreateView and are used throughout. onCreateView binds the views and wires
 * buttons, spinner and text watchers. It then calls updateFields once for the per-group inputs and
 * visibility, and updateUI, which onResume and most actions call again to redraw service state,
 * stored settings, external server state and the last log lines. Access group 0 runs private
 * tracking with cockpit, interval and external server options, while access group 1 sends start,
 * stop and delete to a report page in WebViewActivity. Paid features depend on OTLManager's isPro
 * and isSubscribed2 checks, and otherwise open upgrade or subscribe screens.
 */
package com.altetor.onetouchlocation.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.SplashActivity;
import com.altetor.onetouchlocation.activity.WebViewActivity;
import com.altetor.onetouchlocation.api.ApiMessage;
import com.altetor.onetouchlocation.api.ResultListener;
import com.altetor.onetouchlocation.api.TrackingServerApi;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.database.PreferenceStore;
import com.altetor.onetouchlocation.util.AdRequestFactory;
import com.altetor.onetouchlocation.util.AlertDialogs;
import com.altetor.onetouchlocation.util.DialogUtil;
import com.altetor.onetouchlocation.util.ErrorReporter;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;
import com.altetor.onetouchlocation.util.StringAndHtmlUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends ExploreTrackingFragment, which supplies accessGroupId, serviceId, startTracking,
 * stopTracking and stopRunningServices, since this class uses them without declaring them;
 * updateUI overrides a hook of that parent.
 */
public class TrackingFragment extends ExploreTrackingFragment {

    private static final String TAG = TrackingFragment.class.getSimpleName();





    private LinearLayout serviceStatusContainer;
    private LinearLayout nameContainer;
    private LinearLayout emailContainer;
    private LinearLayout phoneContainer;
    private LinearLayout accessCodeContainer;
    private LinearLayout acceptTermsLayout;
    private LinearLayout mainContainer;
    private TextView forceStopText;

    /**
     * Holds the external server URL, parameters, toggle, status and log views; updateFields shows
     * it for access group 0 and hides it for group 1.
     */
    private LinearLayout externalServerContainer;




    /**
     * Only ever hidden, in updateFields for access group 1; nothing in this class makes it visible
     * again.
     */
    private LinearLayout updateIntervalContainer;
    private EditText externalServerParamsInput;
    private EditText externalServerUrlInput;
    private TextView externalServerStatusText;
    private TextView externalServerLogText;
    private Button externalServerToggleButton;
    /**
     * Set in onCreateView to the object OTLManager.getInstance() returns; some handlers use this
     * field and others call getInstance() directly.
     */
    private OTLManager otlManager;
    private Button startStopButton;
    private Button savePasswordButton;
    private Button sendByMailButton;
    private Button showAndCopyLinkButton;
    private Button showTrackButton;
    private Button shareTrackButton;
    private Button deleteDataButton;
    private TextView statusText;
    private TextView onlineServicesText;
    private TextView dataInfoText;
    private TextView personalizationInfoText;
    private TextView lastUpdateText;


    /**
     * Holds the access code; saveSettings checks its length and sends its text as the new
     * password, and updateUI overwrites it with the stored password.
     */
    private EditText passwordInput;
    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;
    /**
     * updateUI disables it while the service runs, so the interval can only be changed while
     * tracking is stopped.
     */
    private Spinner intervalSpinner;



    // controls visibility of the force stop text
    private boolean forceStopVisible = false;


    private int reportShowCount = 0;  // how often the report was opened while the service was running
















    /**
     * Created lazily on the first Facebook share together with facebookShareDialog, and reused for
     * every later share from this fragment instance.
     */
    private CallbackManager facebookCallbackManager;
    private ShareDialog facebookShareDialog;


    /**
     * Empty public constructor the framework needs to recreate the fragment; the group and service
     * ids arrive through getArguments in onCreateView instead.
     */
    public TrackingFragment() {
    }










    /**
     * Opens the cockpit page only for a Pro user who is also subscribed and online. A non-Pro user
     * gets the upgrade prompt with no event logged. An offline Pro user gets an alert. A Pro user
     * without subscription is sent to the subscribe screen and a sales wish event is logged.
     */
    private void openCockpit() {
        if (!OTLManager.getInstance().isPro()) {
            AlertDialogs.showYesNoAlert(getContext(), //
                    getString(R.string.upgrade_to_ultimate_button), //
                    getString(R.string.upgrade_to_ultimate_teaser_cockpit_from_free), //
                    true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later), //
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OTLManager.getInstance().openUpgradeActivity(getActivity());
                        }
                    }, null);
        } else {
            if (!NetUtils.isInternetConnected(getContext())) {
                DialogUtil.showAlert(getContext(), null,
                        getString(R.string.no_internet_connection_no_function));
            } else {
                // open Dashboard Url for AccessGroup


                if (otlManager.isSubscribed2()) {

                    try {
                        // The suffix is appended to whatever getCockpitUrl returns; an exception
                        // while building or starting the intent is only printed, and the event
                        // below is still logged.
                        String url = otlManager.getCockpitUrl(accessGroupId) + "&d=an";
                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("agid", accessGroupId);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                    // The access group id is boxed into a Long to serve as the event value.
                    OTLManager.getInstance().logEvent("track", "tracking_show_cockpit", OTLManager.getInstance().getAccountType(), new Long(accessGroupId));
                } else {
                    otlManager.openSubscribeActivity(getActivity());
                    OTLManager.getInstance().logEvent("sales", "tracking_show_cockpit_wish", OTLManager.getInstance().getAccountType(), new Long(accessGroupId));
                }
            }
        }
    }


    /**
     * Opens the tracking page of the current access group in WebViewActivity after a connectivity
     * check; unlike openCockpit it needs neither Pro nor a subscription. The whole body is
     * guarded, so a failure only prints the stack trace and skips the event log.
     */
    private void showTrack() {
        try {
            if (!NetUtils.isInternetConnected(getContext())) {
                DialogUtil.showAlert(getContext(), null,
                        getString(R.string.no_internet_connection_no_function));
            } else {
                // open tracking page for AccessGroup
                String url = otlManager.getTrackingUrl(accessGroupId) + "&d=an";
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("agid", accessGroupId);
                startActivity(intent);



                OTLManager.getInstance().logEvent("track", "tracking_show_track", OTLManager.getInstance().getAccountType(), new Long(accessGroupId));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Decides by service state and access group: group 0 starts or stops tracking directly, group
     * 1 opens the report page in both states. For any other group id neither branch matches and
     * the click does nothing.
     */
    private void onStartStopTracking() {

        // The running state comes from OTLManager for serviceId each time, not from the button
        // label, so the label and the action cannot drift apart.
        boolean isServiceRunning = otlManager.isServiceRunning(serviceId);
        LogUtils.logDebug(TAG, "onButtonStartStopTracking isServiceRunning=" + isServiceRunning + " trackingServiceId=" + serviceId);

        if (isServiceRunning) {

            // The stop is followed by setting the force stop flag one second later, but updateUI
            // below runs at once and clears the flag if the service already reports stopped. The
            // force stop text therefore appears only at a later updateUI, for example on resume,
            // if the service is still running then.
            if (accessGroupId == 0) {
                stopTracking(accessGroupId, serviceId);
                LogUtils.logInfo(TAG, "Stopped Private Tracking.");
                // show the force stop option after one second

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        forceStopVisible = true;
                    }
                }, 1000);
                updateUI();
            } else if (accessGroupId == 1) {
                // Counts report visits while the service runs; from the third visit on, that is at
                // counts 3, 4, 5 and so on, the force stop flag is raised one second later and
                // shown by a later updateUI.
                reportShowCount++;
                // open Report
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("url", OTLManager.getInstance().getReportCaseUrl(accessGroupId));
                intent.putExtra("agid", accessGroupId);
                intent.putExtra("mainColor", getContext().getColor(R.color.content_green_basic));
                startActivity(intent);
                LogUtils.logInfo(TAG, "Showed Corona Edit Report.");
                if (reportShowCount >= 3) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            forceStopVisible = true;
                        }
                    }, 1000);
                }

                updateUI();
            }
        } else {
            if (accessGroupId == 0) {
                startTracking(accessGroupId, serviceId);
                LogUtils.logInfo(TAG, "Started Private Tracking.");

                // Clearing the flag keeps a leftover force stop text from showing for the newly
                // started service.
                forceStopVisible = false;
                updateUI();
            } else if (accessGroupId == 1) {

                // Only group 1 checks connectivity here because it opens a web page; the group 0
                // branch above starts tracking without any connectivity check.
                if (!NetUtils.isInternetConnected(getContext())) {
                    DialogUtil.showAlert(getContext(), null,
                            getString(R.string.no_internet_connection_no_function));
                    return;
                }

                // open Report
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("url", OTLManager.getInstance().getReportCaseUrl(accessGroupId));
                intent.putExtra("agid", accessGroupId);
                intent.putExtra("mainColor", getContext().getColor(R.color.content_green_basic));
                startActivity(intent);
                LogUtils.logInfo(TAG, "Showed Corona Edit Report.");

                // A report visit from the stopped state resets the counter, so the three-visit
                // threshold counts only visits made while the service runs.
                reportShowCount = 0;
                forceStopVisible = false;
                updateUI();
            }
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments override the inherited ids only when present; a missing key keeps the current
        // value as its default.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            accessGroupId = bundle.getInt("agid", accessGroupId);
            serviceId = bundle.getInt("serviceid", serviceId);
        }

        // The view is inflated without attaching it; container only supplies layout parameters,
        // and the fragment returns the view at the end.
        View view = inflater.inflate(R.layout.fragment_tracking, container, false);
        // Must be set before the listeners and the updateFields and updateUI calls at the end of
        // this method use it.
        otlManager = OTLManager.getInstance();




        startStopButton = (Button) view.findViewById(R.id.buttonStartStop);
        savePasswordButton = (Button) view.findViewById(R.id.buttonSavePassword);
        sendByMailButton = (Button) view.findViewById(R.id.buttonSendByMail);
        showAndCopyLinkButton = (Button) view.findViewById(R.id.buttonShowAndCopyLink);
        showTrackButton = (Button) view.findViewById(R.id.buttonShowTrack);
        shareTrackButton = (Button) view.findViewById(R.id.buttonShareTrack);
        deleteDataButton = (Button) view.findViewById(R.id.buttonDeleteData);
        statusText = (TextView) view.findViewById(R.id.textViewStatus);
        lastUpdateText = (TextView) view.findViewById(R.id.textViewLastUpdate);
        onlineServicesText = (TextView) view.findViewById(R.id.textOnlineServices);
        dataInfoText = (TextView) view.findViewById(R.id.txtInfoDataControl);
        personalizationInfoText = (TextView) view.findViewById(R.id.txtTrackingPersonalizationInfo);
        forceStopText = (TextView) view.findViewById(R.id.txtForceStop);

        passwordInput = (EditText) view.findViewById(R.id.editPassword);
        nameInput = (EditText) view.findViewById(R.id.EditTextName);
        emailInput = (EditText) view.findViewById(R.id.EditTextEmail);
        phoneInput = (EditText) view.findViewById(R.id.editPhone);
        intervalSpinner = (Spinner) view.findViewById(R.id.spinnerInterval);




        // containers to hide / show
        updateIntervalContainer = (LinearLayout) view.findViewById(R.id.containerUpdateInterval);
        serviceStatusContainer = (LinearLayout) view.findViewById(R.id.containerServiceStatus);

        nameContainer= (LinearLayout) view.findViewById(R.id.containerPersonalisationName);
        emailContainer= (LinearLayout) view.findViewById(R.id.containerPersonalisationEmail);
        phoneContainer= (LinearLayout) view.findViewById(R.id.containerUserSettingPhone);
        accessCodeContainer= (LinearLayout) view.findViewById(R.id.containerPersonalisationAccessCode);
        acceptTermsLayout = (LinearLayout) view.findViewById(R.id.linearLayoutAcceptTerms);
        mainContainer = (LinearLayout) view.findViewById(R.id.linearLayoutContainer);

        externalServerContainer =  (LinearLayout) view.findViewById(R.id.containerExternalServer);
        externalServerParamsInput =(EditText)  view.findViewById(R.id.edtExternalServerUrlParams);
        externalServerUrlInput =  (EditText)  view.findViewById(R.id.edtExternalServerUrl);
        externalServerStatusText = (TextView) view.findViewById(R.id.txtExternalServerRunningStatus);
        externalServerToggleButton = (Button) view.findViewById(R.id.btnExternalServerOnOff);
        externalServerLogText = (TextView) view.findViewById(R.id.txtExternalSeverLog);






        // save the URL two seconds after each change
        externalServerUrlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(android.text.Editable s) {


                // Each keystroke posts its own save two seconds later; every post reads the field
                // when it runs, so n edits give n writes that all end with the latest text. Text
                // set by updateUI also passes through here and stores the same value again.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String url = externalServerUrlInput.getText().toString();
                        LogUtils.logDebug(TAG, "saving url " + url);
                        OTLManager.getInstance().setPrefString("ext_server_url", url);
                    }
                }, 2000);
            }
        });

        // Uses the same delayed-save scheme as the URL field but writes ext_server_url_params;
        // updateUI also sets this field, which queues a save of the same value.
        externalServerParamsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(android.text.Editable s) {


                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String url = externalServerParamsInput.getText().toString();
                        LogUtils.logDebug(TAG, "saving url params " + url);
                        OTLManager.getInstance().setPrefString("ext_server_url_params", url);
                    }
                }, 2000);
            }
        });



        // onToggleExternalServer does its own Pro and subscription checks, so the button is wired
        // for every user.
        externalServerToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleExternalServer();
            }
        });







        // Both flags are read once per view creation; the spinner listener below keeps this copy
        // of isSubscribed2, so a subscription gained later only takes effect when the view is
        // built again.
        boolean isPro = otlManager.isPro();
        boolean isSubscribed2 = otlManager.isSubscribed2();
        // A.[Text_Status]
        lastUpdateText.setText("");



        // B.[LinearLayout_CockpitButtons]
        if (accessGroupId == 0) {

            // The cockpit buttons exist only for access group 0; for other groups the container
            // keeps its layout visibility and its buttons have no listeners.
            LinearLayout cockpitButtonContainer = (LinearLayout) view.findViewById(R.id.containerCockpitButtons);
            cockpitButtonContainer.setVisibility(View.VISIBLE);

            Button buttonCockpitShare = (Button) view.findViewById(R.id.buttonCockpitShare);
            Button buttonCockpitShow = (Button) view.findViewById(R.id.buttonCockpitShow);
            buttonCockpitShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCockpitShare();
                }
            });
            buttonCockpitShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCockpit();
                }
            });
        }


        // C.[Start or Stop] Button
        // start / stop service text updated in updateUI
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartStopTracking();
            }
        });

        // The force stop text is visible only when updateUI finds the service running and
        // forceStopVisible set.
        forceStopText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                forceStopService();
            }
        });

        // D.[Save Settings] Button
        savePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // false keeps the restart flag off for the server update; the event is logged even
                // when saveSettings returns early because the access code is too short.
                saveSettings(false);
                OTLManager.getInstance().logEvent("user", "user_settings_update", OTLManager.getInstance().getAccountType(), new Long(accessGroupId));
            }
        });

        // E.[Share] Buttons
        sendByMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mails the tracking page link; false marks it as not a cockpit share.
                String url = otlManager.getTrackingUrl(accessGroupId);
                sendLinkByEmail(url,false);
            }
        });


        // View and Copy Link - show Alert with Copy to Clipboard and an Open in Browser Button
        // F.[ShowAndCopyLink] Button
        showAndCopyLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The URL is read once for the message and the browser button, while the copy
                // button calls getTrackingUrl again when pressed.
                final String trackingUrl = otlManager.getTrackingUrl(accessGroupId);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                alertDialogBuilder.setTitle(R.string.your_personal_tracking_page);
                alertDialogBuilder.setMessage(trackingUrl);

                alertDialogBuilder.setNegativeButton(R.string.cancel, null);
                alertDialogBuilder.setPositiveButton(R.string.copy_to_clipboard, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyToClipboard(otlManager.getTrackingUrl(accessGroupId));
                    }
                });

                // Failures while opening the browser are only printed; the dialog closes either
                // way.
                alertDialogBuilder.setNeutralButton(R.string.open_in_browser, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        try {
                            otlManager.openUrl(trackingUrl, getActivity());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });


                AlertDialog dialog = alertDialogBuilder.create();
                // Touching outside closes the dialog just as Cancel does.
                dialog.setCanceledOnTouchOutside(true);

                dialog.show();
            }
        });
        // E.[ShowTrack] Button
        showTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTrack();
            }
        });
        // E.[ShareTrack] Button
        shareTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareTrack();
            }
        });


        // F.[UpdateInterval] Spinner
        // manual setup here, add listener to spinner

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.tracking_intervals, android.R.layout.simple_spinner_item);
        // Spinner positions come from the tracking_intervals array and intervalToSeconds turns
        // them into seconds, so the array order must match the order of that switch.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(adapter);

        // listen for changes and handle them
        intervalSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {

                // Intervals under five minutes are for subscribers only. Example: position 1 gives
                // 120 s; without a subscription the stored interval (1800 s if none is stored)
                // maps back through secondsToIndex to position 6, and the subscribe screen opens.
                // The reselection can reach this listener again, where a stored value of five
                // minutes or more is simply stored again.
                int seconds = intervalToSeconds(position);
                if (seconds >= 5 * 60 || isSubscribed2) {
                    otlManager.getSettingsStore().storeInt("service_tracking_agid0_interval_sec", seconds);
                } else {
                    // do not allow low update interval for not subscribed
                    int updateIntervalSec = otlManager.getSettingsStore().getInt("service_tracking_agid0_interval_sec", 1800);
                    int indexToSet = secondsToIndex(updateIntervalSec);
                    intervalSpinner.setSelection(indexToSet);

                    otlManager.openSubscribeActivity(getActivity());
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView parent) {
                // Can be ignored
            }
        });

        // prepare spinner selection, default = 30 min
        PreferenceStore settings = otlManager.getSettingsStore();
        // Two clamps run before the selection is made. First a non-subscriber's interval below 300
        // s is raised to 300 s. Then, when the flavor condition also holds, any non-Pro interval
        // other than 1800 s is reset to 1800 s. Example: a non-Pro, non-subscribed user with 120 s
        // stored goes to 300 s and then to 1800 s.
        int intervalSec = settings.getInt("service_tracking_agid0_interval_sec", 30 * 60);
        // don't allow to set too short interval if not subscriber
        if (intervalSec < 5 * 60 && !isSubscribed2) {
            intervalSec = 5 * 60;
            // Writing the clamped value back makes it persist for the next view creation and for
            // the fallback read in the listener above.
            otlManager.getSettingsStore().storeInt("service_tracking_agid0_interval_sec", intervalSec);
        }
        // don't allow to set longer/other than default for free version
        if (intervalSec != 30 * 60 && !isPro && FlavorConfig.flavor != "generic_free_only") {
            intervalSec = 30 * 60;
            otlManager.getSettingsStore().storeInt("service_tracking_agid0_interval_sec", intervalSec);
        }
        // Selects the first position whose seconds equal the stored interval; if none matches,
        // setSelection is not called and the spinner keeps its current position.
        for (int i = 0; i < adapter.getCount(); i++) {
            int seconds = intervalToSeconds(i);
            if (seconds == intervalSec) {
                intervalSpinner.setSelection(i);
                break;
            }
        }

        // without Pro, touching the spinner shows the upgrade dialog instead
        if (!isPro && FlavorConfig.flavor != "generic_free_only") {
            // Returning true for every touch event consumes it, so the spinner's list never opens
            // for these users.
            intervalSpinner.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only ACTION_DOWN opens the dialog, so one touch gesture shows it once and
                    // not again for its move and up events.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                        alertDialogBuilder.setTitle(R.string.udpgrade_necessary);
                        alertDialogBuilder.setMessage(R.string.interval_only_pro);
                        alertDialogBuilder.setNegativeButton(R.string.btn_maybe_later, null);
                        alertDialogBuilder.setPositiveButton(R.string.btn_info_upgrade, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                otlManager.openUpgradeActivity(getActivity());
                            }
                        });
                        alertDialogBuilder.setCancelable(true);

                        alertDialogBuilder.create().show();
                    }

                    return true;        // prevents change
                }
            });
        }

        // click to show help text - open dialog
        view.findViewById(R.id.imageButtonIntervalHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pro users, or users where the flavor condition holds, see the help text;
                // everyone else gets the same upgrade dialog as the locked spinner.
                if (otlManager.isPro() || FlavorConfig.flavor == "generic_free_only") {
                    DialogUtil.showAlert(getContext(),
                            getString(R.string.update_interval),
                            getString(R.string.update_interval_help));
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                    alertDialogBuilder.setTitle(R.string.udpgrade_necessary);
                    alertDialogBuilder.setMessage(R.string.interval_only_pro);
                    alertDialogBuilder.setNegativeButton(R.string.btn_maybe_later, null);
                    alertDialogBuilder.setPositiveButton(R.string.btn_info_upgrade, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            otlManager.openUpgradeActivity(getActivity());
                        }
                    });
                    alertDialogBuilder.setCancelable(true);

                    alertDialogBuilder.create().show();
                }
            }
        });

        // G.[DeleteData] Button
        deleteDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteData();
            }
        });

        // H.[Terms Warning Layout]

        acceptTermsLayout.setVisibility(View.GONE);

        // The terms flag is 1 only after the agree button in showTermsDialog has been pressed; any
        // other value, including the default 0, opens the dialog again on each view creation.
        boolean termsAccepted = otlManager.getSettingsStore().getInt("gpstracking_terms_agreed", 0) == 1;
        if (!termsAccepted) {
            // 1. show dialog, let user agree on Terms of Service (TOS)
            showTermsDialog();
        }

        // 2. button to show the terms dialog again
        Button buttonAcceptTerms = (Button) view.findViewById(R.id.buttonAcceptTerms);

        // Lets the user reopen the terms after declining, at which point showTermsDialog's cancel
        // handler has shown this layout and hidden the main container.
        buttonAcceptTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsDialog();
            }
        });

        // updateFields fills the inputs and sets per-group visibility and the non-Pro locks;
        // updateUI then shows the service state and refreshes values, and runs again on every
        // resume.
        updateFields();
        updateUI();

        return view;
    }




































    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug(TAG, "onDestroy");
    }







    /**
     * Created anew in showInterstitial each time the counter passes its threshold, replacing the
     * previous instance.
     */
    private InterstitialAd interstitialAd;


    /**
     * Built by AdRequestFactory from the keyword array and the saved location.
     */
    private AdRequest adRequest;

    /**
     * shows an interstitial ad for non-Pro users
     */
    @Override
    public void onResume() {
        // The interstitial is tried first and only for non-Pro users; the 24-hour Pro expiry check
        // then runs before updateUI, so a grant that has just ended is handled before the screen
        // redraws.
        super.onResume();

        if (!OTLManager.getInstance().isPro()) {
            showInterstitial();
        }

        // check if PRO usage for 24h is over, and if yes go back to Free
        checkFreeProExpiry();

        updateUI();
    }


    /**
     * check if PRO usage for 24h is over, and if yes go back to Free
     */
    private void checkFreeProExpiry() {


        try {

            // A nonzero keyPrefA24hPT holds the time in milliseconds when the 24-hour Pro grant
            // started; 0 means there is no grant.
            long timestampProGrantedFor24h = OTLManager.getInstance().getSettingsStore().getLong("keyPrefA24hPT", 0);
            if (timestampProGrantedFor24h != 0) {

                long elapsedSinceProWasGranted = System.currentTimeMillis() - timestampProGrantedFor24h;
                // Minutes and hours are only used in the log lines and wrap at 60 and 24. Example:
                // 5,400,000 ms elapsed is 90 minutes, logged as 30 minutes and 1 hour.
                int minutesSinceGoingProFor24h = (int) (elapsedSinceProWasGranted / 60 / 1000 % 60);
                int hoursSinceGoingProFor24h = (int) (elapsedSinceProWasGranted / 3600 / 1000 % 24);

                // 24 * 3600 * 1000 is 86,400,000, well within int range. If the clock is set back
                // before the start time, elapsed is negative and the grant does not expire.
                if (elapsedSinceProWasGranted > 24 * 3600 * 1000) {

                    LogUtils.logInfo(TAG, "ENDING FREE PRO for 24h hours=" + hoursSinceGoingProFor24h + " minutes="+minutesSinceGoingProFor24h +" elapsed since goingProFor24h on timestampProGranted=" + timestampProGrantedFor24h);
                    OTLManager.getInstance().setPro(false);
                    OTLManager.getInstance().getSettingsStore().remove("keyPrefA24hPT");
                    // If the removal did not take effect, the key is overwritten with 0, which the
                    // check above also treats as no grant; the value read again is logged to
                    // confirm it.
                    if (OTLManager.getInstance().getSettingsStore().getLong("keyPrefA24hPT", 0) != 0) {
                        OTLManager.getInstance().getSettingsStore().storeLong("keyPrefA24hPT", 0);
                        long timestamp = OTLManager.getInstance().getSettingsStore().getLong("keyPrefA24hPT", 0);
                        LogUtils.logWarning(TAG, "Can't removePref KEY_PREF_AD_REWARD_24H_PRO_TIMESTAMP_START, setting it to 0 instead. mustBe0=" + timestamp + " (must be 0)");
                    }

                    // Running services are stopped before the preferences go back to their
                    // defaults; the dialog's button then restarts the app through restartApp.
                    stopRunningServices();

                    otlManager.resetPreferencesToDefaults();

                    // tell the user and restart the app
                    DialogUtil.showAlert(getContext(),
                            getString(R.string.watch_reward_video_for_pro_over_header),
                            getString(R.string.watch_reward_video_for_pro_over),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    restartApp();
                                }
                            });


                } else {
                    LogUtils.logDebug(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree hours=" + hoursSinceGoingProFor24h + " minutes="+minutesSinceGoingProFor24h +" elapsed since goingProFor24h on timestampProGranted=" + timestampProGrantedFor24h + " for free. Doing nothing..");
                }

            } else {
                LogUtils.logDebug(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree nothing to do..");
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "checkIfFreeProFor24hIsOverAndIfYesResetProToFree - error " + ex.getMessage(), ex);
        }
    }

    /**
     * Schedules SplashActivity with an AlarmManager alarm one second ahead and finishes the
     * current activity, so the app returns through its start screen. FLAG_CANCEL_CURRENT cancels
     * any pending intent with the same request code first, so repeated calls leave a single
     * restart.
     */
    private void restartApp() {
        Intent intent = new Intent(getContext(), SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(),
                5456136, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getContext().getSystemService(getContext().ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        getActivity().finish();
    }

    /**
     * update all fields from otlManager.getAccessGroupSettings
     */
    private void updateFields() {

        // inits here UserSettings if needed and gets it then
        OTLManager.getInstance().initUserSettings();
        // Called once, from onCreateView. It fills the inputs from the current group's stored
        // settings, sets the info texts and share labels, and shows or hides the containers per
        // group. A group id other than 0 or 1 gets none of this, and null stored values leave
        // their field as it was.
        OTLManager.AccessGroupSettings accessGroupSettings = OTLManager.getInstance().getAccessGroupSettings(accessGroupId);

        if (accessGroupId == 0) {
            // B.[UsernameInput]

            if (accessGroupSettings.getName() != null) {
                nameInput.setText(accessGroupSettings.getName());
            }

            // C.[EmailInput]
            if (accessGroupSettings.getEmail() != null) {
                emailInput.setText(accessGroupSettings.getEmail());
            }

            // D.[Phone]

            if (accessGroupSettings.getPhone() != null) {
                phoneInput.setText(accessGroupSettings.getPhone());
            }

            // E.[Password]
            if (accessGroupSettings.getPassword() != null) {
                passwordInput.setText(accessGroupSettings.getPassword());
            }

            boolean isPro = otlManager.isPro();
            otlManager.isSubscribed2();


            // in the free version the personal fields open the upgrade dialog
            if (!isPro && FlavorConfig.flavor != "generic_free_only") {
                nameInput.setHint(getString(R.string.name_hint_pro_version));
                // A field that is not focusable cannot be edited, so a tap only fires the click
                // listener, which opens the upgrade screen; the hint replaces the usual prompt.
                nameInput.setFocusable(false);
                nameInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        otlManager.openUpgradeActivity(getActivity());
                    }
                });
                emailInput.setHint(getString(R.string.name_hint_pro_version));
                emailInput.setFocusable(false);
                emailInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        otlManager.openUpgradeActivity(getActivity());
                    }
                });
                phoneInput.setHint(getString(R.string.name_hint_pro_version));
                phoneInput.setFocusable(false);
                phoneInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        otlManager.openUpgradeActivity(getActivity());
                    }
                });
            }




            // Texts and labels for group 0; the group 1 branch below sets its own texts on the
            // same views.
            onlineServicesText.setText(R.string.service_tracking_agid0_online_services_info);
            dataInfoText.setText(R.string.service_tracking_agid0_your_data_info);
            personalizationInfoText.setText(R.string.service_tracking_agid0_personalization_info);
            shareTrackButton.setText(R.string.button_share_track);
            showTrackButton.setText(R.string.button_show_track);

            nameContainer.setVisibility(View.VISIBLE);
            emailContainer.setVisibility(View.VISIBLE);
            phoneContainer.setVisibility(View.VISIBLE);
            externalServerContainer.setVisibility(View.VISIBLE);

        } else if (accessGroupId == 1) {
            // name, email, phone, interval and external server are not used here

            externalServerContainer.setVisibility(View.GONE);
            updateIntervalContainer.setVisibility(View.GONE);
            nameContainer.setVisibility(View.GONE);
            emailContainer.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.GONE);


            // E.[Password]
            if (accessGroupSettings.getPassword() != null) {
                // For group 1 the access code is the only input filled.
                passwordInput.setText(accessGroupSettings.getPassword());
            }

            onlineServicesText.setText(R.string.service_tracking_agid1_online_services_info);
            dataInfoText.setText(R.string.service_tracking_agid1_your_data_info);
            personalizationInfoText.setText(R.string.service_tracking_agid1_personalization_info);
            shareTrackButton.setText(R.string.button_share_track_agid1);
            showTrackButton.setText(R.string.button_show_track_agid1);
        }
    }



    /**
     * Counts calls in keyPrefInterstitialCounter and loads an ad only when the value read is above
     * 21. Starting from 0, the 23rd call loads an ad, the counter is stored as 0 and counting
     * starts over. The ad is shown from onAdLoaded once loading finishes, and any exception is
     * only printed.
     */
    private void showInterstitial() {

        try {
            // Interstitial
            int counter = OTLManager.getInstance().getSettingsStore().getInt("keyPrefInterstitialCounter", 0);
            OTLManager.getInstance().getSettingsStore().storeInt("keyPrefInterstitialCounter", counter + 1);
            Log.d(TAG, "InterstitialCounter: " + counter);

            if (counter > 21) {
                // create Ad Unit just in time 
                interstitialAd = new InterstitialAd(getContext());
                // The unit id has to be set before loadAd is called.
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                // generate keywords list from String array
                ArrayList<String> keywordsList = new ArrayList<String>();
                // Copies the admob_keywords array into the list AdRequestFactory expects.
                String adKeywordsArr[] = getResources().getStringArray(R.array.admob_keywords);
                for (int i = 0; i < adKeywordsArr.length; i++) {
                    keywordsList.add(adKeywordsArr[i]);
                }

                adRequest = AdRequestFactory.createAdRequest(keywordsList, otlManager.getSavedLocation());
                interstitialAd.loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        interstitialAd.show();
                    }
                });
                // Reset right after the load request, whether or not the ad later loads.
                OTLManager.getInstance().getSettingsStore().storeInt("keyPrefInterstitialCounter", 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * onDeleteData - asks the user and deletes the data of this accessGroupId on the server
     */


    private void onDeleteData() {

        // Checked before either branch, so an offline user never sees a confirmation dialog.
        if (!NetUtils.isInternetConnected(getContext())) {
            DialogUtil.showAlert(getContext(), null,
                    getString(R.string.no_internet_connection_no_function));
            return;
        }

        if (accessGroupId == 1) {
            // access group 1: open the report instead of deleting
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

            // OK opens the same report page as the start/stop button for group 1; no server
            // deletion runs for this group.
            alertDialogBuilder.setTitle(R.string.service_tracking_agid1_delete_data_question_title);
            alertDialogBuilder.setMessage(R.string.service_tracking_agid1_delete_data_question_text).setCancelable(true)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // open report view

                                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                                    intent.putExtra("url", OTLManager.getInstance().getReportCaseUrl(accessGroupId));
                                    intent.putExtra("agid", accessGroupId);
                                    intent.putExtra("mainColor", getContext().getColor(R.color.content_green_basic));
                                    startActivity(intent);
                                    LogUtils.logInfo(TAG, "Showed Corona Edit Report.");
                                    updateUI();
                                }
                            }
                    ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            return;
        }

        // Group 0, and any group other than 1, reaches this confirmation and the server deletion.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle(R.string.delete_data_header);
        alertDialogBuilder.setMessage(R.string.delete_data_body).setCancelable(true)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                // The third argument makes the progress indeterminate; the dialog
                                // stays until the posted result handler below dismisses it.
                                final ProgressDialog progress = ProgressDialog.show(getContext(), "", getString(R.string.deleting_data_wait), true);
                                progress.show();
                                // Kept here: the user may leave the screen before the server
                                // answers, and a detached fragment has no context.
                                final Context context = getContext();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The server call runs on this worker thread; its result
                                        // is posted back to the main looper, where the dialogs can
                                        // be updated.
                                        final int result = TrackingServerApi.deleteWaypointsOnServer(context, accessGroupId, serviceId);

                                        // update ui in UI Thread
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {

                                                String message;

                                                // -1 marks a failure, shown with the message of the
                                                // last logged error entry or Unknown if there is
                                                // none. 0 selects the deleting_data_success_0 text.
                                                // Any other value fills the success text with that
                                                // number; for example 12 gives the message with 12.
                                                if (result == -1) {
                                                    String apiOrNetworkErrorText = "Unknown";
                                                    ErrorReporter.ServiceLogEntry entry = ErrorReporter.getInstance().getLastLogEntry(true);
                                                    if (entry != null) {
                                                        apiOrNetworkErrorText = entry.message;
                                                    }
                                                    message = String.format(context.getString(R.string.deleting_data_error), apiOrNetworkErrorText);
                                                } else {
                                                    if (result == 0) {
                                                        message = context.getString(R.string.deleting_data_success_0);
                                                    } else {
                                                        message = context.getString(R.string.deleting_data_success, result);
                                                    }
                                                }
                                                progress.dismiss();
                                                DialogUtil.showMessage(context, message);
                                            }
                                        });
                                    }
                                }).start();
                                // Logged right after the thread starts and before the server
                                // answers, so the event counts requests, not finished deletions.
                                OTLManager.getInstance().logEvent("track", "user_delete_data", OTLManager.getInstance().getAccountType(), new Long(accessGroupId));
                            }
                        }
                ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();






    }

    private void onToggleExternalServer() {
        // without Pro or subscription: show the upgrade dialog and switch the external server off

        if (!OTLManager.getInstance().isPro()) {
            AlertDialogs.showYesNoAlert(getContext(), //
                    getString(R.string.upgrade_to_ultimate_button), //
                    getString(R.string.upgrade_to_ultimate_teaser_tracking_to_own_server_from_free), //
                    true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later), //
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OTLManager.getInstance().openUpgradeActivity(getActivity());
                        }
                    }, null);
            // The non-Pro and the non-subscribed paths both force the preference to off, whatever
            // answer the dialog gets.
            OTLManager.getInstance().setPrefString("ext_server_onoff", "off");
        } else if (!OTLManager.getInstance().isSubscribed2()) {
            AlertDialogs.showYesNoAlert(getContext(), //
                    getString(R.string.upgrade_to_ultimate_button), //
                    getString(R.string.upgrade_to_ultimate_teaser_tracking_to_own_server_from_pro), //
                    true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later), //
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OTLManager.getInstance().openSubscribeActivity(getActivity());
                        }
                    }, null);
            OTLManager.getInstance().setPrefString("ext_server_onoff", "off");
        } else {
            // Subscribed Pro users toggle: on is switched off at once, off is switched on only
            // when a valid URL is stored.
            String prefExtServerEnabled = OTLManager.getInstance().getPrefString("ext_server_onoff");
            boolean isOn = "on".equals(prefExtServerEnabled);

            // if isOn: Turn off = save
            if (isOn) {
                OTLManager.getInstance().setPrefString("ext_server_onoff", "off");
            } else{

                // check if URL is valid
                String url = OTLManager.getInstance().getPrefString("ext_server_url");
                boolean isValid = false;
                if (!StringAndHtmlUtils.isEmpty(url)) {
                    try {
                        Uri uri = Uri.parse(url);
                        // Parsing never fails: an address names its scheme and host.
                        isValid = uri.getScheme() != null && uri.getHost() != null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // An invalid URL returns before updateUI, leaving the preference unchanged and
                // off.
                if (!isValid) {
                    DialogUtil.showAlert(getContext(), getString(R.string.tracking_external_server_header), getString(R.string.tracking_external_server_url_error_no_valid_url));
                    return;
                } else {
                    OTLManager.getInstance().setPrefString("ext_server_onoff", "on");
                }
            }
            // Only this branch redraws; the two upgrade branches write off without a redraw, so
            // their label changes at the next updateUI.
            updateUI();
        }
    }


    /**
     * stops the tracking and unregisters the running service
     */

    private void forceStopService() {

        // Unlike the start/stop button, this also unregisters serviceId from OTLManager's running
        // services, whatever the access group is.
        stopTracking(accessGroupId, serviceId);
        OTLManager.getInstance().unregisterRunningService(serviceId);

        updateUI();
    }




    private void onCockpitShare() {
        // Uses the same gating as openCockpit. Non-Pro users get the upgrade prompt. Pro users
        // without a subscription get the subscribe screen and a wish event. Subscribed Pro users
        // choose a channel for sharing the cockpit URL.
        if (!OTLManager.getInstance().isPro()) {
            AlertDialogs.showYesNoAlert(getContext(), //
                    getString(R.string.upgrade_to_ultimate_button), //
                    getString(R.string.upgrade_to_ultimate_teaser_cockpit_from_free), //
                    true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later), //
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OTLManager.getInstance().openUpgradeActivity(getActivity());
                        }
                    }, null);
        } else {

            if (OTLManager.getInstance().isSubscribed2()) {
                // handle cockpit share
                final CharSequence options[] = new CharSequence[]{
                        getString(R.string.send_email),
                        getString(R.string.send_sms),
                        getString(R.string.copy_link),
                        getResources().getString(R.string.others)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.button_share_last_position))
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Positions must match the options array above. Position 1 (SMS)
                                // goes through sendLinkBySms, which opens the SMS composer, and 3
                                // (others) through shareLink, which uses the generic text share.
                                switch (which) {
                                    case 0:
                                        sendLinkByEmail(otlManager.getCockpitUrl(accessGroupId), true);
                                        break;
                                    case 1:
                                        sendLinkBySms(otlManager.getCockpitUrl(accessGroupId));
                                        break;
                                    case 2:
                                        copyToClipboard(otlManager.getCockpitUrl(accessGroupId));
                                        break;
                                    case 3:
                                        shareLink(otlManager.getCockpitUrl(accessGroupId));
                                        break;
                                }
                            }
                        });
                builder.create().show();


                // Logged when the chooser opens, whether or not an option is picked.
                OTLManager.getInstance().logEvent("track", "tracking_share_cockpit", OTLManager.getInstance().getAccountType(), new Long(accessGroupId));
            } else {
                otlManager.openSubscribeActivity(getActivity());

                OTLManager.getInstance().logEvent("track", "tracking_share_cockpit_wish", OTLManager.getInstance().getAccountType(), new Long(accessGroupId));
            }
        }
    }



    /**
     * Offers five channels for the tracking page link, with no Pro or connectivity check; the
     * title depends on the group, and the event is logged as soon as the chooser opens.
     */
    private void onShareTrack() {
        final CharSequence options[] = new CharSequence[]{
                getString(R.string.facebook),
                getString(R.string.send_email),
                getString(R.string.send_sms),
                getString(R.string.copy_link),
                getResources().getString(R.string.others)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(accessGroupId == 1 ? getString(R.string.button_share_track_agid1) : getString(R.string.button_share_track))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // As in onCockpitShare, the SMS entry (2) calls sendLinkBySms and the
                        // others entry (4) calls shareLink.
                        switch (which) {
                            case 0:
                                shareToFacebook(otlManager.getTrackingUrl(accessGroupId));
                                break;
                            case 1:
                                sendLinkByEmail(otlManager.getTrackingUrl(accessGroupId), false);
                                break;
                            case 2:
                                sendLinkBySms(otlManager.getTrackingUrl(accessGroupId));
                                break;
                            case 3:
                                copyToClipboard(otlManager.getTrackingUrl(accessGroupId));
                                break;
                            case 4:
                                shareLink(otlManager.getTrackingUrl(accessGroupId));
                                break;
                        }
                    }
                });
        builder.create().show();
        OTLManager.getInstance().logEvent("track", "tracking_share_track", OTLManager.getInstance().getAccountType(), new Long(accessGroupId));
    }


    // -------------------------------------
    // updates service status, fields, external server state and last log
    // -------------------------------------
    @Override
    public void updateUI() {

        // 1st: mainServiceButton isEnabled
        boolean isServiceActive = otlManager.isServiceRunning(serviceId);
        // Called from onCreateView, onResume and after most actions; each call reads the service
        // state, settings, preferences and log entries afresh instead of caching them.
        LogUtils.logDebug(TAG, "TrackingFragment#UpdateUI s=" + serviceId + " isServiceRunning=" + isServiceActive);
        // 2nd: Services status text to running or stopped
        if (isServiceActive) {
            statusText.setText(R.string.services_status_running);
            startStopButton.setText(R.string.stop_service);
            // Disabling the spinner while the service runs keeps the interval fixed for the active
            // service.
            intervalSpinner.setEnabled(false);
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_record, 0, 0, 0);

            if (forceStopVisible) {
                forceStopText.setVisibility(View.VISIBLE);
            }
            else{
                forceStopText.setVisibility(View.GONE);


            }


        } else {
            statusText.setText(R.string.services_status_stopped);
            startStopButton.setText(R.string.start_service);
            intervalSpinner.setEnabled(true);
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_playback_stop, 0, 0, 0);

            // Clearing the flag here is what hides force stop once the service has really stopped,
            // including a flag raised by a delayed runnable after the stop.
            forceStopText.setVisibility(View.GONE);
            forceStopVisible = false;
        }

        // 3rd: updateFields
        OTLManager.AccessGroupSettings accessGroupSettings = OTLManager.getInstance().getAccessGroupSettings(accessGroupId);

        // The password is reloaded from storage on every call, so the promoted password shows
        // after a successful save, and an unsaved edit is overwritten by any updateUI, including
        // the one on resume.
        if (accessGroupSettings.getPassword() != null) {
            passwordInput.setText(accessGroupSettings.getPassword());
        }
        // Name, email and phone need both a stored value and the input's own visibility flag set
        // to visible.
        if (accessGroupSettings.getName() != null && nameInput.getVisibility() == View.VISIBLE) {
            nameInput.setText(accessGroupSettings.getName());
        }
        if (accessGroupSettings.getEmail() != null && emailInput.getVisibility() == View.VISIBLE) {
            emailInput.setText(accessGroupSettings.getEmail());
        }

        if (accessGroupSettings.getPhone() != null && phoneInput.getVisibility() == View.VISIBLE) {
            phoneInput.setText(accessGroupSettings.getPhone());
        }

        if (accessGroupId == 0) {
            // External Server GPS tracking
            externalServerUrlInput.setText(OTLManager.getInstance().getPrefString("ext_server_url"));
            externalServerParamsInput.setText(OTLManager.getInstance().getPrefString("ext_server_url_params"));

            String prefExtServerEnabled = OTLManager.getInstance().getPrefString("ext_server_onoff");
            // Only the exact string on counts as enabled; a missing or different value shows the
            // off state.
            if ("on".equals(prefExtServerEnabled)) {
                externalServerToggleButton.setText(getString(R.string.tracking_external_server_disable));
                externalServerStatusText.setText(getString(R.string.tracking_external_server_running_status_on));
                // The external status uses the same record and stop icons as the service status
                // above.
                externalServerStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_record, 0, 0, 0);
            } else {
                externalServerToggleButton.setText(getString(R.string.tracking_external_server_enable));
                externalServerStatusText.setText(getString(R.string.tracking_external_server_running_status_off));
                externalServerStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_playback_stop, 0, 0, 0);
            }
        }

        // 4th: updateLastLog
        updateLastLog();

    }


    private void sendLinkBySms(String linkUrl) {
        // Hands the link to openSms with null as the first argument.
        otlManager.openSms(null, linkUrl, getActivity());
    }

    private void shareLink(String trackingUrl) {
        // Passes the bare URL to OTLManager.shareText for the generic share flow.
        otlManager.shareText(trackingUrl, getActivity());
    }


    private void shareToFacebook(String trackingUrl) {
        // Builds the dialog and callback manager once per fragment instance. It then shares the
        // URL as link content, with the group's email subject as quote and a fixed hashtag. If
        // link content cannot be shown, only an error is logged and the user sees nothing.
        if (facebookShareDialog == null) {
            LogUtils.logDebug(TAG, "publishLocationWithLinkToFacebook called for the first time - init fbShareDialog");

            // Create a CallbackManager to receive the Facebook results
            facebookCallbackManager = CallbackManager.Factory.create();


            // Create a ShareDialog - used by creating a ShareContent and
            // then calling show()
            facebookShareDialog = new ShareDialog(this);


            // used for logging the share result
            facebookShareDialog.registerCallback(
                    facebookCallbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {
                        // All three callbacks only log; the user gets no message on success,
                        // cancel or error.
                        @Override
                        public void onSuccess(com.facebook.share.Sharer.Result result) {
                            LogUtils.logDebug(TAG, "Facebook Share SUCCESS " + result.toString());
                        }

                        @Override
                        public void onCancel() {
                            LogUtils.logDebug(TAG, "Facebook Share onCancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            LogUtils.logErrorMessage(TAG, "Facebook Share ERROR " + error.getMessage());
                            error.printStackTrace();
                        }
                    });
        }


        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(trackingUrl));


            // The quote reuses the email subject string: group 1 has its own, and every other
            // group shares the general one.
            String text = getString(accessGroupId == 1 ? R.string.email_subject_tracking_agid1 : R.string.email_subject_tracking);

            builder = builder.setQuote(text);

            // add the #OneTouchLocation hashtag
            ShareHashtag hashtag = new ShareHashtag.Builder().setHashtag("#OneTouchLocation").build();
            builder = builder.setShareHashtag(hashtag);

            ShareLinkContent content = builder.build();


            // Show the share dialog
            facebookShareDialog.show(content, ShareDialog.Mode.AUTOMATIC);


        } else {
            LogUtils.logErrorMessage(TAG, "Facebook Share ERROR fbShareDialog.canShow(ShareLinkContent.class) is false");
        }
    }


    /**
     * Builds the body from the group text with the link filled in, three newline characters and
     * the group's download link. Group 0 leaves the subject null and group 1 sets it. Any other
     * group only logs a warning and sends just the newlines and download link.
     */
    private void sendLinkByEmail(String trackingUrl, boolean isCockpitShare) {
        String subject = null;
        StringBuffer body = new StringBuffer();
        if (accessGroupId == 0) {
            body.append(getString(R.string.gps_tracking_mail_body, trackingUrl));
            subject = null;
        } else if (accessGroupId == 1) {
            body.append(getString(R.string.gps_tracking_mail_body_agid1, trackingUrl));
            subject = getString(R.string.email_subject_tracking_agid1);
        } else {
            LogUtils.logWarning(TAG, "sendLinkViaEmail trackingAccessGroupId=" + accessGroupId + " IMPL TODO");
        }
        // append the download link after the message
        body.append("\n");
        // Together with the single newline above, this leaves two blank lines between the message
        // and the download link.
        body.append("\n\n");
        if (accessGroupId != 1) {
            body.append(getString(R.string.download_link));
        } else {
            body.append(getString(R.string.download_link_agid1));
        }
        LogUtils.logDebug(TAG, "body: " + body.toString());

        // The recipient is null; isCockpitShare is passed on, and the last argument is false for
        // every call here.
        otlManager.sendEmail(null, subject, body.toString(), getActivity(), isCockpitShare, false);
    }


    // -------------------------------------
    // copy to clipboard
    // -------------------------------------
    private void copyToClipboard(String content) {
        // Uses the android.text ClipboardManager; a missing context or service throws, the catch
        // only prints it, and no toast appears.
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // setText replaces any text already on the clipboard.
            clipboard.setText(content);
            Toast.makeText(getContext(), R.string.copied_url_to_clipboard, Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // -------------------------------------
    // saves name, email, phone and access code for the current accessGroupId
    // and sends them to the server
    // -------------------------------------

    private void saveSettings(final boolean restart) {
        // Angle brackets are removed from the three fields and the result is written back, so the
        // user sees exactly the text that gets stored and sent.
        nameInput.setText(nameInput.getText().toString().replaceAll("<", "").replaceAll(">", ""));
        emailInput.setText(emailInput.getText().toString().replaceAll("<", "").replaceAll(">", ""));
        phoneInput.setText(phoneInput.getText().toString().replaceAll("<", "").replaceAll(">", ""));

        String msg = null;

        // The minimum access code length is 3 for every group except 1, which needs 5. Example: a
        // 4-character code passes for group 0 and is rejected for group 1 with the message filled
        // with 5.
        if (accessGroupId != 1) {
            if (passwordInput.getText().length() < 3) {
                msg = String.format(getString(R.string.gps_tracking_access_code_too_short), String.valueOf(3));
            }
        }
        else  {
            if (passwordInput.getText().length() < 5) {
                msg = String.format(getString(R.string.gps_tracking_access_code_too_short), String.valueOf(5));
            }
        }

        if (msg != null) {
            DialogUtil.showAlert(getContext(), getString(R.string.gps_tracking_access_code), msg);
            return;
        }


        OTLManager.AccessGroupSettings accessGroupSettings = OTLManager.getInstance().getAccessGroupSettings(accessGroupId);

        // the entered access code is saved as new password, the existing password is kept until the server accepted it
        OTLManager.getInstance().updateUserSettingsForAccessGroup(accessGroupId,
                emailInput.getText().toString(),
                nameInput.getText().toString(),
                accessGroupSettings.getPassword(),
                passwordInput.getText().toString(),
                phoneInput.getText().toString()
        );

        // The restart flag is passed through to updateServerUserSettings unchanged.
        OTLManager.getInstance().updateServerUserSettings(restart, accessGroupId,serviceId, new ResultListener<Boolean>() {

            @Override
            public void onResult(ApiMessage result, Boolean success) {

                // A null or false result, or a success without a pending new password, changes
                // nothing stored; onError does nothing either, so passwordNew stays set and the
                // next successful save promotes it.
                if (success != null && success) {
                    OTLManager.AccessGroupSettings accessGroupSettings = OTLManager.getInstance().getAccessGroupSettings(accessGroupId);
                    if (accessGroupSettings.getPasswordNew() != null) {
                        accessGroupSettings.setPassword(accessGroupSettings.getPasswordNew());
                        accessGroupSettings.setPasswordNew(null);
                        OTLManager.getInstance().updateUserSettingsForAccessGroup(accessGroupSettings);
                        updateUI();
                        LogUtils.logInfo(TAG, "password locally updated for a=" + accessGroupId);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
            }
        }

        );

    }


    // ---------------------------------
    // Interval Helper Methoden
    // ---------------------------------


    private static int intervalToSeconds(int position) {

        // Maps spinner positions 0 to 12 to seconds, from 60 up to 21,600; any other position
        // gives the 1800-second default. Example: position 9 gives 3,600 + 1,800 = 5,400 s, and
        // secondsToIndex maps 5,400 back to 9.
        int res;

        switch (position) {
            case 0:
                res = 1 * 60;
                break;
            case 1:
                res = 2 * 60;
                break;
            case 2:
                res = 3 * 60;
                break;
            case 3:
                res = 5 * 60;
                break;
            case 4:
                res = 10 * 60;
                break;
            case 5:
                res = 15 * 60;
                break;
            case 6:
                res = 30 * 60;
                break;
            case 7:
                res = 45 * 60;
                break;
            case 8:
                res = 1 * 60 * 60;
                break;
            case 9:
                res = 1 * 60 * 60 + 30 * 60;
                break;
            case 10:
                res = 2 * 60 * 60;
                break;
            case 11:
                res = 3 * 60 * 60;
                break;
            case 12:
                res = 6 * 60 * 60;
                break;
            default:
                res = 30 * 60;
                break;
        }
        return res;
    }


    /**
     * Inverse of intervalToSeconds for its thirteen values; any other value, such as 240 s, maps
     * to 6, the 30-minute position, so only positions 0 to 12 are returned.
     */
    private static int secondsToIndex(int seconds) {

        int res;

        switch (seconds) {
            case 1 * 60:
                res = 0;
                break;
            case 2 * 60:
                res = 1;
                break;
            case 3 * 60:
                res = 2;
                break;
            case 5 * 60:
                res = 3;
                break;
            case 10 * 60:
                res = 4;
                break;
            case 15 * 60:
                res = 5;
                break;
            case 30 * 60:
                res = 6;
                break;
            case 45 * 60:
                res = 7;
                break;
            case 1 * 60 * 60:
                res = 8;
                break;
            case 1 * 60 * 60 + 30 * 60:
                res = 9;
                break;
            case 2 * 60 * 60:
                res = 10;
                break;
            case 3 * 60 * 60:
                res = 11;
                break;
            case 6 * 60 * 60:
                res = 12;
                break;
            default:
                res = 6;
        }
        return res;


    }




    private void showTermsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Agreeing stores 1, hides the warning layout and shows the main container; declining or a
        // back press cancels, and onCancel does the reverse. The later setCancelable(true)
        // overrides the false before it.
        builder.setTitle(R.string.gps_tracking_terms_header)
                .setMessage(R.string.gps_tracking_terms)
                .setCancelable(false)
                .setCancelable(true)
                .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        otlManager.getSettingsStore().storeInt("gpstracking_terms_agreed", 1);
                        acceptTermsLayout.setVisibility(View.GONE);
                        mainContainer.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton(R.string.terms_dont_agree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User has not accepted yet
                        LogUtils.logDebug(TAG, "User canceled dialog");
                        acceptTermsLayout.setVisibility(View.VISIBLE);
                        mainContainer.setVisibility(View.GONE);
                    }
                });
        final AlertDialog dialog = builder.create();

        // The show is posted to the main looper from a short-lived thread, so it runs only after
        // the current main-thread work, such as the rest of onCreateView, has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        dialog.show();

                    }
                });
            }
        }).start();
    }


    // ------------------------------------
    // J.[LastLog] Text
    // - if any Log for current Service is available in central ServiceLog, display the last log with time stamp
    // - if no Log for current Service display "no tracking so far"
    // -------------------------------------
    private void updateLastLog() {

        // local DB log messages
        ErrorReporter.ServiceLogEntry entry = ErrorReporter.getInstance().getLastLogEntry(accessGroupId, serviceId, false);

        LogUtils.logDebug(TAG, "update log from last ServiceLog.ServiceLogEntry " + entry);

        // With no entry, groups 0 and 1 get their own no-tracking text and any other group keeps
        // the previous text; the color is reset to the link color either way.
        if (entry == null) {
            if (accessGroupId == 0) {
                lastUpdateText.setText(R.string.log_no_tracking_yet);
            } else if (accessGroupId == 1) {
                lastUpdateText.setText(R.string.log_no_tracking_yet_agid1);
            }
            lastUpdateText.setTextColor(getResources().getColor(R.color.text_link));
        } else {
            // Date.toLocaleString formats the entry time in the device's default locale before the
            // message.
            String msg = (new Date(entry.timestamp)).toLocaleString() + ": " + entry.message;
            lastUpdateText.setText(msg);
            lastUpdateText.setTextColor(getResources().getColor(R.color.text_link));
            // An error entry replaces the link color just set with red.
            if (entry.isError) {
                lastUpdateText.setTextColor(getResources().getColor(R.color.text_red));
            }
        }

        // External Server Log messages
        if (accessGroupId == 0) {
            // External server entries are looked up under access group -1 with the same serviceId,
            // and only group 0 shows them.
            ErrorReporter.ServiceLogEntry externalEntry = ErrorReporter.getInstance().getLastLogEntry(-1, serviceId, false);

            LogUtils.logDebug(TAG, "update external log from last ServiceLog.ServiceLogEntry " + externalEntry);

            if (externalEntry == null) {
                externalServerLogText.setText(R.string.tracking_external_server_log_not_used);
                externalServerLogText.setTextColor(getResources().getColor(R.color.text_link));
            } else {
                String msg = (new Date(externalEntry.timestamp)).toLocaleString() + ": " + externalEntry.message;
                externalServerLogText.setText(msg);
                externalServerLogText.setTextColor(getResources().getColor(R.color.text_link));
                if (externalEntry.isError) {
                    externalServerLogText.setTextColor(getResources().getColor(R.color.text_red));
                }
            }
        }
    }

}
