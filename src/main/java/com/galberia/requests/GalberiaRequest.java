/*
 * A StringRequest for any HTTP method that adds client and hash query parameters to the URL and
 * signs each call. It keeps the raw url and epoch so that getHeaders can rebuild and sign only the
 * URL's path together with the encoded body. Response parsing and delivery are left to
 * StringRequest.
 */
package com.galberia.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.galberia.application.GalberiaApplication;
import com.galberia.utilities.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GalberiaRequest extends StringRequest {

    private static final String PARAM_X_PCH_HEADER = "x-pch-digest",
            PARAM_CLIENT_ID = "client", PARAM_HASH = "hash",
            PARAM_X_PCH_HASH = "x-pch-hash";
    private static final String Param_Authorization = "Authorization";


    private HashMap<String, String> params = null;
    private String epoch = null;
    private String url = null;

    /**
     * Without params, getParams returns null, so Volley sends no body and an empty string is
     * signed.
     */
    public GalberiaRequest(int method, String url, String epoch,
                         Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, getDetailedUrl(url, epoch), listener, errorListener);
        this.epoch = epoch;
        this.url = url;
    }

    public GalberiaRequest(int method, String url, String epoch,
                         HashMap<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, getDetailedUrl(url, epoch), listener, errorListener);
        this.params = params;
        this.epoch = epoch;
        this.url = url;
    }

    private static String getDetailedUrl(String url, String epoch) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication
                .getAppliation().getHMacClientId()));
        params.add(new BasicNameValuePair(PARAM_HASH, epoch));

        return Util.getUrlWithParams(url, params);
    }

    @Override
    protected void deliverResponse(String response) {
        super.deliverResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = Util.addAnalyticHeader(null);
        String digestSignature = null;
        try {
            headers.put(Param_Authorization, GalberiaApplication.getAppliation()
                    .getAuthToken());
            // Only the path of url is signed, so its scheme, host and any query are dropped before
            // client and hash are re-added. A malformed url throws here, and the digest stays
            // null.
            String path = new URL(url).getPath();
            digestSignature = Util.getXPCHSignature(
                    getDetailedUrl(path, epoch), params != null
                            && params.size() > 0 ? new String(getBody(),
                            "UTF-8") : "");
            String pchHash = Util.getMD5(GalberiaApplication
                    .getAppliation().getHMacSecretId() + "" + epoch);
            headers.put(PARAM_X_PCH_HASH, pchHash);
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                ex.printStackTrace();
            }
        }
        // Outside the try, so the digest header is always set, possibly to null.
        headers.put(PARAM_X_PCH_HEADER, digestSignature);
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    /**
     * Both this override and deliverResponse only delegate to StringRequest, which decodes the
     * body with the charset from the response headers.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return super.parseNetworkResponse(response);
    }



}
