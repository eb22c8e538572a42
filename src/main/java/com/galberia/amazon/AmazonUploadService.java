/*
 * Uploads one media file to S3 for each queued intent, then sends back a presigned download URL
 * for it. onHandleIntent picks one of three modes from the intent's extras: a user image, a
 * receipt image, or feedback media tied to a check-in. It builds the S3 client and looks up the
 * bucket from the current card, uploads the file, and signs a URL that carries a response
 * Content-Type. The URL is broadcast for user or receipt images, or sent through CheckinDetails
 * for feedback media. Upload failures are broadcast for the first two modes and only logged for
 * feedback.
 */
package com.galberia.amazon;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.base.GalberiaFeedbackActivity;
import com.galberia.constants.Constants;
import com.galberia.models.CheckinDetails;
import com.galberia.models.Feedback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * IntentService handles its intents one at a time on a single worker thread, so the fields below
 * are only written and read from that thread while an intent is being handled.
 */
public class AmazonUploadService extends IntentService
{
	private String s3BucketName = null;
	private AmazonS3Client s3Client = null;
	/**
	 * contentType and checkinId are set per mode; a user-image intent leaves checkinId holding
	 * whatever the previous intent set.
	 */
	private GalberiaFeedbackActivity.ContentType contentType;
	private String checkinId;
	/**
	 * Both mode flags are static, so they keep their values across service instances;
	 * errorInUploadingMedia and setS3Client read them instead of taking them as parameters.
	 */
	private static boolean user_image_upload = false;
	private static boolean receipt_image_upload = false;

	public AmazonUploadService()
	{
		super("galberia-amazon-upload");
	}

	/**
	 * Decodes the image at a quarter of its width and height (inSampleSize 4 turns 4000x3000 into
	 * 1000x750), writes it as a quality-75 JPEG into the cache directory, and returns that path.
	 * On any error, including a null bitmap from a failed decode, it returns the input path
	 * unchanged.
	 */
	private String deScalImage(String mediafile)
	{
		try
		{
			FileInputStream in = new FileInputStream(new File(mediafile));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			Bitmap mBitmap = BitmapFactory.decodeStream(in, null, options);

			// Uri.parse on a plain path keeps its file name as the last segment, so
			// "/sdcard/DCIM/a.jpg" becomes "<cacheDir>/a.jpg". Two sources with the same file name
			// write to the same cache file.
			String path = getCacheDir().getAbsolutePath() + File.separator + Uri.parse(mediafile).getLastPathSegment();
			FileOutputStream outStream = new FileOutputStream(path);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
			// The returned path switches to the cache copy only after compress has returned
			// without throwing.
			if (path != null)
				mediafile = path;
		}
		catch (OutOfMemoryError e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
			{
				e.printStackTrace();
			}
		}

		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
			{
				e.printStackTrace();
			}
		}
		return mediafile;
	}

	/**
	 * User-image failures go to the AWS image receiver with an empty URL and an error text.
	 * Receipt failures go to the URL receiver with an error marker and with the proceed-check-in
	 * flag set to false.
	 */
	private void errorInUploadingMedia()
	{
		if (user_image_upload)
		{
			// A client that could not be made was already reported by setS3Client.
			if (s3Client != null)
			{
				Intent intentAWSUrl = new Intent(Constants.RECEIVER_AWS_IMAGE_URL_INTENT_FILTER);
				intentAWSUrl.putExtra(Constants.AWS_IMAGE, "");
				intentAWSUrl.putExtra(Constants.AWS_IMAGE_ERROR, getString(R.string.str_profile_img_uploading_error));
				sendBroadcast(intentAWSUrl);
			}
			return;
		}
		Intent intent = new Intent();
		intent.setAction(getString(R.string.url_receiver_action));
		intent.putExtra(getString(R.string.receipt_image_url), getString(R.string.error_in_url));
		intent.putExtra(getString(R.string.bool_procced_checkin), false);
		sendBroadcast(intent);
	}

	/**
	 * Whitespace-only names count as missing, and names are returned trimmed, so " bucket " yields
	 * "bucket". Null means there is no usable card or name.
	 */
	private String getBucketName()
	{
		GalberiaApplication mContext = (GalberiaApplication) getApplicationContext();
		if (mContext != null && mContext.getCurrentCard() != null && mContext.getCurrentCard().getAwsBucketName() != null && mContext.getCurrentCard().getAwsBucketName().trim().length() > 0)
		{
			return mContext.getCurrentCard().getAwsBucketName().trim();
		}
		else
		{
			return null;
		}

	}

	private String getPathFromContentUri(Uri uri)
	{
		String filePath = uri.getPath();
		if (uri.toString().startsWith("content://"))
		{
			String[] projection =
			{ MediaStore.Images.Media.DATA };
			Cursor cur = getApplicationContext().getContentResolver().query(uri, projection, null, null, null);
			if (cur != null)
			{
				try
				{
					if (cur.moveToFirst())
					{
						filePath = cur.getString(0);
					}
				}
				finally
				{
					// The finally block closes the cursor even if reading the column throws.
					cur.close();
				}
			}
		}
		return filePath;
	}

	/**
	 * Rebuilds the client from the current card's keys. Any exception is swallowed, which leaves
	 * s3Client at its earlier value.
	 */
	private void setS3Client()
	{
		try
		{
			String awsKey = GalberiaApplication.getAppliation().getCurrentCard().getAwsAccessKeyId();
			String awSecretKey = GalberiaApplication.getAppliation().getCurrentCard().getAwsSecretAccessKey();
			if (awsKey != null && awSecretKey != null)
			{
				// S3 (SigV2) signing: the presigned urls below last longer than the 7 days SigV4 allows.
				s3Client = new AmazonS3Client(new BasicAWSCredentials(awsKey, awSecretKey),
						new ClientConfiguration().withSignerOverride("S3SignerType"));
				s3Client.setEndpoint(getString(R.string.aws_s3_end_point));
				// Path-style access puts the bucket name in the URL path rather than in the host
				// name, for both the uploads and the signed URLs.
				s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
			}
			else
			{
				// Only user mode is told here. A receipt upload finds out when the later putObject
				// call fails and errorInUploadingMedia reports it.
				if (user_image_upload)
				{
					Intent intentAWSUrl = new Intent(Constants.RECEIVER_AWS_IMAGE_URL_INTENT_FILTER);
					intentAWSUrl.putExtra(Constants.AWS_IMAGE, "");
					intentAWSUrl.putExtra(Constants.AWS_IMAGE_ERROR, "Amazon Key is null from dashboard.");
					sendBroadcast(intentAWSUrl);
				}
				Log.e("AmazonUploadService", "Amazon Key is null from dashboard.");
			}
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
			{
				e.printStackTrace();
			}
		}
	}

	protected String getMimeType(Uri uri)
	{
		ContentResolver cR = getContentResolver();
		return cR.getType(uri);
	}

	/**
	 * In user mode the URL is broadcast. Otherwise it is sent through CheckinDetails, filled into
	 * the image slot or the video slot according to contentType.
	 */
	protected void sendImageUrl(String url)
	{

		if (user_image_upload)
		{
			Intent intentAWSUrl = new Intent(Constants.RECEIVER_AWS_IMAGE_URL_INTENT_FILTER);
			intentAWSUrl.putExtra(Constants.AWS_IMAGE, url);
			intentAWSUrl.putExtra(Constants.AWS_IMAGE_ERROR, "");
			sendBroadcast(intentAWSUrl);
		}
		else
		{

			// Both listeners only log, so a failed feedback update is not retried or reported.
			Response.Listener<Feedback> responseListener = null;
			Response.ErrorListener errListener = null;
			responseListener = new Response.Listener<Feedback>()
			{
				@Override
				public void onResponse(Feedback response)
				{
					if (response != null)
						Log.e("response :-", response.getCreateFeedbackId());
				}
			};

			errListener = new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (!GalberiaApplication.getAppliation().isRelease())
					{
						error.printStackTrace();
					}
				}
			};

			// A contentType that is neither IMAGE nor VIDEO, including null, sends no request at
			// all.
			if (contentType == GalberiaFeedbackActivity.ContentType.IMAGE)
			{
				CheckinDetails.updateFeedbackRequestAmazon(this, checkinId, url, "", responseListener, errListener);
			}
			else if (contentType == GalberiaFeedbackActivity.ContentType.VIDEO)
			{
				CheckinDetails.updateFeedbackRequestAmazon(this, checkinId, "", url, responseListener, errListener);
			}
		}

	}

	/**
	 * Three modes, picked in this order: user image, receipt image (both extras read here),
	 * otherwise feedback media given as a Uri. A user-image start wins even when the receipt flag
	 * is also true. A failed user-image or receipt upload is reported to its receiver.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String mediaPath = null;
		// Read and built here, on the worker thread, so a later start can't change the mode or the
		// client while an earlier upload runs. The client is rebuilt from the current card; if keys
		// are missing, s3Client keeps its previous value, which is null on first use.
		user_image_upload = intent.getBooleanExtra(getString(R.string.bool_user_image_upload), false);
		setS3Client();
		try
		{
			// Both flags are overwritten on every intent.
			receipt_image_upload = intent.getExtras().getBoolean(getString(R.string.bool_image_upload));
			if (user_image_upload)
			{
				// User mode expects this extra as a String path, while feedback mode reads the
				// same key as a Uri.
				mediaPath = (String) intent.getExtras().get("EXTRA_Media_Uri");
				contentType = GalberiaFeedbackActivity.ContentType.IMAGE;
			}
			else if (receipt_image_upload)
			{
				mediaPath = (String) intent.getExtras().get(getString(R.string.media_uri));
				checkinId = (String) intent.getExtras().get(getString(R.string.s3_checkin_id));
				contentType = GalberiaFeedbackActivity.ContentType.IMAGE;
			}
			else
			{
				mediaPath = getPathFromContentUri((Uri) intent.getExtras().get("EXTRA_Media_Uri"));
				// A missing check-in id makes toString throw. The generic catch logs it, and
				// nothing is broadcast because both flags are false.
				checkinId = intent.getExtras().get("EXTRA_Checkin_Id").toString();
				contentType = (GalberiaFeedbackActivity.ContentType) intent.getExtras().get("EXTRA_Content_Type");
			}
			s3BucketName = getBucketName();
			String fileName = null;
			// User and receipt keys take the form "Android <yyyyMMdd>/<userId><millis>", so each
			// upload gets a fresh key grouped under a per-day folder.
			if (user_image_upload || receipt_image_upload)
			{
				try
				{
					fileName = "Android " + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + File.separator + GalberiaApplication.getAppliation().getCurrentUser().getUserId() + System.currentTimeMillis();
				}
				catch (Exception e)
				{
					// If the current user can't be read, fileName stays null and the putObject
					// call below fails into the catch blocks.
					if (!GalberiaApplication.getAppliation().isRelease())
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Feedback media is keyed by check-in id alone, so a second upload for the same
				// check-in replaces the earlier object.
				fileName = checkinId;
			}

			// mediaPath must already be a file path here; only the feedback mode converts from a
			// Uri.
			PutObjectRequest por = new PutObjectRequest(s3BucketName, fileName, new File(mediaPath));
			s3Client.putObject(por);

			// The override signs a response Content-Type into the URL, so S3 serves the object
			// with that type when it is downloaded.
			ResponseHeaderOverrides override = new ResponseHeaderOverrides();
			String headerContentType = "";
			if (user_image_upload)
			{
				headerContentType = getMimeType(Uri.parse(intent.getExtras().getString("EXTRA_Media_Uri")));
			}
			else
			{
				if (receipt_image_upload)
					headerContentType = getMimeType(Uri.parse(mediaPath));
				else
					headerContentType = getMimeType((Uri) intent.getExtras().get("EXTRA_Media_Uri"));
			}
			override.setContentType(headerContentType);

			// The expiration is now plus 1492168928 milliseconds. That is longer than the
			// 604800000 milliseconds in seven days, which is why setS3Client selects the S3
			// signer.
			Date expiration = new Date(System.currentTimeMillis() + 1492168928L);
			GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(s3BucketName, fileName);
			urlRequest.setExpiration(expiration);
			urlRequest.setResponseHeaders(override);
			URL url = s3Client.generatePresignedUrl(urlRequest);
			// A successful receipt upload sets the proceed-check-in flag to true, the opposite of
			// what errorInUploadingMedia sends.
			if (receipt_image_upload)
			{
				Intent intent_url = new Intent();
				intent_url.setAction(getString(R.string.url_receiver_action));
				intent_url.putExtra(getString(R.string.receipt_image_url), url.toString());
				intent_url.putExtra(getString(R.string.bool_procced_checkin), true);
				sendBroadcast(intent_url);
			}
			else
			{
				sendImageUrl(url.toString());
			}
		}
		catch (AmazonServiceException ase)
		{
			if (receipt_image_upload || user_image_upload)
			{
				errorInUploadingMedia();
			}
			if (!GalberiaApplication.getAppliation().isRelease())
			{
				ase.printStackTrace();
			}
		}
		catch (AmazonClientException ace)
		{
			if (receipt_image_upload || user_image_upload)
			{
				errorInUploadingMedia();
			}
			if (!GalberiaApplication.getAppliation().isRelease())
			{
				ace.printStackTrace();
			}
		}
		catch (Exception e)
		{
			// This catch also takes a null client or a null bucket, file name or path. In feedback
			// mode those failures are only logged.
			if (receipt_image_upload || user_image_upload)
			{
				errorInUploadingMedia();
			}
			if (!GalberiaApplication.getAppliation().isRelease())
			{
				e.printStackTrace();
			}
		}
	}

}
