/*
 * Looks up the check-ins for a transaction whose id is stored in shared preferences. When the
 * server returns at least one, the first is recorded as the current user's last check-in and
 * check-in location, and the check-in details screen opens. fetchTransactionDetail queues the
 * request, and its callbacks decide what happens next. Every callback outcome closes this screen
 * and sends the rewards analytics event.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.TransactionDetailsActivity;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.CheckinDetails;
import com.galberia.models.TransactionDetail;
import com.galberia.requests.CheckinTransactionRequest;
import com.galberia.services.DeviceResourceHandler;

public class CustomTransactionDetailsActivity extends TransactionDetailsActivity {
    /**
     * Finishes this screen, then starts the details screen with the check-in as an extra.
     * FLAG_ACTIVITY_CLEAR_TOP removes any screens above an existing details instance.
     */
    private void startCheckinDetailActivity(CheckinDetails checkinDetail) {
        finish();
        Intent i = new Intent(getString(R.string.INTENT_CHECKIN_DETAILS));
        i.putExtra("EXTRA_Checkin_Detail", checkinDetail);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    protected void fetchTransactionDetail() {
        // The transaction id is read from shared preferences, not from the intent.
        String transactionId = DeviceResourceHandler.getInstance(this).getDataFromSharedPref(Constants.SHARED_PREF_TRANSACTION_ID);
        try {
            Response.Listener<TransactionDetail> listener = new Response.Listener<TransactionDetail>() {
                @Override
                public void onResponse(TransactionDetail transactionDetail) {

                    // Only the check-in at index 0 is used, even when several are returned. Having
                    // none, or a null detail, just closes the screen.
                    if (transactionDetail != null && transactionDetail.getCheckins().size() >= 1) {
                        checkinDetails = transactionDetail.getCheckins().get(0);

                        GalberiaApplication.getAppliation().getCurrentUser().setLastCheckinDetails(checkinDetails);
                        GalberiaApplication.getAppliation().setCheckinLocation(checkinDetails.getLocationId());
                        startCheckinDetailActivity(checkinDetails);
                    } else {
                        checkinDetails = null;
                        finish();
                    }
                    Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), null);

                }
            };

            Response.ErrorListener eListner = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError e) {
                    finish();
                    Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), null);

                }
            };
            CheckinTransactionRequest checkinTransactionRequest = new CheckinTransactionRequest(this, transactionId, listener, eListner, String.valueOf(System.currentTimeMillis()));
            MyVolley.getRequestQueue().add(checkinTransactionRequest);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
