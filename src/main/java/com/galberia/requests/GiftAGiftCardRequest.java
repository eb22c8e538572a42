/*
 * Sends a Volley POST that buys a gift card for an email address, paying with a payment-method
 * nonce, card type, cardholder name and expiry date. The constructor adds the HMAC client id and
 * the caller's epoch time to the endpoint URL. getParams supplies the form body, and getHeaders
 * signs that body together with a URL rebuilt the same way, adding the auth token and an MD5 of
 * the HMAC secret plus epoch time. The reply is wrapped as a StatusCodeResult holding the raw body
 * text and HTTP status, and handed to the success listener.
 */
package com.galberia.requests;

import android.content.Context;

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
import com.galberia.utilities.StatusCodeResult;
import com.galberia.utilities.StatusCodeResultRequest;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GiftAGiftCardRequest extends StatusCodeResultRequest {
	private Response.Listener<StatusCodeResult> onSuccess = null;
	/**
	 * Keys of the form body built by getParams, plus the header key for the auth token.
	 */
	private final String Param_EMAIL_ID = "email", Param_PAYMENT_METHOD_NONCE = "transaction_token",
			Param_AMOUNT = "amount", Param_DESIGN_ID = "design_id", Param_Authorization = "Authorization",
			Param_TYPE = "type", Param_CARDHOLDER_NAME = "cardholder_name", Param_EXP_DATE = "exp_date";
	private String email, paymentMethodNonce, amount, designId, ccType, cardHolderName, expDate;
	private static final String Param_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	/**
	 * The same string goes into the URL's hash parameter and into the x-pch-hash MD5, so both are
	 * derived from one value.
	 */
	private String epochTime;
	private String xpchHeader;

	public GiftAGiftCardRequest(Context context, String email, String paymentMethodNonce, String amount,
			String ccType, String cardHolderName, String expDate, String designId,
			Response.Listener<StatusCodeResult> onSuccess, Response.ErrorListener errorListener, String epochTime) {
		// Volley needs the URL in the super call, before any field is set, which is why
		// getDetailedUrl is static; the epoch time is passed as its hash argument.
		super(Request.Method.POST, getDetailedUrl(ApiHandler.getInstance().getApiGiftAGiftCard(), epochTime),
				onSuccess, errorListener);

		this.email = email;
		this.paymentMethodNonce = paymentMethodNonce;
		this.amount = amount;
		this.designId = designId;
		this.ccType = ccType;
		this.cardHolderName = cardHolderName;
		this.expDate = expDate;
		this.epochTime = epochTime;
		this.onSuccess = onSuccess;
		// Timeout and retry count come from integer resources; with backoff multiplier 1.0 Volley
		// doubles the timeout on each retry, e.g. 5000 ms, then 10000 ms.
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				context.getResources().getInteger(R.integer.api_max_retries), 1.0f));
	}

	/**
	 * Appends client (the HMAC client id) and then hash as query parameters through
	 * Util.getUrlWithParams; getHeaders calls it again so the signed URL uses the same parameter
	 * order.
	 */
	public static String getDetailedUrl(String url, String hash) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(GiftAGiftCardRequest.Param_CLIENT_ID,
				GalberiaApplication.getAppliation().getHMacClientId()));
		params.add(new BasicNameValuePair(GiftAGiftCardRequest.PARAM_HASH, hash));
		return Util.getUrlWithParams(url, params);
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	@Override
	protected void deliverResponse(StatusCodeResult response) {
		// A null parsed result is dropped here, so neither listener is called for it.
		if (response != null) {
			onSuccess.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		String xPchSigniture = null;
		Map<String, String> headers = Util.addAnalyticHeader(null);
		try {
			headers.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
			// Volley's getBody encodes getParams, so the digest covers the exact form body sent;
			// the URL here comes from getEndPoint, not from ApiHandler as in the constructor.
			xPchSigniture = Util.getXPCHSignature(getDetailedUrl(
					GalberiaApplication.getAppliation().getEndPoint(R.string.API_Gift_A_Gift_Card), epochTime),
					new String(getBody(), "UTF-8"));
			// x-pch-hash is the MD5 of the HMAC secret id concatenated with the epoch time.
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {
			// Failures are only printed in non-release builds; the headers gathered so far are
			// still returned.
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
		// Put outside the try, so the digest key is always present, holding null if signing threw
		// before it was assigned.
		headers.put(PARAM_X_PCH_HEADER, xPchSigniture);

		return headers;
	}

	@Override
	protected Map<String, String> getParams() {

		Map<String, String> params = new HashMap<String, String>();

		params.put(Param_EMAIL_ID, this.email);
		params.put(Param_PAYMENT_METHOD_NONCE, this.paymentMethodNonce);

		params.put(Param_AMOUNT, this.amount);
		params.put(Param_DESIGN_ID, this.designId);
		params.put(Param_TYPE, this.ccType);
		params.put(Param_CARDHOLDER_NAME, this.cardHolderName);
		params.put(Param_EXP_DATE, this.expDate);

		return params;
	}

	@Override
	protected Response<StatusCodeResult> parseNetworkResponse(NetworkResponse response) {
		try {
			// The body is decoded with the charset from the response headers and kept as text
			// together with the status code, so callers can check the code themselves.
			String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

			return Response.success(new StatusCodeResult(body, response.statusCode),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// An unsupported charset or a failure building the result reaches the error listener
			// as a ParseError.
			return Response.error(new ParseError(e));
		}
	}
}
