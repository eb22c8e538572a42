/*
 * Lets the user pick up to MAX_FAV_LOCATIONS favourite business locations of the current card and
 * send them to the server. onCreate checks the location permission, which starts location updates
 * when granted, and then setupContent binds the views and loads the card's locations and the IDs
 * already selected. onResume builds the list adapter, ordering by distance when a GPS fix is known
 * and by name when location updates were never started. A search box filters the list, taps toggle
 * the selection within the limit, and Done saves the selection through an update-user request.
 */
package com.galberia;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.galberia.adaptor.AdaptorStoreSelection;
import com.galberia.adaptor.AdaptorStoreSelectionWithCheck;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.BusinessLocation;
import com.galberia.models.Card;
import com.galberia.models.User;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.requests.UpdateUserRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utilities.Alert;
import com.galberia.utilities.LocationManager;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SelectFavLocationActivity extends BaseDrawerActivity implements AdaptorStoreSelection.PublishFilterResults, GalberiaPermissions.PermissionCallbacks{
	/**
	 * storeLocations is the list shown and toggled.
	 */
	protected ArrayList<BusinessLocation> storeLocations=null, pendingLocations;
	protected LocationManager locationManager;
	protected LatLng userLatLng;
	protected Location userLocation=null;
	protected ListView locationListView;
	protected AdaptorStoreSelectionWithCheck locationAdapter;
	protected EditText searchText;
	protected Card currentCard;
	/**
	 * IDs of the selected locations; taps keep its size at or below MAX_FAV_LOCATIONS.
	 */
	protected ArrayList<Integer> selectedLocationIds;


	/**
	 * Moves the first selected location to index 0 in place and returns the same list. It changes
	 * nothing when the selected location is already first or none is selected.
	 */
	private ArrayList<BusinessLocation> setFavAtTop()
	{
		int favIndex=-1;
		if(storeLocations!=null)
		for(int i=0;i<storeLocations.size();i++)
		{
			if(storeLocations.get(i).isSelected())
			{
				favIndex=i;
				break;
			}
		}
		if(favIndex>0)
		{
			BusinessLocation favLocation=new BusinessLocation();
			favLocation=storeLocations.get(favIndex);
			storeLocations.remove(favIndex);
			storeLocations.add(0, favLocation);
		}
		return storeLocations;
	}
	protected void loadStoreLocations()
	{
		this.storeLocations=GalberiaApplication.getAppliation().getCurrentCard().getBusinessLocation();
	}
	protected void bindViews()
	{
		this.locationListView=(ListView)findViewById(R.id.lv_fav_loc_list);
		searchText=(EditText)findViewById(R.id.editTextSearchText);
	}
	/**
	 * Saves every fix to application state, but a latitude of exactly 0 is treated as no usable
	 * fix, so distances are not recomputed for it. Distances are updated without re-sorting the
	 * list.
	 */
	protected void onLocationUpdated(Location location) {
		if(location!=null)
		{
			GalberiaApplication.getAppliation().setLocation(location);
			userLocation=location;
			if(userLocation.getLatitude()==0){
				return;
			}
			userLatLng=new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
			updateDistances(userLatLng);
			if(locationAdapter!=null)
				locationAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Empty here; subclasses can override it to act after a successful save.
	 */
	protected void onLocationsSaved()
	{

	}
	protected void setupContent()
	{
		currentCard=GalberiaApplication.getAppliation().getCurrentCard();
		setContentView(R.layout.activity_select_fav_location, true);
		bindViews();
		searchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// The adapter is created in onResume, after this watcher is attached, so
						// typing before then is ignored.
						if (locationAdapter != null)
							locationAdapter.getFilter().filter(charSequence.toString());
					}
				});
			}
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			public void afterTextChanged(Editable editable) {}
		});
		loadStoreLocations();
		pendingLocations=new ArrayList<BusinessLocation>();
		selectedLocationIds=new ArrayList<Integer>();

		// loadSelectedIds appends to the new list, so it starts empty and runs only once here.
		User.updateSelectedLocations();
		loadSelectedIds();
		locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked item's index in storeLocations also indexes the card's location list,
				// so both must be in the same order.
				BusinessLocation location=(BusinessLocation) parent.getAdapter().getItem(position);
				int index=storeLocations.indexOf(location);
				if(location.isSelected())
				{
					// Removes the first ID that matches the tapped location, then clears the flag
					// in both lists.
					for (int i = 0; i < selectedLocationIds.size(); i++) {
						if(selectedLocationIds.get(i)==(location.getLocationId()))
						{
							selectedLocationIds.remove(i);
							break;
						}
					}
					currentCard.getBusinessLocation().get(index).setSelected(false);
					storeLocations.get(index).setSelected(false);
				}else {
					// Once the limit is reached, further selections are ignored without a message.
					if(selectedLocationIds.size()<(getResources().getInteger(R.integer.MAX_FAV_LOCATIONS))){
						selectedLocationIds.add(location.getLocationId());
						storeLocations.get(index).setSelected(true);
						currentCard.getBusinessLocation().get(index).setSelected(true);
					}
				}
				// Redraws the rows so the check marks follow the new flags.
				locationAdapter.notifyDataSetChanged();
			}
		});
		Button doneButton=(Button) findViewById(R.id.btn_fav_loc_done);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The edited card is stored back in application state before saving, so the
				// selections stay even if the request fails.
				GalberiaApplication.getAppliation().setCurrentCard(currentCard);
				// At least one selection and a network connection are needed; otherwise a toast or
				// the offline alert is shown and nothing is sent.
				if(selectedLocationIds!=null && selectedLocationIds.size()>0)
				{
					if(Util.hasInternetAccess(SelectFavLocationActivity.this))
						updateUser();
					else{
						Alert.showAlertView(SelectFavLocationActivity.this);
					}

				}
				else
					Toast.makeText(SelectFavLocationActivity.this, getString(R.string.str_no_location), Toast.LENGTH_SHORT).show();
			}
		}); 
	}
	protected void updateAdapter()
	{
		// locationManager is null when the location permission was never granted, so the list is
		// sorted by name. With a manager but no fix, or with GPS turned off, the list keeps its
		// current order.
		if(locationManager!=null) {
			Location currentLocation = GalberiaApplication.getAppliation().getLocation();
			if (currentLocation != null) {
				userLocation = currentLocation;
				// A latitude of 0 counts as no fix, and the method returns here.
				if (userLocation.getLatitude() == 0) {
					return;
				}
				userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
				if (locationManager.isGpsEnabled()) {
					updateDistances(userLatLng);
					sortByDistance(storeLocations);
				}
			}
		}else {
			sortByStoresListNames(storeLocations);
		}
		locationAdapter=getAdapterStoreLocationSelection();
		locationAdapter.setPublishFilterResults(this);
		locationListView.setAdapter(locationAdapter);
	}
	/**
	 * String.compareTo is case-sensitive, so "Main St" sorts before "elm".
	 */
	public void sortByStoresListNames(ArrayList<BusinessLocation> sortedLocation){

		Collections.sort(sortedLocation, new Comparator<BusinessLocation>(){
			@Override
			public int compare(BusinessLocation acc1, BusinessLocation acc2) {
				return acc1.getName().compareTo(acc2.getName());
			}
		});
	}
	/**
	 * Distances are stored as strings; a null position stores null for every location.
	 */
	protected void updateDistances(LatLng latLng)
	{
		if(storeLocations != null)
		for(int i=0;i<storeLocations.size();i++)
		{
			BusinessLocation loc=storeLocations.get(i);
			LatLng tmp=new LatLng(loc.getLatitude(), loc.getLongitude());
			storeLocations.get(i).setDistance(latLng!=null?String.valueOf(Util.distanceBetweenTwoPoints(latLng, tmp)):null);
		}
	}
	protected void sortByDistance(ArrayList<BusinessLocation> sortedLocation)
	{

		Collections.sort(sortedLocation, new Comparator<BusinessLocation>() {
			@Override
			public int compare(BusinessLocation o1, BusinessLocation o2) {
				// A missing distance compares as equal to anything, so those locations stay
				// roughly where they are.
				if(TextUtils.isEmpty(o1.getDistance())||TextUtils.isEmpty(o2.getDistance()))
					return 0;
				return Double.valueOf(Double.parseDouble(o1.getDistance())).compareTo(Double.parseDouble(o2.getDistance()));
			}
		});

	}
	protected void startLocationUpdates()
	{
		this.locationManager=new LocationManager(this, new LocationManager.LocationChangeCallBack() {
			@Override
			public void onLocationChange(Location location) {
				onLocationUpdated(location);
			}
		});
	}
	/**
	 * Collects the IDs of locations the card already marks as selected. Any exception is swallowed
	 * and printed only in non-release builds.
	 */
	protected void loadSelectedIds() {
		if(selectedLocationIds==null)
			selectedLocationIds=new ArrayList<Integer>();
		try {
			Card currentCard=GalberiaApplication.getAppliation().getCurrentCard();
			if(currentCard!=null){
				for (int i = 0; i < currentCard.getBusinessLocation().size(); i++) {
					if(currentCard.getBusinessLocation().get(i).isSelected())
						selectedLocationIds.add(currentCard.getBusinessLocation().get(i).getLocationId());
				}
			}
		} catch (Exception e) {
			if(!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
	}
	public AdaptorStoreSelectionWithCheck getAdapterStoreLocationSelection() {
		AdaptorStoreSelectionWithCheck adaptorStoreSelectionWithCheck= new AdaptorStoreSelectionWithCheck(storeLocations, storeLocations, this);
		return adaptorStoreSelectionWithCheck;
	}
	@Override
	public void onPublishResults(ArrayList<BusinessLocation> sortedAgents) {

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkLocationPermission();
		setupContent();
	}

	@Override
	protected void onDestroy() {
		Alert.clearAlertView(this);
		super.onDestroy();
	}
	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		// When the user chose not to be asked again, a flag is saved so checkLocationPermission
		// stops requesting; otherwise an explanation of the denial is shown.
		if(GalberiaPermissions.checkDeniedPermissionsNeverAskAgain(SelectFavLocationActivity.this, perms)){
			DeviceResourceHandler.getInstance(SelectFavLocationActivity.this).addToSharedPref(Constants.LOCATION_PERMISSION_DENIED, true);
		}else{
			showDenialLocationPermission();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		startLocationUpdates();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 122 is the request code passed to requestPermission in checkLocationPermission.
		if (requestCode == 122) {
			GalberiaPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, SelectFavLocationActivity.this);
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		updateAdapter();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Updates run only while the screen is visible; there is no manager when the permission is
		// missing.
		if(locationManager!=null)
			locationManager.startPeriodicUpdates();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(locationManager!=null)
			locationManager.stopPeriodicUpdates();
	}

	protected void updateUser()
	{
		showProgressDialog("",getString(R.string.updating_profile),false);
		Response.Listener<User> serverListener = new Response.Listener<User>() {

			@Override
			public void onResponse(User response) {
				dismissProgressDialog();
				// On success the selection is refreshed, the onLocationsSaved hook runs and the
				// screen closes.
				User.updateSelectedLocations();
				Toast.makeText(getApplicationContext(), "Locations updated successfully!", Toast.LENGTH_SHORT).show();
				onLocationsSaved();
				finish();
			}
		};
		Response.ErrorListener errorListener=new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				String val=null;
				// An error without a response body makes this read throw, so val stays null and
				// the generic message from VolleyErrorHelper is shown instead.
				try {
					val=new String(error.networkResponse.data, "utf-8");
				} catch (Exception e) {
					if(!GalberiaApplication.getAppliation().isRelease())
						e.printStackTrace();
				}
				if (val==null) {
					String result = VolleyErrorHelper.getMessage(error,
							SelectFavLocationActivity.this);
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(getApplicationContext(), val, Toast.LENGTH_SHORT).show();
				}
			}
		};
		HashMap<String, String> userParams=new HashMap<String, String>();
		// The current user's menu-notification setting is sent unchanged along with the favourite
		// location IDs.
		UpdateUserRequest.putParamInMap("wants_menu_notifications", Boolean.toString(GalberiaApplication.getAppliation().getCurrentUser().isWantsMenuNotifications()), userParams);
		UpdateUserRequest.putParamInMap("favourite_locations",UpdateUserRequest.getFavLocationsArray(selectedLocationIds) , userParams);
		MyVolley.getRequestQueue().add(new UpdateUserRequest<User>(SelectFavLocationActivity.this, userParams, serverListener, errorListener, String.valueOf(System.currentTimeMillis()), null));
	}	

	protected void checkLocationPermission()
	{
		if(GalberiaPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			startLocationUpdates();
		}else{
			// No request is made once a never-ask-again denial has been saved; the list then falls
			// back to sorting by name.
			if(!(DeviceResourceHandler.getInstance(SelectFavLocationActivity.this).getBooleanFromSharedPref(Constants.LOCATION_PERMISSION_DENIED,false)))
				requestPermission(122, Manifest.permission.ACCESS_FINE_LOCATION);
		}
	}

}
