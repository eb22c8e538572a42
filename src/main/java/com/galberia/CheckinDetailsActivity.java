/*
 * Shows the points earned for a check-in, plus an optional pending-points note, from a
 * CheckinDetails taken from the launching intent or, failing that, deserialized from the stored
 * check-in push model. If neither yields details, the screen finishes at once. The next button and
 * Back both call openFeedbackScreen, which opens the survey screen when the details carry a
 * non-blank survey URL and the feedback screen otherwise, then finishes. On destroy, the two
 * stored push keys are cleared.
 */
package com.galberia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.CheckinDetails;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Serializer;

/**
 * This activity displays the checkin points credit screen.<br>
 *
 * */
public class CheckinDetailsActivity extends ConfigCheckActivity {

    //UI
    protected TextView pointsUpdateMessage;
    protected Button moveNextButton;
    protected TextView pendingPointsText;
    protected DeviceResourceHandler resourceHandler;

    //Model
    protected CheckinDetails checkinDetails = null;


    /**
     * Puts only the earned points number in the view, e.g. 25 becomes the text "25". A null
     * checkinDetails leaves the text as the layout set it.
     */
    protected void updatePointsMessage() {
        getResources().getString(R.string.str_checkin_points_msg);
        if(checkinDetails != null) {
            String chekinPoints = Integer.toString(checkinDetails.getPointsEarned());
            pointsUpdateMessage.setText(chekinPoints);
        }
    }

    /**
     * Chooses the survey intent only for a non-null URL that is non-empty after trimming, so "  "
     * goes to feedback. Both intents carry the check-in id, the first flag and a referrals flag of
     * true, and use CLEAR_TOP. This activity then finishes.
     */
    protected void openFeedbackScreen(String checkinId, Boolean isFirstGalberia) {
        Intent modacRewardIntent = null;
        if(checkinDetails != null && checkinDetails.getSurveyUrl()!=null && checkinDetails.getSurveyUrl().trim().length()>0){
            String surveyUrl = checkinDetails.getSurveyUrl();
            modacRewardIntent = new Intent(getApplicationContext().getString(R.string.INTENT_CHECKIN_SURVEY));
            modacRewardIntent.putExtra("SURVEY_URL_EXTRA", surveyUrl);

        }else{
            modacRewardIntent = new Intent(getApplicationContext().getString(R.string.INTENT_GALBERIA_FEEDBACK));
        }
        modacRewardIntent.putExtra("EXTRA_Checkin_Id", checkinId);
        modacRewardIntent.putExtra("EXTRA_Is_First_Galberia", isFirstGalberia);
        modacRewardIntent.putExtra("EXTRA_Check_Referrals", true);
        modacRewardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(modacRewardIntent);
        finish();
    }

    @Override
    protected boolean finishOnAuthFail() {
        // Returns true here, while the survey screen returns false for the same hook.
        return true;
    }

    @Override
    public void onBackPressed() {
        openFeedbackScreen(checkinDetails.getCheckinId(), checkinDetails.isFirstGalberia());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        performDefaultAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Failures while clearing the stored keys are caught, so destroy always completes, and
        // stack traces print only in non-release builds.
        try {
            if (resourceHandler != null) {
                resourceHandler.clearSharedPref(Constants.SHARED_PREF_IS_CHECKIN_PUSH_RECEIVED);
                resourceHandler.clearSharedPref(Constants.SHARED_PREF_CHECKIN_PUSH_MODEL);
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }

    protected void performDefaultAction() {
        setContentView(R.layout.activity_checkin_details);
        pointsUpdateMessage = findViewById(R.id.txtPointsUpdateMsg);
        // pendingPointsText may be null, and the code below checks it before any use.
        try {
            pendingPointsText = findViewById(R.id.text_pending_points);
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
        moveNextButton = findViewById(R.id.btnMoveNext);
        try {
            resourceHandler = DeviceResourceHandler.getInstance(this);
            // The intent extra takes precedence. Only when it is absent is the stored push model
            // deserialized, and the result is also stored on the current user.
            checkinDetails = (CheckinDetails) this.getIntent().getSerializableExtra("EXTRA_Checkin_Detail");
            if (checkinDetails == null) {
                checkinDetails = (CheckinDetails) Serializer.deserialize(resourceHandler.getDataFromSharedPref(Constants.SHARED_PREF_CHECKIN_PUSH_MODEL));
                GalberiaApplication.getAppliation().getCurrentUser().setLastCheckinDetails(checkinDetails);
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
            finish();
            return;
        }
        // A null result from both sources also finishes, so later code can dereference
        // checkinDetails.
        if (checkinDetails == null) {
            finish();
            return;
        }
        moveNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openFeedbackScreen(checkinDetails.getCheckinId(), checkinDetails.isFirstGalberia());
            }
        });
        updatePointsMessage();
        if (pendingPointsText != null) {
            // With points pending, the view is shown even when the message is empty, and the
            // layout's own text is kept in that case.
            if (checkinDetails.isCheckinAmountPending()) {
                pendingPointsText.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(checkinDetails.getPendingCheckinMessage())){
                    pendingPointsText.setText(checkinDetails.getPendingCheckinMessage());
                }
            } else {
                pendingPointsText.setVisibility(View.GONE);
            }
        }
    }
}
