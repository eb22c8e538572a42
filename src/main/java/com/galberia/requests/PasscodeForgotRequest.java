/*
 * Asks the server to start the forgotten-passcode process with an authenticated POST that has no
 * form fields. The URL carries the client id and epochTime, and getHeaders signs a URL rebuilt
 * from the forgot endpoint with an empty body. It also sends an MD5 of the secret id and
 * epochTime. parseNetworkResponse returns the raw body text, and deliverResponse forwards it only
 * when it is not null.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PasscodeForgotRequest extends StringRequest {

  private static final String Param_CLIENT_ID = "client";

  private static final String PARAM_HASH = "hash";
  private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
  private static final String PARAM_X_PCH_HASH = "x-pch-hash";

  private static final String Param_Authorization = "Authorization";

  /**
   * Second reference to the listener also given to StringRequest; deliverResponse uses this one.
   */
  private Response.Listener<String> onSuccess = null;
  private String epochTime;

  public PasscodeForgotRequest(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener, String epochTime) {
    // getParams is not overridden, so StringRequest sends no body, which matches the empty body
    // string used for signing.
    super(Method.POST, getDetailedUrl(ApiHandler.getInstance().getApiPasscodeForgot(), epochTime), listener, errorListener);

    this.onSuccess = listener;
    this.epochTime = epochTime;
    // Timeout and retry count come from resources, with the default backoff multiplier.
    setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout), context.getResources().getInteger(R.integer.api_max_retries), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  /**
   * Adds "client" and then "hash" with epochTime; its output is also what getHeaders signs.
   */
  public static String getDetailedUrl(String urlString, String epochTime) {
    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    parameters.add(new BasicNameValuePair(Param_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
    parameters.add(new BasicNameValuePair(PARAM_HASH, epochTime));
    return Util.getUrlWithParams(urlString, parameters);
  }

  @Override
  public void deliverError(VolleyError volleyError) {
    // Only delegates, so errors reach the error listener given to the constructor.
    super.deliverError(volleyError);
  }

  @Override
  protected void deliverResponse(String response) {
    // A null body is not delivered, so neither listener hears about it.
    if (response != null)
      onSuccess.onResponse(response);
  }

  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = Util.addAnalyticHeader(null);
    String signature = null;

    try {

      // If a step throws, headers already added stay and later ones are skipped.
      headers.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
      // Signs the forgot endpoint URL with an empty string as the body.
      signature = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(R.string.API_Passcode_Forgot), epochTime), "");
      headers.put(PARAM_X_PCH_HASH, Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
    } catch (Exception e) {
      if (!GalberiaApplication.getAppliation().isRelease())
        e.printStackTrace();
    }

    // Set after the try, so it is present on every call with whatever value signature then holds.
    headers.put(PARAM_X_PCH_HEADER, signature);

    return headers;
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {

    try {
      // Charset from Content-Type, or ISO-8859-1 when none is given.
      String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response
          .headers));
      // The text is returned as is; no JSON is parsed here.
      return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
    } catch (Exception e) {
      return Response.error(new ParseError(e));
    }
  }

}
