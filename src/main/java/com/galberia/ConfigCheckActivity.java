package com.galberia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.VolleyError;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.GalberiaLocaleContextWrapper;
import com.galberia.models.Card;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.utilities.GalberiaLogin;

/**
 * The root of the library's screens. It applies the app locale to every screen, and holds what
 * all of them share: progress dialogs, alert dialogs, the reaction to an expired session
 * (HTTP 401), runtime permission requests with their explanation dialogs, and the launch of the
 * barcode scanner.
 */
public class ConfigCheckActivity extends AppCompatActivity {

    /**
     * Request codes of the permission requests; each one picks the icon of its dialog.
     */
    private static final int REQUEST_PHONE_STATE = 121;
    private static final int REQUEST_LOCATION = 122;
    private static final int REQUEST_STORAGE = 123;
    private static final int REQUEST_CAMERA = 124;
    private static final int REQUEST_CAMERA_CAPTURE = 125;

    /**
     * Tag of the permission dialog in the fragment manager.
     */
    private static final String TAG_PERMISSION_DIALOG = "permission_dialog";

    /**
     * The progress dialog of the native style; null while the spin-kit style is used.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * Read from R.bool.showSpinkitDialog in onCreate: true shows the spin-kit dialog, false the
     * native progress dialog.
     */
    protected boolean showSpinkitDialog;

    /**
     * The permission dialog on show, if any.
     */
    protected PermissionDialogFragment permissionDialogFragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The app locale is applied from API 24 (N) up; older versions keep the plain context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(GalberiaLocaleContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSpinkitDialog = getResources().getBoolean(R.bool.showSpinkitDialog);
    }

    /**
     * Whether this screen leaves (see performLaunchOnAuthFail) when the session is found expired
     * or the user is signed out. Screens that need a signed-in user return true.
     */
    protected boolean finishOnAuthFail() {
        return false;
    }

    /**
     * The intent action of the screen opened when the session is lost: the home screen, which
     * offers login and sign-up to guests.
     */
    protected String launcherOnAuthFail() {
        return getString(R.string.INTENT_HOME);
    }

    /**
     * Opens the launcher screen of launcherOnAuthFail on top of the task and closes this one.
     */
    protected void performLaunchOnAuthFail() {
        // A progress dialog of this screen must not stay on top of the next one.
        if (isShowingProgressDialog()) {
            dismissProgressDialog();
        }
        Intent intent = new Intent(launcherOnAuthFail());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Tells whether a request failed because the session is no longer valid (HTTP 401). In that
     * case the user is signed out, told so when showMessage is true, and a screen that finishes
     * on auth failure is left for the launcher screen.
     *
     * @return true for an authorization failure, false for any other error
     */
    public boolean isAuthorizationFailure(VolleyError error, boolean showMessage) {
        if (error == null || error.networkResponse == null || error.networkResponse.statusCode != 401) {
            return false;
        }
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            new GalberiaLogin(this).logout();
        }
        // A toast, not a dialog: callers often finish the screen right after this returns.
        if (showMessage) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_session_expired), Toast.LENGTH_LONG).show();
        }
        if (finishOnAuthFail()) {
            performLaunchOnAuthFail();
        }
        return true;
    }

    /**
     * Shows a message with a single OK button. A null listener just closes the dialog.
     */
    public void showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        showMessageDialog(context, title, message, listener, 0);
    }

    /**
     * Same as showAlertDialog, marked with the alert icon.
     */
    public void showErrorAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        showMessageDialog(context, title, message, listener, android.R.drawable.ic_dialog_alert);
    }

    private void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener listener, int icon) {
        if (isFinishing()) {
            return;
        }
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setCancelable(false).setPositiveButton(getString(R.string.str_Ok), listener);
        if (title != null) {
            builder.setTitle(title);
        }
        if (icon != 0) {
            builder.setIcon(icon);
        }
        builder.show();
    }

    /**
     * Shows the progress dialog of the configured style; any dialog on show is closed first.
     */
    protected void showProgressDialog(String title, String message, boolean cancelable) {
        if (showSpinkitDialog) {
            showSpinkitProgressDialog(title, message, cancelable);
        } else {
            showNativeProgressDialog(title, message, cancelable);
        }
    }

    protected void showSpinkitProgressDialog(String title, String message, boolean cancelable) {
        dismissProgressDialog();
        CustomSpinKitDialogUtility.showSpinKitDialog(this, cancelable, true);
    }

    protected void showNativeProgressDialog(String title, String message, boolean cancelable) {
        dismissProgressDialog();
        try {
            mProgressDialog = ProgressDialog.show(this, title, message, true, cancelable);
        } catch (Exception e) {
            // Fails when the window is gone, e.g. while the activity finishes.
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }

    protected void dismissProgressDialog() {
        try {
            if (showSpinkitDialog) {
                CustomSpinKitDialogUtility.hideSpinKitDialog();
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }

    protected boolean isShowingProgressDialog() {
        if (showSpinkitDialog) {
            return CustomSpinKitDialogUtility.isShowing();
        }
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    /**
     * Opens the barcode scanner for a result under requestCode. The scanner answers RESULT_OK
     * with the code in the "SCAN_RESULT" extra.
     */
    protected void startScan(Card.ValidationType validationType, int requestCode) {
        GalberiaApplication.getAppliation().setValidationType(validationType);
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // Only this app's own scanner answers the action.
        intent.setPackage(getPackageName());
        intent.putExtra("SCREEN_TAG", getString(R.string.zxing_scan_screen_msg));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the screen where the signed-in user completes the profile details, for a result under
     * requestCode.
     */
    protected void performEditFacebookDetailActivityLaunch(int requestCode) {
        startActivityForResult(new Intent(getString(R.string.INTENT_EDIT_FACEBOOK_DETAILS)), requestCode);
    }

    /**
     * The intent of the update notification: this app's page in the store.
     */
    protected Intent getNotificationIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Posts a notification telling that an update is available; tapping it starts intent.
     */
    protected void showForceUpdateNotification(String message, Intent intent, int id) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), appName,
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            builder.setChannelId(getString(R.string.notification_channel_id));
        }
        builder.setWhen(System.currentTimeMillis()).setContentTitle(appName).setContentText(message)
                .setSmallIcon(getApplicationInfo().icon).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setStyle(new Notification.BigTextStyle().bigText(message));
        manager.notify(id, builder.build());
    }

    // ----------------------------------------------------------------------------------------
    // Runtime permissions. The request itself is the system's; the results come back through the
    // subclass's onRequestPermissionsResult (GalberiaPermissions). The dialogs below explain a
    // denial: "allow" asks the system again, "settings" opens this app's settings page, "deny"
    // calls handleDenialRequestedPermission.
    // ----------------------------------------------------------------------------------------

    /**
     * Asks the system for one permission under requestCode.
     */
    protected void requestPermission(int requestCode, String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    /**
     * Called when the user declines a permission dialog (deny button or back). Does nothing here.
     */
    protected void handleDenialRequestedPermission() {
    }

    /**
     * The icon of the permission dialog of requestCode; 0 for none.
     */
    protected int getPermissionDialogIcon(int requestCode) {
        switch (requestCode) {
            case REQUEST_PHONE_STATE:
                return R.drawable.ic_permission_phone;
            case REQUEST_LOCATION:
                return R.drawable.ic_permission_location;
            case REQUEST_STORAGE:
                return R.drawable.ic_permission_storage;
            case REQUEST_CAMERA:
            case REQUEST_CAMERA_CAPTURE:
                return R.drawable.ic_permission_camera;
            default:
                return 0;
        }
    }

    /**
     * Shows the permission dialog, replacing one already on show.
     *
     * @param openSettings true: the positive button opens this app's settings page (for a
     *                     permission denied with "never ask again"); false: it asks the system
     *                     for the permission under requestCode
     * @param cancelable   whether back closes the dialog (counted as a denial)
     */
    protected void showPermissionDialogFragment(String title, String message, String permission, String positiveText,
                                                String negativeText, int requestCode, int icon, boolean openSettings,
                                                boolean cancelable) {
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        if (permissionDialogFragment != null && permissionDialogFragment.isAdded()) {
            permissionDialogFragment.dismissAllowingStateLoss();
        }
        permissionDialogFragment = PermissionDialogFragment.newInstance(title, message, permission, positiveText,
                negativeText, requestCode, icon, openSettings);
        permissionDialogFragment.setCancelable(cancelable);
        permissionDialogFragment.show(getSupportFragmentManager(), TAG_PERMISSION_DIALOG);
    }

    private void showDenialDialog(int titleRes, int messageRes, String permission, int requestCode) {
        showPermissionDialogFragment(getString(titleRes), getString(messageRes), permission,
                getString(R.string.str_allow_permission), getString(R.string.str_deny_permission),
                requestCode, getPermissionDialogIcon(requestCode), false, true);
    }

    private void showSettingsDialog(int titleRes, int messageRes, String permission, int requestCode) {
        showPermissionDialogFragment(getString(titleRes), getString(messageRes), permission,
                getString(R.string.str_settings), getString(R.string.str_deny_permission),
                requestCode, getPermissionDialogIcon(requestCode), true, true);
    }

    protected void askDenialPhonePermissionDialog() {
        showDenialDialog(R.string.permission_phone, R.string.rationale_phone_request,
                Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE);
    }

    protected void showNeverAskPhonePermissionSettingDialog() {
        showSettingsDialog(R.string.permission_phone, R.string.rationale_phone_ask_again,
                Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE);
    }

    protected void showDenialCameraPermissionDialog(int requestCode) {
        showDenialDialog(R.string.permission_camera, R.string.rationale_camera_request,
                Manifest.permission.CAMERA, requestCode);
    }

    protected void showNeverAskCameraPermissionSettingDialog(int requestCode) {
        showSettingsDialog(R.string.permission_camera, R.string.rationale_camera_ask_again,
                Manifest.permission.CAMERA, requestCode);
    }

    protected void showDenialStoragePermissionDialog() {
        showDenialDialog(R.string.permission_storage, R.string.rationale_storage_request,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE);
    }

    protected void showNeverAskStoragePermissionSettingDialog() {
        showSettingsDialog(R.string.permission_storage, R.string.rationale_storage_ask_again,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE);
    }

    protected void showDenialLocationPermission() {
        showDenialDialog(R.string.permission_location, R.string.rationale_location_request,
                Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
    }

    protected void showNeverAskLocationPermissionSettingDialog() {
        showSettingsDialog(R.string.permission_location, R.string.rationale_location_ask_again,
                Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
    }

    /**
     * The dialog explaining a permission. Its host must be a ConfigCheckActivity.
     */
    public static class PermissionDialogFragment extends DialogFragment {

        private static final String ARG_TITLE = "title";
        private static final String ARG_MESSAGE = "message";
        private static final String ARG_PERMISSION = "permission";
        private static final String ARG_POSITIVE = "positive";
        private static final String ARG_NEGATIVE = "negative";
        private static final String ARG_REQUEST_CODE = "request_code";
        private static final String ARG_ICON = "icon";
        private static final String ARG_OPEN_SETTINGS = "open_settings";

        static PermissionDialogFragment newInstance(String title, String message, String permission, String positiveText,
                                                    String negativeText, int requestCode, int icon, boolean openSettings) {
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putString(ARG_MESSAGE, message);
            args.putString(ARG_PERMISSION, permission);
            args.putString(ARG_POSITIVE, positiveText);
            args.putString(ARG_NEGATIVE, negativeText);
            args.putInt(ARG_REQUEST_CODE, requestCode);
            args.putInt(ARG_ICON, icon);
            args.putBoolean(ARG_OPEN_SETTINGS, openSettings);
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = requireArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                    .setTitle(args.getString(ARG_TITLE))
                    .setMessage(args.getString(ARG_MESSAGE))
                    .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (args.getBoolean(ARG_OPEN_SETTINGS)) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", requireActivity().getPackageName(), null));
                                startActivity(intent);
                            } else {
                                ActivityCompat.requestPermissions(requireActivity(),
                                        new String[]{args.getString(ARG_PERMISSION)}, args.getInt(ARG_REQUEST_CODE));
                            }
                        }
                    })
                    .setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDenied();
                        }
                    });
            if (args.getInt(ARG_ICON) != 0) {
                builder.setIcon(args.getInt(ARG_ICON));
            }
            return builder.create();
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            onDenied();
        }

        private void onDenied() {
            if (getActivity() instanceof ConfigCheckActivity) {
                ((ConfigCheckActivity) getActivity()).handleDenialRequestedPermission();
            }
        }
    }
}
