/*
 * Creates a redemption by POSTing form parameters to the redemptions endpoint and parses the JSON
 * reply as RedeemInfo. The construction and signing steps match the check-in request: client and
 * hash go into the query, and the headers carry authorization, x-pch-hash and a digest over the
 * URL and the body. A successful parse also sets the application's check-in dirty flag before the
 * result reaches the listener.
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
import com.google.gson.reflect.TypeToken;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.RedeemInfo;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GalberiaRedemptionRequest<T> extends Request<T> {

	protected Response.Listener<T> mSuccessListener = null;
	protected Map<String, String> params = null;
	protected Context context = null;

	private static final String PARAM_X_PCH_HEADER = "x-pch-digest",
			PARAM_CLIENT_ID = "client", PARAM_HASH = "hash",
			PARAM_X_PCH_HASH = "x-pch-hash";
	protected static final String Param_Authorization = "Authorization";
	protected final Gson mGson;
	private String epochTime;

	public GalberiaRedemptionRequest(Context context, Map<String, String> params,
			Response.Listener<T> successListener,
			Response.ErrorListener errorListener, String epoch) {
		// Always a POST to the ApiHandler redemption URL; getDetailedUrl is static so it can run
		// inside the super call.
		super(com.android.volley.Request.Method.POST, getDetailedUrl(ApiHandler.getInstance().getApiRedemptionsCreate(), epoch),
				errorListener);
		this.context = context;
		this.params = params;
		this.mSuccessListener = successListener;
		epochTime = epoch;
		mGson = new Gson();
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(context
				.getResources().getInteger(R.integer.api_timeout), context
				.getResources().getInteger(R.integer.api_max_retries), 1.0f);
		setRetryPolicy(retryPolicy);
	}

	public static String getDetailedUrl(String url, String epoch) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication
				.getAppliation().getHMacClientId()));
		params.add(new BasicNameValuePair(PARAM_HASH, epoch));

		return Util.getUrlWithParams(url, params);
	}

	@Override
	protected void deliverResponse(T response) {
		if (mSuccessListener != null)
			mSuccessListener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = Util.addAnalyticHeader(null);
		String digestSignature = null;
		try {
			headers.put(Param_Authorization, GalberiaApplication.getAppliation()
					.getAuthToken());
			// The signed URL is built from the API_Redemptions_create endpoint resource. When
			// params are null or empty, an empty string is signed instead of calling getBody,
			// which in that case gives Volley no body.
			digestSignature = Util
					.getXPCHSignature(
							getDetailedUrl(GalberiaApplication.getAppliation()
									.getEndPoint(R.string.API_Redemptions_create), epochTime),
							params != null && params.size() > 0 ? new String(
									getBody(), "UTF-8") : "");
			String pchHash = Util.getMD5(GalberiaApplication.getAppliation()
					.getHMacSecretId() + "" + epochTime);
			headers.put(PARAM_X_PCH_HASH, pchHash);
		} catch (Exception ex) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				ex.printStackTrace();
			}
		}
		// Set after the try, so x-pch-digest is present even when signing failed, then as null.
		headers.put(PARAM_X_PCH_HEADER, digestSignature);
		return headers;
	}

	@Override
	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public Priority getPriority() {
		return Priority.HIGH;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// Deserialised as RedeemInfo regardless of T.
			T redeemInfo = mGson.fromJson(json,
					new TypeToken<RedeemInfo>() {
					}.getType());
			// Reached only after parsing succeeded; it sets the same dirty flag the check-in
			// request sets, while a failed parse skips it and returns ParseError.
			GalberiaApplication.getAppliation().setCheckinDirty(true);
			return Response.success(redeemInfo,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
			return Response.error(new ParseError(e));
		}
	}

}
