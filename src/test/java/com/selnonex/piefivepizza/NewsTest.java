/*
 * Drives the news and offers screens through the UI for members added to the server. Each test
 * makes a fresh member and signs them in. It then opens the inbox, the combined list or the offer
 * pager and checks both the rows on screen and the read marks, deletions and badge counts recorded
 * on the member. Requests finish on the main looper, so tests advance it with idle and idleUntil
 * rather than expect results at once. The helpers at the end reach views by text, id or position
 * where the screens offer no direct handle.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galberia.NewsOffersV2Activity;
import com.galberia.models.UserNotificationV2;
import com.galberia.utilities.BadgeUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Member;

/** News and offers: the inbox, read marks and badges, deleting, the offer pager and the nutrition entry. */
public class NewsTest extends AppTestBase {

	/**
	 * Counts member() calls across the run so that every member gets a new email and members from
	 * earlier tests never collide.
	 */
	private static int members;
	/**
	 * Set by offerDetail on the redeem screen just before an offer is tapped, so a test can see
	 * the reward badge from before the pager marks anything read.
	 */
	private static int rewardBadgeBeforeDetail;

	// ---------------------------------------------------------------- jobs

	@Test
	public void signedInMemberSeesTheirNewsNewestFirst() {
		Member m = member();
		server.addNews(m.email, "news", "Pie Friday: two pies for $10.");
		saveSignedInUser(m.email);
		Activity news = openInbox(open(launch(launcherIntent())).get());

		// serverMessages reverses the member's list, so this checks newest-first order; the Pie
		// Friday message, added last, must come first.
		assertEquals(serverMessages(m), rows(news));
		assertEquals(Arrays.asList("Pie Friday: two pies for $10.",
				"Tell us about your last visit and help us make your next pie even better.",
				"New on the menu: the Fiesta Chicken pie, now at all locations.",
				"Welcome to Pie Five Rewards! Check in with every receipt to earn points."), rows(news));
		assertEquals(View.VISIBLE, news.findViewById(R.id.view_news_edit).getVisibility());
	}

	@Test
	public void guestOpeningTheInboxShortcutIsAskedToLogIn() {
		server.clearRequestLog();
		Intent inbox = launch(new Intent(RuntimeEnvironment.getApplication().getString(R.string.INTENT_SHORTCUT_NEWSOFFERS)));
		Activity news = open(inbox).get();
		// Gives a news request time to be sent, so its absence from the log below means it was
		// never made.
		idle(500);

		assertEquals(CustomNewsActivity.class.getName(), target(inbox));
		assertEquals(news.getString(R.string.news_not_logged_in), text(news, R.id.no_news_text));
		assertEquals(View.GONE, news.findViewById(R.id.view_news_edit).getVisibility());
		assertFalse(((SwipeRefreshLayout) news.findViewById(R.id.news_swipe_refresh_layout)).isEnabled());
		assertFalse(server.getRequestLog().toString(), server.getRequestLog().contains("GET /api/v1/news"));
	}

	@Test
	public void openingTheInboxMarksTheNewsReadAndTheBadgeDrops() {
		final Member m = member();
		ActivityController<Activity> home = signInThroughTheApp(m.email);
		// A new member's three unread messages show as "3" on the Inbox tab badge right after
		// sign-in.
		assertEquals("3", newsBadge(home.get()).getText().toString());
		assertEquals(View.VISIBLE, newsBadge(home.get()).getVisibility());

		openInbox(home.get());
		// Home is stopped and later restarted so that its resume reads the badge again, after the
		// server has every message marked read.
		home.pause().stop();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return unread(m) == 0;
			}
		});
		home.restart().resume();

		for (Member.Notification n : m.notifications)
			assertEquals("read_via_app", n.readVia);
		assertEquals(View.GONE, newsBadge(home.get()).getVisibility());
	}

	@Test
	public void deletingAMessageInEditModeRemovesItOnTheServer() {
		final Member m = member();
		saveSignedInUser(m.email);
		Activity news = openInbox(open(launch(launcherIntent())).get());
		final String first = rows(news).get(0);

		// Edit turns its label to Done and shows a delete icon on each row.
		news.findViewById(R.id.view_news_edit).performClick();
		idle(100);
		assertEquals(news.getString(R.string.str_news_done), text(news, R.id.view_news_edit));
		row(news, 0).findViewById(R.id.img_news_delete).performClick();
		// The delete finishes later; waiting for the member's list to drop from three to two lets
		// the comparison below see the server's result.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return m.notifications.size() == 2;
			}
		});

		assertFalse(serverMessages(m).contains(first));
		idle(100);
		assertEquals(serverMessages(m), rows(news));
	}

	@Test
	public void swipingAMessageAwayOffersUndoThenDeletesItOnTheServer() {
		final Member m = member();
		saveSignedInUser(m.email);
		launch(launcherIntent());
		NewsOffersV2Activity screen = combinedList();
		ListView list = screen.findViewById(R.id.NewsV2_lv_PullToRefresh);
		int count = list.getAdapter().getCount();
		// Offers come first in the combined list and cannot be swiped away, so the first news row
		// is searched for.
		int at = 0;
		while (!item(list, at).isNews())
			at++;
		String message = item(list, at).getNotifications().getMessage();

		screen.findViewById(R.id.NewsV2_edit).performClick();
		// In edit mode a swipe drops the row at once and shows an undo bar naming the message;
		// undo restores it at the same position.
		swipe(list, at);
		assertEquals(count - 1, list.getAdapter().getCount());
		assertEquals(screen.getString(R.string.str_news_deleted) + message, undoBarText());
		undoButton().performClick();
		assertEquals(message, item(list, at).getNotifications().getMessage());
		// After six seconds the undone message is still on the server, so the delete was not sent;
		// the second swipe, left alone, does reach the server.
		idle(6000);
		assertTrue(serverMessages(m).contains(message));

		swipe(list, at);
		idle(6000);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return m.notifications.size() == 2;
			}
		});
		assertFalse(serverMessages(m).contains(message));
		assertEquals(count - 1, list.getAdapter().getCount());
	}

	@Test
	public void offerPagerCountsItsPagesAndMarksEachRewardReadAsItShows() {
		final Member m = member();
		server.addOffer(m.email, "Free Garlic Knots", "Knots on us.", "2.0", 10);
		// offerDetail taps the first reward; the badge read just before counts three unread
		// offers, including the one added here.
		Activity detail = offerDetail(m, 0);
		assertEquals(3, rewardBadgeBeforeDetail);

		// On the first page only the up arrow shows its disabled drawable; on the last page only
		// the down arrow does.
		assertPage(detail, "1/3", R.drawable.up_arrow_disable, R.drawable.down_arrow);
		waitRead(m, "Free Garlic Knots");
		detail.findViewById(R.id.btnNext).performClick();
		// Each Next needs settle, since the page change lands only after time passes and the
		// screen is drawn.
		settle(detail);
		assertPage(detail, "2/3", R.drawable.up_arrow, R.drawable.down_arrow);
		waitRead(m, "$5 Off Any Order");
		detail.findViewById(R.id.btnNext).performClick();
		settle(detail);
		assertPage(detail, "3/3", R.drawable.up_arrow, R.drawable.down_arrow_disable);
		waitRead(m, "Free Dessert Pie");

		// Once every shown offer is marked read the reward badge falls from three to zero.
		idleUntil(badgeIs(detail, 0));
	}

	@Test
	public void nutritionEntryOfTheInboxOpensTheNutritionPage() {
		Member m = member();
		saveSignedInUser(m.email);
		Activity news = openInbox(open(launch(launcherIntent())).get());

		// drawerEntry builds the row through the drawer list's adapter and matches its title; the
		// intent it starts is then opened to check the header and the loaded URL.
		drawerEntry(news, news.getString(R.string.str_nutrition)).performClick();
		Intent next = nextStarted(news);
		assertEquals(NutritionActivity.class.getName(), target(next));
		Activity nutrition = open(next).get();
		assertEquals(news.getString(R.string.str_nutrition), text(nutrition, R.id.text_header));
		assertEquals(news.getString(R.string.nutrition_url),
				shadowOf((WebView) nutrition.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	// ---------------------------------------------------------------- rules

	/** Read marks: a tapped push marks its message read "via push", the rest "via app"; read items are not reported again. */
	@Test
	public void readMarksSayHowTheNewsWasOpenedAndSkipReadItems() {
		final Member m = member();
		saveSignedInUser(m.email);
		launch(launcherIntent());
		String pushed = "Double points on Tuesdays!";
		server.addNews(m.email, "news", pushed);
		Bundle data = new Bundle();
		data.putString("payload", pushed);
		// The push goes straight to the messaging service with the message text as its payload; it
		// raises the news badge to one and posts a notification.
		Robolectric.setupService(CustomGalberiaFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(1, BadgeUtils.getUserNewsBadgeCount(app));
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The last notification in the list is the one just posted; its saved intent is what a tap
		// would start.
		Intent tapped = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();

		ActivityController<Activity> first = open(tapped);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return unread(m) == 0;
			}
		});
		// Once every message is read the screen is torn down; each message's mark then depends on
		// whether it was the pushed one.
		first.pause().stop().destroy();
		for (Member.Notification n : m.notifications)
			assertEquals(n.message, n.message.equals(pushed) ? "read_via_push" : "read_via_app", n.readVia);
		assertEquals(0, BadgeUtils.getUserNewsBadgeCount(app));

		Activity home = open(launch(launcherIntent())).get();
		// With every message already read, reopening the inbox must fetch the news again but send
		// no read report.
		server.clearRequestLog();
		openInbox(home);
		idle(500);
		assertTrue(server.getRequestLog().toString(), server.getRequestLog().contains("GET /api/v1/news"));
		assertFalse(server.getRequestLog().toString(), server.getRequestLog().contains("PUT /api/v1/users/notifications/read"));
	}

	/** The combined list puts offers before news, and keeps survey messages and birthday rewards out of its rows. */
	@Test
	public void combinedListPutsOffersFirstAndLeavesOutSurveysAndBirthdayRewards() {
		Member m = member();
		server.addOffer(m.email, "Birthday Reward", "A pie for your birthday.", "8.0", 20);
		saveSignedInUser(m.email);
		launch(launcherIntent());
		ListView list = combinedList().findViewById(R.id.NewsV2_lv_PullToRefresh);

		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(item(list, i).isNews() ? "news: " + item(list, i).getNotifications().getMessage()
					: "offer: " + item(list, i).getOffers().getName());
		// Offers come before news; the survey message is absent from the rows, as is the birthday
		// offer added above.
		assertEquals(Arrays.asList("offer: $5 Off Any Order", "offer: Free Dessert Pie",
				"news: New on the menu: the Fiesta Chicken pie, now at all locations.",
				"news: Welcome to Pie Five Rewards! Check in with every receipt to earn points."), rows);
	}

	/** Deleting: an offer swiped away comes back with a toast; deleting the last message hides the Edit button. */
	@Test
	public void offersCannotBeSwipedAwayAndDeletingTheLastMessageHidesEdit() {
		final Member m = member();
		saveSignedInUser(m.email);
		launch(launcherIntent());
		NewsOffersV2Activity screen = combinedList();
		ListView list = screen.findViewById(R.id.NewsV2_lv_PullToRefresh);
		int count = list.getAdapter().getCount();
		screen.findViewById(R.id.NewsV2_edit).performClick();
		// Row 0 is an offer; the swipe is refused with a toast and the row count stays the same.
		swipe(list, 0);
		assertEquals(screen.getString(R.string.str_offers_cannotdelete), ShadowToast.getTextOfLatestToast());
		assertEquals(count, list.getAdapter().getCount());
		// After six seconds the member still has both offers, so no offer delete reached the
		// server.
		idle(6000);
		assertEquals(2, m.offers.size());

		Activity news = openInbox(open(launch(launcherIntent())).get());
		news.findViewById(R.id.view_news_edit).performClick();
		// Row 0 is deleted three times, each after a short idle so the list can rebind, until no
		// messages remain.
		for (int i = 0; i < 3; i++) {
			idle(100);
			row(news, 0).findViewById(R.id.img_news_delete).performClick();
		}
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return m.notifications.isEmpty();
			}
		});
		assertEquals(View.GONE, news.findViewById(R.id.view_news_edit).getVisibility());
	}

	/** Pager bounds: the arrows stop at the ends, and a birthday reward at the start index is stepped over. */
	@Test
	public void pagerStaysWithinItsRewardsAndStepsOverABirthdayRewardAtTheStart() {
		Member m = member();
		server.addOffer(m.email, "Birthday Reward", "A pie for your birthday.", "8.0", 20);
		Activity detail = offerDetail(m, 0);
		ViewPager pager = detail.findViewById(R.id.News_V2_Detail_pager);
		// Row 0 was tapped, yet the pager opens at item 1 ("2/3") because the birthday reward at
		// the start index is stepped over.
		assertEquals(1, pager.getCurrentItem());
		assertPage(detail, "2/3", R.drawable.up_arrow, R.drawable.down_arrow);

		detail.findViewById(R.id.btnPrevious).performClick();
		settle(detail);
		// Two Previous taps from item 1 stop at item 0, and three Next taps from there stop at
		// item 2, so the arrows never leave the pager's range.
		detail.findViewById(R.id.btnPrevious).performClick();
		settle(detail);
		assertEquals(0, pager.getCurrentItem());
		assertPage(detail, "1/3", R.drawable.up_arrow_disable, R.drawable.down_arrow);

		for (int i = 0; i < 3; i++) {
			detail.findViewById(R.id.btnNext).performClick();
			settle(detail);
		}
		assertEquals(2, pager.getCurrentItem());
		assertPage(detail, "3/3", R.drawable.up_arrow, R.drawable.down_arrow_disable);
	}

	// ---------------------------------------------------------------- helpers

	/** A new member of the stand-in (3 messages, 2 offers) with a favourite store, so no store prompt opens. */
	private static Member member() {
		final Member m = server.addUser("news" + (++members) + "@example.com", "Password1", "Nia", "Ews", 0);
		server.withLock(new Runnable() {
			public void run() {
				m.favouriteLocations = "101";
			}
		});
		return m;
	}

	/** Guest launch, the tutorial skipped, then Log In from the guest home; returns the home the sign-in opens. */
	private static ActivityController<Activity> signInThroughTheApp(String email) {
		Activity tutorial = open(launch(launcherIntent())).get();
		clickable(tutorial.getWindow().getDecorView(), R.id.intro_skip).performClick();
		Activity guestHome = open(nextStarted(tutorial)).get();
		// drain throws away whatever the guest home started on opening, so the next nextStarted
		// returns the login screen.
		drain(guestHome);
		guestHome.findViewById(R.id.HomeScreen_B_LogIn).performClick();
		Activity login = open(nextStarted(guestHome)).get();
		((EditText) login.findViewById(R.id.LoginHome_et_EmailGalberiaSignIn)).setText(email);
		((EditText) login.findViewById(R.id.LoginHome_et_PasswordGalberiaSignIn)).setText("Password1");
		login.findViewById(R.id.LoginHome_btn_SignIn).performClick();
		return open(nextStarted(login));
	}

	/** Taps the Inbox tab of the bottom bar and shows the news screen it opens, once its list is loaded. */
	private static Activity openInbox(Activity from) {
		// The Inbox tab is found by its title text and clicked through the title's parent view.
		View title = findByText(from.getWindow().getDecorView(), from.getString(R.string.news_and_offers));
		((View) title.getParent()).performClick();
		Intent next = nextStarted(from);
		// Other screens may have been started first, so intents are skipped until one carries the
		// news action.
		while (!from.getString(R.string.INTENT_NEWS_OFFERS).equals(next.getAction()))
			next = nextStarted(from);
		final Activity news = open(next).get();
		// The screen counts as ready once its recycler has an adapter; the short idle after lets
		// the rows bind.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((RecyclerView) news.findViewById(R.id.news_recycler_view)).getAdapter() != null;
			}
		});
		idle(100);
		return news;
	}

	/** The library's combined news and offers screen, as an SDK consumer starts it, once loaded. */
	private static NewsOffersV2Activity combinedList() {
		final NewsOffersV2Activity screen = (NewsOffersV2Activity) open(
				new Intent(RuntimeEnvironment.getApplication(), NewsOffersV2Activity.class)).get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = screen.findViewById(R.id.NewsV2_lv_PullToRefresh);
				// Ready means the adapter exists and has at least one row.
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		idle(100);
		return screen;
	}

	/** Signed-in home, Redeem, then the offer at the given row; returns the offer pager once drawn. */
	private static Activity offerDetail(Member m, int row) {
		saveSignedInUser(m.email);
		Activity home = open(launch(launcherIntent())).get();
		home.findViewById(R.id.HomeScreen_B_GalberiaRedeem).performClick();
		Activity redeem = open(nextStarted(home)).get();
		final RecyclerView offers = redeem.findViewById(R.id.recycler_view);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return offers.getChildCount() > 0;
			}
		});
		// Read after the rewards list has children but before any offer opens, so it holds the
		// unread count the pager starts from.
		rewardBadgeBeforeDetail = BadgeUtils.getUserRewardBadgeCount(redeem);
		// getChildAt counts laid-out children, so row is a position among the rows on screen.
		offers.getChildAt(row).performClick();
		Intent next = nextStarted(redeem);
		assertEquals(CustomNewsOfferDetailActivity.class.getName(), target(next));
		Activity detail = open(next).get();
		settle(detail);
		return detail;
	}

	/** Robolectric draws no frames: let the page animation's time pass, then draw the screen once (the pager scrolls as it draws). */
	private static void settle(Activity activity) {
		idle(1000);
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		idle(100);
	}

	/**
	 * Checks the counter text and the drawable resource each arrow was created from, such as
	 * up_arrow_disable on the first page.
	 */
	private static void assertPage(Activity detail, String counter, int previous, int next) {
		assertEquals(counter, text(detail, R.id.txt_pager_counter));
		assertEquals(previous, shadowOf(((ImageButton) detail.findViewById(R.id.btnPrevious)).getDrawable()).getCreatedFromResId());
		assertEquals(next, shadowOf(((ImageButton) detail.findViewById(R.id.btnNext)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Succeeds once the named offer has a read time and is marked read_via_app; an offer name the
	 * member lacks throws at once instead of waiting.
	 */
	private static void waitRead(final Member m, final String offer) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Member.Offer o : m.offers)
					if (o.name.equals(offer))
						return o.readAt > 0 && "read_via_app".equals(o.readVia);
				throw new AssertionError("no offer " + offer);
			}
		});
	}

	/**
	 * Returned as a condition so that idleUntil can keep checking the reward badge until it
	 * reaches count.
	 */
	private static Callable<Boolean> badgeIs(final Activity activity, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return BadgeUtils.getUserRewardBadgeCount(activity) == count;
			}
		};
	}

	/** A finger dragged across most of the row at this position, as the swipe-to-dismiss list reads it. */
	private static void swipe(ListView list, int position) {
		// getChildAt takes an index among visible rows, so the first visible position is
		// subtracted from the adapter position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		float width = list.getWidth();
		// The gesture starts with a press at x=10 in the middle of the row. Ten moves follow, 10
		// ms apart, each adding 8% of the list width, and the release comes at 120 ms; on a
		// 1000-pixel list the finger ends at x=810.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * width * 0.08f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10 + width * 0.8f, y, 0));
		idle(100);
	}

	/**
	 * The undo bar is the latest popup window: child 0 holds its text and child 1 is the undo
	 * button.
	 */
	private static String undoBarText() {
		ViewGroup bar = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return ((TextView) bar.getChildAt(0)).getText().toString();
	}

	private static View undoButton() {
		ViewGroup bar = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return bar.getChildAt(1);
	}

	private static UserNotificationV2 item(ListView list, int position) {
		return (UserNotificationV2) list.getAdapter().getItem(position);
	}

	private static View row(Activity news, int position) {
		RecyclerView list = news.findViewById(R.id.news_recycler_view);
		// findViewHolderForAdapterPosition gives null for a row that is not bound, so only rows
		// currently laid out can be reached.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static List<String> rows(Activity news) {
		RecyclerView list = news.findViewById(R.id.news_recycler_view);
		List<String> rows = new ArrayList<String>();
		// Reads the message text of each row in adapter order; every row must be bound, or row()
		// fails.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			rows.add(((TextView) row(news, i).findViewById(R.id.item_notification_news)).getText().toString());
		return rows;
	}

	/** The member's messages in the stand-in, newest first. */
	private static List<String> serverMessages(Member m) {
		List<String> messages = new ArrayList<String>();
		// Inserting at index 0 reverses the order, so [a, b, c] becomes [c, b, a].
		for (Member.Notification n : m.notifications)
			messages.add(0, n.message);
		return messages;
	}

	/**
	 * A readAt of 0 means the message has no read time yet.
	 */
	private static int unread(Member m) {
		int unread = 0;
		for (Member.Notification n : m.notifications)
			if (n.readAt == 0)
				unread++;
		return unread;
	}

	/** The badge on the Inbox tab of the bottom bar. */
	private static TextView newsBadge(Activity screen) {
		View title = findByText(screen.getWindow().getDecorView(), screen.getString(R.string.news_and_offers));
		// The badge is the second child of the icon group, and that group is the first child of
		// the view holding the tab's title.
		ViewGroup icon = (ViewGroup) ((ViewGroup) title.getParent()).getChildAt(0);
		return (TextView) icon.getChildAt(1);
	}

	private static View drawerEntry(Activity screen, String title) {
		ListView list = screen.findViewById(R.id.content_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.drawer_menu_title)).getText().toString()))
				return row;
		}
		throw new AssertionError("no drawer entry " + title);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Pops queued started intents until none remain, so later calls see only intents started
	 * afterwards.
	 */
	private static void drain(Activity activity) {
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	/**
	 * Advances the main looper's clock by millis, running the tasks that fall due in that time.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The view with this id that has a click listener (the tutorial's pages repeat the skip button's id). */
	private static View clickable(View view, int id) {
		if (view.getId() == id && view.hasOnClickListeners())
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((ViewGroup) view).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the string, or null
	 * when none does.
	 */
	private static View findByText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
