/*
 * A sign-up form that inflates its own layout, validates the entered names, e-mail and password,
 * and sends them with an optional picked birthday to GalberiaLogin. Tapping the button hides the
 * keyboard and then runs the checks in a fixed order. The first failure shows one dialog and
 * nothing is sent. Only after every check passes is a result listener set on the login helper and
 * the request made. Success opens home and finishes the host, failure shows the returned message,
 * and the birthday picker only fills birthDate, which the request reads.
 */
package com.galberia.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.models.User;
import com.galberia.services.Dialogs;
import com.galberia.services.Validator;
import com.galberia.utilities.Alert;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;

import java.util.Calendar;
import java.util.HashMap;

/**
 * This view will be displayed to sign a new customer up with the loyalty program: names,
 * e-mail, password and an optional birthday. On success the home screen opens and the hosting
 * activity closes.
 */
public class GalberiaSignupView extends LinearLayout {

    /**
     * Cast to Activity for the connection alert and in goToHome, so this view must be hosted
     * directly by an Activity.
     */
    protected Context context;
    protected EditText firstNameField;
    protected EditText lastNameField;
    protected EditText emailField;
    protected EditText passwordField;
    protected TextView birthDateField;
    protected View signUpButton;

    protected Validator validator;
    protected Dialogs dialogs;
    /**
     * Its result listener is installed on every sign-up attempt, right before the request is sent.
     */
    protected GalberiaLogin login;
    /**
     * The birthday sent with the sign-up (yyyy/M/d); empty when none was picked.
     */
    protected String birthDate = "";

    public GalberiaSignupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflates into this view, so the lookups below work only after this line.
        LayoutInflater.from(context).inflate(R.layout.view_galberia_signup, this);

        // findViewById gives null for an id the inflated layout lacks, which would only fail later
        // when the field is used.
        firstNameField = (EditText) findViewById(R.id.LoginHome_et_FirstNamePunchAcnt);
        lastNameField = (EditText) findViewById(R.id.LoginHome_et_LastNamePunchAcnt);
        emailField = (EditText) findViewById(R.id.LoginHome_et_EmailPunchAcnt);
        passwordField = (EditText) findViewById(R.id.LoginHome_et_Password);
        birthDateField = (TextView) findViewById(R.id.LoginHome_et_Birthdate);
        signUpButton = findViewById(R.id.LoginHome_btn_SignUp);

        validator = new Validator();
        dialogs = new Dialogs(context);
        login = new GalberiaLogin(context);

        signUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                performGalberiaSignUp();
            }
        });

        // Not focusable, so a tap opens the date picker instead of the keyboard, and the text
        // changes only through onBirthDateSelected.
        birthDateField.setFocusable(false);
        birthDateField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthDatePicker();
            }
        });
    }

    private void showBirthDatePicker() {
        // The picker always starts on today's date, not on a birthday picked earlier.
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                onBirthDateSelected(year, month, dayOfMonth);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * A birthday was picked (month 0-based): it is kept for the sign-up and shown as M/d/yyyy.
     */
    protected void onBirthDateSelected(int year, int month, int day) {
        // Picking 5 March 1990 arrives as month 2, giving birthDate "1990/3/5" and the display
        // "3/5/1990", with no zero padding.
        birthDate = year + "/" + (month + 1) + "/" + day;
        birthDateField.setText((month + 1) + "/" + day + "/" + year);
    }

    /**
     * Hide keyboard on the screen
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Any view's token in the same window would do; the e-mail field is just a view that is
        // always present.
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    /**
     * Validates the form (all fields, names, e-mail, a password of at least 6 characters) and
     * signs the customer up.
     */
    public void performGalberiaSignUp() {
        // Each check returns after its dialog, so the user sees only the first problem and no
        // request is made.
        if (validator.isEditTextEmpty(emailField, firstNameField, lastNameField, passwordField)) {
            dialogs.showDialog(getResources().getString(R.string.info_text_enterallfld));
            return;
        }
        if (!Validator.isValidName(firstNameField.getText().toString())) {
            dialogs.showDialog(context.getString(R.string.str_error_validfield, context.getString(R.string.str_fname_hint)));
            return;
        }
        if (!Validator.isValidName(lastNameField.getText().toString())) {
            dialogs.showDialog(context.getString(R.string.str_error_validfield, context.getString(R.string.str_lname_hint)));
            return;
        }
        // Only the e-mail is trimmed; names and password are sent exactly as typed.
        String email = emailField.getText().toString().trim();
        if (!Validator.isValidEmail(email)) {
            dialogs.showDialog(context.getString(R.string.str_error_email));
            return;
        }
        String password = passwordField.getText().toString();
        // "abc12" (5 characters) is rejected and "abc123" passes; there is no upper limit or
        // content rule here.
        if (password.length() < 6) {
            dialogs.showDialog(getResources().getString(R.string.info_text_password_short));
            return;
        }
        // The connection check comes last, after all local validation, and its alert needs the
        // context as an Activity.
        if (!Util.hasInternetAccess(context)) {
            Alert.showAlertView((Activity) context);
            return;
        }

        // Set before performCustomerSignUpGalberia so the result of this request reaches these
        // callbacks.
        login.setOnLoginFinishListener(new GalberiaLogin.OnLoginPerformed() {
            @Override
            public void onLoginSuccess(User user) {
                goToHome();
            }

            @Override
            public void onLoginFailure(String message) {
                dialogs.showDialog(message);
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user[first_name]", firstNameField.getText().toString());
        params.put("user[last_name]", lastNameField.getText().toString());
        params.put("user[email]", email);
        params.put("user[password]", password);
        // Sent even when no date was picked, in which case the value is the empty string.
        params.put("user[birthday]", birthDate);
        login.performCustomerSignUpGalberia(params);
    }

    /**
     * Opens the home screen and closes the hosting activity with RESULT_OK.
     */
    protected void goToHome() {
        // The home screen is started through an intent action read from resources. The result is
        // set before finish so the caller receives RESULT_OK.
        context.startActivity(new Intent(context.getString(R.string.INTENT_HOME)));
        ((Activity) context).setResult(Activity.RESULT_OK);
        ((Activity) context).finish();
    }
}
