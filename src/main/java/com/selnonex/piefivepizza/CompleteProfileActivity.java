/*
 * Collects an optional phone number and birthdate and sends them, together with the device locale,
 * in one user update request. The submit button follows a checkbox, and submitting with both
 * fields empty moves on without any request. On success an info dialog appears whose OK leads on;
 * on failure an error dialog appears and the user stays on the form. Cancel, Back and the OK after
 * success all go through launchHomeActivity, which opens the home screen and sets an invite code
 * flag unless the intent came from migration, and then finishes.
 */
package com.selnonex.piefivepizza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.utilities.Utils;
import com.galberia.BaseActivity;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.requests.UpdateUserRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Dialogs;
import com.galberia.utilities.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CompleteProfileActivity extends BaseActivity implements View.OnClickListener {

    EditText phoneNumberField;
    EditText birthdateField;
    AppCompatCheckBox birthdayCheckBox;;
    /**
     * Unpadded day/month/year text set by setBirthDate and sent as the birthday parameter; it
     * stays null until a date is set.
     */
    String birthDate;
    Button submitButton;


    @Override
    protected View addBottomBar() {
        // Supplies no bottom bar view for this screen.
        return null;
    }

    private void toggleSubmitButton(boolean enabled,float alpha){
        submitButton.setEnabled(enabled);
        submitButton.setAlpha(alpha);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_profile);
        mDialog = new Dialogs(this);
        phoneNumberField = (EditText) findViewById(R.id.LoginHome_et_phoneNumber);
        birthdateField = (EditText) findViewById(R.id.LoginHome_et_Birthdate);
        birthdayCheckBox = (AppCompatCheckBox)findViewById(R.id.birthday_cb_Select);
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        birthdateField.setOnClickListener(this);

        birthdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                // Checking the box enables submit at full opacity, and unchecking disables it at
                // half.
                toggleSubmitButton(b,(b)?1.0f:0.5f);

            }
        });


    }

    /**
     * Leaves without sending anything, the same way as Back.
     */
    public void cancelScreen(View view) {
        launchHomeActivity();

    }

    /**
     * Only the presence of text counts; the birthdate field is filled by setBirthDate.
     */
    private boolean anythingModified() {
        if(phoneNumberField.getEditableText().length() != 0){
            return true;
        }else if(birthdateField.getEditableText().length() != 0) {
            return true;
        }
        return false;
    }

    private void launchHomeActivity() {
        Intent intent = null;
        // When fromMigration is set, the screen only finishes: no home launch and no invite code
        // flag.
        if (!getIntent().getBooleanExtra("fromMigration", false)) {
            DeviceResourceHandler.getInstance(this).addToSharedPref("SHOW_INVITE_CODE", true);
            intent = new Intent(getString(R.string.INTENT_HOME));
            // CLEAR_TOP brings an existing home activity in the stack to the front and removes the
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    private void updateUser() {
        if (anythingModified()) {
            String phoneNumber = "" + phoneNumberField.getText();
            // The phone check runs whenever either field has text, so it applies even when only a
            // birthdate was picked.
            if (!Utils.isValidPhoneNumber(phoneNumber)) {

                mDialog.showDialog(getResources().getString(R.string.str_error_phone));
                return;
            }

            showProgressDialog("", getString(R.string.updating_profile), false);
            Response.Listener<User> successListener = new Response.Listener<User>() {

                @Override
                public void onResponse(User arg0) {
                    dismissProgressDialog();

                    showInfoDialog(getString(R.string.str_Message), getString(R.string.profile_updted));
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError arg0) {
                    dismissProgressDialog();
                    String errMsg = null;
                    try {
                        // networkResponse is null for failures such as no connection; the
                        // exception is then caught, errMsg stays null, and the helper's message is
                        // used instead.
                        errMsg = new String(arg0.networkResponse.data, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (errMsg == null) {
                        errMsg = VolleyErrorHelper.getMessage(arg0, CompleteProfileActivity.this);
                    }
                    // The title "Error" makes showInfoDialog keep the user on this form when OK is
                    // pressed.
                    showInfoDialog("Error", getErrorMsg(errMsg));
                }
            };

            // Creating json body
            final HashMap<String, String> params = new HashMap<String, String>();
            // The phone is passed to putParamInMap trimmed whenever this point is reached; the
            // birthday is added only once a date has been chosen.
            if (phoneNumberField != null) {
                UpdateUserRequest.putParamInMap("phone", phoneNumberField.getText().toString().trim(), params);
            }
            if (!TextUtils.isEmpty(birthDate)) {
                UpdateUserRequest.putParamInMap("birthday", birthDate, params);
            }
            try {
                if (GalberiaApplication.getAppliation().getApplicationContext() != null) {
                    Locale current = GalberiaApplication.getAppliation().getApplicationContext().getResources().getConfiguration().locale;
                    String currentLocaleName;
                    // Produces "en-US" for a locale that has a country, and the plain locale text,
                    // such as "en", for one that does not.
                    if (!Util.isEmptyString(current.getCountry()))
                        currentLocaleName = current.getLanguage() + "-" + current.getCountry();
                    else
                        currentLocaleName = "" + current;
                    UpdateUserRequest.putParamInMap("preferred_locale", currentLocaleName, params);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The request is queued and answered asynchronously; whichever listener runs dismisses
            // the progress dialog shown above.
            MyVolley.getRequestQueue().add(new UpdateUserRequest<>(this, params, successListener, errorListener, String.valueOf(System.currentTimeMillis()), null));
        } else {
            // With nothing entered there is nothing to send, so submit acts like cancel.
            launchHomeActivity();
        }
    }

    protected void showDatePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CompleteProfileActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_datepicker, null);

        builder.setView(view);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker1);

        final Calendar calendar = Calendar.getInstance();
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentMonth = calendar.get(Calendar.MONTH);
        final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Today is the latest date the picker allows; the date shown first is moved back by
        // restrict_date below.
        datePicker.setMaxDate(calendar.getTimeInMillis());
        int currentDate = 13;

        // Year shown by default: thirteen years back
        int restrict_date = calendar.get(Calendar.YEAR) - currentDate;

        // Disable edit text on date picker
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePicker.updateDate(restrict_date, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        builder.setPositiveButton(R.string.str_set_date, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                int selectedYear = datePicker.getYear();
                int selectedMonth = datePicker.getMonth();
                int selectedDay = datePicker.getDayOfMonth();

                // Rejects a date after today, compared field by field with the values captured
                // when the dialog opened. A later year, a later month in this year, or a later day
                // in this month shows a toast and keeps the previous date.
                if (selectedYear > currentYear || (selectedMonth > currentMonth && selectedYear == currentYear)
                        || (selectedDay > currentDay && selectedYear == currentYear && selectedMonth == currentMonth)) {
                    Toast.makeText(CompleteProfileActivity.this, getResources().getString(R.string.str_valid_date), Toast.LENGTH_LONG).show();
                } else {
                    setBirthDate(selectedYear, selectedMonth, selectedDay);
                }

            }
        }).setNegativeButton(R.string.str_cancel_date, null);
        AlertDialog diag = builder.create();

        diag.show();
    }


    protected void setBirthDate(int selectedYear, int selectedMonth, int selectedDay) {
        // The picker's month is zero-based, so month index 2 with day 5 gives "5/3/" plus the
        // year. That unpadded string is kept for the request and reparsed with Joda only to format
        // the field's text.
        birthDate = selectedDay + "/" + (selectedMonth + 1) + "/" + selectedYear;


        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy");
        DateTime dt = DateTime.parse(birthDate, dtf);
        birthdateField.setText(dt.toString(getString(R.string.date_EditBirthDayFormat)));
    }

    @Override
    public void onBackPressed() {
        // Back skips the update and leaves the same way as cancel.
        launchHomeActivity();
    }

    @Override
    public void onClick(View v) {
        // Compares views by identity with the two views registered in onCreate.
        if (v == birthdateField) {
            showDatePickerDialog();
        } else if (v == submitButton) {
            updateUser();
        }
    }

    @Override
    protected void showInfoDialog(String title, String message) {
        // OK moves on to the home screen unless the title contains "error" in any letter case, so
        // error dialogs leave the user on this form; cancel does nothing.
        mDialog.showDialog(title, message, Boolean.FALSE, new Dialogs.DialogListner() {
            @Override
            public void onOkListner(String edtMessage) {
                if (!title.toLowerCase().contains("error")) {
                    launchHomeActivity();
                }
            }

            @Override
            public void onCancelListner() {

            }

        });
    }


}
