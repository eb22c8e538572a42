/*
 * Lets the signed-in user edit first and last name, email, phone, birth date, anniversary date and
 * profile picture, and sends the changes to the server. performDefaultAction, run from onCreate,
 * fills the form from currentUser and locks any date that is already saved. The update button runs
 * updateUser, which checks hasProfileChanges and then validate before submitProfile queues an
 * UpdateUserRequest on the MyVolley queue. A new picture comes from the gallery or the camera; for
 * the camera, permissions are requested one at a time until both are held. onActivityResult passes
 * the image path to uploadImage, which starts AmazonUploadService, and the service's broadcast
 * brings back a URL that updateAvatarUrl saves with a second request. Picked dates are kept as
 * day/month/year strings for the request, while the views show month/day/year.
 */
package com.galberia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galberia.amazon.AmazonUploadService;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.User;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.permissions.GalberiaPermissions.PermissionCallbacks;
import com.galberia.requests.UpdateUserRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.services.Dialogs;
import com.galberia.services.Validator;
import com.galberia.utilities.Alert;
import com.galberia.utilities.DateUtility;
import com.galberia.utilities.Util;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EditProfileActivity extends BaseEditProfileActivity implements
        OnClickListener, PermissionCallbacks {


    /**
     * Created in performDefaultAction. It converts saved server dates into the dateFormat5 display
     * pattern.
     */
    protected DateUtility dateUtility = null;
    protected Button updateButton;
    protected Button clearBirthDateButton;
    protected Button clearAnniversaryButton;
    protected EditText firstNameField;
    protected EditText lastNameField;
    protected EditText emailField;
    protected EditText phoneField;
    protected TextView birthDateView;
    protected TextView anniversaryDateView;
    /**
     * Set to this activity in performDefaultAction. It is used wherever the dialogs, toasts and
     * date conversions need a Context.
     */
    protected Context activityContext;
    protected Uri imageUri;
    /**
     * Day/month/year value sent as "birthday". It is filled only by setBirthDate and emptied by
     * the clear button, so a date that was already saved and shown at load leaves it empty.
     */
    protected String birthDate = "";
    /**
     * Day/month/year value sent as "anniversary". It follows the same rules as birthDate but
     * through setAnniversaryDate and the anniversary clear button.
     */
    protected String anniversaryDate = "";

    /**
     * The progress dialog opened here is not dismissed in this method. It stays up until
     * imageUploadReceiver gets the service's result.
     */
    protected void uploadImage(String imagePath) {
        showProgressDialog("", getString(R.string.updating_profile), false);
        // The path is replaced with the path that Util.compressImage returns, so the service
        // uploads that result and not the picked file.
        imagePath = Util.compressImage(this, imagePath);
        Intent intent = new Intent(this, AmazonUploadService.class);
        intent.putExtra("EXTRA_Media_Uri", imagePath);
        // The extra's key is a string resource and its value is true. It marks this upload as the
        // user's profile image for the service.
        intent.putExtra(getResources().getString(R.string.bool_user_image_upload), true);
        startService(intent);
    }

    protected void startCameraCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The same captureFile is read back in onActivityResult and saved across recreation in
        // onSaveInstanceState, because the camera result for request 1007 is found through this
        // file, not through the returned Intent.
        captureFile = Util.getOutputMediaFile(this, "img");

        // delete the old file
        if (captureFile.exists()) captureFile.delete();

        // FileProvider builds a content URI that the camera app can write to. The authority comes
        // from getProviderAuthority and must match a provider the app declares, or getUriForFile
        // throws.
        captureUri = FileProvider.getUriForFile(this, getProviderAuthority(), captureFile);
        // With EXTRA_OUTPUT set, the camera writes the full image into captureFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        // 1007: camera capture request
        startActivityForResult(intent, 1007);
    }

    /**
     * Shows a custom AlertDialog with a DatePicker for the birth date. The OK handler checks the
     * date again before storing it through setBirthDate.
     */
    protected void showBirthDatePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.layout_datepicker, null);
        builder.setView(dialogView);

        final DatePicker datePicker = dialogView.findViewById(R.id.datePicker1);
        final Calendar current = Calendar.getInstance();
        final int currentYear = current.get(Calendar.YEAR);
        final int currentMonth = current.get(Calendar.MONTH);
        final int currentDate = current.get(Calendar.DATE);
        // The latest date the picker allows is the current moment.
        datePicker.setMaxDate(current.getTimeInMillis());
        // The picker opens 13 years before the current year, on today's month and day.
        int min = (current.get(Calendar.YEAR)) - 13;

        // Blocking focus on the picker's children keeps the keyboard from opening on its number
        // fields, so values are changed only by spinning or tapping.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePicker.updateDate(min, current.get(Calendar.MONTH), current.get(Calendar.DATE));
        builder.setPositiveButton(R.string.str_set_date, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int date = datePicker.getDayOfMonth();
                // The check compares year, then month, then day. For example, if today is month 5,
                // day 10 of year Y, picking Y/5/11 fails only the last clause and shows the toast,
                // while picking Y/4/30 passes.
                if (year > currentYear || (month > currentMonth && year == currentYear) || (date > currentDate && year == currentYear && month == currentMonth)) {
                    Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.str_valid_date), Toast.LENGTH_LONG).show();

                } else {
                    setBirthDate(year, month, date);
                }
            }
        }).setNegativeButton(R.string.str_cancel_date, null).create().show();
    }

    /**
     * Called only after birthDateView was found non-null. The watcher keeps the clear button
     * visible exactly while the date view has text.
     */
    protected void setupBirthDateClear() {
        birthDateView.setOnClickListener(this);
        // The clear button is optional in the layout, so each use of it below checks for null.
        clearBirthDateButton = (Button) findViewById(R.id.view_button_clear_birthdate_text);

        if (clearBirthDateButton != null)
            clearBirthDateButton.setOnClickListener(this);

        if (birthDateView != null && clearBirthDateButton != null)
            birthDateView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any text at all shows the clear button, and empty text hides it with GONE so
                    // it takes no space. The watcher runs only on changes, so the visibility
                    // before the first change comes from the layout.
                    int visibility = (s.length() > 0) ? View.VISIBLE : View.GONE;
                    clearBirthDateButton.setVisibility(visibility);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
    }

    /**
     * Mirrors setupBirthDateClear for the anniversary view and its clear button.
     */
    protected void setupAnniversaryClear() {
        anniversaryDateView.setOnClickListener(this);
        clearAnniversaryButton = (Button) findViewById(R.id.view_button_clear_anniversary_text);

        if (clearAnniversaryButton != null)
            clearAnniversaryButton.setOnClickListener(this);

        if (anniversaryDateView != null && clearAnniversaryButton != null)
            anniversaryDateView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int visibility = (s.length() > 0) ? View.VISIBLE : View.GONE;
                    clearAnniversaryButton.setVisibility(visibility);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
    }

    /**
     * Does nothing when the view is missing or the saved birthday is null or empty, which leaves
     * the view editable.
     */
    protected void displaySavedBirthDate() {
        if (birthDateView == null || TextUtils.isEmpty(currentUser.getBirthday()))
            return;
        try {
            // The saved value is converted into the dateFormat5 pattern. If conversion throws, the
            // catch shows the raw saved string.
            birthDateView.setText(dateUtility.convertDate(activityContext, currentUser.getBirthday(), activityContext.getResources().getString(R.string.dateFormat5)));
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
            birthDateView.setText(currentUser.getBirthday());
        }

        // Disabling marks the date as already saved. hasProfileChanges and validate both read
        // isEnabled to tell a locked date from one picked in this session.
        disableField(birthDateView);
        // Hiding must come after setText, because setText fires the watcher, which had just made
        // the clear button visible.
        if (clearBirthDateButton != null)
            clearBirthDateButton.setVisibility(View.GONE);
    }

    /**
     * Locks a field and gives it the disabled background and text colors from resources.
     */
    protected void disableField(TextView textView) {
        textView.setEnabled(false);
        textView.setBackgroundColor(getResources().getColor(R.color.Editprofile_disable_bg));
        textView.setTextColor(getResources().getColor(R.color.Editprofile_disable_text));
    }

    /**
     * Returns whether there is anything worth sending. Every text comparison is trimmed and
     * ignores case, so changing only letter case counts as no change. A missing phone field counts
     * as unchanged.
     */
    protected boolean hasProfileChanges() {

        // Set only by a date view that is still enabled and has text, which means a date picked in
        // this session.
        boolean isDateModified = false;

        // nothing changed and both dates are already saved
        if (firstNameField.getText().toString().trim().equalsIgnoreCase(currentUser.getFirstName())
                && lastNameField.getText().toString().trim().equalsIgnoreCase(currentUser.getLastName())
                && emailField.getText().toString().trim().equalsIgnoreCase(User.getPresentableEmail(currentUser))
                && (phoneField == null || phoneField.getText().toString().trim().equalsIgnoreCase(currentUser.getPhoneNumber()))
                && currentUser.getBirthday() != null && !currentUser.getBirthday().equalsIgnoreCase("null")
                && currentUser.getWeddingAnniversary() != null && !currentUser.getWeddingAnniversary().equalsIgnoreCase("null")) {
            return false;
        }

        if (birthDateView != null && birthDateView.isEnabled() && birthDateView.getText().toString().trim().length() > 0) {
            isDateModified = true;
        }

        if (anniversaryDateView != null && anniversaryDateView.isEnabled() && anniversaryDateView.getText().toString().trim().length() > 0) {
            isDateModified = true;
        }

        // When the text fields are unchanged, the result depends only on whether a new date was
        // picked. Any text difference returns true below.
        if (firstNameField.getText().toString().trim().equalsIgnoreCase(currentUser.getFirstName())
                && lastNameField.getText().toString().trim().equalsIgnoreCase(currentUser.getLastName())
                && emailField.getText().toString().trim().equalsIgnoreCase(User.getPresentableEmail(currentUser))
                && (phoneField == null || phoneField.getText().toString().trim().equalsIgnoreCase(currentUser.getPhoneNumber())))
            return isDateModified;

        return true;
    }

    /**
     * Hides the keypad first. If nothing changed, the screen closes without a request; if
     * validation fails, it stays open with the dialog shown.
     */
    protected void updateUser() {
        Util.hideKeypad(this, updateButton);

        if (!hasProfileChanges()) {
            finish();
            return;
        }

        if (!validate()) return;
        submitProfile();
    }

    /**
     * Builds the form map from the fields and dates and queues one update request. The progress
     * dialog is closed by whichever listener runs.
     */
    protected void submitProfile() {
        showProgressDialog("", getString(R.string.updating_profile), false);

        Listener<User> listener = new Listener<User>() {
            @Override
            public void onResponse(User response) {
                // On success only a confirmation dialog is shown.
                dismissProgressDialog();
                showInfoDialog(getString(R.string.str_Message), getString(R.string.profile_updted));
            }
        };

        ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                dismissProgressDialog();
                String jsonError = null;
                try {
                    // Reading the error body throws when the error has no network response. The
                    // catch handles this and leaves jsonError null, so the helper's generic
                    // message is used instead.
                    jsonError = new String(error.networkResponse.data, "utf-8");
                } catch (Exception e) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        e.printStackTrace();
                    }
                }
                if (jsonError == null)
                    jsonError = VolleyErrorHelper.getMessage(error,
                            EditProfileActivity.this);
                showInfoDialog("Error", getErrorMsg(jsonError));
            }
        };

        HashMap<String, String> defaultParamsMap = new HashMap<String, String>();

        if (firstNameField != null)
            UpdateUserRequest.putParamInMap("first_name", firstNameField.getText().toString()
                    .trim(), defaultParamsMap);

        if (lastNameField != null)
            UpdateUserRequest.putParamInMap("last_name", lastNameField.getText().toString()
                    .trim(), defaultParamsMap);

        if (emailField != null)
            UpdateUserRequest.putParamInMap("email", emailField.getText().toString().trim(), defaultParamsMap);

        if (phoneField != null)
            UpdateUserRequest.putParamInMap("phone", phoneField.getText().toString()
                    .trim(), defaultParamsMap);

        // Dates are sent from birthDate and anniversaryDate, not from the view text, so the server
        // gets day/month/year, for example "9/5/Y" while the view reads "5/9/Y".
        if (birthDateView != null)
            UpdateUserRequest.putParamInMap("birthday", birthDate, defaultParamsMap);

        if (anniversaryDateView != null)
            UpdateUserRequest.putParamInMap("anniversary", anniversaryDate, defaultParamsMap);
        String localeString;
        try {
            if (GalberiaApplication.getAppliation().getApplicationContext() != null) {
                Configuration configuration = GalberiaApplication.getAppliation().getApplicationContext().getResources().getConfiguration();
                Locale locale = configuration.locale;
                // Language and country are joined with a hyphen, for example "en" and "US" give
                // "en-US". With no country, the Locale's own string form is used, for example
                // "en".
                if (!Util.isEmptyString(locale.getCountry()))
                    localeString = locale.getLanguage() + "-" + locale.getCountry();
                else
                    localeString = "" + locale;

                UpdateUserRequest.putParamInMap("preferred_locale", localeString, defaultParamsMap);
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
        UpdateUserRequest<User> request = new UpdateUserRequest<User>(
                EditProfileActivity.this, defaultParamsMap, listener,
                errorListener, String.valueOf(System.currentTimeMillis()), new UpdateUserRequest.OnAppNotificationsOff() {
            @Override
            public void promptNotificationOff() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotificationSettingsDialog();
                    }
                });
            }
        });

        MyVolley.getRequestQueue().add(request);
    }

    /**
     * Returns the FileProvider authority from resources. Because it is protected, a subclass can
     * supply another one.
     */
    protected String getProviderAuthority() {
        return getString(R.string.app_provider_authority);
    }

    /**
     * The checks run in a fixed order and stop at the first failure, which shows one dialog and
     * returns false. The internet check comes last, so being offline is only reported once every
     * field passes.
     */
    protected boolean validate() {

        if (firstNameField.getText().toString().trim().length() == 0
                || lastNameField.getText().toString().trim().length() == 0
                || emailField.getText().toString().trim().length() == 0) {

            // Focus goes to the first name even when only the last name or email is empty.
            firstNameField.requestFocus();
            dialogs.showDialog(EditProfileActivity.this.getResources().getString(R.string.info_text_enterallfld));
            return false;

        } else if (!Validator.isValidName(firstNameField.getText()
                .toString().trim())) {

            firstNameField.requestFocus();
            dialogs.showDialog(EditProfileActivity.this.getResources().getString(
                    R.string.str_error_validfield,
                    EditProfileActivity.this.getString(R.string.str_fname_hint)));
            return false;

        } else if (!Validator.isValidName(lastNameField.getText()
                .toString().trim())) {

            lastNameField.requestFocus();
            dialogs.showDialog(EditProfileActivity.this.getResources().getString(
                    R.string.str_error_validfield,
                    EditProfileActivity.this.getString(R.string.str_lname_hint)));
            return false;

        } else if (!Validator.isValidEmail(emailField.getText()
                .toString().trim())) {

            emailField.requestFocus();
            dialogs.showDialog(EditProfileActivity.this.getResources().getString(
                    R.string.str_error_email));
            return false;

        } else if (phoneField != null && phoneField.getText().toString().trim().length() != 0 && !Validator.isValidPhoneNumber(phoneField.getText()
                .toString().trim())) {

            phoneField.requestFocus();
            dialogs.showDialog(EditProfileActivity.this.getResources().getString(
                    R.string.str_error_phone));
            return false;

        } else if (phoneField != null && phoneField.getText().toString().length() > 0 && phoneField.getText().toString().length() < getResources().getInteger(R.integer.Phone_Number_Length)) {
            dialogs.showDialog(EditProfileActivity.this.getResources().getString(
                    R.string.str_error_phone_invalid));
            return false;

        } else if (anniversaryDateView != null && anniversaryDateView.isEnabled() && !Validator.isAnniversaryGreaterThanBirthday(activityContext, anniversaryDateView.getText() + "", birthDateView.getText() + "", activityContext.getResources().getString(R.string.dateFormat5))) {
            dialogs.showDialog(activityContext.getString(R.string.str_valid_anniversary));
            return false;
        } else if (!Util.hasInternetAccess(this)) {
            Alert.showAlertView(this);
            return false;
        } else {
            return true;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if (v.getId() == R.id.LoginHome_et_Birthdate) {
            showBirthDatePicker();
        } else if (v.getId() == R.id.LoginHome_et_Anniversarydate) {
            // The anniversary dialog starts on today's date.
            Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(activityContext,
                    AlertDialog.THEME_HOLO_LIGHT, anniversaryDateListner, mYear, mMonth,
                    mDay);

            // Limits the anniversary picker so that no later date can be chosen.
            if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB)
                dialog.getDatePicker().setMaxDate(c.getTimeInMillis());

            dialog.show();
        } else if (v.getId() == R.id.view_button_clear_birthdate_text) {
            // Clearing empties both the stored value and the view, and the view's watcher then
            // hides the clear button.
            birthDate = "";
            birthDateView.setText("");

        } else if (v.getId() == R.id.view_button_clear_anniversary_text) {

            anniversaryDate = "";
            anniversaryDateView.setText("");

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("captureFile") != null) {
            captureFile = new File(savedInstanceState.getString("captureFile"));
        }

        performDefaultAction();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (captureFile != null) {
            outState.putString("captureFile", captureFile.getAbsolutePath());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, for example when
        // registration in onResume failed. The catch absorbs that.
        try {
            unregisterReceiver(imageUploadReceiver);
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            // 123: storage permission request
            case 123:
                if (!GalberiaPermissions.hasPermissions(this, Manifest.permission.CAMERA))
                    return;
                break;

            // 124: camera permission request
            case 124:
                if (!GalberiaPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermission(123, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                break;

            default:
                // Request codes other than 123 and 124 are not this screen's camera flow, so
                // nothing starts.
                return;
        }
        startCameraCapture();
    }


    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (GalberiaPermissions.checkDeniedPermissionsNeverAskAgain(this, perms)) {
            switch (requestCode) {
                case 124:
                    requestCameraPermissionAgain();
                    break;

                case 123:
                    showNeverAskStoragePermissionSettingDialog();
                    break;
            }
        } else {
            switch (requestCode) {
                case 124:
                    requestCameraPermission();
                    break;

                case 123:
                    showDenialStoragePermissionDialog();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the raw result to GalberiaPermissions, which routes it back into
        // onPermissionsGranted or onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        GalberiaPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The upload receiver is registered only while the screen is in the foreground, so an
        // upload result broadcast while paused is not received here.
        try {
            // register image upload receiver
            IntentFilter intentFilter = new IntentFilter(Constants.RECEIVER_AWS_IMAGE_URL_INTENT_FILTER);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            registerReceiver(imageUploadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for at most one permission per call, camera first, and goes straight to capture when
     * both are held. The grant callback then continues the chain.
     */
    protected void requestCameraPermission2() {
        // check required permission and request for it as necessary.
        if (!GalberiaPermissions.hasPermissions(this,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (!GalberiaPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                requestPermission(124, Manifest.permission.CAMERA);
                return;
            } else {
                requestPermission(123, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        startCameraCapture();
    }

    protected void showNotificationSettingsDialog() {
        new Dialogs(EditProfileActivity.this).showDialog(getString(R.string.enable_settings_pn), getString(R.string.str_alert));
    }

    /**
     * Saves an uploaded image URL as the user's avatar with a second update request. On success it
     * refreshes the stored current user and shows the new image.
     */
    protected void updateAvatarUrl(final String avatarUrl) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        Listener<User> listener = new Listener<User>() {
            @Override
            public void onResponse(User response) {
                dismissProgressDialog();
                showInfoDialog("Success", getString(R.string.str_profile_img_update_success));
                // The response replaces the app's current user, so later screens see the new
                // avatar URL.
                GalberiaApplication.getAppliation().initCurrentUser(response, true);
                ImageLoader.getInstance().displayImage(avatarUrl, profileImageView, imageOptions);
            }
        };

        ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                String jsonError = null;
                try {
                    jsonError = new String(error.networkResponse.data, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonError == null)
                    jsonError = VolleyErrorHelper.getMessage(error,
                            EditProfileActivity.this);
                dismissProgressDialog();
                // Every failure shows the same fixed upload-error message, whatever the server
                // returned.
                showInfoDialog("Error", getString(R.string.str_profile_img_uploading_error));
            }
        };
        UpdateUserRequest.putParamInMap("avatar_remote_url", avatarUrl, paramsMap);

        UpdateUserRequest<User> request = new UpdateUserRequest<User>(
                EditProfileActivity.this, paramsMap, listener,
                errorListener, String.valueOf(System.currentTimeMillis()), null);

        MyVolley.getRequestQueue().add(request);
    }

    /**
     * Builds the whole screen: it inflates the layout, finds the fields, fills them from
     * currentUser, locks saved dates and wires the buttons and image editing.
     */
    protected void performDefaultAction() {
        setContentView(R.layout.activity_edit_profile);
        activityContext = EditProfileActivity.this;

        dateUtility = new DateUtility(activityContext);

        updateButton = (Button) findViewById(R.id.btnUpdateUser);

        firstNameField = (EditText) findViewById(R.id.editTxt_edit_FirstNamePunchAcnt);
        lastNameField = (EditText) findViewById(R.id.editTxt_edit_LstNamePunchAcnt);
        emailField = (EditText) findViewById(R.id.editTxt_edit_EmailPunchAcnt);
        phoneField = (EditText) findViewById(R.id.editTxt_edit_PhonePunchAcnt);
        profileImageView = (ImageView) findViewById(R.id.imgUserProfile);

        // Images are cached in memory and on disc. The blank square placeholder is shown when the
        // URL is empty or loading fails.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.com_facebook_profile_picture_blank_square)
                .showImageOnFail(R.drawable.com_facebook_profile_picture_blank_square).cacheOnDisc(true).build();

        // The date views are optional in the layout. Setup runs only for the ones that are found.
        if ((birthDateView = (TextView) findViewById(R.id.LoginHome_et_Birthdate)) != null) {
            setupBirthDateClear();
        }
        if ((anniversaryDateView = (TextView) findViewById(R.id.LoginHome_et_Anniversarydate)) != null) {
            setupAnniversaryClear();
        }

        // Names are shown in camel case, while hasProfileChanges compares them without regard to
        // case.
        firstNameField.setText(Util.getCamelCase(currentUser.getFirstName()));
        lastNameField.setText(Util.getCamelCase(currentUser.getLastName()));
        // The email is locked only when the user has a Facebook id, has no secondary email, and
        // has a primary email that does not contain the facebook_email_domain string.
        emailField.setText(User.getPresentableEmail(currentUser));
        // Disable Email field in case of FB Login
        if(!TextUtils.isEmpty(GalberiaApplication.getAppliation().getCurrentUser().getFbUserId()) && TextUtils.isEmpty(currentUser.getSecondaryEmail()) && !currentUser.getEmailId().contains(GalberiaApplication.getAppliation().getString(R.string.facebook_email_domain)))
            disableField(emailField);
        else
            emailField.setEnabled(true);

        if (phoneField != null)
            phoneField.setText(currentUser.getPhoneNumber());

        displaySavedBirthDate();

        // Like displaySavedBirthDate, but with no fallback if conversion throws. The clear button
        // is hidden after setText for the same watcher reason.
        if (anniversaryDateView != null && !TextUtils.isEmpty(currentUser.getWeddingAnniversary())) {
            anniversaryDateView.setText(dateUtility.convertDate(activityContext, currentUser.getWeddingAnniversary(), activityContext.getResources().getString(R.string.dateFormat5)));
            disableField(anniversaryDateView);
            if (clearAnniversaryButton != null)
                clearAnniversaryButton.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUser();
            }
        });
        // Image editing is controlled by a boolean resource. When it is off, the image area is
        // hidden if the layout has one.
        if (getResources().getBoolean(R.bool.enableEditProfileImageEditing)) {
            findViewById(R.id.rlProfileImg).setVisibility(View.VISIBLE);
            // A Facebook user sees the Graph picture built from the user's id and gets no edit
            // icon. Everyone else sees the stored profile image URL.
            if (GalberiaApplication.getAppliation().getCurrentUser().getFbUserId() != null) {
                ImageLoader.getInstance().displayImage(getResources().getString(R.string.str_fb_graph_url, GalberiaApplication.getAppliation().getCurrentUser().getFbUserId()), profileImageView, imageOptions);
                findViewById(R.id.imgEditProfile).setVisibility(View.GONE);
            } else {
                findViewById(R.id.imgEditProfile).setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(GalberiaApplication.getAppliation().getCurrentUser().getProfileImageUrl(), profileImageView, imageOptions);
            }
            findViewById(R.id.imgEditProfile).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageSourceDialog();
                }
            });
        } else {
            View view = findViewById(R.id.rlProfileImg);
            if (view != null)
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Offers camera or gallery. Each option closes the dialog before starting its flow.
     */
    protected void showImageSourceDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_take_media_file);
        dialog.setTitle(getString(R.string.str_select_file));
        dialog.findViewById(R.id.Dialog_tv_takePhoto).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestCameraPermission2();
            }
        });

        dialog.findViewById(R.id.Dialog_tv_gallery).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openGallery();
            }
        });

        dialog.show();
    }

    protected void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        // 787: gallery pick request
        startActivityForResult(intent, 787);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Turns either result into a file path and uploads it. A cancelled pick, missing data or
        // an unknown request code returns without uploading.
        super.onActivityResult(requestCode, resultCode, data);
        String selectPhoto = null;
        switch (requestCode) {
            case 787:
                if (resultCode != RESULT_OK || data == null || data.getData() == null)
                    return;
                imageUri = data.getData();
                selectPhoto = Util.getPathFromContentUri(this, imageUri);
                break;

            case 1007:
                if (resultCode != RESULT_OK || captureFile == null)
                    return;
                // The image is looked up as a content URI for captureFile. If no path can be
                // resolved from it, the file's own path is used.
                imageUri = Util.getImageContentUri(this, captureFile);
                selectPhoto = Util.getPathFromContentUri(this, imageUri);
                if (selectPhoto == null)
                    selectPhoto = captureFile.getPath();
                else
                    selectPhoto = Util.getPathFromContentUri(this, imageUri);
                break;
            default:
                return;
        }
        uploadImage(selectPhoto);
    }

    /**
     * DatePicker months start at zero, so one is added. For example, picker month 4, day 9, year Y
     * stores "9/5/Y" and shows "5/9/Y".
     */
    protected void setBirthDate(int year, int month, int day) {
        month = month + 1;
        birthDate = day + "/" + month + "/" + year;
        birthDateView.setText(String.format("%d/%d/%d", month, day, year));
    }

    /**
     * Uses the same month shift and the same two formats as setBirthDate, for the anniversary.
     */
    protected void setAnniversaryDate(int year, int month, int day) {
        month = month + 1;
        anniversaryDate = day + "/" + month + "/" + year;
        anniversaryDateView.setText(String.format("%d/%d/%d", month, day, year));
    }

    /**
     * captureUri holds the camera output URI for captureFile, which must survive until the capture
     * result arrives.
     */
    Uri captureUri;
    ImageView profileImageView;
    DisplayImageOptions imageOptions;
    File captureFile;

    /**
     * Reads the upload service's result. An error message takes priority over a URL, and the
     * progress dialog from uploadImage is dismissed in every case.
     */
    protected BroadcastReceiver imageUploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intentData) {
            String imageURL = intentData.getExtras().getString(Constants.AWS_IMAGE);
            String errorMsg = intentData.getExtras().getString(Constants.AWS_IMAGE_ERROR);
            if (!TextUtils.isEmpty(errorMsg)) {
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
            } else if (!TextUtils.isEmpty(imageURL)) {
                // Queues the avatar update. That request's own listener shows the final outcome.
                updateAvatarUrl(imageURL);
            }
            dismissProgressDialog();
        }
    };

    /**
     * Applies the same year, month and day future-date check as showBirthDatePicker before storing
     * a birth date.
     */
    private DatePickerDialog.OnDateSetListener birthDateListner = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            final Calendar current = Calendar.getInstance();
            final int currentYear = current.get(Calendar.YEAR);
            final int currentMonth = current.get(Calendar.MONTH);
            final int currentDate = current.get(Calendar.DATE);
            if (selectedYear > currentYear || (selectedMonth > currentMonth && selectedYear == currentYear) || (selectedDay > currentDate && selectedYear == currentYear && selectedMonth == currentMonth)) {
                Toast.makeText(activityContext, activityContext.getResources().getString(R.string.str_valid_date), Toast.LENGTH_LONG).show();
            } else
                setBirthDate(selectedYear, selectedMonth, selectedDay);
        }
    };

    /**
     * Receives the anniversary dialog's choice and rejects dates after today with the same check.
     * Only valid dates reach setAnniversaryDate.
     */
    private DatePickerDialog.OnDateSetListener anniversaryDateListner = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            final Calendar current = Calendar.getInstance();
            final int currentYear = current.get(Calendar.YEAR);
            final int currentMonth = current.get(Calendar.MONTH);
            final int currentDate = current.get(Calendar.DATE);
            if (selectedYear > currentYear || (selectedMonth > currentMonth && selectedYear == currentYear) || (selectedDay > currentDate && selectedYear == currentYear && selectedMonth == currentMonth)) {
                Toast.makeText(activityContext, activityContext.getResources().getString(R.string.str_valid_date), Toast.LENGTH_LONG).show();
            } else
                setAnniversaryDate(selectedYear, selectedMonth, selectedDay);
        }
    };
}
