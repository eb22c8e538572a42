/*
 * Robolectric tests of the five-page tutorial screen, whose texts come from the tutorial_1 to
 * tutorial_5 keys of the JSON held in the server card's misc1 setting. Each test writes misc1,
 * opens the screen and reads each page's views from the fragment the pager made for it. A text
 * split by "---" gives a title and a subtitle, and a missing key or empty setting leaves a page
 * blank. The last page's button sends a guest home but only closes the screen for a signed-in
 * user.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TutorialTest extends AppTestBase {

	/**
	 * misc1 as it was before the test, put back afterwards so a test's tutorial texts are not left
	 * on the server.
	 */
	private String seededMisc1;

	@Before
	public void keepMisc1() {
		seededMisc1 = server.getCard().get("misc1").getAsString();
	}

	@After
	public void restoreMisc1() {
		server.setCardSetting("misc1", seededMisc1);
	}

	@Test
	public void fivePagesShowTheCardTextsAndTheLastOneLeadsHome() {
		// Only the first text carries "---", so page 0 gets a title and a subtitle while the other
		// four get titles only.
		server.setCardSetting("misc1", "{\"tutorial_1\":\"Hello---Earn with every slice\",\"tutorial_2\":\"Scan receipts\","
				+ "\"tutorial_3\":\"Bank rewards\",\"tutorial_4\":\"Find a store\",\"tutorial_5\":\"Watch for deals\"}");
		TutorialActivity tutorial = launchTutorial();
		ViewPager pager = tutorial.findViewById(R.id.intro_pager);
		assertEquals(5, pager.getAdapter().getCount());

		View first = page(tutorial, 0);
		assertEquals("Hello", text(first, R.id.text_title));
		assertEquals("Earn with every slice", text(first, R.id.text_subtitle));
		// Index 0 is never read, because page 0 was checked above and the loop starts at 1.
		String[] titles = { null, "Scan receipts", "Bank rewards", "Find a store", "Watch for deals" };
		for (int i = 1; i < 5; i++) {
			pager.setCurrentItem(i);
			// Running the main looper lets the pager settle on page i and build its fragment
			// before page(tutorial, i) looks for it.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(titles[i], text(page(tutorial, i), R.id.text_title));
			assertSelectedDot(tutorial, i);
		}
		// With the last page shown, the screen's own skip button is hidden and the page's
		// intro_skip button is the way out.
		assertEquals(View.GONE, tutorial.skipButton.getVisibility());

		page(tutorial, 4).findViewById(R.id.intro_skip).performClick();
		Intent home = nextStarted(tutorial);
		assertEquals(getString(R.string.INTENT_HOME), home.getAction());
		assertEquals(CustomHomeActivity.class.getName(), target(home));
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void skipSendsAGuestHomeAndOnlyClosesForASignedInUser() {
		TutorialActivity guest = launchTutorial();
		// The seeded card's first text, "title---subtitle"
		assertEquals("Welcome to Pie Five Rewards!", text(page(guest, 0), R.id.text_title));
		assertEquals("Earn points every time you visit.", text(page(guest, 0), R.id.text_subtitle));
		assertEquals(getString(R.string.str_skip), guest.skipButton.getText().toString());
		guest.skipButton.performClick();
		assertEquals(getString(R.string.INTENT_HOME), nextStarted(guest).getAction());

		// The member opens the screen directly, because launchTutorial asserts the guest path from
		// the splash.
		saveSignedInUser("jane@example.com");
		TutorialActivity member = (TutorialActivity) open(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)).get();
		ViewPager pager = member.findViewById(R.id.intro_pager);
		pager.setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		Button done = page(member, 4).findViewById(R.id.intro_skip);
		assertEquals(getString(R.string.str_done), done.getText().toString());
		done.performClick();
		assertTrue(member.isFinishing());
		// The member differs from the guest above by closing without starting any next activity.
		assertNull(shadowOf(member).getNextStartedActivity());
	}

	@Test
	public void aMissingTutorialKeyLeavesItsPageBlank() {
		// tutorial_1 has no "---", so page 0 hides its subtitle, and tutorial_2 is absent, so page
		// 1's title is empty; page 2 is read only after the pager moves to it.
		server.setCardSetting("misc1", "{\"tutorial_1\":\"Only a title\",\"tutorial_3\":\"Third\"}");
		TutorialActivity tutorial = launchTutorial();
		ViewPager pager = tutorial.findViewById(R.id.intro_pager);
		assertEquals(View.GONE, page(tutorial, 0).findViewById(R.id.text_subtitle).getVisibility());
		assertEquals("", text(page(tutorial, 1), R.id.text_title));
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Third", text(page(tutorial, 2), R.id.text_title));
	}

	@Test
	public void aCardWithoutTutorialTextsShowsFiveBlankPages() {
		// An empty setting still gives five pages, each with an empty title.
		server.setCardSetting("misc1", "");
		TutorialActivity tutorial = launchTutorial();
		assertEquals(5, ((ViewPager) tutorial.findViewById(R.id.intro_pager)).getAdapter().getCount());
		assertEquals("", text(page(tutorial, 0), R.id.text_title));
	}

	/** Launches the app as a guest and opens the screen the splash starts, which must be the tutorial. */
	private TutorialActivity launchTutorial() {
		Intent next = launch(launcherIntent());
		assertEquals(TutorialActivity.class.getName(), target(next));
		return (TutorialActivity) open(next).get();
	}

	/** The view of the pager's page at position (FragmentPagerAdapter tags each page by pager id and position). */
	private static View page(TutorialActivity tutorial, int position) {
		// A page the pager has not built yet has no fragment under this tag, and this call then
		// throws a NullPointerException.
		return tutorial.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.intro_pager + ":" + position).getView();
	}

	private static void assertSelectedDot(TutorialActivity tutorial, int position) {
		// Dot i must come from swipe_sel_img and every other dot from swipe_img; for example, at
		// position 2 only the third dot is the selected one.
		assertEquals(5, tutorial.indicatorLayout.getChildCount());
		for (int i = 0; i < 5; i++) {
			ImageView dot = (ImageView) tutorial.indicatorLayout.getChildAt(i);
			assertEquals(i == position ? R.drawable.swipe_sel_img : R.drawable.swipe_img,
					shadowOf(dot.getDrawable()).getCreatedFromResId());
		}
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
