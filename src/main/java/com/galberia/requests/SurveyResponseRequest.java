/*
 * Posts one answer to a survey question and returns the raw response text. All answer data travels
 * in the URL query: each selected option id becomes a repeated survey_option_id[] pair, followed
 * by the question id and the value. These are appended to a survey path built from the survey id.
 * Headers carry the analytics values and, when the app holds a non-blank auth token, an
 * Authorization entry; no signature is added.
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

public class SurveyResponseRequest extends StringRequest {
    private Response.Listener<String> onSuccess;
    private final String Param_Authorization = "Authorization";
    /**
     * HIGH unless changed through setPriority; Volley's queue serves higher-priority requests
     * first.
     */
    private Priority priority = Priority.HIGH;

    public SurveyResponseRequest(Context context, String surveyId, String questionId, List<String> option_id_list,
            String value, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The listener goes both to StringRequest and to onSuccess, and the overridden
        // deliverResponse uses only onSuccess.
        super(Method.POST, getDetailedUrl(context, surveyId, questionId, option_id_list, value), listener,
                errorListener);
        this.onSuccess = listener;
        final int timeout = context.getResources().getInteger(R.integer.api_timeout);
        final int maxRetires = context.getResources().getInteger(R.integer.api_max_retries);
        setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetires, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    /**
     * option_id_list must be non-null, and an empty list adds no option pairs. For example, option
     * ids a and b give survey_option_id[]=a, survey_option_id[]=b, survey_question_id and value,
     * in that order. getParams is not overridden, so the POST body is empty.
     */
    private static String getDetailedUrl(Context context, String surveyId, String questionId,
            List<String> option_id_list, String value) {
        List<NameValuePair> postdata = new ArrayList<NameValuePair>();
        for (int i = 0; i < option_id_list.size(); i++)
            postdata.add(new BasicNameValuePair("survey_option_id[]", option_id_list.get(i)));
        postdata.add(new BasicNameValuePair("survey_question_id", questionId));
        postdata.add(new BasicNameValuePair("value", value));
        return Util.getUrlWithParams(
                ApiHandler.getInstance().getApiSurvey() + "/" + surveyId + "/"
                        + ApiHandler.getInstance().getApiSurveyResponses(), postdata);
    }

    @SuppressWarnings("unused")
    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    @SuppressWarnings("unused")
    @Override
    protected void deliverResponse(String response) {
        if (onSuccess != null) {
            onSuccess.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // The token is read when headers are built rather than at construction, so a token set
        // after the request is queued is still used.
        String authToken = GalberiaApplication.getAppliation().getAuthToken();
        Map<String, String> params = Util.addAnalyticHeader(null);
        if (authToken != null && authToken.trim().length() != 0) {
            params.put(Param_Authorization, authToken);
        }
        return params;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset named in the response headers and returned
            // without parsing.
            String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }
}
