/*
 * Builds a sign-up POST from the caller's user[...] form fields and, on success, saves the
 * returned user and runs several follow-up steps. The request URL and the signing headers both
 * come from getDetailedUrl with the same epochTime. getHeaders rebuilds that URL on the sign-up
 * endpoint resource and signs it together with the encoded body. Reply headers, from both
 * successes and errors, are passed to the app's api guard.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.services.ApiHandler;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utilities.ShapeNetworkUtils;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This is galberia specific signup api
 */
public class SignUpGalberiaRequest<T> extends BaseLoginSignupRequest<T> {

    public static final String SIGN_UP_EMAIL_ID = "user[email]";
    public static final String SIGN_UP_PASSWORD = "user[password]";
    public static final String SIGN_UP_PASSWORD_CONFIRM = "user[password_confirmation]";
    public static final String SIGN_UP_PHONE = "user[phone]";
    public static final String SIGN_UP_FIRST_NAME = "user[first_name]";
    public static final String SIGN_UP_LAST_NAME = "user[last_name]";
    public static final String SIGN_UP_ZIP_CODE = "user[zip_code]";
    public static final String SIGN_UP_BIRTHDAY = "user[birthday]";
    public static final String SIGN_UP_GENDER = "user[gender]";
    public static final String SIGN_UP_PN_SUBSCRIPTION = "user[marketing_pn_subscription]";
    public static final String SIGN_UP_EMAIL_SUBSCRIPTION = "user[marketing_email_subscription]";
    public static final String SIGN_UP_ANNIVERSARY = "user[anniversary]";
    public static final String SIGN_UP_SPOUSE_NAME = "user[user_relations_attributes][0][name]";
    public static final String SIGN_UP_SPOUSE_BDAY = "user[user_relations_attributes][0][birthday]";
    public static final String SIGN_UP_SPOUSE_RELATION = "user[user_relations_attributes][0][relation]";
    public static final String SIGN_UP_EXCLUDE_ROOT = "user[exclude_root]";
    public static final String SIGN_UP_STATE = "user[state]";
    public static final String SIGN_UP_CITY = "user[city]";
    public static final String SIGN_UP_ADDRESS = "user[address_line1]";
    public static final String SIGN_UP_WORK_ZIP_CODE = "user[work_zipcode]";
    public static final String AVATAR_REMOTE_URL = "user[avatar_remote_url]";
    public static final String SIGN_UP_GCM_TOKEN = "user[gcm_token]";
    public static final String SIGN_UP_GCM_TOKEN_READABILITY = "user[gcm_token_readability]";
    public static final String SIGN_UP_CARD_NUMBER = "user[card_number]";
    public static final String SIGN_UP_TERMS_CONDITION = "user[terms_and_conditions]";
    public static final String SIGN_UP_PRIVACY_POLICY = "user[privacy_policy]";
    public static final String SIGN_UP_TITLE = "user[title]";
    public static final String SIGN_UP_PREFERRED_lOCALE = "user[preferred_locale]";
    public static final String SIGN_UP_AGE_VERIFIED = "user[age_verified]";
    private static final String PARAM_HASH = "hash";
    private static final String PARAM_CLIENT_ID = "client";
    private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
    private static final String PARAM_X_PCH_HASH = "x-pch-hash";
    /**
     * Read once from the params map in the constructor, so later edits to that map do not change
     * them; parseNetworkResponse uses them after the user is saved.
     */
    protected String gcmRegId = null;
    protected String cardNumber = null;
    private String epochTime;

    public SignUpGalberiaRequest(Context context, Map<String, String> params, Response.Listener<T> listener,
            Response.ErrorListener errorListener, String epochTime) {
        super(Method.POST, getDetailedUrl(ApiHandler.getInstance().getApiUserSighUp(), epochTime), errorListener);
        this.context = context;
        this.params = params;
        // With a null map these stay null, and getParams later creates a fresh map so the body
        // still carries its fixed fields.
        if (this.params != null) {
            gcmRegId = this.params.get(SIGN_UP_GCM_TOKEN);
            cardNumber = this.params.get(SIGN_UP_CARD_NUMBER);
        }
        this.onSuccess = listener;
        this.epochTime = epochTime;
        // Volley's DefaultRetryPolicy grows the timeout on each retry by the backoff multiplier,
        // so with the default multiplier of 1 a timeout t becomes 2t on the second attempt.
        final int timeout = context.getResources().getInteger(R.integer.api_timeout);
        final int maxRetires = context.getResources().getInteger(R.integer.api_max_retries);
        setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetires, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Appends the HMAC client id under "client" and then epochTime under "hash". The constructor
     * and getHeaders both call it, so the sent URL and the signed URL carry the same query.
     */
    public static String getDetailedUrl(String api, String epochTime) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(PARAM_CLIENT_ID,
                GalberiaApplication.getAppliation().getHMacClientId()));
        nameValuePairs.add(new BasicNameValuePair(PARAM_HASH, epochTime));
        return Util.getUrlWithParams(api, nameValuePairs);
    }

    @Override
    public void deliverError(VolleyError error) {
        // The api guard is updated from the failed response's headers before the base class
        // delivers the error.
        if (error != null) {
            ShapeNetworkUtils.parseResponseHeaders(error.networkResponse, GalberiaApplication.getAppliation()
                    .getApiGuard());
        }
        super.deliverError(error);
    }

    @Override
    public Map<String, String> getHeaders() {
        String xpchSignature = null;
        Map<String, String> headers = Util.addAnalyticHeader(null);
        try {
            // Signs a URL rebuilt from the endpoint resource rather than the one the request was
            // built with; both get identical query pairs.
            String url = GalberiaApplication.getAppliation().getEndPoint(R.string.API_User_SignUp);
            url = getDetailedUrl(url, epochTime);
            // getBody encodes getParams, so the fixed fields added there (exclude_root and, when
            // badges are on, gcm_token_readability) are part of the signed body text.
            xpchSignature = Util.getXPCHSignature(url, new String(getBody(), "UTF-8"));
            // MD5 of the HMAC secret id followed directly by epochTime; for example, secret "S"
            // and epochTime "E" hash the string "SE".
            headers.put(PARAM_X_PCH_HASH, Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
        } catch (Exception e) {
            // Failures are printed only outside release builds, and headers are still returned.
            if (!(GalberiaApplication.getAppliation().isRelease())) {
                e.printStackTrace();
            }
        }

        // Set after the try so the digest key is always present, holding null if signing did not
        // complete.
        headers.put(PARAM_X_PCH_HEADER, xpchSignature);
        return ShapeNetworkUtils.getRequestHeaders(
                getDetailedUrl(ApiHandler.getInstance().getApiUserSighUp(), epochTime), headers, GalberiaApplication
                        .getAppliation().getApiGuard());
    }

    @Override
    protected Map<String, String> getParams() {
        // Writes into the same map the caller passed to the constructor, so that map gains these
        // entries.
        if (params == null)
            params = new HashMap<String, String>();

        params.put(SIGN_UP_EXCLUDE_ROOT, "1");

        if (GalberiaApplication.getAppliation().getResources().getBoolean(R.bool.doShowBadges)) {
            params.put(SIGN_UP_GCM_TOKEN_READABILITY, "1");
        }

        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            User newUser = saveUser(data, User.LoginType.GALBERIA);
            // A missing or blank card number skips the flag; any other value stores
            // FLAG_MIGRATION_DONE as 1 in shared preferences.
            if (cardNumber != null && cardNumber.trim().length() != 0) {
                DeviceResourceHandler.getInstance(context).addToSharedPref("FLAG_MIGRATION_DONE", 1);
            }

            updateGcmTokenOnGalberiaServer(gcmRegId, newUser);

            /** Track little i beacon login */
            trackIbeacon();

            ShapeNetworkUtils.parseResponseHeaders(response, GalberiaApplication.getAppliation().getApiGuard());
            // An exception in any step above, including saveUser or the follow-up calls, turns the
            // whole reply into a ParseError even if earlier steps already ran.
            return Response.success((T) newUser, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
