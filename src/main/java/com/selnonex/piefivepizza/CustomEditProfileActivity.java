/*
 * Edit-profile screen that fills its fields from the current user, checks them, and sends changes
 * to the server through Volley. performDefaultAction inflates the layout, binds the field views
 * and fills them. setupView, called after super.onCreate, reads those same fields, so they must be
 * bound before it runs. validate and submitProfile override base-class hooks: the first checks the
 * inputs, and the second builds a parameter map and queues an UpdateUserRequest whose callbacks
 * dismiss the spinner and show a result dialog. The migrate button's visibility is set by
 * checkUserMigration on resume and again by refreshMigrationButton when its request answers.
 */
package com.selnonex.piefivepizza;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.utilities.Utils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.EditProfileActivity;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.BusinessLocation;
import com.galberia.models.User;
import com.galberia.requests.UpdateUserRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.services.Validator;
import com.galberia.utilities.DateUtility;
import com.galberia.utilities.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomEditProfileActivity extends EditProfileActivity {
	/**
	 * Label showing the favourite location's name; it is bound in setupView and refreshed in
	 * onResume.
	 */
	private TextView LoginHome_et_FavLocation;
	protected Button migrateButton;
	/**
	 * Zip code input; submitProfile sends its trimmed text only when it differs from the stored
	 * zip.
	 */
	private EditText mEditZip;

	/**
	 * The migrate button is shown only when the current card allows migration and the
	 * application's current user has a non-empty verification mode. The state comes from
	 * GalberiaApplication, not from the argument.
	 */
	private void checkUserMigration(User currentUser) {
		if (GalberiaApplication.getAppliation().getCurrentCard().isMigrationAllowed() && !TextUtils.isEmpty(GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode())) {
			migrateButton.setVisibility(View.VISIBLE);
		} else {
			migrateButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true when a non-empty name holds any character other than a letter in any script,
	 * whitespace, apostrophe, period or hyphen. For example, "Ann-Marie" gives false and "R2"
	 * gives true. An empty name gives false, and a null name throws because length() is called on
	 * it.
	 */
	public static boolean isInValidName(String name) {
		Pattern pattern;
		final String pincodePattern = "^[\\p{L}\\s'.-]+$";
		Matcher matcher;
		if (name.length() > 0) {
			pattern = Pattern.compile(pincodePattern);
			matcher = pattern.matcher(name);
			return !matcher.matches();
		}
		return false;
	}

	/**
	 * Email rules: editable for Galberia or upgraded Facebook users, and for emails containing the
	 * Facebook email domain string; otherwise locked. Every branch makes the field visible, so
	 * whichever of this and performDefaultAction runs last decides visibility.
	 */
	private void setupView() {
		// Moves the cursor to the end of the pre-filled first name.
		String fText = "" + firstNameField.getText();
		firstNameField.setSelection(fText.length());
		LoginHome_et_FavLocation = (TextView) findViewById(R.id.LoginHome_et_FavLocation);
		if (currentUser.isGalberiaUser() || currentUser.isUpgradedFbUser()) {
			findViewById(R.id.editTxt_edit_EmailPunchAcnt).setVisibility(View.VISIBLE);
			emailField.setEnabled(true);
		} else if (currentUser != null && currentUser.getEmailId().contains(GalberiaApplication.getAppliation().getString(R.string.facebook_email_domain))) {
			emailField.setEnabled(true);
		} else {
			emailField.setEnabled(false);
		}
		emailField.setVisibility(View.VISIBLE);
		// Opens the favourite-location screen through an intent action read from a string
		// resource, flagging that it was opened from this editor.
		LoginHome_et_FavLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getString(R.string.INTENT_FAVORITE_LOCATION));
				i.putExtra("isFromEdit", true);
				startActivity(i);
			}
		});
	}

	private void showDatePickerDialogForBDay(TextView textv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.layout_datepicker, null);
		builder.setView(dialogView);

		// The picker's maximum is the current moment, and it starts on today.
		final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker1);
		final Calendar c = Calendar.getInstance();
		final int maxYear = c.get(Calendar.YEAR);
		final int maxMonth = c.get(Calendar.MONTH);
		final int maxDay = c.get(Calendar.DAY_OF_MONTH);

		long maxTimeInMills = c.getTimeInMillis();
		datePicker.setMaxDate(maxTimeInMills);

		// Blocks focus on the picker's inner fields so the date can't be typed in.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		// Create the dialog
		AlertDialog dialog = builder.setPositiveButton(R.string.str_set_date, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int year = datePicker.getYear();
				int month = datePicker.getMonth();
				int day = datePicker.getDayOfMonth();

				// Rejects a date after today as a second guard beside setMaxDate; months are
				// 0-based on both sides, so the comparison lines up. For example, with today on
				// day 10, picking day 11 of the same month and year shows the toast and keeps the
				// old birth date.
				if ((year > maxYear) || ((month > maxMonth) && (year == maxYear)) || ((day > maxDay) && (year == maxYear) && (month == maxMonth))) {
					Toast.makeText(CustomEditProfileActivity.this, getResources().getString(R.string.str_valid_date), Toast.LENGTH_LONG).show();
				} else {
					setBirthDate(year, month, day);
				}

			}
		}).setNegativeButton(R.string.str_cancel_date, null).create();
		dialog.show();
	}

	private void toggleViewVisibility(View view, int vis) {
		view.setVisibility(vis);
		return;
	}

	private static String capitalizeName(String name) {
		if (TextUtils.isEmpty(name)) {
			return name;
		}
		// The tail is lower-cased with the default locale; a one-letter name has an empty tail, so
		// "a" becomes "A".
		return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
	}

	@Override
	protected void submitProfile() {
		// The override below ignores the title and message and shows only the spinner.
		showProgressDialog("", getString(R.string.updating_profile), false);
		final Response.Listener<User> updateProfileSuccessListener = new Response.Listener<User>() {

			public void onResponse(User user) {
				dismissProgressDialog();
				// Success also calls refreshMigrationButton, which sends a second request and
				// shows its own spinner.
				refreshMigrationButton();
				showInfoDialog(getString(R.string.str_Message), getString(R.string.profile_updted));
			}
		};

		final Response.ErrorListener updateProfileErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				String errMsg = null;
				// Prefers the raw response body as the message. When the error has no network
				// response, this line throws and is caught, which leaves null so the helper's
				// generic message is used.
				try {
					errMsg = new String(error.networkResponse.data, "utf-8");
				} catch (Exception byteException) {
					byteException.printStackTrace();
					errMsg = null;
				}
				errMsg = (errMsg == null) ? VolleyErrorHelper.getMessage(error, CustomEditProfileActivity.this) : errMsg;
				showInfoDialog("Error", getErrorMsg(errMsg));
			}
		};

		// Each field is added only when its view was found in the layout, and its text is trimmed.
		Map<String, String> paramMap = new HashMap<String, String>();
		if (firstNameField != null) {
			UpdateUserRequest.putParamInMap("first_name", firstNameField.getText().toString().trim(), paramMap);
		}
		if (lastNameField != null) {
			UpdateUserRequest.putParamInMap("last_name", lastNameField.getText().toString().trim(), paramMap);
		}
		if (emailField != null) {
			UpdateUserRequest.putParamInMap("email", emailField.getText().toString().trim(), paramMap);
		}
		if (phoneField != null) {
			UpdateUserRequest.putParamInMap("phone", phoneField.getText().toString().trim(), paramMap);
		}
		if (birthDateView != null) {
			// Sends birthDate in the day/month/year form set by setBirthDate, not the text shown
			// in the view.
			UpdateUserRequest.putParamInMap("birthday", birthDate, paramMap);
		}
		String zip = mEditZip.getText().toString().trim();
		// The zip is sent only when it has changed. For example, a stored "12345" and a field
		// holding " 12345 " send nothing, because the text is trimmed first.
		if (!zip.equals(currentUser.getZipCode())) {
			UpdateUserRequest.putParamInMap("zip_code", zip, paramMap);
		}
		if (anniversaryDateView != null) {
			UpdateUserRequest.putParamInMap("anniversary", anniversaryDate, paramMap);
		}
		// Both marketing subscriptions are sent as the user has them, so a save keeps an opt-out.
		// One the user record doesn't carry is left out of the request.
		UpdateUserRequest.putParamInMap("marketing_email_subscription", currentUser.getMarketingEmailSubscription(), paramMap);
		UpdateUserRequest.putParamInMap("marketing_pn_subscription", currentUser.getMarketingPnSubscription(), paramMap);
		try {
			if (GalberiaApplication.getAppliation().getApplicationContext() != null) {
				// Builds language-country, such as "en-US", when the locale has a country, and
				// otherwise uses the locale's own string, such as "en". Any exception here only
				// drops this parameter.
				Locale currentLocale = GalberiaApplication.getAppliation().getApplicationContext().getResources().getConfiguration().locale;
				UpdateUserRequest.putParamInMap("preferred_locale", ((!Util.isEmptyString(currentLocale.getCountry()) ? currentLocale.getLanguage() + "-" + currentLocale.getCountry() : "" + currentLocale)), paramMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		UpdateUserRequest<User> updateUserRequest = new UpdateUserRequest<User>(this, paramMap, updateProfileSuccessListener, updateProfileErrorListener, String.valueOf(System.currentTimeMillis()), null);
		MyVolley.getRequestQueue().add(updateUserRequest);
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
	protected boolean hasProfileChanges() {
		// Always reports pending changes, whatever the fields hold.
		return true;
	}

	/**
	 * Takes a View so it can be wired as a layout onClick handler.
	 */
	public void finishActivity(View view) {
		finish();
	}

	@Override
	public boolean isShowingProgressDialog() {
		try {
			return CustomSpinKitDialogUtility.isShowing();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reports no dialog if the spinner utility throws.
		return false;
	}

	@Override
	protected void displaySavedBirthDate() {
		// Runs only when a non-empty birthday is stored; otherwise the view stays editable.
		if (birthDateView != null && currentUser.getBirthday() != null && !currentUser.getBirthday().equals("")) {
			try {
				//noinspection UnnecessaryLocalVariable
				String date = dateUtility.convertDate(activityContext, currentUser.getBirthday(), "MM/dd/yyyy");
				birthDateView.setText(date);
			} catch (Exception e) {
				e.printStackTrace();
				// Shows the stored string unformatted if conversion fails.
				birthDateView.setText(currentUser.getBirthday());
			}

			// A saved birthday is locked: the view is disabled and shows a lock icon.
			birthDateView.setEnabled(false);
			birthDateView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.lock, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();
		// This is the same condition checkUserMigration uses. When it holds, a refresh request is
		// sent at creation, while onResume sets the visibility from local state right away.
		if (GalberiaApplication.getAppliation().getCurrentCard().isMigrationAllowed() && !TextUtils.isEmpty(GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode())) {
			refreshMigrationButton();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusinessLocation location = Utils.getFavLocation();
		if (location != null) {
			LoginHome_et_FavLocation.setText(location.getName());
		}
		Util.hideKeypad(this, updateButton);
		// This local user shadows the field and is only passed along.
		User currentUser = GalberiaApplication.getAppliation().getCurrentUser();
		checkUserMigration(currentUser);
	}

	public void openCalendar(View view) {
		// Bound from the layout; the clicked view must be a TextView or the cast fails.
		showDatePickerDialogForBDay((TextView) view);
	}

	public void openVerificationScreen(View view) {
		// The email is checked only when it is non-empty, so an empty field still opens the
		// verification screen with an empty email extra.
		if (emailField != null && emailField.getText().toString().trim().length() > 0) {
			if (!Validator.isValidEmail(emailField.getText().toString().trim())) {
				emailField.requestFocus();
				dialogs.showDialog(getResources().getString(R.string.str_error_email));
				return;
			}
		}
		Intent verificationIntent = new Intent(this, VerificationCodeActivity.class);
		verificationIntent.putExtra("fromEditProfile", true);
		verificationIntent.putExtra("email", emailField.getText().toString());
		startActivity(verificationIntent);
	}

	@Override
	protected void performDefaultAction() {
		// The layout is set first so that the findViewById calls below find their views.
		setContentView(R.layout.activity_edit_profile);
		activityContext = this;
		dateUtility = new DateUtility(this);
		updateButton = (Button) findViewById(R.id.btnUpdateUser);

		firstNameField = (EditText) findViewById(R.id.editTxt_edit_FirstNamePunchAcnt);
		lastNameField = (EditText) findViewById(R.id.editTxt_edit_LstNamePunchAcnt);
		emailField = (EditText) findViewById(R.id.editTxt_edit_EmailPunchAcnt);
		phoneField = (EditText) findViewById(R.id.editTxt_edit_PhonePunchAcnt);
		birthDateView = (TextView) findViewById(R.id.LoginHome_et_Birthdate);
		migrateButton = (Button) findViewById(R.id.btnMigrate);
		migrateButton.setPaintFlags(migrateButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);//underline textview
		mEditZip = (EditText) findViewById(R.id.edit_zip);
		// Clear handlers are set up only for the date views present in this layout.
		if (birthDateView != null) {
			setupBirthDateClear();
		}

		anniversaryDateView = (TextView) findViewById(R.id.LoginHome_et_Anniversarydate);
		if (anniversaryDateView != null) {
			setupAnniversaryClear();
		}

		// Capitalizes only the first letter, for example "mcDONALD" becomes "Mcdonald". An empty
		// or null name is set as is.
		try {
			firstNameField.setText(capitalizeName(currentUser.getFirstName()));
			lastNameField.setText(capitalizeName(currentUser.getLastName()));
			emailField.setText(currentUser.getEmailId());

			// Galberia and upgraded Facebook users get a visible, editable email. Other users get
			// it hidden and replaced by User.getPresentableEmail. For them it stays editable
			// without a lock only when it contains the Facebook email domain string; otherwise it
			// is locked with a lock icon, and focus moves from last name straight to phone.
			if (currentUser.isGalberiaUser() || currentUser.isUpgradedFbUser()) {
				emailField.setEnabled(true);
				emailField.setVisibility(View.VISIBLE);
			} else {
				if (currentUser != null && currentUser.getEmailId().contains(GalberiaApplication.getAppliation().getString(R.string.facebook_email_domain))) {
					emailField.setEnabled(true);
		        	emailField.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		        }else {
					emailField.setEnabled(false);
		        	emailField.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.lock, 0);
					lastNameField.setNextFocusDownId(R.id.editTxt_edit_PhonePunchAcnt);
				}
				emailField.setVisibility(View.GONE);
				emailField.setText(User.getPresentableEmail(currentUser));
			}

			if (phoneField != null) {
				phoneField.setText(currentUser.getPhoneNumber());
			}
			displaySavedBirthDate();
		}catch (Exception e1){
			e1.printStackTrace();
		}

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click hands the save to the base class's updateUser.
				updateUser();
			}
		});
		// The zip field is filled only when the user has a non-empty stored zip.
		if (!TextUtils.isEmpty(currentUser.getZipCode()))
			mEditZip.setText(currentUser.getZipCode());
	}


	@Override
	protected void setBirthDate(int year, int month, int day) {
		// DatePicker months are 0-based, so one is added. For month index 2, day 5 and year Y,
		// birthDate becomes "5/3/Y" for the request and the view shows "3/5/Y".
		birthDate = day + "/" + (month + 1) + "/" + year;
		birthDateView.setText((month + 1) + "/" + day + "/" + year);
	}

	@Override
	public void showProgressDialog(String title, String text, boolean cancelable) {
		try {
			// Hides any current spinner first so at most one shows; the title and text are not
			// used.
			CustomSpinKitDialogUtility.hideSpinKitDialog();
			CustomSpinKitDialogUtility.showSpinKitDialog(this,cancelable,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("StringFormatMatches")
	@Override
	protected boolean validate() {
		// Checks run in order and stop at the first failure, focusing the failing field where
		// there is one: required fields, name formats, email format, zip, then network access.
		if (firstNameField.getText().toString().trim().length() == 0
				|| lastNameField.getText().toString().trim().length() == 0
				|| emailField.getText().toString().trim().length() == 0) {
			firstNameField.requestFocus();
			dialogs.showDialog(getResources().getString(R.string.info_text_enterallfld));
			return false;
		} else if (!Validator.isValidName(firstNameField.getText().toString().trim())) {
			firstNameField.requestFocus();
			String fieldErrMsg = getString(R.string.str_fname_hint);
			dialogs.showDialog(getResources().getString(R.string.str_error_validfield, fieldErrMsg));
			return false;
		} else if (!Validator.isValidName(lastNameField.getText().toString().trim())) {
			lastNameField.requestFocus();
			String fieldErrMsg = getString(R.string.str_lname_hint);
			dialogs.showDialog(getResources().getString(R.string.str_error_validfield, fieldErrMsg));
			return false;
		} else if (!Validator.isValidEmail(emailField.getText().toString().trim())) {
			emailField.requestFocus();
			dialogs.showDialog(getResources().getString(R.string.str_error_email));
			return false;
		} else if (!Utils.isZipValid(mEditZip.getText().toString().trim(), true)) {
			mEditZip.requestFocus();
			dialogs.showDialog(getResources().getString(R.string.str_error_zip));
			return false;
		} else if (!Util.hasInternetAccess(this)) {
			dialogs.showDialog(getResources().getString(R.string.no_network_access));
			return false;
		}
		String phone = "" + phoneField.getText();
		// The phone is checked only when it differs from the stored number and is non-empty. The
		// length counts every character of the untrimmed text, so "555-1234" (8) is rejected while
		// "(555) 123-4567" (14) passes.
		if (!phoneField.getText().toString().trim().equalsIgnoreCase(currentUser.getPhoneNumber()) && !phone.equals("")) {
			if (phone.length() < 10) {
				dialogs.showDialog(getResources().getString(R.string.str_error_phone));
				return false;
			}
		}
		return true;
	}

	void refreshMigrationButton() {
		// Sends an update carrying only the app's stored first name, not the field's text. The
		// success handler ignores the returned user and reads the verification mode from the
		// application's current user. Unlike checkUserMigration, it does not check whether the
		// card allows migration.
		showProgressDialog("", getString(R.string.str_please_wait), false);
		final Response.Listener<User> updateProfileSuccessListener = new Response.Listener<User>() {

			public void onResponse(User user) {
				dismissProgressDialog();
				if (!TextUtils.isEmpty(GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode())) {
					migrateButton.setVisibility(View.VISIBLE);
				} else {
					migrateButton.setVisibility(View.GONE);
				}
			}
		};

		final Response.ErrorListener updateProfileErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				String errMsg = null;
				try {
					errMsg = new String(error.networkResponse.data, "utf-8");
				} catch (Exception byteException) {
					byteException.printStackTrace();
					errMsg = null;
				}
				errMsg = (errMsg == null) ? VolleyErrorHelper.getMessage(error, CustomEditProfileActivity.this) : errMsg;
				showInfoDialog("Error", getErrorMsg(errMsg));
			}
		};

		Map<String, String> paramMap = new HashMap<String, String>();
		// The first name is added only when the field view exists; otherwise the request carries
		// an empty map.
		if (firstNameField != null) {
			UpdateUserRequest.putParamInMap("first_name", GalberiaApplication.getAppliation().getCurrentUser().getFirstName(), paramMap);
		}
		UpdateUserRequest<User> updateUserRequest = new UpdateUserRequest<User>(this, paramMap, updateProfileSuccessListener, updateProfileErrorListener, String.valueOf(System.currentTimeMillis()), null);
		MyVolley.getRequestQueue().add(updateUserRequest);
	}

}
