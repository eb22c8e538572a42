package com.galberia;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.models.User;
import com.galberia.requests.UpdateUserRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.services.Dialogs;
import com.galberia.services.Validator;
import com.galberia.utilities.DateUtility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Completes the profile of a signed-in user whose details are missing, typically after a Facebook
 * sign-up (R.string.INTENT_EDIT_FACEBOOK_DETAILS). The form is filled from the user; fields the
 * user cannot change are disabled. Once the profile is updated the user goes on to the
 * invite-code screen (new sign-up) or home.
 */
public class SignupFacebookActivity extends BaseActivity {

    protected View signUpButton;
    protected EditText emailEdit, firstNameEdit, lastNameEdit, birthDateEdit;
    protected TextView anniversaryDateText;
    /**
     * Buttons opening the date pickers, when the layout has them.
     */
    protected View birthDateButton, anniversaryButton;
    /**
     * The birthday picked on this screen (M/d/yyyy), or null.
     */
    protected String birthDate;
    /**
     * The anniversary as sent; empty when none.
     */
    protected String anniversaryDate = "";
    protected DateUtility dateHelper;
    protected Dialogs dialogs;
    protected Validator formUtils;
    /**
     * The user whose profile is completed; replaced by the updated user after a successful
     * update.
     */
    protected User user;
    protected UpdateUserRequest<User> updateUserRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_facebook);
        dialogs = new Dialogs(this);
        formUtils = new Validator();
        dateHelper = new DateUtility(this);
        user = GalberiaApplication.getAppliation().getCurrentUser();

        initViews();
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSignUpValidation();
            }
        });
        if (user != null) {
            setScreenForFacebookValidation(user);
        }
    }

    @Override
    protected boolean finishOnAuthFail() {
        return true;
    }

    @Override
    protected void onDestroy() {
        if (updateUserRequest != null) {
            updateUserRequest.cancel();
        }
        super.onDestroy();
    }

    /**
     * Finds the form's views and sets up the date pickers.
     */
    protected void initViews() {
        signUpButton = findViewById(R.id.LoginHome_btn_SignUp);
        emailEdit = findViewById(R.id.LoginHome_et_EmailPunchAcnt);
        firstNameEdit = findViewById(R.id.LoginHome_et_FirstNamePunchAcnt);
        lastNameEdit = findViewById(R.id.LoginHome_et_LastNamePunchAcnt);
        birthDateEdit = findViewById(R.id.LoginHome_et_Birthdate);
        birthDateButton = findViewById(R.id.LoginHome_btn_Birthdate);
        anniversaryDateText = findViewById(R.id.LoginHome_et_Anniversarydate);
        anniversaryButton = findViewById(R.id.LoginHome_btn_Anniversarydate);
        if (birthDateEdit != null) {
            setupBirthDatePicker();
        }
        if (anniversaryDateText != null) {
            setupAnniversaryPicker();
        }
    }

    /**
     * The birthday field (and its button) open a date picker; the date picked goes to
     * setBirthDate.
     */
    protected void setupBirthDatePicker() {
        birthDateEdit.setFocusable(false);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                new DatePickerDialog(SignupFacebookActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        setBirthDate(year, month, dayOfMonth);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
        birthDateEdit.setOnClickListener(listener);
        if (birthDateButton != null) {
            birthDateButton.setOnClickListener(listener);
        }
    }

    /**
     * The anniversary field (and its button) open a date picker; the date shows as M/d/yyyy.
     */
    protected void setupAnniversaryPicker() {
        anniversaryDateText.setFocusable(false);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                new DatePickerDialog(SignupFacebookActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        anniversaryDate = (month + 1) + "/" + dayOfMonth + "/" + year;
                        anniversaryDateText.setText(anniversaryDate);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
        anniversaryDateText.setOnClickListener(listener);
        if (anniversaryButton != null) {
            anniversaryButton.setOnClickListener(listener);
        }
    }

    /**
     * Stores the picked birthday (month is 0-based, as from the picker) and shows it as M/d/yyyy.
     */
    public void setBirthDate(int year, int monthOfYear, int dayOfMonth) {
        birthDate = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
        birthDateEdit.setText(birthDate);
    }

    /**
     * Locks a field the user may not change.
     */
    protected void disableView(TextView edit) {
        edit.setEnabled(false);
        edit.setFocusable(false);
    }

    /**
     * Fills the form from the user: names, e-mail and the dates on record. An e-mail or a
     * birthday already on record is locked.
     */
    public void setScreenForFacebookValidation(User user) {
        if (!TextUtils.isEmpty(user.getFirstName()) && !"null".equalsIgnoreCase(user.getFirstName())) {
            firstNameEdit.setText(user.getFirstName());
        }
        if (!TextUtils.isEmpty(user.getLastName()) && !"null".equalsIgnoreCase(user.getLastName())) {
            lastNameEdit.setText(user.getLastName());
        }
        String email = User.getPresentableEmail(user);
        if (email != null) {
            emailEdit.setText(email);
            disableView(emailEdit);
        }
        if (birthDateEdit != null && !TextUtils.isEmpty(user.getBirthday()) && !"null".equalsIgnoreCase(user.getBirthday())) {
            birthDateEdit.setText(dateHelper.convertDate(getApplicationContext(), user.getBirthday(), "M/d/yyyy"));
            disableView(birthDateEdit);
            if (birthDateButton != null) {
                birthDateButton.setVisibility(View.GONE);
            }
        }
        if (anniversaryDateText != null && !TextUtils.isEmpty(user.getWeddingAnniversary())
                && !"null".equalsIgnoreCase(user.getWeddingAnniversary())) {
            anniversaryDateText.setText(dateHelper.convertDate(getApplicationContext(), user.getWeddingAnniversary(), "M/d/yyyy"));
            disableView(anniversaryDateText);
            if (anniversaryButton != null) {
                anniversaryButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the form (all fields filled, valid names and e-mail) and sends the update.
     */
    public void performSignUpValidation() {
        String msg = null;
        if (formUtils.isEditTextEmpty(emailEdit, firstNameEdit, lastNameEdit)) {
            msg = getString(R.string.info_text_enterallfld);
        } else if (!Validator.isValidName(firstNameEdit.getText().toString())) {
            msg = getString(R.string.str_error_validfield, getString(R.string.str_fname_hint));
        } else if (!Validator.isValidName(lastNameEdit.getText().toString())) {
            msg = getString(R.string.str_error_validfield, getString(R.string.str_lname_hint));
        } else if (!Validator.isValidEmail(emailEdit.getText().toString().trim())) {
            msg = getString(R.string.str_error_email);
        }
        if (msg == null) {
            submitProfileUpdate();
        } else {
            dialogs.showDialog(msg);
        }
    }

    /**
     * Sends the profile update; success goes to performEditProfileSuccess.
     */
    protected void submitProfileUpdate() {
        showProgressDialog(null, getString(R.string.updating_profile), false);
        Response.Listener<User> listener = new Response.Listener<User>() {
            @Override
            public void onResponse(User updatedUser) {
                user = updatedUser;
                performEditProfileSuccess(updatedUser);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                String message = null;
                try {
                    message = new String(error.networkResponse.data, "utf-8");
                } catch (Exception e) {
                    // No body: the helper's message below.
                }
                if (message == null) {
                    message = VolleyErrorHelper.getMessage(error, SignupFacebookActivity.this);
                }
                showAlertDialog(SignupFacebookActivity.this, getString(R.string.str_Error), getErrorMsg(message), null);
            }
        };
        updateUserProfile(listener, errorListener);
    }

    /**
     * Queues the update of names, e-mail and the dates on the loyalty server.
     */
    protected void updateUserProfile(Response.Listener<User> listener, Response.ErrorListener eListener) {
        Map<String, String> params = new HashMap<String, String>();
        UpdateUserRequest.putParamInMap("first_name", firstNameEdit.getText().toString().trim(), params);
        UpdateUserRequest.putParamInMap("last_name", lastNameEdit.getText().toString().trim(), params);
        UpdateUserRequest.putParamInMap("secondary_email", emailEdit.getText().toString().trim(), params);
        if (!TextUtils.isEmpty(birthDate)) {
            UpdateUserRequest.putParamInMap("birthday",
                    dateHelper.convertDate(getApplicationContext(), birthDate, getString(R.string.dateFormat7)), params);
        }
        if (!TextUtils.isEmpty(anniversaryDate)) {
            UpdateUserRequest.putParamInMap("anniversary",
                    dateHelper.convertDate(getApplicationContext(), anniversaryDate, getString(R.string.dateFormat7)), params);
        }
        updateUserRequest = new UpdateUserRequest<User>(this, params, listener, eListener,
                String.valueOf(System.currentTimeMillis()), null);
        MyVolley.getRequestQueue().add(updateUserRequest);
    }

    /**
     * The profile is complete: tells the user, then moves on (launchInviteCodeActivity).
     */
    public void performEditProfileSuccess(User user) {
        dismissProgressDialog();
        setResult(RESULT_OK);
        showAlertMessage(getString(R.string.str_Message), getString(R.string.profile_updted));
    }

    /**
     * Shows a message; OK moves on to the next screen.
     */
    protected void showAlertMessage(String title, String message) {
        dialogs.showDialog(title, message, false, new Dialogs.DialogListner() {
            @Override
            public void onOkListner(String data) {
                launchInviteCodeActivity();
            }

            @Override
            public void onCancelListner() {
            }
        });
    }

    /**
     * A new Facebook sign-up goes to the invite-code screen, anybody else home. This screen
     * closes.
     */
    protected void launchInviteCodeActivity() {
        Intent intent;
        if (user != null && user.isNewFacebookSignUp()) {
            intent = new Intent(getString(R.string.INTENT_INVITE_CODE));
        } else {
            intent = new Intent(getString(R.string.INTENT_HOME));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected View addBottomBar() {
        return null;
    }
}
