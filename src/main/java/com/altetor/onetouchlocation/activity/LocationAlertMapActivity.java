/*
 * Shows one alerted place on a Google map with its name, address, phone and live distance, plus
 * actions to delete it, share it, search it or open it elsewhere. onCreate wires the buttons, sets
 * up ads, calls loadPlace to read the place from the launching intent, and asks for the map
 * asynchronously. When the map is ready, onMapReady draws the place marker and listens for
 * location fixes; each fix updates the distance text, and the first one frames both points. The
 * fields place, map, fromHistory and initialCameraSet are shared by these callbacks, and
 * onNewIntent reloads them for another place.
 */
package com.altetor.onetouchlocation.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.model.Venue;
import com.altetor.onetouchlocation.database.PlaceDao;
import com.altetor.onetouchlocation.util.LogUtils;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.text.NumberFormat;

public class LocationAlertMapActivity extends BaseActivity
		implements
		OnMapReadyCallback {
	private static final String TAG = LocationAlertMapActivity.class.getSimpleName();

	/**
	 * Null until onMapReady runs, so code that can run earlier must check it before drawing.
	 */
	private GoogleMap map;
	private TextView coordinatesView, distanceView, nameView, addressView;
	private Button openAppButton;
	private Venue place;
	/**
	 * Set from the "from_history" extra; when true, the open-app and history buttons just close
	 * this screen instead of starting other screens.
	 */
	private boolean fromHistory = false;

	/**
	 * Makes only the first location fix after a place is loaded move the camera, so later fixes
	 * don't undo the user's panning.
	 */
	private boolean initialCameraSet = false;

	/**
	 * Reads the place from the current intent and fills the text views, so onCreate must have
	 * looked up nameView, addressView and openAppButton first.
	 */
	private void loadPlace() {
		Intent intent = getIntent();

		// A missing extra counts as false, which makes the screen act as if it was opened from an
		// alert.
		fromHistory = intent.getBooleanExtra("from_history", false);

		place = new Venue();

		// A fresh Venue is filled each time, so nothing from a previously shown place carries
		// over.
		Venue.readExtras(intent, place);

		if (LogUtils.isLoggingEnabled()) {
			LogUtils.logDebug(TAG, "Got place to show from intent: " + place);
		}

		// Clears the new flag only on the in-memory copy; the database row is cleared by the
		// thread below.
		place.setNew(false);

		// mark alert as no longer new on database:
		final Venue shownPlace = place;
		// Runs the database update off the UI thread, so the screen does not wait on the open,
		// write and close.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The update applies to the place loaded now, even when another is loaded
					// during the 600 ms wait. An interrupt is only printed and the update still runs.
					Thread.sleep(600);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}

				PlaceDao placeDao = new PlaceDao(LocationAlertMapActivity.this);
				placeDao.open();
				placeDao.updateNew(shownPlace.getId(), false);
				placeDao.close();
			}
		}).start();

		nameView.setText(place.getName());

		String addressStr = place.formatAddress(true, false);
		addressView.setText(addressStr);

		{
			final TextView textViewPhone = (TextView) findViewById(R.id.textViewPhone);
			// A null or empty phone hides the row and clears its text, so a phone from an earlier
			// place can't stay on screen.
			if (place.getPhone() != null && place.getPhone().length() > 0) {
				textViewPhone.setVisibility(View.VISIBLE);
				textViewPhone.setText(getString(R.string.phone_prefix, place.getPhone()));
			} else {
				textViewPhone.setVisibility(View.GONE);
				textViewPhone.setText("");
			}
		}

		// Only the label changes here; the click handler in onCreate reads fromHistory to decide
		// what the button does.
		if (fromHistory) {
			openAppButton.setText(R.string.back);
		}

		TextView textViewAttribution = (TextView) findViewById(R.id.textViewAttribution);
		if (textViewAttribution != null) {
			// The check ignores case, and a null source gives false, so attribution shows only for
			// places whose source reads Foursquare in any letter case.
			if ("Foursquare".equalsIgnoreCase(place.getSource())) {

				String foursquareURL = "https://foursquare.com/v/" + place.getExtId();
				textViewAttribution.setText(Html
						.fromHtml("Location data powered by <a href='" + foursquareURL + "'>foursquare</a>"));
				textViewAttribution.setMovementMethod(LinkMovementMethod.getInstance());
				textViewAttribution.setVisibility(View.VISIBLE);
			} else {
				textViewAttribution.setVisibility(View.GONE);
			}
		}

		ImageButton imageButtonInfo = (ImageButton) findViewById(R.id.imageButtonInfo);
		// Follows the same source test as the attribution, so the info button and the attribution
		// link are shown or hidden together.
		if (!"Foursquare".equalsIgnoreCase(place.getSource())) {
			imageButtonInfo.setVisibility(View.GONE);
		} else {
			imageButtonInfo.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Shares the place's Foursquare page as the link and its name and full address, joined by a
	 * bullet, as the quote.
	 */
	private void sharePlaceOnFacebook() {
		String shortLinkURL = "https://foursquare.com/v/" + place.getExtId();
		String text = place.getName() + " \u2022 " + place.formatAddress(true, true);
		ShareDialog fbShareDialog = new ShareDialog(this); 
		// When the dialog can't show link content, the share is only logged and the user sees
		// nothing.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(shortLinkURL))
					.setQuote(text)
					.build();
			fbShareDialog.show(linkContent,
					ShareDialog.Mode.AUTOMATIC);
		} else {
			LogUtils.logErrorMessage(TAG, "Facebook Share ERROR fbShareDialog.canShow(ShareLinkContent.class) is false");
		}
	}

	// Shows the ad container once it is present.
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

		// Everything below runs after setContentView, since the view lookups and loadPlace need
		// the layout in place.
		LogUtils.logDebug(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_alert_map);

		nameView = (TextView) findViewById(R.id.textViewName);
		addressView = (TextView) findViewById(R.id.textViewAddress);
		distanceView = (TextView) findViewById(R.id.textViewDistance);

		{
			ImageButton imageButton = (ImageButton)findViewById(R.id.buttonDismiss);
			imageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(LocationAlertMapActivity.this);
					alert.setTitle(R.string.delete_place);
					alert.setMessage(R.string.delete_place_question);
					alert.setNegativeButton(R.string.cancel, null);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
							try {
								PlaceDao placeDao = new PlaceDao(LocationAlertMapActivity.this);
								placeDao.open();
								// Clears the place's shown flag in the database and does not
								// delete the row.
								placeDao.updateShown(place.getId(), false);
								placeDao.close();

								// Returns result code 5 to the caller; if the database step
								// throws, the exception is printed and the screen stays open.
								LocationAlertMapActivity.this.setResult(5);
								LocationAlertMapActivity.this.finish();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					Dialog dialog = alert.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});
		}

		openAppButton = (Button) findViewById(R.id.buttonOpenApp);
		openAppButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (fromHistory) {
					LocationAlertMapActivity.this.finish();
				}
				else {
					// Finishing first and then starting SplashActivity with NEW_TASK and
					// CLEAR_TASK replaces the whole task, so Back does not return to this map.
					LocationAlertMapActivity.this.finish();

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(getApplicationContext(), SplashActivity.class));
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
			}
		});

		Button openInMapsButton = (Button) findViewById(R.id.buttonOpenInMaps);
		openInMapsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Builds a label as "name, street, postal code city", for example "Cafe, Main St
				// 1, 12345 Town", and passes it with the coordinates to openMap.
				String nameAndAddress = place.getName() + ", " + place.getStreet() + ", " + place.getPostalCode()
						+ " " + place.getCity();
				OTLManager.getInstance().openMap(place.getLat(), place.getLng(),
						nameAndAddress, LocationAlertMapActivity.this);
			}
		});

		Button historyButton = (Button) findViewById(R.id.buttonHistory);
		historyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// From the history list, closing this screen returns to the list; from an alert,
				// the list is started on top of this screen.
				if (fromHistory) {
					LogUtils.logDebug(TAG, "Closing activity");
					LocationAlertMapActivity.this.finish();

				}
				else {
					Intent intent = new Intent(LocationAlertMapActivity.this, LocationAlertHistoryListActivity.class);
					startActivity(intent);
				}
			}
		});

		Button shareFacebookButton = (Button) findViewById(R.id.buttonShareFacebook);
		shareFacebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sharePlaceOnFacebook();
			}
		});

		{
			Button googleButton = (Button) findViewById(R.id.buttonGoogle);
			googleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// The address is added only when it holds more than whitespace, so the
						// query never ends in a bare ", ".
						String query = place.getName();
						String address = place.formatAddress(true, false);
						if (address.trim().length() > 0) {
							query = query + ", " + address;
						}
						// URLEncoder turns spaces into '+' and commas into %2C, so "Cafe Blue,
						// Main St" becomes "Cafe+Blue%2C+Main+St".
						String googleURL = "https://www.google.com/search?ie=UTF-8&q="
								+ URLEncoder.encode(query, "UTF-8");

						LogUtils.logDebug("PlaceItemizedOverlay", "URL: " + googleURL);
						OTLManager.getInstance().openUrl(googleURL, LocationAlertMapActivity.this);

					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		{
			Button foursquareButton = (Button) findViewById(R.id.buttonFoursquare);
			foursquareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openFoursquarePage(place);
				}
			});
		}

		{
			// The dialog's positive button opens the same Foursquare page as the Foursquare
			// button.
			ImageButton infoButton = (ImageButton) findViewById(R.id.imageButtonInfo);
			infoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(LocationAlertMapActivity.this);
					alert.setTitle(R.string.info);
					alert.setMessage(R.string.location_data_powered_by_4sq);
					alert.setNegativeButton(R.string.cancel, null);
					alert.setPositiveButton(R.string.map_open_foursquare,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int whichButton) {
									openFoursquarePage(place);
								}
							});

					Dialog dialog = alert.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});
		}

		// initAdMob runs here and again in onResume, so on first start it runs twice; the parent
		// check in initAdMob keeps this screen's own banner.
		initAdMob(true);

		// loadPlace runs after every listener is set and before the map is requested, so place is
		// filled before onMapReady can read it.
		loadPlace();

		// Obtain the SupportMapFragment and get notified when the map is ready to be used:
		SupportMapFragment mapFragment =
				(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
		// onMapReady is called later on the main thread; until then map stays null.
		mapFragment.getMapAsync(this);

		OTLManager.getInstance().logEvent("explore",
				"view_map_location_screen", OTLManager.getInstance().getAccountType(), null);
	}

	@Override
	public void onDestroy() {
		LogUtils.logDebug(TAG, "Destroy");
		// The banner is destroyed and cleared before super.onDestroy, so no reference to it
		// outlives the activity.
		if (adView != null) {
			LogUtils.logDebug(TAG, "containerAdview adView.destroy()");
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	/**
	 * Sets up the map once it is available: style, top padding, the my-location layer, the place
	 * marker, and the listeners for location changes and marker taps.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		map.getUiSettings().setZoomControlsEnabled(true);

		// Loads the map style.
		boolean success = false;
		try {
			// A style that fails to parse returns false and a missing resource throws; both are
			// only logged and the map keeps its default look.
			success = map.setMapStyle(
					MapStyleOptions.loadRawResourceStyle(this,
							R.raw.google_maps_style));
			if (!success) {
				LogUtils.logErrorMessage(TAG, "Google Map Style parsing failed.");
			}
		} catch (Resources.NotFoundException e) {
			LogUtils.logError(TAG, "Can't find google map style. Error: ", e);
		}

		// set map control padding:
		map.setPadding(0, 120, 0, 0);

		// Show the user's location on the map.
		map.setMyLocationEnabled(true);

		// clear existing map graphics
		map.clear();
		// Before any fix arrives the distance comes from the place's stored distance, because null
		// is passed.
		updateDistance(null);
		addPlaceMarker(this, place);

		// Every my-location update goes to onLocationChanged, which updates the coordinates and
		// distance and frames the camera on the first one.
		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			public void onMyLocationChange(Location location) {
				LocationAlertMapActivity.this.onLocationChanged(location);
			}
		});

		map.setOnMarkerClickListener(
				new GoogleMap.OnMarkerClickListener() {
					public boolean onMarkerClick(Marker marker) {
						showMarkerDialog(marker);
						// Returning true consumes the tap, so the map's default info window and
						// camera move are skipped and only the custom dialog shows.
						return true;
					}
				});
	}

	/**
	 * Handles a new place sent to this running screen: it replaces the intent so loadPlace reads
	 * the new extras.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.logDebug(TAG, "onNewIntent action=" + intent.getAction());

		setIntent(intent);

		loadPlace();
		// The map still shows the previous place: redraw it for the new one.
		initialCameraSet = false;
		// If the map is not ready yet, nothing is drawn here; onMapReady will draw the new place
		// when it runs.
		if (map != null) {
			map.clear();
			updateDistance(null);
			addPlaceMarker(this, place);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		LogUtils.logDebug(TAG, "onPause");
	}

	/**
	 * Resumes the current banner and then calls initAdMob again, which rebuilds the container
	 * setup and its visibility.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		LogUtils.logDebug(TAG, "onResume");

		if (adView != null) {
			adView.resume();
		}

		initAdMob(true);
		LogUtils.logDebug(TAG, "onResume containerAdview initAdMob(true)");
	}

	/**
	 * Uses the straight-line distance to the given fix when there is one, or else the place's
	 * stored distance, and writes it to the distance view and the title.
	 */
	private void updateDistance(Location myLocation) {
		int distance;
		if (myLocation != null) {
			float results[] = new float[1];
			Location.distanceBetween(place.getLat(), place.getLng(), myLocation.getLatitude(),
					myLocation.getLongitude(), results);
			distance = Math.round(results[0]);
		} else {
			distance = place.getDistance();
		}

		String distanceStr;
		// Below 2000 m the distance is shown in whole metres; from 2000 up it is rounded to whole
		// km, so 1999 gives "1999m", 2499 gives "2 km" and 2500 gives "3 km".
		if (distance < 2000) {
			distanceStr = distance + "m";
		} else {
			long km = Math.round(distance / 1000.0);
			distanceStr = km + " km";
		}

		if (distanceView != null) {
			distanceView.setText("Current distance: " + distanceStr);
		}

		// Set title to "place name in ____ km"
		nameView.setText(place.getName() + " in " + distanceStr);
	}

	/**
	 * Formats the fix's coordinates for the debug log and, when a coordinates view is set, for the
	 * screen.
	 */
	private void updateCoordinates(Location location) {
		NumberFormat formatter = NumberFormat.getInstance();
		// With at least 4 and at most 5 fraction digits, 48.1 prints as "48.1000" and 48.123456 as
		// "48.12346"; the separators follow the default locale.
		formatter.setMinimumFractionDigits(4);
		formatter.setMaximumFractionDigits(5);
		String latitude = formatter.format(location.getLatitude());
		String longitude = formatter.format(location.getLongitude());
		StringBuilder sb = new StringBuilder();
		sb.append("Latitude").append(" ").append(latitude).append(", ");
		sb.append("Longitude").append(" ").append(longitude);

		LogUtils.logDebug(TAG, "Location changed: " + sb);

		if (coordinatesView != null) {
			coordinatesView.setText(sb.toString());
		}
	}

	/**
	 * Initializes ads for this screen if it has an ad container.
	 * 
	 * @param showAds
	 */
	@Override
	protected void initAdMob(boolean showAds) {
		// The container is looked up again on each call, so screens whose layout has no ad
		// container skip the ad setup.
		adContainer = (FrameLayout) findViewById(R.id.containerAdview);
		if (adContainer != null) {
			LogUtils.logDebug(TAG, "containerAdview initAdMob() subclass is in view isLocationAlertMapActivity=" + true);
			// Another screen's shared banner is dropped so this screen gets its own; its own one is
			// kept (and reloaded) on resume, so banners don't pile up in the container.
			if (adView != null && adView.getParent() != adContainer) {
				adView = null;
			}
			super.initAdMob(showAds);
		}

		// update ad container visibility
		initScreenSizeDependingOnAdview();
	}

	/**
	 * Any failure while opening the page is printed, so a click never crashes the screen.
	 */
	private void openFoursquarePage(Venue placeToOpen) {
		try {
			String foursquareURL = "https://foursquare.com/v/" + placeToOpen.getExtId();
			OTLManager.getInstance().openUrl(foursquareURL, LocationAlertMapActivity.this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog's content comes from the current place, and its buttons open Foursquare or a
	 * Google search for it.
	 */
	private void showMarkerDialog(Marker marker) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(place.getName());

		String addressStr = place.formatAddress(true, false);
		// The search term is added on its own line only when it is non-empty.
		if (place.getSearchTerm() != null && place.getSearchTerm().length() > 0) {
			addressStr = addressStr + "\n" + getString(R.string.search_term) + ": " + place.getSearchTerm();
		}
		alert.setMessage(addressStr);
		alert.setNeutralButton(R.string.cancel, null);
		alert.setPositiveButton("Foursquare", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				try {
					String foursquareURL = "https://foursquare.com/v/" + place.getExtId();
					OTLManager.getInstance().openUrl(foursquareURL, LocationAlertMapActivity.this);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Builds the same encoded Google query as the Google button in onCreate.
		alert.setNegativeButton("Google", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				try {
					String query = place.getName();
					String address = place.formatAddress(true, false);
					if (address.trim().length() > 0) {
						query = query + ", " + address;
					}
					String googleURL = "https://www.google.com/search?ie=UTF-8&q="
							+ URLEncoder.encode(query, "UTF-8");

					LogUtils.logDebug("PlaceItemizedOverlay", "URL: " + googleURL);
					OTLManager.getInstance().openUrl(googleURL, LocationAlertMapActivity.this);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Dialog dialog = alert.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Called for every my-location update after the map is ready, so map is not null here.
	 */
	private void onLocationChanged(Location location) {

		if (LogUtils.isLoggingEnabled()) {
			LogUtils.logDebug(TAG, "onLocationChanged " + location);
		}

		updateCoordinates(location);
		updateDistance(location);

		// Only the first fix after a place is loaded frames both points; onNewIntent resets the
		// flag so the next place is framed again.
		if (!initialCameraSet) {
			initialCameraSet = true;

			// Zoom map to see both current and destination location.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
			builder.include(new LatLng(place.getLat(), place.getLng()));

			// A 200-pixel inset keeps both the user and the place away from the map's edges after
			// the camera move.
			int routePadding = 200;
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), routePadding);
			map.animateCamera(cameraUpdate);
		}
	}

	/**
	 * Does nothing before the map is ready; callers rely on onMapReady to draw the marker later.
	 */
	public void addPlaceMarker(Activity activity, Venue plc) {
	    if (map == null) {
	        return;
	    }

	    LatLng gmapsLatLng = new LatLng(plc.getLat(), plc.getLng());

	    map.addMarker(new MarkerOptions()
	            .position(gmapsLatLng)
	            .title(plc.getName())
	            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_otl)));

	    // Centers on the place at zoom 16 right away; the first location fix then animates out to
	    // show the user as well.
	    map.moveCamera(CameraUpdateFactory.newLatLngZoom(gmapsLatLng, 16.0f));
	}
}
