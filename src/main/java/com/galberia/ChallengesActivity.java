/*
 * Shows the current card's challenges in a grid and marks each as completed when the user's
 * rewards response has a badge whose campaign id equals that challenge's id. Tapping a cell fills
 * one shared popup with that challenge's reason, completion text and icon, and disables the grid
 * until the popup is closed by its close view, by Back or by a successful share. Sharing a
 * completed challenge starts the Facebook activity for result, and the same request code is
 * checked on return. One Volley queue, created in onCreate and stopped in onDestroy, loads the
 * popup icons through a small in-memory bitmap cache.
 */
package com.galberia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.galberia.adaptor.ChallengesListAdapter;
import com.galberia.application.GalberiaApplication;
import com.galberia.base.FacebookActivity;
import com.galberia.base.GalberiaFeedbackActivity;
import com.galberia.models.UserNotificationAndRewards;
import com.galberia.requests.CustomVolleyError;
import com.galberia.utilities.Util;

import org.json.JSONObject;

public class ChallengesActivity extends  BaseAuthenticationActivity {

    /**
     * Created once in performDefaultAction for this activity's icon loads, and stopped in
     * onDestroy so queued requests do not outlive the screen.
     */
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    protected GridView challengesGrid = null;
    protected ChallengesListAdapter challengesAdapter;
    /**
     * Holds the last successful rewards response; completion flags are written onto the card's
     * challenges, not read back from here.
     */
    protected UserNotificationAndRewards notificationsAndRewards;

    /**
     * The popup's visibility is the popup state: onBackPressed reads it, and showPopUp and
     * hidePopUp are the only methods here that change it.
     */
    private RelativeLayout mPopUp;
    private TextView tv_description;
    private TextView tv_share_on_fb;
    private TextView tv_completed;

    private NetworkImageView icon_thumbnail;

    private void performDefaultAction() {
        setContentView(R.layout.activity_challenges);
        // Starts the rewards fetch with a progress dialog before the views and adapter below are
        // set up.
        loadChallenges(true);
        challengesGrid = (GridView) this.findViewById(R.id.iv_challenges_list);
        mPopUp = (RelativeLayout) findViewById(R.id.challenges_popup);
        tv_description = findViewById(R.id.challenge_description);
        tv_share_on_fb = findViewById(R.id.challenge_fb_share);
        tv_completed = findViewById(R.id.challenge_completion);
        icon_thumbnail = findViewById(R.id.challenge_icon);
        // The adapter gets the current card's challenge list, and loadChallenges later edits the
        // completion flags on the same card's challenges before calling notifyDataSetChanged.
        challengesAdapter = new ChallengesListAdapter(GalberiaApplication.getAppliation()
                .getCurrentCard()
                .getChallenges(), this);
        challengesGrid.setAdapter(challengesAdapter);
        mRequestQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // No sizeOf override, so the capacity counts entries: at most 10 bitmaps are kept, and
            // the least recently used one is evicted when an 11th URL is stored.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });
        // Every tap rebuilds the popup for the tapped position, and position indexes the card's
        // challenge list directly, matching the adapter's order.
        challengesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                tv_description.setText(GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(position).getGiftReason());
                if (GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(position).isCompleted()) {
                    tv_completed.setText(getString(R.string.str_challenge_completed));
                    tv_share_on_fb.setVisibility(View.VISIBLE);
                } else {
                    tv_completed.setText(getString(R.string.str_challenge_not_completed));
                    tv_share_on_fb.setVisibility(View.INVISIBLE);
                }
                // Listeners are reattached on each tap so that the share action uses the position
                // of the most recent tap.
                tv_share_on_fb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareChallengeOnFacebook(position);
                    }
                });
                findViewById(R.id.pop_up_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hidePopUp();
                    }
                });
                // Completed challenges use the completed icon, others the plain icon. The getter's
                // value is held as Object because only a String is used as the URL. A JSONObject
                // or any other type leaves urlString null.
                Object imagePath = null;
                if (GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(position).isCompleted()) {
                    imagePath = GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(position).getIconCompletedUrl();
                } else {
                    imagePath = GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(position).getIconUrl();
                }
                String urlString = null;
                if (!(imagePath instanceof JSONObject)) {
                    if (imagePath instanceof String) {
                        urlString = (String)imagePath;
                    }
                }
                icon_thumbnail.setImageUrl(urlString,mImageLoader);
                showPopUp();
            }
        });
    }

    /**
     * dialog controls only whether a progress dialog is shown. Without network access a toast is
     * shown, and no request is made.
     */
    protected void loadChallenges(boolean dialog) {
        Response.Listener<UserNotificationAndRewards> successListener = new Response.Listener<UserNotificationAndRewards>() {
            @Override
            public void onResponse(UserNotificationAndRewards response) {
                notificationsAndRewards = response;
                dismissProgressDialog();
                // Completion is recomputed only when the isChallengesAvailable resource is true.
                // Each challenge is first reset to not completed, then set completed if any badge
                // matches. Example: challenge ids 5 and 7 with one badge whose campaign id is 7
                // leaves 5 not completed and 7 completed.
                if (getResources().getBoolean(R.bool.isChallengesAvailable)) {
                    for (int i = 0; i < GalberiaApplication.getAppliation().getCurrentCard().getChallenges().size(); i++) {
                        GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(i).setCompleted(false);
                        for (int j = 0; j < response.getBadgesList().size(); j++) {
                            if (GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(i).getChallengeId() == response.getBadgesList().get(j).getChallengeCampaignId())
                                GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(i).setCompleted(true);

                        }
                    }
                    challengesAdapter.notifyDataSetChanged();
                }
            }
        };
        // Listener for errors response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                // When isAuthorizationFailure returns true, no alert is shown here. Other errors
                // show the message built by CustomVolleyError.
                if (!isAuthorizationFailure(error, true)) {
                    showAlertDialog(ChallengesActivity.this, null,
                            new CustomVolleyError(error).getErrorMessage(), null);
                }
            }
        };
        if (Util.hasInternetAccess(this)) {
            if (dialog)
                showProgressDialog("", getString(R.string.fetching_details), false);
            UserNotificationAndRewards.getNewsOffersAndRewards(this.getApplicationContext(), GalberiaApplication.getAppliation().getAuthToken(), successListener, errorListener);
        } else {
            Toast.makeText(this, getString(R.string.no_network_access), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    protected void hidePopUp() {
        mPopUp.setVisibility(View.INVISIBLE);
        challengesGrid.setEnabled(true);
    }

    /**
     * The "###" marker in the message resource is replaced by the challenge name, and the
     * completed icon URL is shared, since the share view is shown only for completed challenges.
     */
    protected void shareChallengeOnFacebook(int n) {
        String message = getString(R.string.str_badge_fb_message);
        message = message.replace("###", GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(n).getName());
        String url = GalberiaApplication.getAppliation().getCurrentCard().getChallenges().get(n).getIconCompletedUrl();
        launchFacebookShare(message, url);
    }

    protected void launchFacebookShare(String message, String imageUrl) {
        Intent bdayFbIntent = new Intent(this, FacebookActivity.class);
        bdayFbIntent.putExtra("Facebook_ShareMessage", message);
        bdayFbIntent.putExtra("EXTRA_CardAccount", GalberiaApplication.getAppliation().getCurrentCard());
        bdayFbIntent.putExtra("EXTRA_Content_url", imageUrl);
        bdayFbIntent.putExtra("EXTRA_Content_Type",
                GalberiaFeedbackActivity.ContentType.TEXT_WITH_IMAGE);
        // Request code 1006 must match the check in onActivityResult.
        startActivityForResult(bdayFbIntent, 1006);
    }


    /**
     * Disabling the grid stops taps on cells behind the popup until hidePopUp enables it again.
     */
    protected void showPopUp() {
        mPopUp.setVisibility(View.VISIBLE);
        challengesGrid.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int rc, int resultCode, Intent data) {
        super.onActivityResult(rc, resultCode, data);

        // Only a successful share result toasts and closes the popup; a cancelled share leaves the
        // popup open.
        if (rc == 1006) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, getString(R.string.str_badge_posted_success),
                        Toast.LENGTH_SHORT).show();
                hidePopUp();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open popup, and leaves the activity only when no popup is showing.
        if (mPopUp.getVisibility() == View.VISIBLE) {
            hidePopUp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        performDefaultAction();
    }

    @Override
    protected void onDestroy() {
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        super.onDestroy();
    }

    private interface ItemPictureData {
        public String getUrl();
    }

    private interface ItemPicture {
        public ItemPictureData getData();
    }

}
