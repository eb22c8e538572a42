/*
 * Shows the signed-in user's QR code on a full-brightness screen, offers a barcode scan or manual
 * entry instead, and reacts to check-in pushes while the screen is in the foreground. onCreate
 * draws the code once. onResume registers checkinReceiver and runs handleCheckinPush at once, and
 * onPause unregisters the receiver. The scan path runs from onclick_handler through
 * requestCameraPermission and the permission callbacks to startBarcodeScan or
 * handleDenialRequestedPermission. onActivityResult then stores the returned barcode on mAppState
 * and opens the animation screen.
 */
package com.selnonex.piefivepizza;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.zxing.WriterException;
import com.galberia.BaseActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.services.CacheOnApp;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Serializer;
import com.galberia.utilities.Alert;
import com.galberia.utilities.QRCodeCreator;
import com.galberia.utilities.Util;
import com.selnonex.piefivepizza.utilities.Utils;

import java.util.List;

public class QRDisplayCodeActivity extends BaseActivity implements GalberiaPermissions.PermissionCallbacks {

    /**
     * Each broadcast re-runs the same check as onResume; the receiver only gets broadcasts between
     * onResume and onPause, because that is when it is registered.
     */
    protected BroadcastReceiver checkinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCheckinPush();
        }
    };
    /**
     * Assigned as a side effect of isCheckinForCurrentUser from the stored push model; it stays
     * null until that runs and can be null afterwards if nothing could be deserialized.
     */
    protected CheckinDetails checkinDetails;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_code);
        // Setting screenBrightness to 1F drives this window to full brightness, overriding the
        // system brightness only while this window is shown.
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = 1F;
        getWindow().setAttributes(layout);
        imageView = (ImageView) findViewById(R.id.imageview_scanner_code);
        try {
            // The user's validator string is encoded into a 180x180 bitmap; if encoding throws
            // WriterException, the image view keeps whatever the layout gave it.
            String numberString = GalberiaApplication.getAppliation().getCurrentUser().getQrcodeValidator();

            Bitmap bitmap = encodeAsBitmapWithErrorCorrection(numberString, 180, 180);
            imageView.setImageBitmap(bitmap);

        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A visible permission dialog is dismissed allowing state loss, so dismissing does not
        // throw if state has already been saved; otherwise the activity finishes.
        if (permissionDialogFragment != null && permissionDialogFragment.isVisible()) {
            permissionDialogFragment.dismissAllowingStateLoss();
        } else {
            finish();
        }
    }

    @Override
    protected boolean finishOnAuthFail() { return true; }

    /**
     * Builds a ZXing encode request for the user's code as plain-text QR with contents shown, and
     * lets QRCodeCreator turn that intent into the bitmap placed in the same image view.
     */
    private void setQrCodeForTrackingCode() {
        Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
        intent.putExtra("SCREEN_TAG", getString(R.string.zxing_scan_screen_msg));
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        intent.putExtra("ENCODE_DATA", GalberiaApplication.getAppliation().getCurrentUser().getUserCode());
        intent.putExtra("ENCODE_FORMAT", "QR_CODE");
        intent.putExtra("ENCODE_SHOW_CONTENTS", true);

        intent.setClassName(this, "com.google.zxing.client.android.encode.EncodeActivity");

        QRCodeCreator qrCode = new QRCodeCreator(this, intent);
        Bitmap bmp = qrCode.getQrCode();
        imageView.setImageBitmap(bmp);
    }

    //For check in
    //============================================================================

    /*Opens the transaction details when a check-in push for the current user was received*/

    protected void handleCheckinPush() {
        // Opens transaction details only when the check-in feature flag is on, a user is signed
        // in, the stored push flag is true (false when absent), and the push belongs to this user;
        // returning there skips refreshCheckinState. Every other case refreshes check-in state,
        // and any exception is printed and swallowed.
        try {
            if (getResources().getBoolean(R.bool.pos_checkin_enabled) && GalberiaApplication.getAppliation().getCurrentUser() != null) {
                DeviceResourceHandler dr = DeviceResourceHandler.getInstance(this);
                boolean isTransactionPushRecived = dr.getBooleanFromSharedPref(Constants.SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED, Boolean.FALSE);
                if (isTransactionPushRecived && isCheckinForCurrentUser(dr)) {
                    Intent transactionDetailsIntent = new Intent(getString(R.string.INTENT_TRANSACTION_DETAILS));
                    startActivity(transactionDetailsIntent);
                    return;
                }
            }
            refreshCheckinState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two ways to match, in order. First the deserialized push model's user id is compared with
     * the current user's, e.g. both "42" gives true. Then the user id saved in shared prefs is
     * compared, so a push with no usable model still counts when that saved id matches.
     */
    protected boolean isCheckinForCurrentUser(DeviceResourceHandler dr) {
        String transactionObjectPref = (String) dr.getDataFromSharedPref(Constants.SHARED_PREF_CHECKIN_PUSH_MODEL);
        checkinDetails = (CheckinDetails) Serializer.deserialize(transactionObjectPref);
        if (checkinDetails != null && GalberiaApplication.getAppliation().getCurrentUser().getUserId().equals(checkinDetails.getUserId())) {
            return true;
        }
        String oldUserId = dr.getDataFromSharedPref(Constants.SHARED_PREF_USER_ID);
        if (GalberiaApplication.getAppliation().getCurrentUser().getUserId().equals(oldUserId)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean checkForMultiplePunchhes() {
        // True when the user may check in more than once, when no check-in time is cached
        // (negative), or when more than the card's visit period has passed. The difference is in
        // milliseconds, e.g. a period of 3600000 checked 3600001 ms after check-in gives true.
        long checkinTime = CacheOnApp.getInstance().fetchCheckinTime();
        return (
                GalberiaApplication.getAppliation().getCurrentUser().isAllowMultiple()
                        || checkinTime < 0
                        || System.currentTimeMillis() - checkinTime > GalberiaApplication.getAppliation().getCurrentCard().getVisitPeriod()
        );
    }

    /**
     * Empty here; refreshCheckinState calls it with true when the application reports check-in as
     * dirty, so any effect comes from an override.
     */
    protected void onCheckinDirtyChanged(boolean markDirty) {
    }

    protected void refreshCheckinState() {
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            if (GalberiaApplication.getAppliation().isCheckinDirty()) {
                onCheckinDirtyChanged(true);
            }
        }
    }

    /**
     * Called after a barcode is stored; the "manual" extra is false because the value came from a
     * scan or the manual screen through onActivityResult rather than being typed on the animation
     * screen.
     */
    protected void startGalberiaAnimation() {
        Intent animationIntent = new Intent(getString(R.string.INTENT_GALBERIA_ANIMATION));
        animationIntent.putExtra("manual", false);
        startActivity(animationIntent);
    }

    @Override
    protected View addBottomBar() {
        return null;
    }

    //========================Scanner==================================================================

    /**
     * Starts the scanner if the camera permission is granted, otherwise asks for it.
     */
    protected void requestCameraPermission() {
        // A granted camera permission goes straight to scanning. Otherwise the saved never-ask
        // flag chooses between a fresh system request (code 124) and the dialog pointing to
        // settings; onPermissionsDenied sets that flag.
        if (GalberiaPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            startBarcodeScan();
        } else {
            boolean isPermissionDenied = DeviceResourceHandler.getInstance(this).getBooleanFromSharedPref(Constants.CAMERA_PERMISSION_DENIED, Boolean.valueOf(false));
            if (!isPermissionDenied) {
                requestPermission(124, Manifest.permission.CAMERA);
            } else {
                showNeverAskCameraPermissionSettingDialog(124);
            }
        }
    }

    protected void startBarcodeScan() {
        DeviceResourceHandler handler = DeviceResourceHandler.getInstance(this);
        // The previous transaction id is cleared before each scan so a stale id is not reused with
        // the new barcode.
        handler.clearSharedPref(Constants.SHARED_PREF_TRANSACTION_ID);
        GalberiaApplication.getAppliation().setValidationType(Card.ValidationType.BAR_CODE);
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCREEN_TAG", getString(R.string.zxing_scan_screen_msg));
        intent.setClassName(this, "com.selnonex.piefivepizza.CustomCustomZxingCaptureActivity");
        // The scan opens this app's own capture activity rather than an external scanner; its
        // result returns under request code 7002.
        startActivityForResult(intent, 7002);
    }

    @Override
    protected void handleDenialRequestedPermission() {
        Intent intent;
        GalberiaApplication.getAppliation().setValidationType(Card.ValidationType.BAR_CODE);
        intent = new Intent(getString(R.string.INTENT_MANUAL_BARCODE));
        intent.putExtra("EXTRA_Intent_From_Zxing", true);
        startActivityForResult(intent, 7004);
    }

    public void onclick_handler(View view) {

        // Bound from the layout; the scanner button starts the permission and scan flow and the
        // back text closes the screen.
        if (view.getId() == R.id.button_scanner) {
            requestCameraPermission();
        } else if (view.getId() == R.id.textview_back) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 7002 is the camera scanner, 7004 manual entry and 7001 a step that restarts the scanner
        // on success; other codes go to the base class. A result flagged as coming from the
        // location list is forwarded to the base class as code 7006 instead of being handled here.
        switch (requestCode) {
            //========================SCAN QR Code============================================================
            case 7002:
                if (resultCode == Activity.RESULT_OK) {
                    if (intent.getBooleanExtra("EXTRA_Intent_From_Location_List", false)) {
                        super.onActivityResult(7006, resultCode, intent);
                    } else {
                        String barcode = intent.getStringExtra("SCAN_RESULT");
                        mAppState.setValidationType(Card.ValidationType.BAR_CODE);
                        mAppState.setBarCode(barcode);
                        startGalberiaAnimation();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Only a cancel that carries result data closes this screen; a cancel without
                    // data leaves it open.
                    if (intent != null) {
                        finish();
                    }
                }
                break;

            case 7004:
                if (resultCode == Activity.RESULT_OK) {
                    if (intent.getBooleanExtra("EXTRA_Intent_From_Location_List", false)) {
                        super.onActivityResult(7006, resultCode, intent);
                    } else {
                        String barcode = intent.getStringExtra("SCAN_RESULT");
                        mAppState.setValidationType(Card.ValidationType.BAR_CODE);
                        mAppState.setBarCode(barcode);
                        startGalberiaAnimation();
                    }
                } else if (resultCode == Utils.Galberia_Redirect_Manual_To_Display_CODE) {
                    startBarcodeScan();
                }
                break;

            case 7001:
                if (resultCode == Activity.RESULT_OK) {
                    startBarcodeScan();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws, so the call is wrapped and
            // the exception printed.
            unregisterReceiver(checkinReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The no-internet alert is only shown; registration and the check-in check below still
        // run.
        if (!Util.hasInternetAccess(QRDisplayCodeActivity.this)) {
            Alert.showAlertView(QRDisplayCodeActivity.this);
        }
        try {
            registerReceiver(checkinReceiver, new IntentFilter(Constants.RECEIVER_CHECKIN_INTENT_FILTER));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs once on resume so a push that arrived while paused, when no receiver was
        // registered, is still handled.
        handleCheckinPush();

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        startBarcodeScan();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        boolean isNeverAsk = GalberiaPermissions.checkDeniedPermissionsNeverAskAgain(QRDisplayCodeActivity.this, perms);
        if (isNeverAsk) {
            // Persisting the never-ask state makes later requestCameraPermission calls skip the
            // system prompt and show the settings dialog.
            DeviceResourceHandler.getInstance(QRDisplayCodeActivity.this).addToSharedPref(Constants.CAMERA_PERMISSION_DENIED, true);
            showNeverAskCameraPermissionSettingDialog(requestCode);
        } else {
            showDenialCameraPermissionDialog(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 124:
                // Only request 124 is forwarded, with this activity as the receiver of the
                // onPermissionsGranted or onPermissionsDenied callbacks.
                GalberiaPermissions.onRequestPermissionsResult(
                        requestCode, permissions, grantResults,
                        QRDisplayCodeActivity.this
                );
                break;
            default:
                break;
        }
    }
}
