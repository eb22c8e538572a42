/*
 * Loads the user's notification list with a signed GET and parses it with Gson into the Type
 * supplied by the caller. The headers carry the auth token passed to the constructor, a digest
 * over a URL rebuilt from the endpoint resource with an empty body, and an MD5 of the HMAC secret
 * and epochTime. deliverResponse treats the parsed value as an ArrayList before passing it to the
 * listener, so type must describe a list.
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
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserNotificationRequest<T> extends Request<T> {
	
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	
	private final Gson mGson;
	
	/**
	 * A List type works, because Gson builds an ArrayList for it; a non-list type makes the cast
	 * in deliverResponse throw ClassCastException.
	 */
	private final Type type;
	
	/**
	 * Overwritten by the constructor's priority argument.
	 */
	private Priority priority = Priority.NORMAL;
	private Response.Listener<T> listener;
	
	private static final String Param_Authorization = "Authorization";
	
	private String authToken;
	
	private String epochTime;
	
	public UserNotificationRequest(Context context, boolean showInList, String auth, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority, String epochTime) {
		super(Request.Method.GET, getDetailedUrl(ApiHandler.getInstance().getApiUserNotifications(), epochTime), errorListener);
		this.priority = priority;
		this.type = type;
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
		// A null response passes the cast; any value that is not an ArrayList throws
		// ClassCastException here during delivery.
		ArrayList list = (ArrayList) response;
		// Copied to a local so the null check and the call use the same reference.
		Response.Listener<T> listener = this.listener;
		if (listener != null) {
			listener.onResponse((T) list);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		// Stays null and is still put under x-pch-digest if any step below throws.
		String calculatedDigest = null;
	    Map<String, String> headers = Util.addAnalyticHeader(null);
	    try {
	    	headers.put(Param_Authorization, authToken);
	    	// A GET has no body, so the digest covers the URL alone.
	    	String contentString = "";
	    	String completeTargetURL = getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(
							R.string.API_User_Notifications),
							epochTime);
	    	calculatedDigest = Util.getXPCHSignature(completeTargetURL, contentString);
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
			
			// An empty body yields null from Gson; parse failures become a ParseError for the
			// error listener.
			return Response.success((T) mGson.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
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
