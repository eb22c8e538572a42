/*
 * Drives the app under Robolectric against the base class's `server` to check reward listing,
 * redeeming a reward, a banked amount or a reward on the punch-based screen, the redemption
 * history list and coupon codes. It then checks the amount-limit and offer-expiry rules directly
 * on the amount screen and the offer adapter. Each flow test creates a fresh member, signs them in
 * with saveSignedInUser, launches the app and walks the screens by clicking views and opening the
 * intent each screen starts next. Asynchronous work is awaited with idleUntil polling a condition,
 * and server state is read back to compare with what the screens show.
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
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.galberia.application.MyVolley;
import com.galberia.requests.NotificationStatusRequest;
import com.galberia.utilities.BadgeUtils;
import com.galberia.application.GalberiaApplication;
import com.galberia.base.GalberiaRedeemAnimationPagePunchBased;
import com.galberia.models.UserReward;
import com.galberia.services.JSONParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selnonex.piefivepizza.adapter.CustomOfferListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Member;

/** Rewards, redemption (reward, banked amount, punch card), the redemption list and coupon codes. */
public class RedeemTest extends AppTestBase {

	@Test
	public void offersListShowsTheRewardsWithTheirExpiry() {
		String email = newMember(0);
		List<Member.Offer> offers = server.getUser(email).offers;
		SimpleDateFormat shown = new SimpleDateFormat(getString(R.string.date_offersExpiryTimeFormat));

		// rows only returns children laid out in the fixed 1080x1920 frame, so this size check
		// assumes every offer fits on screen.
		List<View> rows = rows(openRedeem(email));

		assertEquals(offers.size(), rows.size());
		for (int i = 0; i < rows.size(); i++) {
			// Row order is the reverse of the member's list: with two offers, row 0 is
			// offers.get(1) and row 1 is offers.get(0).
			Member.Offer offer = offers.get(offers.size() - 1 - i); // the server lists the newest first
			assertEquals(offer.name, text(rows.get(i), R.id.txt_offer_title));
			// The expected label uses the app's own date pattern resource, so it follows whatever
			// format that resource holds.
			assertEquals("Expires " + shown.format(new Date(offer.endsAt)), text(rows.get(i), R.id.txt_offer_expiry));
		}
	}

	@Test
	public void redeemingARewardShowsTheIssuedCodeAndTheRewardIsGoneAfter() {
		String email = newMember(0);
		Activity redeem = openRedeem(email);
		String name = text(rows(redeem).get(0), R.id.txt_offer_title);
		// A one-element array lets the lambda set the flag, since a captured local must be
		// effectively final.
		final boolean[] read = new boolean[1];
		MyVolley.getRequestQueue().addRequestEventListener((request, event) ->
				read[0] |= request instanceof NotificationStatusRequest && event == RequestQueue.RequestEvent.REQUEST_FINISHED);
		Intent redeemReward = redeemFirstReward(redeem);
		idleUntil(() -> read[0]); // the offer shown is marked read first, which lowers the badge on its own
		// The reward badge is set to 2 only after the read request finished, so the drop to 1
		// checked below comes from the redemption step alone.
		BadgeUtils.setUserRewardBadgeCount(redeem, 2);
		BadgeUtils.setUserNewsBadgeCount(redeem, 5);

		Activity animation = open(redeemReward).get();
		// The animation screen starts the code page itself; the badge is checked after the
		// animation opens and before the code page opens.
		Intent code = nextStarted(animation);
		assertEquals(1, BadgeUtils.getUserRewardBadgeCount(redeem));
		Activity page = open(code).get();

		// get(0) relies on the member being new, so the only redemption on the server is the one
		// just made.
		Member.Redemption sent = server.getRedemptions(email).get(0);
		assertEquals(name, offerById(email, sent.rewardId).name);
		assertEquals(sent.trackingCode, text(page, R.id.RedemptionScreen_tv_RedeemCode));

		page.findViewById(R.id.Redeem_done).performClick();
		Activity home = open(nextStarted(page)).get();
		home.findViewById(R.id.HomeScreen_B_GalberiaRedeem).performClick();
		// Reopening Redeem from home loads the list again; exactly one offer remains and it is not
		// the one redeemed.
		List<View> after = rows(open(nextStarted(home)).get());
		assertEquals(1, after.size());
		assertFalse(name.equals(text(after.get(0), R.id.txt_offer_title)));
	}

	@Test
	public void redeemingABankedAmountIsCheckedAgainstTheMaximumAndTheBalance() {
		String email = newMember(500); // $25 banked; the card allows $20 at a time
		Activity redeem = openRedeem(email);
		redeem.findViewById(R.id.view_redeem_amount).performClick();
		Activity amount = open(nextStarted(redeem)).get();
		EditText field = amount.findViewById(R.id.txt_redeem_amount);
		View next = amount.findViewById(R.id.btnMoveNext);
		// The field is prefilled with the smaller of the card maximum and the balance: min(20, 25)
		// gives 20.00.
		assertEquals("20.00", field.getText().toString());

		// 21 is above the 20 maximum, so the error shows and Next stays disabled.
		field.setText("21");
		assertEquals("You can redeem up to $20.00 at a time.", text(amount, R.id.txt_error));
		assertFalse(next.isEnabled());
		field.setText("0");
		assertEquals(getString(R.string.err_amount_is_zero), text(amount, R.id.txt_error));
		assertFalse(next.isEnabled());

		// 7.50 is within both the 20 maximum and the 25 balance, so Next enables.
		field.setText("7.50");
		assertTrue(next.isEnabled());
		next.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(getString(R.string.redeem_bal_confirm_msg, "7.50"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity animation = open(nextStarted(amount)).get();
		Activity page = open(nextStarted(animation)).get();

		// 25 banked minus 7.50 redeemed leaves 17.5; the 1e-9 tolerance covers double rounding.
		assertEquals(17.5, server.getUser(email).bankedRewards, 1e-9);
		assertEquals(server.getRedemptions(email).get(0).trackingCode, text(page, R.id.RedemptionScreen_tv_RedeemCode));
	}

	@Test
	public void redeemingOnAPunchCardPlaysTheAnimationAndShowsTheCode() {
		String email = newMember(0);
		Activity redeem = openRedeem(email);
		Intent redemption = redeemFirstReward(redeem);
		// A punch card app maps the redeem action to the punch-based screen.
		redemption.setClass(RuntimeEnvironment.getApplication(), GalberiaRedeemAnimationPagePunchBased.class);

		final Activity animation = open(redemption).get();
		final Intent[] post = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the clock by 200 ms, so the slide takes about eight polls
				// before the code page is started.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the card slides for 1.5 s
				post[0] = shadowOf(animation).getNextStartedActivity();
				return post[0] != null;
			}
		});
		Activity page = open(post[0]).get();

		Member.Redemption sent = server.getRedemptions(email).get(0);
		// The server marks the offer behind the redemption as redeemed.
		assertTrue(offerById(email, sent.rewardId).redeemed);
		assertEquals(sent.trackingCode, text(page, R.id.RedemptionScreen_tv_RedeemCode));
	}

	@Test
	public void redemptionListShowsRedeemableThenProcessedNewestFirstThenExpiredAndRefreshes() {
		String email = newMember(0);
		long now = System.currentTimeMillis();
		// Processed ones are expected newest first: PROC01 (1 s old) before PROC02 (3 s old). The
		// redeemable ones are expected as REDM01 then REDM02, which is both the order they were
		// added and oldest first, so this check does not tell those two orderings apart.
		redemption(email, "PROC01", "processed", now - 1000);
		redemption(email, "REDM01", "redeemable", now - 5000);
		redemption(email, "EXPR01", "expired", now - 9000);
		redemption(email, "PROC02", "processed", now - 3000);
		redemption(email, "REDM02", "redeemable", now - 4000);
		saveSignedInUser(email);
		// The app is launched first so the history screen, opened by its intent action, finds the
		// member already signed in.
		open(launch(launcherIntent()));

		final Activity list = open(new Intent(getString(R.string.INTENT_REDEMPTION_HISTORY))).get();
		final ListView listView = list.findViewById(R.id.redemptionsList);
		idleUntil(new Callable<Boolean>() {
			// The adapter stays null until the history has loaded, so waiting on it keeps the
			// order check from reading an empty list.
			public Boolean call() { return listView.getAdapter() != null; }
		});
		assertEquals(Arrays.asList("REDM01", "REDM02", "PROC01", "PROC02", "EXPR01"), codes(listView));

		server.processRedemption("REDM01"); // the till takes the code
		// Refresh installs a different adapter, so waiting for the reference to change detects
		// that the reload has finished.
		final ListAdapter before = listView.getAdapter();
		pullToRefresh((SwipeRefreshLayout) list.findViewById(R.id.view_swipe_refresh));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() { return listView.getAdapter() != before; }
		});
		// Once processed, REDM01 moves out of the redeemable group and is listed at the head of
		// the processed ones, ahead of PROC01.
		assertEquals(Arrays.asList("REDM02", "REDM01", "PROC01", "PROC02", "EXPR01"), codes(listView));

		// Position 1 is the first code row because position 0 is the header, as codes() also
		// assumes.
		listView.performItemClick(null, 1, 1); // REDM02
		Activity page = open(nextStarted(list)).get();
		assertEquals("REDM02", text(page, R.id.RedemptionScreen_tv_RedeemCode));
	}

	@Test
	public void couponCodeSubmitsOnlyTextAndAValidCodeLeadsToNewsAndOffers() {
		String email = newMember(0);
		saveSignedInUser(email);
		Activity home = open(launch(launcherIntent())).get();
		drawerItem(home, getString(R.string.str_promo_code)).performClick();
		Activity coupon = open(nextStarted(home)).get();
		EditText field = coupon.findViewById(R.id.edittext_coupon_code);
		View submit = coupon.findViewById(R.id.btn_submit);
		assertFalse(submit.isEnabled());
		field.setText("   ");
		// Whitespace-only input leaves Submit disabled, the same as an empty field.
		assertFalse(submit.isEnabled());

		field.setText("NOSUCHCODE");
		assertTrue(submit.isEnabled());
		submit.performClick();
		// With null as previous, any showing dialog is accepted.
		AlertDialog refused = latestDialogAfter(null);
		assertEquals("The coupon code is not valid.", shadowOf(refused).getMessage().toString());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A refused code starts no other screen.
		assertNull(shadowOf(coupon).getNextStartedActivity());

		field.setText("pie5bonus");
		submit.performClick();
		// Passing the refused dialog keeps the wait from returning it again before the new one
		// appears.
		AlertDialog applied = latestDialogAfter(refused);
		assertEquals(getString(R.string.str_coupon_code_success), shadowOf(applied).getTitle().toString());
		applied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(CustomNewsActivity.class.getName(), target(nextStarted(coupon)));
		// The member started with 0 points, so the coupon is credited as 25.
		assertEquals(25, server.getUser(email).pointsBalance);
	}

	// ----------------------------------------------------------------------------- rules

	@Test
	public void amountLimitIsTheCardMaximumOrTheSmallerBalanceAndNoMaximumMeansTheBalance() {
		// Cases: maximum below balance gives the maximum; balance below maximum gives the balance;
		// a zero maximum gives the balance.
		assertEquals("20.00", amountScreenLimit(20, 25.0));
		assertEquals("5.00", amountScreenLimit(20, 5.0));
		assertEquals("25.00", amountScreenLimit(0, 25.0));
	}

	@Test
	public void offerExpiryDropsPastOffersAndLabelsTheRestByTimeLeft() {
		long now = System.currentTimeMillis();
		long hour = 3600000L;
		ArrayList<UserReward> offers = new ArrayList<UserReward>();
		// Offsets: one past, 20 h (today), 30 h (tomorrow), 100 h (about 4 days), 200 h (about 8
		// days), and one with no end date.
		offers.add(offer("gone", now - hour));
		offers.add(offer("today", now + 20 * hour));
		offers.add(offer("tomorrow", now + 30 * hour));
		offers.add(offer("week", now + 100 * hour));
		offers.add(offer("later", now + 200 * hour));
		offers.add(offer("open", 0));
		SimpleDateFormat shown = new SimpleDateFormat(getString(R.string.date_offersExpiryTimeFormat));

		// setDataSource changes the given list in place, which is why the assertions below read
		// the same list.
		new CustomOfferListAdapter(RuntimeEnvironment.getApplication(), null).setDataSource(offers);

		// Six offers go in and the past one is dropped, leaving five in their added order.
		assertEquals(5, offers.size());
		assertEquals("today", offers.get(0).getName());
		assertEquals("Expires Today", offers.get(0).getExpiryDate());
		assertEquals("Expires Tomorrow", offers.get(1).getExpiryDate());
		assertEquals("Expires " + shown.format(new Date(now + 100 * hour)), offers.get(2).getExpiryDate());
		assertEquals(UserReward.Expiry.THIS_WEEK, offers.get(2).getOfferExpiry());
		assertEquals("Expires " + shown.format(new Date(now + 200 * hour)), offers.get(3).getExpiryDate());
		assertEquals(UserReward.Expiry.OLDER_THAN_WEEK, offers.get(3).getOfferExpiry());
		// The offer added with 0 has no end_date_tz, so it has no expiry label.
		assertNull(offers.get(4).getExpiryDate());
	}

	// ----------------------------------------------------------------------------- helpers

	private static String newMember(int points) {
		// nanoTime makes each member's email distinct, so tests do not share members on the
		// server.
		String email = "redeem" + System.nanoTime() + "@example.com";
		Member m = server.addUser(email, "Password1", "Rita", "Redeem", points);
		m.favouriteLocations = "101"; // a member with a favourite store goes straight to the card
		return email;
	}

	/** Launches the app as the member and taps Redeem on the home screen. */
	private static Activity openRedeem(String email) {
		saveSignedInUser(email);
		CustomHomeActivity home = (CustomHomeActivity) open(launch(launcherIntent())).get();
		// Redeem is tapped only once the balance details are loaded.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() { return GalberiaApplication.getAppliation().getBalanceDetails() != null; }
		});
		home.findViewById(R.id.HomeScreen_B_GalberiaRedeem).performClick();
		Intent next = nextStarted(home);
		// The intent is checked to target RedeemActivity before it is opened.
		assertEquals(RedeemActivity.class.getName(), target(next));
		return open(next).get();
	}

	/** The offer rows once the list has loaded. */
	private static List<View> rows(Activity redeem) {
		final RecyclerView list = redeem.findViewById(R.id.recycler_view);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() { return list.getAdapter() != null && list.getAdapter().getItemCount() > 0; }
		});
		// RecyclerView creates child views only on measure and layout; without these calls
		// getChildCount would be 0.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	/** Taps the first reward, then Redeem on its detail and OK; returns the redemption the detail starts. */
	private static Intent redeemFirstReward(Activity redeem) {
		rows(redeem).get(0).performClick();
		Activity detail = open(nextStarted(redeem)).get();
		// Idling runs the work the detail screen posted before Redeem is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		detail.findViewById(R.id.fragment_newsdetailv2_btnRedeem).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(getString(R.string.reddem_confirmation_msg), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent redemption = nextStarted(detail);
		// The intent is returned unopened so the caller can open it as is or retarget it, as the
		// punch card test does.
		assertEquals(getString(R.string.INTENT_REDEEM_ANIMATION), redemption.getAction());
		return redemption;
	}

	private static Member.Offer offerById(String email, long id) {
		for (Member.Offer o : server.getUser(email).offers)
			if (o.id == id)
				return o;
		// An id not among the member's offers fails the test.
		throw new AssertionError("no offer " + id);
	}

	private static Member.Redemption redemption(final String email, String code, String status, long updatedAt) {
		final Member.Redemption r = new Member.Redemption();
		r.trackingCode = code;
		r.status = status;
		r.updatedAt = updatedAt;
		r.message = "Code " + code;
		// The member's redemption list is changed inside server.withLock rather than directly.
		server.withLock(new Runnable() {
			public void run() { server.getUser(email).redemptions.add(r); }
		});
		return r;
	}

	private static List<String> codes(ListView listView) {
		List<String> codes = new ArrayList<String>();
		ListAdapter adapter = listView.getAdapter();
		// Index 0 is skipped because it is the header row.
		for (int i = 1; i < adapter.getCount(); i++) // row 0 is the header
			codes.add(text(adapter.getView(i, null, listView), R.id.redemption_tv_code));
		return codes;
	}

	/** What a pull on the list does: the layout calls its refresh listener. */
	private static void pullToRefresh(SwipeRefreshLayout layout) {
		try {
			// The listener is read through reflection from SwipeRefreshLayout's private mListener
			// field and called directly, so no gesture is simulated; if the field cannot be read,
			// the test fails with AssertionError.
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static View drawerItem(Activity activity, String title) {
		ListView drawer = activity.findViewById(R.id.content_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// getView with a null convertView builds each row, so rows not on screen are searched
			// too.
			View row = drawer.getAdapter().getView(i, null, drawer);
			ArrayList<View> found = new ArrayList<View>();
			// FIND_VIEWS_WITH_TEXT matches text that contains the title, ignoring case.
			row.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty())
				return row;
		}
		throw new AssertionError("no drawer item " + title);
	}

	private static AlertDialog latestDialogAfter(final AlertDialog previous) {
		final AlertDialog[] latest = new AlertDialog[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				latest[0] = ShadowAlertDialog.getLatestAlertDialog();
				// The isShowing check skips dialogs that were already dismissed.
				return latest[0] != null && latest[0] != previous && latest[0].isShowing();
			}
		});
		return latest[0];
	}

	/** The limit the amount screen offers for a card maximum and a banked balance. */
	private static String amountScreenLimit(float max, double banked) {
		JsonObject card = server.getCard();
		// The card maximum is set on the server's card JSON, which is then parsed by the app's own
		// parser.
		card.addProperty("max_redemption_amount", max);
		GalberiaApplication app = GalberiaApplication.getAppliation();
		// ParseBusinessCard takes a JSON array, so the single card is wrapped in brackets and the
		// first result is used.
		app.setCurrentCard(JSONParser.ParseBusinessCard("[" + card + "]").get(0));
		app.setBalanceDetails(JSONParser.getBalance("{\"banked_rewards\":" + banked + ",\"points_balance\":0}"));
		// A fresh activity built here reads the card and balance just set on the application.
		Activity amount = Robolectric.buildActivity(AmountRedemptionActivity.class).setup().get();
		EditText field = amount.findViewById(R.id.txt_redeem_amount);
		// The maximum label must show the same amount that is prefilled in the field.
		assertEquals(getString(R.string.max_redem_amt, field.getText().toString()), text(amount, R.id.txt_maxRedemAmt));
		return field.getText().toString();
	}

	private static UserReward offer(String name, long endsAt) {
		// Dates are formatted in UTC with a literal Z, so the string names the same instant as
		// endsAt.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		JsonObject o = new JsonObject();
		o.addProperty("id", name.hashCode());
		o.addProperty("name", name);
		// An endsAt of 0 leaves end_date_tz out, giving an offer with no expiry.
		if (endsAt > 0)
			o.addProperty("end_date_tz", iso.format(new Date(endsAt)));
		return new Gson().fromJson(o, UserReward.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String getString(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}
}
