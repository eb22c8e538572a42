/*
 * Robolectric tests that take a member from launch through a check-in with a typed receipt code to
 * the screen that follows. They check what the test server keeps: ratings, comments, shared posts,
 * uploaded photos and clips, and survey answers. `newMember` creates and signs in a member;
 * `afterCheckin` adds a receipt, drives `checkIn` through home, QR code, scanner and manual entry,
 * then taps Next. Before each step `forgetStarted` empties the recorded activity starts, so
 * `nextStarted` returns the intent of the tap under test. Media picks go through
 * `MediaStoreStandIn`, registered before every test. `startService` and `runUpload` run the
 * services the app records, and `BrowsingWebView` serves survey pages.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;

import com.facebook.FacebookStandIn;
import com.facebook.share.model.ShareLinkContent;
import com.galberia.CheckinSurveyActivity;
import com.galberia.amazon.AmazonNotificationService;
import com.galberia.amazon.GalberiaBackgroundService;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.models.SurveyDetails;
import com.galberia.requests.SurveyDetailRequest;
import com.galberia.requests.SurveyResponseRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Member;

/** Feedback after a check-in (rating, comment, photo or video) and the check-in survey. */
public class FeedbackTest extends AppTestBase {

	private static int members;

	/** A new verified member with a favourite store (home goes straight to the card), signed in. */
	private static String newMember() {
		String email = "feedback" + (++members) + "@example.com";
		server.addUser(email, "Password1", "Fran", "Member" + members, 0);
		// Store "101" is the same store `afterCheckin` adds receipts for.
		server.withLock(() -> server.getUser(email).favouriteLocations = "101");
		saveSignedInUser(email);
		return email;
	}

	/** From the launcher, checks in with a typed receipt code and returns the check-in details screen. */
	private static Activity checkIn(String barCode) {
		CustomHomeActivity home = (CustomHomeActivity) open(launch(launcherIntent())).get();
		// Each screen's recorded starts are cleared once it is open, so the following
		// `nextStarted` returns only the intent from the next click.
		forgetStarted();
		home.findViewById(R.id.HomeScreen_B_GalberiaEarn).performClick();
		QRDisplayCodeActivity code = (QRDisplayCodeActivity) open(nextStarted(home)).get();
		forgetStarted();
		// A back-facing camera is registered at index 0 before the scanner button is tapped.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		code.findViewById(R.id.button_scanner).performClick();
		// The scanner is opened from the recorded start-for-result intent, and its own request is
		// kept so that its result can be sent back by hand.
		ShadowActivity.IntentForResult toScanner = shadowOf(code).getNextStartedActivityForResult();
		Activity scanner = open(new Intent(toScanner.intent)).get();
		forgetStarted();
		scanner.findViewById(R.id.btnBarcodeManual).performClick();
		ShadowActivity.IntentForResult toManual = shadowOf(scanner).getNextStartedActivityForResult();
		Activity manual = open(new Intent(toManual.intent)).get();
		forgetStarted();
		((TextView) manual.findViewById(R.id.barcodeInput)).setText(barCode);
		manual.findViewById(R.id.view_button_barcode_submit).performClick();
		// Results travel back in reverse order: the manual screen's result goes to the scanner,
		// and only then does the scanner have a result to pass to the QR code screen.
		shadowOf(scanner).receiveResult(toManual.intent, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
		shadowOf(code).receiveResult(toScanner.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The QR code screen opens an animation screen, which in turn starts the check-in details.
		Activity animation = open(nextStarted(code)).get();
		Intent details = nextStarted(animation);
		assertEquals(CustomCheckInDetailsActivity.class.getName(), target(details));
		return open(details).get();
	}

	/** Checks in and taps Next on the check-in details: the screen that opens. */
	private static Activity afterCheckin(String barCode) {
		// The receipt must exist on the server, with a total of 25.0 at store 101, before its code
		// is typed.
		server.addReceipt(barCode, 25.0, "101");
		Activity details = checkIn(barCode);
		forgetStarted();
		details.findViewById(R.id.btnMoveNext).performClick();
		return open(nextStarted(details)).get();
	}

	private static void forgetStarted() {
		// The empty loop body is intended: each call pops one recorded start until none are left.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Taps Done on the feedback screen: the class of the screen it opens next. */
	private static String done(Activity feedback) {
		forgetStarted();
		feedback.findViewById(R.id.Feedback_btn_FBShare_Done).performClick();
		return target(nextStarted(feedback));
	}

	/** The same feedback screen opened again for the same check-in. */
	private static Activity reopen(Activity feedback) {
		// The intent is copied so that the new screen gets the same check-in extras.
		return open(new Intent(feedback.getIntent())).get();
	}

	@Test
	public void ratingAndCommentAfterACheckinAreKeptOnTheServer() {
		String email = newMember();
		Activity feedback = afterCheckin("5000000000011");
		assertEquals(CustomFeedbackActivity.class, feedback.getClass());
		// A first visit also opens the like-our-page screen over it.
		assertEquals(GetSocialActivity.class.getName(), target(nextStarted(feedback)));
		feedback.findViewById(R.id.img_emo_2).performClick();
		((TextView) feedback.findViewById(R.id.Feedback__et_ShareOnFB)).setText("The crust was cold");
		assertEquals(CustomHomeActivity.class.getName(), done(feedback));
		List<Member.Feedback> kept = server.getUser(email).feedbacks;
		assertEquals(1, kept.size());
		assertEquals("The crust was cold", kept.get(0).message);
		// Face 2 is kept as the rating "2.0", and the feedback is tied to the member's latest
		// check-in.
		assertEquals("2.0", kept.get(0).rating);
		assertEquals(server.getCheckins(email).get(server.getCheckins(email).size() - 1).id, kept.get(0).checkinId);
	}

	@Test
	public void withoutARatingEmptyFeedbackIsSkippedAndTextIsSentUnrated() {
		String email = newMember();
		Activity feedback = afterCheckin("5000000000042");
		// With neither a face nor any text, Done returns home and nothing is stored.
		assertEquals(CustomHomeActivity.class.getName(), done(feedback));
		assertTrue(server.getUser(email).feedbacks.isEmpty());

		Activity rated = reopen(feedback);
		rated.findViewById(R.id.img_emo_2).performClick();
		assertEquals(CustomHomeActivity.class.getName(), done(rated));
		assertEquals("2.0", server.getUser(email).feedbacks.get(0).rating);

		// The rating given before belongs to that feedback only.
		Activity unrated = reopen(feedback);
		((TextView) unrated.findViewById(R.id.Feedback__et_ShareOnFB)).setText("Quick service");
		assertEquals(CustomHomeActivity.class.getName(), done(unrated));
		List<Member.Feedback> kept = server.getUser(email).feedbacks;
		assertEquals(2, kept.size());
		assertEquals("Quick service", kept.get(1).message);
		// Text without a face is stored with a null rating.
		assertNull(kept.get(1).rating);
	}

	@Test
	public void onlyTheTopTwoFacesOfferSharingAndASharedFeedbackCarriesItsPost() {
		String email = newMember();
		Activity feedback = afterCheckin("5000000000059");
		View options = feedback.findViewById(R.id.view_toggle);
		CompoundButton makePublic = feedback.findViewById(R.id.Feedback_cb_MakePublic);
		CompoundButton facebook = feedback.findViewById(R.id.Feedback_cb_ShareFB);
		// The sharing options stay hidden until a top face is chosen. Face 4 shows them with both
		// boxes checked; face 3 hides them again and clears both boxes.
		assertEquals(View.GONE, options.getVisibility());
		feedback.findViewById(R.id.img_emo_4).performClick();
		assertEquals(View.VISIBLE, options.getVisibility());
		assertTrue(makePublic.isChecked() && facebook.isChecked());
		feedback.findViewById(R.id.img_emo_3).performClick();
		assertEquals(View.GONE, options.getVisibility());
		assertFalse(makePublic.isChecked() || facebook.isChecked());

		feedback.findViewById(R.id.img_emo_5).performClick();
		((TextView) feedback.findViewById(R.id.Feedback__et_ShareOnFB)).setText("Best pie in town");
		assertEquals(CustomHomeActivity.class.getName(), done(feedback));
		// The shared post's quote is the typed comment.
		ShareLinkContent post = (ShareLinkContent) FacebookStandIn.getLastSharedContent();
		assertEquals("Best pie in town", post.getQuote());
		// The feedback reaches the server asynchronously, so the test waits for it. It is stored
		// as republishable "1" with a Facebook post id.
		idleUntil(() -> !server.getUser(email).feedbacks.isEmpty());
		Member.Feedback kept = server.getUser(email).feedbacks.get(0);
		assertEquals("5.0", kept.rating);
		assertEquals("1", kept.republishable);
		assertNotNull(kept.facebookPostId);
	}

	/** The phone's media store (Robolectric has none): files by id under images/ or video/, as the system's provider keeps them. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Each row holds the id, the kind ("images" or "video") and the absolute path; the id is
		 * the row's 1-based position.
		 */
		private final List<String[]> rows = new ArrayList<String[]>(); // {id, kind, path}

		@Override
		public boolean onCreate() {
			return true;
		}

		Uri add(String kind, File file) {
			String id = String.valueOf(rows.size() + 1);
			rows.add(new String[] { id, kind, file.getAbsolutePath() });
			return Uri.parse("content://media/external/" + kind + "/media/" + id);
		}

		/**
		 * Matches the URI path exactly against each row's item path; returns null when no row
		 * matches.
		 */
		private String[] row(Uri uri) {
			for (String[] r : rows)
				if (uri.getPath().equals("/external/" + r[1] + "/media/" + r[0]))
					return r;
			return null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Queries work in two modes. With selection args, rows are found by file path in the
			// kind's collection, such as /external/video/media. Without args, the single row
			// behind an item URI is returned. The cursor may be empty.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA });
			for (String[] r : rows) {
				boolean match = args != null ? r[2].equals(args[0]) && uri.getPath().equals("/external/" + r[1] + "/media")
						: r == row(uri);
				if (match)
					cursor.addRow(new Object[] { Long.valueOf(r[0]), r[2] });
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return add(uri.getPathSegments().get(1), new File(values.getAsString(MediaStore.MediaColumns.DATA)));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The file is opened read-only whatever mode is asked for.
			return ParcelFileDescriptor.open(new File(row(uri)[2]), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			// The MIME type follows the path alone: "video/mp4" for anything under /video/,
			// otherwise "image/jpeg".
			return uri.getPath().contains("/video/") ? "video/mp4" : "image/jpeg";
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Update and delete change nothing and report 0 rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private MediaStoreStandIn media;

	@Before
	public void phoneHasAMediaStore() {
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// The running-services list is static, so it is cleared to drop the previous test's
		// services.
		runningServices.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts the next service of this class the app started, as the system does (Robolectric only records it). */
	private static <T extends Service> ServiceController<T> startService(Class<T> type) {
		Intent next;
		// Recorded service intents are popped in order, and those of other classes are dropped on
		// the way, so the order of `startService` calls must match the order the app started them.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (next.getComponent().getClassName().equals(type.getName())) {
				// The system lists the app's running services (GalberiaBackgroundService looks its helper up there).
				ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
				running.service = next.getComponent();
				runningServices.add(running);
				ActivityManager system = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
				shadowOf(system).setServices(runningServices);
				// The service is created, then started with flags 0 and start id 1.
				return Robolectric.buildService(type, next).create().startCommand(0, 1);
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	private static final List<ActivityManager.RunningServiceInfo> runningServices = new ArrayList<ActivityManager.RunningServiceInfo>();

	/** The upload notification's text, or null when none is shown. */
	private static String uploadNotice() {
		NotificationManager system = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(system).getAllNotifications();
		// Only the first notification's text is read.
		return shown.isEmpty() ? null : shown.get(0).extras.getString(Notification.EXTRA_TEXT);
	}

	/** Runs the feedback upload the screen queued, as the system runs its services, until the uploader stops itself. */
	private static void runUpload() {
		// The notification service must be taken from the queue before the uploader, since
		// `startService` drops intents of other classes while it searches.
		startService(AmazonNotificationService.class);
		assertEquals("Updating…", uploadNotice());
		ServiceController<GalberiaBackgroundService> upload = startService(GalberiaBackgroundService.class);
		// The test waits until the uploader stops itself, then destroys it and idles the main
		// looper so work posted during teardown runs; the photo test then expects no notification.
		idleUntil(() -> shadowOf(upload.get()).isStoppedBySelf());
		upload.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A small photo, as a camera app writes it. */
	private static byte[] jpeg() throws Exception {
		// A 64×48 RGB image with one white pixel, encoded as JPEG by the desktop ImageIO library.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xffffff);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void photoIsUploadedInTheBackgroundAndTheFeedbackCarriesItsLink() throws Exception {
		String email = newMember();
		Activity feedback = afterCheckin("5000000000028");
		feedback.findViewById(R.id.img_emo_3).performClick();
		feedback.findViewById(R.id.Feedback_btn_img).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_tv_takePhoto).performClick();
		// The camera app writes the picture where it was asked to and answers OK.
		ShadowActivity.IntentForResult camera = shadowOf(feedback).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is asked to write to temp/IMG_capture.jpg; the test writes the JPEG at that
		// path under the external files dir before answering OK.
		assertEquals("/temp/IMG_capture.jpg", output.getPath());
		File file = new File(ContextCompat.getExternalFilesDirs(feedback, null)[0], "temp/IMG_capture.jpg");
		Files.write(file.toPath(), jpeg());
		shadowOf(feedback).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.Feedback_img_thumbnail).getVisibility());
		assertEquals(CustomHomeActivity.class.getName(), done(feedback));
		runUpload();
		assertNull(uploadNotice());
		idleUntil(() -> server.getUser(email).feedbacks.get(0).photoUrl != null);
		Member.Feedback kept = server.getUser(email).feedbacks.get(0);
		assertEquals("3.0", kept.rating);
		// The photo link's path is "/piefive-media/" followed by the URL-encoded object key.
		// Stripping the prefix and decoding gives the key, and the stored bytes must equal the
		// captured file.
		String key = URLDecoder.decode(Uri.parse(kept.photoUrl).getPath().substring("/piefive-media/".length()), "UTF-8");
		assertArrayEquals(Files.readAllBytes(file.toPath()), server.getObject("piefive-media", key));
	}

	/** Picks the media file behind the URI from the gallery, through the source dialog of the given button. */
	private static void pickFromGallery(Activity feedback, int button, Uri picked) {
		feedback.findViewById(button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_tv_gallery).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(feedback).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// The gallery answers OK with the picked URI as the result's data.
		shadowOf(feedback).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** A file in the phone's media store, with the given play time for a clip. */
	private Uri mediaFile(String kind, String name, byte[] data, int playMillis) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), data);
		// The play time is registered for the file's path, so the duration read for this file is
		// `playMillis`; the second argument is a preparation delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(playMillis, 0));
		return media.add(kind, file);
	}

	@Test
	public void pickedMediaIsCheckedAndAShortClipAloneMakesAFeedbackWithItsLink() throws Exception {
		String email = newMember();
		Activity feedback = afterCheckin("5000000000066");
		View photo = feedback.findViewById(R.id.Feedback_btn_img);

		// A picture named .tiff is refused with a toast, and the photo button stays enabled.
		pickFromGallery(feedback, R.id.Feedback_btn_img, mediaFile("images", "scan.tiff", jpeg(), 0));
		assertEquals(feedback.getString(R.string.str_select_image_from_gallery), ShadowToast.getTextOfLatestToast());
		assertTrue(photo.isEnabled());
		// An 11000 ms clip is refused as too long, while 10999 ms below is accepted; an accepted
		// clip disables the photo button.
		pickFromGallery(feedback, R.id.Feedback_btn_video, mediaFile("video", "long.mp4", new byte[] { 1, 2, 3 }, 11000));
		assertEquals(feedback.getString(R.string.str_error_max_limit), ShadowToast.getTextOfLatestToast());
		assertTrue(photo.isEnabled());
		byte[] clip = { 4, 5, 6, 7 };
		pickFromGallery(feedback, R.id.Feedback_btn_video, mediaFile("video", "clip.mp4", clip, 10999));
		assertFalse(photo.isEnabled());

		assertEquals(CustomHomeActivity.class.getName(), done(feedback));
		runUpload();
		idleUntil(() -> !server.getUser(email).feedbacks.isEmpty());
		Member.Feedback kept = server.getUser(email).feedbacks.get(0);
		// No face was chosen, so the feedback has no rating and no photo, only the clip's link.
		assertNull(kept.rating);
		assertNull(kept.photoUrl);
		String key = URLDecoder.decode(Uri.parse(kept.videoUrl).getPath().substring("/piefive-media/".length()), "UTF-8");
		assertArrayEquals(clip, server.getObject("piefive-media", key));
	}

	@Test
	public void surveyApiFetchesTheSurveyAndSendsEveryOptionOfAnAnswer() {
		String email = newMember();
		Context app = RuntimeEnvironment.getApplication();
		// One-element arrays hold the callbacks' results, since lambdas can only capture
		// effectively final variables.
		final Object[] details = new Object[1];
		MyVolley.getRequestQueue().add(new SurveyDetailRequest<SurveyDetails>(app, GalberiaApplication.getAppliation().getAuthToken(),
				null, "1", r -> details[0] = r, e -> details[0] = e, Request.Priority.HIGH, String.valueOf(System.currentTimeMillis())));
		// Success and error both fill the slot, so the `instanceof` check tells which one arrived.
		idleUntil(() -> details[0] != null);
		assertTrue(details[0] instanceof SurveyDetails);

		final String[] answered = new String[1];
		// Question "12" is answered with options "122" and "121"; the server must keep both, in
		// the order sent.
		MyVolley.getRequestQueue().add(new SurveyResponseRequest(app, "1", "12", Arrays.asList("122", "121"), "",
				r -> answered[0] = r, e -> answered[0] = e.toString()));
		idleUntil(() -> answered[0] != null);
		Member.SurveyAnswer kept = server.getUser(email).surveyAnswers.get(0);
		assertEquals("12", kept.questionId);
		assertEquals(Arrays.asList("122", "121"), kept.optionIds);
	}

	/** The browser engine of a phone's WebView, which Robolectric's lacks: a page loaded by URL is fetched and shown. */
	@Implements(WebView.class)
	public static class BrowsingWebView extends ShadowWebView {
		/** The page shown last. */
		static String page;

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			// The page is fetched over a blocking URL stream and kept in the static `page`; any
			// failure fails the test.
			try (java.io.InputStream in = new URL(url).openStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			performSuccessfulPageLoadClientCallbacks(); // the page loads (the client hears of it)
			// The superclass call records the URL, which is what `getLastLoadedUrl` returns later.
			super.loadUrl(url, headers);
		}
	}

	/** The URL a GET form of the page goes to with its hidden fields and the given answers (name, value pairs). */
	private static String formSubmission(String pageUrl, String page, String... answers) throws Exception {
		// The regex expects the attributes exactly as written, with method="get" before action.
		Matcher action = Pattern.compile("<form method=\"get\" action=\"([^\"]+)\"").matcher(page);
		assertTrue(action.find());
		StringBuilder query = new StringBuilder();
		// Hidden fields are added in page order with URL-encoded values and joined with "&"; the
		// answers follow them.
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
		while (hidden.find())
			query.append(query.length() > 0 ? "&" : "").append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		for (int i = 0; i < answers.length; i += 2) {
			// Each answer's name must appear as a field on the page, so a typo in a field name
			// fails here instead of being sent.
			assertTrue(answers[i] + " is asked", page.contains("name=\"" + answers[i] + "\""));
			query.append('&').append(answers[i]).append('=').append(URLEncoder.encode(answers[i + 1], "UTF-8"));
		}
		return new URL(new URL(pageUrl), action.group(1)) + "?" + query;
	}

	@Test
	@Config(shadows = BrowsingWebView.class)
	public void checkinSurveyPageIsShownItsAnswersAreKeptAndFeedbackFollows() throws Exception {
		String email = newMember();
		// Survey "1" is switched on for check-ins, and `finally` switches it off so other tests
		// get the feedback screen.
		server.setCheckinSurvey("1");
		try {
			Activity survey = afterCheckin("5000000000035");
			String checkinId = server.getCheckins(email).get(server.getCheckins(email).size() - 1).id;
			assertEquals(CheckinSurveyActivity.class, survey.getClass());
			// Idling lets the survey page load before the assertions on its content.
			shadowOf(Looper.getMainLooper()).idle();
			WebView web = survey.findViewById(R.id.webViewSurvey);
			assertTrue(BrowsingWebView.page.contains("How was your pizza?"));
			assertTrue(BrowsingWebView.page.contains("Would you come back?"));
			assertEquals(View.GONE, survey.findViewById(R.id.contentLoader).getVisibility());

			// The member rates 4, picks "Yes" and sends the form: the page navigates to its answers URL.
			String sent = formSubmission(shadowOf(web).getLastLoadedUrl(), BrowsingWebView.page, "q11", "4", "q12", "121");
			// The page client takes over the form navigation and returns true; afterwards the
			// thank-you page is the one shown.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sent));
			assertTrue(BrowsingWebView.page.contains("Thank you for your answers."));
			List<Member.SurveyAnswer> answers = server.getUser(email).surveyAnswers;
			assertEquals(2, answers.size());
			assertEquals(checkinId, answers.get(0).checkinId);
			// The first answer is the rating value "4", tied to the check-in; the second holds the
			// chosen option list.
			assertEquals("4", answers.get(0).value);
			assertEquals(Arrays.asList("121"), answers.get(1).optionIds);

			forgetStarted();
			survey.findViewById(R.id.btnMoveNext).performClick();
			Intent feedback = nextStarted(survey);
			assertEquals(CustomFeedbackActivity.class.getName(), target(feedback));
			// Next passes the same check-in id on to feedback and finishes the survey screen.
			assertEquals(checkinId, feedback.getStringExtra("EXTRA_Checkin_Id"));
			assertTrue(survey.isFinishing());
		} finally {
			server.setCheckinSurvey(null);
		}
	}
}
