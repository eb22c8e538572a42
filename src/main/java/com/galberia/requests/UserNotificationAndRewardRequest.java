/*
 * Loads the user's notifications and rewards with a signed GET and parses the reply into a
 * UserNotificationAndRewards object. The constructor takes the auth token and priority from the
 * caller and builds the URL with the client id and epochTime. getHeaders reuses that token and
 * epochTime to sign a URL rebuilt from the endpoint resource with an empty body. The Gson
 * instance, listener, priority and token are protected, so subclasses can reach them.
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
import com.galberia.models.UserNotificationAndRewards;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserNotificationAndRewardRequest<T> extends Request<T> {
	
	protected final static String Param_Authorization = "Authorization";
	private static final String Param_Qty = "qty";
	
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	
	protected final Gson mGson;
	protected Response.Listener<T> listener;
	/**
	 * NORMAL only until the constructor runs, because the constructor always overwrites it with
	 * its priority argument.
	 */
	protected Priority priority = Priority.NORMAL;
	
	/**
	 * Sent as the Authorization header exactly as passed; it is not reread from the application
	 * when the headers are built.
	 */
	protected String authToken;
	
	/**
	 * Must be the value the URL was built with, because getHeaders reuses it for the signed URL
	 * and for the x-pch-hash header.
	 */
	private String epochTime;
	
	public UserNotificationAndRewardRequest(Context context, boolean showInList, String auth, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority, String epochTime) {
		super(Request.Method.GET, getDetailedUrl(ApiHandler.getInstance().getApiUserNotificationsAndRewards(), epochTime), errorListener);
		this.priority = priority;
		this.listener = listener;
		mGson = new Gson();
		this.priority = priority;
		authToken = auth;
		
		this.epochTime = epochTime;
		setRetryPolicy(new DefaultRetryPolicy(
				context.getResources().getInteger(R.integer.api_timeout), 
				context.getResources().getInteger(R.integer.api_max_retries), 
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}
	
	public static String getDetailedUrl(String input, String epochTime) {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String cliendIdString = GalberiaApplication.getAppliation().getHMacClientId();
		
		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, cliendIdString));
		params.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(input, params);
	}
	
	@Override
	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		// Stays null and is still sent as x-pch-digest if any step below throws.
		String calculatedDigest = null;
	    Map<String, String> headers = Util.addAnalyticHeader(null);
	    try {
	    	headers.put(Param_Authorization, authToken);
	    	// A GET request, so it is signed with an empty body.
	    	String contentString = "";
			String completeTargetURL = getDetailedUrl(
					GalberiaApplication.getAppliation().getEndPoint(
							R.string.API_User_Notifications_And_Rewards),
					epochTime);
	    	calculatedDigest = Util.getXPCHSignature(completeTargetURL, contentString);
	    	// An MD5 of the HMAC secret concatenated with epochTime, sent alongside the digest.
	    	headers.put(PARAM_X_PCH_HASH, Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {

			if(!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
	    headers.put(PARAM_X_PCH_HEADER, calculatedDigest);
	    return headers;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			
			// Always parses to UserNotificationAndRewards whatever T is, so the unchecked cast
			// only holds when T is that class or a supertype; a mismatch shows up where the
			// listener uses the value, not here.
			return Response.success((T) mGson.fromJson(json, UserNotificationAndRewards.class), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if(!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
			return Response.error(new ParseError(e));
		}
	}
	
	public void setPriority(Priority priority) {
		this.priority = priority;
	}
}
