/*
 * Sends an authenticated DELETE for one notification or reward, whose key is appended as a path
 * segment to the base URL. The same key and epochTime are stored, so getHeaders can rebuild a path
 * of the same shape, sign it and hash epochTime. The response stays a plain string from
 * StringRequest, and the queue priority can be changed after construction.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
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

public class NewsDeleteRequest extends StringRequest {

  protected String authToken;
  /**
   * Starts at IMMEDIATE, the highest Volley priority, so a delete is served before queued HIGH
   * requests unless setPriority lowers it.
   */
  private Priority mPriority = Priority.IMMEDIATE;
  protected String notificationKey;
  private String epochTime;

  private static final String PARAM_HASH = "hash";
  private static final String PARAM_CLIENT_ID = "client";
  private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
  private static final String PARAM_X_PCH_HASH = "x-pch-hash";

  public NewsDeleteRequest(Context context, String notificationKey, Response.Listener<String> listener, Response.ErrorListener errorListener, String epochTime) {
    // Example: key "abc" gives base + "/abc", and then the client and hash query parameters are
    // added.
    super(Request.Method.DELETE, getDetailedUrl(ApiHandler.getInstance().getApiUserNotificationsAndRewards() + "/" + notificationKey, epochTime), listener, errorListener);
    this.notificationKey = notificationKey;
    this.authToken = GalberiaApplication.getAppliation().getAuthToken();
    this.epochTime = epochTime;
    // Up to 3 retries, and the backoff multiplier is doubled from Volley's default of 1, so each
    // retry waits twice as long as the one before.
    setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
        3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT * 2));
  }

  /**
   * Adds "client" and then "hash" with epochTime; getHeaders calls this again to get the string it
   * signs.
   */
  public static String getDetailedUrl(String urlString, String epochTime) {
    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    parameters.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
    parameters.add(new BasicNameValuePair(PARAM_HASH, epochTime));
    return Util.getUrlWithParams(urlString, parameters);
  }

  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = Util.addAnalyticHeader(null);
    String signature = null;

    try {
      // Uses the token captured in the constructor, not one read when the request is sent.
      headers.put("Authorization", authToken);
      // Signs the endpoint plus "/" plus the key, with an empty body string.
      signature = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(R.string.API_User_Notifications_And_Rewards) + "/" + notificationKey, epochTime), "");
      // MD5 of the secret id followed by epochTime.
      headers.put(PARAM_X_PCH_HASH, Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
    } catch (Exception e) {
      if (!GalberiaApplication.getAppliation().isRelease())
        e.printStackTrace();
    }

    // Set after the try, so the key exists even if signing threw, holding whatever signature held
    // then.
    headers.put(PARAM_X_PCH_HEADER, signature);
    return headers;
  }

  @Override
  public Priority getPriority() {
    return mPriority;
  }

  /**
   * Takes effect only if called before the request is queued, because the queue orders requests
   * when they are added.
   */
  public void setPriority(Priority priority) {
    this.mPriority = priority;
  }

}
