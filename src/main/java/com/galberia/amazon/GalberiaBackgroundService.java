/*
 * Uploads one pending media file to S3 and attaches its link to a checkin or feedback record. Each
 * start command reads the pending upload's parameters from a private preferences file into fields.
 * It then builds an S3 client from the current card's AWS keys and runs the upload on an
 * AsyncTask. On success the task generates a pre-signed URL and hands it to a create or update
 * request through CheckinDetails, then stops the service. Failure or destruction stops the
 * service, and onDestroy removes the stored keys and stops AmazonNotificationService after
 * broadcasting a cancel action.
 */
package com.galberia.amazon;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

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
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.facebook.FacebookUser;
import com.galberia.models.CheckinDetails;
import com.galberia.models.Feedback;
import com.galberia.models.User;
import com.galberia.requests.UpdateUserForFacebookRequest;
import com.galberia.services.Serializer;
import com.galberia.utilities.Util;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

/**
 * This Class is used to handle Amazon background service.
 */
public class GalberiaBackgroundService extends Service {

    /**
     * Assigned in setS3Client only when both AWS keys are non-null, and uploadS3Client runs only
     * after that assignment, so the upload task never sees it unset.
     */
    private AmazonS3Client s3Client;
    /**
     * Set by the background task from getBucketName before the put; the same value is used for the
     * pre-signed URL request.
     */
    private String s3BucketName;

    /*
     * Below instance variable is a value of pre-signed URL
	 */
    private String presignedMediaUrl = "";
    /**
     * Deserialized from preferences in onStartCommand; stays null when nothing is stored, and
     * createFeedbackRequest checks it before linking the Facebook account.
     */
    private FacebookUser fbUser;

    /**
     * Parsed from the "mediaUri" preference. Its string form is matched against substrings to
     * decide whether the link fills the image slot or the video slot.
     */
    private Uri mediaUri;

    /**
     * Read from preferences with default 0 and sent to the checkin request as a decimal string.
     */
    private int republishable = 0;
    private String facebookPostId;
    private String mShareMsg;
    private String checkinId;
    /**
     * Both flags come from preferences; if both are true, only the create request is sent.
     */
    private boolean isCreateFeedbackRequest;
    private boolean isUpdateFeedbackRequest;
    /**
     * Created in onStartCommand; clearData writes through this editor when the service is
     * destroyed.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public GalberiaBackgroundService() {
    }

    /**
     * MyBinder declares no methods, so a bound client receives only a handle and cannot call into
     * the service through it.
     */
    private IBinder mBinder = new MyBinder();

    public class MyBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Clear the shared preference if this service is destroyed.
     */
    private void clearData() {
        // These keys are the ones onStartCommand reads literally, so after this runs a restart
        // falls back to every default. commit writes synchronously, so the removal finishes before
        // teardown continues.
        prefsEditor.remove("isFeedbackRequest");
        prefsEditor.remove("isUpdateFeedbackRequest");
        prefsEditor.remove("mediaUri");
        prefsEditor.remove("republishable");
        prefsEditor.remove("facebookPostId");
        prefsEditor.remove("shareMsg");
        prefsEditor.remove("checkinId");
        prefsEditor.commit();
    }

    @Override
    public void onDestroy() {
        clearData();
        // The cancel broadcast goes out before the notification service is stopped, so listeners
        // for that action run while it is still alive.
        if (isMyServiceRunning(this, AmazonNotificationService.class)) {
            Intent intent = new Intent();
            intent.setAction("AmazonUploadCancelReceiver");
            sendBroadcast(intent);
            Intent serviceIntent = new Intent(GalberiaBackgroundService.this,
                    AmazonNotificationService.class);
            stopService(serviceIntent);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // All parameters are reread on every start command, overwriting any values left from an
        // earlier start.
        prefs = getSharedPreferences(Constants.SHARED_PREFS_FEEDBACK_VALUES, MODE_PRIVATE);
        prefsEditor = prefs.edit();
        isCreateFeedbackRequest = prefs.getBoolean(
                getString(R.string.bool_feedback_request), false);
        isUpdateFeedbackRequest = prefs.getBoolean(
                getString(R.string.bool_update_feedback_request), false);
        // When the key is absent, the empty default parses to an empty Uri, which matches none of
        // the image or video substrings later, so no checkin call is made.
        mediaUri = Uri.parse((prefs.getString("mediaUri", "")));
        republishable = prefs.getInt("republishable", 0);
        facebookPostId = prefs.getString("facebookPostId", "");
        mShareMsg = prefs.getString("shareMsg", "");
        // Presence is checked through the application's device resource handler, but the value is
        // read from this service's preference file.
        if (GalberiaApplication
                .getAppliation()
                .getDeviceResourceHandler()
                .getDataFromSharedPref("Facebook_Login_FacebookUser") != null) {
            fbUser = (FacebookUser) Serializer.deserialize(prefs.getString(
                    "Facebook_Login_FacebookUser", null));

        }

        if (prefs.getString("checkinId", "") != null) {
            checkinId = prefs.getString("checkinId", "");
        }

        // setS3Client also launches the upload, so every start command starts a new upload task.
        setS3Client();
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read, so a restart works from whatever the preferences still hold.
        return Service.START_STICKY;
    }

    private void setS3Client() {
        try {
            // Any exception here, such as a missing current card, is caught below and printed only
            // in non-release builds; no upload starts in that case.
            String accessKey = GalberiaApplication.getAppliation()
                    .getCurrentCard().getAwsAccessKeyId();
            String secretKey = GalberiaApplication.getAppliation()
                    .getCurrentCard().getAwsSecretAccessKey();

            if (accessKey != null && secretKey != null) {
                BasicAWSCredentials credentials = new BasicAWSCredentials(
                        accessKey, secretKey);
                s3Client = new AmazonS3Client(credentials);
                // Uses a signer override, takes the endpoint from resources and sets path-style
                // access, which puts the bucket name in the URL path rather than in the host name.
                s3Client.setConfiguration(new ClientConfiguration().withSignerOverride("S3SignerType"));
                s3Client.setEndpoint(getString(R.string.aws_s3_end_point));
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

                uploadS3Client();
            } else {
                Log.e("AmazonUploadService",
                        "Amazon Key is null from dashboard.");
            }

        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }

    }

    /**
     * Uploads the media to S3 and generates a pre-signed URL for it, then
     * sends the feedback request.
     */
    private void uploadS3Client() {
        // The put and the URL generation block, so they run in doInBackground on a worker thread.
        // onPostExecute and onCancelled run on the main thread, and each ends the service.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                try {
                    // getBucketName returns null when no bucket is configured. Calling trim on
                    // null then throws, which lands in the catch below and cancels the task.
                    s3BucketName = getBucketName().trim();

                    Calendar calendar = Calendar.getInstance();
                    String year = String.valueOf(calendar
                            .get(Calendar.YEAR));
                    // Calendar.MONTH is zero-based, hence the +1. Parts are not zero-padded, so
                    // the fifth day of the third month gives the segments "3" and "5". The key's
                    // last segment joins the user id and the clock with no separator: user id 42
                    // at clock value 1000 gives "421000".
                    String month = String.valueOf((calendar
                            .get(Calendar.MONTH) + 1));
                    String day = String.valueOf(calendar
                            .get(Calendar.DAY_OF_MONTH));

                    // Feedback S3 Key.
                    String FEEDBACK_S3_KEY = getEnvironmentName()
                            + File.separator
                            + "Android"
                            + File.separator
                            + "Feedback"
                            + File.separator
                            + year
                            + File.separator
                            + month
                            + File.separator
                            + day
                            + File.separator
                            + GalberiaApplication.getAppliation()
                            .getCurrentUser().getUserId()
                            + System.currentTimeMillis();

                    // Media file
                    String path = Util.getPathFromContentUri(
                            GalberiaBackgroundService.this, mediaUri);

                    // Put the media data into S3.
                    PutObjectRequest por = new PutObjectRequest(s3BucketName,
                            FEEDBACK_S3_KEY, new java.io.File(path));
                    // Blocks until the upload finishes and throws on failure, which skips URL
                    // generation and jumps to the catch.
                    s3Client.putObject(por);

                    // Pre-Signed URL request.
                    ResponseHeaderOverrides override = new ResponseHeaderOverrides();
                    // The expiry is the current time plus a fixed offset, both in milliseconds,
                    // which is the unit Date's constructor expects.
                    long miliseconds = System.currentTimeMillis()
                            + 1492168928L;
                    Date d = new Date(miliseconds);
                    GeneratePresignedUrlRequest presignedUrlRequest = new GeneratePresignedUrlRequest(
                            s3BucketName, FEEDBACK_S3_KEY);
                    presignedUrlRequest.setExpiration(d);
                    // The overrides object is empty, so no response headers are changed in the
                    // signed URL.
                    presignedUrlRequest.setResponseHeaders(override);
                    URL s = s3Client.generatePresignedUrl(presignedUrlRequest);
                    // onPostExecute reads this field; it stays "" if the try block failed before
                    // this point.
                    presignedMediaUrl = s.toString();

                } catch (Exception e) {
                    // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute once
                    // doInBackground returns. The stops below end this service and the
                    // notification service right away.
                    cancel(false);
                    if (isMyServiceRunning(GalberiaBackgroundService.this,
                            GalberiaBackgroundService.class)) {
                        stopService(new Intent(GalberiaBackgroundService.this,
                                GalberiaBackgroundService.class));

                        if (isMyServiceRunning(GalberiaBackgroundService.this,
                                AmazonNotificationService.class)) {
                            Intent intent = new Intent();
                            intent.setAction("AmazonUploadCancelReceiver");
                            sendBroadcast(intent);
                            stopService(new Intent(GalberiaBackgroundService.this,
                                    AmazonNotificationService.class));

                        }

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // This runs only when the upload succeeded; a failed upload cancels the task. A
                // create request takes precedence over an update request.
                if (isCreateFeedbackRequest) {
                    createFeedbackRequest(presignedMediaUrl);
                } else if (isUpdateFeedbackRequest) {
                    updateFeedbackRequest(presignedMediaUrl);
                }
                // Called right after the request is handed off, without waiting for its response.
                stopSelf();
            }

            @Override
            protected void onCancelled() {
                // Reached only after the catch block calls cancel(false).
                stopSelf();
            }
        }.execute();
    }

    /**
     * Create a feedback request containing the pre-signed url.
     *
     * @param s3Link A pre-signed URL of the uploaded media
     */
    private void createFeedbackRequest(String s3Link) {

        Response.Listener<Feedback> successFeedbackListener = new Response.Listener<Feedback>() {

            @Override
            public void onResponse(Feedback response) {

                // The returned feedback may be null, so the created id is logged only when a body
                // arrived.
                if (response != null) {
                    Log.e("CreateResponse :-", response.getCreateFeedbackId());
                }

                // Updating the user
                if (fbUser != null) {
                    // The stored Facebook account is linked only for users who logged in with the
                    // GALBERIA login type.
                    if (GalberiaApplication.getAppliation().getCurrentUser()
                            .getLoginType() == User.LoginType.GALBERIA) {
                        updateUserForFacebook(fbUser);
                    }
                }

            }
        };

        Response.ErrorListener errorFeedbackListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    error.printStackTrace();
            }
        };

        // The game-based branch applies only when the resource flag is set, the user has no last
        // checkin details and the application holds a checkin id. It always returns, so the normal
        // flow below is skipped even when neither media pattern matches.
        if (GalberiaApplication.getAppliation().getResources().getBoolean(R.bool.isGameBasedCheckin)) {
            if (GalberiaApplication.getAppliation().getCurrentUser().getLastCheckinDetails() == null
                    && GalberiaApplication.getAppliation().getCheckinId() != null) {
                // An image URI sends the link as the image argument with "" for video. The next
                // branch reverses this, so a URI containing "VID" sends ("", link).
                if (mediaUri.toString().contains(
                        getString(R.string.str_image_uri))) {
                    CheckinDetails.updateCheckins(this, checkinId, mShareMsg,
                            String.valueOf(republishable), facebookPostId,
                            successFeedbackListener, errorFeedbackListener,
                            s3Link, "");
                } else if (mediaUri.toString().contains(
                        getString(R.string.str_video_uri))
                        || mediaUri.toString().contains("VID")
                        || mediaUri
                        .toString()
                        .contains(
                                "com.google.android.apps.photos.contentprovider")) {
                    CheckinDetails.updateCheckins(this, checkinId, mShareMsg,
                            String.valueOf(republishable), facebookPostId,
                            successFeedbackListener, errorFeedbackListener,
                            "", s3Link);
                }
                // Ends the method here, so the normal flow below never runs for this case.
                return;
            }
        }

        // Normal flow
        if (mediaUri.toString().contains(getString(R.string.str_image_uri))) {
            // Uses the same image-or-video dispatch as the game branch; a URI that matches neither
            // pattern sends nothing.
            CheckinDetails.updateCheckins(this, checkinId, mShareMsg,
                    String.valueOf(republishable), facebookPostId,
                    successFeedbackListener, errorFeedbackListener, s3Link, "");
        } else if (mediaUri.toString()
                .contains(getString(R.string.str_video_uri))
                || mediaUri.toString().contains("VID")
                || mediaUri.toString().contains(
                "com.google.android.apps.photos.contentprovider")) {
            CheckinDetails.updateCheckins(this, checkinId, mShareMsg,
                    String.valueOf(republishable), facebookPostId,
                    successFeedbackListener, errorFeedbackListener, "", s3Link);
        }
    }

    /**
     * Sends nothing unless checkinId is non-null and the URI matches the image or video patterns.
     * The link goes into the image or video argument of updateFeedbackRequestAmazon, and the other
     * argument is "".
     */
    private void updateFeedbackRequest(String s3Link) {

        Response.Listener<Feedback> successFeedbackListener = new Response.Listener<Feedback>() {

            @Override
            public void onResponse(Feedback response) {

                if (response != null) {
                    Log.e("Update feedback id:-", response.getCreateFeedbackId());
                }
            }
        };

        Response.ErrorListener errorFeedbackListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    error.printStackTrace();
            }
        };

        // Normal flow
        if (mediaUri.toString().contains(getString(R.string.str_image_uri))
                && checkinId != null) {
            // An image URI passes (link, ""); the video branch below passes ("", link).
            CheckinDetails.updateFeedbackRequestAmazon(this, checkinId, s3Link,
                    "", successFeedbackListener, errorFeedbackListener);
        } else if (checkinId != null
                && (mediaUri.toString()
                .contains(getString(R.string.str_video_uri)) || mediaUri
                .toString().contains("VID")
                || mediaUri
                .toString()
                .contains(
                        "com.google.android.apps.photos.contentprovider"))) {
            CheckinDetails.updateFeedbackRequestAmazon(this, checkinId, "",
                    s3Link, successFeedbackListener, errorFeedbackListener);

        }

    }

    /**
     * Responsible for getting the S3 bucket name from the dashboard.
     *
     * @return the trimmed bucket name, or null if none is set
     */
    private String getBucketName() {

        // Reads the card through the application context cast to GalberiaApplication, with each
        // level checked for null before the next call.
        GalberiaApplication application = (GalberiaApplication) this
                .getApplicationContext();

        if (application != null) {
            if (application.getCurrentCard() != null) {
                if (application.getCurrentCard().getAwsBucketName() != null) {
                    // A name of only whitespace counts as missing, so the method returns null
                    // rather than an empty string.
                    if (application.getCurrentCard().getAwsBucketName().trim()
                            .length() > 0) {
                        return application.getCurrentCard().getAwsBucketName()
                                .trim();
                    }
                }
            }
        }
        return null;

    }

    /**
     * Check service is runnning or not
     *
     * @param context
     * @param serviceClass
     * @return true if a service of the given class is running
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        // Asks for up to Integer.MAX_VALUE entries, which lists every running service the system
        // reports. Entries are compared by fully qualified class name.
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called only after a created feedback, when a Facebook user is stored and the current login
     * type is GALBERIA. Errors are logged only if they carry a non-empty message.
     */
    protected void updateUserForFacebook(FacebookUser userFacebook) {
        Response.Listener<User> successListener = new Response.Listener<User>() {
            @Override
            public void onResponse(User updatedUser) {
                // A successful update is only logged; the returned user is not stored.
                Log.v("USER UPDATE", "user updated");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Skips logging when the error is null or has a null or empty message.
                if ((error != null)
                        && (error.getMessage() != null)
                        && (error.getMessage().length() > 0)) {
                    Log.v("USER UPDATE", error.getMessage());
                }
            }
        };
        // Sends the current user's auth token, a null argument, the Facebook email, access token
        // and user id, and the current time in milliseconds as a string.
        UpdateUserForFacebookRequest<User> request = new UpdateUserForFacebookRequest<User>(
                this, GalberiaApplication.getAppliation().getCurrentUser()
                .getAuthToken(), null, userFacebook.getEmail(),
                userFacebook.getFbAccessToken(), userFacebook.getUserId(),
                successListener, errorListener, String.valueOf(System
                .currentTimeMillis()));
        // Added to the shared Volley queue; the result arrives later through the listeners above.
        MyVolley.getRequestQueue().add(request);
    }

    /**
     * Supplies the first segment of the S3 key, so uploads are grouped by environment.
     */
    protected String getEnvironmentName() {
        if (hasProductionEndpoint())
            return "Production";
        else
            return "Staging";
    }

    protected boolean hasProductionEndpoint() {
        boolean isProduction = false;
        // Returns true as soon as any entry in the endpoint array equals the production base
        // string. For example, an array of {staging, production} stops at the second entry and
        // returns true, while an empty array returns false.
        String[] galberiaEndpoints = getResources().getStringArray(
                R.array.galberia_endpoints);
        for (String galberiaEndpoint : galberiaEndpoints) {
            if (getResources().getString(R.string.BASE_PRODUCTION_API)
                    .equals(galberiaEndpoint)) {
                isProduction = true;
                break;
            }
        }
        return isProduction;
    }
}
