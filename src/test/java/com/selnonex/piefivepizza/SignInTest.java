/*
 * Drives the sign-up, sign-in, code, invite and passcode screens under Robolectric, then checks
 * both the next screen started and the member record that the inherited server field holds. Most
 * tests start from the launcher, skip the tutorial and reach the login screen from the guest home.
 * Each later screen is opened from the intent the previous one started, so the order of
 * nextStarted calls matters. Network answers are awaited by polling with idleUntil on dialogs, on
 * finishing activities, or on the Answer and SignUpOutcome listeners. Server switches and the
 * Facebook sign-in are put back in finally blocks so later tests see the defaults.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookStandIn;
import com.galberia.AuthenticationActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.base.GalberiaLoginActivity;
import com.galberia.models.User;
import com.galberia.requests.LoginGalberiaRequestRefersh;
import com.galberia.requests.PasscodeForgotRequest;
import com.galberia.requests.PasscodeGenerateRequest;
import com.galberia.utilities.GalberiaLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.Member;

/**
 * Sign-up, sign-in, forgotten password and passcode, code verification, invite code, the migration offer and the
 * library's own sign-in screens, from the app's start against the stand-in; then the rules they rest on.
 */
public class SignInTest extends AppTestBase {

	/**
	 * Fills the five sign-up fields on the login screen reached through the home's sign-up button.
	 * The code screen opens with type "signup", and the new member is read back by the e-mail
	 * address. The account starts unverified with exactly one verification message sent. The app's
	 * current user already holds the new address before any code is entered.
	 */
	@Test
	public void signUpFromHomeCreatesTheAccountAndAsksForTheCode() {
		Activity login = loginScreen(R.id.HomeScreen_B_SignUp);
		fill(login, R.id.LoginHome_et_FirstNamePunchAcnt, "Ann");
		fill(login, R.id.LoginHome_et_LastNamePunchAcnt, "Lee");
		fill(login, R.id.LoginHome_et_EmailPunchAcnt, "ann.lee@signin.example.com");
		fill(login, R.id.LoginHome_et_Password, "secret1");
		fill(login, R.id.edit_zip, "30301");
		login.findViewById(R.id.LoginHome_btn_SignUp).performClick();

		Intent next = nextStarted(login);
		assertEquals(VerificationCodeActivity.class.getName(), target(next));
		assertEquals("signup", next.getStringExtra("type"));
		Member ann = server.getUser("ann.lee@signin.example.com");
		assertEquals("Lee", ann.lastName);
		assertEquals("30301", ann.zipCode);
		assertFalse(ann.verified);
		assertEquals(1, ann.verificationMessagesSent);
		assertEquals("ann.lee@signin.example.com", GalberiaApplication.getAppliation().getCurrentUser().getEmailId());
	}

	/**
	 * Checks the order of the form's own checks. With the e-mail left empty, the all-fields
	 * message comes first. Only after an e-mail is typed is "ann.lee@example" refused with the
	 * e-mail error.
	 */
	@Test
	public void signUpWithABadEmailShowsTheMessageAndSendsNothing() {
		Activity login = loginScreen(R.id.HomeScreen_B_SignUp);
		fill(login, R.id.LoginHome_et_FirstNamePunchAcnt, "Ann");
		fill(login, R.id.LoginHome_et_LastNamePunchAcnt, "Lee");
		fill(login, R.id.LoginHome_et_Password, "secret1");
		// The log is cleared here so the final check sees only what the two clicks below might
		// send.
		server.clearRequestLog();

		login.findViewById(R.id.LoginHome_btn_SignUp).performClick();
		assertEquals(login.getString(R.string.info_text_enterallfld), latestDialogMessage());
		fill(login, R.id.LoginHome_et_EmailPunchAcnt, "ann.lee@example");
		login.findViewById(R.id.LoginHome_btn_SignUp).performClick();
		assertEquals(login.getString(R.string.str_error_email), latestDialogMessage());

		// The thing checked is an absence, so a fixed 300 ms wait is used instead of a condition:
		// a sign_up request sent late would still be in the log.
		idleFor(300);
		assertFalse(server.getRequestLog().toString(), server.getRequestLog().toString().contains("sign_up"));
		assertEquals(null, server.getUser("ann.lee@example"));
	}

	/**
	 * The e-mail is typed in mixed case while the member was added in lower case, so the match
	 * must ignore case. On success the login screen finishes and home opens. The token the app
	 * keeps must be one of the tokens the server issued to that member.
	 */
	@Test
	public void signInWithTheRightPasswordReachesTheSignedInHome() {
		server.addUser("sam@signin.example.com", "secret1", "Sam", "Stone", 0);
		Activity login = loginScreen(R.id.HomeScreen_B_LogIn);
		fill(login, R.id.LoginHome_et_EmailGalberiaSignIn, "Sam@Signin.Example.com");
		fill(login, R.id.LoginHome_et_PasswordGalberiaSignIn, "secret1");
		login.findViewById(R.id.LoginHome_btn_SignIn).performClick();

		Intent next = nextStarted(login);
		assertEquals(CustomHomeActivity.class.getName(), target(next));
		assertTrue(login.isFinishing());
		User user = GalberiaApplication.getAppliation().getCurrentUser();
		assertEquals("sam@signin.example.com", user.getEmailId());
		assertTrue(server.getUser("sam@signin.example.com").authTokens.contains(user.getAuthToken()));
	}

	/**
	 * The dialog must show the server's own refusal text word for word. The login screen stays
	 * open and no current user is kept.
	 */
	@Test
	public void signInWithAWrongPasswordShowsTheServersError() {
		Activity login = loginScreen(R.id.HomeScreen_B_LogIn);
		fill(login, R.id.LoginHome_et_EmailGalberiaSignIn, "john@example.com");
		fill(login, R.id.LoginHome_et_PasswordGalberiaSignIn, "wrong-one");
		login.findViewById(R.id.LoginHome_btn_SignIn).performClick();

		// dialogShown records the latest dialog when it is called, so the wait ends only on a
		// newer dialog that is showing.
		idleUntil(dialogShown());
		assertEquals("Invalid email or password.", latestDialogMessage());
		assertFalse(login.isFinishing());
		assertEquals(null, GalberiaApplication.getAppliation().getCurrentUser());
	}

	/**
	 * Forgot-password takes the address from the sign-in e-mail field, and last() reads the newest
	 * request the server recorded.
	 */
	@Test
	public void forgotPasswordIsRecordedAndTheServersAnswerShown() {
		Activity login = loginScreen(R.id.HomeScreen_B_LogIn);
		fill(login, R.id.LoginHome_et_EmailGalberiaSignIn, "john@example.com");
		login.findViewById(R.id.LoginHome_btn_ForgotPassword).performClick();

		idleUntil(dialogShown());
		assertEquals("Password reset instructions have been sent to john@example.com.", latestDialogMessage());
		assertEquals("john@example.com", last(server.getForgotPasswordRequests()).email);
	}

	/**
	 * Kim is made unverified through server.withLock before signing in, so the correct password
	 * leads to the code screen instead of home.
	 */
	@Test
	public void theIssuedCodeVerifiesTheUserAndAWrongOneIsRefused() {
		final Member kim = server.addUser("kim@signin.example.com", "secret1", "Kim", "Park", 0);
		server.withLock(new Runnable() {
			@Override
			public void run() {
				kim.verified = false;
			}
		});
		Activity login = loginScreen(R.id.HomeScreen_B_LogIn);
		fill(login, R.id.LoginHome_et_EmailGalberiaSignIn, "kim@signin.example.com");
		fill(login, R.id.LoginHome_et_PasswordGalberiaSignIn, "secret1");
		login.findViewById(R.id.LoginHome_btn_SignIn).performClick();
		Intent verify = nextStarted(login);
		assertEquals(VerificationCodeActivity.class.getName(), target(verify));
		Activity code = open(verify).get();

		String issued = server.getVerificationCode("kim@signin.example.com");
		// The wrong code always differs from the issued one: "000000", or "111111" when "000000"
		// happens to be the code issued.
		fill(code, R.id.pinView, issued.equals("000000") ? "111111" : "000000");
		code.findViewById(R.id.btn_verify).performClick();
		idleUntil(dialogShown());
		assertEquals("The verification code is invalid.", latestDialogMessage());
		// A refused code must leave the member unverified.
		assertFalse(kim.verified);

		// The same code screen then takes the issued code. Success opens home, marks Kim verified
		// and sets the current user's verification mode to null.
		fill(code, R.id.pinView, issued);
		code.findViewById(R.id.btn_verify).performClick();
		Intent home = nextStarted(code);
		assertEquals(CustomHomeActivity.class.getName(), target(home));
		assertTrue(kim.verified);
		assertEquals(null, GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode());
	}

	/**
	 * A guest's home starts the migration offer by itself, so that intent is read from the home's
	 * shadow with no click. The confirm screen after the migration form shows the e-mail in a
	 * disabled field, so only the password is typed there. The resulting member holds the phone
	 * and zip from the migration form and has one verification message sent.
	 */
	@Test
	public void aMigratingMemberConfirmsTheDetailsAndIsSentToVerification() {
		Activity home = guestHome();
		Intent offer = shadowOf(home).getNextStartedActivity();
		assertEquals(MigrationActivity.class.getName(), target(offer));
		Activity migration = open(offer).get();
		fill(migration, R.id.migration_et_first_name, "Lou");
		fill(migration, R.id.migration_et_last_name, "Reed");
		fill(migration, R.id.migration_et_email, "lou@signin.example.com");
		fill(migration, R.id.migration_et_phone, "4045550199");
		fill(migration, R.id.migration_et_zip, "30303");
		migration.findViewById(R.id.migration_btn_continue).performClick();

		Activity confirm = open(nextStarted(migration)).get();
		assertEquals("lou@signin.example.com", text(confirm, R.id.LoginHome_et_EmailPunchAcnt));
		// The address carried over from migration cannot be edited on the confirm screen.
		assertFalse(confirm.findViewById(R.id.LoginHome_et_EmailPunchAcnt).isEnabled());
		fill(confirm, R.id.LoginHome_et_Password, "secret1");
		confirm.findViewById(R.id.LoginHome_btn_SignUp).performClick();

		Intent verify = nextStarted(confirm);
		assertEquals(VerificationCodeActivity.class.getName(), target(verify));
		Member lou = server.getUser("lou@signin.example.com");
		assertEquals("Reed", lou.lastName);
		assertEquals("4045550199", lou.phone);
		assertEquals("30303", lou.zipCode);
		assertEquals(1, lou.verificationMessagesSent);
	}

	/**
	 * Verification is off for this sign-up, so the invite screen follows. A wrong code shows the
	 * server's refusal, and dismissing it keeps the screen open for another try. The referrer's
	 * own referral code is then accepted, the success dialog's positive button leads home, and the
	 * referrer's balance goes from 0 to 20.
	 */
	@Test
	public void inviteCodeAfterSignUpRefusesAWrongCodeThenCreditsTheReferrerAndGoesHome() {
		Member referrer = server.addUser("ref@signin.example.com", "secret1", "Ray", "Ref", 0);
		Activity invite = signedUpWithoutVerification("ivy@signin.example.com");
		fill(invite, R.id.edittext_invite_code, "NOPE42");
		invite.findViewById(R.id.btn_submit).performClick();
		idleUntil(dialogShown());
		assertEquals("Invite code is invalid", latestDialogMessage());
		// The screen must not finish on this dismissal, because the second attempt runs on the
		// same activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(invite.isFinishing());

		fill(invite, R.id.edittext_invite_code, referrer.referralCode);
		invite.findViewById(R.id.btn_submit).performClick();
		idleUntil(dialogShown());
		assertEquals(invite.getString(R.string.str_invite_code_success), latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(CustomHomeActivity.class.getName(), target(nextStarted(invite)));
		assertEquals(20, server.getUser("ref@signin.example.com").pointsBalance);
	}

	/**
	 * Skip leaves the invite screen for home without sending a code and finishes the screen.
	 */
	@Test
	public void skippingTheInviteCodeGoesHome() {
		Activity invite = signedUpWithoutVerification("skip@signin.example.com");
		invite.findViewById(R.id.invite_code_btn_skip).performClick();
		assertEquals(CustomHomeActivity.class.getName(), target(nextStarted(invite)));
		assertTrue(invite.isFinishing());
	}

	/**
	 * Signed in as Pia through saveSignedInUser, the passcode calls are queued directly, one
	 * Answer per request so each outcome is read on its own. "4321" is stored. The two-digit "12"
	 * is refused with HTTP 422. The reset request is counted once on the member.
	 */
	@Test
	public void passcodeIsSavedAndItsResetRecordedForTheSignedInMember() {
		server.addUser("pia@signin.example.com", "secret1", "Pia", "Lund", 0);
		saveSignedInUser("pia@signin.example.com");
		// A plain activity built and set up by Robolectric serves as the screen the requests are
		// given.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Answer<String> saved = new Answer<String>();
		// The same Answer object is both the success and the error listener, so await and
		// awaitError can tell which one arrived.
		MyVolley.getRequestQueue().add(new PasscodeGenerateRequest(screen, "4321", saved, saved, now()));
		Answer<String> refused = new Answer<String>();
		MyVolley.getRequestQueue().add(new PasscodeGenerateRequest(screen, "12", refused, refused, now()));
		Answer<String> reset = new Answer<String>();
		MyVolley.getRequestQueue().add(new PasscodeForgotRequest(screen, reset, reset, now()));

		assertTrue(saved.await().contains("Your passcode has been saved."));
		assertEquals(422, refused.awaitError().networkResponse.statusCode);
		assertTrue(reset.await().contains("Passcode reset instructions have been sent to pia@signin.example.com."));
		Member pia = server.getUser("pia@signin.example.com");
		assertEquals("4321", pia.passcode);
		assertEquals(1, pia.passcodeResetRequests);
	}

	/**
	 * GalberiaLoginActivity is started for a result from a plain caller, and the user signs in
	 * through Facebook. The screen ends with RESULT_OK and an EXTRA_Intent_From_Invite_Code flag
	 * of true. The server links fb-301 to the e-mail, and the app's current user is that address.
	 * FacebookStandIn.reset runs in finally so a failed assertion does not carry the Facebook user
	 * into other tests.
	 */
	@Test
	public void theLibrarySignInScreenReturnsResultOkToItsCaller() {
		FacebookStandIn.signInAs("fb-301", "Fay", "Book", "fay@signin.example.com", "01/02/1990");
		try {
			launch(launcherIntent());
			Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
			// The result is read from the started screen's own shadow, so request code 10 is never
			// matched anywhere.
			caller.startActivityForResult(new Intent(caller, GalberiaLoginActivity.class), 10);
			Activity screen = open(shadowOf(caller).getNextStartedActivity()).get();
			signInWithFacebook(screen);

			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("EXTRA_Intent_From_Invite_Code", false));
			assertEquals("fb-301", server.getUser("fay@signin.example.com").fbUid);
			assertEquals("fay@signin.example.com", GalberiaApplication.getAppliation().getCurrentUser().getEmailId());
		} finally {
			FacebookStandIn.reset();
		}
	}

	/**
	 * AuthenticationActivity switches between home, sign-up and login panels in one activity.
	 * Create-account shows sign-up and hides login. Back returns to the home panel without
	 * finishing the activity. Abe already has an e-mail account, so the Facebook sign-in attaches
	 * fb-302 to it and ends with RESULT_OK.
	 */
	@Test
	public void theAuthenticationPanelsSwitchAndASignInReturnsResultOk() {
		server.addUser("abe@signin.example.com", "secret1", "Abe", "Cole", 0);
		FacebookStandIn.signInAs("fb-302", "Abe", "Cole", "abe@signin.example.com", "");
		try {
			launch(launcherIntent());
			Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
			caller.startActivityForResult(new Intent(caller, AuthenticationActivity.class), 10);
			AuthenticationActivity screen = (AuthenticationActivity) open(shadowOf(caller).getNextStartedActivity()).get();
			screen.findViewById(R.id.LoginHome_BTN_CreateAccount).performClick();
			assertEquals(View.VISIBLE, screen.findViewById(R.id.LoginSignup_VIEW_SignUp).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.LoginSignup_VIEW_Login).getVisibility());
			// Back from the sign-up panel must return to the home panel rather than close the
			// activity.
			screen.onBackPressed();
			assertEquals(View.VISIBLE, screen.findViewById(R.id.LoginSignup_VIEW_Home).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.LoginSignup_VIEW_SignUp).getVisibility());
			assertFalse(screen.isFinishing());

			signInWithFacebook(screen);
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			assertEquals("fb-302", server.getUser("abe@signin.example.com").fbUid);
			assertEquals("abe@signin.example.com", GalberiaApplication.getAppliation().getCurrentUser().getEmailId());
		} finally {
			FacebookStandIn.reset();
		}
	}

	// ---- rules the jobs rest on

	@Test
	public void theLibrarySignUpCallsSendEachValueUnderItsOwnKey() {
		// Calls the three GalberiaLogin sign-up forms in turn and waits for each through one
		// SignUpOutcome, which fails the test on any failure message. Each value must land on the
		// matching member field. "3/5" with year "1990" is stored as 1990-05-03, so the first
		// number is the day and the second the month. The migration form also marks the member as
		// migrated.
		launch(launcherIntent());
		// The outcome registers itself as the listener in its constructor, before the first
		// sign-up is sent.
		GalberiaLogin login = new GalberiaLogin(Robolectric.buildActivity(Activity.class).setup().get());
		SignUpOutcome outcome = new SignUpOutcome(login);
		login.performCustomerSignUp("Ada", "Lamb", "lib1@signin.example.com", "secret1");
		// Each await clears the stored user, so the next await waits for the next sign-up's own
		// answer.
		outcome.await();
		login.performCustomerSignUp("Bea", "Moor", "lib2@signin.example.com", "secret1", "3/5", "1990");
		outcome.await();
		login.performCustomerSignUpForMigration("Cal", "Nash", "lib3@signin.example.com", "secret1", "", "600600");
		outcome.await();

		Member ada = server.getUser("lib1@signin.example.com");
		assertEquals("Ada", ada.firstName);
		assertEquals("Lamb", ada.lastName);
		assertEquals("secret1", ada.password);
		assertEquals("Moor", server.getUser("lib2@signin.example.com").lastName);
		assertEquals("1990-05-03", server.getUser("lib2@signin.example.com").birthday);
		assertEquals("Nash", server.getUser("lib3@signin.example.com").lastName);
		assertTrue(server.getUser("lib3@signin.example.com").hasMigrated);
	}

	/**
	 * Signing up again with an existing address shows the server's "already taken" message. The
	 * member count stays the same, and the existing member keeps the last name Kent, not Person.
	 */
	@Test
	public void signUpWithATakenEmailShowsTheServersMessageAndCreatesNothing() {
		server.addUser("taken@signin.example.com", "secret1", "Tom", "Kent", 0);
		// Counting first proves nothing was added, whatever other members the server already
		// holds.
		int members = server.getUsers().size();
		Activity login = loginScreen(R.id.HomeScreen_B_SignUp);
		fill(login, R.id.LoginHome_et_FirstNamePunchAcnt, "Other");
		fill(login, R.id.LoginHome_et_LastNamePunchAcnt, "Person");
		fill(login, R.id.LoginHome_et_EmailPunchAcnt, "taken@signin.example.com");
		fill(login, R.id.LoginHome_et_Password, "secret1");
		login.findViewById(R.id.LoginHome_btn_SignUp).performClick();

		idleUntil(dialogShown());
		assertEquals("email has already been taken", latestDialogMessage());
		assertEquals(members, server.getUsers().size());
		assertEquals("Kent", server.getUser("taken@signin.example.com").lastName);
		assertFalse(login.isFinishing());
	}

	/**
	 * MembershipDetailsActivity is opened directly with the e-mail extra. With verification of new
	 * sign-ups off, the member is verified at once and goes to the invite code screen with
	 * fromMigration true. With it back on, the next member goes to the code screen with the e-mail
	 * passed along and one verification message sent.
	 */
	@Test
	public void afterSignUpAMemberWithoutACodeGoesToTheInviteCodeAndOneWithACodeToVerification() {
		launch(launcherIntent());
		// Turned off only for the first sign-up and restored in finally, so a failure there cannot
		// leave verification off for later tests.
		server.setVerifyNewSignups(false);
		Intent next;
		try {
			next = signUpOnMembershipDetails("mia@signin.example.com");
		} finally {
			server.setVerifyNewSignups(true);
		}
		assertEquals(CustomInviteCodeActivity.class.getName(), target(next));
		assertTrue(next.getBooleanExtra("fromMigration", false));
		assertTrue(server.getUser("mia@signin.example.com").verified);

		next = signUpOnMembershipDetails("max@signin.example.com");
		assertEquals(VerificationCodeActivity.class.getName(), target(next));
		assertEquals("max@signin.example.com", next.getStringExtra("email"));
		assertEquals(1, server.getUser("max@signin.example.com").verificationMessagesSent);
	}

	/**
	 * Tia's first name is changed on the server after the sign-in is saved, and the refresh
	 * request brings back "Tiana" while the auth token stays the same. After logout the same
	 * refresh is refused with 401, and the current user stays null.
	 */
	@Test
	public void laterCallsCarryTheTokenOfTheSignInAndAreRefusedWithoutOne() {
		final Member tia = server.addUser("tia@signin.example.com", "secret1", "Tia", "Ruiz", 0);
		String token = saveSignedInUser("tia@signin.example.com").getAuthToken();
		server.withLock(new Runnable() {
			@Override
			public void run() {
				tia.firstName = "Tiana";
			}
		});
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Answer<User> refresh = new Answer<User>();
		MyVolley.getRequestQueue().add(new LoginGalberiaRequestRefersh<User>(screen, refresh, refresh, User.LoginType.GALBERIA, now()));
		refresh.await();
		User current = GalberiaApplication.getAppliation().getCurrentUser();
		assertEquals("Tiana", current.getFirstName());
		assertEquals(token, current.getAuthToken());

		// Logout comes before the second refresh, so that refresh is sent without the signed-in
		// member.
		GalberiaApplication.getAppliation().logout(screen);
		Answer<User> guest = new Answer<User>();
		MyVolley.getRequestQueue().add(new LoginGalberiaRequestRefersh<User>(screen, guest, guest, User.LoginType.GALBERIA, now()));
		assertEquals(401, guest.awaitError().networkResponse.statusCode);
		assertEquals(null, GalberiaApplication.getAppliation().getCurrentUser());
	}

	// ---------------------------------------------------------------------------------------

	/** From the launcher: the tutorial skipped, the guest home. */
	private Activity guestHome() {
		TutorialActivity tutorial = (TutorialActivity) open(launch(launcherIntent())).get();
		// skipButton is a field of TutorialActivity, so it is clicked directly instead of being
		// found by id.
		tutorial.skipButton.performClick();
		return open(nextStarted(tutorial)).get();
	}

	/** The guest home's given button opens the login screen. */
	private Activity loginScreen(int homeButton) {
		Activity home = guestHome();
		shadowOf(home).getNextStartedActivity(); // the migration offer a guest gets
		home.findViewById(homeButton).performClick();
		Intent login = nextStarted(home);
		// Guards that the given home button led to the app's login subclass and not to another
		// screen.
		assertEquals(CustomGalberiaLoginActivity.class.getName(), target(login));
		return open(login).get();
	}

	/** Signs up from the home's sign-up pane while the stand-in needs no code: the invite code screen opens. */
	private Activity signedUpWithoutVerification(String email) {
		// Verification is switched off so sign-up goes straight to the invite code screen. It is
		// restored in finally even if an assertion fails.
		server.setVerifyNewSignups(false);
		try {
			Activity login = loginScreen(R.id.HomeScreen_B_SignUp);
			fill(login, R.id.LoginHome_et_FirstNamePunchAcnt, "Ivy");
			fill(login, R.id.LoginHome_et_LastNamePunchAcnt, "Green");
			fill(login, R.id.LoginHome_et_EmailPunchAcnt, email);
			fill(login, R.id.LoginHome_et_Password, "secret1");
			login.findViewById(R.id.LoginHome_btn_SignUp).performClick();
			Intent next = nextStarted(login);
			assertEquals(CustomInviteCodeActivity.class.getName(), target(next));
			Activity invite = open(next).get();
			shadowOf(invite).getNextStartedActivity(); // the favourite store screen it opens on top
			return invite;
		} finally {
			server.setVerifyNewSignups(true);
		}
	}

	/** Signs in through Facebook (the stand-in's user) on a library sign-in screen and waits for it to close. */
	private static void signInWithFacebook(final Activity screen) {
		// The Facebook button starts the Facebook screen, which is opened and left to run until it
		// finishes by itself.
		screen.findViewById(R.id.LoginHome_BTN_FBSignUp).performClick();
		Intent facebook = nextStarted(screen);
		final Activity fb = open(facebook).get();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return fb.isFinishing();
			}
		});
		// The two screens were built separately, so the Facebook screen's result code and intent
		// are handed to the sign-in screen through receiveResult. The sign-in screen then finishes
		// once it has handled them.
		shadowOf(screen).receiveResult(facebook, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	/** Signs up on the membership details form (opened with the e-mail, as its caller would) and returns the next screen. */
	private static Intent signUpOnMembershipDetails(String email) {
		// The e-mail arrives only as the "email" extra, so only the names and the password are
		// typed into the form.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembershipDetailsActivity.class).putExtra("email", email);
		Activity form = open(intent).get();
		fill(form, R.id.LoginHome_et_FirstNamePunchAcnt, "Mo");
		fill(form, R.id.LoginHome_et_LastNamePunchAcnt, "Dale");
		fill(form, R.id.LoginHome_et_Password, "secret1");
		form.findViewById(R.id.LoginHome_btn_SignUp).performClick();
		return nextStarted(form);
	}

	/**
	 * The current time in milliseconds as text, given as the last argument of each request this
	 * class builds directly.
	 */
	private static String now() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** The answer of one request. */
	private static class Answer<T> implements Response.Listener<T>, Response.ErrorListener {
		T body;
		VolleyError error;

		@Override
		public void onResponse(T response) {
			body = response;
		}

		@Override
		public void onErrorResponse(VolleyError e) {
			error = e;
		}

		private void waitForIt() {
			idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return body != null || error != null;
				}
			});
		}

		/**
		 * Fails the test if the request ended in an error, and otherwise returns the body.
		 */
		T await() {
			waitForIt();
			assertEquals(null, error);
			return body;
		}

		VolleyError awaitError() {
			waitForIt();
			// The body is put in the failure message, so an unexpected success shows what came
			// back.
			assertNotNull(String.valueOf(body), error);
			return error;
		}
	}

	/** Waits on each sign-up the library's login helper performs; each must succeed. */
	private static class SignUpOutcome implements GalberiaLogin.OnLoginPerformed {
		User user;
		String failure;

		/**
		 * The outcome must be built before the first sign-up call, since it becomes the helper's
		 * listener here.
		 */
		SignUpOutcome(GalberiaLogin login) {
			login.setOnLoginFinishListener(this);
		}

		@Override
		public void onLoginSuccess(User u) {
			user = u;
		}

		@Override
		public void onLoginFailure(String message) {
			failure = message;
		}

		void await() {
			idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return user != null || failure != null;
				}
			});
			assertEquals(null, failure);
			// Clearing user lets the same object wait on the next sign-up. failure is never
			// cleared, because any failure has already failed the test on the line above.
			user = null;
		}
	}

	/**
	 * An empty list throws, since the index becomes -1.
	 */
	private static <T> T last(java.util.List<T> list) {
		return list.get(list.size() - 1);
	}

	private static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The latest dialog is captured when the condition is built, so the condition turns true only
	 * for a later dialog that is showing.
	 */
	private static Callable<Boolean> dialogShown() {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != before && d.isShowing();
			}
		};
	}

	/**
	 * Fails when no dialog has ever been shown. String.valueOf turns a null message into the text
	 * "null" instead of throwing.
	 */
	private static String latestDialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		return String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Polls until the wall clock passes the end time. It is used to show that nothing happens
	 * within ms milliseconds, for example 300.
	 */
	private static void idleFor(long ms) {
		final long end = System.currentTimeMillis() + ms;
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}
}
