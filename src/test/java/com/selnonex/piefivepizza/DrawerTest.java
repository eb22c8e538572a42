/*
 * Robolectric tests of the home screen's navigation drawer. They check which entries a guest and a
 * signed-in member see, and in what order. They check which screen, mail intent or dialog each tap
 * opens, and what signing out resets. The `entry` and `titles` helpers read rows by building every
 * adapter position, so they work on rows that are off screen. `started` taps a row and pops the
 * next recorded activity intent, so each check sees only the intent from its own tap. `settle`
 * runs the drawer's slide to its end before any open/closed assertion.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.galberia.application.GalberiaApplication;
import com.galberia.utilities.BadgeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerTest extends AppTestBase {

	@Test
	public void signedInDrawerEntriesOpenTheirScreens() {
		CustomHomeActivity home = HomeTest.signedInHome("jane@example.com");
		home.findViewById(R.id.menu_top).performClick();
		// The drawer is only reported open after its slide has been advanced and drawn, so
		// `isDrawerOpen` would fail without this step.
		settle(home);
		assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));

		// Each `started` call consumes the intent it checks, so the entries can be tapped one
		// after another without earlier intents leaking into later assertions; an entry that
		// starts nothing makes `started` throw.
		assertEquals(CustomAccountHistoryActivity.class.getName(), target(started(home, R.string.str_account_history)));
		assertEquals(CustomCouponCodeActivity.class.getName(), target(started(home, R.string.str_promo_code)));
		assertEquals(CustomEditProfileActivity.class.getName(), target(started(home, R.string.text_EditProfile)));
		assertEquals(TutorialActivity.class.getName(), target(started(home, R.string.str_tutorial)));
		Intent terms = started(home, R.string.str_t_n_c);
		assertEquals(WebUrlActivity.class.getName(), target(terms));
		// The terms page URL is built from the test server's base URL, so the page the
		// WebUrlActivity opens comes from that server.
		assertEquals(server.getBaseUrl() + "pages/terms.html", terms.getStringExtra("url"));
		assertEquals(NutritionActivity.class.getName(), target(started(home, R.string.str_nutrition)));
		Intent help = started(home, R.string.str_need_help);
		// Need Help is checked by action and data, not by `target`, because it asks another app to
		// compose an email rather than opening a class of this app.
		assertEquals(Intent.ACTION_SENDTO, help.getAction());
		assertEquals("mailto:" + home.getString(R.string.support_email), help.getDataString());

		// Invite Friends and Log Out open dialogs instead of screens, so the latest alert dialog
		// is read instead of a started intent.
		entry(home, home.getString(R.string.text_InviteFriends)).performClick();
		assertEquals(home.getString(R.string.text_InviteFriends),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		entry(home, home.getString(R.string.str_Logout)).performClick();
		assertEquals("Are you sure you want to log out jane@example.com?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void signOutClearsTheSavedUserAndReturnsToTheGuestHome() {
		CustomHomeActivity home = HomeTest.signedInHome("jane@example.com");
		// A non-zero news badge count is set first so that the reset to 0 after signing out can be
		// seen.
		BadgeUtils.setUserNewsBadgeCount(home, 3);

		entry(home, home.getString(R.string.str_Logout)).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the confirm button finish before the
		// assertions run.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		GalberiaApplication app = GalberiaApplication.getAppliation();
		assertNull(app.getCurrentUser());
		// Both the in-memory user and the stored "current_user" preference must be gone.
		assertNull(app.getDeviceResourceHandler().getDataFromSharedPref("current_user"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.llFBLayout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.llCardLayout).getVisibility());
		assertEquals(home.getString(R.string.text_GuestUser), ((TextView) home.findViewById(R.id.drawer_username)).getText().toString());
		// After signing out, the last drawer entry is Log In / Sign Up, as on the guest home.
		assertEquals(home.getString(R.string.str_LoginSignup), titles(home).get(titles(home).size() - 1));
		assertEquals(0, BadgeUtils.getUserNewsBadgeCount(home));
		assertFalse(home.isFinishing());
		// Launching again with no saved user opens the tutorial first.
		assertEquals(TutorialActivity.class.getName(), target(launch(launcherIntent())));
	}

	// ---- the routing rules

	@Test
	public void drawerEntriesFollowTheUserAndTheCard() {
		CustomHomeActivity guest = HomeTest.guestHome();
		assertEquals(Arrays.asList(s(R.string.str_tutorial), s(R.string.str_t_n_c), s(R.string.str_nutrition),
				s(R.string.str_need_help), s(R.string.str_LoginSignup)), titles(guest));
		assertTrue(started(guest, R.string.str_tutorial).getBooleanExtra("fromDrawer", false));
		// On the guest home itself, Log In / Sign Up only closes the drawer over its buttons.
		guest.findViewById(R.id.menu_top).performClick();
		settle(guest);
		assertTrue(((DrawerLayout) guest.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		entry(guest, s(R.string.str_LoginSignup)).performClick();
		settle(guest);
		assertFalse(((DrawerLayout) guest.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		assertNull(shadowOf(guest).getNextStartedActivity());

		CustomHomeActivity member = HomeTest.signedInHome("jane@example.com");
		// A member's tutorial intent has no "fromDrawer" extra at all, while the guest's carries
		// it as true.
		assertFalse(started(member, R.string.str_tutorial).hasExtra("fromDrawer"));
		assertTrue(titles(member).contains(s(R.string.str_promo_code)));
		// With promotional coupons switched off on the server, the promo code entry disappears;
		// `finally` switches the setting back on so that later tests see the default.
		server.setCardSetting("enable_promotional_coupons", false);
		try {
			// A fresh signed-in home is built after the setting changes; the expected list is the
			// member list without the promo code entry.
			member = HomeTest.signedInHome("jane@example.com");
			assertEquals(Arrays.asList(s(R.string.str_account_history), s(R.string.text_InviteFriends),
					s(R.string.str_tutorial), s(R.string.text_EditProfile), s(R.string.str_t_n_c), s(R.string.str_nutrition),
					s(R.string.str_need_help), s(R.string.str_Logout)), titles(member));
		} finally {
			server.setCardSetting("enable_promotional_coupons", true);
		}
	}

	// ---- helpers

	/** The drawer row with this title, as the drawer list shows it. */
	static View entry(Activity home, String title) {
		// Each row is built with `getView(i, null, list)`, with no recycled view, so every
		// position is available whether or not it is on screen.
		ListView list = home.findViewById(R.id.content_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (((TextView) row.findViewById(R.id.drawer_menu_title)).getText().toString().equals(title))
				return row;
		}
		// The failure message lists the titles that are present, which shows the actual drawer
		// contents when a lookup fails.
		throw new AssertionError("no drawer entry " + title + " in " + titles(home));
	}

	static List<String> titles(Activity home) {
		ListView list = home.findViewById(R.id.content_list);
		List<String> titles = new ArrayList<String>();
		// Titles are collected in adapter order, so list equality also checks the order of the
		// entries.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.drawer_menu_title)).getText().toString());
		return titles;
	}

	/** Taps the entry and returns the screen it starts. */
	private static Intent started(Activity home, int title) {
		entry(home, home.getString(title)).performClick();
		// `getNextStartedActivity` removes the intent it returns from the recorded queue.
		Intent next = shadowOf(home).getNextStartedActivity();
		if (next == null)
			throw new AssertionError(home.getString(title) + " started nothing");
		return next;
	}

	/** Lets the drawer's slide run to its end: frames pass and the screen is drawn (the drawer moves as it draws). */
	private static void settle(Activity home) {
		// A 10×10 bitmap is enough to give `draw` a canvas; only the drawing pass matters, not the
		// pixels.
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10,
				android.graphics.Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms advance about 960 ms of main-looper time, with a draw after each
		// frame.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			home.getWindow().getDecorView().draw(canvas);
		}
	}

	private static String s(int id) {
		// Strings come from the application context, so expected titles can be built without an
		// activity.
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
