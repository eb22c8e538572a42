/*
 * POSTs a payment nonce and a membership program id as form parameters and parses the JSON reply
 * into a caller-supplied Type. The constructor stores the values, builds the URL with client and
 * hash query parameters, and sets the retry policy. getParams rebuilds the form map on each call,
 * and getHeaders signs the endpoint URL with the body that Volley encodes from that map. Priority
 * is given by the caller and can be changed later through setPriority.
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
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PaymentNonceRequest<T> extends Request<T> {
    private static final String Param_CLIENT_ID = "client";
    private static final String PARAM_HASH = "hash";
    private static final String Param_X_PCH_HEADER = "x-pch-digest";
    private static final String PARAM_X_PCH_HASH = "x-pch-hash";
    private static final String Param_Authorization = "Authorization";
    /**
     * Target type for Gson; the result of fromJson is returned as T unchecked, so T must match
     * this type.
     */
    private Type type;
    private Response.Listener<T> listener;
    private final Gson mGson;
    /**
     * Defaults to HIGH, but the constructor always overwrites it with the argument, assigning it
     * twice.
     */
    private Request.Priority priority = Request.Priority.HIGH;
    private String payment_nonce;
    private String membership_program_id;
    private static final String Param_Payment_Nonce = "payment_method_nonce";
    private static final String Param_Membership_Program_Id = "membership_program_id";
    private String epochTime;

    public PaymentNonceRequest(Context context, String payment_nonce, String membership_program_id, Type type,
                               Response.Listener<T> Listener, Response.ErrorListener errorListener,
                               Request.Priority priority, String epoch) {
        // The request is sent to the ApiHandler payment URL, with client and hash query parameters
        // added.
        super(com.android.volley.Request.Method.POST, getDetailedUrl(ApiHandler.getInstance().getApiPaymentNonceUpdate(), epoch), errorListener);
        this.priority = priority;
        this.type = type;
        this.listener = Listener;
        mGson = new Gson();
        this.priority = priority;
        this.payment_nonce = payment_nonce;
        this.epochTime = epoch;
        this.membership_program_id = membership_program_id;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
                context.getResources().getInteger(R.integer.api_max_retries), 1.0f);
        setRetryPolicy(retryPolicy);
    }

    public static String getDetailedUrl(String url, String epoch) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(Param_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
        params.add(new BasicNameValuePair(PARAM_HASH, epoch));
        return Util.getUrlWithParams(url, params);
    }

    @Override
    protected void deliverResponse(T t) {
        if (this.listener != null)
            this.listener.onResponse(t);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = Util.addAnalyticHeader(null);
        String digestSignature = null;
        try {
            headers.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
            // getParams always holds the membership_program_id key, so the body is built from at
            // least one entry and used without a null check. The signed URL comes from the
            // API_Payment_Nonce resource rather than from the URL being sent.
            digestSignature = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(R.string.API_Payment_Nonce), epochTime), new String(getBody(), "UTF-8"));
            // x-pch-hash is the MD5 of the secret id followed by the epoch; for example, S and 123
            // give the MD5 of S123.
            String pchHash = Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + "" + epochTime);
            headers.put(PARAM_X_PCH_HASH, pchHash);
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                ex.printStackTrace();
            }
        }
        headers.put(Param_X_PCH_HEADER, digestSignature);
        return headers;
    }

    /**
     * A new map on each call; the nonce key is left out when the nonce is null, while
     * membership_program_id is always put, even when it is null.
     */
    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        if (payment_nonce != null) {
            params.put(Param_Payment_Nonce, payment_nonce);
        }
        params.put(Param_Membership_Program_Id, membership_program_id);
        return params;
    }

    @Override
    public Request.Priority getPriority() {
        return this.priority;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            //Get response of type T
            return Response.success(mGson.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Changes only what getPriority returns from this point on.
     */
    public void setPriority(Request.Priority p) {
        this.priority = p;
    }
}
