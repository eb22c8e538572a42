/*
 * Email-and-password sign-in form that validates input, checks connectivity, calls GalberiaLogin
 * and then routes the user onward. A sign-in click hides the keyboard and runs
 * performGalberiaLogin. Success goes through onLoginComplete, which either sends an unknown user
 * to the details screen or loads news and offers before goToHome. The context is cast to Activity
 * for alerts, navigation and finishing, so the view must be hosted by an Activity. The dialog
 * style, chosen by the showSpinkitDialog resource, is used throughout via showProgressDialog and
 * dismissProgressDialog.
 */
package com.galberia.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.User;
import com.galberia.models.UserNotification;
import com.galberia.models.UserReward;
import com.galberia.requests.NewsOfferRequestHandler;
import com.galberia.services.Dialogs;
import com.galberia.services.Validator;
import com.galberia.utilities.Alert;
import com.galberia.utilities.BadgeUtils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;

import java.util.ArrayList;

/**
 * This view will be displayed to perform galberia login authentication.
 * 
 */
public class GalberiaLoginView extends LinearLayout {

	protected Context context = null;
	protected EditText emailField;
	protected EditText passwordField;
	
	protected Validator validator = null;
	protected Dialogs dialogs;
	protected GalberiaLogin login;
	/**
	 * Holds the last legacy dialog so it can be dismissed; not used in spin-kit mode.
	 */
	protected ProgressDialog progressDialog = null;
	boolean useSpinKitDialog = false;
	protected View signInButton;

	public GalberiaLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		useSpinKitDialog = context.getResources().getBoolean(R.bool.showSpinkitDialog);
		LayoutInflater.from(this.context).inflate(R.layout.view_galberia_login, this);

		signInButton = findViewById(R.id.LoginHome_btn_SignIn);

		// Listeners are attached before the fields below are looked up; this works because they
		// run only on a later click.
		signInButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				performGalberiaLogin();
			}
		});

		findViewById(R.id.LoginHome_btn_ForgotPassword).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				forgotPassword();
			}
		});

		validator = new Validator();
		dialogs = new Dialogs(context);

		login = new GalberiaLogin(context);

		emailField = (EditText) findViewById(R.id.LoginHome_et_EmailGalberiaSignIn);
		passwordField = (EditText) findViewById(R.id.LoginHome_et_PasswordGalberiaSignIn);
		
	}

	/**
	 * lets the user reset their password. Asks for the user email and sends
	 * the password request for it.
	 */
	protected void forgotPassword() {
		// Checks run in order: empty field, then email format, then connectivity. Each failure
		// shows its own message and nothing is sent. Unlike sign-in, the email is not lowercased
		// here.
		if (validator.isEditTextEmpty(emailField)) {
			dialogs.showDialog(getResources().getString(R.string.warning_email_empty));
		} else {
			String userEmail = emailField.getText().toString();
			if (Validator.isValidEmail(userEmail)) {
				if (Util.hasInternetAccess(context)) {
					login.sendPassword(userEmail, new GalberiaLogin.OnActionComplete() {

						@Override
						public void onSuccess(String message) {
							dialogs.showDialog(message, getResources().getString(R.string.result_password_send_title));
						}

						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure(String message) {
							dialogs.showDialog(message);
						}
					});
				} else {
					Alert.showAlertView((Activity) context);
				}
			} else {
				dialogs.showDialog(context.getString(R.string.str_login_valid_email));
			}
		}
	}

	/**
	 * Hide keyboard on the screen
	 */
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
	}

	/**
	 * Opens the home screen and closes the login activity.
	 */
	protected void goToHome() {
		// The home screen is started by an action name from resources, after which the login
		// activity returns RESULT_OK and finishes.
		Intent intent = new Intent(context.getString(R.string.INTENT_HOME));
		context.startActivity(intent);
		((Activity) context).setResult(Activity.RESULT_OK);
		((Activity) context).finish();
	}

	/**
	 * Called once login is complete. Either the user is new and requires a
	 * profile update, or the user is redirected to the galberia home view.
	 */
	protected void onLoginComplete() {
		// When the application reports the user as not existing, a shared-preference flag records
		// a galberia login before the details screen opens and the login activity finishes with
		// RESULT_OK.
		if (GalberiaApplication.getAppliation().isUserNotExist(GalberiaApplication.getAppliation().getCurrentUser())) {
			GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_CHECK_FOR_CURRENT_USER,
					context.getResources().getString(R.string.str_galberia_user_login));
			((Activity) context).startActivity(new Intent(context.getString(R.string.INTENT_EDIT_FACEBOOK_DETAILS)));
			((Activity) context).setResult(Activity.RESULT_OK);
			((Activity) context).finish();
		} else {
			loadNewsAndOffersThenGoHome(context);
		}
	}

	protected void dismissProgressDialog() {
		try {
			// In spin-kit mode the shared dialog is hidden unconditionally; in legacy mode only a
			// dialog still showing is dismissed. Exceptions are swallowed, with the stack trace
			// printed only outside release builds.
			if (useSpinKitDialog)
				CustomSpinKitDialogUtility.hideSpinKitDialog();
			else if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
	}

	protected void showLegacyProgressDialog(String title, String message, boolean showCancel) {
		// Dismissing first keeps at most one legacy dialog open, since the field is then
		// overwritten.
		dismissProgressDialog();
		try {
			// Indeterminate, and cancelable only when showCancel is true.
			progressDialog = ProgressDialog.show(context, title, message, true, showCancel);
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
	}

	protected void showSpinKitProgressDialog(String title, String message, boolean showCancel) {
		dismissProgressDialog();
		// title and message are not passed on, so the spin-kit dialog receives neither.
		CustomSpinKitDialogUtility.showSpinKitDialog(context, showCancel, true);
	}

	protected void loadNewsAndOffersThenGoHome(final Context context) {
		if (getResources().getBoolean(R.bool.allowBadgeforOtherTab)) {
			// [0]: offers loaded, [1]: news loaded
			final boolean[] loadManageTask = new boolean[2];
			NewsOfferRequestHandler newsAndOffers = new NewsOfferRequestHandler(context, new NewsOfferRequestHandler.NewsOfferResponseCallback() {

				@Override
				public void onOfferSuccess(ArrayList<UserReward> result) {
					loadManageTask[0] = true;
					if (loadManageTask[1]) {
						dismissProgressDialog();
						goToHome();
					}
				}

				@Override
				public void onNewsSuccess(ArrayList<UserNotification> result) {

					int i = 0;
					// Counts notifications with no read time for the news badge; for example,
					// three notifications of which one has a null read time give a badge of 1.
					for (UserNotification notification : result) {
						if (notification.getReadAt() == null) {
							i++;
						}
					}
					BadgeUtils.setUserNewsBadgeCount(context, i);
					loadManageTask[1] = true;
					if (loadManageTask[0]) {
						dismissProgressDialog();
						goToHome();
					}
				}
			});
			// Shown before the fetch starts, so the dismiss in the completing callback comes after
			// it.
			showProgressDialog(null, context.getString(R.string.str_logging_in), false);
			newsAndOffers.fetchNewsOffer();
		} else {
			// With the badge feature off, no requests are made and navigation happens at once,
			// without a progress dialog.
			goToHome();
		}

	}

	/**
	 * Validate the galberia login parameters and call the login service.
	 */
	public void performGalberiaLogin() {
		if (validator.isEditTextEmpty(emailField, passwordField)) {
			dialogs.showDialog(getResources().getString(R.string.info_text_enterallfld));
		} else {
			// The email is lowercased before validation and sending, while the password is sent
			// exactly as typed.
			String userEmail = emailField.getText().toString().toLowerCase();
			if (Validator.isValidEmail(userEmail)) {
				String password = passwordField.getText().toString();

				// Set before the request so that success and failure from performCustomerLogin
				// reach this view.
				login.setOnLoginFinishListener(new GalberiaLogin.OnLoginPerformed() {

					@Override
					public void onLoginSuccess(User user) {
						onLoginComplete();

					}

					@Override
					public void onLoginFailure(String message) {
						dialogs.showDialog(message);
					}
				});
				if (Util.hasInternetAccess(context)) {
					login.performCustomerLogin(userEmail, password);
				} else {
					Alert.showAlertView((Activity) context);
				}
			} else {
				dialogs.showDialog(context.getString(R.string.str_login_valid_email));
			}
		}
	}

	protected void showProgressDialog(String title, String message, boolean showCancel) {
		// Both paths first dismiss any dialog of the current style before showing a new one.
		if (useSpinKitDialog)
			showSpinKitProgressDialog(title, message, showCancel);
		else
			showLegacyProgressDialog(title, message, showCancel);
	}
}
