/*
 * Builds the signed Volley POST for the two steps of checking a migrated user: asking for a
 * verification code and checking the code typed back. The constructor picks the path from
 * requestType, adds the client id and epochTime as query pairs through getDetailedUrl, and reads
 * timeout and retries from resources. getHeaders later signs a URL rebuilt from the end point of
 * apiPath together with the form body that getParams yields. The reply body goes to the listener
 * as a plain string.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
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
 * Verification of a migrated user. REQUEST_SEND_CODE (1) asks the server to send a verification
 * code by the user's verification mode (email or phone); REQUEST_VALIDATE_CODE (2) checks the code
 * the user typed. The body is handed back as a raw String; a refused code answers with a JSON
 * object holding an "errors" string.
 */
public class ValidateMigratedUserRequest extends StringRequest {

	public static final int REQUEST_SEND_CODE = 1;
	public static final int REQUEST_VALIDATE_CODE = 2;

	public static final String API_Send_Verification_Code = "/api/v1/users/send_verification_code";
	public static final String API_Validate_Verification_Code = "/api/v1/users/validate_verification_code";

	private static final String Param_Verification_Code = "verification_code";
	private static final String Param_Verification_Mode = "verification_mode";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String Param_Authorization = "Authorization";

	private Response.Listener<String> onSuccess;
	private String verificationCode;
	private String verificationMode;
	/**
	 * Kept because getHeaders rebuilds the signed URL after construction, when requestType is no
	 * longer at hand.
	 */
	private String apiPath;
	/**
	 * The same value feeds the URL's hash pair and the x-pch-hash MD5, so one request must use one
	 * epochTime throughout.
	 */
	private String epochTime;

	public ValidateMigratedUserRequest(Context context, String verificationCode, String verificationMode,
			Response.Listener<String> listener, Response.ErrorListener errorListener, String epochTime,
			int requestType) {
		// Static helpers are used because super must run first, before any field is set.
		super(Method.POST, getDetailedUrl(AppSpecificConstatnts.getBaseApi() + getApiPath(requestType), epochTime),
				listener, errorListener);
		this.onSuccess = listener;
		this.verificationCode = verificationCode;
		this.verificationMode = verificationMode;
		this.apiPath = getApiPath(requestType);
		this.epochTime = epochTime;
		// Timeout and retry count come from integer resources; the backoff multiplier stays at
		// Volley's default.
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				context.getResources().getInteger(R.integer.api_max_retries), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * REQUEST_VALIDATE_CODE checks a code; any other value sends one.
	 */
	private static String getApiPath(int requestType) {
		return requestType == REQUEST_VALIDATE_CODE ? API_Validate_Verification_Code : API_Send_Verification_Code;
	}

	public static String getDetailedUrl(String url, String epochTime) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
		// The hash pair carries the epoch time itself; hashing happens only in the headers.
		params.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(url, params);
	}

	@Override
	protected void deliverResponse(String response) {
		// A null listener is allowed, and the body is then dropped.
		if (onSuccess != null) {
			onSuccess.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		// Starts from the analytics headers, which are built without an existing map.
		Map<String, String> headers = Util.addAnalyticHeader(null);
		String xPchDigest = null;
		try {
			headers.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
			// The digest covers the URL and the form body built from getParams.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation()
					.getEndPoint(apiPath), epochTime), new String(getBody(), "UTF-8"));
			// x-pch-hash is the MD5 of the secret id with epochTime appended.
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {
			// Any failure inside the try skips whatever headers were not yet put.
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		// Put even after a failure, so the header is then sent with a null value.
		headers.put(PARAM_X_PCH_HEADER, xPchDigest);
		return headers;
	}

	/**
	 * An empty code (the send-code calls pass "") is left out of the body.
	 */
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		// For example, a send-code call with code "" and mode "email" sends only
		// verification_mode=email.
		if (verificationCode != null && verificationCode.length() > 0)
			params.put(Param_Verification_Code, verificationCode);
		if (verificationMode != null)
			params.put(Param_Verification_Mode, verificationMode);
		return params;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from Content-Type, and Volley falls back to ISO-8859-1 when none
			// is given.
			String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// An unsupported charset reaches the error listener as a ParseError.
			return Response.error(new ParseError(e));
		}
	}
}
