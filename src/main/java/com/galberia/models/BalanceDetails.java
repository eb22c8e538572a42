package com.galberia.models;

import android.content.Context;

import com.android.volley.Response;
import com.galberia.application.MyVolley;
import com.galberia.requests.BalanceRequest;

import java.io.Serializable;

/**
 * The signed-in user's balance: points and banked reward dollars. Saved with Serializer as the
 * last known balance.
 */
public class BalanceDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Reward dollars banked and ready to redeem. */
    private Double banked_rewards;
    /** Points counting toward the next reward. */
    private double points_balance;
    /** Points earned over the membership. */
    private double points_earned;

    /**
     * Queues a request for the current user's balance and returns it, so the caller can cancel
     * it.
     */
    public static BalanceRequest<BalanceDetails> getBalance(Context context,
                                                            Response.Listener<BalanceDetails> listener,
                                                            Response.ErrorListener errorListener) {
        BalanceRequest<BalanceDetails> request = new BalanceRequest<BalanceDetails>(context,
                listener, errorListener, String.valueOf(System.currentTimeMillis()));
        MyVolley.getRequestQueue().add(request);
        return request;
    }

    public Double getBankedRewards() {
        return banked_rewards;
    }

    public double getPointsBalance() {
        return points_balance;
    }

    public double getPointsEarned() {
        return points_earned;
    }
}
