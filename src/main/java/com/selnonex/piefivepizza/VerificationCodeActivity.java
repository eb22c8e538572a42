/*
 * Lets the signed-in user enter a six-digit code sent to their contact email, ask for a new code,
 * or skip ahead. The "fromEditProfile" intent extra sets one of two modes. In that mode the skip
 * button and tag text are hidden, and success or back simply finishes. Otherwise success marks the
 * app as migrated and goes through launchHomeActivity. Verify and resend both build a
 * ValidateMigratedUserRequest with the user's verification mode and queue it on the shared Volley
 * queue only when online; each response callback dismisses the progress dialog shown before
 * queueing.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.BaseActivity;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.ValidateMigratedUserRequest;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Dialogs;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;
import com.galberia.views.PinView;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeActivity extends BaseActivity {

    PinView pinView;
    TextView migrationLinkText, verificationTagText, needHelpText, resendCodeText;
    /**
     * True when opened from profile editing. It is read in onCreate and re-read in onNewIntent,
     * and it decides whether success and back finish this screen or go home.
     */
    boolean fromEditProfile;
    /**
     * Address shown in the title and in the resend confirmation alert; it is set once, in
     * onCreate.
     */
    String contactEmail = "";

    /**
     * A user who counts as not existing gets the login source stored and is sent to the
     * edit-details screen by action string, and this activity stays open. Any other user goes home
     * (first to profile completion when the intent carries showCompleteProfile) and this screen finishes.
     */
    private void launchHomeActivity() {

        if (GalberiaApplication.getAppliation().isUserNotExist(GalberiaApplication.getAppliation().getCurrentUser())) {
            GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_CHECK_FOR_CURRENT_USER, getResources().getString(R.string.str_galberia_user_login));
            Intent editIntent = new Intent(getString(R.string.INTENT_EDIT_FACEBOOK_DETAILS));
            startActivity(editIntent);

        } else {
            Intent archActivity = new Intent(this, getIntent().getBooleanExtra("showCompleteProfile", false) ? CompleteProfileActivity.class : CustomHomeActivity.class);
            archActivity.putExtra("showWelcome",true);
            // CLEAR_TOP means that if the target is already in the back stack, the activities
            // above it are cleared rather than another instance being stacked on top.
            archActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DeviceResourceHandler.getInstance(this).addToSharedPref("SHOW_INVITE_CODE",true);

            startActivity(archActivity);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Back from profile editing only returns to the caller; in the other mode back acts the
        // same as the skip button.
        if (fromEditProfile) {
            finish();
        } else {
            launchHomeActivity();
        }
    }

    @Override
    protected View addBottomBar() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);
        mDialog = new Dialogs(VerificationCodeActivity.this);

        pinView = findViewById(R.id.pinView);
        migrationLinkText = findViewById(R.id.txt_migration_link_account);
        verificationTagText = findViewById(R.id.txt_verification_tag);
        needHelpText = findViewById(R.id.txt_need_help);
        resendCodeText = findViewById(R.id.txt_resend_code);
        resendCodeText.setPaintFlags(resendCodeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        needHelpText.setPaintFlags(resendCodeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Prefers the secondary email when it is non-empty, and otherwise falls back to the
        // primary email id.
        contactEmail = !TextUtils.isEmpty(GalberiaApplication.getAppliation().getCurrentUser().getSecondaryEmail()) ?
                GalberiaApplication.getAppliation().getCurrentUser().getSecondaryEmail() : GalberiaApplication.getAppliation().getCurrentUser().getEmailId();
        migrationLinkText.setText(getString(R.string.str_verification_title, contactEmail));

        fromEditProfile = getIntent().getBooleanExtra("fromEditProfile", false);
        // onCreate only hides these views, which is enough for a fresh layout; onNewIntent has to
        // set both states.
        if (fromEditProfile) {
            findViewById(R.id.btn_Skip).setVisibility(View.GONE);
            verificationTagText.setVisibility(View.GONE);
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // When the activity is reused with a new intent, the old entry is cleared and the mode is
        // read again. Views hidden for an earlier edit-profile launch are shown again on a normal
        // launch.
        if(pinView!=null)
            pinView.setText(null);

        fromEditProfile = intent.getBooleanExtra("fromEditProfile", false);
        if (fromEditProfile) {
            findViewById(R.id.btn_Skip).setVisibility(View.GONE);
            verificationTagText.setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_Skip).setVisibility(View.VISIBLE);
            verificationTagText.setVisibility(View.VISIBLE);
        }
    }

    public void onSkipClick(View view) {
        launchHomeActivity();
    }

    public void openEmailCompose(View view) {
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_action_NeedHelp), null);
        Util.startEmailActivity(VerificationCodeActivity.this);
    }

    public void resendCode(View view) {
        resendVerificationCode();
    }

    public void verifyAccount(View view) {
        // Only exactly six characters go to the server. For example, "12345" or "1234567" shows
        // the invalid-code alert and no request is built.
        if (pinView.getText().toString().length() != 6) {
            Util.showAlert(VerificationCodeActivity.this, getString(R.string.str_error), getString(R.string.str_valid_otp));
        } else {
            ValidateMigratedUserRequest request = new ValidateMigratedUserRequest(
                    VerificationCodeActivity.this,
                    pinView.getText().toString(),
                    GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String Response) {
                            dismissProgressDialog();
                            // Clears the stored verification mode once the code is accepted, so
                            // later requests do not carry it.
                            GalberiaApplication.getAppliation().getCurrentUser().setVerificationMode(null);
                            if (fromEditProfile) {
                                finish();
                            } else {
                                // Only the normal flow records migration before routing home; the
                                // edit-profile flow just closes.
                                MyApplication.getMyApplication().setMigrated(true);
                                launchHomeActivity();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    CustomVolleyError customVolleyError = new CustomVolleyError(error);
                    // The error body is parsed as JSON and its "errors" string is shown. If the
                    // body is not JSON or lacks that key, the raw message is shown instead. An
                    // empty message shows no alert, only the dismissed dialog.
                    if (!TextUtils.isEmpty(customVolleyError.getErrorMessage())) {
                        try {
                            JSONObject jsonObject = new JSONObject(customVolleyError.getErrorMessage());
                            Util.showAlert(VerificationCodeActivity.this, getString(R.string.str_error), jsonObject.getString("errors"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Util.showAlert(VerificationCodeActivity.this, getString(R.string.str_error), customVolleyError.getErrorMessage());
                        }
                    }
                }
            }, "" + System.currentTimeMillis(), ValidateMigratedUserRequest.REQUEST_VALIDATE_CODE);
            // The request is built before the connectivity check but queued only when online.
            // Offline, the no-connection alert appears and no progress dialog is shown.
            if (Util.hasInternetAccess(VerificationCodeActivity.this)) {
                showProgressDialog("", getString(R.string.str_please_wait), false);
                MyVolley.getRequestQueue().add(request);
            } else {
                Alert.showAlertView(VerificationCodeActivity.this);
            }
        }

    }

    /**
     * Sends the same request type with an empty code and REQUEST_SEND_CODE to ask for a new code.
     * On success it tells the user the address held in contactEmail.
     */
    private void resendVerificationCode() {
        ValidateMigratedUserRequest request = new ValidateMigratedUserRequest(
                VerificationCodeActivity.this,
                "",
                GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String Response) {
                        dismissProgressDialog();
                        Util.showAlert(VerificationCodeActivity.this, "", "Verification code has been sent to " + contactEmail);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                CustomVolleyError customVolleyError = new CustomVolleyError(error);
                // Same error handling as in verifyAccount, except that the alerts have an empty
                // title.
                if (!TextUtils.isEmpty(customVolleyError.getErrorMessage())) {
                    try {
                        JSONObject jsonObject = new JSONObject(customVolleyError.getErrorMessage());
                        Util.showAlert(VerificationCodeActivity.this, "", jsonObject.getString("errors"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Util.showAlert(VerificationCodeActivity.this, "", customVolleyError.getErrorMessage());
                    }
                }
            }
        }, "" + System.currentTimeMillis(), ValidateMigratedUserRequest.REQUEST_SEND_CODE);
        if (Util.hasInternetAccess(VerificationCodeActivity.this)) {
            showProgressDialog("", getString(R.string.str_please_wait), false);
            MyVolley.getRequestQueue().add(request);
        } else {
            Alert.showAlertView(VerificationCodeActivity.this);
        }
    }
}
