/*
 * Checks what the splash screen does at launch. The card request goes out before the version-notes
 * request, and a saved signed-in user is fetched again and sent home. A version note can hold the
 * launch with a popup, post a notification or divert it to the force-upgrade screen, and each app
 * shortcut leads to its own screen. Settings that tests change on the server are put back after
 * every test.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.galberia.ForceUpgradeActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.CheckinDetails;
import com.galberia.models.User;
import com.galberia.services.Serializer;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


public class LaunchTest extends AppTestBase {

	/**
	 * Without this reset, a forced note left by one test would send later launches to the upgrade
	 * screen, and a disabled check would hide the version request.
	 */
	@After
	public void restoreServer() {
		server.clearVersionNotes();
		server.setCardSetting("show_force_update", true);
	}

	@Test
	public void guestLaunchFetchesCardAndVersionNotesThenOpensTheTutorial() {
		// Clearing first leaves only this launch's requests in the log, so the index comparison
		// below checks their order.
		server.clearRequestLog();
		assertEquals(TutorialActivity.class.getName(), target(launch(launcherIntent())));
		assertEquals(server.getCard().get("misc1").getAsString(), GalberiaApplication.getAppliation().getCurrentCard().getMisc1());
		List<String> log = server.getRequestLog();
		// Both requests must be present: a missing card request fails the first clause, and a
		// missing version-notes request gives -1, which no card index is below.
		assertTrue(log.toString(), log.indexOf("GET /api/v1/card_accounts") >= 0
				&& log.indexOf("GET /api/v1/card_accounts") < log.indexOf("GET /api/v1/version_notes"));
	}

	@Test
	public void savedUserLaunchRefreshesTheUserAndGoesHome() {
		final String email = "launch-refresh@example.com";
		server.addUser(email, "secret-pass", "Before", "Refresh", 0);
		saveSignedInUser(email);
		// The name is changed on the server only after the user was saved on the device, so
		// reading "After" below shows the launch fetched the user again; the asserts check both
		// the running copy and the saved one.
		server.withLock(new Runnable() {
			@Override
			public void run() {
				server.getUser(email).firstName = "After";
			}
		});

		Intent next = launch(launcherIntent());

		assertEquals(getString(R.string.INTENT_HOME), next.getAction());
		assertEquals(CustomHomeActivity.class.getName(), target(next));
		assertEquals("After", GalberiaApplication.getAppliation().getCurrentUser().getFirstName());
		assertEquals("After", savedUser().getFirstName());
	}

	@Test
	public void forcedUpdateShowsTheUpdateNoticeInstead() {
		server.setVersionNotes("popup", "Version 9 is required.", true);
		// setup() takes the splash through create, start and resume, which is where it runs its
		// launch checks.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcherIntent()).setup().get();

		Intent next = nextStarted(splash);
		assertEquals(getString(R.string.INTENT_FORCE_UPGRADE), next.getAction());
		assertEquals(ForceUpgradeActivity.class.getName(), target(next));
		ForceUpgradeActivity screen = (ForceUpgradeActivity) open(new Intent(next)).get();
		assertEquals("Version 9 is required.", ((TextView) screen.findViewById(R.id.force_upgrade_tv_note)).getText().toString());

		// Leaving the upgrade screen closes the splash; neither home nor the tutorial is opened.
		shadowOf(splash).receiveResult(next, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void eachShortcutOpensItsOwnScreen() {
		assertShortcut(R.string.INTENT_SHORTCUT_REWARDS, getString(R.string.INTENT_HOME), CustomHomeActivity.class);
		assertShortcut(R.string.INTENT_SHORTCUT_STORELOCATOR, getString(R.string.INTENT_STORE_LOCATOR), CustomMapActivity.class);
		assertShortcut(R.string.INTENT_SHORTCUT_ORDER, null, MenuActivity.class);
		assertShortcut(R.string.INTENT_SHORTCUT_NEWSOFFERS, getString(R.string.INTENT_NEWS_OFFERS), CustomNewsActivity.class);
	}

	/**
	 * Sends an intent carrying only the shortcut action, which must resolve to the splash screen.
	 * It then checks the intent the launch starts: its action (null for the order shortcut, whose
	 * screen is named by class alone), its target class and a showWelcome extra set to true.
	 */
	private void assertShortcut(int shortcut, String action, Class<?> screen) {
		Intent launchIntent = new Intent(getString(shortcut));
		assertEquals(SplashScreen.class.getName(), target(launchIntent));
		Intent next = launch(launchIntent);
		assertEquals(action, next.getAction());
		assertEquals(screen.getName(), target(next));
		assertTrue(next.getBooleanExtra("showWelcome", false));
	}

	// ---- the version check

	@Test
	public void popupNoteWithoutForceWaitsForOkThenContinues() {
		server.setVersionNotes("popup", "A new version is out.", false);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcherIntent()).setup().get();
		// The dialog appears only once the version-notes response is handled on the main looper,
		// so the test waits for it; until OK is tapped no next screen is started.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version is out.", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(TutorialActivity.class.getName(), target(nextStarted(splash)));
	}

	@Test
	public void notificationNotePostsANoticeAndOnlyAForcedOneStopsTheLaunch() {
		server.setVersionNotes("notification", "Version 3 is out.", false);
		assertEquals(TutorialActivity.class.getName(), target(launch(launcherIntent())));
		assertTrue(postedNotices().contains("Version 3 is out."));

		// With force set, the same notification style still posts its notice, but the launch now
		// goes to the upgrade screen with the note text in EXTRA_Version_Note.
		server.setVersionNotes("notification", "Version 4 is required.", true);
		Intent next = launch(launcherIntent());
		assertEquals(ForceUpgradeActivity.class.getName(), target(next));
		assertEquals("Version 4 is required.", next.getStringExtra("EXTRA_Version_Note"));
		assertTrue(postedNotices().contains("Version 4 is required."));
	}

	@Test
	public void versionNotesWithoutAStyleStillOpenTheApp() {
		server.setVersionNotes(null, "Version 5 is out.", false);
		assertEquals(TutorialActivity.class.getName(), target(launch(launcherIntent())));
	}

	@Test
	public void cardWithoutForceUpdateSkipsTheVersionCheck() {
		// The forced note would divert the launch if the check ran, so reaching the tutorial and
		// the absent request both show it was skipped.
		server.setCardSetting("show_force_update", false);
		server.setVersionNotes("popup", "Version 9 is required.", true);
		server.clearRequestLog();
		assertEquals(TutorialActivity.class.getName(), target(launch(launcherIntent())));
		assertFalse(server.getRequestLog().contains("GET /api/v1/version_notes"));
	}

	// ---- the saved user

	@Test
	public void savedUserSurvivesARestartAndSignOutRemovesIt() {
		// Checkin details and a Facebook login are added and saved again, so the restore checks
		// that these fields survive storage, not just the email.
		User user = saveSignedInUser("john@example.com");
		user.setLastCheckinDetails(new Gson().fromJson("{\"checkin_id\":\"77\",\"checkin_status\":\"GIFT\"}", CheckinDetails.class));
		User.saveUser(user, User.LoginType.FB, "fb-42", "fb-token");
		GalberiaApplication.getAppliation().initCurrentUser(null); // the running app ends; the saved copy stays

		// Only create() is run; that is enough for the splash to load the saved user back into the
		// application.
		Robolectric.buildActivity(SplashScreen.class, launcherIntent()).create();
		User restored = GalberiaApplication.getAppliation().getCurrentUser();
		assertNotNull(restored);
		assertEquals("john@example.com", restored.getEmailId());
		assertEquals(user.getAuthToken(), restored.getAuthToken());
		assertEquals(User.LoginType.FB, restored.getLoginType());
		assertEquals("fb-42", restored.getFbUserId());
		assertEquals("77", restored.getLastCheckinDetails().getCheckinId());

		// Passing true also removes the saved copy, which the one-argument call above left in
		// place; a launch after it starts as a guest again.
		GalberiaApplication.getAppliation().initCurrentUser(null, true);
		assertNull(savedUser());
		assertEquals(TutorialActivity.class.getName(), target(launch(launcherIntent())));
	}

	/**
	 * Returns the user stored under the "current_user" shared preference, deserialized; the
	 * sign-out test expects nothing once it is removed.
	 */
	private static User savedUser() {
		return (User) Serializer.deserialize(
				GalberiaApplication.getAppliation().getDeviceResourceHandler().getDataFromSharedPref("current_user"));
	}

	/**
	 * String.valueOf turns a notification without text into "null" rather than throwing, so every
	 * posted notification adds one entry.
	 */
	private static List<String> postedNotices() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<String>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return texts;
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
