/*
 * Adapts the inherited account history screen to use a spin-kit progress dialog, an optional
 * in-layout empty-state view and a custom list adapter. loadHistory builds a success listener and
 * an error listener and passes them to AccountHistory.getAccountHistory with the application's
 * auth token. On success it either reveals the empty-state view or binds a
 * CustomAccountHistoryAdapter to historyListView. Both listeners hide the spinner and stop the
 * pull-to-refresh indicator, so every load ends with the UI idle whatever the outcome. onCreate
 * looks up the empty-state view after the base setup has run.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.adapter.CustomAccountHistoryAdapter;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.AccountHistoryActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.AccountHistory;
import com.galberia.models.RedeemInfo;
import com.galberia.requests.CustomVolleyError;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

import java.util.ArrayList;

public class CustomAccountHistoryActivity extends AccountHistoryActivity {

    /**
     * Null when the layout has no view_no_history; loadHistory then falls back to
     * showNoHistoryDialog for empty results.
     */
    private View viewNoHistory;

    @Override
    protected void loadHistory(boolean showProgressBar) {
        // The spinner is hidden unconditionally in both listeners, so skipping it here leaves
        // nothing to clean up.
        if (showProgressBar) {
            CustomSpinKitDialogUtility.showSpinKitDialog(this, false, true);
        }
        Response.Listener<ArrayList<AccountHistory>> successListener = new Response.Listener<ArrayList<AccountHistory>>() {

            @Override
            public void onResponse(ArrayList<AccountHistory> accountHistoryList) {
                CustomSpinKitDialogUtility.hideSpinKitDialog();
                // A null list and an empty list are both treated as no history.
                if (accountHistoryList == null || accountHistoryList.size() == 0) {
                    if (viewNoHistory != null) {
                        viewNoHistory.setVisibility(View.VISIBLE);
                    } else {
                        showNoHistoryDialog();
                    }
                } else {
                    if (viewNoHistory != null) {
                        viewNoHistory.setVisibility(View.GONE);
                    }
                    // Goes through the createAdapter override below, so rows are built by
                    // CustomAccountHistoryAdapter.
                    final CustomAccountHistoryAdapter adapter = createAdapter(accountHistoryList);
                    historyListView.setAdapter(adapter);
                }
                // The indicator is cleared on success and on error alike, so a failed refresh does
                // not leave it spinning.
                if (refreshing) {
                    refreshLayout.setRefreshing(false);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CustomSpinKitDialogUtility.hideSpinKitDialog();
                dismissProgressDialog();

                if (refreshing) {
                    refreshLayout.setRefreshing(false);
                }
                // Authorization failures go to isAuthorizationFailure; only other errors reach the
                // messages below.
                if (!isAuthorizationFailure(error, true)) {
                    try {
                        // Online gives the server's error text from CustomVolleyError; offline
                        // gives the generic connectivity alert instead.
                        if (Util.hasInternetAccess(CustomAccountHistoryActivity.this)) {
                            final CustomVolleyError err = new CustomVolleyError(error);
                            showErrorMessage(err.getErrorMessage());
                        } else {
                            Alert.showAlertView(CustomAccountHistoryActivity.this);
                        }
                    } catch (Exception e) {
                        // Errors raised while building or showing the message are only logged.
                        e.printStackTrace();
                    }
                }
            }
        };

        // The pending request is kept in the inherited historyRequest field; results arrive
        // through the two listeners above.
        historyRequest = AccountHistory.getAccountHistory(getApplicationContext(), GalberiaApplication.getAppliation().getAuthToken(), successListener, errorListener);
    }

    @Override
    protected void openRedeemScreen(RedeemInfo info) {
        // go to the redeem details page

        Intent intent = new Intent(getString(R.string.INTENT_REDEEM_POST_ANIMATION));
        intent.putExtra(getString(R.string.INTENT_Extra_isFromRedemptionList), true);
        intent.putExtra(getString(R.string.INTENT_Extra_RedeemInfo), info);
        // A raw key marks the source as account history, next to the resource-keyed
        // redemption-list flag and RedeemInfo.
        intent.putExtra("INTENT_FROM_ACCOUNT_HISTORY", true);
        startActivity(intent);
    }

    public void onBackPress(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the content view to be set by the time super.onCreate returns, or the lookup
        // yields null.
        viewNoHistory = findViewById(R.id.view_no_history);
        // When the device is offline at startup the empty-state view shows at once, before any
        // load result.
        if (viewNoHistory != null && !Util.hasInternetAccess(this)) {
            viewNoHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected CustomAccountHistoryAdapter createAdapter(ArrayList<AccountHistory> accountHistoryList) {
        return new CustomAccountHistoryAdapter(accountHistoryList, this);
    }

}
