/*
 * Lets the user pick one of the current card's business locations, saving the choice to shared
 * preferences before finishing with RESULT_OK. onCreate checks the fine-location permission, binds
 * the views, loads the card's locations and attaches a search-text watcher. Location fixes from
 * LocationManager set each location's distance, sort the list by distance and rebuild it through
 * populateList. populateList shows up to three checked-in locations first, then the nearest ones
 * up to five, and a More button; once More is tapped, or with no position known, it appends all
 * the other locations by name. Search text filters through the adapter, which reports back through
 * onPublishResults.
 */
package com.galberia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.galberia.adaptor.AdaptorStoreSelection;
import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.BusinessLocation;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Dialogs;
import com.galberia.utilities.LocationManager;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StoreListActivity extends ConfigCheckActivity implements
        AdaptorStoreSelection.PublishFilterResults, GalberiaPermissions.PermissionCallbacks {

    protected ListView storeListView;
    private EditText mSearchEditBox;
    protected AdaptorStoreSelection storeAdapter;
    private Button clearText;
    private Dialogs mDialog;
    /**
     * Locations this screen can offer. updateDistances, both sorts and the adapter all work on
     * this one list, so a sort reorders what the adapter sees.
     */
    protected ArrayList<BusinessLocation> allLocations;
    protected LocationManager locationManager;
    protected LatLng currentLatLng;
    /**
     * Set by the first fix whose latitude is not 0, so that path recomputes distances only once;
     * later fixes go only through updateFromStoredLocation.
     */
    protected boolean locationFixed = false;
    // displayed list
    // up to 3 recent check-in locations, filled up to 5 with the nearest ones
    protected ArrayList<BusinessLocation> displayedLocations = null;
    // all locations in the card
    protected ArrayList<BusinessLocation> cardLocations = null;
    protected boolean moreEnabled = true;
    /**
     * Set by showMoreLocations and never reset here, so every later populateList appends the full
     * remainder by name.
     */
    protected boolean showAllLocations = false;
    protected Location lastLocation = null;

    /**
     * Check-in location ids as strings, read from the application at most once while the result is
     * non-null. populateList walks them from the last entry backwards.
     */
    protected ArrayList<String> checkinLocationIds = null;

    protected void bindViews() {
        storeListView = (ListView) findViewById(R.id.listViewNearByStores);
        mSearchEditBox = (EditText) findViewById(R.id.editTextSearchText);
    }

    /**
     * Without the permission this asks once with request code 122, unless a don't-ask-again denial
     * was saved earlier. In that case locationManager stays null and distances stay unset.
     */
    protected void checkLocationPermission() {
        if (GalberiaPermissions.hasPermissions(this, "android.permission.ACCESS_FINE_LOCATION")) {
            startLocationUpdates();
        } else {
            // check if permission is already denied and don't ask again is checked
            boolean isPermissionDenied = DeviceResourceHandler.getInstance(this).getBooleanFromSharedPref(Constants.LOCATION_PERMISSION_DENIED, false);
            if (!isPermissionDenied) {
                requestPermission(122, "android.permission.ACCESS_FINE_LOCATION");
            }
        }
    }

    protected void loadCheckinLocations() {
        // load the check-in location ids once
        if (checkinLocationIds == null) {
            showProgressDialog("", getString(R.string.fetching_details), false);
            // A null result leaves the field null, so the next populateList shows the dialog and
            // fetches again.
            checkinLocationIds = GalberiaApplication.getAppliation().getCheckinLocations();
            dismissProgressDialog();
        }
    }

    /**
     * With the image-receipt extra, only locations whose validation type equals Constants.IMAGE,
     * ignoring case, are kept. Otherwise all are copied. Both paths build a new list, so sorting
     * allLocations never reorders cardLocations.
     */
    protected void initCardLocations() {
        cardLocations = GalberiaApplication.getAppliation().getCurrentCard().getBusinessLocation();
        Intent mIntent = getIntent();
        if (mIntent.getBooleanExtra("EXTRA_Intent_From_Zxing_For_Image_Receipt_Loc", false)) {
            allLocations = new ArrayList<BusinessLocation>();
            for (int i = 0; i < cardLocations.size(); i++) {
                if (cardLocations.get(i).getValidationType().equalsIgnoreCase(Constants.IMAGE)) {
                    allLocations.add(cardLocations.get(i));
                }
            }
        } else
            allLocations = new ArrayList<BusinessLocation>(cardLocations);
    }

    protected void hideMoreButton() {
        findViewById(R.id.moreBtn).setVisibility(View.GONE);
    }

    @Override
    protected boolean finishOnAuthFail() {

        return false;
    }

    /**
     * The first real fix stops periodic updates. A latitude of exactly 0 counts as "no GPS" and
     * leaves the list untouched, with updates still running.
     */
    protected void onLocationReceived(Location location) {
        if (location != null) {
            // Stored before the zero-latitude check, so updateFromStoredLocation later reads this
            // fix even when it is the 0,0 placeholder.
            GalberiaApplication.getAppliation().setLocation(location);
            // 0,0 location when GPS is unavailable.
            lastLocation = location;

            if (lastLocation.getLatitude() == 0) {
                return;
            }
            if (locationManager != null)
                locationManager.stopPeriodicUpdates();

            // Only the first real fix enters here; updateFromStoredLocation below repeats the
            // distance update from the same stored fix and also sorts and rebuilds the list.
            if (!locationFixed) {
                locationFixed = true;
                currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                updateDistances(currentLatLng);
                if (storeAdapter != null) {
                    storeAdapter.notifyDataSetChanged();
                }
            }

            updateFromStoredLocation();
        }
    }

    /**
     * Distances are recomputed only when a location manager exists and the application holds a
     * fix. Either way, the sort and the rebuild below still run, and sortByDistance does nothing
     * while currentLatLng is null.
     */
    protected void updateFromStoredLocation() {
        if (locationManager != null) {
            Location location = GalberiaApplication.getAppliation().getLocation();
            if (location != null) {
                lastLocation = location;
                // 0,0 location when GPS is unavailable.
                if (lastLocation.getLatitude() == 0) {
                    // This return leaves the whole method, so a stored 0,0 fix also skips
                    // sortByDistance and populateList and the list stays as it was.
                    return;
                }
                currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                updateDistances(currentLatLng);
                if (storeAdapter != null) {
                    storeAdapter.notifyDataSetChanged();
                }
            }
        }
        sortByDistance();
        populateList();
    }

    /**
     * Runs after the search text is cleared. It recomputes distances (null ones when no position
     * is known), re-sorts and reattaches the current adapter; displayedLocations is not rebuilt.
     */
    protected void refreshAdapter() {
        updateDistances(currentLatLng);
        sortByDistance();
        if (storeAdapter != null) {
            storeListView.setAdapter(storeAdapter);
        }
    }

    /**
     * Writes the location's name, validation type and id into the current_user preferences under
     * keys taken from string resources, then finishes with RESULT_OK.
     */
    protected void selectLocation(BusinessLocation item) {
        Integer selectedLocation_Id = item.getLocationId();
        String name = item.getName();
        String mValidationType = item.getValidationType();
        SharedPreferences prefs = getSharedPreferences("current_user", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.selectd_location), name);
        editor.putString(getString(R.string.validation_type), mValidationType);
        editor.putInt(getString(R.string.location_id), selectedLocation_Id);
        // commit writes synchronously, so the values are stored before finish hands control back
        // to the caller.
        editor.commit();

        Intent returnIntent = new Intent();
        returnIntent.putExtra(getString(R.string.selectd_location), item);
        Util.hideKeypad(this, mSearchEditBox);
        setResult(RESULT_OK);
        finish();
    }

    protected void updateDistances(LatLng startLatLng) {
        if (allLocations != null) {
            for (int i = 0; i < allLocations.size(); i++) {
                BusinessLocation location = allLocations.get(i);
                LatLng endLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                // A null start point gives every location a null distance, which sortByDistance
                // never compares because it returns early without a position.
                String value = startLatLng != null ? String.valueOf(Util.distanceBetweenTwoPoints(startLatLng, endLatLng)) : null;
                allLocations.get(i).setDistance(value);
            }
        }
    }

    /**
     * Rebuilds displayedLocations and a new adapter from scratch on every call. Example: check-in
     * ids ["4","9"] both on the card give 9 then 4 as favourites, so favCount is 2. nearestCount
     * is then 3, and the first three other entries of allLocations fill the list to five.
     */
    protected void populateList() {
        loadCheckinLocations();
        findViewById(R.id.tv_empty_List).setVisibility(View.GONE);
        String aLocationId = null;
        displayedLocations = new ArrayList<>();
        ArrayList<String> displayedLocationIds = new ArrayList<>();
        int favCount = 0;
        if (checkinLocationIds != null) {
            int checkinCount = checkinLocationIds.size();
            // The outer loop stops once three favourites are taken; ids not found among
            // allLocations add nothing.
            for (int i = 0; i < checkinCount; i++) {
                if (favCount >= 3) {
                    break;
                }
                for (int j = 0; j < allLocations.size(); j++) {
                    try {
                        // Reading index checkinCount - i - 1 walks the ids from the end, so the
                        // last stored id is offered first.
                        aLocationId = checkinLocationIds.get(checkinCount - i - 1);
                        // A non-numeric id makes parseInt throw for every j. The catch prints it
                        // only outside release builds and the scan goes on, so that id is simply
                        // skipped.
                        if (allLocations.get(j).getLocationId() == Integer.parseInt(aLocationId) &&
                                !displayedLocationIds.contains(aLocationId)) {
                            allLocations.get(j).setFav(true);
                            displayedLocations.add(allLocations.get(j));
                            displayedLocationIds.add(aLocationId);
                            favCount++;
                            // The inner scan stops at a match only when an adapter already exists.
                            // On the first build it keeps scanning, but the displayedLocationIds
                            // check still keeps an id from being added twice.
                            if (storeAdapter != null) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        if (!GalberiaApplication.getAppliation().isRelease())
                            e.printStackTrace();
                    }
                }
            }
        }
        // favCount is at most 3, so between 2 and 5 nearest locations are added.
        int nearestCount = 5 - favCount;
        int nearestAdded = 0;
        // These come in the current order of allLocations: distance order after sortByDistance
        // with a known position, otherwise card or earlier name order.
        for (int i = 0; i < allLocations.size(); i++) {
            if (nearestAdded >= nearestCount) {
                break;
            }
            if (!displayedLocationIds.contains(String.valueOf(allLocations.get(i).getLocationId()))) {
                displayedLocations.add(allLocations.get(i));
                displayedLocationIds.add(Integer.toString(allLocations.get(i).getLocationId()));
                nearestAdded++;
            }
        }
        // Without a position, or after More was tapped, the list is not capped at five.
        boolean showMore = (!showAllLocations && moreEnabled && currentLatLng != null);
        if (showMore) {
            showMoreButton();
        } else {
            hideMoreButton();
            // Sorting in place leaves allLocations in name order until sortByDistance runs again.
            sortByStoresListNames(allLocations);
            for (int i = 0; i < allLocations.size(); i++) {
                if (!displayedLocationIds.contains(String.valueOf(allLocations.get(i).getLocationId()))) {
                    displayedLocations.add(allLocations.get(i));
                }
            }
        }

        // With nothing to display, the previous adapter, if any, stays attached. The new adapter
        // receives both the full list and the displayed subset.
        if (displayedLocations.size() > 0) {
            storeAdapter = new AdaptorStoreSelection(allLocations, displayedLocations, this);
            storeAdapter.setPublishFilterResults(this);
            storeListView.setAdapter(storeAdapter);
            showListLayout();
        }
    }

    protected void showListLayout() {
        findViewById(R.id.nearbyListLayout).setVisibility(View.VISIBLE);
    }

    protected void showMoreButton() {
        findViewById(R.id.moreBtn).setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until a position is known.
     */
    protected void sortByDistance() {
        if (currentLatLng == null) {
            return;
        }

        Collections.sort(allLocations, new Comparator<BusinessLocation>() {

            @Override
            public int compare(BusinessLocation lhs, BusinessLocation rhs) {
                // An empty or null distance on either side compares as equal, which keeps
                // parseDouble from being called on it.
                if (TextUtils.isEmpty(lhs.getDistance()) ||
                        TextUtils.isEmpty(rhs.getDistance())) {
                    return 0;
                }
                return Double.valueOf(Double.parseDouble(lhs.getDistance()))
                        .compareTo(Double.valueOf(Double.parseDouble(rhs.getDistance())));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission check runs before the layout is set, so any location manager exists
        // before onStart.
        checkLocationPermission();
        setContentView(R.layout.activity_store_selector);
        // This binds mSearchEditBox and storeListView, so it must run before the watcher is
        // attached below.
        performDefaultAction();
        clearText = (Button) findViewById(R.id.view_button_clear_search_text);
        // Filter the store list as the search text changes
        mSearchEditBox.addTextChangedListener(new TextWatcher() {
            // After Every Text Change Do
            public void afterTextChanged(Editable editable) {
                String aEnterdText = editable.toString();

                clearText.setVisibility(View.VISIBLE);

                // Clearing the text restores the More button by the same rule populateList uses
                // and hides the clear button; any other text hides More.
                if (aEnterdText.length() == 0) {

                    findViewById(R.id.tv_empty_List).setVisibility(View.GONE);

                    boolean showMore = (moreEnabled && (currentLatLng != null) && !showAllLocations);

                    if (showMore) {
                        showMoreButton();
                    } else {
                        hideMoreButton();
                    }
                    clearText.setVisibility(View.GONE);
                } else {
                    hideMoreButton();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start,
                                      int before, int count) {

                // Until populateList has built an adapter, typing filters nothing. Results come
                // back through onPublishResults, registered on the adapter in populateList.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (storeAdapter != null) {
                            storeAdapter.getFilter().filter(s.toString());
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        // Back finishes without calling setResult, so the caller receives the default canceled
        // result.
        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(aKeyCode, aEvent);
    }

    public void onMapTabsClick(View aView) {
        switch (aView.getId()) {
            case R.id.view_button_clear_search_text:
                // Setting empty text fires the watcher above, which filters with "" and resets the
                // More button before the adapter is re-sorted.
                mSearchEditBox.setText("");
                refreshAdapter();
                clearText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A don't-ask-again denial is saved so checkLocationPermission stops requesting; a plain
     * denial shows the explanation, and the request is repeated on the next launch.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // checks if the user has denied AND don't ask again
        boolean showDenialLocation = GalberiaPermissions.checkDeniedPermissionsNeverAskAgain(this, perms);
        if (showDenialLocation) {
            DeviceResourceHandler.getInstance(this).addToSharedPref(Constants.LOCATION_PERMISSION_DENIED, true);
        } else {
            showDenialLocationPermission();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        startLocationUpdates();
    }

    /**
     * Filtered results always hide More, and an empty result shows the empty-list message.
     */
    @Override
    public void onPublishResults(ArrayList<BusinessLocation> listStore) {
        hideMoreButton();
        if (listStore.size() == 0) {
            findViewById(R.id.tv_empty_List).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_empty_List).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 122 is the request code used in checkLocationPermission; the result goes to
            // GalberiaPermissions with this activity as the callback target.
            case 122:
                GalberiaPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
                break;
        }
    }

    /**
     * With no location manager, or with GPS off, this call is what first builds the list; with GPS
     * on, the list waits for a fix in onLocationReceived.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (locationManager == null || !locationManager.isGpsEnabled()) {
            updateFromStoredLocation();
        }
    }

    @Override
    protected void onStart() {
        // Updates restart on every start, even after a real fix stopped them; later fixes only
        // refresh through updateFromStoredLocation because locationFixed stays true.
        super.onStart();
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_StoreList), null);
        if (locationManager != null)
            locationManager.startPeriodicUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (locationManager != null)
            locationManager.stopPeriodicUpdates();
    }

    /**
     * Each call replaces locationManager with a new instance whose fixes go to onLocationReceived.
     */
    protected void startLocationUpdates() {
        locationManager = new LocationManager(this, new LocationManager.LocationChangeCallBack() {
            @Override
            public void onLocationChange(Location location) {
                onLocationReceived(location);
            }
        });
    }

    protected void performDefaultAction() {
        bindViews();
        GalberiaApplication aGalberia = (GalberiaApplication) getApplicationContext();
        mDialog = new Dialogs(this);
        initCardLocations();
        storeListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View view,
                                            int position, long id) {
                        // The item comes from the adapter at the tapped position, so a filtered
                        // list yields the filtered entry.
                        BusinessLocation item = (BusinessLocation) a
                                .getAdapter().getItem(position);
                        selectLocation(item);
                    }
                });

    }

    /**
     * Tapping More switches populateList into its show-all branch for the rest of this activity's
     * life.
     */
    public void showMoreLocations(View aView) {
        showAllLocations = true;
        hideMoreButton();
        populateList();
    }

    /**
     * Sorts whichever list is passed, in place, using case-sensitive compareTo, so "Zeta" comes
     * before "alpha"; a null name throws.
     */
    public void sortByStoresListNames(ArrayList<BusinessLocation> allLocations) {
        Collections.sort(allLocations, new Comparator<BusinessLocation>() {

            @Override
            public int compare(BusinessLocation lhs, BusinessLocation rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }
}
