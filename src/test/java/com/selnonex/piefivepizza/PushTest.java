package com.selnonex.piefivepizza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.User;
import com.galberia.services.BackgroundServiceUpdateUser;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.LocationDetetor;
import com.galberia.services.Serializer;
import com.galberia.utilities.BadgeUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Member;

/** Pushes (news, reward, check-in, notification messages), the daily user refresh and the device's location fix. */
public class PushTest extends AppTestBase {

	private static int members;

	/** A new member with a favourite store (so home asks for none), signed in as the app's sign-in leaves it. */
	private static Member member() {
		final Member m = server.addUser("push" + (++members) + "@example.com", "Password1", "Pat", "Ush", 0);
		server.withLock(new Runnable() {
			public void run() {
				m.favouriteLocations = "101";
			}
		});
		saveSignedInUser(m.email);
		return m;
	}

	/** Hands the app's messaging service, as Robolectric creates it, a message built from the given keys and values. */
	private static void push(String... keysAndValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2)
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		Robolectric.buildService(CustomGalberiaFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage(bundle));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static List<Notification> posted() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The one notification posted so far; it is then cleared away, as a tap does. */
	private static Notification onlyNotification() {
		List<Notification> posted = posted();
		assertEquals(1, posted.size());
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		return posted.get(0);
	}

	/** The screen a notification opens when tapped. */
	private static Intent tap(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static String string(int id) {
		return app().getString(id);
	}

	private static DeviceResourceHandler prefs() {
		return DeviceResourceHandler.getInstance(app());
	}

	/** The actions of the broadcasts sent since the last call. */
	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf((android.app.Application) app()).getBroadcastIntents())
			actions.add(i.getAction());
		shadowOf((android.app.Application) app()).clearBroadcastIntents();
		return actions;
	}

	/** The next screen the activity starts whose action is the given one, passing over others it starts on the way. */
	private static Intent started(Activity from, String action) {
		while (true) {
			Intent next = nextStarted(from);
			if (action.equals(next.getAction()))
				return next;
		}
	}

	private static CustomHomeActivity home() {
		return (CustomHomeActivity) open(launch(launcherIntent())).get();
	}

	/** Forgets the screens started so far (home starts some of its own on the way). */
	private static void forgetStarted() {
		while (shadowOf((android.app.Application) app()).getNextStartedActivity() != null) {
		}
	}

	/** Launches the app, taps home's earn button and shows the code screen, home going to the back. */
	private static QRDisplayCodeActivity codeScreen() {
		ActivityController<CustomHomeActivity> home = open(launch(launcherIntent()));
		forgetStarted();
		home.get().findViewById(R.id.HomeScreen_B_GalberiaEarn).performClick();
		Intent next = nextStarted(home.get());
		home.pause().stop();
		QRDisplayCodeActivity code = (QRDisplayCodeActivity) open(next).get();
		forgetStarted();
		return code;
	}

	/** Follows the transaction details screen to the check-in details it opens and returns their "earned" line. */
	private static String transactionShown(Intent transactionDetails) {
		assertEquals(CustomTransactionDetailsActivity.class.getName(), target(transactionDetails));
		Activity details = open(transactionDetails).get();
		Intent checkin = nextStarted(details);
		assertEquals(CustomCheckInDetailsActivity.class.getName(), target(checkin));
		final TextView earned = (TextView) open(checkin).get().findViewById(R.id.txt_points_earned);
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return earned.getText().length() > 0;
			}
		});
		return earned.getText().toString();
	}

	// ---- jobs

	/** A reward push (a till transaction) is stored and posted; its tap opens home, which opens the transaction. */
	@Test
	public void rewardPushIsStoredAndItsTapShowsTheTransaction() {
		Member m = member();
		User user = GalberiaApplication.getAppliation().getCurrentUser();
		open(launch(launcherIntent())).pause().stop(); // the app goes to the back
		String transaction = server.addPosTransaction(m.email, 30.0, "102");
		int events = FirebaseAnalytics.getLoggedEvents().size();
		push("payload", "You earned 30 points at Pie Five Uptown", "title", "Thanks for your visit", "t", transaction,
				"u", user.getUserId());

		assertTrue(prefs().getBooleanFromSharedPref(Constants.SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED, false));
		assertEquals(transaction, prefs().getDataFromSharedPref(Constants.SHARED_PREF_TRANSACTION_ID));
		assertEquals(string(R.string.ga_Screen_Rewards), FirebaseAnalytics.getLoggedEvents().get(events).name);
		Notification n = onlyNotification();
		assertEquals("Thanks for your visit", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("You earned 30 points at Pie Five Uptown", n.extras.getString(Notification.EXTRA_TEXT));
		Intent tapped = tap(n);
		assertEquals(string(R.string.INTENT_HOME), tapped.getAction());

		Activity home = open(tapped).get();
		assertEquals("You earned 30 points", transactionShown(started(home, string(R.string.INTENT_TRANSACTION_DETAILS))));
		assertFalse(prefs().getBooleanFromSharedPref(Constants.SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED, false));
	}

	/** With the code screen in front, a check-in push opens the transaction it carries. */
	@Test
	public void checkinPushWithTheCodeScreenInFrontOpensTheTransaction() {
		Member m = member();
		QRDisplayCodeActivity code = codeScreen();
		String transaction = server.addPosTransaction(m.email, 42.0, "101");
		push("payload", "You checked in at Pie Five Downtown Dallas", "t", transaction,
				"u", GalberiaApplication.getAppliation().getCurrentUser().getUserId());
		Intent next = nextStarted(code);
		assertEquals(string(R.string.INTENT_TRANSACTION_DETAILS), next.getAction());
		assertEquals("You earned 42 points", transactionShown(next));
	}

	/** A notification message that arrives while the app is in front is posted as news, without touching the badge. */
	@Test
	public void notificationMessageInFrontIsPostedAsNews() {
		member();
		CustomHomeActivity home = home();
		broadcasts();
		push("gcm.n.e", "1", "gcm.n.title", "Pie Five", "gcm.n.body", "Free delivery this weekend");
		Notification n = onlyNotification();
		assertEquals("Pie Five", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Free delivery this weekend", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(string(R.string.INTENT_NEWS_OFFERS), tap(n).getAction());
		assertEquals("Free delivery this weekend", prefs().getDataFromSharedPref(Constants.SHARED_PREF_READ_MARK_MESSAGE));
		assertEquals(0, BadgeUtils.getUserNewsBadgeCount(home));
		assertEquals(new ArrayList<String>(), broadcasts());
	}

	/** A signed-in launch schedules the daily refresh; its broadcast fetches the user from the stand-in and saves it. */
	@Test
	public void signedInLaunchSchedulesTheDailyRefreshThatSavesTheUserAgain() {
		final Member m = member();
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launcherIntent()).setup().get();
		nextStarted(splash);
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(BackgroundServiceUpdateUser.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(BackgroundServiceUpdateUser.class, service).create().startCommand(0, 1);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.getTriggerAtMs());

		server.withLock(new Runnable() {
			public void run() {
				m.firstName = "Patricia";
				m.pointsBalance = 77;
			}
		});
		server.clearRequestLog();
		alarms.fireAlarm(alarm);
		idleUntil(() -> "Patricia".equals(GalberiaApplication.getAppliation().getCurrentUser().getFirstName()));
		assertEquals(Arrays.asList("GET /api/v1/users"), server.getRequestLog());
		User saved = (User) Serializer.deserialize(prefs().getDataFromSharedPref("current_user"));
		assertEquals("Patricia", saved.getFirstName());
		assertEquals(m.email, saved.getEmailId());
	}

	/** The device's fix gives the store list its distances and the next check-in its store. */
	@Test
	public void deviceFixGivesStoreDistancesAndTheCheckinStore() {
		Member m = member();
		server.addReceipt("5901234123457", 20.0, null); // a till receipt that names no store
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<CustomHomeActivity> homeScreen = open(launch(launcherIntent()));
		CustomHomeActivity home = homeScreen.get();
		View tab = findText(home.getWindow().getDecorView(), home.getString(R.string.str_locations));
		((View) tab.getParent()).performClick();
		CustomMapActivity map = (CustomMapActivity) open(nextStarted(home)).get();
		shadowOf(lm).simulateLocation(at(32.7555, -97.3308, 0)); // a street away from the Fort Worth store
		shadowOf(Looper.getMainLooper()).idle();
		map.findViewById(R.id.view_button_store_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Pie Five Fort Worth|0.2 mi", firstStoreRow(map));
		homeScreen.pause().stop().destroy(); // the app is left, and opened again for the check-in

		QRDisplayCodeActivity code = codeScreen();
		CustomCustomZxingCaptureActivity scanner = openScanner(code);
		scanner.findViewById(R.id.btnBarcodeManual).performClick();
		CustomManualBarCodeActivity manual = openForResult(scanner, 7004);
		((TextView) manual.findViewById(R.id.barcodeInput)).setText("5901234123457");
		manual.findViewById(R.id.view_button_barcode_submit).performClick();
		returnResult(manual, scanner);
		returnResult(scanner, code);
		open(nextStarted(code));
		idleUntil(() -> server.getCheckins(m.email).size() == 1);
		assertEquals("104", server.getCheckins(m.email).get(0).locationId);
	}

	// ---- rules

	/** Data pushes are routed by their keys: plain news, news with a check-in ("i"), a transaction ("t"); none for a guest. */
	@Test
	public void dataPushesAreRoutedByTheirKeys() {
		member();
		String userId = GalberiaApplication.getAppliation().getCurrentUser().getUserId();
		home();
		String news = string(R.string.INTENT_NEWS_OFFERS), checkin = Constants.RECEIVER_CHECKIN_INTENT_FILTER,
				pushed = Constants.RECEIVER_PUSH_NOTIFICATION_INTENT_FILTER;
		broadcasts();

		push("payload", "New pie of the month", "subtitle", "Limited time");
		Notification n = onlyNotification();
		assertEquals(string(R.string.galberia_app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Limited time", n.extras.getString(Notification.EXTRA_SUB_TEXT));
		assertEquals(news, tap(n).getAction());
		assertEquals(Arrays.asList(pushed), broadcasts());

		push("payload", "Thanks for checking in", "i", "5501");
		assertEquals(news, tap(onlyNotification()).getAction());
		assertEquals(Arrays.asList(checkin, pushed), broadcasts());
		assertFalse(prefs().getBooleanFromSharedPref(Constants.SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED, false));

		push("payload", "You earned 10 points", "t", "900777", "u", userId);
		assertEquals(string(R.string.INTENT_HOME), tap(onlyNotification()).getAction());
		assertEquals(Arrays.asList(checkin, pushed), broadcasts());
		assertEquals("900777", prefs().getDataFromSharedPref(Constants.SHARED_PREF_TRANSACTION_ID));
		assertEquals(userId, prefs().getDataFromSharedPref(Constants.SHARED_PREF_USER_ID));

		GalberiaApplication.getAppliation().initCurrentUser(null, true);
		push("payload", "Anyone there?");
		assertEquals(0, posted().size());
		assertEquals(new ArrayList<String>(), broadcasts());
	}

	/**
	 * The news badge takes the server's count when the push carries one, otherwise a news push adds one and a
	 * transaction push leaves it; the home in front shows it at once.
	 */
	@Test
	public void badgeTakesTheServerCountOrCountsNewsPushes() {
		member();
		CustomHomeActivity home = home();
		push("payload", "Two new messages", "badge", "2");
		assertEquals(2, BadgeUtils.getUserNewsBadgeCount(home));
		assertEquals("2", newsBadge(home).getText().toString());
		assertEquals(2, onlyNotification().number);

		push("payload", "One more");
		assertEquals(3, BadgeUtils.getUserNewsBadgeCount(home));
		push("payload", "You earned 5 points", "t", "900778");
		assertEquals(3, BadgeUtils.getUserNewsBadgeCount(home));
		push("payload", "Count unreadable", "badge", "many");
		assertEquals(4, BadgeUtils.getUserNewsBadgeCount(home));
		assertEquals("4", newsBadge(home).getText().toString());
	}

	/**
	 * The code screen opens only a transaction stored for the signed-in member: neither one pushed for another
	 * member nor a check-in push that carries no transaction.
	 */
	@Test
	public void codeScreenOpensOnlyTheSignedInMembersTransaction() {
		Member m = member();
		QRDisplayCodeActivity code = codeScreen();
		Member other = server.addUser("push-other" + members + "@example.com", "Password1", "Oth", "Er", 0);
		push("payload", "Not yours", "t", server.addPosTransaction(m.email, 25.0, "101"), "u", String.valueOf(other.id));
		push("payload", "Thanks for checking in", "i", "5502");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(code).getNextStartedActivity());
		assertFalse(code.isFinishing());
	}

	/** The refresh runs only for a signed-in user: no schedule for a guest, one alarm however often it starts. */
	@Test
	public void dailyRefreshIsOnlyForASignedInUserAndKeepsOneAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launcherIntent()).setup().get();
		nextStarted(splash);
		assertNull(shadowOf(splash).getNextStartedService());
		Robolectric.buildService(BackgroundServiceUpdateUser.class).create().startCommand(0, 1);
		assertEquals(0, alarms.getScheduledAlarms().size());

		member();
		Robolectric.buildService(BackgroundServiceUpdateUser.class).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, alarms.getScheduledAlarms().size());

		// Signed out before the alarm goes off: nothing is fetched, nothing saved.
		GalberiaApplication.getAppliation().initCurrentUser(null, true);
		server.clearRequestLog();
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ArrayList<String>(), server.getRequestLog());
		assertNull(prefs().getDataFromSharedPref("current_user"));
	}

	/** The (deprecated) detector reports only a fix within 100 m, stores it in the app and then stops listening. */
	@Test
	public void detectorReportsOnlyAnAccurateFixAndThenStops() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final List<Location> got = new ArrayList<Location>();
		LocationDetetor detector = LocationDetetor.getInstance(app(), new LocationDetetor.IOnLocationChanged() {
			public void gotLocation(Location location) {
				got.add(location);
			}
		});
		assertTrue(detector.initLocation(true));
		assertTrue(detector.forceGPSEnabled); // no cached fix

		Location rough = at(32.76, -97.33, 0);
		rough.setAccuracy(250);
		Location good = at(32.7555, -97.3308, 1);
		good.setAccuracy(30);
		for (Location fix : Arrays.asList(rough, good, at(32.80, -97.30, 2))) {
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Arrays.asList(good), got);
		assertEquals(good, GalberiaApplication.getAppliation().getLocation());
		assertTrue(detector.hasGpsDataFound);
	}

	// ---- helpers

	/** A GPS fix 20 m accurate, taken the given number of minutes after now. */
	private static Location at(double lat, double lng, int minutesLater) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis() + minutesLater * 60000L);
		l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + minutesLater * 60000L) * 1000000L);
		return l;
	}

	private static String firstStoreRow(Activity activity) {
		ListView list = activity.findViewById(R.id.view_list_locations);
		ListAdapter a = list.getAdapter();
		View row = a.getView(0, null, list);
		return ((TextView) row.findViewById(R.id.view_text_item_location_name)).getText().toString().trim() + "|"
				+ ((TextView) row.findViewById(R.id.view_text_item_location_distance)).getText().toString();
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The badge on the Inbox tab of the bottom bar. */
	private static TextView newsBadge(Activity screen) {
		View title = findText(screen.getWindow().getDecorView(), screen.getString(R.string.news_and_offers));
		ViewGroup icon = (ViewGroup) ((ViewGroup) title.getParent()).getChildAt(0);
		return (TextView) icon.getChildAt(1);
	}

	/** Taps the code screen's scan button and opens the scanner it starts (the phone has a back camera). */
	private static CustomCustomZxingCaptureActivity openScanner(QRDisplayCodeActivity code) {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		code.findViewById(R.id.button_scanner).performClick();
		return openForResult(code, 7002);
	}

	private static final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();

	/** Opens the screen the caller just started for a result under the given request code. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T openForResult(Activity caller, int requestCode) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		shadowOf(caller).getNextStartedActivity();
		T screen = (T) open(new Intent(request.intent)).get();
		requests.put(screen, request.intent);
		return screen;
	}

	/** Hands a finished screen's result to the screen that started it for a result. */
	private static void returnResult(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(requests.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}
}
