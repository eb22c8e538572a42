/*
 * Customizes the inherited invite-code screen so the submit button is enabled only while the
 * trimmed code text is non-empty. It also swaps the progress-dialog hooks for the spin-kit dialog
 * utility and decides where goHome sends the user. super.onCreate runs before the listeners are
 * attached to the inherited inviteCodeInput field.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.InviteCodeActivity;
import com.galberia.services.DeviceResourceHandler;

public class CustomInviteCodeActivity extends InviteCodeActivity implements View.OnFocusChangeListener, TextWatcher {
    private Button submitButton;

    private DeviceResourceHandler deviceResourceHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceResourceHandler = DeviceResourceHandler.getInstance(this);

        inviteCodeInput.addTextChangedListener(this);
        inviteCodeInput.setOnFocusChangeListener(this);

        submitButton = findViewById(R.id.btn_submit);

        // FavoriteLocationActivity is started on top of this screen as soon as it is created.
        startFavoriteLocationActivity();
        // The button must start disabled here because afterTextChanged only fires on later edits,
        // not on the initial empty field.
        disableSubmitButton();
    }

    @Override
    protected void showProgressDialog(String message, String title, boolean canceled) {
        // Any spinner already showing is hidden first, so repeated calls do not stack dialogs. The
        // message, title and canceled arguments are not used; the dialog always gets the flags
        // false and true.
        dismissProgressDialog();
        try {
            CustomSpinKitDialogUtility.showSpinKitDialog(CustomInviteCodeActivity.this, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void dismissProgressDialog() {
        try {
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isShowingProgressDialog() {
        try {
            return CustomSpinKitDialogUtility.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the utility throws, so a failure counts as no dialog showing.
        return false;
    }

    @Override
    protected void goHome() {
        Intent resultIntent;
        // SHOW_INVITE_CODE is set true on both branches. When postSSOisON is true, the activity
        // simply finishes back to whatever is below it. Otherwise CustomHomeActivity is started
        // with FLAG_ACTIVITY_CLEAR_TOP, which removes activities stacked above an existing home
        // instance.
        if(getIntent().getBooleanExtra("postSSOisON", false)) {
            DeviceResourceHandler.getInstance(CustomInviteCodeActivity.this).addToSharedPref("SHOW_INVITE_CODE", true);
        } else{
            resultIntent = new Intent(this, CustomHomeActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DeviceResourceHandler.getInstance(CustomInviteCodeActivity.this).addToSharedPref("SHOW_INVITE_CODE", true);
            startActivity(resultIntent);
        }
        finish();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming means input such as "   " keeps the button disabled, while " AB " enables it.
        if (TextUtils.isEmpty(inviteCodeInput.getText().toString().trim())) {
            disableSubmitButton();
        } else {
            enableSubmitButton();
        }
    }

    private void enableSubmitButton() {
        submitButton.setEnabled(true);
        submitButton.setAlpha(1.0F);
        submitButton.setTextColor(Color.WHITE);
    }

    private void disableSubmitButton() {
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.4F);
        submitButton.setTextColor(Color.parseColor("#fff5e2"));
    }

    /**
     * A new Typeface is loaded from the asset on every call and applied only to the given field.
     */
    public void setExternalFonts(EditText editText) {
        Typeface customfont = Typeface.createFromAsset(this.getAssets(), "fonts/ArialMTProBold.otf");
        editText.setTypeface(customfont);
    }

    private void startFavoriteLocationActivity() {
        Intent startLoginActivity = new Intent(this, FavoriteLocationActivity.class);
        startActivity(startLoginActivity);
    }
}
