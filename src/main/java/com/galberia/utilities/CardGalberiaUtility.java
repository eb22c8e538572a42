/*
 * Sends check-in and reward-redemption requests through a shared Volley request queue and turns
 * each outcome into dialogs, listener callbacks and analytics events. A caller starts a flow
 * through startGalberiaProcess, startGalberiaProcessViaBeacon or startRedeemProcess. Each of these
 * first stores the listener in a field, and for redemption the amounts too, then builds a
 * parameter map and enqueues a request. A loading indicator is shown only when a request is
 * actually queued, and every response and error handler hides it before doing anything else. The
 * context is cast to Activity when finishing or checking isFinishing, so those paths need an
 * Activity context. The resource flag read at construction picks whether every loading call uses
 * the spin-kit dialog or a ProgressDialog.
 */
package com.galberia.utilities;

import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.R;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.CheckinDetails;
import com.galberia.models.RedeemInfo;
import com.galberia.models.User;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.GalberiaCheckinRequest;
import com.galberia.requests.GalberiaRedemptionRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state of one flow at a time: a second start call overwrites the stored listener and,
 * for redemption, the points and ids that the next request will read.
 */
public class CardGalberiaUtility {

    /**
     * Used for resources and string lookups, and cast to Activity wherever the screen is finished
     * or its finishing state is checked.
     */
    protected Context context;
    /**
     * Read once from a boolean resource; when true, showLoading and hideProgress go through the
     * spin-kit dialog utility and never touch progressDialog.
     */
    protected boolean useSpinKitDialog;

    /**
     * Form parameter names for the requests; checkinViaBeacon writes the business id and accuracy
     * keys as literal strings instead of using these constants.
     */
    private final String LATITUDE = "latitude";
    private final String LONGITUDE = "longitude";
    private final String LOCATION_ACCURACY = "gps_accuracy";
    private final String POINTS_TO_REDEEM = "redeemed_points";
    private final String REDEEMABLE_ID = "redeemable_id";
    private final String REWARD_ID = "reward_id";
    private final String BUSINESS_ID = "business_id";
    private final String LOCATION_ID = "location_id";
    private final String ADDITIONAL_PROPERTIES = "additional_properties";

    /**
     * Redemption inputs set by startRedeemProcess; any value of zero or less leaves its key out of
     * the request, so 0 means "not sent".
     */
    protected double redeemedPoints = 0;
    protected long redeemableId = 0;
    protected long rewardId = 0;
    /**
     * Last redemption response, assigned in redeemReward's success listener just before
     * redeemListener receives it.
     */
    protected RedeemInfo redeemInfo = null;

    /**
     * Cached location for receipt check-ins; once it is non-null, later calls reuse it instead of
     * asking the application again, while redeemReward reads a fresh value into a local each time.
     */
    protected Location location = null;
    /**
     * Overwritten by every response from either check-in path, whatever its creation status.
     */
    private CheckinDetails mCheckinDetails = null;
    /**
     * Only created and dismissed when useSpinKitDialog is false.
     */
    protected ProgressDialog progressDialog;
    /**
     * When true, a redemption response with a true creation status also updates the reward badge
     * count through User.
     */
    protected boolean shouldUpdateBadge;

    /**
     * Either listener may be null; success and failure callbacks are then skipped, and the
     * redemption error path falls back to the server-down dialog.
     */
    protected OnCheckinCompleted checkinListener;
    protected OnRedeemCompleted redeemListener;

    public interface ICardGalberiaUtility {
        /**
         * @return the latest location
         */
        Location onLocationUpdate();
    }

    /**
     * On failure, statusCode is the HTTP status, or 0 when the error carried no network response.
     */
    public interface OnRedeemCompleted {
        void hasRedeemFailed(int statusCode, String errorMessage);

        void hasRedeemSucceeded(RedeemInfo redeemInfo);
    }

    /**
     * hasCheckinFailed is only called with 406, from the OK button of the 406 dialog;
     * hasCheckinSucceded is only called when the response's creation status is true.
     */
    public interface OnCheckinCompleted {
        void hasCheckinFailed(int statusCode);

        void hasCheckinSucceded(CheckinDetails mCheckinDetails);
    }

    /**
     * Reads the loading-style flag from resources, so context must be non-null here.
     */
    public CardGalberiaUtility(Context context) {
        this.context = context;
        useSpinKitDialog = context.getResources().getBoolean(R.bool.showSpinkitDialog);
    }

    public CardGalberiaUtility(Context context, ICardGalberiaUtility callback) {
        this.context = context;
        useSpinKitDialog = context.getResources().getBoolean(R.bool.showSpinkitDialog);
    }

    /**
     * Null values are dropped, so a null receipt amount or a missing bar code leaves the key out
     * of the request entirely; an empty string is still put.
     */
    private static void putParamInMap(String key, String Value,
                                      Map<String, String> params) {
        if (Value != null) {
            params.put(key, Value);
        }
    }

    /**
     * Sets punches data
     */
    private void setPunchView(int punches, LinearLayout linLayoutTopRow,
                              LinearLayout linLayoutBottomRow, Context context,
                              int punchDrawable, int nonPunchDrawable) {
        // Both rows are cleared before rebuilding so that repeated calls do not append a second
        // set of stamps.
        if (linLayoutTopRow.getChildCount() > 0
                || linLayoutBottomRow.getChildCount() > 0) {
            linLayoutTopRow.removeAllViews();
            linLayoutBottomRow.removeAllViews();
        }

        linLayoutTopRow.setGravity(Gravity.CENTER_HORIZONTAL);
        linLayoutBottomRow.setGravity(Gravity.CENTER_HORIZONTAL);
        // Loops once per required punch of the current card; indexes below getPunchesOnFirstRow go
        // to the top row and the rest to the bottom. Example: 10 required, 5 on the first row and
        // 3 punches gives a top row of 3 punched and 2 empty stamps, and a bottom row of 5 empty
        // ones.
        for (int i = 0; i < GalberiaApplication.getAppliation().getCurrentCard().
                getRequiredPunches(); i++) {
            // A fresh item is inflated per stamp with no parent, because an Android view can
            // belong to only one layout.
            View vView = View.inflate(context, R.layout.item_card_row, null);
            ImageView imgStamp = (ImageView) vView
                    .findViewById(R.id.img_card_item);
            // for upper row
            if (i < GalberiaApplication.getAppliation().getCurrentCard().
                    getPunchesOnFirstRow()) {
                if (i < punches) {
                    imgStamp.setImageResource(punchDrawable);
                } else {
                    imgStamp.setImageResource(nonPunchDrawable);
                }
                linLayoutTopRow.addView(vView);
                // for lower row
            } else {
                if (i < punches) {
                    imgStamp.setImageResource(punchDrawable);
                } else {
                    imgStamp.setImageResource(nonPunchDrawable);
                }
                linLayoutBottomRow.addView(vView);
            }
        }
    }

    /**
     * Non-cancelable dialog used for a 422 check-in response: OK goes to the home screen, and the
     * help button finishes the Activity and then opens an email screen through Util.
     */
    private void showValidationDialog(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToHome();
                    }
                })
                .setNegativeButton(context.getString(R.string.str_need_help),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((Activity) context).finish();
                                Util.startEmailActivity(context);
                            }
                        }).create().show();
    }

    /**
     * Beacon check-in: sends the beacon identifiers and accuracy and handles success the same way
     * as the receipt path. Every error on this path ends in an error dialog, and the listener's
     * failure callback is never called from here.
     */
    protected void checkinViaBeacon(String uuid, int major, int minor, double accuracy) {
        Map<String, String> params = new HashMap<String, String>();

        // Business and card ids are sent as "0", and no latitude or longitude is added on this
        // path.
        putParamInMap("business_id", "0", params);
        putParamInMap("card_id", "0", params);
        putParamInMap("beacon_uuid", uuid, params);
        putParamInMap("beacon_major", Integer.toString(major), params);
        putParamInMap("beacon_minor", Integer.toString(minor), params);
        // Double.toString sends the raw accuracy, e.g. "2.5" for 2.5, unlike the receipt path,
        // which sends a scaled integer.
        putParamInMap("gps_accuracy", Double.toString(accuracy), params);


        Response.Listener<CheckinDetails> mListener = new Response.Listener<CheckinDetails>() {

            @Override
            public void onResponse(CheckinDetails response) {
                hideProgress();
                mCheckinDetails = response;

                // Only a true creation status notifies the listener and logs the success event;
                // otherwise the response is just stored in mCheckinDetails.
                if (mCheckinDetails.getCreationStatus()) {
                    if (checkinListener != null) {
                        checkinListener.hasCheckinSucceded(mCheckinDetails);
                    }

                    Bundle checkinBundle = new Bundle();
                    checkinBundle.putString(context.getString(R.string.ga_event_Checkin),
                            context.getString(R.string.ga_action_CheckinSuccess));

                    Analytic.sendFirebaseAnalyticsEvent(context.getString(R.string.ga_Screen_CardGalberiaAnimation),
                            checkinBundle);
                }
            }
        };

        Response.ErrorListener mErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null message from CustomVolleyError shows the unable-to-connect text, and any
                // exception while reading the error shows the server-down text. The failure event
                // is sent in all three cases.
                hideProgress();
                try {
                    CustomVolleyError cve = new CustomVolleyError(error);
                    String errString = cve.getErrorMessage();
                    if (errString == null) {
                        showErrorDialog(context.getString(R.string.str_Error),
                                context.getString(R.string.str_unableToConnect));
                    } else {
                        // Server text passes through Util.removeMessageBraces before display, as
                        // on every path here that shows a server message.
                        String errorMsg = Util
                                .removeMessageBraces(errString);
                        showErrorDialog(context.getString(R.string.str_Error),
                                errorMsg);
                    }
                } catch (Exception e) {
                    if (!GalberiaApplication.getAppliation().isRelease())
                        e.printStackTrace();
                    showErrorDialog(context.getString(R.string.str_Error), context.getString(R.string.generic_server_down));
                }

                Bundle checkinBundle = new Bundle();
                checkinBundle.putString(context.getString(R.string.ga_event_Checkin),
                        context.getString(R.string.ga_action_CheckinFailure));

                Analytic.sendFirebaseAnalyticsEvent(context.getString(R.string.ga_Screen_CardGalberiaAnimation),
                        checkinBundle);

            }
        };

        GalberiaCheckinRequest<CheckinDetails> locationRequest;

        // With no connectivity only the error dialog appears and no loader is shown, so nothing is
        // left for hideProgress to dismiss.
        if (Util.hasInternetAccess(context)) {
            showLoading(context.getString(R.string.fetching_details));
            String tag = String.valueOf(System.currentTimeMillis());
            locationRequest = new GalberiaCheckinRequest<CheckinDetails>(context, params,
                    mListener, mErrorListener, tag);

            // Volley delivers the response or error to the listeners above on the main thread,
            // after this method has already returned.
            MyVolley.getRequestQueue().add(locationRequest);
        } else {
            showErrorDialog(context.getString(R.string.str_Error),
                    context.getString(R.string.no_network_access));
        }
    }

    /**
     * Checks in with the current location, bar code and receipt amount
     */
    protected void checkinWithReceipt(String amount, Boolean isManual) {
        // Fills the cached field only when it is empty, so a location captured on the first
        // attempt is reused on the manual-amount retry.
        if (location == null) {
            location = GalberiaApplication.getAppliation().getLocation();
        }
        Map<String, String> params = new HashMap<String, String>();

        // Without a location, all three location keys are omitted rather than sent empty.
        if (location != null) {
            int accuracy;
            // Accuracy is scaled and truncated to an int. For example, 10.0 becomes 10.9 and is
            // sent as "10", and 20.0 becomes 21.8 and is sent as "21".
            accuracy = (int) (location.getAccuracy() * 1.09f);

            putParamInMap(LATITUDE, String.valueOf((location.getLatitude())),
                    params);
            putParamInMap(LONGITUDE,
                    String.valueOf(location.getLongitude()), params);
            putParamInMap(LOCATION_ACCURACY, String.valueOf(accuracy), params);
        }

        putParamInMap(BUSINESS_ID, "0", params);
        putParamInMap("card_id", "0", params);
        // The empty string passes putParamInMap's null check, so this key is always present.
        putParamInMap("qr_decoded", "", params);
        putParamInMap("bar_code", GalberiaApplication.getAppliation().getBarCode(), params);

        // amount is null on the first attempt from startGalberiaProcess and holds the trimmed user
        // entry on the retry from enterReceiptAmountManually, which also passes isManual as true.
        putParamInMap("receipt_amount", amount, params);
        // String.valueOf on a Boolean sends "true" or "false", and "null" if isManual itself is
        // null.
        putParamInMap("manual", String.valueOf(isManual), params);


        Response.Listener<CheckinDetails> mListener = new Response.Listener<CheckinDetails>() {

            @Override
            public void onResponse(CheckinDetails response) {
                hideProgress();
                mCheckinDetails = response;

                if (mCheckinDetails.getCreationStatus()) {
                    if (checkinListener != null) {
                        checkinListener.hasCheckinSucceded(mCheckinDetails);
                    }

                    Bundle checkinBundle = new Bundle();
                    checkinBundle.putString(context.getString(R.string.ga_event_Checkin),
                            context.getString(R.string.ga_action_CheckinSuccess));

                    Analytic.sendFirebaseAnalyticsEvent(context.getString(R.string.ga_Screen_CardGalberiaAnimation),
                            checkinBundle);
                }
            }
        };

        // Logs the failure event first, then reacts by HTTP status. A missing networkResponse
        // throws inside the try, is caught, and ends in the server-down dialog, the same result as
        // a null error.
        Response.ErrorListener mErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Bundle checkinBundle = new Bundle();
                checkinBundle.putString(context.getString(R.string.ga_event_Checkin),
                        context.getString(R.string.ga_action_CheckinFailure));

                Analytic.sendFirebaseAnalyticsEvent(context.getString(R.string.ga_Screen_CardGalberiaAnimation),
                        checkinBundle);
                if (error != null) {
                    try {
                        CustomVolleyError cve = new CustomVolleyError(error);
                        String errString = cve.getErrorMessage();
                        // 406 shows a dialog that neither back nor an outside touch can close; OK
                        // reports hasCheckinFailed(406) to the listener, and help finishes the
                        // Activity and opens email.
                        if (error.networkResponse.statusCode == 406) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.str_Error));
                            builder.setMessage(errString);
                            builder.setCancelable(false);
                            builder.setPositiveButton(context.getString(R.string.str_Ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (checkinListener != null) {
                                        checkinListener.hasCheckinFailed(406);
                                    }
                                }
                            });
                            builder.setNegativeButton(context.getString(R.string.str_need_help),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ((Activity) context).finish();
                                            Util.startEmailActivity(context);
                                        }
                                    });
                            builder.setOnKeyListener(new Dialog.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface arg0, int keyCode,
                                                     KeyEvent event) {
                                    // consume every key so the dialog cannot be dismissed with back
                                    return true;
                                }
                            });
                            builder.create().show();
                        } else if (error.networkResponse.statusCode == 412) {
                            enterReceiptAmountManually();
                        } else if (error.networkResponse.statusCode == 422) {
                            if (errString == null) {
                                errString = context.getString(R.string.galberia_message_MultilpeCheckin);
                                String errorMsg = Util.removeMessageBraces(errString);
                                showValidationDialog(context.getString(R.string.str_Error),
                                        errorMsg);
                            } else {
                                String errorMsg = Util.removeMessageBraces(errString);
                                showValidationDialog(context.getString(R.string.str_Error),
                                        errorMsg);
                            }

                        } else {
                            // For any other status, a missing message finishes the Activity
                            // without a dialog; a present message is shown in the error dialog.
                            if (errString == null) {
                                finishActivity();
                            } else {
                                String errorMsg = Util
                                        .removeMessageBraces(errString);
                                showErrorDialog(context.getString(R.string.str_Error),
                                        errorMsg);
                            }
                        }
                        // Returning keeps a handled status from also reaching the server-down
                        // dialog below; only a thrown exception or a null error falls through to
                        // it.
                        return;
                    } catch (Exception e) {
                        if (!GalberiaApplication.getAppliation().isRelease())
                            e.printStackTrace();
                    }
                }
                showErrorDialog(context.getString(R.string.str_Error), context.getString(R.string.generic_server_down));
            }
        };

        GalberiaCheckinRequest<CheckinDetails> locationRequest;

        if (Util.hasInternetAccess(context)) {
            showLoading(context.getString(R.string.str_Updating));
            String tag = String.valueOf(System.currentTimeMillis());
            locationRequest = new GalberiaCheckinRequest<CheckinDetails>(context, params,
                    mListener, mErrorListener, tag);

            MyVolley.getRequestQueue().add(locationRequest);
        } else {
            showErrorDialog(context.getString(R.string.str_Error),
                    context.getString(R.string.no_network_access));
        }
    }

    /**
     * Receipt enter manually
     */
    public void enterReceiptAmountManually() {
        // The dialog can only be left through its two buttons, because both outside-touch cancel
        // and back cancel are turned off.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_enter_receipt_amt);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Button btnSubmit = (Button) dialog.findViewById(R.id.btnCheckin);
        final EditText amountEditText = (EditText) dialog
                .findViewById(R.id.editTextBarcode);
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input shows an alert and keeps the dialog open. A whitespace-only entry
                // passes this check and is sent trimmed, as an empty string.
                if (TextUtils.isEmpty(amountEditText.getText().toString())) {
                    Util.showAlert(context,
                            context.getString(R.string.str_Error),
                            context.getString(R.string.str_error_empty_edittext_amt));
                } else {
                    dialog.dismiss();
                    checkinWithReceipt(amountEditText.getText().toString().trim(),
                            true);
                }
            }
        });

        // Cancel finishes the hosting Activity, which ends the check-in without any listener
        // callback.
        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((Activity) context).finish();
            }
        });
        dialog.show();
    }

    /**
     * Shows the error dialog when any exception occured
     */
    protected void showErrorDialog(String title, String errorMessage) {
        //check is context is still active or has it not finished
        try {
            // The dialog is skipped while the Activity is finishing, so no window is attached to a
            // screen that is going away. Any exception, including one from the cast, is caught and
            // printed only outside release builds.
            if (!((Activity) context).isFinishing()) {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                goToHome();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.str_need_help),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ((Activity) context).finish();
                                        Util.startEmailActivity(context);
                                    }
                                }).create().show();
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }


    /**
     * Can be called when nothing is showing: the ProgressDialog branch checks for null and
     * isShowing, and any exception is caught. With the spin-kit flag set, it always delegates to
     * the static hide call.
     */
    protected void hideProgress() {
        try {
            if (useSpinKitDialog) {
                CustomSpinKitDialogUtility.hideSpinKitDialog();
            } else if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * Sends a redemption request for the set points, redeemable or reward
     */
    protected void redeemReward() {

        // Builds the map from the fields that startRedeemProcess sets, so this should run through
        // that method so that the fields are current.
        Map<String, String> params = new HashMap<String, String>();

        // The local shadows the cached location field, so each redemption reads the application's
        // latest location.
        Location location = GalberiaApplication.getAppliation().getLocation();
        if (location != null) {
            int accuracy = (int) (location.getAccuracy() * 1.09f);

            putParamInMap(LATITUDE, String.valueOf(location.getLatitude()), params);
            putParamInMap(LONGITUDE, String.valueOf(location.getLongitude()), params);
            putParamInMap(LOCATION_ACCURACY, String.valueOf(accuracy), params);
        }

        // Only positive values are sent. For example, points 0, redeemableId 42 and rewardId 0
        // send just redeemable_id=42 plus any location keys. Points are formatted as a double, so
        // 50 becomes "50.0".
        if (redeemedPoints > 0) {
            putParamInMap(POINTS_TO_REDEEM, String.valueOf(redeemedPoints),
                    params);
        }

        if (redeemableId > 0) {
            putParamInMap(REDEEMABLE_ID, String.valueOf(redeemableId), params);
        }

        if (rewardId > 0) {
            putParamInMap(REWARD_ID, String.valueOf(rewardId), params);
        }

        Response.Listener<RedeemInfo> listener = new Response.Listener<RedeemInfo>() {

            @Override
            public void onResponse(RedeemInfo redeemInfo) {
                hideProgress();
                CardGalberiaUtility.this.redeemInfo = redeemInfo;
                // The badge update depends on a true creation status, but the listener and the
                // success event run whatever that status is.
                if (shouldUpdateBadge && redeemInfo.getCreationStatus()) {
                    User.updateBadgeCountForRewardRedemption(context);
                }
                if (redeemListener != null) {
                    redeemListener.hasRedeemSucceeded(CardGalberiaUtility.this.redeemInfo);
                }

                Bundle redeemBundle = new Bundle();
                redeemBundle.putString(context.getString(R.string.ga_event_Redemption),
                        context.getString(R.string.ga_action_RedumptionSucess));

                Analytic.sendFirebaseAnalyticsEvent(context.getString(R.string.ga_Screen_CardRedeemAnimation),
                        redeemBundle);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();

                // With a listener, the failure goes to hasRedeemFailed with the server message or
                // a generic redeem text. A missing networkResponse throws here, is caught, and
                // reports status 0 with the generic error.
                if (redeemListener != null && error != null) {
                    try {
                        CustomVolleyError volleyError = new CustomVolleyError(error);
                        String errString = volleyError.getErrorMessage();
                        if (!TextUtils.isEmpty(errString)) {
                            redeemListener.hasRedeemFailed(error.networkResponse.statusCode,
                                    Util.removeMessageBraces(errString));
                        } else {
                            redeemListener.hasRedeemFailed(error.networkResponse.statusCode,
                                    context.getString(R.string.str_redeem_generic_error));
                        }
                    } catch (Exception e) {
                        if (!GalberiaApplication.getAppliation().isRelease())
                            e.printStackTrace();
                        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        redeemListener.hasRedeemFailed(statusCode,
                                context.getString(R.string.generic_error));
                    }
                } else {
                    showErrorDialog(context.getString(R.string.str_Error), context.getString(R.string.generic_server_down));
                }
                // The failure event is logged after every error branch, including the dialog
                // fallback.
                Bundle redeemBundle = new Bundle();
                redeemBundle.putString(context.getString(R.string.ga_event_Redemption),
                        context.getString(R.string.ga_action_RedemptionFailure));

                Analytic.sendFirebaseAnalyticsEvent(context.getString(R.string.ga_Screen_CardRedeemAnimation),
                        redeemBundle);
            }
        };

        GalberiaRedemptionRequest<RedeemInfo> request;

        // As with the check-ins, the loader appears only when the request is actually queued.
        if (Util.hasInternetAccess(context)) {
            showLoading(context.getString(R.string.redeeming));
            request = new GalberiaRedemptionRequest<RedeemInfo>(context, params,
                    listener, errorListener, String.valueOf(System.currentTimeMillis()));
            MyVolley.getRequestQueue().add(request);
        } else {
            showErrorDialog(context.getString(R.string.str_Error),
                    context.getString(R.string.no_network_access));
        }
    }

    /**
     * Hides any current loader first so that only one is visible and progressDialog refers to the
     * newest dialog; the dialog is indeterminate.
     */
    protected void showProgressDialog(String title, String message,
                                      boolean isShowCancel) {
        hideProgress();
        try {
            progressDialog = ProgressDialog
                    .show(context, title, message, true, isShowCancel);
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }


    /**
     * Both branches pass an empty title; only the cancel flag and context decide how the spin-kit
     * variant looks.
     */
    protected void showLoading(String message) {
        if (useSpinKitDialog) {
            showSpinKitLoading("", message, false);
        } else {
            showProgressDialog("", message, false);
        }
    }


    protected void showSpinKitLoading(String title, String message,
                                      boolean isShowCancel) {
        hideProgress();
        // Only the context and cancel flag are passed on to the dialog utility; the title and
        // message are not.
        CustomSpinKitDialogUtility.showSpinKitDialog(context,
                isShowCancel, true);
    }


    /**
     * Starts the activity registered for the home action string with CLEAR_TOP, so if that
     * activity is already in the task, the activities above it are closed.
     */
    protected void goToHome() {
        Intent intent = new Intent(context.getString(R.string.INTENT_HOME));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Casts the context, so this needs an Activity context.
     */
    protected void finishActivity() {
        ((Activity) context).finish();
    }


    /**
     * Starts a receipt check-in with no amount; a later 412 response asks the user to type one.
     */
    public void startGalberiaProcess(Boolean isManual,
                                   OnCheckinCompleted listener) {
        checkinListener = listener;
        checkinWithReceipt(null, isManual);
    }

    /**
     * Beacon values come from the intent extras: 0 when major, minor or accuracy is missing, and a
     * null UUID when it is absent, which putParamInMap then leaves out.
     */
    public void startGalberiaProcessViaBeacon(Intent intent, OnCheckinCompleted listener, String beaconUUID, String beaconMajor, String beaconMinor, String beaconAccuracy) {
        checkinListener = listener;
        checkinViaBeacon(intent.getStringExtra("EXTRA_BeaconDetector_UUID"), intent.getIntExtra("EXTRA_BeaconDetector_Major", 0), intent.getIntExtra("EXTRA_BeaconDetector_Minor", 0), intent.getDoubleExtra("EXTRA_BeaconDetector_Accuracy", 0));
    }


    /**
     * Overwrites every redemption field before sending, so values from an earlier redemption do
     * not carry over; pass 0 for the points, redeemable id or reward id that should not be sent.
     */
    public void startRedeemProcess(double pointsToRedeem, long redeemableId,
                                   long rewardId, boolean shouldUpdateBadge, OnRedeemCompleted listener) {
        redeemedPoints = pointsToRedeem;
        this.redeemableId = redeemableId;
        this.rewardId = rewardId;
        this.shouldUpdateBadge = shouldUpdateBadge;
        redeemListener = listener;
        redeemReward();
    }
}
