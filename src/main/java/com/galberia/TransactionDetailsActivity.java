/*
 * Shows the result of a check-in transaction whose id is kept in shared preferences.
 * performDefaultAction binds the views, queues a Volley request for the transaction detail,
 * indexes the current card's redeemables by id, then clears the stored transaction keys. When the
 * response arrives, its first check-in is kept in checkinDetails and the earned points and
 * redemptions are written into three text views. Next or Back then saves that check-in on the
 * current user and opens the feedback screen, or just finishes when no check-in came back.
 */
package com.galberia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.CheckinDetails;
import com.galberia.models.RedeemInfo;
import com.galberia.models.RedeemableItem;
import com.galberia.models.TransactionDetail;
import com.galberia.requests.CheckinTransactionRequest;
import com.galberia.requests.CustomVolleyError;
import com.galberia.services.DeviceResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class TransactionDetailsActivity extends ConfigCheckActivity {

    protected TextView checkinMsgView;
    protected TextView offerMsgView;
    protected TextView redeemMsgView;
    protected Button nextButton;
    protected DeviceResourceHandler resourceHandler;
    protected CheckinDetails checkinDetails = null;

    protected ArrayList<RedeemableItem> redeemables = null;

    /**
     * Filled in performDefaultAction and read by displayTransaction to turn a redemption's
     * redeemable id into an item name.
     */
    protected HashMap<String, RedeemableItem> redeemableById = new HashMap<String, RedeemableItem>();

    /**
     * Only the first check-in's points are shown. A redemption without a redeemable id counts as a
     * dollar redemption, and an id found in redeemableById counts as an offer. Each one overwrites
     * its view, so the last of each kind stays. Example: redemptions [$5, offer A, offer B] leave
     * "You have redeemed $5" and "You have redeemed B". An id missing from the map writes nothing.
     */
    protected void displayTransaction(TransactionDetail transactionDetail) {
        if (transactionDetail.getCheckins().size() >= 1) {
            checkinMsgView.setText(
                    "You have earned " +
                            transactionDetail.getCheckins().get(0).getPointsEarned() +
                            " points");
        }
        if (transactionDetail.getRedemptions().size() >= 1) {
            for (int i = 0; i < transactionDetail.getRedemptions().size(); i++) {
                if (transactionDetail.getRedemptions().get(i).getRedeemableId() == null) {
                    redeemMsgView
                            .setText(
                                    "You have redeemed $" +
                                            transactionDetail.getRedemptions().get(i).getPointsRequested());
                } else {
                    RedeemableItem redeemed = redeemableById.get(
                            transactionDetail.getRedemptions().get(i).getRedeemableId());
                    if (redeemed != null) {
                        offerMsgView.setText(
                                "You have redeemed " + redeemed.getName());
                    }
                }
            }
        }
    }

    /**
     * The intent is built from checkinDetails' id and first-check-in flag with
     * FLAG_ACTIVITY_CLEAR_TOP. This screen finishes in every case, even when checkinDetails is
     * null.
     */
    protected void navigateToFeedback(String checkinId, Boolean isFirstCheckin) {
        if (checkinDetails != null) {
            Intent feedbackActivity = new Intent(
                    getApplicationContext().getString(R.string.INTENT_GALBERIA_FEEDBACK));
            feedbackActivity.putExtra("EXTRA_Checkin_Id", checkinDetails.getCheckinId());
            feedbackActivity.putExtra("EXTRA_Is_First_Galberia", checkinDetails.isFirstGalberia());
            feedbackActivity.putExtra("EXTRA_Check_Referrals", true);
            feedbackActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(feedbackActivity);
        }
        finish();
    }

    protected void fetchTransactionDetail() {
        showProgressDialog("", getString(R.string.str_Updating), false);
        // This key must be read before clearData in performDefaultAction removes it.
        String point = DeviceResourceHandler.getInstance(TransactionDetailsActivity.this)
                .getDataFromSharedPref(Constants.SHARED_PREF_TRANSACTION_ID);
        try {
            Response.Listener<TransactionDetail> responseListener = new Response.Listener<TransactionDetail>() {

                @Override
                public void onResponse(TransactionDetail response) {
                    Log.e("RESPONSE", "Success:" + response);
                    // Only the first check-in is kept, and its location id is recorded on the
                    // application.
                    if (null != response && response.getCheckins().size() >= 1) {
                        checkinDetails = response.getCheckins().get(0);
                        GalberiaApplication.getAppliation().setCheckinLocation(checkinDetails.getLocationId());
                    } else {
                        checkinDetails = null;
                    }
                    dismissProgressDialog();
                    displayTransaction(response);
                    Bundle params = new Bundle();

                    params.putString(getString(R.string.ga_event_TransactionPush),
                            getString(R.string.ga_action_TransactionSuccessful));
                    Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), params);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    // Errors for which isAuthorizationFailure returns true skip both the log and
                    // the failure analytics event.
                    if (!isAuthorizationFailure(error, true)) {
                        Log.e("RESPONSE", "Error:" + new CustomVolleyError(error).getErrorMessage());
                        Bundle params = new Bundle();

                        params.putString(getString(R.string.ga_event_TransactionPush),
                                getString(R.string.ga_action_TransactionFailure));
                        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), params);
                    }

                }
            };

            // The current time in milliseconds is passed as the request's last argument, so each
            // call carries a different value.
            CheckinTransactionRequest<TransactionDetail> checkinRequest = new CheckinTransactionRequest<TransactionDetail>(
                    this, point, responseListener, errorListener, String.valueOf(System.currentTimeMillis()));
            MyVolley.getRequestQueue().add(checkinRequest);
        } catch (Exception e) {
            // An exception while building or queueing the request is printed only outside release
            // builds.
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * Calls setCheckinDirty(true) on the application, then removes the push-received flag,
     * transaction id and user id from preferences. Any exception is swallowed.
     */
    protected void clearData() {
        GalberiaApplication.getAppliation().setCheckinDirty(true);
        try {
            if (resourceHandler != null) {
                resourceHandler.clearSharedPref(Constants.SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED);
                resourceHandler.clearSharedPref(Constants.SHARED_PREF_TRANSACTION_ID);
                resourceHandler.clearSharedPref(Constants.SHARED_PREF_USER_ID);
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    @Override
    protected boolean finishOnAuthFail() {

        return true;
    }

    @Override
    public void onBackPressed() {
        // With a check-in loaded, Back saves it and goes to feedback just as Next does; otherwise
        // only the default back handling runs.
        if (checkinDetails != null) {
            GalberiaApplication.getAppliation().getCurrentUser()
                    .setLastCheckinDetails(checkinDetails);
            navigateToFeedback(checkinDetails.getCheckinId(), checkinDetails.isFirstGalberia());
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        performDefaultAction();
    }

    protected void performDefaultAction() {
        setContentView(R.layout.activity_transaction_details);
        checkinMsgView = (TextView) findViewById(R.id.txtCheckinMsg);
        redeemMsgView = (TextView) findViewById(R.id.txtRedeemMsg);
        offerMsgView = (TextView) findViewById(R.id.txtOfferMsg);
        resourceHandler = DeviceResourceHandler.getInstance(this);
        // The request is only queued here. Volley delivers its response on the main thread after
        // this method returns, so redeemableById is already filled when displayTransaction looks
        // ids up.
        fetchTransactionDetail();
        try {
            if (GalberiaApplication.getAppliation().getCurrentCard() != null) {
                redeemables = GalberiaApplication.getAppliation().getCurrentCard().getRedeemables();
                if (redeemables != null && redeemables.size() > 0) {
                    for (RedeemableItem ite : redeemables) {
                        // A duplicate id keeps the last item with that id.
                        redeemableById.put(ite.getId(), ite);
                    }
                }
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
        nextButton = (Button) findViewById(R.id.btnMoveNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkinDetails != null) {
                    GalberiaApplication.getAppliation().getCurrentUser()
                            .setLastCheckinDetails(checkinDetails);
                    navigateToFeedback(checkinDetails.getCheckinId(),
                            checkinDetails.isFirstGalberia());
                } else {
                    finish();
                }

            }
        });
        // Runs after fetchTransactionDetail has read the transaction id, so removing the keys does
        // not affect the request already queued.
        clearData();
    }
}
