/*
 * Transfers a card balance, identified by uuid, to another user by email through a signed form
 * POST, and returns the raw reply. The uuid replaces the ":uuid" placeholder in the transfer path
 * in two places: when the constructor builds the request URL and when getHeaders rebuilds the
 * endpoint to sign. Volley encodes getParams into the body. getHeaders signs that body together
 * with the rebuilt URL and adds the hash header and the app's auth token.
 */
package com.galberia.requests;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TransferCardRequest extends StringRequest {
    private Response.Listener<String> onSuccess = null;
    final private String Param_EMAIL_ID = "email";
    final private String Param_PASSCODE = "passcode";
    final private String Param_FULL_TRANSFER = "full_transfer";
    final private String Param_AMOUNT = "amount";
    final private String Param_Authorization = "Authorization";
    /**
     * Kept so that getHeaders can rebuild the same path the constructor used.
     */
    private String uuid;
    private String email;
    private String amount;
    private String passcode;
    private boolean isFullTransfer;
    private static final String PARAM_HASH = "hash";
    private static final String PARAM_CLIENT_ID = "client";
    private String xpchHeader;
    private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
    private static final String PARAM_X_PCH_HASH = "x-pch-hash";
    private String epochTime;

    public TransferCardRequest(String uuid, String email, String amount, String passcode, boolean isFullTransfer,
            Response.Listener<String> listener, Response.ErrorListener errorListener, String epochTime) {
        // The query holds only the client id and epochTime; email, amount and passcode go in the
        // form body.
        super(Method.POST, getDetailedUrl(ApiHandler.getInstance().getApiTransferCard().replace(":uuid", uuid),
                epochTime), listener, errorListener);
        this.uuid = uuid;
        this.email = email;
        this.amount = amount;
        this.passcode = passcode;
        this.isFullTransfer = isFullTransfer;
        this.onSuccess = listener;
        this.epochTime = epochTime;
        // Read from the application's resources because this constructor takes no Context.
        int defaultTimeout = GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_timeout);
        int maxAttempts = GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_max_retries);
        setRetryPolicy(new DefaultRetryPolicy(defaultTimeout, maxAttempts, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public static String getDetailedUrl(String api, String epochTime) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(PARAM_CLIENT_ID,
                GalberiaApplication.getAppliation().getHMacClientId()));
        nameValuePairs.add(new BasicNameValuePair(PARAM_HASH, epochTime));
        return Util.getUrlWithParams(api, nameValuePairs);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    @Override
    protected void deliverResponse(String response) {
        // A null response string is not passed on; any other is handed to onSuccess.
        if (response != null) {
            onSuccess.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = null;
        String xpchSignature = null;
        params = Util.addAnalyticHeader(null);
        try {
            // The app's token is put without a blank check.
            params.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
            String url = GalberiaApplication.getAppliation().getEndPoint(R.string.API_Transfer_A_Card)
                    .replace(":uuid", uuid);
            url = getDetailedUrl(url, epochTime);
            // getBody encodes getParams, so the signed text is exactly the form fields sent as the
            // body.
            xpchSignature = Util.getXPCHSignature(url, new String(this.getBody(), "UTF-8"));
            // MD5 of the HMAC secret id followed directly by epochTime.
            params.put(PARAM_X_PCH_HASH, Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
        } catch (Exception e) {
            if (!(GalberiaApplication.getAppliation().isRelease())) {
                e.printStackTrace();
            }
        }
        // Set after the try so the key is present even when signing failed, in which case it holds
        // null.
        params.put(PARAM_X_PCH_HEADER, xpchSignature);
        return params;
    }

    @Override
    protected Map<String, String> getParams() {
        // A new map is built on each call, so repeated getBody calls encode the same fields.
        Map<String, String> params = new HashMap<String, String>();
        params.put(Param_EMAIL_ID, email);
        params.put(Param_AMOUNT, amount);
        params.put(Param_PASSCODE, passcode);
        // full_transfer is sent only when true, as the string "true"; a partial transfer leaves
        // the field out rather than sending "false".
        if (isFullTransfer)
            params.put(Param_FULL_TRANSFER, String.valueOf(isFullTransfer));

        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
