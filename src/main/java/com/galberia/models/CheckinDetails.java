package com.galberia.models;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.requests.GalberiaRequest;
import com.galberia.requests.GetReferFriendRequest;
import com.galberia.requests.UpdateFeedbackRequest;
import com.galberia.services.ApiHandler;
import com.galberia.services.CacheOnApp;
import com.galberia.services.JSONParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A check-in (visit or points earned) of the user, as answered by the check-ins endpoint or
 * carried by a transaction push. It is passed in intents and saved with Serializer.
 */
public class CheckinDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How a punch was earned, when it was not an ordinary visit. */
    public enum CheckinStatus {
        REFERRAL, GIFT
    }

    private static final String PARAM_CHECKIN_ID = "checkin_id";
    private static final String PARAM_MESSAGE = "message";
    private static final String PARAM_REPUBLISHABLE = "republishable";
    private static final String PARAM_FACEBOOK_POST_ID = "facebook_post_id";
    private static final String PARAM_PHOTO_URL = "photo_url";
    private static final String PARAM_VIDEO_URL = "video_url";

    private String checkin_id;
    private String user_id;
    private String location_id;
    private CheckinStatus checkin_status;
    private int points_earned;
    /** Points of this check-in still available for redemption. */
    private int points_available;
    /** True while the amount of the check-in still has to be confirmed. */
    private boolean checkin_amount_pending;
    private String pending_checkin_message;
    /** Message of the push that announced the check-in. */
    private String payload_message;
    private String survey_url;
    /** Whether this is the user's first check-in. */
    private boolean first_galberia;
    /** Whether the feedback screen asks for a rating, and on how many stars. */
    private boolean rating_allowed;
    private int max_rating;
    /**
     * Whether the server created the check-in. Stays true when the answer does not say otherwise.
     */
    private boolean creation_status = true;

    /**
     * Fetches the user's check-ins. The raw answer is cached under FILE_User_Checkins for offline
     * use and the application's check-in state is marked clean; the listener gets the list in
     * reverse server order (see JSONParser.getCheckins), or null when it cannot be parsed.
     */
    public static void getCheckins(Context context, final Response.Listener<ArrayList<CheckinDetails>> listener,
                                   Response.ErrorListener errorListener) {
        Response.Listener<String> onResponse = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CacheOnApp.getInstance().cache(response, AppSpecificConstatnts.FILE_User_Checkins);
                GalberiaApplication.getAppliation().setCheckinDirty(false);
                if (listener != null) {
                    listener.onResponse(JSONParser.getCheckins(response));
                }
            }
        };
        MyVolley.getRequestQueue().add(new GalberiaRequest(Request.Method.GET,
                ApiHandler.getInstance().getApiUserCheckins(), String.valueOf(System.currentTimeMillis()),
                onResponse, errorListener));
    }

    /**
     * Fetches the friends referred through the given check-in; the listener gets the raw JSON
     * (a list of users, see JSONParser.getRefferedUsers).
     */
    public static void getRefferalFriends(Context context, String checkinId, Response.Listener<String> listener,
                                          Response.ErrorListener errorListener) {
        MyVolley.getRequestQueue().add(new GetReferFriendRequest(context, true, checkinId,
                new TypeToken<ArrayList<User>>() {
                }.getType(), listener, errorListener, Request.Priority.HIGH,
                String.valueOf(System.currentTimeMillis())));
    }

    /**
     * Sends the feedback of a check-in: the shared message, whether it may be republished, the
     * Facebook post it was shared in and the uploaded photo or video link. Empty or null values
     * are left out. The listener gets the created feedback.
     */
    public static void updateCheckins(Context context, String checkinId, String message, String republishable,
                                      String facebookPostId, final Response.Listener<Feedback> listener,
                                      Response.ErrorListener errorListener, String photoUrl, String videoUrl) {
        HashMap<String, String> params = new HashMap<String, String>();
        putParam(PARAM_CHECKIN_ID, checkinId, params);
        putParam(PARAM_MESSAGE, message, params);
        putParam(PARAM_REPUBLISHABLE, republishable, params);
        putParam(PARAM_FACEBOOK_POST_ID, facebookPostId, params);
        putParam(PARAM_PHOTO_URL, photoUrl, params);
        putParam(PARAM_VIDEO_URL, videoUrl, params);

        Response.Listener<String> onResponse = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onResponse(new Gson().fromJson(response, Feedback.class));
                }
            }
        };
        MyVolley.getRequestQueue().add(new GalberiaRequest(Request.Method.POST,
                ApiHandler.getInstance().getApiUserFeedback(), String.valueOf(System.currentTimeMillis()),
                params, onResponse, errorListener));
    }

    /**
     * Adds the S3 link of an uploaded photo or video to the feedback of a check-in. Pass "" for
     * the one not uploaded.
     */
    public static void updateFeedbackRequestAmazon(Context context, String checkinId, String photoUrl, String videoUrl,
                                                   Response.Listener<Feedback> listener,
                                                   Response.ErrorListener errorListener) {
        MyVolley.getRequestQueue().add(new UpdateFeedbackRequest<Feedback>(context, checkinId, photoUrl, videoUrl,
                Feedback.class, listener, errorListener, Request.Priority.NORMAL,
                String.valueOf(System.currentTimeMillis())));
    }

    private static void putParam(String key, String value, HashMap<String, String> params) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    public String getCheckinId() {
        return checkin_id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getLocationId() {
        return location_id;
    }

    public CheckinStatus getChekinStatus() {
        return checkin_status;
    }

    public int getPointsEarned() {
        return points_earned;
    }

    public int getPointsAvailable() {
        return points_available;
    }

    public boolean isCheckinAmountPending() {
        return checkin_amount_pending;
    }

    public String getPendingCheckinMessage() {
        return pending_checkin_message;
    }

    public String getPayloadMessage() {
        return payload_message;
    }

    public String getSurveyUrl() {
        return survey_url;
    }

    public boolean isFirstGalberia() {
        return first_galberia;
    }

    public boolean isRatingAllowed() {
        return rating_allowed;
    }

    public int getMaxRating() {
        return max_rating;
    }

    public boolean getCreationStatus() {
        return creation_status;
    }
}
