/*
 * Customises the library signup view with phone and zip fields, its own birth-date handling and
 * its own ProgressDialog. Pressing sign up hides the keyboard, checks connectivity and runs
 * performGalberiaSignUp. That method checks the fields in a fixed order, packs them into user[...]
 * form parameters and submits them through a CustomGalberiaLogin instance. On success, a user
 * without a verification mode goes to the invite-code screen; otherwise a code is requested and
 * VerificationCodeActivity opens. Picked dates must pass a not-in-the-future check before
 * setBirthDate stores and displays them, and several steps cast the context to an Activity type.
 */
package com.selnonex.piefivepizza.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.CustomGalberiaLoginActivity;
import com.selnonex.piefivepizza.MyApplication;
import com.selnonex.piefivepizza.R;
import com.selnonex.piefivepizza.VerificationCodeActivity;
import com.selnonex.piefivepizza.utilities.CustomGalberiaLogin;
import com.selnonex.piefivepizza.utilities.Utils;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.requests.ValidateMigratedUserRequest;
import com.galberia.services.Validator;
import com.galberia.utilities.Alert;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;
import com.galberia.views.GalberiaSignupView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;

public class CustomGalberiaSignupView extends GalberiaSignupView implements View.OnClickListener {


    public final static String ARG_MIGRATION = "migration";
    public final static String ARG_MIGRATION_EMAIL = "migration_email";
    private final EditText mEditZip;
    private CustomGalberiaLogin mGalberiaLogin;
    private String anniversary = "";
    private TextView txtAnniversaryDate;
    private Context mContext;
    /**
     * At most one dialog is referenced at a time, because showProgressDialog dismisses the old one
     * before creating another.
     */
    protected ProgressDialog progressDialog = null;
    private EditText editTxtPhoneNumber;
    private Button btnBirthDateClearTxt;
    private Calendar calSelected;
    private Calendar cal;


    public CustomGalberiaSignupView(Context context, AttributeSet attr) {
        super(context, attr);
        this.mContext = context;
        signUpButton.requestFocus();
        btnBirthDateClearTxt = (Button) findViewById(R.id.view_button_clear_birthdate_text);
        editTxtPhoneNumber = (EditText) findViewById(R.id.LoginHome_et_phoneNumber);

        mEditZip = (EditText) findViewById(R.id.edit_zip);

        // Handled by this view's onClick, which clears both the stored and the shown birth date.
        btnBirthDateClearTxt.setOnClickListener(this);

        // Every text change hides the clear button, including the setText call in setBirthDate and
        // clearing the field.
        birthDateField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnBirthDateClearTxt.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Replaces any listener set on the button earlier. When offline, the user gets a toast
        // instead of a dialog and no signup is attempted.
        signUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                boolean isNetwork = Util.hasInternetAccess(mContext);
                if (isNetwork) {
                    performGalberiaSignUp();
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.no_network_access), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mGalberiaLogin = new CustomGalberiaLogin(mContext);
    }

    /**
     * Months are 0-based, as Calendar.MONTH is. A date is rejected if its year is later, or if it
     * has the same year and a later month, or the same year and month and a later day. For
     * example, with today at month 4, day 10 of year Y: (Y, 4, 11) fails the third test, (Y, 3,
     * 30) passes, and (Y+1, 0, 1) fails the first.
     */
    @Override
    protected void onBirthDateSelected(int year, int month, int day) {
        cal = Calendar.getInstance();
        int cyear = cal.get(Calendar.YEAR);
        int cmonth = cal.get(Calendar.MONTH);
        int cday = cal.get(Calendar.DAY_OF_MONTH);

        calSelected = Calendar.getInstance();
        calSelected.set(year, month, day);

        if (year > cyear || (month > cmonth && year == cyear) || (day > cday && year == cyear && month == cmonth)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.str_valid_date), Toast.LENGTH_LONG).show();
        } else {
            // Month names follow the default locale and are indexed from 0.
            DateFormatSymbols dfs = new DateFormatSymbols();
            String monthname = dfs.getMonths()[month];
            setBirthDate(year, monthname, month, day);
        }
    }

    /**
     * Opened from the anniversary field in onClick. Accepted dates go through onBirthDateSelected,
     * which repeats the same check and writes the birth-date fields.
     */
    private DatePickerDialog.OnDateSetListener datelistner = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year,
                              int month, int dayOfMonth) {
            Calendar scanCal = Calendar.getInstance();
            int cyear = scanCal.get(Calendar.YEAR);
            int cmonth = scanCal.get(Calendar.MONTH);
            int cday = scanCal.get(Calendar.DAY_OF_MONTH);

            if (year > cyear || (month > cmonth && year == cyear) || (dayOfMonth > cday && year == cyear && month == cmonth)) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.str_valid_date), Toast.LENGTH_LONG).show();
            } else {
                onBirthDateSelected(year, month, dayOfMonth);
            }
        }
    };


    //SEND OTP
    private void resendVerificationCode() {
        // Builds a send-code request for the current user's verification mode, stamped with the
        // current time in milliseconds. Success and error both lead to the verification screen,
        // and an error is also logged as an analytics event.
        ValidateMigratedUserRequest request = new ValidateMigratedUserRequest(mContext, "", GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                startVerificationActivity();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                startVerificationActivity();
                Analytic.sendFirebaseAnalyticsEvent(mContext.getString(R.string.str_otp_failure_event), null);
            }
        }, String.valueOf(System.currentTimeMillis()), ValidateMigratedUserRequest.REQUEST_SEND_CODE);
        // When offline, no request is queued and no screen opens. The alert needs the context to
        // be CustomGalberiaLoginActivity.
        if (Util.hasInternetAccess(mContext)) {
            showProgressDialog("", mContext.getString(R.string.str_please_wait), false);
            MyVolley.getRequestQueue().add(request);
        } else {
            Alert.showAlertView((CustomGalberiaLoginActivity) mContext);
        }
    }

    private void startVerificationActivity() {
        // Marks the flow as signup and asks for the complete-profile step. Finishing casts the
        // context, so any other host type throws.
        Intent i = new Intent(mContext, VerificationCodeActivity.class);
        i.putExtra("showCompleteProfile", true);
        i.putExtra("type", "signup");
        i.putExtra("email", emailField.getText().toString());
        mContext.startActivity(i);
        ((CustomGalberiaLoginActivity) mContext).finish();
    }

    protected void hideProgressDialog() {
        try {
            // A null or hidden dialog is skipped, and a dismiss that throws is only printed.
            if (this.progressDialog != null && progressDialog.isShowing()) {
                this.progressDialog.dismiss(); // dismiss dialog
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showProgressDialog(String title, String message, boolean isCancelable) {
        hideProgressDialog();
        try {
            // Shows an indeterminate dialog whose cancelability comes from the caller. If creation
            // throws, the field keeps the dialog that was just dismissed.
            progressDialog = ProgressDialog.show(mContext, title, message, true, isCancelable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void startInviteCodeScreen() {
        // Reads the post-SSO flag, which is false when absent.
        boolean isConnectPostSSOisON = MyApplication.getMyApplication().getDeviceResourceHandler().getBooleanFromSharedPref("SHARE_PREF_FOR_POST_SSO", false);
        if (!isConnectPostSSOisON) {
            Intent inviteCodeIntent = new Intent(mContext.getString(R.string.INTENT_INVITE_CODE));
            // CLEAR_TOP and finishAffinity clear the earlier activities in this task, so going
            // back from the invite screen does not return to signup.
            inviteCodeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(inviteCodeIntent);
            ((Activity) mContext).finishAffinity();
        } else {
            // With the flag on, the invite screen gets postSSOisON and only this activity
            // finishes.
            Intent intent = new Intent(((Activity) mContext).getString(R.string.INTENT_INVITE_CODE));
            intent.putExtra("postSSOisON", true);
            mContext.startActivity(intent);
            ((Activity) mContext).finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LoginHome_et_Anniversarydate:
                // The picker opens at today's date.
                Calendar cal = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(mContext, datelistner,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;
            case R.id.view_button_clear_birthdate_text:
                // Clears both the shown text and the stored birthDate, so the next signup sends an
                // empty birthday.
                birthDateField.setText("");
                birthDate = "";
                break;
            case R.id.view_button_clear_anniversary_text:
                anniversary = "";
                break;
        }
    }

    @Override
    public void performGalberiaSignUp() {
        // The checks run in order, and the first failure shows its dialog and returns before any
        // request is made. Phone and zip are not part of this empty check.
        if (validator.isEditTextEmpty(emailField, firstNameField, lastNameField, passwordField)) {
            this.dialogs.showDialog(getResources().getString(R.string.info_text_enterallfld));
            return;
        }
        if (!Validator.isValidName(firstNameField.getText().toString())) {
            this.dialogs.showDialog(mContext.getString(R.string.str_error_validfield, mContext.getString(R.string.str_fname_hint)));
            return;
        }
        if (!Validator.isValidName(lastNameField.getText().toString())) {
            this.dialogs.showDialog(mContext.getString(R.string.str_error_validfield, mContext.getString(R.string.str_lname_hint)));
            return;
        }
        String email = emailField.getText().toString();
        if (!Validator.isValidEmail(email)) {
            this.dialogs.showDialog(mContext.getString(R.string.str_error_email));
            return;
        }
        String password = passwordField.getText().toString();
        // Counts characters only: "abc12" (5) is rejected and "abc123" (6) passes.
        if (password.length() < 6) {
            this.dialogs.showDialog(getResources().getString(R.string.info_text_password_short));
            return;
        }
        String phoneNo = editTxtPhoneNumber.getText().toString();
        // Phone is optional: an empty string skips the check, and otherwise any 10 or more
        // characters pass, so "555-1234" (8) fails.
        if (!phoneNo.equals("")) {
            if (phoneNo.length() < 10) {
                this.dialogs.showDialog(getResources().getString(R.string.str_error_phone));
                return;
            }
        }

        // The zip is trimmed both here and when it is sent. On failure, focus moves to the zip
        // field before the dialog appears.
        if (!Utils.isZipValid(mEditZip.getText().toString().trim(), true)) {
            mEditZip.requestFocus();
            this.dialogs.showDialog(getResources().getString(R.string.str_error_zip));
            return;
        }

        mGalberiaLogin.setOnLoginFinishListener(new GalberiaLogin.OnLoginPerformed() {
            @Override
            public void onLoginSuccess(User loggedInUser) {
                // Routes as login does: no verification mode leads to the invite screen, and
                // otherwise a code is sent first.
                if (TextUtils.isEmpty(loggedInUser.getVerificationMode())) {
                    startInviteCodeScreen();
                } else {
                    resendVerificationCode();
                }
            }

            @Override
            public void onLoginFailure(String error) {
                // Collapses a doubled field name, so "Email Email has already been taken" becomes
                // "Email has already been taken". A null error would throw here.
                if (error.contains("Email")) {
                    dialogs.showDialog(error.replace("Email Email", "Email"));
                } else
                    dialogs.showDialog(error);
            }
        });
        // Phone may be empty. Birthday is the stored year/month/day string from setBirthDate, or
        // empty after clearing.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user[first_name]", firstNameField.getText().toString());
        params.put("user[last_name]", lastNameField.getText().toString());
        params.put("user[email]", email);
        params.put("user[password]", password);
        params.put("user[phone]", phoneNo);
        params.put("user[birthday]", birthDate);
        params.put("user[zip_code]", mEditZip.getText().toString().trim());
        mGalberiaLogin.performCustomerSignUpGalberia(params);
    }

    public void setBirthDate(int pY, String month, int m, int d) {
        // Converts the 0-based month to 1-based without zero padding. Month 0, day 5 stores
        // "<year>/1/5" and displays "1/5/<year>", and the month name argument is not used.
        m += 1;
        this.birthDate = pY + "/" + m + "/" + d;
        this.birthDateField.setText(m + "/" + d + "/" + pY);
    }

    public void setExternalFonts(TextView textView) {
        // Loads the font from the asset path named in a string resource and creates a new Typeface
        // on every call.
        Typeface myCustomFont = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_Van_Condensed_Pro_Regular));
        textView.setTypeface(myCustomFont);
    }
}
