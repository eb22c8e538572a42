/*
 * Runs a feedback screen where the user writes text, attaches one photo or video, picks an
 * emoticon or star rating, and may mark the post public or share it through the Facebook share
 * dialog. onCreate builds the views through performDefaultAction and initShareDialog. Media
 * pickers return through onActivityResult, which sets mediaUri and records the source request code
 * in lastRequestCode. Done leads to submitFeedback, which skips, opens a Facebook share whose
 * callback then calls shareMessage, or calls shareMessage directly. With media attached,
 * saveFeedbackRequest stores the pending request in the feedback preferences and starts a
 * background service, and startHomeActivity routes on to the invite or home screen.
 */
package com.galberia.base;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.galberia.BaseActivity;
import com.galberia.R;
import com.galberia.amazon.AmazonNotificationService;
import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.facebook.FacebookUser;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.services.Serializer;
import com.galberia.utilities.MessageShare;
import com.galberia.utilities.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalberiaFeedbackActivity extends BaseActivity implements GalberiaPermissions.PermissionCallbacks {
    protected EditText feedbackEditText;
    protected CompoundButton shareFacebookCheck;
    protected CompoundButton makePublicCheck;
    protected Dialog mediaDialog;
    protected ImageView hideThumbnailButton;
    /**
     * FileProvider URI given to the camera as EXTRA_OUTPUT in captureImage; the camera writes the
     * full picture into outputFile behind it.
     */
    protected Uri cameraUri;
    /**
     * The one attached photo or video, or null for none. updateMediaButtons disables both pickers
     * while it is set, and saveFeedbackRequest calls toString on it, so it must be non-null there.
     */
    protected Uri mediaUri;
    protected SharedPreferences ratingsPrefs;
    /**
     * Sent to MessageShare and stored as republishable; submitFeedback raises it to 1 when the
     * make-public box is checked and never lowers it back to 0.
     */
    protected int makePublic = 0;
    protected String feedbackMessage = "";
    protected LinearLayout ratingLayout;
    protected LinearLayout emoticonsLayout;
    protected LinearLayout starEmoticonsLayout;
    protected ImageView ratePoor, rateBad, rateGood, rateVeryGood, rateExcellent;
    protected MessageShare messageShare = null;
    /**
     * Filled by AsyncCheckinDetails. It stays null when the campaign resource flag is off, and
     * shouldShowFacebookCampaign then returns false.
     */
    protected ArrayList<CheckinDetails> checkinDetailsList = null;
    protected boolean showInviteFriend = false;
    /**
     * Entry i is true while emoticon rate_(i+1) is selected; at most one entry is true because
     * onRate calls unrated before setting one.
     */
    protected boolean[] ratingSelected = {false, false, false, false, false};
    /**
     * Scored emoticon value, 0 for none; onRate maps the chosen face onto 1..maxRating when
     * maxRating is 2 to 4, otherwise onto 1..5.
     */
    protected int rating = 0;
    protected ImageView starRating1, starRating2, starRating3, starRating4, starRating5, starRating6, starRating7, starRating8, starRating9, starRating10;
    /**
     * Entry i is true only for the star the user last tapped, not for every lit star; starRating
     * holds the count of lit stars.
     */
    protected boolean[] starSelected = {false, false, false, false, false, false, false, false, false, false};
    protected int starRating = 0;
    /**
     * Scale read from the last check-in in initRatingViews: 2 to 5 selects emoticons, 6 to 10
     * selects stars, and any other value shows all five emoticons.
     */
    protected int maxRating = 0;
    /**
     * Target file for camera capture; captureImage and captureVideo delete any earlier file at
     * this path before launching the camera.
     */
    protected File outputFile;
    protected ShareDialog shareDialog;
    /**
     * Created in initShareDialog; onActivityResult forwards unrecognised request codes to it so
     * the share dialog result reaches the registered callback.
     */
    protected CallbackManager callbackManager;
    /**
     * Read from the EXTRA_Is_First_Galberia intent extra; it decides whether the invite preference
     * is armed and whether the like-page screen is opened.
     */
    protected boolean isFirstGalberia;
    protected String[] imageFormats;
    /**
     * Post id returned by a successful Facebook share, passed on to MessageShare and
     * saveFeedbackRequest; null until a share succeeds.
     */
    protected String facebookPostId;
    protected ImageView thumbnailView;
    /**
     * Passed to MessageShare; both media handlers set it to TEXT, and it stays null until one of
     * them runs.
     */
    protected ContentType contentType;
    SharedPreferences feedbackPrefs;
    SharedPreferences.Editor feedbackEditor;
    private Bitmap mImageBitmap;
    private Card card = null;
    @SuppressWarnings("unused")
    private boolean isFriendAvailable;
    private String defaultMessage = "upload";
    /**
     * Request code of the picker that supplied mediaUri (1007 camera photo, 787 gallery image, 786
     * recorded video, 788 gallery video), or -1. shareMedia uses it to choose between photo and
     * video sharing.
     */
    protected int lastRequestCode = -1;

    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState; VIDEO_STORAGE_KEY holds
     * mediaUri whether it points at an image or a video.
     */
    private static final String VIDEO_STORAGE_KEY = "viewvideo";
    private static final String VIDEOVIEW_VISIBILITY_STORAGE_KEY = "videoviewvisibility";
    private static final String BITMAP_STORAGE_KEY = "viewbitmap";
    private static final String IMAGEVIEW_VISIBILITY_STORAGE_KEY = "imageviewvisibility";

    protected enum PendingAction {
        SHARE_ON_FACEBOOK, SHARE_ON_GALBERIA
    }

    public enum ContentType {
        IMAGE, VIDEO, TEXT, TEXT_WITH_IMAGE, ACHIEVEMENT
    }

    /**
     * Removes the keys of an earlier stored request and commits synchronously, so
     * saveFeedbackRequest writes into a clean slate and no stale message, post id or check-in id
     * carries over.
     */
    private void clearData() {
        Log.e("clearData", "clearData");
        feedbackEditor.remove("isFeedbackRequest");
        feedbackEditor.remove("isUpdateFeedbackRequest");
        feedbackEditor.remove("mediaUri");
        feedbackEditor.remove("republishable");
        feedbackEditor.remove("facebookPostId");
        feedbackEditor.remove("shareMsg");
        feedbackEditor.remove("checkinId");
        feedbackEditor.commit();
    }


    /**
     * Lets the user choose an existing video; the result comes back under 788 and goes to
     * handleVideoResult, which applies the length and size limits.
     */
    private void startGalleryVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("video/*");
        startActivityForResult(intent, 788);
    }

    /**
     * Resets the emoticon score to 0, greys out all five faces and clears every selection flag, so
     * onRate can then light exactly one. ratePoor is used without a null check, so initRatingViews
     * must have found the rating views first.
     */
    private void unrated() {
        rating = 0;
        if (rateExcellent != null) {
            rateExcellent.setBackgroundResource(R.drawable.unrate_excellent);
        }
        if (rateVeryGood != null) {
            rateVeryGood.setBackgroundResource(R.drawable.unrate_vgood);
        }
        if (rateGood != null) {
            rateGood.setBackgroundResource(R.drawable.unrate_good);
        }
        if (rateBad != null) {
            rateBad.setBackgroundResource(R.drawable.unrate_bad);
        }
        ratePoor.setBackgroundResource(R.drawable.unrate_poor);
        ratingSelected[4] = false;
        ratingSelected[3] = false;
        ratingSelected[2] = false;
        ratingSelected[1] = false;
        ratingSelected[0] = false;
    }

    /**
     * Resets the star score to 0, greys out every star and clears all ten flags. Stars 7 to 10 are
     * assigned in initRatingViews only when maxRating is high enough, hence their null guards;
     * stars 1 to 5 must already be assigned.
     */
    private void unratedStar() {
        starRating = 0;

        if (starRating10 != null) {
            starRating10.setBackgroundResource(R.drawable.unrate_star);
        }
        if (starRating9 != null) {
            starRating9.setBackgroundResource(R.drawable.unrate_star);
        }
        if (starRating8 != null) {
            starRating8.setBackgroundResource(R.drawable.unrate_star);
        }
        if (starRating7 != null) {
            starRating7.setBackgroundResource(R.drawable.unrate_star);
        }
        if (starRating6 != null) {
            starRating6.setBackgroundResource(R.drawable.unrate_star);
        }
        starRating5.setBackgroundResource(R.drawable.unrate_star);
        starRating4.setBackgroundResource(R.drawable.unrate_star);
        starRating3.setBackgroundResource(R.drawable.unrate_star);
        starRating2.setBackgroundResource(R.drawable.unrate_star);
        starRating1.setBackgroundResource(R.drawable.unrate_star);

        starSelected[9] = false;
        starSelected[8] = false;
        starSelected[7] = false;
        starSelected[6] = false;
        starSelected[5] = false;
        starSelected[4] = false;
        starSelected[3] = false;
        starSelected[2] = false;
        starSelected[1] = false;
        starSelected[0] = false;
    }

    /**
     * Builds a new dialog on each call, replacing mediaDialog. Taking a photo goes through
     * checkCameraPermission before captureImage, and choosing from the gallery launches request
     * 787.
     */
    protected void showImageSourceDialog() {
        mediaDialog = new Dialog(this);
        mediaDialog.setContentView(R.layout.dialog_take_media_file);
        mediaDialog.setTitle(getString(R.string.str_select_file));

        mediaDialog.findViewById(R.id.Dialog_tv_takePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaDialog.dismiss();
                checkCameraPermission();
            }
        });

        mediaDialog.findViewById(R.id.Dialog_tv_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaDialog.dismiss();
                pickImageFromGallery();
            }
        });

        mediaDialog.show();
    }


    /**
     * Same two-choice dialog for video: recording launches request 786 through captureVideo, and
     * the gallery launches request 788; both end in handleVideoResult.
     */
    protected void showVideoSourceDialog() {
        mediaDialog = new Dialog(this);
        mediaDialog.setContentView(R.layout.dialog_take_media_file_video);
        mediaDialog.setTitle(getString(R.string.str_select_file));

        mediaDialog.findViewById(R.id.Dialog_tv_takeVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaDialog.dismiss();
                captureVideo();
            }
        });

        mediaDialog.findViewById(R.id.Dialog_tv_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaDialog.dismiss();
                startGalleryVideo();
            }
        });

        mediaDialog.show();
    }

    /**
     * The key is suffixed with the current user id, so one preferences file keeps a separate
     * invite flag for each user who signs in on the device.
     */
    protected void saveInviteFriendPreference(SharedPreferences sharedPrefs, boolean isFirstTime) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("SP_ShowInviteFriendForFirstTime" + GalberiaApplication.getAppliation().getCurrentUser().getUserId(), isFirstTime);
        editor.commit();
    }

    protected void skipFeedback() {
        startHomeActivity();
    }

    /**
     * Capture needs both CAMERA and WRITE_EXTERNAL_STORAGE, asked for one at a time, camera first
     * (124) then storage (123). For example, with neither granted this requests 124; when it is
     * granted onPermissionsGranted sees storage missing and requests 123, and when that is granted
     * it calls captureImage.
     */
    protected void checkCameraPermission() {

        if (GalberiaPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            captureImage();
        } else if (!GalberiaPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            requestPermission(124, Manifest.permission.CAMERA);

        } else {
            requestPermission(123, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }
    }

    /**
     * The capture intent carries no output location, so the clip comes back as data.getData() in
     * handleVideoResult; deleting the old file only clears earlier output at that path.
     */
    protected void captureVideo() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // delete any previously recorded file
        outputFile = Util.getOutputMediaFile(this, "video");
        if (outputFile.exists()) {
            outputFile.delete();
        }
        startActivityForResult(takePictureIntent, 786);
    }

    protected void inviteFriends() {
        startActivity(new Intent(getString(R.string.INTENT_INVITE_FRIENDS)));
    }

    /**
     * Opens any image picker; the chosen image returns under 787 and handleGalleryImageResult
     * checks its file extension.
     */
    protected void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        startActivityForResult(intent, 787);
    }

    /**
     * CLEAR_TOP removes activities above an existing home instance instead of stacking a second
     * one.
     */
    protected void openHome() {
        Intent intent = new Intent(getString(R.string.INTENT_HOME));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Saves a pending request for later processing: the two flags tell which kind of request it
     * is, and the message, serialized user and post id are written only when present. Callers pass
     * isFeedbackRequest true when no post was made yet and isUpdateFeedbackRequest true after
     * MessageShare succeeded.
     */
    protected void saveFeedbackRequest(boolean isFeedbackRequest, boolean isUpdateFeedbackRequest, FacebookUser mfacebookUser) {
        clearData();
        feedbackEditor.putBoolean(getString(R.string.bool_feedback_request), isFeedbackRequest);
        feedbackEditor.putBoolean(getString(R.string.bool_update_feedback_request), isUpdateFeedbackRequest);
        String strShareMsg = feedbackEditText.getText().toString().trim();
        if (mfacebookUser != null) {
            feedbackEditor.putString("Facebook_Login_FacebookUser", Serializer.serialize(mfacebookUser));
        }
        if (!strShareMsg.equals("")) {
            feedbackEditor.putString("shareMsg", strShareMsg);
        }

        if (facebookPostId != null) {
            feedbackEditor.putString("facebookPostId", facebookPostId);
        }
        feedbackEditor.putInt("republishable", makePublic);

        // mediaUri must be non-null here; all three callers check it before calling.
        Log.e("media uri 1302", mediaUri.toString());
        feedbackEditor.putString("mediaUri", mediaUri.toString());
        // The check-in id is stored only when the last check-in has one, so the service may find
        // no checkinId key.
        if (GalberiaApplication.getAppliation().getCurrentUser().getLastCheckinDetails().getCheckinId() != null) {
            Log.e("Checkin ID", GalberiaApplication.getAppliation().getCurrentUser().getLastCheckinDetails().getCheckinId());
            feedbackEditor.putString("checkinId", GalberiaApplication.getAppliation().getCurrentUser().getLastCheckinDetails().getCheckinId());
        }
        // commit writes synchronously, so all values are stored before the service below is
        // started and reads them.
        feedbackEditor.commit();

        Log.e("services", "start services");
        startService(new Intent(this, AmazonNotificationService.class));

    }

    protected void toggleCheck(CompoundButton chk) {
        chk.setChecked(!chk.isChecked());
    }

    @Override
    protected boolean finishOnAuthFail() {
        return true;
    }

    @Override
    protected View addBottomBar() {
        return null;
    }

    /**
     * Loads the user's check-ins off the UI thread for the campaign check; it is started only when
     * the campaign resource flag is on, with a progress dialog shown for its duration.
     */
    protected class AsyncCheckinDetails extends AsyncTask<Object, Integer, ArrayList<CheckinDetails>> {

        @Override
        protected ArrayList<CheckinDetails> doInBackground(Object... params) {
            return GalberiaApplication.getAppliation().getCheckinDetails();
        }

        @Override
        protected void onPostExecute(ArrayList<CheckinDetails> result) {
            // Runs on the UI thread after loading; because the invite preference is checked only
            // here, showInviteFriend stays false whenever this task is not started.
            checkInviteFriendPreference();
            checkinDetailsList = result;
            dismissProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(null, getString(R.string.str_FetchingData), false);
        }
    }

    /**
     * Returns true only when the campaign flag is on, the user is a Facebook user and check-ins
     * are loaded, and the count matches the interval rule. Any exception, such as division by zero
     * when the interval resource is 1, leaves the result false.
     */
    protected boolean shouldShowFacebookCampaign() {
        boolean flag = false;
        try {
            if (getResources().getBoolean(R.bool.isFacebookCampaignEnable)) {
                if (!GalberiaApplication.getAppliation().getCurrentUser().isFbUser() || checkinDetailsList == null) {
                    flag = false;
                } else if (checkinDetailsList.size() == 1 || (checkinDetailsList.size()) % (getResources().getInteger(R.integer.FacebookCampaignInterval) - 1) == 0) {
                    flag = true;
                }
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
        return flag;
    }

    /**
     * Decides how to send the feedback once Done passes its first check. Depending on the Facebook
     * box it starts a share dialog, stores a media-only request for the service, or posts straight
     * through shareMessage; a nothing-to-send case goes to the home flow.
     */
    protected void submitFeedback() {
        showProgressDialog(null, getString(R.string.loading_wait_message), false);
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.ga_event_PostFeedback), getString(R.string.ga_event_PostFeedback));
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Feedback), bundle);
        feedbackMessage = ((EditText) findViewById(R.id.Feedback__et_ShareOnFB)).getText().toString().trim();


        // First gate: text, attached media, or a check-in that allows rating is enough to
        // continue; otherwise the screen is skipped.
        if (!feedbackMessage.equalsIgnoreCase("") || mediaUri != null || GalberiaApplication.getAppliation().getCurrentUser().getLastCheckinDetails().isRatingAllowed()) {
        } else {
            skipFeedback();
            return;
        }

        // Second gate: a rating screen with no face or star chosen, no text and no media still
        // skips. For example, rating 0, starRating 0 and an empty box reach skipFeedback even when
        // rating is allowed.
        if (rating != 0 || starRating != 0 || !feedbackMessage.equalsIgnoreCase("") || mediaUri != null) {
        } else {
            skipFeedback();
            return;
        }

        if (makePublicCheck.isChecked()) {
            makePublic = 1;
        }

        // When sharing to Facebook, text or media opens the share dialog and returns; its callback
        // in initShareDialog continues the flow. A rating-only submission falls through to
        // shareMessage.
        if (shareFacebookCheck.isChecked()) {
            if (feedbackMessage != null && feedbackMessage.trim().length() > 0) {
                shareMedia(feedbackMessage, mediaUri);
                return;
            }
            if (mediaUri != null) {
                shareMedia("", mediaUri);
                return;
            }

        } else {
            // Without Facebook, media with no text and no rating is stored as a pending request
            // and the user goes home; media with text or a rating dismisses the dialog and
            // continues to shareMessage.
            if (mediaUri != null && mediaUri.toString().length() > 0) {
                if (!feedbackMessage.equalsIgnoreCase("") || feedbackMessage.length() > 0 || rating > 0 || starRating > 0) {
                } else {
                    saveFeedbackRequest(true, false, null);
                    dismissProgressDialog();
                    startHomeActivity();
                    return;

                }
                dismissProgressDialog();
            }
        }
        // Reached for text or ratings without Facebook sharing, and for rating-only submissions
        // with it.
        shareMessage();

    }

    protected String getProviderAuthority() {
        return getString(R.string.app_provider_authority);
    }

    /**
     * Detaches the current media and hides the preview; updateMediaButtons then restores both
     * pickers to full opacity.
     */
    protected void clearMedia() {
        mediaUri = null;
        thumbnailView.setVisibility(View.INVISIBLE);
        hideThumbnailButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.Feedback_btn_video).setEnabled(true);
        findViewById(R.id.Feedback_btn_img).setEnabled(true);
        updateMediaButtons();
    }


    /**
     * The camera writes into outputFile through a FileProvider URI, since a content URI is needed
     * to hand a private file to another app; the result returns under 1007.
     */
    protected void captureImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        outputFile = Util.getOutputMediaFile(this, "img");
        if (outputFile.exists()) {
            outputFile.delete();
        }
        // The authority comes from getProviderAuthority and must match the FileProvider declared
        // for the app, otherwise getUriForFile throws.
        cameraUri = FileProvider.getUriForFile(GalberiaFeedbackActivity.this, getProviderAuthority(), outputFile);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(takePictureIntent, 1007);

    }


    /**
     * Hiding the share container also unchecks the box, so submitFeedback cannot take the Facebook
     * path for a card that disables sharing.
     */
    protected void updateFacebookShareVisibility() {
        if (GalberiaApplication.getAppliation().getCurrentCard().isFacebookSharing()) {
            findViewById(R.id.Feedback_container_fbShare).setVisibility(View.VISIBLE);
            shareFacebookCheck.setChecked(true);
        } else {
            findViewById(R.id.Feedback_container_fbShare).setVisibility(View.GONE);
            shareFacebookCheck.setChecked(false);
        }
    }

    /**
     * Only ROTATE_90 and ROTATE_180 are applied; any other tag value, including 0 when the tag is
     * absent, returns the bitmap unchanged, as does an IOException while reading the file.
     */
    protected Bitmap rotateBitmapByExif(Bitmap bitmap, String path) {

        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = Util.rotateImage(bitmap, 180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = Util.rotateImage(bitmap, 90f);
                    break;
            }
        } catch (IOException e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * On a first visit this arms the per-user flag; on the next visit it reads true into
     * showInviteFriend and disarms it, so the flag is true on exactly one later visit. For
     * example, first visit writes true, second reads true and writes false, third reads false.
     */
    protected void checkInviteFriendPreference() {
        try {
            SharedPreferences prefs = getSharedPreferences("SP_ShowInviteFriendForFirstTime", MODE_PRIVATE);
            if (isFirstGalberia) {
                saveInviteFriendPreference(prefs, true);
            } else {
                showInviteFriend = prefs.getBoolean("SP_ShowInviteFriendForFirstTime"
                        + GalberiaApplication.getAppliation().getCurrentUser().getUserId(), false);
                if (showInviteFriend) {
                    saveInviteFriendPreference(prefs, false);
                }

            }

        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * Closes any progress dialog first, then routes by request code; each accepted media result
     * sets mediaUri and lastRequestCode for shareMedia.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dismissProgressDialog();
        switch (requestCode) {
            case 1007:
                if (resultCode == RESULT_OK) {
                    try {
                        if (outputFile != null) {
                            // Decodes a reduced-size copy of the captured image (requested bounds
                            // 1000 by 700) and turns it upright from its EXIF tag before it is
                            // shown or saved.
                            Bitmap photo = rotateBitmapByExif(Util.decodeSampledBitmapFromFile(outputFile.getAbsolutePath(),
                                    1000, 700), outputFile.getAbsolutePath());
                            // The upright JPEG overwrites the camera's file, so the file later
                            // shared or uploaded matches the preview orientation; the stream is
                            // closed in finally even if compress throws.
                            outputFile.createNewFile();
                            FileOutputStream fileOutputStream = new FileOutputStream(
                                    outputFile);
                            try {
                                photo.compress(
                                        Bitmap.CompressFormat.JPEG, 100,
                                        fileOutputStream);
                                thumbnailView.setVisibility(View.VISIBLE);
                                hideThumbnailButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                thumbnailView.setImageBitmap(photo);
                                hideThumbnailButton.setVisibility(View.VISIBLE);
                                fileOutputStream.flush();
                            } finally {
                                fileOutputStream.close();
                            }

                        }
                        // Turns the file into a media-store content URI, which is what mediaUri
                        // holds for a camera photo.
                        mediaUri = Util.getImageContentUri(this, outputFile);
                        updateMediaButtons();
                        lastRequestCode = requestCode;

                    } catch (Exception e) {
                        if (!GalberiaApplication.getAppliation().isRelease())
                            e.printStackTrace();

                    }


                }

                break;
            case 786:
            case 788:
                handleVideoResult(resultCode, data, requestCode);
                break;
            case 787:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        handleGalleryImageResult(data, requestCode);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                // Codes not handled above, including the share dialog's, are passed to
                // callbackManager so the FacebookCallback registered in initShareDialog fires.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * Single click handler wired from the layout; the hide-thumbnail test sits outside the else-if
     * chain but matches a different view id, so at most one branch runs per click.
     */
    public void onClickHandler(View v) {
        if (v.getId() == R.id.Feedback_btn_FBShare_Skip) {
            Util.hideKeypad(this, v);
            skipFeedback();

        } else if (v.getId() == R.id.Feedback_btn_FBShare_Done) {
            if (rating > 0) {
                // The rating is saved as a float string, so emoticon 3 is stored as "3.0".
                SharedPreferences.Editor editor = ratingsPrefs.edit();
                editor.putString(Constants.SHARED_PREFS_RATINGS_VALUE, Float.toString(rating));
                editor.commit();
            }
            // Written after the emoticon value, so if both were set the star value would overwrite
            // it.
            if (starRating > 0) {
                SharedPreferences.Editor editor = ratingsPrefs.edit();
                editor.putString(Constants.SHARED_PREFS_RATINGS_VALUE, Float.toString(starRating));
                editor.commit();
            }
            feedbackMessage = ((EditText) findViewById(R.id.Feedback__et_ShareOnFB)).getText().toString().trim();
            // Same first gate as in submitFeedback, which applies it again together with its
            // second gate.
            if (!feedbackMessage.equalsIgnoreCase("") || mediaUri != null || GalberiaApplication.getAppliation().getCurrentUser().getLastCheckinDetails().isRatingAllowed()) {
                submitFeedback();
            } else {
                skipFeedback();
            }
            Util.hideKeypad(this, v);

        } else if (v.getId() == R.id.Feedback_cb_ShareFB) {
            toggleCheck(shareFacebookCheck);

        } else if (v.getId() == R.id.Feedback_cb_MakePublic) {
            toggleCheck(makePublicCheck);

        } else if (v.getId() == R.id.Feedback_btn_img) {
            showImageSourceDialog();

        } else if (v.getId() == R.id.Feedback_btn_video) {
            showVideoSourceDialog();

        }
        if (v.getId() == R.id.Feedback_btn_hideThumbnail) {
            Log.e("Hide Thumbanil", "Hide Thumbanil");
            clearMedia();

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, and performDefaultAction needs
        // the inflated layout to find its views.
        super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback_screen);
        performDefaultAction();
        // Creates the callbackManager that the default branch of onActivityResult forwards to.
        initShareDialog();
    }

    /**
     * A storage denial (123) shows the storage settings dialog in both branches; a camera denial
     * (124) gets the settings dialog only when never-ask-again is set, otherwise the plain denial
     * dialog.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        if (GalberiaPermissions.checkDeniedPermissionsNeverAskAgain(this, perms)) {

            switch (requestCode) {
                case 123:
                    showNeverAskStoragePermissionSettingDialog();
                    break;

                case 124:
                    showNeverAskCameraPermissionSettingDialog(requestCode);
                    break;
            }

        } else {
            switch (requestCode) {
                case 123:
                    showNeverAskStoragePermissionSettingDialog();
                    break;

                case 124:
                    showDenialCameraPermissionDialog(requestCode);
                    break;
            }
        }

    }

    /**
     * Continues the camera chain: after storage (123) the camera permission is checked once more,
     * and after camera (124) storage is requested if still missing, so captureImage runs only with
     * both granted.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        switch (requestCode) {
            case 123:
                if (GalberiaPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                    captureImage();
                }

                break;

            case 124:
                if (!GalberiaPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermission(123, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    captureImage();
                }

                break;
        }
    }

    /**
     * Selects one face and scores it against maxRating; tapping the face already selected changes
     * nothing. With maxRating 3 the visible faces rate_1, rate_3 and rate_5 score 1, 2 and 3; with
     * 4 the faces rate_1, rate_3, rate_4 and rate_5 score 1 to 4; with 2 only rate_1 and rate_5
     * remain and score 1 and 2.
     */
    public void onRate(View v) {
        int id = v.getId();
        if (id == R.id.rate_1) {
            if (!ratingSelected[0]) {
                unrated();
                ratePoor.setBackgroundResource(R.drawable.rate_poor);
                ratingSelected[0] = true;
                rating = 1;
            }
        } else if (id == R.id.rate_2) {
            if (!ratingSelected[1]) {
                unrated();
                ratingSelected[1] = true;
                rateBad.setBackgroundResource(R.drawable.rate_bad);
                rating = 2;
            }
        } else if (id == R.id.rate_3) {
            if (!ratingSelected[2]) {
                unrated();
                ratingSelected[2] = true;
                rateGood.setBackgroundResource(R.drawable.rate_good);
                // When maxRating is 3 or 4, rate_2 is hidden, so this face is the second visible
                // one and scores 2.
                if (maxRating == 3 || maxRating == 4)
                    rating = 2;
                else
                    rating = 3;
            }
        } else if (id == R.id.rate_4) {
            if (!ratingSelected[3]) {
                unrated();
                ratingSelected[3] = true;
                rateVeryGood.setBackgroundResource(R.drawable.rate_vgood);
                if (maxRating == 4)
                    rating = 3;
                else
                    rating = 4;
            }
        } else if (id == R.id.rate_5) {
            if (!ratingSelected[4]) {
                unrated();
                ratingSelected[4] = true;
                rateExcellent.setBackgroundResource(R.drawable.rate_excellent);
                // The top face scores the scale's maximum for scales 2 to 4 and 5 for every other
                // scale.
                switch (maxRating) {
                    case 2:
                        rating = 2;
                        break;
                    case 3:
                        rating = 3;
                        break;
                    case 4:
                        rating = 4;
                        break;
                    default:
                        rating = 5;
                        break;
                }
            }
        }

    }

    /**
     * Passes this activity to GalberiaPermissions as its PermissionCallbacks receiver.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GalberiaPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    /**
     * Restores the attached URI and thumbnail; the visibility flags were saved as whether each
     * value was non-null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageBitmap = savedInstanceState.getParcelable(BITMAP_STORAGE_KEY);
        mediaUri = savedInstanceState.getParcelable(VIDEO_STORAGE_KEY);
        if (mImageBitmap != null) {

            thumbnailView.setVisibility(savedInstanceState.getBoolean(IMAGEVIEW_VISIBILITY_STORAGE_KEY) ? View.VISIBLE : View.INVISIBLE);
            thumbnailView.setImageBitmap(mImageBitmap);
        }
        if (mediaUri != null) {
            // For a URI whose text contains "video", a micro thumbnail is rebuilt from the
            // resolved file path; no thumbnail is shown if the path cannot be resolved.
            if (mediaUri.toString().contains("video")) {
                thumbnailView.setVisibility(savedInstanceState.getBoolean(VIDEOVIEW_VISIBILITY_STORAGE_KEY) ? View.VISIBLE : View.INVISIBLE);
                Log.e("mediaUri line 132:-s", mediaUri + "");
                String selectedVideoUrl = Util.getPathFromContentUri(GalberiaFeedbackActivity.this, mediaUri);

                if (selectedVideoUrl != null) {
                    Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(selectedVideoUrl, MediaStore.Video.Thumbnails.MICRO_KIND);

                    thumbnailView.setImageBitmap(bmThumbnail);
                }
            }
        }

    }

    /**
     * Saves the attached URI so a recreated activity, for example after rotation, keeps the
     * selection.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(BITMAP_STORAGE_KEY, mImageBitmap);
        outState.putParcelable(VIDEO_STORAGE_KEY, mediaUri);
        outState.putBoolean(IMAGEVIEW_VISIBILITY_STORAGE_KEY, (mImageBitmap != null));
        outState.putBoolean(VIDEOVIEW_VISIBILITY_STORAGE_KEY, (mediaUri != null));
        super.onSaveInstanceState(outState);
    }

    /**
     * Lights stars 1 to n for star n and sets starRating to n; for example star 4 lights stars 1
     * to 4 and scores 4. Tapping the last-tapped star again changes nothing.
     */
    public void onStarRate(View v) {
        int id = v.getId();
        if (id == R.id.rate_star_1) {
            if (!starSelected[0]) {
                unratedStar();
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starSelected[0] = true;
                starRating = 1;
            }
        } else if (id == R.id.rate_star_2) {
            if (!starSelected[1]) {
                unratedStar();
                starSelected[1] = true;
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starRating2.setBackgroundResource(R.drawable.rate_star);
                starRating = 2;
            }
        } else if (id == R.id.rate_star_3) {
            if (!starSelected[2]) {
                unratedStar();
                starSelected[2] = true;
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starRating2.setBackgroundResource(R.drawable.rate_star);
                starRating3.setBackgroundResource(R.drawable.rate_star);
                starRating = 3;
            }
        } else if (id == R.id.rate_star_4) {
            if (!starSelected[3]) {
                unratedStar();
                starSelected[3] = true;
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starRating2.setBackgroundResource(R.drawable.rate_star);
                starRating3.setBackgroundResource(R.drawable.rate_star);
                starRating4.setBackgroundResource(R.drawable.rate_star);
                starRating = 4;
            }
        } else if (id == R.id.rate_star_5) {
            if (!starSelected[4]) {
                unratedStar();
                starSelected[4] = true;
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starRating2.setBackgroundResource(R.drawable.rate_star);
                starRating3.setBackgroundResource(R.drawable.rate_star);
                starRating4.setBackgroundResource(R.drawable.rate_star);
                starRating5.setBackgroundResource(R.drawable.rate_star);
                starRating = 5;
            }
        } else if (id == R.id.rate_star_6) {
            if (!starSelected[5]) {
                unratedStar();
                starSelected[5] = true;
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starRating2.setBackgroundResource(R.drawable.rate_star);
                starRating3.setBackgroundResource(R.drawable.rate_star);
                starRating4.setBackgroundResource(R.drawable.rate_star);
                starRating5.setBackgroundResource(R.drawable.rate_star);
                starRating6.setBackgroundResource(R.drawable.rate_star);
                starRating = 6;
            }
        } else if (id == R.id.rate_star_7) {
            if (!starSelected[6]) {
                unratedStar();
                starSelected[6] = true;
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starRating2.setBackgroundResource(R.drawable.rate_star);
                starRating3.setBackgroundResource(R.drawable.rate_star);
                starRating4.setBackgroundResource(R.drawable.rate_star);
                starRating5.setBackgroundResource(R.drawable.rate_star);
                starRating6.setBackgroundResource(R.drawable.rate_star);
                starRating7.setBackgroundResource(R.drawable.rate_star);
                starRating = 7;
            }
        } else if (id == R.id.rate_star_8) {
            if (!starSelected[7]) {
                unratedStar();
                starSelected[7] = true;
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starRating2.setBackgroundResource(R.drawable.rate_star);
                starRating3.setBackgroundResource(R.drawable.rate_star);
                starRating4.setBackgroundResource(R.drawable.rate_star);
                starRating5.setBackgroundResource(R.drawable.rate_star);
                starRating6.setBackgroundResource(R.drawable.rate_star);
                starRating7.setBackgroundResource(R.drawable.rate_star);
                starRating8.setBackgroundResource(R.drawable.rate_star);
                starRating = 8;
            }
        } else if (id == R.id.rate_star_9) {
            if (!starSelected[8]) {
                unratedStar();
                starSelected[8] = true;
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starRating2.setBackgroundResource(R.drawable.rate_star);
                starRating3.setBackgroundResource(R.drawable.rate_star);
                starRating4.setBackgroundResource(R.drawable.rate_star);
                starRating5.setBackgroundResource(R.drawable.rate_star);
                starRating6.setBackgroundResource(R.drawable.rate_star);
                starRating7.setBackgroundResource(R.drawable.rate_star);
                starRating8.setBackgroundResource(R.drawable.rate_star);
                starRating9.setBackgroundResource(R.drawable.rate_star);
                starRating = 9;
            }
        } else if (id == R.id.rate_star_10) {
            if (!starSelected[9]) {
                unratedStar();
                starSelected[9] = true;
                starRating1.setBackgroundResource(R.drawable.rate_star);
                starRating2.setBackgroundResource(R.drawable.rate_star);
                starRating3.setBackgroundResource(R.drawable.rate_star);
                starRating4.setBackgroundResource(R.drawable.rate_star);
                starRating5.setBackgroundResource(R.drawable.rate_star);
                starRating6.setBackgroundResource(R.drawable.rate_star);
                starRating7.setBackgroundResource(R.drawable.rate_star);
                starRating8.setBackgroundResource(R.drawable.rate_star);
                starRating9.setBackgroundResource(R.drawable.rate_star);
                starRating10.setBackgroundResource(R.drawable.rate_star);
                starRating = 10;
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends the screen analytics event with no extra parameters each time the activity becomes
        // visible, separate from the post event in submitFeedback.
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Feedback), null);
    }

    /**
     * Registers the share result callback. On success the post id is kept and the feedback posting
     * continues; cancel only closes the progress dialog and leaves the user on the screen.
     */
    protected void initShareDialog() {
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {

                        dismissProgressDialog();

                        if (result != null) {
                            facebookPostId = result.getPostId();
                        }

                        // With no text, a rating still posts through shareMessage; media alone is
                        // stored as a pending request for the service; with neither, shareMessage
                        // runs with an empty message.
                        if (feedbackMessage == null || feedbackMessage.trim().length() <= 0) {
                            if (rating > 0 || starRating > 0) {
                                shareMessage();
                            } else {
                                if (mediaUri != null) {
                                    saveFeedbackRequest(true, false, null);
                                } else {
                                    shareMessage();
                                }
                            }
                        } else {
                            shareMessage();
                        }

                        // Runs after every successful share whatever branch was taken above.
                        startHomeActivity();
                    }

                    @Override
                    public void onCancel() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        dismissProgressDialog();
                        // Resetting lastRequestCode makes a later shareMedia call fall back to
                        // link sharing instead of photo or video sharing.
                        lastRequestCode = -1;
                        String alertMessage;
                        // An empty message or the literal text "null" is replaced by the generic
                        // error string.
                        if (error != null && !TextUtils.isEmpty(error.getMessage()) && !error.getMessage().equalsIgnoreCase("null")) {
                            alertMessage = error.getMessage();
                        } else {
                            alertMessage = getString(R.string.generic_error);
                        }
                        showErrorAlertDialog(GalberiaFeedbackActivity.this, getString(R.string.str_Error), alertMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                    }
                });
    }

    /**
     * Sets up the screen in a fixed order: preferences and the shared editor used by clearData and
     * saveFeedbackRequest, then the rating widgets, then the form views and the card's marketing
     * hint.
     */
    protected void performDefaultAction() {

        ratingsPrefs = getSharedPreferences(Constants.SHARED_PREFS_RATINGS, MODE_PRIVATE);
        feedbackPrefs = getSharedPreferences(Constants.SHARED_PREFS_FEEDBACK_VALUES, MODE_PRIVATE);
        feedbackEditor = feedbackPrefs.edit();
        mAppState = (GalberiaApplication) getApplicationContext();
        mediaUri = null;
        thumbnailView = null;
        initRatingViews();
        feedbackEditText = (EditText) findViewById(R.id.Feedback__et_ShareOnFB);
        makePublicCheck = (CompoundButton) findViewById(R.id.Feedback_cb_MakePublic);
        shareFacebookCheck = (CompoundButton) findViewById(R.id.Feedback_cb_ShareFB);
        thumbnailView = (ImageView) findViewById(R.id.Feedback_img_thumbnail);
        hideThumbnailButton = (ImageView) findViewById(R.id.Feedback_btn_hideThumbnail);
        card = mAppState.getCurrentCard();
        String defaultMessage = card.getMarketingMessage();
        if (defaultMessage != null) {
            feedbackEditText.setHint(defaultMessage);
        }
        messageShare = new MessageShare(this);
        GalberiaApplication.getAppliation().getCurrentUser();
        // get the checkinId from the intent
        Intent intent = getIntent();
        // The check-in id and referral flag are read from the intent but not used further in this
        // method.
        String checkinId = intent.getStringExtra("EXTRA_Checkin_Id");
        isFirstGalberia = intent.getBooleanExtra("EXTRA_Is_First_Galberia", false);
        boolean isCheckReferral = intent.getBooleanExtra("EXTRA_Check_Referrals", false);
        updateFacebookShareVisibility();
        try {

            if (getResources().getBoolean(R.bool.doHaveAccessToFacebookTwitterLikePage)) {
                String fbByCard = mAppState.getCurrentCard().getFbPage();
                String twitterHandle = mAppState.getCurrentCard().getTwitterHandle();
                // On a first visit, a card with either a Facebook page or a Twitter handle opens
                // the like-page screen on top of this one, provided the resource flag grants
                // access.
                if ((fbByCard != null && !fbByCard.equals("") ||
                        (twitterHandle != null && !twitterHandle.equals(""))) && isFirstGalberia) {
                    final Intent fbLikeIntent = new Intent(getResources().getString(R.string.INTENT_FB_TWITTER));
                    fbLikeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fbLikeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fbLikeIntent);

                }

            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }


        // The check-in list is fetched only when the campaign is enabled; otherwise
        // checkinDetailsList stays null and the invite preference is never checked.
        if (getResources().getBoolean(R.bool.isFacebookCampaignEnable))
            new AsyncCheckinDetails().execute();

        Util.showKeypad(this, feedbackEditText);
    }

    /**
     * Accepts a gallery pick only when its resolved file path contains one of the configured image
     * formats, compared case-insensitively. For example, a path ending in ".JPG" matches a "jpg"
     * entry; an unresolved path, no match or any exception clears mediaUri.
     */
    protected void handleGalleryImageResult(Intent data, int reqCode) {
        try {
            imageFormats = getResources().getStringArray(R.array.image_formats);
            String selectedVideoUrl = Util.getPathFromContentUri(GalberiaFeedbackActivity.this, data.getData());
            boolean isBreak = false;
            for (int i = 0; i < imageFormats.length; i++) {
                if (selectedVideoUrl != null && selectedVideoUrl.toUpperCase().contains(imageFormats[i].toUpperCase())) {
                    isBreak = true;
                    contentType = ContentType.TEXT;
                    mediaUri = data.getData();
                    showMediaPreview(mediaUri);
                    // Recording 787 lets shareMedia share this selection as a photo.
                    lastRequestCode = reqCode;
                    break;
                }

            }
            if (!isBreak) {
                Toast.makeText(GalberiaFeedbackActivity.this, getString(R.string.str_select_image_from_gallery), Toast.LENGTH_SHORT).show();
                mediaUri = null;
                contentType = ContentType.TEXT;
            }

        } catch (Exception e) {
            mediaUri = null;
            contentType = ContentType.TEXT;
        }
    }

    /**
     * Accepts a recorded or picked video of at most 10 whole seconds and at most 50 whole
     * megabytes, then shows its preview and records reqCode for shareMedia; a rejected video
     * clears mediaUri and shows a toast.
     */
    protected void handleVideoResult(int resultCode, Intent data, int reqCode) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {

            contentType = ContentType.TEXT;
            mediaUri = data.getData();
            String selectedVideoUrl = Util.getPathFromContentUri(GalberiaFeedbackActivity.this, mediaUri);
            if (selectedVideoUrl != null) {
                try {
                    // MediaPlayer.create returns null when the file cannot be opened, so
                    // getDuration then throws and the catch clears the selection.
                    MediaPlayer mp = MediaPlayer.create(GalberiaFeedbackActivity.this, Uri.parse(selectedVideoUrl));
                    int duration = mp.getDuration();
                    mp.release();
                    File videoFile = new File(selectedVideoUrl);
                    long fileSize = videoFile.length();
                    // Integer division truncates: 52,428,799 bytes is 49.99 MB and becomes 49, and
                    // anything below 51 MB ends as 50 or less and passes.
                    fileSize = fileSize / (1024 * 1024);
                    // duration is in milliseconds and also truncates, so 10,999 ms gives 10 and is
                    // accepted while 11,000 ms gives 11 and is rejected.
                    if (duration / 1000 > 10) {
                        mediaUri = null;
                        Toast.makeText(GalberiaFeedbackActivity.this, getString(R.string.str_error_max_limit),
                                Toast.LENGTH_SHORT).show();
                    } else if (fileSize <= 50) {
                        showMediaPreview(mediaUri);
                        lastRequestCode = reqCode;
                    } else {
                        mediaUri = null;
                        Toast.makeText(GalberiaFeedbackActivity.this, getString(R.string.str_error_max_size),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    mediaUri = null;
                    if (!GalberiaApplication.getAppliation().isRelease())
                        e.printStackTrace();
                }


            }

        } else {
            dismissProgressDialog();
        }
    }

    /**
     * Allows one attachment at a time: with media set both pickers are disabled and drawn at half
     * opacity, and clearing it restores them.
     */
    protected void updateMediaButtons() {
        if (mediaUri == null) {
            findViewById(R.id.Feedback_btn_video).setEnabled(true);
            findViewById(R.id.Feedback_btn_img).setEnabled(true);
            findViewById(R.id.Feedback_btn_video).setAlpha(1f);
            findViewById(R.id.Feedback_btn_img).setAlpha(1f);

        } else {
            findViewById(R.id.Feedback_btn_video).setEnabled(false);
            findViewById(R.id.Feedback_btn_img).setEnabled(false);
            findViewById(R.id.Feedback_btn_video).setAlpha(0.5f);
            findViewById(R.id.Feedback_btn_img).setAlpha(0.5f);

        }
    }

    /**
     * When the campaign rule matches, the invite screen opens and this activity finishes;
     * otherwise home is opened without finishing here.
     */
    protected void startHomeActivity() {
        dismissProgressDialog();

        if (shouldShowFacebookCampaign()) {
            inviteFriends();
            finish();
        } else {
            openHome();
        }

    }

    /**
     * Shows the rating area only when the last check-in allows rating, and picks the widget set
     * from its maxRating.
     */
    protected void initRatingViews() {
        ratingLayout = (LinearLayout) findViewById(R.id.Rating_Layout);
        if (GalberiaApplication.getAppliation().getCurrentUser().getLastCheckinDetails().isRatingAllowed()) {

            ratingLayout.setVisibility(View.VISIBLE);
            emoticonsLayout = (LinearLayout) findViewById(R.id.ll_emoticons);
            starEmoticonsLayout = (LinearLayout) findViewById(R.id.ll_star_emoticons);
            ratePoor = (ImageView) findViewById(R.id.rate_1);
            rateBad = (ImageView) findViewById(R.id.rate_2);
            rateGood = (ImageView) findViewById(R.id.rate_3);
            rateVeryGood = (ImageView) findViewById(R.id.rate_4);
            rateExcellent = (ImageView) findViewById(R.id.rate_5);
            maxRating = GalberiaApplication.getAppliation().getCurrentUser().getLastCheckinDetails().getMaxRating();

            // Scales 0, 1 and anything above 10 fall to the final else and show all five
            // emoticons.
            if (maxRating != 0 && maxRating != 1 && maxRating <= 10) {

                // Hiding faces keeps the visible ones evenly spread: 2 leaves poor and excellent,
                // 3 adds good, 4 hides only bad, and 5 takes the inner else with all five faces.
                if (maxRating == 2) {
                    emoticonsLayout.setVisibility(View.VISIBLE);
                    starEmoticonsLayout.setVisibility(View.GONE);
                    rateBad.setVisibility(View.GONE);
                    rateGood.setVisibility(View.GONE);
                    rateVeryGood.setVisibility(View.GONE);
                } else if (maxRating == 3) {
                    emoticonsLayout.setVisibility(View.VISIBLE);
                    starEmoticonsLayout.setVisibility(View.GONE);
                    rateBad.setVisibility(View.GONE);
                    rateVeryGood.setVisibility(View.GONE);
                } else if (maxRating == 4) {
                    emoticonsLayout.setVisibility(View.VISIBLE);
                    starEmoticonsLayout.setVisibility(View.GONE);
                    rateBad.setVisibility(View.GONE);
                } else if (maxRating > 5) {
                    emoticonsLayout.setVisibility(View.GONE);
                    starEmoticonsLayout.setVisibility(View.VISIBLE);

                    starRating1 = (ImageView) findViewById(R.id.rate_star_1);
                    starRating2 = (ImageView) findViewById(R.id.rate_star_2);
                    starRating3 = (ImageView) findViewById(R.id.rate_star_3);
                    starRating4 = (ImageView) findViewById(R.id.rate_star_4);
                    starRating5 = (ImageView) findViewById(R.id.rate_star_5);
                    starRating6 = (ImageView) findViewById(R.id.rate_star_6);

                    if (maxRating > 6) {
                        starRating7 = (ImageView) findViewById(R.id.rate_star_7);
                        starRating7.setVisibility(View.VISIBLE);
                    }
                    if (maxRating > 7) {
                        starRating8 = (ImageView) findViewById(R.id.rate_star_8);
                        starRating8.setVisibility(View.VISIBLE);
                    }
                    if (maxRating > 8) {
                        starRating9 = (ImageView) findViewById(R.id.rate_star_9);
                        starRating9.setVisibility(View.VISIBLE);
                    }
                    if (maxRating > 9) {
                        starRating10 = (ImageView) findViewById(R.id.rate_star_10);
                        starRating10.setVisibility(View.VISIBLE);
                    }
                } else {
                    emoticonsLayout.setVisibility(View.VISIBLE);
                    starEmoticonsLayout.setVisibility(View.GONE);
                }


            } else {
                emoticonsLayout.setVisibility(View.VISIBLE);
                starEmoticonsLayout.setVisibility(View.GONE);

            }

        } else {
            ratingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the preview for either media type. The type is guessed from the URI text: the video
     * URI string resource, "VID", or the photos content provider authority gives a mini video
     * thumbnail, and anything else is decoded as an image.
     */
    protected void showMediaPreview(Uri data) {
        thumbnailView.setVisibility(View.VISIBLE);
        hideThumbnailButton.setVisibility(View.VISIBLE);
        findViewById(R.id.Feedback_btn_video).setEnabled(false);
        findViewById(R.id.Feedback_btn_img).setEnabled(false);
        // Called after disabling the buttons so their opacity also drops to half, matching the
        // attached state.
        updateMediaButtons();
        Log.e(" selectedImageUri :- ", data.toString());
        if (data.toString().contains(getString(R.string.str_video_uri)) || data.toString().contains("VID") || data.toString().contains("com.google.android.apps.photos.contentprovider")) {
            String selectedVideoUrl = Util.getPathFromContentUri(GalberiaFeedbackActivity.this, data);
            if (selectedVideoUrl != null) {
                Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(selectedVideoUrl, MediaStore.Video.Thumbnails.MINI_KIND);

                thumbnailView.setImageBitmap(bmThumbnail);
            }
        } else {
            try {
                Bitmap photo = Util.decodeUri(data, this);
                thumbnailView.setImageBitmap(photo);
            } catch (Exception e) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    e.printStackTrace();
            }
        }
    }

    /**
     * Shares the card's marketing link with the user's text as the quote; nothing is shown if the
     * dialog cannot handle link content.
     */
    protected void shareLinkWithQuote(String facebookCaption) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(GalberiaApplication.getAppliation().getCurrentCard().getMarketingLink()))
                    .setQuote(facebookCaption)
                    .build();
            shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
        }
    }

    /**
     * Decodes the image URI into a bitmap and shares it as a single photo; when photo content
     * cannot be shown the progress dialog is closed so the screen does not stay blocked.
     */
    protected void sharePhoto(Uri imageUri) {

        if (ShareDialog.canShow(SharePhotoContent.class)) {
            try {
                Bitmap photo = Util.decodeUri(imageUri, this);
                SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(photo).build();
                SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
                shareDialog.show(photoContent, ShareDialog.Mode.AUTOMATIC);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dismissProgressDialog();
        }


    }

    /**
     * Shares the video by its local URI; when video content cannot be shown only the progress
     * dialog is closed.
     */
    protected void shareVideo(Uri videoUri) {
        if (ShareDialog.canShow(ShareVideoContent.class)) {
            ShareVideo shareVideo = new ShareVideo.Builder()
                    .setLocalUrl(videoUri)
                    .build();
            ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                    .setVideo(shareVideo)
                    .build();
            shareDialog.show(shareVideoContent, ShareDialog.Mode.AUTOMATIC);

        } else {
            dismissProgressDialog();
        }
    }

    /**
     * Despite its name, videoUri carries either media type; lastRequestCode decides which share is
     * used. For example, 787 shares a photo and 788 a video, while no media or a code of -1 shares
     * the marketing link only when the caption is non-empty; an empty caption with no media shows
     * nothing.
     */
    protected void shareMedia(String facebookCaption, Uri videoUri) {
        if (videoUri != null && lastRequestCode != -1) {
            switch (lastRequestCode) {
                case 1007:
                    sharePhoto(videoUri);
                    break;
                case 787:
                    sharePhoto(videoUri);
                    break;
                case 786:
                case 788:
                    shareVideo(videoUri);
                    break;
                default:
                    if (!TextUtils.isEmpty(facebookCaption))
                        shareLinkWithQuote(facebookCaption);
                    break;
            }
        } else {
            if (!TextUtils.isEmpty(facebookCaption))
                shareLinkWithQuote(facebookCaption);

        }
    }

    /**
     * Posts the feedback through MessageShare, installing a fresh listener on each call. On
     * success an attached media file is stored as an update request before going home; on failure
     * a toast is shown if the device is online, otherwise the activity finishes.
     */
    protected void shareMessage() {
        messageShare.setOnMessageSharedListener(new MessageShare.OnMessageShared() {

            @Override
            public void messageSharingFailed() {
                dismissProgressDialog();
                if (Util.hasInternetAccess(GalberiaFeedbackActivity.this)) {
                    Toast.makeText(GalberiaFeedbackActivity.this, getString(R.string.str_UnableToShare), Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }

            }

            @Override
            public void messageSharedSuccessfully() {
                if (mediaUri != null) {
                    saveFeedbackRequest(false, true, null);
                }
                startHomeActivity();

            }
        });
        String feedBackMessage, shareMsg = "";
        feedBackMessage = ((EditText) findViewById(R.id.Feedback__et_ShareOnFB)).getText().toString().trim();
        // Both branches send the trimmed text of the box, read again here rather than taken from
        // feedbackMessage; an empty box sends an empty string.
        if (feedBackMessage.equals(""))
            messageShare.shareMessage(shareMsg, makePublic, facebookPostId, contentType);
        else {
            shareMsg = ((EditText) findViewById(R.id.Feedback__et_ShareOnFB)).getText().toString().trim();
            messageShare.shareMessage(shareMsg, makePublic, facebookPostId, contentType);
        }
    }
}
