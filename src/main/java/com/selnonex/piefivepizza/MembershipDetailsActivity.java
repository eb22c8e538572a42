/*
 * Collects first name, last name, email and password for a migrating member, checks them locally
 * and submits them through GalberiaLogin. A successful sign-up leads either to the invite code
 * screen or to a verification code request, depending on whether the returned user has a
 * verification mode. The verification screen opens whether or not the code request succeeds.
 * performDefaultAction must run before any click, because it creates the validator, dialogs and
 * login helper and binds the fields.
 */
package com.selnonex.piefivepizza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.BaseActivity;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.requests.ValidateMigratedUserRequest;
import com.galberia.services.Dialogs;
import com.galberia.services.Validator;
import com.galberia.utilities.Alert;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;

import java.util.HashMap;

public class MembershipDetailsActivity extends BaseActivity  implements View.OnClickListener{

    protected Validator validator = null;
    protected EditText emailField, lastNameField, firstNameField, passwordField;
    protected Button signUpButton;
    protected Dialogs dialogs;
    /**
     * Gets its finish listener in performGalberiaSignUp just before each sign-up call.
     */
    GalberiaLogin loginHelper;
    private ImageView passwordToggle;

    @Override
    protected View addBottomBar() {
        return null;
    }

    /**
     * Uses the email field's window token, so it relies on performDefaultAction having bound the
     * fields.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    private void galberiaSignUpSuccess(User user) {
        // An empty or missing verification mode means no code is needed, so the user goes straight
        // to the invite code screen.
        if (TextUtils.isEmpty(user.getVerificationMode())) {
            openInviteCodeScreen();
        } else {
            resendVerificationCode();
        }
    }

    protected void openInviteCodeScreen() {
        Intent migratedUserIntent = new Intent(getString(R.string.INTENT_INVITE_CODE));
        // Opens the invite code screen with fromMigration set, clearing screens above it, and
        // closes this one.
        migratedUserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        migratedUserIntent.putExtra("fromMigration", true);
        startActivity(migratedUserIntent);
        finish();
    }

    private void resendVerificationCode() {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                startVerificationActivity();
            }

        };

        // A failed request still moves on to the verification screen, and also logs an analytics
        // event for the failure.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                startVerificationActivity();
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.str_otp_failure_event), null);
            }
        };
        // Sends the code by the current user's verification mode, with an empty string as the
        // second argument. The request is built before the network check but queued only when
        // there is access.
        ValidateMigratedUserRequest resendCodeRequest = new ValidateMigratedUserRequest(this, "", GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode(), listener, errorListener, String.valueOf(System.currentTimeMillis()), ValidateMigratedUserRequest.REQUEST_SEND_CODE);
        if (Util.hasInternetAccess(this)) {
            showProgressDialog("", getString(R.string.str_please_wait), false);
            MyVolley.getRequestQueue().add(resendCodeRequest);
        } else {
            Alert.showAlertView(this);
        }
    }

    private void startVerificationActivity() {
        Intent verify = new Intent(this, VerificationCodeActivity.class);
        // Passes the typed email and asks the verification screen to show profile completion next.
        verify.putExtra("showCompleteProfile", true);
        verify.putExtra("email", emailField.getText().toString());
        startActivity(verify);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button is handled; without network a short toast is shown and nothing
        // is sent.
        if (v.getId() == R.id.LoginHome_btn_SignUp) {
            hideKeyboard();
            if (Util.hasInternetAccess(this))
                performGalberiaSignUp();
            else Toast.makeText(this, getString(R.string.no_network_access), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_membership_details);
        performDefaultAction();
    }

    protected void performDefaultAction() {
        // The email from the launching intent prefills the email field; without an intent it is
        // set to an empty string.
        String emailValue = getIntent() != null ? getIntent().getStringExtra("email") : "";
        dialogs = new Dialogs(this);
        loginHelper = new GalberiaLogin(this);
        validator = new Validator();

        firstNameField = (EditText) findViewById(R.id.LoginHome_et_FirstNamePunchAcnt);
        lastNameField = (EditText) findViewById(R.id.LoginHome_et_LastNamePunchAcnt);
        emailField = (EditText) findViewById(R.id.LoginHome_et_EmailPunchAcnt);
        passwordField = (EditText) findViewById(R.id.LoginHome_et_Password);
        signUpButton = (Button) findViewById(R.id.LoginHome_btn_SignUp);
        signUpButton.setOnClickListener(this);
        emailField.setText(emailValue);
        passwordToggle = (ImageView) findViewById(R.id.view_password_toggle);
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor position is saved before the transformation changes and put back
                // after it, so the cursor stays where it was.
                int startSelection = passwordField.getSelectionEnd();
                // The view's tag tracks the state: "Invisible" means the password is masked, so a
                // tap shows it, and any other tag masks it again.
                if (passwordToggle.getTag().equals("Invisible")) {
                    passwordToggle.setImageResource(R.drawable.password_visible);
                    passwordToggle.setTag("Visible");
                    passwordField.setTransformationMethod(null);
                } else {
                    passwordToggle.setImageResource(R.drawable.password_invisible);
                    passwordToggle.setTag("Invisible");
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                }
                passwordField.setSelection(startSelection);
            }
        });
    }

    public void performGalberiaSignUp() {
        // Checks run in a fixed order and stop at the first failure, each showing one dialog: all
        // fields filled, valid first name, valid last name, valid email, then password length.
        if (this.validator.isEditTextEmpty(new EditText[]{this.emailField, this.firstNameField, this.lastNameField, this.passwordField})) {
            this.dialogs.showDialog(getResources().getString(R.string.info_text_enterallfld));
        } else if (!Validator.isValidName(this.firstNameField.getText().toString())) {
            this.dialogs.showDialog(getString(R.string.str_error_validfield, new Object[]{getString(R.string.str_fname_hint)}));
        } else if (!Validator.isValidName(this.lastNameField.getText().toString())) {
            this.dialogs.showDialog(getString(R.string.str_error_validfield, new Object[]{getString(R.string.str_lname_hint)}));
        } else {
            String emailString = this.emailField.getText().toString();
            if (!Validator.isValidEmail(emailString)) {
                this.dialogs.showDialog(getString(R.string.str_error_email));
                return;
            }

            String passWord = this.passwordField.getText().toString();
            // Passwords under six characters are rejected, so "abc12" fails and "abc123" passes.
            if (passWord.length() < 6) {
                this.dialogs.showDialog(getResources().getString(R.string.info_text_password_short));
            } else {
                // The listener is set before the request so the result reaches this screen:
                // success goes to galberiaSignUpSuccess and failure shows the error text in a
                // dialog.
                this.loginHelper.setOnLoginFinishListener(new GalberiaLogin.OnLoginPerformed() {
                    @Override
                    public void onLoginSuccess(User user) {
                        MembershipDetailsActivity.this.galberiaSignUpSuccess(user);
                    }

                    @Override
                    public void onLoginFailure(String error) {
                        MembershipDetailsActivity.this.dialogs.showDialog(error);
                    }
                });
                HashMap<String, String> map = new HashMap<>();
                // Fields are sent under user[...] keys.
                map.put("user[first_name]", this.firstNameField.getText().toString());
                map.put("user[last_name]", this.lastNameField.getText().toString());
                map.put("user[email]", emailString);
                map.put("user[password]", passWord);
                this.loginHelper.performCustomerSignUpGalberia(map);
            }
        }
    }
}
