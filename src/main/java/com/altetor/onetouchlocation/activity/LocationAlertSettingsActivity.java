/*
 * Builds the location-alert settings screen: three search terms, a radius spinner, a sound flag,
 * and start/stop and cache-reset buttons for the background explore service. Every control writes
 * its value straight into the OTLManager settings store as it changes, and the start button later
 * reads those stored values back rather than the widgets. Non-Pro users see locked inputs that
 * open upgrade prompts, unless the flavor is "generic_free_only". refreshStatus redraws the
 * service state, last-update line and reset-button state. It runs on create, on resume, after each
 * button action and whenever the UPDATE_UI_EXPLORE broadcast arrives.
 */
package com.altetor.onetouchlocation.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.database.PlaceDao;
import com.altetor.onetouchlocation.service.ExploreService;
import com.altetor.onetouchlocation.util.DialogUtil;
import com.altetor.onetouchlocation.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;

public class LocationAlertSettingsActivity extends Activity {
	private static final String TAG = LocationAlertSettingsActivity.class
			.getSimpleName(); 

	private OTLManager manager;
	private Button startStopButton;
	private Button resetNotificationsButton;
	private Button showHistoryButton;

	private TextView statusView;
	private TextView lastUpdateView;

	private EditText searchTerm1Input;
	private EditText searchTerm2Input;
	private EditText searchTerm3Input;

	private Spinner radiusSpinner;
	private CheckBox soundCheckBox;
	private CheckBox dealsCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Instantiate
		setContentView(R.layout.explore_locations_settings);
		// Pro status is read once here and fixes the layout for this instance; only the radius
		// help button below asks the manager again on each click.
		manager = OTLManager.getInstance();
		boolean isPro = manager.isPro();
		
		startStopButton = (Button) findViewById(R.id.buttonStartStop);
		showHistoryButton = (Button) findViewById(R.id.buttonShowHistory);
		resetNotificationsButton = (Button) findViewById(R.id.buttonResetNotifications);

		statusView = (TextView) findViewById(R.id.textViewStatus);
		lastUpdateView = (TextView) findViewById(R.id.textViewLastUpdate);
		searchTerm1Input = (EditText) findViewById(R.id.EditTextSearchTerm1);
		searchTerm2Input = (EditText) findViewById(R.id.EditTextSearchTerm2);
		searchTerm3Input = (EditText) findViewById(R.id.EditTextSearchTerm3);

		radiusSpinner = (Spinner) findViewById(R.id.spinnerRadius);

		soundCheckBox = (CheckBox) findViewById(R.id.checkBoxSound);
		dealsCheckBox = (CheckBox) findViewById(R.id.checkDeals);

		// load settings
		searchTerm1Input.setText(manager.getSettingsStore().getString("alert_term_01"));
		searchTerm2Input.setText(manager.getSettingsStore().getString("alert_term_02"));
		searchTerm3Input.setText(manager.getSettingsStore().getString("alert_term_03"));

		// init gui elements depending on Pro status
		if (!isPro && FlavorConfig.flavor != "generic_free_only") {
			// Terms 2 and 3 are made non-focusable so they cannot be typed into, and a click opens
			// the upgrade screen instead. Any text already stored for them is still loaded above
			// and still counts when the service is started.
			searchTerm2Input.setHint(getString(R.string.name_hint_pro_version));
			searchTerm2Input.setFocusable(false);
			searchTerm2Input.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					manager.openUpgradeActivity(LocationAlertSettingsActivity.this);
				}
			});

			searchTerm3Input.setHint(getString(R.string.name_hint_pro_version));
			searchTerm3Input.setFocusable(false);
			searchTerm3Input.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					manager.openUpgradeActivity(LocationAlertSettingsActivity.this);
				}
			});
		}

		// Each watcher saves the whole field text on every edit, so there is no separate save step
		// and the store always holds the latest input.
		searchTerm1Input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				manager.getSettingsStore().storeString("alert_term_01", s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		searchTerm2Input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				manager.getSettingsStore().storeString("alert_term_02", s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		searchTerm3Input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				manager.getSettingsStore().storeString("alert_term_03", s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		lastUpdateView.setText("");

		// The sound flag defaults to false when the key has never been stored.
		boolean enableSound = manager.getSettingsStore().getBoolean("service_explore_agid0_sound",
				false);
		soundCheckBox.setChecked(enableSound);
		soundCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						manager.getSettingsStore().storeBoolean(
								"service_explore_agid0_sound", isChecked);

					}
				});

		// The deals container is hidden just below in every case, so this enabled state and label
		// are not visible on this screen.
		if (isPro) {
			dealsCheckBox.setEnabled(true);
		} else {
			dealsCheckBox.setEnabled(false);
			dealsCheckBox.setText(dealsCheckBox.getText()
					+ " (Disable in Pro version)");
		}

		((LinearLayout)findViewById(R.id.containerLocalDeals)).setVisibility(View.GONE);
		
		// This must come after the views above are looked up, because refreshStatus writes to
		// statusView, startStopButton, lastUpdateView and resetNotificationsButton.
		refreshStatus();

		// set up click listeners
		startStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button toggles, so its meaning comes from the live service state rather than
				// from its label.
				if (manager.isExploreServiceRunning()) {
					stopExplore();
					OTLManager.getInstance().logEvent("ui_action", "button_press", "explore_stop_explore", null);
				} else {
					// check for search terms
					String term1 = manager.getSettingsStore().getString("alert_term_01").trim();
					String term2 = manager.getSettingsStore().getString("alert_term_02").trim();
					String term3 = manager.getSettingsStore().getString("alert_term_03").trim();

					ArrayList<String> searchTerms = new ArrayList<String>();
					if (term1.length() > 0)
						searchTerms.add(term1);
					if (term2.length() > 0)
						searchTerms.add(term2);
					if (term3.length() > 0)
						searchTerms.add(term3);

					// With no usable term the service is not started, and the early return also
					// skips the refreshStatus call at the end.
					if (searchTerms.size() == 0) {
						LogUtils.logDebug(TAG, "No search terms given");
						DialogUtil.showInfoDialog(LocationAlertSettingsActivity.this,
								getString(R.string.explore_places),
								getString(R.string.please_enter_search_term));
						return;

					}
					// start service
					startExplore();
					OTLManager.getInstance().logEvent("ui_action", "button_press", "explore_start_explore", null);

				}

				refreshStatus();
			}
		});

		showHistoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LocationAlertSettingsActivity.this,
						LocationAlertHistoryListActivity.class));

			}
		});

		// The free-only flavor uses its own radius list, and radiusForIndex maps positions
		// differently for it, so the array and the mapping must stay in step.
		int arrayId = FlavorConfig.flavor == "generic_free_only" ? R.array.alert_radius_free_only : R.array.alert_radius;
		ArrayAdapter<CharSequence> searchRadiusAdapter = ArrayAdapter
				.createFromResource(this, arrayId,
						android.R.layout.simple_spinner_item);
		searchRadiusAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		radiusSpinner.setAdapter(searchRadiusAdapter);

		radiusSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View selectedItemView, int position, long id) {
						// Only the mapped value is stored, not the spinner position. The position
						// is rebuilt from that value further down.
						int radius = radiusForIndex(position);
						manager.getSettingsStore().storeInt("service_explore_agid0_radius", radius);

					}

					public void onNothingSelected(AdapterView parent) {

					}
				});

		// set spinner selection
		int selectedRadius = manager.getSettingsStore().getInt(
				"service_explore_agid0_radius", 500);
		// For non-Pro users outside the free-only flavor, any stored radius other than the default
		// 500 is forced back to 500 and written back to the store.
		if (selectedRadius != 500 && !isPro && FlavorConfig.flavor != "generic_free_only") {
			selectedRadius = 500;
			manager.getSettingsStore().storeInt("service_explore_agid0_radius",
					selectedRadius);
		}
		// This finds the first position whose mapped value matches the stored radius. For example,
		// 1000 in the full list selects position 3. If no position matches, the selection is left
		// unchanged.
		for (int i = 0; i < searchRadiusAdapter.getCount(); i++) {
			if (radiusForIndex(i) == selectedRadius) {
				radiusSpinner.setSelection(i);
				break;
			}
		}

		// activate "make me pro" dialog when touching radius spinner
		if (!isPro && FlavorConfig.flavor != "generic_free_only") {
			// Returning true for every touch consumes the event, so the spinner never opens for
			// these users. Only the down action shows the upgrade dialog, which keeps a single tap
			// from showing it more than once.
			radiusSpinner.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						AlertDialog.Builder ad = new AlertDialog.Builder(
								LocationAlertSettingsActivity.this);
						ad.setTitle(R.string.udpgrade_necessary);
						ad.setMessage(R.string.radius_only_pro);
						ad.setNegativeButton(R.string.btn_maybe_later, null);
						ad.setPositiveButton(R.string.btn_info_upgrade,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										manager.openUpgradeActivity(LocationAlertSettingsActivity.this);
									}
								});
						ad.setCancelable(true);
						AlertDialog curDlg = ad.create();
						curDlg.show();
					}
					// true = event handled
					return true;
				}
			});
		}

		// set up radius info dialog
		View btnHelp = findViewById(R.id.imageButtonIntervalHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pro status is checked at click time here, unlike the isPro value captured in
				// onCreate.
				if (manager.isPro() || FlavorConfig.flavor == "generic_free_only") {
					DialogUtil
							.showInfoDialog(LocationAlertSettingsActivity.this,
									getString(R.string.search_radius),
									getString(R.string.search_radius_info));
				} else {
					// details only for pro
					AlertDialog.Builder ad = new AlertDialog.Builder(
							LocationAlertSettingsActivity.this);
					ad.setTitle(R.string.udpgrade_necessary);
					ad.setMessage(R.string.radius_only_pro);
					ad.setNegativeButton(R.string.btn_maybe_later, null);
					ad.setPositiveButton(R.string.btn_info_upgrade,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									manager.openUpgradeActivity(LocationAlertSettingsActivity.this);
								}
							});
					ad.setCancelable(true);
					AlertDialog curDlg = ad.create();
					curDlg.show();
				}
			}
		});

		resetNotificationsButton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								LocationAlertSettingsActivity.this);

						builder.setTitle(R.string.clear_places_cache);
						builder.setMessage(R.string.clear_places_cache_question);
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(R.string.yes,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// This runs only after the user confirms. It deletes
											// every cached place, then refreshStatus disables the
											// button because the count becomes zero. The toast
											// reports the number of deleted rows returned by
											// deleteAll.
											PlaceDao dbAdapter = new PlaceDao(
													LocationAlertSettingsActivity.this);
											dbAdapter.open();
											int result = dbAdapter.deleteAll();
											dbAdapter.close();

											refreshStatus();

											Toast.makeText(
													LocationAlertSettingsActivity.this,
													LocationAlertSettingsActivity.this
															.getString(
																	R.string.places_cache_cleared,
																	result),
													Toast.LENGTH_LONG).show();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});

						Dialog curDlg = builder.create();
						curDlg.setCanceledOnTouchOutside(true);
						curDlg.show();
					}
				});

		// register for UI updates
		registerReceiver(updateReceiver, new IntentFilter(
				"com.altetor.onetouchlocation.UPDATE_UI_EXPLORE"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered at the end of onCreate is released here. The two calls must stay
		// paired, since unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		LogUtils.logDebug(TAG, "onDestroy");

		// unregister event handler
		unregisterReceiver(updateReceiver);

	}

	@Override
	protected void onResume() {
		super.onResume();

		refreshStatus();
		
		// For non-Pro users every resume adds one to the stored counter. The log shows the value
		// from before the increment, so the first resume logs 0 and stores 1.
		if (!OTLManager.getInstance().isPro()) {
			int interstitialCounter = OTLManager.getInstance().getSettingsStore().getInt("keyPrefInterstitialCounter", 0);
			OTLManager.getInstance().getSettingsStore().storeInt("keyPrefInterstitialCounter", interstitialCounter+1);
			Log.d(TAG, "InterstitialCounter: "+interstitialCounter);
		}

	}

	private void startExplore() {
		Intent i = new Intent(this, ExploreService.class);
		startService(i);
	}

	private void stopExplore() {
		Intent i = new Intent(this, ExploreService.class);
		stopService(i);
	}

	/**
	 * The running state comes from the manager. Last-update time and status text come from static
	 * fields on ExploreService, so they are shared across all instances.
	 */
	private void refreshStatus() {
		boolean isServiceALive = manager.isExploreServiceRunning();

		if (isServiceALive) {
			statusView.setText(R.string.services_status_running);
			startStopButton.setText(R.string.stop_service);
			statusView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.media_record, 0, 0, 0);
		} else {
			statusView.setText(R.string.services_status_stopped);
			startStopButton.setText(R.string.start_service);
			statusView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.media_playback_stop, 0, 0, 0);
		}

		// A lastUpdateTime of 0 means the service has not reported yet. Any other value is treated
		// as epoch milliseconds and shown together with the last status text.
		if (ExploreService.lastUpdateTime == 0) {
			lastUpdateView.setText(R.string.service_explore_agid_0_not_searching_yet);
		} else {
			Date date = new Date(ExploreService.lastUpdateTime);
			String dateString = date.toLocaleString();

			lastUpdateView.setText(dateString + ": "
					+ ExploreService.lastStatusText);
		}

		// enable/disable reset notifications button
		PlaceDao db = new PlaceDao(this);
		// The place count is read from the database on every refresh, so the reset button is
		// enabled only while at least one place is cached.
		db.open();
		long count = db.count();
		db.close();

		resetNotificationsButton.setEnabled(count > 0);
	}

	/**
	 * Maps a spinner position to the radius value that gets stored. In the free-only flavor,
	 * position 0 gives 250 and any other position gives 500. Otherwise positions 0 to 4 give 100,
	 * 250, 500, 1000 and 5000, and any other index falls back to 500.
	 */
	private static int radiusForIndex(int index) {
		if (FlavorConfig.flavor == "generic_free_only") {
			switch (index) {
			case 0:
				return 250;
			default:
				return 500;
			}
		}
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

	/**
	 * The receiver is created with the activity, so it already exists when onCreate registers it.
	 * The "source" extra is only logged, and any matching broadcast triggers a full refreshStatus.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String source = intent.getStringExtra("source");

			LogUtils.logDebug(TAG, "received update UI broadcast: " + intent
					+ ", source: " + source);

			refreshStatus();
		}
	};
}
