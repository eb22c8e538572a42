/*
 * Signs in with email and password through a signed POST, then saves the returned user, updates
 * its GCM token on the server and starts iBeacon tracking, all while parsing the reply on Volley's
 * network thread. getParams adds fixed flags to the caller's form map. getHeaders signs that body
 * with the rebuilt URL and passes the headers through ShapeNetworkUtils with the app's API guard.
 * The guard also reads the response headers of both successful and failed replies.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.ShapeNetworkUtils;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginGalberiaRequest<T> extends BaseLoginSignupRequest<T> {
	/**
	 * Form keys; this class adds only exclude_root and gcm_token_readability and reads gcm_token,
	 * and the other keys are expected in the caller's map.
	 */
	public static final String Param_EMAIL_ID_LOGIN = "user[email]", Param_PASSWORD_LOGIN = "user[password]",
			Param_GCM_TOKEN = "user[gcm_token]", Param_GCM_TOKEN_READABILITY = "user[gcm_token_readability]",
			Param_EXCLUDE_ROOT = "user[exclude_root]", PARAM_PREFERRED_LOCALE = "user[preferred_locale]";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	/**
	 * Taken from the caller's map in getParams, which Volley runs while building the body, so it
	 * is set before parseNetworkResponse uses it; it stays null when no map was given.
	 */
	protected String gcmRegId = null;
	private String epochTime;

	public LoginGalberiaRequest(Context context, Map<String, String> params, Response.Listener<T> onSuccess,
			Response.ErrorListener errorListener, String epochTime) {

		super(Request.Method.POST, getDetailedUrl(ApiHandler.getInstance().getApiUserSignIn(), epochTime),
				errorListener);

		// Stored in base-class fields; getParams reads and extends params.
		this.context = context;
		this.params = params;
		this.onSuccess = onSuccess;
		this.epochTime = epochTime;
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				context.getResources().getInteger(R.integer.api_max_retries), 1.0f));
	}

	public static String getDetailedUrl(String url, String hash) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
		params.add(new BasicNameValuePair(PARAM_HASH, hash));
		return Util.getUrlWithParams(url, params);
	}

	@Override
	public void deliverError(VolleyError error) {
		if (error != null) {
			// error.networkResponse is passed even when it is null, as after a timeout, and the
			// error still reaches the listener afterwards.
			ShapeNetworkUtils.parseResponseHeaders(error.networkResponse,
					GalberiaApplication.getAppliation().getApiGuard());
		}
		super.deliverError(error);
	}

	@Override
	public Map<String, String> getHeaders() {
		String xPchSigniture = null;
		Map<String, String> headers = Util.addAnalyticHeader(null);
		try {
			// getBody runs getParams, so signing the UTF-8 body here also records gcmRegId.
			xPchSigniture = Util.getXPCHSignature(getDetailedUrl(
					GalberiaApplication.getAppliation().getEndPoint(R.string.API_User_SignIn), epochTime),
					new String(getBody(), "UTF-8"));
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
		headers.put(PARAM_X_PCH_HEADER, xPchSigniture);
		// The headers returned are those produced by ShapeNetworkUtils from the ApiHandler sign-in
		// URL, the headers built above and the API guard.
		return ShapeNetworkUtils.getRequestHeaders(getDetailedUrl(
				ApiHandler.getInstance().getApiUserSignIn(),
				epochTime), headers, GalberiaApplication.getAppliation().getApiGuard());
	}

	@Override
	protected Map<String, String> getParams() {
		// A null map is replaced by a new one, so the body then carries only the fixed flags.
		if (params == null) {
			params = new HashMap<String, String>();
		} else {
			gcmRegId = params.get(Param_GCM_TOKEN);
		}
		// Flags are written into the caller's own map, so it is changed in place; repeated calls
		// write the same values.
		params.put(Param_EXCLUDE_ROOT, "1");

		// The readability flag is sent only when the doShowBadges boolean resource is true.
		if (GalberiaApplication.getAppliation().getResources().getBoolean(R.bool.doShowBadges)) {
			params.put(Param_GCM_TOKEN_READABILITY, "1");
		}

		return params;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// Any exception from saving, the GCM update, tracking or header parsing becomes a
			// ParseError, so the listener sees an error even when the server accepted the login.
			User user = saveUser(jsonString, User.LoginType.GALBERIA);
			updateGcmTokenOnGalberiaServer(gcmRegId, user);
			trackIbeacon();
			ShapeNetworkUtils.parseResponseHeaders(response, GalberiaApplication.getAppliation().getApiGuard());
			// Unchecked cast: T must be User or a supertype, or the listener fails with a
			// ClassCastException.
			return Response.success((T) user, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}
}
