package com.galberia.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.models.Card;
import com.google.android.gms.maps.model.LatLng;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the library and the app: request signing and URLs, network state,
 * keyboard, dialogs, text, dates, distances and media files.
 */
public class Util {

	/** Longest side, in pixels, of images decoded for upload. */
	private static final int MAX_UPLOAD_IMAGE_SIDE = 1024;

	private static final double METERS_PER_MILE = 1609.344;

	private Util() {
	}

	// ---------------------------------------------------------------- requests

	/**
	 * Returns the header map every loyalty request starts from, with the app and device details
	 * the server records for analytics. A null map is replaced by a new mutable one; a given map
	 * is filled and returned.
	 */
	public static Map<String, String> addAnalyticHeader(Map<String, String> headers) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put("x-pch-platform", "android");
		headers.put("x-pch-os-version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
		headers.put("x-pch-device-model", Build.MODEL == null ? "" : Build.MODEL);
		GalberiaApplication application = GalberiaApplication.getAppliation();
		if (application != null) {
			try {
				PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
				if (info.versionName != null) {
					headers.put("x-pch-app-version", info.versionName);
				}
			} catch (Exception e) {
				if (!application.isRelease())
					e.printStackTrace();
			}
		}
		return headers;
	}

	/**
	 * Appends the pairs, form-encoded in UTF-8 and in list order, as the query string. A URL that
	 * already has a query gets them after "&".
	 */
	public static String getUrlWithParams(String url, List<NameValuePair> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		String query = URLEncodedUtils.format(params, "UTF-8");
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text; sent as x-pch-hash over the secret id and the epoch.
	 */
	public static String getMD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(text.getBytes(Charset.forName("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The x-pch-digest header: lower-case hex HMAC-SHA256, keyed with the HMAC secret, of the
	 * request's path and query followed by the body. Scheme and host are dropped from a full URL,
	 * so a path signed on its own ("/api/x?client=..&hash=..") and the same full URL give the
	 * same digest, which is what the server can recompute from the request line.
	 */
	public static String getXPCHSignature(String url, String body) {
		try {
			String secret = GalberiaApplication.getAppliation().getHMacSecretId();
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(Charset.forName("UTF-8")), "HmacSHA256"));
			String message = getPathAndQuery(url) + (body == null ? "" : body);
			return toHex(mac.doFinal(message.getBytes(Charset.forName("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String getPathAndQuery(String url) {
		int schemeEnd = url.indexOf("://");
		if (schemeEnd < 0) {
			return url;
		}
		int pathStart = url.indexOf('/', schemeEnd + 3);
		if (pathStart < 0) {
			int queryStart = url.indexOf('?', schemeEnd + 3);
			return queryStart < 0 ? "/" : "/" + url.substring(queryStart);
		}
		return url.substring(pathStart);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			builder.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return builder.toString();
	}

	/**
	 * Read permissions for Facebook login as listed on the current card; empty when there is no
	 * card or it lists none.
	 */
	public static String[] getfbPermission() {
		GalberiaApplication application = GalberiaApplication.getAppliation();
		Card card = application != null ? application.getCurrentCard() : null;
		if (card == null || card.getFbPermission() == null) {
			return new String[0];
		}
		return card.getFbPermission();
	}

	// ---------------------------------------------------------------- environment

	/**
	 * True when the device has a connected (or connecting) network.
	 */
	public static boolean hasInternetAccess(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * A release build must point at the production end point (BASE_PRODUCTION_API, the same test
	 * BaseRewardsActivity makes); a debug build may use any end point.
	 */
	public static boolean isValidEnvironment(Context context) {
		GalberiaApplication application = GalberiaApplication.getAppliation();
		if (application == null || !application.isRelease()) {
			return true;
		}
		return AppSpecificConstatnts.getBaseApi().equals(context.getString(R.string.BASE_PRODUCTION_API));
	}

	/**
	 * Blocking dialog for a release build set up with a non-production end point; OK closes the
	 * activity.
	 */
	public static void showInvalidProductionEndPointDialog(final Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.str_Error))
				.setMessage(activity.getString(R.string.str_invalid_production_endpoint))
				.setCancelable(false)
				.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				}).create().show();
	}

	// ---------------------------------------------------------------- keyboard

	public static void hideKeypad(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeypad(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	// ---------------------------------------------------------------- dialogs and screens

	/**
	 * Simple alert with an OK button that only closes it.
	 */
	public static void showAlert(Context context, String title, String message) {
		if (isFinishing(context)) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Not cancelable alert with one button; the key listener sees every key, Back included.
	 */
	public static void showAlert(Context context, String title, String message, String buttonText,
			DialogInterface.OnClickListener listener, DialogInterface.OnKeyListener keyListener) {
		if (isFinishing(context)) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(buttonText, listener)
				.setOnKeyListener(keyListener)
				.create().show();
	}

	/**
	 * Not cancelable alert with two buttons; the key listener sees every key, Back included.
	 */
	public static void showAlert(Context context, String title, String message, String positiveText,
			String negativeText, DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener, DialogInterface.OnKeyListener keyListener) {
		if (isFinishing(context)) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener)
				.setOnKeyListener(keyListener)
				.create().show();
	}

	/**
	 * Error dialog after a failed redemption: OK closes the screen, "Need help" closes it and
	 * opens the support email.
	 */
	public static void showNeedHelpDialog(final Activity activity, String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.str_Error))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				})
				.setNegativeButton(activity.getString(R.string.str_need_help), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
						startEmailActivity(activity);
					}
				}).create().show();
	}

	/**
	 * Opens the user's email app addressed to support; a toast tells when there is none.
	 */
	public static void startEmailActivity(Context context) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.str_need_help));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, context.getString(R.string.str_no_email_client), Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean isFinishing(Context context) {
		return context == null || (context instanceof Activity && ((Activity) context).isFinishing());
	}

	// ---------------------------------------------------------------- text

	/**
	 * True for null and for text that is empty once trimmed.
	 */
	public static boolean isEmptyString(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Drops the JSON punctuation around a server message: brackets, braces and double quotes,
	 * e.g. ["Already checked in"] gives Already checked in. Null stays null.
	 */
	public static String removeMessageBraces(String message) {
		if (message == null) {
			return null;
		}
		return message.replaceAll("[\\[\\]{}\"]", "").trim();
	}

	/**
	 * The readable message in a server error body: "error", or the first message under "errors"
	 * (prefixed with its field unless under "base" or already naming it), or the first entry of
	 * an array. Text that is not JSON is returned without JSON punctuation. Null or blank input
	 * gives null.
	 */
	public static String getErrorMsg(String error) {
		if (isEmptyString(error)) {
			return null;
		}
		String trimmed = error.trim();
		if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
			try {
				String message = firstMessage(new JSONTokener(trimmed).nextValue(), null);
				if (message != null) {
					return message;
				}
			} catch (Exception e) {
				// not JSON after all: read as plain text below
			}
		}
		String plain = removeMessageBraces(error);
		return isEmptyString(plain) ? null : plain;
	}

	private static String firstMessage(Object json, String key) throws Exception {
		if (json instanceof String) {
			String message = (String) json;
			if (key != null && !key.equalsIgnoreCase("base") && !key.equalsIgnoreCase("error")
					&& !key.equalsIgnoreCase("errors") && !message.toLowerCase(Locale.US).contains(key.toLowerCase(Locale.US))) {
				message = getCamelCase(key) + " " + message;
			}
			return message;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			for (int i = 0; i < array.length(); i++) {
				String message = firstMessage(array.get(i), key);
				if (message != null) {
					return message;
				}
			}
			return null;
		}
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			if (object.has("error")) {
				return firstMessage(object.get("error"), null);
			}
			if (object.has("errors")) {
				return firstMessage(object.get("errors"), null);
			}
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				String message = firstMessage(object.get(name), name);
				if (message != null) {
					return message;
				}
			}
		}
		return null;
	}

	/**
	 * Words split on spaces and underscores, each with a capital first letter and the rest lower
	 * case: "first_name" gives "First Name", "jOHN" gives "John". Null stays null.
	 */
	public static String getCamelCase(String text) {
		if (text == null) {
			return null;
		}
		String[] words = text.trim().replace('_', ' ').split("\\s+");
		StringBuilder builder = new StringBuilder();
		for (String word : words) {
			if (word.length() == 0) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(word.substring(0, 1).toUpperCase(Locale.getDefault()));
			builder.append(word.substring(1).toLowerCase(Locale.getDefault()));
		}
		return builder.toString();
	}

	/**
	 * A scanned bar code the loyalty server accepts: 8 to 13 digits (EAN-8, UPC-A, EAN-13).
	 */
	public static boolean isValidBarcode(String barcode) {
		return barcode != null && barcode.matches("\\d{8,13}");
	}

	/**
	 * Parses the date in the given pattern and time zone. An unparsable date throws
	 * IllegalArgumentException, so a sort using one pattern can fall back to another.
	 */
	public static Date convertDateStringToDateObject(String format, String date, String timeZone) {
		SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
		parser.setTimeZone(TimeZone.getTimeZone(timeZone));
		try {
			return parser.parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Unparsable date \"" + date + "\" for pattern " + format, e);
		}
	}

	// ---------------------------------------------------------------- measures

	public static int convertDpToPixel(float dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * Distance along the earth's surface in miles, rounded to one decimal place.
	 */
	public static double distanceBetweenTwoPoints(LatLng start, LatLng end) {
		float[] results = new float[1];
		Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
		double miles = results[0] / METERS_PER_MILE;
		return Math.round(miles * 10) / 10.0;
	}

	// ---------------------------------------------------------------- media

	/**
	 * The fixed capture file for "img" (IMG_capture.jpg) or "video" (VID_capture.mp4) in the
	 * app's temp folder on external app storage, or internal storage when that is missing. The
	 * folder is the one the app's FileProvider shares with the camera.
	 */
	public static File getOutputMediaFile(Context context, String type) {
		File dir = context.getExternalFilesDir(context.getString(R.string.app_dir_temp));
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if ("video".equalsIgnoreCase(type)) {
			return new File(dir, "VID_capture.mp4");
		}
		return new File(dir, "IMG_capture.jpg");
	}

	/**
	 * The file path behind a file:// URI or a media content URI; null when none can be found.
	 */
	public static String getPathFromContentUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The media store URI of an image file, adding the file to the store when it is not there
	 * yet. Falls back to the file:// URI when the store cannot be used.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		String path = imageFile.getAbsolutePath();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
					new String[]{path}, null);
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			}
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, path);
				Uri inserted = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (inserted != null) {
					return inserted;
				}
			}
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return Uri.fromFile(imageFile);
	}

	public static Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Decodes the file at the largest power-of-two reduction that still covers the requested
	 * size; null when the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Decodes an image URI, reduced so its longer side is near MAX_UPLOAD_IMAGE_SIDE.
	 */
	public static Bitmap decodeUri(Uri uri, Context context) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream input = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(input, null, options);
		} finally {
			closeQuietly(input);
		}
		options.inSampleSize = calculateInSampleSize(options, MAX_UPLOAD_IMAGE_SIDE, MAX_UPLOAD_IMAGE_SIDE);
		options.inJustDecodeBounds = false;
		input = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(input, null, options);
		} finally {
			closeQuietly(input);
		}
	}

	/**
	 * The image at the path, reduced so its longer side is near MAX_UPLOAD_IMAGE_SIDE; null when
	 * it cannot be decoded.
	 */
	public static Bitmap getCompressedBitmap(String path) {
		if (path == null) {
			return null;
		}
		return decodeSampledBitmapFromFile(path, MAX_UPLOAD_IMAGE_SIDE, MAX_UPLOAD_IMAGE_SIDE);
	}

	/**
	 * Writes a reduced JPEG copy of the image (IMG_compressed.jpg in the temp folder) and returns
	 * its path; the original path when the image cannot be read or written.
	 */
	public static String compressImage(Context context, String imagePath) {
		Bitmap bitmap = getCompressedBitmap(imagePath);
		if (bitmap == null) {
			return imagePath;
		}
		File dir = context.getExternalFilesDir(context.getString(R.string.app_dir_temp));
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File target = new File(dir, "IMG_compressed.jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(target);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			return target.getAbsolutePath();
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
			return imagePath;
		} finally {
			closeQuietly(out);
		}
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}
}
