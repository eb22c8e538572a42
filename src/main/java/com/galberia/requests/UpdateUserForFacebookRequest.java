/*
 * Sends a PUT to the sign-up endpoint carrying a Facebook access token and uid, a secondary email
 * and a push token, authorized by the token given to the constructor. The constructor builds the
 * URL with the client id and the caller's epochTime as query parameters. getHeaders rebuilds a URL
 * of the same form from the endpoint resource and signs it together with the form body that Volley
 * encodes from getParams. parseNetworkResponse turns the reply into a User and stores it as a
 * Facebook-upgraded login, and deliverResponse then caches the server-updated flag before passing
 * the result on.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.services.ApiHandler;
import com.galberia.services.CacheOnApp;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateUserForFacebookRequest<T> extends BaseLoginSignupRequest<T> {

	/**
	 * Query parameter names added by getDetailedUrl; the hash parameter carries epochTime, not a
	 * digest.
	 */
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";

	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String Param_Authorization = "Authorization";
	private static final String Param_Android_token = "android_token";
	private static final String Param_Secondary_email = "secondary_email";
	private static final String Param_Access_token = "access_token";
	private static final String Param_Fb_uid = "fb_uid";

	/**
	 * Volley's queue uses this value to order pending requests; it stays LOW unless setPriority
	 * changes it.
	 */
	private Priority priority = Priority.LOW;
	private String authToken = null;
	private String gcmToken = null;
	private String secondaryEmail = null;
	private String fbAccessToken = null;
	private String fbUid = null;

	/**
	 * Shared by the URL query, the signed URL in getHeaders and the x-pch-hash header, so all
	 * three carry the same value.
	 */
	private String epochTime;

	public UpdateUserForFacebookRequest(Context context, String authToken,
			String gcm_token, String secondState, String access_token,
			String fb_uid, Response.Listener<T> listener, Response.ErrorListener errorListener,
			String epochTime) {
		super(Method.PUT,
				getDetailedUrl(ApiHandler.getInstance().getApiUserSighUp(),
						epochTime), errorListener);

		this.authToken = authToken;
		this.gcmToken = gcm_token;
		this.secondaryEmail = secondState;
		this.fbAccessToken = access_token;
		this.fbUid = fb_uid;

		this.epochTime = epochTime;

		this.onSuccess = listener;
		setRetryPolicy(new DefaultRetryPolicy(context.getResources()
				.getInteger(R.integer.api_timeout), context.getResources()
				.getInteger(R.integer.api_max_retries),
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * Appends client=<HMAC client id> and hash=<epochTime> to input; it is static so it can be
	 * evaluated inside the super call, before the instance exists.
	 */
	public static String getDetailedUrl(String input, String epochTime) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String cliendIdString = GalberiaApplication.getAppliation()
				.getHMacClientId();

		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, cliendIdString));
		params.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(input, params);
	}

	@Override
	protected void deliverResponse(T response) {
		// The flag is cached before the listener runs, so a listener that reads it already sees
		// true.
		CacheOnApp.getInstance().cache(true, "IS_SERVER_UPDATED");
		super.deliverResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() {
		// If any step in the try throws, this stays null and is still put under x-pch-digest;
		// headers added before the failure are kept.
		String calculatedDigest = null;
		Map<String, String> headers = Util.addAnalyticHeader(null);
		try {
			headers.put(Param_Authorization, authToken);
			String completeTargetURL = getDetailedUrl(GalberiaApplication
					.getAppliation().getEndPoint(R.string.API_User_SignUp),
					epochTime);
			// getBody form-encodes the map from getParams, so the digest covers exactly the
			// non-null fields that getParams adds.
			String contentString = new String(getBody(), "UTF-8");
			calculatedDigest = Util.getXPCHSignature(completeTargetURL,
					contentString);
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation()
							.getHMacSecretId() + epochTime));
		} catch (Exception e) {

			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		headers.put(PARAM_X_PCH_HEADER, calculatedDigest);
		return headers;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();

		// Null fields are left out rather than sent empty; if all four are null the map is empty,
		// Volley's getBody then returns null, and the String constructor in getHeaders throws,
		// leaving the digest null.
		if (fbAccessToken != null)
			params.put(Param_Access_token, fbAccessToken);
		if (fbUid != null)
			params.put(Param_Fb_uid, fbUid);
		if (secondaryEmail != null)
			params.put(Param_Secondary_email, secondaryEmail);
		if (gcmToken != null)
			params.put(Param_Android_token, gcmToken);

		return params;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {

		try {
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));

			// Gson yields null for an empty body; only a non-null user is saved, tagged
			// FB_UPGRADED with the uid and token sent in this request.
			User user = new Gson().fromJson(json, User.class);
			if (user != null)
				User.saveUser(user, User.LoginType.FB_UPGRADED, fbUid,
						fbAccessToken);

			// The unchecked cast means T must accept a User; any exception while parsing or saving
			// becomes a ParseError for the error listener.
			return Response.success((T) user,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}
}
