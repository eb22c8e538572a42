package com.galberia.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.base.GalberiaFeedbackActivity;
import com.galberia.constants.Constants;
import com.galberia.models.CheckinDetails;
import com.galberia.models.User;
import com.galberia.requests.GalberiaRequest;
import com.galberia.services.ApiHandler;

import java.util.HashMap;

/**
 * Sends the user's feedback on their last check-in to the loyalty server: the message, whether it
 * may be republished, the Facebook post it was shared in, and the rating the feedback screen
 * saved (Constants.SHARED_PREFS_RATINGS_VALUE), which is used up once the feedback is sent. Media
 * is not sent here; the feedback screen queues it for upload afterwards.
 */
public class MessageShare {

	private static final String PARAM_CHECKIN_ID = "checkin_id";
	private static final String PARAM_MESSAGE = "message";
	private static final String PARAM_REPUBLISHABLE = "republishable";
	private static final String PARAM_FACEBOOK_POST_ID = "facebook_post_id";
	private static final String PARAM_RATING = "rating";

	/**
	 * Outcome of shareMessage, delivered on the main thread.
	 */
	public interface OnMessageShared {
		void messageSharingFailed();

		void messageSharedSuccessfully();
	}

	private final Context context;
	private OnMessageShared onMessageShared;

	public MessageShare(Context context) {
		this.context = context;
	}

	public void setOnMessageSharedListener(OnMessageShared onMessageShared) {
		this.onMessageShared = onMessageShared;
	}

	/**
	 * Posts the feedback. Without a network, or without a check-in to attach it to, it fails at
	 * once. The content type tells what the user attached; only the text and rating go in this
	 * call.
	 */
	public void shareMessage(String message, int makePublic, String facebookPostId,
			GalberiaFeedbackActivity.ContentType contentType) {
		String checkinId = getLastCheckinId();
		if (!Util.hasInternetAccess(context) || checkinId == null) {
			failed();
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_CHECKIN_ID, checkinId);
		params.put(PARAM_MESSAGE, message == null ? "" : message);
		params.put(PARAM_REPUBLISHABLE, String.valueOf(makePublic));
		if (!TextUtils.isEmpty(facebookPostId)) {
			params.put(PARAM_FACEBOOK_POST_ID, facebookPostId);
		}
		final SharedPreferences ratingsPrefs = context.getSharedPreferences(Constants.SHARED_PREFS_RATINGS, Context.MODE_PRIVATE);
		String rating = ratingsPrefs.getString(Constants.SHARED_PREFS_RATINGS_VALUE, null);
		if (!TextUtils.isEmpty(rating)) {
			params.put(PARAM_RATING, rating);
		}

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The rating went with this feedback; a later one is unrated until the user rates it.
				ratingsPrefs.edit().remove(Constants.SHARED_PREFS_RATINGS_VALUE).apply();
				if (onMessageShared != null) {
					onMessageShared.messageSharedSuccessfully();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (!GalberiaApplication.getAppliation().isRelease())
					error.printStackTrace();
				failed();
			}
		};
		MyVolley.getRequestQueue().add(new GalberiaRequest(Request.Method.POST,
				ApiHandler.getInstance().getApiUserFeedback(), String.valueOf(System.currentTimeMillis()),
				params, listener, errorListener));
	}

	private String getLastCheckinId() {
		User user = GalberiaApplication.getAppliation().getCurrentUser();
		CheckinDetails lastCheckin = user != null ? user.getLastCheckinDetails() : null;
		return lastCheckin != null ? lastCheckin.getCheckinId() : null;
	}

	private void failed() {
		if (onMessageShared != null) {
			onMessageShared.messageSharingFailed();
		}
	}
}
