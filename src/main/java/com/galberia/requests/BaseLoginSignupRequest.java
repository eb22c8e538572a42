package com.galberia.requests;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.models.User;
import com.galberia.services.CacheOnApp;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.JSONParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Common part of the requests that sign a user in, sign one up or refresh the signed-in user.
 * Subclasses fill context, params and onSuccess, build the URL and headers, and parse the body
 * with saveUser.
 */
public abstract class BaseLoginSignupRequest<T> extends Request<T> {

	private static final String PARAM_GCM_TOKEN = "gcm_token";

	protected Context context = null;
	protected Map<String, String> params = null;
	protected Response.Listener<T> onSuccess = null;

	public BaseLoginSignupRequest(int method, String url, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
	}

	@Override
	protected void deliverResponse(T response) {
		if (onSuccess != null) {
			onSuccess.onResponse(response);
		}
	}

	/**
	 * Parses the user from the body and saves it as the signed-in user with the given login type.
	 * When the answer is for the user already signed in (a refresh), what it does not carry (tokens,
	 * Facebook ids, last check-in) is kept; otherwise the user is saved as freshly signed in. Runs
	 * on Volley's network thread; a body that is not a user throws, and the caller turns that into
	 * a ParseError.
	 */
	@SuppressWarnings("unchecked")
	protected <U> U saveUser(String jsonString, User.LoginType loginType) {
		User user = JSONParser.getLogindUser(jsonString);
		if (user != null) {
			User currentUser = GalberiaApplication.getAppliation().getCurrentUser();
			if (currentUser != null && currentUser.getUserId() != null
					&& currentUser.getUserId().equals(user.getUserId())) {
				User.saveUpdatedUser(user, loginType);
			} else {
				User.saveUser(user, loginType, null, null);
			}
		}
		return (U) user;
	}

	/**
	 * Sends the device's push token to the user record once the user has an auth token. With no
	 * token yet, the token is put on hold: GetUserRequest sends it with the next user refresh.
	 */
	protected void updateGcmTokenOnGalberiaServer(String gcmRegId, User user) {
		try {
			if (user == null || user.getAuthToken() == null) {
				return;
			}
			if (TextUtils.isEmpty(gcmRegId)) {
				DeviceResourceHandler.getInstance(context).addToSharedPref("IS_GCM_TOKEN_HOLD", true);
				return;
			}
			// Set back to true by UpdateUserRequest once the server has the token.
			CacheOnApp.getInstance().cache(false, "IS_SERVER_UPDATED");
			HashMap<String, String> lParams = new HashMap<String, String>();
			UpdateUserRequest.putParamInMap(PARAM_GCM_TOKEN, gcmRegId, lParams);
			UpdateUserRequest<Object> request = new UpdateUserRequest<Object>(context, lParams, null, null,
					String.valueOf(System.currentTimeMillis()), null);
			MyVolley.getRequestQueue().add(request);
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
	}

	/**
	 * Hook called after a successful sign-in or sign-up, for beacon tracking of the signed-in
	 * user. The beacon vendor's SDK is not part of this project, so nothing is tracked here;
	 * an app can override it.
	 */
	protected void trackIbeacon() {
	}
}
