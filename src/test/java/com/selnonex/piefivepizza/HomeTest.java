/*
 * Robolectric tests of the app's home screens that drive them as a user would. They launch from
 * the launcher intent, click views, and read the intents each click records. Every result is
 * checked against data held by the shared test server. The helpers open a guest or signed-in home
 * and wait for its server-backed views to fill, then call drainStarted so each test sees only the
 * starts its own clicks cause. The punch-card test changes a server card setting and restores it
 * in a finally block.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galberia.HomeVisitBasedActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.BalanceDetails;
import com.galberia.utilities.BadgeUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.Member;

/**
 * Several tests check the bottom bar by position: tab 0 opens the map, 1 the menu, 2 is the
 * rewards home itself, and 3 opens the news.
 */
public class HomeTest extends AppTestBase {

	/** A consumer of the library's visit-based (punch card) home, as an app using it would write one. */
	public static class PunchCardHome extends HomeVisitBasedActivity {
	}

	@Test
	public void guestHomeAfterTheTutorialOffersSignUpLogInAndFacebook() {
		// The guest home shows the Facebook row and hides the points card. Its buttons start the
		// login screen with "From" set to SignUp or LogIn, and llBtns starts the Facebook
		// activity.
		CustomHomeActivity home = guestHome();

		assertEquals(View.VISIBLE, home.findViewById(R.id.llFBLayout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.llCardLayout).getVisibility());
		home.findViewById(R.id.HomeScreen_B_SignUp).performClick();
		Intent signUp = shadowOf(home).getNextStartedActivity();
		assertEquals(CustomGalberiaLoginActivity.class.getName(), target(signUp));
		assertEquals("SignUp", signUp.getStringExtra("From"));
		home.findViewById(R.id.HomeScreen_B_LogIn).performClick();
		assertEquals("LogIn", shadowOf(home).getNextStartedActivity().getStringExtra("From"));
		home.findViewById(R.id.llBtns).performClick();
		assertEquals(com.galberia.base.FacebookActivity.class.getName(), target(shadowOf(home).getNextStartedActivity()));
	}

	@Test
	public void signedInHomeShowsTheUsersPointsProgressAndBankedRewardsFromTheServer() {
		server.addUser("first.home@example.com", "Password1", "Fay", "First", 140);
		CustomHomeActivity fay = signedInHome("first.home@example.com");
		// The test expects 140 points to show as 40 toward the 100 mark with $5 banked, and 265 as
		// 65 with $10.
		assertCard(fay, "40", " 40 POINTS", " $5", 40);
		assertEquals(143, arc(fay)); // 357 degrees for 100 points: 40 points = 142.8

		server.addUser("second.home@example.com", "Password1", "Sam", "Second", 265);
		CustomHomeActivity sam = signedInHome("second.home@example.com");
		assertCard(sam, "65", " 65 POINTS", " $10", 65);
		// The arc uses 357 degrees per 100 points: 65 points gives 232.05, which reads 232.
		assertEquals(232, arc(sam));
	}

	@Test
	public void visitBasedHomePagesThroughTheCheckinsAndRedeemsOnLaterPages() {
		server.addUser("punch.home@example.com", "Password1", "Pat", "Punch", 0);
		for (int i = 0; i < 7; i++)
			server.addPosTransaction("punch.home@example.com", 10, "101");
		// Three punches per card turn the member's 7 check-ins into 2 full cards and one card
		// holding a single punch.
		server.setCardSetting("required_punches", 3);
		try {
			saveSignedInUser("punch.home@example.com");
			final PunchCardHome home = Robolectric.buildActivity(PunchCardHome.class, launch(launcherIntent())).setup().get();
			final ViewGroup pages = home.findViewById(R.id.HomeScreen_LL_CardParent);
			// The pages arrive from the server after launch, so the test idles until all three are
			// attached.
			idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return pages.getChildCount() == 3;
				}
			});
			// 7 visits on a 3-punch card: 2 full cards plus the card in progress, which comes first.
			assertEquals(1, punched(pages.getChildAt(0)));
			assertEquals(3, punched(pages.getChildAt(1)));
			assertEquals("You have 2 free items to redeem",
					((TextView) home.findViewById(R.id.HomeScreen_TV_SwipeToRedeem)).getText().toString());
			TextView button = home.findViewById(R.id.HomeScreen_B_GalberiaRedeem);
			assertEquals(home.getString(R.string.str_tap_to_punch), button.getText().toString());

			// Punch (the camera is granted): the tap opens the scanner, and its code starts the check-in animation.
			button.performClick();
			Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
			// The scanner start is also recorded as a plain start; reading it here keeps a later
			// nextStarted from returning it.
			assertEquals(scan, shadowOf(home).getNextStartedActivity());
			assertEquals(CustomCustomZxingCaptureActivity.class.getName(), target(scan));
			// Returning a scan result makes the home start the check-in animation and store the
			// scanned code as the app's barcode.
			shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "100200300400"));
			assertEquals(CustomGalberiaAnimationPagePointsBased.class.getName(), target(nextStarted(home)));
			assertEquals("100200300400", GalberiaApplication.getAppliation().getBarCode());

			// A leftward fling moves off the card in progress onto a full card, and the button
			// changes to redeem.
			fling(home.findViewById(R.id.HomeScreen_HSV_LargeImage), 600, 100);
			assertEquals(home.getString(R.string.str_tap_to_redeem), button.getText().toString());
			button.performClick();
			// Redeeming asks for confirmation first, and the redeem screen starts only after the
			// positive button is clicked and the looper is idled.
			ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent redeem = shadowOf(home).getNextStartedActivity();
			assertEquals(CustomGalberiaRedeemAnimationPointBased.class.getName(), target(redeem));

			// Flinging back to the right returns to the card in progress and the punch label.
			fling(home.findViewById(R.id.HomeScreen_HSV_LargeImage), 100, 600);
			assertEquals(home.getString(R.string.str_tap_to_punch), button.getText().toString());

			// The redeem sends no reward: the stand-in spends one full card (the 3 oldest visits) and issues a code.
			Activity animation = open(redeem).get();
			Activity page = open(nextStarted(animation)).get();
			Member.Redemption sent = server.getRedemptions("punch.home@example.com").get(0);
			assertEquals(sent.trackingCode, ((TextView) page.findViewById(R.id.RedemptionScreen_tv_RedeemCode)).getText().toString());
			// Counts check-ins not yet spent on a card: 7 minus the 3 used by the redemption
			// leaves 4.
			int left = 0;
			for (Member.Checkin c : server.getCheckins("punch.home@example.com"))
				left += c.punchSpent ? 0 : 1;
			assertEquals(4, left);
		} finally {
			// Sets required_punches back to 10 whether or not the assertions passed.
			server.setCardSetting("required_punches", 10);
		}
	}

	@Test
	public void bottomBarTabsOpenTheirScreensAndShowTheBadgeCounts() {
		Member bea = server.addUser("badges.home@example.com", "Password1", "Bea", "Badge", 0);
		server.addNews("badges.home@example.com", "news", "Two for Tuesday");
		CustomHomeActivity home = signInFromTheGuestHome("badges.home@example.com");

		// The counts of the member's unread messages and offers that the stand-in holds (4 and 2).
		int news = 0, offers = 0;
		for (Member.Notification n : bea.notifications)
			news += n.readAt == 0 ? 1 : 0;
		for (Member.Offer o : bea.offers)
			offers += o.readAt == 0 ? 1 : 0;
		assertEquals(String.valueOf(news), badge(tab(home, 3)).getText().toString());
		assertEquals(View.VISIBLE, badge(tab(home, 3)).getVisibility());
		assertEquals(String.valueOf(offers), ((TextView) home.findViewById(R.id.view_redeem_badge)).getText().toString());

		tab(home, 0).performClick();
		assertEquals(CustomMapActivity.class.getName(), target(shadowOf(home).getNextStartedActivity()));
		tab(home, 1).performClick();
		assertEquals(MenuActivity.class.getName(), target(shadowOf(home).getNextStartedActivity()));
		// The rewards tab is the home itself, so clicking it starts nothing.
		tab(home, 2).performClick(); // Rewards: the home itself
		assertNull(shadowOf(home).getNextStartedActivity());
		tab(home, 3).performClick();
		assertEquals(CustomNewsActivity.class.getName(), target(shadowOf(home).getNextStartedActivity()));
	}

	@Test
	public void infoShowsTheCardsDisclaimerWithClickableLinks() {
		CustomHomeActivity home = signedInHome("jane@example.com");
		tab(home, 0).performClick();
		Activity map = open(shadowOf(home).getNextStartedActivity()).get();
		assertEquals(View.VISIBLE, map.findViewById(R.id.view_button_info).getVisibility());
		map.findViewById(R.id.view_button_info).performClick();
		Activity info = open(shadowOf(map).getNextStartedActivity()).get();
		// Opening the info page finishes the map behind it.
		assertTrue(map.isFinishing());

		TextView text = info.findViewById(R.id.txt_info_details);
		String disclaimer = server.getCard().get("app_disclaimer").getAsString();
		assertEquals(disclaimer, text.getText().toString());
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
		// The disclaimer's text is a Spanned with link spans, and the first span points at the
		// server's terms page.
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals(server.getBaseUrl() + "pages/terms.html", links[0].getURL());
		// Clicking the span starts a VIEW intent for the same URL instead of loading it in the
		// app.
		links[0].onClick(text);
		Intent browser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.getBaseUrl() + "pages/terms.html", browser.getDataString());
	}

	@Test
	public void webPageScreenShowsThePageItsExtrasName() {
		CustomHomeActivity home = signedInHome("jane@example.com");
		String terms = server.getBaseUrl() + "pages/terms.html";
		String faq = server.getBaseUrl() + "pages/menu.html";

		DrawerTest.entry(home, home.getString(R.string.str_t_n_c)).performClick();
		// The faq_url added to the drawer's intent is not what loads; the terms page does, so what
		// the drawer entry puts in its intent takes precedence over faq_url.
		Activity page = open(shadowOf(home).getNextStartedActivity().putExtra("faq_url", faq)).get();
		assertEquals("Terms and Conditions", ((TextView) page.findViewById(R.id.text_header)).getText().toString());
		assertEquals(terms, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

		// A bare intent carrying only faq_url shows the page under the "FAQ" header.
		page = open(new Intent(RuntimeEnvironment.getApplication(), WebUrlActivity.class).putExtra("faq_url", faq)).get();
		assertEquals("FAQ", ((TextView) page.findViewById(R.id.text_header)).getText().toString());
		assertEquals(faq, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	// ---- the rules the jobs rest on

	@Test
	public void pointsProgressIsScaledToTheRedemptionMarkAndCountsPointsInTheSingularForOne() {
		CustomHomeActivity home = signedInHome("jane@example.com");

		// Setting the data directly skips the server, so these cases cover values no member here
		// holds. One point uses the singular "POINT", and the arc is 3.57 degrees, rounded to 4.
		home.setPostCheckingData(balance(1, 0));
		assertCard(home, "1", " 1 POINT", " $0", 1);
		assertEquals(4, arc(home)); // 3.57 degrees

		// Banked rewards keep two decimals: 12.5 shows as "$12.50".
		home.setPostCheckingData(balance(0, 12.5));
		assertCard(home, "0", " 0 POINTS", " $12.50", 0);
		assertEquals(0, arc(home));

		// Past the mark (a card whose mark was lowered) the bar stays full.
		home.setPostCheckingData(balance(130, 0));
		// 130 points exceed the 100 mark, and the bar stops at its maximum of 100.
		assertEquals(100, ((ProgressBar) home.findViewById(R.id.progress_bar)).getProgress());
	}

	@Test
	public void badgesShowTheirCountsAndHideAtZeroWhenAPushArrives() {
		CustomHomeActivity home = signedInHome("jane@example.com");
		TextView redeemBadge = home.findViewById(R.id.view_redeem_badge);

		BadgeUtils.setUserNewsBadgeCount(home, 7);
		BadgeUtils.setUserRewardBadgeCount(home, 1);
		// The counts are stored first, and push then makes the home reread them, as the push
		// service's broadcast would.
		push(home);
		assertEquals("7", badge(tab(home, 3)).getText().toString());
		assertEquals(View.VISIBLE, badge(tab(home, 3)).getVisibility());
		assertEquals("1", redeemBadge.getText().toString());
		assertEquals(View.VISIBLE, redeemBadge.getVisibility());

		BadgeUtils.setUserNewsBadgeCount(home, 0);
		BadgeUtils.setUserRewardBadgeCount(home, 0);
		push(home);
		// A count of zero hides each badge rather than showing "0".
		assertEquals(View.GONE, badge(tab(home, 3)).getVisibility());
		assertEquals(View.GONE, redeemBadge.getVisibility());
	}

	// ---- helpers

	/** Launches as a guest, skips the tutorial and shows the home it opens. */
	static CustomHomeActivity guestHome() {
		// With no signed-in user saved, the launcher opens the tutorial, and Skip moves straight
		// to the home.
		TutorialActivity tutorial = (TutorialActivity) open(launch(launcherIntent())).get();
		tutorial.skipButton.performClick();
		Intent next = nextStarted(tutorial);
		assertEquals(CustomHomeActivity.class.getName(), target(next));
		CustomHomeActivity home = (CustomHomeActivity) open(next).get();
		// Discards the starts recorded while the home opened, so a test's next
		// getNextStartedActivity returns only what its own click started.
		drainStarted(home);
		return home;
	}

	/** Launches with the member saved as the signed-in user and waits for the home's balance call. */
	static CustomHomeActivity signedInHome(String email) {
		saveSignedInUser(email);
		final Member member = server.getUser(email);
		final CustomHomeActivity home = (CustomHomeActivity) open(launch(launcherIntent())).get();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The home is ready only once the points text equals the member's pointsBalance on
				// the server and the progress dialog has closed.
				return ((TextView) home.findViewById(R.id.tv_points_earned)).getText().toString()
						.equals(String.valueOf(member.pointsBalance)) && !home.isShowingProgressDialog();
			}
		});
		drainStarted(home);
		return home;
	}

	/** Signs the member in from the guest home's Log In button and shows the home the sign-in opens. */
	static CustomHomeActivity signInFromTheGuestHome(String email) {
		CustomHomeActivity guest = guestHome();
		guest.findViewById(R.id.HomeScreen_B_LogIn).performClick();
		// The login screen is opened from the intent the Log In button recorded, and it uses the
		// same password that every member created here is given.
		Activity login = open(shadowOf(guest).getNextStartedActivity()).get();
		((EditText) login.findViewById(R.id.LoginHome_et_EmailGalberiaSignIn)).setText(email);
		((EditText) login.findViewById(R.id.LoginHome_et_PasswordGalberiaSignIn)).setText("Password1");
		login.findViewById(R.id.LoginHome_btn_SignIn).performClick();
		CustomHomeActivity home = (CustomHomeActivity) open(nextStarted(login)).get();
		drainStarted(home);
		return home;
	}

	static void drainStarted(Activity activity) {
		// Each call removes one recorded start, so the loop ends when none are left.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	static View tab(Activity home, int index) {
		// The tab's index among the bottom bar's children selects it.
		return ((ViewGroup) home.findViewById(R.id.bottom_bar_tab_layout)).getChildAt(index);
	}

	/** The badge drawn on a tab's icon. */
	static TextView badge(View tab) {
		// The badge is the second child of the tab's first child.
		return (TextView) ((ViewGroup) ((ViewGroup) tab).getChildAt(0)).getChildAt(1);
	}

	private static void assertCard(Activity home, String points, String pointsText, String banked, int bar) {
		assertEquals(View.VISIBLE, home.findViewById(R.id.llCardLayout).getVisibility());
		assertEquals(points, ((TextView) home.findViewById(R.id.tv_points_earned)).getText().toString());
		// Every card here is measured against a redemption mark of 100, which is also the bar's
		// maximum.
		assertEquals("/100", ((TextView) home.findViewById(R.id.text_redemption_mark)).getText().toString());
		assertEquals(pointsText, ((TextView) home.findViewById(R.id.txt_netBalance)).getText().toString());
		assertEquals(banked, ((TextView) home.findViewById(R.id.txt_BankReward)).getText().toString());
		ProgressBar progress = home.findViewById(R.id.progress_bar);
		assertEquals(100, progress.getMax());
		assertEquals(bar, progress.getProgress());
	}

	private static int arc(Activity home) {
		// The arc's value sits in a private field named progress, read by reflection.
		return (Integer) ReflectionHelpers.getField(home.findViewById(R.id.seekArc), "progress");
	}

	private static BalanceDetails balance(int points, double banked) {
		// points_balance and points_earned get the same value, so the test controls both from one
		// number.
		return new Gson().fromJson("{\"points_balance\":" + points + ",\"points_earned\":" + points
				+ ",\"banked_rewards\":" + banked + "}", BalanceDetails.class);
	}

	/** Holes of a punch card showing a check-in (they open its details when tapped). */
	private static int punched(View card) {
		int count = 0;
		// Only holes bound to a check-in have a click listener, so counting listeners in the
		// card's two rows counts its punches.
		for (int id : new int[] { R.id.Card_ll_GalberiaFirstRow, R.id.Card_ll_lGalberiaSecondRow }) {
			ViewGroup row = card.findViewById(id);
			for (int i = 0; i < row.getChildCount(); i++)
				if (shadowOf(row.getChildAt(i)).getOnClickListener() != null)
					count++;
		}
		return count;
	}

	/** A horizontal fling of the finger from x1 to x2. */
	private static void fling(View view, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		// The four events span 30 ms at height 300. The two moves sit a third and two thirds of
		// the way, so 600 to 100 passes 433.3 and 266.7.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (2 * x1 + x2) / 3, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + 2 * x2) / 3, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, 300, 0));
	}

	/** The broadcast the push service sends after storing a push's badge count. */
	private static void push(Activity home) {
		home.sendBroadcast(new Intent(com.galberia.constants.Constants.RECEIVER_PUSH_NOTIFICATION_INTENT_FILTER));
		// Idling the main looper lets the home's receiver handle the broadcast before the test
		// reads the badges.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
