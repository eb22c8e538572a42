/*
 * Loads a check-in survey URL, passed as SURVEY_URL_EXTRA such as the one CheckinDetailsActivity
 * sends, into a WebView that keeps all navigation inside itself. A spinner is shown before loading
 * and hidden when a page finishes, a load error is reported, or the device is offline. The next
 * button and Back both open the feedback screen with the check-in id and first flag from the
 * intent, then finish this activity.
 */
package com.galberia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.galberia.application.Analytic;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

public class CheckinSurveyActivity extends ConfigCheckActivity {

    //UI
    protected WebView surveyWebView;
    protected ProgressBar loadingProgress;
    protected Button moveNextButton;
    protected String surveyUrl;
    protected String checkinId;
    protected boolean isFirstGalberia;

    protected void loadSurvey() {
        // Returning true after loadUrl keeps every link inside this WebView instead of handing it
        // to another app.
        surveyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Load the URL in the same WebView
                view.loadUrl(url);
                return true; // Indicate that we are done with this URL
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingProgress.setVisibility(View.GONE);
            }
        });
        // Offline shows an alert and hides the spinner. A null or blank URL loads nothing.
        if (Util.hasInternetAccess(this)) {
            if (surveyUrl != null && surveyUrl.trim().length() > 0) {
                surveyWebView.loadUrl(surveyUrl.trim());
            }
        } else {
            Alert.showAlertView(this);
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Always targets the feedback screen, never the survey again, and sends the same extras and
     * CLEAR_TOP flag as the details screen.
     */
    protected void openFeedbackScreen(String checkinId, Boolean isFirstGalberia) {
        Intent modacRewardIntent = new Intent(getApplicationContext().getString(R.string.INTENT_GALBERIA_FEEDBACK));
        modacRewardIntent.putExtra("EXTRA_Checkin_Id", checkinId);
        modacRewardIntent.putExtra("EXTRA_Is_First_Galberia", isFirstGalberia);
        modacRewardIntent.putExtra("EXTRA_Check_Referrals", true);
        modacRewardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(modacRewardIntent);
        finish();
    }

    @Override
    protected boolean finishOnAuthFail() {
        // Returns false here, while the details screen returns true for the same hook.
        return false;
    }

    @Override
    public void onBackPressed() {
        openFeedbackScreen(checkinId, isFirstGalberia);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here before performDefaultAction looks up views, whereas the details
        // screen sets its layout inside performDefaultAction.
        setContentView(R.layout.activity_checkin_survey);
        performDefaultAction();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, so returning to this screen from the background logs the event
        // again.
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_screen_Surveys), null);
    }

    protected void performDefaultAction() {
        loadingProgress = findViewById(R.id.contentLoader);
        surveyWebView = findViewById(R.id.webViewSurvey);
        moveNextButton = findViewById(R.id.btnMoveNext);
        surveyUrl = getIntent().getStringExtra("SURVEY_URL_EXTRA");
        checkinId = getIntent().getStringExtra("EXTRA_Checkin_Id");
        // Missing extras leave checkinId null and isFirstGalberia false.
        isFirstGalberia = getIntent().getBooleanExtra("EXTRA_Is_First_Galberia", false);
        // The spinner is shown before loading, and only the client's callbacks or the offline
        // branch hide it.
        loadingProgress.setVisibility(View.VISIBLE);
        loadSurvey();
        moveNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedbackScreen(checkinId, isFirstGalberia);
            }
        });
    }
}
