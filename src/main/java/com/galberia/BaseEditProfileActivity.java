package com.galberia;

import android.Manifest;
import android.os.Bundle;

import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.services.Dialogs;
import com.galberia.services.Validator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base Activity of EditProfileActivity.
 */
public abstract class BaseEditProfileActivity extends ConfigCheckActivity {

    /**
     * current user object.
     */
    protected User currentUser = null;
    protected Dialogs dialogs;

    /**
     * request permission of system camera.
     */
    protected void requestCameraPermission() {
        // Request code 124 also selects the dialog icon. requestCameraPermissionAgain uses the
        // same code.
        showPermissionDialogFragment(getString(R.string.permission_camera), getString(R.string.rationale_camera_request),
                Manifest.permission.CAMERA, getString(R.string.str_allow_permission),
                getString(R.string.str_deny_permission),
                124, getPermissionDialogIcon(124), false, true);
    }

    /**
     * request again for permission of system camera.
     */
    protected void requestCameraPermissionAgain() {
        // Same request code 124 as the first request. This variant offers a settings button
        // instead of allow.
        showPermissionDialogFragment(getString(R.string.permission_camera), getString(R.string.rationale_camera_ask_again),
                Manifest.permission.CAMERA, getString(R.string.str_settings),
                getString(R.string.str_deny_permission),
                124, getPermissionDialogIcon(124), true, true);
    }

    /**
     * validate your inputs in edit profile form.
     */
    protected Validator validator = null;

    protected boolean finishOnAuthFail() {
        return true;
    }


    /**
     * @param errorMsg error message
     * @return error message.
     */
    protected String getErrorMsg(String errorMsg) {

        try {
            // If the message parses as a JSON array with at least one element, its first element
            // is returned. Example: ["Email taken","x"] gives "Email taken". A non-array or empty
            // array returns the input unchanged.
            JSONArray errorArray = new JSONArray(errorMsg);
            if (errorArray.length() > 0) {
                errorMsg = errorArray.get(0).toString();
            }
        } catch (JSONException e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
        return errorMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dialogs = new Dialogs(this);

        // Captured once at creation. Later changes to the application's current user are not
        // reflected here.
        this.currentUser = GalberiaApplication.getAppliation().getCurrentUser();

        validator = new Validator();
    }

    /**
     * show an information dialog; confirming it closes the activity unless the title
     * reports an error.
     *
     * @param title   of dialog.
     * @param message to display.
     */
    protected void showInfoDialog(final String title, String message) {
        dialogs.showDialog(title, message, false, new Dialogs.DialogListner() {
            @Override
            public void onOkListner(String data) {
                // The check is case-insensitive. Any title containing "error" keeps the screen
                // open so the form can be corrected; other titles close it.
                if (!title.toLowerCase().contains("error")) finish();
            }

            @Override
            public void onCancelListner() {

            }
        });
    }


}
