/*
 * Plays a points-card animation for a check-in and then opens the check-in details screen. When
 * check-ins are loaded, they go to the card view and the check-in process starts at once. On
 * success, the view animates the points earned, and its completion callback plays a sound and
 * moves on. A failure with status 406 opens manual barcode entry for a result instead.
 */
package com.galberia.base;

import android.content.Intent;
import android.os.Bundle;

import com.galberia.BaseAnimationActivity;
import com.galberia.R;
import com.galberia.models.CheckinDetails;
import com.galberia.utilities.CardGalberiaUtility;
import com.galberia.views.PointBaseCardView;

import java.util.ArrayList;

public class GalberiaAnimationPagePointsBased extends BaseAnimationActivity {
    protected PointBaseCardView pointCardView = null;

    @Override
    protected void onScanSuccess() {
        cardUtility.startGalberiaProcess(manualEntry, new CardGalberiaUtility.OnCheckinCompleted() {
            @Override
            public void hasCheckinFailed(int statusCode) {
                // Only status 406 is handled here; other failure codes leave the screen as it is.
                if (statusCode == 406) {
                    Intent barcodeIntent = new Intent(getString(R.string.INTENT_MANUAL_BARCODE));
                    startActivityForResult(barcodeIntent, 7004);
                }
            }

            @Override
            public void hasCheckinSucceded(final CheckinDetails checkinDetails) {
                // Sound and navigation wait for the animation to finish, not for the check-in
                // response.
                pointCardView.setPointCardAnimationListener(new PointBaseCardView.OnCardAnimationListener() {
                    @Override
                    public void hasAnimationCompleted() {
                        soundPlayer.playSound(soundId);
                        startCheckinDetailActivity(checkinDetails);
                    }
                });
                pointCardView.setGalberiaAnimation(checkinDetails.getPointsEarned());
                // The details are also stored on the current user while the animation plays.
                galberiaApplication.getCurrentUser().setLastCheckinDetails(checkinDetails);
            }
        });
    }

    @Override
    protected void onCheckinsLoaded(ArrayList<CheckinDetails> checkins) {
        pointCardView.setCheckinsArray(checkins);
        onScanSuccess();
    }

    @Override
    protected boolean finishOnAuthFail() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        performDefaultAction();
    }

    /**
     * pointCardView stays null until this runs, and both the check-in callbacks and
     * onCheckinsLoaded use it.
     */
    protected void performDefaultAction() {
        setContentView(R.layout.activity_galberia_animation);

        pointCardView = (PointBaseCardView) findViewById(R.id.cardView);
    }

    protected void startCheckinDetailActivity(CheckinDetails checkinDetails) {
        // This screen closes first, and CLEAR_TOP removes activities above an existing details
        // screen in the task.
        finish();
        Intent intent = new Intent(getString(R.string.INTENT_CHECKIN_DETAILS));
        intent.putExtra("EXTRA_Checkin_Detail", checkinDetails);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
