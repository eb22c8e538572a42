/*
 * Lets the user submit a coupon code and shows the server's answer. submitCouponCode rejects a
 * blank or whitespace-only field and checks connectivity. It then shows a progress dialog and
 * queues a CouponCodeRequest on the shared Volley queue, and both listeners dismiss that dialog. A
 * success shows the first element of the JSON array reply and, once OK is pressed, opens the news
 * and offers screen. An error shows the decoded message and the user stays on this screen.
 * onCreate must run first, since it creates dialogs and looks up couponCodeField.
 */
package com.galberia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.requests.CouponCodeRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.services.Dialogs;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

import org.json.JSONArray;
import org.json.JSONException;

public class CouponCodeActivity extends BaseActivity {

    protected EditText couponCodeField;
    protected Dialogs dialogs;

    /**
     * Unwraps a JSON array error body to its first element, so a body of ["Code expired"] yields
     * Code expired. An empty array, or text that is not a JSON array, comes back unchanged, and
     * the parse error is printed only outside release builds.
     */
    @Override
    protected String getErrorMsg(String message) {
        try {
            JSONArray jsonArray = new JSONArray(message);
            if (jsonArray.length() > 0) {
                message = jsonArray.get(0).toString();
            }
        } catch (JSONException exception) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                exception.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Applies the same unwrapping as getErrorMsg to the success body before it is shown.
     */
    protected String extractFirstJsonValue(String response) {
        
        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                response = jsonArray.get(0).toString();
            }
        } catch (JSONException exception) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                exception.printStackTrace();
            }
        }

        return response;
    }

    @Override
    protected View addBottomBar() {
        return null;
    }

    protected void openNewsOffers() {
        
        // FLAG_ACTIVITY_CLEAR_TOP reuses a news screen already in the task and closes the
        // activities above it, and finish removes this screen as well.
        Intent newsIntent = new Intent(getString(R.string.INTENT_NEWS_OFFERS));
        newsIntent.setFlags(newsIntent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newsIntent);
        finish();
    }

    protected void showMessageDialog(String title, String message) {
        // Dialogs.showDialog is given the message first and the title second here.
        dialogs.showDialog(message, title);
    }

    protected void showResultDialog(String title, String message, final boolean openNews) {
        // openNews is final so the anonymous listener can read it; only OK can navigate, and
        // cancel does nothing.
        dialogs.showDialog(title, message, Boolean.FALSE, new Dialogs.DialogListner() {

            @Override
            public void onOkListner(String result) {
                if (openNews) {
                    openNewsOffers();
                }
            }

            @Override
            public void onCancelListner() {
                
            }
        });
    }

    protected void submitCouponCode() {
        Response.Listener<String> successListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String serverResponse) {
                dismissProgressDialog();

                showResultDialog(getString(R.string.str_success), extractFirstJsonValue(serverResponse), true);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                if (!isAuthorizationFailure(error, true)) {
                    String errorString = null;
                    try {
                        // Volley leaves networkResponse null when no response arrived, as on a
                        // timeout. The resulting exception is caught, errorString stays null and
                        // VolleyErrorHelper supplies the text instead.
                        errorString = new String(error.networkResponse.data, "utf-8");
                    } catch (Exception e) {
                        if (!GalberiaApplication.getAppliation().isRelease()) {
                            e.printStackTrace();
                        }
                    }
                    String errorMsg = (errorString != null) ? errorString :
                            VolleyErrorHelper.getMessage(error, CouponCodeActivity.this);
                    showResultDialog(getString(R.string.str_Error), getErrorMsg(errorMsg), false);
                }
            }
        };
        // The code is trimmed before both the blank check and the request, so " AB12 " is sent as
        // AB12 and "   " shows the blank-code message.
        if (couponCodeField != null && couponCodeField.getText().toString().trim().length() > 0) {

            if (Util.hasInternetAccess(this)) {
                showProgressDialog("", getString(R.string.str_verifying_invite), false);
                // The last argument is the current time in milliseconds as a string.
                CouponCodeRequest<String> couponCodeRequest = new CouponCodeRequest<String>
                        (couponCodeField.getText().toString().trim(), successListener, errorListener,
                                String.valueOf(System.currentTimeMillis()));
                MyVolley.getRequestQueue().add(couponCodeRequest);
            } else {
                Alert.showAlertView(this);
            }
        } else {
            showMessageDialog(getString(R.string.str_Error), getString(R.string.info_text_blank_coupon_code));
        }
    }

    public void onClickHandler(View view) {
        Util.hideKeypad(this, view);
        // Every click hides the keypad, but only btn_submit triggers an action.
        switch (view.getId()) {
            case R.id.btn_submit:
                submitCouponCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.activity_coupon_code);
        dialogs = new Dialogs(this);
        couponCodeField = (EditText) findViewById(R.id.edittext_coupon_code);
        // Being offline at launch only shows the alert; the screen stays usable and submit checks
        // connectivity again.
        if (!Util.hasInternetAccess(this)) {
            Alert.showAlertView(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytic
                .sendFirebaseAnalyticsEvent(getString(R.string.ga_screen_couponCode), null);
    }
}
