package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.models.Card;
import com.galberia.services.JSONParser;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * GET of the business's card accounts for the client key in the query string. The server answers
 * with a JSON array of cards, each holding its "locations" and "redeemables". The first card
 * becomes the application's current card.
 */
public class CardAccountsRequest<T> extends Request<T> {

	public static final String API_Card_Accounts = "/api/v1/card_accounts";

	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String Param_Authorization = "Authorization";

	private Response.Listener<T> listener;
	private String epochTime;

	public CardAccountsRequest(Context context, Response.Listener<T> listener, Response.ErrorListener errorListener,
			String epochTime) {
		super(Method.GET, getDetailedUrl(AppSpecificConstatnts.getBaseApi() + API_Card_Accounts, epochTime),
				errorListener);
		this.listener = listener;
		this.epochTime = epochTime;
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
			// The card is also loaded before anyone signs in; the token is sent only when there is
			// one.
			String authToken = GalberiaApplication.getAppliation().getAuthToken();
			if (authToken != null && authToken.trim().length() != 0) {
				headers.put(Param_Authorization, authToken);
			}
			// A GET has no body, so the digest covers the URL and an empty string.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation()
					.getEndPoint(API_Card_Accounts), epochTime), "");
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		headers.put(PARAM_X_PCH_HEADER, xPchDigest);
		return headers;
	}

	/**
	 * The cards are parsed into an ArrayList of Card, so T must be ArrayList of Card or a
	 * supertype. The first card's delivery polygons are built and the card is made current before
	 * the listener runs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			ArrayList<Card> cards = JSONParser.ParseBusinessCard(json);
			if (cards != null && cards.size() > 0) {
				Card card = cards.get(0);
				if (card.getBusinessLocation() != null) {
					JSONParser.refactorLatLong(card.getBusinessLocation());
				}
				GalberiaApplication.getAppliation().setCurrentCard(card);
			}
			return Response.success((T) cards, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
			return Response.error(new ParseError(e));
		}
	}
}
