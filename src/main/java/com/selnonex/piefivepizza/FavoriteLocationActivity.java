/*
 * Lets the user pick one favourite store from a searchable list and saves that choice to their
 * account. setupContent loads the stores, preselects the saved favourite and wires up the search
 * box, the list tap handler and the done button. Location updates and updateAdapter recompute
 * distances, re-sort storeLocations and rebuild the adapter. A list tap rewrites the shared
 * selectedLocationIds and favoriteLocationId. The done button sends selectedLocationIds through
 * updateUser, which closes the screen once the server accepts them.
 */
package com.selnonex.piefivepizza;

import android.app.ProgressDialog;
import android.location.Location;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.selnonex.piefivepizza.adapter.FavoriteLocationListAdapter;
import com.selnonex.piefivepizza.utilities.Utils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.SelectFavLocationActivity;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.BusinessLocation;
import com.galberia.models.User;
import com.galberia.requests.UpdateUserRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FavoriteLocationActivity extends SelectFavLocationActivity implements FavoriteLocationListAdapter.IFavoriteLocationListAdapter {

    /**
     * Holds the id of the currently chosen store, or -1 when none is chosen; the adapter reads it
     * through getFavoriteLocationId.
     */
    private int favoriteLocationId = -1;
    private ProgressDialog mProgressDialog;
    private RelativeLayout mSearchLayout, mHeader;

    @Override
    protected void onLocationUpdated(Location location) {
        // The superclass sees every update first; the checks below only decide whether this screen
        // re-sorts and redraws.
        super.onLocationUpdated(location);
        if (location != null) {
            userLocation = location;
            // A latitude of exactly 0 counts as no usable fix, so the list keeps its current order
            // and adapter.
            if (location.getLatitude() == 0) {
                return;
            }
            userLatLng = new LatLng(userLocation.getLatitude(), userLocation
                    .getLongitude());
            // Distances are only computed and used for sorting while GPS is enabled; otherwise the
            // adapter is rebuilt over the list in its existing order.
            if (locationManager != null && locationManager.isGpsEnabled()) {
                updateDistances(userLatLng);
                sortByDistance(storeLocations);
            }
            // A fresh adapter over storeLocations is needed because the sort reorders that list in
            // place.
            locationAdapter = getAdapterStoreLocationSelection();
            locationListView.setAdapter(locationAdapter);
            locationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void updateUser() {
        // The title and message are not used by this class's showProgressDialog; it only shows the
        // spinner.
        showProgressDialog("", getString(R.string.str_updating), false);
        Response.Listener<User> listener = new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                // On success the spinner is hidden and the selected locations are refreshed on
                // User. The saved favourites are then copied from the server response onto the
                // current user, and only then does the screen close.
                dismissProgressDialog();
                User.updateSelectedLocations();
                onLocationsSaved();
                GalberiaApplication.getAppliation().getCurrentUser().setFavouriteLocations(response.getRawFavouriteLocations());
                finish();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                String respString = null;
                // When the error carries no network response, reading its data throws, the
                // exception is caught and respString stays null.
                try {
                    respString = new String(error.networkResponse.data,"utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Falls back to the generic error text whenever the raw response body could not be
                // read.
                if (respString == null) {
                    respString = VolleyErrorHelper.getMessage(error, FavoriteLocationActivity.this);
                }
                Toast.makeText(getApplicationContext(), respString, Toast.LENGTH_SHORT).show();
            }
        };

        // The current time in milliseconds serves as the request tag.
        String tag = String.valueOf(System.currentTimeMillis());
        HashMap map = new HashMap<>();
        // The user's current menu notification setting is sent back unchanged next to the new
        // favourites.
        UpdateUserRequest.putParamInMap("wants_menu_notifications", Boolean.toString(GalberiaApplication.getAppliation().getCurrentUser().isWantsMenuNotifications()), map);
        UpdateUserRequest.putParamInMap("favourite_locations", UpdateUserRequest.getFavLocationsArray(selectedLocationIds), map);

        UpdateUserRequest<User> req = new UpdateUserRequest<>(this, map, listener, errorListener, tag, null);
        MyVolley.getRequestQueue().add(req);
    }

    @Override
    protected void setupContent() {
        // currentCard must be set first, because the list tap handler and the done button both use
        // it.
        currentCard = GalberiaApplication.getAppliation().getCurrentCard();
        setContentView(R.layout.activity_select_fav_location, false);

        locationListView = (ListView) findViewById(R.id.lv_fav_loc_list);
        searchText = (EditText) findViewById(R.id.editTextSearchText);
        mSearchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        mHeader =(RelativeLayout) findViewById(R.id.header);

        // Rebuilds the list on every keystroke; nothing happens until an adapter exists.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence text, int start,
                                      int before, int count) {

                FavoriteLocationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (FavoriteLocationActivity.this.locationAdapter == null) {
                            return;
                        }
                        // Any non-empty text shows the clear button and filters the list; an empty
                        // text hides the button and restores the full list.
                        if (text.toString().length() != 0) {
                            findViewById(R.id.favorite_location_list_search_clear_text)
                                    .setVisibility(View.VISIBLE);
                            ArrayList<BusinessLocation> filteredList = new ArrayList<>();
                            for (BusinessLocation businessLocation : storeLocations) {
                                // Null entries in storeLocations are skipped rather than matched.
                                if (businessLocation == null) {
                                    continue;
                                }

                                // A store matches when any of its name, address, postal code,
                                // city, state or country contains the typed text, ignoring case,
                                // and fields that are null are ignored. For example, typing "12"
                                // keeps a store whose postal code is "12345" even if nothing else
                                // matches.
                                if ((businessLocation.getName() != null &&
                                    businessLocation.getName().toLowerCase().contains(text.toString().toLowerCase()))
                                        || (businessLocation.getAddress() != null &&
                                        businessLocation.getAddress().toLowerCase().contains(text.toString().toLowerCase()))
                                        || (businessLocation.getPostalCode() != null &&
                                        businessLocation.getPostalCode().toLowerCase().contains(text.toString().toLowerCase()))
                                        || (businessLocation.getCityName() != null &&
                                        businessLocation.getCityName().toLowerCase().contains(text.toString().toLowerCase()))
                                        || (businessLocation.getState() != null &&
                                        businessLocation.getState().toLowerCase().contains(text.toString().toLowerCase()))
                                        || (businessLocation.getCountry() != null &&
                                        businessLocation.getCountry().toLowerCase().contains(text.toString().toLowerCase()))
                                        ) {
                                    filteredList.add(businessLocation);
                                }
                            }

                            // The adapter gets both the full list and the filtered list, so it can
                            // show the matches while still knowing every store.
                            locationAdapter = new FavoriteLocationListAdapter(
                                    storeLocations, filteredList,
                                    FavoriteLocationActivity.this,
                                    FavoriteLocationActivity.this);
                            locationListView.setAdapter(locationAdapter);
                            locationAdapter.notifyDataSetChanged();
                        } else {
                            findViewById(R.id.favorite_location_list_search_clear_text)
                                    .setVisibility(View.GONE);
                            // A cleared search goes back to the unfiltered adapter and registers
                            // this activity for filter results again.
                            locationAdapter = getAdapterStoreLocationSelection();
                            locationAdapter.setPublishFilterResults(FavoriteLocationActivity.this);
                            locationListView.setAdapter(locationAdapter);
                            locationAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The stores must be loaded before updateAdapter sorts them. pendingLocations must be
        // non-null before updateAdapter runs, or updateDistances skips its work.
        loadStoreLocations();
        pendingLocations = new ArrayList<>();
        selectedLocationIds = new ArrayList<>();
        updateAdapter();
        // A previously saved favourite starts out as both the favourite id and the only selected
        // id, so pressing done right away resubmits it.
        BusinessLocation cLoc = Utils.getFavLocation();
        if (cLoc != null) {
            setFavoriteLocationId(cLoc.getLocationId());
            selectedLocationIds.add(cLoc.getLocationId());
        }
        locationAdapter = getAdapterStoreLocationSelection();
        locationAdapter.setPublishFilterResults(this);
        locationListView.setAdapter(locationAdapter);
        locationListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item is taken from the adapter currently attached, so a tap during a
                        // search resolves to the filtered store, not the one at that position in
                        // storeLocations.
                        BusinessLocation location = (BusinessLocation) parent.getAdapter().getItem(position);
                        // Clearing first keeps at most one id in the selection, so tapping a
                        // second store replaces the first instead of adding to it.
                        selectedLocationIds.clear();
                        CheckBox cb = (CheckBox) view.findViewById(R.id.favorite_location_item_checkbox);

                        // Tapping a checked row unchecks it, leaves the selection empty and resets
                        // the favourite to -1. Tapping an unchecked row makes that store the only
                        // selection and the favourite.
                        if (cb.isChecked()) {
                            cb.setChecked(false);
                            setCardLocationSelected(location.getLocationId(), false);
                            favoriteLocationId = -1;
                        } else {
                            cb.setChecked(true);
                            selectedLocationIds.add(location.getLocationId());
                            setCardLocationSelected(location.getLocationId(), true);
                            favoriteLocationId = location.getLocationId();
                        }
                        // The list is redrawn only when a new favourite was set, so the other
                        // rows' checkboxes follow the single choice.
                        if (favoriteLocationId != -1) {
                            locationAdapter.notifyDataSetChanged();
                        }
                    }
                });

        findViewById(R.id.btn_fav_loc_done).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Whatever selection flags the taps set on currentCard are written back to
                        // the application before anything is sent.
                        GalberiaApplication.getAppliation().setCurrentCard(currentCard);
                        // An empty selection, as after unchecking the only chosen store, shows an
                        // error instead of sending a request.
                        if (selectedLocationIds == null
                                || selectedLocationIds.size() <= 0) {
                            showAlertDialog(
                                    FavoriteLocationActivity.this,
                                    getString(R.string.str_Error),
                                    getString(R.string.str_no_location),
                                    null);
                        } else {
                            if (Util
                                    .hasInternetAccess(FavoriteLocationActivity.this)) {
                                updateUser();
                            } else {
                                Alert.showAlertView(FavoriteLocationActivity.this);
                            }
                        }
                    }
                });
        locationListView.setEmptyView(findViewById(R.id.empty_txt));
        searchText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // The search key only hides the keyboard; filtering already happened as
                        // the text changed.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            Util.hideKeypad(FavoriteLocationActivity.this, v);
                            return true;
                        }
                        return false;
                    }
                });
        // Coming from an edit flow hides the info text.
        if (getIntent().hasExtra("isFromEdit") && getIntent().getBooleanExtra("isFromEdit", false)) {
            findViewById(R.id.infoTxt).setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateAdapter() {
        // With no location manager the stores are sorted by name. With one, they are sorted by
        // distance only when the app has a location with a non-zero latitude and GPS is enabled.
        if (locationManager != null) {
            Location location = GalberiaApplication.getAppliation().getLocation();
            if (location != null) {
                userLocation = location;
                if (userLocation.getLatitude() == 0) {
                    // Returning here skips the adapter rebuild below as well as the sort.
                    return;
                }
                userLatLng = new LatLng(userLocation.getLatitude(), userLocation
                        .getLongitude());
                if (locationManager.isGpsEnabled()) {
                    updateDistances(userLatLng);
                    sortByDistance(storeLocations);
                }
            }
        } else {
            sortByStoresListNames(storeLocations);
        }
        locationAdapter = getAdapterStoreLocationSelection();
        locationListView.setAdapter(locationAdapter);
    }

    @Override
    protected void updateDistances(LatLng location) {
        // Does no distance work while pendingLocations is null.
        if (pendingLocations == null)
            return;

        for (int index = 0; index < storeLocations.size(); index++) {
            BusinessLocation localLocation = storeLocations.get(index);
            LatLng venue = new LatLng(
                    localLocation.getLatitude(),
                    localLocation.getLongitude());
            // Each store's distance is stored as a string, or as null when no user position is
            // given. sortByDistance parses that string back to a number.
            storeLocations.get(index).setDistance(
                    location != null ? String.valueOf(Util.distanceBetweenTwoPoints(location, venue)) : null);
        }
    }

    @Override
    protected void sortByDistance(ArrayList<BusinessLocation> locations) {
        // Orders stores by ascending numeric distance, so a store 1.5 away comes before one 12.0
        // away even though "12.0" sorts first as text.
        Collections.sort(locations, new Comparator<BusinessLocation>() {
            @Override
            public int compare(BusinessLocation obj1, BusinessLocation obj2) {
                if (!TextUtils.isEmpty(obj1.getDistance()) && !TextUtils.isEmpty(obj2.getDistance())) {
                    return Double.valueOf(Double.parseDouble(obj1.getDistance())).compareTo(Double
                            .parseDouble(obj2.getDistance()));
                }
                // A pair where either distance is empty compares as equal.
                return 0;
            }
        });
    }

    @Override
    public int getFavoriteLocationId() {
        return favoriteLocationId;
    }

    @Override
    public void setFavoriteLocationId(int favLocId) {
        this.favoriteLocationId = favLocId;
    }

    /**
     * Sets the flag on every location of the current card with the given id, skipping null
     * entries.
     */
    private void setCardLocationSelected(int locationId, boolean selected) {
        for (BusinessLocation loc : currentCard.getBusinessLocation()) {
            if (loc != null && loc.getLocationId() == locationId) {
                loc.setSelected(selected);
            }
        }
    }

    @Override
    public FavoriteLocationListAdapter getAdapterStoreLocationSelection() {
        // The same list is passed as both the full list and the displayed list, so nothing is
        // filtered out.
        return new FavoriteLocationListAdapter(storeLocations, storeLocations, this, this);
    }

    @Override
    protected View addBottomBar() {
        return null;
    }

    @Override
    protected boolean finishOnAuthFail() {
        return true;
    }

    @Override
    protected boolean isShowingProgressDialog() {
        // Reports false whenever the spinner utility throws.
        boolean status = false;
        try {
            if(CustomSpinKitDialogUtility.isShowing()) {
                status = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public void showProgressDialog(final String title, final String msg, final boolean cancelable) {
        try {
            // Hiding first keeps at most one spinner on screen when this is called again while one
            // is already showing.
            CustomSpinKitDialogUtility.hideSpinKitDialog();
            CustomSpinKitDialogUtility.showSpinKitDialog(FavoriteLocationActivity.this, cancelable, true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void dismissProgressDialog() {
        try{
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed until a favourite location has been stored, so the user cannot leave
        // this screen without one.
        if (Utils.getFavLocation() != null) {
            super.onBackPressed();
        }
    }

    public void onSearchClick(View view) {
        // Swaps the header for the search bar and puts focus and the keyboard on the search field.
        mHeader.setVisibility(View.GONE);
        mSearchLayout.setVisibility(View.VISIBLE);
        searchText.setVisibility(View.VISIBLE);
        Util.showKeypad(this, searchText);
        searchText.requestFocus();

    }

    public void onSearchDoneClick(View view) {
        mHeader.setVisibility(View.VISIBLE);
        mSearchLayout.setVisibility(View.GONE);
        // Clearing the text triggers the text watcher, which restores the full list.
        searchText.setText("");
        Util.hideKeypad(this, searchText);
    }

    @Override
    protected void refreshDrawerContent() {

    }

    public void onClearSearch(View v){
        // Setting empty text runs the watcher's empty branch, which hides this clear button and
        // shows every store again.
        searchText.setText("");
    }
}
