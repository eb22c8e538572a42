/*
 * Shows the info screen and copies the current card's disclaimer into the disclaimer view, but
 * only when the layout has that view and the text is non-empty; otherwise the layout's own text
 * stays. The screen stays open on authentication failure and logs a screen-view analytics event on
 * each start.
 */
package com.galberia;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;

public class InfoActivity extends ConfigCheckActivity {
	
	@Override
	protected boolean finishOnAuthFail(){
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		performDefaultAction();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Info), null);
	}

	protected void performDefaultAction() {
		setContentView(R.layout.activity_info_screen);
		if (findViewById(R.id.Info_tv_AppDisclaimer) != null
				&& !TextUtils.isEmpty(GalberiaApplication.getAppliation().getCurrentCard().getAppDisclaimer())) {
			((TextView)findViewById(R.id.Info_tv_AppDisclaimer)).setText(GalberiaApplication.getAppliation()
					.getCurrentCard().getAppDisclaimer());
		}
	}
}
