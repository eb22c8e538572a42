/*
 * Robolectric tests for the ordering screen, MenuActivity, which hosts a React Native root view,
 * and for the native module its JavaScript calls. Each test reaches the screen as a user would: a
 * guest through the home's Menu tab, or a signed-in member through a launch that carries a link.
 * Tests then check started intents, drawer and tab titles, and the event names
 * DeviceEventManagerModule records. Bridge methods answer through a callback, so the config,
 * favourites and locationPermission helpers capture that answer and return plain values. Recorded
 * events build up across steps, so tests clear them just before the step they assert, and card
 * settings a test changes are put back in a finally block.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.FacebookStandIn;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionListener;
import com.galberia.base.FacebookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import react.OloRNBridge;
import standin.Member;

/** The ordering screen (MenuActivity, a React Native host) and the bridge its JavaScript calls (OloRNBridge). */
public class OrderingTest extends AppTestBase {

	@Test
	public void guestOpensOrderingFromTheHomeBarWithItsDrawerAndBarAndJsHearsLoggedOut() {
		CustomHomeActivity home = HomeTest.guestHome();
		// Cleared after the home screen is built, so the list asserted below holds only what
		// opening the ordering screen sends.
		DeviceEventManagerModule.clearSentEvents();
		// Tab 1 is Menu; in bar order, as barTitles lists it, the tabs are locations, menu,
		// rewards and news.
		HomeTest.tab(home, 1).performClick();
		// The home only records the start, so open builds the ordering screen from that recorded
		// intent.
		MenuActivity menu = (MenuActivity) open(shadowOf(home).getNextStartedActivity()).get();

		ReactRootView root = menu.findViewById(R.id.react_root);
		assertEquals("Olo", root.getJSModuleName());
		// The root view runs on the application-wide instance manager, so the bridge found through
		// it is the one every screen shares.
		assertSame(MyApplication.getMyApplication().getmReactInstanceManager(), root.getReactInstanceManager());
		// Three ViewWillAppear events come first, then the sign-in state (UserLoggedOut for a
		// guest), then LocationProvided, and the order is part of the check.
		assertEquals(Arrays.asList("ViewWillAppear", "ViewWillAppear", "ViewWillAppear", "UserLoggedOut", "LocationProvided"),
				DeviceEventManagerModule.getSentEventNames());
		// A guest's drawer ends with the login/signup entry; a signed-in member's drawer ends with
		// logout.
		assertEquals(Arrays.asList(s(R.string.str_tutorial), s(R.string.str_t_n_c), s(R.string.str_nutrition),
				s(R.string.str_need_help), s(R.string.str_LoginSignup)), DrawerTest.titles(menu));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.llParentFooter).getVisibility());
		assertEquals(barTitles(), tabTitles(menu));

		// With no member, the token and name are empty text, while BASE_URL is the card's
		// olo_base_url as given.
		Map<String, Object> config = config(bridge(menu));
		assertEquals("", config.get("ACCESS_TOKEN"));
		assertEquals("", config.get("USER_NAME"));
		assertEquals(server.getCard().get("olo_base_url").getAsString(), config.get("BASE_URL"));

		// Locations brings an existing map screen forward with REORDER_TO_FRONT, Menu starts
		// nothing because it is this screen, Rewards returns to the home with CLEAR_TOP, and News
		// opens its own screen.
		HomeTest.tab(menu, 0).performClick();
		Intent stores = shadowOf(menu).getNextStartedActivity();
		assertEquals(CustomMapActivity.class.getName(), target(stores));
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, stores.getFlags());
		HomeTest.tab(menu, 1).performClick(); // Menu: this screen
		assertNull(shadowOf(menu).getNextStartedActivity());
		HomeTest.tab(menu, 2).performClick();
		Intent rewards = shadowOf(menu).getNextStartedActivity();
		assertEquals(CustomHomeActivity.class.getName(), target(rewards));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, rewards.getFlags());
		HomeTest.tab(menu, 3).performClick();
		assertEquals(CustomNewsActivity.class.getName(), target(shadowOf(menu).getNextStartedActivity()));
	}

	@Test
	public void signedInUserFollowsAHomeLinkToOrderingAndJsGetsTheTokenAndTheCardsOrderingSettings() {
		// Launches signed in with a link whose text is the menu string; startedTo skips anything
		// else the home starts on the way.
		Activity home = janesHomeFollowing(R.string.menu);
		Intent order = startedTo(home, MenuActivity.class);
		// REORDER_TO_FRONT reuses an ordering screen already in the task instead of stacking a new
		// one.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, order.getFlags());
		DeviceEventManagerModule.clearSentEvents();
		MenuActivity menu = (MenuActivity) open(order).get();

		// Same sequence as for a guest, except the sign-in event is UserLoggedIn.
		assertEquals(Arrays.asList("ViewWillAppear", "ViewWillAppear", "ViewWillAppear", "UserLoggedIn", "LocationProvided"),
				DeviceEventManagerModule.getSentEventNames());
		List<String> drawer = DrawerTest.titles(menu);
		assertEquals(s(R.string.str_Logout), drawer.get(drawer.size() - 1));
		// Nothing starts because this member has a favourite store; a member without one is sent
		// to pick a store, as a later test shows.
		assertNull(shadowOf(menu).getNextStartedActivity()); // Jane has a favourite store

		Member jane = server.getUser("jane@example.com");
		Map<String, Object> config = config(bridge(menu));
		assertEquals(jane.orderingToken, config.get("ACCESS_TOKEN"));
		assertEquals("Jane Doe", config.get("USER_NAME"));
		// For a signed-in member, BASE_URL is the server's base URL plus the versioned ordering
		// path, while the guest test compares it with the card's olo_base_url.
		assertEquals(server.getBaseUrl() + "olo/v1.1", config.get("BASE_URL"));
		assertEquals(server.getCard().get("olo_api_key_android").getAsString(), config.get("OLO_KEY"));
		assertEquals(server.getCard().get("olo_provider_key").getAsString(), config.get("OLO_PROVIDER"));
		// These values come back as text, so the flag and the header index are compared as the
		// strings "false" and "0".
		assertEquals("false", config.get("SHOW_NATIVE_HUD"));
		assertEquals("0", config.get("TAB_HEADER"));
	}

	@Test
	public void signedInUserFollowsAnOnlineOrderingLinkToOrdering() {
		// A link naming online ordering leads to the same screen as the menu link.
		startedTo(janesHomeFollowing(R.string.online_ordering), MenuActivity.class);
	}

	/** A notification tapped while that home is in front brings it forward without following the link again. */
	@Test
	public void homeOpenedFromALinkDoesNotFollowItAgainForANewIntent() {
		// The controller is kept so a second intent can be delivered to the same home instance.
		ActivityController<Activity> home = janesHomeScreenFollowing(R.string.online_ordering);
		startedTo(home.get(), MenuActivity.class);
		// CLEAR_TOP with SINGLE_TOP delivers the intent to the running home through newIntent
		// instead of creating a new home.
		home.newIntent(new Intent(s(R.string.INTENT_HOME)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		// Drains every intent the home started after that, and none of them may reopen ordering.
		for (Intent i; (i = shadowOf(home.get()).getNextStartedActivity()) != null;)
			assertNotEquals(MenuActivity.class.getName(), target(i));
	}

	@Test
	public void bridgeCallsAnswerFromTheAppsState() {
		ActivityController<MenuActivity> controller = guestOrdering();
		MenuActivity menu = controller.get();
		OloRNBridge bridge = bridge(menu);
		Application app = RuntimeEnvironment.getApplication();

		// The answer is a code: 1 for this screen as set up, 2 once the permission is denied, and
		// 0 after the screen is destroyed (see the location test below).
		assertEquals(1, locationPermission(bridge));
		LocationManager location = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Dialogs are compared by identity: with GPS on, the check must leave the latest dialog
		// unchanged; with GPS off, it opens a new one asking for GPS.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		bridge.isLocationProviderEnabled();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		bridge.isLocationProviderEnabled();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.map_msg_enable_gps_accurate_location), shadowOf(gps).getMessage().toString());

		DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
		// Hiding the bar also locks the drawer closed, and showing it unlocks the drawer and
		// restores the same four tabs; the second argument concerns back presses and is covered in
		// the back test.
		bridge.hideTabBar(true, false);
		assertEquals(View.GONE, menu.findViewById(R.id.llParentFooter).getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
		bridge.hideTabBar(false, false);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.llParentFooter).getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
		assertEquals(barTitles(), tabTitles(menu));

		// Settings opens through the application context with NEW_TASK, so the intent is read from
		// the application's shadow, not the activity's.
		bridge.openSettings();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Login for the JavaScript side starts the home for a result with request code 123 and
		// from_sso set, and it stores the SSO flag in shared preferences.
		bridge.showLoginPage(true);
		ShadowActivity.IntentForResult login = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(123, login.requestCode);
		assertEquals(CustomHomeActivity.class.getName(), target(login.intent));
		assertTrue(login.intent.getBooleanExtra("from_sso", false));
		// The same intent also heads the plain started-activity queue; consuming it here keeps the
		// later null check about ssoFailure meaningful.
		assertEquals(login.intent, shadowOf(menu).getNextStartedActivity());
		assertTrue(ssoFlag());

		// ssoFailure only logs; a guest has no favourite locations.
		DeviceEventManagerModule.clearSentEvents();
		bridge.ssoFailure();
		assertEquals(new ArrayList<Object>(), favourites(bridge));
		// Nothing else may happen: no dialog beyond the GPS one, no started screen and no event.
		assertSame(gps, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(DeviceEventManagerModule.getSentEvents().isEmpty());

		// hud shows its progress dialog on the screen and takes it away.
		bridge.hud(true, "Loading", "Please wait");
		// The dialog exists only after the main looper runs the posted work, so the looper is
		// idled before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog hud = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(hud.isShowing());
		assertEquals("Loading", shadowOf(hud).getTitle().toString());
		assertEquals("Please wait", shadowOf(hud).getMessage().toString());
		bridge.hud(false, "", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(hud.isShowing());

		// Each return to the screen hands JS the location again (viewWillAppear only comes with a new screen).
		controller.pause().resume();
		assertEquals(Arrays.asList("LocationProvided"), DeviceEventManagerModule.getSentEventNames());
	}

	@Test
	public void bridgeAnswersTheSignedInMembersFavouriteLocations() {
		// Favourites are stored as one comma-separated string, and the bridge answers with each id
		// as its own string in stored order, so "102,105" becomes ["102", "105"].
		server.addUser("two.favourites@example.com", "Password1", "Tess", "Two", 0).favouriteLocations = "102,105";
		CustomHomeActivity home = HomeTest.signedInHome("two.favourites@example.com");
		HomeTest.tab(home, 1).performClick();
		MenuActivity menu = (MenuActivity) open(shadowOf(home).getNextStartedActivity()).get();
		assertEquals(Arrays.<Object>asList("102", "105"), favourites(bridge(menu)));
	}

	@Test
	public void backClosesTheOrderingScreenAndWhileJsHidesTheBarGoesToJsFirst() {
		ActivityController<MenuActivity> controller = guestOrdering();
		MenuActivity menu = controller.get();
		// Cleared so the check below shows that a plain back press sends nothing to JavaScript.
		DeviceEventManagerModule.clearSentEvents();
		// With the bar shown, back is handled natively and finishes the screen.
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(DeviceEventManagerModule.getSentEvents().isEmpty());

		// A fresh screen from the same intent, because the first one is finishing.
		MenuActivity hidden = Robolectric.buildActivity(MenuActivity.class, menu.getIntent()).setup().get();
		// The second true routes back presses to JavaScript while the bar is hidden.
		bridge(hidden).hideTabBar(true, true);
		DeviceEventManagerModule.clearSentEvents();
		hidden.onBackPressed();
		// JS gets the press; with no JS handler taking it, the screen's own back runs.
		assertEquals(Arrays.asList("hardwareBackPress"), DeviceEventManagerModule.getSentEventNames());
		assertTrue(hidden.isFinishing());
		assertNull(shadowOf(hidden).getNextStartedActivity());
	}

	@Test
	public void locationAnswersFollowThePermissionAndStopWithTheScreen() {
		ActivityController<MenuActivity> controller = guestOrdering();
		OloRNBridge bridge = bridge(controller.get());
		Application app = RuntimeEnvironment.getApplication();
		// Denying fine location changes the answer to 2.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertEquals(2, locationPermission(bridge)); // still to be asked
		DeviceEventManagerModule.clearSentEvents();
		// Without the permission, returning to the screen must not send LocationProvided.
		controller.pause().resume();
		assertFalse(DeviceEventManagerModule.getSentEventNames().contains("LocationProvided"));

		// After destroy, the answer becomes 0, and the GPS check and the bar call must neither
		// throw nor open a dialog.
		controller.pause().stop().destroy();
		assertEquals(0, locationPermission(bridge));
		shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		bridge.isLocationProviderEnabled();
		bridge.hideTabBar(true, false);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void jsLoginPageSignsInOnTheHomeAndTellsJsWhileACancelOnlyClearsTheFlag() {
		MenuActivity menu = guestOrdering().get();
		OloRNBridge bridge = bridge(menu);

		// First round: the login page is cancelled, which clears the SSO flag and sends JavaScript
		// nothing.
		bridge.showLoginPage(true);
		ShadowActivity.IntentForResult page = shadowOf(menu).getNextStartedActivityForResult();
		DeviceEventManagerModule.clearSentEvents();
		shadowOf(menu).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
		assertFalse(ssoFlag());
		assertTrue(DeviceEventManagerModule.getSentEvents().isEmpty());

		bridge.showLoginPage(true);
		page = shadowOf(menu).getNextStartedActivityForResult();
		// Second round: the home opens from a copy of the recorded intent, and drainStarted
		// discards what the home starts while opening.
		final CustomHomeActivity ssoHome = (CustomHomeActivity) open(new Intent(page.intent)).get();
		HomeTest.drainStarted(ssoHome);
		// In SSO mode, the home hides its tab bar and locks its drawer.
		assertEquals(View.GONE, ssoHome.findViewById(R.id.bottom_bar_tab_layout).getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				((DrawerLayout) ssoHome.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
		// The Facebook account is set for this test only and reset in finally, so later tests
		// start signed out.
		FacebookStandIn.signInAs("fb-2001", "Jane", "Doe", "jane@example.com", null);
		try {
			// This tap starts the Facebook screen for a result, which is fed back by hand once
			// that screen finishes; after that the home finishes on its own.
			ssoHome.findViewById(R.id.llBtns).performClick();
			ShadowActivity.IntentForResult request = shadowOf(ssoHome).getNextStartedActivityForResult();
			final FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, request.intent).setup().get();
			idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return facebook.isFinishing();
				}
			});
			shadowOf(ssoHome).receiveResult(request.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
			idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ssoHome.isFinishing();
				}
			});
		} finally {
			FacebookStandIn.reset();
		}
		// A successful sign-in ends the home with RESULT_OK and clears the SSO flag.
		assertEquals(Activity.RESULT_OK, shadowOf(ssoHome).getResultCode());
		assertFalse(ssoFlag());
		DeviceEventManagerModule.clearSentEvents();
		// Passing that result to the ordering screen sends one UserLoggedIn and puts the member's
		// token into the config.
		shadowOf(menu).receiveResult(page.intent, shadowOf(ssoHome).getResultCode(), shadowOf(ssoHome).getResultIntent());
		assertEquals(Arrays.asList("UserLoggedIn"), DeviceEventManagerModule.getSentEventNames());
		assertEquals(server.getUser("jane@example.com").orderingToken, config(bridge).get("ACCESS_TOKEN"));
	}

	@Test
	public void signedInUserWithoutAFavouriteStoreIsSentToPickOneEachTimeOrderingShows() {
		// This member has no favourite store, so the screen starts the picker with isFromInvite
		// set when it opens and again on every resume.
		CustomHomeActivity home = HomeTest.signedInHome("john@example.com");
		HomeTest.tab(home, 1).performClick();
		ActivityController<MenuActivity> controller = open(shadowOf(home).getNextStartedActivity());
		Intent pick = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(FavoriteLocationActivity.class.getName(), target(pick));
		assertTrue(pick.getBooleanExtra("isFromInvite", false));
		controller.pause().resume();
		assertEquals(FavoriteLocationActivity.class.getName(), target(shadowOf(controller.get()).getNextStartedActivity()));
	}

	@Test
	public void logOutFromTheOrderingDrawerGoesHomeAndJsStartsOverAsAGuest() {
		CustomHomeActivity home = HomeTest.signedInHome("jane@example.com");
		HomeTest.tab(home, 1).performClick();
		MenuActivity menu = (MenuActivity) open(shadowOf(home).getNextStartedActivity()).get();
		// Kept to show that logging out replaces the instance manager.
		ReactInstanceManager before = MyApplication.getMyApplication().getmReactInstanceManager();

		// Logout asks first; the positive button confirms, and idling the main looper runs the
		// work it posts.
		DrawerTest.entry(menu, s(R.string.str_Logout)).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(MyApplication.getMyApplication().getCurrentUser());
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(CustomHomeActivity.class.getName(), target(next));
		// Masking checks only these two flags and lets other flags be present.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		ReactInstanceManager after = MyApplication.getMyApplication().getmReactInstanceManager();
		assertNotSame(before, after);
		// JavaScript starts over on the new instance, whose config has an empty token, and the
		// drawer shows login/signup again.
		Map<String, Object> config = config(after.getCurrentReactContext().getNativeModule(OloRNBridge.class));
		assertEquals("", config.get("ACCESS_TOKEN"));
		List<String> drawer = DrawerTest.titles(menu);
		assertEquals(s(R.string.str_LoginSignup), drawer.get(drawer.size() - 1));
	}

	@Test
	public void permissionRequestsFromJsReachTheirListenerUntilItTakesTheResult() {
		MenuActivity menu = guestOrdering().get();
		// The listener records each call and returns take[0]; returning true means it takes the
		// result.
		final List<Integer> seen = new ArrayList<Integer>();
		final boolean[] take = {false};
		String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
		int[] granted = {PackageManager.PERMISSION_GRANTED};
		menu.requestPermissions(fine, 5, new PermissionListener() {
			@Override
			public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				seen.add(requestCode);
				return take[0];
			}
		});
		assertEquals(5, shadowOf(menu).getLastRequestedPermission().requestCode);
		// First result: the listener returns false and stays registered. Second result: it returns
		// true and is dropped, so the third result reaches no listener and seen holds two calls.
		menu.onRequestPermissionsResult(5, fine, granted);
		take[0] = true;
		menu.onRequestPermissionsResult(5, fine, granted);
		menu.onRequestPermissionsResult(5, fine, granted);
		assertEquals(Arrays.asList(5, 5), seen);
	}

	@Test
	public void configFallsBackToEmptyTextWhenTheCardHasNoOrderingSettings() {
		String url = server.getCard().get("olo_base_url").getAsString();
		// A null setting and an empty setting both come out as empty text, while the untouched
		// provider key passes through unchanged.
		server.setCardSetting("olo_base_url", null);
		server.setCardSetting("olo_api_key_android", "");
		try {
			Map<String, Object> config = config(bridge(guestOrdering().get()));
			assertEquals("", config.get("BASE_URL"));
			assertEquals("", config.get("OLO_KEY"));
			assertEquals(server.getCard().get("olo_provider_key").getAsString(), config.get("OLO_PROVIDER"));
		} finally {
			server.setCardSetting("olo_base_url", url);
			server.setCardSetting("olo_api_key_android", "standin-olo-key");
		}
	}

	/** From the launcher as a guest: the home's Menu tab opens the ordering screen. */
	private static ActivityController<MenuActivity> guestOrdering() {
		CustomHomeActivity home = HomeTest.guestHome();
		HomeTest.tab(home, 1).performClick();
		return open(shadowOf(home).getNextStartedActivity());
	}

	/** The bridge module as the JavaScript running in the screen's root view reaches it. */
	private static OloRNBridge bridge(MenuActivity menu) {
		ReactRootView root = menu.findViewById(R.id.react_root);
		// Goes through the root view's instance manager so the module comes from the context the
		// screen is running.
		return root.getReactInstanceManager().getCurrentReactContext().getNativeModule(OloRNBridge.class);
	}

	/** The JavaScript side's callback: keeps the one argument the bridge answers with. */
	private static final class Answer implements Callback {
		Object value;

		@Override
		public void invoke(Object... args) {
			// Only the first argument is kept, and a call with no arguments would throw.
			value = args[0];
		}
	}

	private static Map<String, Object> config(OloRNBridge bridge) {
		// The answer is a WritableMap, and toHashMap turns it into a plain map keyed by setting
		// name.
		Answer answer = new Answer();
		bridge.getOloConfig(answer);
		return ((WritableMap) answer.value).toHashMap();
	}

	private static List<Object> favourites(OloRNBridge bridge) {
		Answer answer = new Answer();
		// The answer is a WritableArray, turned into a plain list.
		bridge.userFavLocations(answer);
		return ((WritableArray) answer.value).toArrayList();
	}

	private static int locationPermission(OloRNBridge bridge) {
		Answer answer = new Answer();
		bridge.isLocationPermissionEnable(answer);
		// The answer must be a boxed Integer, or the cast fails.
		return (Integer) answer.value;
	}

	private static boolean ssoFlag() {
		// Reads the flag that showLoginPage sets, defaulting to false when the flag is absent.
		return MyApplication.getMyApplication().getDeviceResourceHandler().getBooleanFromSharedPref("SHARE_PREF_FOR_POST_SSO", false);
	}

	/** Jane, signed in, starts the app from a home link naming the page. */
	private static Activity janesHomeFollowing(int page) {
		return janesHomeScreenFollowing(page).get();
	}

	private static ActivityController<Activity> janesHomeScreenFollowing(int page) {
		// Saves the member as signed in, then launches with the deep-link flag and the page's
		// string as the link text, returning the controller so callers can send later intents.
		saveSignedInUser("jane@example.com");
		Context app = RuntimeEnvironment.getApplication();
		Intent start = launcherIntent().putExtra(app.getString(R.string.str_from_deep_linking), true)
				.putExtra(app.getString(R.string.link_str), app.getString(page));
		return open(launch(start));
	}

	/** The first started intent that resolves to the class. */
	private static Intent startedTo(Activity activity, Class<?> type) {
		// Intents before the match are consumed, so later reads see only what came after it; if
		// nothing matches, the test fails.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			if (type.getName().equals(target(i)))
				return i;
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	private static List<String> barTitles() {
		// Listed in bar order, so index i matches HomeTest.tab(activity, i).
		return Arrays.asList(s(R.string.str_locations), s(R.string.str_bottombar_menu), s(R.string.str_bottombar_rewards),
				s(R.string.news_and_offers));
	}

	private static List<String> tabTitles(Activity activity) {
		ViewGroup tabs = activity.findViewById(R.id.bottom_bar_tab_layout);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
			// The last child of each tab is taken as its title view.
			titles.add(((TextView) tab.getChildAt(tab.getChildCount() - 1)).getText().toString());
		}
		return titles;
	}

	private static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
