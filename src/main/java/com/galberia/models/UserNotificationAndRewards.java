package com.galberia.models;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galberia.application.MyVolley;
import com.galberia.requests.NewsDeleteRequest;
import com.galberia.requests.UserNotificationAndRewardRequest;

import java.util.ArrayList;

/**
 * The user's news messages, offers, the card's redeemables and the badges earned, answered
 * together by the notifications-and-rewards endpoint.
 */
public class UserNotificationAndRewards {

    /** A badge the user earned by completing a challenge. */
    public static class Badge {

        private int challenge_campaign_id;

        /**
         * @return the id of the completed challenge (Challenge.getChallengeId)
         */
        public int getChallengeCampaignId() {
            return challenge_campaign_id;
        }
    }

    private ArrayList<UserNotification> notifications;
    private ArrayList<UserReward> rewards;
    private ArrayList<RedeemableItem> redeemables;
    private ArrayList<Badge> badges;

    /**
     * Queues the request for the user's news, offers and badges, signed with the given auth
     * token, and returns it so the caller can cancel it.
     */
    public static UserNotificationAndRewardRequest<UserNotificationAndRewards> getNewsOffersAndRewards(
            Context context, String authToken, Response.Listener<UserNotificationAndRewards> listener,
            Response.ErrorListener errorListener) {
        UserNotificationAndRewardRequest<UserNotificationAndRewards> request =
                new UserNotificationAndRewardRequest<UserNotificationAndRewards>(context, true, authToken,
                        listener, errorListener, Request.Priority.NORMAL, String.valueOf(System.currentTimeMillis()));
        MyVolley.getRequestQueue().add(request);
        return request;
    }

    /**
     * Queues the deletion of one news message. Either listener may be null.
     */
    public static void deleteNews(Context context, String notificationId, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        MyVolley.getRequestQueue().add(new NewsDeleteRequest(context, notificationId, listener, errorListener,
                String.valueOf(System.currentTimeMillis())));
    }

    public ArrayList<UserNotification> getUserNotificationList() {
        return notifications;
    }

    public ArrayList<UserReward> getRewardList() {
        return rewards;
    }

    public ArrayList<RedeemableItem> getRedeemables() {
        return redeemables;
    }

    public ArrayList<Badge> getBadgesList() {
        return badges;
    }
}
