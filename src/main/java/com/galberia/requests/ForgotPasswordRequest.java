/*
 * Sends a POST carrying one email address to the forgot-password endpoint and signs it with the
 * app's HMAC client id, its HMAC secret and a caller-supplied epoch time. The constructor builds
 * the signed URL once. Volley later calls getParams through getBody, and getHeaders, which signs
 * that same encoded body. Both successful responses and errors pass their headers to
 * ShapeNetworkUtils.parseResponseHeaders with the app's API guard before any listener sees them.
 * The raw response text is handed back as T.
 */
package com.galberia.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.ShapeNetworkUtils;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request to ForgotPassword registered user
 * 
 */
public class ForgotPasswordRequest<T> extends
		Request<T> {
	
	private String email=null;	
	/**
	 * Stored because getHeaders runs long after the constructor, and it must reuse the same value
	 * that went into the URL's hash parameter and into the x-pch-hash MD5.
	 */
	private String epochTime = null;
	private Response.Listener<T> onSuccess = null;
	
	private final String Param_EMAIL_ID = "email";
	private final String Param_Authorization = "Authorization";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	
	public ForgotPasswordRequest(final String email,
			final Response.Listener<T> successListener,
			final Response.ErrorListener errorListener,String epochTime) {
		// super must be called first, so the URL comes from the static getDetailedUrl, which reads
		// no instance fields.
		super(Method.POST, getDetailedUrl(ApiHandler.getInstance().getApiUserForgotPassword(),epochTime), errorListener);
		this.email=email;
		this.epochTime = epochTime;
		onSuccess=successListener;
		// The timeout and the retry count come from integer resources, and the backoff uses
		// Volley's default multiplier.
		setRetryPolicy(new DefaultRetryPolicy(GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_timeout),
	        	GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_max_retries), 
	            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}
	
	/**
	 * Overrided deliverError method to use shape guard
	 */
	@Override
	public void deliverError(VolleyError error) {
		// A null error skips the guard parsing but is still forwarded to super.
		if (error != null)
			ShapeNetworkUtils.parseResponseHeaders(
					error.networkResponse,
					GalberiaApplication
							.getAppliation()
							.getApiGuard());
		super.deliverError(error);
	}
	
	/**
	 * Get detailed url
	 * 
	 * @param URL
	 * @param epochTime
	 * @return
	 */
	public static String getDetailedUrl(final String URL, final String epochTime) {

		// The pairs are added in this order, client then hash. With epoch time "123", the URL
		// gains client set to the HMAC client id and hash set to "123".
		final List<NameValuePair> lPairs = new ArrayList<NameValuePair>();
		lPairs.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
		lPairs.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(URL, lPairs);
	}

	@Override
	protected void deliverResponse(final T response) {
		// Null responses are dropped, so onSuccess is never called with null.
		if(response != null){
			this.onSuccess.onResponse(response);
		}

	}

	@Override
    public Map<String, String> getHeaders() {
		Map<String, String> headers = Util.addAnalyticHeader(null);
		
		// Stays null if any step in the try throws, and it is still written under x-pch-digest
		// below.
		String xPchDigest = null;
		try {
			headers.put(Param_Authorization,GalberiaApplication.getAppliation().getAuthToken());
			// getBody encodes the map from getParams, so the signature covers the same bytes that
			// are sent.
			String body = new String(getBody(), "UTF-8");
			// The signed URL is rebuilt from getEndPoint for the forgot-password string resource,
			// with the same client and hash parameters.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication
					.getAppliation().getEndPoint(R.string.API_User_ForgotPassword),epochTime), body);
			// Add x-pch-hash
			headers.put(
					PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation()
							.getHMacSecretId() + epochTime));
		} catch (Exception e) {
			// Failures are swallowed and printed only in non-release builds, and any headers put
			// before the failure remain.
			if(!GalberiaApplication.getAppliation().isRelease())
			e.printStackTrace();
		}
		// Sits outside the try so the x-pch-digest key is present even when signing failed.
		headers.put(PARAM_X_PCH_HEADER, xPchDigest);
		// start code for shape guard
		return ShapeNetworkUtils.getRequestHeaders(getDetailedUrl(
				ApiHandler.getInstance().getApiUserForgotPassword(), epochTime ),
				headers, GalberiaApplication.getAppliation().getApiGuard());

	}


	@Override
	protected Map<String, String> getParams() {
		// Only the email field is sent, and Volley form-encodes it.
		Map<String, String> params = new HashMap<String, String>();
		params.put(Param_EMAIL_ID, email);
		return params;
	}
	
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		
		try {
			String jsonString = new String(response.data,
			HttpHeaderParser.parseCharset(response.headers));
			// start code for shape guard
			ShapeNetworkUtils.parseResponseHeaders(response, GalberiaApplication
					.getAppliation().getApiGuard());
			// The decoded text is returned through an unchecked cast, so the listener receives a
			// String whatever T is declared as.
			@SuppressWarnings("unchecked")
			T result = (T) jsonString;
			return Response.success(result,
					HttpHeaderParser.parseCacheHeaders(response));
		}catch(Exception ex) {
			// Any failure, including charset decoding or guard parsing, reaches the error listener
			// as a ParseError.
			return Response.error(new ParseError(ex));
		}
	}
	
}
