/*
 * Fetches the signed-in user's account data with a GET to the account endpoint and parses the
 * reply with Gson into the Type supplied by the caller. The URL carries the client id and
 * epochTime as query parameters. getHeaders signs a URL rebuilt from the endpoint resource with an
 * empty body and adds an MD5 of the HMAC secret and epochTime. The parsed object goes straight to
 * the listener.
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

public class UserAccountRequest<T> extends Request<T> {

	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";

	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";

	private final Gson mGson;
	/**
	 * The Gson target at runtime; it must describe T, because the parsed value is returned as T
	 * without a check.
	 */
	private final Type type;
	private final String Param_Authorization = "Authorization";

	private Response.Listener<T> listener;
	private String epochTime;

	public UserAccountRequest(Context context, Type type,
							  Response.Listener<T> listener, Response.ErrorListener errorListener,
							  String epochTime) {
		super(Method.GET,
				getDetailedUrl(AppSpecificConstatnts.getBaseApi()
						+ context.getString(R.string.API_User_Account),
						epochTime), errorListener);
		this.type = type;
		this.listener = listener;
		this.mGson = new Gson();
		this.epochTime = epochTime;
		setRetryPolicy(new DefaultRetryPolicy(context.getResources()
				.getInteger(R.integer.api_timeout), context.getResources()
				.getInteger(R.integer.api_max_retries),
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * Static so it can be evaluated inside the super call; it adds client and hash=epochTime to
	 * input.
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
		// When the listener is null, the parsed result is dropped.
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		// Stays null and is still added under x-pch-digest if any step below throws.
		String calculatedDigest = null;
		Map<String, String> headers = Util.addAnalyticHeader(null);
		try {
			headers.put(Param_Authorization, GalberiaApplication
					.getAppliation().getAuthToken());

			// A GET sends no body, so the signature covers the URL and an empty string.
			String contentString = "";
			String completeTargetURL = getDetailedUrl(GalberiaApplication
					.getAppliation().getEndPoint(R.string.API_User_Account),
					epochTime);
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
	protected Response<T> parseNetworkResponse(NetworkResponse response) {

		try {
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));

			// A body that is empty or the JSON literal null gives a null result, which the
			// listener receives as is.
			return Response.success(mGson.fromJson(json, type),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
			return Response.error(new ParseError(e));
		}
	}

}
