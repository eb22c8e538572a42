/*
 * Shows a check-in confirmation with points earned and progress toward the next banked reward.
 * performDefaultAction sets the layout and binds the views. It reads CheckinDetails from the
 * intent, falling back to a serialized copy in shared preferences, and finishes the screen if
 * neither yields a value. It then calls fetchBalanceDetails, whose success listener stores the
 * balance on MyApplication before calling updatePointsMessage. That order matters, because
 * updatePointsMessage reads that stored balance and the views bound earlier. The progress dialog
 * show, hide and query overrides all redirect to the spin-kit dialog.
 */
package com.selnonex.piefivepizza;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.CheckinDetailsActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.BalanceDetails;
import com.galberia.models.CheckinDetails;
import com.galberia.requests.CustomVolleyError;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Serializer;

public class CustomCheckInDetailsActivity extends CheckinDetailsActivity {

    private TextView textEarned, txtTotalRewardPoints;

    @Override
    protected void updatePointsMessage() {
        // The earned count both selects the plural form and fills the format argument.
        textEarned.setText(getResources().getQuantityString(R.plurals.you_earn,
                checkinDetails.getPointsEarned(), checkinDetails.getPointsEarned()));

        // May be null when the layout has no text_pending_points view.
        if (pendingPointsText != null) {
            if (checkinDetails.isCheckinAmountPending()) {
                pendingPointsText.setVisibility(View.VISIBLE);

            } else {
                pendingPointsText.setVisibility(View.GONE);
            }
        }

        int galberiaThreshold = GalberiaApplication.getAppliation().getCurrentCard().getRedemptionMark();
        int pointsEarned = checkinDetails.getPointsEarned();
        int currentBalance = (int) MyApplication.getMyApplication().getBalanceDetails().getPointsBalance();
        // Points still needed to reach the next mark; with mark 100 and balance 340, 340 % 100 =
        // 40, so 60 more are needed.
        int threshold = galberiaThreshold - (currentBalance % galberiaThreshold);

        double pointsBeforeCheckin = MyApplication.getMyApplication().getBalanceDetails().getPointsEarned() - pointsEarned;
        // With mark 100, 340 lifetime points and 30 earned now: 310 % 100 = 10, so current = 40.
        int current = (int) (pointsBeforeCheckin % galberiaThreshold) + pointsEarned;
        // Number of marks crossed; with current 130 and mark 100 this is 1, so one reward value is
        // shown.
        int goalVal = current / galberiaThreshold;
        String msg = "";
        // Crossing the mark replaces the progress texts with the reward message; otherwise only
        // the reward message is hidden.
        if (current >= galberiaThreshold) {
            msg = GalberiaApplication.getAppliation().getCurrentCard().getBankedRewardValue() * goalVal + "";
            pointsUpdateMessage.setText("You have earned a $" + msg + " reward.");
            txtTotalRewardPoints.setVisibility(View.GONE);
            textEarned.setVisibility(View.GONE);
            pointsUpdateMessage.setVisibility(View.VISIBLE);

        } else {
            pointsUpdateMessage.setVisibility(View.GONE);
        }
        // Adds the plural suffix only when more than one point is needed, so 1 gives no "s" and 60
        // gives "s".
        String totalPoints = getString(R.string.str_you_have_to_earn_more, threshold, (threshold > 1) ? "s" : "", GalberiaApplication.getAppliation().getCurrentCard().getBankedRewardValue());
        txtTotalRewardPoints.setText(totalPoints);
    }

    @Override
    public void dismissProgressDialog() {
        try {
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void fetchBalanceDetails(boolean showProgress) {
        // Nothing is shown or fetched without a current user, so updatePointsMessage then never
        // runs from here.
        if (showProgress && MyApplication.getMyApplication().getCurrentUser() != null) {
            showProgressDialog("", getString(R.string.fetching_details), false);
        }
        if (MyApplication.getMyApplication().getCurrentUser() != null) {
            Response.Listener<BalanceDetails> successListener = new Response.Listener<BalanceDetails>() {
                @Override
                public void onResponse(BalanceDetails response) {
                    // Stored before updatePointsMessage, which reads the balance from
                    // MyApplication.
                    MyApplication.getMyApplication().setBalanceDetails(response);
                    dismissProgressDialog();
                    updatePointsMessage();
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Remove progress dialog
                    dismissProgressDialog();

                    // Authorization failures are left to isAuthorizationFailure; other errors show
                    // a dialog that just closes on tap.
                    if (!isAuthorizationFailure(error, true)) {
                        final CustomVolleyError err = new CustomVolleyError(error);
                        showAlertDialog(CustomCheckInDetailsActivity.this, null, err.getErrorMessage(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            };
            BalanceDetails.getBalance(getApplicationContext(), successListener, errorListener);
        }
    }

    @Override
    public boolean isShowingProgressDialog() {
        // Any failure while querying the spinner is reported as not showing.
        try {
            return CustomSpinKitDialogUtility.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void performDefaultAction() {
        // Sets the content view here, so every findViewById below depends on this layout.
        setContentView(R.layout.activity_checkin_details);
        textEarned = (TextView) findViewById(R.id.txt_points_earned);
        txtTotalRewardPoints = (TextView) findViewById(R.id.txtTotalRewardPoints);
        pointsUpdateMessage = (TextView) findViewById(R.id.text_you_have_earned);
        // The pending-points view is optional; any failure here is logged and the field may stay
        // null.
        try {
            pendingPointsText = (TextView) findViewById(R.id.text_pending_points);
        } catch (Exception e) {
            e.printStackTrace();
        }
        moveNextButton = (Button) findViewById(R.id.btnMoveNext);
        try {
            resourceHandler = DeviceResourceHandler.getInstance(this);
            checkinDetails = (CheckinDetails) getIntent().getSerializableExtra("EXTRA_Checkin_Detail");
            if (checkinDetails == null) {
                // Falls back to the check-in model saved in shared preferences and records it as
                // the current user's last check-in.
                checkinDetails = (CheckinDetails) Serializer.deserialize(resourceHandler.getDataFromSharedPref(Constants.SHARED_PREF_CHECKIN_PUSH_MODEL));
                GalberiaApplication.getAppliation().getCurrentUser().setLastCheckinDetails(checkinDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        // Deserialization can still yield null, which also closes the screen.
        if (checkinDetails == null) {
            finish();
            return;
        }


        moveNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the check-in id and its first-time flag on to the feedback screen.
                openFeedbackScreen(checkinDetails.getCheckinId(), checkinDetails.isFirstGalberia());
            }
        });

        // The points texts are filled only after this fetch succeeds.
        fetchBalanceDetails(true);
    }

    @Override
    public void showProgressDialog(String title, String message, boolean cancelable) {
        try {
            // Hiding first keeps a single spinner on screen; the title and message arguments are
            // not used.
            CustomSpinKitDialogUtility.hideSpinKitDialog();
            CustomSpinKitDialogUtility.showSpinKitDialog(this, cancelable, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
