/*
 * Runs a Facebook login. Then it either hands the signed-in user's details back to the calling
 * activity, or it publishes a share (photo, video, feed link or achievement) through the Graph API
 * and returns the new post id with the user. onCreate reads the intent extras, wires the login
 * button and LoginManager callbacks to one CallbackManager, and clicks the hidden button itself
 * when no token exists. After login, publishStatusUpdate goes through performPublish, which may
 * first request publish_actions. A post waiting on that grant is kept in pendingAction and
 * replayed by handlePendingAction. Graph post results flow into handleGraphResponse, which fetches
 * the user and finishes with a result.
 */
package com.galberia.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.facebook.FacebookUser;
import com.galberia.models.Card;
import com.galberia.utilities.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookActivity extends FragmentActivity {
    /**
     * Achievement posted by shareAchievement; set only when the intent carries EXTRA_ACHIEVEMENT.
     */
    protected String achievementName;

    protected GalberiaApplication application;
    /**
     * Card whose marketing title, link, info and image fill the share text; read from the intent
     * in loadIntentExtras.
     */
    protected Card card;

    protected LoginButton loginButton;
    protected CallbackManager callbackManager;
    /**
     * Local media to upload; when set, shareTextOrMedia uploads it instead of posting a feed link,
     * and returnToLoginOnSuccess is false.
     */
    protected Uri mediaUri;
    /**
     * Selects the branch in postContent; stays TEXT unless the intent supplies EXTRA_Content_Type.
     */
    protected GalberiaFeedbackActivity.ContentType contentType= GalberiaFeedbackActivity.ContentType.TEXT;
    protected String contentUrl;
    /**
     * When true, a successful login only returns the user's details and publishes nothing;
     * computed in loadIntentExtras and cleared once used.
     */
    protected boolean returnToLoginOnSuccess = false;
    /**
     * Read permissions used for login when the application's current card defines its own Facebook
     * permissions.
     */
    protected String[] fbPermissions = Util.getfbPermission();
    /**
     * Action to replay once a publish permission request comes back; NONE means nothing waits.
     */
    protected enum PendingAction{
        NONE,
        POST_STATUS_UPDATE
    }



    protected String shareMessage = null;
    /**
     * Survives activity recreation through onSaveInstanceState and is restored in onCreate.
     */
    protected PendingAction pendingAction = PendingAction.NONE;
    /**
     * Passed to performPublish as allowNoToken; onCreate sets it true before any publish path can
     * start.
     */
    protected boolean shouldPublishOnLogin;
    /**
     * Cached token that hasPublishPermission checks; refreshed in onCreate and after each login
     * success, so it can lag behind the SDK's current token.
     */
    protected AccessToken accessToken;
    protected Profile profile;
    private ProfileTracker profileTracker;

    /**
     * Fallback read permissions when the current card defines none.
     */
    protected String[] defaultPermissions = {"public_profile","email","user_birthday","user_friends"};

    /**
     * Takes the recorded action and runs it once; with NONE, or after an earlier call already
     * consumed it, nothing happens.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {

            case POST_STATUS_UPDATE:
                postContent(contentType);
                break;
        }
    }

    /**
     * Posts now when the token already has publish_actions. If the token lacks that permission but
     * is unexpired, it asks for it and leaves the action pending for the LoginManager callback in
     * onCreate to replay. With no token or an expired one, the action runs directly only when
     * allowNoToken is true; otherwise nothing is recorded. The presence check reads the SDK's
     * current token, while the permission check reads the cached accessToken field.
     */
    private void performPublish( PendingAction action, boolean allowNoToken) {
        if (AccessToken.getCurrentAccessToken() != null) {
            pendingAction = action;
            if (hasPublishPermission()) {
                // We can do the action right away.
                handlePendingAction();
                return;
            } else if (!accessToken.isExpired()) {
                // We need to get new permissions, then complete the action when we get called back.
                LoginManager.getInstance().logInWithPublishPermissions(
                        this,
                        Arrays.asList("publish_actions"));
                return;
            }
        }

        if (allowNoToken) {
            pendingAction = action;
            handlePendingAction();
        }
    }

    /**
     * Uploads the file behind mediaUri as a photo with the share text as caption, and the result
     * reaches handleGraphResponse via graphCallback. If the URI resolves to no path, nothing is
     * posted and the activity stays open; a missing file cancels and finishes.
     */
    private void postImageToFacebook(){
        try {
            // Example: with shareMessage null, the caption is a newline, then the str_fb_msg text,
            // a space and the card's marketing link.
            String message = (shareMessage != null ? shareMessage : "") + "\n" + getString(R.string.str_fb_msg) + " " + card.getMarketingLink();
            String path = Util.getPathFromContentUri(FacebookActivity.this, mediaUri);
            if (path!=null) {
                // Read-only descriptor passed to the request as the picture attachment.
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                Bundle params = new Bundle();
                params.putParcelable("picture", fd);
                params.putString("caption", message);
                // Uses the SDK's current token, not the cached accessToken field.
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/photos", params, HttpMethod.POST, graphCallback);
                request.executeAsync();
            }

        } catch (FileNotFoundException e) {
            if(!GalberiaApplication.getAppliation().isRelease()){
                e.printStackTrace();
            }
            setResult(Activity.RESULT_CANCELED);
            finish();

        }

    }

    /**
     * Same flow as the photo upload, but against me/videos and with the text under description
     * instead of caption.
     */
    private void postVideoToFacebook(){
        try{
            String message = (shareMessage != null ? shareMessage : "") + "\n" + getString(R.string.str_fb_msg) + " " + card.getMarketingLink();
            String path = Util.getPathFromContentUri(FacebookActivity.this, mediaUri);
            if (path!=null) {
                File videoFile = new File(path);
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(videoFile, ParcelFileDescriptor.MODE_READ_ONLY);
                Bundle params = new Bundle();
                // The attachment is keyed by the file's own name rather than a fixed parameter
                // name.
                params.putParcelable(videoFile.getName(), fd);
                params.putString("description", message);
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/videos", params, HttpMethod.POST, graphCallback);
                request.executeAsync();
            }

        }catch (FileNotFoundException e){
            if(!GalberiaApplication.getAppliation().isRelease()){
                e.printStackTrace();
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Shared by the photo, video and feed posts, so each of their results ends in
     * handleGraphResponse.
     */
    GraphRequest.Callback graphCallback = new GraphRequest.Callback() {
        public void onCompleted(GraphResponse response) {
            handleGraphResponse(response.getJSONObject(), response.getError());
        }
    };

    /**
     * Fetches id, name, email and birthday for the logged-in user and returns them as a
     * FacebookUser with RESULT_OK. A null response object returns RESULT_CANCELED.
     */
    private void returnToLoginActivity(final Profile profile){
        final Intent returnIntent = new Intent();
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        try{
                            if(object!=null){
                                String email = object.optString("email");
                                String birthday = object.optString("birthday");
                                String name = object.optString("name");
                                // The name is split on runs of whitespace: the first token is the
                                // first name, the second is the last name, and later tokens are
                                // dropped. Example: "Ana Maria Lopez" gives Ana and Maria; a
                                // single word leaves the last name empty.
                                String str[] = name.split("\\s+");
                                String firstName = str[0];
                                String lastName = "";
                                if(str.length>1) {
                                    lastName = str[1];
                                }
                                String id = object.optString("id");
                                String accessToken = AccessToken.getCurrentAccessToken().getToken();

                                // Users built from a Facebook login carry an empty password.
                                String password = "";
                                FacebookUser user = new FacebookUser(email,firstName,lastName, id, accessToken,password, birthday);

                                returnIntent.putExtra(getString(R.string.facebook_user),user);

                                setResult(Activity.RESULT_OK,returnIntent);
                                finish();
                            }else{
                                setResult(Activity.RESULT_CANCELED, returnIntent);
                                finish();
                            }

                        }catch (Exception e){
                            // An exception here is only printed outside release builds; no result
                            // is set and the activity stays open.
                            if(!GalberiaApplication.getAppliation().isRelease()){
                                e.printStackTrace();
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shows a permission-not-granted dialog whose OK button finishes without setting a result, so
     * the caller gets the default cancelled result.
     */
    private void showFBPermissionNotGranted(){
        new AlertDialog.Builder(FacebookActivity.this)
                .setTitle(R.string.cancelled)
                .setMessage(R.string.permission_not_granted)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        finish();
                    }
                }).show();
    }



    /**
     * Reads the share inputs from the intent; each optional extra is checked for presence first,
     * so an absent key keeps the field's default.
     */
    protected void loadIntentExtras(){

        shareMessage = getIntent().getStringExtra("Facebook_ShareMessage");
        card = (Card) getIntent().getSerializableExtra("EXTRA_CardAccount");
        if(getIntent().getExtras()!=null && getIntent().getExtras().get("EXTRA_Media_Uri")!=null){
            mediaUri = (Uri) getIntent().getExtras().get("EXTRA_Media_Uri");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().get("EXTRA_Content_Type")!=null){
            contentType = (GalberiaFeedbackActivity.ContentType) getIntent().getExtras().get("EXTRA_Content_Type");
        }

        // The three content URL extras are read in order and a later one wins: with both picture
        // and link present, contentUrl ends up as link.
        if(getIntent().getExtras()!=null && getIntent().getExtras().get("EXTRA_Content_url")!=null){
            contentUrl = getIntent().getStringExtra("EXTRA_Content_url");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().get("picture")!=null){
            contentUrl = getIntent().getStringExtra("picture");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().get("link")!=null){
            contentUrl = getIntent().getStringExtra("link");
        }

        // Login-only mode applies when there is neither share text nor media. Example: message ""
        // with no media gives true; message "Hi" gives false. An achievement below forces false.
        returnToLoginOnSuccess = (shareMessage==null || shareMessage.equals("")) && mediaUri==null;

        if(getIntent().getExtras()!=null && getIntent().getExtras().get("EXTRA_ACHIEVEMENT")!=null){
            achievementName = getIntent().getExtras().get("EXTRA_ACHIEVEMENT").toString();
            returnToLoginOnSuccess = false;
        }

    }

    /**
     * Reads the cached accessToken field, so it stays false until onCreate or a login callback has
     * filled it.
     */
    protected boolean hasPublishPermission() {
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Runs the recorded post, and lets it go ahead without a usable token only when
     * shouldPublishOnLogin is set.
     */
    protected void publishStatusUpdate() {
        performPublish(PendingAction.POST_STATUS_UPDATE, shouldPublishOnLogin);
    }

    /**
     * Posts achievementName to /me/achievements, marked as explicitly shared. Without
     * publish_actions it returns without recording a pending action. Its empty callback sets no
     * result and leaves the activity open.
     */
    protected void shareAchievement(){
        if (!hasPublishPermission()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("fb:explicitly_shared", "true");
        params.putString("achievement", achievementName);

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/achievements",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                    }
                }
        ).executeAsync();
    }

    /**
     * Without publish permission, it only records the post for later. With it, a media URI
     * matching the image marker goes to the photo upload. One matching the video marker, "VID" or
     * the Google Photos provider goes to the video upload, and any other media URI posts nothing.
     * With no media, it posts the card's marketing link to /me/feed.
     */
    protected void shareTextOrMedia(){

        if (accessToken != null && hasPublishPermission()) {
            Bundle bundle = new Bundle();
            try{
                // The image test runs first, so a URI matching both the image and video markers is
                // uploaded as a photo.
                if(mediaUri!=null && mediaUri.toString().contains(getString(R.string.str_image_uri))){
                    postImageToFacebook();
                    return;
                }else if(mediaUri!=null){
                    if(mediaUri.toString().contains(getString(R.string.str_video_uri))||mediaUri.toString().contains("VID")||mediaUri.toString().contains("com.google.android.apps.photos.contentprovider")){
                        postVideoToFacebook();
                        return;
                    }else{
                        return;
                    }
                }else{
                    bundle.putString("name", card.getMarketingTitle());
                    bundle.putString("link", card.getMarketingLink());
                    bundle.putString("caption", " ");
                    bundle.putString("description", card.getMarketingInfo());
                    bundle.putString("picture", card.getMarketingImageURL());
                    bundle.putString("message", shareMessage);
                }

            }catch(Exception e){
                // A failure while filling the bundle is printed, and the feed post still goes out
                // with whatever fields were set.
                e.printStackTrace();
            }


            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/feed",
                    bundle,
                    HttpMethod.POST,
                    graphCallback
            ).executeAsync();
        } else {
            // Recording the post here lets the LoginManager callback replay it once publish
            // permission arrives.
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * Feed post like the no-media branch of shareTextOrMedia, but the picture is contentUrl from
     * the intent instead of the card's image.
     */
    protected void shareTextWithImage(){
        if (accessToken != null && hasPublishPermission()) {
            Bundle bundle = new Bundle();

            try{

                bundle.putString("name", card.getMarketingTitle());
                bundle.putString("link", card.getMarketingLink());
                bundle.putString("caption", " ");
                bundle.putString("description", card.getMarketingInfo());
                bundle.putString("picture", contentUrl);
                bundle.putString("message", shareMessage);
            }catch (Exception e){
                e.printStackTrace();
            }
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/feed",
                    bundle,
                    HttpMethod.POST,
                    graphCallback
            ).executeAsync();
        }else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }

    }

    /**
     * Without publish_actions, IMAGE and VIDEO record the action for later instead of uploading;
     * TEXT, TEXT_WITH_IMAGE and ACHIEVEMENT check it themselves.
     */
    protected void postContent(GalberiaFeedbackActivity.ContentType contentType){

        // IMAGE and VIDEO check permission here because their upload methods do not; a content
        // type not listed does nothing.
        switch (contentType){
            case IMAGE:
                if (!hasPublishPermission()) {
                    pendingAction = PendingAction.POST_STATUS_UPDATE;
                    break;
                }
                postImageToFacebook();
                break;
            case VIDEO:
                if (!hasPublishPermission()) {
                    pendingAction = PendingAction.POST_STATUS_UPDATE;
                    break;
                }
                postVideoToFacebook();
                break;
            case TEXT:
                shareTextOrMedia();
                break;
            case TEXT_WITH_IMAGE:
                shareTextWithImage();
                break;
            case ACHIEVEMENT:
                shareAchievement();
                break;
        }

    }

    /**
     * True whenever a token exists, even an expired one.
     */
    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager delivers login results to the callbacks registered in
        // onCreate; without it, neither callback fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs after a post. Email and birthday come from the Graph response; name and id come from
     * the current Profile. A non-null postId returns RESULT_OK with the post id and user; null
     * returns RESULT_CANCELED, as does any failure. The activity finishes in every case.
     */
    protected void returnUserResult(final String postId){
        final Intent returnIntent = new Intent();
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        try{
                            // A null response object or a missing current Profile throws here and
                            // falls to the catch, giving RESULT_CANCELED.
                            String email = object.optString("email");
                            String birthday = object.optString("birthday");
                            Profile p = Profile.getCurrentProfile();
                            String firstName = p.getFirstName();
                            String lastName = p.getLastName();
                            String id = p.getId();
                            String accessToken = AccessToken.getCurrentAccessToken().getToken();
                            String password = "";
                            FacebookUser user = new FacebookUser(email,firstName,lastName, id, accessToken,password, birthday);
                            if(postId!=null){
                                returnIntent.putExtra(getString(R.string.facebook_post_id),postId);
                                returnIntent.putExtra(getString(R.string.facebook_user),user);
                                setResult(Activity.RESULT_OK, returnIntent);
                            }else {
                                setResult(Activity.RESULT_CANCELED, returnIntent);
                            }


                            finish();
                        }catch (Exception e){
                            if(!GalberiaApplication.getAppliation().isRelease()){
                                e.printStackTrace();
                            }
                            setResult(Activity.RESULT_CANCELED, returnIntent);
                            finish();

                        }


                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * On success, the post's id is passed on; optString yields "" when id is absent, which is
     * non-null and so still returns RESULT_OK. On error, a dialog offers Cancel, which returns a
     * cancelled result, or Retry, which runs the whole publish path again.
     */
    protected void handleGraphResponse(JSONObject graphResponse, FacebookRequestError error) {
        if(error==null){
            returnUserResult(graphResponse.optString("id"));
        }else {
            //Show Error
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getErrorMessage());

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    returnUserResult(null);
                }
            });
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    publishStatusUpdate();

                }
            });
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = ((GalberiaApplication) getApplicationContext());
        // Restores the action saved by onSaveInstanceState; this key must match the one written
        // there.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString("com.galberia.base.FacebookActivity:PendingAction");
            pendingAction = PendingAction.valueOf(name);
        }

        // setup login feature
        setContentView(R.layout.activity_facebook);
        // One manager serves both the LoginManager callback and the login button callback.
        callbackManager = CallbackManager.Factory.create();
        // Handles results of logInWithPublishPermissions; success keeps the new token and runs the
        // post that waited on it.
        LoginManager.getInstance().registerCallback(callbackManager,new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException e) {
                // After an authorization failure, logging out drops the current token, so the next
                // attempt starts a fresh login.
                if (e instanceof FacebookAuthorizationException)
                {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }
                Toast.makeText(FacebookActivity.this,getString(R.string.str_Error)+":"+e.toString(), Toast.LENGTH_LONG).show();
                finish();

            }

            @Override
            public void onSuccess(LoginResult loginResult) {

                profile = Profile.getCurrentProfile();
                accessToken = AccessToken.getCurrentAccessToken();
                handlePendingAction();
            }

        });
        // Its change handler is empty; the tracker is only stopped in onDestroy.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile profileOld, Profile profileNew) {
            }
        };
        accessToken = AccessToken.getCurrentAccessToken();
        // Extras must be loaded before the login paths below read returnToLoginOnSuccess or post
        // anything.
        loadIntentExtras();
        loginButton = (LoginButton) findViewById(R.id.fb_login_button);
        List<String> defaultPermissionList = Arrays.asList(defaultPermissions);
        final List<String> permissionList = Arrays.asList(fbPermissions);
        // The choice looks at the application's current card, not at the card from the intent.
        if ((application.getCurrentCard().getFbPermission()!=null)&&(application.getCurrentCard().getFbPermission().length>0)) {
            loginButton.setReadPermissions(permissionList);
        } else {
            loginButton.setReadPermissions(defaultPermissionList);
        }
        // Fires for logins started by the button, including the performClick below.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                accessToken = AccessToken.getCurrentAccessToken();
                profile = Profile.getCurrentProfile();
                Log.i("FACEBOOK_ACTIVITY", "onCurrentProfileChanged: ");
                // Login-only callers get the user back and nothing is posted; otherwise the
                // recorded post runs.
                if (returnToLoginOnSuccess) {
                    returnToLoginActivity(profile);
                    returnToLoginOnSuccess =false;
                }else {
                    publishStatusUpdate();
                }
                // If publishStatusUpdate left the action pending, this runs postContent once more.
                // Without publish permission, IMAGE, VIDEO, TEXT and TEXT_WITH_IMAGE only record
                // it again for the LoginManager callback to replay after the grant.
                handlePendingAction();

            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException e) {
                if (e instanceof FacebookAuthorizationException)
                {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }
                Toast.makeText(FacebookActivity.this,getString(R.string.str_Error)+":"+e.toString(), Toast.LENGTH_LONG).show();
                finish();
            }
        });

        // Lets performPublish run the post even when no usable token is present.
        shouldPublishOnLogin = true;
        // The button is never shown; it only starts the login flow programmatically.
        loginButton.setVisibility(View.INVISIBLE);
        if (!isLoggedIn()) {
            loginButton.performClick();
        }else {
            if ((application.getCurrentCard().getFbPermission()!=null)&&(application.getCurrentCard().getFbPermission().length>0)) {
                Util.getfbPermission();
            } else {
                loginButton.setReadPermissions(defaultPermissionList);
            }

            // Already logged in: takes the same path as a successful button login.
            accessToken = AccessToken.getCurrentAccessToken();
            profile = Profile.getCurrentProfile();
            Log.i("FACEBOOK_ACTIVITY", "onCurrentProfileChanged: ");
            if (returnToLoginOnSuccess) {
                returnToLoginActivity(profile);
                returnToLoginOnSuccess =false;
            }else {
                publishStatusUpdate();
            }
            handlePendingAction();
        }

    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved by enum name so onCreate can rebuild it with valueOf.
        outState.putString("com.galberia.base.FacebookActivity:PendingAction", pendingAction.name());
    }
    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only if onCreate did not reach the point where the tracker is created.
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }

    }
}
