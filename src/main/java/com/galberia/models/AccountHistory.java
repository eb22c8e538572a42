package com.galberia.models;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.galberia.application.MyVolley;
import com.galberia.requests.UserAccountRequest;

import java.util.ArrayList;

/**
 * One event of the user's account history (a check-in, a redemption, a gift...), already worded
 * by the server: title, description, the values shown on the row and the three footer columns.
 */
public class AccountHistory {

    private String event_name;
    /** The redemption behind a redemption event; null for other events. */
    private RedeemInfo event_details;
    private String title;
    private String description;
    private String date;
    private String processed_value;
    private String sub_value;
    private String bar_column_first;
    private String bar_column_second;
    private String bar_column_third;
    /** True while the event still waits for the server to process it. */
    private boolean pending_refresh;

    /**
     * Queues the request for the account history and returns it so the caller can cancel it. The
     * request signs with the application's auth token, which callers pass here as authToken.
     */
    public static UserAccountRequest<ArrayList<AccountHistory>> getAccountHistory(Context context, String authToken,
            Response.Listener<ArrayList<AccountHistory>> listener, Response.ErrorListener errorListener) {
        UserAccountRequest<ArrayList<AccountHistory>> request = new UserAccountRequest<ArrayList<AccountHistory>>(
                context, new TypeToken<ArrayList<AccountHistory>>() {
                }.getType(), listener, errorListener, String.valueOf(System.currentTimeMillis()));
        MyVolley.getRequestQueue().add(request);
        return request;
    }

    public String getEventName() {
        return event_name;
    }

    public RedeemInfo getEventDeatils() {
        return event_details;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getProcessedValue() {
        return processed_value;
    }

    public String getSubValue() {
        return sub_value;
    }

    public String getBarColumnFirst() {
        return bar_column_first;
    }

    public String getBarColumnSecond() {
        return bar_column_second;
    }

    public String getBarColumnThird() {
        return bar_column_third;
    }

    public boolean isPendingRefresh() {
        return pending_refresh;
    }
}
