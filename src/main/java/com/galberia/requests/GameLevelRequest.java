/*
 * Fetches game level info with a GET request to the base API plus the level path. It parses the
 * JSON reply with Gson into the Type the caller supplies and passes it to the listener. The
 * request is signed the same way as the other requests: client and hash query parameters,
 * Authorization, x-pch-hash, and an x-pch-digest computed over an empty body. The queue reads the
 * priority through getPriority, and setPriority can change it.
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
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request to get game level info from server
 * 
 * 
 */
public class GameLevelRequest<T> extends Request<T> {

	private static final String PARAM_HASH = "hash";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String Param_Authorization = "Authorization";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	/**
	 * The NORMAL default is replaced by the constructor's argument.
	 */
	private Priority priority = Priority.NORMAL;
	private Response.Listener<T> listener;
	private final Gson mGson;
	/**
	 * The target type for Gson. The parsed object is returned as T without a check.
	 */
	private Type type;
	private String epochTime=null;

	public GameLevelRequest(final Context context, final boolean isversion,
			final Type type,
			final Response.Listener<T> listener, final Response.ErrorListener errorListener,
			final Priority priority, final String epochTime) {
		// The URL is built statically before any field exists.
		super(Method.GET, getDetailedUrl(getGameLevelInfo(context),epochTime), errorListener);
		this.priority = priority;
		this.listener = listener;
		mGson = new Gson();
		this.priority = priority;
		this.type = type;
		this.epochTime = epochTime;
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				context.getResources().getInteger(R.integer.api_max_retries), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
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
	
	/**
	 * gets the game level info url
	 * 
	 * @param context
	 * @return
	 */
	private static String getGameLevelInfo(final Context context) {
		// A plain concatenation with no separator added, so the resource string supplies the path
		// exactly as it must be joined.
		return AppSpecificConstatnts.getBaseApi() + context.getString(R.string.API_Gaming_Level);
	}

	@Override
	protected void deliverResponse(final T response) {
		// Gson yields null for an empty body, and that null still reaches the listener.
		if (listener != null) {
			listener.onResponse(response);
		}

	}
	
	@Override
    public Map<String, String> getHeaders() {
		Map<String, String> headers = Util.addAnalyticHeader(null);
		
		String xPchDigest = null;
		try {
			headers.put(Param_Authorization,GalberiaApplication.getAppliation().getAuthToken());
			// A GET carries no body, so the digest is computed over an empty string.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(R.string.API_Gaming_Level), epochTime), "");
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
		return priority;
	}
	
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(
					response.data,
					HttpHeaderParser.parseCharset(response.headers));

			// Malformed JSON throws inside fromJson and becomes a ParseError below.
			return Response.success(
					mGson.fromJson(json, type),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if(!GalberiaApplication.getAppliation().isRelease())
			e.printStackTrace();
			return Response.error(new ParseError(e));
		}
	}
	
	/**
	 * Replaces the value that getPriority returns.
	 */
	public void setPriority(Priority priority) {
		this.priority = priority;
	}
	
}
