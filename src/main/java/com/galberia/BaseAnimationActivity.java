package com.galberia;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.requests.CustomVolleyError;
import com.galberia.services.SoundPlayer;
import com.galberia.utilities.CardGalberiaUtility;

import java.util.ArrayList;

/**
 * Abstract base for the card animation screens. onCreate sets up the card utility, application
 * reference, sound and manual-entry flag. onPostCreate then loads check-ins and passes them to the
 * subclass through onCheckinsLoaded. A scanner result with request code 7004 stores the bar code
 * on the application and calls onScanSuccess. A subclass implements these two callbacks and
 * receives data only through them.
 */
public abstract class BaseAnimationActivity extends ConfigCheckActivity {

	protected SoundPlayer soundPlayer = null;
	protected int soundId = -1;
	protected GalberiaApplication galberiaApplication;
	protected CardGalberiaUtility cardUtility = null;
	/**
	 * Starts from the intent's "manual" extra and is overwritten by each successful scan result.
	 */
	protected Boolean manualEntry;

	protected abstract void onScanSuccess();

	protected abstract void onCheckinsLoaded(ArrayList<CheckinDetails> aCheckins);

	protected void loadCheckins() {
		showProgressDialog(null, getString(R.string.str_Updating), false);

		Response.Listener<ArrayList<CheckinDetails>> listener = new Response.Listener<ArrayList<CheckinDetails>>() {
			@Override
			public void onResponse(ArrayList<CheckinDetails> aCheckins) {
				dismissProgressDialog();
				onCheckinsLoaded(aCheckins);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				// Authorization failures go to isAuthorizationFailure; only other errors show the
				// CustomVolleyError message.
				if (!isAuthorizationFailure(error, true)) {
					CustomVolleyError customError = new CustomVolleyError(error);
					showAlertDialog(BaseAnimationActivity.this, null, customError.getErrorMessage(), null);
				}
			}
		};

		CheckinDetails.getCheckins(this, listener, errorListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 7004:
			// handle result of Galberia Scanner
			if (resultCode == RESULT_OK) {
				String scanResult = data.getStringExtra("SCAN_RESULT");
				galberiaApplication.setValidationType(Card.ValidationType.BAR_CODE);
				galberiaApplication.setBarCode(scanResult);
				manualEntry = data.getBooleanExtra("manual" , false);
				onScanSuccess();
			} else if (resultCode == 2010) {
				startScan(Card.ValidationType.BAR_CODE, 7004);
			} else {
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.cardUtility = new CardGalberiaUtility(this);
		galberiaApplication = ((GalberiaApplication) getApplicationContext());
		// load sound to use throughout activity lifecycle
		this.soundPlayer = new SoundPlayer(this);
		// Loaded once here, and the id is kept in soundId for the rest of the activity's life.
		this.soundId = soundPlayer.loadSoundFile(R.raw.three_hole_punch_press);
		
		manualEntry = getIntent().getBooleanExtra("manual", false);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Loading here, not in onCreate, means a subclass's onCreate has finished before
		// onCheckinsLoaded can run.
		loadCheckins();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_CardGalberiaAnimation), null);
	}
}
