/*
 * Lists redemptions with a GET whose Authorization header is the token passed in, not the
 * application's current one. Its Volley priority is chosen by the caller. Gson parses the body
 * into the reflective Type given to the constructor, so the caller picks the result shape, for
 * example a TypeToken for a list of RedeemInfo, and T must match it. The URL, epoch query and
 * digest are built as in the other signed GETs here: by getDetailedUrl at construction, and again
 * in getHeaders against getEndPoint.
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
 * GET of the signed-in user's redemptions, with a token the caller supplies. The server answers
 * with a JSON array of RedeemInfo, parsed into the caller's type.
 */
public class RedemptionListRequest<T> extends Request<T> {

	public static final String API_Redemptions_List = "/api/v1/redemptions";

	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String Param_Authorization = "Authorization";

	private final Gson mGson;
	/**
	 * Must describe T: Gson builds whatever this type names, and the generic call in
	 * parseNetworkResponse does not check it against T.
	 */
	private final Type type;
	/**
	 * The NORMAL default is always replaced by the constructor argument.
	 */
	private Priority priority = Priority.NORMAL;
	private Response.Listener<T> listener;
	/**
	 * Captured at construction, so a later sign-in or sign-out does not change the token this
	 * request sends.
	 */
	private String authToken;
	private String epochTime;

	/**
	 * showInList is accepted like the other list requests take it; it does not change the request.
	 */
	public RedemptionListRequest(Context context, boolean showInList, String auth, Type type,
			Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority, String epochTime) {
		super(Method.GET, getDetailedUrl(AppSpecificConstatnts.getBaseApi() + API_Redemptions_List, epochTime),
				errorListener);
		this.type = type;
		this.listener = listener;
		// getPriority returns this value, and Volley orders waiting requests by it.
		this.priority = priority;
		this.authToken = auth;
		this.epochTime = epochTime;
		mGson = new Gson();
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				context.getResources().getInteger(R.integer.api_max_retries), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	public static String getDetailedUrl(String url, String epochTime) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
		params.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(url, params);
	}

	@Override
	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = Util.addAnalyticHeader(null);
		String xPchDigest = null;
		try {
			// Sends the stored token, not getAuthToken, so the caller decides which user the list
			// is for.
			headers.put(Param_Authorization, authToken);
			// A GET has no body, so the digest covers the URL and an empty string.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation()
					.getEndPoint(API_Redemptions_List), epochTime), "");
			// The epoch string here must match the one in the URL query, since both come from the
			// same field.
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		headers.put(PARAM_X_PCH_HEADER, xPchDigest);
		return headers;
	}

	@Override
	public Priority getPriority() {
		// For example, passing Priority.LOW lets HIGH and NORMAL requests waiting in the queue go
		// first.
		return priority;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// For a list type, a body of "[]" gives an empty list, while an empty body gives null,
			// which is delivered as a success.
			return Response.success(mGson.<T>fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
			// Malformed JSON or a body shaped unlike the given type throws inside Gson and is
			// reported as a ParseError.
			return Response.error(new ParseError(e));
		}
	}
}
