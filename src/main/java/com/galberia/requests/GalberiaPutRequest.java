/*
 * Sends a PUT with form parameters to a caller-given URL and signs it against a separate endpoint
 * path. The constructor appends client and hash query parameters and sets the retry policy.
 * getHeaders adds authorization, the x-pch-hash and the digest over the endpoint URL and the
 * encoded body. The reply body is ignored, so success only signals completion.
 */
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
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GalberiaPutRequest<T> extends Request<T> {
    protected Map<String, String> params = null;
    protected Context context = null;
    protected Response.Listener<T> mSuccessListener = null;
    private static final String PARAM_X_PCH_HEADER = "x-pch-digest",
            PARAM_CLIENT_ID = "client", PARAM_HASH = "hash",
            PARAM_X_PCH_HASH = "x-pch-hash";
    protected static final String Param_Authorization = "Authorization";
    private String epochTime;
    /**
     * Path used only for the signature; the request itself goes to url.
     */
    private String endPoint;

    public GalberiaPutRequest(Context context, String url, String endPoint, Map<String, String> params,
                            Response.Listener<T> listener, Response.ErrorListener errorListener, String epochTime) {
        // Unlike the POST requests, the target URL comes from the caller rather than ApiHandler.
        super(Method.PUT, getDetailedUrl(url, epochTime), errorListener);

        this.mSuccessListener = listener;
        this.context = context;
        this.epochTime = epochTime;
        this.params = params;
        this.endPoint = endPoint;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(context
                .getResources().getInteger(R.integer.api_timeout), context
                .getResources().getInteger(R.integer.api_max_retries), 1.0f);
        setRetryPolicy(retryPolicy);
    }

    public static String getDetailedUrl(String url, String epoch) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
        params.add(new BasicNameValuePair(PARAM_HASH, epoch));

        return Util.getUrlWithParams(url, params);
    }

    @Override
    protected void deliverResponse(T response) {
        if (mSuccessListener != null)
            mSuccessListener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = Util.addAnalyticHeader(null);
        String digestSignature = null;
        try {
            headers.put(Param_Authorization, GalberiaApplication.getAppliation()
                    .getAuthToken());
            byte[] body = getBody();
            // A null body, which Volley gives when params are null or empty, is signed as an empty
            // string instead of throwing.
            digestSignature = Util.getXPCHSignature(getDetailedUrl(endPoint, epochTime), body != null ? new String(body, "UTF-8") : "");
            // The same MD5 of the secret id plus the epoch used by the other signed requests.
            String pchHash = Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + "" + epochTime);
            headers.put(PARAM_X_PCH_HASH, pchHash);
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                ex.printStackTrace();
            }
        }
        // Set after the try, so a signing failure still yields the header with a null value.
        headers.put(PARAM_X_PCH_HEADER, digestSignature);
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The response body is never read; success carries a bare Object cast to T, so the
            // listener learns only that the PUT completed.
            return Response.success((T) new Object(),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }
}
