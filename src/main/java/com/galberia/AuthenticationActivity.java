/*
 * Runs the login and sign-up screen as three panels of one layout: home, login and sign-up. Back
 * presses and button clicks switch which panel is visible. performDefaultAction, called from
 * onCreate, inflates the layout and fills the panel fields that every other method reads. The
 * Facebook sign-up path registers a listener on GalberiaLogin, then opens FacebookActivity with
 * request code 8888. The outcome goes back to the caller through setResult and finish, or ends in
 * a badge update.
 */
package com.galberia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galberia.application.Analytic;
import com.galberia.base.FacebookActivity;
import com.galberia.models.User;
import com.galberia.utilities.Alert;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;

public class AuthenticationActivity extends BaseActivity {

    protected View loginView;
    protected View signUpView;
    protected View homeView;
    protected GalberiaLogin galberiaLogin;

    @Override
    protected View addBottomBar() {
        return null;
    }

    @Override
    protected boolean finishOnAuthFail() {
        return false;
    }

    @Override
    protected void launchRewardScreen() {
        // Here the reward-screen hook reports RESULT_OK to the caller and closes this screen.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back from the login or sign-up panel returns to the home panel. Only from the home panel
        // does back leave the activity.
        if (loginView.getVisibility() == View.VISIBLE || signUpView.getVisibility() == View.VISIBLE) {
            showOnlyPanel(homeView);
        } else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        performDefaultAction();
    }

    @Override
    protected void onDestroy() {
        Alert.clearAlertView(this);
        super.onDestroy();
    }

    @Override
    protected void onGalberiaFBSignUpSuccess(User user) {
        // A new Facebook sign-up closes with RESULT_OK and the "EXTRA_Intent_From_Invite_Code"
        // extra set to true. A returning user stays here and gets updateBadgeForUser.
        if (user.isNewFacebookSignUp()) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_Intent_From_Invite_Code", true);
            setResult(Activity.RESULT_OK, intent);
            this.finish();
        } else {
            updateBadgeForUser();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Login), null);
    }

    public void onclick_Handler(View aView) {
        // Create-account shows the sign-up panel, and both login buttons show the login panel.
        // Each case clears the current focus, focuses the shown panel and opens the keypad on it.
        switch (aView.getId()) {
            case R.id.LoginHome_BTN_CreateAccount:
                signUpView.setVisibility(View.VISIBLE);
                homeView.setVisibility(View.GONE);
                loginView.setVisibility(View.GONE);
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                signUpView.requestFocus(View.FOCUS_DOWN);
                Util.showKeypad(this, signUpView);
                break;
            case R.id.LoginHome_BTN_LoginExistingAccnt:
            case R.id.LoginHome_btn_AlreadyAccntSignIn:
                loginView.setVisibility(View.VISIBLE);
                signUpView.setVisibility(View.GONE);
                homeView.setVisibility(View.GONE);
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                loginView.requestFocus(View.FOCUS_DOWN);
                Util.showKeypad(this, loginView);
                break;
            case R.id.LoginHome_BTN_FBSignUp:
                signUpWithFacebook();
                break;
        }
    }

    protected void performDefaultAction() {
        setContentView(R.layout.activity_login_signup);
        homeView = findViewById(R.id.LoginSignup_VIEW_Home);
        loginView = findViewById(R.id.LoginSignup_VIEW_Login);
        signUpView = findViewById(R.id.LoginSignup_VIEW_SignUp);
        galberiaLogin = new GalberiaLogin(this);
        Util.hideKeypad(this, homeView);
    }

    protected void handleFacebookResult() {
        // The request code matches the one startFacebookActivity uses. A true return closes with
        // RESULT_OK; otherwise only the badge is updated.
        if (startSignupFacebookActivity(8888)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            updateBadgeForUser();
        }
    }

    protected void showOnlyPanel(View panel) {
        loginView.setVisibility(View.GONE);
        signUpView.setVisibility(View.GONE);
        homeView.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
    }

    protected void signUpWithFacebook() {
        showProgressDialog(null, getString(R.string.str_FetchingData), false);
        // The listener is set before FacebookActivity starts, so a login result has somewhere to
        // go. Failure does nothing here.
        galberiaLogin.setOnLoginFinishListener(new GalberiaLogin.OnLoginPerformed() {
            @Override
            public void onLoginSuccess(User aUser) {
                handleFacebookResult();
            }

            @Override
            public void onLoginFailure(String aReason) {
            }
        });

        startFacebookActivity();
    }

    protected void startFacebookActivity() {
        Intent intent = new Intent(this, FacebookActivity.class);
        startActivityForResult(intent, 8888);
    }

}
