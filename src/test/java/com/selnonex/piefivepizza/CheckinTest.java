package com.selnonex.piefivepizza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galberia.StoreListActivity;
import com.galberia.amazon.AmazonUploadService;
import com.galberia.barcodescanner.ZXingScannerView;
import com.galberia.base.GalberiaAnimationPagePointsBased;
import com.galberia.base.GalberiaAnimationPagePunchBased;
import com.galberia.models.BusinessLocation;
import com.galberia.models.CheckinDetails;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import standin.Member;

/**
 * Member code, scanning, manual entry and check-in, from the app's start against the stand-in server. The
 * camera is Robolectric's: the tests show it preview frames holding codes they drew.
 */
public class CheckinTest extends AppTestBase {

	private static int members;

	@Before
	public void forgetFileProviderRoots() {
		// FileProvider keeps the storage folders of the first test that used it; each test here has its own.
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
	}

	/** A new verified member with the given points, signed in as the app's sign-in leaves it. */
	private static String newMember(int points) {
		String email = "checkin" + (++members) + "@example.com";
		server.addUser(email, "Password1", "Chris", "Member" + members, points);
		saveSignedInUser(email);
		return email;
	}

	private static CustomHomeActivity home() {
		Intent home = launch(launcherIntent());
		return (CustomHomeActivity) open(home).get();
	}

	private static String decode(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// The screen shows the code as drawn, without a camera's distortion.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints)
				.getText();
	}

	@Test
	public void memberCodeDecodesToTheUsersCode() throws Exception {
		String email = newMember(0);
		QRDisplayCodeActivity code = codeScreen();
		ImageView image = code.findViewById(R.id.imageview_scanner_code);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(server.getUser(email).qrcodeValidator, decode(bitmap));
	}

	/** The code screen, opened from home's earn button. */
	private static QRDisplayCodeActivity codeScreen() {
		CustomHomeActivity home = home();
		forgetStarted();
		home.findViewById(R.id.HomeScreen_B_GalberiaEarn).performClick();
		QRDisplayCodeActivity code = (QRDisplayCodeActivity) open(nextStarted(home)).get();
		forgetStarted();
		return code;
	}

	/** Taps the code screen's scan button and opens the scanner it starts (the phone has a back camera). */
	private static CustomCustomZxingCaptureActivity openScanner(QRDisplayCodeActivity code) {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		code.findViewById(R.id.button_scanner).performClick();
		return openForResult(code, 7002);
	}

	/**
	 * Shows the scanner's camera (mounted at 90 degrees, as on phones) a preview frame holding the given code, once
	 * the window has laid out the preview surface.
	 */
	private static void showFrame(CustomCustomZxingCaptureActivity scanner, BarcodeFormat format, String contents)
			throws Exception {
		ZXingScannerView view = scanner.findViewById(R.id.scanner);
		SurfaceView surface = (SurfaceView) view.getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		Camera camera = ReflectionHelpers.getField(view, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(format, contents, size.width, size.height));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();

	/** Opens the screen the caller just started for a result under the given request code. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T openForResult(Activity caller, int requestCode) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		assertEquals(request.intent, shadowOf(caller).getNextStartedActivity());
		// Robolectric keys the result on the started intent, which building the activity would change: build a copy.
		T screen = (T) open(new Intent(request.intent)).get();
		requests.put(screen, request.intent);
		return screen;
	}

	/** Hands a finished screen's result to the screen that started it for a result. */
	private static void returnResult(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(requests.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Forgets the screens started so far (the home screen starts some of its own on the way). */
	private static void forgetStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/**
	 * An NV21 preview frame of a sensor mounted at 90 degrees, holding the code upright as the user sees it: the
	 * picture the user sees (height x width) turned a quarter anticlockwise, then grey chroma.
	 */
	private static byte[] frame(BarcodeFormat format, String contents, int width, int height) throws Exception {
		int seenWidth = height, seenHeight = width;
		BitMatrix code = new MultiFormatWriter().encode(contents, format, seenWidth * 3 / 4,
				format == BarcodeFormat.QR_CODE ? seenWidth * 3 / 4 : seenHeight / 4);
		int left = (seenWidth - code.getWidth()) / 2, top = (seenHeight - code.getHeight()) / 2;
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int seenX = height - 1 - y, seenY = x;
				int cx = seenX - left, cy = seenY - top;
				boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
				frame[x + y * width] = (byte) (black ? 0 : 255);
			}
		}
		return frame;
	}

	/** Follows the check-in the code screen started (the animation screen) to the check-in details it ends on. */
	private static Activity checkinDetails(Activity from) {
		Intent animation = nextStarted(from);
		assertEquals(getString(R.string.INTENT_GALBERIA_ANIMATION), animation.getAction());
		Intent details = nextStarted(open(animation).get());
		assertEquals(CustomCheckInDetailsActivity.class.getName(), target(details));
		final Activity screen = open(details).get();
		idleUntil(() -> !text(screen, R.id.txtTotalRewardPoints).isEmpty());
		return screen;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void scannedBarcodeIsPaddedAndChecksIn() throws Exception {
		String email = newMember(0);
		server.addReceipt("0000012345670", 25.0, "101");
		QRDisplayCodeActivity code = codeScreen();
		CustomCustomZxingCaptureActivity scanner = openScanner(code);
		showFrame(scanner, BarcodeFormat.EAN_8, "12345670");
		assertEquals("0000012345670", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
		returnResult(scanner, code);
		Activity details = checkinDetails(code);
		assertEquals("You earned 25 points", text(details, R.id.txt_points_earned));
		assertEquals("Earn 75 more points to get $5 in rewards", text(details, R.id.txtTotalRewardPoints));
		assertEquals(25, server.getUser(email).pointsBalance);
		assertTrue(server.getReceipt("0000012345670").used);
	}

	@Test
	public void scannedCodeThatIsNoBarcodeIsRefused() throws Exception {
		String email = newMember(0);
		CustomCustomZxingCaptureActivity scanner = openScanner(codeScreen());
		showFrame(scanner, BarcodeFormat.CODE_128, "PIE5-RECEIPT");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(getString(R.string.str_invalid_barcode), shadowOf(alert).getMessage().toString());
		assertFalse(scanner.isFinishing());
		assertEquals(0, server.getCheckins(email).size());
	}

	@Test
	public void typedCodeChecksInLikeAScannedOne() throws Exception {
		String email = newMember(0);
		server.addReceipt("4006381333931", 42.0, "102");
		QRDisplayCodeActivity code = codeScreen();
		CustomCustomZxingCaptureActivity scanner = openScanner(code);
		scanner.findViewById(R.id.btnBarcodeManual).performClick();
		CustomManualBarCodeActivity manual = openForResult(scanner, 7004);
		TextView submit = manual.findViewById(R.id.view_button_barcode_submit);
		assertFalse(submit.isEnabled());
		((TextView) manual.findViewById(R.id.barcodeInput)).setText("4006381333931");
		assertTrue(submit.isEnabled());
		submit.performClick();
		returnResult(manual, scanner);
		returnResult(scanner, code);
		Activity details = checkinDetails(code);
		assertEquals("You earned 42 points", text(details, R.id.txt_points_earned));
		assertEquals(42, server.getUser(email).pointsBalance);
	}

	/** Opens the scanner's store list (stores that take receipt pictures), with the phone in Houston. */
	private static StoreListActivity storeList(CustomCustomZxingCaptureActivity scanner) {
		return storeList(scanner, StoresTest.at(29.76, -95.37));
	}

	/** Opens the scanner's store list, the phone's last known fix being the one given. */
	private static StoreListActivity storeList(CustomCustomZxingCaptureActivity scanner, Location lastKnown) {
		LocationManager system = StoresTest.locationManager();
		shadowOf(system).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(system).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
		scanner.findViewById(R.id.btnShowList).performClick();
		StoreListActivity list = openForResult(scanner, 7006);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private static List<String> shownStores(StoreListActivity list) {
		ListView view = list.findViewById(R.id.listViewNearByStores);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			names.add(((BusinessLocation) view.getAdapter().getItem(i)).getName());
		return names;
	}

	/** Picks the store of the given name on the list, as a tap on its row does. */
	private static void pick(StoreListActivity list, String name) {
		ListView view = list.findViewById(R.id.listViewNearByStores);
		int position = shownStores(list).indexOf(name);
		shadowOf(view).performItemClick(position);
	}

	@Test
	public void storeForAReceiptPictureIsPickedFromTheList() throws Exception {
		newMember(0);
		QRDisplayCodeActivity code = codeScreen();
		CustomCustomZxingCaptureActivity scanner = openScanner(code);
		StoreListActivity list = storeList(scanner);
		assertEquals(Arrays.asList("Pie Five Houston", "Pie Five Fort Worth"), shownStores(list));
		pick(list, "Pie Five Fort Worth");
		assertEquals(104, list.getSharedPreferences("current_user", 0).getInt(getString(R.string.location_id), -1));
		returnResult(list, scanner);
		returnResult(scanner, code);
		ShadowActivity.IntentForResult camera = shadowOf(code).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(7005, camera.requestCode);
	}

	/** A 0,0 fix (GPS without a position yet) leaves the list as it is, and the real fix that follows sorts it. */
	@Test
	public void storeListWaitsPastAZeroFixForTheRealOne() {
		newMember(0);
		CustomCustomZxingCaptureActivity scanner = openScanner(codeScreen());
		StoreListActivity list = storeList(scanner, StoresTest.at(0, 0));
		shadowOf(StoresTest.locationManager()).simulateLocation(StoresTest.at(29.76, -95.37));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Pie Five Houston", "Pie Five Fort Worth"), shownStores(list));
	}

	@Test
	public void receiptPictureIsUploadedAndTheCheckinCarriesItsUrl() throws Exception {
		String email = newMember(0);
		String avatar = server.getUser(email).profileImageUrl;
		ProfileHistoryTest.photoPicked(email); // the member first changes their profile photo
		idleUntil(() -> !avatar.equals(server.getUser(email).profileImageUrl));
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		QRDisplayCodeActivity code = codeScreen();
		CustomCustomZxingCaptureActivity scanner = openScanner(code);
		StoreListActivity list = storeList(scanner);
		pick(list, "Pie Five Houston");
		returnResult(list, scanner);
		returnResult(scanner, code);
		// The camera app writes the picture where it was asked to and answers OK.
		ShadowActivity.IntentForResult camera = shadowOf(code).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] photo = jpeg();
		// (Through FileProvider's root "temp" of res/xml/file_paths: the JVM here does not let the content resolver
		// close a file it opened.)
		assertEquals("/temp/receipt.jpg", output.getPath());
		Files.write(new File(ContextCompat.getExternalFilesDirs(code, null)[0], "temp/receipt.jpg").toPath(), photo);
		shadowOf(code).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The animation the app starts, on the library's punch-based page (the one that validates by image).
		Intent animation = nextStarted(code);
		assertEquals(getString(R.string.INTENT_GALBERIA_ANIMATION), animation.getAction());
		Robolectric.buildActivity(GalberiaAnimationPagePunchBased.class, animation).setup();
		Intent upload = startedService(AmazonUploadService.class);
		Robolectric.buildService(AmazonUploadService.class, upload).create().startCommand(0, 1);
		idleUntil(() -> server.getCheckins(email).size() == 1);
		Member.Checkin checkin = server.getCheckins(email).get(0);
		assertEquals("106", checkin.locationId);
		assertTrue(checkin.amountPending);
		String key = URLDecoder.decode(Uri.parse(checkin.receiptUrl).getPath().substring("/piefive-media/".length()), "UTF-8");
		assertArrayEquals(photo, server.getObject("piefive-media", key));
	}

	/** The intent that started the given service (waiting for it). */
	private static Intent startedService(final Class<?> service) {
		final Intent[] started = new Intent[1];
		idleUntil(() -> {
			for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
					started[0] = intent;
			return started[0] != null;
		});
		return started[0];
	}

	/** A small photo, as a camera app writes it. */
	private static byte[] jpeg() throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xffffff);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The code screen's scanner reads the given bar code (its result handler gets it as from the camera). */
	private static void scanned(QRDisplayCodeActivity code, String barcode) {
		CustomCustomZxingCaptureActivity scanner = openScanner(code);
		scanner.handleResult(new Result(barcode, null, null, BarcodeFormat.EAN_13));
		returnResult(scanner, code);
	}

	/** Draws the screen's frames, as the display would, until it starts another screen. */
	private static Intent drawUntilStarted(Activity screen) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 2000; frame++) {
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null)
				return next;
			screen.getWindow().getDecorView().draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		throw new AssertionError("no screen started");
	}

	@Test
	public void pointsAnimationEndsOnTheCheckinDetailsWithTheReward() throws Exception {
		String email = newMember(80);
		server.addReceipt("0000012345670", 30.0, "101");
		QRDisplayCodeActivity code = codeScreen();
		scanned(code, "0000012345670");
		// The animation the app starts, on the library's points-based page (the app's own page does not animate).
		Activity page = Robolectric.buildActivity(GalberiaAnimationPagePointsBased.class, nextStarted(code)).setup().get();
		idleUntil(() -> server.getCheckins(email).size() == 2);
		Intent details = drawUntilStarted(page);
		assertEquals(getString(R.string.INTENT_CHECKIN_DETAILS), details.getAction());
		final Activity screen = open(details).get();
		idleUntil(() -> !text(screen, R.id.txtTotalRewardPoints).isEmpty());
		assertEquals("You have earned a $5 reward.", text(screen, R.id.text_you_have_earned));
		assertEquals("Earn 90 more points to get $5 in rewards", text(screen, R.id.txtTotalRewardPoints));
		assertEquals(10, server.getUser(email).pointsBalance);
	}

	@Test
	public void punchAnimationEndsOnTheFeedback() throws Exception {
		String email = newMember(0);
		server.addReceipt("0000012345670", 12.0, "102");
		QRDisplayCodeActivity code = codeScreen();
		scanned(code, "0000012345670");
		Activity page = Robolectric.buildActivity(GalberiaAnimationPagePunchBased.class, nextStarted(code)).setup().get();
		idleUntil(() -> server.getCheckins(email).size() == 1);
		Intent feedback = drawUntilStarted(page);
		assertEquals(getString(R.string.INTENT_GALBERIA_FEEDBACK), feedback.getAction());
		assertEquals(server.getCheckins(email).get(0).id, feedback.getStringExtra("EXTRA_Checkin_Id"));
		assertTrue(feedback.getBooleanExtra("EXTRA_Is_First_Galberia", false));
		assertEquals(12, server.getUser(email).pointsBalance);
	}

	@Test
	public void checkinPushWithTheCodeScreenInFrontOpensTheTransactionDetails() throws Exception {
		String email = newMember(0);
		QRDisplayCodeActivity code = codeScreen();
		String transaction = server.addPosTransaction(email, 18.0, "103");
		Bundle data = new Bundle();
		data.putString("t", transaction);
		data.putString("u", String.valueOf(server.getUser(email).id));
		data.putString("payload", "Thanks for your visit!");
		Robolectric.buildService(CustomGalberiaFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage(data));
		Intent transactionDetails = nextStarted(code);
		assertEquals(CustomTransactionDetailsActivity.class.getName(), target(transactionDetails));
		Activity details = open(transactionDetails).get();
		Intent checkinDetails = nextStarted(details);
		assertEquals(CustomCheckInDetailsActivity.class.getName(), target(checkinDetails));
		final Activity screen = open(checkinDetails).get();
		idleUntil(() -> !text(screen, R.id.txtTotalRewardPoints).isEmpty());
		assertEquals("You earned 18 points", text(screen, R.id.txt_points_earned));
	}

	/** A member who invited the given one. */
	private static Member inviter(String email, String first) {
		final Member friend = server.addUser(first.toLowerCase() + members + "@example.com", "Password1", first, "Friend", 0);
		final Map<String, String> invitation = new HashMap<String, String>();
		invitation.put("email", email);
		server.withLock(() -> friend.invitations.add(invitation));
		return friend;
	}

	/**
	 * The refer-a-friend screen for the member's visit (after the app's start), with the members who invited them
	 * listed. (Nothing in the app opens it: it is the library's screen for its users.)
	 */
	private static CustomReferFriendActivity referFriend(String email) {
		launch(launcherIntent());
		String checkinId = server.getCheckins(email).get(0).id;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomReferFriendActivity.class);
		intent.putExtra("CHECKIN_ID", checkinId);
		final CustomReferFriendActivity screen = Robolectric.buildActivity(CustomReferFriendActivity.class, intent).setup().get();
		final ListView list = screen.findViewById(R.id.Refer_lv_friendlist);
		idleUntil(() -> list.getAdapter() != null);
		return screen;
	}

	@Test
	public void friendPickedForAVisitEarnsTheReferralAndHomeOpens() {
		String email = newMember(0);
		server.addPosTransaction(email, 20.0, "101");
		Member zoe = inviter(email, "Zoe");
		Member amy = inviter(email, "Amy");
		CustomReferFriendActivity screen = referFriend(email);
		ListView list = screen.findViewById(R.id.Refer_lv_friendlist);
		assertEquals("Amy", ((com.galberia.models.User) list.getAdapter().getItem(0)).getFirstName());
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		forgetStarted();
		screen.findViewById(R.id.Refer_btn_Done).performClick();
		Intent home = nextStarted(screen);
		assertEquals(getString(R.string.INTENT_HOME), home.getAction());
		assertEquals(20, server.getUser(zoe.email).pointsBalance);
		assertEquals(0, server.getUser(amy.email).pointsBalance);
	}

	@Test
	public void skippingTheReferralGoesHome() {
		String email = newMember(0);
		server.addPosTransaction(email, 20.0, "101");
		Member zoe = inviter(email, "Zoe");
		inviter(email, "Amy");
		CustomReferFriendActivity screen = referFriend(email);
		forgetStarted();
		screen.findViewById(R.id.Refer_btn_Skip).performClick();
		assertEquals(getString(R.string.INTENT_HOME), nextStarted(screen).getAction());
		assertEquals(0, server.getUser(zoe.email).pointsBalance);
		assertEquals(0, server.getUser(email).referredBy);
	}

	// ---- rules

	/** What a scanner opened after the app's start answers for a read code: its SCAN_RESULT, or the alert's message. */
	private static String scannerAnswer(String text, BarcodeFormat format) {
		CustomCustomZxingCaptureActivity scanner = Robolectric.buildActivity(CustomCustomZxingCaptureActivity.class).setup().get();
		scanner.handleResult(new Result(text, null, null, format));
		if (scanner.isFinishing())
			return shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT");
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void barcodesOfEightToTwelveDigitsArePaddedToThirteen() {
		newMember(0);
		launch(launcherIntent());
		assertEquals("0000012345670", scannerAnswer("12345670", BarcodeFormat.EAN_8));
		assertEquals("0000123456789", scannerAnswer("123456789", BarcodeFormat.CODE_128));
		assertEquals("0001234567890", scannerAnswer("1234567890", BarcodeFormat.ITF));
		assertEquals("0012345678901", scannerAnswer("12345678901", BarcodeFormat.CODE_128));
		assertEquals("0036000291452", scannerAnswer("036000291452", BarcodeFormat.UPC_A));
		assertEquals("4006381333931", scannerAnswer("4006381333931", BarcodeFormat.EAN_13));
		// A QR code is taken as read.
		assertEquals("PF-RECEIPT-7", scannerAnswer("PF-RECEIPT-7", BarcodeFormat.QR_CODE));
	}

	@Test
	public void barcodesThatAreNotEightToThirteenDigitsAreRefused() {
		newMember(0);
		launch(launcherIntent());
		String refused = getString(R.string.str_invalid_barcode);
		assertEquals(refused, scannerAnswer("1234567", BarcodeFormat.CODE_128));
		assertEquals(refused, scannerAnswer("12345678901234", BarcodeFormat.CODE_128));
		assertEquals(refused, scannerAnswer("12345ABC", BarcodeFormat.CODE_39));
	}

	@Test
	public void typedCodesAreValidatedBeforeTheyAreReturned() {
		newMember(0);
		launch(launcherIntent());
		CustomManualBarCodeActivity manual = Robolectric.buildActivity(CustomManualBarCodeActivity.class).setup().get();
		TextView input = manual.findViewById(R.id.barcodeInput);
		View submit = manual.findViewById(R.id.view_button_barcode_submit);
		input.setText("   ");
		submit.performClick();
		assertEquals(getString(R.string.str_enter_barcode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		input.setText("12AB5678");
		submit.performClick();
		assertEquals(getString(R.string.str_invalid_barcode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(manual.isFinishing());
	}

	/** The check-in details screen for a visit that earned the given points, over the member's balance at the server. */
	private static Activity detailsOfAVisit(int pointsEarned) {
		launch(launcherIntent());
		CheckinDetails visit = new Gson().fromJson("{\"checkin_id\":\"1\",\"points_earned\":" + pointsEarned + "}",
				CheckinDetails.class);
		Intent intent = new Intent(getString(R.string.INTENT_CHECKIN_DETAILS)).putExtra("EXTRA_Checkin_Detail", visit);
		final Activity screen = open(intent).get();
		idleUntil(() -> !text(screen, R.id.txtTotalRewardPoints).isEmpty());
		return screen;
	}

	@Test
	public void detailsCountThePointsLeftToTheNextReward() {
		newMember(99);
		Activity screen = detailsOfAVisit(9);
		assertEquals("Earn 1 more point to get $5 in rewards", text(screen, R.id.txtTotalRewardPoints));
		assertEquals(View.GONE, screen.findViewById(R.id.text_you_have_earned).getVisibility());
	}

	@Test
	public void detailsWithoutAVisitClose() {
		newMember(0);
		launch(launcherIntent());
		assertTrue(open(new Intent(getString(R.string.INTENT_CHECKIN_DETAILS))).get().isFinishing());
	}

	@Test
	public void detailsCountEveryRewardAVisitReached() {
		// 200 points bank two $5 rewards and leave none on the balance.
		newMember(200);
		Activity screen = detailsOfAVisit(200);
		assertEquals("You have earned a $10 reward.", text(screen, R.id.text_you_have_earned));
		assertEquals("Earn 100 more points to get $5 in rewards", text(screen, R.id.txtTotalRewardPoints));
	}
}
