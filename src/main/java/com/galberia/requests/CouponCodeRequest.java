/*
 * Sends a coupon code as a form-encoded POST and returns the response body unparsed. getParams
 * supplies the single "code" field, and Volley's default getBody encodes it. getHeaders calls
 * getBody itself, so the digest covers the same bytes that are posted, together with the coupon
 * URL and its epoch query. The retry settings are read through the application object rather than
 * a passed Context, so the constructor needs no Context.
 */
package com.galberia.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * POST of a promotional coupon code for the signed-in user. The body is handed back as a raw
 * String; the server answers with a JSON array of messages, e.g. ["Coupon applied"], and with the
 * same shape on a refused code.
 */
public class CouponCodeRequest<T> extends Request<T> {

	public static final String API_Coupon_Codes = "/api/v1/coupon_codes";

	private static final String Param_Code = "code";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String Param_Authorization = "Authorization";

	private Response.Listener<T> onSuccess;
	private String couponCode;
	private String epochTime;

	public CouponCodeRequest(String couponCode, Response.Listener<T> successListener,
			Response.ErrorListener errorListener, String epochTime) {
		// The client id and epoch go in the query string even though this is a POST; only the code
		// travels in the body.
		super(Method.POST, getDetailedUrl(AppSpecificConstatnts.getBaseApi() + API_Coupon_Codes, epochTime),
				errorListener);
		this.couponCode = couponCode;
		this.onSuccess = successListener;
		this.epochTime = epochTime;
		// The resources come from the application object, which must already exist when the
		// request is built.
		setRetryPolicy(new DefaultRetryPolicy(
				GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_timeout),
				GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_max_retries),
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	public static String getDetailedUrl(String url, String epochTime) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
		params.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(url, params);
	}

	@Override
	protected void deliverResponse(T response) {
		// A null response is dropped without calling the listener; an empty body still becomes ""
		// in parseNetworkResponse and is delivered.
		if (response != null && onSuccess != null) {
			onSuccess.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = Util.addAnalyticHeader(null);
		String xPchDigest = null;
		try {
			// The token is read at send time, so it is the one current when Volley sends the
			// request.
			headers.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
			// The digest covers the URL and the form body built from getParams.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation()
					.getEndPoint(API_Coupon_Codes), epochTime), new String(getBody(), "UTF-8"));
			// This hash uses only the secret id and the epoch, not the body, so it stays the same
			// for any code sent with the same epoch.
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
	protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		// Volley encodes this map as application/x-www-form-urlencoded in UTF-8 by default; for
		// example, the code "SAVE 10" is posted as code=SAVE+10.
		params.put(Param_Code, couponCode);
		return params;
	}

	/**
	 * The body is returned as a raw String, so T must be String or a supertype.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// The body is left as raw JSON text, so callers parse the message array themselves, on
			// success and on a refused code alike.
			return Response.success((T) jsonString, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// An unsupported charset name is the usual way to land here; it is reported as a
			// ParseError without printing a stack trace.
			return Response.error(new ParseError(e));
		}
	}
}
