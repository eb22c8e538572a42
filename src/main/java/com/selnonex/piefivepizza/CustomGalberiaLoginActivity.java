/*
 * Drives a combined sign-in and sign-up screen for email and Facebook accounts. onCreate calls
 * performDefaultAction, which inflates the layout and binds the fields of the login and sign-up
 * panels, then may choose a panel from the "From" extra and pre-fill sign-up from a "user" bundle.
 * onclick_Handler swaps which panel is visible or starts the Facebook flow. A successful Facebook
 * login ends in onGalberiaFBSignUpSuccess, which picks profile editing, a verification-code
 * request, the invite-code screen or the home screen. onActivityResult sends an OK result for
 * LOGIN_CODE to the invite-code or home screen, and the progress-dialog overrides all delegate to
 * CustomSpinKitDialogUtility.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.utilities.Utils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.selnonex.piefivepizza.views.CustomTypefacedEditText;
import com.galberia.AuthenticationActivity;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.base.FacebookActivity;
import com.galberia.constants.Constants;
import com.galberia.models.User;
import com.galberia.requests.ValidateMigratedUserRequest;
import com.galberia.utilities.Alert;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;

import org.json.JSONObject;

public class CustomGalberiaLoginActivity extends AuthenticationActivity 
{

    /**
     * Request code matched in onActivityResult; the Facebook activity is started with 8888
     * instead, so this class's switch ignores that result and only super.onActivityResult sees it.
     */
    private static final int LOGIN_CODE = 10;

	/**
	 * Panel widgets bound in performDefaultAction: the name, email, phone and birthdate fields are
	 * looked up inside the sign-up panel, and the sign-in email inside the login panel.
	 */
	private TextView txtAlreadyAccntSignIn;
	private EditText LoginHome_et_FirstNamePunchAcnt;
	private TextView LoginHome_et_Birthdate;
	private EditText LoginHome_et_LastNamePunchAcnt;
	private EditText LoginHome_et_EmailGalberiaSignIn;
	private EditText LoginHome_et_EmailPunchAcnt;
    private EditText LoginHome_et_phoneNumber;

	private TextView txtNotAccntSignIn;
	/**
	 * Password fields of the two panels; each gets its own CustomDrawableClickListener, which
	 * toggles masking when its end icon is tapped.
	 */
	CustomTypefacedEditText signUpPasswordField;
	CustomTypefacedEditText signInPasswordField;


    @Override
    protected void performEditFacebookDetailActivityLaunch(int requestCode) {

			// requestCode is not used; the edit-details screen is started by action string, and
			// finish() keeps Back from returning to this screen.
			Intent intent = new Intent(getString(R.string.INTENT_EDIT_FACEBOOK_DETAILS));
			startActivity(intent);
			finish();
    }

    /**
     * Launches the HomeActivity
     */

    private void launchHomeActivity() {
        // Rebuilds the React instance before the home screen starts, as the Facebook success
        // listener also does.
        Utils.reCreateReactInstance();
        Intent intent = new Intent(getString(R.string.INTENT_HOME));
        // CLEAR_TOP drops any activities above an existing home instance in the task, and finish()
        // removes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Asks the server to send a code by the current user's verification mode, with the current
     * time in milliseconds passed as a string; success and failure both open the verification
     * screen, and a failure only adds an analytics event.
     */
    private void resendVerificationCode() {
        //call migration API
        ValidateMigratedUserRequest request = new ValidateMigratedUserRequest(CustomGalberiaLoginActivity.this, "",
                GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                startVerificationActivity();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                dismissProgressDialog();
                startVerificationActivity();
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.str_otp_failure_event), null);
            }
        }, String.valueOf(System.currentTimeMillis()), ValidateMigratedUserRequest.REQUEST_SEND_CODE);

        // The request is built first but queued only with internet access; without it an alert is
        // shown, no progress dialog appears and no screen change follows.
        if (Util.hasInternetAccess(CustomGalberiaLoginActivity.this)) {
            showProgressDialog("", getString(R.string.str_please_wait), false);
            MyVolley.getRequestQueue().add(request);

        } else {
            Alert.showAlertView(CustomGalberiaLoginActivity.this);
        }
    }

    /**
     * Cleared when the user switches to sign-up, so the login panel comes back empty.
     */
    private void resetSignInFieldData() {

        LoginHome_et_EmailGalberiaSignIn.setText(null);
        signInPasswordField.setText(null);

    }

    /**
     * Cleared when the user switches to sign-in, so the sign-up panel comes back empty.
     */
    private void resetSignUpFieldData() {
        LoginHome_et_FirstNamePunchAcnt.setText(null);
        LoginHome_et_LastNamePunchAcnt.setText(null);
        LoginHome_et_EmailPunchAcnt.setText(null);
        signUpPasswordField.setText(null);
        LoginHome_et_phoneNumber.setText(null);
        LoginHome_et_Birthdate.setText(null);
    }

    private void startVerificationActivity() {
        // Sets showCompleteProfile to true, then finishes this screen so the verification screen
        // replaces it.
        Intent intent = new Intent(CustomGalberiaLoginActivity.this, VerificationCodeActivity.class);
        intent.putExtra("showCompleteProfile", true);
        startActivity(intent);
        finish();
    }

    /**
     * Starts the Facebook sign-in flow.
     */
    @Override
    protected void signUpWithFacebook()
    {

        // The dialog's title is null and it cannot be cancelled while Facebook data is fetched.
        showProgressDialog(null, getString(R.string.str_FetchingData), false);
        // The listener is registered before the Facebook activity starts; on success the React
        // instance is rebuilt and the user is routed through onGalberiaFBSignUpSuccess.
        galberiaLogin.setOnLoginFinishListener(new GalberiaLogin.OnLoginPerformed() {

            @Override
            public void onLoginSuccess(User user) {
                Utils.reCreateReactInstance();
                onGalberiaFBSignUpSuccess(user);
            }

            @Override
            public void onLoginFailure(String error) {

            }
        });

        startFacebookActivity();
    }

    @Override
    public void dismissProgressDialog() {
        // Any exception from hiding the dialog is printed and swallowed, so callers never see it.
        try {
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	protected void startFacebookActivity()
	{
		Intent intent = new Intent(this, FacebookActivity.class);
		startActivityForResult(intent, 8888);
	}

	/**
	 * Finish activity.
	 * 
	 * @param v
	 *            the view that is clicked
	 */
	public void finishActivity(View v)
	{
		finish();
	}

	/**
	 * Checks the app's current user, not a passed-in user: true when the first or last name is
	 * null or empty. For example, first "Ann" with last "" gives true.
	 */
	protected boolean isNameIncomplete()
	{
		User user = GalberiaApplication.getAppliation().getCurrentUser();
		if (user.getFirstName() == null || user.getFirstName().isEmpty() || user.getLastName() == null || user.getLastName().isEmpty())
		{
			return true;
		}
		return false;
	}

	@Override
	protected boolean isShowingProgressDialog()
	{
		try
		{
			// Any exception is printed and reported as false, meaning no dialog is showing.
			return (CustomSpinKitDialogUtility.isShowing());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public void launchInviteCodeActivity()
	{
		Intent intent;

		// Both branches use the same action. A true post-SSO preference adds postSSOisON without
		// CLEAR_TOP, while a missing or false preference uses CLEAR_TOP without the extra.
		if (MyApplication.getMyApplication().getDeviceResourceHandler().getBooleanFromSharedPref("SHARE_PREF_FOR_POST_SSO", Boolean.FALSE))
		{
			intent = new Intent(getString(R.string.INTENT_INVITE_CODE));
			intent.putExtra("postSSOisON", true);
		} else
		{
			intent = new Intent(getString(R.string.INTENT_INVITE_CODE));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
		finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The base class handles every request code first; this switch only adds routing for
		// LOGIN_CODE.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case LOGIN_CODE:
			// With data, an OK result plus the invite-code flag goes to the invite screen and any
			// other OK result goes home. Without data, OK goes home. A result that is not OK
			// leaves this screen as it is.
			if (data != null)
            {
                if( data.getBooleanExtra("EXTRA_Intent_From_Invite_Code",false) && resultCode == RESULT_OK)
                    launchInviteCodeActivity();
                else
                if (resultCode == RESULT_OK)
                {
                    launchHomeActivity();
                }
            } else if( resultCode == RESULT_OK)
            {
                launchHomeActivity();

            }
            break;

		default:
			break;
		}
	}

    @Override
    public void onBackPressed() {
        // While either panel is visible, Back leaves this screen. If it was opened with a "user"
        // bundle, the migration screen is reopened with from=login and the same bundle before
        // finishing.
        if(loginView.getVisibility() == View.VISIBLE || signUpView.getVisibility() == View.VISIBLE) {

            Bundle bundle = getIntent().getBundleExtra("user");
            if (bundle != null) {
                Intent intent = new Intent(this, MigrationActivity.class);
                intent.putExtra("from", "login");
                intent.putExtra("user", bundle);
                startActivity(intent);
            }
            finish();
        }else{
                super.onBackPressed();
            }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the base setup exists before the layout and fields are
        // bound.
        performDefaultAction();
    }

    @Override
    protected void onGalberiaFBSignUpSuccess(User user)
    {
        // An empty verification mode means no code step is needed. Otherwise a new code is
        // requested, which always leads to the verification screen.
        if(TextUtils.isEmpty(user.getVerificationMode()) )
        {
            if(isNameIncomplete())
            {
                // Stores the login-type marker in shared preferences before opening the
                // edit-details screen; this activity is not finished on this path.
                GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(com.galberia.constants.Constants.SHARED_PREF_CHECK_FOR_CURRENT_USER, getResources().getString(R.string.str_galberia_user_login));
                Intent intent = new Intent(getString(R.string.INTENT_EDIT_FACEBOOK_DETAILS));
                startActivity(intent);
            }
            else
            {
                // New Facebook sign-ups go to the invite-code screen, and returning users go home.
                if( user.isNewFacebookSignUp() )
                    launchInviteCodeActivity();
                else
                    launchHomeActivity();
            }
        }else {

            resendVerificationCode();
        }
    }

	@Override
	public void onclick_Handler(View v)
	{
		switch (v.getId())
		{
		// Focus is cleared in both panel switches so focus does not stay in the panel being
		// hidden.
		case R.id.LoginHome_btn_AlreadyAccntSignIn:
            resetSignUpFieldData();
			loginView.setVisibility(View.VISIBLE);
			signUpView.setVisibility(View.GONE);
			if (getCurrentFocus() != null)
			{
				getCurrentFocus().clearFocus();
			}
			break;
		case R.id.LoginHome_BTN_LoginnotAccnt:
            resetSignInFieldData();
			loginView.setVisibility(View.GONE);
			signUpView.setVisibility(View.VISIBLE);
			if (getCurrentFocus() != null)
			{
				getCurrentFocus().clearFocus();
			}
			break;
		// The llBtns container acts as the Facebook sign-up button.
		case R.id.llBtns:
			signUpWithFacebook();

			break;
		}
	}

	@Override
	protected void performDefaultAction()
	{
		setContentView(R.layout.activity_login_signup);
		// Both panels are found first, because every field lookup below searches inside one of
		// them.
		loginView = (findViewById(R.id.LoginSignup_VIEW_Login));
		signUpView = (findViewById(R.id.LoginSignup_VIEW_SignUp));
		LoginHome_et_FirstNamePunchAcnt = (EditText) signUpView.findViewById(R.id.LoginHome_et_FirstNamePunchAcnt);
		LoginHome_et_LastNamePunchAcnt = (EditText) signUpView.findViewById(R.id.LoginHome_et_LastNamePunchAcnt);
		LoginHome_et_EmailPunchAcnt = (EditText) signUpView.findViewById(R.id.LoginHome_et_EmailPunchAcnt);
		signUpPasswordField = (CustomTypefacedEditText) signUpView.findViewById(R.id.LoginHome_et_Password);
        LoginHome_et_phoneNumber = (EditText) signUpView.findViewById(R.id.LoginHome_et_phoneNumber);
		txtAlreadyAccntSignIn = (TextView) findViewById(R.id.LoginHome_btn_AlreadyAccntSignIn);
		txtNotAccntSignIn = (TextView) findViewById(R.id.LoginHome_BTN_LoginnotAccnt);
		LoginHome_et_Birthdate = (TextView) signUpView.findViewById(R.id.LoginHome_et_Birthdate);
		LoginHome_et_EmailGalberiaSignIn = (EditText) loginView.findViewById(R.id.LoginHome_et_EmailGalberiaSignIn);
		signInPasswordField = (CustomTypefacedEditText) loginView.findViewById(R.id.LoginHome_et_PasswordGalberiaSignIn);
		signUpPasswordField.setDrawableClickListener(new CustomDrawableClickListener(signUpPasswordField));
		signInPasswordField.setDrawableClickListener(new CustomDrawableClickListener(signInPasswordField));
		galberiaLogin = new GalberiaLogin(CustomGalberiaLoginActivity.this);

		// "SignUp" shows the sign-up panel and any other non-null value shows login, each with
		// focus requested and the keypad opened. A null value leaves the layout's default
		// visibility and keypad state.
		String from = getIntent().getStringExtra("From");
		if (from != null)
		{

			View view = null;
			// Hidden whenever "From" is given; the migration pre-fill below shows it again.
			findViewById(R.id.migration_header_txt).setVisibility(View.GONE);

			if (from.equals("SignUp"))
			{
				signUpView.setVisibility(View.VISIBLE);
				loginView.setVisibility(View.GONE);

				if (getCurrentFocus() != null)
				{
					getCurrentFocus().clearFocus();
				}
				signUpView.requestFocus(View.FOCUS_DOWN);
				view = signUpView;
			} else
			{
				loginView.setVisibility(View.VISIBLE);
				signUpView.setVisibility(View.GONE);
				if (getCurrentFocus() != null)
				{
					getCurrentFocus().clearFocus();
				}
				loginView.requestFocus(View.FOCUS_DOWN);
				view = loginView;
			}
			Util.showKeypad(CustomGalberiaLoginActivity.this, view);
		}

        // With a "user" bundle, sign-up turns into a confirm-details form: names, email, zip and
        // phone are filled in, the email is locked with a lock icon, confirm texts replace the
        // header and button, and linearLayout is hidden.
        try
        {
            Bundle bundle = getIntent().getBundleExtra("user");
            if (bundle != null)
            {

                LoginHome_et_FirstNamePunchAcnt.setText(bundle.getString("first_name"));
                LoginHome_et_LastNamePunchAcnt.setText(bundle.getString("last_name"));
                LoginHome_et_EmailPunchAcnt.setText(bundle.getString("email"));
                LoginHome_et_EmailPunchAcnt.setEnabled(false);
                LoginHome_et_EmailPunchAcnt.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.lock,0);
                // The email field is disabled, so focus moves from last name straight to the
                // password.
                LoginHome_et_LastNamePunchAcnt.setNextFocusDownId(R.id.LoginHome_et_Password);

                findViewById(R.id.migration_header_txt).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.headerTxt)).setText(R.string.str_confirm_details);
                ((TextView)findViewById(R.id.LoginHome_btn_SignUp)).setText(R.string.str_confirm_btn_text);
                findViewById(R.id.linearLayout).setVisibility(View.GONE);

                ((TextView)findViewById(R.id.edit_zip)).setText(bundle.getString("zip"));
                LoginHome_et_phoneNumber.setText(bundle.getString("phone"));

                // The current card's misc1 is parsed as JSON and may hold a header text. Any
                // exception, such as misc1 not being valid JSON, is printed and stops only this
                // last step, because the fields above are already set.
                String misc1 = GalberiaApplication.getAppliation().getCurrentCard().getMisc1();

                JSONObject misc1Json = new JSONObject(misc1);
                if (misc1Json.has("confirm_details_text"))
                    ((TextView) findViewById(R.id.migration_header_txt)).setText(misc1Json.getString("confirm_details_text"));

            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	@Override
	public void showProgressDialog(String title, String message, boolean cancelable) {
		try
		{
			// Any open dialog is hidden before a new one is shown, so only one is on screen. The
			// title and message are not passed to the SpinKit dialog.
			CustomSpinKitDialogUtility.hideSpinKitDialog();
			CustomSpinKitDialogUtility.showSpinKitDialog(this, cancelable, true);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each password field gets its own instance holding that field. The tapped drawable position
	 * is ignored.
	 */
	private class CustomDrawableClickListener implements CustomTypefacedEditText.DrawableClickListener {


        EditText editText;

        public CustomDrawableClickListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onClick(CustomTypefacedEditText.DrawableClickListener.DrawablePosition target, boolean isShown) {
            int drawableId = 0;
            if(isShown){
                // A null transformation shows plain text; isShown false restores masking. The end
                // icon is updated to match the new state.
                editText.setTransformationMethod(null);
                drawableId = R.drawable.password_visible;
            }else{
                editText.setTransformationMethod(new PasswordTransformationMethod());
                drawableId = R.drawable.password_invisible;
            }
            // Moves the cursor back to the end of the text after the display mode changes.
            editText.setSelection(editText.getText().length());
            editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,drawableId,0);
        }
    }
}
