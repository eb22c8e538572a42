/*
 * Customizes the single-store detail screen. onCreate hides the call button when the store has no
 * phone, starts a request for all online-ordering restaurants, and hides the order view. A
 * restaurant whose external reference matches this store's number makes the order view visible.
 * When the map is ready it centers on the store at zoom 15 and adds a user marker if a location is
 * known. Progress display goes through the spin-kit dialog utility, and exceptions from it are
 * printed and swallowed.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selnonex.piefivepizza.olocomponent.OloMessenger;
import com.selnonex.piefivepizza.olocomponent.OloRequestBase;
import com.selnonex.piefivepizza.olocomponent.OloRequestRestaurantGetAll;
import com.selnonex.piefivepizza.olocomponent.OloRestaurant;
import com.selnonex.piefivepizza.olocomponent.OloRestaurantCollection;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.MapStoreDetailActivity;
import com.galberia.application.GalberiaApplication;

import java.util.ArrayList;

public class CustomMapStoreDetailActivity extends MapStoreDetailActivity {

    private View viewOrder;

    /**
     * Matches each restaurant's external reference to the store number case-insensitively, so
     * "ab12" matches "AB12". Empty references are skipped, the loop stops at the first match, and
     * with no match the order view stays hidden.
     */
    private void showOrderOnlineIfListed(ArrayList<OloRestaurant> restaurants) {
        for (OloRestaurant olo : restaurants) {
            if (!TextUtils.isEmpty(olo.getExtref()) && olo.getExtref().equalsIgnoreCase(storeLocation.getStoreNumber())) {
                viewOrder.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public void callStore(View view) {
        if (!TextUtils.isEmpty(storeLocation.getPhoneNumber())) {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call
            // itself.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + storeLocation.getPhoneNumber()));
            startActivity(callIntent);
        }
    }


    @Override
    protected void updateCallVisibility() {
        TextView mTextViewPhone =  findViewById(R.id.view_map_detail_store_phone);
        // Acts only when the phone number is non-blank after trimming: the phone text view is set
        // to GONE and then given the number. A blank number leaves the view untouched.
        if (storeLocation.getPhoneNumber() != null && storeLocation.getPhoneNumber().trim().length() > 0) {
            mTextViewPhone.setVisibility(View.GONE);
            mTextViewPhone.setText(storeLocation.getPhoneNumber());
        }
    }


    @Override
    public void dismissProgressDialog() {
        try {
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isShowingProgressDialog() {
        try {
            return CustomSpinKitDialogUtility.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void showNoHoursMessage() {
        LinearLayout store_timing_container = (LinearLayout) findViewById(R.id.storeclocktiming_container);
        View businessTiming = View.inflate(this, R.layout.view_business_timing, null);
        // Existing timing rows are cleared so that only the single no-hours row remains, and the
        // separate timing layout is hidden.
        if (store_timing_container.getChildCount() > 0)
            store_timing_container.removeAllViews();
        TextView mTextDay = (TextView) businessTiming.findViewById(R.id.view_text_store_day_timing);
        mTextDay.setText(R.string.str_no_hours_of_operation);
        store_timing_container.addView(businessTiming);
        findViewById(R.id.view_map_store_timing_layout).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide Call view
        viewOrder = findViewById(R.id.layoutMenu);
        if (TextUtils.isEmpty(storeLocation.getPhoneNumber())) {
            findViewById(R.id.view_call_store).setVisibility(View.GONE);
        } else {
            findViewById(R.id.view_call_store).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callStore(v);
                }
            });
        }
        loadRestaurantOrderingStatus();
        // Hidden right after the request is started; showOrderOnlineIfListed is the only place
        // that makes it visible again.
        viewOrder.setVisibility(View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        addStoreMarker();

        // Zoom level 15 is fixed here; the camera animates to the store's coordinates after its
        // marker is added.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(storeLocation.getLatitude(), storeLocation.getLongitude()), 15);
        this.googleMap.animateCamera(cameraUpdate);

        userLocation = GalberiaApplication.getAppliation().getLocation();

        if (userLocation != null) {
            // The doShowDefaultMapPin resource is passed to createMarkerOptions for the user
            // marker. No user marker is added when the application has no location.
            final boolean isMarkerNeeded = getResources().getBoolean(R.bool.doShowDefaultMapPin);
            Marker mUserLocationMarker = this.googleMap.addMarker(createMarkerOptions(isMarkerNeeded, new LatLng(userLocation.getLatitude(), userLocation.getLongitude())));
            mUserLocationMarker.setTitle(getString(R.string.str_UserOnMap));
        }
    }

    public void openLocationWebPage(View view) {
        // Despite its name, this opens the in-app menu screen, bringing an existing instance
        // forward with REORDER_TO_FRONT.
        Intent menuIntent = new Intent(this, MenuActivity.class);
        menuIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(menuIntent);
    }

    @Override
    protected void populateStoreDetails() {
        super.populateStoreDetails();

        TextView mTextViewStoreName = (TextView) findViewById(R.id.view_map_text_store_name);
        // The name view shows the generic location-details string instead of the name set by the
        // base class.
        mTextViewStoreName.setText(getString(R.string.str_location_details));

        TextView storeAddressTextView = (TextView) findViewById(R.id.view_map_detail_store_address);
        // The address is formatted as street, a line break, then "city, state, postal" plus a
        // trailing space, for example "1 Oak Rd\nTown, ST, 00000 ".
        storeAddressTextView.setText(storeLocation.getAddress() + "\n" + storeLocation.getCityName() + ", " + storeLocation.getState() + ", " + storeLocation.getPostalCode() + " ");
    }

    @Override
    public void showProgressDialog(String title, String message, boolean cancellable) {
        try {
            // Any showing dialog is hidden first so only one is displayed. The title and message
            // arguments are not used; only cancellable is passed on.
            CustomSpinKitDialogUtility.hideSpinKitDialog();
            CustomSpinKitDialogUtility.showSpinKitDialog(this, cancellable, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void loadRestaurantOrderingStatus() {
        // Both callbacks dismiss the progress dialog. On success, a null response or a null
        // restaurant list leaves the order view hidden.
        OloRequestBase.IOloRequestListener<OloRestaurantCollection> iOloRequestListener = new OloRequestBase.IOloRequestListener<OloRestaurantCollection>() {
            @Override
            public void onError(OloMessenger message) {
                dismissProgressDialog();
            }

            @Override
            public void onSuccess(OloRestaurantCollection response) {
                dismissProgressDialog();
                if (response != null && response.getRestaurants() != null) {
                    showOrderOnlineIfListed(response.getRestaurants());
                }
            }
        };
        // A non-cancellable progress dialog is shown before the request is executed.
        showProgressDialog("", getString(R.string.str_please_wait), false);
        OloRequestRestaurantGetAll<OloRestaurantCollection> ordertypesRequest = new OloRequestRestaurantGetAll(this, iOloRequestListener);
        ordertypesRequest.execute();
    }

}
