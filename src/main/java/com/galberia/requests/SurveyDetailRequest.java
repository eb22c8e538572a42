/*
 * Fetches one survey's details with a signed GET and parses the JSON reply into a SurveyDetails
 * object. The constructor builds the URL from the survey id, client id and epochTime. getHeaders
 * rebuilds the same query on the endpoint resource, signs it with an empty body and adds the
 * caller's auth token. Volley then calls parseNetworkResponse on a worker thread, and
 * deliverResponse hands the result to the listener.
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
import com.galberia.models.SurveyDetails;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SurveyDetailRequest<T> extends Request<T> {
    /**
     * Not final, so any code can change the query key that both the request URL and the signed URL
     * use.
     */
    public static String PARAM_SURVEY_ID = "user_survey_id";
    private static final String PARAM_HASH = "hash";
    private static final String PARAM_CLIENT_ID = "client";
    private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
    private static final String PARAM_X_PCH_HASH = "x-pch-hash";
    private final String surveyId;
    protected Map<String, String> params = null;
    private Type type;
    private Priority priority = Priority.NORMAL;
    private Response.Listener<T> listener;
    private String authToken;
    private static final String Param_Authorization = "Authorization";
    /**
     * Used both in the hash query pair and in the x-pch-hash header value.
     */
    private String epochTime;

    public SurveyDetailRequest(Context context, String authToken, Map<String, String> params, String surveyId,
            Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority,
            String epochTime) {
        // The survey id, client id and epochTime are fixed into the URL here; getHeaders rebuilds
        // the same pairs in the same order on the endpoint resource.
        super(Request.Method.GET, getDetailedUrl(ApiHandler.getInstance().getApiSurveyDetails(), surveyId,
                epochTime), errorListener);
        this.surveyId = surveyId;
        this.priority = priority;
        this.params = params;
        this.listener = listener;
        this.authToken = authToken;
        this.epochTime = epochTime;
        final int timeout = context.getResources().getInteger(R.integer.api_timeout);
        final int maxRetires = context.getResources().getInteger(R.integer.api_max_retries);
        setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetires, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Query order is user_survey_id, then client, then hash.
     */
    public static String getDetailedUrl(String api, String surveyId, String epochTime) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(PARAM_SURVEY_ID, surveyId));
        nameValuePairs.add(new BasicNameValuePair(PARAM_CLIENT_ID,
                GalberiaApplication.getAppliation().getHMacClientId()));
        nameValuePairs.add(new BasicNameValuePair(PARAM_HASH, epochTime));
        return Util.getUrlWithParams(api, nameValuePairs);
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @SuppressWarnings("unused")
    @Override
    protected void deliverResponse(T response) {
        // With a null listener the parsed result is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = null;
        String xpchSignature = null;
        params = Util.addAnalyticHeader(null);
        try {
            // The auth token is put as given, with no blank check, unlike requests that read it
            // from the application.
            params.put(Param_Authorization, authToken);
            String url = GalberiaApplication.getAppliation().getEndPoint(R.string.API_Surveys_Details);
            url = getDetailedUrl(url, surveyId, epochTime);
            // This GET sends no body, so the digest covers the URL and an empty string.
            xpchSignature = Util.getXPCHSignature(url, "");
            params.put(PARAM_X_PCH_HASH, Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
        } catch (Exception e) {
            if (!(GalberiaApplication.getAppliation().isRelease())) {
                e.printStackTrace();
            }
        }
        // Set outside the try so the key is always present, null if signing threw first.
        params.put(PARAM_X_PCH_HEADER, xpchSignature);
        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The reply is always parsed as SurveyDetails and cast to T without a check, so T
            // should be SurveyDetails.
            Type surveyDetailsType = new TypeToken<SurveyDetails>() {
            }.getType();
            return Response.success((T) new com.google.gson.Gson().fromJson(json, surveyDetailsType),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
