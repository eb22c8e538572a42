package com.galberia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.adaptor.AccountHistoryAdapter;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.AccountHistory;
import com.galberia.models.RedeemInfo;
import com.galberia.requests.CustomVolleyError;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

import java.util.ArrayList;

/**
 * The signed-in user's account history: check-ins, redemptions and the other events of the
 * account, newest as the server sends them. Pulling down reloads the list; tapping a redemption
 * that carries its details opens the redemption code screen.
 */
public class AccountHistoryActivity extends ConfigCheckActivity {

    protected ListView historyListView;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * True while a pull-to-refresh load runs.
     */
    protected boolean refreshing;
    /**
     * The pending history request, cancelled when the screen goes away.
     */
    protected Request<?> historyRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_history);

        historyListView = findViewById(R.id.account_history_list);
        refreshLayout = findViewById(R.id.account_history_refresh);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull indicator shows the load, so no progress dialog.
                refreshing = true;
                loadHistory(false);
            }
        });

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountHistory item = (AccountHistory) parent.getItemAtPosition(position);
                // Only a redemption with its details can be opened (the row shows an arrow).
                if (item != null && item.getEventName() != null && item.getEventName().contains("Redemption")
                        && item.getEventDeatils() != null) {
                    openRedeemScreen(item.getEventDeatils());
                }
            }
        });

        loadHistory(true);
    }

    @Override
    protected boolean finishOnAuthFail() {
        return true;
    }

    @Override
    protected void onDestroy() {
        if (historyRequest != null) {
            historyRequest.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the history from the server and shows it.
     *
     * @param showProgressBar whether a progress dialog shows while loading
     */
    protected void loadHistory(boolean showProgressBar) {
        if (!Util.hasInternetAccess(this)) {
            stopRefreshing();
            Alert.showAlertView(this);
            return;
        }
        if (showProgressBar) {
            showProgressDialog(null, getString(R.string.loading_wait_message), false);
        }
        Response.Listener<ArrayList<AccountHistory>> listener = new Response.Listener<ArrayList<AccountHistory>>() {
            @Override
            public void onResponse(ArrayList<AccountHistory> accountHistoryList) {
                dismissProgressDialog();
                stopRefreshing();
                if (accountHistoryList == null || accountHistoryList.isEmpty()) {
                    historyListView.setAdapter(null);
                    showNoHistoryDialog();
                } else {
                    historyListView.setAdapter(createAdapter(accountHistoryList));
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                stopRefreshing();
                if (!isAuthorizationFailure(error, true)) {
                    showErrorMessage(new CustomVolleyError(error).getErrorMessage());
                }
            }
        };
        historyRequest = AccountHistory.getAccountHistory(getApplicationContext(), GalberiaApplication.getAppliation().getAuthToken(),
                listener, errorListener);
    }

    private void stopRefreshing() {
        if (refreshing) {
            refreshing = false;
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter of the history rows.
     */
    protected AccountHistoryAdapter createAdapter(ArrayList<AccountHistory> accountHistoryList) {
        return new AccountHistoryAdapter(accountHistoryList, this);
    }

    /**
     * Opens the redemption code screen for a redemption of the history.
     */
    protected void openRedeemScreen(RedeemInfo info) {
        Intent intent = new Intent(getString(R.string.INTENT_REDEEM_POST_ANIMATION));
        intent.putExtra(getString(R.string.INTENT_Extra_isFromRedemptionList), true);
        intent.putExtra(getString(R.string.INTENT_Extra_RedeemInfo), info);
        startActivity(intent);
    }

    /**
     * Tells the user the account has no history yet.
     */
    protected void showNoHistoryDialog() {
        showAlertDialog(this, null, getString(R.string.str_no_account_history), null);
    }

    protected void showErrorMessage(String message) {
        showAlertDialog(this, getString(R.string.str_Error), message, null);
    }
}
