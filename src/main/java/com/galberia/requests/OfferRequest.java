/*
 * Loads the user's rewards as a list of UserReward through an authenticated, uncached GET. The
 * constructor builds the offers URL with the client id and epochTime. getHeaders signs a URL
 * rebuilt from the rewards endpoint and sends an MD5 of the secret id joined to epochTime.
 * parseNetworkResponse decodes the JSON array with Gson, and deliverResponse gives it to the
 * listener when one is set.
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
import com.galberia.models.UserReward;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OfferRequest<T> extends Request<T> {

  protected static final String Param_Authorization = "Authorization";
  /**
   * Created once in the constructor and reused when parsing.
   */
  protected final Gson mGson;
  /**
   * May be null; in that case a parsed result is dropped without notice.
   */
  protected Response.Listener<T> mSuccessListener;
  private String epochTime;

  private static final String PARAM_HASH = "hash";
  private static final String PARAM_CLIENT_ID = "client";
  private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
  private static final String PARAM_X_PCH_HASH = "x-pch-hash";

  public OfferRequest(Context context, Response.Listener<T> listener, Response.ErrorListener errorListener, String epochTime) {
    // The query URL is built from the offers address, while getHeaders signs one built from the
    // rewards endpoint resource.
    super(Method.GET, getDetailedUrl(ApiHandler.getInstance().getApiUserOffers(), epochTime), errorListener);
    this.mSuccessListener = listener;
    this.epochTime = epochTime;
    mGson = new Gson();
    // Each call goes to the network, and the cache entry made while parsing is not kept.
    setShouldCache(false);
    setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
        context.getResources().getInteger(R.integer.api_max_retries), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  /**
   * Appends "client" and then "hash" carrying epochTime; getHeaders calls it again to get the
   * signed string.
   */
  public static String getDetailedUrl(String urlString, String epochTime) {
    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    parameters.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
    parameters.add(new BasicNameValuePair(PARAM_HASH, epochTime));
    return Util.getUrlWithParams(urlString, parameters);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
      // The anonymous subclass captures List<UserReward> at runtime so that Gson can build the
      // element objects.
      Type collectionType = new TypeToken<List<UserReward>>() {
      }.getType();
      // Cast without a check: callers must pick a T that holds a List<UserReward>. An empty body
      // parses to null and is still delivered as a success.
      return Response.success((T) mGson.fromJson(json, collectionType), HttpHeaderParser.parseCacheHeaders(response));
    } catch (Exception e) {
      if(!GalberiaApplication.getAppliation().isRelease())
        e.printStackTrace();
      // Any parse or charset exception reaches the error listener as a ParseError.
      return Response.error(new ParseError(e));
    }
  }

  @Override
  protected void deliverResponse(T response) {
    if (mSuccessListener != null)
      mSuccessListener.onResponse(response);
  }

  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = Util.addAnalyticHeader(null);
    String signature = null;

    try {
      headers.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
      // Signs the rewards endpoint URL with an empty body string, since the GET sends none.
      signature = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(R.string.API_User_Rewards), epochTime), "");
      // MD5 of the secret id followed directly by epochTime.
      headers.put(PARAM_X_PCH_HASH, Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
    } catch (Exception e) {
      if (!GalberiaApplication.getAppliation().isRelease())
        e.printStackTrace();
    }

    // Outside the try, so this header is set on every call, even after a failure above.
    headers.put(PARAM_X_PCH_HEADER, signature);

    return headers;
  }

  @Override
  public Priority getPriority() {
    // Always HIGH: served before NORMAL and LOW requests in the queue.
    return Priority.HIGH;
  }
}
