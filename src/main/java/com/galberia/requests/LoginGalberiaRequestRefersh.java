/*
 * Fetches the user record with an authenticated GET and turns the body into a result through the
 * inherited saveUser method. The constructor builds the query URL through getDetailedUrl and keeps
 * type and epochTime. Volley later calls getHeaders, which reuses epochTime to rebuild a URL for
 * signing and to hash, and parseNetworkResponse, which uses type. Any exception while decoding or
 * saving becomes a ParseError instead of a success.
 */
package com.galberia.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginGalberiaRequestRefersh<T> extends BaseLoginSignupRequest<T> {

  /**
   * Login type handed to saveUser when the response is parsed.
   */
  User.LoginType type;
  private String epochTime;

  private static final String PARAM_HASH = "hash";
  private static final String PARAM_CLIENT_ID = "client";
  private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
  private static final String PARAM_X_PCH_HASH = "x-pch-hash";
  private static final String Param_Authorization = "Authorization";

  public LoginGalberiaRequestRefersh(Context context, Response.Listener<T> listener, Response.ErrorListener errorListener,
                                   User.LoginType type, String epochTime) {
    // Only the error listener goes to the superclass; the success listener is kept in the
    // inherited onSuccess field instead.
    super(Request.Method.GET, getDetailedUrl(ApiHandler.getInstance().getApiUserUpdate(), epochTime), errorListener);
    this.type = type;
    this.context = context;
    this.onSuccess = listener;
    this.epochTime = epochTime;
    // Timeout in milliseconds and retry count come from integer resources, with Volley's default
    // backoff multiplier.
    setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
            context.getResources().getInteger(R.integer.api_max_retries), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  /**
   * Appends "client" and then "hash" (carrying epochTime) through Util.getUrlWithParams.
   * getHeaders also calls this to get the string it signs, so any change here changes both the
   * request URL and the signed input.
   */
  public static String getDetailedUrl(String urlString, String epochTime) {
    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    parameters.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
    parameters.add(new BasicNameValuePair(PARAM_HASH, epochTime));
    return Util.getUrlWithParams(urlString, parameters);
  }

  @Override
  public Map<String, String> getHeaders() {
    // The analytics map from Util is the base, and the auth and signing headers are added on top
    // of it.
    Map<String, String> headers = Util.addAnalyticHeader(null);
    String signature = null;

    try {
      // Steps run in order, so if signing throws, Authorization is already set but x-pch-hash is
      // not.
      headers.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
      // Signs the URL built from the sign-in update endpoint, with an empty string as the body
      // part, since a GET sends no body.
      signature = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(R.string.API_User_SignIn_Update), epochTime), "");
      // MD5 of the secret id directly followed by epochTime.
      headers.put(PARAM_X_PCH_HASH, Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
    } catch (Exception e) {
      if (!GalberiaApplication.getAppliation().isRelease())
        e.printStackTrace();
    }

    // Written outside the try, so the digest key is present even after a failure, with whatever
    // value signature held at that point.
    headers.put(PARAM_X_PCH_HEADER, signature);

    return headers;
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      // Volley takes the charset from Content-Type and falls back to ISO-8859-1 when there is
      // none.
      String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response
          .headers));
      Log.e("Services call Json Data", ""+jsonString);

      //Call to work done in super
      return Response.success(saveUser(jsonString, type), HttpHeaderParser.parseCacheHeaders(response));
    } catch (Exception e) {
      // Exceptions thrown inside saveUser are reported here too, as a parse error.
      return Response.error(new ParseError(e));
    }
  }

}
