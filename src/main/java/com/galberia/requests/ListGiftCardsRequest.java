/*
 * Fetches the user's gift cards with a signed GET and converts the JSON reply with Gson into the
 * type the caller gives. The URL carries the client id and the epoch-time hash. getHeaders adds
 * the auth token, an MD5 of the HMAC secret plus epoch time, and a digest over the rebuilt URL
 * with an empty body, since a GET sends none. The queue priority comes from the constructor and
 * can be changed later.
 */
package com.galberia.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * T must match type: Gson's result is handed on as T unchecked, so a mismatch surfaces as a
 * ClassCastException in the listener rather than as a ParseError.
 */
public class ListGiftCardsRequest<T> extends Request<T> {
	private Type type;
	private Response.Listener<T> listener = null;
	private final Gson mGson;
	private final String Param_Authorization = "Authorization";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private String epochTime;
	private Priority priority = Priority.HIGH;

	public ListGiftCardsRequest(Type type, Response.Listener<T> listener, Response.ErrorListener errorListener,
			Request.Priority priority, String epochTime) {
		// The URL is fixed in the super call, so getDetailedUrl is static and receives the epoch
		// time as its hash value.
		super(Request.Method.GET, getDetailedUrl(ApiHandler.getInstance().getApiListGiftCards(), epochTime),
				errorListener);

		this.priority = priority;
		this.type = type;
		this.listener = listener;
		mGson = new Gson();
		this.priority = priority;
		this.epochTime = epochTime;
		// Timeout and retries come from resources; multiplier 1.0 doubles the timeout on each
		// retry.
		setRetryPolicy(new DefaultRetryPolicy(
				GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_timeout),
				GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_max_retries), 1.0f));
	}

	/**
	 * Appends client then hash; getHeaders rebuilds the URL through this method so the signed
	 * query string has the same order.
	 */
	public static String getDetailedUrl(String url, String hash) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(ListGiftCardsRequest.PARAM_CLIENT_ID,
				GalberiaApplication.getAppliation().getHMacClientId()));
		params.add(new BasicNameValuePair(ListGiftCardsRequest.PARAM_HASH, hash));
		return Util.getUrlWithParams(url, params);
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	@Override
	protected void deliverResponse(T response) {
		if (listener != null)
			listener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() {

		String xPchSigniture = null;
		Map<String, String> headers = Util.addAnalyticHeader(null);
		try {
			headers.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
			xPchSigniture = Util.getXPCHSignature(getDetailedUrl(
					GalberiaApplication.getAppliation().getEndPoint(R.string.API_List_Gift_Cards_Of_User), epochTime),
					"");
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));

		} catch (Exception e) {
			// Errors are printed only in non-release builds, and whatever headers were set are
			// still returned.
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
		// Outside the try, so the digest key is always sent, holding null if signing threw.
		headers.put(PARAM_X_PCH_HEADER, xPchSigniture);
		return headers;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority p) {
		this.priority = p;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// Malformed JSON, or JSON that doesn't fit type, throws inside Gson and is returned as
			// a ParseError.
			return Response.success(mGson.fromJson(jsonString, type), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
			return Response.error(new ParseError(e));
		}
	}
}
