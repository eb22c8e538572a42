/*
 * Customises the library login view. performGalberiaLogin checks the email and password, registers
 * a callback on a CustomGalberiaLogin instance and sends the request, and a successful login goes
 * through routeAfterLogin. A user without a verification mode goes either to the profile-edit
 * screen or onward home. A user with one gets a send-code request and then
 * VerificationCodeActivity. Progress uses the shared spin-kit dialog, and navigation casts the
 * context to Activity or CustomGalberiaLoginActivity, so the view must be hosted by that activity.
 */
package com.selnonex.piefivepizza.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.CustomGalberiaLoginActivity;
import com.selnonex.piefivepizza.R;
import com.selnonex.piefivepizza.VerificationCodeActivity;
import com.selnonex.piefivepizza.utilities.CustomGalberiaLogin;
import com.selnonex.piefivepizza.utilities.Utils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.User;
import com.galberia.requests.ValidateMigratedUserRequest;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Validator;
import com.galberia.utilities.Alert;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;
import com.galberia.views.GalberiaLoginView;

public class CustomGalberiaLoginView extends GalberiaLoginView implements View.OnClickListener {
    private DeviceResourceHandler deviceResourceHandler;
    private CustomGalberiaLogin mGalberiaLogin;

    public CustomGalberiaLoginView(Context context, AttributeSet attr) {
        super(context, attr);

        // Used to write the SHOW_INVITE_CODE flag before the home screen starts.
        deviceResourceHandler = DeviceResourceHandler.getInstance(context);

        emailField = (EditText) findViewById(R.id.LoginHome_et_EmailGalberiaSignIn);
        emailField.requestFocus();
        mGalberiaLogin = new CustomGalberiaLogin(this.context);
    }

    /**
     * Sets SHOW_INVITE_CODE before leaving. Finishing requires the context to be a
     * CustomGalberiaLoginActivity, or the cast throws.
     */
    @Override
    protected void goToHome() {
        Utils.reCreateReactInstance();
        Intent homeIntent = new Intent(this.context.getString(R.string.INTENT_HOME));
        deviceResourceHandler.addToSharedPref("SHOW_INVITE_CODE", true);
        this.context.startActivity(homeIntent);
        ((CustomGalberiaLoginActivity) context).finish();
    }


    protected void routeAfterLogin(final User mLoggedInUser) {
        // TextUtils.isEmpty treats null and "" alike, so either one means no code step is needed.
        if (TextUtils.isEmpty(mLoggedInUser.getVerificationMode())) {
            // This checks the application's current user, not the mLoggedInUser argument.
            if (GalberiaApplication.getAppliation().isUserNotExist(GalberiaApplication.getAppliation().getCurrentUser())) {
                GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_CHECK_FOR_CURRENT_USER, this.context.getResources().getString(R.string.str_galberia_user_login));
                // Opens the edit-details screen, then sets RESULT_OK before finishing, so an
                // activity that started login for a result sees success.
                Intent edit = new Intent(this.context.getString(R.string.INTENT_EDIT_FACEBOOK_DETAILS));
                ((Activity) this.context).startActivity(edit);
                ((Activity) this.context).setResult(Activity.RESULT_OK);
                ((Activity) this.context).finish();
            } else {
                loadNewsAndOffersThenGoHome(this.context);
            }
        } else {
            // A user with a verification mode gets a code sent first, and the migration flag is
            // carried through to the verification screen.
            resendVerificationCode(mLoggedInUser.getHasMigrated());
        }
    }

    @Override
    public void performGalberiaLogin() {
        // The empty check runs first, so the email format is only checked once both fields hold
        // text. Each failure shows a dialog and returns without sending a request.
        if (validator.isEditTextEmpty(emailField, passwordField)) {
            this.dialogs.showDialog(getResources().getString(R.string.info_text_enterallfld));
            return;
        }
        String email = emailField.getText().toString().toLowerCase();
        if (!Validator.isValidEmail(email)) {
            this.dialogs.showDialog(context.getString(R.string.str_login_valid_email));
            return;
        }
        String password = passwordField.getText().toString();
        // The listener is replaced on every attempt and is set before performCustomerLogin, so the
        // callback is in place when the result arrives.
        mGalberiaLogin.setOnLoginFinishListener(new GalberiaLogin.OnLoginPerformed() {
            @Override
            public void onLoginSuccess(User loggedInUser) {
                routeAfterLogin(loggedInUser);
            }

            @Override
            public void onLoginFailure(String error) {
                dialogs.showDialog(error);
            }
        });

        // Connectivity is checked only after the fields pass. When offline, an alert is shown and
        // nothing is sent.
        if (Util.hasInternetAccess(context)) {
            mGalberiaLogin.performCustomerLogin(email, password);
        } else {
            Alert.showAlertView((Activity) context);
        }
    }


    /**
     * Title and message are not used. Any spin dialog already shown is hidden first, so the shared
     * field refers to the new one, and the background is left undimmed.
     */
    @Override
    public void showProgressDialog(String title, String message, boolean isCancelable) {
        try {
            CustomSpinKitDialogUtility.hideSpinKitDialog();
            CustomSpinKitDialogUtility.showSpinKitDialog(context, isCancelable, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the cancel button id is handled; any other id does nothing.
        switch (view.getId()) {
            case R.id.btnCancel:
                startHomeScreen();
                break;
        }
    }

    /**
     * Runs the same steps as goToHome, except that the login activity is not finished, so it stays
     * on the back stack.
     */
    private void startHomeScreen() {
        Utils.reCreateReactInstance();
        Intent homeIntent = new Intent(this.context.getString(R.string.INTENT_HOME));
        deviceResourceHandler.addToSharedPref("SHOW_INVITE_CODE", true);
        this.context.startActivity(homeIntent);
    }

    @Override
    public void dismissProgressDialog() {
        try {
            // Because the spin dialog is static, this dismisses whichever one was shown last, even
            // if another screen showed it.
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void startVerificationActivity(boolean hasMigrated) {
        Intent i = new Intent(context, VerificationCodeActivity.class);
        i.putExtra("type", "login");
        // Takes the field text as typed, without the lowercasing applied at login.
        i.putExtra("email", emailField.getText().toString());
        i.putExtra("getHasMigrated", hasMigrated);
        context.startActivity(i);
        ((CustomGalberiaLoginActivity) context).finish();
    }

    //SEND OTP
    private void resendVerificationCode(final boolean getHasMigrated) {
        // Builds a send-code request for the current user's verification mode, stamped with the
        // current time in milliseconds as a string. Building it sends nothing until it is queued
        // below.
        ValidateMigratedUserRequest request = new ValidateMigratedUserRequest(context, "", GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both outcomes open the verification screen, so the user still reaches code entry
                // after a send failure.
                dismissProgressDialog();
                startVerificationActivity(getHasMigrated);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As on success, the verification screen opens; the failure is recorded only as an
                // analytics event.
                dismissProgressDialog();
                startVerificationActivity(getHasMigrated);
                Analytic.sendFirebaseAnalyticsEvent(context.getString(R.string.str_otp_failure_event), null);
            }
        }, String.valueOf(System.currentTimeMillis()), ValidateMigratedUserRequest.REQUEST_SEND_CODE);
        if (Util.hasInternetAccess(context)) {
            // The progress dialog is shown before the request is queued, so both callbacks have
            // one to dismiss. When offline, neither callback runs and the user stays on this
            // screen.
            showProgressDialog("", this.context.getString(R.string.str_please_wait), false);
            MyVolley.getRequestQueue().add(request);
        } else {
            Alert.showAlertView((CustomGalberiaLoginActivity) context);
        }
    }
}
