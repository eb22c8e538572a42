package com.galberia.application;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's screen and action events to Firebase Analytics.
 */
public class Analytic {

	private static FirebaseAnalytics firebaseAnalytics;

	public static synchronized void initFirebaseAnalytic(Context context) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
	}

	/**
	 * params may be null. Before initFirebaseAnalytic has run, the instance is set up from the
	 * application first.
	 */
	public static void sendFirebaseAnalyticsEvent(String eventName, Bundle params) {
		if (firebaseAnalytics == null)
			initFirebaseAnalytic(GalberiaApplication.getAppliation());
		firebaseAnalytics.logEvent(eventName, params);
	}
}
