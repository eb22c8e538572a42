// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics is not served here).
// Only the members the app calls, plus getLoggedEvents() so a test can read what was logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

	/** One logEvent call: the event name and a copy of its parameters (null when none were given). */
	public static final class LoggedEvent {
		public final String name;
		public final Bundle params;

		LoggedEvent(String name, Bundle params) {
			this.name = name;
			this.params = params;
		}

		@Override
		public String toString() {
			return name + (params != null ? " " + params : "");
		}
	}

	private static FirebaseAnalytics instance;
	private static final List<LoggedEvent> loggedEvents = new ArrayList<LoggedEvent>();

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		synchronized (loggedEvents) {
			loggedEvents.add(new LoggedEvent(name, params != null ? new Bundle(params) : null));
		}
	}

	/** Events logged in this process, oldest first. */
	public static List<LoggedEvent> getLoggedEvents() {
		synchronized (loggedEvents) {
			return Collections.unmodifiableList(new ArrayList<LoggedEvent>(loggedEvents));
		}
	}
}
