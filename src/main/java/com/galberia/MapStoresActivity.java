package com.galberia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.fragment.GalberiaMapFragment;
import com.galberia.fragment.GalberiaMapStoreListFragment;
import com.galberia.models.BusinessLocation;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utilities.LocationManager;
import com.galberia.utilities.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the business locations as a map, as a list or through a search.
*/
public class MapStoresActivity extends BaseDrawerActivity implements GalberiaMapFragment.IGalberiaMapFragment, GalberiaPermissions.PermissionCallbacks
{
	public boolean searchSuccessfullyPerformed;
	/**This is the edittext which used to take the input from user for location.*/
	public EditText searchLocationEditText;
	/**This is the object which used to get current device GPS location.*/
	protected LocationManager locationManager;
	/**This is the map button which used as Map tab button.*/
	protected Button mapButton;
	/**Whether a search was performed while location filtering is enabled.*/
	protected boolean searchPerformed;
	/**This is the represents the tab as button which used show search view.*/
	protected Button searchButton;
	/**This is the store list fragment its contains list view that used all locations with address.*/
	protected GalberiaMapStoreListFragment storeListFragment;
	/**This is the represents the tab as button which used show list of stores.*/
	protected Button storeListButton;
	/**Map Fragment its show tha maps and related functionality.*/
	protected GalberiaMapFragment mapFragment;
	protected RelativeLayout headerLayout;
	/**This is the layout which used to keep edittext and search button in map view tab.*/
	protected RelativeLayout searchLayout;
	/**This is the protected clear button which listener set on runtime.*/
	protected View clearSearchButton;

	protected TabMap currentTab=TabMap.MAP;
	/**Enum used  to  manage active tabs */
	public enum TabMap
	{
		/**Represents the store list tab action.*/
		LIST,
		/**Represents the map tab action.*/
		MAP,
		/**Represents the serach tab action.*/
		SEARCH
	}

	/**
	 * this method used to sort locations by name in ascending.
	 *
	 * @param bLocations list of all locations.
	 */
	protected void sortLocationsByName(List<BusinessLocation> bLocations)
	{
		// String.compareTo is case-sensitive, so "Zoo" sorts before "apple". The list passed in is
		// sorted in place.
		Collections.sort(bLocations, new Comparator<BusinessLocation>() {
			@Override
			public int compare(BusinessLocation bLoc1, BusinessLocation bLoc2)
			{
				return bLoc1.getName().compareTo(bLoc2.getName());
			}
		});
	}

	public GalberiaMapFragment getGalberiaMapFragmentInstance()
	{
		return mapFragment;
	}

	public GalberiaMapStoreListFragment getGalberiaMapStoreListFragmentInstance()
	{
		return storeListFragment;
	}

	public boolean isSearchPerformed()
	{
		return searchPerformed;
	}

	/**
	 * This is called when the location of the user is updated.
	 */
	@Override
	public void onLocationUpdate()
	{
		if(storeListFragment!=null)
			storeListFragment.notifyListAdapter();
	}
	/**
	 * This is called when it requires to hide all the tabs and show content of clicked tab.
	 */
	protected void showStoreList()
	{
		// The map is hidden rather than removed, so it keeps its state. The list goes into a
		// separate container.
		getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
		if (storeListFragment == null)
		{
			storeListFragment = GalberiaMapStoreListFragment.newInstance();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.view_fragment_container1, storeListFragment).commit();
		showHeaderLayout();
		setActiveTab(storeListButton, R.drawable.button_list_active);
		Util.hideKeypad(this, storeListButton);

		currentTab = TabMap.LIST;
	}
	/**
 	* This is called when it requires to hide all the tabs and show content of fragment for Map.
 	*/
	protected void showMap()
	{
		// The list fragment is removed so it stops drawing over the map. The map fragment itself
		// stays added and is only shown again.
		if(storeListFragment!=null&&!storeListFragment.isDetached())
			getSupportFragmentManager().beginTransaction().remove(storeListFragment).commit();
		getSupportFragmentManager().beginTransaction().show(mapFragment).commit();
		showHeaderLayout();
		setActiveTab(mapButton, R.drawable.button_map_active);
		Util.hideKeypad(this, mapButton);
		currentTab = TabMap.MAP;
	}

	/**
	 * This is called when it requires to hide all the tabs and show content of fragment for Search view.
	 */
	protected void showSearch()
	{
		if(storeListFragment!=null&&!storeListFragment.isDetached())
			getSupportFragmentManager().beginTransaction().remove(storeListFragment).commit();
		getSupportFragmentManager().beginTransaction().show(mapFragment).commit();
		showSearchLayout();
		setActiveTab(searchButton, R.drawable.button_search_active);
		showKeypad();
		currentTab = TabMap.SEARCH;
	}

	/**
	 * Shows the header layout and hides the search layout.
	 */
	protected void showHeaderLayout()
	{
		headerLayout.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
	}
	/**
	 * This is used to get location updates if the location permission is granted.
	 */
	protected void startLocationTracking()
	{
		if (GalberiaPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			locationManager = new LocationManager(this, new LocationManager.LocationChangeCallBack()
			{
				@Override
				public void onLocationChange(Location location)
				{
					handleLocation(location);

				}
			});
		}
	}
	/**
	 * This is called create the instance for Map fragment and store list fragment.
	 */
	protected void initFragments()
	{
		mapFragment = GalberiaMapFragment.newInstance();
		storeListFragment = GalberiaMapStoreListFragment.newInstance();
	}

	/**
	 * this method used to show alert and handle ok button click.
	 *
	 * @param title   title for alert.
	 * @param message message for alert.
	 */
	protected void showAlert(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(MapStoresActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Dismissing the GPS warning zooms out to show all locations, because no user
				// position is available.
				mapFragment.moveToShowAllLocations(false);
			}

		});

		builder.create().show();
	}

	@Override
	protected boolean finishOnAuthFail()
	{
		return false;
	}


	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		performDefaultAction();
		// The views and fragments must exist before a permission grant can lead into
		// checkGpsStatus, which uses mapFragment.
		checkLocationPermission();
	}


	/**
	 * This callback method triggered when user location is changed.
	 * It stores the location, passes it to the map and stops further updates.
	 *
	 * @param location Location object contains the latitude and longitude.
	 */
	protected void handleLocation(Location location)
	{
		if (location!= null)
		{
			GalberiaApplication.getAppliation().setLocation(location);
			if (mapFragment != null)
				mapFragment.gotLocation(location);
			// Updates stop after the first fix off latitude 0. A null or 0,0 location (GPS
			// without a position yet) leaves updates running. onStart restarts them, so each
			// return to the screen gets one new fix.
			if(locationManager!=null && location.getLatitude() != 0)
				locationManager.stopPeriodicUpdates();
		}
	}

	/**
	 * this method used to filter locations based on entered search text.
	 */
	protected void performSearch()
	{
		// Whitespace-only input is ignored and searchPerformed is left unchanged.
		if(searchLocationEditText.getText().toString().trim().length() > 0)
		{
			// searchPerformed is recorded only when location filtering is enabled.
			if (getResources().getBoolean(R.bool.enableLocationFiltering))
				searchPerformed = true;
			mapFragment.performSearchAction(searchLocationEditText.getText().toString().trim());
		}
	}

	/**
	 * Hides the header layout and shows the search layout.
	 */
	protected void showSearchLayout()
	{
		headerLayout.setVisibility(View.GONE);
		searchLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * If the first two locations both have a distance of 0, or their distances
	 * are missing or cannot be parsed, this method sorts locations by name.
	 *
	 * @param bLocations list of all locations.
	 */
	protected void sortLocationsByDistance(List<BusinessLocation> bLocations)
	{
		// Only the first two entries are checked, and the list is never reordered by distance
		// here; it keeps the order it came in. It is re-sorted by name when both distances are 0,
		// when either is null, or when either fails to parse (for example "abc"). Null or
		// single-entry lists are left unchanged.
		if(bLocations != null && bLocations.size() >= 2)
		{
			if(bLocations.get(0).getDistance() != null && bLocations.get(1).getDistance() != null)
			{
				try
				{
					double firstLocDist = Double.parseDouble(bLocations.get(0).getDistance());
					double secondLocDist = Double.parseDouble(bLocations.get(1).getDistance());

					if(firstLocDist == 0 && secondLocDist == 0)
						sortLocationsByName(bLocations);

				} catch(Exception e)
				{
					if (!GalberiaApplication.getAppliation().isRelease())
						e.printStackTrace();
					sortLocationsByName(bLocations);
				}
			}
			else
			{
				sortLocationsByName(bLocations);
			}
		}
	}


	/**
	 * This method is used to check GPS is enabled or not.
	 */
	protected void checkGpsStatus()
	{
		// Each call builds a new LocationManager when permission is held. The GPS check below only
		// runs when one exists.
		startLocationTracking();
		if (locationManager!=null && !locationManager.isGpsEnabled())
		{
			showAlert(null, getString(R.string.map_msg_gps_disables_warning));
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms)
	{
		checkGpsStatus();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms)
	{
		// With "never ask again", the stored flag makes the later permission checks skip the
		// system request and show the settings dialog instead.
		if (GalberiaPermissions.checkDeniedPermissionsNeverAskAgain(this, perms))
		{
			DeviceResourceHandler.getInstance(this).addToSharedPref(Constants.LOCATION_PERMISSION_DENIED, true);
		} else
		{
			showDenialLocationPermission();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 122 must match the request code passed to requestPermission in requestLocationPermission
		// and checkLocationPermission, or the grant and deny callbacks never fire.
		if (requestCode== 122)
		{
			GalberiaPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The manager is only created when it is missing. A permission granted later in system
		// settings is therefore picked up when the screen resumes.
		if(locationManager==null)
			startLocationTracking();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_StoreLocator), null);
		if(locationManager!=null)
			locationManager.startPeriodicUpdates();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(locationManager!=null)
			locationManager.stopPeriodicUpdates();
	}
	/**
	 * This is called set active background for selected tab.
	 */
	protected void setActiveTab(Button activeTab, int drawable)
	{
		// All three tabs are reset first, so the chosen tab ends up as the only active one.
		storeListButton.setBackgroundResource(R.drawable.button_list_inactive);
		mapButton.setBackgroundResource(R.drawable.button_map_inactive);
		searchButton.setBackgroundResource(R.drawable.button_search_inactive);
		activeTab.setBackgroundResource(drawable);
	}

	public void onMapTabsClick(View v)
	{
		// Tapping the tab that is already active does nothing.
		if(v.getId()==R.id.view_button_store_list&&!currentTab.equals(TabMap.LIST))
			showStoreList();
		else if(v.getId()==R.id.view_button_map&&!currentTab.equals(TabMap.MAP))
			showMap();
		else if(v.getId()==R.id.view_button_search&&!currentTab.equals(TabMap.SEARCH))
			showSearch();
		else if(v.getId()==R.id.view_button_info)
		{
			startActivity(new Intent(getString(R.string.INTENT_INFO)));//from map->info
			// This screen closes after opening the info screen.
			finish();
		}else if(v.getId()==R.id.view_map_button_clear_search_text){
			searchLocationEditText.setText("");
		}	else if(v.getId()==R.id.view_map_button_search){
			performSearch();
		}
	}

	public void showKeypad()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Focus is requested after the keypad is toggled, so input goes into the search box.
		imm.toggleSoftInputFromWindow(searchLocationEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		searchLocationEditText.requestFocus();
	}

	protected void performDefaultAction()
	{


		// The layout must be set before the findViewById calls below. The map fragment goes into
		// the main container, and the list fragment uses view_fragment_container1.
		setContentView(R.layout.new_activity_map_screen, true);
		initFragments();
		getSupportFragmentManager().beginTransaction().replace(R.id.view_fragment_container, mapFragment).commit();
		searchLocationEditText = (EditText) findViewById(R.id.view_edittext_map_serach_location);
		headerLayout = (RelativeLayout) findViewById(R.id.view_map_header_layout);
		searchLayout = (RelativeLayout) findViewById(R.id.view_map_search_layout);
		storeListButton = (Button) findViewById(R.id.view_button_store_list);
		mapButton = (Button) findViewById(R.id.view_button_map);
		searchButton = (Button) findViewById(R.id.view_button_search);
		clearSearchButton = findViewById(R.id.view_map_button_clear_search_text);
		searchPerformed = false;
		searchLocationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// This checks the untrimmed text, but performSearch trims it again, so
				// whitespace-only input still does nothing. Returning false lets the default
				// editor action run as well.
				if ((actionId == EditorInfo.IME_ACTION_DONE && v.getText().toString().length() > 0))
					performSearch();
				return false;
			}
		});

		searchLocationEditText.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{

				// This path runs when the text becomes empty or whitespace only, including through
				// the clear button. It resets the search state, re-centres the map and re-sorts
				// the locations.
				if (s.toString().trim().length() == 0)
				{
					clearSearchButton.setVisibility(View.GONE);
					mapFragment.resetSearchedLocations();
					mapFragment.isMapAnimatedForUser=false;
					// With GPS on, the map is arranged around the user. Otherwise it zooms out to
					// show every location.
					if(locationManager!=null&&locationManager.isGpsEnabled())
						mapFragment.arrangeMap();
					else
						mapFragment.moveToShowAllLocations(false);
					mapFragment.clearSearchMarker();

					searchPerformed = false;
					sortLocationsByDistance(mapFragment.getBusinessLocation());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s.toString().trim().length()>0)
				{
					clearSearchButton.setVisibility(View.VISIBLE);
					// Filtering as you type is on only when enableLocationFiltering is set.
					if(getResources().getBoolean(R.bool.enableLocationFiltering))		//Check whether to filter or not
						if(storeListFragment!=null)
							storeListFragment.filter(s.toString());
				}
				else if(getResources().getBoolean(R.bool.enableLocationFiltering) && storeListFragment!=null)
					storeListFragment.filter("");
				// Any edit marks the last search as stale, so searchPerformed is true only until
				// the text changes again.
				searchPerformed = false;
			}
		});
	}

	public void requestLocationPermission(){
		// Once the denied flag is set, the system dialog can no longer appear, so the user is sent
		// to the settings dialog instead.
		if(!DeviceResourceHandler.getInstance(this).getBooleanFromSharedPref(Constants.LOCATION_PERMISSION_DENIED, false)){
			requestPermission(122, Manifest.permission.ACCESS_FINE_LOCATION);
		} else{
			showNeverAskLocationPermissionSettingDialog();
		}
	}


	protected void checkLocationPermission(){
		if(GalberiaPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			checkGpsStatus();
		} else{
			// The request is posted after a delay taken from resources. It is skipped once the
			// user has chosen "never ask again", and in that case no dialog is shown on this path.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!DeviceResourceHandler.getInstance(MapStoresActivity.this).getBooleanFromSharedPref(Constants.LOCATION_PERMISSION_DENIED, false)){
						requestPermission(122, Manifest.permission.ACCESS_FINE_LOCATION);
					}
				}
			}, getResources().getInteger(R.integer.permission_dialog_delay));

		}

	}
}
