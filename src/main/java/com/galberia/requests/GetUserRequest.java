/*
 * Fetches the logged-in user with a GET request, parses the JSON into a User with Gson, and passes
 * it to the listener as T. While parsing, if the shared-preference flag IS_GCM_TOKEN_HOLD is set,
 * it clears the flag and queues an UpdateUserRequest carrying the stored GCM_TOKEN. Headers use
 * the same scheme as the other requests: Authorization from the app, x-pch-hash, and an
 * x-pch-digest over an empty body. No retry policy is set here, so Volley's default applies, and
 * the priority is always HIGH.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.galberia.R;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.services.ApiHandler;
import com.galberia.services.CacheOnApp;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request to get user info of the logged in user
 * 
 */
public class GetUserRequest<T> extends Request<T> {

	public static final String Param_Authorization = "Authorization";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	/**
	 * Protected so subclasses can reach them. The context serves both the shared-preference access
	 * and the follow-up request.
	 */
	protected Response.Listener<T> listener = null;
	/**
	 * Must describe User or a subtype, because parseNetworkResponse casts the result to User.
	 */
	private final Type type;
	protected Context context = null;
	private String epochTime=null;
	
	
	public GetUserRequest(final Context context, final Type type,
			final Response.Listener<T> listener,
			final Response.ErrorListener errorListener,final String epochTime) {
		// Adds client and hash to the user URL from ApiHandler.
		super(Method.GET,
				getDetailedUrl(ApiHandler.getInstance().getApiUser(),epochTime), errorListener);
		this.listener = listener;
		this.context = context;
		this.epochTime = epochTime;
		this.type = type;
	}
	
	/**
	 * Get detailed url
	 * 
	 * @param URL
	 * @param epochTime
	 * @return
	 */
	public static String getDetailedUrl(final String URL, final String epochTime) {

		final List<NameValuePair> lPairs = new ArrayList<NameValuePair>();
		lPairs.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
		lPairs.add(new BasicNameValuePair(PARAM_HASH, epochTime));

		return Util.getUrlWithParams(URL, lPairs);
	}
	

	@Override
	protected void deliverResponse(final T response) {
		if (this.listener != null) {
			listener.onResponse(response);
		}

	}
	
	@Override
    public Map<String, String> getHeaders() {
		
		Map<String, String> headers = Util.addAnalyticHeader(null);
		
		String xPchDigest = null;
		try {
			// The stored app token is put as returned, with no blank check.
			headers.put(Param_Authorization,GalberiaApplication.getAppliation().getAuthToken());
			// The signature is computed over the User endpoint resource and an empty body.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(R.string.API_User),epochTime), "");
			headers.put(
					PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId()
							+ epochTime));
		} catch (Exception e) {
			if(!GalberiaApplication.getAppliation().isRelease())
			e.printStackTrace();
		}
		
		headers.put(PARAM_X_PCH_HEADER, xPchDigest);
		return headers;
	}
	
	@Override
	public Priority getPriority() {
		// Always HIGH, and there is no setter.
		return Priority.HIGH;
	}
	
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			final String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			
			final Gson gson = new Gson();
			// If Gson builds something that is not a User, the cast throws, and the catch turns it
			// into a ParseError.
			User user = (User) gson.fromJson(json, type);
			// Checked on every parse, so a held token is sent after the first successful user
			// fetch.
			if (DeviceResourceHandler.getInstance(
					this.context).getBooleanFromSharedPref(
					"IS_GCM_TOKEN_HOLD", Boolean.FALSE)) {
				// Cleared before the token is read, so a later response does not queue the update
				// again.
				DeviceResourceHandler.getInstance(this.context).addToSharedPref(
						"IS_GCM_TOKEN_HOLD", false);
								
				final String token = DeviceResourceHandler.getInstance(
						this.context).getDataFromSharedPref(
						"GCM_TOKEN");

				// Any failure inside the update is caught there, so it does not turn the user
				// response into an error.
				updatePushTokenOnGalberiaServer(token, user);
			}
			
			return Response.success((T)user,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}
	
	/**
	 * The method to update the latest device token to the Galberia server.
	 * @param token The latest device gcm token.
	 */
	protected void updatePushTokenOnGalberiaServer(final String token,final User user) {
		// Calls CacheOnApp with false and the key IS_SERVER_UPDATED before any check, so this
		// happens even when nothing is queued.
		CacheOnApp.getInstance().cache(false, "IS_SERVER_UPDATED");
		try {
			// Sends nothing unless there is a user with an auth token and a stored GCM token, and
			// the hold flag stays cleared either way.
			if (user != null && user.getAuthToken()!=null
					&& token != null) {
				final HashMap<String, String> lParams = new HashMap<String, String>();
				UpdateUserRequest.putParamInMap("gcm_token", token, lParams);
				// Passes null listeners and the current millisecond time as the epoch string, for
				// example 123 becomes "123", so the outcome is never observed here.
				final UpdateUserRequest<Object> lMyReq = new UpdateUserRequest<Object>(
						this.context, lParams, null, null, String.valueOf(System.currentTimeMillis()),null);
				// Queued on the shared Volley queue, independent of the current request.
				MyVolley.getRequestQueue().add(lMyReq);
			}

		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
	}
	
}
