/*
 * Abstract base for reward screens, covering check-in pushes, card freshness, deep links and
 * receipt capture. onCreate loads the current card, starts beacon checks and handles a pending
 * deep link. onResume registers a check-in receiver and reads push flags from shared preferences
 * to show a check-in dialog, open transaction details or call the subclass's refreshContent.
 * Receipt capture is a fixed chain: resultImageScan stores a price, a dialog leads to a camera
 * permission check, launchCameraIntent writes to receiptFile, and onActivityResult code 7005
 * compresses the file, stores its path and starts the animation. The card, checkinDetails and
 * receiptPath fields carry state between these steps.
 */
package com.galberia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.constants.Constants;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.models.RedeemableItem;
import com.galberia.models.User;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.requests.CustomVolleyError;
import com.galberia.services.CacheOnApp;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Dialogs;
import com.galberia.services.Serializer;
import com.galberia.utilities.BeaconUtility;
import com.galberia.utilities.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * This class is the parent class for all activities related to rewards.
 */
public abstract class BaseRewardsActivity extends BaseDrawerActivity implements GalberiaPermissions.PermissionCallbacks{
    /**
     * Snapshot of the application's current card, read in onCreate and refreshCardFromApplication.
     * The amount dialog reads its minimum check-in amount from here.
     */
    protected Card card;
    /**
     * Overwritten by every isCheckinPushForCurrentUser call with the check-in deserialized from
     * preferences, which may be null.
     */
    protected CheckinDetails checkinDetails;
    protected Dialogs dialogs;
    /**
     * Created in initBeaconUtility during onCreate; checkBeaconTracking and request code 1008 rely
     * on it existing by then.
     */
    protected BeaconUtility beaconUtility = null;
    /**
     * Sent as the "manual" extra by startGalberiaAnimation; nothing in this class assigns it.
     */
    protected boolean isManual;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Registered in onResume and unregistered in onPause, so a check-in broadcast re-runs
     * checkPendingPushes only while the screen is in the foreground.
     */
    protected BroadcastReceiver checkinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkPendingPushes();
        }
    };
    protected File tempDir;
    /**
     * receiptFile and receiptPath are set by launchCameraIntent. receiptPath is read back after
     * the camera returns, because the capture result carries no path.
     */
    protected File receiptFile;
    protected String receiptPath;


    private void checkForCrashes() {
        // Called on every onResume.
        CrashManager.register(this, getString(R.string.HOCKEYAPP_ID));
    }

    private void checkForUpdates() {
        // Update checks are registered only when the configured base API differs from the
        // production API string.
        if(!AppSpecificConstatnts.getBaseApi()
                .equals(getString(R.string.BASE_PRODUCTION_API))) {
            UpdateManager.register(this, getString(R.string.HOCKEYAPP_ID));
        }
    }

    private void checkReDraw() {
        // A background metadata update takes priority over the age check, and its flag is cleared
        // first so the next restart does not copy the card again. Only when no such update
        // happened can a stale card trigger a network refresh.
        if (GalberiaApplication.getAppliation().isMetadataUpdatedInBackground()) {
            // show metaData from application
            GalberiaApplication.getAppliation().setMetadataUpdatedInBackground(false);
            refreshCardFromApplication();
        }
        else if (isCardStale()) {
            // card data is too old - refresh everything
            refreshCardData();
        }
    }

    protected void handleDeepLink() {
        // check if we have pending deep link to process
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            // A deep link needs both the boolean flag set to true and a non-empty link string in
            // the current intent.
            if(getIntent().getExtras()!=null){
                if(getIntent().getBooleanExtra(getString(R.string.str_from_deep_linking), false) && !TextUtils.isEmpty(getIntent().getStringExtra(getString(R.string.link_str)))) {
                    openDeepLinkTarget(BaseRewardsActivity.this, getIntent().getStringExtra(getString(R.string.link_str)));
                }
            }
        }
    }

    protected void checkPendingPushes() {
        // Check the checkin pref for a push notification. If you find one, then notify the user with a dialog.
        try {
            // Precedence is check-in dialog, then transaction details, then refreshContent.
            // refreshContent also runs when POS check-in is disabled or no user is logged in. Any
            // exception is swallowed and printed only in non-release builds.
            if(getResources().getBoolean(R.bool.pos_checkin_enabled) && GalberiaApplication.getAppliation().getCurrentUser()!=null) {
                DeviceResourceHandler deviceResourceHandler = DeviceResourceHandler.getInstance(this);
                // Intercept push notifications
                boolean checkinStatus = deviceResourceHandler.getBooleanFromSharedPref(Constants.SHARED_PREF_IS_CHECKIN_PUSH_RECEIVED, false);
                // isCheckinPushForCurrentUser also reloads checkinDetails from prefs, and the
                // dialog below reads its payload message. The call must therefore stay before that
                // read, which needs a stored check-in.
                if (checkinStatus && isCheckinPushForCurrentUser(deviceResourceHandler) && checkinDetails != null) {
                    Dialogs dialog = new Dialogs(this);
                    // OK opens check-in details; cancel does nothing. The early return skips
                    // refreshContent.
                    dialog.showDialog(getString(R.string.str_congrats), this.checkinDetails.getPayloadMessage(), false, getString(R.string.str_next), "", new Dialogs.DialogListner() {
                        @Override
                        public void onOkListner(String input) {
                            // Move to the checkinDetailsActivity.
                            BaseRewardsActivity.this.startActivity(new Intent(getString(R.string.INTENT_CHECKIN_DETAILS)));
                        }

                        @Override
                        public void onCancelListner() {

                        }
                    });
                    return;
                }
                // The ownership check runs again here, which reloads checkinDetails from
                // preferences.
                if(deviceResourceHandler.getBooleanFromSharedPref(Constants.SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED, false) && isCheckinPushForCurrentUser(deviceResourceHandler)) {
                    // This is called in case of transaction push
                    startActivity(new Intent(getString(R.string.INTENT_TRANSACTION_DETAILS)));
                    return;
                }
            } 
            refreshContent();
        } catch(Exception e) {
            if(!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
        }
    }
    
    protected void checkBeaconTracking() {
        // Skipped entirely when Bluetooth is disabled in the application.
        if (!GalberiaApplication.getAppliation().isBluetoothDisabled()) {
            beaconUtility.checkIfBeaconCanBeTracked();
        }
    }


    /**
     * Check whether the current user corresponds to the checkin by checking checkin push details and user prefs. Extract checkin details if needed from prefs corresponding to push.
     */
    protected boolean isCheckinPushForCurrentUser(DeviceResourceHandler deviceResourceHandler) {
        // Requires a non-null current user; checkPendingPushes checks this first. The deserialized
        // check-in is kept in the field whether or not it matches.
        checkinDetails = (CheckinDetails) Serializer.deserialize(deviceResourceHandler.getDataFromSharedPref(Constants.SHARED_PREF_CHECKIN_PUSH_MODEL));
        if(checkinDetails!=null && GalberiaApplication.getAppliation().getCurrentUser().getUserId().equals(checkinDetails.getUserId())) {
            return true;
        }
        // Fallback: the stored user id is compared alone. For example, current user "42", check-in
        // user "7" and stored id "42" still return true.
        String currentUserId = deviceResourceHandler.getDataFromSharedPref(Constants.SHARED_PREF_USER_ID);
        if(GalberiaApplication.getAppliation().getCurrentUser().getUserId().equals(currentUserId)) {
            return true;
        }
        return false;
    }

    protected void handleLoggedOut() {
        // Acts only when no user is logged in: the cached check-ins are cleared, then the screen
        // is redrawn with progress and the badge is updated.
        if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
        	// Since the client has logged out clear the cached checkins.
        	clearCheckinCache();
            updateScreen(true);
            setBadgeCounter();
        }
    }
    
    protected void clearCheckinCache() {
    	// Caching an empty string overwrites whatever check-ins were stored under that file.
    	CacheOnApp.getInstance().cache("", AppSpecificConstatnts.FILE_User_Checkins);
    }

    abstract protected void updateScreen(boolean showProgress);

    abstract protected void refreshContent();

    protected void refreshCardFromApplication() {
        card = GalberiaApplication.getAppliation().getCurrentCard();
    }
    
    protected void startLogin() {
        // Request code 7001 has no case in onActivityResult, so it reaches the superclass through
        // the default branch.
        startActivityForResult((new Intent(getString(R.string.INTENT_LOGIN))), 7001);
    }
    
    protected void showReceiptPictureDialog(final DialogInterface.OnClickListener okHandler) {
        ContextThemeWrapper wrapper;
        // API 11 and later get the Holo light dialog theme; older devices get
        // Theme_Light_NoTitleBar.
        if(Build.VERSION.SDK_INT >= 11) {
            wrapper = new ContextThemeWrapper(BaseRewardsActivity.this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
 
        } else {
            wrapper = new ContextThemeWrapper(BaseRewardsActivity.this,
                    android.R.style.Theme_Light_NoTitleBar);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        LayoutInflater inflater = LayoutInflater.from(BaseRewardsActivity.this);

        View layout = inflater.inflate(R.layout.dialog_receipt_picture_request, null);

        builder.setView(layout);
        // The dialog can be dismissed or cancelled; only the OK button runs okHandler, which in
        // resultImageScan starts the camera permission check.
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.str_Ok), okHandler);
        builder.setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing - let user continue
            }
        });


        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }
    
    protected void startGalberiaAnimation() {
        Intent intent = new Intent(getString(R.string.INTENT_GALBERIA_ANIMATION));
        intent.putExtra("manual", isManual);
        startActivity(intent);
    }

    protected void startRedeemAnimation() {
        startRedeemAnimationAt(null);
    }

    /**
     * Points, redeemable id and location id are always attached; RedeemValue is attached only when
     * a coupon value is given.
     */
    protected void startRedeemAnimationWithValue(int amount, int redeemableId,String couponValue, int locationId) {
        Intent intent = new Intent(getString(R.string.INTENT_REDEEM_ANIMATION));
        intent.putExtra("PointsToRedeem", amount);
        intent.putExtra("RedeemableId", redeemableId);
        if (couponValue != null && couponValue != "") {
            intent.putExtra("RedeemValue", couponValue);
        }
        intent.putExtra("LocationId",locationId);


        startActivity(intent);
    }

    protected void startRedeemAnimationAt(String locationId) {
        Intent intent = new Intent(getString(R.string.INTENT_REDEEM_ANIMATION));

        // startRedeemAnimation passes null, so that path sends no location extra.
        if (locationId != null) {
            intent.putExtra(getString(R.string.location_id), locationId);
        }
        startActivity(intent);
    }


    protected void ensureTempDir() {
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's
        // internal files directory is used instead.
        tempDir = getExternalFilesDir(getString(R.string.app_dir_temp));
        if(tempDir == null) {
            // let us try using internal memory as fallback
            tempDir = getFilesDir();
        }
    }

    protected boolean openDeepLinkTarget(Context context, String targetScreen) {
        boolean handled = false;
        User currentUser = GalberiaApplication.getAppliation().getCurrentUser();
        //if user is not logged in, don't process deep link
        if(currentUser==null){
            // Returns false without starting anything when nobody is logged in.
            return handled;
        }

        // Only the part before the first "?" is matched, case-insensitively; "abc?x=1" gives
        // "abc", while "?x=1" gives an empty target and nothing opens.
        String target = TextUtils.isEmpty(targetScreen) ? "" : targetScreen.split("\\?")[0];
        if(!TextUtils.isEmpty(target)) {
            Intent targetIntent = null;
            if(target.equalsIgnoreCase(context.getString(R.string.edit_profile))) {
                targetIntent = new Intent(context.getString(R.string.INTENT_EDIT_PROFILE));
            } else if(target.equalsIgnoreCase(context.getString(R.string.account_history))) {
                targetIntent = new Intent(context.getString(R.string.INTENT_ACCOUNT_HISTORY));
            } else if(target.equalsIgnoreCase(context.getString(R.string.invite_friends))) {
                targetIntent = new Intent(context.getString(R.string.INTENT_INVITE_FRIENDS));
            } else if(target.equalsIgnoreCase(context.getString(R.string.coupons))){
                targetIntent = new Intent(context.getString(R.string.INTENT_COUPON_CODE));
            }else if(target.equalsIgnoreCase(context.getString(R.string.news))){
                targetIntent =  new Intent(context.getString(R.string.INTENT_NEWS_OFFERS));
            }
            // Returns true only when a target matched and its activity was started.
            if(targetIntent != null) {
                context.startActivity(targetIntent);
                handled = true;
            }
        }
        return handled;
    }
    
    protected String compressReceiptImage() {
        try {
            // prepare a new file in app folder
            Bitmap compressedBitmap = Util.getCompressedBitmap(receiptPath);
            if(compressedBitmap != null) {
                File targetDir = getExternalFilesDir(getString(R.string.app_dir_temp));
                if(targetDir == null) {
                    targetDir = getFilesDir();
                }
                
                // The fixed name means each capture overwrites the previous compressed receipt.
                // FileOutputStream truncates the file even when createNewFile finds it already
                // exists.
                File tempReceipt = new File(targetDir, "new_receipt.jpg");
                tempReceipt.createNewFile();
                FileOutputStream fos = new FileOutputStream(tempReceipt);
                // Quality 100 keeps JPEG quality at maximum; the size reduction comes from
                // Util.getCompressedBitmap.
                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                return tempReceipt.getAbsolutePath();
            }
        } catch (Exception e) {
            if(!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
        }
        return null;
    }

    protected String getFileProviderAuthority() {
        // FileProvider.getUriForFile needs this to match a provider authority declared for the
        // app.
        return getString(R.string.app_provider_authority);
    }
    
    /*
     * Return true if card data is older than 8 hours
     */
    protected boolean isCardStale() {
        // Requires a current card in the application. The last-updated value is subtracted from
        // the current time in milliseconds.
        Date currentTime = Calendar.getInstance().getTime();
        long timeDiff = currentTime.getTime() - GalberiaApplication.getAppliation().getCurrentCard().getCardLastUpdatedOn();
        // Integer division truncates to whole hours, and only more than 8 counts as stale. An age
        // of 8h59m gives 8 and is fresh; 9h gives 9 and is stale.
        int hours = (int) (timeDiff / (60*60*1000));
        if (hours > 8) {
            return true;
        }
        return false;
    }

    @SuppressLint("NewApi")
	protected void checkCameraPermissionAndCapture() {
        // Without the camera permission, request 125 is sent, and the answer returns through
        // onPermissionsGranted or onPermissionsDenied.
        if(GalberiaPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            launchCameraIntent();
        } else{
            requestPermission(125, Manifest.permission.
                    CAMERA);
        }
    }

    protected void launchCameraIntent() {
        ensureTempDir();
        // Uses a fixed name in the temp directory. A failed createNewFile is only logged, and the
        // path is still recorded and passed on.
        receiptFile = new File(tempDir, "receipt.jpg");
        try {
            receiptFile.createNewFile();
        } catch (Exception e) {
            if(!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
        }

        receiptPath = receiptFile.getAbsolutePath();
        // The camera app receives a content URI and writes the full image to receiptFile.
        // onActivityResult code 7005 then reads it back through receiptPath.
        Uri receiptUri = FileProvider.getUriForFile(this, getFileProviderAuthority(), receiptFile);
        Intent galberiaIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        galberiaIntent.putExtra(MediaStore.EXTRA_OUTPUT, receiptUri);
        startActivityForResult(galberiaIntent, 7005);
    }
    
    protected void refreshCardData() {
        // get the latest card data
        showProgressDialog(null, getString(R.string.loading_wait_message), false);
        Card.getCardBasedOnKey(this, 
                new Response.Listener<ArrayList<Card>>() {
                    @Override
                    public void onResponse(ArrayList<Card> cards) {
                            dismissProgressDialog();
                            try {
                                // An empty response makes get(0) throw; the exception is caught
                                // and logged, and the card is left unchanged.
                                card = cards.get(0);
                                cacheRedeemableImages();
                                // This replaces the response card just assigned with the
                                // application's current card.
                                refreshCardFromApplication();
                            } catch (Exception e) {
                                if(!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
                            }
                        }

                   private void cacheRedeemableImages() {
						// Redeemables are read from the application's current card, not from the
						// response. Their images are prefetched into the memory and disk caches
						// without a view, and only failures are logged.
						ArrayList<RedeemableItem> redeemables  = GalberiaApplication.getAppliation().getCurrentCard().getRedeemables();
						if(redeemables != null && redeemables.size() > 0){
							DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true)
							.cacheOnDisc(true)
							.build();
							for(int index = 0;index < redeemables.size(); index++){
								RedeemableItem redeemable = redeemables.get(index);
								imageLoader.loadImage(redeemable.getImage(), options, new ImageLoadingListener() {
									
									@Override
									public void onLoadingStarted(String imageUri, View view) {
										
									}
									
									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										Log.e(getString(R.string.str_image_loading_error), failReason.toString());
									}
									
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										
									}
									
									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										
									}
								});
							}
						}
					}
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        try {
                            // Both branches end the activity. In the first branch the error
                            // message is shown and finish runs when the alert's button is clicked.
                            if(!isAuthorizationFailure(error, true)) {
                                // do not display error message in case of 401
                                showAlertDialog(BaseRewardsActivity.this, 
                                        null, 
                                        (new CustomVolleyError(error)).getErrorMessage(), 
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                            } else {
                                // finish the activity
                                finish();
                            }
                        } catch (Exception e) {
                            if(!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
                        }
                    }
                });
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the same "current_user" preferences file that resultImageScan writes the price
        // into.
        SharedPreferences prefs = getSharedPreferences("current_user", MODE_PRIVATE);

    	switch (requestCode) {
    	case 7005:
    		// receipt picture taken
    		if(resultCode==RESULT_OK && !TextUtils.isEmpty(receiptPath)) {
                String compressedReceipt = compressReceiptImage();
    			if(!TextUtils.isEmpty(compressedReceipt)) {
    				receiptPath = compressedReceipt;
    			}
    			SharedPreferences.Editor editor = prefs.edit();
				editor.putString(getString(R.string.image), receiptPath.toString());
                editor.commit();
                mAppState.setValidationType(Card.ValidationType.IMAGE);
                Intent intent = new Intent(getString(R.string.INTENT_GALBERIA_ANIMATION));
                // NEW_TASK with TASK_ON_HOME starts the animation in a new task that returns to
                // the home screen when it finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
    		}else{
    			Toast.makeText(BaseRewardsActivity.this,getString(R.string.PictureNotTaken), Toast.LENGTH_SHORT).show();
    		}
            break;
        case 7006:

            if (resultCode == RESULT_OK) {
                // Reads the selected location and validation type from preferences. Image
                // validation goes to the receipt flow with a null price, and bar code validation
                // starts a scan with request 7002.
                String location = prefs.getString(getString(R.string.selectd_location), null);
                String LocationPosition = prefs.getString(getString(R.string.validation_type), null);
                if (location != null && LocationPosition.equals(getString(R.string.validation_image))) {
                    // When this check fails, the user sees the multiple check-in message and the
                    // flow stops.
                    if(checkForMultiplePunchhes()){
                        resultImageScan(data, null);

                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                BaseRewardsActivity.this);
                        builder.setTitle(getString(R.string.str_rewards));
                        builder.setMessage(getString(R.string.galberia_message_MultilpeCheckin));
                        builder.setCancelable(true);
                        builder.setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // do nothing - let user continue
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                }else if (location != null && LocationPosition.equals(getString(R.string.bar_code))) {
                    startScan(Card.ValidationType.BAR_CODE, 7002);
                }
            }

            break;
        case 7007:
            if(resultCode == RESULT_OK){
                // The default -1 becomes the string "-1", so a location extra is always attached
                // on this path.
                String locationId = Integer.toString(prefs.getInt(getString(R.string.location_id), -1));

                startRedeemAnimationAt(locationId);
            }

            break;
        case 1008:
            if(resultCode == RESULT_OK){
                // After an OK result, beacon tracking is checked again.
                beaconUtility.checkIfBeaconCanBeTracked();
            }
            break;

        // Any other code, including 7001 and 7002, is handed to the superclass.
        default:
    		super.onActivityResult(requestCode, resultCode, data);
            break;

    	}
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the card is loaded before beacon setup and deep-link handling run.
        checkForUpdates();
        dialogs = new Dialogs(this);
        card = GalberiaApplication.getAppliation().getCurrentCard();
        initBeaconUtility();
        handleDeepLink();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets handleDeepLink read the new intent's extras through
        // getIntent.
        setIntent(intent);
        // check if we have pending deep link to process
        handleDeepLink();
    }


    @Override
    protected void onPause() {
        super.onPause();
        try{
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // for example when registration in onResume failed. The exception is caught and only
            // logged.
            unregisterReceiver(checkinReceiver);
        }
        catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(GalberiaPermissions.checkDeniedPermissionsNeverAskAgain(this,perms)) {
            // Codes 124 and 125 are both treated as camera requests. A never-ask-again denial
            // leads to the settings dialog, any other denial to the explanation dialog, and other
            // codes are ignored.
            if(requestCode == 124 || requestCode == 125) {
                showNeverAskCameraPermissionSettingDialog(requestCode);
            }
        }else {
            if(requestCode == 124 || requestCode == 125) {
                showDenialCameraPermissionDialog(requestCode);
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only code 125 continues the capture; 124 triggers nothing here when granted.
        if(requestCode==125){
            launchCameraIntent();
        }
    }

    @Override
    protected void onReceiveNotification(Context context, Intent intent) {
        super.onReceiveNotification(context, intent);
        updateScreen(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull  String[] permissions, @NonNull  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to GalberiaPermissions with this as the callback target, which leads
        // to onPermissionsGranted or onPermissionsDenied.
        GalberiaPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A card refresh, if needed, comes first, then the beacon check.
        checkReDraw();
        checkBeaconTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // Registration repeats on every resume. The immediate checkPendingPushes call covers
            // pushes that arrived while the receiver was unregistered.
            registerReceiver(checkinReceiver, new
                    IntentFilter(Constants.RECEIVER_CHECKIN_INTENT_FILTER));
        }catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
        }
        checkPendingPushes();
        checkForCrashes();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An analytics screen event is sent on every start.
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards),null);
    }

    @Override
    protected void logoutUser() {
        super.logoutUser();
        // Lets the subclass redraw for the logged-out state.
        refreshContent();
    }

    public void resultImageScan(final Intent data, final String price) {
        // Stores the price synchronously before the dialog opens. The amount dialog passes the
        // typed amount and request 7006 passes null. Clicking OK leads to the permission check and
        // then the camera.
        SharedPreferences prefs = getSharedPreferences("current_user", MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.price), price);
        editor.commit();

        showReceiptPictureDialog(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkCameraPermissionAndCapture();
            }
        });
    }

    protected void initBeaconUtility() {
        beaconUtility = new BeaconUtility(this);
        // Tracking is checked as soon as the utility is created.
        beaconUtility.checkIfBeaconCanBeTracked();
    }

}
