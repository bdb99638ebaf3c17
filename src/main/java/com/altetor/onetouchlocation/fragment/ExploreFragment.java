/*
 * Drives one explore screen whose layout and actions depend on the inherited agid. With agid 0 it
 * shows editable search terms and a radius spinner backed by the settings store and a places
 * table. With agid 1 it shows a read-only finder list parsed from a preference and a cases table,
 * edited through a web page. onCreateView binds the views, loads stored values, wires the
 * listeners, and calls applyAgidLayout before updateUI. updateUI reads the service's running
 * state, rebuilds the agid 1 finder list, counts stored rows and shows the latest log entry; it
 * runs on create, on resume and after the start, stop, force-stop and delete actions.
 */
package com.altetor.onetouchlocation.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.CaseMetHistoryListActivity;
import com.altetor.onetouchlocation.activity.LocationAlertHistoryListActivity;
import com.altetor.onetouchlocation.activity.WebViewActivity;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.database.CaseDao;
import com.altetor.onetouchlocation.database.PlaceDao;
import com.altetor.onetouchlocation.util.AlertDialogs;
import com.altetor.onetouchlocation.util.DialogUtil;
import com.altetor.onetouchlocation.util.ErrorReporter;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExploreFragment extends ExploreTrackingFragment {


    private static final String TAG = ExploreFragment.class.getSimpleName();

    // UI elements
    private LinearLayout searchTermsContainer;
    private EditText searchTerm1Input;
    private EditText searchTerm2Input;
    private EditText searchTerm3Input;
    private CheckBox soundCheckBox;
    private CheckBox vibrateCheckBox;
    private CheckBox dealsCheckBox;
    private Spinner radiusSpinner;

    private LinearLayout searchRadiusContainer;
    private LinearLayout exploringByContainer;
    private LinearLayout finderCheckboxContainer;

    private Button resetNotificationsButton;
    private Button startStopButton;

    private TextView forceStopText;

    private TextView header1Text;
    private TextView header2Text;

    private TextView finderIntroText;
    private TextView noFindersText;

    private TextView header3LogText;

    private TextView statusText;
    private TextView lastUpdateText;

    private Button finderEditButton;
    private Button showHistoryButton;

    /**
     * Fetched in onCreateView; updateUI and the listeners dereference it, so none of them may run
     * before the view has been created.
     */
    private OTLManager otlManager;

    /**
     * Set true 1000 ms after a stop tap and reset by updateUI whenever the service is not running;
     * updateUI shows the force-stop link only while this is true and the service still reports
     * running.
     */
    private boolean forceStopVisible = false;


    public ExploreFragment() {
        // Receiver for UI update broadcasts (created but not registered)
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String source = intent.getStringExtra("source");
                LogUtils.logDebug(TAG, "received update UI broadcast: " + intent + ", source: " + source);
                updateUI();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Each argument overrides the inherited agid or exploreServiceId only when its key is
        // present; otherwise the current field value serves as the default.
        Bundle args = getArguments();
        if (args != null) {
            agid = args.getInt("agid", agid);
            exploreServiceId = args.getInt("serviceid", exploreServiceId);
        }

        View rootView = inflater.inflate(R.layout.fragment_explore, container, false);


        otlManager = OTLManager.getInstance();

        // Finds
        startStopButton = (Button) rootView.findViewById(R.id.buttonStartStop);
        finderEditButton = (Button) rootView.findViewById(R.id.btnFinderEdit);
        showHistoryButton = (Button) rootView.findViewById(R.id.buttonShowHistory);

        resetNotificationsButton = (Button) rootView.findViewById(R.id.buttonResetNotifications);

        statusText = (TextView) rootView.findViewById(R.id.textViewStatus);
        lastUpdateText = (TextView) rootView.findViewById(R.id.textViewLastUpdate);

        searchTerm1Input = (EditText) rootView.findViewById(R.id.EditTextSearchTerm1);
        searchTerm2Input = (EditText) rootView.findViewById(R.id.EditTextSearchTerm2);
        searchTerm3Input = (EditText) rootView.findViewById(R.id.EditTextSearchTerm3);

        radiusSpinner = (Spinner) rootView.findViewById(R.id.spinnerRadius);

        soundCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxSound);
        vibrateCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxVibrate);
        dealsCheckBox = (CheckBox) rootView.findViewById(R.id.checkDeals);

        searchTermsContainer = (LinearLayout) rootView.findViewById(R.id.containerSearchTerms);
        searchRadiusContainer = (LinearLayout) rootView.findViewById(R.id.containerSearchRadius);
        exploringByContainer = (LinearLayout) rootView.findViewById(R.id.containerExploringBy);
        finderCheckboxContainer = (LinearLayout) rootView.findViewById(R.id.containerFinderCheckboxes);

        forceStopText = (TextView) rootView.findViewById(R.id.txtForceStop);

        header1Text = (TextView) rootView.findViewById(R.id.txtHeader1);

        finderIntroText = (TextView) rootView.findViewById(R.id.txtFinderIntro);
        noFindersText = (TextView) rootView.findViewById(R.id.txtNoFindersYet);

        header2Text = (TextView) rootView.findViewById(R.id.txtHeader2);

        header3LogText = (TextView) rootView.findViewById(R.id.txtHeader3Log);

        // Fill search terms from settings
        searchTerm1Input.setText(otlManager.getSettingsStore().getString("alert_term_01"));
        searchTerm2Input.setText(otlManager.getSettingsStore().getString("alert_term_02"));
        searchTerm3Input.setText(otlManager.getSettingsStore().getString("alert_term_03"));

        // Read once here; the radius help listener re-reads isPro on each tap, but the field lock
        // and spinner lock below stay as set at creation.
        boolean isPro = otlManager.isPro();

        // Free users outside the free-only flavor get terms 2 and 3 turned into non-focusable
        // fields whose tap opens the upgrade screen; their stored text was already loaded above,
        // and the hint only shows when that text is empty.
        if (!isPro) {
            if (FlavorConfig.flavor != "generic_free_only") {
                searchTerm2Input.setHint(getString(R.string.name_hint_pro_version));
                searchTerm2Input.setFocusable(false);
                searchTerm2Input.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        otlManager.openUpgradeActivity(getActivity());
                    }
                });

                searchTerm3Input.setHint(getString(R.string.name_hint_pro_version));
                searchTerm3Input.setFocusable(false);
                searchTerm3Input.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        otlManager.openUpgradeActivity(getActivity());
                    }
                });
            }
        }

        // Each term is written to the settings store after every edit, so toggleExplore reads the
        // stored values rather than the fields. The watchers are added after setText, so loading
        // the stored text does not trigger a write back.
        searchTerm1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                otlManager.getSettingsStore().storeString("alert_term_01", editable.toString());
            }
        });
        searchTerm2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                otlManager.getSettingsStore().storeString("alert_term_02",editable.toString());
            }
        });
        searchTerm3Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                otlManager.getSettingsStore().storeString("alert_term_03",editable.toString());
            }
        });

        // Left empty until updateLastLog fills it at the end of updateUI.
        lastUpdateText.setText("");

        // Sound checkbox is hidden
        OTLManager.getInstance().isSoundEnabled(agid);
        soundCheckBox.setVisibility(View.GONE);

        // Vibrate
        boolean vibrate = OTLManager.getInstance().isVibrateEnabled(agid);
        vibrateCheckBox.setChecked(vibrate);
        // Writes the agid 1 vibrate key only for agid 1; every other agid writes the agid0 key.
        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newSetting) {
                String pref2Change = "service_explore_agid0_vibrate";
                if (agid == 1) {
                    pref2Change = "service_explore_agid1_vibrate";
                }
                otlManager.getSettingsStore().storeBoolean(pref2Change, newSetting);
            }
        });

        // show local deals
        if (isPro) {
            dealsCheckBox.setEnabled(true);
        } else {
            dealsCheckBox.setEnabled(false);
            dealsCheckBox.setText(dealsCheckBox.getText() + " (Disable in Pro version)");
        }
        LinearLayout containerDeals = (LinearLayout) rootView.findViewById(R.id.containerLocalDeals);
        containerDeals.setVisibility(View.GONE);

        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExplore();
            }
        });

        forceStopText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forceStopService();
            }
        });

        showHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistory();
            }
        });

        // Search radius choices depend on the flavor
        int radiusArrayRes = R.array.alert_radius;
        if (FlavorConfig.flavor == "generic_free_only") {
            radiusArrayRes = R.array.alert_radius_free_only;
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                radiusArrayRes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        radiusSpinner.setAdapter(adapter);

        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                // Converts the position back to meters before storing, e.g. index 3 in the full
                // list stores 1000.
                int selectedRadius = radiusForIndex(index);
                otlManager.getSettingsStore().storeInt("service_explore_agid0_radius", selectedRadius);
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });

        // Restore previous selection (based on the stored radius value)
        int prevRadius = otlManager.getSettingsStore().getInt("service_explore_agid0_radius", 500);
        // Free version: allowed only 500
        if (prevRadius != 500 && !isPro && FlavorConfig.flavor != "generic_free_only") {
            // Any other stored radius is replaced and persisted, so the stored value and the
            // spinner both agree with the free limit.
            prevRadius = 500;
            otlManager.getSettingsStore().storeInt("service_explore_agid0_radius", prevRadius);
        }

        // Set spinner to previous set radius
        for (int i=0; i< adapter.getCount(); i++) {
            if (radiusForIndex(i) == prevRadius) {
                radiusSpinner.setSelection(i);
                break;
            }
        }
        if (!isPro && FlavorConfig.flavor != "generic_free_only") {

            // Returning true consumes every touch, so the drop-down never opens for a free user.
            // Only ACTION_DOWN builds the dialog, which means a tap produces one dialog rather
            // than one for each move or up event.
            radiusSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.udpgrade_necessary);
                            builder.setMessage(R.string.radius_only_pro);
                            builder.setNegativeButton(R.string.btn_maybe_later, null);
                            builder.setPositiveButton(R.string.btn_info_upgrade, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    otlManager.openUpgradeActivity(getActivity());
                                }
                            });
                            builder.setCancelable(true);
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;
                    }

                    return true; // we never select the pref whilst free
                }
            });
        }

        // Pro users and the free-only flavor get the radius explanation; every other user gets the
        // same upgrade dialog the locked spinner shows.
        rootView.findViewById(R.id.imageButtonIntervalHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (otlManager.isPro() || FlavorConfig.flavor == "generic_free_only") {
                    DialogUtil.showInfo(getContext(), getString(R.string.search_radius), getString(R.string.search_radius_info));
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.udpgrade_necessary);
                    builder.setMessage(R.string.radius_only_pro);
                    builder.setNegativeButton(R.string.btn_maybe_later, null);
                    builder.setPositiveButton(R.string.btn_info_upgrade, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            otlManager.openUpgradeActivity(getActivity());
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        resetNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearHistory();
            }
        });

        // Must run before updateUI, which relies on the texts, buttons and containers prepared
        // for the current agid.
        applyAgidLayout();

        // Fill values
        updateUI();

        return rootView;
    }

    /**
     * Asks for confirmation, then deletes every row of the agid's store (places for 0, cases for
     * 1). It refreshes so the delete button reflects the now empty store, toasts the deleted count
     * and logs it as an event. For any other agid nothing is shown.
     */
    private void confirmClearHistory() {

        if (agid == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(R.string.clear_places_cache);
            builder.setMessage(R.string.clear_places_cache_question);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // If open, deleteAll or close throws, the exception is only printed, and the
                    // refresh, toast and event that follow are skipped.
                    try {
                        PlaceDao dao = new PlaceDao(getContext());
                        dao.open();
                        int deletedCount = dao.deleteAll();
                        dao.close();

                        updateUI();

                        Toast toast = Toast.makeText(getContext(), getString(R.string.places_cache_cleared, String.valueOf(deletedCount)), Toast.LENGTH_LONG);
                        toast.show();

                        OTLManager.getInstance().logEvent("explore", "explore_delete_history_agid0", OTLManager.getInstance().getAccountType(), new Long(deletedCount));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
        else if (agid == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(R.string.service_explore_agid1_clear_cases_history_header);
            builder.setMessage(R.string.service_explore_agid1_clear_cases_history_question);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Same sequence as the agid 0 branch, against the cases store, with its own
                    // texts and event name.
                    try {
                        CaseDao dao = new CaseDao(getContext());
                        dao.open();
                        int deletedCount = dao.deleteAll();
                        dao.close();

                        updateUI();

                        Toast toast = Toast.makeText(getContext(), getString(R.string.service_explore_agid1_clear_cases_history_cleared, String.valueOf(deletedCount)), Toast.LENGTH_LONG);
                        toast.show();

                        OTLManager.getInstance().logEvent("explore", "explore_delete_history_agid1", OTLManager.getInstance().getAccountType(), new Long(deletedCount));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }

    /**
     * Only agid 1 rewrites the header and button texts and attaches the finder edit listener; agid
     * 0 keeps the layout's own texts and its finder edit button gets no listener. Any other agid
     * leaves every container as inflated.
     */
    private void applyAgidLayout() {
        if (agid == 0) {

            searchRadiusContainer.setVisibility(View.VISIBLE);
            searchTermsContainer.setVisibility(View.VISIBLE);

            exploringByContainer.setVisibility(View.GONE);

        }
        else if (agid == 1) {

            searchRadiusContainer.setVisibility(View.GONE);
            searchTermsContainer.setVisibility(View.GONE);

            exploringByContainer.setVisibility(View.VISIBLE);

            header1Text.setText(getString(R.string.service_explore_search_terms));
            finderEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkAndOpenEditor();
                }
            });

            header2Text.setText(getString(R.string.service_explore_agid_1_header_case_meetings));
            showHistoryButton.setText(getString(R.string.service_explore_agid1_show_case_met_history));
            resetNotificationsButton.setText(getString(R.string.service_explore_agid1_delete_case_met_history));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug(TAG, "onDestroy");
    }

    /**
     * Refreshes each time the screen returns, so the status and counts reflect the current service
     * and store. For non-pro users it also increments a stored counter on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateUI();

        if (!OTLManager.getInstance().isPro()) {
            // The counter starts at 0 when absent; the logged value is the one read before the
            // increment.
            int interstitialCounter = OTLManager.getInstance().getSettingsStore().getInt("keyPrefInterstitialCounter", 0);
            OTLManager.getInstance().getSettingsStore().storeInt("keyPrefInterstitialCounter", interstitialCounter + 1);

            Log.d(TAG, "InterstitialCounter: " + interstitialCounter);
        }
    }

    /**
     * Maps a spinner position to meters. In the free-only flavor index 0 gives 250 and any other
     * index 500. Otherwise indexes 0 to 4 give 100, 250, 500, 1000 and 5000, and any other index
     * falls back to 500.
     */
    private static int radiusForIndex(int index) {

        if (FlavorConfig.flavor == "generic_free_only") {
            if (index == 0) {
                return 250;
            }
            return 500;
        }
        else {
            switch (index) {
                case 0:
                    return 100;
                case 1:
                    return 250;
                case 2:
                    return 500;
                case 3:
                    return 1000;
                case 4:
                    return 5000;
            }
            return 500;
        }
    }

    @Override
    public void updateUI() {

        // Read again from database.

        boolean serviceIsRunning = otlManager.isServiceRunning(exploreServiceId);

        if (serviceIsRunning) {
            // Service is active
            statusText.setText(R.string.services_status_running);
            startStopButton.setText(R.string.stop_service);
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_record, 0, 0, 0);

            // The force-stop link needs both a running service and the delayed flag set by
            // toggleExplore.
            if (forceStopVisible)
                forceStopText.setVisibility(View.VISIBLE);
            else
                forceStopText.setVisibility(View.GONE);
        } else {
            // Service is not active
            statusText.setText(R.string.services_status_stopped);
            startStopButton.setText(R.string.start_service);
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_playback_stop, 0, 0, 0);

            forceStopText.setVisibility(View.GONE);
            // Resetting the flag here means a later stop has to wait the delay again before the
            // link can reappear.
            forceStopVisible = false;
        }

        // The finder list is rebuilt on every call; removeAllViews comes first so repeated
        // refreshes do not stack checkboxes.
        if (agid == 1) {
            int radius = OTLManager.getInstance().getExploreRadius(agid);
            finderIntroText.setText(getString(R.string.service_explore_agid_1_label, String.valueOf(radius)));

            finderCheckboxContainer.removeAllViews();

            List<String> finderArray = NetUtils.parseFinderParams(OTLManager.getInstance().getPrefString("expl_finder_params"));
            // Each parsed param becomes a disabled, checked box that only displays the setting; a
            // null or empty parse shows the no-finders text instead.
            if (finderArray != null && finderArray.size() > 0) {
                for (int i = 0; i < finderArray.size(); i++) {
                    CheckBox finderCheckbox = new CheckBox(getContext());
                    finderCheckbox.setEnabled(false);
                    finderCheckbox.setChecked(true);
                    finderCheckbox.setText(finderArray.get(i));
                    finderCheckboxContainer.addView(finderCheckbox);
                }
            }
            else {
                finderCheckboxContainer.addView(noFindersText);
            }
        }

        // Stays 0 for any agid other than 0 or 1, which leaves the delete button disabled. Each
        // DAO is opened and closed within the call.
        long itemCount = 0;
        if (agid == 0) {
            PlaceDao dao = new PlaceDao(getContext());
            dao.open();
            itemCount = dao.count();
            dao.close();
        }
        else if (agid == 1) {
            CaseDao dao = new CaseDao(getContext());
            dao.open();
            itemCount = dao.count();
            dao.close();
        }
        resetNotificationsButton.setEnabled(itemCount > 0);

        updateLastLog();
    }

    /**
     * For agid 1 the user must be pro and then hold the second subscription; at the first missing
     * one it shows an upgrade or subscribe prompt and returns. A running service is then stopped.
     * A stopped one needs an internet connection to start: agid 0 starts only when at least one
     * trimmed search term exists, while agid 1 opens the editor page instead of starting directly.
     */
    private void toggleExplore() {

        if (agid == 1) {
            if (!OTLManager.getInstance().isPro()) {
                AlertDialogs.showYesNoAlert(getContext(), getString(R.string.upgrade_to_ultimate_button), getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_free), true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OTLManager.getInstance().openUpgradeActivity(getActivity());
                    }
                }, null);
                return;
            }
            if (!OTLManager.getInstance().isSubscribed2()) {
                AlertDialogs.showYesNoAlert(getContext(), getString(R.string.upgrade_to_ultimate_button), getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_pro), true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OTLManager.getInstance().openSubscribeActivity(getActivity());
                    }
                }, null);
                return;
            }
        }

        boolean isRunning = otlManager.isServiceRunning(exploreServiceId);
        LogUtils.logDebug(TAG, "onButtonStartStopExplore isServiceRunning=" + isRunning + " exploreServiceId=" + exploreServiceId);
        if (isRunning == true) {
            // was running, we stop it on tap.
            if (agid == 0) {
                // Only agid 0 or 1 stop the service; any other value skips straight to the delayed
                // flag and the refresh.
                stopExplore(agid, exploreServiceId);
            }
            else if (agid == 1) {
                stopExplore(agid, exploreServiceId);
            }

            // enable for force stop
            int delayMsec = 1000;
            // Posting to the main looper keeps the flag write on the UI thread, where updateUI
            // reads it.
            Handler handler = new Handler(Looper.getMainLooper());
            // The flag only changes state. The force-stop link appears on the next updateUI after
            // the 1000 ms, for example on resume or on another tap, and only while the service
            // still reports running.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    forceStopVisible = true;
                }
            }, delayMsec);

            updateUI();
        }
        else {
            // start it.

            // requires an internet connection
            if (NetUtils.isInternetConnected(getContext()) == false) {
                DialogUtil.showInfo(getContext(), null, getString(R.string.no_internet_connection_no_function));
                return;
            }

            if (agid == 0) {
                // The terms come from the store, which the text watchers keep in step with the
                // fields; e.g. "  cafe ", "" and "bar" produce the list [cafe, bar].
                String searchTerm1 = otlManager.getSettingsStore().getString("alert_term_01").trim();
                String searchTerm2 = otlManager.getSettingsStore().getString("alert_term_02").trim();
                String searchTerm3 = otlManager.getSettingsStore().getString("alert_term_03").trim();

                ArrayList<String> searchArray = new ArrayList<String>();
                if (searchTerm1.length() > 0)
                    searchArray.add(searchTerm1);
                if (searchTerm2.length() > 0)
                    searchArray.add(searchTerm2);
                if (searchTerm3.length() > 0)
                    searchArray.add(searchTerm3);

                // With all three terms blank the service is not started and the user is asked for
                // a term.
                if (searchArray.size() == 0) {
                    LogUtils.logDebug(TAG, "No search terms given");
                    DialogUtil.showInfo(getContext(), getString(R.string.explore_places), getString(R.string.please_enter_search_term));
                    return;
                }
                startExplore(agid, exploreServiceId);
                LogUtils.logInfo(TAG, "Started Explore Locations.");
            }
            else if (agid == 1) {
                openEditorWebView();
                LogUtils.logInfo(TAG, "Showed Corona Edit Protect Me.");
            }

            // Runs after both start branches; the early returns above skip it.
            updateUI();
        }
    }

    /**
     * Stops through the usual path, then unregisters the service id with OTLManager before
     * refreshing, whatever the stop call did.
     */
    private void forceStopService() {
        stopExplore(agid, exploreServiceId);
        OTLManager.getInstance().unregisterRunningService(exploreServiceId);
        updateUI();
    }

    /**
     * Opens the history list for agid 0 or 1. The event is logged with agid as its value even when
     * no screen was opened.
     */
    private void showHistory() {

        if (agid == 0) {
            startActivity(new Intent(getContext(), LocationAlertHistoryListActivity.class));
        }
        else if (agid == 1) {
            startActivity(new Intent(getContext(), CaseMetHistoryListActivity.class));
        }

        OTLManager.getInstance().logEvent("explore", "explore_show_history", OTLManager.getInstance().getAccountType(), new Long(agid));

    }

    /**
     * Applies the same pro, subscription and internet checks as the start path of toggleExplore
     * before opening the editor; the pro and subscription checks are made only for agid 1.
     */
    private void checkAndOpenEditor() {

        if (agid == 1) {
            if (!OTLManager.getInstance().isPro()) {
                AlertDialogs.showYesNoAlert(getContext(), getString(R.string.upgrade_to_ultimate_button), getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_free), true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OTLManager.getInstance().openUpgradeActivity(getActivity());
                    }
                }, null);
                return;
            }
            if (!OTLManager.getInstance().isSubscribed2()) {
                AlertDialogs.showYesNoAlert(getContext(), getString(R.string.upgrade_to_ultimate_button), getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_pro), true, getString(R.string.btn_info_upgrade), getString(R.string.btn_maybe_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OTLManager.getInstance().openSubscribeActivity(getActivity());
                    }
                }, null);
                return;
            }
        }

        // requires an internet connection
        if (NetUtils.isInternetConnected(getContext()) == false) {
            DialogUtil.showInfo(getContext(), null, getString(R.string.no_internet_connection_no_function));
            return;
        }
        openEditorWebView();

    }

    /**
     * Builds the editor URL by filling the two placeholders with a fixed value and the mobile user
     * id, then passes url, agid and a color to the web view screen.
     */
    private void openEditorWebView() {

        Intent intent = new Intent(getContext(), WebViewActivity.class);
        String protectUrl = "https://service.example/content/${a}/${u}/create?p=3";
        protectUrl = protectUrl.replace("${a}", "1");
        protectUrl = protectUrl.replace("${u}", OTLManager.getInstance().getMobileUserId());
        // service 1001 running: switch to edit mode with the current finder params
        if (OTLManager.getInstance().isServiceRunning(1001)) {
            String protectUrlParams4Finder = NetUtils.getFinderParamsUrlParam(false);
            if (protectUrlParams4Finder != null)
                protectUrl += protectUrlParams4Finder;

            protectUrl = protectUrl.replace("create", "edit");
        }
        intent.putExtra("url", protectUrl);
        intent.putExtra("agid", agid);
        intent.putExtra("mainColor", getContext().getColor(R.color.content_green_basic));

        startActivity(intent);
    }

    /**
     * Shows the latest service log entry as local time plus message, in red when it is flagged as
     * an error. Without an entry it shows a not-yet text, and any agid other than 0 gets the agid
     * 1 text.
     */
    private void updateLastLog() {
        ErrorReporter.ServiceLogEntry lastItem = ErrorReporter.getInstance().getLastLogEntry(agid, exploreServiceId, false);

        LogUtils.logDebug(TAG, "update explore log from last ServiceLog.ServiceLogEntry " + lastItem);
        if (lastItem == null) {
            if (agid == 0)
                lastUpdateText.setText(R.string.service_explore_agid_0_not_searching_yet);
            else
                lastUpdateText.setText(R.string.service_explore_agid_1_not_finding_yet);

            lastUpdateText.setTextColor(getResources().getColor(R.color.text_link));
        } else {
            String msgStr = (new Date(lastItem.timestamp).toLocaleString()) + ": " + lastItem.message;
            lastUpdateText.setText(msgStr);
            // The color is set before the error check because the view keeps the red of an earlier
            // error entry otherwise.
            lastUpdateText.setTextColor(getResources().getColor(R.color.text_link));
            if (lastItem.isError) {
                lastUpdateText.setTextColor(getResources().getColor(R.color.text_red));
            }
        }
    }
}
