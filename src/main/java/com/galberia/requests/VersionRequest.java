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
import com.galberia.models.Version_Notes;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * GET of the version notes for the version of the app that is running. The server answers with
 * one Version_Notes object (note, notification style, forced or not).
 */
public class VersionRequest<T> extends Request<T> {

	public static final String API_Version_Notes = "/api/v1/version_notes";

	private static final String PARAM_VERSION = "version";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String Param_Authorization = "Authorization";

	private Response.Listener<T> listener;
	private final Gson mGson;
	private String version;
	private String epochTime;

	public VersionRequest(Context context, Response.Listener<T> listener, Response.ErrorListener errorListener,
			String epochTime) {
		super(Method.GET, getDetailedUrl(AppSpecificConstatnts.getBaseApi() + API_Version_Notes,
				getAppVersion(context), epochTime), errorListener);
		this.listener = listener;
		this.version = getAppVersion(context);
		this.epochTime = epochTime;
		mGson = new Gson();
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				context.getResources().getInteger(R.integer.api_max_retries), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * The version name of the running app, or null if the package manager cannot tell it.
	 */
	private static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pair order is version, client, hash; getHeaders signs a URL built by this same method.
	 */
	public static String getDetailedUrl(String url, String version, String epochTime) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_VERSION, version));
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
			// Version notes are also read before anyone signs in; the token is sent only when there
			// is one.
			String authToken = GalberiaApplication.getAppliation().getAuthToken();
			if (authToken != null && authToken.trim().length() != 0) {
				headers.put(Param_Authorization, authToken);
			}
			// A GET has no body, so the digest covers the URL and an empty string.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation()
					.getEndPoint(API_Version_Notes), version, epochTime), "");
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		headers.put(PARAM_X_PCH_HEADER, xPchDigest);
		return headers;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// T must be Version_Notes or a supertype.
			return Response.success((T) mGson.fromJson(json, Version_Notes.class),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
			return Response.error(new ParseError(e));
		}
	}
}
