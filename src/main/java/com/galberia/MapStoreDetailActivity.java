/*
 * Shows one store's detail screen: a map with the store pin and, when a fix exists, the user's
 * position, plus name, address, distance, phone, opening hours, Wi-Fi and brand badges, and an
 * optional Uber booking button. onCreate sets the layout, starts location updates when fine
 * location is granted, then performDefaultAction wires the views, reads the BusinessLocation from
 * the intent and fills the views. The map callback arrives later and also reads storeLocation.
 * userLocation is shared by the location callback, onMapReady and openUber. The dialog methods
 * switch between a spin-kit dialog and a native ProgressDialog on the showSpinkitDialog flag.
 */
package com.galberia;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.BusinessLocation;
import com.galberia.permissions.GalberiaPermissions;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.utilities.LocationManager;

import java.util.List;

/**
 * Most steps are protected so a subclass can replace one part of the screen, such as the empty
 * onNoPhoneNumber hook, without rewriting the whole flow.
 */
public class MapStoreDetailActivity extends ConfigCheckActivity implements OnMapReadyCallback {
	/**
	 * Taken from the "EXTRA_MAP_BUSINESS_LOCATION" extra in performDefaultAction; every populate
	 * step and onMapReady dereference it.
	 */
	protected BusinessLocation storeLocation;
	protected GoogleMap googleMap;
	protected View separatorView;
	protected View brandView1;
	protected View brandView2;
	/**
	 * Null until a fix arrives; openUber then leaves the pickup coordinates out of the Uber link.
	 */
	protected Location userLocation;
	protected LocationManager locationManager;

	/**
	 * The map is only drawn once onMapReady runs, so nothing here may touch googleMap.
	 */
	private void initializeUiComponents() {
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_google_map_store_view)).getMapAsync(this);
		separatorView = findViewById(R.id.view_map_store_sep_1);
		brandView1 = findViewById(R.id.view_map_detail_business_brand1);
		brandView2 = findViewById(R.id.view_map_detail_business_brand2);
	}

	/**
	 * Rows whose start time is null or empty are skipped, so a closed day produces no row rather
	 * than a blank one.
	 */
	protected void addStoreTiming(LinearLayout timingContainer, BusinessLocation.StoreTiming storeTiming) {

		if (storeTiming.getStartTime() == null || storeTiming.getStartTime().length() <= 0) {
			return;
		}
		View storeTimingRow = View.inflate(MapStoreDetailActivity.this, R.layout.view_business_timing, null);
		TextView timeTextView = (TextView) storeTimingRow.findViewById(R.id.view_text_store_clock_timing);
		TextView dayTextView = (TextView) storeTimingRow.findViewById(R.id.view_text_store_day_timing);
		String endTime = storeTiming.getEndTime();
		// An end time that trims to one character has its first "-" removed, so start "10:00" with
		// end "-" shows "10:00" instead of "10:00-".
		if (endTime.trim().length() == 1) {
			endTime = endTime.replaceFirst("-", "");
		}
		timeTextView.setText(storeTiming.getStartTime() + endTime);
		dayTextView.setText(storeTiming.getDay());
		timingContainer.addView(storeTimingRow);
	}

	/**
	 * The loading dialog is shown after the back press starts finishing the screen and is
	 * dismissed in onDestroy.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		showProgressDialog("", getResources().getString(R.string.loading_wait_message), false);
	}

	/**
	 * Requires a non-null googleMap, which is why it is only called from onMapReady.
	 */
	protected void addStoreMarker() {
		googleMap.addMarker(new MarkerOptions().position(new LatLng(storeLocation.getLatitude(), storeLocation.getLongitude()))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_store)))
				.setTitle(storeLocation.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_store_details);
		// Location updates start before the views are filled, giving the single fix more time to
		// arrive before the map is ready.
		requestLocationIfPermitted();
		performDefaultAction();
	}

	/**
	 * Does nothing unless the tags contain "uber" (case-insensitive) and the current card has a
	 * non-empty Uber client id, the same test setupUberButton uses to show the button.
	 */
	protected void openUber(BusinessLocation businessLocation)
	{
		if (!TextUtils.isEmpty(businessLocation.getStoreTags()) && businessLocation.getStoreTags().toLowerCase().trim().contains("uber")) {
			String clientId = GalberiaApplication.getAppliation().getCurrentCard().getUberClientId();
			if (clientId != null && clientId.length() > 0) {
				String uri = null;
				try {
					// Throws NameNotFoundException when the Uber app is not installed, which sends
					// the user to its store page instead.
					getPackageManager().getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
					if (userLocation != null) {
						// The second argument to Uri.encode keeps spaces and commas unescaped in
						// the dropoff nickname built from name, address, city, state and postal
						// code.
						uri = "uber://?action=setPickup&client_id=" + clientId + "&pickup[latitude]=" + userLocation.getLatitude() + "&pickup[longitude]=" + userLocation.getLongitude() + "&dropoff[latitude]=" + businessLocation.getLatitude() + "&dropoff[longitude]=" + businessLocation.getLongitude() + "&dropoff[nickname]=" + Uri.encode(businessLocation.getName() + " " + businessLocation.getAddress() + ", " + businessLocation.getCityName() + ", " + businessLocation.getState() + ", " + businessLocation.getPostalCode(), " ,");
					} else {
						// Without a user fix only the dropoff is sent.
						uri = "uber://?action=setPickup&client_id=" + clientId + "&dropoff[latitude]=" + businessLocation.getLatitude() + "&dropoff[longitude]=" + businessLocation.getLongitude() + "&dropoff[nickname]=" + Uri.encode(businessLocation.getName() + " " + businessLocation.getAddress() + ", " + businessLocation.getCityName() + ", " + businessLocation.getState() + ", " + businessLocation.getPostalCode(), " ,");
					}

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));
					this.startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					try {
						// If no app handles market: links, the catch below opens the web store
						// page instead.
						this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ubercab")));
					} catch (ActivityNotFoundException anfe) {
						this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ubercab")));
					}
				}
			}
		}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Called on the main thread once the map fragment is ready.
		this.googleMap = googleMap;
		addStoreMarker();
		// Centres on the store at zoom level 10.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(storeLocation.getLatitude(), storeLocation.getLongitude()), 10);
		this.googleMap.animateCamera(cameraUpdate);
		// Replaces the field with the application's stored location, which the location callback
		// keeps in step with it.
		userLocation = GalberiaApplication.getAppliation().getLocation();
		if (userLocation != null) {
			// R.bool.doShowDefaultMapPin true gives the library's default pin, false the custom
			// current-location drawable.
			this.googleMap.addMarker(createMarkerOptions(getResources().getBoolean(R.bool.doShowDefaultMapPin),
					new LatLng(userLocation.getLatitude(), userLocation.getLongitude()))).setTitle(getString(R.string.str_UserOnMap));
		}
	}

	/**
	 * Empty hook for stores without a phone number; it leaves the phone views as the layout
	 * defines them.
	 */
	protected void onNoPhoneNumber() {

	}

	/**
	 * Views are wired before storeLocation is read, and populateStoreDetails needs storeLocation,
	 * so the intent must carry a BusinessLocation under this key.
	 */
	protected void performDefaultAction() {
		initializeUiComponents();
		storeLocation = (BusinessLocation) getIntent().getSerializableExtra("EXTRA_MAP_BUSINESS_LOCATION");
		populateStoreDetails();
	}

	/**
	 * A null distance shows as "0 " followed by the unit string, so distance "2.5" reads "2.5
	 * <unit> ".
	 */
	protected void populateStoreDetails() {
		((TextView) findViewById(R.id.view_map_text_store_name)).setText(storeLocation.getName());
		((TextView) findViewById(R.id.view_map_detail_store_name)).setText(storeLocation.getName());
		((TextView) findViewById(R.id.view_map_detail_store_address)).setText(
				storeLocation.getAddress() + ", " + storeLocation.getCityName() + ", " + storeLocation.getState() + ", "
				+ storeLocation.getPostalCode() + " ");

		((TextView) findViewById(R.id.view_map_detail_store_distance)).setText(
				(getDistance() != null ? getDistance() + " " :"0 ") + getResources().getString(R.string.str_distance_unit)
						+ " "
		);

		updateCallVisibility();

		if (!isStoreTimingEmpty()) {
			showStoreTimings();
		} else {
			showNoHoursMessage();
		}
		// Wi-Fi and Uber setup each sit in their own try block, so a failure in one still lets the
		// rest of the screen fill; stack traces print only in non-release builds.
		try {
			updateWifiVisibility();
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}

		updateBrandBadges();

		try {
			setupUberButton();
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
	}

	/**
	 * The button stays visible only when both the "uber" tag and a non-empty client id are
	 * present; either missing hides it with GONE.
	 */
	protected void setupUberButton() {
		if (!TextUtils.isEmpty(storeLocation.getStoreTags()) && storeLocation.getStoreTags().toLowerCase().trim().contains("uber")) {
			String clientId = GalberiaApplication.getAppliation().getCurrentCard().getUberClientId();
			if (clientId != null && clientId.length() > 0) {
				findViewById(R.id.view_map_detail_book_uber).setVisibility(View.VISIBLE);
				findViewById(R.id.view_map_detail_book_uber).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUber(storeLocation);
						Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_event_uber), null);
					}
				});
			} else {
				findViewById(R.id.view_map_detail_book_uber).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.view_map_detail_book_uber).setVisibility(View.GONE);
		}
	}

	protected boolean hasPhoneNumber() {
		return storeLocation.getPhoneNumber() != null && storeLocation.getPhoneNumber().length() > 0;
	}

	protected void updateCallVisibility() {
		if (hasPhoneNumber()) {
			showPhoneDetails();
		} else {
			onNoPhoneNumber();
		}
	}

	/**
	 * Returns true when there is no extra data, the list is empty, or every entry has an empty
	 * start time. With seven entries all empty it returns true and the no-hours row is shown. With
	 * six empty it returns false and showStoreTimings ends up adding only the one filled row.
	 */
	protected boolean isStoreTimingEmpty() {

		if (storeLocation.getLocationExtra() != null && storeLocation.getLocationExtra().getArrStoreTiming().size() > 0) {
			List<BusinessLocation.StoreTiming> arrStoreTiming = storeLocation.getLocationExtra().getArrStoreTiming();

			int emptyTimeCount = 0;
			for (BusinessLocation.StoreTiming storeTiming : arrStoreTiming) {
				if (TextUtils.isEmpty(storeTiming.getStartTime())) {
					emptyTimeCount++;
				}
			}

			if (emptyTimeCount == storeLocation.getLocationExtra().getArrStoreTiming().size()) {
				return true;
			} else {
				return false;
			}

		} else {
			return true;
		}

	}

	/**
	 * Each badge is a case-insensitive substring test on the tags, and a badge view missing from
	 * the layout is skipped.
	 */
	protected void updateBrandBadges() {
		if (brandView1 != null) {
			if (storeLocation.getStoreTags() != null && storeLocation.getStoreTags().toLowerCase().contains("cinnabon")) {
				brandView1.setVisibility(View.VISIBLE);
			} else {
				brandView1.setVisibility(View.GONE);
			}
		}
		if (brandView2 != null) {
			if (storeLocation.getStoreTags() != null && storeLocation.getStoreTags().toLowerCase().contains("coca cola")) {
				brandView2.setVisibility(View.VISIBLE);
			} else {
				brandView2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A true defaultMap gives the library's standard marker, false the custom current-location
	 * icon.
	 */
	protected MarkerOptions createMarkerOptions(boolean defaultMap, LatLng position) {

		if (defaultMap) {
			return new MarkerOptions().position(position);
		} else {
			return new MarkerOptions().position(position)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_current_location));
		}
	}

	/**
	 * Clears any earlier rows, then adds one row holding only the no-hours text; the day field
	 * keeps its inflated content.
	 */
	protected void showNoHoursMessage() {
		LinearLayout timingContainer = (LinearLayout) findViewById(R.id.storeclocktiming_container);
		View storeTimingRow = View.inflate(MapStoreDetailActivity.this, R.layout.view_business_timing, null);
		if (timingContainer.getChildCount() > 0) {
			timingContainer.removeAllViews();
		}
		TextView timeTextView = (TextView) storeTimingRow.findViewById(R.id.view_text_store_clock_timing);
		timeTextView.setText(R.string.str_no_hours_of_operation);
		timingContainer.addView(storeTimingRow);
	}

	/**
	 * Public with a View argument so a layout click can call it. The destination comes from the
	 * store's coordinates, and the travel mode follows the store's distance string.
	 */
	public void showRoute(View v)
    {
        try {
            // Create a Uri from an intent string. Use the result to create an Intent.

            String fileUri = "http://maps.google.com/maps?daddr=" + storeLocation.getLatitude() + "," + storeLocation.getLongitude();
            // Walking mode at a distance of 3 or less, driving otherwise: "2.9" gives w, "3.1"
            // gives d, and an empty distance gives d.
            if(!TextUtils.isEmpty(storeLocation.getDistance())) {
                // A non-numeric distance throws NumberFormatException into the catch below, so
                // neither navigation nor the analytics event happens.
                if (Double.parseDouble(storeLocation.getDistance()) <= 3)
                    fileUri = fileUri + "&mode=w";//walking
                else
                    fileUri = fileUri + "&mode=d";//driving
            }
            else
                fileUri = fileUri + "&mode=d";//driving

            Uri gmmIntentUri = Uri.parse(fileUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Restricts the intent to the Google Maps app; if it is absent, startActivity throws
            // and the catch swallows it.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);

            //Firebase Analytics
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(getString(R.string.ga_event_GetDirections), getString(R.string.ga_action_GetDirections));
            Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_StoreLocator), analyticsBundle);
        }
        catch (Exception e){
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

	/**
	 * The "Wifi" match is case-sensitive, unlike the other tag checks, and INVISIBLE keeps the
	 * row's space in the layout.
	 */
	protected void updateWifiVisibility() {
		((LinearLayout) findViewById(R.id.storeListWifi)).setVisibility((storeLocation.getStoreTags() != null && storeLocation.getStoreTags().contains("Wifi")) ? View.VISIBLE
				: View.INVISIBLE);
	}

	/**
	 * Only reached when isStoreTimingEmpty returned false, which guarantees getLocationExtra is
	 * non-null; old rows are removed so a repeat call does not duplicate them.
	 */
	protected void showStoreTimings() {
		LinearLayout timingContainer = (LinearLayout) findViewById(R.id.storeclocktiming_container);
		if (timingContainer.getChildCount() > 0) {
			timingContainer.removeAllViews();
		}
		for (BusinessLocation.StoreTiming storeTiming : storeLocation.getLocationExtra().getArrStoreTiming()) {
			addStoreTiming(timingContainer, storeTiming);
		}
	}

	protected void showPhoneDetails() {
		((TextView) findViewById(R.id.view_map_detail_store_phone)).setText(storeLocation.getPhoneNumber());
		findViewById(R.id.view_map_detail_store_phone).setVisibility(View.VISIBLE);
		findViewById(R.id.view_button_map_detail_call).setVisibility(View.VISIBLE);
		findViewById(R.id.view_map_detail_store_phone_string).setVisibility(View.VISIBLE);
	}

	/**
	 * The callback stops updates after the first non-null location, so this gives one fix, stored
	 * both here and in the application for onMapReady and openUber.
	 */
	protected void startLocationUpdates() {
		locationManager = new LocationManager(this, new LocationManager.LocationChangeCallBack() {
			@Override
			public void onLocationChange(Location location) {
				if (location != null) {
					userLocation = location;
					GalberiaApplication.getAppliation().setLocation(location);
					locationManager.stopPeriodicUpdates();
				}
			}
		});
	}

	/**
	 * Acts only for the call button; ACTION_DIAL opens the dialer with the number filled in rather
	 * than placing the call.
	 */
	public void callBranch(View view) {
		if (view.getId() == R.id.view_button_map_detail_call) {
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + storeLocation.getPhoneNumber()));
				startActivity(intent);
			} catch (Exception e) {
				if (!GalberiaApplication.getAppliation().isRelease()) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected boolean finishOnAuthFail() {
		return false;
	}

	/**
	 * Stops updates when no fix ever came, and closes the dialog shown by onBackPressed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			locationManager.stopPeriodicUpdates();
		}
		dismissProgressDialog();
	}

	/**
	 * Closes whichever dialog kind the flag selects; a failure while closing is only printed in
	 * non-release builds.
	 */
	@Override
	protected void dismissProgressDialog() {
		try {
			if (showSpinkitDialog) {
				CustomSpinKitDialogUtility.hideSpinKitDialog();
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void showProgressDialog(String title, String message, boolean cancelable) {
		if (showSpinkitDialog) {
			showSpinkitProgressDialog(title, message, cancelable);
		} else {
			showNativeProgressDialog(title, message, cancelable);
		}
	}

	@Override
	protected void showSpinkitProgressDialog(String title, String message, boolean cancelable) {
		// Closing first keeps at most one dialog on screen; the spin-kit dialog ignores title and
		// message.
		dismissProgressDialog();
		CustomSpinKitDialogUtility.showSpinKitDialog(this, cancelable, true);
	}

	@Override
	protected void showNativeProgressDialog(String title, String message, boolean cancelable) {
		dismissProgressDialog();

		try {
			mProgressDialog = ProgressDialog.show(this, title, message, true, cancelable);
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Raw distance string from the store, possibly null; populateStoreDetails handles null.
	 */
	protected String getDistance() {
		return storeLocation.getDistance();
	}

	/**
	 * Without the permission no updates start and locationManager stays null, which is why
	 * onDestroy checks it.
	 */
	protected void requestLocationIfPermitted() {
		if (GalberiaPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			startLocationUpdates();
		}
	}
}
