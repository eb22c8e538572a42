/*
 * Exercises Facebook sign-up and sign-in, inviting friends, the social pages screen, Facebook
 * posts and challenges under Robolectric, against the inherited server and FacebookStandIn.
 * Screens are reached from the launcher, either as a guest or with a member saved as signed in, or
 * are built directly. Later screens are chained through the intents each one started. Facebook
 * screens are started for a result. facebookLogin runs each one until it finishes and hands its
 * result back, and posts are then read from the requests FacebookStandIn recorded. Each test
 * starts with Facebook reset and ends with the card's facebook_sharing and invite text put back,
 * since two tests change them.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Request;
import com.facebook.AccessToken;
import com.facebook.FacebookStandIn;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareLinkContent;
import com.galberia.ChallengesActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.base.FacebookActivity;
import com.galberia.base.GalberiaFeedbackActivity;
import com.galberia.models.User;
import com.galberia.models.UserFilterList;
import com.galberia.requests.GameAchievementRequest;
import com.galberia.requests.GameLevelRequest;
import com.galberia.requests.InviteFbFriendsRequest;
import com.galberia.requests.UpdateUserForFacebookRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.Member;

/**
 * Facebook sign-up and sign-in, inviting friends, the social pages screen, sharing to Facebook and
 * challenges, from the app's start against the loyalty and Facebook stand-ins.
 */
public class SocialTest extends AppTestBase {

	/**
	 * The card's invite text from before the test, saved so restoreCard can put it back
	 * afterwards.
	 */
	private String inviteText;

	@Before
	public void resetFacebook() {
		FacebookStandIn.reset();
		inviteText = server.getCard().get("share_invite_code_description").getAsString();
	}

	@After
	public void restoreCard() {
		// facebook_sharing is set back to true after every test, so the tests here assume sharing
		// is on unless they turn it off.
		server.setCardSetting("facebook_sharing", true);
		server.setCardSetting("share_invite_code_description", inviteText);
	}

	// ---------------------------------------------------------------------------------- jobs

	@Test
	public void facebookSignUpCompletesTheProfileAndOpensTheInviteCode() {
		// Facebook gives a first name but an empty last name. After login, the profile form opens
		// filled with the name and birthday, and the member already exists on the server with
		// fb-1001. Submitting without a last name and zip shows the all-fields message. Once both
		// are filled, the profile-updated dialog's positive button leads to the invite code
		// screen, and 05/20/1990 is stored as 1990-05-20.
		FacebookStandIn.signInAs("fb-1001", "Cher", "", "cher@example.com", "05/20/1990");
		Activity home = guestHome();
		// The click on llBtns starts the Facebook screen for a result, which facebookLogin then
		// runs.
		home.findViewById(R.id.llBtns).performClick();
		facebookLogin(home);

		Intent details = nextStarted(home);
		assertEquals(CustomSignupFacebookActivity.class.getName(), target(details));
		Member cher = server.getUser("cher@example.com");
		assertEquals("fb-1001", cher.fbUid);
		Activity form = open(details).get();
		assertEquals("Cher", text(form, R.id.LoginHome_et_FirstNamePunchAcnt));
		assertEquals("05/20/1990", text(form, R.id.LoginHome_et_Birthdate));

		form.findViewById(R.id.LoginHome_btn_SignUp).performClick();
		assertEquals(form.getString(R.string.info_text_enterallfld), latestDialogMessage());
		fill(form, R.id.LoginHome_et_LastNamePunchAcnt, "Sarkisian");
		fill(form, R.id.edit_zip, "75201");
		form.findViewById(R.id.LoginHome_btn_SignUp).performClick();
		// The wait compares the message text, so the all-fields dialog shown just before is not
		// taken as success.
		idleUntil(dialogShown(form.getString(R.string.profile_updted)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent next = nextStarted(form);
		assertEquals(CustomInviteCodeActivity.class.getName(), target(next));
		assertEquals("Sarkisian", cher.lastName);
		assertEquals("75201", cher.zipCode);
		assertEquals("1990-05-20", cher.birthday);
		assertEquals("Sarkisian", GalberiaApplication.getAppliation().getCurrentUser().getLastName());
	}

	/**
	 * Fiona already has an e-mail account with 30 points. Facebook sign-in with the same e-mail
	 * lands on home, links fb-1002 to that account and issues a token the member holds. Exactly
	 * one member ends up with that Facebook id, so no second account is made.
	 */
	@Test
	public void facebookSignInOfAnExistingAccountGoesHome() {
		server.addUser("fiona@example.com", "Password1", "Fiona", "Walsh", 30);
		FacebookStandIn.signInAs("fb-1002", "Fiona", "Walsh", "fiona@example.com", null);
		Activity home = guestHome();
		home.findViewById(R.id.HomeScreen_B_LogIn).performClick();
		Activity login = open(nextStarted(home)).get();
		login.findViewById(R.id.llBtns).performClick();
		facebookLogin(login);

		Intent next = nextStarted(login);
		assertEquals(CustomHomeActivity.class.getName(), target(next));
		assertTrue(login.isFinishing());
		User user = GalberiaApplication.getAppliation().getCurrentUser();
		assertEquals("fiona@example.com", user.getEmailId());
		Member fiona = server.getUser("fiona@example.com");
		assertEquals("fb-1002", fiona.fbUid);
		assertTrue(fiona.authTokens.contains(user.getAuthToken()));
		assertEquals(1, server.getUsers().stream().filter(m -> "fb-1002".equals(m.fbUid)).count());
	}

	/**
	 * Ivy's referral code appears in the invite sentence and, padded with one space on each side,
	 * in the code view. Sharing picks item 0 of the share popup, the Facebook item while sharing
	 * is on. The shared link is the card's marketing_link, and the quote is the invite text, a
	 * newline and that link.
	 */
	@Test
	public void inviteFriendsShowsTheReferralCodeAndSharesItOnFacebook() {
		server.addUser("ivy@example.com", "Password1", "Ivy", "Nguyen", 0);
		String code = server.getUser("ivy@example.com").referralCode;
		FacebookStandIn.signInAs("fb-1003", "Ivy", "Nguyen", "ivy@example.com", null);
		Activity invite = inviteScreen("ivy@example.com");

		assertEquals("Sign up for Pie Five Rewards and enter my invite code " + code + " to get started.",
				text(invite, R.id.InviteFrndDiscText));
		assertEquals(" " + code + " ", text(invite, R.id.InviteFrndInviteCode));
		invite.findViewById(R.id.InviteFrndShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The Facebook success toast is the sign that the share has finished.
		idleUntil(() -> invite.getString(R.string.fb_share_success).equals(ShadowToast.getTextOfLatestToast()));

		ShareLinkContent shared = (ShareLinkContent) FacebookStandIn.getLastSharedContent();
		assertEquals(server.getCard().get("marketing_link").getAsString(), shared.getContentUrl().toString());
		assertEquals(text(invite, R.id.InviteFrndDiscText) + "\n" + shared.getContentUrl(), shared.getQuote());
	}

	/**
	 * After a first visit the feedback screen starts the social pages screen, where Instagram is
	 * hidden. Facebook goes through an intent with the app's social sites action, whose screen
	 * opens the card's fb_page and finishes. Twitter opens a screen that starts a view intent for
	 * the fixed Twitter page.
	 */
	@Test
	public void socialPagesScreenAfterTheFirstVisitOpensTheFacebookAndTwitterPages() {
		server.addUser("sol@example.com", "Password1", "Sol", "Ray", 0);
		Activity feedback = feedbackAfterAVisit("sol@example.com");
		Intent like = nextStarted(feedback);
		assertEquals(GetSocialActivity.class.getName(), target(like));
		Activity social = open(like).get();
		assertEquals(View.GONE, social.findViewById(R.id.btn_instagram).getVisibility());

		social.findViewById(R.id.btn_fb).performClick();
		Intent site = nextStarted(social);
		assertEquals(social.getString(R.string.INTENT_SOCIAL_SITES_INTEGRATION), site.getAction());
		Activity opener = open(site).get();
		assertEquals(server.getCard().get("fb_page").getAsString(), nextStarted(opener).getDataString());
		assertTrue(opener.isFinishing());

		social.findViewById(R.id.btn_twitter).performClick();
		Activity twitter = open(nextStarted(social)).get();
		Intent page = nextStarted(twitter);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://twitter.com/PieFiveRewards", page.getDataString());
	}

	/**
	 * Each share runs through facebookLogin and returns the last recorded POST. A plain message
	 * posts to /me/feed with the marketing link and the publish_actions permission. A photo posts
	 * to me/photos and a video to me/videos, each carrying the message plus the footer as caption
	 * or description. The file is passed as a ParcelFileDescriptor, and a video is keyed by its
	 * own file name.
	 */
	@Test
	public void sharingALinkAPhotoAndAVideoPostsThemAndReturnsThePostIds() throws Exception {
		server.addUser("lin@example.com", "Password1", "Lin", "Park", 0);
		FacebookStandIn.signInAs("fb-1005", "Lin", "Park", "lin@example.com", null);
		Activity home = signedInHome("lin@example.com");
		String link = server.getCard().get("marketing_link").getAsString();
		// The footer added to media posts. For "My slice" the caption is "My slice", a newline,
		// the str_fb_msg text, a space, and then the link.
		String footer = "\n" + home.getString(R.string.str_fb_msg) + " " + link;

		GraphRequest post = share(home, "Best pie in town", null);
		assertEquals("/me/feed", post.getGraphPath());
		assertEquals("Best pie in town", post.getParameters().getString("message"));
		assertEquals(link, post.getParameters().getString("link"));
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));

		post = share(home, "My slice", media("images/slice.jpg"));
		assertEquals("me/photos", post.getGraphPath());
		assertEquals("My slice" + footer, post.getParameters().getString("caption"));
		assertTrue(post.getParameters().get("picture") instanceof ParcelFileDescriptor);

		post = share(home, "Watch this", media("VID_0001.mp4"));
		assertEquals("me/videos", post.getGraphPath());
		assertEquals("Watch this" + footer, post.getParameters().getString("description"));
		assertTrue(post.getParameters().get("VID_0001.mp4") instanceof ParcelFileDescriptor);
	}

	/**
	 * A 12.0 POS transaction completes the first challenge. The grid lists three challenges, and
	 * the second is worth 25 points. Opening the second shows it not completed with the share
	 * button invisible, and back does not finish the screen. Sharing the first, completed
	 * challenge posts to me/feed with the badge sentence and the completed icon as picture, then
	 * shows a toast and hides the popup.
	 */
	@Test
	public void challengesShowTheirDetailsAndACompletedOneIsSharedOnFacebook() {
		server.addUser("cat@example.com", "Password1", "Cat", "Allen", 0);
		server.addPosTransaction("cat@example.com", 12.0, "101");
		FacebookStandIn.signInAs("fb-1006", "Cat", "Allen", "cat@example.com", null);
		signedInHome("cat@example.com");
		final ChallengesActivity challenges = Robolectric.buildActivity(ChallengesActivity.class).setup().get();
		final GridView grid = challenges.findViewById(R.id.iv_challenges_list);
		// The grid is checked only once its first item exists and the current card reports the
		// first challenge as completed.
		idleUntil(() -> grid.getAdapter().getItem(0) != null
				&& GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(0).isCompleted());
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("+25 points", text(grid.getAdapter().getView(1, null, grid), R.id.iv_challenge_points));

		// With a null view, performItemClick selects by position: 1 is the challenge not yet
		// completed, 0 the completed one.
		grid.performItemClick(null, 1, 1);
		assertEquals("Visit five times", text(challenges, R.id.challenge_description));
		assertEquals(challenges.getString(R.string.str_challenge_not_completed), text(challenges, R.id.challenge_completion));
		assertEquals(View.INVISIBLE, challenges.findViewById(R.id.challenge_fb_share).getVisibility());
		challenges.onBackPressed();
		assertFalse(challenges.isFinishing());

		grid.performItemClick(null, 0, 0);
		assertEquals(challenges.getString(R.string.str_challenge_completed), text(challenges, R.id.challenge_completion));
		challenges.findViewById(R.id.challenge_fb_share).performClick();
		// The share button starts the Facebook screen for a result, and facebookLogin runs it and
		// returns its result to the challenges screen.
		facebookLogin(challenges);
		GraphRequest post = lastPost();
		assertEquals("me/feed", post.getGraphPath());
		assertEquals("I just earned the First Slice badge at Pie Five!", post.getParameters().getString("message"));
		assertEquals(GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(0).getIconCompletedUrl(),
				post.getParameters().getString("picture"));
		assertEquals(challenges.getString(R.string.str_badge_posted_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, challenges.findViewById(R.id.challenges_popup).getVisibility());
	}

	// ---------------------------------------------------------------------------------- rules

	@Test
	public void facebookSignUpOfAnUnverifiedAccountAsksForTheCode() {
		// No account exists for this e-mail, and new sign-ups need verification by default, so
		// Facebook sign-up goes to the code screen. A code has been issued, and the Facebook id is
		// already on the member.
		FacebookStandIn.signInAs("fb-1007", "Pat", "Pending", "pending@example.com", null);
		Activity home = guestHome();
		home.findViewById(R.id.llBtns).performClick();
		facebookLogin(home);

		Intent next = nextStarted(home);
		assertEquals(VerificationCodeActivity.class.getName(), target(next));
		assertNotNull(server.getVerificationCode("pending@example.com"));
		assertEquals("fb-1007", server.getUser("pending@example.com").fbUid);
	}

	/**
	 * The Facebook last name "Maria Lopez" is not empty, so the profile form is skipped and the
	 * new account goes straight to the invite code screen. The server keeps "Ana" as first name
	 * and only "Maria" as last name.
	 */
	@Test
	public void aFullFacebookNameSkipsTheProfileFormAndANewAccountGetsTheInviteCode() {
		FacebookStandIn.signInAs("fb-1008", "Ana", "Maria Lopez", "ana.lopez@example.com", null);
		Activity home = guestHome();
		home.findViewById(R.id.llBtns).performClick();
		facebookLogin(home);

		Intent next = nextStarted(home);
		assertEquals(CustomInviteCodeActivity.class.getName(), target(next));
		Member ana = server.getUser("ana.lopez@example.com");
		assertEquals("Ana", ana.firstName);
		assertEquals("Maria", ana.lastName);
	}

	/**
	 * There is no FacebookStandIn.signInAs after the reset, and the Facebook screen ends with
	 * RESULT_CANCELED. The home starts nothing more, nobody is signed in, and no sign-up request
	 * reaches the server.
	 */
	@Test
	public void aCancelledFacebookLoginMakesNoAccount() {
		Activity home = guestHome();
		server.clearRequestLog();
		home.findViewById(R.id.llBtns).performClick();
		FacebookActivity facebook = facebookLogin(home);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(GalberiaApplication.getAppliation().getCurrentUser());
		assertFalse(server.getRequestLog().toString(), server.getRequestLog().contains("POST /api/v1/users/sign_up"));
	}

	/**
	 * Each bad value is entered while the other fields are valid, so each click shows only that
	 * field's message. "B0b!" is a bad first name, "bo@example" a bad e-mail and the five-digit
	 * "21455" a bad phone. No request may be sent, and the server's last name must not become
	 * Diaz.
	 */
	@Test
	public void profileCompletionRefusesBadNamesEmailAndPhone() {
		FacebookStandIn.signInAs("fb-1009", "Bo", "", "bo@example.com", null);
		Activity home = guestHome();
		home.findViewById(R.id.llBtns).performClick();
		facebookLogin(home);
		Activity form = open(nextStarted(home)).get();
		fill(form, R.id.LoginHome_et_LastNamePunchAcnt, "Diaz");
		server.clearRequestLog();

		fill(form, R.id.LoginHome_et_FirstNamePunchAcnt, "B0b!");
		form.findViewById(R.id.LoginHome_btn_SignUp).performClick();
		assertEquals(form.getString(R.string.str_error_validfield, form.getString(R.string.str_fname_hint)), latestDialogMessage());
		fill(form, R.id.LoginHome_et_FirstNamePunchAcnt, "Bo");
		fill(form, R.id.LoginHome_et_EmailPunchAcnt, "bo@example");
		form.findViewById(R.id.LoginHome_btn_SignUp).performClick();
		assertEquals(form.getString(R.string.str_error_email), latestDialogMessage());
		fill(form, R.id.LoginHome_et_EmailPunchAcnt, "bo@example.com");
		fill(form, R.id.LoginHome_et_phoneNumber, "21455");
		form.findViewById(R.id.LoginHome_btn_SignUp).performClick();
		assertEquals(form.getString(R.string.str_error_phone), latestDialogMessage());

		// The 300 ms wait lets a late request reach the log before the log is checked to be empty.
		idleFor(300);
		assertTrue(server.getRequestLog().toString(), server.getRequestLog().isEmpty());
		assertFalse("Diaz".equals(server.getUser("bo@example.com").lastName));
	}

	/**
	 * An empty invite text falls back to "Join me on Pie Five Rewards". Tapping the code copies it
	 * to the clipboard and swaps the hint for the copied message. With facebook_sharing off, the
	 * share popup has a single item, which opens the system chooser around an ACTION_SEND intent.
	 * That intent carries the text, a newline and the marketing link, and nothing is shared on
	 * Facebook.
	 */
	@Test
	public void withoutAnInviteTextOrFacebookSharingTheInviteUsesThePromoTitleAndOtherApps() {
		server.setCardSetting("share_invite_code_description", "");
		server.setCardSetting("facebook_sharing", false);
		server.addUser("max@example.com", "Password1", "Max", "Olsen", 0);
		String code = server.getUser("max@example.com").referralCode;
		Activity invite = inviteScreen("max@example.com");
		assertEquals("Join me on Pie Five Rewards", text(invite, R.id.InviteFrndDiscText));

		invite.findViewById(R.id.InviteFrndInviteCode).performClick();
		ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(invite.getString(R.string.str_copied_clipboard), text(invite, R.id.InviteFrndTapToCopy));

		invite.findViewById(R.id.InviteFrndShare).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, shadowOf(popup).getItems().length);
		shadowOf(popup).clickOnItem(0);
		// The chooser wraps the send intent in EXTRA_INTENT, so it is unwrapped before its action
		// and text are checked.
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Join me on Pie Five Rewards\n" + server.getCard().get("marketing_link").getAsString(),
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(FacebookStandIn.getLastSharedContent());
	}

	/**
	 * Sends InviteFbFriendsRequest directly with two friends parsed from JSON. The server stores
	 * one invitation per friend, in order, under fb_uid, first_name and last_name, and its answer
	 * mentions 2 invitations.
	 */
	@Test
	public void invitingFacebookFriendsRecordsThemOnTheStandIn() {
		server.addUser("hal@example.com", "Password1", "Hal", "Berg", 0);
		Activity invite = inviteScreen("hal@example.com");
		ArrayList<UserFilterList> friends = new ArrayList<UserFilterList>();
		friends.add(new Gson().fromJson("{\"fbid\":\"fb-77\",\"fname\":\"Tom\",\"lname\":\"Hale\"}", UserFilterList.class));
		friends.add(new Gson().fromJson("{\"fbid\":\"fb-78\",\"fname\":\"Uma\",\"lname\":\"Rey\"}", UserFilterList.class));
		// A one-element array lets the lambda store the answer, since a captured local must be
		// effectively final.
		final String[] answer = new String[1];
		send(new InviteFbFriendsRequest(invite, friends, r -> answer[0] = r, null, "1"));
		idleUntil(() -> answer[0] != null);

		List<Map<String, String>> invited = server.getUser("hal@example.com").invitations;
		assertEquals(2, invited.size());
		assertEquals("fb-78", invited.get(1).get("fb_uid"));
		assertEquals("Uma", invited.get(1).get("first_name"));
		assertEquals("Rey", invited.get(1).get("last_name"));
		assertTrue(answer[0], answer[0].contains("2 invitations"));
	}

	/**
	 * The photo share is built with EXTRA_Content_Type IMAGE, and the Facebook screen runs by
	 * itself until it finishes. The result is RESULT_OK with a post id, and the last POST went to
	 * me/photos.
	 */
	@Test
	public void aPhotoSharedBeforeThePublishPermissionIsPostedOnceItIsGranted() throws Exception {
		server.addUser("rae@example.com", "Password1", "Rae", "Stone", 0);
		FacebookStandIn.signInAs("fb-1012", "Rae", "Stone", "rae@example.com", null);
		Activity home = signedInHome("rae@example.com");
		Intent intent = shareIntent(home, "Lunch", media("images/lunch.jpg"))
				.putExtra("EXTRA_Content_Type", GalberiaFeedbackActivity.ContentType.IMAGE);
		final FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		idleUntil(facebook::isFinishing);
		// Exactly one POST among all recorded requests, so the photo is not posted twice.
		assertEquals(1, FacebookStandIn.getExecutedRequests().stream().filter(r -> r.getHttpMethod() == HttpMethod.POST).count());
		assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());
		assertEquals("me/photos", lastPost().getGraphPath());
		assertNotNull(shadowOf(facebook).getResultIntent().getStringExtra(home.getString(R.string.facebook_post_id)));
	}

	/**
	 * Links Facebook to Kim's e-mail account through UpdateUserForFacebookRequest with the app's
	 * auth token. The server stores the Facebook id, the token and a secondary e-mail, while the
	 * returned user keeps the account's primary address.
	 */
	@Test
	public void linkingFacebookToAnEmailAccountKeepsTheFacebookIdentityOnIt() {
		server.addUser("kim@example.com", "Password1", "Kim", "Ortiz", 0);
		Activity home = signedInHome("kim@example.com");
		final User[] linked = new User[1];
		send(new UpdateUserForFacebookRequest<User>(home, GalberiaApplication.getAppliation().getAuthToken(), null,
				"kim.fb@example.com", "standin-token-fb-1013-1", "fb-1013", r -> linked[0] = r, null, "3"));
		idleUntil(() -> linked[0] != null);

		Member kim = server.getUser("kim@example.com");
		assertEquals("fb-1013", kim.fbUid);
		assertEquals("standin-token-fb-1013-1", kim.fbAccessToken);
		assertEquals("kim.fb@example.com", kim.secondaryEmail);
		assertEquals("kim@example.com", linked[0].getEmailId());
	}

	/**
	 * Gus starts with 300 points. The level list marks index 1 achieved and index 2 not, so 300
	 * reaches the second level but not the third. The slice achievement with score 480 is kept on
	 * the member.
	 */
	@Test
	public void gameLevelsFollowLifetimePointsAndAchievementsAreKept() {
		server.addUser("gus@example.com", "Password1", "Gus", "Lee", 300);
		Activity home = signedInHome("gus@example.com");
		final JsonArray[] levels = new JsonArray[1];
		send(new GameLevelRequest<JsonArray>(home, false, JsonArray.class, r -> levels[0] = r, null,
				Request.Priority.NORMAL, "1"));
		final String[] saved = new String[1];
		send(new GameAchievementRequest<String>(home, "slice", "2", "level", "480",
				GalberiaApplication.getAppliation().getAuthToken(), r -> saved[0] = r, null, "2"));
		// Both requests are queued before the wait, so they may answer in either order, and the
		// wait ends only when both have answered.
		idleUntil(() -> levels[0] != null && saved[0] != null);

		assertTrue(((JsonObject) levels[0].get(1)).get("achieved").getAsBoolean());
		assertFalse(((JsonObject) levels[0].get(2)).get("achieved").getAsBoolean());
		Member.Achievement achievement = server.getUser("gus@example.com").achievements.get(0);
		assertEquals("slice", achievement.game);
		assertEquals("480", achievement.score);
	}

	// ---------------------------------------------------------------------------------- helpers

	/** From the launcher: tutorial skipped, the guest home. */
	private static Activity guestHome() {
		TutorialActivity tutorial = (TutorialActivity) open(launch(launcherIntent())).get();
		tutorial.skipButton.performClick();
		Activity home = open(nextStarted(tutorial)).get();
		// Every intent the home started, the migration offer among them, is dropped, so later
		// nextStarted calls see only what the test's own clicks start.
		forgetStarted(home);
		return home;
	}

	/** From the launcher with the member signed in, the home screen. */
	private static Activity signedInHome(String email) {
		saveSignedInUser(email);
		Activity home = open(launch(launcherIntent())).get();
		forgetStarted(home);
		return home;
	}

	/** From the launcher with the member signed in, the invite screen the "invite_friends" link opens. */
	private static Activity inviteScreen(String email) {
		saveSignedInUser(email);
		Context app = RuntimeEnvironment.getApplication();
		// The launcher intent carries the deep-link flag and the invite_friends link, and the home
		// then starts the invite screen among its other intents.
		Intent start = launcherIntent().putExtra(app.getString(R.string.str_from_deep_linking), true)
				.putExtra(app.getString(R.string.link_str), app.getString(R.string.invite_friends));
		Activity home = open(launch(start)).get();
		// Started intents are drained in order until one has the invite friends action. The others
		// are discarded, and the test fails if none matches.
		for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null;) {
			if (app.getString(R.string.INTENT_INVITE_FRIENDS).equals(i.getAction())) {
				assertEquals(CustomInviteFriendsActivity.class.getName(), target(i));
				return open(i).get();
			}
		}
		throw new AssertionError("the invite screen was not opened");
	}

	/**
	 * From the launcher with the member signed in: the code screen's scan reads a till receipt (the camera's
	 * answer is handed back), the check-in runs, and the check-in details' next button opens feedback.
	 */
	private static Activity feedbackAfterAVisit(String email) {
		Activity home = signedInHome(email);
		home.findViewById(R.id.HomeScreen_B_GalberiaEarn).performClick();
		Activity code = open(nextStarted(home)).get();
		forgetStarted(code);
		code.findViewById(R.id.button_scanner).performClick();
		// The scanner is started for a result, and the same intent also sits in the plain started
		// list. It is removed there so the next nextStarted sees the screen opened after the scan.
		ShadowActivity.IntentForResult scan = shadowOf(code).getNextStartedActivityForResult();
		assertEquals(scan.intent, shadowOf(code).getNextStartedActivity());
		// The scanner's answer is handed back through receiveResult with SCAN_RESULT set, and this
		// runs the check-in.
		shadowOf(code).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "100200300400"));
		Activity animation = open(nextStarted(code)).get();
		final Activity details = open(nextStarted(animation)).get();
		// Filled reward points are the sign that the check-in answer has arrived.
		idleUntil(() -> !text(details, R.id.txtTotalRewardPoints).isEmpty());
		details.findViewById(R.id.btnMoveNext).performClick();
		Intent feedback = nextStarted(details);
		// EXTRA_Is_First_Galberia must be true here, since the social pages test depends on this
		// being the first visit.
		assertTrue(feedback.getBooleanExtra("EXTRA_Is_First_Galberia", false));
		return open(feedback).get();
	}

	/**
	 * Runs the Facebook screen the caller just started for a result (login through the stand-in, then its
	 * graph calls) until it finishes, and hands its result back to the caller.
	 */
	private static FacebookActivity facebookLogin(Activity caller) {
		// The caller must have started a FacebookActivity for a result. The same intent is also
		// taken off the plain started list so it does not reach the next nextStarted.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(request.intent, shadowOf(caller).getNextStartedActivity());
		final FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, request.intent).setup().get();
		idleUntil(facebook::isFinishing);
		// The Facebook screen is built apart from the caller, so its result is delivered through
		// receiveResult.
		shadowOf(caller).receiveResult(request.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		return facebook;
	}

	/** Starts the Facebook screen from the caller to post the message and media, and returns the post it made. */
	private static GraphRequest share(Activity caller, String message, Uri media) {
		// Request code 77 is never checked, because the result is read from the Facebook screen's
		// shadow.
		caller.startActivityForResult(shareIntent(caller, message, media), 77);
		FacebookActivity facebook = facebookLogin(caller);
		assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());
		GraphRequest post = lastPost();
		String postId = shadowOf(facebook).getResultIntent().getStringExtra(caller.getString(R.string.facebook_post_id));
		// The returned post id must start with "fb-", and the id itself is the failure message
		// when it does not.
		assertTrue(postId, postId.startsWith("fb-"));
		return post;
	}

	private static Intent shareIntent(Activity caller, String message, Uri media) {
		Intent intent = new Intent(caller, FacebookActivity.class);
		intent.putExtra("Facebook_ShareMessage", message);
		intent.putExtra("EXTRA_CardAccount", GalberiaApplication.getAppliation().getCurrentCard());
		// Without media the intent has no EXTRA_Media_Uri, and the plain link post depends on
		// that.
		if (media != null) {
			intent.putExtra("EXTRA_Media_Uri", media);
		}
		return intent;
	}

	/** A picture or video file the user picked, under the app's files. */
	private static Uri media(String name) throws Exception {
		// Writes a three-byte file under the app's files folder. Parent folders such as images are
		// created first, so a nested name works.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return Uri.fromFile(file);
	}

	/**
	 * Scans every request FacebookStandIn recorded and keeps the newest POST, failing the test
	 * when nothing was posted.
	 */
	private static GraphRequest lastPost() {
		GraphRequest last = null;
		for (GraphRequest r : FacebookStandIn.getExecutedRequests()) {
			if (r.getHttpMethod() == HttpMethod.POST) {
				last = r;
			}
		}
		assertNotNull("nothing was posted", last);
		return last;
	}

	private static void send(Request<?> request) {
		MyVolley.getRequestQueue().add(request);
	}

	/**
	 * Each call to getNextStartedActivity removes one intent, so the loop body stays empty until
	 * the list is drained.
	 */
	private static void forgetStarted(Activity activity) {
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	/**
	 * Reads a text view inside another view, as with the grid's item views.
	 */
	private static String text(View view, int id) {
		return text(view.findViewById(id));
	}

	/**
	 * String.valueOf turns a null text into "null" instead of throwing.
	 */
	private static String text(View view) {
		return String.valueOf(((TextView) view).getText());
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Matches on the wanted message, so a dialog already showing that message ends the wait at
	 * once.
	 */
	private static Callable<Boolean> dialogShown(final String message) {
		return () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		};
	}

	private static String latestDialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		return String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Polls until ms milliseconds of wall-clock time have passed, giving late requests time to
	 * show up before an absence is checked.
	 */
	private static void idleFor(long ms) {
		final long end = System.currentTimeMillis() + ms;
		idleUntil(() -> System.currentTimeMillis() > end);
	}
}
