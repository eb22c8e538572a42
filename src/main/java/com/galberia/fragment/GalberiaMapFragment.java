/*
 * Shows the current card's business locations on a map, tracks the user's position and lets the
 * user search an address to re-rank stores by distance. onCreateView loads the location list and
 * requests the map; onMapReady places store pins, optionally through a cluster manager, and fits
 * the camera. gotLocation fills in distances from the user, draws the current-location pin once,
 * arranges the camera and notifies the host through IGalberiaMapFragment. performSearchAction
 * geocodes typed text, and onSearchedLocationRecived measures every store from the found point,
 * sorts them and refits the camera. Both paths overwrite the distance strings in mLocations and
 * read pin positions from markerHashMap, and several methods cast the host activity to
 * MapStoresActivity.
 */
package com.galberia.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.galberia.ConfigCheckActivity;
import com.galberia.MapStoresActivity;
import com.galberia.R;
import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.googlemaps.GoogleMaps;
import com.galberia.googlemaps.LocationAddress;
import com.galberia.googlemaps.MapsJSONParser;
import com.galberia.models.BusinessLocation;
import com.galberia.models.MarkerItem;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.requests.CustomVolleyError;
import com.galberia.services.Dialogs;
import com.galberia.utilities.Alert;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GalberiaMapFragment extends Fragment implements ClusterManager.OnClusterInfoWindowClickListener<MarkerItem>, ClusterManager.OnClusterItemClickListener<MarkerItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<MarkerItem>, ClusterManager.OnClusterClickListener<MarkerItem>, OnMapReadyCallback {

    /**
     * Set once the camera has been fitted around the user; arrangeMap and setMapBoundryAndZoom
     * check and set it, so each of those automatic fits happens at most once per fragment
     * instance.
     */
    public boolean isMapAnimatedForUser;
    /**
     * Lets gotLocation draw the current-location pin only for the first usable fix that arrives
     * after the map is ready.
     */
    public boolean isCurrentLocMarkerDrawn = false;
    /**
     * Lets gotLocation compute store distances only once; it is set only if setDistance finishes
     * without throwing, so a failed attempt is retried on the next fix.
     */
    public boolean isDistanceCalculated;
    protected boolean areLocationsLoaded;
    protected GoogleMap mGoogleMap;
    protected View view;
    protected Location mCurrentLocation;
    protected ArrayList<BusinessLocation> mLocations;
    protected Button buttonCurrentLocation;
    protected LatLng mCurrentLocationLatLng;
    protected ProgressDialog mProgressDialog;
    protected LatLng searchLocation;
    protected Activity act = null;
    protected Marker searchLocationMarker;
    protected Dialogs mDialog;
    /**
     * Keyed by the trimmed store name, plus the key "current_locaion" for the user's pin;
     * arrangeMap and moveToShowAllLocations read pin positions from here, so a missing key makes
     * get return null and the following getPosition throw.
     */
    protected HashMap<String, Marker> markerHashMap = new HashMap<String, Marker>();
    protected IGalberiaMapFragment mIGalberiaMapFragment = null;
    protected GalberiaApplication mApp;
    protected ClusterManager<MarkerItem> mClusterManager;
    /**
     * Pixel padding for showCloseLocations, filled from 90 dp in onCreateView.
     */
    protected int padding_for_markers = 0;
    protected static Bitmap bitmapClusterIcon;
    /**
     * Copied from the current card's store radius in onCreateView.
     */
    protected int MAX_SEARCH_DISTANCE;
    /**
     * Stores whose parsed distance is at or under this value are framed by arrangeMap; it is
     * compared with the same numbers that setDistance stores.
     */
    protected static double MAX_ZOOM_DISTANCE = 3;

    @SuppressLint("InflateParams")
    public GalberiaMapFragment() {

    }

    public static GalberiaMapFragment newInstance() {
        GalberiaMapFragment fragment = new GalberiaMapFragment();
        return fragment;
    }

    /**
     * Centres on the given store at zoom level 10, animated.
     */
    protected void animateCamera(BusinessLocation loc) {
        CameraUpdate myLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 10);
        mGoogleMap.animateCamera(myLocation);
    }

    /**
     * Builds bounds from the pins of stores within MAX_ZOOM_DISTANCE; if any qualify, it also adds
     * the user's pin and fits them, but only on the first such call, otherwise it frames the first
     * store in the list together with the user. Example: distances "1.2", "2.8" and "5.0" with a
     * limit of 3 include the first two stores. Any exception, such as a null distance string or a
     * missing pin, is swallowed and the camera stays put.
     */
    public void arrangeMap() {
        if (mLocations != null && mLocations.size() > 0) {
            try {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                boolean showCloseLocation = false;
                for (int i = 0; i < mLocations.size(); i++) {
                    if (Double.parseDouble(mLocations.get(i).getDistance()) <= MAX_ZOOM_DISTANCE) {
                        builder.include(markerHashMap.get(mLocations.get(i).getName().trim()).getPosition());
                        showCloseLocation = true;
                    }
                }
                if (showCloseLocation) {
                    if (!isMapAnimatedForUser) {
                        isMapAnimatedForUser = true;
                        // Depends on setMarkersOnMapCurrentLocation having stored the user's pin
                        // under this key.
                        builder.include(markerHashMap.get("current_locaion").getPosition());
                        showCloseLocations(builder);
                    }
                } else {
                    // After setDistance sorts ascending, index 0 holds the nearest store.
                    setMapBoundryAndZoom(new LatLng(mLocations.get(0).getLatitude(), mLocations.get(0).getLongitude()));
                }
            } catch (Exception e) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the address is non-null and holds at least one result, so a true
     * value means a result is present.
     */
    protected boolean checkIfLocationNull(LocationAddress address) {
        if (address != null) {
            if (address.getResult() != null) {
                if (address.getResult().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the search pin from the map but keeps the reference, so a second call removes the
     * same marker again.
     */
    public void clearSearchMarker() {
        if (searchLocationMarker != null)
            searchLocationMarker.remove();
    }

    /**
     * Hides whichever progress UI showProgressDialog chose, based on the showSpinkitDialog flag
     * read in onCreateView; any error while hiding is swallowed.
     */
    protected void dismissProgressDialog() {
        try {
            if (showSpinkitDialog)
                CustomSpinKitDialogUtility.hideSpinKitDialog();
            else if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    public ArrayList<BusinessLocation> getBusinessLocation() {
        return mLocations;
    }

    /**
     * Opens the store listing for the Google Play services package and then finishes the host
     * activity.
     */
    protected void getGoogleMapsListener() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
        try {
            act.finish();
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * Ignores null fixes and fixes whose latitude is exactly 0.0. Otherwise it records the
     * position for the application, draws the user's pin once, computes distances once, arranges
     * the camera when the map exists, and finally may notify the host.
     */
    public void gotLocation(Location location) {
        if (location != null) {
            mCurrentLocation = location;
            if (mCurrentLocation.getLatitude() == 0.0) {
                return;
            }
            mCurrentLocationLatLng = new LatLng(mCurrentLocation.getLatitude(),
                    mCurrentLocation.getLongitude());
            GalberiaApplication.getAppliation().setLocation(mCurrentLocation);
            // If the map is not ready yet, the flag stays false and a later fix draws the pin.
            if (mCurrentLocationLatLng != null && mCurrentLocationLatLng.latitude != 0.0 && !isCurrentLocMarkerDrawn && mGoogleMap != null) {
                setMarkersOnMapCurrentLocation();
                isCurrentLocMarkerDrawn = true;
            }
            try {
                if (!isDistanceCalculated) {
                    setDistance(mCurrentLocationLatLng);
                    isDistanceCalculated = true;
                }
            } catch (Exception e) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    e.printStackTrace();
            }

            if (mGoogleMap != null) {
                arrangeMap();
            }
            if (mIGalberiaMapFragment != null) {
                // Notifies the host when location filtering is off, when the search box is empty,
                // or when a search has already been performed, so a fix arriving while search text
                // is pending does not override it.
                if (!(((MapStoresActivity) act).getResources().getBoolean(R.bool.enableLocationFiltering)) || (((MapStoresActivity) act).searchLocationEditText.getText() != null && ((((MapStoresActivity) act).searchLocationEditText.getText().toString().trim().length() == 0) || ((MapStoresActivity) act).isSearchPerformed())))
                    mIGalberiaMapFragment.onLocationUpdate();
            }


        }
    }

    /**
     * The cluster manager takes over the camera-change and marker-click events of the map, and
     * this fragment receives its click callbacks. mClusterManager is assigned before the renderer
     * is created because IconRenderer reads it, together with mApp and mGoogleMap, in its
     * constructor.
     */
    protected void initClusterManager() {
        mClusterManager = new ClusterManager<MarkerItem>(act, mGoogleMap);
        mGoogleMap.setOnCameraChangeListener(mClusterManager);
        mGoogleMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        mClusterManager.setRenderer(new IconRenderer());
    }

    /**
     * True only when Google Play services reports SUCCESS for the host activity.
     */
    public boolean isGoogleMapsInstalled() {
        int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
        return (ret == ConnectionResult.SUCCESS);
    }

    /**
     * With a known position it animates to it at zoom 10. Without one, it shows a toast if
     * fine-location permission is already granted, since no fix has arrived yet, and otherwise
     * asks MapStoresActivity for the permission.
     */
    public void moveToCurrentLocation() {
        if (mCurrentLocationLatLng != null) {
            CameraUpdate myLocation = CameraUpdateFactory.newLatLngZoom(mCurrentLocationLatLng, 10);
            mGoogleMap.animateCamera(myLocation);
        } else {
            if (GalberiaPermissions.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                Toast.makeText(act, R.string.map_msg_enable_newtwork_or_gps, Toast.LENGTH_SHORT).show();

            } else {

                ((MapStoresActivity) getActivity()).requestLocationPermission();
            }

        }
    }

    /**
     * With true it frames the searched point plus every store closer than the card's radius.
     * Example: radius 5 includes a store at 3.1 and leaves out one at 7. With false it frames
     * every store pin. A radius of 0 leaves only the search pin, and bounds with no point at all
     * make build throw, which the catch absorbs.
     */
    public void moveToShowAllLocations(boolean moveToShowSearchedLoc) {
        if (moveToShowSearchedLoc) {
            double dist = GalberiaApplication.getAppliation().getCurrentCard().getMaxStoreDistanceRadius();
            if (mLocations != null && mLocations.size() > 0) {
                try {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    if (searchLocation != null) {
                        if (searchLocationMarker != null)
                            searchLocationMarker.remove();
                        // Replaces any earlier search pin, so only one search pin is on the map at
                        // a time.
                        searchLocationMarker = mGoogleMap.addMarker(setSearchDefaultMaker(false, searchLocation));
                        builder.include(searchLocationMarker.getPosition());
                    }
                    for (int i = 0; i < mLocations.size(); i++) {
                        double mLat = 0;
                        try {
                            mLat = Double.parseDouble(mLocations.get(i).getDistance());
                        } catch (Exception e) {
                            // an unparsable distance counts as zero
                        }
                        if (dist != 0 && mLat < dist) {
                            builder.include(markerHashMap.get(mLocations.get(i).getName().trim()).getPosition());
                        }
                    }

                    showCloseLocations(builder);


                } catch (Exception e) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            try {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < mLocations.size(); i++) {
                    builder.include(markerHashMap.get(mLocations.get(i).getName().trim()).getPosition());
                }
                showCloseLocations(builder);
            } catch (Exception e) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    e.printStackTrace();
            }
        }
    }

    /**
     * The host activity must implement IGalberiaMapFragment, otherwise attaching fails with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null && activity instanceof IGalberiaMapFragment) {
            mIGalberiaMapFragment = (IGalberiaMapFragment) activity;
        } else {
            throw new RuntimeException("Activity must implement GalberiaMapFragment.IGalberiaMapFragment interface");
        }
    }

    /**
     * Returning false leaves the map's default click handling in place for clusters.
     */
    @Override
    public boolean onClusterClick(Cluster<MarkerItem> cluster) {
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MarkerItem> cluster) {
    }

    @Override
    public boolean onClusterItemClick(MarkerItem item) {
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MarkerItem item) {
    }

    /**
     * act is assigned before setPaddingForMarkers because the dp-to-pixel conversion uses it.
     * getMapAsync later calls onMapReady on this fragment. mLocations is taken from the current
     * card's location list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.view_fragment_tab_map, container, false);
        act = getActivity();
        showSpinkitDialog = getResources().getBoolean(R.bool.showSpinkitDialog);
        setPaddingForMarkers(90);
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_google_map_view)).getMapAsync(this);
        mApp = GalberiaApplication.getAppliation();
        buttonCurrentLocation = (Button) view.findViewById(R.id.view_map_button_current_location);
        mDialog = new Dialogs(act);
        mLocations = GalberiaApplication.getAppliation().getCurrentCard().getBusinessLocation();
        MAX_SEARCH_DISTANCE = GalberiaApplication.getAppliation().getCurrentCard().getMaxStoreDistanceRadius();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Looks up the map fragment by id in this fragment's manager and removes it when found;
        // failures are swallowed.
        super.onDestroyView();
        try {
            SupportMapFragment f = (SupportMapFragment) getFragmentManager()
                    .findFragmentById(R.id.fragment_google_map_view);
            if (f != null)
                getFragmentManager().beginTransaction().remove(f).commit();
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * The cluster manager is created before setMarkersOnMap, because that method adds items to it
     * when clustering is on. Without Play services, no markers are placed and a blocking dialog is
     * shown instead.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        if (getResources().getBoolean(R.bool.doShowMapClustering)) {
            initClusterManager();
        }
        if (isGoogleMapsInstalled()) {
            setMarkersOnMap();
            moveToShowAllLocations(false);
        } else {
            showNoGoogleServiceDialog();
        }
        buttonCurrentLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveToCurrentLocation();
            }
        });
        // Drops any earlier search state and measures distances from the current position, which
        // may still be null at this point.
        resetSearchedLocations();
    }

    /**
     * Accepts the response only when the status equals "Ok" in any letter case and at least one
     * result exists, then uses the first result as the search point. On a rejected response or a
     * false result from setmSearchedStoreLocations, it clears the search box and shows the error
     * dialog. The progress UI is dismissed on every path.
     */
    protected void onSearchedLocationRecived(LocationAddress address) {
        if (address.getStatus().equalsIgnoreCase("Ok") && checkIfLocationNull(address)) {
            searchLocation = new LatLng(address.getResult().get(0).getLatitude(),
                    address.getResult().get(0).getLongitude());
            Boolean isLocationFound = setmSearchedStoreLocations(searchLocation);
            if (!isLocationFound) {
                dismissProgressDialog();
                ((MapStoresActivity) act).searchLocationEditText.setText("");
                mDialog.showDialog(getResources().getString(R.string.map_search_error));
            }

        } else {
            ((MapStoresActivity) act).searchLocationEditText.setText("");
            mDialog.showDialog(getResources().getString(R.string.map_search_error));
        }
        dismissProgressDialog();
    }

    /**
     * Empty input only hides the keypad. Without internet access an alert is shown. Otherwise a
     * progress UI is shown and the text is sent for geocoding with the card's geocode key, and the
     * two listeners below handle the reply.
     */
    public void performSearchAction(String inputString) {
        Util.hideKeypad(act, view);
        if (inputString.length() > 0) {
            if (Util.hasInternetAccess(act)) {
                showProgressDialog(null, getString(R.string.fetch_store), false);
                Response.Listener<String> responseListener = new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The screen may have closed while the search was on its way.
                        if (!isAdded()) return;
                        ((MapStoresActivity) act).searchSuccessfullyPerformed = true;
                        // Parses the raw geocoding reply into a LocationAddress before it is
                        // checked.
                        LocationAddress mAddress = MapsJSONParser.getLocationDetails(response);
                        onSearchedLocationRecived(mAddress);
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString(getString(R.string.ga_event_LocationSearch), getString(R.string.ga_action_LocationSeachSucess));
                        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_StoreLocator), analyticsBundle);
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Stops early once the fragment is detached, before touching resources or
                        // the host.
                        if (!isAdded()) return;
                        dismissProgressDialog();
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString(getString(R.string.ga_event_LocationSearch), getString(R.string.ga_action_LocationSearchFailure));
                        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_StoreLocator), analyticsBundle);
                        // An error dialog is shown only when the host is a ConfigCheckActivity and
                        // isAuthorizationFailure returns false for this error.
                        if (act instanceof ConfigCheckActivity) {
                            if (!((ConfigCheckActivity) act).isAuthorizationFailure(error, true)) {
                                ((ConfigCheckActivity) act).showAlertDialog(act, null,
                                        new CustomVolleyError(error).getErrorMessage(),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                            }
                        }
                    }
                };
                GoogleMaps.findAddressFromLocationString(act, inputString, responseListener, errorListener, GalberiaApplication.getAppliation().getCurrentCard().getAndroidGeocodeApiKey());
            } else {
                Alert.showAlertView(act);
            }
        }
    }

    /**
     * Clears the host's search flag and recomputes distances from the user's position, so store
     * order reverts to nearest-to-user; with filtering on, the host is told to refresh.
     */
    public void resetSearchedLocations() {
        ((MapStoresActivity) act).searchSuccessfullyPerformed = false;
        setDistance(mCurrentLocationLatLng);
        if (((MapStoresActivity) act).getResources().getBoolean(R.bool.enableLocationFiltering)) {
            if (mIGalberiaMapFragment != null) {
                mIGalberiaMapFragment.onLocationUpdate();
            }
        }

    }

    /**
     * Passing true gives the map's default pin at the position; false gives the custom
     * current-location icon.
     */
    protected MarkerOptions setDefaultMaker(boolean setDefaultMaker, LatLng position) {
        return setDefaultMaker ? new MarkerOptions().position(position) : new MarkerOptions()
                .position(position).icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.map_pin_current_location));
    }

    /**
     * Stores each store's distance from the given point as a string, then sorts ascending. With a
     * null point, every distance becomes null and no sort runs, so later callers that parse the
     * distance strings throw.
     */
    protected void setDistance(LatLng mCurrentLocationLatLng) {
        BusinessLocation mLocation;
        LatLng mStoreLocationLatLong;
        for (int i = 0; i < mLocations.size(); i++) {
            mLocation = mLocations.get(i);
            mStoreLocationLatLong = new LatLng(mLocation.getLatitude(), mLocation
                    .getLongitude());
            mLocations.get(i).setDistance(
                    mCurrentLocationLatLng != null ? String.valueOf(Util.distanceBetweenTwoPoints(
                            mCurrentLocationLatLng, mStoreLocationLatLong)) : null);
        }
        if (mCurrentLocationLatLng != null) {
            sortLocations();
        }
    }

    /**
     * One-shot fit of the given point and the user's position with 50 px padding; it is skipped
     * once isMapAnimatedForUser is set, and exceptions are swallowed.
     */
    protected void setMapBoundryAndZoom(LatLng newlatlong) {
        try {
            if (!isMapAnimatedForUser) {
                isMapAnimatedForUser = true;
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                bounds.include(newlatlong);
                bounds.include(mCurrentLocationLatLng);

                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * Adds a store pin for each location and records it by trimmed name. When clustering is on,
     * the pin is removed from the map right away but kept in markerHashMap for its position, and a
     * MarkerItem goes to the cluster manager instead. Two stores with the same trimmed name leave
     * only the last pin in the map.
     */
    protected void setMarkersOnMap() {
        boolean doShowClustering = getResources().getBoolean(R.bool.doShowMapClustering);
        for (int i = 0; i < mLocations.size(); i++) {
            BusinessLocation loc = mLocations.get(i);
            Marker markerStore = mGoogleMap
                    .addMarker(new MarkerOptions()
                            .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.map_pin_store)));
            markerStore.setTitle(loc.getName());
            markerHashMap.put(loc.getName().trim(), markerStore);

            if (doShowClustering) {
                MarkerItem oMarkerItem = new MarkerItem(new LatLng(loc.getLatitude(), loc.getLongitude()), loc.getName());
                mClusterManager.addItem(oMarkerItem);
                markerStore.remove();
            }

        }
        // Frames every store as soon as the pins exist; onMapReady then frames them again.
        moveToShowAllLocations(false);
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                Util.hideKeypad(act, view);
                // Opens the detail screen for the first location whose untrimmed name equals the
                // tapped marker's title; taps on the user's own pin match no store and do nothing.
                for (int i = 0; i < mLocations.size(); i++) {
                    if (mLocations.get(i).getName().equals(marker.getTitle())) {
                        final Intent storeDetailIntent = new Intent(getString(R.string.INTENT_STORE_DETAIL)).putExtra(
                                "EXTRA_MAP_BUSINESS_LOCATION", mLocations.get(i));
                        startActivity(storeDetailIntent);
                        break;
                    }
                }
            }
        });
    }

    /**
     * With clustering on, an extra user pin goes into a new marker collection of the cluster
     * manager, and a plain map marker is always added too. Only the plain one is stored under
     * "current_locaion" for camera fitting.
     */
    protected void setMarkersOnMapCurrentLocation() {
        if (getResources().getBoolean(R.bool.doShowMapClustering)) {
            Marker markerStore = mClusterManager
                    .getMarkerManager()
                    .newCollection()
                    .addMarker(
                            setDefaultMaker(getResources().getBoolean(R.bool.doShowDefaultMapPin), mCurrentLocationLatLng));
            markerStore.setTitle(getString(R.string.str_current_location));
        }
        Marker markerCurrentLatLong = mGoogleMap.addMarker(setDefaultMaker(getResources().getBoolean(R.bool.doShowDefaultMapPin), mCurrentLocationLatLng));
        markerCurrentLatLong.setTitle(getString(R.string.str_current_location));
        markerHashMap.put("current_locaion", markerCurrentLatLong);

    }

    /**
     * Converts the dp value to pixels with the activity's display metrics, so act must already be
     * set.
     */
    protected void setPaddingForMarkers(int padding) {
        padding_for_markers = Util.convertDpToPixel(padding, act);
    }

    /**
     * true gives the default pin; false gives the custom search pin icon.
     */
    protected MarkerOptions setSearchDefaultMaker(boolean defaultMap, LatLng position) {
        return defaultMap ? new MarkerOptions().position(position) : new MarkerOptions().position(position).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.map_search_pin));
    }

    /**
     * Measures every store from the searched point and counts those within the card's radius. If
     * none qualify and the radius is non-zero, distances are reset to the user, a dialog names the
     * radius, and it still returns true. An empty list resets and returns false. Otherwise it
     * sorts, refits and may notify the host. Example: radius 10 with stores at 4 and 12 gives a
     * count of 1, so the list is sorted.
     */
    protected Boolean setmSearchedStoreLocations(LatLng searchedLatlng) {
        Boolean isLocationFound = false;
        BusinessLocation loc;
        int dist = GalberiaApplication.getAppliation().getCurrentCard().getMaxStoreDistanceRadius();
        int count = 0;
        for (int i = 0; i < mLocations.size(); i++) {
            loc = mLocations.get(i);
            double calcDistance = Util.distanceBetweenTwoPoints(searchedLatlng, new LatLng(
                    loc.getLatitude(), loc.getLongitude()));
            mLocations.get(i).setDistance(String.valueOf(calcDistance));
            if (dist != 0 && calcDistance < dist) {
                count++;
            }
        }

        if (count == 0 && dist != 0) {
            resetSearchedLocations();
            mDialog.showDialog(getString(R.string.str_no_location_found, dist));
            isLocationFound = true;
        } else if (mLocations.size() < 1) {
            resetSearchedLocations();
            isLocationFound = false;
        } else {
            sortNearByStoresListbyDistance();
            if (((MapStoresActivity) act).getResources().getBoolean(R.bool.enableLocationFiltering)) {
                if (mIGalberiaMapFragment != null) {
                    mIGalberiaMapFragment.onLocationUpdate();
                }
            }
            isLocationFound = true;
        }
        return isLocationFound;
    }

    /**
     * Moves the camera at once, without animation, using padding_for_markers; bounds with no
     * included point make build throw, so every caller wraps this call in a catch.
     */
    protected void showCloseLocations(LatLngBounds.Builder builder) {
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding_for_markers);
        mGoogleMap.moveCamera(cu);
    }

    /**
     * Hides any dialog already showing first, so only one progress dialog is tracked at a time.
     */
    protected void showNativeProgressDialog(String title, String message, boolean cancelable) {
        dismissProgressDialog();
        try {
            mProgressDialog = ProgressDialog.show(act,
                    title, message, true, cancelable);
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled or dismissed by touching outside it, so its OK button, which
     * opens the store and finishes the activity, is the only way out.
     */
    @SuppressLint("InflateParams")
    protected void showNoGoogleServiceDialog() {
        final Dialog dialog = new Dialog(act);
        dialog.setContentView(R.layout.dialog_get_googleplay);
        dialog.setTitle(act.getString(R.string.str_get_google_play_sevices));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Button dialogButton = (Button) dialog.findViewById(R.id.btnOk);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoogleMapsListener();
            }
        });
        dialog.show();

    }

    /**
     * Chooses the spinner style from the resource flag read in onCreateView.
     */
    protected void showProgressDialog(String title, String message, boolean cancelable) {
        if (showSpinkitDialog)
            showSpinkitProgressDialog(title, message, cancelable);
        else
            showNativeProgressDialog(title, message, cancelable);
    }

    /**
     * Read from resources in onCreateView; it decides both how progress is shown and how it is
     * hidden.
     */
    boolean showSpinkitDialog = false;

    /**
     * The title and message are accepted but not passed to the spinner dialog.
     */
    protected void showSpinkitProgressDialog(String title, String message, boolean cancelable) {
        dismissProgressDialog();
        CustomSpinKitDialogUtility.showSpinKitDialog(act, cancelable, true);
    }

    /**
     * Orders locations by parsed distance, nearest first; a null or non-numeric distance makes
     * parseDouble throw inside the sort.
     */
    protected void sortLocations() {
        Collections.sort(mLocations, new Comparator<BusinessLocation>() {
            @Override
            public int compare(BusinessLocation lhs, BusinessLocation rhs) {
                return Double.valueOf(Double.parseDouble(lhs.getDistance())).compareTo(Double.valueOf(Double.parseDouble(rhs.getDistance())));
            }

        });
    }

    /**
     * Uses the same ascending order as sortLocations, then frames the searched point together with
     * the stores within the radius.
     */
    protected void sortNearByStoresListbyDistance() {
        Collections.sort(mLocations, new Comparator<BusinessLocation>() {
            @Override
            public int compare(BusinessLocation lhs, BusinessLocation rhs) {
                return Double.valueOf(Double.parseDouble(lhs.getDistance())).compareTo(Double.valueOf(Double.parseDouble(rhs.getDistance())));
            }

        });
        moveToShowAllLocations(true);
    }

    /**
     * Implemented by the host activity, which onAttach enforces; called whenever store distances
     * or the search state change.
     */
    public interface IGalberiaMapFragment {
        public void onLocationUpdate();
    }

    /**
     * Draws single items with the store pin and clusters as a text bubble showing their item
     * count.
     */
    protected class IconRenderer extends DefaultClusterRenderer<MarkerItem> {
        /**
         * Uses the application context kept in mApp, which onCreateView sets before any renderer
         * is built.
         */
        private final Context context = mApp;
        private final IconGenerator mIconGenerator = new IconGenerator(context);
        private final float mDensity = context.getResources().getDisplayMetrics().density;
        private SparseArray<BitmapDescriptor> mIcons = new SparseArray<BitmapDescriptor>();

        public IconRenderer() {
            super(mApp, mGoogleMap, mClusterManager);
            // Inflates the bubble layout with the fragment's own context rather than the
            // application context.
            mIconGenerator.setContentView(LayoutInflater.from(GalberiaMapFragment.this.getContext()).inflate(R.layout.text_bubble, null));
            mIconGenerator.setBackground(null);

        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_store)).title(item.name);
            // Turns off the map toolbar on every render, so tapping a pin does not bring up the
            // toolbar.
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MarkerItem> cluster, MarkerOptions markerOptions) {
            int size = cluster.getSize();
            // Bubble icons are cached by cluster size; for example, two clusters of 5 items share
            // one bitmap descriptor.
            BitmapDescriptor descriptor = mIcons.get(size);
            if (descriptor == null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon("" + size));
                mIcons.put(size, descriptor);
            }
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
            markerOptions.icon(descriptor);
        }
    }
}
