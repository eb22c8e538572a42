/*
 * Runs a points check-in as soon as the page loads and routes the result. performDefaultAction
 * sets the layout, reads the manual flag, loads the punch sound and caches the application.
 * loadCheckins goes straight to onScanSuccess, and the card utility's callback then opens the
 * check-in details or, for one error code, the manual barcode screen. The spinner dialog is hidden
 * on both outcomes.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.os.Bundle;

import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.application.GalberiaApplication;
import com.galberia.base.GalberiaAnimationPagePointsBased;
import com.galberia.models.CheckinDetails;
import com.galberia.services.SoundPlayer;
import com.galberia.utilities.CardGalberiaUtility;

public class CustomGalberiaAnimationPagePointsBased extends GalberiaAnimationPagePointsBased {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadCheckins() {
        // No scan step comes first here, so loading the page starts the check-in directly.
        onScanSuccess();
    }

    @Override
    protected void onScanSuccess() {

        // manualEntry is the value read from the launching intent in performDefaultAction, and it
        // stays false when the "manual" extra is absent.
        cardUtility.startGalberiaProcess(manualEntry, new CardGalberiaUtility.OnCheckinCompleted() {
            @Override
            public void hasCheckinSucceded(CheckinDetails checkinDetails) {
                CustomSpinKitDialogUtility.hideSpinKitDialog();

                startCheckinDetailActivity(checkinDetails);
                // The details are stored on the current user and check-ins are marked dirty only
                // after the details screen is launched, and that call has already finished this
                // page.
                galberiaApplication.getCurrentUser().setLastCheckinDetails(checkinDetails);
                GalberiaApplication.getAppliation().setCheckinDirty(true);


            }

            @Override
            public void hasCheckinFailed(int errorCode) {
                CustomSpinKitDialogUtility.hideSpinKitDialog();
                // Fall back to manual barcode entry
                if (errorCode == 406) {
                    // Any other error code only hides the spinner. Code 406 opens the manual
                    // barcode screen, whose result comes back under request code 7004.
                    Intent intent = new Intent(CustomGalberiaAnimationPagePointsBased.this, CustomManualBarCodeActivity.class);
                    CustomGalberiaAnimationPagePointsBased.this.startActivityForResult(intent, 7004);
                }
            }
        });
    }

    @Override
    protected void startCheckinDetailActivity(CheckinDetails checkinDetails) {
        finish();
        Intent intent = new Intent(getString(R.string.INTENT_CHECKIN_DETAILS));
        intent.putExtra("EXTRA_Checkin_Detail", checkinDetails);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void performDefaultAction() {
        setContentView(R.layout.activity_galberia_animation);
        manualEntry = getIntent().getBooleanExtra("manual", false);

        soundPlayer = new SoundPlayer(this);
        soundId = soundPlayer.loadSoundFile(R.raw.three_hole_punch_press);

        galberiaApplication = (GalberiaApplication) getApplicationContext();
    }
}
