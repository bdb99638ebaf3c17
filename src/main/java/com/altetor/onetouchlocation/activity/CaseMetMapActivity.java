/*
 * Displays one met case, read from the launching intent, as text details and as two markers on a
 * Google map. The user can dismiss it, open it in an external map, go to the history list, or
 * leave. showCaseFromIntent fills currentCase and the text views and starts a delayed database
 * write that clears the case's new flag. onMapReady arrives asynchronously and draws markers for
 * currentCase, and onNewIntent refreshes both. The from_history extra switches the back and
 * history buttons between closing this screen and launching others. A confirmed dismissal stores
 * shown=false and returns result 5, which makes CaseMetHistoryListActivity reload.
 */
package com.altetor.onetouchlocation.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.model.Case;
import com.altetor.onetouchlocation.database.CaseDao;
import com.altetor.onetouchlocation.util.LogUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class CaseMetMapActivity extends BaseActivity implements OnMapReadyCallback {
	
	private final static String TAG = CaseMetMapActivity.class.getSimpleName();

	private TextView headerView;
	private TextView symptomsView;
	private TextView foundDateView;
	private TextView distanceView;
	private TextView locationUpdateView;
	private Button openAppButton;
	private GoogleMap map;
	
	private Case currentCase;
	private String caseTitle;
	private boolean fromHistory = false;
	
	/**
	 * Unlike the bottom navigation screen, this only makes the ad container visible and adjusts no
	 * margins.
	 */
	@Override
    protected void initScreenSizeDependingOnAdview() {
        if (adContainer != null) {
            LogUtils.logErrorMessage(TAG, "containerAdview initScreenSizeDependingOnAdview > setting visibility now");
            adContainer.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.logDebug(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_met_map);
		
		final OTLManager app = OTLManager.getInstance();
		
		// The views must be found before showCaseFromIntent runs below, because it writes into all
		// of them.
		headerView = (TextView)findViewById(R.id.txtHeader);
		symptomsView = (TextView)findViewById(R.id.txtSymptoms);
		foundDateView = (TextView)findViewById(R.id.txtFoundDate);
		distanceView = (TextView)findViewById(R.id.txtDistance);
		locationUpdateView = (TextView)findViewById(R.id.txtCaseLocationUpdate);

		// Dismiss button
		ImageButton dismissButton = (ImageButton)findViewById(R.id.buttonDismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CaseMetMapActivity.this);
        		builder.setTitle(R.string.delete_case);
        		builder.setMessage(R.string.delete_case_question);
        		builder.setNegativeButton(R.string.cancel, null);
        		
        		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
        			public void onClick(DialogInterface dialog, int id) {
                    	try {
        					// Update DB value
        					CaseDao caseStore = new CaseDao(CaseMetMapActivity.this);
        					caseStore.open();
                            // Uses currentCase at click time, so after onNewIntent it dismisses
                            // the case now on screen.
                            caseStore.updateShown(currentCase.getId(), false);
        					caseStore.close();
        					// Set result to trigger list refresh back in calling (list)
        					// activity
        					setResult(5);
                            CaseMetMapActivity.this.finish();
        					
        				} catch (Exception ex) {
        					ex.printStackTrace();
        				}
                    	
                   }
        		});
        		
        		AlertDialog dialog = builder.create();
        		dialog.setCanceledOnTouchOutside(true);
        		dialog.show();
			}
		});

		// Open App button
		openAppButton = (Button)findViewById(R.id.buttonOpenApp);
		openAppButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (fromHistory) {
					// Opened from the history list: finishing returns to it.
					finish();
				}
				
				else {
					// Otherwise this screen closes and the app restarts at SplashActivity in a new
					// task, clearing the existing one.
					CaseMetMapActivity.this.finish();
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(getApplicationContext(), SplashActivity.class));
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				
			}
		});

		// Open in Google Maps button
		Button openInMapsButton = (Button)findViewById(R.id.buttonOpenInMaps);
		openInMapsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No label is passed, only the case coordinates.
				app.openMap(currentCase.getLat(), currentCase.getLng(),
						null, CaseMetMapActivity.this);
			}
		});

		// show history button
		Button historyButton = (Button)findViewById(R.id.buttonHistory);
		historyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (fromHistory) {
					LogUtils.logDebug(TAG, "Closing activity");
					// When opened from the history list, finishing goes back to it instead of
					// stacking a second list.
					CaseMetMapActivity.this.finish();
				}
				else {
					Intent intent = new Intent(CaseMetMapActivity.this, CaseMetHistoryListActivity.class);
					startActivity(intent);
				}
				
			}
		});


		// Called with true regardless of the pro status that BottomNavigationActivity checks.
		initAdMob(true);

		// Retrieve case from intent and render it
		showCaseFromIntent();

		SupportMapFragment mapFragment =
				(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
				// onMapReady runs later on the main thread. currentCase is already set by then
				// because showCaseFromIntent ran just before.
				mapFragment.getMapAsync(this);

        app.logEvent("explore", "view_map_case_meeting_screen",
                app.getAccountType(), null);
	}
	@Override
	public void onDestroy() {    	
		LogUtils.logDebug(TAG, "Destroy");
		// The ad view is destroyed before super.onDestroy and nulled so it is not used again.
		if (adView != null) {
			LogUtils.logDebug(TAG, "containerAdview adView.destroy()");
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.getUiSettings().setZoomControlsEnabled(true);

		try {
			// setMapStyle returns false when the style cannot be parsed, while a missing raw
			// resource throws NotFoundException. Either way the map keeps its default style.
			boolean success = map.setMapStyle(
					MapStyleOptions.loadRawResourceStyle(this, R.raw.google_maps_style));

			if (!success) {
				LogUtils.logErrorMessage(TAG, "Google Map Style parsing failed.");
			}
		} catch (Resources.NotFoundException e) {

			LogUtils.logError(TAG, "Can't find google map style. Error: ", e);
		}

		// The 120 px top padding moves the map's controls and camera center below the top edge.
		map.setPadding(0,120,0,0);
		map.setTrafficEnabled(false);

		// Clear the map
		map.clear();

		showCaseOnMap(currentCase);

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				onMarkerClicked(marker);
				// Returning true suppresses the map's default marker behaviour of centering the
				// camera and opening the info window.
				return true;
			}

		});


	}
	private void onMarkerClicked(Marker marker) {

	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.logDebug(TAG, "onNewIntent action=" + intent.getAction());
		// Stored so showCaseFromIntent and later getIntent() calls read the new case.
		setIntent(intent);

		// Retrieve case from intent and render it
		showCaseFromIntent();
		// The map still shows the previous case: redraw it for the new one.
		if (map != null) {
			map.clear();
			showCaseOnMap(currentCase);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.logDebug(TAG, "onPause");
	}
	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.logDebug(TAG, "onResume");
		// Only resumes an existing ad view; unlike BottomNavigationActivity, no new initAdMob call
		// is made here.
		if (adView != null) {
			adView.resume();
		}
		LogUtils.logDebug(TAG, "onResume containerAdview initAdMob(true)");
	}
	@Override
	protected void initAdMob(boolean showAds) {
		adContainer = (FrameLayout)findViewById(R.id.containerAdview);
		if (adContainer != null) {
			LogUtils.logDebug(TAG, "containerAdview initAdMob() subclass is in view isCaseMetMapActivity=" + true);
			// Drops any earlier ad view reference before the base setup runs.
			adView = null;
			super.initAdMob(showAds);
		}
		initScreenSizeDependingOnAdview();
	}
	/**
	 * Reads the extras written by Case.toIntent in the list screen. from_history defaults to false
	 * when the extra is absent.
	 */
	private void showCaseFromIntent() {
		Intent incIntent = getIntent();
		fromHistory = incIntent.getBooleanExtra("from_history", false);
		
		// fill case
		Case checkCase = new Case();
		Case.fromIntent(incIntent, checkCase);
		currentCase = checkCase;
		if (LogUtils.isLoggingEnabled()) {
			LogUtils.logDebug(TAG, "Got case to show from intent: " + currentCase);
		}
		
		// case has been shown - no longer new
		currentCase.setNew(false);
		// update case in DB
		final BaseActivity me = this;
		// The database write runs off the main thread after 600 ms, for the case shown now even
		// when a newer intent has arrived meanwhile.
		final Case shownCase = currentCase;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				try {
					// The 600 ms delay and the database write both run on this background thread,
					// with their own DAO opened and closed there.
					Thread.sleep(600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				CaseDao caseStore = new CaseDao(me);
				caseStore.open();
				caseStore.updateNew(shownCase.getId(), false);
				caseStore.close();
			}
		});
		//start the thread
		thread.start();
		
		// set headline
		if (currentCase.isMaxSymptoms()) {
			caseTitle = getString(R.string.service_explore_agid1_met_case_with_max_symptoms);
		} else if (currentCase.getSeverity() == 1) {
			caseTitle = getString(R.string.service_explore_agid1_met_case_with_1_symptom);
		} else {
			caseTitle = String.format(getString(R.string.service_explore_agid1_met_case_with_x_symptoms), String.valueOf(currentCase.getSeverity()));
		}
		headerView.setText(caseTitle);

		// Symptoms
		String symptomsTxt = currentCase.joinKvKeys("symptom", true);
		symptomsView.setText(symptomsTxt);

		// Metting time
		CharSequence dayTxt = DateUtils.getRelativeTimeSpanString(this, currentCase.getFoundDate().getTime(), true);
		foundDateView.setText(dayTxt);

		// Approx distance
		distanceView.setText(String.format(getString(R.string.approx_x_meter_apart), String.valueOf(currentCase.getDistance())));
		
		// Found delay
		Long delay = currentCase.getFoundDelay();
		// The delay is in milliseconds, and integer division turns it into whole minutes. For
		// example, 150000 ms shows 2. When it is null, the view keeps whatever text it already
		// had.
		if (delay != null) {
			locationUpdateView.setText(String.format(getString(
					R.string.service_explore_agid1_met_case_timing_delta), String.valueOf(delay / (60 * 1000))));
		}
		
		// Open App button text if from History
		if (fromHistory) {
			// From the history list this button reads as a back action.
			openAppButton.setText(R.string.back);
		}
	}

	
	public void showCaseOnMap(Case aMetCase) {
		// Before the map is ready nothing is drawn; onMapReady calls this again once the map
		// exists.
		if (map == null) {
			return;
		}
		
		// My location on the map
		LatLng myLocation = new LatLng(aMetCase.getMyLat(), aMetCase.getMyLng());
		map.addMarker(new MarkerOptions().position(myLocation).title(
				getString(R.string.my_location))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_otl)));

		// Metting location on the map
		LatLng caseLocation = new LatLng(aMetCase.getLat(), aMetCase.getLng());
		int drawableId;
		// Severities 2 to 10 pick the matching pin. Anything else, including 1, 0 or more than 10,
		// uses the case_1 pin.
		switch(aMetCase.getSeverity()) {
		case(2):
			drawableId = R.drawable.coronasymptomsmap_case_2;
			break;
		case(3):
			drawableId = R.drawable.coronasymptomsmap_case_3;
			break;
		case(4):
			drawableId = R.drawable.coronasymptomsmap_case_4;
			break;
		case(5):
			drawableId = R.drawable.coronasymptomsmap_case_5;
			break;
		case(6):
			drawableId = R.drawable.coronasymptomsmap_case_6;
			break;
		case(7):
			drawableId = R.drawable.coronasymptomsmap_case_7;
			break;
		case(8):
			drawableId = R.drawable.coronasymptomsmap_case_8;
			break;
		case(9):
			drawableId = R.drawable.coronasymptomsmap_case_9;
			break;
		case(10):
			drawableId = R.drawable.coronasymptomsmap_case_10;
			break;
		default:
			drawableId = R.drawable.coronasymptomsmap_case_1;
		}
		map.addMarker(new MarkerOptions().position(caseLocation).title(
				caseTitle).icon(BitmapDescriptorFactory.fromResource(drawableId)));
		
		 
		// Move the camera instantly to my location with a zoom of 16.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));

	}

}
