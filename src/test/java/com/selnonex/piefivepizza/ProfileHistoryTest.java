/*
 * Robolectric tests for the profile editing screens, the profile photo upload and the account
 * history list. Most tests save a member as signed in, launch the home screen and reach the screen
 * through its drawer, or by intent for the library's own edit screen. They then type into fields,
 * pick dates and tap update. Results are checked on both sides: dialog messages and views in the
 * app, and the Member record and request log on the server. idleUntil waits for work finishing
 * elsewhere, and awaitDialogMessage waits for a dialog other than the one already showing; card
 * settings a test changes are restored in finally, and member fields are set under the server's
 * lock.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galberia.EditProfileActivity;
import com.galberia.amazon.AmazonUploadService;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.DrawerRecord;
import com.galberia.models.RedeemInfo;
import com.galberia.models.User;
import com.galberia.services.JSONParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Member;

/** Edit profile (fields, dates, e-mail verification), the profile photo, and the account history. */
public class ProfileHistoryTest extends AppTestBase {

	// ---- edit profile

	@Test
	public void editedProfileGoesOutInOneUpdateAndComesBackOnTheUser() {
		server.addUser("edit-all@example.com", "secret-pass", "Ed", "Old", 0);
		// Opened through the home's drawer entry, with the member saved as signed in first.
		CustomEditProfileActivity screen = openEditProfile("edit-all@example.com");

		type(screen, R.id.editTxt_edit_FirstNamePunchAcnt, "Edwin");
		type(screen, R.id.editTxt_edit_LstNamePunchAcnt, "Newman");
		type(screen, R.id.editTxt_edit_PhonePunchAcnt, "9725550123");
		screen.findViewById(R.id.LoginHome_et_Birthdate).performClick();
		// DatePicker months count from zero, so (1985, 2, 7) is 7 March, shown as 3/7/1985 without
		// padding and sent as 1985-03-07; (2010, 5, 20) becomes 2010-06-20.
		pickDate(1985, 2, 7);
		screen.findViewById(R.id.LoginHome_et_Anniversarydate).performClick();
		pickDate(2010, 5, 20);
		assertEquals("3/7/1985", text(screen, R.id.LoginHome_et_Birthdate));
		screen.findViewById(R.id.btnUpdateUser).performClick();

		// Waits for a new dialog, because the update's answer comes after the request; confirming
		// that dialog finishes the screen.
		assertEquals(screen.getString(R.string.profile_updted), awaitDialogMessage());
		confirmDialog();
		assertTrue(screen.isFinishing());
		Member m = server.getUser("edit-all@example.com");
		// All five changed fields arrive together on the server's member.
		assertEquals("Edwin Newman 9725550123 1985-03-07 2010-06-20",
				m.firstName + " " + m.lastName + " " + m.phone + " " + m.birthday + " " + m.anniversary);
		assertFalse("marketing left as the member had it", m.marketingEmail || m.marketingPush);
		User user = GalberiaApplication.getAppliation().getCurrentUser();
		// The app's current user is refreshed with the same values.
		assertEquals("Edwin 9725550123 1985-03-07", user.getFirstName() + " " + user.getPhoneNumber() + " " + user.getBirthday());
	}

	@Test
	public void malformedEmailOrPhoneShowsItsMessageAndSendsNothing() {
		server.addUser("edit-bad@example.com", "secret-pass", "Bea", "Bad", 0);
		CustomEditProfileActivity screen = openEditProfile("edit-bad@example.com");
		// Cleared after opening, so the log below holds only what the update taps might send.
		server.clearRequestLog();

		type(screen, R.id.editTxt_edit_EmailPunchAcnt, "bea.example.com");
		screen.findViewById(R.id.btnUpdateUser).performClick();
		// The validation dialog appears at once, so no wait is needed.
		assertEquals(screen.getString(R.string.str_error_email), latestDialogMessage());

		type(screen, R.id.editTxt_edit_EmailPunchAcnt, "edit-bad@example.com");
		// A phone written with a dash and seven digits is refused.
		type(screen, R.id.editTxt_edit_PhonePunchAcnt, "555-1234");
		screen.findViewById(R.id.btnUpdateUser).performClick();
		assertEquals(screen.getString(R.string.str_error_phone), latestDialogMessage());

		// Runs anything already posted before checking that no update request reached the server.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(server.getRequestLog().contains("PUT /api/v1/users"));
		assertEquals("edit-bad@example.com", server.getUser("edit-bad@example.com").email);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void changedEmailIsVerifiedWithTheCodeFromTheProfileScreen() {
		server.addUser("edit-mail@example.com", "secret-pass", "Mia", "Mail", 0);
		final CustomEditProfileActivity screen = openEditProfile("edit-mail@example.com");
		final View verify = screen.findViewById(R.id.btnMigrate);
		// The verify button stays hidden until an e-mail change is saved.
		assertEquals(View.GONE, verify.getVisibility());

		type(screen, R.id.editTxt_edit_EmailPunchAcnt, "mia.new@example.com");
		screen.findViewById(R.id.btnUpdateUser).performClick();
		// Waits until the update's answer makes the verify button visible; the user's verification
		// mode is then "email".
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return verify.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("email", GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode());

		verify.performClick();
		// The code screen gets the new address, and the code typed is the one the server issued
		// for that address.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals("mia.new@example.com", next.getStringExtra("email"));
		final VerificationCodeActivity code = (VerificationCodeActivity) open(next).get();
		type(code, R.id.pinView, server.getVerificationCode("mia.new@example.com"));
		code.findViewById(R.id.btn_verify).performClick();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return code.isFinishing();
			}
		});
		// The server now finds the member by the new address, marked verified, and the app clears
		// the verification mode.
		assertTrue(server.getUser("mia.new@example.com").verified);
		assertNull(GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode());
	}

	@Test
	public void profileChecksStopAtTheFirstBadFieldAndAnUnchangedPhoneIsNotChecked() {
		Member m = server.addUser("edit-rules@example.com", "secret-pass", "Rita", "Rules", 0);
		// A seven-digit phone is saved directly on the server; the field is left unchanged, so the
		// update must not reject it.
		setPhone(m, "5551234"); // saved before the ten-digit rule
		CustomEditProfileActivity screen = openEditProfile("edit-rules@example.com");
		server.clearRequestLog();

		// A single space gets the all-fields message, a name with digits gets the field message
		// built from the field's hint, and a three-zero zip gets the zip message; each check
		// restores a good value, so each refusal names only the first bad field.
		assertRefused(screen, R.id.editTxt_edit_FirstNamePunchAcnt, " ", screen.getString(R.string.info_text_enterallfld), "Rita");
		assertRefused(screen, R.id.editTxt_edit_FirstNamePunchAcnt, "R2D2",
				screen.getString(R.string.str_error_validfield, screen.getString(R.string.str_fname_hint)), "Rita");
		// The good last name shows that apostrophes and hyphens pass the name check.
		assertRefused(screen, R.id.editTxt_edit_LstNamePunchAcnt, "Rul3s",
				screen.getString(R.string.str_error_validfield, screen.getString(R.string.str_lname_hint)), "O'Neil-Smith");
		assertRefused(screen, R.id.edit_zip, "000", screen.getString(R.string.str_error_zip), "75201");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(server.getRequestLog().contains("PUT /api/v1/users"));

		// With every field valid again, the update succeeds and keeps the seven-digit phone as it
		// was.
		screen.findViewById(R.id.btnUpdateUser).performClick();
		assertEquals(screen.getString(R.string.profile_updted), awaitDialogMessage());
		assertEquals("O'Neil-Smith 75201 5551234", m.lastName + " " + m.zipCode + " " + m.phone);
	}

	@Test
	public void savedBirthdayIsShownMonthFirstAndLocked() {
		Member m = server.addUser("edit-saved@example.com", "secret-pass", "Sam", "Saved", 0);
		// Stored year first; the screen shows it month first with padding, so 1985-03-17 appears
		// as 03/17/1985, and the field is locked.
		setBirthday(m, "1985-03-17");
		CustomEditProfileActivity screen = openEditProfile("edit-saved@example.com");
		TextView birthday = screen.findViewById(R.id.LoginHome_et_Birthdate);
		assertEquals("03/17/1985", birthday.getText().toString());
		assertFalse(birthday.isEnabled());
	}

	@Test
	public void anniversaryOnOrBeforeTheBirthdayIsRefused() {
		server.addUser("edit-anniv@example.com", "secret-pass", "Ann", "Anniv", 0);
		saveSignedInUser("edit-anniv@example.com");
		// The library's EditProfileActivity, opened directly, is where the date check runs.
		EditProfileActivity screen = (EditProfileActivity) open(new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class)).get();
		screen.findViewById(R.id.LoginHome_et_Birthdate).performClick();
		pickDate(1990, 3, 12);
		screen.findViewById(R.id.LoginHome_et_Anniversarydate).performClick();
		// The same day for both dates is refused, and only a later anniversary passes.
		pickDate(1990, 3, 12);
		server.clearRequestLog();
		screen.findViewById(R.id.btnUpdateUser).performClick();
		assertEquals(screen.getString(R.string.str_valid_anniversary), latestDialogMessage());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(server.getRequestLog().contains("PUT /api/v1/users"));

		screen.findViewById(R.id.LoginHome_et_Anniversarydate).performClick();
		// One day later is accepted: (1990, 3, 13) is 13 April, stored as 1990-04-13.
		pickDate(1990, 3, 13);
		screen.findViewById(R.id.btnUpdateUser).performClick();
		assertEquals(screen.getString(R.string.profile_updted), awaitDialogMessage());
		Member m = server.getUser("edit-anniv@example.com");
		assertEquals("1990-04-12 1990-04-13", m.birthday + " " + m.anniversary);
	}

	// ---- profile photo

	@Test
	public void pickedPhotoIsUploadedAndItsUrlSavedOnTheUserAndShown() throws Exception {
		// The URL before the upload; the wait below ends when the server holds a different one.
		final String before = server.addUser("photo@example.com", "secret-pass", "Pia", "Photo", 0).profileImageUrl;
		final EditProfileActivity screen = photoPicked("photo@example.com");
		final ImageView photo = screen.findViewById(R.id.imgUserProfile);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !before.equals(server.getUser("photo@example.com").profileImageUrl);
			}
		});

		final String url = server.getUser("photo@example.com").profileImageUrl;
		// The path after the bucket prefix is the object key, and the object stored under it must
		// hold data.
		String path = Uri.parse(url).getPath();
		assertTrue(url, url.startsWith("http://127.0.0.1:8089/piefive-media/"));
		assertTrue(server.getObject("piefive-media", path.substring("/piefive-media/".length())).length > 0);
		// Shown: the picture on screen is the one loaded from that URL.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The shown drawable must be a bitmap that ImageLoader's memory cache holds for
				// this URL, which ties the picture on screen to the uploaded file rather than the
				// picked one.
				return photo.getDrawable() instanceof BitmapDrawable && MemoryCacheUtil.findCachedBitmapsForImageUri(url,
						ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) photo.getDrawable()).getBitmap());
			}
		});
		assertEquals(url, GalberiaApplication.getAppliation().getCurrentUser().getProfileImageUrl());
		assertEquals(screen.getString(R.string.str_profile_img_update_success), latestDialogMessage());
	}

	@Test
	public void photoThatCannotBeStoredEndsTheWaitWithAMessage() throws Exception {
		server.addUser("nophoto@example.com", "secret-pass", "Nia", "Photo", 0);
		String bucket = server.getCard().get("aws_bucket_name").getAsString();
		// A bucket name the storage does not have makes the upload fail, and the original name is
		// restored in finally.
		server.setCardSetting("aws_bucket_name", "no-such-bucket");
		try {
			EditProfileActivity screen = photoPicked("nophoto@example.com");
			// Waits until a toast appears, then checks that it is the upload error.
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(screen.getString(R.string.str_profile_img_uploading_error), ShadowToast.getTextOfLatestToast());
		} finally {
			server.setCardSetting("aws_bucket_name", bucket);
		}
	}

	/** The member, signed in, picks a photo from the gallery on the library's edit screen, and the system runs the upload. */
	static EditProfileActivity photoPicked(String email) throws Exception {
		saveSignedInUser(email);
		// The home is launched first; it starts services of its own, which startedService skips.
		Activity home = open(launch(launcherIntent())).get();
		// The library's own edit screen, which holds the photo picker (the app's screen has none).
		EditProfileActivity screen = (EditProfileActivity) open(new Intent(home, EditProfileActivity.class)).get();
		screen.findViewById(R.id.imgEditProfile).performClick();
		// The photo tap opens a source chooser, and its gallery entry starts a GET_CONTENT request
		// for a result.
		Dialog source = ShadowDialog.getLatestDialog();
		source.findViewById(R.id.Dialog_tv_gallery).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// The gallery answers with the picture the user picked.
		File picked = new File(screen.getFilesDir(), "picked.jpg");
		Files.write(picked.toPath(), jpeg());
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Services do not run on their own here, so the upload service is built from the intent
		// the screen started and given one command (flags 0, start id 1).
		Robolectric.buildService(AmazonUploadService.class, startedService(AmazonUploadService.class)).create().startCommand(0, 1);
		return screen;
	}

	// ---- account history

	@Test
	public void historyShowsTheUsersEventsNewestFirstAndARedemptionOpensItsCode() throws Exception {
		server.addUser("hist@example.com", "secret-pass", "Hal", "History", 120);
		// A redemption posted straight to the server adds the newest event, and the history is
		// then expected to hold three events.
		post("hist@example.com", "/api/v1/redemptions", "redeemed_points=5");
		CustomAccountHistoryActivity screen = openHistory("hist@example.com");

		final ListView list = screen.findViewById(R.id.account_history_list);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		List<Member.HistoryEvent> events = server.getUser("hist@example.com").history;
		assertEquals(events.size(), list.getAdapter().getCount());
		assertEquals(3, events.size());
		// Rows run newest first, so row i shows event size-1-i; with three events, row 0 is event
		// 2, and only that row shows the details arrow.
		for (int i = 0; i < events.size(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			Member.HistoryEvent e = events.get(events.size() - 1 - i);
			assertEquals(e.title, ((TextView) row.findViewById(R.id.AccountHistory_body_title)).getText().toString());
			assertEquals(e.pointsAfter, ((TextView) row.findViewById(R.id.AccountHistory_footer_points)).getText().toString());
			assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.AccountHistory_deatils_arrow).getVisibility());
		}
		assertEquals(View.GONE, screen.findViewById(R.id.view_no_history).getVisibility());

		// Tapping a row without the arrow starts nothing; tapping the redemption opens the
		// post-redeem screen with a RedeemInfo whose tracking code matches the member's first
		// redemption on the server.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertNull(shadowOf(screen).getNextStartedActivity());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent redeem = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.INTENT_REDEEM_POST_ANIMATION), redeem.getAction());
		RedeemInfo info = (RedeemInfo) redeem.getSerializableExtra(screen.getString(R.string.INTENT_Extra_RedeemInfo));
		assertEquals(server.getRedemptions("hist@example.com").get(0).trackingCode, info.getTrackingCode());
	}

	@Test
	public void emptyHistoryShowsTheNoHistoryView() {
		server.addUser("hist-none@example.com", "secret-pass", "Nell", "None", 0);
		CustomAccountHistoryActivity screen = openHistory("hist-none@example.com");
		// With no events, the list gets no adapter at all and the no-history view shows.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.view_no_history).getVisibility());
		assertNull(((ListView) screen.findViewById(R.id.account_history_list)).getAdapter());
	}

	@Test
	public void historyWithALostSessionSignsOutAndGoesHome() {
		server.addUser("hist-lost@example.com", "secret-pass", "Lou", "Lost", 0);
		saveSignedInUser("hist-lost@example.com");
		Activity home = open(launch(launcherIntent())).get();
		// The session ends on the server side: the app still holds a token the server no longer knows.
		JsonObject json = JsonParser.parseString(server.signInJson("hist-lost@example.com")).getAsJsonObject();
		json.addProperty("auth_token", "Basic bG9zdDpsb3N0");
		GalberiaApplication.getAppliation().initCurrentUser(JSONParser.getLogindUser(json.toString()), true);

		final Activity screen = open(drawerItem(home, home.getString(R.string.str_account_history))).get();
		// The history request is refused, so the screen signs out, starts the home action,
		// finishes and shows the session-expired toast.
		Intent next = nextStarted(screen);
		assertEquals(screen.getString(R.string.INTENT_HOME), next.getAction());
		assertTrue(screen.isFinishing());
		assertNull(GalberiaApplication.getAppliation().getCurrentUser());
		assertEquals(screen.getString(R.string.str_session_expired), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	/** Opens the history from the home screen's drawer and waits for the stand-in's answer. */
	private static CustomAccountHistoryActivity openHistory(String email) {
		saveSignedInUser(email);
		Activity home = open(launch(launcherIntent())).get();
		final CustomAccountHistoryActivity screen = (CustomAccountHistoryActivity) open(
				drawerItem(home, home.getString(R.string.str_account_history))).get();
		// Either outcome ends the wait: a filled list or the no-history view.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) screen.findViewById(R.id.account_history_list)).getAdapter() != null
						|| screen.findViewById(R.id.view_no_history).getVisibility() == View.VISIBLE;
			}
		});
		return screen;
	}

	/** A member's own call to the stand-in, made outside the app to set up its data. */
	private static void post(String email, String path, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8089" + path).openConnection();
		c.setRequestMethod("POST");
		// Authorization comes from signing the member in on the server directly, not through the
		// app.
		c.setRequestProperty("Authorization", server.signIn(email));
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// Any status other than 200 fails the setup here instead of later in the test.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	private static CustomEditProfileActivity openEditProfile(String email) {
		saveSignedInUser(email);
		Activity home = open(launch(launcherIntent())).get();
		return (CustomEditProfileActivity) open(drawerItem(home, home.getString(R.string.text_EditProfile))).get();
	}

	/** Sets the date on the picker dialog just opened and confirms it. */
	private static void pickDate(int year, int month, int day) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Handles both the platform's DatePickerDialog and a custom dialog that holds datePicker1.
		DatePicker picker = dialog instanceof DatePickerDialog ? ((DatePickerDialog) dialog).getDatePicker()
				: (DatePicker) dialog.findViewById(R.id.datePicker1);
		picker.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the button run before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A small photo, as a gallery holds it. */
	private static byte[] jpeg() throws Exception {
		// An unpainted 64 by 48 RGB image, encoded as JPEG with ImageIO.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Types the bad value, taps update, expects the message, then puts a good value back. */
	private static void assertRefused(Activity screen, int field, String bad, String message, String good) {
		type(screen, field, bad);
		screen.findViewById(R.id.btnUpdateUser).performClick();
		assertEquals(message, latestDialogMessage());
		// The good value goes back, so the next check starts from a form that fails only on its
		// own field.
		type(screen, field, good);
	}

	private static void setPhone(final Member m, final String phone) {
		// The member field is changed under the server's lock instead of directly.
		server.withLock(new Runnable() {
			@Override
			public void run() {
				m.phone = phone;
			}
		});
	}

	private static void setBirthday(final Member m, final String birthday) {
		server.withLock(new Runnable() {
			@Override
			public void run() {
				m.birthday = birthday;
			}
		});
	}

	/** The last start of that service (the home screen starts others too). */
	private static Intent startedService(Class<?> service) {
		// Drains every started service and keeps the last one that matches; if none matches, the
		// test fails.
		Intent started, found = null;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (started.getComponent().getClassName().equals(service.getName()))
				found = started;
		assertNotNull(found);
		return found;
	}

	private static void confirmDialog() {
		// Taps the positive button of the newest dialog and runs the work it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogMessage() {
		// String.valueOf turns a dialog without a message into "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static String awaitDialogMessage() {
		// Compared by identity, so any newer dialog ends the wait, whatever its text.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the drawer entry with this title and returns the intent it starts. */
	private static Intent drawerItem(Activity screen, String title) {
		// Clicks the row view the adapter builds, not the list item, so the row's own click
		// listener starts the screen; the next started intent is returned.
		ListView list = screen.findViewById(R.id.content_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(((DrawerRecord) adapter.getItem(i)).getTitle())) {
				adapter.getView(i, null, list).performClick();
				return nextStarted(screen);
			}
		}
		throw new AssertionError("no drawer entry " + title);
	}
}
