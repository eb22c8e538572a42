/*
 * Completes a Facebook sign-up by collecting and checking profile fields, sending them as a
 * profile update, and then routing on the server's reply. setScreenForFacebookValidation fills the
 * form from the received user and locks some fields. performSignUpValidation checks the form and,
 * if it passes, calls submitProfileUpdate, which sends the request built by updateUserProfile. On
 * success, performEditProfileSuccess either saves the user and shows a confirmation, or, when the
 * user has a verification mode, asks the server to send a code and opens the code screen. The
 * progress spinner is shared by the show, dismiss and isShowing overrides, and each of them
 * catches exceptions from the spinner utility.
 */
package com.selnonex.piefivepizza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.utilities.Utils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.SignupFacebookActivity;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.User;
import com.galberia.requests.UpdateUserRequest;
import com.galberia.requests.ValidateMigratedUserRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Validator;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Map;

public class CustomSignupFacebookActivity extends SignupFacebookActivity implements
		TextWatcher {

	/**
	 * Copied from the received user in setScreenForFacebookValidation; launchInviteCodeActivity
	 * uses it to choose between the invite-code screen and the home screen.
	 */
	private boolean isNewFbUser;
	private EditText mEditZip;
	EditText phoneNumberEdit;
	RelativeLayout birthDateLayout;
    /**
     * Read from the launching intent's extras in initViews, and stays false when there are no
     * extras.
     */
    private boolean skipInviteCode = false;


	/**
	 * Asks the server to send a verification code for the current user's verification mode, using
	 * a timestamp as the request id. Success and failure both dismiss the spinner and open the
	 * code screen, and failure also logs an analytics event. Without connectivity it only shows an
	 * alert and does not open the code screen.
	 */
	private void resendVerificationCode() {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				dismissProgressDialog();
				startVerificationActivity();
			}
		};
		Response.ErrorListener eListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				dismissProgressDialog();
				startVerificationActivity();
				Analytic.sendFirebaseAnalyticsEvent(getString(R.string.str_otp_failure_event), null);

			}
		};

		String request_Id = String.valueOf(System.currentTimeMillis());
		ValidateMigratedUserRequest request = new ValidateMigratedUserRequest(this, "", GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode(), listener, eListener, request_Id,
                ValidateMigratedUserRequest.REQUEST_SEND_CODE);

		if (Util.hasInternetAccess(this)) {
			showProgressDialog("", getString(R.string.str_please_wait), false);
			MyVolley.getRequestQueue().add(request);
		} else {
			Alert.showAlertView(this);
		}
	}

	/**
	 * The sign-up screen is finished right after the code screen starts, so it is no longer on the
	 * back stack.
	 */
	private void startVerificationActivity() {
		Intent intent = new Intent(CustomSignupFacebookActivity.this, VerificationCodeActivity.class);
        startActivity(intent);
        finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	protected void initViews() {
		signUpButton = findViewById(R.id.LoginHome_btn_SignUp);
		birthDateLayout = (RelativeLayout) findViewById(R.id.rlBirthDate);
		emailEdit = (EditText) findViewById(R.id.LoginHome_et_EmailPunchAcnt);
		firstNameEdit = (EditText) findViewById(R.id.LoginHome_et_FirstNamePunchAcnt);
		lastNameEdit = (EditText) findViewById(R.id.LoginHome_et_LastNamePunchAcnt);
		phoneNumberEdit = findViewById(R.id.LoginHome_et_phoneNumber);
		birthDateEdit = findViewById(R.id.LoginHome_et_Birthdate);
		// The birth date and anniversary pickers are set up only when their views exist in the
		// current layout.
		if (birthDateEdit != null) {
			setupBirthDatePicker();
		}
		anniversaryDateText = findViewById(R.id.LoginHome_et_Anniversarydate);
		if (anniversaryDateText != null) {
			setupAnniversaryPicker();
		}
		mEditZip = findViewById(R.id.edit_zip);
		if (getIntent().getExtras() != null) {
			skipInviteCode = getIntent().getExtras().getBoolean("skipInviteCode");
		}

		emailEdit.addTextChangedListener(this);
		firstNameEdit.addTextChangedListener(this);
		lastNameEdit.addTextChangedListener(this);
	}
	
	/**
	 * Exceptions from hiding the spinner are printed and swallowed, so the network callbacks that
	 * call this keep running.
	 */
	@Override
	public void dismissProgressDialog() {
        try {
        	CustomSpinKitDialogUtility.hideSpinKitDialog();
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }


    @Override
	protected void disableView(TextView edit) {
		edit.setEnabled(false);
	}
    
    @Override
	protected void submitProfileUpdate() {
		showProgressDialog("",getString(R.string.updating_profile), false);
		Response.Listener<User> listener = new Response.Listener<User>() {

			@Override
			public void onResponse(User user_received) {
				user = user_received;
				performEditProfileSuccess(user);
			}
		};

		Response.ErrorListener eListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				// A failed update marks the stored details as not verified.
				GalberiaApplication
						.getAppliation()
						.getDeviceResourceHandler()
						.addToSharedPref(
								Constants.SHARED_PREF_IS_VERFIED_DETAILS,
								getString(R.string.str_not_verified));
				
				String str_response = null;
				// Prefers the raw response body decoded as UTF-8. When the error has no network
				// response, the decode throws, the exception is printed, and the helper's generic
				// message is used instead.
				try {
					str_response = new String(error.networkResponse.data,
							"utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (str_response == null) {
					str_response = VolleyErrorHelper.getMessage(error,
							CustomSignupFacebookActivity.this);
				}
				
				// The error text goes through getErrorMsg before it is shown in the alert.
				String eCode = getErrorMsg(str_response);
				Util.showAlert(CustomSignupFacebookActivity.this, getString(R.string.str_Error),
						eCode);
			}
		};
		updateUserProfile(listener, eListener);
	}
    
    @Override
	protected void updateUserProfile(Response.Listener<User> listener, Response.ErrorListener eListener) {

		String fName = firstNameEdit.getText().toString().trim();
		String lName = lastNameEdit.getText().toString().trim();
		String emailId = emailEdit.getText().toString().trim();
		String phoneNumber = phoneNumberEdit.getText().toString().trim();

		// if date not updated via date selector, get user's date from stored data in device
		if (birthDate == null || birthDate.length() == 0) {
			birthDate = GalberiaApplication.getAppliation().getCurrentUser().getBirthday();
		}

		if (anniversaryDateText != null) {
			anniversaryDate = anniversaryDateText.getText().toString().trim();
		}

		// The birth date is converted to the dateFormat7 resource pattern. It may come from the
		// picker as month/day/year (for example 3/7/1990) or from the stored user.
		if (birthDate != null && birthDate.length() > 0)
			birthDate = dateHelper.convertDate(getApplicationContext(), birthDate , getApplicationContext().getResources().getString(R.string.dateFormat7));

		// The anniversary is converted only when it is non-empty.
		if (anniversaryDate.length() > 0)
			anniversaryDate = dateHelper.convertDate(getApplicationContext(),anniversaryDate, getApplicationContext().getResources().getString(R.string.dateFormat7));


		String request_Id = String.valueOf(System.currentTimeMillis());
		RequestQueue requestQueue = MyVolley.getRequestQueue();

		Map<String, String> params = new HashMap<String, String>();
		UpdateUserRequest.putParamInMap("first_name", fName, params);
		UpdateUserRequest.putParamInMap("last_name", lName, params);
		UpdateUserRequest.putParamInMap("secondary_email", emailId, params);
		if (birthDate != null)
			UpdateUserRequest.putParamInMap("birthday", birthDate, params);
		if (anniversaryDateText != null) {
			if (anniversaryDate != null)
				UpdateUserRequest.putParamInMap("anniversary", anniversaryDate, params);
		}
		if (phoneNumber != null)
			UpdateUserRequest.putParamInMap("phone", phoneNumber, params);
			// The zip code is added on every call, whatever the result of the phone check above.
			UpdateUserRequest.putParamInMap("zip_code", mEditZip.getText().toString().trim(), params);

		// The request is kept in the inherited updateUserRequest field before it is queued.
		updateUserRequest =  new UpdateUserRequest<User>(this, params, listener, eListener, request_Id, null);
		requestQueue.add(updateUserRequest);
	}
    
    @Override
	public boolean isShowingProgressDialog() {
        try {
        	return CustomSpinKitDialogUtility.isShowing();
        }catch(Exception e) {
        	e.printStackTrace();
        	return false;
        }
    }
    
    @Override
	protected void launchInviteCodeActivity() {
    	DeviceResourceHandler mDeviceResourceHandler = DeviceResourceHandler.getInstance(getApplicationContext());
    	mDeviceResourceHandler.addToSharedPref(CustomHomeActivity.fromFbSignup, true);
		if (isNewFbUser) {
			user.setNewFacebookSignUp(false);
			User.saveUpdatedUser(user, User.LoginType.FB);
			Intent intent = new Intent(getString(R.string.INTENT_INVITE_CODE));
			Log.e("isMigrated",String.valueOf(TextUtils.isEmpty(user.getVerificationMode())));
			intent.putExtra("isMigrated",TextUtils.isEmpty(user.getVerificationMode()));
			intent.putExtra("email", emailEdit.getText().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getString(R.string.INTENT_HOME));
			intent.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.e("isMigrated ---",String.valueOf(TextUtils.isEmpty(user.getVerificationMode())));
			mDeviceResourceHandler.addToSharedPref("SHOW_INVITE_CODE",true);
			startActivity(intent);
		}

		finish();
    }
    
    @Override
	public void onBackPressed() {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void performEditProfileSuccess(User user) {
		// An empty verification mode means no code check is needed. The user is saved as GALBERIA
		// when the stored login type matches, and as FB when none is stored. Any other stored
		// value saves nothing.
		if (TextUtils.isEmpty(user.getVerificationMode())) {
			if (GalberiaApplication
					.getAppliation()
					.getDeviceResourceHandler()
					.getDataFromSharedPref(
							Constants.SHARED_PREF_CHECK_FOR_CURRENT_USER) != null) {
				if (GalberiaApplication
						.getAppliation()
						.getDeviceResourceHandler()
						.getDataFromSharedPref(
								Constants.SHARED_PREF_CHECK_FOR_CURRENT_USER)
						.equals(getResources().getString(
								R.string.str_galberia_user_login))) {
					User.saveUpdatedUser(user, User.LoginType.GALBERIA);
				}
			} else {
				User.saveUpdatedUser(user, User.LoginType.FB);
			}

			// The spinner is dismissed and RESULT_OK is set before the details are marked verified
			// and the confirmation alert is shown.
			dismissProgressDialog();
			setResult(Activity.RESULT_OK);

			GalberiaApplication
					.getAppliation()
					.getDeviceResourceHandler()
					.addToSharedPref(
							Constants.SHARED_PREF_IS_VERFIED_DETAILS,
							getString(R.string.str_verified));
			showAlertMessage(getString(R.string.str_Message),
					getString(R.string.profile_updted));
		} else {
			// A non-empty verification mode leads to the code request instead of saving the user
			// here.
			resendVerificationCode();
		}

	}
    
    @Override
	public void performSignUpValidation() {
		String msg = null;
		if (formUtils.isEditTextEmpty(emailEdit, firstNameEdit, lastNameEdit)) {
			msg = getResources().getString(R.string.info_text_enterallfld);
		} else if (!Validator.isValidName(firstNameEdit.getText().toString())) {
			msg = getString(R.string.str_error_validfield, getString(R.string.str_fname_hint));
		} else if (!Validator.isValidName(lastNameEdit.getText().toString())) {
			msg = getString(R.string.str_error_validfield, getString(R.string.str_lname_hint));
		} else if (!Validator.isValidEmail(emailEdit.getText().toString())) {
			msg = getString(R.string.str_error_email);
		}
		else if (phoneNumberEdit.getText() + "" != ""
				&& !(phoneNumberEdit.getText() + "").equals("")
				&& phoneNumberEdit.getText().length() < 10) {
			msg = getResources().getString(R.string.str_error_phone);
		}
		else if (!Utils.isZipValid(mEditZip.getText().toString().trim(), true)) {
			// When the zip is invalid, the zip field takes focus before the message is shown.
			mEditZip.requestFocus();
			msg = getResources().getString(R.string.str_error_zip);
		}
		else if (!Util.hasInternetAccess(CustomSignupFacebookActivity.this)) {
			msg = getResources().getString(R.string.no_network_access);
		}
		if (msg == null) {
			submitProfileUpdate();
		} else {
			dialogs.showDialog(msg);
		}

	}

    @Override
	public void setBirthDate(int year, int monthOfYear, int dayOfMonth) {
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getMonths();
		String anniMonth = months[monthOfYear];
		birthDate = monthOfYear + 1 + "/" + dayOfMonth + "/" + year;
		birthDateEdit.setText(monthOfYear + 1 + "/" + dayOfMonth + "/" + year);
	}
    
	/**
	 * Loads the bundled bold font from assets on each call and applies it to the given field.
	 */
	public void setExternalFonts(EditText edittext) {
		Typeface externalFont = Typeface.createFromAsset(getAssets(),
				"fonts/ArialMTProBold.otf");
		edittext.setTypeface(externalFont);

	}

	@Override
	public void setScreenForFacebookValidation(User user) {
		super.setScreenForFacebookValidation(user);

		this.isNewFbUser = user.isNewFacebookSignUp();
		if (user.getFirstName() != null && !user.getFirstName().equalsIgnoreCase("null")) {
			firstNameEdit.setText(user.getFirstName());
		}

		if (user.getLastName() != null && !user.getLastName().equalsIgnoreCase("null")) {
			lastNameEdit.setText(user.getLastName());
		}

		// A known birthday is shown as MM/dd/yyyy and locked: the field is disabled, its picker
		// button is hidden, and a lock icon is added.
		if (user.getBirthday() != null && !user.getBirthday().equalsIgnoreCase("null")) {
			birthDateEdit.setText(dateHelper.convertDate(getApplicationContext(), user.getBirthday(), "MM/dd/yyyy"));
			birthDateEdit.setEnabled(false);
			if (birthDateButton != null) {
				birthDateButton.setVisibility(View.GONE);
			}
			birthDateEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.lock, 0);
			birthDateEdit.setTextColor(Color.BLACK);
		}

		if (anniversaryDateText != null && user.getWeddingAnniversary() != null && !user.getWeddingAnniversary().equalsIgnoreCase("null")) {
			// A known anniversary is shown in the dateFormat5 resource pattern and disabled.
			anniversaryDateText.setText(dateHelper.convertDate(getApplicationContext(), user.getWeddingAnniversary(), getApplicationContext().getResources().getString(R.string.dateFormat5)));
			anniversaryDateText.setEnabled(false);
			if (anniversaryButton != null) {
				anniversaryButton.setVisibility(View.GONE);
			}
		}

		// The phone is filled in only when it is non-empty.
		if (user.getPhoneNumber() != null && !user.getPhoneNumber().equalsIgnoreCase("null") && user.getPhoneNumber().length() > 0) {
			phoneNumberEdit.setText(user.getPhoneNumber());
		}

		// For users that are neither Galberia users nor upgraded Facebook users, a Facebook e-mail stays
		// editable and is not filled in; any other e-mail is locked
		if ((user.isGalberiaUser() || user.isUpgradedFbUser())) {
			emailEdit.setEnabled(true);
			emailEdit.setVisibility(View.VISIBLE);
		} else if (user.getEmailId().contains(GalberiaApplication.getAppliation().getString(R.string.facebook_email_domain))) {

			emailEdit.setEnabled(true);
			return;

		}	else {
			// With the e-mail locked, focus moves from the last name straight to the phone field.
			emailEdit.setEnabled(false);
			emailEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.lock, 0);
			lastNameEdit.setNextFocusDownId(R.id.LoginHome_et_phoneNumber);
			emailEdit.setBackgroundColor(Color.TRANSPARENT);
			emailEdit.setTextColor(Color.BLACK);

		}
		// When there is no presentable e-mail, nothing is written, so any text already in the
		// field stays.
		if (User.getPresentableEmail(user) == null) {
			return;
		}
		emailEdit.setText(User.getPresentableEmail(user));
	}
    
    @Override
	public void showProgressDialog(String title, String message, boolean isCancelable) {
        try {
        	CustomSpinKitDialogUtility.hideSpinKitDialog();
        	CustomSpinKitDialogUtility.showSpinKitDialog(this, isCancelable, true);
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
