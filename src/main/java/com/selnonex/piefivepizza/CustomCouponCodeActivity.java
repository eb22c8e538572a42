/*
 * Coupon code entry screen that watches its own input field to keep the submit button disabled
 * while the trimmed text is empty. submitCouponCode rejects blank input, shows the connectivity
 * alert when offline, and otherwise queues a CouponCodeRequest on the shared Volley queue behind a
 * spin-kit progress dialog. Success shows the first JSON value of the response. An error prefers
 * the raw response body decoded as UTF-8 and falls back to VolleyErrorHelper's message, after
 * authorization failures are filtered out. onCreate registers the watcher and disables the button
 * after the base setup.
 */
package com.selnonex.piefivepizza;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.CouponCodeActivity;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.requests.CouponCodeRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

public class CustomCouponCodeActivity extends CouponCodeActivity implements TextWatcher {

    private Button submitButton;

    private void disableSubmitButton() {
        submitButton.setEnabled(false);
        // Half opacity is the only visual cue for the disabled state; the text color is changed
        // only when enabling.
        submitButton.setAlpha(0.5f);
    }

    private void enableSubmitButton() {
        submitButton.setEnabled(true);
        submitButton.setTextColor(Color.WHITE);
        submitButton.setAlpha(1);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field rather than the Editable argument; whitespace-only input counts as
        // empty.
        String couponCode = couponCodeField.getText().toString().trim();
        if (TextUtils.isEmpty(couponCode)) {
            disableSubmitButton();
        } else {
            enableSubmitButton();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void dismissProgressDialog() {
        try {
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void submitCouponCode() {
        final Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                // The success title comes from resources; the body is the first value extracted
                // from the JSON response.
                showResultDialog(getString(R.string.str_coupon_code_success), extractFirstJsonValue(response), true);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();

                // Show error dialog

                if (!isAuthorizationFailure(error, true)) {
                    String message = null;
                    try {
                        // With no network response this dereference throws, the catch leaves
                        // message null, and the helper's message is used instead.
                        message = new String(error.networkResponse.data, "utf-8");
                    } catch (Exception e) {
                        // Stack traces are printed only in non-release builds.
                        if (!GalberiaApplication.getAppliation().isRelease())
                            e.printStackTrace();
                    }
                    if (message == null)
                        message = VolleyErrorHelper.getMessage(error, CustomCouponCodeActivity.this);

                    // The raw body or helper message passes through getErrorMsg before being
                    // shown.
                    showResultDialog(getString(R.string.str_Error), getErrorMsg(message), false);
                }
            }
        };
        // Repeats the blank check the button state enforces, covering calls that do not come
        // through the button.
        if (couponCodeField == null || couponCodeField.getText().toString().trim().length() <= 0) {
            showMessageDialog(getString(R.string.str_Error), getString(R.string.info_text_blank_coupon_code));
        } else {
            if (Util.hasInternetAccess(this)) {
                // The title and message are ignored by the showProgressDialog override below,
                // which shows only the spinner.
                showProgressDialog("", getString(R.string.str_verifying_invite), false);

                CouponCodeRequest<String> couponCodeReq = new CouponCodeRequest<>(couponCodeField.getText().toString().trim(),
                        successListener, errorListener, String.valueOf(System.currentTimeMillis()));

                // The outcome arrives asynchronously through the two listeners defined above.
                MyVolley.getRequestQueue().add(couponCodeReq);
            } else {
                Alert.showAlertView(this);
            }
        }
    }

    @Override
    public boolean isShowingProgressDialog() {
        try {
            return CustomSpinKitDialogUtility.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        submitButton = (Button) findViewById(R.id.btn_submit);
        // couponCodeField must be assigned by super.onCreate, and the button stays disabled until
        // the first text change.
        couponCodeField.addTextChangedListener(this);
        disableSubmitButton();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void showProgressDialog(String title, String message, boolean cancelable) {
        try {
            // Hiding first keeps a single spinner on screen; the title and message arguments are
            // not used.
            CustomSpinKitDialogUtility.hideSpinKitDialog();
            CustomSpinKitDialogUtility.showSpinKitDialog(this, cancelable, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
